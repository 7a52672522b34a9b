/*
 * Wraps one MongoDB database, fetched once into the static db, behind a shared singleton whose
 * generic helpers take a collection name and a query DBObject. The domain methods build those
 * query documents for task serial numbers, per-number eno records and received report ids, then
 * call the helpers. sendReport turns one delivery-report JSON into one document per
 * comma-separated sn. It inserts each document into sms_socket_sum_arrive or sms_socket_arrive
 * depending on the report_sum_spid setting. After each successful insert it calls pushSummary to
 * bump a per-interval Redis counter.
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
import org.apache.commons.lang.math.NumberUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class MongoDBManagerChannelRealMdn {
    /**
     * SimpleDateFormat is not thread-safe, and this one is shared by every caller of the
     * singleton, so it is used only inside formatNow's lock.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss"); //设置日期格式

    private String formatNow() {
        synchronized (sdf) {
            return sdf.format(new Date());
        }
    }
    private static DB db = MongoConnectionChannelRealMdn.getDB();
    private static Logger logger = LoggerFactory.getLogger(MongoDBManagerChannelRealMdn.class);
	private static final String REPORT_SUM_SPID = "report_sum_spid";// 需要写入到短信汇总状态记录表的SPID

    /**
     * Built eagerly during class initialization, after db, so every caller shares one instance and
     * one sdf.
     */
    private static final MongoDBManagerChannelRealMdn instance = new MongoDBManagerChannelRealMdn();

    public static MongoDBManagerChannelRealMdn getInstance(){
        return instance;
    }

    public static DBCollection getCollection(String collection) {
        return db.getCollection(collection);
    }

    /**
     * @Description 将数据插入到表Collection中
     */
    public void insert(String collection, DBObject map) throws MongoException {
        try {
            getCollection(collection).insert(map);
        } catch (MongoException e) {
            // DuplicateKeyException is itself a MongoException; rethrowing it here skips the error
            // log, so duplicate inserts reach the caller quietly while other failures are logged
            // and then rethrown.
            if(e instanceof DuplicateKeyException){
            	throw e;
            }
            logger.error("MongoDBManager|insert error!" + e.getMessage(), e);
            throw e;
        }
    }

    public void insertBatch(String collection, List<DBObject> list) {
        // A null or empty list makes no database call; all documents go in one insert call, and a
        // MongoException is logged and not rethrown, so this method never throws it.
        if (list != null && !list.isEmpty()){
            try {
                List<DBObject> listDB = new ArrayList<DBObject>();
                for (int i = 0; i < list.size(); i++) {
                    listDB.add(list.get(i));
                }
                getCollection(collection).insert(listDB);
            } catch (MongoException e) {
                logger.error("MongoDBManager|insertBatch error!" + e.getMessage(), e);
            }
        }
    }

    /**
     * @Description 从表Collection中删除map条件的数据
     */
    public void delete(String collection, DBObject map) {
        getCollection(collection).remove(map);
    }

    public void deleteAll(String collection) {
        // Loads every document, then removes each by matching its full content, one remove call
        // per document; an empty collection does nothing.
        List<DBObject> rs = findAll(collection);
        if (rs != null && !rs.isEmpty()){
            for (int i = 0; i < rs.size(); i++) {
                getCollection(collection).remove(rs.get(i));
            }
        }
    }

    public void deleteBatch(String collection, List<DBObject> list) {
        if (list != null && !list.isEmpty()){
            // Each element is used as its own remove filter, so one element can delete several
            // matching documents.
            for (int i = 0; i < list.size(); i++) {
                getCollection(collection).remove(list.get(i));
            }
        }
    }

    /**
     * @Description gain the count of all values according the map
     */
    public long getCount(String collection, DBObject map) {
        return getCollection(collection).getCount(map);
    }

    public long getCount(String collection) {
        return getCollection(collection).find().count();
    }

    /**
     * @Description 更新一条数据
     */
    public void update(String collection, DBObject setFields, DBObject whereFields) {
        // upsert is true and multi is false: only the first match changes, and a new document is
        // inserted when nothing matches whereFields.
        getCollection(collection).update(whereFields, setFields, true, false);
    }

    /**
     * 批量更新数据
     */
    public void updateBatch(String collection, DBObject setFields, DBObject whereFields) {
        // With multi set, setFields is applied to every match; the server accepts this only when
        // setFields uses update operators such as $set rather than a whole replacement document.
        getCollection(collection).update(whereFields, setFields, true, true);
    }

    /**
     * @Description 查找表collection中_id的数据
     */
    public DBObject findById(String collection, String _id) {
        DBObject dbo = new BasicDBObject();
        // new ObjectId throws IllegalArgumentException when _id is not a 24-hex-digit string,
        // before any query runs.
        dbo.put("_id", new ObjectId(_id));
        return getCollection(collection).findOne(dbo);
    }

    public List<DBObject> findAll(String collection) {
        return getCollection(collection).find().toArray();
    }

    /**
     * 查询一条记录
     */
    public DBObject findOne(String collection, DBObject map) {
        DBCollection coll = getCollection(collection);
        return coll.findOne(map);
    }

    /**
     * 排序-查询一条记录
     */
    public DBObject findOneSort(String collection, DBObject map, DBObject projection, DBObject sort) {
        DBCollection coll = getCollection(collection);
        return coll.findOne(map, projection, sort);
    }

    /**
     * @param collection Collection 名
     * @param map        查询条件
     * @return 符合条件的查询结果
     */
    public List<DBObject> find(String collection, DBObject map) throws Exception {
        DBCollection coll = getCollection(collection);
        DBCursor c = coll.find(map);
        if (c != null) {
            return c.toArray();
        }
        return null;
    }

    public List<DBObject> find(String collection, DBObject map, int limit) throws Exception {
        DBCollection coll = getCollection(collection);
        // In MongoDB a limit of 0 means no limit.
        DBCursor c = coll.find(map).limit(limit);
        if (c != null) {
            return c.toArray();
        }
        return null;
    }
    
    
    
    /**
     *  组件ID ，一次任务用!!分割,用于接收消息流水号
     * @param taskId
     * @param mdn
     * @param spId
     * @return
     */
    public DBObject getTaskSn(String taskId, String mdn, String spId){
        DBObject report_json = new BasicDBObject();
        report_json.put("taskid", taskId);
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);
        //查询
        DBObject obj = findOne("sms_socket_task_sn", report_json);
        return obj;
    }

    /**
     *  查询号码最新的、以接入号开头的eno记录
     * @param mdn
     * @param spId
     * @param accessNo
     * @return
     */
    public DBObject getHttpTaskEno(String mdn, String spId, String accessNo){
        DBObject report_json = new BasicDBObject();
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);
        // Makes a case-insensitive prefix test on eno, e.g. accessNo 106 matches eno 1068001.
        Pattern pattern = Pattern.compile("^" + accessNo + ".*$", Pattern.CASE_INSENSITIVE);
        report_json.put("eno", pattern);

        DBObject projection = new BasicDBObject();
        projection.put("eno", 1);
        DBObject sort = new BasicDBObject();
        // Sorting time descending makes findOneSort return the latest matching record; the
        // projection keeps eno plus the _id MongoDB returns by default.
        sort.put("time", -1);

        //查询
        DBObject obj = findOneSort("sms_http_task_eno", report_json, projection, sort);
        return obj;
    }

    /**
     *  查询号码最新的eno记录
     * @param mdn
     * @param spId
     * @return
     */
    public DBObject getHttpTaskEno(String mdn, String spId){
        DBObject report_json = new BasicDBObject();
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);
        DBObject projection = new BasicDBObject();
        projection.put("eno", 1);
        DBObject sort = new BasicDBObject();
        sort.put("time", -1);

        //查询
        DBObject obj = findOneSort("sms_http_task_eno", report_json, projection, sort);
        return obj;
    }

    /**
     * 更新任务组件ID
     * @param taskId
     * @param num
     */
    public void updateTaskSn(String taskId, int num){
        DBObject whereFields = new BasicDBObject();
        // Matches on taskid alone, unlike getTaskSn, which also filters on mdn and spid; through
        // update's upsert, a missing taskid gets a new document holding taskid and num.
        whereFields.put("taskid", taskId);

        DBObject setFields = new BasicDBObject();
        DBObject object = new BasicDBObject();
        object.put("num", num);
        setFields.put("$set", object);

        update("sms_socket_task_sn", setFields, whereFields);
    }

    /**
     * 记录状态报告接收ID
     * @param snId
     */
    public void addSnId(String snId){
        DBObject sn_json = new BasicDBObject();
        sn_json.put("snId", snId);
        sn_json.put("time", formatNow());
        // A DuplicateKeyException from insert passes to the caller without being logged.
        insert("cmpp_report_repeat", sn_json);
    }

    /**
     * 获取记录的状态报告接收ID
     * @param snId
     * @return
     */
    public DBObject getSnId(String snId){
        DBObject sn_json = new BasicDBObject();
        sn_json.put("snId", snId);
        //查询
        DBObject obj = findOne("cmpp_report_repeat", sn_json);
        return obj;
    }
    /**
     * 保存到达状态回执
     * @param json
     */
    public void sendReport(JSONObject json){
        String callmdn = json.getString("extendNo");
        String mdn = json.getString("mdn");
        String sn = json.getString("sn");
        String spId = json.getString("spId");
        String type = json.getString("type");
        String result = json.getString("result");
        String taskId = json.getString("taskId");
        String crc = json.getString("crc");
        String size = json.getString("sizes");
        String arrive_time = json.getString("arrive_time");

        // A null sn writes nothing; otherwise one document is written per comma-separated value,
        // e.g. sn "a,b" gives two documents that differ only in sn.
        if (sn != null){
            String[] sns = sn.split(",");
            for (int i = 0;i < sns.length; i ++){
                // A fresh document is needed each pass because the legacy driver's insert adds an
                // _id to the object it is given; reusing one object would repeat that _id.
                DBObject report_json = new BasicDBObject();
                String sub_sn = sns[i];
                // Any other result, including null, takes the desc branch.
                if("0".equals(result)){
                    report_json.put("stat", "DELIVRD");
                }else{
                	String desc = json.getString("desc");// stat最长7位，超长时截取
                	// stat is at most 7 characters: a null or empty desc gives an empty stat, a
                	// desc of 1 to 7 characters is kept whole, a longer one containing submitFail:
                	// becomes F:99, and any other longer one is cut, e.g. UNDELIVERED becomes
                	// UNDELIV.
                	if(desc == null || "".equals(desc) || (desc != null && desc.length() > 7)) {
                		if(desc != null && desc.contains("submitFail:")) {
                			report_json.put("stat", "F:99");
                		}else if(desc != null && !"".equals(desc)) {
                			report_json.put("stat", desc.substring(0, 7));
                		}else {
                			report_json.put("stat", "");
                		}
                	}else {
                		report_json.put("stat", desc);
                	}
                }
                report_json.put("sn",sub_sn); 
                report_json.put("result", result);
                report_json.put("callmdn", callmdn);
                report_json.put("mdn", mdn);
                report_json.put("spId", spId);
                report_json.put("sizes", size);
                report_json.put("taskId", taskId);
                report_json.put("type",type);
                // Defaults to the current time, then is replaced by the report's own arrive_time
                // when one is given.
                report_json.put("arrive_time", formatNow());
                if(arrive_time != null && !"".equals(arrive_time)){
                    report_json.put("arrive_time", arrive_time);
                }
                if(crc != null && !"".equals(crc)){
                    report_json.put("crc", crc);
                }
                try {
                    logger.debug("insert mongo:" + report_json);
					// report_sum_spid is a comma-separated spId list with no trimming. Multi-part
					// reports (sizes > 1) from listed spIds go to sms_socket_sum_arrive. A null or
					// non-numeric sizes counts as 0.
					String reportSumSpid = SystemConfigRefreshUtil.getInstance().getConfigMap().get(REPORT_SUM_SPID);
					// A blank setting sends every report to sms_socket_arrive. For example,
					// setting "A,B" with spId "B" and sizes "2" goes to the summary collection,
					// while sizes "1" or spId "C" goes to sms_socket_arrive.
					if (StringUtils.isNotBlank(reportSumSpid)) {
						Set<String> reportSumSpids = new HashSet<String>(Arrays.asList(reportSumSpid.split(",")));
						if (reportSumSpids.contains(spId) && NumberUtils.toInt(size) > 1) {
							insert("sms_socket_sum_arrive", report_json);
							// pushSummary runs only after insert returns, so a failed insert is
							// never counted.
							pushSummary(spId);
							logger.info(spId+",cmpp长短信汇总处理:" + report_json);
						} else {
							insert("sms_socket_arrive", report_json);
							pushSummary(spId);
						}
					} else {
						insert("sms_socket_arrive", report_json);
						pushSummary(spId);
					}
				} catch (MongoException e) {
					logger.error("report_json:" + report_json.toString() + ",e:" + e.getMessage(), e);
				}
            }
        }
    }

    public void pushSummary(String spId){
        // Bucket length in seconds, 30 unless configured.
        final Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
        // LocalDate.toString gives yyyy-MM-dd in the default time zone; removing the dashes leaves
        // yyyyMMdd.
        String dateTime = LocalDate.now().toString().replaceAll("-", "");
        Jedis jedis = null;
        Pipeline pipeline = null;
        // Rounds the current epoch second down to a multiple of the interval, e.g. 1000007 with 30
        // gives 999990, so reports in one window share a hash key; this runs before the try, so an
        // interval of 0 throws ArithmeticException to the caller.
        long pnow = ((System.currentTimeMillis() / 1000) / REDIS_SUMMARY_INTERVAL) * REDIS_SUMMARY_INTERVAL;
        try {
            jedis = JedisUtil.getJedis();
            pipeline = jedis.pipelined();
            String stat_type1 = "";
            stat_type1 = "pps";

            StringBuffer daySum = new StringBuffer();
            String spDayKey = daySum.append(stat_type1).append("_").append(spId)
                    .append("_").append(dateTime).toString();
            // Only queued here; commands reach Redis at pipeline.sync, incrementing field
            // pps_<spId>_<yyyyMMdd> in hash sp_day_sum_<bucket>.
            pipeline.hincrBy("sp_day_sum_" + pnow, spDayKey, 1);
            pipeline.hset("sp_day_sum_flag", String.valueOf(pnow), "0");//汇总标识
        } catch (Exception e) {
            logger.error("pushSummary error:"+e.getMessage(), e);
        } finally {
            // sync sends the queued commands even after an error in the try; pipeline stays null
            // only if getting the connection or pipeline failed, and the connection goes back to
            // JedisUtil last.
            if(pipeline != null){
                try {
                    pipeline.sync();
                }catch (Exception e){
                    logger.error("pushSummary pipeline.sync() error:"+e.getMessage(), e);
                }
            }
            if (jedis != null) {
                JedisUtil.closeJedis(jedis);
            }
        }
    }

	/**
	 * 清除短信汇总主键ID
	 * 
	 * @param id
	 */
	public void deleteReportId(String id) {
		DBObject dbo = new BasicDBObject();
		// An invalid id throws IllegalArgumentException before delete; the target is the
		// collection sendReport fills for multi-part reports of listed spIds.
		dbo.put("_id", new ObjectId(id));
		delete("sms_socket_sum_arrive", dbo);
        logger.info("delete sms_socket_sum_arrive:"+dbo);
	}

	/**
	 * 清除短信汇总主键ID
	 * 
	 * @param id
	 */
	public void deleteHttpReportId(String id) {
		DBObject dbo = new BasicDBObject();
		dbo.put("_id", new ObjectId(id));
		// Same as deleteReportId, but for api_sms_sum_arrive.
		delete("api_sms_sum_arrive", dbo);
        logger.info("delete api_sms_sum_arrive:"+dbo);
	}
}
