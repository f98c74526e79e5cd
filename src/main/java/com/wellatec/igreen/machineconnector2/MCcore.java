/*
 * Keeps CouchDB replications running between this node's config, isoxml, status and proprietary
 * databases and the matching databases of each configured sync node. run first makes sure the
 * config document "igreen_machineconnector" exists, either by copying it from the root server or
 * by writing a default. It then rebuilds all replication documents in _replicator, and it rebuilds
 * them again after every change to the config database. Remote URLs use the credentials in MainMC
 * and the host names from the document's address table.
 */
package com.wellatec.igreen.machineconnector2;

import com.wellatec.igreen.machineconnector2.models.Model_NodeConfig;
import com.wellatec.igreen.machineconnector2.models.Model_Replicator;
import com.wellatec.igreen.machineconnector2.models.Model_Security;
import com.wellatec.igreen.machineconnector2.models.Repository_NodeConfig;
import com.wellatec.igreen.machineconnector2.models.Repository_Replicator;
import com.wellatec.igreen.machineconnector2.models.Repository_Security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.DbAccessException;
import org.ektorp.ReplicationCommand;
import org.ektorp.ReplicationStatus;
import org.ektorp.changes.ChangesCommand;
import org.ektorp.changes.ChangesFeed;

public class MCcore implements Runnable {

    private CouchDbConnector m_dbConfigData = null;
    private Repository_NodeConfig m_repConfigData = null;
    private CouchDbInstance m_dbInstance = null;
    /**
     * Reread from the database at the start of each updateReplicator call and used only there.
     */
    private Model_NodeConfig m_ConfigData = null;
    private String m_iGreenID;
    private String m_rootServer;
    private CouchDbConnector m_dbReplicator = null;
    private Repository_Replicator m_repReplicator = null;

    public MCcore(CouchDbInstance dbinst, String iGID, String root) {
        m_iGreenID = iGID;
        m_rootServer = root;
        m_dbInstance = dbinst;
        // Creates "<iGreenID>/config" if it is missing, so that initConfigDB and the changes feed
        // in run always have a database to work on.
        m_dbConfigData = m_dbInstance.createConnector(iGID + "/config", true);
        m_repConfigData = new Repository_NodeConfig(m_dbConfigData);

        m_dbReplicator = m_dbInstance.createConnector("_replicator", false);
        m_repReplicator = new Repository_Replicator(m_dbReplicator);
    }

