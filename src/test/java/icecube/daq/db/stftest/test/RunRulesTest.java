/*
 * Tests STFRun and ProductUtil against MockStatement objects whose expected SQL is queued in the
 * exact order the code issues it, so each test checks both results and statement sequence.
 * queueRun sets up the laboratory and technician lookups made by the run constructor. The tests
 * check that a missing laboratory or technician stops the run, and that the first main board in an
 * empty ID block gets the block's first ID.
 */
package icecube.daq.db.stftest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.Technician;
import icecube.daq.db.domprodtest.test.MockStatement;
import icecube.daq.db.stftest.ProductUtil;

import java.io.IOException;
import java.sql.SQLException;

import junit.framework.TestCase;

/**
 * Test the rules that opening a run and adding products rest on.
 */
public class RunRulesTest
    extends TestCase
{
    /**
     * Queue the statement for the STFRun constructor.
     *
     * @param offset laboratory's first ID, or -1 for no laboratory row
     * @param techFound <tt>true</tt> if the technician row is found
     */
    private static void queueRun(int offset, boolean techFound)
        throws IOException
    {
        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);
        // The range column is fixed at 1000, so Laboratory derives maxId as offset+999; with
        // offset 2001 the block is 2001 to 3000. A null row makes the lab query return no rows.
        stmt.addExpectedQuery("select lab_id,abbreviation,offset,range from" +
                              " Laboratory where name=" +
                              DOMProdTestUtil.quoteString(Laboratory.getHostName()),
                              "Lab ID", offset < 0 ? null : new Object[] {
                                  new Integer(MockRun.LAB_ID), "X",
                                  new Integer(offset), new Integer(1000),
                              });
        // The technician query is queued only when the lab row exists, because otherwise
        // Laboratory throws before Technician is built and the expectation would never be
        // consumed.
        if (offset >= 0) {
            stmt.addExpectedQuery("select tech_id from Technician where name='" +
                                  Technician.getUserName() + "' and lab_id=" +
                                  MockRun.LAB_ID, "Tech ID", techFound ?
                                  new Object[] { new Integer(MockRun.TECH_ID) } :
                                  null);
        }
    }

    protected void setUp()
    {
        MockRun.initStatic();
    }

    protected void tearDown()
    {
        MockRun.verifyStatic();
    }

    public void testOpenWithoutLabOrTech()
        throws IOException, SQLException
    {
        // Offset -1 gives no lab row, so the error Laboratory throws must contain this host's
        // name.
        queueRun(-1, false);
        try {
            new MockRun();
            fail("Shouldn't open a run without a laboratory");
        } catch (DOMProdTestException dpte) {
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().indexOf(Laboratory.getHostName()) >= 0);
        }

        // The lab is found with offset 1 but there is no technician row, so Technician throws.
        queueRun(1, false);
        try {
            new MockRun();
            fail("Shouldn't open a run without a technician");
        } catch (DOMProdTestException dpte) {
            // expected
        }
    }

    public void testFirstMainbdGetsMinimumId()
        throws DOMProdTestException, IOException, SQLException
    {
        queueRun(2001, true);
        ProductUtil util = new ProductUtil(new MockRun());

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);
        MockRun.addProductTypeQueries(stmt);

        // No main board row is returned, so addMainboard goes on to insert. The lock, max, insert
        // and unlock expectations follow insertNext's order.
        stmt.addExpectedQuery("select prod_id,tag_serial from Product" +
                              " where prodtype_id=" + MockRun.MAINBD_TYPE_ID +
                              " and hardware_serial='1'", "MainBd Query", null);
        stmt.addExpectedUpdate("lock tables Product write", 0);
        // A single null value makes max() look empty: getInt returns 0 and wasNull is true, so
        // insertNext uses the minimum ID 2001 rather than 0+1.
        stmt.addExpectedQuery("select max(prod_id) from Product where" +
                              " prod_id>=2001 and prod_id<=3000", "Max Prod ID",
                              new Object[] { null });
        stmt.addExpectedUpdate("insert into Product(prod_id,prodtype_id," +
                               "lab_id,hardware_serial,tag_serial)values(2001," +
                               MockRun.MAINBD_TYPE_ID + "," + MockRun.LAB_ID +
                               ",'1','2')", 1);
        stmt.addExpectedUpdate("unlock tables", 0);

        util.addMainboard("1", "2");
    }
}
