/*
 * Builds connection properties with made-up values for each of the four keys DOMProdTestDB reads,
 * so test code can create database objects without real server settings.
 */
package icecube.daq.db.domprodtest.test;

import icecube.daq.db.domprodtest.DOMProdTestDB;

import java.util.Properties;

/**
 * Mock database settings.
 */
public class MockDOMProdTestDB
{
    /**
     * Get made-up connection properties.
     *
     * @return connection properties
     */
    public static Properties fakeProperties()
    {
        Properties props = new Properties();
        props.setProperty(DOMProdTestDB.DRIVER_PROPERTY, "fake.Driver");
        props.setProperty(DOMProdTestDB.URL_PROPERTY, "jdbc:fake://nowhere/db");
        props.setProperty(DOMProdTestDB.USER_PROPERTY, "fakeUser");
        props.setProperty(DOMProdTestDB.PASSWORD_PROPERTY, "fakePassword");
        return props;
    }
}