    private void updateReplicator() {
        // Requires initConfigDB to have run; otherwise the document may not exist yet.
        m_ConfigData = m_repConfigData.get("igreen_machineconnector");

        for (String nodename : m_ConfigData.getSyncnodes()) {
            String nodeAddr = "";
            String repNameTo = m_iGreenID + "/config-" + nodename;
            String repNameFrom = nodename + "-" + m_iGreenID + "/config";
            // If several address-table entries match, the last one wins; if none match, nodeAddr
            // stays empty and the root server name becomes the host.
            for (Map<String, String> map : m_ConfigData.getAddresstable()) {
                if (nodename.equals(map.get("igreennode"))) {
                    nodeAddr = map.get("address");
                }
            }
            if (nodeAddr.isEmpty()) {
                nodeAddr = m_rootServer;
            }
            // The old document is deleted first so that the following add recreates it with the
            // current address; the first revision from getRevisions supplies the rev.
            if (m_repReplicator.contains(repNameTo)) {
                m_dbReplicator.delete(repNameTo, m_dbReplicator.getRevisions(repNameTo).get(0).getRev());
            }
            if (m_repReplicator.contains(repNameFrom)) {
                m_dbReplicator.delete(repNameFrom, m_dbReplicator.getRevisions(repNameFrom).get(0).getRev());
            }
            // Every "/" in the node name becomes %2F and "/config" is appended as %2Fconfig, so
            // the whole database name stays a single URL path segment.
            final Model_Replicator repTo = new Model_Replicator(repNameTo,
                    nodename + "/config",
                    "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + nodeAddr
                    + ":5984/" + nodename.replace("/", "%2F") + "%2Fconfig", true);
            m_repReplicator.add(repTo);
            final Model_Replicator repFrom = new Model_Replicator(repNameFrom,
                    "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + nodeAddr
                    + ":5984/" + nodename.replace("/", "%2F") + "%2Fconfig",
                    nodename + "/config", true);
            m_repReplicator.add(repFrom);
        }
        // A second pass over the same sync nodes repeats the address lookup and the
        // delete-then-add pattern for the isoxml, status and proprietary databases, with names
        // such as "a/b/status-c/d" and "c/d-a/b/status".
        for (String nodename : m_ConfigData.getSyncnodes()) {
            String nodeAddr = "";
            String repNameToISOXML = m_iGreenID + "/isoxml-" + nodename;
            String repNameFromISOXML = nodename + "-" + m_iGreenID + "/isoxml";
            String repNameToSTATUS = m_iGreenID + "/status-" + nodename;
            String repNameFromSTATUS = nodename + "-" + m_iGreenID + "/status";
            String repNameToPROPRIETARY = m_iGreenID + "/proprietary-" + nodename;
            String repNameFromPROPRIETARY = nodename + "-" + m_iGreenID + "/proprietary";
            for (Map<String, String> map : m_ConfigData.getAddresstable()) {
                if (nodename.equals(map.get("igreennode"))) {
                    nodeAddr = map.get("address");
                }
            }
            if (nodeAddr.isEmpty()) {
                nodeAddr = m_rootServer;
            }

            if (m_repReplicator.contains(repNameToISOXML)) {
                m_dbReplicator.delete(repNameToISOXML, m_dbReplicator.getRevisions(repNameToISOXML).get(0).getRev());
            }
            if (m_repReplicator.contains(repNameFromISOXML)) {
                m_dbReplicator.delete(repNameFromISOXML, m_dbReplicator.getRevisions(repNameFromISOXML).get(0).getRev());
            }

            final Model_Replicator repToISOXML = new Model_Replicator(repNameToISOXML,
                    nodename + "/isoxml", "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + nodeAddr + ":5984/"
                    + nodename.replace("/", "%2F") + "%2Fisoxml", true);
            m_repReplicator.add(repToISOXML);
            final Model_Replicator repFromISOXML = new Model_Replicator(repNameFromISOXML,
                    "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + nodeAddr + ":5984/"
                    + nodename.replace("/", "%2F") + "%2Fisoxml", nodename + "/isoxml", true);
            m_repReplicator.add(repFromISOXML);

            if (m_repReplicator.contains(repNameToSTATUS)) {
                m_dbReplicator.delete(repNameToSTATUS, m_dbReplicator.getRevisions(repNameToSTATUS).get(0).getRev());
            }
            if (m_repReplicator.contains(repNameFromSTATUS)) {
                m_dbReplicator.delete(repNameFromSTATUS, m_dbReplicator.getRevisions(repNameFromSTATUS).get(0).getRev());
            }
            final Model_Replicator repToSTATUS = new Model_Replicator(repNameToSTATUS, nodename + "/status",
                    "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + nodeAddr + ":5984/"
                    + nodename.replace("/", "%2F") + "%2Fstatus", true);
            m_repReplicator.add(repToSTATUS);
            final Model_Replicator repFromSTATUS = new Model_Replicator(repNameFromSTATUS,
                    "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + nodeAddr + ":5984/"
                    + nodename.replace("/", "%2F") + "%2Fstatus", nodename + "/status", true);
            m_repReplicator.add(repFromSTATUS);

            if (m_repReplicator.contains(repNameToPROPRIETARY)) {
                m_dbReplicator.delete(repNameToPROPRIETARY, m_dbReplicator.getRevisions(repNameToPROPRIETARY).get(0).getRev());
            }
            if (m_repReplicator.contains(repNameFromPROPRIETARY)) {
                m_dbReplicator.delete(repNameFromPROPRIETARY, m_dbReplicator.getRevisions(repNameFromPROPRIETARY).get(0).getRev());
            }
            final Model_Replicator repToProprietary = new Model_Replicator(repNameToPROPRIETARY, nodename + "/proprietary",
                    "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + nodeAddr + ":5984/"
                    + nodename.replace("/", "%2F") + "%2Fproprietary", true);
            m_repReplicator.add(repToProprietary);
            final Model_Replicator repFromProprietary = new Model_Replicator(repNameFromPROPRIETARY,
                    "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + nodeAddr + ":5984/"
                    + nodename.replace("/", "%2F") + "%2Fproprietary", nodename + "/proprietary", true);
            m_repReplicator.add(repFromProprietary);
        }
    }

