/*
 * Each instance polls the cron table for its status, SMS tasks first and then MMS tasks, sleeping
 * 5 seconds between passes. SMS tasks are handled one by one and collect "taskId_otype," entries
 * in a shared buffer, which deleteTask then turns into one cron-table delete per otype. MMS lists
 * go whole to the shared MmsCrontabProcessHandler, and deleteTask is not called for them here. A
 * Redis key per task and otype, kept for one hour, makes a task read twice count as a repeat, so
 * it is not sent or reported twice. The thread pool, file writers and MQ sender are static, so all
 * instances share them.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.AuditApiTaskDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MmsCrontabProcessHandler;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduled twin of AuditApiTaskThread. AuditApiTaskThread moves passed tasks whose cron_time is
 * more than 5 minutes away into the cron table (AuditApiTaskDAO.insertCronAudit); this thread
 * takes the tasks of its status whose cron_time has come, every 5 seconds one batch per kind.
 * SMS tasks with status 2 are pushed to the apipc_{hy|yx|hl}_<level> queue as AuditApiTaskThread
 * does; with status 3 they get failure submit and report records and a rejected audit result.
 * MMS tasks go to MmsCrontabProcessHandler (2: apimmspc queue, 3: failure records). Handled tasks
 * are deleted from the cron table.
 */
