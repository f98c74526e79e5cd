/*
 * Ektorp repository for Model_Replicator documents in the given database; the constructor also
 * creates the standard design document.
 */
package com.wellatec.igreen.machineconnector2.models;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;

public class Repository_Replicator extends CouchDbRepositorySupport<Model_Replicator> {
    public Repository_Replicator(CouchDbConnector db) {
        super(Model_Replicator.class, db);
        initStandardDesignDocument();
    }
}
