package icecube.daq.db.domprodtest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Product type IDs, looked up once.
 */
public final class ProductType
{
    /** <tt>true</tt> once the product type IDs have been looked up. */
    private static boolean initialized;
    /** DOM product type ID. */
    private static int domId;
    /** Main board product type ID. */
    private static int mainBdId;

    /**
     * Get the DOM product type ID.
     *
     * @param stmt SQL statement
     *
     * @return DOM product type ID
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    public static int getDOMId(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        initialize(stmt);
        return domId;
    }

    /**
     * Get the main board product type ID.
     *
     * @param stmt SQL statement
     *
     * @return main board product type ID
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    public static int getMainBoardId(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        initialize(stmt);
        return mainBdId;
    }

    /**
     * Look up a product type ID.
     *
     * @param stmt SQL statement
     * @param name product type name
     *
     * @return product type ID
     *
     * @throws DOMProdTestException if the product type is not found
     * @throws SQLException if there is a database error
     */
    private static int getId(Statement stmt, String name)
        throws DOMProdTestException, SQLException
    {
        final String qStr = "select prodtype_id from ProductType where name='" +
            name + "' or keyname='" + name + "'";

        ResultSet rs = stmt.executeQuery(qStr);
        try {
            if (!rs.next()) {
                throw new DOMProdTestException("Couldn't find product type '" +
                                               name + "'");
            }

            return rs.getInt(1);
        } finally {
            rs.close();
        }
    }

    /**
     * Look up the DOM and main board product type IDs if that has not
     * been done yet.
     *
     * @param stmt SQL statement
     *
     * @throws DOMProdTestException if a product type is not found
     * @throws SQLException if there is a database error
     */
    private static synchronized void initialize(Statement stmt)
        throws DOMProdTestException, SQLException
    {
        if (!initialized) {
            domId = getId(stmt, "DOM");
            mainBdId = getId(stmt, "Main Board");
            initialized = true;
        }
    }

    /**
     * Have the product type IDs been looked up?
     *
     * @return <tt>true</tt> if the product type IDs are known
     */
    public static boolean isInitialized()
    {
        return initialized;
    }
}
