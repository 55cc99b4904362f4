/*
 * Principal for a user name; the constructor hands the name to its parent.
 */
package nl.velvolio.jaas;

import java.security.Principal;

public class UniteUserPrincipal extends AbstractPrincipal implements Principal {

    public UniteUserPrincipal(final String name) {
        super(name);
    }
}
