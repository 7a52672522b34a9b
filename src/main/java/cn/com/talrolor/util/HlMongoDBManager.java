package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.DBObject;

/**
 * Singleton over MongoConnection's database, like MongoDBManager, whose update takes the upsert and
 * multi flags from the caller.
 */
public class HlMongoDBManager {
	private static DB db = MongoConnection.getDB();
	private final static HlMongoDBManager instance = new HlMongoDBManager();

	public static HlMongoDBManager getInstance() {
		return instance;
	}

	public void update(String collection, DBObject setFields, DBObject whereFields, boolean upsert, boolean multi) {
		db.getCollection(collection).update(whereFields, setFields, upsert, multi);
	}
}
