package icecube.daq.db.stftest;

import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.domprodtest.DOMProdTestUtil;
import icecube.daq.db.domprodtest.Laboratory;
import icecube.daq.db.domprodtest.ProductType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Check, look up and register main boards and the DOMs assembled on them.
 */
public class ProductUtil
{
    /** Test run. */
    private STFRun run;

    /**
     * Create a product utility object.
     *
     * @param run test run
     */
    public ProductUtil(STFRun run)
    {
        this.run = run;
    }

    /**
     * Add a DOM assembled on an existing main board.
     *
     * @param hardSerial main board hardware serial number
     * @param domTagSerial DOM tag serial number
     *
     * @throws DOMProdTestException if the main board is not found, a DOM
     *                              is already assembled on it or the DOM
     *                              serial number is bad
     * @throws SQLException if there is a database error
     */
    public void addDOM(String hardSerial, String domTagSerial)
        throws DOMProdTestException, SQLException
    {
        Statement stmt = run.getStatement();
        try {
            Object[] mainBd = findMainboard(stmt, hardSerial);
            if (mainBd == null) {
                throw new DOMProdTestException("Couldn't find main board" +
                                               " entry for serial #" +
                                               hardSerial);
            }

            Object[] dom = findDOM(stmt, mainBd);
            if (dom != null) {
                throw new DOMProdTestException("DOM " + dom[1] +
                                               " already exists in database");
            }

            if (!domTagSerial.matches("[A-Za-z]{2}[0-9]{3}[A-Za-z][0-9]{4}")) {
                throw new DOMProdTestException("Bad DOM serial number " +
                                               domTagSerial);
            }

            int prodId = insertNext(stmt, "Product", "prod_id",
                                    "prodtype_id,lab_id,tag_serial",
                                    ProductType.getDOMId(stmt) + "," +
                                    run.getLaboratory().getId() + "," +
                                    DOMProdTestUtil.quoteString(domTagSerial));

            int assemId = insertNext(stmt, "Assembly", "assem_id",
                                     "prod_id,tech_id,datetime",
                                     prodId + "," +
                                     run.getTechnician().getId() + ",now()");

            stmt.executeUpdate("insert into AssemblyProduct" +
                               "(assem_id,prod_id)values(" + assemId + "," +
                               mainBd[0] + ")");
        } finally {
            stmt.close();
        }
    }

    /**
     * Add a main board.
     *
     * @param hardSerial main board hardware serial number
     * @param tagSerial main board tag serial number
     *
     * @throws DOMProdTestException if the main board already exists
     * @throws SQLException if there is a database error
     */
    public void addMainboard(String hardSerial, String tagSerial)
        throws DOMProdTestException, SQLException
    {
        Statement stmt = run.getStatement();
        try {
            if (findMainboard(stmt, hardSerial) != null) {
                throw new DOMProdTestException("Mainboard " + hardSerial +
                                               " already exists in database");
            }

            insertNext(stmt, "Product", "prod_id",
                       "prodtype_id,lab_id,hardware_serial,tag_serial",
                       ProductType.getMainBoardId(stmt) + "," +
                       run.getLaboratory().getId() + "," +
                       DOMProdTestUtil.quoteString(hardSerial) + "," +
                       DOMProdTestUtil.quoteString(tagSerial));
        } finally {
            stmt.close();
        }
    }

    /**
     * Find the product with the specified query.
     *
     * @param stmt SQL statement
     * @param qStr query returning the product ID and tag serial number
     *
     * @return <tt>null</tt> if no product was found, else an array holding
     *         the product ID and tag serial number
     *
     * @throws SQLException if there is a database error
     */
    private static Object[] find(Statement stmt, String qStr)
        throws SQLException
    {
        ResultSet rs = stmt.executeQuery(qStr);
        try {
            if (!rs.next()) {
                return null;
            }

            return new Object[] { new Integer(rs.getInt(1)), rs.getString(2) };
        } finally {
            rs.close();
        }
    }

