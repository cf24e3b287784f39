/*
 * Stand-in for the MySQL server of the code's time: a JDBC driver for
 * jdbc:mysql: URLs which hands each connection and statement on to
 * MariaDB's own client, back-quoting the bare words offset and range,
 * which MariaDB reserves, in the SQL it passes on.
 */

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;

import java.util.Properties;
import java.util.logging.Logger;

/**
 * JDBC driver for jdbc:mysql: URLs, backed by MariaDB's client.
 */
public class MysqlStandInDriver
    implements Driver, InvocationHandler
{
    /** URL prefix handled by this driver. */
    private static final String PREFIX = "jdbc:mysql:";

    static {
        try {
            DriverManager.registerDriver(new MysqlStandInDriver(null));
        } catch (SQLException se) {
            throw new ExceptionInInitializerError(se);
        }
    }

    /** MariaDB connection or statement handed on to. */
    private Object target;

    /**
     * Create a driver, or the handler for a wrapped object.
     *
     * @param target MariaDB connection or statement (<tt>null</tt> for the driver)
     */
    public MysqlStandInDriver(Object target)
    {
        this.target = target;
    }

    /**
     * Wrap a MariaDB connection or statement.
     *
     * @param obj object to wrap
     * @param iface interface the wrapper implements
     *
     * @return wrapper
     */
    private static Object wrap(Object obj, Class iface)
    {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] { iface },
                                      new MysqlStandInDriver(obj));
    }

    /**
     * Hand a call on to the MariaDB object, quoting offset and range in
     * an SQL argument and wrapping a returned Statement.
     *
     * @param proxy wrapper
     * @param method method called
     * @param args arguments
     *
     * @return result of the call
     *
     * @throws Throwable whatever the MariaDB object throws
     */
    public Object invoke(Object proxy, Method method, Object[] args)
        throws Throwable
    {
        if (args != null && args.length > 0 && args[0] instanceof String) {
            args[0] = ((String) args[0]).replaceAll("(?i)(?<=[\\s,])(offset|range)(?=[\\s,])",
                                                    "`$1`");
        }

        Object result;
        try {
            result = method.invoke(target, args);
        } catch (InvocationTargetException ite) {
            throw ite.getCause();
        }

        if (method.getReturnType() == Statement.class) {
            return wrap(result, Statement.class);
        }
        return result;
    }

    /**
     * Is this a jdbc:mysql: URL?
     *
     * @param url database URL
     *
     * @return <tt>true</tt> if this driver handles the URL
     */
    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(PREFIX);
    }

    /**
     * Open a MariaDB connection for a jdbc:mysql: URL.
     *
     * @param url database URL
     * @param info user and password
     *
     * @return wrapped connection, or <tt>null</tt> for another URL
     *
     * @throws SQLException if the connection cannot be opened
     */
    public Connection connect(String url, Properties info)
        throws SQLException
    {
        if (!acceptsURL(url)) {
            return null;
        }

        Connection conn = new org.mariadb.jdbc.Driver().connect("jdbc:mariadb:" +
            url.substring(PREFIX.length()), info);
        return (Connection) wrap(conn, Connection.class);
    }

    /**
     * Get the major version.
     *
     * @return major version
     */
    public int getMajorVersion()
    {
        return 1;
    }

    /**
     * Get the minor version.
     *
     * @return minor version
     */
    public int getMinorVersion()
    {
        return 0;
    }

    /**
     * Not supported.
     *
     * @return never returns
     *
     * @throws SQLFeatureNotSupportedException always
     */
    public Logger getParentLogger()
        throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Get the possible properties.
     *
     * @param url database URL
     * @param info properties
     *
     * @return no properties
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    /**
     * Is this a JDBC compliant driver?
     *
     * @return <tt>false</tt>
     */
    public boolean jdbcCompliant()
    {
        return false;
    }
}
