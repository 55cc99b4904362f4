/*
 * Principal for a role name; the constructor hands the name to its parent.
 */
package nl.velvolio.jaas;

import java.security.Principal;

public class UniteRolePrincipal extends AbstractPrincipal implements Principal {

    public UniteRolePrincipal(final String name) {
        super(name);
    }
}
