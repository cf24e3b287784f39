package icecube.daq.db.domprodtest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import java.util.Properties;

/**
 * Product-test database connection.
 */
public class DOMProdTestDB
{
    /** Property naming the JDBC driver class. */
    public static final String DRIVER_PROPERTY = "icecube.daq.db.driver";
    /** Property holding the database URL. */
    public static final String URL_PROPERTY = "icecube.daq.db.url";
    /** Property holding the database user name. */
    public static final String USER_PROPERTY = "icecube.daq.db.user";
    /** Property holding the database password. */
    public static final String PASSWORD_PROPERTY = "icecube.daq.db.password";

    /** Connection properties. */
    private Properties props;
    /** Database connection, opened on first use. */
    private Connection conn;

    /**
     * Create a database object.
     *
     * @param props connection properties
     */
    public DOMProdTestDB(Properties props)
    {
        this.props = props;
    }

    /**
     * Get the database connection, opening it on first use.
     *
     * @return database connection
     *
     * @throws SQLException if the driver cannot be loaded or the
     *                      connection cannot be opened
     */
    public Connection getConnection()
        throws SQLException
    {
        if (conn == null) {
            String driver = props.getProperty(DRIVER_PROPERTY);
            try {
                Class.forName(driver);
            } catch (ClassNotFoundException cnfe) {
                throw new SQLException("Couldn't load JDBC driver " + driver);
            }

            conn = DriverManager.getConnection(props.getProperty(URL_PROPERTY),
                                               props.getProperty(USER_PROPERTY),
                                               props.getProperty(PASSWORD_PROPERTY));
        }

        return conn;
    }

    /**
     * Get a Statement from a Connection object.
     *
     * @param conn database connection
     *
     * @return new statement
     *
     * @throws SQLException if the statement cannot be created
     */
    public Statement getStatement(Connection conn)
        throws SQLException
    {
        return conn.createStatement();
    }

    /**
     * Get a Statement from the database connection.
     *
     * @return new statement
     *
     * @throws SQLException if the statement cannot be created
     */
    public Statement getStatement()
        throws SQLException
    {
        return getStatement(getConnection());
    }
}
