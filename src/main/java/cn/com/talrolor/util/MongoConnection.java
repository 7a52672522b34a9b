/*
 * Holds one lazily created MongoClient for mongdb_host and hands out the database named by dbName.
 * Creation reads the port, pool limits and optional credentials from SystemMessage. If both
 * username and password are set, the client logs in with SCRAM-SHA-1 against the admin database;
 * otherwise it connects without credentials. getDB is synchronized, so concurrent first calls
 * create a single client.
 */
package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoConnection {
    private static MongoClient mongo = null;
    private static String dbName = SystemMessage.getString("dbName");

    private MongoConnection() {
    }

    /**
     * The lock covers both the null check and init, so only one thread can build the client while
     * the others wait and then reuse it.
     */
    public static synchronized DB getDB() {
        if (mongo == null) {
            init();
        }
        return mongo.getDB(dbName);
    }

    private static void init() {
        // Unlike the black-list connection, no fallback host is given here.
        String host = SystemMessage.getString("mongdb_host");
        // new Integer on a missing or non-numeric mongdb_port throws before the try block, so the
        // error reaches the caller of getDB.
        int port = new Integer(SystemMessage.getString("mongdb_port"));

        String mongdb_username = SystemMessage.getString("mongdb_username", "");
        String mongdb_password = SystemMessage.getString("mongdb_password", "");

        Integer mongdb_maxTotal = Integer.valueOf(SystemMessage.getString("mongdb_maxTotal", "1000"));
        Integer mongdb_minTotal = Integer.valueOf(SystemMessage.getString("mongdb_minTotal", "100"));

        MongoClientOptions.Builder build;
        try {
            build = new MongoClientOptions.Builder();
            build.maxWaitTime(30000);
            build.connectionsPerHost(mongdb_maxTotal);
            build.minConnectionsPerHost(mongdb_minTotal);
            build.threadsAllowedToBlockForConnectionMultiplier(5);
            build.socketKeepAlive(false);
            ServerAddress serverAddress = new ServerAddress(host, port);
            // Authentication applies only when both username and password are non-empty.
            if ((mongdb_username != null) && (mongdb_password != null) && (!"".equals(mongdb_username)) && (!"".equals(mongdb_password))) {
                List<ServerAddress> seeds = new ArrayList<ServerAddress>();   //addresses
                seeds.add(serverAddress);
                MongoCredential credentials = MongoCredential.createScramSha1Credential(mongdb_username, "admin", mongdb_password.toCharArray());
                List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
                credentialsList.add(credentials);
                mongo = new MongoClient(seeds, credentialsList, build.build());
            } else {
                mongo = new MongoClient(serverAddress, build.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Manual check that connects through getDB and prints the document count of collection "b1".
     */
    public static void main(String[] args) {
        long count = MongoConnection.getDB().getCollection("b1").count();
        System.out.println(count);
    }
}
