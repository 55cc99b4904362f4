/*
 * Tomcat realm that checks a login name and password against VELVOLIO_USER. Blank input is
 * rejected first. The anonymous login is accepted without a password or a lookup. Any other user
 * must have a row whose lifecycle state is VALID and whose PASSWORD_VALUE equals encrypt of the
 * given password. The DataSource is looked up through JNDI on each call, in the web application's
 * comp/env or the server's global naming context. getPassword and getPrincipal give RealmBase the
 * stored digest and a principal for a name, and hasRole allows only "velvolio".
 */
package nl.velvolio.tomcat;

import java.io.UnsupportedEncodingException;
import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.catalina.ServerFactory;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.realm.RealmBase;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.naming.ContextBindings;

public class UniteRealm extends RealmBase {

    /**
     * Login name that authenticate accepts with no password and no database access.
     */
    public static String ANONYMOUS_LOGIN = "anon";

    private static final Log LOG = LogFactory.getLog(UniteRealm.class);

    private String dataSourceName;

    /**
     * False by default, so lookups go to the server's global naming context.
     */
    private boolean localDataSource = false;

    /**
     * Holds only the login name. It does not override equals or hashCode, so two instances are
     * compared by identity.
     */
    static class SimplePrincipal implements Principal {

        private final String login;

        public SimplePrincipal(String login) {
            this.login = login;
        }

        @Override
        public String getName() {
            return login;
        }
    }

    /**
     * Value holder; uid is the login name as given, and password is PASSWORD_VALUE exactly as
     * read.
     */
    public static class User {
        public final String uid;
        public final String password;
        public final String firstName;
        public final String lastName;

        public User(String uid, String password, String firstName, String lastName) {
            this.uid = uid;
            this.password = password;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }


    /**
     * The order of checks matters. "anon" with an empty password passes the blank check, because
     * the password rule is waived for that name, and then returns before any database access. A
     * username of "   " is rejected because isEmpty trims. For everyone else the password is
     * non-blank, so encrypt never receives null. The result is null on a wrong password, an
     * unknown or non-VALID user, or an SQL or digest error.
     */
    @Override
    public Principal authenticate(String username, String password) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Authenticating user: " + username);
        }

