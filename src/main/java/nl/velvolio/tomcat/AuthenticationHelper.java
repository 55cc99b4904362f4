/*
 * Opens database connections and checks a login name and password against the VELVOLIO_USER table.
 * An empty JNDI name makes getConnection use DriverManager with the settings held in fields; any
 * other name is looked up as a DataSource under java:/comp/env. execute opens one connection per
 * call, passes it to a ConnectionCallback and closes it afterwards. authenticate runs its query
 * through execute and compares the stored PASSWORD_VALUE with hash of the given password.
 */
package nl.velvolio.tomcat;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class AuthenticationHelper {

    /**
     * One bound parameter, the login name; only PASSWORD_VALUE is read from the row.
     */
    private static final String FIND_BY_LOGIN_NAME = "SELECT PASSWORD_VALUE, FIRST_NAME, LAST_NAME FROM VELVOLIO_USER WHERE LOGIN_NAME = ?";
    /**
     * Registered under UniteRealm's class, so these messages go to that realm's log category.
     */
    private static final Log LOG = LogFactory.getLog(UniteRealm.class);

    private static final String ENVIRONMENT_CONTEXT = "java:/comp/env";

    /**
     * These four settings are read only by getConnection, and only when jndiName is empty.
     */
    String DB_CONN_STRING = "jdbc:mysql://localhost:3306/unite_aate";
    String DRIVER_CLASS_NAME = "com.mysql.jdbc.Driver";
    String USER_NAME = "root";
    String PASSWORD = "";

    private final String jndiName;

    public AuthenticationHelper(String jndiName) {
        this.jndiName = jndiName;
    }

    /**
     * Leaves jndiName empty so getConnection takes the DriverManager branch, and loads the driver
     * class by name so DriverManager can find it; a failed load surfaces as IllegalStateException.
     */
    public AuthenticationHelper() {
        this("");
        try {
            Class.forName(DRIVER_CLASS_NAME).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The catch covers only getConnection, because withConnection declares no SQLException; the
     * error is logged and swallowed, so callers learn the outcome only from state their callback
     * set. A RuntimeException from a failed JNDI lookup still propagates. The finally always
     * closes the connection, including when the callback throws.
     */
    public void execute(ConnectionCallback callback) {
        Connection connection = null;
        try {
            connection = getConnection();
            callback.withConnection(connection);
        } catch (SQLException e) {
            LOG.error(e);
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * For a non-empty name the lookup has two steps: first the java:/comp/env context, then the
     * name relative to it. A NamingException is rethrown unchecked, so it escapes execute's catch.
     */
    private Connection getConnection() throws SQLException {
        if ("".equals(jndiName)) {
            return DriverManager.getConnection(DB_CONN_STRING, USER_NAME, PASSWORD);
        } else {
            try {
                Context initialContext = new InitialContext();
                Context env = (Context) initialContext.lookup(ENVIRONMENT_CONTEXT);
                DataSource datasource = (DataSource) env.lookup(jndiName);
                return datasource.getConnection();
            } catch (NamingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The one-element array lets the anonymous callback set a result the method can return. It
     * starts false, so an unknown login, an SQL error or a failed connection all give false.
     */
    public boolean authenticate(final String name, final String password) {
        final Boolean[] result = new Boolean[]{false};
        execute(new ConnectionCallback() {
            @Override
            public void withConnection(Connection connection) {
                PreparedStatement preparedStatement = null;
                ResultSet resultSet = null;
                try {
                    preparedStatement = connection.prepareStatement(FIND_BY_LOGIN_NAME);
                    preparedStatement.setString(1, name);
                    resultSet = preparedStatement.executeQuery();
                    if (resultSet.next()) {
                        // True only when the stored value is exactly the Base64 text produced by
                        // hash, character for character.
                        result[0] = password(resultSet).equals(hash(password));
                    }
                } catch (SQLException e) {
                    LOG.error(e);
                } finally {
                    // The result set is closed before the statement that produced it.
                    closeQuietly(resultSet);
                    closeQuietly(preparedStatement);
                }
            }
        });
        return result[0];
    }

    private String password(ResultSet resultSet) throws SQLException {
        return resultSet.getString("PASSWORD_VALUE");
    }

    /**
     * Each closeQuietly overload accepts null and logs a failed close instead of throwing, so
     * cleanup in a finally block cannot replace the outcome or exception already in flight.
     */
    private void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException connectionEx) {
            LOG.error("SQLException while closing connection", connectionEx);
        }
    }

    private void closeQuietly(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException statementEx) {
            LOG.error("SQLException while closing statement", statementEx);
        }
    }

    private void closeQuietly(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException resultSetEx) {
            LOG.error("SQLException while closing resultSet", resultSetEx);
        }
    }

    /**
     * Digests the UTF-8 bytes with the JCA "SHA" algorithm, which is SHA-1, then Base64-encodes
     * the 20-byte result into 28 characters ending in one '='. Each call gets its own
     * MessageDigest. A missing algorithm or charset becomes IllegalStateException.
     */
    public synchronized String hash(String plainText) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        try {
            md.update(plainText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }

        byte raw[] = md.digest();
        return Base64.getEncoder().encodeToString(raw);
    }


    /**
     * Receives an open connection from execute, which closes it once withConnection returns, so
     * implementations should not keep it.
     */
    interface ConnectionCallback {
        void withConnection(Connection connection);
    }

}
