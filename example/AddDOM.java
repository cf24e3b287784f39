import icecube.daq.db.domprodtest.DOMProdTestException;
import icecube.daq.db.stftest.ProductUtil;
import icecube.daq.db.stftest.STFRun;

import java.io.FileInputStream;

import java.util.Properties;

/**
 * Example: register a main board and the DOM assembled on it, then look
 * them up.
 */
public class AddDOM
{
    /**
     * Run the example.
     *
     * @param args properties file, main board hardware serial number, main
     *             board tag serial number and DOM tag serial number
     *
     * @throws Exception if the run cannot be opened or the database fails
     */
    public static void main(String[] args)
        throws Exception
    {
        if (args.length != 4) {
            System.err.println("Usage: AddDOM propertiesFile mainBdHardSerial" +
                               " mainBdTagSerial domTagSerial");
            System.exit(1);
        }

        Properties props = new Properties();
        FileInputStream in = new FileInputStream(args[0]);
        try {
            props.load(in);
        } finally {
            in.close();
        }

        ProductUtil util = new ProductUtil(new STFRun(props));

        try {
            util.addMainboard(args[1], args[2]);
        } catch (DOMProdTestException dpte) {
            System.out.println(dpte.getMessage());
        }

        try {
            util.addDOM(args[1], args[3]);
        } catch (DOMProdTestException dpte) {
            System.out.println(dpte.getMessage());
        }

        System.out.println("verifyMainboardId: " +
                           util.verifyMainboardId(args[1]));
        System.out.println("verifyDOMId: " + util.verifyDOMId(args[1]));
        System.out.println("getMainboardTagSerial: " +
                           util.getMainboardTagSerial(args[1]));
        System.out.println("getDOMTagSerial: " + util.getDOMTagSerial(args[1]));
    }
}
