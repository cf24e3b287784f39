package icecube.daq.db.domprodtest;

/**
 * Error found while using the product-test database.
 */
public class DOMProdTestException
    extends Exception
{
    /**
     * Create an exception.
     *
     * @param msg error message
     */
    public DOMProdTestException(String msg)
    {
        super(msg);
    }
}
