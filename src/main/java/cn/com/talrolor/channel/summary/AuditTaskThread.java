/*
 * Takes audit tasks from the Redis list "sms_audit_num" and, for each one, cuts a batch of lines
 * off the front of the task's send file into a numbered part file, then asks an HTTP push-control
 * service to send that part. run drains the list. A task with change = 1 first goes through
 * ChangeChannelDAO, then process. process backs up the task file once, calls
 * readAndRemoveFirstLines, names the part from a Redis counter, writes it with
 * writeThisBatchSendFile and calls sendPmMessageHttp, and in finally it deletes the task's
 * channel-change lock. parserSuccMsg builds a 22-field record for one number and queues it by
 * priority, deduplicated through a Redis counter.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.ChangeChannelDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 审核任务处理线程
 * 
 */
public class AuditTaskThread extends HookThread {
	private static Logger logger = LoggerFactory.getLogger(AuditTaskThread.class);
	public static String queuename = SystemMessage.getString("apipc_queuename", "apipc");
	public static String AUDITSEARCH_SUCCESS = "批量搜索通过";
	public static String AUDITSEARCH_FAIL = "批量搜索驳回";

	/**
	 * 43200 seconds is twelve hours, the expiry given to the per-number dedup key in
	 * parserSuccMsg.
	 */
	private static int CACHE_TWELVE_HOURS = 43200;
	private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
	private static FileIntervalWriter submit_writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");
	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");

	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	public static int thread_size = SystemMessage.getInteger("report_thread_size", 50);
	private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	private static String succ_channelId = SystemMessage.getString("succ_channelId", "1");

	public static int audit_deduct_thread_size = SystemMessage.getInteger("audit_deduct_thread_size", 8);
	private static ExecutorService threadPool1 = Executors.newFixedThreadPool(audit_deduct_thread_size);

	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

	private static String mq_type = SystemMessage.getString("mq_type");

	private static SendToMQHandler sendToMQHandler = null;

