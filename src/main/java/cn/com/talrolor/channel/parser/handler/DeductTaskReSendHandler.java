/*
 * Polls deduct tasks from the DAO every five seconds and resends each one on a fixed thread pool
 * created for that batch, then waits on a latch until the whole batch has run. Each task row
 * becomes either a 26-slot JSON array for the apipc queue or, for sources starting with "mms", a
 * keyed JSON object pushed to the apimmspc Redis list. Rows whose send_time is more than 72 hours
 * old are not resent; processFail instead emits a failed submit record and a failed report record
 * for each message part. Transport is RocketMQ through SendToMQHandler when mq_type is "rocket",
 * and a Redis list otherwise. Each non-null row is then set to state 2, whatever the outcome.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.ChannelAccessBO;
import cn.com.talrolor.channel.dao.DedecutTaskDAO;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeductTaskReSendHandler extends Thread{
    private static final Logger logger = LoggerFactory.getLogger(DeductTaskReSendHandler.class);
    /**
     * FORMAT renders send_time for processFail's submit records; REPORT_FORMAT stamps ARRIVE_TIME
     * in report records.
     */
    public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

    /**
     * Checked once per polling cycle, so setRuning(false) ends the loop only after the current
     * batch has finished and the five-second sleep has passed.
     */
    private volatile boolean runing=true;

    public boolean isRuning() {
        return runing;
    }

    public void setRuning(boolean runing) {
        this.runing = runing;
    }

    private DedecutTaskDAO dao = new DedecutTaskDAO();

    /**
     * Stays null unless mq_type is "rocket"; every use below is behind the same "rocket" check.
     */
    private static SendToMQHandler sendToMQHandler=null;

    private static String mq_type = SystemMessage.getString("mq_type");

    /**
     * Size of the fixed pool built for each batch; defaults to 5 when the setting is absent.
     */
    private static Integer thread_size = SystemMessage.getInteger("dedcutTask_thread_size", 5);

    /**
     * Target for normal resends, used as a RocketMQ destination or a Redis list name depending on
     * mq_type.
     */
    public static String queuename = SystemMessage.getString("apipc_queuename", "apipc_yx_1");

    private static ChannelIdAccessHandler channelIdAccessHandler  = ChannelIdAccessHandler.getInstance();

    static {
        if("rocket".equals(mq_type)){
            sendToMQHandler = SendToMQHandler.getInstance();
        }
    }

    public void run() {
        while(runing){
            logger.debug("DeductTaskReSendHandler start");
            try {
                // Each map is one task row; keys read below include taskid, sp_id, mdn, otype,
                // process_state, send_time, sizes, sn, source, callmdn, channelid, res_content,
                // price and id.
                List<Map<String,String>> deductTask = dao.getDeductTask();
                if(deductTask!=null && deductTask.size()>0){
                    logger.info("DeductTask size:" + deductTask.size());
                    // A fresh pool per batch, shut down only after the latch reaches zero, so at
                    // most thread_size tasks run at once and a new batch never starts while the
                    // previous one is in progress.
                    ExecutorService cachedThreadPool = Executors.newFixedThreadPool(thread_size);
                    // One count per task; each WorkThread counts down in its finally block, so
                    // await returns only once every task of the batch has run, including ones that
                    // threw.
                    CountDownLatch cdl = new CountDownLatch(deductTask.size()); // 初始化countDownLatch
                    for (int i = 0; i < deductTask.size(); i++) {
                        Map<String, String> map = deductTask.get(i);
                        // WorkThread is handed to the pool as a Runnable and never started as its
                        // own thread, so its run() executes on a pool thread and logs that
                        // thread's name.
                        cachedThreadPool.execute(new WorkThread(cdl, map));
                    }
                    cdl.await();
                    cachedThreadPool.shutdown();
                    logger.info(" deductTask finish");
                }
            } catch (Exception e) {
                // A failure while fetching or dispatching the batch is printed, and the loop
                // carries on to the sleep and the next poll.
                e.printStackTrace();
            }
            try {
                // Fixed pause after every cycle, including cycles that found no tasks.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resends one task row, sharing the outer instance's dao and its batch's latch.
     */
    public class WorkThread extends Thread{
        private CountDownLatch cdl;
        private Map<String, String> map;

        public WorkThread(CountDownLatch cdl, Map<String, String> map){
            this.cdl = cdl;
            this.map = map;
        }

        @Override
        public void run() {
            try {
                logger.info("WorkThread:" + Thread.currentThread().getName() + ", map:" + map);
                if(map == null) return;
                String taskId = map.get("taskid");
                String spId = map.get("sp_id");
                String mdn = map.get("mdn");
                String otype = map.get("otype");
                String process_state = map.get("process_state");

                // 先判断时间，如果大于72小时，直接在下面处理各个状态
                boolean sendTimeValid = isSendTimeValid(map);
                // 设置了大于72小时不在处理
                if(sendTimeValid){
                    // 失败
                    processFail(map);
                    // Expired rows skip the resend; the finally block still marks them and counts
                    // down the latch.
                    return;
                }
                // With no otype on the row, one is derived from mdn by mdnRegexUtil and turned
                // into a string; only "1", "2" and "3" select a bucket below, so any other value
                // leaves all totals "0" and all mdn fields empty.
                if(otype==null || "".equals(otype)){
                    otype = mdnRegexUtil.isValid(mdn) + "";
                }

                // At most one bucket gets total "1" and this single mdn: otype "1" fills the
                // unicom fields, "2" mobile and "3" telcom.
                String unicom_total="0";
                String mobile_total="0";
                String telcom_total="0";

                String unicomMdns="";
                String mobileMdns="";
                String telcomMdns="";
                if("1".equals(otype)){
                    unicom_total="1";
                    unicomMdns = mdn;
                }
                if("2".equals(otype)){
                    mobile_total="1";
                    mobileMdns = mdn;
                }
                if("3".equals(otype)){
                    telcom_total="1";
                    telcomMdns = mdn;
                }

                // Positional payload for the apipc queue; slot 7 is fixed at "2000", slots 13 to
                // 15 all carry callmdn, and slots 18 to 24 are never assigned so they stay null.
                String[] obj = new String[26];
                obj[0]="0";
                obj[1]=taskId;
                obj[2]="0";
                obj[3]=spId;
                obj[4]=unicom_total;
                obj[5]=mobile_total;
                obj[6]=telcom_total;
                obj[7]="2000";
                obj[8]=unicomMdns;
                obj[9]=mobileMdns;
                obj[10]=telcomMdns;
                obj[11]=map.get("res_content");
                obj[12]="";
                obj[13]=map.get("callmdn");
                obj[14]=map.get("callmdn");
                obj[15]=map.get("callmdn");
                // A missing uid becomes an empty string rather than null.
                obj[16]= map.get("uid")!=null ? map.get("uid"):"";
                String source = map.get("source");
                // sn wins when non-empty; otherwise slot 17 is "web" only for web sources and
                // stays null for every other source.
                if(map.get("sn")!=null && !"".equals(map.get("sn"))){
                    obj[17] = map.get("sn");
                }
                else {
                    if("web".equals(source)){
                        obj[17] = "web";
                    }
                }
                // process_state "1" tags the resend "deduct", any other value including null tags
                // it "deduct1"; the MMS branch applies the same rule to again_send.
                if("1".equals(process_state)){
                    obj[25]="deduct";
                }
                else{
                    obj[25]="deduct1";
                }
                long begin = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                // Slots are added in index order, so a value's position in the JSON array is what
                // identifies it.
                for(int i=0;i<obj.length;i++){
                    String v = obj[i];
                    array.add(v);
                }
                String array_string = array.toString();
                // Sources starting with "mms" get a separate keyed message that always goes to
                // Redis through sendMMS, whatever mq_type is; the array built above is not sent on
                // this path.
                if(StringUtils.isNotBlank(source) && source.startsWith("mms")){
                    // 彩信的重发消息
                    JSONObject sendmap = new JSONObject();
                    sendmap.put("taskId", taskId);
                    sendmap.put("spId", spId);
                    sendmap.put("uId", "0");
                    sendmap.put("unicom_total", unicom_total);
                    sendmap.put("mobile_total", mobile_total);
                    sendmap.put("telcom_total", telcom_total);
                    String sn = map.get("sn");
                    String channelid = map.get("channelid");
                    // The channel configuration supplies the carrier prefixes used below to cut
                    // the subport out of callmdn.
                    ChannelAccessBO channelAccessBO = channelIdAccessHandler.getChannels(channelid);
                    if(sn !=null && !"".equals(sn)){
                        sendmap.put("sn", sn);
                    }
                    sendmap.put("unicomMdns", unicomMdns);
                    sendmap.put("mobileMdns", mobileMdns);
                    sendmap.put("telcomMdns", telcomMdns);
                    if("1".equals(process_state)){
                        sendmap.put("again_send", "deduct");
                    }
                    else{
                        sendmap.put("again_send", "deduct1");
                    }
                    String resContent = map.get("res_content");
                    String content = "";
                    String vars = "";
                    // res_content is split at its first "#" only: "Hi#a#b" gives content "Hi" and
                    // vars "a#b", while "Hi#" or "Hi" leaves vars empty; a blank res_content
                    // leaves both empty.
                    if(StringUtils.isNotBlank(resContent)){
                        String[] split = resContent.split("#", 2);
                        if(split.length>1 && StringUtils.isNotBlank(split[1])){
                            vars = split[1];
                        }
                        content = split[0];
                    }
                    sendmap.put("content", content);

                    // subport is callmdn with the length of the matching carrier prefix removed,
                    // e.g. a 4-character prefix and callmdn "10691234" give "1234"; only the
                    // bucket that holds the mdn sets it.
                    String callmdn = map.get("callmdn");
                    if(unicomMdns!=null && !"".equals(unicomMdns)){
                        int length = channelAccessBO.getUnicomPrefix().length();
                        sendmap.put("subport", callmdn.substring(length));
                    }
                    if(mobileMdns!=null && !"".equals(mobileMdns)){
                        int length = channelAccessBO.getMobilePrefix().length();
                        sendmap.put("subport", callmdn.substring(length));
                    }
                    if(telcomMdns!=null && !"".equals(telcomMdns)){
                        int length = channelAccessBO.getTelecomPrefix().length();
                        sendmap.put("subport", callmdn.substring(length));
                    }

                    // vars go under the key of the bucket that holds the mdn, and only when
                    // non-blank.
                    if(StringUtils.isNotBlank(vars)){
                        if(unicomMdns!=null && !"".equals(unicomMdns)){
                            sendmap.put("unicom_vars", vars);
                        }
                        if(mobileMdns!=null && !"".equals(mobileMdns)){
                            sendmap.put("mobile_vars", vars);
                        }
                        if(telcomMdns!=null && !"".equals(telcomMdns)){
                            sendmap.put("telcom_vars", vars);
                        }
                    }
                    // 发送到队列
                    sendMMS(sendmap, taskId, spId);
                    // Returning here keeps MMS tasks off the apipc queue; the finally block still
                    // runs.
                    return;
                }
                if("rocket".equals(mq_type)){
                    // send2's result is only logged; a false result does not change how the row is
                    // marked in finally.
                    boolean ff=sendToMQHandler.send2(array_string, queuename,"apipc");
                    long end = System.currentTimeMillis()-begin;
                    logger.info(queuename +","+spId+",tId:"+taskId + ",res:"+ ff+ "("+end+"ms)");
                }
                else{
                    // The logged len is the list length that lpush returns after the push.
                    long mq_size = JedisUtil.lpush(queuename, new String[]{array_string});
                    long end = System.currentTimeMillis()-begin;
                    logger.info(spId+",tId:"+taskId + ",len:"+ mq_size+ "("+end+"ms)");
                }
            } catch (Exception e) {
                // Errors are logged with the whole row and not rethrown, so the pool thread
                // carries on and finally still runs.
                logger.error(map + ", exception:" + e.getMessage(), e);
            }finally {
                // The row is set to state 2 whether the resend succeeded, expired or threw; the
                // countdown follows, so run() treats the batch as finished only after the updates.
                dao.updateDeductTask(map.get("id"), 2 );
                logger.info("WorkThread:" + Thread.currentThread().getName() + ",finished map:" + map.get("id"));
                if(cdl != null){
                    // run() always supplies a latch, so the null check matters only for other
                    // callers of the constructor.
                    cdl.countDown();
                }
            }
        }
    }
    // 发送彩信到队列
    public void sendMMS(JSONObject taskmap, String task_id, String spId){
        long begin = System.currentTimeMillis();
        // Pushes the serialised MMS message onto the apimmspc Redis list and logs the elapsed time
        // and the resulting list length.
        long mq_size = JedisUtil.lpush("apimmspc", new String[]{taskmap.toJSONString()});
        long end = System.currentTimeMillis()-begin;
        logger.info(spId+",tId:"+task_id + ",len:"+ mq_size+ "("+end+"ms)");
    }
    // 判断消息是否过期
    public static boolean isSendTimeValid(Map<String, String> map) {
        // send_time holds epoch milliseconds; the method returns true when more than 72 whole
        // hours have passed, and the caller treats true as expired.
        String sendTimeStr = map.get("send_time");

        if (sendTimeStr == null || sendTimeStr.isEmpty()) {
            // A missing or empty send_time counts as not expired, so the row is resent.
            return false;
        }

        try {
            // Both times are cut to whole seconds and the gap to whole hours: a row sent 72 h 59
            // min ago gives 72 and is still resent, while 73 h gives 73 and expires; a future
            // send_time gives a negative gap, also not expired.
            long sendTime = Long.parseLong(sendTimeStr) / 1000; // Convert milliseconds to seconds
            long currentTime = System.currentTimeMillis() / 1000; // Convert milliseconds to seconds

            long timeDiff = currentTime - sendTime;
            long hoursDiff = timeDiff / 3600; // Convert seconds to hours

            return hoursDiff > 72;
        } catch (Exception e) {
            logger.error("Error parsing sendTime: " + sendTimeStr, e);
            // An unparsable send_time is logged and treated as not expired.
            return false;
        }
    }
    // 消息过期处理
    private void processFail(Map<String, String> map) {
        // Runs only for expired rows and emits, for each message part, a submit record and a
        // report record carrying status GB:0012, which both builders render as RESULT=1.
        String taskId = map.get("taskid");
        String spId = map.get("sp_id");
        String mdn = map.get("mdn");
        String otype = map.get("otype");
        // sizes is the number of message parts and must parse as an integer; a missing or
        // malformed value throws, run() logs it, and no records are sent.
        Integer size = Integer.valueOf(map.get("sizes"));
        String snStr = map.get("sn");
        String source = map.get("source");
        String callmdn = map.get("callmdn");
        String price = map.get("price");
        String content = map.get("res_content");
        // send_time is known to be non-empty here, since isSendTimeValid returned true for it.
        String send_time = FORMAT.format(new Date(Long.parseLong(map.get("send_time"))));
        for (int j = 0; j < size; j++) {
            // Each part gets its own message id, e.g. taskid "T1", mdn "M", part 2 gives "T1_M_2".
            String msgId = taskId + "_" + mdn + "_" + j;
            String sn = snStr;
            // For "cmpp:" sn values each part takes its own entry from the comma-split list that
            // StringUtil.getSubString returns, behind the StringUtil.getPrefixSubString result;
            // other sn values and single-part rows keep sn unchanged.
            if(StringUtils.isNotBlank(snStr) && snStr.startsWith("cmpp:")){
                String prefixStr = StringUtil.getPrefixSubString(snStr, ":");
                List<String> snList = Arrays.asList(StringUtil.getSubString(snStr, ":").split(","));
                // With at least as many entries as parts, part j takes entry j and the last part
                // takes all remaining entries joined: size 3 with entries a,b,c,d gives a, b and
                // "c,d".
                if (size != null && size > 1 && CollectionUtils.isNotEmpty(snList) && snList.size() >= size) {
                    if(size == j+1){
                        String snLast = String.join(",", snList.subList(size-1, snList.size()));
                        sn = prefixStr+snLast;
                    }
                    else {
                        String snLast = snList.get(j);
                        sn = prefixStr+snLast;
                    }
                }
                else if (size != null && size > 1 && CollectionUtils.isNotEmpty(snList) && snList.size() < size) {
                    // Since j is always below size, j % size equals j; the clamp then reuses the
                    // last entry: size 3 with entries a,b gives a, b, b.
                    int index = j % size;
                    // 确保索引不超过snList的大小
                    if (index >= snList.size()) {
                        index = snList.size() - 1;
                    }
                    String snLast = snList.get(index); // 直接取出对应索引的元素
                    sn = prefixStr+snLast;
                }
            }

            // Submit record for part j with sequence number 1, channel id "0" and the formatted
            // send time.
            String submitString = getSubmitString(spId, taskId, content, msgId, 1, mdn, j, size+"", sn, source, "0",
                    price, "GB:0012", send_time);
            // The report record gets the raw millisecond send_time, while the submit record got
            // the formatted one.
            String reportString = getReportString(spId, taskId, msgId, mdn, j, size, sn, source,
                    "GB:0012", callmdn, "0", price, content, Long.parseLong(map.get("send_time")));

            long begin = System.currentTimeMillis();
            // For each part the submit record is sent before the report; sources containing
            // "inter" use the inter_submit and inter_report targets, all others sms_submit_yx and
            // sms_report_yx.
            if("rocket".equals(mq_type)){
                if(source != null && source.contains("inter")){
                    sendToMQHandler.send2(submitString, "inter_submit","deduct");
                    boolean ff=sendToMQHandler.send2(reportString, "inter_report", "deduct");
                    long end = System.currentTimeMillis()-begin;
                    logger.info("fail inter_report,"+spId+",tId:"+msgId + ",res:"+ ff+ "("+end+"ms)");
                }
                else{
                    sendToMQHandler.send2(submitString, "sms_submit_yx","deduct");
                    boolean ff=sendToMQHandler.send2(reportString, "sms_report_yx", "deduct");
                    long end = System.currentTimeMillis()-begin;
                    logger.info("fail sms_report_yx,"+spId+",tId:"+msgId + ",res:"+ ff+ "("+end+"ms)");
                }
            }
            else{
                if(source != null && source.contains("inter")){
                    long mq_size = JedisUtil.lpush("inter_submit", new String[]{submitString});
                    long end = System.currentTimeMillis()-begin;
                    logger.info("fail inter_submit,"+spId+",tId:"+msgId + ",len:"+ mq_size+ "("+end+"ms)");
                    mq_size = JedisUtil.lpush("inter_report", new String[]{reportString});
                    long end1 = System.currentTimeMillis()-begin;
                    logger.info("fail inter_report,"+spId+",tId:"+msgId + ",len:"+ mq_size+ "("+end1+"ms)");
                }
                else{
                    long mq_size = JedisUtil.lpush("sms_submit_yx", new String[]{submitString});
                    long end = System.currentTimeMillis()-begin;
                    logger.info("fail sms_submit_yx,"+spId+",tId:"+msgId + ",len:"+ mq_size+ "("+end+"ms)");
                    mq_size = JedisUtil.lpush("sms_report_yx", new String[]{reportString});
                    // Here end is subtracted, so this figure is the report push's own duration;
                    // the other branches log time counted from begin.
                    long end1 = System.currentTimeMillis()-begin-end;
                    logger.info("fail sms_report_yx,"+spId+",tId:"+msgId + ",len:"+ mq_size+ "("+end1+"ms)");
                }
            }
        }
    }
    /**
     * Tab-separated KEY=VALUE submit record. RESULT is 0 only for "DELIVRD", and CALLMDN is fixed.
     * SN, SOURCE and PRICE are added only when non-empty. CONTENT comes last, with line breaks
     * turned into form feeds and tabs removed so it cannot add fields. A null content leaves CONTENT empty.
     */
    public static String getSubmitString(String spId, String taskId, String content, String msgId, int seqNo, String mdn, int num,
                                         String size, String sn, String source, String channelId, String price, String stat_desc, String send_time) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=");
        buffer.append(taskId);
        buffer.append("\t");
        buffer.append("MESSAGEID=");
        buffer.append(msgId);
        buffer.append("\t");
        buffer.append("SEQUENCENO=");
        buffer.append(seqNo);
        buffer.append("\t");
        buffer.append("SIZES=");
        buffer.append(size);
        buffer.append("\t");
        buffer.append("MDN=");
        buffer.append(mdn);
        buffer.append("\t");
        buffer.append("NUM=");
        buffer.append(num);
        buffer.append("\t");
        // For any other status DESC carries the status itself, e.g. "GB:0012" gives RESULT=1 and
        // DESC=GB:0012.
        if (!"DELIVRD".equals(stat_desc)) {
            buffer.append("RESULT=1");
            buffer.append("\t");
            buffer.append("DESC="+stat_desc);
            buffer.append("\t");
        }
        else{
            buffer.append("RESULT=0");
            buffer.append("\t");
            buffer.append("DESC=发送成功");
            buffer.append("\t");
        }
        buffer.append("CALLMDN=" + "10699000");
        buffer.append("\t");
        buffer.append("SPID=");
        buffer.append(spId);
        buffer.append("\t");
        buffer.append("SEND_TIME=");
        buffer.append(send_time);
        buffer.append("\t");
        buffer.append("CHANNELID=" + channelId);
        if (sn != null && !"".equals(sn)) {
            buffer.append("\t");
            buffer.append("SN=");
            buffer.append(sn);
        }
        if (source != null && !"".equals(source)) {
            buffer.append("\t");
            buffer.append("SOURCE=");
            buffer.append(source);
        }
        if (price != null && !"".equals(price)) {
            buffer.append("\t");
            buffer.append("PRICE=");
            buffer.append(price);
        }
        buffer.append("\t");
        buffer.append("CONTENT=");
        if (content != null) {
            buffer.append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
        }

        return buffer.toString();
    }

    /**
     * Builds the tab-separated KEY=VALUE report record; unlike the submit record, CALLMDN is the
     * passed value, DESC is always the raw status, SENDTIME is the raw millisecond value and
     * ARRIVETIMEOUT is fixed at 1.
     */
    public static String getReportString(String spId, String taskid, String msgId, String mdn, int num,
                                         int size, String sn, String source, String stat_desc, String callMdn, String channelId, String price,
                                         String content, long send_time){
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
        if(!"DELIVRD".equals(stat_desc)){
            buff.append("RESULT=1");
        }
        else{
            buff.append("RESULT=0");
        }

        buff.append("\t");
        buff.append("DESC=");
        buff.append(stat_desc);

        buff.append("\t");
        // ARRIVE_TIME is the moment the record is built, not the send time.
        String newTime = REPORT_FORMAT.format(new Date());
        buff.append("ARRIVE_TIME=");
        buff.append(newTime);

        buff.append("\t");
        buff.append("TASKID=");
        buff.append(taskid);

        buff.append("\t");
        buff.append("SIZES=");
        buff.append(size);

        buff.append("\t");
        buff.append("ARRIVETIMEOUT=1");

        buff.append("\t");
        buff.append("SENDTIME=");
        buff.append(send_time);

        if(sn != null && !"".equals(sn)){
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }

        if(source != null && !"".equals(source)){
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }

        if(price != null && !"".equals(price)){
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }

        buff.append("\t");
        buff.append("CONTENT=");
        if(content!=null){
            // Line breaks become form feeds, a CRLF pair becoming two, and tabs become spaces so
            // CONTENT, kept last, cannot add fields; a null content is appended as the text
            // "null".
            content=content.replaceAll("\r\n","\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t"," ");
        }

        buff.append(content);
        return buff.toString();
    }
}