        if (isEmpty(username) || (isEmpty(password) && (!ANONYMOUS_LOGIN.equals(username)))) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("no username or password provided.");
            }
            return null;
        }
        if (ANONYMOUS_LOGIN.equals(username)) {
            return new SimplePrincipal(ANONYMOUS_LOGIN);
        }

        Connection connection = null;
        try {
            connection = getConnection();
            User dbUser = getUser(username, connection);
            String encryptedPassword = encrypt(password);
            // The dbUser null check comes first, so an unknown user never reaches the string
            // comparison. A match needs the stored value to be the exact 28-character Base64 text
            // that encrypt produces.
            if ((dbUser != null) && (encryptedPassword.equals(dbUser.password))) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("User " + username + " authenticated.");
                }
                return new SimplePrincipal(dbUser.uid);
            }
        } catch (SQLException e) {
            // containerLog is the logger inherited from RealmBase; setLog can replace it, and LOG
            // is a separate logger.
            containerLog.error("SQLException while authenticating user: " + username, e);
        } catch (DigestException e) {
            containerLog.error("DigestException while authenticating user: " + username, e);
        } finally {
            closeQuietly(connection);
        }

        if (LOG.isWarnEnabled()) {
            LOG.warn("User [" + username + "] not authenticated");
        }
        return null;
    }

    /**
     * True for null, "" and whitespace-only text, since trim strips characters up to U+0020.
     */
    boolean isEmpty(String text) {
        return (text == null) || (text.trim().length() == 0);
    }

    private String password(ResultSet resultSet) throws SQLException {
        return resultSet.getString("PASSWORD_VALUE");
    }

    private String firstName(ResultSet resultSet) throws SQLException {
        return resultSet.getString("FIRST_NAME");
    }

    private String lastName(ResultSet resultSet) throws SQLException {
        return resultSet.getString("LAST_NAME");
    }

    private String state(ResultSet resultSet) throws SQLException {
        return resultSet.getString("STATE_ID");
    }

    /**
     * Reads only the first matching row, and builds the User before the state check. isUserValid
     * runs a second query on the same connection while this result set is still open. Returns null
     * for no row or a state other than VALID. An SQLException propagates to the caller after both
     * JDBC objects are closed.
     */
    private User getUser(String username, Connection connection) throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT PASSWORD_VALUE, FIRST_NAME, LAST_NAME, STATE_ID FROM VELVOLIO_USER WHERE LOGIN_NAME = ?");
            preparedStatement.setString(1, username);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                User user = new User(username, password(resultSet), firstName(resultSet), lastName(resultSet));
                // The state is read from the current row, so this must run before the finally
                // block closes the result set.
                if (isUserValid(preparedStatement, connection, resultSet)) {
                    return user;
                } else {
                    if (LOG.isWarnEnabled()) LOG.warn("User [" + username + "] has state not equal to valid");
                    return null;
                }
            } else {
                return null;
            }
        } finally {
            closeQuietly(resultSet);
            closeQuietly(preparedStatement);
        }
    }

    /**
     * Both parameters are replaced locally, so the caller's objects are not closed here. The
     * incoming result set supplies STATE_ID before it is overwritten. True only if a state row
     * exists whose NAME equals VALID ignoring case; closing the statement also closes its result
     * set.
     */
    private boolean isUserValid(PreparedStatement preparedStatement, Connection connection, ResultSet resultSet) throws SQLException {
        preparedStatement = connection.prepareStatement("SELECT NAME FROM VELVOLIO_LIFECYCLE_STATE WHERE ID = ?");
        try {
            preparedStatement.setString(1, state(resultSet));
            resultSet = preparedStatement.executeQuery();
            return resultSet.next() && "VALID".equalsIgnoreCase(resultSet.getString("NAME"));
        } finally {
            closeQuietly(preparedStatement);
        }
    }

    /**
     * A null data source becomes an SQLException so callers handle it in their existing SQL catch.
     */
    private Connection getConnection() throws SQLException {
        DataSource dataSource = getDataSource();
        if (dataSource == null) {
            throw new SQLException("Unable to find data source with name: " + dataSourceName);
        }
        return dataSource.getConnection();
    }

    /**
     * Fixed realm name reported to RealmBase.
     */
    @Override
    protected String getName() {
        return "UniteRealm";
    }

    /**
     * Opens its own connection and returns the stored digest, not plain text. Returns null for an
     * unknown or non-VALID user and on an SQL error.
     */
    @Override
    protected String getPassword(String username) {
        Connection connection = null;
        try {
            connection = getConnection();
            User user = getUser(username, connection);
            return (user != null) ? user.password : null;
        } catch (SQLException e) {
            containerLog.error("SQLException while getting password for user: " + username, e);
            return null;
        } finally {
            closeQuietly(connection);
        }
    }

    /**
     * Case-sensitive and independent of the principal: only "velvolio" is true.
     */
    public boolean hasRole(Principal principal, String role) {
        return "velvolio".equals(role);
    }

    /**
     * Builds a principal from the name alone, without checking the database.
     */
    @Override
    protected Principal getPrincipal(String username) {
        return new SimplePrincipal(username);
    }

    /**
     * In local mode it uses the naming context bound to the current thread's class loader and
     * looks up "comp/env". Otherwise it uses the server's global naming context, which relies on
     * the server being a StandardServer.
     */
    protected Context getContext() throws NamingException {
        if (this.localDataSource) {
            return (Context) ContextBindings.getClassLoader().lookup("comp/env");
        }
        return ((StandardServer) ServerFactory.getServer()).getGlobalNamingContext();
    }

    /**
     * A naming failure is logged to containerLog and turned into null.
     */
    protected DataSource getDataSource() {
        try {
            return (DataSource) getContext().lookup(dataSourceName);
        } catch (NamingException e) {
            containerLog.error("Unable to find data source with name: " + dataSourceName, e);
        }
        return null;
    }


    /**
     * The closeQuietly overloads accept null and log a failed close to containerLog instead of
     * throwing.
     */
    private void closeQuietly(Connection connection) {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException connectionEx) {
            containerLog.error("SQLException while closing connection", connectionEx);
        }
    }

    private void closeQuietly(Statement statement) {
        try {
            if (statement != null) {
                statement.close();
            }
        } catch (SQLException statementEx) {
            containerLog.error("SQLException while closing statement", statementEx);
        }
    }

    private void closeQuietly(ResultSet resultSet) {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
        } catch (SQLException resultSetEx) {
            containerLog.error("SQLException while closing resultSet", resultSetEx);
        }
    }


    /**
     * Replaces the inherited containerLog, which the catch blocks and closeQuietly write to; LOG
     * is unaffected.
     */
    protected void setLog(Log log) {
        this.containerLog = log;
    }

    public void setLocalDataSource(boolean localDataSource) {
        this.localDataSource = localDataSource;
    }

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    /**
     * Digests the UTF-8 bytes with the JCA "SHA" algorithm, which is SHA-1, then Base64-encodes
     * the 20 bytes into 28 characters ending in one '='. A missing algorithm or charset becomes a
     * checked DigestException, which authenticate catches and logs.
     */
    public synchronized String encrypt(String plainText) throws DigestException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA");
        } catch (NoSuchAlgorithmException e) {
            throw new DigestException(e.getMessage(), e);
        }
        try {
            md.update(plainText.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new DigestException(e.getMessage(), e);
        }

        byte raw[] = md.digest();
        return Base64.getEncoder().encodeToString(raw);
    }


}
