/*
 * Ektorp repository for Model_Security documents in the given database; the constructor also
 * creates the standard design document.
 */
package com.wellatec.igreen.machineconnector2.models;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;

public class Repository_Security extends CouchDbRepositorySupport<Model_Security> {
    public Repository_Security(CouchDbConnector db) {
        super(Model_Security.class, db);
        initStandardDesignDocument();
    }
}