	static {
		// The handler is set only when mq_type is "rocket", and parserSuccMsg reads it only under
		// the same check; any other type goes to a Redis list instead.
		if ("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}

	private static String save_audit_result;
	static {
		save_audit_result = SystemMessage.getString("save_audit_result", "1");
	}

	/**
	 * Matches tab-separated key=value pairs: group 1 holds no '=' or tab, and group 2 may be
	 * empty, so "a=1\tb=" gives (a,"1") and (b,"").
	 */
	private static String parsePattern = "([^=\t]+)=([^\t]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);

	/**
	 * 启动过程
	 */
	public void run() {
		// Loops until the inherited stop flag is set, then sets down so the hook side can see that
		// the thread has finished.
		while (true) {
			if (stop)
				break;
			try {
				// The length is read again after every pop, so the inner loop drains the list
				// until it is empty or stop is set.
				Long len = JedisUtil.llen(0, "sms_audit_num");

				while (true) {
					if (stop)
						break;
					if (len <= 0) {
						break;
					}

					long b = System.currentTimeMillis();
					// rpop can return null when another consumer empties the list between llen and
					// rpop; that message is skipped and the length is checked again.
					String msgs = JedisUtil.rpop(0, "sms_audit_num");

					long d = System.currentTimeMillis() - b;
					if (msgs != null) {
						JSONObject task = JSONObject.parseObject(msgs);
						Integer change = task.getInteger("change");
						if (change != null && change == 1) {
							ChangeChannelDAO changeChannelDao = new ChangeChannelDAO();
							int result = changeChannelDao.changeChannel(task);
							logger.info("changeChannel result:" + result + ",task:" + task);
						}
						process(msgs);

						// d times the rpop alone, and d1 times the channel change plus process.
						long d1 = (System.currentTimeMillis() - b - d);
						logger.info("sms_audit_num," + msgs + ",d=" + d + ",d1=" + d1 + ",len=" + len);
					}
					len = JedisUtil.llen(0, "sms_audit_num");
				}

			} catch (Exception e) {
				// An exception ends this drain round; after the one-second sleep the outer loop
				// starts a new one.
				logger.error(e.getMessage(), e);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		logger.info("AuditApiTaskThread  is stop");
		down = true;
	}

	private void process(String msg) {
		// Declared outside the try so the finally can build the lock key; if parsing fails they
		// stay null and the key contains "null".
		String spid = null, otype = null, taskid = null;
		try {
			long begin = System.currentTimeMillis();
			JSONObject  task = JSONObject.parseObject(msg);
			

			spid = task.getString("spid");
			String uId = task.getString("uId");
			otype = task.getString("otype");
			taskid = task.getString("taskid");
			// If succesNum is missing, unboxing it for readAndRemoveFirstLines throws, and the
			// catch below logs it.
			Integer succesNum = task.getInteger("succesNum");
			String file_dir = SystemMessage.getString("sendobject_path", "/data/sms/sendObject");
			// For example, spid 100, taskid 7 and otype 1 give
			// /data/sms/sendObject/100/task_100_7_1.
			String targetFilePath = file_dir + File.separator + spid + File.separator + "task_" + spid + "_" + taskid + "_" + otype;
			File file = new File(targetFilePath);
			
			File auditOldFile =new File(targetFilePath + ".audit_old");
			// The backup is made only when absent, so it is taken before the first batch removes
			// lines and keeps the full starting contents; a failed copy is logged and the batch
			// goes on.
			if (!auditOldFile.exists()) {
				try {
					logger.info("audit backup file not exist, start backup from:" + targetFilePath + " to " + auditOldFile.getAbsolutePath());
					FileUtils.copyFile( file, auditOldFile);
					logger.info("copy audit backup file success,from " + targetFilePath + "to "  + auditOldFile.getAbsolutePath());
				}catch (Exception e) {
					logger.error("copy audit backup file error,from " + targetFilePath + "to "  + auditOldFile.getAbsolutePath() + ", cause by:" + e.getMessage(), e);
				}
			}
			
			// The lines are cut from the task file itself, so the next message for the same task
			// takes the lines that follow.
			List<String> listContents = readAndRemoveFirstLines(file, succesNum);
			String incrKey = "ad_suffix_" + spid +"_" + taskid + "_" + otype;
			// The counter gives 1, 2, 3… per task across messages; the first increment also sets a
			// 259200-second (three-day) expiry. With val 3 the part file is
			// task_100_7_1.auditPart3 and the service receives "clp_auditPart3".
			Long val = JedisUtil.incr(incrKey);
			if (val == 1) {
				JedisUtil.expire(incrKey,259200);
			}
			String suffixName = "auditPart" + val; 
			String preBatchFilePath = targetFilePath + "." + suffixName;
			// A write failure throws before the HTTP call, after the lines have already been cut
			// from the task file.
			writeThisBatchSendFile(preBatchFilePath, listContents);
			
			
			// A result of -1 is only logged. The channel lock is removed in finally either way,
			// also when the task file is missing or the batch file cannot be written.
			int pmResult = sendPmMessageHttp(taskid, otype, "clp_" + suffixName);
			if (pmResult == -1) {
				logger.error("sendPmMessageHttp error,taskid:" + taskid + ",otype:" + otype + ",suffixName:" + suffixName);
			} else {
				logger.info("sendPmMessageHttp success, result:" + pmResult + ",taskid:" + taskid + ",otype:" + otype + ",suffixName:" + suffixName);
			} 
			
			long duraitin = System.currentTimeMillis() - begin;
			logger.info("audit_web:" + msg + ",(time:" + duraitin + "ms)");
			
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			//解除审核变更通道锁
			removeAuditChangeChannelPassLock(taskid,spid, otype);
		}
	}
	
	private void removeAuditChangeChannelPassLock(String taskId, String spId, String otype) {
		try {
			//key = "audit_change_channel_pass_lock_taskid_spid_otype"
			String key = "audit_change_channel_pass_lock_" + taskId + "_" + spId + "_" + otype;
			// del returns the number of keys removed, 0 when no lock was held; errors are caught
			// so nothing escapes process's finally.
			Long count = JedisUtil.del(key);
			logger.info("removeAuditChangeChannelPassLock:" + key +",count:" + count);
		}catch (Exception e) {
			logger.error("removeAuditChangeChannelPassLock error:"+e.getMessage(), e); 
		}
	}

	private void writeThisBatchSendFile(String preBatchFilePath, List<String> listContents) {
		// 把内容写入批次文件里
		BufferedWriter writer = null;
		try {
			File preBatchFile = new File(preBatchFilePath);
			// Written as UTF-8, the charset readAndRemoveFirstLines decodes the task file with.
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(preBatchFile), "UTF-8"));
			for (String line : listContents) {
				writer.write(line);
				writer.newLine();
			}
			writer.flush();
		} catch (IOException e) {
			logger.error("writeThisBatchSendFile error:" + e.getMessage() + ",lines:" + listContents, e);
			// Rethrown so that process's catch skips the HTTP call for a part that was not
			// written.
			throw new RuntimeException("writeThisBatchSendFile error:" + preBatchFilePath, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error("writeThisBatchSendFile close writer error:" + e.getMessage(), e);
				}
			}
		}

	}
	
	private void parserSuccMsg(String msg, String mdn, String content, String userId) {
		try {
			JSONObject task = JSONObject.parseObject(msg);
			Integer otype = task.getInteger("otype");
			// Slot 0 starts as "0" and may be replaced by SP pricing below; slots 2 and 12–15 are
			// sent empty.
			String[] obj = new String[22];
			obj[0] = "0";
			obj[1] = task.getString("taskid");
			obj[2] = "";// sendtime
			obj[3] = task.getString("spid");

			// Slots 4–6 flag which otype (1, 2 or 3) applies, and slots 8–10 carry the number in
			// the matching position. otype 2 gives obj[5]="1", obj[9]=mdn, and "0"/"" elsewhere. A
			// null otype throws here and is caught.
			if (otype == 1) {
				obj[4] = "1";
				obj[8] = mdn;
			} else {
				obj[4] = "0";
				obj[8] = "";
			}

			if (otype == 2) {
				obj[5] = "1";
				obj[9] = mdn;
			} else {
				obj[5] = "0";
				obj[9] = "";
			}

			if (otype == 3) {
				obj[6] = "1";
				obj[10] = mdn;
			} else {
				obj[6] = "0";
				obj[10] = "";
			}

			obj[7] = otype.toString();
			obj[11] = content;
			obj[12] = "";// source
			obj[13] = "";// submitdate
			obj[14] = "";// arrivedate
			obj[15] = "";// mo_time
			obj[16] = userId;
			obj[17] = "web";
			obj[18] = "";
			obj[19] = "1";
			obj[20] = "";
			obj[21] = "";

			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(task.getString("spid"));

			// 子账号按通道计费的话传回通道费用，不按通道计费传参到扣费看是否问题
			if (spInfo != null) {
				String is_api_billing = spInfo.get("is_api_billing");
				// When the SP is not API-billed, slot 0 becomes "lt,yd,dx" prices if sa_id is set,
				// for example "0.04,0.05,0.045", and otherwise "".
				if (!"1".equals(is_api_billing)) {
					if ((spInfo.get("sa_id") != null && !"".equals(spInfo.get("sa_id")))) {
						String lt_price = spInfo.get("lt_price");
						String yd_price = spInfo.get("yd_price");
						String dx_price = spInfo.get("dx_price");
						obj[0] = lt_price + "," + yd_price + "," + dx_price;
					} else {
						obj[0] = "";
					}
				}
			}

			String key = "audit_" + task.getString("taskid") + "_" + mdn;

			long begin = System.currentTimeMillis();
			JSONArray array = new JSONArray();

			for (int j = 0; j < obj.length; j++) {
				String v = obj[j];
				array.add(v);
			}

			String array_string = array.toString();

			// 去重缓存
			Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_TWELVE_HOURS);
			// The counter for taskid plus number is 1 on first sight; any repeat within twelve
			// hours returns more than 1, and that record is dropped.
			if (flag > 1) {
				logger.info(array_string + ":repeat");
				return;
			}

			// With no SP entry, spInfo is null here and the exception goes to the catch.
			String level = spInfo.get("send_priority");
			if (level == null || "".equals(level)) {
				level = "1";
			}

			String spType = spInfo.get("sp_type");
			String quename_prefix = "apipc_yx_";
			
			// The prefix follows sp_type and defaults to apipc_yx_, and priority defaults to "1";
			// sp_type 3 with priority 2 gives queue apipc_hl_2.
			if ("1".equals(spType)) {
				quename_prefix = "apipc_hy_";
			} else if ("2".equals(spType)) {
				quename_prefix = "apipc_yx_";
			} else if ("3".equals(spType)) {
				quename_prefix = "apipc_hl_";
			}
			
			String queueName = quename_prefix + level;
			if ("rocket".equals(mq_type)) {
				boolean ff = sendToMQHandler.send2(array_string, queueName, "apipc");
				long end = System.currentTimeMillis() - begin;
				logger.info(queueName + "," + task.getString("spid") + ",mdn:" + mdn + ",tId:" + task.getString("taskid") + ",content:" + content + ",res:" + ff + "(" + end + "ms)");
			} else {
				long mq_size = JedisUtil.lpush(queueName, array_string);
				long end = System.currentTimeMillis() - begin;
				logger.info(queueName + "," + task.getString("spid") + ",mdn:" + mdn + ",tId:" + task.getString("taskid") + ",len:" + mq_size + ",content:" + content + "(" + end + "ms)");
			}
		} catch (Exception e) {
			logger.error("msg:" + msg.toString() + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the first lineNum lines and removes them from the file in place. A missing file
	 * throws FileNotFoundException; any other IOException is logged and whatever lines were read
	 * so far are returned.
	 */
	private static List<String> readAndRemoveFirstLines(File file, int lineNum) throws IOException {
		List<String> strList = new ArrayList<>();
		RandomAccessFile raf = null;
		if (!file.exists()) {
			throw new FileNotFoundException("task file not exist:" + file.getAbsolutePath());
		}
		try {
			raf = new RandomAccessFile(file, "rw");
			// The write position starts at 0, where the lines that remain will be moved to.
			long writePosition = raf.getFilePointer();
			for (int i = 0; i < lineNum; i++) {
				String line = null;
				String line1 = raf.readLine();
				if (line1!=null) {
					// RandomAccessFile.readLine turns each byte into one char, so encoding back as
					// ISO-8859-1 recovers the raw bytes, which are then decoded as UTF-8. Reading
					// stops early when the file has fewer than lineNum lines.
					line	= new String(line1.getBytes("ISO-8859-1"), "utf-8");
					strList.add(line);
				}else {
					break;
				}				
			}
			long readPosition = raf.getFilePointer();
			byte[] buff = new byte[1024];
			int n;
			// Shifts the rest of the file forward over the lines read, 1024 bytes at a time.
			// Removing 30 bytes of lines from a 100-byte file copies bytes 30–99 to 0–69, and
			// setLength(70) then drops the old tail. With lineNum 0 each block is copied onto
			// itself and the length is unchanged.
			while (-1 != (n = raf.read(buff))) {
				raf.seek(writePosition);
				raf.write(buff, 0, n);
				readPosition += n;
				writePosition += n;
				raf.seek(readPosition);
			}
			raf.setLength(writePosition);
			logger.info("file:" + file.getAbsolutePath() + "line size:" + strList.size() + ",writePosition:" + writePosition + ",readPosition:" + readPosition);
		} catch (IOException e) {
			logger.error("readAndRemoveFirstLines error:" + e.getMessage(), e);
		} finally {
			try {
				if (raf != null) {
					raf.close();
				}
			} catch (IOException e) {
				logger.error("close file error:" + e.getMessage(), e);
			}
		}
		return strList;
	}
	
	public int sendPmMessageHttp(String taskID, String otype, String suffixName) {
		int result = -1;
		String sendPc = SystemMessage.getString("sendPc", "http://webpc.example:7711/pushControl/SendControl.do");
		long begin = System.currentTimeMillis();
		PostMethod post = new PostMethod(sendPc);
		try {
			HttpClient httpClient = new HttpClient();
			logger.info("taskID" + taskID + "Push Service url ---------->" + sendPc);
			httpClient.getParams().setParameter("http.protocol.content-charset", "utf-8");
			post.addParameter("taskid", taskID);
			// A null otype is sent as "0"; taskid and suffixName are posted as given.
			post.addParameter("otype", otype == null ? "0" : otype);
			post.addParameter("suffixName", suffixName);
			httpClient.executeMethod(post);

			String info = post.getResponseBodyAsString();
			// The body is URL-decoded and must be a bare integer; a network error, a null body or
			// a non-numeric body leaves result at -1.
			info = URLDecoder.decode(info, "utf-8");
			logger.debug(taskID + "info:" + info);
			if (info != null) {
				result = Integer.parseInt(info);
				long end = System.currentTimeMillis();
				if (result == -1) {
					logger.info("taskid:" + taskID +  " pc result:" + result + " pc url:" + sendPc);
				} else {
					logger.info(taskID + " pc result:" + result + "(" + (end - begin) + "ms)");
				}
			}
		} catch (Exception e) {
			logger.error("taskId:" + taskID + "send web pc error:" + e.getMessage(), e);
		} finally {
			// Runs on every path so the connection is released even when the post or parsing
			// fails.
			post.releaseConnection();
		}
		return result;
	}

}
