/*
 * Polls the configured SPs every 30 seconds and, for each one, sends a report for every pending
 * deduct task in that SP's time window, then deletes the tasks whose report went out. run loads
 * the SP configuration, and processSpList derives the window and queries UnKnowReportCronDAO again
 * until a page is empty or repeats. processReport handles a page inline or, when the page is full,
 * splits it across a shared pool of thread_size workers. parserSuccMsg formats each task with
 * getReportString and pushes the line to RocketMQ or a Redis list depending on mq_type. Task ids
 * are collected and deleted in one batch after their sends.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.UnKnowReportCronDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.entry.DeductSmsTask;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnKnowReportProcessThread extends HookThread {

    private static Logger logger = LoggerFactory.getLogger(UnKnowReportProcessThread.class);

    /**
     * The task status passed to every query; only 0 leads to reports being sent.
     */
    private int status;
    private static String mq_type = SystemMessage.getString("mq_type");
    private static SendToMQHandler sendToMQHandler = null;
    /**
     * Sets both the pool size and how many slices a full page is cut into in processReport.
     */
    public static int thread_size = SystemMessage.getInteger("report_thread_size", 5);//线程处理的最大数量
    private static String NOTASK_MODEL = SystemMessage.getString("notask_model", "0");
    /**
     * One pool is shared by every instance of this class and is created when the class loads.
     */
    private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
    public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
    public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    /**
     * Used as a number of minutes when an SP has no delayTime.
     */
    public static int default_delay_second = SystemMessage.getInteger("delay_second", 5);//默认的延时时间
    private static FastDateFormat REPORT_FORMAT=FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static String isRadom = SystemMessage.getString("isRadom", "0");
    public UnKnowReportProcessThread(int status) {
        this.status = status;
    }

    static {
        // The handler is created only when mq_type is "rocket", the same condition parserSuccMsg
        // checks before using it.
        if ("rocket".equals(mq_type)) {
            sendToMQHandler = cn.com.talrolor.channel.parser.handler.SendToMQHandler
                    .getInstance();
        }
    }

    @Override
    public void run() {
        logger.info("UnKnowReportProcessThread  is start:" + status);
        // stop and down come from HookThread; down is set only after the loop has exited.
        while (!stop) {
            try {
                //去数据库获取配置
                List<Map<String, String>> noReportTask = UnKnowReportCronDAO.getNoReportSPConfig();
                processSpList(noReportTask);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
            try {
                // The thread sleeps 30 seconds after each pass, including a pass that threw.
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        logger.info("UnKnowReportProcessThread  is stop");
        down = true;
    }



    /**
     * 遍历所有SP
     *
     * @param spList
     */
    private void processSpList(List<Map<String, String>> spList) {
        if (spList != null && spList.size() > 0) {
            // begin is set once before the SP loop, so the duration logged for an SP includes the
            // time spent on earlier SPs.
            long begin = System.currentTimeMillis();
            for (int i = 0; i < spList.size(); i++) {
                Map<String, String> sp = spList.get(i);
                String spId = sp.get("sp_id");
                String delay_second = sp.get("delayTime");//延迟时间
                String reportStatus = sp.get("report_status");//状态，1：未知报告  0：成功 ，其他是失败
                int delay_second1 = default_delay_second;
                if (delay_second != null && !"".equals(delay_second)) {
                    // A non-numeric delayTime throws here, which ends the whole pass; the
                    // exception is logged in run.
                    delay_second1 = Integer.valueOf(delay_second);
                }
                Calendar c = Calendar.getInstance();//得到日历
                // Example: at 12:00 with delayTime "10", endTime is 11:50, and the start below is
                // 10:50, one hour earlier.
                c.add(Calendar.MINUTE, -delay_second1);//当前时间减去延迟的分钟数
                String endTime = FORMAT.format(c);
                Calendar c1 = Calendar.getInstance();//得到日历
                if (delay_second != null && !"".equals(delay_second)) {
                    c1.add(Calendar.MINUTE, 0 - Integer.valueOf(delay_second) - 60);//再提前一个小时
                } else {
                    // Without a delayTime, the window runs from 24 hours ago to now minus
                    // default_delay_second minutes (5 by default).
                    c1.add(Calendar.HOUR_OF_DAY, -24);//一天
                }
                String startTime = FORMAT.format(c1);
                //根据条件查询任务信息
                List<DeductSmsTask> list = UnKnowReportCronDAO.getListDeductSmsTask(status,spId,endTime,startTime);
                logger.info("spId:" + spId + ",delay_minute:" + delay_second1 + ",startTime:" + startTime + ",endTime:" + endTime);
                long duraitin = System.currentTimeMillis() - begin;
                if (list.size() > 0) {
                    logger.info(status + "," + spId + ",startTime:" + startTime + ",endTime:" + endTime + ",d:" + duraitin + ",size:" + list.size());
                }
                // The same window is queried again until no rows remain. Only rows that
                // processReport deletes stop coming back. A page that starts with the same task
                // as the last one (e.g. its send failed) ends the loop until the next pass.
                while (list != null && list.size() > 0) {
                    begin = System.currentTimeMillis();
                    // For any other status no report is sent, so the loop relies on the first-id
                    // check below to stop.
                    if(status==0){
                        processReport(list,reportStatus);
                    }
                    // The page's first id is kept so a re-query that starts with the same task
                    // ends the loop instead of repeating it.
                    String firstId = list.get(0).getId();
                    list = UnKnowReportCronDAO.getListDeductSmsTask(status,spId,endTime,startTime);
                    if (list != null && list.size() > 0 && firstId.equals(list.get(0).getId())) {
                        break;
                    }
                    duraitin = System.currentTimeMillis() - begin;
                    if (list.size() > 0)
                        logger.info(status + ",d:" + duraitin + ",size:" + list.size());
                }
            }
        }
    }

    private void processReport(List<DeductSmsTask> list , String reportStatus) {
        StringBuffer sb = new StringBuffer();
        try{
            // A page exactly LIMIT long is split across the pool; a smaller page is handled in
            // this thread.
            if (list.size() == UnKnowReportCronDAO.LIMIT) {
                // The latch counts one per slice, and await blocks until every SendMsgThread has
                // counted down, so the re-query runs only after all slices finish.
                CountDownLatch cdl = new CountDownLatch(thread_size);
                for (int i = 0; i < thread_size; i++) {
                    // Integer division makes the slices cover the whole page without gaps; for
                    // example, LIMIT 100 and 7 threads give 0-14, 14-28, …, 85-100.
                    List<DeductSmsTask> list1 = list.subList(i * UnKnowReportCronDAO.LIMIT
                            / thread_size, (i + 1) * UnKnowReportCronDAO.LIMIT / thread_size);
                    SendMsgThread st = new SendMsgThread(list1, cdl, reportStatus);
                    threadPool.execute(st);
                }
                cdl.await();
            } else {
                for (int i = 0; i < list.size(); i++) {
                    DeductSmsTask task = list.get(i);
                    parserSuccMsg(task, sb, reportStatus);
                }
                String ids = sb.toString();
                if (ids != null && !"".equals(ids)) {
                    String taskIds = ids;
                    // Ids arrive as "12,13,14,", and the trailing comma is cut before the batch
                    // delete.
                    if (ids.endsWith(",")) {
                        taskIds = ids.substring(0, ids.length() - 1);
                    }
                    //把保存的任务id，进行批量删除
                    UnKnowReportCronDAO.deleteListDeductTaskById(taskIds,3);
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupted await, is only logged; processSpList then
            // queries again.
            logger.warn("process line error: " + e.getMessage(), e);
        }
    }




	/**
	 * Does for one slice what the inline path of processReport does: it runs parserSuccMsg per
	 * task and batch-deletes the ids whose sends succeeded. Each worker has its own StringBuffer
	 * and uses the enclosing thread's parserSuccMsg.
	 */
	class SendMsgThread implements Runnable {
		private List<DeductSmsTask> list;
		private CountDownLatch cdl;
		private String reportStatus;
		public SendMsgThread(List<DeductSmsTask> list,
				CountDownLatch cdl,String reportStatus) {
			this.list = list;
			this.cdl = cdl;
			this.reportStatus = reportStatus;
		}
		public void run() {
			try {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					DeductSmsTask task = list.get(i);
					parserSuccMsg(task, sb, reportStatus);
				}
				String ids = sb.toString();
				if (ids != null && !"".equals(ids)) {
					String taskIds = ids;
					if (ids.endsWith(",")) {
						taskIds = ids.substring(0, ids.length() - 1);
					}
					//把保存的任务id，进行批量删除
					UnKnowReportCronDAO.deleteListDeductTaskById(taskIds,3);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e.getMessage(),e);
			} finally {
				// countDown sits in finally, so the waiting processReport is released even when
				// this slice throws.
				if(cdl!=null){
					cdl.countDown();
				}
			}
		}

	}


    /**
     * Builds and sends the report for one task. The id is added for deletion only after the send
     * returns without an exception. A failed MQ send leaves the id out, so the task stays.
     */
    private void parserSuccMsg(DeductSmsTask task, StringBuffer sb, String reportStatus) {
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
        Timestamp send=task.getSend_time();
        // The send time goes out as epoch milliseconds, while the arrival time uses
        // yyyyMMddHHmmss.
        String send_time=send.getTime()+"";
        String newTime=REPORT_FORMAT.format(new Date());
        String source = "api";
        // For a task id of at least 18 characters, a "2" as the 13th character gives source "web";
        // anything else keeps "api".
        if (taskId != null && taskId.length() >= 18) {
            String serverId = taskId.substring(12, 13);
            if ("2".equals(serverId)) {
                source = "web";
            }
        }
        String statDesc="DELIVRD";
        //1 直接发送未知报告 0发送成功报告，其它失败
        if("1".equals(reportStatus)){
            statDesc="unrep";
        }
        String arriveStr = getReportString(spId, taskId, msgId,
                mdn, num, size, sn, source,
                statDesc, callmdn, channelId,
                newTime,price,content,send_time,uid);
        long begin = System.currentTimeMillis();
        if("rocket".equals(mq_type)){
            boolean ff = sendToMQHandler.send2(
                    arriveStr, "sms_report", "report");
            long end = System.currentTimeMillis() - begin;
            logger.info("send_sms_report," + task.getSpId() + ",tId:" + msgId + ",res:" + ff + "(" + end + "ms)");
            if (!ff) {
                return;
            }
        }else{
            // This path has no result check, so returning from lpush counts as sent; an exception
            // here propagates before the id is appended.
            long mq_size = JedisUtil.lpush("sms_report",arriveStr);
            long end = System.currentTimeMillis() - begin;
            logger.info("send_sms_report," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end + "ms)");
        }

        sb.append(task.getId()).append(",");
    }

    /**
     * Builds one report line of tab-separated KEY=value pairs, for example SPID=…, MESSAGEID=…,
     * RESULT=0, DESC=DELIVRD for a delivered task; null arguments are appended as "null".
     */
    public static String getReportString(String spId, String taskid, String msgId,
                                         String mdn, String num, int size,
                                         String sn, String source, String stat_desc,
                                         String callMdn, String channelId,
                                         String reportTime,String price,String content,String send_time,String uid) {
        StringBuffer buff = new StringBuffer();
        buff.append("SPID=");
        buff.append(spId);
        buff.append("\t");
        buff.append("MESSAGEID=");
        buff.append(msgId);
        buff.append("\t");
        buff.append("CHANNELID="+channelId);
        buff.append("\t");
        buff.append("CALLMDN="+callMdn);
        buff.append("\t");
        buff.append("MDN=");
        buff.append(mdn);
        buff.append("\t");
        buff.append("NUM=");
        buff.append(num);
        buff.append("\t");
        // RESULT is 0 only for DELIVRD and 1 for any other description.
        if (!"DELIVRD".equals(stat_desc))
            buff.append("RESULT=1");
        else {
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
        if(content!=null)
            content=content.replaceAll("\r\n","\f\f").replaceAll("\n", "\f").replaceAll("\r","\f").replaceAll("\t", " ");
        buff.append(content);
        // This tab, plus the tab each optional field writes before itself, means the first
        // optional field present is preceded by two tabs.
        buff.append("\t");
        if(sn != null && !"".equals(sn)) {
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }
        if (source != null && !"".equals(source)) {
            buff.append("\t");
            buff.append("SOURCE=");
            buff.append(source);
        }
        if(price != null && !"".equals(price)) {
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }
        if(uid !=null && !"".equals(uid)) {
            buff.append("\t");
            buff.append("UID=");
            buff.append(uid);
        }
        // ARRIVETIMEOUT=1 is appended when notask_model is "0", which is also its default.
        if(Objects.equals(NOTASK_MODEL,"0")) {
            buff.append("\t");
            buff.append("ARRIVETIMEOUT=1");
        }
        return buff.toString();
    }
}
