/*
 * Builds the security object of a CouchDB database. The constructor grants the name "admin" and
 * role "admin" to both admins and readers. The id is fixed to "_security" and written as _id.
 */
package com.wellatec.igreen.machineconnector2.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;
import org.ektorp.support.CouchDbDocument;

public class Model_Security extends CouchDbDocument {
    private Map<String, List<String>> admins;
    private Map<String, List<String>> readers;
    /**
     * The class's own id field, mapped to _id through the annotated accessors below, starts as
     * "_security".
     */
    private String id;

    public Model_Security() {
        super();
        this.id = "_security";
        admins = new HashMap<String, List<String>>();
        readers = new HashMap<String, List<String>>();
        List<String> names = new ArrayList<String>();
        List<String> roles = new ArrayList<String>();
        names.add("admin");
        roles.add("admin");
        admins.put("names", names);
        admins.put("roles", roles);
        // Copied lists, so later changes to the readers lists leave the admins lists unchanged.
        readers.put("names", new ArrayList<String>(names));
        readers.put("roles", new ArrayList<String>(roles));
    }


    public Map<String, List<String>> getAdmins() {
        return admins;
    }

    public void setAdmins(Map<String, List<String>> admins) {
        this.admins = admins;
    }

    public Map<String, List<String>> getReaders() {
        return readers;
    }

    public void setReaders(Map<String, List<String>> readers) {
        this.readers = readers;
    }

    @JsonProperty("_id")
    public String getId() {
        return id;
    }

    @Override
    @JsonProperty("_id")
    public void setId(String id) {
        this.id = id;
    }

}
