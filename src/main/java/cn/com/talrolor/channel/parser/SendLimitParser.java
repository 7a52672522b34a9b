/*
 * Charges one send against a service provider's per-number frequency limits, looked up through
 * ApiSpInfoHandler from the message's SPID and the caller's user name. sendLimit runs the
 * configured checks in a fixed order: minute, hour and day counters in Redis hashes through valid,
 * then a multi-day limit. The multi-day limit goes to a Redis counter through validRedis when
 * max_cache_time covers the span, and otherwise to a MongoDB sum through validFromMongo. Each
 * check decrements a per-number counter and returns "1" once the count goes negative. After one
 * check returns non-null, the later checks are not run, so no further counters are decremented.
 * sendLimit itself returns nothing.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.parser.handler.ApiSpInfoHandler;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendLimitParser {

  private static Logger log = LoggerFactory.getLogger(SendLimitParser.class);

  private static final String SAMEMDN_ONEMINUTE = "samemdn_oneminute";
  private static final String SAMEMDN_ONEHOUR = "samemdn_onehour";
  private static final String SAMEMDN_ONEDAY = "samemdn_oneday";

  private static final String SAMEMDN_THREEDAY = "samemdn_threeday";

  private static final String LIMIT_DAYS = "limit_days";

  private static final String SAMEMDN_NDAY = "samemdn_nday";

  /**
   * Redis database index used by valid and validRedis for the counter hashes; public and mutable,
   * so any caller can redirect both.
   */
  public static int REDIS_DATABASE_NUM_ = 0;

  public static MongoDBManager manager = MongoDBManager.getInstance();

  /**
   * Number of days a Redis counter can cover, from configuration with a default of 1; sendLimit
   * uses it to choose between the Redis and MongoDB paths for multi-day limits.
   */
  private static Integer max_cache_time = SystemMessage.getInteger("max_cache_time",1);

  @SuppressWarnings("rawtypes")
  public static void sendLimit(Map obj, Map<String, String> spInfo) {

    String userName = spInfo.get("user_name");

    String spId = (String) obj.get("SPID");

    String field = (String) obj.get("MDN");

    String taskid = (String) obj.get("TASKID");
    // TASKID's leading digits give the time buckets: for a taskid starting "1234567890", the day
    // is "20123456", the hour "2012345678" and the minute "201234567890".
    String taskTime = "20" + taskid.substring(0, 6);

    // The spId comes from the message but the user name comes from spInfo, so both must agree for
    // the lookup to find the limits.
    Map<String, String> map = ApiSpInfoHandler.getInstance().getSpInfoMap(ApiSpInfoHandler.SP_PREFIX + spId + "_"+userName);
    
    String samemdn_oneminute = map.get(SAMEMDN_ONEMINUTE);
    String samemdn_onehour = map.get(SAMEMDN_ONEHOUR);
    String samemdn_oneday = map.get(SAMEMDN_ONEDAY);

    String samemdn_threeday = map.get(SAMEMDN_THREEDAY);

    String limit_days = map.get(LIMIT_DAYS);
    String samemdn_nday = map.get(SAMEMDN_NDAY);
    String resp_str = null;
    // A limit counts as configured only when it is non-null and non-empty. Each later check runs
    // only while resp_str is still null, so a rejection in one window leaves the remaining
    // counters untouched.
    if (samemdn_oneminute != null && !"".equals(samemdn_oneminute)) {
      resp_str = valid(field, map, Constants.ONE_MINUTE, "20" + taskid.substring(0, 10));
    }
    if (samemdn_onehour != null && !"".equals(samemdn_onehour)) {
      resp_str = resp_str == null ? valid(field, map, Constants.ONE_HOUR, "20" + taskid.substring(0, 8)) : resp_str;
    }
    if (samemdn_oneday != null && !"".equals(samemdn_oneday)) {
      resp_str = resp_str == null ? valid(field, map, Constants.ONE_DAY, taskTime) : resp_str;
    }

    // The Redis path needs max_cache_time of at least 3 for a three-day limit, or at least 2 and
    // no smaller than limit_days. Example: with max_cache_time 3, limit_days "2" goes to Redis and
    // "5" goes to the else branch. Integer.valueOf runs only after the non-empty tests, because &&
    // short-circuits.
    if ((samemdn_threeday != null && !"".equals(samemdn_threeday)&&max_cache_time>=3) 
        ||(limit_days != null && !"".equals(limit_days)&&max_cache_time>=2 
          && Integer.valueOf(limit_days)<= max_cache_time)) {

      // 连续三天
      resp_str = resp_str == null ? validRedis(field, map,taskTime) : resp_str;
    }else{
      // MongoDB fallback; when both limits are set, the three-day check runs first and the n-day
      // check runs only if it passed.
      if (samemdn_threeday != null && !"".equals(samemdn_threeday)) {

        // 连续三天
        resp_str = resp_str == null ? validFromMongo(field, map, Constants.THREE_DAYS,taskTime) : resp_str;

      }
      if (limit_days != null && !"".equals(limit_days) 
          && samemdn_nday != null && !"".equals(samemdn_nday)) {

        // A limit_days value of 1 or less skips the n-day check entirely; a non-numeric value
        // throws NumberFormatException out of sendLimit.
        if (Integer.valueOf(limit_days) > 1) {
          resp_str = resp_str == null ? validFromMongo(field, map, Constants.N_DAYS,taskTime) : resp_str;

        }

      }

    }


  }

  /**
   * Picks the limit field for the given type, then decrements the remaining count held in the hash
   * at type + sp id + time, under the field for the number. The limit value decides only whether
   * the check runs and is otherwise only logged. A null result allows the send; "1" rejects it.
   */
  public static String valid(String mdn, Map sp, String type,String taskTime) {
    try {
      String time = "";
      String limit_samemdn = null;
      if (Constants.ONE_DAY.equals(type)) {
        time = taskTime;
        limit_samemdn = (String) sp.get("samemdn_oneday");

      } else if (Constants.THREE_DAYS.equals(type)) {
        time = taskTime;
        limit_samemdn = (String) sp.get("samemdn_threeday");
      } else if (Constants.N_DAYS.equals(type)) {
        String limit_days = (String) sp.get("limit_days");
        if (limit_days == null) {
          return null;
        }

        time = taskTime;

        limit_samemdn = (String) sp.get("samemdn_nday");

      } else if (Constants.ONE_MINUTE.equals(type)) {
        time = taskTime;
        limit_samemdn = (String) sp.get("samemdn_oneminute");

      } else if (Constants.ONE_HOUR.equals(type)) {
        time = taskTime;
        limit_samemdn = (String) sp.get("samemdn_onehour");

      }

      // No limit configured for this type, or an unrecognised type: the send is allowed without
      // touching Redis.
      if (limit_samemdn == null || "".equals(limit_samemdn)) {
        return null;
      }
      String spId = (String) sp.get("id");

      String key = type + spId + time;

      String field = mdn;

      long val = JedisUtil.hincrBy(REDIS_DATABASE_NUM_, key, field, -1);

      // Example: a decrement to 0 spends the last unit and is allowed; a decrement to -1 deletes
      // the field and rejects the send.
      if (val < 0) {
        log.info("号码频次扣减失败：" + type + ",spId:" + spId + ",mdn:" + mdn + ",sendnum:" + val
            + ",limit:" + limit_samemdn);
        JedisUtil.hdel(REDIS_DATABASE_NUM_, key, field);
        return "1";
      } else {
        log.info("号码频次扣减：" + type + ",spId:" + spId + ",mdn:" + mdn + ",sendnum:" + val
            + ",limit:" + limit_samemdn);
      }
    } catch (Exception e) {
      // Any Redis or cast error is logged and falls through to null, so the send is allowed.
      log.error("sendLimitParser.valid", e);

    }

    return null;

  }

  /**
   * Same decrement-and-reject rule as valid, on the hash "ulimit_" + sp id + "_" + day, field =
   * number. limit_samemdn holds only the THREE_DAYS constant, for the log lines.
   */
  public static String validRedis(String mdn, Map sp,String taskTime) {
    try {
      String limit_samemdn = Constants.THREE_DAYS;
      
      String spId = (String) sp.get("id");
      
      String key ="ulimit_"+spId+"_"+taskTime;

      String field = mdn;

      long val = JedisUtil.hincrBy(REDIS_DATABASE_NUM_, key, field, -1);

      if (val < 0) {
        log.info("validRedis|号码频次扣减失败："+taskTime + ",spId:" + spId + ",mdn:" + mdn + ",sendnum:" + val
            + ",limit:" + limit_samemdn);
        JedisUtil.hdel(REDIS_DATABASE_NUM_, key, field);
        return "1";
      } else {
        log.info("validRedis|号码频次扣减："+taskTime + ",spId:" + spId + ",mdn:" + mdn + ",sendnum:" + val
            + ",limit:" + limit_samemdn);
      }

    } catch (Exception e) {
      log.error("sendLimitParser|validRedis", e);

    }

    return null;

  }

  /**
   * Selects the three-day or n-day limit string, returns null for any other type, then sums "num"
   * over same_mdn_days records for this number and SP dated on or after taskTime. A negative sum
   * returns "1" without decrementing; otherwise the record for exactly taskTime is decremented.
   */
  public static String validFromMongo(String mdn, Map sp, String type,String taskTime) {
    try {
      String spId = (String) sp.get("id");
      String limit_samemdn = null;

      String samemdn_threeday = (String) sp.get("samemdn_threeday");

      String limit_days = (String) sp.get("limit_days");
      String samemdn_nday = (String) sp.get("samemdn_nday");
      
      if (Constants.THREE_DAYS.equals(type)) {
        if (samemdn_threeday == null || "".equals(samemdn_threeday)) {
          return null;
        }
        limit_samemdn = samemdn_threeday;
      } else if (Constants.N_DAYS.equals(type)) {
        if (limit_days == null || "".equals(limit_days) 
            ||samemdn_nday == null || "".equals(samemdn_nday)) {
          return null;
        }

        limit_samemdn = samemdn_nday;

      } else {
        return null;
      }

      int limit = 20;
      if (limit_samemdn == null || "".equals(limit_samemdn)) {
        return null;
      }

      // A non-numeric limit throws here and is caught below, so the send is allowed; the parsed
      // value is only logged.
      limit = Integer.parseInt(limit_samemdn);

      int value = 0;

      if (Constants.N_DAYS.equals(type)) {

        int a = getSameMdnDaysNum(mdn, spId, taskTime, type);

        value = value + a;

      } else if (Constants.THREE_DAYS.equals(type)) {

        int a = getSameMdnDaysNum(mdn, spId, taskTime, type);

        value = value + a;
      } else {

        value = getSameMdnDaysNum(mdn, spId, taskTime, type);
      }

      // A rejection leaves the MongoDB records unchanged, so repeated rejected sends do not push
      // the count lower.
      if(value<0) {
        log.info( "号码频次扣减失败："+type+",spId:"+spId+",mdn:"+mdn+",sendnum:"+value+",limit:"+limit_samemdn);
        log.info(type+",spId:"+spId+",mdn:"+mdn+",sendnum:"+value+",limit:"+limit);
        return "1";
      }else{
        log.info( "号码频次扣减："+type+",spId:"+spId+",mdn:"+mdn+",sendnum:"+value+",limit:"+limit_samemdn);
      }

      if (Constants.N_DAYS.equals(type)) {

        minusSameMdnDaysNum(mdn, spId, taskTime);

      } else if (Constants.THREE_DAYS.equals(type)) {

        minusSameMdnDaysNum(mdn, spId, taskTime);
      } else {

        minusSameMdnDaysNum(mdn, spId, taskTime);

      }

    } catch (Exception e) {

      // Errors from parsing, the lookup or the update are printed and the method returns null,
      // which allows the send.
      e.printStackTrace();
    }

    return null;

  }
  
  /**
   * Applies $inc num -1 to records that match phone, spid and createtime exactly, so only the day
   * bucket taskTime is charged; errors are only logged.
   */
  public static void minusSameMdnDaysNum(String phone, String spId, String time) {

    DBObject query = new BasicDBObject();
    query.put("phone", phone);
    query.put("spid", spId);
    query.put("createtime", time);



    try {

      BasicDBObject update = new BasicDBObject().append("$inc", new BasicDBObject("num", -1));

      manager.update("same_mdn_days", update, query);

    } catch (Exception e) {
      log.error("sendLimitParser.minusSameMdnDaysNum", e);

    }


  }

  /**
   * createtime is matched with $gte on strings, which orders correctly only while every value has
   * the same width, e.g. "20123456". Each record's num must be an Integer, or the cast fails and
   * the method returns 0.
   */
  public static int getSameMdnDaysNum(String phone, String spId, String time,String type) {

    DBObject dbObject = new BasicDBObject();

    dbObject.put("phone", phone);

    dbObject.put("spid", spId);

    DBObject queryCondition = new BasicDBObject("$gte", time);
    dbObject.put("createtime", queryCondition);


    try {
      List<DBObject> objs = manager.find("same_mdn_days", dbObject);

      if (objs == null) {
        // A null result from find is read as "no usage recorded", and so is any exception (see
        // below), so the caller sees 0 and allows the send.
        return 0;//没有记录证明不存在超频
      }
      // 累加所有记录的次数
      int value = 0;
      for (int i = 0; i < objs.size(); i++) {
        dbObject = objs.get(i);
        value = value + (Integer)dbObject.get("num");
      }
      return value;
    } catch (Exception e) {
      log.error("sendLimitParser|getSameMdnDaysNum"+e.getMessage(), e);
    }
    
    return 0;

  }



}