    @Override
    public void run() {
        // The order matters: the config document must exist before updateReplicator reads it, and
        // the first rebuild runs before any change arrives.
        initConfigDB();
        updateReplicator();
        // A default changes command follows the config database, and next() blocks until a change
        // arrives.
        ChangesFeed feed = m_dbConfigData.changesFeed(new ChangesCommand.Builder().build());
        // rebuild the replications whenever the config database changes
        while (feed.isAlive()) {
            try {
                feed.next();
                // Any change, whatever document it touches, triggers a full rebuild of every
                // replication document.
                updateReplicator();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Leaves an existing config document untouched. When the root name is the literal "root", this
     * node gets the default at once. Any other root server is asked for a one-shot replication of
     * its config database for this ID into the local one.
     */
    private void initConfigDB() {
        if (!m_repConfigData.contains("igreen_machineconnector")) {
            if (m_rootServer.equals("root")) {
                writeStandardConfig();
            } else {
                try {
                    final ReplicationStatus stat = m_dbInstance.replicate(new ReplicationCommand.Builder().
                            source("http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@" + m_rootServer + ":5984/"
                            + m_iGreenID.replace("/", "%2F") + "%2Fconfig").target(m_iGreenID + "/config").build());
                    // A failed status writes the default immediately; the later contains check
                    // then finds it and writes nothing more.
                    if (!stat.isOk()) {
                        writeStandardConfig();
                    }
                } catch (DbAccessException ex) {
                    ex.printStackTrace();
                }
                // This also covers a replication that reports success but does not deliver the
                // document.
                if (!m_repConfigData.contains("igreen_machineconnector")) {
                    writeStandardConfig();
                }

            }
        }
    }

    /**
     * Builds a default that lists only this node as sync node and writer, with an empty address
     * table and reader list; updateReplicator then uses the root server as host for this node's
     * own databases.
     */
    private void writeStandardConfig() {
        final Model_NodeConfig defConf = new Model_NodeConfig();
        final ArrayList<String> syncnodes = new ArrayList<String>();
        final HashMap<String, String> mc = new HashMap<String, String>();

        syncnodes.add(m_iGreenID);
        mc.put("igreenid", m_iGreenID);
        mc.put("rootnode", "");

        defConf.setId("igreen_machineconnector");
        defConf.setSyncnodes(syncnodes);
        defConf.setVersion(2);
        defConf.setMachineconnector(mc);
        // The same list object serves as both syncnodes and writeaccess.
        defConf.setWriteaccess(syncnodes);
        defConf.setAddresstable(new ArrayList<Map<String, String>>());
        defConf.setReadaccess(new ArrayList<String>());
        m_repConfigData.add(defConf);
    }

    @Deprecated
    private void checkSecurity() {
        for (String dbname : m_dbInstance.getAllDatabases()) {
            if (!dbname.equals("_users") && !dbname.equals("_replicator")) {
                final CouchDbConnector dbconnector = m_dbInstance.createConnector(dbname, false);
                final Repository_Security secRep = new Repository_Security(dbconnector);
                final Model_Security secDoc = secRep.get("_security");
                final Map<String, List<String>> admins = new HashMap<String, List<String>>();
                final Map<String, List<String>> readers = new HashMap<String, List<String>>();
                final List<String> names = new ArrayList<String>();
                final List<String> roles = new ArrayList<String>();
                names.add("admin");
                roles.add("admin");
                admins.put("names", names);
                admins.put("roles", roles);
                readers.put("names", names);
                readers.put("roles", roles);
                secDoc.setAdmins(admins);
                secDoc.setReaders(readers);
                secDoc.setId("_security");
                secRep.update(secDoc);
            }
        }
    }

}
