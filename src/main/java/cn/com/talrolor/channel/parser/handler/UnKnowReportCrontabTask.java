/*
 * Runs a periodic job that turns pending SMS records still lacking a delivery report into report
 * entries, per sender configuration. Each cycle of run loads the configurations and publishes a
 * spId lookup map. It then hands every configuration to a shared fixed pool as a WorkThread and
 * waits on a CountDownLatch until all of them finish. A worker fetches pending records and drops
 * those matched by whitelist, number-library or carrier filters. It caps the share sent per batch
 * by a percentage, applies per-number daily and multi-day limits kept as Redis counters, and
 * writes each surviving record through the DAO, falling back to a local file. Redis incr keys with
 * a 72-day expiry keep any record from being written twice across workers and cycles.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.SmsArriveDAO;
import cn.com.talrolor.channel.dao.UnKnowReportCronDAO;
import cn.com.talrolor.entry.SystemLimitConfig;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.Tools;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meant to run as one long-lived thread; the pool, writer, formatter and lookup map are static, so
 * every instance shares them.
 */
public class UnKnowReportCrontabTask extends Thread {
    private static Logger logger = LoggerFactory.getLogger(UnKnowReportCrontabTask.class);

    /**
     * Pause between cycles in seconds (default 60), read once when the class loads.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("notask_interval", 60);
    /**
     * Size of the static pool, so at most this many sender configs are processed at the same time
     * (default 5).
     */
    private static Integer thread_size = SystemMessage.getInteger("noReportTask_thread_size", 5);
    /**
     * Channel id written into status "0" records in place of their own before they are sent on.
     */
    private static String noReport_channel = SystemMessage.getString("noReport_channel", "4");
    /**
     * A fixed-size pool despite its name, shared by all instances of the task.
     */
    private static ExecutorService cachedThreadPool = Executors.newFixedThreadPool(thread_size);
    private static String noReportTask_fail_path = SystemMessage.getString("noReportTask_fail_path", "/data/flume/fail/noreport_fail");
    /**
     * Receives the text of records the DAO failed to write, under the configured fail path with
     * the noreport_fail_ prefix.
     */
    private static FileIntervalWriter writer = new FileIntervalWriter(noReportTask_fail_path, "noreport_fail_");
    /**
     * volatile so that a setRuning call from another thread is seen by the loop.
     */
    private volatile boolean runing = true;

    /**
     * Redis database holding the np_ per-number counters.
     */
    private static final Integer DEFAULT_DB_INDEX = 2;

    /**
     * FastDateFormat is thread-safe, so pool workers can share this day formatter.
     */
    private static FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");

    /**
     * 604800 seconds is seven days, the lifetime of each daily counter.
     */
    private static final Integer DAY_SECOND = 604800;

    /**
     * Replaced as a whole each cycle; other code reads it through getNoReportList.
     */
    private static Map<String, String> noReportList = new ConcurrentHashMap<String, String>();

    public boolean isRuning() {
        return runing;
    }

    public void setRuning(boolean runing) {
        this.runing = runing;
    }

