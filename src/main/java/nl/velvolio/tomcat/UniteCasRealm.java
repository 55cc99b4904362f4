/*
 * Tomcat CAS realm that creates one UniteCasRealmDelegate at construction and returns it from
 * getDelegate. Its setters pass data source settings straight to that delegate.
 */
package nl.velvolio.tomcat;

import org.jasig.cas.client.tomcat.CasRealm;
import org.jasig.cas.client.tomcat.v6.AbstractCasRealm;

public class UniteCasRealm extends AbstractCasRealm {

    private final UniteCasRealmDelegate delegate;

    public UniteCasRealm() {
        this.delegate = new UniteCasRealmDelegate();
    }

    /**
     * The delegate holds this state; the realm stores nothing itself.
     */
    public void setDataSourceName(final String dataSourceName) {
        this.delegate.setDataSourceName(dataSourceName);
    }

    public void setLocalDataSource(final boolean localDataSource) {
        this.delegate.setLocalDataSource(localDataSource);
    }

    @Override
    protected CasRealm getDelegate(){
        return this.delegate;
    }

}
