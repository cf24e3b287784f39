package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestDB;
import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.Technician;

import java.io.IOException;

import java.sql.SQLException;
import java.sql.Statement;

import java.util.Properties;

/**
 * A test run against the product-test database.
 */
public class STFRun
    extends DOMProdTestDB
{
    /** This machine's laboratory. */
    private Laboratory lab;
    /** This user's technician record. */
    private Technician tech;

    /**
     * Open a test run, finding this machine's laboratory and this user's
     * technician record.
     *
     * @param props connection properties
     *
     * @throws DOMProdTestException if the laboratory or technician is not found
     * @throws IOException if the host name cannot be found
     * @throws SQLException if there is a database error
     */
    public STFRun(Properties props)
        throws DOMProdTestException, IOException, SQLException
    {
        super(props);

        Statement stmt = getStatement();
        try {
            lab = new Laboratory(stmt);
            tech = new Technician(stmt, lab);
        } finally {
            stmt.close();
        }
    }

    /**
     * Get this machine's laboratory.
     *
     * @return laboratory
     */
    public Laboratory getLaboratory()
    {
        return lab;
    }

    /**
     * Get this user's technician record.
     *
     * @return technician
     */
    public Technician getTechnician()
    {
        return tech;
    }
}
