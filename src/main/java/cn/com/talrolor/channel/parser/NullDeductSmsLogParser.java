/*
 * Consumes JSON SMS submit records, splits each record's comma-separated mdn field, and decides
 * per number whether it goes on to a send queue or is stored through
 * DeductSmsLogParser.insertDecutSms as an empty number. parseMsg and parseMsgs hand each message
 * to processLine, which reads per-spId settings from DeductSqlHandler and picks a checker from the
 * number's otype and the configured provider. It can also read from or fill the MongoDB collection
 * t_deduct_null as a result cache. Each provider method calls one HTTP API and returns "0" for an
 * empty number and "1" otherwise, counting successful calls in a daily Redis hash. Messages that
 * are blank, or that fail in processLine, are appended raw to a FileIntervalWriter file.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.parser.handler.DeductSqlHandler;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SpeedControlUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static fields (MQ handler, date formats, rate limiter, Mongo manager, thread-name set) are
 * shared by every instance. The writer, the provider settings and the collection names are per
 * instance, so each parser object opens its own writer1.
 */
public class NullDeductSmsLogParser extends LogParser{
    private static Logger logger = LoggerFactory.getLogger(NullDeductSmsLogParser.class);
    /**
     * Read once at class load; putQue sends through the MQ handler when this is "mq" or "rocket",
     * and pushes to a Redis list otherwise.
     */
    private static String mq_type = SystemMessage.getString("mq_type");
    /**
     * Stays null unless the static block below sees an MQ type, so putQue only touches it on the
     * MQ branch.
     */
    private static SendToMQHandler sendToMQHandler = null;
    private static String deduct_log_path = SystemMessage.getString("deduct_log_path");
    /**
     * Receives the raw text of messages that were null, empty or "null", or that processLine
     * reported as failed (result 1), or that threw while parsing.
     */
    private FileIntervalWriter writer1 = new FileIntervalWriter(deduct_log_path, "deduct_log_");
    private static int CHANNEL_QUEUE_INDEX = 3;
    private static Integer CHANNEL_QUEUE_LIMIT = SystemMessage.getInteger("CHANNEL_QUEUE_LIMIT", 1000);
    private static String mq_prefix = "pm_";
    /**
     * When an empty number's record has a desc containing "black", cId is rewritten to this
     * channel before the record is stored.
     */
    private static String succ_channelId = SystemMessage.getString("succ_channelId","1");
    private static String succ_mmschannelId = SystemMessage.getString("succ_mmschannelId", "5012");
    private static FastDateFormat SUBMIT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Produces the 14-digit second-precision stamp put under "t" in each cached check result.
     */
    private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Supplies the day part of the per-provider counter key built in nullApiSummary.
     */
    private static FastDateFormat REPORT_FORMAT2 = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Fallback classifier: its isValid result becomes otype when the record's cmppCall JSON
     * carries no OTYPE.
     */
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
    private static String deduct_sms_fail_path = SystemMessage.getString("deduct_sms_fail_path","/data/flume/fail/deduct_sms");
    private static FileIntervalWriter writer = new FileIntervalWriter(deduct_sms_fail_path,"sms_fail_");
    /**
     * Day suffix of the statSpCut counter key, so each spId gets one counter per calendar day.
     */
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Collects the names of every thread that has entered processLine; its size is only logged.
     * Access is synchronized on the set itself because HashSet is not thread-safe.
     */
    private static HashSet<String> threadNum = new HashSet<>();
    /**
     * Static, so the rate limit in nullCheck_yd is applied through one limiter for all instances.
     */
    private static SpeedControlUtil speedUtil = new SpeedControlUtil();
    /**
     * Passed to speedUtil.controlSpeed before each nullCheck_yd request; null, zero or a negative
     * value skips throttling.
     */
    private Integer speed = SystemMessage.getInteger("nullMdnSpeed",500);
    /**
     * Provider used when the spId has no check_null_interface setting, or when the record is
     * flagged isShiHao.
     */
    private String kongHaoType = SystemMessage.getString("kongHaoType");
    /**
     * When set, a TJ:0301 reply from nullCheck_yd pushes an insert instruction of this type onto
     * the Redis list updateBlackPhone.
     */
    private String nullCheck_yd_null_buffer_tab = SystemMessage.getString("nullCheck_yd_null_buffer_tab");
    /**
     * When set, numbers that nullCheck_yd reports as DELIVRD are also inserted into the collection
     * named "t" plus this value.
     */
    private String nullCheck_yd_buffer_tab = SystemMessage.getString("nullCheck_yd_buffer_tab");
    private static MongoDBManager manager = MongoDBManager.getInstance();
    /**
     * One collection serves as both the cache read by checkBuffer and the target of the batch
     * insert of fresh check results, each document keyed by "m".
     */
    private String tab = "t_deduct_null";
    private String black_tab = "black";
    static{
        if("mq".equals(mq_type) || "rocket".equals(mq_type))
            sendToMQHandler = SendToMQHandler.getInstance();
    }
    @Override
    public void parseMsg(String msg){
        try {
            if(msg != null && !"".equals(msg) && !"null".equals(msg)){
                JSONObject obj = JSONObject.parseObject(msg);
                int result = processLine(obj,msg);
                if(result == 1){
                    writer1.writeRecord(msg);
                }
            }else{
                writer1.writeRecord(msg);
            }
        } catch (Exception e) {
            logger.error(msg+"_"+e.getMessage(), e);
            writer1.writeRecord(msg);
        }
    }

