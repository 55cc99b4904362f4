/*
 * Tests UniteCasRealm, which receives a principal a CAS client has already authenticated and
 * checks it against the database. The valid-state user comes back under its own name with the
 * single role velvolio. The blocked and unknown users get null. The name anon is let in although
 * writeRows adds no row for it.
 */
package nl.velvolio.tomcat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.Principal;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UniteCasRealmTest {

    private UniteCasRealm realm;

    @BeforeClass
    public static void rows() throws Exception {
        TestDatabase.writeRows();
    }

    /**
     * Rebinds the counting global jdbc/unite and builds a fresh realm before every test, so the
     * tests share no realm state.
     */
    @Before
    public void realm() throws Exception {
        TestDatabase.bindGlobal();
        realm = new UniteCasRealm();
        realm.setDataSourceName("jdbc/unite");
    }

    @Test
    public void validCasUserGetsRole() {
        Principal principal = realm.authenticate(new AttributePrincipalImpl(TestDatabase.VALID_LOGIN));
        assertEquals(TestDatabase.VALID_LOGIN, principal.getName());
        assertArrayEquals(new String[]{"velvolio"}, realm.getRoles(principal));
        assertTrue(realm.hasRole(principal, "velvolio"));
    }

    @Test
    public void refusesStateNotValidAndUnknownUser() {
        assertNull(realm.authenticate(new AttributePrincipalImpl(TestDatabase.BLOCKED_LOGIN)));
        assertNull(realm.authenticate(new AttributePrincipalImpl("test-unknown")));
    }

    @Test
    public void closesEveryStatementItOpens() {
        // The counter is static and shared across test classes, so it must be reset before the
        // call it measures.
        TestDatabase.STATEMENTS_LEFT_OPEN.set(0);
        assertEquals(TestDatabase.VALID_LOGIN, realm.authenticate(new AttributePrincipalImpl(TestDatabase.VALID_LOGIN)).getName());
        assertEquals(0, TestDatabase.STATEMENTS_LEFT_OPEN.get());
    }

    @Test
    public void anonymousAlwaysGetsIn() {
        assertEquals("anon", realm.authenticate(new AttributePrincipalImpl("anon")).getName());
    }
}
