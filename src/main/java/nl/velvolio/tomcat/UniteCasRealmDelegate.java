/*
 * Resolves a principal named by CAS into a principal for a known user, with no password check. The
 * anonymous login is accepted directly. Any other name is looked up in VELVOLIO_USER through a
 * JNDI DataSource, and a principal is returned only if the user's lifecycle state is named VALID.
 * The data source is looked up again on every call, either in the web application's comp/env or in
 * the server's global naming context, so dataSourceName must be set before authenticate is called.
 * Role checks ignore the principal and allow only "velvolio".
 */
package nl.velvolio.tomcat;

import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.catalina.ServerFactory;
import org.apache.catalina.core.StandardServer;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;
import org.apache.naming.ContextBindings;
import org.jasig.cas.client.authentication.SimplePrincipal;
import org.jasig.cas.client.tomcat.CasRealm;

public class UniteCasRealmDelegate implements CasRealm {

    private static final Log LOG = LogFactory.getLog(UniteCasRealmDelegate.class);

    /**
     * Login name accepted without any database lookup.
     */
    public static String ANONYMOUS_LOGIN = "anon";

    /**
     * False by default, so lookups go to the server's global naming context.
     */
    private boolean localDataSource = false;

    /**
     * An unknown name makes getDataSource return null, which getConnection turns into an
     * SQLException.
     */
    private String dataSourceName;

    /**
     * Returns null for an unknown user, a user whose state is not VALID, or any SQLException,
     * including a missing data source. Each of these is logged as a warning. A connection is
     * opened and closed on every call.
     */
    @Override
    public Principal authenticate(final Principal principal) {

        if (ANONYMOUS_LOGIN.equals(principal.getName())) {
            return new SimplePrincipal(ANONYMOUS_LOGIN);
        }
        Connection connection = null;
        try {
            connection = getConnection();
            final UniteRealm.User dbUser = getUser(principal.getName(), connection);
            if (dbUser != null) {
                if (LOG.isInfoEnabled()) {
                    LOG.info("User " + principal.getName() + " authenticated.");
                }
                // uid is the login name passed to getUser, so the returned principal carries the
                // same name as the incoming one.
                return new SimplePrincipal(dbUser.uid);
            }
        } catch (SQLException e) {
            LOG.error("SQLException while authenticating user: " + principal.getName(), e);
        } finally {
            closeQuietly(connection);
        }
        if (LOG.isWarnEnabled()) {
            LOG.warn("User [" + principal.getName() + "] not authenticated");
        }
        return null;
    }

    /**
     * Every principal gets this single role, whoever it is.
     */
    public String[] getRoles(final Principal principal) {
        return new String[]{"velvolio"};
    }

    /**
     * Case-sensitive and independent of the principal: "velvolio" is true, while "Velvolio" and
     * any other role are false.
     */
    public boolean hasRole(final Principal principal, final String role) {
        return "velvolio".equals(role);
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
     * A naming failure is logged and turned into null rather than thrown.
     */
    protected DataSource getDataSource() {
        try {
            return (DataSource) getContext().lookup(dataSourceName);
        } catch (NamingException e) {
            LOG.error("Unable to find data source with name: " + dataSourceName, e);
        }
        return null;
    }

    public void setLocalDataSource(boolean localDataSource) {
        this.localDataSource = localDataSource;
    }

    private Connection getConnection() throws SQLException {
        DataSource dataSource = getDataSource();
        if (dataSource == null) {
            throw new SQLException("Unable to find data source with name: " + dataSourceName);
        }
        return dataSource.getConnection();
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


    /**
     * Reads only the first matching row. The User is built before the state check, and isUserValid
     * runs a second query on the same connection while this result set is still open. Returns null
     * for no row or a state other than VALID. An SQLException propagates, but both JDBC objects
     * are still closed.
     */
    private UniteRealm.User getUser(String username, Connection connection) throws SQLException {
        PreparedStatement preparedStatement = null;
        ResultSet resultSet = null;
        try {
            preparedStatement = connection.prepareStatement("SELECT PASSWORD_VALUE, FIRST_NAME, LAST_NAME, STATE_ID FROM VELVOLIO_USER WHERE LOGIN_NAME = ?");
            preparedStatement.setString(1, username);
            resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                UniteRealm.User user = new UniteRealm.User(username, password(resultSet), firstName(resultSet), lastName(resultSet));
                // The state is read from the current row, so this check must happen before the
                // finally block closes the result set.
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
     * The closeQuietly overloads accept null and only log a failed close, so cleanup never throws.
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

    private String state(ResultSet resultSet) throws SQLException {
        return resultSet.getString("STATE_ID");
    }

    /**
     * Both the statement and the result set parameters are replaced locally. The incoming result
     * set is used only to read STATE_ID before it is overwritten, so the caller's objects are
     * unaffected. True only if a state row exists and its NAME equals VALID ignoring case: "valid"
     * passes, and a STATE_ID with no matching row gives false. Closing the statement also closes
     * the result set it produced.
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

    public void setDataSourceName(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

}
