package com.wellatec.igreen.machineconnector2.models;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.ektorp.support.CouchDbDocument;

/**
 * Replication document that MCcore writes into the _replicator database. A stored document reads
 * back only its id, revision and the replication state that the server writes into it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Model_Replicator extends CouchDbDocument {

    private String source;
    private String target;
    private boolean continuous;
    private String replication_state;

    public Model_Replicator() {
    }

    public Model_Replicator(String id, String source, String target, boolean continuous) {
        setId(id);
        this.source = source;
        this.target = target;
        this.continuous = continuous;
    }

    public String getSource() {
        return source;
    }

    public String getTarget() {
        return target;
    }

    public boolean isContinuous() {
        return continuous;
    }

    @JsonProperty("_replication_state")
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    public String getReplication_state() {
        return replication_state;
    }

    @JsonProperty("_replication_state")
    public void setReplication_state(String replication_state) {
        this.replication_state = replication_state;
    }
}
