/*
 * Builds one shared MongoDB client from configuration on first use and hands out the database
 * named by the dbName key. getDB calls init while the client is still null. init takes host, port,
 * user and password from the channel_real_mdn_* keys, and uses the generic mongdb_* keys for all
 * four when the channel host is blank. Pool limits always come from the channel keys.
 */
package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MongoConnectionChannelRealMdn {

	private static MongoClient mongo = null;
	/**
	 * Read once when the class is initialized, so every getDB call opens this same database name.
	 */
	private static String dbName = SystemMessage.getString("dbName");

	private MongoConnectionChannelRealMdn() {
	}

	/**
	 * Each call returns a DB handle from the same static client; init runs again only while mongo
	 * is still null.
	 */
	public static DB getDB() {
		if (mongo == null) {
			init();
		}
		return mongo.getDB(dbName);
	}

	private static void init() {
		String host = SystemMessage.getString("channel_real_mdn_mongdb_host");//连接host
		// The channel port key is parsed only when the channel host is set, so it is not needed
		// when the fallback settings are used.
		int port = StringUtils.isBlank(host) ? 0 : new Integer(SystemMessage.getString("channel_real_mdn_mongdb_port"));//端口号
		String mongdb_username = SystemMessage.getString("channel_real_mdn_mongdb_username", "");//登录用户名称
		String mongdb_password = SystemMessage.getString("channel_real_mdn_mongdb_password", "");//登录密码
		if(StringUtils.isBlank(host)){
			host = SystemMessage.getString("mongdb_host");//连接host
			port = new Integer(SystemMessage.getString("mongdb_port"));//端口号
			mongdb_username = SystemMessage.getString("mongdb_username", "");//登录用户名称
			mongdb_password = SystemMessage.getString("mongdb_password", "");//登录密码
		}
		// Pool sizes default to 1000 and 100 when the keys are absent; a non-numeric value throws
		// NumberFormatException here, before the try block.
		Integer mongdb_maxTotal = Integer.valueOf(SystemMessage.getString("channel_real_mdn_mongdb_maxTotal","1000"));//mongo池最大数
		Integer mongdb_minTotal = Integer.valueOf(SystemMessage.getString("channel_real_mdn_mongdb_minTotal","100"));//mongo池最小数
		try {
			MongoClientOptions.Builder build = new MongoClientOptions.Builder();
			build.maxWaitTime(30000); // 等待30秒
			build.connectionsPerHost(mongdb_maxTotal); // 允许池最大连接数
			build.minConnectionsPerHost(mongdb_minTotal); // 最少链接数
			// Up to five times connectionsPerHost threads may queue for a connection, e.g. 5 ×
			// 1000 = 5000 with the default pool, each waiting at most maxWaitTime.
			build.threadsAllowedToBlockForConnectionMultiplier(5);
			build.socketKeepAlive(false);// 是否保持长链接
			ServerAddress serverAddress = new ServerAddress(host, port);
			// Credentials are attached only when both username and password are non-empty;
			// otherwise the client connects without authentication.
			if(mongdb_username != null && mongdb_password != null 
					&& !"".equals(mongdb_username) && !"".equals(mongdb_password)){
				List<ServerAddress> seeds = new ArrayList<ServerAddress>();
	            seeds.add(serverAddress);
	            //单机模式登录用户库为admin
	            MongoCredential credentials = MongoCredential.createScramSha1Credential(
	            		mongdb_username, "admin", mongdb_password.toCharArray());
	            List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
	            credentialsList.add(credentials);
				mongo = new MongoClient(seeds, credentialsList, build.build());
			}else{
				mongo = new MongoClient(serverAddress, build.build());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Manual check that connects through getDB and prints the document count of collection b1.
	 */
	public static void main(String[] args) {
		long count = getDB().getCollection("b1").count();
		System.out.println(count);
	}
}
