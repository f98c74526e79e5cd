/*
 * Entry point that takes the node ID, the local CouchDB URL and the root server name from the
 * arguments. It opens one HTTP client and CouchDbInstance, then starts the replication thread and
 * the compaction thread, and both threads share that instance.
 */
package com.wellatec.igreen.machineconnector2;

import java.net.MalformedURLException;

import org.ektorp.CouchDbInstance;
import org.ektorp.http.HttpClient;
import org.ektorp.http.StdHttpClient;
import org.ektorp.impl.StdCouchDbInstance;

public class MainMC {
    
   private static String m_iGreenID = "";
   private static String m_CouchServer = "";
   private static String m_rootServer = "";
   /**
    * Public so that MCcore can put them into remote replication URLs; the same pair also logs in
    * to the local server.
    */
   public static String m_Username = "admin";
   public static String m_Password = "PASSWORD_PLACEHOLDER";
   private static HttpClient m_HttpClient = null;
   private static CouchDbInstance m_dbInstance = null;
  
    /**
     * 
     * @param args iGreenID,CouchServer, RootServer,
     * 
     */
    public static void main(String[] args) {

        try { 
            // With fewer than three arguments, ArrayIndexOutOfBoundsException is thrown here
            // before any thread starts.
            m_iGreenID = args[0];
            m_CouchServer = args[1];
            m_rootServer = args[2];
            // A socket timeout of 0 disables the read timeout, so MCcore's blocking changes feed
            // is not cut off while it waits idle.
            m_HttpClient = new StdHttpClient.Builder()
                .url(m_CouchServer)
                .username(m_Username)
                .password(m_Password)
                .socketTimeout(0)
                .build();
            m_dbInstance = new StdCouchDbInstance(m_HttpClient);

            
            final Thread myMCcoreThread = new Thread(new MCcore(m_dbInstance,m_iGreenID,m_rootServer));
            myMCcoreThread.start();
            final Thread myMCcompactThread = new Thread(new MCcompact(m_dbInstance));
            myMCcompactThread.start();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        }


    }
    
    
}
