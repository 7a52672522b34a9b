/*
 * Reads and deletes documents in three MongoDB collections through the MongoDBManager singleton.
 * Reads from sms_arrive_timeout and inter_arrive_timeout filter on field f equal to status, while
 * api_sms_arrive is read with an empty filter. Each read passes 5000 to find as its cap. Each
 * delete builds a fresh query holding only the _id taken from the given document.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.MongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;

/**
 * 报告相关
 *
 */
public class MongodbDAO {
	
	/**
	 * 获取mongodb报告
	 */
	public static List<DBObject> getReports(String status) throws Exception{
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject map = new BasicDBObject();
		map.put("f", status);
		List<DBObject> list = manager.find("sms_arrive_timeout", map,5000);
		return list;
	}
	
	/**
	 * 获取mongodb报告
	 */
	public static List<DBObject> getInterReports(String status) throws Exception{
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject map = new BasicDBObject();
		map.put("f", status);
		List<DBObject> list = manager.find("inter_arrive_timeout", map,5000);
		return list;
	}
	
	/**
	 * 批量删除
	 * @param ids
	 */
	public static void deleteReportMongo(List<DBObject> ids){
		try {
			// Each document is deleted from sms_arrive_timeout only. The first exception ends the
			// loop and is printed rather than rethrown, so the later documents stay.
			for(int i=0;i<ids.size();i++){
				deleteReport(ids.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void deleteReport(DBObject obj){
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		obj1.put("_id", obj.get("_id"));
		manager.delete("sms_arrive_timeout",obj1);
	}
	
	public static void deleteInterReport(DBObject obj){
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		obj1.put("_id", obj.get("_id"));
		manager.delete("inter_arrive_timeout",obj1);
	}
	
	/**
	 * 获取mongodb http报告，最多5000条
	 */
	public static List<DBObject> getHttpReports(String status) throws Exception{
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject map = new BasicDBObject();
		// Unlike the two reads above, the filter is empty, so documents come back whatever their f
		// value.
		List<DBObject> list = manager.find("api_sms_arrive", map,5000);
		return list;
	}
	
	public static void deleteHttpReport(DBObject obj){
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		obj1.put("_id", obj.get("_id"));
		manager.delete("api_sms_arrive",obj1);
	}
}
