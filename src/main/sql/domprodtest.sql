-- Product-test database tables, with just the columns the library uses.

create table ProductType (
    prodtype_id int not null auto_increment primary key,
    name varchar(32) not null,
    keyname varchar(32)
);

create table Laboratory (
    lab_id int not null auto_increment primary key,
    name varchar(64) not null,
    abbreviation varchar(8),
    `offset` int not null,
    `range` int not null
);

create table Technician (
    tech_id int not null auto_increment primary key,
    name varchar(32) not null,
    lab_id int not null
);

create table Product (
    prod_id int not null primary key,
    prodtype_id int not null,
    lab_id int not null,
    hardware_serial varchar(32),
    tag_serial varchar(32)
);

create table Assembly (
    assem_id int not null primary key,
    prod_id int not null,
    tech_id int not null,
    datetime datetime not null
);

create table AssemblyProduct (
    assem_id int not null,
    prod_id int not null
);

insert into ProductType(name) values ('DOM'), ('Main Board');
