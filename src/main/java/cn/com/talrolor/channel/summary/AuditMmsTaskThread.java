/*
 * Polls MMS audit tasks from AuditMmsTaskDAO and, depending on the status the thread was built
 * with, does one of three things: forwards each approved task to a Redis queue, merges approved
 * tasks into one message per carrier, or turns rejected tasks into failure records. Each pass
 * fetches a list, handles it, deletes the rows it handled, and fetches again until a fetch comes
 * back empty, then sleeps five seconds. A list exactly LIMIT long is split across a static fixed
 * pool shared by every instance and awaited with a latch; shorter lists run on the polling thread.
 * Redis counters with a one-hour expiry stop a task from being pushed twice, yet repeated tasks
 * are still deleted. Side records go out as tab-separated KEY=value lines through
 * pushInsertRecord, and rejections also write submit and report lines to files.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.AuditMmsTaskDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.Tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditMmsTaskThread extends HookThread {
	private final static Logger logger = LoggerFactory
			.getLogger(AuditMmsTaskThread.class);
	/**
	 * Selects the mode and is also the value passed to the DAO fetch methods: -1 runs
	 * processBatchDeduct, 2 forwards approved tasks one by one, and 3 handles rejections.
	 */
	private int status;
	/**
	 * Redis list that receives the JSON payloads from both parserSuccMsg overloads; it is read
	 * once at class load, with a default when the setting is absent.
	 */
	public static String queuename = SystemMessage.getString(
			"apimmspc_queuename", "apimmspc");
	/**
	 * Values for the AUDIT_DESC column: the first is used by the per-task approval in
	 * parserSuccMsg, the second by the merged approval in createParserBatch, the third by
	 * processFail.
	 */
	public static String AUDITSEARCH_SUCCESS = "彩信批量搜索通过";
	public static String AUDITSEARCHBATCH_SUCCESS = "彩信汇聚通过";
	public static String AUDITSEARCH_FAIL = "彩信批量搜索驳回";
	/**
	 * Expiry in seconds handed to incrwithExpiredtime for every dedup key.
	 */
	private static int CACHE_ONE_HOUR = 3600;
	private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
	/**
	 * wirterFail writes one line to each of these writers for every rejected recipient segment,
	 * using text built by getSubmitString and getReportString respectively.
	 */
	private static FileIntervalWriter submit_writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");
	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");
	/**
	 * sdf supplies the day part of the stat counter keys, REPORT_FORMAT the compact timestamps in
	 * send-task maps and report lines, and FORMAT the SEND_TIME of submit lines.
	 */
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	/**
	 * Sizes the pool and also sets how many slices a full list is cut into, so each slice can get
	 * its own pool thread while one list is in flight.
	 */
	public static int thread_size = SystemMessage.getInteger("report_thread_size", 50);
	/**
	 * Static, so every instance of this class submits its slices to this same pool.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	public static int audit_deduct_thread_size = SystemMessage.getInteger("audit_deduct_thread_size", 8);
	
	/**
	 * The handler is created only when mq_type is rocket, and pushInsertRecord calls it only under
	 * that same test, so other mq_type values never reach the null reference.
	 */
	private static String mq_type = SystemMessage.getString("mq_type");
	private static SendToMQHandler sendToMQHandler = null;

	static {
		if ("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	public AuditMmsTaskThread(int status) {
		this.status = status;
	}

	/**
	 * Loops until stop is set and then sets down. An exception in one pass is logged, and the loop
	 * carries on after the sleep.
	 */
	public void run() {
		while (!stop) {
			try {
				if (status == -1) {
					processBatchDeduct();
				} else {
					process();
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			try {
				// Pause between passes so an empty table is not polled without a break.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		logger.info("AuditMmsTaskThread  is stop");
		down = true;
	}

	/**
	 * Drains the table for this status: each fetched list is handled and the next fetch made until
	 * one returns empty. The loop therefore ends only if the handlers delete the rows they
	 * processed, and they delete repeats too.
	 */
	private void process() {
		List<AuditApiTask> list = null;
		try {
			long begin = System.currentTimeMillis();
			AuditMmsTaskDAO auditApiTaskDAO = new AuditMmsTaskDAO();
			list = auditApiTaskDAO.getListAuditTask(status);
			long duration = System.currentTimeMillis() - begin;
			if (list.size() > 0) {
				logger.info(this.status + ",getListAuditTask:" + duration
						+ ",size:" + list.size());
			}
			while (list != null && list.size() > 0) {
				begin = System.currentTimeMillis();
				// Only statuses 2 and 3 have a handler on this path.
				if (status == 2) {
					processSuccList(list, auditApiTaskDAO);
				} else if (status == 3) {
					processFail(list, auditApiTaskDAO);
				}
				list = auditApiTaskDAO.getListAuditTask(status);
				duration = System.currentTimeMillis() - begin;
				if (list.size() > 0) {
					logger.info(this.status + ",getListAuditTask:" + duration
							+ ",size:" + list.size());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * First fetches one task per group through getListAuditTaskContent, then drains each group
	 * with getListAuditTaskByContent, merging every fetched list into per-carrier messages. run
	 * calls this only with status -1, so processBatchSuccList is the branch taken.
	 */
	private void processBatchDeduct() {
		List<AuditApiTask> list = null;
		List<AuditApiTask> splist = null;
		try {
			long begin = System.currentTimeMillis();
			AuditMmsTaskDAO auditApiTaskDAO = new AuditMmsTaskDAO();
			splist = auditApiTaskDAO.getListAuditTaskContent(status);
			for (AuditApiTask auditApiTask:splist) {
				list = auditApiTaskDAO.getListAuditTaskByContent(auditApiTask);
				long duration = System.currentTimeMillis() - begin;
				if (list.size() > 0) {
					logger.info(this.status + ",getListAuditTask:" + duration
							+ ",size:" + list.size());
				}
				while (list != null && list.size() > 0) {
					begin = System.currentTimeMillis();
					if (status == -1) {
						processBatchSuccList(list, auditApiTaskDAO);
					} else {
						processFail(list, auditApiTaskDAO);
					}
					list = auditApiTaskDAO.getListAuditTaskByContent(auditApiTask);
					duration = System.currentTimeMillis() - begin;
					if (list.size() > 0) {
						logger.info(this.status + ",getListAuditTask:" + duration
								+ ",size:" + list.size());
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * A list exactly LIMIT long is treated as a full page and split across the pool; anything
	 * shorter is handled inline. Both paths collect taskId_otype entries and remove them through
	 * deleteTask.
	 */
	private void processSuccList(List<AuditApiTask> list,
			AuditMmsTaskDAO auditApiTaskDAO) {
		StringBuffer sb = new StringBuffer();
		try {
			if (list.size() == AuditMmsTaskDAO.LIMIT) {
				CountDownLatch cdl = new CountDownLatch(thread_size);
				for (int i = 0; i < thread_size; i++) {
					// Slice i covers indices i*LIMIT/thread_size up to (i+1)*LIMIT/thread_size.
					// With integer division the slices meet end to end and the last one ends at
					// LIMIT; for example, LIMIT 1000 and thread_size 50 make slice 3 indices 150
					// to 199. When LIMIT is below thread_size some slices are empty.
					List<AuditApiTask> list1 = list.subList(i * AuditMmsTaskDAO.LIMIT
							/ thread_size, (i + 1) * AuditMmsTaskDAO.LIMIT
							/ thread_size);
					SendMsgThread st = new SendMsgThread(list1, cdl);
					threadPool.execute(st);
				}
				// Blocks until every runnable has counted down. They count down in finally, so a
				// slice that throws still releases the wait.
				cdl.await();
			} else {
				for (int i = 0; i < list.size(); i++) {
					AuditApiTask task = list.get(i);
					parserSuccMsg(task,sb);
				}
				String ids = sb.toString();
				// Each entry was appended with a trailing comma, so the last comma is stripped
				// before the ids go to deleteTask.
				if (ids != null && !"".equals(ids)){
					String taskIds = ids;
					if (ids.endsWith(",")){
						taskIds = ids.substring(0,ids.length()-1);
					}
					deleteTask(taskIds);
				}
			}
		} catch (Exception e) {
			logger.warn("process line error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * createParserBatch spreads each task's numbers, serial numbers, ids and vars into per-carrier
	 * buffers. Then one message is pushed for each carrier that received numbers, and every
	 * handled id, repeats included, is deleted by id alone.
	 */
	private void processBatchSuccList(List<AuditApiTask> list,
			AuditMmsTaskDAO auditApiTaskDAO) {
		StringBuffer sb = new StringBuffer();
		StringBuffer unicomSn = new StringBuffer();
		StringBuffer mobileSn = new StringBuffer();
		StringBuffer telecomSn = new StringBuffer();
		StringBuffer unicomTaskids = new StringBuffer();
		StringBuffer mobileTaskids = new StringBuffer();
		StringBuffer telecomTaskids = new StringBuffer();
		StringBuffer unicomMdns = new StringBuffer();
		StringBuffer mobileMdns = new StringBuffer();
		StringBuffer telcomMdns = new StringBuffer();
		JSONArray unicom_vars = new JSONArray();
		JSONArray mobile_vars = new JSONArray();
		JSONArray telcom_vars = new JSONArray();
		try {
			if (list.size() == AuditMmsTaskDAO.LIMIT) {
				//整批通过汇聚
				CountDownLatch cdl = new CountDownLatch(thread_size);
				for (int i = 0; i < thread_size; i++) {
					List<AuditApiTask> list1 = list.subList(i * AuditMmsTaskDAO.LIMIT
							/ thread_size, (i + 1) * AuditMmsTaskDAO.LIMIT
							/ thread_size);
					SendMsgBatchThread st = new SendMsgBatchThread(list1, cdl);
					threadPool.execute(st);
				}
				cdl.await();
			} else {
				for (int i = 0; i < list.size(); i++) {
					//单条数据入汇聚
					AuditApiTask task = list.get(i);
					createParserBatch(task, sb, unicomSn, mobileSn, telecomSn, unicomTaskids,mobileTaskids,telecomTaskids, unicomMdns, mobileMdns, telcomMdns,unicom_vars,mobile_vars,telcom_vars);
				}
				// Every merged message carries this first task's spId, content, subport and
				// creator; its task id appears only in the log line.
				AuditApiTask task = list.get(0);
				String unicomSns = unicomSn.toString();
				String mobileSns = mobileSn.toString();
				String telecomSns = telecomSn.toString();
				
				String unicomTids = unicomTaskids.toString();
				String mobileTids = mobileTaskids.toString();
				String telecomTids = telecomTaskids.toString();
				
				String unicom_mdns = unicomMdns.toString();
				String mobile_mdns = mobileMdns.toString();
				String telcom_mdns = telcomMdns.toString();
				
				// Strip the comma each append left behind. An empty buffer stays empty, and
				// parserSuccMsg then skips that carrier.
				if (unicomSns.endsWith(",")){
					unicomSns = unicomSns.substring(0,unicomSns.length()-1);
				}
				if (mobileSns.endsWith(",")){
					mobileSns = mobileSns.substring(0,mobileSns.length()-1);
				}
				if (telecomSns.endsWith(",")){
					telecomSns = telecomSns.substring(0,telecomSns.length()-1);
				}
				
				if (unicomTids.endsWith(",")){
					unicomTids = unicomTids.substring(0,unicomTids.length()-1);
				}
				if (mobileTids.endsWith(",")){
					mobileTids = mobileTids.substring(0,mobileTids.length()-1);
				}
				if (telecomTids.endsWith(",")){
					telecomTids = telecomTids.substring(0,telecomTids.length()-1);
				}
				
				if (unicom_mdns.endsWith(",")){
					unicom_mdns = unicom_mdns.substring(0,unicom_mdns.length()-1);
				}
				if (mobile_mdns.endsWith(",")){
					mobile_mdns = mobile_mdns.substring(0,mobile_mdns.length()-1);
				}
				if (telcom_mdns.endsWith(",")){
					telcom_mdns = telcom_mdns.substring(0,telcom_mdns.length()-1);
				}
				
				// The six-argument parserSuccMsg returns at once when the carrier's number list is
				// empty, so at most three messages go out per list.
				parserSuccMsg(task,unicomSns,unicomTids,unicom_mdns,unicom_vars.toJSONString(),"unicom");
				parserSuccMsg(task,mobileSns,mobileTids,mobile_mdns,mobile_vars.toJSONString(),"mobile");
				parserSuccMsg(task,telecomSns,telecomTids,telcom_mdns,telcom_vars.toJSONString(),"telecom");
				
				String ids = sb.toString();
				if (ids != null && !"".equals(ids)){
					String taskIds = ids;
					if (ids.endsWith(",")){
						taskIds = ids.substring(0,ids.length()-1);
					}
					// Uses the single-argument delete, unlike deleteTask, because these ids were
					// collected without an otype suffix.
					AuditMmsTaskDAO.deleteListAuditTaskById(taskIds);
				}
			}
		} catch (Exception e) {
			logger.warn("process line error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Pool job for one slice of a full success page; it does the same steps as the inline branch
	 * of processSuccList, with its own id buffer.
	 */
	class SendMsgThread implements Runnable {
		private List<AuditApiTask> list;
		private CountDownLatch cdl;

		public SendMsgThread(List<AuditApiTask> list, CountDownLatch cdl) {
			this.list = list;
			this.cdl = cdl;
		}

		public void run() {
			try {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < list.size(); i++) {
					AuditApiTask task = list.get(i);
					parserSuccMsg(task,sb);
				}
				String ids = sb.toString();
				if (ids != null && !"".equals(ids)){
					String taskIds = ids;
					if (ids.endsWith(",")){
						taskIds = ids.substring(0,ids.length()-1);
					}
					deleteTask(taskIds);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e.getMessage(), e);
			} finally {
				if (cdl != null) {
					cdl.countDown();
				}
			}
		}
	}
	
	/**
	 * Pool job that does the merge of processBatchSuccList for one slice, so a full page yields up
	 * to three merged messages per slice rather than per page.
	 */
	class SendMsgBatchThread implements Runnable {
		private List<AuditApiTask> list;
		private CountDownLatch cdl;

		public SendMsgBatchThread(List<AuditApiTask> list, CountDownLatch cdl) {
			this.list = list;
			this.cdl = cdl;
		}

		public void run() {
			try {
				StringBuffer sb = new StringBuffer();
				StringBuffer unicomSn = new StringBuffer();
				StringBuffer mobileSn = new StringBuffer();
				StringBuffer telecomSn = new StringBuffer();
				StringBuffer unicomTaskids = new StringBuffer();
				StringBuffer mobileTaskids = new StringBuffer();
				StringBuffer telecomTaskids = new StringBuffer();
				StringBuffer unicomMdns = new StringBuffer();
				StringBuffer mobileMdns = new StringBuffer();
				StringBuffer telcomMdns = new StringBuffer();
				JSONArray unicom_vars = new JSONArray();
				JSONArray mobile_vars = new JSONArray();
				JSONArray telcom_vars = new JSONArray();
				for (int i = 0; i < list.size(); i++) {
					AuditApiTask task = list.get(i);
					createParserBatch(task, sb, unicomSn, mobileSn, telecomSn, unicomTaskids,mobileTaskids,telecomTaskids, unicomMdns, mobileMdns, telcomMdns,unicom_vars,mobile_vars,telcom_vars);
				}
				// On an empty slice this get throws; the catch logs it and finally still releases
				// the latch.
				AuditApiTask task = list.get(0);
				String unicomSns = unicomSn.toString();
				String mobileSns = mobileSn.toString();
				String telecomSns = telecomSn.toString();
				
				String unicomTids = unicomTaskids.toString();
				String mobileTids = mobileTaskids.toString();
				String telecomTids = telecomTaskids.toString();
				
				String unicom_mdns = unicomMdns.toString();
				String mobile_mdns = mobileMdns.toString();
				String telcom_mdns = telcomMdns.toString();
				
				if (unicomSns.endsWith(",")){
					unicomSns = unicomSns.substring(0,unicomSns.length()-1);
				}
				if (mobileSns.endsWith(",")){
					mobileSns = mobileSns.substring(0,mobileSns.length()-1);
				}
				if (telecomSns.endsWith(",")){
					telecomSns = telecomSns.substring(0,telecomSns.length()-1);
				}
				
				if (unicomTids.endsWith(",")){
					unicomTids = unicomTids.substring(0,unicomTids.length()-1);
				}
				if (mobileTids.endsWith(",")){
					mobileTids = mobileTids.substring(0,mobileTids.length()-1);
				}
				if (telecomTids.endsWith(",")){
					telecomTids = telecomTids.substring(0,telecomTids.length()-1);
				}
				
				if (unicom_mdns.endsWith(",")){
					unicom_mdns = unicom_mdns.substring(0,unicom_mdns.length()-1);
				}
				if (mobile_mdns.endsWith(",")){
					mobile_mdns = mobile_mdns.substring(0,mobile_mdns.length()-1);
				}
				if (telcom_mdns.endsWith(",")){
					telcom_mdns = telcom_mdns.substring(0,telcom_mdns.length()-1);
				}
				AuditApiTask mobileTask = new AuditApiTask();
				mobileTask.setContent(task.getContent());
				mobileTask.setSpId(task.getSpId());
				mobileTask.setSubPort((task.getSubPort()==null)?"":task.getSubPort());
				
				parserSuccMsg(task,unicomSns,unicomTids,unicom_mdns,unicom_vars.toJSONString(),"unicom");
				parserSuccMsg(task,mobileSns,mobileTids,mobile_mdns,mobile_vars.toJSONString(),"mobile");
				parserSuccMsg(task,telecomSns,telecomTids,telcom_mdns,telcom_vars.toJSONString(),"telecom");
				
				String ids = sb.toString();
				if (ids != null && !"".equals(ids)){
					String taskIds = ids;
					if (ids.endsWith(",")){
						taskIds = ids.substring(0,ids.length()-1);
					}
					AuditMmsTaskDAO.deleteListAuditTaskById(taskIds);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e.getMessage(), e);
			} finally {
				if (cdl != null) {
					cdl.countDown();
				}
			}
		}
	}

	/**
	 * Pushes one approved task for the single carrier chosen by otype: "1" is unicom, "2" mobile,
	 * "3" telecom. The other carriers get total 0 and empty numbers and vars, and any other otype
	 * leaves all three empty. On the first sighting within the hour it also emits a send-task
	 * record with status 4 and an audit result of "1".
	 */
	private void parserSuccMsg(AuditApiTask task,StringBuffer sb) {
		try {
			
			String spId = task.getSpId();
			Integer allNumber = task.getAllnumber();
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap()
					.get(spId);
			String is_batch_mms = spInfo == null ? null : spInfo.get("is_batch_mms");
			// For an SP with is_batch_mms "1", a single-number task is only passed to
			// updateListAuditTask. It is neither pushed nor added to sb, so it is not deleted
			// here. A spId with no spInfo is handled as a non-batch SP, so the task is sent and
			// queued for deletion.
			if (Tools.notStringEmpty(is_batch_mms) && 1 == allNumber && "1".equals(is_batch_mms)) {
				AuditMmsTaskDAO.updateListAuditTask(task.getTaskId());
				return;
			}
			
			JSONObject sendObject = new JSONObject();
			String otype = task.getOtype();
			sendObject.put("taskId", task.getTaskId());
			sendObject.put("spId", task.getSpId());
			if ("1".equals(otype)) {
				sendObject.put("unicom_total", task.getUnicomnumber());
				sendObject.put("unicomMdns", task.getUnicommdns());
				sendObject.put("unicom_vars", (task.getUnicom_vars()==null?"":task.getUnicom_vars()));
			}else{
				sendObject.put("unicom_total", 0);
				sendObject.put("unicomMdns", "");
				sendObject.put("unicom_vars", "");
			}
			if ("2".equals(otype)) {
				sendObject.put("mobile_total", task.getMobilenumber());
				sendObject.put("mobileMdns", task.getMobilemdns());
				sendObject.put("mobile_vars", (task.getMobile_vars()==null?"":task.getMobile_vars()));
			}else{
				sendObject.put("mobile_total", 0);
				sendObject.put("mobileMdns", "");
				sendObject.put("mobile_vars", "");
			}
			if ("3".equals(otype)) {
				sendObject.put("telcom_total", task.getTelecomnumber());
				sendObject.put("telcomMdns", task.getTelcommdns());
				sendObject.put("telcom_vars", (task.getTelcom_vars()==null?"":task.getTelcom_vars()));
			}else{
				sendObject.put("telcom_total", 0);
				sendObject.put("telcomMdns", "");
				sendObject.put("telcom_vars", "");
			}
			sendObject.put("content", task.getContent());
			sendObject
					.put("subport", (task.getSubPort() == null ? "" : task.getSubPort()));
			sendObject.put("uId", task.getCreateid());
			sendObject.put("sn", (task.getSn() == null ? "" : task.getSn()));
			// The key includes otype, so one task id under two otypes is deduplicated separately.
			// The code treats a count of 1 or less as the first sighting and anything higher as a
			// repeat.
			String key = "mmsaudit_" + task.getTaskId()+"_"+otype;
			long begin = System.currentTimeMillis();
			String array_string = sendObject.toString();
			Long flag = JedisUtil.incrwithExpiredtime(key,
					CACHE_ONE_HOUR);
			if (flag <= 1) {
				long mq_size = JedisUtil.lpush(queuename,
						new String[] { array_string });
				long end = System.currentTimeMillis() - begin;
				logger.info(queuename + "," + task.getSpId() + ",tId:"
						+ task.getTaskId() + ",len:" + mq_size + "(" + end
						+ "ms)");
				sb.append(task.getTaskId()).append("_").append(otype).append(",");
				Map<String, String> smstask = createSendTaskToMap(task.getTaskId(), task.getSpId(),task.getContent(), task.getUnicomnumber(),task.getTotal(),task.getMobilenumber(),task.getTelecomnumber(), 4, task.getSubPort(), task.getCreateid(), task.getTaskType()+"", task.getSendType()+"",task.getCreatetime());
				pushInsertRecord(smstask);
				
				String audit_opeator = task.getOperator();
				Map<String, String> auditResult = createAuditResultToMap(task.getSpId(), task.getTaskId(), audit_opeator, "1", AUDITSEARCH_SUCCESS);
				pushInsertRecord(auditResult);
			} else {
				// A repeat is not pushed again but is still queued for deletion, so the row leaves
				// the table.
				logger.info(array_string + ":repeat");
				sb.append(task.getTaskId()).append("_").append(otype).append(",");
			}
		} catch (Exception e) {
			logger.error(
					task.getSpId() + "_" + task.getTaskId() + "_"
							+ e.getMessage(), e);
		}
	}
	
	/**
	 * Pushes one merged message for the carrier named by otype. taskIds carries the comma-joined
	 * ids and sn the joined serial numbers, and the total is the count of comma-separated entries
	 * in mdns, so "a,b,c" gives 3. No dedup key is checked and no records are pushed here, because
	 * createParserBatch has already done both.
	 */
	private void parserSuccMsg(AuditApiTask task,String sn,String taskIds,String mdns,String vars,String otype) {
		try {
			// An empty number list means no new task in the batch had numbers for this carrier, so
			// nothing is sent.
			if (StringUtil.isEmpty(mdns)) {
				return;
			}
			JSONObject sendObject = new JSONObject();
			sendObject.put("taskId", taskIds.toString());
			sendObject.put("spId", task.getSpId());
			if ("unicom".equals(otype)) {
				sendObject.put("unicom_total", mdns.split(",").length);
				sendObject.put("unicomMdns", mdns);
				sendObject.put("unicom_vars", vars);
			}else{
				sendObject.put("unicom_total", 0);
				sendObject.put("unicomMdns", "");
				sendObject.put("unicom_vars", "");
			}
			if ("mobile".equals(otype)) {
				sendObject.put("mobile_total", mdns.split(",").length);
				sendObject.put("mobileMdns", mdns);
				sendObject.put("mobile_vars", vars);
			}else{
				sendObject.put("mobile_total", 0);
				sendObject.put("mobileMdns", "");
				sendObject.put("mobile_vars", "");
			}
			if ("telecom".equals(otype)) {
				sendObject.put("telcom_total", mdns.split(",").length);
				sendObject.put("telcomMdns", mdns);
				sendObject.put("telcom_vars", vars);
			}else{
				sendObject.put("telcom_total", 0);
				sendObject.put("telcomMdns", "");
				sendObject.put("telcom_vars", "");
			}
			sendObject.put("content", task.getContent());
			sendObject
					.put("subport", (task.getSubPort() == null ? "" : task.getSubPort()));
			sendObject.put("uId", task.getCreateid());
			sendObject.put("sn", (sn == null ? "" : sn.toString()));
			long begin = System.currentTimeMillis();
			String array_string = sendObject.toString();
			long mq_size = JedisUtil.lpush(queuename,
					new String[] { array_string });
			long end = System.currentTimeMillis() - begin;
			logger.info(queuename + "," + task.getSpId() + ",tId:"
					+ task.getTaskId() + ",len:" + mq_size + "(" + end
					+ "ms)");
		} catch (Exception e) {
			logger.error(
					task.getSpId() + "_" + task.getTaskId() + "_"
							+ e.getMessage(), e);
		}
	}

	/**
	 * Adds one task to the merge buffers. The dedup key is mmsaudit_ plus the task id with no
	 * otype suffix, so it cannot match the keys set by the single-task parserSuccMsg. Every id
	 * goes into sb, whether new or repeated, so deletion covers both; only new tasks reach the
	 * carrier buffers.
	 */
	private void createParserBatch(AuditApiTask task,StringBuffer sb,StringBuffer unicomSn,StringBuffer mobileSn,StringBuffer telecomSn,
			StringBuffer unicomTaskids,StringBuffer mobileTaskids,StringBuffer telecomTaskids,StringBuffer unicomMdns,StringBuffer mobileMdns,StringBuffer telcomMdns,
			JSONArray unicom_vars,JSONArray mobile_vars, JSONArray telcom_vars) {
		try {
			String key = "mmsaudit_" + task.getTaskId();
			String array_string = JSONObject.toJSONString(task);
			Long flag = JedisUtil.incrwithExpiredtime(key,
					CACHE_ONE_HOUR);
			if (flag > 1) {
				logger.info(array_string + ":repeat");
				sb.append(task.getTaskId()).append(",");
				return;
			}
			sb.append(task.getTaskId()).append(",");
			// A task joins a carrier's id, sn and number lists only if it has numbers for that
			// carrier. Its sn is added only when non-empty, so the sn list can hold fewer entries
			// than the id list.
			if (!StringUtil.isEmpty(task.getUnicommdns())) {
				unicomTaskids.append(task.getTaskId()).append(",");
				if (!StringUtil.isEmpty(task.getSn())) {
					unicomSn.append(task.getSn()).append(",");
				}
				unicomMdns.append(task.getUnicommdns()).append(",");
			}
			if (!StringUtil.isEmpty(task.getMobilemdns())) {
				mobileTaskids.append(task.getTaskId()).append(",");
				if (!StringUtil.isEmpty(task.getSn())) {
					mobileSn.append(task.getSn()).append(",");
				}
				mobileMdns.append(task.getMobilemdns()).append(",");
			}
			if (!StringUtil.isEmpty(task.getTelcommdns())) {
				telecomTaskids.append(task.getTaskId()).append(",");
				if (!StringUtil.isEmpty(task.getSn())) {
					telecomSn.append(task.getSn()).append(",");
				}
				telcomMdns.append(task.getTelcommdns()).append(",");
			}
			// Drops the first and last character of the stored vars text and parses the rest,
			// adding one parsed value per task to the carrier's array. Vars are added whenever
			// present, whether or not that carrier's numbers were empty.
			if (!StringUtil.isEmpty(task.getUnicom_vars())){
				unicom_vars.add(JSONObject.parse(task.getUnicom_vars().substring(1,task.getUnicom_vars().length()-1)));
			}
			if (!StringUtil.isEmpty(task.getTelcom_vars())){
				telcom_vars.add(JSONObject.parse(task.getTelcom_vars().substring(1,task.getTelcom_vars().length()-1)));
			}
			if (!StringUtil.isEmpty(task.getMobile_vars())){
				mobile_vars.add(JSONObject.parse(task.getMobile_vars().substring(1,task.getMobile_vars().length()-1)));
			}
			logger.info("彩信数据汇聚," + task.getSpId() + ",tId:"
					+ task.getTaskId());
			String audit_opeator = task.getOperator();
			// Tasks whose operator equals this literal are merged and deleted but produce no
			// send-task or audit-result record.
			if (!"默认通过汇聚".equals(audit_opeator)) {
				Map<String, String> smstask = createSendTaskToMap(
						task.getTaskId(), task.getSpId(), task.getContent(),
						task.getUnicomnumber(), task.getTotal(),
						task.getMobilenumber(), task.getTelecomnumber(), 4,
						task.getSubPort(), task.getCreateid(),
						task.getTaskType() + "", task.getSendType() + "",task.getCreatetime());
				pushInsertRecord(smstask);
				
				Map<String, String> auditResult = createAuditResultToMap(
						task.getSpId(), task.getTaskId(), audit_opeator, "1",
						AUDITSEARCHBATCH_SUCCESS);
				pushInsertRecord(auditResult);
			}
		} catch (Exception e) {
			logger.error(
					task.getSpId() + "_" + task.getTaskId() + "_"
							+ e.getMessage(), e);
		}
	}

	/**
	 * On the first sighting within the hour (key audit_ plus task id plus otype), writes the
	 * failure files, then pushes a send-task record with status 2 and an audit result of "2".
	 * Repeats skip all of that, but every task, new or repeated, is appended for deleteTask.
	 */
	private void processFail(List<AuditApiTask> list,
			AuditMmsTaskDAO auditApiTaskDAO) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < list.size(); i++) {
			AuditApiTask task = list.get(i);
			String otype = task.getOtype();
			String key = "audit_" + task.getTaskId()+"_"+otype;
			Long flag = JedisUtil.incrwithExpiredtime(key,
					CACHE_ONE_HOUR);
			if (flag > 1) {
				logger.info(task.getTaskId() + ":repeat");
				sb.append(task.getTaskId()).append("_").append(otype).append(",");
			} else {
				// A failure while writing files is only printed; the task still gets its records
				// and is deleted.
				try {
					wirterApiFailFile(task, "mmsapi");
				} catch (Exception e) {
					e.printStackTrace();
				}
				sb.append(task.getTaskId()).append("_").append(otype).append(",");
				Map<String, String> smstask = createSendTaskToMap(
						task.getTaskId(), task.getSpId(), task.getContent(),
						task.getUnicomnumber(), task.getTotal(),
						task.getMobilenumber(), task.getTelecomnumber(), 2,
						task.getSubPort(), task.getCreateid(),
						task.getTaskType() + "", task.getSendType() + "",task.getCreatetime());
				pushInsertRecord(smstask);
				
				String audit_opeator = task.getOperator();
				Map<String, String> auditResult = createAuditResultToMap(
						task.getSpId(), task.getTaskId(), audit_opeator, "2",
						AUDITSEARCH_FAIL);
				pushInsertRecord(auditResult);
			}
		}
		String ids = sb.toString();
		if (ids != null && !"".equals(ids)){
			String taskIds = ids;
			if (ids.endsWith(",")){
				taskIds = ids.substring(0,ids.length()-1);
			}
			deleteTask(taskIds);
		}
	}

	/**
	 * LinkedHashMap keeps insertion order, so pushInsertRecord emits opt and table first and then
	 * the columns in the order they are put here.
	 */
	public static Map<String, String> createAuditResultToMap(String spId,
			String taskId, String audit_opeator, String audit_result,
			String audit_desc) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.put("opt", "insert");
		map.put("table", "sms_sp_audit_result");
		map.put("SP_ID", spId);
		map.put("TASKID", taskId);
		map.put("AUDIT_OPEATOR", audit_opeator);
		map.put("AUDIT_RESULT", audit_result);
		map.put("AUDIT_DESC", audit_desc);
		return map;
	}

	/**
	 * allnumber is recomputed as the sum of the three carrier counts, separate from total. endtime
	 * is the time of the call and createtime the task's own timestamp, both formatted as
	 * yyyyMMddHHmmss. If createtime is null, the exception is printed and the map comes back
	 * without createtime, createid and endtime.
	 */
	public static Map<String, String> createSendTaskToMap(String taskId,
			String spId, String content, int unicomMdn, int total,
			int mobileMdn, int telecomMdn, int status, String extno,
			String createid, String taskType, String send_type,Timestamp createtime) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			map.put("opt", "insert");
			map.put("table", "sms_send_task_api");
			int allNumber = unicomMdn + mobileMdn + telecomMdn;
			map.put("id", taskId);
			String time = REPORT_FORMAT.format(new Date());
			map.put("total", String.valueOf(total));
			map.put("sp_id", String.valueOf(spId));
			map.put("content", String.valueOf(content));
			map.put("allnumber", String.valueOf(allNumber));
			map.put("unicomnumber", String.valueOf(unicomMdn));
			map.put("mobilenumber", String.valueOf(mobileMdn));
			map.put("telecomnumber", String.valueOf(telecomMdn));
			map.put("task_type", taskType);
			map.put("status", String.valueOf(status));
			map.put("send_type", send_type);
			map.put("extno", extno);
			Date date = new Date(createtime.getTime());
			String createtime1 = REPORT_FORMAT.format(date);
			map.put("createtime", createtime1);
			map.put("createid", createid);
			map.put("endtime", time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Flattens the map into one line of KEY=value pairs joined by tabs, with keys uppercased in
	 * iteration order; opt=insert and table=t become OPT=insert, a tab, then TABLE=t. The line
	 * goes to the api_sms_task queue: through sendToMQHandler with tag task when mq_type is
	 * rocket, and by Redis lpush otherwise. A null map is ignored, and send errors are only
	 * logged.
	 */
	public void pushInsertRecord(Map<String, String> map) {
		JSONObject json = new JSONObject();
		if (map != null) {
			long begin=System.currentTimeMillis();
			try {
				StringBuffer buffer = new StringBuffer();
				Iterator<String> it = map.keySet().iterator();
				String key = "";
				String value = "";
				int n = 0;
				while (it.hasNext()) {
					key = it.next();
					value = map.get(key);
					if (n > 0) {
						buffer.append("\t");
					}
					buffer.append(key.toUpperCase()).append("=").append(value);
					n++;
				}
				String queueName = "api_sms_task";
				if("rocket".equals(mq_type)) {
					boolean ff = sendToMQHandler.send2(buffer.toString(), queueName, "task");
					logger.info(buffer.toString()+","+"result:"+ff+"("+(System.currentTimeMillis()-begin)+"ms)");
				} else {
					long mq_size=JedisUtil.lpush(queueName, new String[] { buffer.toString() });
					logger.info(buffer.toString()+","+"mq_size:" + mq_size + "("+(System.currentTimeMillis()-begin)+"ms)");
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				logger.error(json.toString());
			}
		}
	}
	
	/**
	 * Writes one failure pair per recipient per segment, going through unicom, mobile, telecom and
	 * then international numbers. m is a running sequence number shared by all four lists: two
	 * unicom numbers with two segments use m 0 to 3, and the first mobile number starts at 4.
	 */
	private void wirterApiFailFile(AuditApiTask taskInfo, String source) throws Exception {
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
		// Segment count for carrier numbers: text of up to 70 characters is one segment, and
		// longer text uses 67 per segment through (len-1)/67+1. So 71 characters give 2 segments,
		// 134 give 2, and 135 give 3.
		if (content.length() <= 70) {
			length = 1;
		} else {
			length = (content.length() - 1) / 67 + 1;
		}
		
		int m = 0;
		if (unicomMdns != null && !"".equals(unicomMdns)) {
			String[] unicomMdn = unicomMdns.split(",");
			if (unicomMdn != null && unicomMdn.length > 0) {
				for (int i = 0; i < unicomMdn.length; i++) {
					String mdn = unicomMdn[i];
					for (int j = 0; j < length; j++) {
						// The message id is task id, number and segment index joined by
						// underscores, so segment 1 of number n in task 7 becomes 7_n_1.
						String msgId = taskId + "_" + mdn + "_" + j;
						wirterFail(spId, taskId, content, msgId, m, mdn, j,
								length, source, sn, userId);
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
						wirterFail(spId, taskId, content, msgId, m, mdn, j,
								length, source, sn, userId);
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
						wirterFail(spId, taskId, content, msgId, m, mdn, j,
								length, source, sn, userId);
						m++;
					}
				}
			}
		}
		
		if (interMdns != null && !"".equals(interMdns)) {
			String[] interMdn = interMdns.split(",");
			// When the byte length under the default charset equals the char length, every
			// character took one byte, and the 140/134 limits apply: 141 characters give 140/134+1
			// = 2 segments. Otherwise the 70/67 rule is used again. Overwriting length here works
			// because the international numbers come after the three carrier lists.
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
						wirterFail(spId, taskId, content, msgId, m, mdn, j,
								length, source, sn, userId);
						m++;
					}
				}
			}
		}
	}
	
	/**
	 * For one segment, increments the day's submit count and submit fail counters and writes the
	 * submit line, then increments the day's report count and report fail counters and writes the
	 * report line. The keys embed the current yyyyMMdd, so the counts move to new keys each day.
	 */
	private void wirterFail(String spId, String taskId, String content, String msgId, int seqNo, String mdn, int num, 
			int size, String source, String sn, String userId) throws Exception{
		String key = "stat_"+sdf.format(new Date())+"_submitresp_count_0";
		JedisUtil.incr(key);
		key = "stat_"+sdf.format(new Date())+"_submitresp_fail_0";
		JedisUtil.incr(key);
		String submitStr = getSubmitString(spId, taskId, content, msgId,
				seqNo, mdn, num, size, sn, source, userId);
		submit_writer.writeRecord(submitStr);
		
		key = "stat_"+sdf.format(new Date())+"_report_count_0";
		JedisUtil.incr(key);
		key = "stat_"+sdf.format(new Date())+"_report_fail_0";
		JedisUtil.incr(key);
		String arriveStr = getReportString(spId, taskId, msgId, 
				mdn, num, size, sn, source, content);
		arrive_writer.writeRecord(arriveStr);
	}
	
	/**
	 * Builds one tab-separated KEY=value submit line with RESULT=1 and fixed DESC, CALLMDN and
	 * CHANNELID values. SN, SOURCE and UID are appended only when non-empty.
	 */
	public String getSubmitString(String spId, String taskId, String content, String msgId, int seqNo, String mdn, int num, 
			int size, String sn, String source, String uid) {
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
		buffer.append("RESULT=1");
		buffer.append("\t");
		buffer.append("DESC=GB:0012");
		buffer.append("\t");
		buffer.append("CALLMDN=10699000");
		buffer.append("\t");
		buffer.append("CONTENT=");
		// CRLF is replaced before lone LF and CR, so one line break becomes one form feed, not
		// two. Tabs are removed so the content cannot split the tab-separated fields, and the
		// record stays on one line.
		buffer.append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(spId);
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		// SEND_TIME uses the dashed FORMAT pattern, unlike the compact timestamps elsewhere.
		buffer.append(FORMAT.format(new Date()));
		buffer.append("\t");
		buffer.append("CHANNELID=0");
		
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
		
		if (uid != null && !"".equals(uid)) {
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}
		return buffer.toString();
	}
	
	/**
	 * Report-line counterpart of getSubmitString: ARRIVE_TIME is the current time as
	 * yyyyMMddHHmmss and SENDTIME the current epoch milliseconds. SN and SOURCE are optional, and
	 * there is no UID field.
	 */
	public static String getReportString(String spId, String taskid,
			String msgId, String mdn, int num, int size, String sn,
			String source, String content) {
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=");
		buff.append(spId);
		buff.append("\t");
		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");
		buff.append("CHANNELID=0");
		buff.append("\t");
		buff.append("CALLMDN=10699000");
		buff.append("\t");
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=");
		buff.append(num);
		buff.append("\t");
		buff.append("RESULT=1");
		buff.append("\t");
		buff.append("DESC=");
		buff.append("GB:0012");
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		String reportTime = REPORT_FORMAT.format(new Date());
		buff.append(reportTime);
		buff.append("\t");
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		buff.append("SENDTIME=");
		buff.append(System.currentTimeMillis());
		buff.append("\t");
		buff.append("CONTENT=");
		buff.append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		buff.append("\t");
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
		return buff.toString();
	}
	/**
	 * Takes entries of the form id_otype, groups the ids by otype, and issues one delete per group
	 * with that otype. For example, 11_1,12_2,13_1 deletes 11,13 with "1" and 12 with "2". Entries
	 * whose otype is not 0 to 3 are left in the table.
	 */
	private void deleteTask(String ids) {
		if (ids != null && !"".equals(ids)){
			String taskIds = ids;
			if (ids.endsWith(",")){
				taskIds = ids.substring(0,ids.length()-1);
			}
			String[] ss = taskIds.split(",");
			if (ss != null) {
				StringBuffer ltsb = new StringBuffer();
				StringBuffer ydsb = new StringBuffer();
				StringBuffer dxsb = new StringBuffer();
				StringBuffer def = new StringBuffer();
				for (int i = 0; i < ss.length; i++) {
					// The part before the first underscore is taken as the id and the part after
					// it as the otype, so every entry needs an underscore.
					String[] ssss = ss[i].split("_");
					String otype = ssss[1];
					String id = ssss[0];
					if ("1".equals(otype)) {
						ltsb.append(id).append(",");
					} else if ("2".equals(otype)) {
						ydsb.append(id).append(",");
					} else if ("3".equals(otype)) {
						dxsb.append(id).append(",");
					} else if ("0".equals(otype)) {
						def.append(id).append(",");
					}
				}
				// Each group has its trailing comma stripped, and an empty group skips its delete.
				String ltids = ltsb.toString();
				if (ltids.endsWith(",")){
					ltids = ltids.substring(0,ltids.length()-1);
				}
				if (ltids != null && !"".equals(ltids)){
					AuditMmsTaskDAO.deleteListAuditTaskById(ltids,"1");
				}
				
				String ydids = ydsb.toString();
				if (ydids.endsWith(",")){
					ydids = ydids.substring(0,ydids.length()-1);
				}
				if (ydids != null && !"".equals(ydids)){
					AuditMmsTaskDAO.deleteListAuditTaskById(ydids,"2");
				}
				
				String dxids = dxsb.toString();
				if (dxids.endsWith(",")){
					dxids = dxids.substring(0,dxids.length()-1);
				}
				if (dxids != null && !"".equals(dxids)){
					AuditMmsTaskDAO.deleteListAuditTaskById(dxids,"3");
				}
				String defs = def.toString();
				if (defs != null && defs.endsWith(",")){
					defs = defs.substring(0,defs.length()-1);
				}
				if (defs != null && !"".equals(defs)){
					AuditMmsTaskDAO.deleteListAuditTaskById(defs,"0");
				}
			}
		}
	}

}
