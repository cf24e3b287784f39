package icecube.daq.db.domprodtest.test;

/**
 * Mock database connection.
 */
public class MockConnection
    extends com.mockrunner.mock.jdbc.MockConnection
{
}
