package icecube.daq.db.domprodtest.test;

import com.mockrunner.mock.jdbc.MockResultSet;

import java.sql.ResultSet;
import java.util.ArrayList;

import junit.framework.Assert;

/**
 * Mock SQL statement which checks each query and update against the next
 * expected one.
 */
public class MockStatement
    extends com.mockrunner.mock.jdbc.MockStatement
{
    /** Expected queries and updates, in order. */
    private ArrayList expected = new ArrayList();

    /**
     * Create a mock statement.
     */
    public MockStatement()
    {
        super(new MockConnection());
    }

    /**
     * Add an expected query.
     *
     * @param sql query text
     * @param name result set name
     * @param row the one result row, or <tt>null</tt> for no rows
     */
    public void addExpectedQuery(String sql, String name, Object[] row)
    {
        expected.add(new Object[] { sql, name, row });
    }

    /**
     * Add an expected update.
     *
     * @param sql update text
     * @param count number of rows changed
     */
    public void addExpectedUpdate(String sql, int count)
    {
        expected.add(new Object[] { sql, new Integer(count) });
    }

    /**
     * Check that the SQL is the next expected text.
     *
     * @param sql actual SQL text
     *
     * @return the expectation
     */
    private Object[] checkNext(String sql)
    {
        if (expected.size() == 0) {
            Assert.fail("Unexpected SQL \"" + sql + "\"");
        }

        Object[] exp = (Object[]) expected.remove(0);
        Assert.assertEquals("Unexpected SQL", exp[0], sql);
        return exp;
    }

    /**
     * Check the query and return its result.
     *
     * @param sql query text
     *
     * @return result set holding the expected row
     */
    public ResultSet executeQuery(String sql)
    {
        Object[] exp = checkNext(sql);

        MockResultSet rs = new MockResultSet((String) exp[1]);
        if (exp[2] != null) {
            rs.addRow((Object[]) exp[2]);
        }

        return rs;
    }

    /**
     * Check the update and return its count.
     *
     * @param sql update text
     *
     * @return expected count
     */
    public int executeUpdate(String sql)
    {
        return ((Integer) checkNext(sql)[1]).intValue();
    }

    /**
     * Fail if an expected query or update was not used.
     */
    public void verify()
    {
        if (expected.size() != 0) {
            Assert.fail("" + expected.size() + " expected SQL statements" +
                        " were not used, first \"" +
                        ((Object[]) expected.get(0))[0] + "\"");
        }
    }
}