    @Override
    public void run() {
        // Checked once per cycle; setRuning(false) takes effect only after the current batch
        // finishes and the sleep elapses.
        while (runing) {
            logger.info("UnKnowReportCrontabTask start");
            try {
                List<Map<String, String>> noReportTask = UnKnowReportCronDAO.getNoReportSPConfig();
                HashMap<String, String> json = new HashMap<String, String>();
                // Each config row yields two entries: spId to report_status, and "channel_" + spId
                // to channelid. A later row with the same sp_id overwrites the earlier values.
                noReportTask.forEach(map -> {
                    String reportStatus = map.get("report_status");
                    String spId = map.get("sp_id");
                    String channelid = map.get("channelid");
                    json.put(spId, reportStatus);
                    json.put("channel_" + spId, channelid);
                });
                // The map reference is swapped rather than updated in place, so readers see either
                // the previous cycle's map or this one.
                noReportList = json;
                if (noReportTask != null && noReportTask.size() > 0) {
                    logger.info("UnKnowReportCrontabTask size:" + noReportTask.size());
                    // One latch count per config; each WorkThread counts down in its finally
                    // block, so a worker that throws still releases the wait.
                    CountDownLatch cdl = new CountDownLatch(noReportTask.size());
                    for (int i = 0; i < noReportTask.size(); i++) {
                        Map<String, String> map = noReportTask.get(i);
                        // The pool runs WorkThread as a plain Runnable; its own thread is never
                        // started.
                        cachedThreadPool.execute(new WorkThread(cdl, map));
                    }
                    // Waits at most 24 hours; after that timeout the loop continues whether or not
                    // all workers are done.
                    cdl.await(24, TimeUnit.HOURS);
                    logger.info(" UnKnowReportCrontabTask finish");
                }
            } catch (Exception e) {
                logger.error("UnKnowReportTaskHandler_" + e.getMessage(), e);
            }
            try {
                // With the default of 60 the loop pauses one minute between cycles, including
                // after a failed cycle.
                Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Processes the pending records of one sender configuration; map holds that config row's
     * fields as strings.
     */
    public class WorkThread extends Thread {

        private CountDownLatch cdl;
        private Map<String, String> map;

        public WorkThread(CountDownLatch cdl, Map<String, String> map) {
            this.cdl = cdl;
            this.map = map;
        }

        public void run() {
            try {

                if (map != null) {
                    String spId = map.get("sp_id");
                    // Resume cursor: the last record ID handled for this sender, passed only to
                    // the incremental query used for statuses other than "1".
                    String startId = JedisUtil.get("UnKnowReport_" + spId);
                    logger.info("UnKnowReportCrontabTask,map:" + map + ",startId:" + startId);
                    String reportStatus = map.get("report_status");
                    String isWithinTime = map.get("isWithinTime");
                    String channelid = map.get("channelid");
                    SmsArriveDAO arriveDbHandler = new SmsArriveDAO();
                    List<Map<String, String>> listReportFromDB = null;
                    // report_status "1" selects records by time window and channel; any other
                    // value queries from the stored startId.
                    if (Objects.equals(reportStatus, "1")) {
                        listReportFromDB = UnKnowReportCronDAO.getNoReportListBySpId(isWithinTime, spId, channelid);
                    } else {
                        listReportFromDB = UnKnowReportCronDAO.listNoReportCrontab(map, startId);
                    }
                    if (listReportFromDB != null && listReportFromDB.size() > 0) {
                        logger.info(spId + ",UnKnowReportCrontabTask listReportFromDB:" + listReportFromDB.size());
                        String whiteMdn = map.get("whiteMdn");
                        String whiteCity = map.get("whiteCity");
                        String mdnLib = map.get("mdnLib");
                        String isUnicom = map.get("isUnicom");
                        String isMobile = map.get("isMobile");
                        String isTelecom = map.get("isTelecom");
                        String percentage = map.get("percentage");

                        String oneday = map.get("oneday");
                        String threeday = map.get("threeday");
                        String nday = map.get("nday");
                        String ntimes = map.get("ntimes");
                        String nullMdnLib = map.get("nullMdnLib");

                        SystemLimitConfig systemLimitConfig = null;
                        // && binds tighter than ||, so a config is built when oneday or threeday
                        // is set, or when nday and ntimes are both set. For example, a row with
                        // only nday set leaves it null, and all limit checks are skipped.
                        if (oneday != null || threeday != null || nday != null && ntimes != null) {
                            systemLimitConfig = new SystemLimitConfig();
                            systemLimitConfig.setOneDay(oneday);
                            systemLimitConfig.setThirdDay(threeday);
                            systemLimitConfig.setCustomerDay(nday);
                            systemLimitConfig.setCustomerTimes(ntimes);
                        }
                        // cutNum counts messages sent on, with a long message counted once, and
                        // statSpSubmit_value is the batch size; together they give the running
                        // rate checked against percentage.
                        int cutNum = 0;
                        int statSpSubmit_value = listReportFromDB.size();
                        for (int j = 0; j < listReportFromDB.size(); j++) {
                            Map<String, String> record = listReportFromDB.get(j);
                            logger.info(spId + ",UnKnowReportCrontabTask record:" + record);
                            String id = record.get("ID");
                            String mdn = record.get("MDN");
                            String otype = record.get("OTYPE");

                            // The cursor is stored before any filter runs, so records skipped
                            // below still move it forward.
                            if (Objects.equals(reportStatus, "0")) {
                                JedisUtil.set("UnKnowReport_" + spId, id);
                            }
                            // Whitelisted numbers are skipped: a value of "1" under the global sp
                            // 0 key or under this sender's key excludes the record.
                            if ("1".equals(whiteMdn)) {
                                String mdn_v = JedisUtil.get("spspecial_mdn_0_" + mdn);
                                if ("1".equals(mdn_v)) {
                                    logger.info(mdn + ",is whiteMdn spid:0");
                                    continue;
                                }
                                mdn_v = JedisUtil.get("spspecial_mdn_" + spId + "_" + mdn);
                                if ("1".equals(mdn_v)) {
                                    logger.info(mdn + ",is whiteMdn spid:" + spId);
                                    continue;
                                }
                            }

                            // The first seven digits locate the number's city and then its
                            // province. Either one whitelisted globally or for this sender skips
                            // the record, and both levels share the spspecial_city_ prefix.
                            // Numbers of seven digits or fewer bypass this check.
                            if ("1".equals(whiteCity) && mdn.length() > 7) {
                                String mdn_prefix = mdn.substring(0, 7);
                                String city = MdnProvinceUtil.getMdnCity(mdn_prefix);
                                String city_v = JedisUtil.get("spspecial_city_0_" + city);
                                if ("1".equals(city_v)) {
                                    logger.info(mdn + ",is whiteMdn spid:" + spId);
                                    continue;
                                }
                                city_v = JedisUtil.get("spspecial_city_" + spId + "_" + city);
                                if ("1".equals(city_v)) {
                                    continue;
                                }

                                String province = MdnProvinceUtil.getMdnProvince(mdn_prefix);
                                String province_v = JedisUtil.get("spspecial_city_0_" + province);
                                if ("1".equals(province_v)) {
                                    logger.info(mdn + ",is province spid:" + "0" + province);
                                    continue;
                                }
                                province_v = JedisUtil.get("spspecial_city_" + spId + "_" + province);
                                if ("1".equals(province_v)) {
                                    logger.info(mdn + ",is province spid:" + spId + province);
                                    continue;
                                }
                            }
                            // With a valid-number library list set, only numbers found in one of
                            // those libraries go on; a lookup failure returns 0 and so also skips
                            // the record.
                            if (Tools.notStringEmpty(mdnLib)) {
                                int mdnType = getIsContainsValidNumberLibrary(mdn, mdnLib);
                                if (mdnType != 1) {
                                    logger.info(mdn + ",getValidMdn 1");
                                    continue;
                                }
                            }

                            // The opposite rule: numbers found in a listed empty-number library
                            // are skipped, while a lookup failure returns 0 and lets the record
                            // through.
                            if (Tools.notStringEmpty(nullMdnLib)) {
                                int mdnType = getIsContainsNullNumberLibrary(mdn, nullMdnLib);
                                if (mdnType == 1) {
                                    logger.info(mdn + ",is null mdn lib");
                                    continue;
                                }
                            }
                            // Carrier gate: OTYPE 1, 2 and 3 pass only when isUnicom, isMobile or
                            // isTelecom respectively is "1"; any other OTYPE passes all three
                            // terms.
                            if (("1".equals(isUnicom) || !"1".equals(otype)) && ("1".equals(isMobile) || !"2".equals(otype)) && ("1".equals(isTelecom) || !"3".equals(otype))) {
                                DecimalFormat df = new DecimalFormat("0.000");
                                // Rate is the share already sent, rounded to three decimals and
                                // then scaled to percent; for example, cutNum 3 of 40 gives 0.075,
                                // so rate 7.5.
                                double tmpVal = Double.parseDouble(df.format(cutNum / (double) statSpSubmit_value));
                                double rate = tmpVal * 100;
                                int arriveInt = 0;
                                // A missing or non-numeric percentage becomes 0, and since rate is
                                // never below 0, no record of the batch is sent.
                                try {
                                    arriveInt = Integer.valueOf(percentage);
                                } catch (Exception e) {
                                    arriveInt = 0;
                                }
                                // For status "0", checkRepeatUnknow must return true; otherwise
                                // the record is logged as a repeat and skipped.
                                if (Objects.equals(reportStatus, "0")) {
                                    boolean b = arriveDbHandler.checkRepeatUnknow(record);
                                    if (!b) {
                                        logger.info(spId + ",UnKnowReportCrontabTask repeat record:" + record);
                                        continue;
                                    }
                                }
                                logger.info(spId + ",UnKnowReportCrontabTask rate:" + rate + ",cutNum:" + cutNum + ",total:" + statSpSubmit_value);
                                // Records go on only while the rate is below percentage. For
                                // example, with percentage 10 and 40 records, once four are sent
                                // the rate reaches 10 and the rest are passed over.
                                if (rate < arriveInt) {
                                    if (Objects.equals(reportStatus, "0")) {
                                        // Daily and multi-day caps apply only to status "0"; a
                                        // non-null result names the cap that was hit, and the
                                        // record is skipped.
                                        String result = validLimitNum(systemLimitConfig, mdn);
                                        if (result != null) {
                                            logger.info(spId + ",UnKnowReportCrontabTask mdn:" + mdn + ",limit:" + result);
                                            continue;
                                        }
                                    }
                                    String sizes = record.get("SIZES");
                                    // Records without a SIZES value are skipped before any count
                                    // or write.
                                    if (sizes == null || "".equals(sizes)) {
                                        continue;
                                    }
                                    // Parsed outside the inner try, so a non-numeric SIZES ends
                                    // this sender's whole batch in the outer catch.
                                    int size = Integer.valueOf(sizes);
                                    try {
                                        // Status "1" counts the record first and leaves
                                        // deduplication to insertNoreportSms; this path does not
                                        // delete the source row.
                                        if (Objects.equals(reportStatus, "1")) {
                                            cutNum++;
                                            insertNoreportSms(record, otype);
                                            logger.info("insertNoreportSms,record:" + record);
                                        } else {
                                            // A multi-part message is sent only when all its other
                                            // parts are pending too. For example, SIZES 3 needs
                                            // exactly two more rows for the same task and number;
                                            // otherwise none of its parts is written.
                                            if (size > 1) {
                                                String taskId = record.get("TASKID");
                                                List<Map<String, String>> listLongSms = UnKnowReportCronDAO.listNoReportLongSms(taskId, mdn, spId);
                                                if (listLongSms.size() > 0 && listLongSms.size() + 1 == size) {
                                                    cutNum++;
                                                    String channelId = record.get("CHANNELID");
                                                    String taskid = record.get("TASKID");
                                                    String num = record.get("NUM");
                                                    // Dedup key per channel, task, number and part
                                                    // number. Only the first incr returns 1, so a part
                                                    // already written by another worker or cycle is not
                                                    // written again. The key uses the channel from
                                                    // before the rewrite below.
                                                    String key = "rptn_" + channelId + "_" + taskid + "_" + mdn + "_" + num;
                                                    long flag = JedisUtil.incr(key);
                                                    if (flag == 1) {
                                                        // 72 * 24 * 3600 is 6,220,800 seconds, so the marker
                                                        // is kept for 72 days.
                                                        JedisUtil.expire(key, 72 * 24 * 3600);
                                                        if (Objects.equals(reportStatus, "0")) {
                                                            // Status "0" records are written under
                                                            // noReport_channel instead of their own channel; the
                                                            // dedup key has already used the original one.
                                                            record.put("CHANNELID", noReport_channel);
                                                        }
                                                        insertNoreportSmsSucc(record, otype);
                                                        logger.info("insertNoreportSms,record:" + record);
                                                        UnKnowReportCronDAO.deleteNoreportSms(id);
                                                    }

                                                    // Each other part gets the same dedup, channel
                                                    // rewrite, write and delete as the first part, keyed
                                                    // by its own CHANNELID, TASKID and NUM.
                                                    for (int m = 0; m < listLongSms.size(); m++) {
                                                        Map<String, String> longSmRrecord = listLongSms.get(m);
                                                        channelId = longSmRrecord.get("CHANNELID");
                                                        taskid = longSmRrecord.get("TASKID");
                                                        num = longSmRrecord.get("NUM");
                                                        key = "rptn_" + channelId + "_" + taskid + "_" + mdn + "_" + num;
                                                        flag = JedisUtil.incr(key);
                                                        if (flag == 1) {
                                                            JedisUtil.expire(key, 72 * 24 * 3600);
                                                            if (Objects.equals(reportStatus, "0")) {
                                                                longSmRrecord.put("CHANNELID", noReport_channel);
                                                            }
                                                            insertNoreportSmsSucc(longSmRrecord, otype);
                                                            logger.info("insertNoreportSms,record:" + longSmRrecord);
                                                            String id1 = longSmRrecord.get("ID");
                                                            UnKnowReportCronDAO.deleteNoreportSms(id1);
                                                        }
                                                    }
                                                }
                                            } else {
                                                // Single-part path: the same steps as for the first
                                                // part of a long message.
                                                cutNum++;
                                                String channelId = record.get("CHANNELID");
                                                String taskid = record.get("TASKID");
                                                String num = record.get("NUM");
                                                String key = "rptn_" + channelId + "_" + taskid + "_" + mdn + "_" + num;
                                                long flag = JedisUtil.incr(key);
                                                if (flag == 1) {
                                                    JedisUtil.expire(key, 72 * 24 * 3600);
                                                    if (Objects.equals(reportStatus, "0")) {
                                                        record.put("CHANNELID", noReport_channel);
                                                    }
                                                    insertNoreportSmsSucc(record, otype);
                                                    logger.info("insertNoreportSms,record:" + record);
                                                    UnKnowReportCronDAO.deleteNoreportSms(id);
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        logger.error(record + "_" + e.getMessage(), e);
                                    }
                                }

                            }
                        }
                    }
                }
                logger.info("UnKnowReportCrontabTask,finished map:" + map);
            } catch (Exception e) {
                logger.info("UnKnowReportCrontabTask,Exception map:" + map + "_" + e.getMessage(), e);
            } finally {
                // Counted down on every exit so the latch in run can reach zero even when this
                // worker fails.
                if (cdl != null) {
                    cdl.countDown();
                }
            }

        }
    }

    /**
     * Counts this send against today's per-number counter before checking limits, so val includes
     * the current record. Returns null when there is no config or no limit is hit.
     */
    private String validLimitNum(SystemLimitConfig systemLimitConfig, String mdn) {
        if (systemLimitConfig != null) {
            String time = fdf_day.format(System.currentTimeMillis());
            String key = "np_" + time + "_" + mdn;
            // Key np_yyyyMMdd_mdn in Redis database 2; the first increment of a day sets the
            // seven-day expiry.
            long val = JedisUtil.incrBy(DEFAULT_DB_INDEX, key, 1);
            if (val == 1) {
                JedisUtil.expire(DEFAULT_DB_INDEX, key, DAY_SECOND);
            }
            String systemLimitMsg = validSystemLimit(systemLimitConfig, val, mdn);
            if (systemLimitMsg != null && !"".equals(systemLimitMsg)) {
                // A refused send is taken back out, so only records actually allowed raise the
                // daily count.
                JedisUtil.incrBy(DEFAULT_DB_INDEX, key, -1);
                return systemLimitMsg;
            }
        }
        return null;
    }


    /**
     * Returns 1 when a document in mdn_list has m equal to mdn, else 0, including when the query
     * throws.
     */
    public static int getValidMdn(String mdn) {
        int result = 0;
        try {
            DBObject dbo = new BasicDBObject();
            dbo.put("m", mdn);
            DBObject resultDbo = MongoDBManager
                    .getInstance().findOne("mdn_list", dbo);

            if (resultDbo != null) {
                result = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("process line error: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Returns 1 when an mdn_list document for this number has a t value listed in the
     * comma-separated libraryIds; for example, "3,7" matches t 7. Items are compared as exact
     * strings, so spaces around commas prevent a match. Returns 0 on no match or on error.
     */
    public int getIsContainsValidNumberLibrary(String mdn, String libraryIds) {
        int result = 0;
        try {
            DBObject dbo = new BasicDBObject();
            dbo.put("m", mdn);
            List<DBObject> mdnList = MongoDBManager.getInstance().find("mdn_list", dbo);
            if (mdnList.size() <= 0) {
                return result;
            }
            List<String> libList = Arrays.asList(libraryIds.split(","));
            for (DBObject obj : mdnList) {
                String libId = obj.get("t").toString();

                if (libList.contains(libId)) {
                    result = 1;
                    break;
                }
            }
        } catch (Exception e) {
            logger.error("query mdn contains number library exception:" + e.getMessage(), e);
        }
        return result;
    }


    /**
     * Same lookup as the valid-number check but against null_mdn_list, returning 1 on the first
     * match and 0 otherwise or on error.
     */
    public int getIsContainsNullNumberLibrary(String mdn, String libraryIds) {
        try {
            DBObject dbo = new BasicDBObject();
            dbo.put("m", mdn);
            List<DBObject> mdnList = MongoDBManager.getInstance().find("null_mdn_list",dbo);

            if (mdnList.size() > 0) {
                List<String> libList = Arrays.asList(libraryIds.split(","));
                for (DBObject obj : mdnList) {
                    String libId = obj.get("t").toString();
                    if (libList.contains(libId)) {
                        return 1;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("query mdn contains null number library exception:" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Writes one report record once per dedup key; when the DAO write returns false or throws, the
     * record's text goes to the fail file instead.
     */
    public static void insertNoreportSms(Map<String, String> json, String otype) {
        UnKnowReportCronDAO unKnowReportCronDAO = new UnKnowReportCronDAO();
        try {
            String channelId = json.get("CHANNELID");
            String mdn = json.get("MDN");
            String taskid = json.get("TASKID");
            String num = json.get("NUM");
            // Same rptn_ key that the worker's other paths use, so a record written there is not
            // written here again, and the reverse.
            String key = "rptn_" + channelId + "_" + taskid + "_" + mdn + "_" + num;
            long flag = JedisUtil.incr(key);
            if (flag != 1) {
                return;
            }

            JedisUtil.expire(key, 72 * 24 * 3600);
            boolean b;
            try {
                b = unKnowReportCronDAO.process(json);
            } catch (Exception e) {
                logger.error("insertNoreportSms process error: " + e.getMessage(), e);
                b = false;
            }
            if (b) {
                return;
            }
            // Reached only when process returned false or threw; the map's text is appended
            // through the interval writer.
            writer.writeRecord(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Write path for callers that already hold the dedup key: there is no incr check here, only
     * the DAO write with the file fallback.
     */
    public static void insertNoreportSmsSucc(Map<String, String> json, String otype) {
        UnKnowReportCronDAO unKnowReportCronDAO = new UnKnowReportCronDAO();
        try {

            boolean b;
            try {
                b = unKnowReportCronDAO.process(json);
            } catch (Exception e) {
                logger.error("insertNoreportSmsSucc process error: " + e.getMessage(), e);
                b = false;
            }
            if (b) {
                return;
            }
            writer.writeRecord(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前系统限制策略，若不符合，则返回限制原因
     */
    public String validSystemLimit(SystemLimitConfig systemLimitConfig, long val, String mdn) {
        // A missing or empty setting leaves its limit null and unchecked. A non-numeric setting
        // throws into the catch below, which returns null, so no limit applies.
        try {
            String oneDay = systemLimitConfig.getOneDay();
            Long oneDayLimit = null;
            if (oneDay != null && oneDay.length() > 0) {
                oneDayLimit = Long.valueOf(oneDay);
            }
            String thirdDay = systemLimitConfig.getThirdDay();
            Long threeDayLimit = null;
            if (thirdDay != null && thirdDay.length() > 0) {
                threeDayLimit = Long.valueOf(thirdDay);
            }

            String customerDay = systemLimitConfig.getCustomerDay();
            Integer customerDayNum = null;
            if (customerDay != null && customerDay.length() > 0) {
                customerDayNum = Integer.valueOf(customerDay);
            }

            String customerTimes = systemLimitConfig.getCustomerTimes();
            Long customerDayLimit = null;
            if (customerTimes != null && customerTimes.length() > 0) {
                customerDayLimit = Long.valueOf(customerTimes);
            }

            // val is today's count including the current record, so with oneday 5 the sixth record
            // of the day is refused.
            if (oneDayLimit != null && val > oneDayLimit) {
                return "oneDay_limit";
            }

            String time = "";
            Calendar threeDayAgo = null;
            Calendar nDayAgo = null;
            Date date = new Date();

            // Three-day window: sums the stored counts of the two previous days, then adds val.
            // For example, 4 and 5 earlier plus val 2 gives 11, which is refused when threeday is
            // 10.
            if (threeDayLimit != null) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, -2);
                threeDayAgo = c;
                time = fdf_day.format(threeDayAgo);
                int value = 0;
                String today = fdf_day.format(date);
                // Stops when the date string reaches today, so today's stored count is not read
                // here; val stands in for it.
                while (!today.equals(time)) {
                    String key = "np_" + time + "_" + mdn;

                    String value1 = JedisUtil.get(DEFAULT_DB_INDEX, key);
                    if (value1 == null || "".equals(value1)) {
                        value1 = "0";
                    }

                    threeDayAgo.add(Calendar.DATE, 1);
                    time = fdf_day.format(threeDayAgo.getTime());
                    value = value + Integer.valueOf(value1);
                }
                value = value + (int) val;
                if (value > threeDayLimit) {
                    return "threeDay_limit";
                }
            }

            // The n-day check needs both nday and ntimes; with either missing, only the checks
            // above apply.
            if (customerDayNum == null || customerDayLimit == null) {
                return null;
            }
            Calendar c = Calendar.getInstance();
            // Starts n-1 days back: nday 5 reads the four previous days and adds val for today,
            // while nday 1 reads no earlier day.
            c.add(Calendar.DATE, (1 - customerDayNum));
            int value = 0;
            nDayAgo = c;
            time = fdf_day.format(nDayAgo);
            String today = fdf_day.format(date);

            // yyyyMMdd strings sort in date order, so this string comparison stops at today.
            // Counters expire after seven days, so older days read as 0.
            while (time.compareTo(today) < 0) {
                String key = "np_" + time + "_" + mdn;

                String value1 = JedisUtil.get(DEFAULT_DB_INDEX, key);
                if (value1 == null || "".equals(value1)) {
                    value1 = "0";
                }

                nDayAgo.add(Calendar.DATE, 1);
                time = fdf_day.format(nDayAgo.getTime());
                value = value + Integer.valueOf(value1);
            }

            value = value + (int) val;
            // Reaching ntimes exactly is still allowed; only a total above it is refused.
            if (value <= customerDayLimit) {
                return null;
            } else {
                return "nDay_limit";
            }
        } catch (Exception e) {
            // Any failure is logged and treated as no limit.
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the map from the latest load: spId to report_status, and "channel_" + spId to
     * channelid. The map is replaced each cycle rather than changed.
     */
    public static Map<String, String> getNoReportList() {
        return noReportList;
    }
}
