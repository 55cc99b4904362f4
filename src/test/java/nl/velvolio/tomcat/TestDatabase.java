/*
 * Seeds the unite_aate database with two users who share one password, one in state VALID and one
 * in state BLOCKED. It then binds jdbc/unite either in Tomcat's server-wide naming context or in a
 * webapp's comp/env. The global binding wraps the data source in dynamic proxies that record every
 * Statement a Connection hands out. When the connection is closed, the proxies count the
 * statements still open in STATEMENTS_LEFT_OPEN, so a test can reset the counter, run realm code
 * and expect zero. writeRows must run before any test that looks up users.
 */
package nl.velvolio.tomcat;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.catalina.ServerFactory;
import org.apache.catalina.core.StandardServer;
import org.apache.naming.ContextBindings;
import org.apache.naming.NamingContext;

import com.mysql.cj.jdbc.MysqlDataSource;

/**
 * Rows the tests write into unite_aate (schema: src/main/resources/schema.sql), and
 * jdbc/unite bound where Tomcat binds it.
 */
final class TestDatabase {

    static final String VALID_LOGIN = "test-valid";
    static final String BLOCKED_LOGIN = "test-blocked";
    static final String PASSWORD = "secret";
    /** Base64 of the SHA-1 of "secret". */
    static final String PASSWORD_VALUE = "5ee5B1HluIufM5RQsiaJInF/CgC=";
    /** Statements still open when their connection from the global jdbc/unite was closed. */
    static final AtomicInteger STATEMENTS_LEFT_OPEN = new AtomicInteger();

    private TestDatabase() {
    }

    /**
     * Each call builds a new MysqlDataSource for the local test database. writeRows, the webapp
     * binding and the counting proxy all use it.
     */
    static DataSource dataSource() {
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setUrl("jdbc:mysql://localhost:3306/unite_aate");
        dataSource.setUser("root");
        dataSource.setPassword("");
        return dataSource;
    }

    /**
     * Writes rows that can be rerun without duplicates. The states with IDs 9001 and 9002 are
     * inserted, or renamed through ON DUPLICATE KEY UPDATE. The users are then written with
     * REPLACE, which deletes and reinserts any row sharing a unique key. States are written first
     * so that the STATE_ID each user row names already exists.
     */
    static void writeRows() throws Exception {
        try (Connection connection = dataSource().getConnection()) {
            try (PreparedStatement state = connection.prepareStatement(
                    "INSERT INTO VELVOLIO_LIFECYCLE_STATE (ID, NAME) VALUES (?, ?) ON DUPLICATE KEY UPDATE NAME = VALUES(NAME)")) {
                addState(state, 9001, "VALID");
                addState(state, 9002, "BLOCKED");
                state.executeBatch();
            }
            try (PreparedStatement user = connection.prepareStatement(
                    "REPLACE INTO VELVOLIO_USER (LOGIN_NAME, PASSWORD_VALUE, FIRST_NAME, LAST_NAME, STATE_ID) VALUES (?, ?, 'Test', 'User', ?)")) {
                addUser(user, VALID_LOGIN, 9001);
                addUser(user, BLOCKED_LOGIN, 9002);
                user.executeBatch();
            }
        }
    }

    /**
     * Queues one lifecycle-state row on the batch; nothing reaches the database until
     * executeBatch.
     */
    private static void addState(PreparedStatement statement, int id, String name) throws Exception {
        statement.setInt(1, id);
        statement.setString(2, name);
        statement.addBatch();
    }

    /**
     * Every user gets the same stored PASSWORD_VALUE, so the rows differ only in login and state.
     */
    private static void addUser(PreparedStatement statement, String login, int stateId) throws Exception {
        statement.setString(1, login);
        statement.setString(2, PASSWORD_VALUE);
        statement.setInt(3, stateId);
        statement.addBatch();
    }

    /** jdbc/unite in the server's global naming context, as GlobalNamingResources binds it. */
    static void bindGlobal() throws Exception {
        NamingContext global = new NamingContext(new Hashtable<String, Object>(), "global");
        global.createSubcontext("jdbc");
        // Binds the counting proxy rather than the raw source, so any realm that resolves
        // jdbc/unite globally is checked for unclosed statements.
        global.bind("jdbc/unite", countingDataSource());
        ((StandardServer) ServerFactory.getServer()).setGlobalNamingContext(global);
    }

    /** jdbc/unite in a webapp's comp/env, bound to this thread's class loader as Tomcat does. */
    static void bindWebapp() throws Exception {
        // These properties make java: lookups go through Tomcat's naming package, which resolves
        // them against the context bound to the calling thread's class loader.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.apache.naming.java.javaURLContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.apache.naming");
        NamingContext webapp = new NamingContext(new Hashtable<String, Object>(), "webapp");
        Context env = webapp.createSubcontext("comp").createSubcontext("env");
        env.createSubcontext("jdbc");
        // This binding is the plain data source, so statements opened through the webapp path are
        // not counted.
        env.bind("jdbc/unite", dataSource());
        // Registers the context under the name webapp and then ties that name to the current
        // context class loader; both steps are needed for java:comp/env lookups from this thread
        // to find it.
        ContextBindings.bindContext("webapp", webapp);
        ContextBindings.bindClassLoader("webapp", null, Thread.currentThread().getContextClassLoader());
    }

    private static DataSource countingDataSource() {
        final DataSource target = dataSource();
        // Forwards every DataSource call to the real source and wraps any Connection it returns,
        // so both getConnection overloads are counted.
        return proxy(DataSource.class, (proxy, method, args) -> {
            Object result = method.invoke(target, args);
            return (result instanceof Connection) ? countingConnection((Connection) result) : result;
        });
    }

    private static Connection countingConnection(final Connection target) {
        // Holds the statements created on this one connection; the list is kept for the proxy's
        // lifetime and is never cleared.
        final List<Statement> statements = new ArrayList<Statement>();
        return proxy(Connection.class, (proxy, method, args) -> {
            // The check runs before the real close, because closing a JDBC connection also closes
            // its statements and would hide the ones the caller left open.
            if ("close".equals(method.getName())) {
                for (Statement statement : statements) {
                    if (!statement.isClosed()) {
                        STATEMENTS_LEFT_OPEN.incrementAndGet();
                    }
                }
            }
            Object result = method.invoke(target, args);
            // Any Statement result is recorded, which covers createStatement, prepareStatement and
            // prepareCall, since the prepared and callable types extend Statement.
            if (result instanceof Statement) {
                statements.add((Statement) result);
            }
            return result;
        });
    }

    /**
     * Builds a JDK proxy that implements only the given interface and sends every call to the
     * handler.
     */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(TestDatabase.class.getClassLoader(), new Class<?>[]{type}, handler));
    }
}
