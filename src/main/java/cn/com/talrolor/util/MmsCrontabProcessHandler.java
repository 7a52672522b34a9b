/*
 * Takes batches of AuditApiTask rows and either pushes each one as a JSON message through
 * JedisUtil.lpush (the success path) or writes failed submit and status-report records to files
 * (the fail path). It then deletes the handled rows through AuditApiTaskDAO. Both paths check a
 * per-task counter key and treat a count above 1 as a task already handled. Handled tasks collect
 * as "taskId_otype," entries in a StringBuffer, and deleteTask groups them by otype into one
 * delete call per type. A batch of exactly AuditApiTaskDAO.LIMIT tasks is split across thread_size
 * SendMsgThread workers on the injected pool while the caller waits on a CountDownLatch; smaller
 * batches run on the calling thread.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.channel.dao.AuditApiTaskDAO;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.entry.AuditApiTask;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MmsCrontabProcessHandler {
    /**
     * Name of the single list that every success-path JSON message is pushed to, read from config
     * key apimmspc_queuename with "apimmspc" as fallback.
     */
    private final String queuename = SystemMessage.getString("apimmspc_queuename", "apimmspc");
    private final Logger logger = LoggerFactory.getLogger(MmsCrontabProcessHandler.class);
    /**
     * Number of slices a full batch is cut into and also the latch count, so each slice must count
     * down exactly once for processSuccessList to return.
     */
    private final int thread_size;
    private final ExecutorService threadPool;
    /**
     * Separates message text from its variables in task content. It is passed to String.split as a
     * regex, but none of its characters are special, so it splits literally.
     */
    private static final String varsSplitSymbol = "%;%";
    /**
     * Expiry argument passed with every dedupe counter increment in both processFail and
     * parserSuccMsg.
     */
    private final int CACHE_ONE_HOUR = 3600;

    /**
     * Static, so every instance and every worker thread writes failure submit records through the
     * same writer.
     */
    private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
    private static FileIntervalWriter submit_writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");

    /**
     * Shared static writer for failure status-report records; wirterFail writes to it after the
     * submit writer.
     */
    private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
    private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");

    /**
     * FastDateFormat is thread-safe, so these static formatters can be shared by the pool threads.
     * sdf supplies the day part of the stat counter keys.
     */
    public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Compact timestamp used for ARRIVE_TIME in status reports, while FORMAT below is used for
     * SEND_TIME in submit records.
     */
    private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    public MmsCrontabProcessHandler(int thread_size, ExecutorService threadPool ) {
        this.thread_size = thread_size;
        this.threadPool = threadPool;
    }
    /**
     * 处理失败的取值
     */
    public void processFail(List<AuditApiTask> list) {
        // Handles each task in turn. The "cron_" counter key is separate from the success path's
        // "mmsaudit_" key, so the two paths never see each other's counts. A repeat skips report
        // writing but is still queued for deletion.
        StringBuffer sb = new StringBuffer();
        for (AuditApiTask task : list) {
            String key = "cron_" + task.getTaskId() + "_" + task.getOtype();
            Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_ONE_HOUR);
            // Any count above 1 means this task and otype was already counted, so no second set of
            // failure records is written.
            if (flag > 1) {
                logger.info(task.getTaskId() + ":repeat");
                sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
                continue;
            }
            
            try {
				Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(task.getSpId());
				String is_api_billing = spInfo.get("is_api_billing");
				String price = "";

				if (!"1".equals(is_api_billing)) {
					if (spInfo.get("sa_id") != null && !"".equals(spInfo.get("sa_id"))) {

						String yd_price = spInfo.get("yd_price");
						price = yd_price;
					}
				}	
				
				// Writes one submit and one report record per number and per part. Any exception
				// is only printed, and the task still falls through to the append below.
				this.wirterApiFailFile(task, "mmsapi");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
            
            // Reached both after a successful write and after a caught exception, so every
            // non-repeat task in the list ends up in ids.
            sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");

        }
        String ids = sb.toString();
        // One delete pass covers the whole list once the loop has finished.
        deleteTask(ids);
    }


    /**
     * Routes a batch by size. Only a list of exactly AuditApiTaskDAO.LIMIT entries is run in
     * parallel, and each worker deletes its own slice; any other size is processed and deleted
     * here in one pass.
     */
    public void processSuccessList(List<AuditApiTask> list) {
        final StringBuffer sb = new StringBuffer();
        try {
            if (list.size() == AuditApiTaskDAO.LIMIT) {
                CountDownLatch cdl = new CountDownLatch(this.thread_size);
                for (int i = 0; i < this.thread_size; i++) {
                    // Integer division makes the slices cover the list with no gaps. With a LIMIT
                    // of 100 and a thread_size of 3, the bounds are [0,33), [33,66) and [66,100),
                    // so the last slice takes the remainder.
                    List<AuditApiTask> list1 = list.subList(i * AuditApiTaskDAO.LIMIT / this.thread_size,
                            (i + 1) * AuditApiTaskDAO.LIMIT / this.thread_size);
                    SendMsgThread st = new SendMsgThread(list1, cdl);
                    threadPool.execute(st);
                }
                // Blocks until every worker has counted down. The countDown sits in a finally
                // block, so a failing slice cannot leave this waiting forever.
                cdl.await();
            } else {
                for (int i = 0; i < list.size(); i++) {
                    AuditApiTask task = list.get(i);
                    parserSuccMsg(task, sb);
                }
                String ids = sb.toString();
                deleteTask(ids);
            }
        } catch (Exception e) {
            // Also catches an InterruptedException from await; tasks that were not deleted stay in
            // the table.
            logger.warn("process line error: " + e.getMessage(), e);
        }
    }

    /**
     * Builds the JSON for one task and pushes it. The task is appended to sb only when it was
     * pushed or is a repeat, so a task that throws stays in the table, and its repeat key is
     * removed, for a later run.
     */
    private void parserSuccMsg(AuditApiTask task, StringBuffer sb) {
        // Counter key for the success path, kept distinct from processFail's "cron_" key.
        String key = "mmsaudit_" + task.getTaskId() + "_" + task.getOtype();
        try {
            JSONObject sendObject = new JSONObject();
            String otype = task.getOtype();
            String vars = "";
            String content = task.getContent();
            // "hi%;%a,b" gives content "hi" and vars "a,b". For "hi%;%", split drops the trailing
            // empty piece, the array has length 1, and vars stays "".
            if (content.contains(varsSplitSymbol)) {
                String[] contentArr = content.split(varsSplitSymbol);
                content = contentArr[0];
                if (contentArr.length > 1) {
                    vars = contentArr[1];
                }
            }
            sendObject.put("content", content);
            sendObject.put("taskId", task.getTaskId());
            sendObject.put("spId", task.getSpId());
            // Only the carrier block that matches otype gets a total, numbers and vars. For otype
            // "0" or "4", all three blocks are sent as 0 and "".
            if ("1".equals(otype)) {
                // A non-numeric count throws NumberFormatException, which lands in the catch, so
                // the task is logged and left undeleted.
                sendObject.put("unicom_total", Integer.valueOf(task.getUnicomnumber()));
                sendObject.put("unicomMdns", task.getUnicommdns());
                sendObject.put("unicom_vars", vars);
            } else {
                sendObject.put("unicom_total", 0);
                sendObject.put("unicomMdns", "");
                sendObject.put("unicom_vars", "");
            }
            if ("2".equals(otype)) {
                sendObject.put("mobile_total", Integer.valueOf(task.getMobilenumber()));
                sendObject.put("mobileMdns", task.getMobilemdns());
                sendObject.put("mobile_vars", vars);
            } else {
                sendObject.put("mobile_total", 0);
                sendObject.put("mobileMdns", "");
                sendObject.put("mobile_vars", "");
            }
            if ("3".equals(otype)) {
                sendObject.put("telcom_total", Integer.valueOf(task.getTelecomnumber()));
                sendObject.put("telcomMdns", task.getTelcommdns());
                sendObject.put("telcom_vars", vars);
            } else {
                sendObject.put("telcom_total", 0);
                sendObject.put("telcomMdns", "");
                sendObject.put("telcom_vars", "");
            }
            sendObject.put("subport", task.getSubPort() == null ? "" : task.getSubPort());//添加扩展号
            sendObject.put("uId", task.getCreateid());//添加拓展字段
            sendObject.put("sn", task.getSn() == null ? "" : task.getSn());//添加拓展号
            long begin = System.currentTimeMillis();
            String array_string = sendObject.toString();
            // The counter is incremented only after the JSON has been built, so an exception while
            // building never reaches this increment.
            Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_ONE_HOUR);
            if (flag > 1) {
                logger.info(array_string + ":repeat");
                sb.append(task.getTaskId()).append("_").append(otype).append(",");
                return;
            }

            // The returned value is logged as len, the queue length after the push.
            long mq_size = JedisUtil.lpush(queuename, array_string);
            long end = System.currentTimeMillis() - begin;
            logger.info("mms cron => " + queuename + "," + task.getSpId() + ",tId:" + task.getTaskId() + ",len:" + mq_size + "(" + end + "ms)");
            // Appended only after a successful push; this is what marks the task for deletion.
            sb.append(task.getTaskId()).append("_").append(otype).append(",");
        } catch (Exception e) {
            logger.error(task.getSpId() + "_" + task.getTaskId() + "_" + e.getMessage(), e);
            // Removing the counter lets a later run retry this task instead of seeing it as a
            // repeat.
            JedisUtil.del(key);
        }

    }


    /**
     * Worker for one slice of a full batch. It reuses the outer parserSuccMsg and deleteTask with
     * its own StringBuffer, so workers share no id buffer.
     */
    class SendMsgThread implements Runnable {

        private List<AuditApiTask> list;

        private CountDownLatch cdl;

        /**
         * 构造方法
         *
         * @param list 一组任务
         */
        public SendMsgThread(List<AuditApiTask> list, CountDownLatch cdl) {
            this.list = list;
            this.cdl = cdl;
        }

        @Override
        public void run() {
            try {
                StringBuffer sb = new StringBuffer();
                for (AuditApiTask task : list) {
                    parserSuccMsg(task, sb);
                }
                String ids = sb.toString();
                deleteTask(ids);
            } catch (Exception e) {
                logger.warn("process line error: " + e.getMessage(), e);
            } finally {
                // Counting down in finally ensures the waiting caller is released even when
                // parsing or deleting throws.
                if (cdl != null) {
                    cdl.countDown();
                }
            }
        }
    }


    /**
     * Expects "id_otype," entries. For "7_1,8_2,9_1,", ids 7 and 9 go to one delete with "1" and
     * id 8 to one delete with "2". Each otype bucket is trimmed of its trailing comma and skipped
     * when empty.
     */
    private void deleteTask(String ids) {
        if (ids == null || "".equals(ids)) {
            return;
        }
        String taskIds = ids;
        // Drops the trailing comma left by the builders so split does not see an empty last entry.
        if (ids.endsWith(",")) {
            taskIds = ids.substring(0, ids.length() - 1);
        }
        String[] ss = taskIds.split(",");
        if (ss != null) {
            StringBuffer ltsb = new StringBuffer();
            StringBuffer ydsb = new StringBuffer();
            StringBuffer dxsb = new StringBuffer();
            StringBuffer gjsb = new StringBuffer();//国际
            StringBuffer def = new StringBuffer();
            for (int i = 0; i < ss.length; i++) {
                // Each entry is split at "_" into id and otype. An entry with no "_" throws
                // ArrayIndexOutOfBoundsException at ssss[1], which propagates to the caller.
                String[] ssss = ss[i].split("_");
                String otype = ssss[1];
                String id = ssss[0];
                // Otypes other than 0 to 4 match no branch, so those tasks are never deleted here.
                if ("1".equals(otype)) {
                    ltsb.append(id).append(",");
                } else if ("2".equals(otype)) {
                    ydsb.append(id).append(",");
                } else if ("3".equals(otype)) {
                    dxsb.append(id).append(",");
                } else if ("0".equals(otype)) {
                    def.append(id).append(",");
                }else if ("4".equals(otype)) {
                    gjsb.append(id).append(",");
                }

            }
            String ltids = ltsb.toString();
            if (ltids.endsWith(",")) {
                ltids = ltids.substring(0, ltids.length() - 1);
            }
            if (ltids != null && !"".equals(ltids)) {
                AuditApiTaskDAO.deleteListCronTaskById(ltids, "1");
            }
            String ydids = ydsb.toString();
            if (ydids.endsWith(",")) {
                ydids = ydids.substring(0, ydids.length() - 1);
            }
            if (ydids != null && !"".equals(ydids)) {
                AuditApiTaskDAO.deleteListCronTaskById(ydids, "2");
            }
            String dxids = dxsb.toString();
            if (dxids.endsWith(",")) {
                dxids = dxids.substring(0, dxids.length() - 1);
            }
            if (dxids != null && !"".equals(dxids)) {
                AuditApiTaskDAO.deleteListCronTaskById(dxids, "3");
            }
            String defs = def.toString();
            if (defs != null && defs.endsWith(",")) {
                defs = defs.substring(0, defs.length() - 1);
            }
            if (defs != null && !"".equals(defs)) {
                AuditApiTaskDAO.deleteListCronTaskById(defs, "0");
            }
            String gjids = gjsb.toString();
            if (gjids != null && gjids.endsWith(",")) {
            	gjids = gjids.substring(0, gjids.length() - 1);
            }
            if (gjids != null && !"".equals(gjids)) {
                AuditApiTaskDAO.deleteListCronTaskById(gjids, "4");
            }
        }
    }

    /**
     * 将非0状态的短信写入文件，生成点对点发送报告
     *
     * @param taskInfo
     * @param source
     */
    private void wirterApiFailFile(AuditApiTask taskInfo, String source) throws Exception {
        // Produces failure records for every number in the unicom, mobile, telcom and inter lists,
        // with one record pair for each part of the content.
        String unicomMdns = taskInfo.getUnicommdns();
        String mobileMdns = taskInfo.getMobilemdns();
        String telcomMdns = taskInfo.getTelcommdns();
        String interMdns = taskInfo.getIntermdns();
        String sn = taskInfo.getSn();
        String taskId = taskInfo.getTaskId();
        String content = taskInfo.getContent();
        String spId = taskInfo.getSpId();
        String userId = taskInfo.getCreateid();
        int length = 0;

        // Part count by arithmetic: 70 chars gives 1, 71 gives (70)/67+1 = 2, 134 gives 2, and 135
        // gives 3.
        if (content.length() <= 70) {
            length = 1;
        } else {
            length = (content.length() - 1) / 67 + 1;
        }

        // Running sequence number shared across all four lists, so SEQUENCENO keeps increasing
        // within one task.
        int m = 0;
        if (unicomMdns != null && !"".equals(unicomMdns)) {
            String[] unicomMdn = unicomMdns.split(",");
            if (unicomMdn != null && unicomMdn.length > 0) {
                for (int i = 0; i < unicomMdn.length; i++) {
                    String mdn = unicomMdn[i];
                    for (int j = 0; j < length; j++) {
                        // Message id is taskId, number and zero-based part index. A number
                        // repeated in the list yields the same ids again.
                        String msgId = taskId + "_" + mdn + "_" + j;
                        wirterFail(spId, taskId, content, msgId, m, mdn, j, length, source, sn, userId);
                        m++;
                    }
                }
            }
        }
        if (mobileMdns != null && !"".equals(mobileMdns)) {
            String[] mobileMdn = mobileMdns.split(",");
            if (mobileMdn != null && mobileMdn.length > 0) {
                for (int i = 0; i < mobileMdn.length; i++) {
                    String mdn = mobileMdn[i];
                    for (int j = 0; j < length; j++) {
                        String msgId = taskId + "_" + mdn + "_" + j;
                        wirterFail(spId, taskId, content, msgId, m, mdn, j, length, source, sn, userId);
                        m++;
                    }
                }
            }
        }
        if (telcomMdns != null && !"".equals(telcomMdns)) {
            String[] telcomMdn = telcomMdns.split(",");
            if (telcomMdn != null && telcomMdn.length > 0) {
                for (int i = 0; i < telcomMdn.length; i++) {
                    String mdn = telcomMdn[i];
                    for (int j = 0; j < length; j++) {
                        String msgId = taskId + "_" + mdn + "_" + j;
                        wirterFail(spId, taskId, content, msgId, m, mdn, j, length, source, sn, userId);
                        m++;
                    }
                }
            }
        }
        if (interMdns != null && !"".equals(interMdns)) {
            String[] interMdn = interMdns.split(",");
            // Recomputes the part count for the inter list only. When the default-charset byte
            // length equals the char length, the 140/134 thresholds are used: 141 such chars gives
            // 140/134+1 = 2. Otherwise the 70/67 rule applies. Because this reassigns length, it
            // must stay after the three loops above.
            if (content.getBytes().length == content.length()) {
                if (content.length() <= 140) {
                    length = 1;
                } else {
                    length = (content.length() - 1) / 134 + 1;
                }
            } else {
                if (content.length() <= 70) {
                    length = 1;
                } else {
                    length = (content.length() - 1) / 67 + 1;
                }
            }
            if (interMdn != null && interMdn.length > 0) {
                for (int i = 0; i < interMdn.length; i++) {
                    String mdn = interMdn[i];
                    for (int j = 0; j < length; j++) {
                        String msgId = taskId + "_" + mdn + "_" + j;
                        wirterFail(spId, taskId, content, msgId, m, mdn, j, length, source, sn, userId);
                        m++;
                    }
                }
            }
        }
    }

    /**
     * 写入失败的提交报告和状态报告，并更新统计
     *
     * @throws Exception
     */
    private void wirterFail(String spId, String taskId, String content, String msgId, int seqNo,
                            String mdn, int num, int size, String source, String sn, String userId) throws Exception {
        //统计提交了多少条
        String key = "stat_" + sdf.format(new Date()) + "_submitresp_count_0";
        // Each record bumps four per-day counters (submit count and fail, report count and fail)
        // in the shared store; the date is re-read for every key.
        JedisUtil.incr(key);
        //统计提交的时候发生了多少条错误
        key = "stat_" + sdf.format(new Date()) + "_submitresp_fail_0";
        JedisUtil.incr(key);

        // Arguments must follow getSubmitString's order, where sn comes before source and the user
        // id is last.
        String submitStr = getSubmitString(spId, taskId, content, msgId, seqNo, mdn, num, size, sn, source, userId);

        // The submit record is written before the report record for the same message.
        submit_writer.writeRecord(submitStr);
        //统计了多少条状态报告
        key = "stat_" + sdf.format(new Date()) + "_report_count_0";
        JedisUtil.incr(key);
        //统计状态报告的时候失败了多少条
        key = "stat_" + sdf.format(new Date()) + "_report_fail_0";
        JedisUtil.incr(key);
        String arriveStr = getReportString(spId, taskId, msgId, mdn, num, size, sn, source, content);

        arrive_writer.writeRecord(arriveStr);
    }


    /**
     * 构建提交报告的字符串
     *
     * @param spId
     * @param uid
     * @return
     */
    public String getSubmitString(String spId, String taskId, String content, String msgId, int seqNo, String mdn, int num, int size, String sn, String source, String uid) {
        // Builds one tab-separated KEY=VALUE line. RESULT, DESC, CALLMDN and CHANNELID are fixed
        // literals, and only MESSAGEID, SEQUENCENO, MDN, NUM and SEND_TIME change from record to
        // record.
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=").append(taskId);
        buffer.append("\t");
        buffer.append("MESSAGEID=").append(msgId);
        buffer.append("\t");
        buffer.append("SEQUENCENO=").append(seqNo);
        buffer.append("\t");
        buffer.append("SIZES=").append(size);
        buffer.append("\t");
        buffer.append("MDN=").append(mdn);
        buffer.append("\t");
        buffer.append("NUM=").append(num);
        buffer.append("\t");
        buffer.append("RESULT=1");
        buffer.append("\t");
        buffer.append("DESC=GB:0012");
        buffer.append("\t");
        buffer.append("CALLMDN=10699000");
        buffer.append("\t");
        buffer.append("CONTENT=");
        // "\r\n" is replaced first so a CRLF pair becomes a single form feed, not two. Tabs are
        // dropped so the content cannot break the line's field layout.
        String newContent = content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", "");
        // Strips the variables part of the content, the same cut parserSuccMsg makes.
        if (newContent.contains(varsSplitSymbol)) {
            newContent = newContent.split(varsSplitSymbol)[0];
        }
        buffer.append(newContent);
        buffer.append("\t");
        buffer.append("SPID=").append(spId);
        buffer.append("\t");
        buffer.append("SEND_TIME=").append(FORMAT.format(new Date()));
        buffer.append("\t");
        buffer.append("CHANNELID=0");
        // Optional trailing fields appear only when non-null and non-empty.
        if (sn != null && !"".equals(sn)) {
            buffer.append("\t");
            buffer.append("SN=").append(sn);
        }
        if (source != null && !"".equals(source)) {
            buffer.append("\t");
            buffer.append("SOURCE=").append(source);
        }
        if (uid != null && !"".equals(uid)) {
            buffer.append("\t");
            buffer.append("UID=").append(uid);
        }
        return buffer.toString();
    }

    /**
     * 构建状态报告
     *
     * @param spId
     * @param msgId
     * @param mdn
     * @param num
     * @param size
     * @param sn
     * @param source
     * @param content
     * @return
     */
    public static String getReportString(String spId, String taskid, String msgId, String mdn, int num, int size, String sn, String source, String content) {
        // Static counterpart of getSubmitString for the status report. It uses the same fixed
        // RESULT, DESC and CALLMDN and the same content cleanup.
        StringBuffer buff = new StringBuffer();
        buff.append("SPID=").append(spId);
        buff.append("\t");
        buff.append("MESSAGEID=").append(msgId);
        buff.append("\t");
        buff.append("CHANNELID=0");
        buff.append("\t");
        buff.append("CALLMDN=10699000");
        buff.append("\t");
        buff.append("MDN=").append(mdn);
        buff.append("\t");
        buff.append("NUM=").append(num);
        buff.append("\t");
        buff.append("RESULT=1");
        buff.append("\t");
        buff.append("DESC=").append("GB:0012");
        buff.append("\t");
        buff.append("ARRIVE_TIME=");
        // ARRIVE_TIME uses yyyyMMddHHmmss, while SENDTIME below is raw epoch milliseconds.
        String reportTime = REPORT_FORMAT.format(new Date());
        buff.append(reportTime);
        buff.append("\t");
        buff.append("TASKID=").append(taskid);
        buff.append("\t");
        buff.append("SIZES=").append(size);
        buff.append("\t");
        buff.append("SENDTIME=").append(System.currentTimeMillis());
        buff.append("\t");
        buff.append("CONTENT=");
        String newContent = content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", "");
        if (newContent.contains(varsSplitSymbol)) {
            newContent = newContent.split(varsSplitSymbol)[0];
        }
        buff.append(newContent);
        buff.append("\t");
        if (sn != null && !"".equals(sn)) {
            buff.append("\t");
            buff.append("SN=").append(sn);
        }
        if (source != null && !"".equals(source)) {
            buff.append("\t");
            buff.append("SOURCE=").append(source);
        }
        return buff.toString();
    }
}
