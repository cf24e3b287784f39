package icecube.daq.db.domprodtest;

/**
 * Product-test database utility methods.
 */
public final class DOMProdTestUtil
{
    /**
     * Quote a string for use as an SQL value.
     *
     * @param str string to be quoted
     *
     * @return the string in single quotes, with embedded quotes doubled
     */
    public static final String quoteString(String str)
    {
        return "'" + str.replace("'", "''") + "'";
    }
}
