/*
 * Each test seeds CouchDB directly through Ektorp, launches MainMC.main, then polls until the
 * databases, documents or replication entries it expects appear, and asserts their contents. The
 * two instance clients are opened once before any test and shared by all of them. Nothing is
 * deleted between tests, so distinct iGreenIDs keep their databases and replication entries apart.
 * The await helper sets the timing for every check, and expectedReplications builds the
 * replication ids that are compared with what replications reads back from _replicator.
 */
package com.wellatec.igreen.machineconnector2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.http.StdHttpClient;
import org.ektorp.impl.StdCouchDbInstance;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the program as its users do, MainMC with its three arguments, against the CouchDB
 * stand-ins at 127.0.0.1 (this node) and 127.0.0.2 (its root server), and reads back what it did.
 * Each test has its own iGreenID.
 */
public class MainMCTest {

    /**
     * The four database kinds that each syncnode gets one push and one pull replication for, so
     * every syncnode adds eight replication documents.
     */
    private static final String[] KINDS = {"config", "isoxml", "status", "proprietary"};
    /**
     * Prefix the program writes into replication source and target URLs; the address test compares
     * it verbatim against the stored fields.
     */
    private static final String CREDENTIALS = "http://" + MainMC.m_Username + ":" + MainMC.m_Password + "@";
    private static CouchDbInstance m_node;
    private static CouchDbInstance m_root;

    /**
     * Runs once before all tests, so both clients and their servers' contents are shared across
     * tests.
     */
    @BeforeClass
    public static void connect() throws MalformedURLException {
        m_node = connect("http://127.0.0.1:5984");
        m_root = connect("http://127.0.0.2:5984");
    }

    private static CouchDbInstance connect(String url) throws MalformedURLException {
        return new StdCouchDbInstance(new StdHttpClient.Builder().url(url)
                .username(MainMC.m_Username).password(MainMC.m_Password).build());
    }

    /**
     * The tests pass "root" when the node has no root above it, or a host whose CouchDB on port
     * 5984 acts as the root.
     */
    private static void start(String iGreenID, String rootServer) {
        MainMC.main(new String[]{iGreenID, "http://127.0.0.1:5984", rootServer});
    }

