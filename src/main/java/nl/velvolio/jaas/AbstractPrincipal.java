/*
 * Gives each subclass a Principal whose name is set once, at construction, and then returned
 * unchanged.
 */
package nl.velvolio.jaas;

import java.security.Principal;

public abstract class AbstractPrincipal implements Principal {

    private final String name;

    protected AbstractPrincipal(final String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
