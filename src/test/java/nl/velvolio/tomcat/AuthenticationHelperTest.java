/*
 * Checks AuthenticationHelper against the rows TestDatabase writes once for the class. Built with
 * no arguments, the helper accepts the valid login only with the right password, and rejects an
 * unknown login. Built with the name jdbc/unite, it finds that data source in the webapp
 * environment bound to the current thread.
 */
package nl.velvolio.tomcat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AuthenticationHelperTest {

    @BeforeClass
    public static void rows() throws Exception {
        TestDatabase.writeRows();
    }

    @Test
    public void checksPasswordOverPlainJdbc() {
        AuthenticationHelper helper = new AuthenticationHelper();
        assertTrue(helper.authenticate(TestDatabase.VALID_LOGIN, TestDatabase.PASSWORD));
        assertFalse(helper.authenticate(TestDatabase.VALID_LOGIN, "wrong"));
        assertFalse(helper.authenticate("test-unknown", TestDatabase.PASSWORD));
    }

    @Test
    public void findsDataSourceInWebappEnvironment() throws Exception {
        TestDatabase.bindWebapp();
        assertTrue(new AuthenticationHelper("jdbc/unite").authenticate(TestDatabase.VALID_LOGIN, TestDatabase.PASSWORD));
    }
}
