/*
 * Tests ProductUtil against a scripted mock database instead of a real one. Each test queues a
 * MockStatement with the exact SQL it expects and canned result rows, then calls one ProductUtil
 * method and checks its return value or exception message. The calls must come in a fixed order:
 * MockRun.prepare, new MockRun, new ProductUtil, queue the statement, add the product type
 * queries, add the expected SQL, then call the method. MockRun keeps static state, which setUp
 * resets and tearDown checks. Lookups are chained: the main board query, keyed by hardware serial,
 * yields a prod_id that the DOM query then embeds.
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

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

/**
 * Test the ProductUtil object.
 *
 */
public class ProductUtilTest
    extends TestCase
{
    /**
     * The tag lookups fall back to this hardware serial when no row is found.
     */
    private static final String MB_HARD_SERIAL = "12345678";
    /**
     * Tag column of the canned main board row, and the value getMainboardTagSerial must return
     * when that row is found.
     */
    private static final String MB_TAG_SERIAL = "54321";
    /**
     * Tag column of the canned DOM row, and the tag that the add tests pass to addDOM and expect
     * in the DOM insert.
     */
    private static final String DOM_TAG_SERIAL = "XX401P0001";

    /**
     * Prod_id of the existing main board; DOM_QUERY and the AssemblyProduct insert both embed it.
     */
    private static final int MB_PROD_ID = 666;
    /**
     * In the add tests the mocked max prod_id is 677, so the next id ProductUtil should pick is
     * 677 + 1 = 678.
     */
    private static final int NEW_PROD_ID = 678;

    /**
     * This must match ProductUtil's SQL text character for character. Prodtype id 5 comes from the
     * mocked ProductType lookup.
     */
    private static final String MB_QUERY =
        "select prod_id,tag_serial from Product where prodtype_id=" +
        MockRun.MAINBD_TYPE_ID + " and hardware_serial='" + MB_HARD_SERIAL +
        "'";
    /**
     * One row whose values follow MB_QUERY's select list: prod_id first, then tag_serial.
     */
    private static final Object[] MAINBD_RESULT = new Object[] {
        new Integer(MB_PROD_ID),
        MB_TAG_SERIAL,
    };

    /**
     * Built from MB_PROD_ID (666), the prod_id returned in MAINBD_RESULT, so it is only reached
     * after the main board query returns a row.
     */
    private static final String DOM_QUERY =
        "select p.prod_id,p.tag_serial from Assembly a,AssemblyProduct ap," +
        "Product p where ap.prod_id=" + MB_PROD_ID +
        " and ap.assem_id=a.assem_id and p.prod_id=a.prod_id and p.prodtype_id=" +
        MockRun.DOM_TYPE_ID;
    /**
     * NEW_PROD_ID (678) is reused here as the existing DOM's prod_id.
     */
    private static final Object[] DOM_RESULT = new Object[] {
        new Integer(NEW_PROD_ID),
        DOM_TAG_SERIAL,
    };

    /**
     * JUnit 3 style: the name given to super selects which test method this instance runs.
     */
    public ProductUtilTest(String s)
    {
        super(s);
    }

    /**
     * Empties the shared static statement lists so each test starts with nothing queued.
     */
    protected void setUp()
    {
        MockRun.initStatic();
    }

    /**
     * TestSuite builds one instance per public test* method it finds on the class by reflection.
     */
    public static Test suite()
    {
        return new TestSuite(ProductUtilTest.class);
    }

    /**
     * Runs after every test and checks each used statement against its expected queries and
     * updates.
     */
    protected void tearDown()
    {
        MockRun.verifyStatic();
    }

    /**
     * With no main board row found, verifyMainboardId must return false.
     */
    public void testVerifyMBFalse()
        throws DOMProdTestException, IOException, SQLException
    {
        // prepare() queues the statement the STFRun constructor consumes, so it must come before
        // new MockRun().
        MockRun.prepare();

        MockRun run = new MockRun();

        // The statements ProductUtil executes come from MockRun's static queue, so the queue is
        // filled after this point but before any ProductUtil method is called.
        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        // Queued after the constructor's statement, so this is the next statement handed to
        // ProductUtil.
        MockRun.addActualStatement(stmt);

        // Queued ahead of MB_QUERY because MB_QUERY already contains the main board type id, so
        // ProductUtil has to resolve the type ids before it can build that text.
        MockRun.addProductTypeQueries(stmt);

        // A null result stands for a query that returns no rows.
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        assertFalse("Didn't expect " +
                    "verifyMainboardId to succeed",
                    util.verifyMainboardId(MB_HARD_SERIAL));
    }

    /**
     * A single matching main board row is enough for verifyMainboardId to return true.
     */
    public void testVerifyMBTrue()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // Only the presence of a row matters here; its prod_id and tag are not checked.
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        assertTrue("Didn't expect " +
                    "verifyMainboardId to fail",
                    util.verifyMainboardId(MB_HARD_SERIAL));
    }

    /**
     * Only MB_QUERY is queued, so once the main board is missing verifyDOMId is expected to return
     * false without running the DOM lookup.
     */
    public void testVerifyDOMNoMB()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        assertFalse("Didn't expect verifyDOMId to succeed",
                    util.verifyDOMId(MB_HARD_SERIAL));
    }

    /**
     * Here the main board exists but the assembly join finds no DOM, so verifyDOMId still returns
     * false.
     */
    public void testVerifyDOMNoDOM()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);
        // Queued after MB_QUERY because its text holds prod_id 666, which is only known once the
        // main board row has been read.
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", null);

        assertFalse("Didn't expect verifyDOMId to succeed",
                    util.verifyDOMId(MB_HARD_SERIAL));
    }

    /**
     * Both lookups return a row, which is the only case in which verifyDOMId is expected to return
     * true.
     */
    public void testVerifyDOMTrue()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", DOM_RESULT);

        assertTrue("Didn't expect verifyDOMId to fail",
                   util.verifyDOMId(MB_HARD_SERIAL));
    }

    /**
     * getMainboardTagSerial with no main board row; the assertion message says "succeed", but what
     * is checked is the fallback value.
     */
    public void testGetMBTagBad()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        // When the main board is not found, the hardware serial itself comes back as the tag.
        assertEquals("Didn't expect getMainboardTagSerial to succeed",
                     MB_HARD_SERIAL,
                     util.getMainboardTagSerial(MB_HARD_SERIAL));
    }

    /**
     * When the row is found, the tag_serial column ("54321") is returned instead of the hardware
     * serial.
     */
    public void testGetMBTagGood()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // The value comes from the second element of MAINBD_RESULT.
        assertEquals("Didn't expect getMainboardTagSerial to fail",
                     MB_TAG_SERIAL,
                     util.getMainboardTagSerial(MB_HARD_SERIAL));
    }

    /**
     * getDOMTagSerial runs both lookups; here the second one comes back empty.
     */
    public void testGetDOMTagNoDOM()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", null);

        // The same fallback applies when the main board exists but no DOM row is linked to it.
        assertEquals("Didn't expect getDOMTagSerial to succeed",
                     MB_HARD_SERIAL, util.getDOMTagSerial(MB_HARD_SERIAL));
    }

    /**
     * Only MB_QUERY is queued, so getDOMTagSerial is expected to stop after the main board lookup.
     */
    public void testGetDOMTagNoMB()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        // The fallback also applies when the main board lookup itself finds nothing.
        assertEquals("Didn't expect getDOMTagSerial to succeed",
                     MB_HARD_SERIAL, util.getDOMTagSerial(MB_HARD_SERIAL));
    }

    /**
     * When both rows exist, the DOM row's tag ("XX401P0001") is returned, not the main board's
     * tag.
     */
    public void testGetDOMTagGood()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", DOM_RESULT);

        assertEquals("Didn't expect getDOMTagSerial to fail",
                     DOM_TAG_SERIAL, util.getDOMTagSerial(MB_HARD_SERIAL));
    }

    /**
     * addMainboard must refuse a hardware serial that already has a row; only the lookup is
     * queued, with no lock or insert.
     */
    public void testAddMainbdExisting()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);

        // fail() throws an AssertionFailedError, which is not a DOMProdTestException, so it
        // escapes the catch and fails the test if no exception is thrown.
        try {
            util.addMainboard(MB_HARD_SERIAL, MB_TAG_SERIAL);
            fail("Shouldn't succeed if mainbd already exists");
        } catch (DOMProdTestException dpte) {
            String errMsg =
                "Mainboard " + MB_HARD_SERIAL + " already exists in database";
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * Full insert path for a new main board: the lookup finds nothing, so a new prod_id is
     * allocated and a row is inserted.
     */
    public void testAddMainbdSuccess()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // The empty lookup result is what lets addMainboard go on to allocate an id.
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        // Expected in this sequence: lock, max-id query, insert, unlock.
        stmt.addExpectedUpdate("lock tables Product write", 1);

        // The laboratory supplies the id range that bounds the max-id query and the lab id written
        // into the new row.
        Laboratory lab = run.getLaboratory();

        // 677 + 1 gives NEW_PROD_ID 678, the id the insert below expects.
        int maxProdId = 677;

        // Restricting max(prod_id) to the lab's range means the new id, max + 1, is taken from
        // within that lab's block.
        String maxProdIdQry =
            "select max(prod_id) from Product where prod_id>=" +
            lab.getMinimumId() + " and prod_id<=" + lab.getMaximumId();
        stmt.addExpectedQuery(maxProdIdQry, "Max Prod ID Query",
                              new Object[] {
                                  new Integer(maxProdId),
                              });

        // The serials pass through DOMProdTestUtil.quoteString so that their quoting matches
        // ProductUtil's SQL exactly; a main board row records both its hardware and tag serials.
        String insertProd =
            "insert into Product(prod_id,prodtype_id,lab_id,hardware_serial,tag_serial)values(" +
            NEW_PROD_ID + "," + MockRun.MAINBD_TYPE_ID + "," + MockRun.LAB_ID + "," +
            DOMProdTestUtil.quoteString(MB_HARD_SERIAL) + "," +
            DOMProdTestUtil.quoteString(MB_TAG_SERIAL) + ")";
        stmt.addExpectedUpdate(insertProd, 1);

        stmt.addExpectedUpdate("unlock tables", 1);

        // Correct order and content of the queued updates are checked by tearDown, not in this
        // method.
        try {
            util.addMainboard(MB_HARD_SERIAL, MB_TAG_SERIAL);
        } catch (DOMProdTestException dpte) {
            String errMsg =
                "Mainboard " + MB_HARD_SERIAL + " already exists in database";
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * addDOM needs an existing main board; when the lookup finds none, it throws and names the
     * hardware serial.
     */
    public void testAddDOMNoMainBd()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        // Only the main board query is expected. The add stops before any DOM lookup or update.
        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", null);

        try {
            util.addDOM(MB_HARD_SERIAL, DOM_TAG_SERIAL);
            fail("Shouldn't succeed if mainbd entry does not exist");
        } catch (DOMProdTestException dpte) {
            String errMsg =
                "Couldn't find main board entry for serial #" + MB_HARD_SERIAL;
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * addDOM refuses to create a second DOM for the same main board; the message names the tag
     * that was passed in, which here equals the existing DOM's tag.
     */
    public void testAddDOMExisting()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);
        // A DOM row linked to main board 666 already exists, so no lock or insert is expected.
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", DOM_RESULT);

        try {
            util.addDOM(MB_HARD_SERIAL, DOM_TAG_SERIAL);
            fail("Shouldn't succeed if DOM already exists");
        } catch (DOMProdTestException dpte) {
            String errMsg =
                "DOM " + DOM_TAG_SERIAL + " already exists in database";
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * Rejection of a malformed tag is expected only after both lookups have run and found no
     * existing DOM.
     */
    public void testAddDOMBadTag()
        throws DOMProdTestException, IOException, SQLException
    {
        // A purely numeric tag, unlike DOM_TAG_SERIAL's form, which addDOM must reject with this
        // exact text in its message.
        final String domBadTag = "99999";

        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);
        // The DOM lookup is expected to run and find nothing before tag 99999 is rejected.
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", null);

        try {
            util.addDOM(MB_HARD_SERIAL, domBadTag);
            fail("Shouldn't succeed if bad tag is specified");
        } catch (DOMProdTestException dpte) {
            String errMsg =
                "Bad DOM serial number " + domBadTag;
            assertTrue("Unrecognized exception: " + dpte.getMessage(),
                       dpte.getMessage().equals(errMsg));
        }
    }

    /**
     * Full addDOM path: a new Product row for the DOM, a new Assembly row tied to it, and an
     * AssemblyProduct row linking that assembly to the main board.
     */
    public void testAddDOMSuccess()
        throws DOMProdTestException, IOException, SQLException
    {
        MockRun.prepare();

        MockRun run = new MockRun();

        ProductUtil util = new ProductUtil(run);

        MockStatement stmt = new MockStatement();
        MockRun.addActualStatement(stmt);

        MockRun.addProductTypeQueries(stmt);

        stmt.addExpectedQuery(MB_QUERY, "MainBd Query", MAINBD_RESULT);
        stmt.addExpectedQuery(DOM_QUERY, "DOM Query", null);

        stmt.addExpectedUpdate("lock tables Product write", 1);

        // The same lab range bounds both the Product and the Assembly id allocations below.
        Laboratory lab = run.getLaboratory();

        int maxProdId = 677;

        String maxProdIdQry =
            "select max(prod_id) from Product where prod_id>=" +
            lab.getMinimumId() + " and prod_id<=" + lab.getMaximumId();
        stmt.addExpectedQuery(maxProdIdQry, "Max Prod ID Query",
                              new Object[] {
                                  new Integer(maxProdId),
                              });

        // DOM rows are inserted without a hardware_serial column, unlike main board rows.
        String insertProd =
            "insert into Product(prod_id,prodtype_id,lab_id,tag_serial)values(" +
            NEW_PROD_ID + "," + MockRun.DOM_TYPE_ID + "," + MockRun.LAB_ID +
            "," + DOMProdTestUtil.quoteString(DOM_TAG_SERIAL) + ")";
        stmt.addExpectedUpdate(insertProd, 1);

        stmt.addExpectedUpdate("unlock tables", 1);

        // Product and Assembly are each locked separately, only around their own max-id query and
        // insert.
        stmt.addExpectedUpdate("lock tables Assembly write", 1);

        // Assembly ids are allocated the same way as product ids: max within the lab's range plus
        // one.
        String maxAsmIdQry =
            "select max(assem_id) from Assembly where assem_id>=" +
            lab.getMinimumId() + " and assem_id<=" + lab.getMaximumId();

        int maxAsmId = 653;
        // 653 + 1 = 654, the assembly id used by both inserts below.
        int newAsmId = maxAsmId + 1;

        stmt.addExpectedQuery(maxAsmIdQry, "Max Asm ID Query",
                              new Object[] {
                                  new Integer(maxAsmId),
                              });

        // The technician's id is written into the Assembly row, so the expected insert text
        // depends on what the run returns here.
        Technician tech = run.getTechnician();

        // The assembly ties the new DOM product (678) to technician 7, the id returned by
        // prepare()'s query.
        String insertAsm =
            "insert into Assembly(assem_id,prod_id,tech_id,datetime)values(" +
            newAsmId + "," + NEW_PROD_ID + "," + tech.getId() + ",now())";
        stmt.addExpectedUpdate(insertAsm, 1);

        stmt.addExpectedUpdate("unlock tables", 1);

        // This links assembly 654 to the existing main board 666, and is expected after Assembly
        // is unlocked.
        String insertAP =
            "insert into AssemblyProduct" +
            "(assem_id,prod_id)values(" + newAsmId + "," + MB_PROD_ID + ")";
        // No lock is expected around this last insert, since it reuses ids that have already been
        // allocated.
        stmt.addExpectedUpdate(insertAP, 1);

        // Nothing is asserted on the result; the test passes if no exception is thrown and
        // tearDown finds every queued query and update was used.
        util.addDOM(MB_HARD_SERIAL, DOM_TAG_SERIAL);
    }

    /**
     * Lets the suite run from the command line through JUnit's text runner.
     */
    public static final void main(String[] argv)
    {
        TestRunner.run(suite());
    }
}
