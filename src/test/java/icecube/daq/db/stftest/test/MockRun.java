package icecube.daq.db.stftest.test;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.ProductType;
import icecube.daq.db.domprodtest.Technician;
import icecube.daq.db.domprodtest.test.MockConnection;
import icecube.daq.db.domprodtest.test.MockDOMProdTestDB;
import icecube.daq.db.domprodtest.test.MockStatement;
import icecube.daq.db.stftest.STFRun;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Generate mock STFRun object
 *
 */
class MockRun
    extends STFRun
{
    public static final int DOM_TYPE_ID = 2;
    public static final int MAINBD_TYPE_ID = 5;
    public static final int LAB_ID = 3;
    public static final int TECH_ID = 7;

    /**
     * Statements queued by tests and handed out first-in, first-out by getStatement. The list is
     * static so it can be filled before the STFRun constructor runs, since that constructor needs
     * one.
     */
    private static ArrayList stmtList = new ArrayList();
    /**
     * Every statement handed out is kept here so verifyStatic can close and verify it after the
     * test.
     */
    private static ArrayList usedStmt = new ArrayList();

    /**
     * Constructor
     * @throws DOMProdTestException Database construction error
     * @throws IOException I/O error
     * @throws SQLException SQL error
     */
    MockRun()
        throws DOMProdTestException, IOException, SQLException
    {
        // The STFRun constructor uses the statement queued by prepare(), so prepare() must run
        // before this.
        super(MockDOMProdTestDB.fakeProperties());
    }

    /**
     * Add SQL statement
     * @param stmt MockStatement
     */
    public static void addActualStatement(MockStatement stmt)
    {
        stmtList.add(stmt);
    }

    /**
     * Add the basic queries to the mock SQL statement.
     *
     * @param stmt mock statement
     */
    static void addProductTypeQueries(MockStatement stmt)
    {
        // The product type lookups are expected only while ProductType is uninitialized. Once it
        // is initialized they are not queued.
        if (!ProductType.isInitialized()) {
            String domQuery =
                "select prodtype_id from ProductType where name='DOM'" +
                " or keyname='DOM'";
            stmt.addExpectedQuery(domQuery, "DOM prodType",
                                  new Object[] {
                                      new Integer(DOM_TYPE_ID),
                                  });

            String mbQuery =
                "select prodtype_id from ProductType where name='Main Board'" +
                " or keyname='Main Board'";
            stmt.addExpectedQuery(mbQuery, "MainBd prodType",
                                  new Object[] {
                                      new Integer(MAINBD_TYPE_ID),
                                  });
        }
    }

    /**
     * Get a Connection to the database
     * @return a new mock Connection
     */
    public Connection getConnection()
    {
        return new MockConnection();
    }

    /**
     * Get a Statement from a Connection object
     * @param conn database connection
     * @return Statement that stores query successes/failures
     * @throws SQLException when no Statement is available
     */
    public Statement getStatement(Connection conn)
        throws SQLException
    {
        // An empty queue means the code under test asked for more statements than the test queued.
        if (stmtList.size() == 0) {
            throw new SQLException("No available SQL statement");
        }

        // Taking from the head keeps the order in which tests added the statements.
        MockStatement stmt = (MockStatement) stmtList.remove(0);
        usedStmt.add(stmt);

        return stmt;
    }

    /**
     * Get a Statement
     * @return Statement that stores query successes/failures
     * @throws SQLException when no Statement is available
     */
    public Statement getStatement()
        throws SQLException
    {
        if (stmtList.size() == 0) {
            throw new SQLException("No available SQL statement");
        }

        MockStatement stmt = (MockStatement) stmtList.remove(0);
        usedStmt.add(stmt);

        return stmt;
    }

    /**
     * Initialize internal static lists of statements.
     */
    static void initStatic()
    {
        // Called from setUp. The lists are static, so leftovers from an earlier test would
        // otherwise be handed to the next one.
        stmtList.clear();
        usedStmt.clear();
    }

    /**
     * Setup statements for STFRun constructor.
     *
     * @throws DOMProdTestException Database construction error
     * @throws IOException I/O error
     * @throws SQLException SQL error
     */
    static final void prepare()
        throws DOMProdTestException, IOException, SQLException
    {

        MockStatement stmt = new MockStatement();
        addActualStatement(stmt);

        // The lab row sets lab id 3, and the technician query below must use the same LAB_ID to
        // match.
        String labQuery =
            "select lab_id,abbreviation,offset,range from Laboratory" +
            " where name=" + DOMProdTestUtil.quoteString(Laboratory.getHostName());
        stmt.addExpectedQuery(labQuery, "Lab ID",
                              new Object[] {
                                  new Integer(LAB_ID),
                                  "X",
                                  new Integer(1),
                                  new Integer(1000),
                              });

        String techQuery =
            "select tech_id from Technician where name='" +
            Technician.getUserName() + "' and lab_id=" + LAB_ID;
        stmt.addExpectedQuery(techQuery, "Tech ID",
                              new Object[] {
                                  new Integer(TECH_ID),
                              });
    }

    /**
     * Verify expected queries and updates
     */
    static void verifyStatic()
    {
        // Unused statements are only reported on stderr and do not fail the test.
        if (stmtList.size() != 0) {
            System.err.println("" + stmtList.size() +
                               " statements were not used");
        }

        // close all unclosed statements
        for (Iterator iter = usedStmt.iterator(); iter.hasNext(); ) {
            MockStatement stmt = (MockStatement) iter.next();

            // Close errors are ignored so that every used statement still reaches verify().
            if (!stmt.isClosed()) {
                try {
                    stmt.close();
                } catch (SQLException se) {
                    // ignore errors
                }
            }

            stmt.verify();
        }
    }
}
