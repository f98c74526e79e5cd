/*
 * Runs one delayed maintenance pass that asks CouchDB to compact every database on the server,
 * after which the thread ends; the _replicator connector and repository built in the constructor
 * serve only replicatorGarbage.
 */
package com.wellatec.igreen.machineconnector2;

import com.wellatec.igreen.machineconnector2.models.Repository_Replicator;

import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;

public class MCcompact implements Runnable {

    private CouchDbInstance m_dbInstance = null;
    private CouchDbConnector m_dbReplicator = null;
    private Repository_Replicator m_repReplicator = null;

    public MCcompact(CouchDbInstance inst) {
        m_dbInstance = inst;
        m_dbReplicator = m_dbInstance.createConnector("_replicator", false);
        m_repReplicator = new Repository_Replicator(m_dbReplicator);
    }

    @Override
    public void run() {
        try {
            // wait before compacting every database once
            Thread.sleep(40000);
            // The database list is read once, after the wait, so databases created later in the
            // run are not compacted.
            for (String dbname : m_dbInstance.getAllDatabases()) {
                CouchDbConnector dbconnector = m_dbInstance.createConnector(dbname, false);
                dbconnector.compact();
            }
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Deprecated
    private void replicatorGarbage() {
        for (String docName : m_dbReplicator.getAllDocIds()) {
            if (!docName.equals("_design/_replicator")) {
                if (m_repReplicator.get(docName).getReplication_state().equals("error")) {
                    m_dbReplicator.delete(docName, m_dbReplicator.getRevisions(docName).get(0).getRev());
                }
            }
        }
    }
}
