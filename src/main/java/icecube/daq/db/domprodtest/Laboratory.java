package icecube.daq.db.domprodtest;

import java.io.IOException;

import java.net.InetAddress;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The laboratory in which this machine stands.
 */
public class Laboratory
{
    /** Laboratory ID. */
    private int id;
    /** First ID in this laboratory's block of IDs. */
    private int minId;
    /** Last ID in this laboratory's block of IDs. */
    private int maxId;

    /**
     * Find the laboratory whose name is this machine's host name.
     *
     * @param stmt SQL statement
     *
     * @throws DOMProdTestException if there is no laboratory for this host
     * @throws IOException if the host name cannot be found
     * @throws SQLException if there is a database error
     */
    public Laboratory(Statement stmt)
        throws DOMProdTestException, IOException, SQLException
    {
        final String hostName = getHostName();

        final String qStr =
            "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name=" + DOMProdTestUtil.quoteString(hostName);

        ResultSet rs = stmt.executeQuery(qStr);
        try {
            if (!rs.next()) {
                throw new DOMProdTestException("Couldn't find laboratory for" +
                                               " host " + hostName);
            }

            id = rs.getInt(1);
            minId = rs.getInt(3);
            maxId = minId + rs.getInt(4) - 1;
        } finally {
            rs.close();
        }
    }

    /**
     * Get this machine's host name.
     *
     * @return host name
     *
     * @throws IOException if the host name cannot be found
     */
    public static String getHostName()
        throws IOException
    {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * Get the laboratory ID.
     *
     * @return laboratory ID
     */
    public int getId()
    {
        return id;
    }

    /**
     * Get the last ID in this laboratory's block of IDs.
     *
     * @return maximum ID
     */
    public int getMaximumId()
    {
        return maxId;
    }

    /**
     * Get the first ID in this laboratory's block of IDs.
     *
     * @return minimum ID
     */
    public int getMinimumId()
    {
        return minId;
    }
}
