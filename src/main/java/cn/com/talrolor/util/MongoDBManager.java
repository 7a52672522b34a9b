/*
 * Offers the same collection helpers over the database from MongoConnection.getDB(), plus
 * multi-document updates, and turns status-report JSON into stored documents and Redis counters.
 * sendReport writes one document per comma-separated sn and derives a stat code. It then picks
 * sms_socket_sum_arrive or sms_socket_arrive from the report_sum_spid config and sizes, and calls
 * pushSummary after each successful insert. pushSummary increments a per-spId daily counter in a
 * Redis hash keyed by a time slice and marks that slice in sp_day_sum_flag. The sdf formatter is
 * shared and locked around each use.
 */
package cn.com.talrolor.util;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.DuplicateKeyException;
import com.mongodb.MongoException;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class MongoDBManager {
	/**
	 * Used only inside synchronized blocks in addSnId and sendReport; it yields 14-digit
	 * yyyyMMddHHmmss strings.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Fetched once at class initialization, before instance is created below.
	 */
	private static DB db = MongoConnection.getDB();
	private static Logger logger = LoggerFactory.getLogger(MongoDBManager.class);
	/**
	 * Name of the config entry; its value is read from the config map on every sendReport call
	 * rather than cached in this class.
	 */
	private static final String REPORT_SUM_SPID = "report_sum_spid";
	/**
	 * *******描述:******************* <br>
	 * 单例模式<br>
	 * 
	 */
	private final static MongoDBManager instance = new MongoDBManager();

	public static MongoDBManager getInstance() {
		return instance;
	}

	public static DBCollection getCollection(String collection) {
		return db.getCollection(collection);
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param map DBObject
	 */
	public void insert(String collection, DBObject map) throws MongoException {
		try {
			getCollection(collection).insert(map);
		} catch (MongoException e) {
			// DuplicateKeyException is rethrown without logging; other Mongo errors are logged
			// with their stack trace and then rethrown.
			if(e instanceof DuplicateKeyException){
				throw e;
			}
			logger.error("MongoDBManager|insert error!" + e.getMessage(),e);
			throw e;
		}
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param list DBObject列表
	 */
	public void insertBatch(String collection, List<DBObject> list) {
		try {
			if (null == list || list.isEmpty()) {
				return;
			}
			List<DBObject> listDB = new ArrayList<DBObject>();
			for (int i = 0; i < list.size(); i++) {
				listDB.add(list.get(i));
			}
			getCollection(collection).insert(listDB);
		} catch (MongoException e) {
			// Batch failures are logged and swallowed here, so the method returns normally whether
			// or not the documents were stored.
			logger.error("MongoDBManager|insertBatch error!" + e.getMessage(),e);

		}
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param map DBObject
	 */
	public void delete(String collection, DBObject map) {
		getCollection(collection).remove(map);

	}

	/**
	 * 
	 * @param collection 集合名称
	 */
	public void deleteAll(String collection) {
		// Loads every document, then removes each one using the whole document as its query, one
		// round trip per document.
		List<DBObject> rs = this.findAll(collection);
		if (null == rs || rs.isEmpty()) {
			return;
		}
		for (int i = 0; i < rs.size(); i++) {
			getCollection(collection).remove(rs.get(i));
		}
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param list DBObject列表
	 */
	public void deleteBatch(String collection, List<DBObject> list) {
		if (null == list || list.isEmpty()) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			// Each element is its own remove query; removals done before a failing call stay in
			// effect.
			getCollection(collection).remove(list.get(i));
		}
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param map DBObject
	 * @return 查询结果总数
	 */
	public long getCount(String collection, DBObject map) {
		return getCollection(collection).getCount(map);
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @return
	 */
	public long getCount(String collection) {
		return getCollection(collection).find().count();
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param map 更新之后的值
	 * @param map1 更新之前的值
	 */
	public void update(String collection, DBObject map, DBObject map1) {
		DBObject setDoc = map;
		DBObject whereDoc = map1;
		// map1 is the query and map the update document; the call upserts on a miss and changes at
		// most one document.
		getCollection(collection).update(whereDoc, setDoc, true, false);
	}

	/**
	 * 批量更新
	 */
	public void updateBatch(String collection, DBObject map, DBObject map1) {
		DBObject setDoc = map;
		DBObject whereDoc = map1;
		// Same argument mapping as update, but multi is true, so every matching document changes;
		// with no match, one document is upserted.
		getCollection(collection).update(whereDoc, setDoc, true, true);
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param _id id
	 * @return
	 */
	public DBObject findById(String collection, String _id) {
		DBObject query = new BasicDBObject();
		// id must be a valid 24-character hex ObjectId, or the constructor throws
		// IllegalArgumentException.
		query.put("_id", new ObjectId(_id));
		return getCollection(collection).findOne(query);
	}

	public List<DBObject> findAll(String collection) {
		return getCollection(collection).find().toArray();
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param map 条件
	 * @return 单个DBobject
	 */
	public DBObject findOne(String collection, DBObject map) {
		DBCollection coll = getCollection(collection);
		return coll.findOne(map);
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param map 条件
	 * @param fields
	 * @param orderBy
	 * @return 单个DBobject
	 */
	public DBObject findOneSort(String collection, DBObject map, DBObject fields, DBObject orderBy) {
		DBCollection coll = getCollection(collection);
		// Returns the first match in orderBy order, holding only the keys in fields, or null.
		return coll.findOne(map, fields, orderBy);
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param map 条件
	 * @return DBobject列表
	 */
	public List<DBObject> find(String collection, DBObject map) throws Exception {

		DBCollection coll = getCollection(collection);

		DBCursor cursor = coll.find(map);
		if (cursor != null) {
			return cursor.toArray();
		}
		return null;
	}

	/**
	 * 
	 * @param collection 集合名称
	 * @param map 条件
	 * @param limit 最多返回条数
	 * @return DBobject列表
	 */
	public List<DBObject> find(String collection, DBObject map, int limit) throws Exception {

		DBCollection coll = getCollection(collection);

		// MongoDB treats limit(0) as no limit.
		DBCursor cursor = coll.find(map).limit(limit);
		if (cursor != null) {
			return cursor.toArray();
		}
		return null;
	}

	/**
	 * *******描述:根据mdn,taskId,spId查询task_sn表记录，获取任务的批次号*******************<br>
	 *@param taskId
	 *@param mdn
	 *@param spId
	 *@return
	 */
	public DBObject getTaskSn(String taskId, String mdn, String spId) {
		DBObject report_json = new BasicDBObject();
		report_json.put("taskid", taskId);
		report_json.put("mdn", mdn);
		report_json.put("spid", spId);
		// taskid, mdn and spid must all match; null when no batch record exists.
		DBObject task = this.findOne("sms_socket_task_sn", report_json);
		return task;
	}

	/**
	 * *******描述:根据mdn,spId查找最新获取的eno*******************<br>
	 * @param mdn
	 * @param spId
	 * @param accessNo 根据接入码前缀查询
	 * @return
	 */
	public DBObject getHttpTaskEno(String mdn, String spId, String accessNo) {
		DBObject report_json = new BasicDBObject();
		report_json.put("mdn", mdn);
		report_json.put("spid", spId);
		// Prefix match in any letter case, e.g. accessNo "1065" matches eno "10651234"; accessNo
		// enters the regex exactly as given.
		Pattern pattern = Pattern.compile("^" + accessNo + ".*$", Pattern.CASE_INSENSITIVE);//忽略大小写
		report_json.put("eno", pattern);

		//查询指定通道下某个用户最近上行的一条eno
		DBObject filed = new BasicDBObject();//要查询的字段
		// Returns eno plus _id, which MongoDB includes unless excluded.
		filed.put("eno", 1);//１：指定字段

		DBObject order = new BasicDBObject();
		// Newest time first, so the most recent eno for this mdn and spid is returned.
		order.put("time", -1);// -1从大到小排序
		DBObject eno = this.findOneSort("sms_http_task_eno", report_json, filed, order);
		return eno;
	}

	/**
	 * *******描述:根据mdn,spId查找最新获取的eno*******************<br>
	 * @param mdn
	 * @param spId
	 * @return
	 */
	public DBObject getHttpTaskEno(String mdn, String spId) {
		// Same as the overload above without the eno prefix filter.
		DBObject report_json = new BasicDBObject();
		report_json.put("mdn", mdn);
		report_json.put("spid", spId);

		//查询指定通道下某个用户最近上行的一条eno
		DBObject filed = new BasicDBObject();//要查询的字段
		filed.put("eno", 1);//１：指定字段

		DBObject order = new BasicDBObject();
		order.put("time", -1);// -1从大到小排序
		DBObject eno = this.findOneSort("sms_http_task_eno", report_json, filed, order);
		return eno;
	}

	/**
	 * *******描述:更新批次号*******************<br>
	 *@param taskId
	 *@param num
	 */
	public void updateTaskSn(String taskId, int num) {
		// Filters on taskid only and sets num; an unknown taskId is upserted as a new document
		// with taskid and num.
		DBObject whereFields = new BasicDBObject();
		whereFields.put("taskid", taskId);
		DBObject setFields = new BasicDBObject();
		DBObject object = new BasicDBObject();
		object.put("num", num);
		setFields.put("$set", object);
		this.update("sms_socket_task_sn", setFields, whereFields);
	}

	/**
	 * *******描述:记录SnID,用于判断重复状态报告*******************<br>
	 *@param snId
	 */
	public void addSnId(String snId) {
		DBObject sn_json = new BasicDBObject();
		sn_json.put("snId", snId);
		// Locking keeps concurrent callers from sharing SimpleDateFormat state while formatting.
		synchronized (sdf) {
			sn_json.put("time", sdf.format(new Date()));
		}
		this.insert("cmpp_report_repeat", sn_json);
	}

	/**
	 * *******描述:获取Mongodb中的SnID的记录,判断重复状态报告*******************<br>
	 *@param snId
	 *@return
	 */
	public DBObject getSnId(String snId) {
		DBObject sn_json = new BasicDBObject();
		sn_json.put("snId", snId);
		// Non-null means this snId was recorded before, marking a repeat report.
		DBObject snRecord = this.findOne("cmpp_report_repeat", sn_json);
		return snRecord;
	}

	/**
	 * *******描述:接收到状态报告*******************<br>
	 * @param json
	 */

	public void sendReport(JSONObject json) {
		// fastjson getString returns null for absent keys, so any of these may be null.
		String callmdn = json.getString("extendNo");//运营商下发拓展号
		String mdn = json.getString("mdn");         //手机号
		String sn = json.getString("sn");           //唯一标识（批次号）
		String spId = json.getString("spId");       //Sp账号
		String type = json.getString("type");       //1 - CMPP   2 --SGIP 3--SMGP
		String result = json.getString("result");   //发送结果
		String taskId = json.getString("taskId");   //任务ID
		String crc = json.getString("crc");         //唯一标识
		String size = json.getString("sizes");      //长短信size
		String arrive_time = json.getString("arrive_time"); // 状态报告时间

		if (sn != null) {
			// "a,b,c" yields three documents that differ only in sn; String.split drops trailing
			// empty strings, so "a,b," still gives two.
			String[] sns = sn.split(",");
			for (int i = 0; i < sns.length; i++) {
				DBObject report_json = new BasicDBObject();
				String sub_sn = sns[i];
				//result 为0表示成功
				if ("0".equals(result)) {
					report_json.put("stat", "DELIVRD");
				} else {
					//submitFail 错误统一记为 F:99，其余描述截取前7位
					String desc = json.getString("desc");
					// Trace: desc "UNDELIV" (7 chars) is stored as is, "submitFail:timeout"
					// becomes "F:99", "ERR-123456" becomes "ERR-123", and a null or empty desc
					// stores "".
					if (desc != null && !"".equals(desc) && (desc == null || desc.length() <= 7)) {
						report_json.put("stat", desc);
					} else if (desc != null && desc.contains("submitFail:")) {
						report_json.put("stat", "F:99");
					} else if (desc != null && !"".equals(desc)) {
						report_json.put("stat", desc.substring(0, 7));
					} else {
						report_json.put("stat", "");
					}
				}
				report_json.put("sn", sub_sn);
				report_json.put("result", result);
				report_json.put("callmdn", callmdn);
				report_json.put("mdn", mdn);
				report_json.put("spId", spId);
				report_json.put("sizes", size);
				report_json.put("taskId", taskId);
				report_json.put("type", type);
				synchronized (sdf) {
					// Server time is written first and replaced when the report carries a
					// non-empty arrive_time, so the field is always present.
					report_json.put("arrive_time", sdf.format(new Date()));
				}
				if (arrive_time != null && !"".equals(arrive_time)) {
					report_json.put("arrive_time", arrive_time);
				}

				// crc is added only when non-empty, so documents without one have no crc key at
				// all.
				if (crc != null && !"".equals(crc)) {
					report_json.put("crc", crc);
				}
				// A MongoException for one sub sn, including a DuplicateKeyException from insert,
				// is logged here and the loop moves on; pushSummary runs only after a successful
				// insert.
				try {
					logger.debug("insert mongo:"+report_json);
					// report_sum_spid holds a comma-separated list of spIds. Reports from a listed
					// spId with sizes above 1 go to sms_socket_sum_arrive; a missing or
					// non-numeric sizes counts as a single part.
					String reportSumSpid = SystemConfigRefreshUtil.getInstance().getConfigMap().get(REPORT_SUM_SPID);
					if (StringUtils.isNotBlank(reportSumSpid)) {
						// Example: config "sp01,sp02", spId "sp02" and sizes "3" goes to
						// sms_socket_sum_arrive, while sizes "1" goes to sms_socket_arrive;
						// entries are not trimmed, so "sp01, sp02" holds " sp02".
						Set<String> reportSumSpids = new HashSet<String>(Arrays.asList(reportSumSpid.split(",")));
						if (reportSumSpids.contains(spId) && isMultiPart(size)) {
							this.insert("sms_socket_sum_arrive", report_json);
							pushSummary(spId);
							logger.info(spId+",cmpp长短信汇总处理:"+report_json);

						}else {
							this.insert("sms_socket_arrive", report_json);
							pushSummary(spId);
						}
					}else {
						this.insert("sms_socket_arrive", report_json);
						pushSummary(spId);
					}
				} catch (MongoException e) {
					logger.error("report_json:"+report_json.toString()+",e:"+e.getMessage(),e);
				}
			}
		}
	}

	private static boolean isMultiPart(String size) {
		try {
			// E.g. "2" gives true, while "1" or "0" gives false.
			return Integer.parseInt(size) > 1;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public void pushSummary(String spId) {

		// The interval is in seconds, is read on each call and is a divisor below, so it must be
		// non-zero; that division runs outside the try, and sendReport catches only
		// MongoException.
		Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
		// LocalDate.toString gives yyyy-MM-dd in the default time zone, and removing the hyphens
		// leaves yyyyMMdd.
		String dateTime = LocalDate.now().toString().replaceAll("-", "");
		Jedis jedis = null;
		Pipeline pipeline = null;
		// 按汇总间隔(秒)对齐的时间片
		long pnow = (System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
		try{
			jedis = JedisUtil.getJedis();
			pipeline = jedis.pipelined();
			//状態報告類型 pps:固定
			String stat_type1 = "";
			stat_type1 = "pps";
			StringBuffer daySum = new StringBuffer();
			// For spId "sp01" the field is "pps_sp01_" followed by yyyyMMdd.
			String spDayKey = daySum.append(stat_type1).append("_").append(spId).append("_").append(dateTime).toString();
			// Hash sp_day_sum_<pnow> counts reports per field within the slice, and
			// sp_day_sum_flag maps the slice to "0".
			pipeline.hincrBy("sp_day_sum_"+pnow, spDayKey, 1);
			pipeline.hset("sp_day_sum_flag", String.valueOf(pnow), "0");
		}catch (Exception e) {
			logger.error("pushSummary error:" + e.getMessage(), e);
		} finally {
			if (pipeline != null) {
				try {
					// Pipelined commands are sent only by sync, which runs in finally so queued
					// commands go out even if a later step threw; sync errors are logged, not
					// rethrown.
					pipeline.sync();
				} catch (Exception e2) {
					logger.error("pushSummary pipeline.sync() error:" + e2.getMessage(), e2);
				}
			}
			if (jedis != null) {
				// The connection is handed back through JedisUtil only after sync has run.
				JedisUtil.closeJedis(jedis);
			}
		}
	
	}
	
	public void deleteReportId(String id) {
		DBObject dbo = new BasicDBObject();
		// id must be a valid hex ObjectId; the matching document is removed from
		// sms_socket_sum_arrive and the filter is logged.
		dbo.put("_id", new ObjectId(id));
		this.delete("sms_socket_sum_arrive", dbo);
		logger.info("delete sms_socket_sum_arrive:"+dbo);

	}
	
	public void deleteHttpReportId(String id) {
		DBObject dbo = new BasicDBObject();
		// Same as deleteReportId, but against api_sms_sum_arrive.
		dbo.put("_id", new ObjectId(id));
		this.delete("api_sms_sum_arrive", dbo);
		logger.info("delete api_sms_sum_arrive:"+dbo);
	}

}
