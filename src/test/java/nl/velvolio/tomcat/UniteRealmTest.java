/*
 * Tests UniteRealm's password login against the seeded rows, using the counting global jdbc/unite.
 * Only the valid-state user with the right password is accepted, and that user has role velvolio
 * but not admin. A wrong or empty password, or the blocked state, yields null. anon is admitted
 * with a null password.
 */
package nl.velvolio.tomcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Principal;

import org.apache.catalina.ServerFactory;
import org.apache.catalina.core.StandardServer;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UniteRealmTest {

    private UniteRealm realm;

    @BeforeClass
    public static void rows() throws Exception {
        TestDatabase.writeRows();
    }

    @Before
    public void realm() throws Exception {
        TestDatabase.bindGlobal();
        realm = new UniteRealm();
        realm.setDataSourceName("jdbc/unite");
    }

    @Test
    public void validUserWithRightPasswordGetsRole() {
        Principal principal = realm.authenticate(TestDatabase.VALID_LOGIN, TestDatabase.PASSWORD);
        assertEquals(TestDatabase.VALID_LOGIN, principal.getName());
        assertTrue(realm.hasRole(principal, "velvolio"));
        assertFalse(realm.hasRole(principal, "admin"));
    }

    @Test
    public void refusesWrongOrEmptyPasswordAndStateNotValid() {
        assertNull(realm.authenticate(TestDatabase.VALID_LOGIN, "wrong"));
        assertNull(realm.authenticate(TestDatabase.VALID_LOGIN, ""));
        assertNull(realm.authenticate(TestDatabase.BLOCKED_LOGIN, TestDatabase.PASSWORD));
    }

    @Test
    public void closesEveryStatementItOpens() {
        TestDatabase.STATEMENTS_LEFT_OPEN.set(0);
        assertEquals(TestDatabase.VALID_LOGIN, realm.authenticate(TestDatabase.VALID_LOGIN, TestDatabase.PASSWORD).getName());
        assertEquals(0, TestDatabase.STATEMENTS_LEFT_OPEN.get());
    }

    @Test
    public void anonymousGetsInWithoutPassword() {
        // The cast selects the overload of authenticate that takes a String credential.
        assertEquals("anon", realm.authenticate("anon", (String) null).getName());
    }

    @Test
    public void localDataSourceReadsWebappEnvironment() throws Exception {
        TestDatabase.bindWebapp();
        ((StandardServer) ServerFactory.getServer()).setGlobalNamingContext(null);
        realm.setLocalDataSource(true);
        assertEquals(TestDatabase.VALID_LOGIN, realm.authenticate(TestDatabase.VALID_LOGIN, TestDatabase.PASSWORD).getName());
    }
}
