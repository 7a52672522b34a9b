/*
 * Keeps one lazily created MongoClient for the host given by mongdb_black_host and returns its
 * database named by dbName. The first getDB call builds the client from config: port, pool sizes
 * and optional credentials. When both username and password are non-empty, the client
 * authenticates with SCRAM-SHA-1 against the admin database; otherwise it connects without
 * credentials.
 */
package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoBlackConnection {
  private static MongoClient mongo = null;
  private static String dbName = SystemMessage.getString("dbName");

  private MongoBlackConnection() {
  }

  public static DB getDB() {
    // The client is created only on first use and then reused for every later call.
    if (mongo == null) {
      init();
    }
    return mongo.getDB(dbName);
  }

  private static void init() {
    String host = SystemMessage.getString("mongdb_black_host", "nosql-host.example");
    // The port is parsed outside the try block, so a missing or non-numeric mongdb_port throws out
    // of getDB.
    int port = new Integer(SystemMessage.getString("mongdb_port"));

    String mongdb_username = SystemMessage.getString("mongdb_username", "");
    String mongdb_password = SystemMessage.getString("mongdb_password", "");

    // Pool bounds fall back to 1000 and 100 when not configured.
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
      // Credentials are used only when both values are non-null and non-empty; otherwise the plain
      // single-address client is built.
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
}