    /**
     * Find the DOM assembled on a main board.
     *
     * @param stmt SQL statement
     * @param mainBd main board product ID and tag serial number
     *               (may be <tt>null</tt>)
     *
     * @return <tt>null</tt> if there is no main board or DOM, else an array
     *         holding the DOM product ID and tag serial number
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    private static Object[] findDOM(Statement stmt, Object[] mainBd)
        throws DOMProdTestException, SQLException
    {
        if (mainBd == null) {
            return null;
        }

        return find(stmt, "select p.prod_id,p.tag_serial from Assembly a," +
                    "AssemblyProduct ap,Product p where ap.prod_id=" +
                    mainBd[0] + " and ap.assem_id=a.assem_id and" +
                    " p.prod_id=a.prod_id and p.prodtype_id=" +
                    ProductType.getDOMId(stmt));
    }

    /**
     * Find a main board.
     *
     * @param stmt SQL statement
     * @param hardSerial main board hardware serial number
     *
     * @return <tt>null</tt> if the main board was not found, else an array
     *         holding its product ID and tag serial number
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    private static Object[] findMainboard(Statement stmt, String hardSerial)
        throws DOMProdTestException, SQLException
    {
        return find(stmt, "select prod_id,tag_serial from Product where" +
                    " prodtype_id=" + ProductType.getMainBoardId(stmt) +
                    " and hardware_serial='" + hardSerial + "'");
    }

    /**
     * Get the DOM's tag serial number.
     *
     * @param hardSerial main board hardware serial number
     *
     * @return DOM tag serial number, or the hardware serial number if the
     *         main board or DOM is not found
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    public String getDOMTagSerial(String hardSerial)
        throws DOMProdTestException, SQLException
    {
        Statement stmt = run.getStatement();
        try {
            Object[] dom = findDOM(stmt, findMainboard(stmt, hardSerial));
            return (dom == null ? hardSerial : (String) dom[1]);
        } finally {
            stmt.close();
        }
    }

    /**
     * Get the main board's tag serial number.
     *
     * @param hardSerial main board hardware serial number
     *
     * @return main board tag serial number, or the hardware serial number
     *         if the main board is not found
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    public String getMainboardTagSerial(String hardSerial)
        throws DOMProdTestException, SQLException
    {
        Statement stmt = run.getStatement();
        try {
            Object[] mainBd = findMainboard(stmt, hardSerial);
            return (mainBd == null ? hardSerial : (String) mainBd[1]);
        } finally {
            stmt.close();
        }
    }

    /**
     * Insert a row under the next ID in this laboratory's block, holding a
     * write lock on the table meanwhile.
     *
     * @param stmt SQL statement
     * @param table table name
     * @param idColumn ID column name
     * @param columns names of the columns after the ID column
     * @param values values of the columns after the ID column
     *
     * @return new ID
     *
     * @throws SQLException if there is a database error
     */
    private int insertNext(Statement stmt, String table, String idColumn,
                           String columns, String values)
        throws SQLException
    {
        Laboratory lab = run.getLaboratory();

        stmt.executeUpdate("lock tables " + table + " write");
        try {
            ResultSet rs = stmt.executeQuery("select max(" + idColumn +
                                             ") from " + table + " where " +
                                             idColumn + ">=" +
                                             lab.getMinimumId() + " and " +
                                             idColumn + "<=" +
                                             lab.getMaximumId());

            int id;
            try {
                rs.next();
                id = rs.getInt(1) + 1;
                if (rs.wasNull()) {
                    id = lab.getMinimumId();
                }
            } finally {
                rs.close();
            }

            stmt.executeUpdate("insert into " + table + "(" + idColumn + "," +
                               columns + ")values(" + id + "," + values + ")");
            return id;
        } finally {
            stmt.executeUpdate("unlock tables");
        }
    }

    /**
     * Is there a DOM assembled on the main board?
     *
     * @param hardSerial main board hardware serial number
     *
     * @return <tt>true</tt> if the main board and its DOM are found
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    public boolean verifyDOMId(String hardSerial)
        throws DOMProdTestException, SQLException
    {
        Statement stmt = run.getStatement();
        try {
            return findDOM(stmt, findMainboard(stmt, hardSerial)) != null;
        } finally {
            stmt.close();
        }
    }

    /**
     * Is the main board in the database?
     *
     * @param hardSerial main board hardware serial number
     *
     * @return <tt>true</tt> if the main board is found
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    public boolean verifyMainboardId(String hardSerial)
        throws DOMProdTestException, SQLException
    {
        Statement stmt = run.getStatement();
        try {
            return findMainboard(stmt, hardSerial) != null;
        } finally {
            stmt.close();
        }
    }
}