    /**
     * Returns 0 when the record was handled, including a null or empty record that is silently
     * ignored, and 1 when any exception escaped. Work already done for earlier numbers of the same
     * record (queue pushes, counter decrements) is not undone when a later number throws.
     */
    public int processLine(JSONObject record,String msg){
        int result = 0;
        int threadCount;
        // Adding and sizing happen under one lock so the logged count matches the set as it stood
        // when this thread was added.
        synchronized (threadNum) {
            threadNum.add(Thread.currentThread().getName());
            threadCount = threadNum.size();
        }
        logger.info("线程名"+Thread.currentThread().getName()+"start2 mq succTest ,size:"+threadCount);
        try {
            if(record != null && record.size() > 0){
                logger.info("扣量数据 record:"+record.toJSONString());
                String spId = record.getString("spId");
                String mdn_str = record.getString("mdn");
                String spSpecialConfigKey = "spspecial_"+spId;
                // Per-spId settings are stored as JSON text under "spspecial_" plus the spId; for
                // spId 1001 the lookup key is "spspecial_1001". No entry leaves both flags false,
                // so every number is queued unchecked.
                Map<String, String> map = DeductSqlHandler.getInstance().getSpSpectalMapJson();
                String json0 = map.get(spSpecialConfigKey);
                boolean deductflag = false;
                boolean deductblack = false;
                String check_null_interface_config = "";
                String is_buffer = "";
                String fail_channelId = "";
                // deduct_flag and deduct_black only count when equal to "1". fail_channel,
                // check_null_interface and is_buffer are kept as raw strings for the per-number
                // loop.
                if(json0 != null && !"".equals(json0)){
                    JSONObject jobj = JSONObject.parseObject(json0);
                    String deduct_flag = jobj.getString("deduct_flag");
                    String deduct_black = jobj.getString("deduct_black");
                    fail_channelId = jobj.getString("fail_channel");
                    logger.info("null fail_channelId:"+fail_channelId+",json0:"+json0);
                    check_null_interface_config = jobj.getString("check_null_interface");
                    is_buffer = jobj.getString("is_buffer");
                    if("1".equals(deduct_flag)){
                        deductflag = true;
                        logger.info("spId:"+spId+",deduct_flag:"+deduct_flag);
                    }
                    if("1".equals(deduct_black)){
                        deductblack = true;
                        logger.info("spId:"+spId+",deduct_black:"+deduct_black);
                    }
                }
                String isTempMdn = record.getString("isTempMdn");
                String isShiHao = record.getString("isShiHao");
                // For spId 1001 this is "statSpCut_1001_" plus today's yyyyMMdd. It is decremented
                // once for every number that is sent on to a queue.
                String statSpCutkey = "statSpCut_"+spId+"_"+fst.format(new Date());
                if(mdn_str != null){
                    // String.split drops trailing empty strings, but an inner empty element such
                    // as the middle of "a,,b" survives and takes the empty-number branch further
                    // down.
                    String[] mdns = mdn_str.split(",");
                    List<DBObject> listDB = new ArrayList<>();
                    if(mdns != null && mdns.length > 0){
                        for (int j = 0; j < mdns.length; j++) {
                            String mdn = mdns[j];
                            JSONObject json1 = new JSONObject();
                            // Each number gets its own copy of the whole record with only mdn
                            // replaced, so queue messages and stored records carry a single
                            // number.
                            json1.putAll(record);
                            json1.put("mdn", mdn);
                            String pa_id = record.getString("cId");
                            if(mdn != null && !"".equals(mdn)){
                                //空号检测结果：1是正常手机号，0是空号
                                String info = "1";
                                int otype = -1;
                                // OTYPE from cmppCall takes precedence. A non-numeric OTYPE makes
                                // parseInt throw, which stops the whole record and returns 1.
                                String otypeJson = record.getString("cmppCall");
                                if (!StringUtil.isNullOrEmpty(otypeJson)) {
                                    JSONObject jsonObject = JSONObject.parseObject(otypeJson);
                                    String tmpOtype = jsonObject.getString("OTYPE");
                                    if (!StringUtil.isNullOrEmpty(tmpOtype)) {
                                        otype = Integer.parseInt(tmpOtype);
                                    }
                                }
                                if(otype == -1 ) {
                                    otype = mdnRegexUtil.isValid(mdn);
                                }
                                logger.info("spId:"+spId+",deductflag:"+deductflag+",otype:"+otype+",mdn:"+mdn+",config:"+check_null_interface_config);
                                // With neither flag set, no check runs and info stays "1", so the
                                // number is always queued.
                                if(deductflag || deductblack){
                                    Boolean flag = false;
                                    // isShiHao "1" sets flag, which skips the per-spId interface
                                    // and, in the else branch, forces info to "0" without any HTTP
                                    // call.
                                    if(!StringUtils.isBlank(isShiHao) && "1".equals(isShiHao)){
                                        flag = true;
                                        logger.info("deduct_null check t_shihao_day_channel 实号, spId:"+spId+",mdn:"+mdn);
                                    }
                                    // The per-spId config is a JSON object with one entry per
                                    // otype. For example, with {"yd":"nullCheck_yd"} and otype 2,
                                    // the number is checked through nullCheck_yd.
                                    if(!flag && !StringUtil.isNullOrEmpty(check_null_interface_config)){
                                        JSONObject config = JSONObject.parseObject(check_null_interface_config);
                                        String yd = config.getString("yd");
                                        String lt = config.getString("lt");
                                        String dx = config.getString("dx");
                                        String khType = "";
                                        // otype 1 reads lt, 2 reads yd, 3 reads dx; any other
                                        // value, including -1 when neither source classified the
                                        // number, uses "1" and so queues it.
                                        if(otype == 1)
                                            khType = lt;
                                        else if(otype == 2)
                                            khType = yd;
                                        else if(otype == 3)
                                            khType = dx;
                                        else
                                            khType = "1";
                                        // A config value of "0" or "1" is a fixed verdict rather
                                        // than a provider name. For example, dx:"0" marks every
                                        // otype-3 number as empty without calling anything.
                                        if(!khType.equals("0") && !khType.equals("1")){
                                            DBObject obj = null;
                                            // The cache is consulted only when is_buffer is "1". A
                                            // hit decides the verdict from its "v" field and adds
                                            // no new cache document.
                                            if (!StringUtil.isNullOrEmpty(is_buffer) && "1".equals(is_buffer)) {
                                                obj = checkBuffer(mdn);
                                            }
                                            if (obj != null) {
                                                // Any "v" other than "0" counts as a normal number.
                                                // This includes the integer 0 that nullCheck_yd
                                                // writes, because its toString gives "0".
                                                String v = obj.get("v").toString();
                                                if ("0".equals(v)) {
                                                    info = "0";
                                                } else {
                                                    info = "1";
                                                }
                                                logger.info("deduct_null spId:"+spId+",mdn:"+mdn+",v:"+v);
                                            } else {
                                                // An unrecognised khType calls no provider and
                                                // leaves info at "1". Unless that type is "anquan",
                                                // the result is still added to listDB for caching.
                                                if ("borui".equals(khType)) {
                                                    info = khBoRui(mdn, spId);
                                                } else if ("yuanma".equals(khType)) {
                                                    info = khYuanMa(mdn, spId);
                                                } else if("anquan".equals(khType)) {
                                                    info = anquan(mdn, spId);
                                                } else if("voidNull".equals(khType)) {
                                                    info = voidNull(mdn, spId);
                                                } else if("nullCheck_yd".equals(khType)) {
                                                    info = nullCheck_yd(mdn, spId);
                                                } else if("nullCheck_dx".equals(khType)) {
                                                    info = nullCheck_dx(mdn, spId);
                                                } else if("wos_mobile".equals(khType)) {
                                                    info = wosMobileNullCheck(mdn, spId);
                                                } else if("wl_null_check".equals(khType)) {
                                                    info = wlNullCheck(mdn, spId);
                                                } else if("luhuan_null_check".equals(khType)) {
                                                    info = luhuanNullCheck(mdn, spId);
                                                }
                                                // anquan results are never cached, so those numbers
                                                // are re-checked on every occurrence.
                                                if (!"anquan".equals(khType)) {
                                                    DBObject db = new BasicDBObject();
                                                    db.put("m", mdn);
                                                    db.put("v", info);
                                                    db.put("t", REPORT_FORMAT.format(new Date()));
                                                    listDB.add(db);
                                                }
                                            }
                                        }else{
                                            info = khType;
                                            logger.info("spId:"+spId+",otype:"+otype+",mdn:"+mdn+",no interface config, use default-config:"+khType);
                                        }
                                    }else{
                                        //没有单独配置空号识别接口，使用默认的配置
                                        if(flag){
                                            info = "0";
                                        }else if("borui".equals(kongHaoType)){
                                            info = khBoRui(mdn, spId);
                                        }else if("yuanma".equals(kongHaoType)){
                                            info = khYuanMa(mdn, spId);
                                        }else if("anquan".equals(kongHaoType)){
                                            info = anquan(mdn, spId);
                                        }else if("voidNull".equals(kongHaoType)){
                                            info = voidNull(mdn, spId);
                                        }
                                        // Cached even when kongHaoType matched no provider, in
                                        // which case the stored "v" is the default "1".
                                        if (!"anquan".equals(kongHaoType)) {
                                            DBObject db = new BasicDBObject();
                                            db.put("m", mdn);
                                            db.put("v", info);
                                            db.put("t", REPORT_FORMAT.format(new Date()));
                                            listDB.add(db);
                                        }
                                    }
                                }
                                // A normal number decrements the day counter and, when isTempMdn
                                // is set, the Redis key named by isTempMdn's value. It is then
                                // queued on fail_channel when configured, otherwise on the
                                // record's cId.
                                if("1".equals(info)){
                                    JedisUtil.decr(statSpCutkey);//实时去量
                                    if(!StringUtil.isNullOrEmpty(isTempMdn))
                                        JedisUtil.decr(isTempMdn);
                                    Long queue_size;
                                    if (!StringUtil.isNullOrEmpty(fail_channelId)) {
                                        json1.put("cId", fail_channelId);
                                        // The queue receives the per-number copy with cId already
                                        // replaced, so the message and the queue name agree.
                                        queue_size = DeductSmsLogParser.putQ(fail_channelId, json1.toString());
                                        logger.info("null fail_channelId222:"+fail_channelId+",json1:"+json1.toJSONString());
                                    } else {
                                        queue_size = DeductSmsLogParser.putQ(pa_id, json1.toString());
                                    }
                                    logger.info(json1.toJSONString()+",pid:"+pa_id+",size:"+queue_size+",null_mdn");
                                }else{
                                    //空号做扣量存储
                                    String desc = record.getString("desc");
                                    // A desc containing "black" is rewritten to "DELIVRD" with cId
                                    // set to succ_channelId before storing; otherwise the record
                                    // is stored as received. otype is passed along for
                                    // DeductSmsLogParser.
                                    if(StringUtils.isNotBlank(desc) && desc.contains("black")){
                                        json1.put("cId",succ_channelId);
                                        json1.put("desc","DELIVRD");
                                    }
                                    DeductSmsLogParser.insertDecutSms(json1, otype);
                                }
                            }else{
                                //号码为空马上进入队列
                                JedisUtil.decr(statSpCutkey);//实时去量
                                // An empty element is queued under the record's cId without any
                                // check and without consulting fail_channel.
                                Long queue_size = DeductSmsLogParser.putQ(pa_id, json1.toString());
                                logger.info(json1.toJSONString()+",pid:"+pa_id+",size:"+queue_size);
                            }
                        }
                        // Results are written in one batch per record after the loop. If any
                        // number throws first, none of that record's fresh results reach the
                        // cache.
                        if (listDB.size() > 0) {
                            manager.insertBatch(tab, listDB);
                            logger.info("null deduct mongodb topic:" + tab + ",data:" + listDB);
                        }
                    }
                }else{
                    //号码为空马上进入队列
                    JedisUtil.decr(statSpCutkey);//实时去量
                    String pa_id = record.getString("cId");
                    // With no mdn field, the original message text, not a rebuilt JSON, is queued
                    // on cId.
                    Long queue_size = DeductSmsLogParser.putQ(pa_id, msg);
                    logger.info(record.toJSONString()+",pid:"+pa_id+",size:"+queue_size);
                }
            }
        } catch (Exception e) {
            // Signals parseMsg to write the raw message to writer1.
            result = 1;
            logger.error(record + " process line error: " + e.getMessage(),e);
        }
        return result;
    }

