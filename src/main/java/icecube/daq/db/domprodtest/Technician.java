package icecube.daq.db.domprodtest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The technician record of the user running this program.
 */
public class Technician
{
    /** Technician ID. */
    private int id;

    /**
     * Find this user's technician record in the laboratory.
     *
     * @param stmt SQL statement
     * @param lab laboratory
     *
     * @throws DOMProdTestException if there is no technician record
     * @throws SQLException if there is a database error
     */
    public Technician(Statement stmt, Laboratory lab)
        throws DOMProdTestException, SQLException
    {
        final String userName = getUserName();

        final String qStr = "select tech_id from Technician where name='" +
            userName + "' and lab_id=" + lab.getId();

        ResultSet rs = stmt.executeQuery(qStr);
        try {
            if (!rs.next()) {
                throw new DOMProdTestException("Couldn't find technician " +
                                               userName + " in laboratory #" +
                                               lab.getId());
            }

            id = rs.getInt(1);
        } finally {
            rs.close();
        }
    }

    /**
     * Get the technician ID.
     *
     * @return technician ID
     */
    public int getId()
    {
        return id;
    }

    /**
     * Get the name of the user running this program.
     *
     * @return user name
     */
    public static String getUserName()
    {
        return System.getProperty("user.name");
    }
}