public class AuditCronTaskThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(AuditCronTaskThread.class);

	private static final int MSG_TYPE_SMS = 0;
	private static final int MSG_TYPE_MMS = 1;
	/**
	 * The expiry in seconds of the repeat keys; a repeat is only detected within this hour.
	 */
	private static int CACHE_ONE_HOUR = 3600;

	public static int thread_size = SystemMessage.getInteger("report_thread_size", 50);
	/**
	 * The pool is built once for the class, so every status thread feeds the same fixed number of
	 * workers.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	private static MmsCrontabProcessHandler mmsHandler = new MmsCrontabProcessHandler(thread_size, threadPool);

	private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
	private static FileIntervalWriter submit_writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");
	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");

	private static String mq_type = SystemMessage.getString("mq_type");
	private static SendToMQHandler sendToMQHandler = null;

	static {
		// Outside rocket mode the sender stays null, and parserSuccMsg then takes its Redis
		// branch, which tests the same mq_type.
		if ("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}

	/** Never started; only its public record builders and audit-result push are used. */
	private static AuditApiTaskThread apiTaskThread = new AuditApiTaskThread(-1);

	/**
	 * 2 selects the pass path and 3 the reject path. Any other value still reads both lists but
	 * handles and deletes nothing.
	 */
	private int status;

	public AuditCronTaskThread(int status) {
		this.status = status;
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				// An exception is logged and the loop goes on, so one failing pass does not end
				// the thread.
				process();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				logger.error("sleep_" + e.getMessage(), e);
			}
		}
		logger.info("AuditCronTaskThread  is stop");
		down = true;
	}

	private void process() {
		AuditApiTaskDAO auditApiTaskDAO = new AuditApiTaskDAO();
		List<AuditApiTask> list = auditApiTaskDAO.getListCronTask(status, MSG_TYPE_SMS);
		if (list.size() > 0) {
			logger.info(status + ",sms cron size:" + list.size());
			StringBuffer sb = new StringBuffer();
			for (AuditApiTask task : list) {
				if (status == 2) {
					parserSuccMsg(task, sb);
				} else if (status == 3) {
					parserFailMsg(task, sb);
				}
			}
			// The delete runs only after the whole SMS list has been handled, and it covers just
			// the tasks that appended themselves.
			deleteTask(sb.toString());
		}
		list = auditApiTaskDAO.getListCronTask(status, MSG_TYPE_MMS);
		if (list.size() > 0) {
			logger.info(status + ",mms cron size:" + list.size());
			if (status == 2) {
				mmsHandler.processSuccessList(list);
			} else if (status == 3) {
				mmsHandler.processFail(list);
			}
		}
	}

	/**
	 * Same record and queue as AuditApiTaskThread's pass path. The task is appended to sb when it
	 * was pushed or is a repeat, so a task that throws or whose send is refused stays, with its
	 * repeat key removed, for the next pass.
	 */
	private void parserSuccMsg(AuditApiTask task, StringBuffer sb) {
		String key = "apicron_" + task.getTaskId() + "_" + task.getOtype();
		try {
			// The first reader of a task gets 1 from the increment; any later count means the task
			// was already sent within the hour, so it is only marked for deletion.
			if (JedisUtil.incrwithExpiredtime(key, CACHE_ONE_HOUR) > 1) {
				logger.info(task.getTaskId() + ":repeat");
				sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
				return;
			}
			// The consumer of the queue reads these 22 fields by position. Field 0 carries the
			// prices ("lt,yd,dx", "" or the default "0"), and field 19 holds "1" or "1_" followed
			// by the change channel.
			String[] obj = new String[22];
			obj[0] = "0";
			obj[1] = task.getTaskId();
			obj[2] = task.getIntermdns();
			obj[3] = task.getSpId();
			obj[4] = String.valueOf(task.getUnicomnumber());
			obj[5] = String.valueOf(task.getMobilenumber());
			obj[6] = String.valueOf(task.getTelecomnumber());
			obj[7] = task.getOtype();
			obj[8] = task.getUnicommdns();
			obj[9] = task.getMobilemdns();
			obj[10] = task.getTelcommdns();
			obj[11] = task.getContent();
			obj[12] = task.getSubPort() == null ? "" : task.getSubPort();
			obj[13] = task.getUnicomPaNum();
			obj[14] = task.getMobilePaNum();
			obj[15] = task.getTelcomPaNum();
			obj[16] = task.getCreateid();
			obj[17] = task.getSn();
			obj[18] = task.getMsgfmt();
			obj[19] = StringUtils.isNotBlank(task.getChangeChannel()) ? "1_" + task.getChangeChannel() : "1";
			obj[20] = task.getLtcontent();
			obj[21] = task.getDxcontent();

			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(task.getSpId());
			String level = "1";
			String spType = "2";
			// The SP's level, type and prices are used only for a known SP without API billing
			// that has an sa_id. A known SP without an sa_id keeps the defaults but sends an empty
			// price.
			if (spInfo != null && !"1".equals(spInfo.get("is_api_billing"))) {
				if (StringUtils.isNotEmpty(spInfo.get("sa_id"))) {
					level = spInfo.get("send_priority");
					spType = spInfo.get("sp_type");
					obj[0] = spInfo.get("lt_price") + "," + spInfo.get("yd_price") + "," + spInfo.get("dx_price");
				} else {
					obj[0] = "";
				}
			}
			// send_priority may be empty in the SP map, and an empty level would give a queue name
			// with no suffix.
			if (StringUtils.isEmpty(level)) {
				level = "1";
			}
			// For example, sp_type "1" with level "3" gives apipc_hy_3, and sp_type "3" gives
			// apipc_hl_3. Any other type, including the default "2", gives apipc_yx_3.
			String queueName = ("1".equals(spType) ? "apipc_hy_" : "3".equals(spType) ? "apipc_hl_" : "apipc_yx_") + level;
			JSONArray array = new JSONArray();
			for (String v : obj) {
				array.add(v);
			}
			if ("rocket".equals(mq_type)) {
				boolean ff = sendToMQHandler.send2(array.toString(), queueName, "apipc");
				logger.info("cron " + queueName + "," + task.getSpId() + ",tId:" + task.getTaskId() + ",res:" + ff);
				// On a refused send the repeat key is removed and the task is not appended, so the
				// next pass reads it again as a first send.
				if (!ff) {
					JedisUtil.del(key);
					return;
				}
			} else {
				// Only the list length is logged here; the task is appended whatever the push
				// returned.
				long mq_size = JedisUtil.lpush(queueName, new String[] { array.toString() });
				logger.info("cron " + queueName + "," + task.getSpId() + ",tId:" + task.getTaskId() + ",len:" + mq_size);
			}
			sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
		} catch (Exception e) {
			logger.error(task.getSpId() + "_" + task.getTaskId() + "_" + e.getMessage(), e);
			// As with a refused send, the task stays in the cron table and its key is cleared for
			// a retry.
			JedisUtil.del(key);
		}
	}

	/**
	 * Same as AuditApiTaskThread's reject path: one failure submit and report record per number and
	 * message part, priced per carrier, and the rejected audit result on api_sms_task.
	 */
	private void parserFailMsg(AuditApiTask task, StringBuffer sb) {
		String key = "apicron_" + task.getTaskId() + "_" + task.getOtype();
		if (JedisUtil.incrwithExpiredtime(key, CACHE_ONE_HOUR) > 1) {
			logger.info(task.getTaskId() + ":repeat");
			sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
			return;
		}
		try {
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(task.getSpId() + task.getCreateid());
			String yd_price = "", dx_price = "", lt_price = "";
			if (spInfo != null && !"1".equals(spInfo.get("is_api_billing")) && StringUtils.isNotEmpty(spInfo.get("sa_id"))) {
				yd_price = spInfo.get("yd_price");
				dx_price = spInfo.get("dx_price");
				lt_price = spInfo.get("lt_price");
			}
			String content = task.getContent();
			// The SMS part count allows 70 characters for one part and 67 per part beyond that.
			// For example, 70 characters give 1 part, 71 or 134 give 2, and 135 give 3.
			int length = content.length() <= 70 ? 1 : (content.length() - 1) / 67 + 1;
			// International content of one byte per char splits at 140/134.
			int interLength = content.getBytes().length == content.length()
					? (content.length() <= 140 ? 1 : (content.length() - 1) / 134 + 1) : length;
			// The numbers and prices are parallel arrays of unicom, mobile, telecom and
			// international, so international numbers are priced with yd_price.
			String[] mdnLists = { task.getUnicommdns(), task.getMobilemdns(), task.getTelcommdns(), task.getIntermdns() };
			String[] prices = { lt_price, yd_price, dx_price, yd_price };
			// m is the sequence number across every number and part of the task, not reset per
			// carrier.
			int m = 0;
			for (int l = 0; l < mdnLists.length; l++) {
				if (StringUtils.isEmpty(mdnLists[l])) {
					continue;
				}
				// Only international numbers use the part count for one byte per character.
				int size = l == 3 ? interLength : length;
				for (String mdn : mdnLists[l].split(",")) {
					for (int j = 0; j < size; j++) {
						// A message id has the form taskId_mdn_part, so every part of each number
						// gets its own failure pair.
						String msgId = task.getTaskId() + "_" + mdn + "_" + j;
						writeFail(task, msgId, m++, mdn, j, size, prices[l]);
					}
				}
			}
		} catch (Exception e) {
			logger.error(task.getSpId() + "_" + task.getTaskId() + "_" + e.getMessage(), e);
		}
		// The task is marked for deletion and its rejected audit result pushed even if the loop
		// above threw, so records written before the error are not written again.
		sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
		apiTaskThread.pushInsertRecord(AuditApiTaskThread.createAuditResultToMap(task.getSpId(), task.getTaskId(), task.getOperator(), "2",
				AuditApiTaskThread.AUDITSEARCH_FAIL));
	}

	private void writeFail(AuditApiTask task, String msgId, int seqNo, String mdn, int num, int size, String price) throws Exception {
		// Each record adds one to the day's submit count and fail and one to its report count and
		// fail. For example, 2 numbers of 2 parts each add 4 to all four counters.
		String day = sdf.format(new Date());
		JedisUtil.incr("stat_" + day + "_submitresp_count_0");
		JedisUtil.incr("stat_" + day + "_submitresp_fail_0");
		submit_writer.writeRecord(apiTaskThread.getSubmitString(task.getSpId(), task.getTaskId(), task.getContent(), msgId, seqNo, mdn, num, size,
				task.getSn(), "api", task.getCreateid(), price));
		JedisUtil.incr("stat_" + day + "_report_count_0");
		JedisUtil.incr("stat_" + day + "_report_fail_0");
		arrive_writer.writeRecord(AuditApiTaskThread.getReportString(task.getSpId(), task.getTaskId(), msgId, mdn, num, size, task.getSn(), "api",
				task.getContent(), task.getCreateid(), price));
	}

	/**
	 * Deletes the handled "taskId_otype," entries from the cron table, one call per otype.
	 */
	private void deleteTask(String ids) {
		// An empty buffer comes from a pass where no task appended itself.
		if (StringUtils.isEmpty(ids)) {
			return;
		}
		// Only otypes 0 to 4 are deleted, so an entry with any other otype stays in the table.
		String[] otypes = { "0", "1", "2", "3", "4" };
		for (String otype : otypes) {
			StringBuilder idsOfType = new StringBuilder();
			// The trailing comma of the buffer gives no extra element, because split drops
			// trailing empty strings. For example, "101_0,102_1," yields id 101 for otype 0 and id
			// 102 for otype 1.
			for (String s : ids.split(",")) {
				String[] ss = s.split("_");
				if (otype.equals(ss[1])) {
					idsOfType.append(idsOfType.length() > 0 ? "," : "").append(ss[0]);
				}
			}
			if (idsOfType.length() > 0) {
				AuditApiTaskDAO.deleteListCronTaskById(idsOfType.toString(), otype);
			}
		}
	}
}
