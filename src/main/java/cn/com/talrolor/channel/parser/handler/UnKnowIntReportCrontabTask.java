/*
 * Periodically turns pending international SMS records that still lack a delivery report into
 * synthetic "unrep" reports. The run loop loads per-sp configuration, publishes a snapshot of it
 * in noReportList, and hands each configuration row to a WorkThread on a fixed pool. It then waits
 * on a shared CountDownLatch before sleeping for the configured interval. Each worker reports up
 * to a percentage of its records through insertNoreportSms, which deduplicates through a Redis
 * counter. Records then go through parserSuccMsg and getReportString, which push a tab-separated
 * report line to RocketMQ or to the Redis list "inter_report".
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.SmsArriveDAO;
import cn.com.talrolor.channel.dao.UnKnowReportCronDAO;
import cn.com.talrolor.entry.DeductSmsTask;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.sql.Timestamp;
import java.text.DecimalFormat;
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

public class UnKnowIntReportCrontabTask extends Thread {
    private static Logger logger = LoggerFactory.getLogger(UnKnowIntReportCrontabTask.class);

    /**
     * Seconds between rounds; run multiplies it by 1000 for Thread.sleep, so the default 60 gives
     * a 60000 ms pause.
     */
    private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("notask_interval", 60);
    private static String NOTASK_MODEL = SystemMessage.getString("notask_model", "0");
    private static Integer thread_size = SystemMessage.getInteger("noReportTask_thread_size", 5);
    private static String noReport_channel = SystemMessage.getString("noReport_channel", "4");

    /**
     * Pool size caps how many sp configurations are processed at the same time; rows beyond that
     * queue until a worker finishes.
     */
    private static ExecutorService cachedThreadPool = Executors.newFixedThreadPool(thread_size);
    private static String noReportTask_fail_path = SystemMessage.getString("noReportTask_fail_path", "/data/flume/fail/noreport_fail");
    /**
     * Receives the string form of records that insertNoreportSmsSucc could not process, under the
     * configured fail path with the "noreport_fail_" prefix.
     */
    private static FileIntervalWriter writer = new FileIntervalWriter(noReportTask_fail_path, "noreport_fail_");

    /**
     * Volatile so that setRuning(false) from another thread is seen by the loop, which then exits
     * after finishing its current round and sleep.
     */
    private volatile boolean runing = true;

    private static final Integer DEFAULT_DB_INDEX = 2;

    private static FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");
    private static final Integer DAY_SECOND = 604800;
    private static String mq_type =SystemMessage.getString("mq_type");

    private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    /**
     * Replaced as a whole each round rather than updated in place; the volatile reference lets
     * getNoReportList callers see the newest snapshot.
     */
    private static volatile Map<String, String> noReportList = new ConcurrentHashMap<>();
    private static SendToMQHandler sendToMQHandler = null;

    static {

        // The handler is only obtained in rocket mode, which is the only branch of parserSuccMsg
        // that calls it.
        if ("rocket".equals(mq_type)) {
            sendToMQHandler = SendToMQHandler.getInstance();
        }
    }

    public boolean isRuning() {
        return runing;
    }

    public void setRuning(boolean runing) {
        this.runing = runing;
    }

    /**
     * Each round first rebuilds the lookup snapshot, then fans the rows out to workers and blocks
     * until all of them count down or 24 hours pass. Any exception in the round is logged, and the
     * loop still sleeps and tries again.
     */
    public void run() {
        while (runing) {
            logger.info("UnKnowReportCrontabTask start");
            try {
                List<Map<String, String>> noReportTask = UnKnowReportCronDAO.getIntNoReportSPConfig();
                HashMap<String, String> json = new HashMap<>();
                // The snapshot holds two keys per sp: the sp id mapped to its report_status, and
                // "channel_" plus the sp id mapped to its channel id. Duplicate sp ids keep the
                // last row's values.
                noReportTask.forEach(row -> {
                    String reportStatus = row.get("report_status");
                    String spId = row.get("sp_id");
                    String channelid = row.get("channelid");
                    json.put(spId, reportStatus);
                    json.put("channel_" + spId, channelid);
                });
                noReportList = json;

                if (noReportTask != null && noReportTask.size() > 0) {
                    logger.info("UnKnowIntReportCrontabTask size:" + noReportTask.size());
                    // One count per row; every WorkThread counts down in its finally block, so the
                    // await below returns once all rows are done.
                    CountDownLatch cdl = new CountDownLatch(noReportTask.size());
                    for (int i = 0; i < noReportTask.size(); i++) {
                        Map<String, String> map = noReportTask.get(i);
                        cachedThreadPool.execute(new WorkThread(cdl, map));
                    }
                    // The timed wait bounds a round to 24 hours even if a worker never finishes;
                    // the result of the await is not checked.
                    cdl.await(24, TimeUnit.HOURS);
                    logger.info(" UnKnowReportCrontabTask finish");
                }
            } catch (Exception e) {
                logger.error("UnKnowReportTaskHandler_" + e.getMessage(), e);
            }
            try {
                // An interrupt here is only printed, so the loop continues while runing is true.
                Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Submitted to the pool through execute, so its run method executes on a pool thread and is
     * never started as its own thread.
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
                    String startId = JedisUtil.get("UnKnowIntReport_" + spId);
                    logger.info("UnKnowIntReportCrontabTask,map:" + map + ",startId:" + startId);
                    String reportStatus = map.get("report_status");
                    String isWithinTime = map.get("isWithinTime");
                    String channelid = map.get("channelid");

                    SmsArriveDAO arriveDbHandler = new SmsArriveDAO();
                    List<Map<String, String>> listReportFromDB = null;

                    // Only configurations with report_status "1" generate reports; others return
                    // at once, and the finally block still counts the latch down.
                    if (!Objects.equals(reportStatus, "1")) {
                        logger.info("生成成功 UnKnowIntReportCrontabTask,map:" + map + ",startId:" + startId);
                        return;
                    }

                    listReportFromDB = UnKnowReportCronDAO.getIntNoReportListBySpId(isWithinTime, spId, channelid);
                    if (listReportFromDB != null && listReportFromDB.size() > 0) {

                        logger.info(spId + ",UnKnowIntReportCrontabTask listReportFromDB:" + listReportFromDB.size());

                        String percentage = map.get("percentage");
                        // cutNum counts records already handed to insertNoreportSms in this pass
                        // and drives the rate cap below.
                        int cutNum = 0;
                        int statSpSubmit_value = listReportFromDB.size();
                        for (int j = 0; j < listReportFromDB.size(); j++) {
                            Map<String, String> record = listReportFromDB.get(j);

                            logger.info(spId + ",UnKnowIntReportCrontabTask record:" + record);
                            String id = record.get("ID");
                            String mdn = record.get("MDN");
                            String otype = record.get("OTYPE");

                            if (Objects.equals(reportStatus, "0")) {
                                JedisUtil.set("UnKnowIntReport_" + spId, id);
                            }

                            DecimalFormat df = new DecimalFormat("0.000");
                            // The share is rounded to three decimals before scaling. For example,
                            // 3 reported out of 7 gives 0.428571, formatted as "0.429", so the
                            // rate is 42.9.
                            double tmpVal = Double.parseDouble(df.format((double) cutNum / (double) statSpSubmit_value));
                            double rate = tmpVal * 100;
                            int arriveInt = 0;
                            try {
                                // A missing or non-numeric percentage becomes 0. Since the rate is
                                // never below 0, every record is then skipped.
                                arriveInt = Integer.valueOf(percentage);
                            } catch (Exception e) {
                                arriveInt = 0;
                            }
                            boolean b;
                            if (Objects.equals(reportStatus, "0") && !(b = arriveDbHandler.checkIntRepeatUnknow(record))) {
                                // 存在重复 轮寻下一条
                                logger.info(spId + ",UnKnowIntReportCrontabTask repeat record:" + record);
                                continue;
                            } else {
                                logger.info(spId + ",UnKnowIntReportCrontabTask rate:" + rate + ",cutNum:" + cutNum + ",total:" + statSpSubmit_value);
                                // A record is reported only while the rate is below the
                                // percentage. With percentage 50 and 4 records, rates 0 and 25
                                // pass and 50 stops the rest, so 2 of 4 are reported.
                                if (rate < arriveInt) {
                                    if (Objects.equals(reportStatus, "0")) {

                                    }
                                } else {
                                    continue;
                                }
                            }

                            String sizes = record.get("SIZES");

                            // Records with no SIZES are skipped and do not add to cutNum.
                            if (sizes == null || "".equals(sizes)) continue;

                            int size = Integer.valueOf(sizes);
                            try {

                                if (Objects.equals(reportStatus, "1")) {
                                    // The count is raised before the insert, so records that
                                    // insertNoreportSms deduplicates or fails on still count
                                    // toward the cap.
                                    cutNum++;
                                    insertNoreportSms(record);

                                    logger.info("生成回执 ,record:" + record);
                                }

                            } catch (Exception e) {
                                logger.error(record + "_" + e.getMessage(), e);
                            }

                        }
                    }
                }

                logger.info("UnKnowReportCrontabTask,finished map:" + map);
            } catch (Exception e) {
                logger.info("UnKnowReportCrontabTask,Exception map:" + map +"_"+e.getMessage(),e);
            } finally {
                // Counting down in finally keeps the main loop's await from waiting on a worker
                // that threw.
                if (cdl != null)
                    cdl.countDown();
            }
        }
    }


    /**
     * Builds a DeductSmsTask from an upper-case record map and sends it as a report, at most once
     * per channel, task, mdn and num key. Every exception is printed here and not rethrown to the
     * worker.
     */
    public static void insertNoreportSms(Map<String, String> json) {

        try {
            String channelId = json.get("CHANNELID");
            String mdn = json.get("MDN");
            String taskid = json.get("TASKID");
            String num = json.get("NUM");
            // The key combines channel, task, phone number and num, so a second record with the
            // same four values is treated as already reported.
            String key="rptn_"+channelId+"_"+taskid+"_"+mdn+"_"+num;
            long flag=JedisUtil.incr(key);
            // Only the caller whose increment returns 1 goes on. Later calls see 2 or more and do
            // nothing while the key exists.
            if(flag==1){
                try {
                // The expiry is set only by the first increment, so repeated increments do not
                // extend the key's lifetime.
                JedisUtil.expire(key,6220800);
                DeductSmsTask map = new DeductSmsTask();
                map.setSpId(json.get("SPID"));
                map.setTaskId(json.get("TASKID"));
                map.setMdn(json.get("MDN"));
                map.setCallmdn(json.get("CALLMDN"));
                // Parse or send errors here delete the key below, so that record can be reported
                // in a later round.
                map.setSizes(Integer.parseInt(json.get("SIZES")));
                map.setSend_time(Timestamp.valueOf(json.get("SEND_TIME")));
                map.setChannelId(json.get("CHANNELID"));
                map.setCreatetime(new Timestamp(System.currentTimeMillis()));
                map.setNum(json.get("NUM"));
                map.setMsgId(json.get("MSGID"));
                map.setPrice(json.get("PRICE"));
                map.setContent(json.get("CONTENT"));
                map.setId(json.get("ID"));
                map.setSn(json.get("SN"));
                map.setUid(json.get("UID"));
                parserSuccMsg(map);
                } catch (Exception e) {
                    JedisUtil.del(key);
                    throw e;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Hands a record to UnKnowReportCronDAO.process. When that returns false, the record's map
     * string is appended to the fail file, and exceptions are only printed.
     */
    public static void insertNoreportSmsSucc(Map<String, String> json, String otype) {

        UnKnowReportCronDAO unKnowReportCronDAO = new UnKnowReportCronDAO();
        try {
            boolean b = unKnowReportCronDAO.process(json);
            if (b) {
                return;
            } else {
                writer.writeRecord(json.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns the snapshot built by the latest round of run: sp id to report_status, and
     * "channel_" plus sp id to channel id.
     */
    public static Map<String, String> getNoReportList() {
        return noReportList;
    }

    /**
     * Derives the report fields from the task and publishes one report line. A RocketMQ send
     * failure is thrown as IllegalStateException, so insertNoreportSms deletes its dedup key.
     */
    private static void parserSuccMsg(DeductSmsTask task) {

        String spId = task.getSpId();
        String taskId = task.getTaskId();
        int size = task.getSizes();
        String mdn = task.getMdn();
        String sn = task.getSn();
        String num = task.getNum();
        String price = task.getPrice();
        String callmdn = task.getCallmdn();
        String content = task.getContent();
        String channelId = task.getChannelId();
        String msgId = task.getMsgId();
        String uid = task.getUid();
        Timestamp send = task.getSend_time();
        // The send time goes into the report as epoch milliseconds, while the arrive time below
        // uses the yyyyMMddHHmmss format.
        String send_time = send.getTime() + "";
        String newTime = REPORT_FORMAT.format(new Date());

        String source = "interapi";
        // Source defaults to "interapi". It becomes "web" only when the task id has at least 18
        // characters and its character at index 12 is "2".
        if (taskId != null && taskId.length() >= 18) {
            String serverId = taskId.substring(12, 13);
            if ("2".equals(serverId)) {
                source = "web";
            }
        }
        // Because this is not "DELIVRD", getReportString writes RESULT=1 for every report produced
        // here.
        String statDesc = "unrep";

        String arriveStr = getReportString(spId, taskId, msgId, mdn, num, size, sn, source, statDesc, callmdn, channelId, newTime, price, content, send_time, uid);

        long begin = System.currentTimeMillis();
        if ("rocket".equals(mq_type)) {
            boolean ff = sendToMQHandler.send2(arriveStr, "inter_report", "report");
            long end = System.currentTimeMillis() - begin;
            logger.info("send_inter_report," + task.getSpId() + ",tId:" + msgId + ",res:" + ff + "(" + end + "ms)");
            if (!ff) {
                throw new IllegalStateException("send_inter_report failed, tId:" + msgId);
            }
        } else {
                // In non-rocket mode the line is pushed onto the Redis list "inter_report". The
                // returned list length is only logged, so this path never throws on its own
                // result.
                long mq_size = JedisUtil.lpush("inter_report", arriveStr);
                long end = System.currentTimeMillis() - begin;
                logger.info("send_inter_report," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end + "ms)");
        }

    }

    /**
     * Builds one report as tab-separated KEY=value pairs in a fixed order, with CONTENT last among
     * the required fields. Null values are appended as the text "null".
     */
    public static String getReportString(String spId, String taskid, String msgId, String mdn, String num, int size, String sn, String source, String stat_desc, String callMdn, String channelId, String reportTime, String price, String content, String send_time, String uid) {
        StringBuffer buff = new StringBuffer();

        buff.append("SPID=");
        buff.append(spId);
        buff.append("\t");
        buff.append("MESSAGEID=");
        buff.append(msgId);
        buff.append("\t");
        buff.append("CHANNELID=" + channelId);
        buff.append("\t");
        buff.append("CALLMDN=" + callMdn);
        buff.append("\t");
        buff.append("MDN=");
        buff.append(mdn);
        buff.append("\t");
        buff.append("NUM=");
        buff.append(num);
        buff.append("\t");
        // Only the status "DELIVRD" yields RESULT=0; any other description, including null, yields
        // RESULT=1.
        if (!"DELIVRD".equals(stat_desc)) {
            buff.append("RESULT=1"); //fail
        } else {
            buff.append("RESULT=0");
        }
        buff.append("\t");
        buff.append("DESC=");
        buff.append(stat_desc);
        buff.append("\t");
        buff.append("ARRIVE_TIME=");
        buff.append(reportTime);
        buff.append("\t");
        buff.append("TASKID=");
        buff.append(taskid);
        buff.append("\t");
        buff.append("SIZES=");
        buff.append(size);
        buff.append("\t");
        buff.append("SENDTIME=");
        buff.append(send_time);
        buff.append("\t");
        buff.append("CONTENT=");

        if (content != null) {
            // Carriage-return/line-feed pairs become two form feeds before lone line feeds and
            // returns become one each, and tabs become spaces. The content therefore cannot add a
            // line break or a field separator to the report line.
            content = content.replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", " ");
        }
        buff.append(content);
        buff.append("\t");


        // SN, SOURCE, PRICE and UID are each appended only when non-null and non-empty, each
        // preceded by its own tab.
        if (sn != null && !"".equals(sn)) {
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }
        if (source != null && !"".equals(source)) {
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }
        if (price != null && !"".equals(price)) {
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }
        if (uid != null && !"".equals(uid)) {
            buff.append("\t");
            buff.append("UID=");
            buff.append(uid);
        }

        // With the default notask_model of "0", every report carries ARRIVETIMEOUT=1.
        if (Objects.equals(NOTASK_MODEL, "0")) {
            buff.append("\t");
            buff.append("ARRIVETIMEOUT=1");
        }

        return buff.toString();
    }
}
