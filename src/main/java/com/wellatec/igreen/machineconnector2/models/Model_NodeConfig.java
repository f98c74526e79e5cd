/*
 * Holds one CouchDB document as a Java bean: CouchDbDocument supplies the id and revision, and
 * each getter/setter pair maps one JSON property of the same name for Jackson to read and write.
 * Setters keep the collections passed in, so the caller and the document share them.
 */
package com.wellatec.igreen.machineconnector2.models;

import java.util.List;
import java.util.Map;

import org.ektorp.support.CouchDbDocument;

public class Model_NodeConfig extends CouchDbDocument {

    private Map<String, String> machineconnector;
    private Map<String, String> onlinebox;
    private List<String> readaccess;
    private List<String> writeaccess;
    /**
     * Primitive, so a stored document that lacks this property loads as 0, not null.
     */
    private int version;
    private List<String> syncnodes;
    /**
     * Each entry is a separate string-to-string map whose keys come from the stored JSON.
     */
    private List<Map<String, String>> addresstable;

    public Map<String, String> getMachineconnector() {
        return machineconnector;
    }

    public void setMachineconnector(Map<String, String> machineconnector) {
        this.machineconnector = machineconnector;
    }

    public Map<String, String> getOnlinebox() {
        return onlinebox;
    }

    public void setOnlinebox(Map<String, String> onlinebox) {
        this.onlinebox = onlinebox;
    }

    public List<String> getReadaccess() {
        return readaccess;
    }

    public void setReadaccess(List<String> readaccess) {
        this.readaccess = readaccess;
    }

    public List<String> getWriteaccess() {
        return writeaccess;
    }

    public void setWriteaccess(List<String> writeaccess) {
        this.writeaccess = writeaccess;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<String> getSyncnodes() {
        return syncnodes;
    }

    public void setSyncnodes(List<String> syncnodes) {
        this.syncnodes = syncnodes;
    }

    public List<Map<String, String>> getAddresstable() {
        return addresstable;
    }

    public void setAddresstable(List<Map<String, String>> addresstable) {
        this.addresstable = addresstable;
    }
}
