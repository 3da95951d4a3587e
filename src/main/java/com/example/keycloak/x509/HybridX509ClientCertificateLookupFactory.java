/*
 * Registers the lookup under the id "hybrid". init builds one LookupConfig from its config scope,
 * and create hands that same object to every lookup it makes for a session.
 */
package com.example.keycloak.x509;

import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.services.x509.X509ClientCertificateLookup;
import org.keycloak.services.x509.X509ClientCertificateLookupFactory;

public class HybridX509ClientCertificateLookupFactory implements X509ClientCertificateLookupFactory {

    public static final String PROVIDER_ID = "hybrid";

    /**
     * volatile so the config set in init is visible to threads calling create; a create before
     * init passes null.
     */
    private volatile LookupConfig config;

    @Override
    public X509ClientCertificateLookup create(KeycloakSession session) {
        return new HybridX509ClientCertificateLookup(session, config);
    }

    @Override
    public void init(Config.Scope config) {
        this.config = LookupConfig.from(config);
    }

    @Override
    public void postInit(KeycloakSessionFactory factory) {
        // nothing to do
    }

    @Override
    public void close() {
        // nothing to release
    }

    @Override
    public String getId() {
        return PROVIDER_ID;
    }
}