    /**
     * Checks the condition before looking at the clock, so a condition that already holds returns
     * at once; otherwise it rechecks every 200 ms, about 150 times for 30 s, and fails the test
     * after the deadline. The multiplication by 1000L is done in long.
     */
    private static void await(int seconds, Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            assertTrue("not done in " + seconds + " s", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * The false flag means the database is not created here, so these helpers only read databases
     * the program or a test made.
     */
    private static CouchDbConnector db(CouchDbInstance inst, String name) {
        return inst.createConnector(name, false);
    }

    /**
     * Returns null when the document is absent, which the await conditions rely on.
     */
    private static Map<?, ?> find(CouchDbInstance inst, String dbname, String id) {
        return db(inst, dbname).find(Map.class, id);
    }

    /**
     * Reads the arguments as key and value pairs, so map("a", 1, "b", 2) gives {a=1, b=2}. An odd
     * count fails on fields[i + 1], and a non-String key fails the cast.
     */
    private static Map<String, Object> map(Object... fields) {
        final Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        return map;
    }

    /**
     * The result is a mutable HashMap, so tests overwrite single fields with put before storing
     * it.
     */
    private static Map<String, Object> config(String iGreenID, String... syncnodes) {
        return map("_id", "igreen_machineconnector", "syncnodes", Arrays.asList(syncnodes),
                "writeaccess", Arrays.asList(iGreenID), "version", 2,
                "machineconnector", map("igreenid", iGreenID, "rootnode", "127.0.0.2"),
                "addresstable", Collections.emptyList(), "readaccess", Collections.emptyList());
    }

    /** The ids of the replication documents in this node's _replicator that name the iGreenID. */
    private static Set<String> replications(String iGreenID) {
        // Matching is by substring, so ids that name a longer iGreenID containing this one are
        // counted as well.
        final Set<String> ids = new TreeSet<String>();
        for (String id : db(m_node, "_replicator").getAllDocIds()) {
            if (id.contains(iGreenID)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * For node mc-root and iGreenID mc-root this adds mc-root/config-mc-root and
     * mc-root-mc-root/config for each of the four kinds, 8 ids in all. Two syncnodes give 16.
     */
    private static Set<String> expectedReplications(String iGreenID, String... syncnodes) {
        final Set<String> ids = new TreeSet<String>();
        for (String node : syncnodes) {
            for (String kind : KINDS) {
                ids.add(iGreenID + "/" + kind + "-" + node);
                ids.add(node + "-" + iGreenID + "/" + kind);
            }
        }
        return ids;
    }

    /**
     * Reads the document again after the wait so the caller gets its current body, including the
     * _rev that an update needs.
     */
    private static Map<?, ?> awaitConfig(String iGreenID) throws Exception {
        await(30, () -> find(m_node, iGreenID + "/config", "igreen_machineconnector") != null);
        return find(m_node, iGreenID + "/config", "igreen_machineconnector");
    }

    /**
     * This is the config the program writes when it finds none: the iGreenID as the only syncnode
     * and writer, version 2 and an empty rootnode. The version is compared with an int because the
     * JSON number is read back as an Integer.
     */
    private static void assertStandardConfig(String iGreenID, Map<?, ?> config) {
        assertEquals(Arrays.asList(iGreenID), config.get("syncnodes"));
        assertEquals(Arrays.asList(iGreenID), config.get("writeaccess"));
        assertEquals(2, config.get("version"));
        assertEquals(map("igreenid", iGreenID, "rootnode", ""), config.get("machineconnector"));
        assertEquals(Collections.emptyList(), config.get("addresstable"));
        assertEquals(Collections.emptyList(), config.get("readaccess"));
    }

    @Test
    public void rootNodeWritesTheStandardConfigAndItsReplications() throws Exception {
        final String id = "mc-root";
        start(id, "root");
        assertStandardConfig(id, awaitConfig(id));
        await(30, () -> replications(id).size() == 8);
        assertEquals(expectedReplications(id, id), replications(id));
        final Map<?, ?> to = find(m_node, "_replicator", id + "/isoxml-" + id);
        assertEquals(id + "/isoxml", to.get("source"));
        assertEquals(true, to.get("continuous"));
    }

    /**
     * The root's config carries a readaccess value the standard config lacks, so finding it on the
     * node shows the config came from the root. Data then has to cross in both directions: isoxml
     * from root to node, and status from node to root.
     */
    @Test
    public void nodeTakesItsConfigFromTheRootAndSyncsBothWays() throws Exception {
        final String id = "mc-under";
        final Map<String, Object> rootConfig = config(id, id);
        rootConfig.put("readaccess", Arrays.asList("from-root"));
        m_root.createConnector(id + "/config", true).create(rootConfig);
        start(id, "127.0.0.2");
        assertEquals(Arrays.asList("from-root"), awaitConfig(id).get("readaccess"));

        await(30, () -> m_root.getAllDatabases().contains(id + "/isoxml"));
        db(m_root, id + "/isoxml").create(map("_id", "from-root"));
        await(30, () -> find(m_node, id + "/isoxml", "from-root") != null);
        await(30, () -> m_node.getAllDatabases().contains(id + "/status"));
        db(m_node, id + "/status").create(map("_id", "from-node"));
        await(30, () -> find(m_root, id + "/status", "from-node") != null);
    }

    /**
     * The first start meets a root with no config database, and the second meets an unreachable
     * root; both must end with the standard config.
     */
    @Test
    public void nodeWritesTheStandardConfigWhereTheRootHasNone() throws Exception {
        final String id = "mc-noconfig";
        start(id, "127.0.0.2");
        assertStandardConfig(id, awaitConfig(id));
        // no server listens at 127.0.0.3, so the pull from the root fails
        start("mc-noroot", "127.0.0.3");
        assertStandardConfig("mc-noroot", awaitConfig("mc-noroot"));
    }

    /**
     * The peer is listed in the address table, so its replications point at 127.0.0.1. The
     * iGreenID itself is not listed, so its replications go to the root at 127.0.0.2. The slash in
     * each database name appears as %2F in the URLs.
     */
    @Test
    public void syncnodeIsReplicatedWithItsAddressElseTheRoot() throws Exception {
        final String id = "mc-address";
        final String peer = "mc-address-peer";
        final Map<String, Object> config = config(id, id, peer);
        config.put("addresstable", Arrays.asList(map("igreennode", peer, "address", "127.0.0.1")));
        m_node.createConnector(id + "/config", true).create(config);
        start(id, "127.0.0.2");
        await(30, () -> replications(id).size() == 16);
        assertEquals(expectedReplications(id, id, peer), replications(id));
        assertEquals(CREDENTIALS + "127.0.0.1:5984/" + peer + "%2Fstatus",
                find(m_node, "_replicator", id + "/status-" + peer).get("target"));
        assertEquals(CREDENTIALS + "127.0.0.1:5984/" + peer + "%2Fstatus",
                find(m_node, "_replicator", peer + "-" + id + "/status").get("source"));
        assertEquals(CREDENTIALS + "127.0.0.2:5984/" + id + "%2Fstatus",
                find(m_node, "_replicator", id + "/status-" + id).get("target"));
    }

    @Test
    public void configChangeRebuildsTheReplications() throws Exception {
        final String id = "mc-change";
        final String added = "mc-change-added";
        start(id, "root");
        await(30, () -> replications(id).size() == 8);
        // A different _rev afterwards shows that the existing replication document was rewritten,
        // not just left in place.
        final String before = (String) find(m_node, "_replicator", id + "/isoxml-" + id).get("_rev");

        @SuppressWarnings("unchecked")
        final Map<String, Object> config = (Map<String, Object>) awaitConfig(id);
        config.put("syncnodes", Arrays.asList(id, added));
        config.put("addresstable", Arrays.asList(map("igreennode", added, "address", "127.0.0.1")));
        // The update only succeeds because the map still holds the _rev read by awaitConfig.
        db(m_node, id + "/config").update(config);
        await(30, () -> replications(id).size() == 16);
        assertEquals(expectedReplications(id, id, added), replications(id));
        assertNotEquals(before, find(m_node, "_replicator", id + "/isoxml-" + id).get("_rev"));
    }

    /**
     * Each database gets a document with two revisions, and getRevisions lists the older one at
     * index 1. Checking that it is still present before the wait shows that its later absence
     * comes from compaction.
     */
    @Test
    public void everyDatabaseIsCompactedAfterTheStart() throws Exception {
        final String id = "mc-compact";
        start(id, "root");
        for (String name : new String[]{id + "/first", id + "/second"}) {
            final CouchDbConnector db = m_node.createConnector(name, true);
            final Map<String, Object> doc = map("_id", "compacted");
            db.create(doc);
            db.update(doc);
            assertFalse(db.getRevisions("compacted").get(1).isMissing());
        }
        await(60, () -> db(m_node, id + "/first").getRevisions("compacted").get(1).isMissing()
                && db(m_node, id + "/second").getRevisions("compacted").get(1).isMissing());
    }
}