    /**
     * Looks up one document whose "m" equals the number in t_deduct_null; returns null when none
     * exists, and the caller then calls a provider.
     */
    private DBObject checkBuffer(String mdn) {
        DBObject dbObject = new BasicDBObject();
        dbObject.put("m", mdn);
        DBObject obj = manager.findOne(tab, dbObject);
        return obj;
    }

    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        if(msgs != null){
            for (int i = 0; i < msgs.size(); i++) {
                String msg = msgs.get(i);
                parseMsg(msg);
            }
        }
    }
    /**
     * Builds one tab-separated line of KEY=VALUE pairs. SN, UID and PRICE are appended only when
     * non-empty, while SOURCE and DESC are always present, even if that prints "null".
     */
    public static String getSubmitString(JSONObject record,int num){
        StringBuffer buffer = new StringBuffer();
        String mdn = record.getString("mdn");
        buffer.append("TASKID=");
        buffer.append(record.getString("taskId"));
        buffer.append("\t");
        buffer.append("MESSAGEID=0");
        buffer.append("\t");
        buffer.append("SEQUENCENO=0");
        buffer.append("\t");
        buffer.append("SIZES=");
        buffer.append(record.getString("size"));
        buffer.append("\t");
        // "+86" is tested before "86". "0086..." does not start with "86", so it reaches the third
        // branch, and "+86" followed by 11 digits leaves the 11 digits.
        if(mdn != null && mdn.startsWith("+86")){
            mdn = mdn.substring(3);
        }else if(mdn != null && mdn.startsWith("86")){
            mdn = mdn.substring(2);
        }else if(mdn != null && mdn.startsWith("0086")){
            mdn = mdn.substring(4);
        }
        buffer.append("MDN=");
        buffer.append(mdn);
        buffer.append("\t");
        buffer.append("NUM=");
        buffer.append(num);
        buffer.append("\t");
        buffer.append("RESULT=1");
        buffer.append("\t");
        buffer.append("DESC=");
        buffer.append(record.getString("desc"));
        buffer.append("\t");
        buffer.append("CALLMDN=10699000");
        buffer.append("\t");
        buffer.append("CONTENT=");
        // Tabs inside the content become form feeds so the tab field separator stays unambiguous.
        // A missing content field makes this call throw.
        buffer.append(record.getString("content").replaceAll("\t", "\f"));
        buffer.append("\t");
        buffer.append("SPID=");
        buffer.append(record.getString("spId"));
        buffer.append("\t");
        buffer.append("SEND_TIME=");
        buffer.append(SUBMIT_FORMAT.format(new Date()));
        buffer.append("\t");
        buffer.append("CHANNELID=0");
        String sn = record.getString("sn");
        if(sn != null && !"".equals(sn)){
            buffer.append("\t");
            buffer.append("SN=");
            buffer.append(sn);
        }

        String uid = record.getString("uId");
        if(uid != null && !"".equals(uid)){
            buffer.append("\t");
            buffer.append("UID=");
            buffer.append(uid);
        }

        String price = record.getString("price");
        if(price != null && !"".equals(price)){
            buffer.append("\t");
            buffer.append("PRICE=");
            buffer.append(price);
        }
        buffer.append("\t");
        buffer.append("SOURCE=");
        buffer.append(record.getString("source"));
        return buffer.toString();
    }

    /**
     * Sends through sendToMQHandler.send3 on the MQ branch, or LPUSHes onto the Redis list named
     * queuename otherwise. Either way the elapsed milliseconds are logged with the payload.
     */
    public static void putQue(String str,String queuename,String taskId){
        long begin = System.currentTimeMillis();
        long mq_size;
        if("mq".equals(mq_type) || "rocket".equals(mq_type)){
            boolean result = sendToMQHandler.send3(str,queuename,"",taskId);
            long end = System.currentTimeMillis()-begin;
            logger.info(queuename+","+str+","+result+"("+end+"ms)");
        }else{
            mq_size  = JedisUtil.lpush(queuename, new String[] {str});
            long end = System.currentTimeMillis()-begin;
            logger.info(queuename+","+str+",len:"+mq_size+"("+end+"ms)");
        }
    }

    /**
     * Credentials come from SystemMessage (KongHaoName/KongHaoPwd) unless an apiConfig entry
     * "borui" exists, which replaces url, user and password. The key is the first 16 hex
     * characters of MD5(user + epoch seconds + password). Any exception is logged and the default
     * "1" returned.
     */
    public String khBoRui(String mdn,String spId)throws Exception{
        String type = "borui";
        String info = "";
        String isKongHao = "1";
        try {
            long begin = System.currentTimeMillis();
            String url = SystemMessage.getString("kurl");
            String user = SystemMessage.getString("KongHaoName");
            String password = SystemMessage.getString("KongHaoPwd");
            JSONObject apiConfig = DeductSqlHandler.getInstance().getApiConfigMap().get(type);
            if (apiConfig != null) {
                url = apiConfig.getString("kurl");
                user = apiConfig.getString("KongHaoAK");
                password = apiConfig.getString("KongHaoSK");
            }
            Long timestamp = System.currentTimeMillis()/1000;
            String key = MD5Util.getMD5(user+timestamp+password,"UTF-8").substring(0, 16);
            url = url+"?user="+user+"&tick="+timestamp+"&key="+key+"&service=1&function=1&mobile="+mdn;
            info = HttpUtil.get(url);
            long d = System.currentTimeMillis()-begin;
            logger.info("KongHao,topic:deduct_sms_mdn:"+mdn + ",spid:"+spId +",res:"+info+",url:"+url.toString()+",时间:("+d+"ms)");
            // A "timeout" reply keeps the number as normal. Otherwise result 0 counts the call,
            // and resp_code 0 marks the number empty.
            if("timeout".equals(info)){
                isKongHao = "1";
            }else{
                JSONObject json = JSONObject.parseObject(info);
                Integer code = json.getInteger("result");
                Integer res_code = json.getInteger("resp_code");
                if (code == 0) {
                    nullApiSummary(type, spId);
                    if (res_code == 0) {
                        isKongHao = "0";
                    }
                }
            }
        } catch (Exception e) {
            logger.error(mdn+" khBoRui,resp:"+info+e.getMessage(),e);
        }
        return isKongHao;
    }

    /**
     * Sends ak, sk and phone as request parameters via HttpUtil.getHttpData. code 0 counts the
     * call, and state 1 marks the number empty. An empty reply or an exception leaves "1".
     */
    public String khYuanMa(String mdn,String spId)throws Exception{
        String type = "yuanma";
        String info = "";
        String isKongHao = "1";
        try {
            long begin = System.currentTimeMillis();
            String url = SystemMessage.getString("kurl");
            String user = SystemMessage.getString("KongHaoAK");
            String password = SystemMessage.getString("KongHaoSK");
            JSONObject apiConfig = DeductSqlHandler.getInstance().getApiConfigMap().get(type);
            if(apiConfig != null){
                url = apiConfig.getString("kurl");
                user = apiConfig.getString("KongHaoAK");
                password = apiConfig.getString("KongHaoSK");
            }
            Map<String, String> map = new HashMap<>();
            map.put("ak", user);
            map.put("sk", password);
            map.put("phone", mdn);
            info = HttpUtil.getHttpData(url, map);
            long d = System.currentTimeMillis()-begin;
            logger.info("KongHaoYuanMa,topic:deduct_sms_mdn:"+mdn + ",spid:"+spId+",res:"+info+",url:"+url.toString()+",时间:("+d+"ms)");
            if(info != null && !"".equals(info)){
                JSONObject json = JSONObject.parseObject(info);
                Integer code = json.getInteger("code");
                if(code == 0){
                    nullApiSummary(type, spId);
                    Integer state = json.getInteger("state");
                    if(state == 1){
                        isKongHao = "0";
                    }
                }
            }
        } catch (Exception e) {
            logger.error(mdn+" khYuanMa,resp:"+info+e.getMessage(),e);
        }
        return isKongHao;
    }

    /**
     * sign is the lower-cased MD5 of appId + sk + epoch milliseconds. Both capitalised and
     * lower-case field names (Code/code, Data/data, Mobile/mobile, State/state) are accepted, with
     * the capitalised name tried first.
     */
    public String anquan(String mdn,String spId)throws Exception{
        String type = "anquan";
        String info = "";
        String isKongHao = "1";
        try {
            long begin = System.currentTimeMillis();
            String url = SystemMessage.getString("kurl");
            String appId = SystemMessage.getString("KongHaoAK");
            String sk = SystemMessage.getString("KongHaoSK");
            JSONObject apiConfig = DeductSqlHandler.getInstance().getApiConfigMap().get(type);
            if(apiConfig != null){
                url = apiConfig.getString("kurl");
                appId = apiConfig.getString("KongHaoAK");
                sk = apiConfig.getString("KongHaoSK");
            }
            Long timestamp = System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.put("timestamp", timestamp+"");
            map.put("sign", MD5Util.getMD5(appId+sk+timestamp).toLowerCase());
            map.put("phones", mdn);
            map.put("appId", appId);
            info = HttpUtil.postHttpJsonData2(url, JSONObject.toJSONString(map), "utf-8");
            long d = System.currentTimeMillis()-begin;
            logger.info("棱镜空号,topic:deduct_sms_mdn:"+mdn + ",spid:"+spId+",param:"+ JSONObject.toJSONString(map)+",res:"+info+",url:"+url+",时间:("+d+"ms)");
            if(info != null && !"".equals(info)){
                JSONObject json = JSONObject.parseObject(info);
                Integer code = json.getInteger("Code");
                if(code == null)
                    code = json.getInteger("code");
                // Only code 200 is a success. Every returned entry whose mobile equals the number
                // overwrites state, so the last matching entry wins, and state "1" marks the
                // number empty.
                if(code == 200){
                    nullApiSummary(type, spId);
                    String state = "";
                    JSONArray data = json.getJSONArray("Data");
                    if(data == null)
                        data = json.getJSONArray("data");
                    for(int i = 0; i < data.size();i++){
                        JSONObject jo = data.getJSONObject(i);
                        String mobile = jo.getString("Mobile");
                        if(mobile == null)
                            mobile = jo.getString("mobile");
                        if (mdn.equals(mobile)) {
                            state = jo.getString("State");
                            if(state == null)
                                state = jo.getString("state");
                        }else{
                            logger.info("结果手机号与被检测手机号不符！t:"+mdn+",r:"+mobile);
                        }
                    }
                    if("1".equals(state)){
                        isKongHao = "0";
                    }
                }
            }
        } catch (Exception e) {
            logger.error(mdn+" anquan,resp:"+info+e.getMessage(),e);
        }
        return isKongHao;
    }

    /**
     * Without an apiConfig entry this returns "1" straight away and neither throttles nor calls
     * out. token is MD5(timestamp + sk + appId) using epoch milliseconds.
     */
    public String nullCheck_yd(String mdn,String spId){
        String type = "nullCheck_yd";
        String info = "";
        String isKongHao = "1";
        try {
            String url = "";
            String appId = "";
            String sk = "";
            JSONObject apiConfig = DeductSqlHandler.getInstance().getApiConfigMap().get(type);
            if(apiConfig == null) {
                logger.info(spId + "," + mdn + ",type:nullCheck_yd no config,mdn default 1");
                return "1";
            }
            url = apiConfig.getString("kurl");
            appId = apiConfig.getString("KongHaoAK");
            sk = apiConfig.getString("KongHaoSK");
            Long timestamp = System.currentTimeMillis();
            Map<String, String> map = new HashMap<>();
            map.put("user_id", appId);
            map.put("timestamp", timestamp + "");
            map.put("token", MD5Util.getMD5(timestamp + sk + appId));
            map.put("phone_number", mdn);
            // Throttling happens before begin is taken, so the logged time covers only the HTTP
            // call, not the wait.
            if (speed != null && speed > 0) {
                speedUtil.controlSpeed(speed);
            }
            long begin = System.currentTimeMillis();
            info = HttpUtil.postHttpJsonData2(url, JSONObject.toJSONString(map), "utf-8");
            long d = System.currentTimeMillis() - begin;
            logger.info("领道易空号检测-移动,topic:deduct_sms_mdn:" + mdn + ",spid:" + spId + ",res:" + info + ",url:" + url + ",时间:(" + d + "ms)");
            // Only code "0" with a phone_number equal to the checked number is trusted. DELIVRD
            // marks it empty and may store it with an integer "v" of 0. A TJ:0301 message, matched
            // case-insensitively, may queue a blacklist insert.
            if (info != null && !"".equals(info)) {
                JSONObject json = JSONObject.parseObject(info);
                String code = json.getString("code");
                if ("0".equals(code)) {
                    nullApiSummary(type, spId);
                    String message = json.getString("message");
                    String phone_number = json.getString("phone_number");
                    if (mdn.equals(phone_number)) {
                        if ("DELIVRD".equals(message)) {
                            isKongHao = "0";
                            if (!StringUtil.isNullOrEmpty(nullCheck_yd_buffer_tab)) {
                                DBObject db = new BasicDBObject();
                                db.put("m", mdn);
                                db.put("v", 0);
                                db.put("t", REPORT_FORMAT.format(new Date()));
                                manager.insert("t" + nullCheck_yd_buffer_tab, db);
                            }
                        } else {
                            if (!StringUtil.isNullOrEmpty(nullCheck_yd_null_buffer_tab)) {
                                if ("TJ:0301".equalsIgnoreCase(message)) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("opt", "insert");
                                    jsonObject.put("spid", "");
                                    jsonObject.put("mdn", mdn);
                                    jsonObject.put("type", nullCheck_yd_null_buffer_tab);
                                    jsonObject.put("toMysql", "1");
                                    JedisUtil.lpush("updateBlackPhone", new String[]{jsonObject.toJSONString()});
                                }
                            }
                        }
                    } else {
                        logger.info("领道易空号检测-移动 结果手机号与被检测手机号不符！t:" + mdn + ",r:" + phone_number);
                    }
                }
            }
        } catch (Exception e) {
            logger.error(mdn + " 领道易空号检测-移动,resp:" + info + e.getMessage(), e);
        }
        return isKongHao;
    }

    /**
     * Same request and reply handling as nullCheck_yd, but without throttling and without any
     * cache or blacklist writes. A missing apiConfig entry returns "1" immediately.
     */
    public String nullCheck_dx(String mdn,String spId){
        String type = "nullCheck_dx";
        String info = "";
        String isKongHao = "1";
        try {
            String url = "";
            String appId = "";
            String sk = "";
            JSONObject apiConfig = DeductSqlHandler.getInstance().getApiConfigMap().get(type);
            if(apiConfig != null){
                url = apiConfig.getString("kurl");
                appId = apiConfig.getString("KongHaoAK");
                sk = apiConfig.getString("KongHaoSK");
                Long timestamp = System.currentTimeMillis();
                Map<String, String> map = new HashMap<>();
                map.put("user_id", appId);
                map.put("timestamp", timestamp+"");
                map.put("token", MD5Util.getMD5(timestamp+sk+appId));
                map.put("phone_number", mdn);
                long begin = System.currentTimeMillis();
                info = HttpUtil.postHttpJsonData2(url, JSONObject.toJSONString(map), "utf-8");
                long d = System.currentTimeMillis()-begin;
                logger.info("领道易空号检测-电信,topic:deduct_sms_mdn:"+mdn + ",spid:"+spId+",res:"+info+",url:"+url+",时间:("+d+"ms)");
                if(info != null && !"".equals(info)){
                    JSONObject json = JSONObject.parseObject(info);
                    String code = json.getString("code");
                    if("0".equals(code)){
                        nullApiSummary(type, spId);
                        String message = json.getString("message");
                        String phone_number = json.getString("phone_number");
                        if (mdn.equals(phone_number)) {
                            if("DELIVRD".equals(message)){
                                isKongHao = "0";
                            }
                        }else{
                            logger.info("领道易空号检测-电信 结果手机号与被检测手机号不符！t:"+mdn+",r:"+phone_number);
                        }
                    }
                }
            }else{
                logger.info(spId + "," + mdn + ",type:nullCheck_dx no config,mdn default 1");
                return "1";
            }
        } catch (Exception e) {
            logger.error(mdn+" 领道易空号检测-电信,resp:"+info+e.getMessage(),e);
        }
        return isKongHao;
    }

    /**
     * Uses only SystemMessage settings, not the apiConfig map. sign is MD5(userName + epoch
     * milliseconds + MD5(password)), and phoneList is a one-element array.
     */
    public String voidNull(String mdn,String spId)throws Exception{
        String type = "voidNull";
        String info = "";
        String isKongHao = "1";
        try {
            long begin = System.currentTimeMillis();
            String url = SystemMessage.getString("kurl");
            String userName = SystemMessage.getString("KongHaoAK");
            String password = SystemMessage.getString("KongHaoSK");
            Long timestamp = System.currentTimeMillis();
            JSONObject param = new JSONObject();
            param.put("userName", userName);
            JSONArray array = new JSONArray();
            array.add(mdn);
            param.put("phoneList", array);
            param.put("timestamp", timestamp+"");
            param.put("sign", MD5Util.getMD5(userName+timestamp+MD5Util.getMD5(password)));
            info = HttpUtil.postHttpJsonData2(url, param.toJSONString(), "utf-8");
            long d = System.currentTimeMillis()-begin;
            logger.info("void null 空号,topic:deduct_sms_mdn:"+mdn + ",spid:"+spId+",param:"+param+",res:"+info+",url:"+url+",t:("+d+"ms)");
            if(info != null && !"".equals(info)){
                JSONObject json = JSONObject.parseObject(info);
                Integer code = json.getInteger("code");
                // code 0 counts the call. The integer "data" of the entry whose phone matches
                // decides the verdict, with 1 meaning empty, and no matching entry leaves "1".
                if(code == 0){
                    nullApiSummary(type, spId);
                    Integer state = null;
                    JSONArray data = json.getJSONArray("data");
                    for(int i = 0; i < data.size();i++){
                        JSONObject jo = data.getJSONObject(i);
                        String mobile = jo.getString("phone");
                        if (mdn.equals(mobile)) {
                            state = jo.getInteger("data");
                        }
                    }
                    if(state != null && state == 1){
                        isKongHao = "0";
                    }
                }
            }
        } catch (Exception e) {
            logger.error(mdn+" khBoRui,resp:"+info+e.getMessage(),e);
        }
        return isKongHao;
    }

    /**
     * wos移动实时空号检测
     *@param mdn
     *@param spId
     *@return java.lang.String
     */
    public String wosMobileNullCheck(String mdn,String spId){
        String type = "wos_mobile";
        String info = "";
        String isKongHao = "1";
        try {
            String url = "";
            String appId = "";
            String sk = "";
            JSONObject apiConfig = DeductSqlHandler.getInstance().getApiConfigMap().get(type);
            if(apiConfig != null){
                url = apiConfig.getString("kurl");
                appId = apiConfig.getString("KongHaoAK");
                sk = apiConfig.getString("KongHaoSK");
                // The Authorization header is appId-md5-seconds-uuid. The md5 covers appId + sk +
                // seconds + the dash-free UUID, so each request carries a fresh value.
                String t = System.currentTimeMillis()/1000+"";
                String uuid = UUID.randomUUID().toString().replace("-","");
                String md5 = MD5Util.getMD5(appId + sk + t + uuid);
                String token = appId + "-" + md5 + "-" + t + "-" + uuid;
                Map<String,String> header  = new HashMap<>();
                header.put("Authorization",token);
                url = url + "?phoneNumber=" + mdn ;
                long begin = System.currentTimeMillis();
                info = HttpUtil.getHttp(url,header);
                long d = System.currentTimeMillis()-begin;
                logger.info("wos移动实时,topic:deduct_sms_mdn:"+mdn + ",spid:"+spId+",res:"+info+",url:"+url+",时间:("+d+"ms)");
                if(info != null && !"".equals(info)){
                    JSONObject json = JSONObject.parseObject(info);
                    String code = json.getString("code");
                    // Only the first element of result is examined. Its status "1" marks the
                    // number empty when its phoneNumber matches, and an empty or missing result
                    // keeps "1".
                    if("0".equals(code)){
                        nullApiSummary(type, spId);
                        String message = json.getString("message");
                        JSONArray result = json.getJSONArray("result");
                        if(result != null && result.size() >= 1){
                            JSONObject jsonObject = result.getJSONObject(0);
                            String phoneNumber = jsonObject.getString("phoneNumber");
                            String status = jsonObject.getString("status");
                            if (mdn.equals(phoneNumber)) {
                                if("1".equals(status)){
                                    isKongHao = "0";
                                }
                            }else{
                                logger.info("wos移动实时 结果手机号与被检测手机号不符！mdn:"+mdn+",respMdn:"+phoneNumber);
                            }
                        }
                    }
                }
            }else{
                logger.info(spId + "," + mdn + ",type:wos_mobile no config,mdn default 1");
                return "1";
            }
        } catch (Exception e) {
            logger.error(mdn+"wos移动实时,resp:"+info+e.getMessage(),e);
        }
        return isKongHao;
    }

    /**
     * 哇联空号检测
     *@param mdn
     *@param spId
     *@return java.lang.String
     */
    public String wlNullCheck(String mdn,String spId){
        String type = "wl_null_check";
        String info = "";
        String isKongHao = "1";
        try {
            String url = "";
            String appId = "";
            String sk = "";
            JSONObject apiConfig = DeductSqlHandler.getInstance().getApiConfigMap().get(type);
            if(apiConfig != null){
                url = apiConfig.getString("kurl");
                appId = apiConfig.getString("KongHaoAK");
                sk = apiConfig.getString("KongHaoSK");
                String t = System.currentTimeMillis()/1000+"";
                // sign is MD5(appId + epoch seconds), sent with sid, timestamp and mobiles as
                // request parameters.
                String md5 = MD5Util.getMD5(appId + t);
                Map<String,String> param  = new HashMap<>();
                param.put("sid",appId);
                param.put("timestamp",t);
                param.put("sign",md5);
                param.put("mobiles",mdn);
                long begin = System.currentTimeMillis();
                info = HttpUtil.getHttpData(url,param);
                long d = System.currentTimeMillis()-begin;
                logger.info("哇联空号检测,topic:deduct_sms_mdn:"+mdn + ",spid:"+spId+",res:"+info+",url:"+url+",时间:("+d+"ms)");
                if(info != null && !"".equals(info)){
                    JSONObject json = JSONObject.parseObject(info);
                    String code = json.getString("code");
                    if("0".equals(code)){
                        nullApiSummary(type, spId);
                        String message = json.getString("msg");
                        JSONObject data = json.getJSONObject("data");
                        // With code "0", the verdict rests only on whether data is a non-empty
                        // object: non-empty means normal ("1"), while empty or missing means empty
                        // ("0").
                        if(data != null && data.size() >= 1){
                            isKongHao = "1";
                        }else{
                            isKongHao = "0";
                        }
                    }
                }
            }else{
                logger.info(spId + "," + mdn + ",type:wl_null_check no config,mdn default 1");
                return "1";
            }
        } catch (Exception e) {
            logger.error(mdn+"wos移动实时,resp:"+info+e.getMessage(),e);
        }
        return isKongHao;
    }

    /**
     * 路幻空号检测
     *@param mdn
     *@param spId
     *@return java.lang.String
     */
    public String luhuanNullCheck(String mdn,String spId){
        String type = "luhuan_null_check";
        String info = "";
        String isKongHao = "1";
        try {
            String url = "";
            String ak = "";
            String sk = "";
            String id = "";
            JSONObject apiConfig = DeductSqlHandler.getInstance().getApiConfigMap().get(type);
            if(apiConfig != null){
                url = apiConfig.getString("kurl");
                ak = apiConfig.getString("KongHaoAK");
                sk = apiConfig.getString("KongHaoSK");
                id = apiConfig.getString("KongHaoID");
                String t = System.currentTimeMillis()/1000+"";
                // Password is the upper-cased MD5 of ak + sk, sent with SpCode from KongHaoID,
                // LoginName and Phone.
                String md5 = MD5Util.getMD5(ak + sk).toUpperCase();
                Map<String,String> param  = new HashMap<>();
                param.put("SpCode",id);
                param.put("LoginName",ak);
                param.put("Password",md5);
                param.put("Phone",mdn);
                long begin = System.currentTimeMillis();
                info = HttpUtil.getHttpData(url,param);
                long d = System.currentTimeMillis()-begin;
                logger.info("路幻空号检测,topic:deduct_sms_mdn:"+mdn + ",spid:"+spId+",res:"+info+",url:"+url+",时间:("+d+"ms)");
                if(info != null && !"".equals(info)){
                    JSONObject json = JSONObject.parseObject(info);
                    String code = json.getString("code");
                    if("0".equals(code)){
                        nullApiSummary(type, spId);
                        String message = json.getString("msg");
                        JSONArray data = json.getJSONArray("data");
                        if(data != null && data.size() > 0){
                            JSONObject data1 = data.getJSONObject(0);
                            String result = data1.getString("result");
                            // Only the first data entry is read. A result of "DELIVRD", "1" or
                            // "304" marks the number empty, and any other value keeps it normal.
                            if("DELIVRD".equals(result) || "1".equals(result) || "304".equals(result)) {
                                isKongHao = "0";
                            }else{
                                isKongHao = "1";
                            }

                        }
                    }
                }
            }else{
                logger.info(spId + "," + mdn + ",type:luhuan_null_check no config,mdn default 1");
                return "1";
            }
        } catch (Exception e) {
            logger.error(mdn+",路幻空号检测,resp:"+info+e.getMessage(),e);
        }
        return isKongHao;
    }

    /**
     * Increments field spId in the hash "d_n_" + yyyyMMdd + "_" + type. A TTL below zero sets a
     * 60-day expiry (3600*24*60 = 5,184,000 seconds), so normally only the first call of each day
     * sets it.
     */
    private void nullApiSummary(String type,String spId) {
        JedisUtil.hincby("d_n_"+REPORT_FORMAT2.format(new Date())+"_"+type,spId, 1L);
        if(JedisUtil.ttl("d_n_"+REPORT_FORMAT2.format(new Date())+"_"+type) < 0)
            JedisUtil.expire("d_n_"+REPORT_FORMAT2.format(new Date())+"_"+type, 3600*24*60);
    }

}
