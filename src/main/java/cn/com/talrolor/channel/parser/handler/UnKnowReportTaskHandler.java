/*
 * Polls a DAO for pending no-report tasks, hands each task to a fixed thread pool, waits on a
 * latch for the whole batch, then sleeps and polls again. Each worker marks its task status 2 and
 * pages through the task's records 1000 at a time. For each record it writes one tab-separated
 * report line through a shared interval file writer and then deletes the record. It then marks the
 * task status 3. The pool, date format, file writer and MMS channel handler are static, so every
 * handler instance shares them.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.UnKnowReportCronDAO;
import cn.com.talrolor.channel.dao.UnKnowReportTaskDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnKnowReportTaskHandler extends Thread {
	private Logger logger = LoggerFactory.getLogger(UnKnowReportTaskHandler.class);
	/**report系统任务处理线程处理间隔 **/
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval",30);
	/**report系统任务处理线程数 **/
	private static Integer thread_size = SystemMessage.getInteger("noReportTask_thread_size", 5);
	/**
	 * Pool size is read once at class load from noReportTask_thread_size (default 5); tasks beyond
	 * that many wait in the pool's queue.
	 */
	private static ExecutorService cachedThreadPool = Executors.newFixedThreadPool(thread_size);
 
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	/**
	 * Every worker writes through this one static writer, built from arrive_fail_path and the
	 * prefix "arrive_fail_".
	 */
	private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");
	
	private static MMSCMPPChannelIdHandler mmscmppChannelIdHandler = MMSCMPPChannelIdHandler.gechannelIdHandler();
	
	/**
	 * Used both as the page size for listNoReportFromDB and to turn the task's num field into a
	 * page count.
	 */
	private int pageSize = 1000;
	/**
	 * Volatile so a setRuning(false) from another thread is seen by the loop, which exits only at
	 * its next check, after the current batch and sleep.
	 */
	private volatile boolean runing = true;

	public boolean isRuning() {
		return runing;
	}
	
	public void setRuning(boolean runing) {
		this.runing = runing;
	}
	private UnKnowReportTaskDAO dao = new UnKnowReportTaskDAO();
	
	public void run() {
		while (runing) {
			logger.info("UnKnowReportTaskHandler start");
			try {
				List<Map<String, String>> noReportTask = dao.getNoReportTask();
				if (noReportTask != null && noReportTask.size() > 0) {
					logger.info("noReportTask size:" + noReportTask.size());
					// One count per task; each WorkThread counts down in its finally block, so a
					// task that throws still releases the latch.
					CountDownLatch cdl = new CountDownLatch(noReportTask.size());
					for (int i = 0; i < noReportTask.size(); i++) {
						Map<String, String> map = noReportTask.get(i);
						cachedThreadPool.execute(new WorkThread(cdl, map));
					}
					// Batches do not overlap unless this wait runs past 24 hours, in which case
					// the next poll can submit tasks while old ones still run.
					cdl.await(24, TimeUnit.HOURS);
					logger.info("UnKnowReportTaskHandler task finish");
				}
			} catch (Exception e) {
				logger.error("UnKnowReportTaskHandler_"+e.getMessage(), e);
			}
			try {
				// The interval is in seconds (default 30), converted to milliseconds here.
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} 
		}
	}
	
	/**
	 * Processes a single task row and counts down the batch latch it was given when done.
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
				logger.info("WorkThread:"+Thread.currentThread().getName()+", map:" + map);
				// Status 2 is set before the work and status 3 only after it; an exception in
				// between skips the final update and leaves the task at 2.
				dao.updateNoReportTask(map.get("id"), 2);
		
				if (map != null) {
					String allnumber = map.get("num");
					String res_result = map.get("res_result");
					// Example: res_result "1" gives DELIVRD whatever timeout says; res_result "0"
					// with timeout "1" gives TIMEOUT; any other mix stays UNKNOWN.
					String stat = "UNKNOWN";
					if ("1".equals(res_result)) {
						stat = "DELIVRD";
					}else{
						String timeout = map.get("timeout");
						if (timeout != null && "1".equals(timeout)) {
							stat = "TIMEOUT";
						}
					}
					if (allnumber != null) {
						Long total = Long.valueOf(allnumber);
						long totalPage = 1;
						// Ceiling division: num 2500 gives 2 remainder 500, so 3 pages (indices 0
						// to 2); num 2000 gives exactly 2; num 0 gives 0 pages and nothing is
						// read.
						if (total % pageSize == 0) {
							totalPage = total / pageSize;
						} else {
							totalPage = (total / pageSize) + 1;
						}
						logger.info("allnumber:" + allnumber + ",totalPage:" + totalPage);
						for (int i = 0; i < totalPage; i++) {
							List<Map<String, String>> listReportFromDB = dao.listNoReportFromDB(map, pageSize, i);
							if (listReportFromDB != null && listReportFromDB.size() > 0) {
								logger.info("listReportFromDB:" + listReportFromDB.size());
								for (int j = 0; j < listReportFromDB.size(); j++) {
									Map<String, String> record = listReportFromDB.get(j);
									//写报告文件
									wirterApiFailFile(record, stat);
									//删除record
				            		String id1 = record.get("ID");
				            		// The record is deleted only after its report line has been
				            		// handed to the writer.
				            		UnKnowReportCronDAO.deleteNoreportSms(id1);
								}
							}
						}
					}
				}
				dao.updateNoReportTask(map.get("id"), 3);// 处理完成
				logger.info("WorkThread:" + Thread.currentThread().getName()+",finished map:" + map);
			} catch (Exception e) {
				logger.error(map + e.getMessage(), e);
			} finally {
				if (cdl != null) {
					cdl.countDown();
				}
			}
		}
		
		/**
		 * Reads the record's upper-case column keys and writes one report line. The channel id is
		 * reported as "0" unless the status is DELIVRD.
		 */
		private void wirterApiFailFile(Map<String, String> record, String stat) throws Exception {
			String taskId = record.get("TASKID");
			
			String spId = record.get("SPID");
			String msgId = record.get("MSGID");
			String mdn = record.get("MDN");
			String num = record.get("NUM");
			String size = record.get("SIZES");
			String sn = record.get("SN");
			String oldChannelId = record.get("CHANNELID");
			String channelId = "0";
			if ("DELIVRD".equals(stat)) {
				channelId = record.get("CHANNELID");
			}
			String sign = record.get("SIGN");
			String content = record.get("CONTENT");
			// Empty or missing content falls back to the signature, or to "" when that is missing
			// too, so getReportString receives non-null content.
			if (content == null || "".equals(content)) {
				content = sign == null ? "" : sign;
			}
			String callmdn = record.get("CALLMDN");
			
			// Price stays empty, which drops PRICE from the line, when the SP has is_api_billing
			// "1" or no sa_id; otherwise it takes yd_price.
			String price = "";
			String source = "api";
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(spId);
			String is_api_billing = spInfo.get("is_api_billing");
			if (!"1".equals(is_api_billing)) {
				String sa_id = spInfo.get("sa_id");
				if (sa_id != null && !"".equals(sa_id)) {
					String yd_price = spInfo.get("yd_price");
					price = yd_price;
				}
			}
			//channelId >= 5000 或彩信通道为彩信来源
			if (taskId.length() >= 18) {
				// Task ids of 18 or more characters pick web versus api by the character at index
				// 12. The source becomes mmsweb or mmsapi when the old channel id is 5000 or more
				// or is listed by the MMS CMPP handler. Example: '2' at index 12 with CHANNELID
				// 6001 gives mmsweb. Shorter ids keep "api".
				String serverId = taskId.substring(12, 13);
				if ("2".equals(serverId)) {
					// web
					if ((oldChannelId != null && Integer.valueOf(oldChannelId) >= 5000)
							|| mmscmppChannelIdHandler.getChannels().containsKey(oldChannelId)) {
						source = "mmsweb";
					} else {
						source = "web";
					}

				} else {
					// api
					if ((oldChannelId != null && Integer.valueOf(oldChannelId) >= 5000)
							|| mmscmppChannelIdHandler.getChannels().containsKey(oldChannelId)) {
						source = "mmsapi";
					}
				}
			}
			String send_time = record.get("SEND_TIME");
			Date date = new Date();
			if (send_time != null && !"".equals(send_time)) {
				try {
					// Both patterns are tried in turn; a missing or unparsable send time falls
					// back to the current time.
					String[] parsePatterns = new String[] { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
					date = DateUtils.parseDate(send_time, parsePatterns);
				} catch (ParseException e) {
					logger.info(send_time + "_" + e.getMessage(), e);
					date = new Date();
				}
			}
			// SENDTIME is written as epoch milliseconds.
			String sendtime = date.getTime() + "";
			// uid and protocolType are passed empty, so UID and PROTOCOLTYPE never appear in these
			// lines.
			String arriveStr = getReportString(spId, taskId, msgId, mdn, callmdn, num, size, sn, source, content, channelId,
					stat, sendtime, "", price, "");
			arrive_writer.writeRecord(arriveStr);
		}
	}

	
	/**
	 * Builds one tab-separated KEY=value line. SPID through SENDTIME are written on every call,
	 * and RESULT is 0 for DELIVRD and 1 otherwise. PROTOCOLTYPE, SN, SOURCE, UID and PRICE appear
	 * only when non-empty, and CONTENT is last.
	 */
	public static String getReportString(String spId, String taskid, String msgId, String mdn, String callmdn, String num,
			String size, String sn, String source, String content, String channelId, String stat, String sendtime,
			String uid, String price, String protocolType) {
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=");
		buff.append(spId);
		buff.append("\t");
		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");
		buff.append("CHANNELID=" + channelId);
		buff.append("\t");
		buff.append("CALLMDN=" + callmdn);
		buff.append("\t");
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=");
		buff.append(num);
		buff.append("\t");
		if ("DELIVRD".equals(stat)) {
			buff.append("RESULT=0");
		} else {
			buff.append("RESULT=1");
		}
		buff.append("\t");
		buff.append("DESC=");
		buff.append(stat);
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		Date date = new Date();
		// ARRIVE_TIME is the moment the line is built, as yyyyMMddHHmmss, not a time taken from
		// the record.
		String reportTime = REPORT_FORMAT.format(date);
		buff.append(reportTime);
		buff.append("\t");
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		buff.append("SENDTIME=");
		buff.append(sendtime);
		if (!StringUtil.isNullOrEmpty(protocolType)) {
			buff.append("\t");
			buff.append("PROTOCOLTYPE=");
			buff.append(protocolType);
		}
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
		if (uid != null && !"".equals(uid)) {
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		if (price != null && !"".equals(price)) {
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		buff.append("\t");
		buff.append("CONTENT=");
		// CRLF, LF and CR become form feeds and tabs are removed, so content cannot split the
		// one-line, tab-delimited record.
		buff.append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		return buff.toString();
	}

}
