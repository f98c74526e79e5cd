/*
 * Ektorp repository for Model_NodeConfig documents in the given database; the constructor also
 * creates the standard design document.
 */
package com.wellatec.igreen.machineconnector2.models;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;

public class Repository_NodeConfig extends CouchDbRepositorySupport<Model_NodeConfig> {
    public Repository_NodeConfig(CouchDbConnector db) {
        super(Model_NodeConfig.class, db);
        initStandardDesignDocument();
    }
}
