/*
 * Reads and deletes SMS status-report records in MongoDB, and writes report copies, for the socket
 * (CMPP) and HTTP API report flows. Each query limits results to reports whose arrival time falls
 * within the last cmpp_again_day days, using the shared sdf format. The "again" queries select
 * retry candidates by push count, and the socket variants also require the record to have waited
 * at least duration seconds. Callers delete a processed record by its _id, or by sn for socket
 * retries, and insertReport/insertHttpReport write a copy into the main arrive collections. Socket
 * collections use lowercase field names and API collections use uppercase ARRIVE_TIME/INSERTTIME.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class CMPPReportHandler {

    /**
     * FastDateFormat is thread-safe, so every static query method shares this one instance. The
     * fixed-width, most-significant-first digits make a plain string $gt on arrive_time order the
     * same way as time.
     */
    public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");


	/**
	 * Caps the rows getReports fetches per call; the retry queries use their own limit of 10000.
	 */
	public static int LIMIT = 1000;

    /**
     * Read once when the class loads, defaulting to 4; it sets how many days back a report may
     * have arrived and still be fetched.
     */
    public static int cmpp_again_day = SystemMessage.getInteger("cmpp_again_day", 4);

    /**
     * Fetches up to LIMIT reports for one spId from the recent window; the type condition is added
     * only when reportType is "1", so a null or any other reportType returns every type.
     */
    public static List<DBObject> getReports(String spId,String type,String reportType) throws Exception {
    	DBObject map = new BasicDBObject();
    	map.put("spId", spId);
    	DBObject time = new BasicDBObject();
    	// With the default of 4, 4*24*60*60 = 345600 is computed as int and then *1000L widens it
    	// to 345,600,000 ms, which is subtracted from now and formatted as the lower bound.
    	time.put("$gt", (sdf.format(new Date(System.currentTimeMillis()-cmpp_again_day*24*60*60*1000L))));
    	map.put("arrive_time", time);
        if(reportType != null && "1" .equals(reportType)){
			map.put("type", type);
		}
        List<DBObject> list = MongoDBManager.getInstance().find("sms_socket_arrive", map, LIMIT);
        return list;
    }

    /**
     * Matches socket retry records with exactly this pushnum that are also older than duration and
     * inside the arrival window.
     */
    public static List<DBObject> getAgainReports(int pushnum,int duration) throws Exception {
    	DBObject map = new BasicDBObject();
    	map.put("pushnum", pushnum);
    	DBObject intime = new BasicDBObject();
    	// inserttime is compared in epoch seconds, so duration is in seconds: with duration 300,
    	// only records inserted more than five minutes ago match.
    	intime.put("$lt", (System.currentTimeMillis()/1000)-duration);
    	map.put("inserttime", intime);
    	DBObject time = new BasicDBObject();
    	time.put("$gt", (sdf.format(new Date(System.currentTimeMillis()-cmpp_again_day*24*60*60*1000L))));
    	map.put("arrive_time", time);
    	List<DBObject> list = MongoDBManager.getInstance().find("sms_socket_arrive_again", map, 10000);
        return list;
    }

	public static List<DBObject> getHttpAgainReports(int pushnum,int duration) throws Exception {
		DBObject map = new BasicDBObject();

		// the first push also matches records that carry no pushnum yet
		if (1 == pushnum) {
			map.put("$or", new BasicDBObject[] { new BasicDBObject("pushnum", null), new BasicDBObject("pushnum", pushnum) });
		} else {
			map.put("pushnum", pushnum);
		}

		DBObject time = new BasicDBObject();
		time.put("$gt", (sdf.format(new Date(System.currentTimeMillis() - cmpp_again_day * 24 * 60 * 60 * 1000L))));
		// API records store the arrival stamp under uppercase ARRIVE_TIME, unlike the socket
		// collections.
		map.put("ARRIVE_TIME", time);
		List<DBObject> list = MongoDBManager.getInstance().find("api_sms_arrive_again", map, 10000);
		return list;
	}

    /**
     * Unlike getAgainReports this uses $gte, so records that reached this push count or any higher
     * one are returned.
     */
    public static List<DBObject> getLastAgainReports(int pushnum,int duration) throws Exception {
    	DBObject map = new BasicDBObject();
    	DBObject tmpPushNum = new BasicDBObject();
    	tmpPushNum.put("$gte", pushnum);
    	map.put("pushnum", tmpPushNum);
    	DBObject intime = new BasicDBObject();
    	intime.put("$lt", (System.currentTimeMillis()/1000)-duration);
    	map.put("inserttime", intime);
    	DBObject time = new BasicDBObject();
    	time.put("$gt", (sdf.format(new Date(System.currentTimeMillis()-cmpp_again_day*24*60*60*1000L))));
    	map.put("arrive_time", time);
    	List<DBObject> list = MongoDBManager.getInstance().find("sms_socket_arrive_again", map, 10000);
        return list;
    }

	/**
	 * API counterpart of getLastAgainReports: pushnum at or above the given value, within the
	 * arrival window, with no inserttime condition.
	 */
	public static List<DBObject> getHttpLastAgainReports(int pushnum,int duration) throws Exception {
		DBObject map = new BasicDBObject();
		DBObject tmpPushNum = new BasicDBObject();
		tmpPushNum.put("$gte", pushnum);
		map.put("pushnum", tmpPushNum);
		DBObject time = new BasicDBObject();
		time.put("$gt", (sdf.format(new Date(System.currentTimeMillis() - cmpp_again_day * 24 * 60 * 60 * 1000L))));
		map.put("ARRIVE_TIME", time);
		List<DBObject> list = MongoDBManager.getInstance().find("api_sms_arrive_again", map, 10000);
		return list;
	}

    /**
     * Only the _id of obj is used to build the filter; its other fields do not affect which
     * document is deleted.
     */
    public static void deleteReport(DBObject obj) {
    	MongoDBManager manager = MongoDBManager.getInstance();
    	DBObject obj1 = new BasicDBObject();
    	obj1.put("_id", obj.get("_id"));
    	manager.delete("sms_socket_arrive", obj1);
    }

	public static void deleteReportAgain(DBObject obj) {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		obj1.put("_id", obj.get("_id"));
		manager.delete("sms_socket_arrive_again", obj1);
	}

	public static void deleteHttpReportAgain(DBObject obj) {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		obj1.put("_id", obj.get("_id"));
		manager.delete("api_sms_arrive_again", obj1);
	}

    /**
     * Removes socket retry records by sn instead of by _id.
     */
    public static void deleteReportAgain(String sn) {
    	MongoDBManager manager = MongoDBManager.getInstance();
    	DBObject obj1 = new BasicDBObject();
    	obj1.put("sn", sn);
    	manager.delete("sms_socket_arrive_again", obj1);
    }

    /**
     * Copies every field of obj into a new document without inserttime. obj1 is still empty when
     * _id is read, so the else branch runs and the copy also drops the source _id.
     */
    public static void insertReport(DBObject obj) {
    	MongoDBManager manager = MongoDBManager.getInstance();
    	DBObject obj1 = new BasicDBObject();
    	Object _id = obj1.get("_id");
    	obj1.putAll(obj);
    	if(_id != null) {
    		obj1.put("_id", _id);
    	}else {
    		obj1.removeField("_id");
    	}
    	obj1.removeField("inserttime");
    	manager.insert("sms_socket_arrive", obj1);
    }

	public static void insertHttpReport(DBObject obj) {
		MongoDBManager manager = MongoDBManager.getInstance();
		DBObject obj1 = new BasicDBObject();
		Object _id = obj1.get("_id");
		obj1.putAll(obj);
		if (_id != null) {
			obj1.put("_id", _id);
		} else {
			obj1.removeField("_id");
		}
		// API records carry the insert stamp as uppercase INSERTTIME, so that is the key dropped
		// here.
		obj1.removeField("INSERTTIME");
		manager.insert("api_sms_arrive", obj1);
	}

}
