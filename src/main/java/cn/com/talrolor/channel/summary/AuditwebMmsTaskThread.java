/*
 * Drains JSON audit tasks from the Redis list mms_audit_num and turns each task into one send
 * batch for the MMS platform. For each task, process keeps a one-time .audit_old copy of the
 * task's send-object file, cuts the first succesNum lines out of that file, writes them to a
 * numbered .auditPartN file and posts the batch name to the platform's HTTP endpoint. A per-task
 * Redis counter numbers the successive batches of the same task. The task's
 * audit_change_channel_pass_lock_ key is deleted after every attempt, whether the batch succeeded
 * or not.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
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
import java.io.OutputStreamWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditwebMmsTaskThread extends HookThread {

	private static final Logger logger = LoggerFactory.getLogger(AuditwebMmsTaskThread.class);
	
	/**
	 * Name of the Redis list that parserSuccMsg pushes per-number send objects onto.
	 */
	public static String queuename=SystemMessage.getString("apimmspc_queuename", "apimmspc");
	
	public static String AUDITSEARCH_SUCCESS = "彩信批量搜索通过";
	public static String AUDITSEARCH_FAIL = "彩信批量搜索驳回";
	/**
	 * 43200 seconds, used as the expiry of the duplicate-send key in parserSuccMsg.
	 */
	private static int CACHE_TWELVE_HOURS = 12 * 60 * 60;
	
	//提交回执交付失败
	private static String submit_fail_path=SystemMessage.getString("submit_fail_path");
	private static FileIntervalWriter submit_writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");
	private static String arrive_fail_path=SystemMessage.getString("arrive_fail_path");
	private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
    public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    public static int thread_size = SystemMessage.getInteger("report_thread_size",50);
    private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
    
    private static String succ_channelId = SystemMessage.getString("succ_channelId","1");
    public static int audit_deduct_thread_size = SystemMessage.getInteger("audit_deduct_thread_size",8);
    private static ExecutorService threadPool1 = Executors.newFixedThreadPool(audit_deduct_thread_size);
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
    
    private static String mq_type = SystemMessage.getString("mq_type");
    
    /**
     * Stays null unless mq_type is "rocket"; see the static block below.
     */
    private static SendToMQHandler sendToMQHandler = null;
    
    /**
     * Matches one tab-separated key=value pair: a key holds no '=' or tab, and a value runs up to
     * the next tab, so "a=1\tb=" yields (a,1) and (b,"").
     */
    private static String parsePattern = "([^=\t]+)=([^\t]*)";
	private static Pattern pattern = Pattern.compile(parsePattern);
	
	static {
		if("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	@Override
	public void run() {
		// The outer loop polls once per second; the inner loop empties the list before the thread
		// sleeps again.
		while (!stop) {
			try {
				Long len = JedisUtil.llen(0, "mms_audit_num");
				while (!stop && len > 0) {
					long b = System.currentTimeMillis();
					String msgs = JedisUtil.rpop(0,"mms_audit_num");
					long d = System.currentTimeMillis() - b;
					if (msgs != null) {
						// Parsing only checks that the message is JSON. A malformed one throws
						// after it has been popped, so it is dropped and the rest of the list
						// waits for the next pass.
						JSONObject.parseObject(msgs);
						process(msgs);
						long d1 = System.currentTimeMillis() - b - d;
						logger.info("mms_audit_num,"+msgs +",d="+ d + ",d1="+d1+",len="+len);
					}
					// The length is re-read after each pop, so the loop ends only when the list is
					// empty, including entries pushed while it ran.
					len = JedisUtil.llen(0,"mms_audit_num");
				}
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		}
		logger.info("AuditMmsTaskThread  is stop");
		down = true;
	}
	/**
	 * Handles one task from end to end. Any exception is logged and ends the batch, for example a
	 * missing succesNum (unboxing null to int) or a missing task file, but the finally block still
	 * removes the lock.
	 */
	private void process(String msg) {
		long begin = System.currentTimeMillis();
		String spid = null, otype = null, taskid = null;
		try {
			JSONObject task = JSONObject.parseObject(msg);
			spid = task.getString("spid");
			otype=task.getString("otype");
			taskid = task.getString("taskid");
			
			Integer succesNum = task.getInteger("succesNum");
			String file_dir=SystemMessage.getString("sendobject_path", "/data/sms/sendObject");
			// Example: spid S1, taskid 77 and otype 2 give <sendobject_path>/S1/task_S1_77_2.
			String targetFilePath=file_dir+File.separator+spid+File.separator+"task_" + spid + "_" + taskid + "_" + otype;
			File file = new File(targetFilePath);
			
			//只备份一次原文件，发送的时候可能需要原来的文件参数
        	File auditOldFile = new File(targetFilePath + ".audit_old");
        	// The copy is made only while no backup exists, so it holds the file as it was before
        	// the first batch removed any lines; a failed copy is logged and the batch goes on.
        	if(!auditOldFile.exists()) {
        		try {
        			logger.info("mms audit backup file not exist, start backup from:" + targetFilePath + " to " + auditOldFile.getAbsolutePath());
        			FileUtils.copyFile(file, auditOldFile);
        			logger.info("mms copy audit backup file success,from " + targetFilePath + "to " + auditOldFile.getAbsolutePath());
        		} catch(Exception e) {
        			logger.error("mms copy audit backup file error,from " + targetFilePath + "to " + auditOldFile.getAbsolutePath() + ", cause by:" + e.getMessage(), e);
        		}
        	}
			
			//读取文件中前succesNum行记录，并从源文件中移除
			List<String> listContents = readAndRemoveFirstLines(file, succesNum);
			//累加批次号 mad =>mms audit
			String incrKey = "mad_suffix_"+spid+"_"+taskid+"_"+otype;
			// The counter starts at 1 on the task's first batch, so batches are named auditPart1,
			// auditPart2 and so on.
			Long val = JedisUtil.incr(incrKey);
			if(val == 1){
				// 4320 minutes is 259200 seconds, three days; the expiry is set only on the first
				// increment, so later batches don't extend it.
				JedisUtil.expire(incrKey, 4320 * 60);
			}
			//生成当前批次文件
			String suffixName = "auditPart" + val;
			String preBatchFilePath = targetFilePath + "." +suffixName;
			writeThisBatchSendFile(preBatchFilePath, listContents);
			
			//调用彩信平台接口，跑数据
			int pmResult = sendIMessageMmsHttp(taskid, otype, "clp_" + suffixName);
			// -1 means the call failed or the platform answered -1; the batch file stays on disk
			// either way, and nothing is retried here.
			if(pmResult == -1) {
				logger.error("sendPmMessageHttp error,taskid:" + taskid + ",otype:" + otype + ",suffixName:" + suffixName);
			} else {
				logger.info("sendPmMessageHttp success, result:" + pmResult + ",taskid:" + taskid + ",otype:" + otype + ",suffixName:" + suffixName);
			}
			
			long duraitin = System.currentTimeMillis() - begin;
			logger.info("audit_web:" + msg + ",(time:" + duraitin + "ms)");
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			//移除锁
			removeAuditChangeChannelPassLock(taskid, spid, otype);
		}
	}
	
	/**
	 * Deletes the task's lock key; errors are caught and logged, so they can't escape from
	 * process's finally block.
	 */
	private void removeAuditChangeChannelPassLock(String taskId, String spId, String otype) {
		try {
			String key = "audit_change_channel_pass_lock_" + taskId + "_" + spId + "_" + otype;
			Long count = JedisUtil.del(key);
			logger.info("removeAuditChangeChannelPassLock:" + key + ",count:" + count);
		} catch(Exception e) {
			logger.error("removeAuditChangeChannelPassLock error:" + e.getMessage(), e);
		}
	}
	
	/**
	 * 批量写入文件(用于审核通过之后，创建新的发送文件写入)
	 * @param preBatchFilePath
	 * @param listContents
	 */
	private void writeThisBatchSendFile(String preBatchFilePath, List<String> listContents) {
		// The writer truncates an existing file of the same name and encodes as UTF-8.
		File preBatchFile;
		BufferedWriter writer = null;
		try {
			preBatchFile = new File(preBatchFilePath);
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(preBatchFile), "UTF-8"));
			for(String line : listContents) {
				writer.write(line);
				writer.newLine();
			}
			writer.flush();
		} catch (IOException e) {
			logger.error("writeThisBatchSendFile error:" + e.getMessage() + ",lines:" + listContents, e);
			// The rethrow makes process skip the HTTP call. The lines were already cut from the
			// task file, so they remain only in the .audit_old copy.
			throw new RuntimeException("writeThisBatchSendFile error:" + preBatchFilePath, e);
		} finally {
			if(writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					logger.error("writeThisBatchSendFile close writer error:" + e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Builds one per-number send object. An otype of "1", "2" or "3" selects the unicom, mobile or
	 * telcom block, and only that block gets total "1", the number and a one-element vars array;
	 * the other blocks get "0" and empty numbers, and any other otype leaves all three at "0". The
	 * object is pushed to queuename unless the mmsaudit_<taskid>_<mdn> counter shows it was
	 * already queued within twelve hours.
	 */
	private void parserSuccMsg(String msg, String content, String mdn, String vars){
			// The message is parsed outside the try, so a non-JSON msg propagates to the caller,
			// while the catch below can still read spid and taskid.
			JSONObject task = JSONObject.parseObject(msg);
		try {
			String otype=task.getString("otype");
			JSONObject sendObject = new JSONObject();
			sendObject.put("taskId", task.getString("taskid"));
			sendObject.put("spId", task.getString("spid"));
			
			JSONArray vararray = new JSONArray();
			vararray.add(JSONObject.parse(vars));
			if ("1".equals(otype)) {
				sendObject.put("unicom_total", "1");
				sendObject.put("unicomMdns", mdn);
				sendObject.put("unicom_vars", vararray);
			} else {
				sendObject.put("unicom_total", "0");
				sendObject.put("unicomMdns", "");
			}
			if ("2".equals(otype)) {
				sendObject.put("mobile_total", "1");
				sendObject.put("mobileMdns", mdn);
				sendObject.put("mobile_vars", vararray);
			} else {
				sendObject.put("mobile_total", "0");
				sendObject.put("mobileMdns", "");
			}
			
			if ("3".equals(otype)) {
				sendObject.put("telcom_total", "1");
				sendObject.put("telcomMdns", mdn);
				sendObject.put("telcom_vars", vararray);
			} else {
				sendObject.put("telcom_total", "0");
				sendObject.put("telcomMdns", "");
			}
			
			sendObject.put("content", content);
			sendObject.put("subport", "");
			sendObject.put("uId", "");
			sendObject.put("sn", "mmsweb");
			String key = "mmsaudit_" + task.getString("taskid") + "_" + mdn;
			long begin = System.currentTimeMillis();
			String array_string = sendObject.toString();
			// The counter returns 1 the first time a task/number pair is seen; any higher value
			// marks a repeat, which is logged and skipped.
			Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_TWELVE_HOURS);
			if (flag > 1) {
				logger.info(array_string + ":repeat");
				return;
			}
			 
			logger.info("array_string:" + array_string);
			long mq_size = JedisUtil.lpush(queuename,array_string);
			
			long end = System.currentTimeMillis() - begin;
			logger.info(queuename+"," + task.getString("spid") + "," + mdn + ",tId:" + task.getString("taskid")+",len:"+mq_size
					+ ",content:" + content +",vars:"+vararray+ "(" + end + "ms)");
		} catch (Exception e) {
			logger.error(task.getString("spid") + "_" + task.getString("taskid") + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * 读取文件头lineNum条记录，并从文件中移除
	 * @param file
	 * @param lineNum
	 * @return
	 */
	private static List<String> readAndRemoveFirstLines(File file, int lineNum) throws IOException {
		List<String> strList = new ArrayList<String>();
		RandomAccessFile raf = null;
		// Mode "rw" below would create a missing file, so a missing task file is reported instead.
		if (!file.exists()) {
			throw new FileNotFoundException("task file not exist:" + file.getAbsolutePath());
		}
		try {
			raf = new RandomAccessFile(file, "rw");
			// Starts at 0; the write position later trails the read position by the byte length of
			// the removed lines.
			long writePosition = raf.getFilePointer();
			
			String line;
			for (int i = 0; i < lineNum; i++) {
				if ((line = raf.readLine()) != null) {
					// readLine maps each byte to one char, so re-encoding as ISO-8859-1 restores
					// the raw bytes, which are then decoded as UTF-8; line terminators are not
					// kept.
					line = new String(line.getBytes("ISO-8859-1"),"utf-8");
					strList.add(line);
				} else {
					break;
				}
			}
			// Example: for "a\nb\nc\n" and a lineNum of 2, two lines are read and readPosition is
			// 4.
			long readPosition = raf.getFilePointer();

			byte[] buff = new byte[1024];
			int n;
			// Shifts the rest of the file forward in 1024-byte chunks: it reads at readPosition,
			// writes at writePosition, then seeks back to read on. In the example, "c\n" is copied
			// to offset 0.
			while (-1 != (n = raf.read(buff))) {			
				raf.seek(writePosition);
				raf.write(buff, 0, n);
				readPosition += n;
				writePosition += n;
				raf.seek(readPosition);
			}
			// Cuts off the leftover tail, leaving 2 bytes in the example. When lineNum exceeds the
			// line count the file ends up empty, and a lineNum of 0 leaves it unchanged.
			raf.setLength(writePosition);
		} catch (IOException e) {
			// I/O errors during the read or the shift are only logged, so the caller gets whatever
			// lines were read and the file may be partly rewritten.
			logger.error("file:" + file.getAbsolutePath() + "read and delete exception:" + e.getMessage(), e);
		} finally {
			if (raf != null) {
				try {
					raf.close();
				} catch (IOException e) {
					logger.error("file:" + file.getAbsolutePath() + " close exception:" + e.getMessage(), e);
				}
			}
		}
		return strList;
	}
	
	/**
	 * Posts the batch to the MMS platform as form parameters and returns the platform's integer
	 * answer, or -1 when the request, the URL-decoding or the integer parsing fails.
	 */
	public int sendIMessageMmsHttp(String taskID, String otype, String suffixName) {
		int result = -1;
		String sendMmsPc = SystemMessage.getString("sendMmsPc", "http://mmspc.example:7713/pushControl/SendControl.do");
		long begin = System.currentTimeMillis();
		PostMethod post = new PostMethod(sendMmsPc);
		try {
			logger.info("PushMmsService url ---------->" + sendMmsPc);
			HttpClient httpClient = new HttpClient();
			// 以utf-8形式提交参数
			httpClient.getParams().setParameter("http.protocol.content-charset", "utf-8");
			post.addParameter("taskid", taskID);
			// A null otype is sent as "0".
			post.addParameter("otype", otype == null ? "0" : otype);
			post.addParameter("suffixName", suffixName);
			httpClient.executeMethod(post);
			String info = post.getResponseBodyAsString();
			
			info = URLDecoder.decode(info, "utf-8");
			logger.debug("info:" + info);
			if(info != null) {
				result = Integer.parseInt(info);
				long end = System.currentTimeMillis();
				if (result == -1) {
					logger.info("taskid:" + taskID + " mms-pc result:" + result + " mms-pc url:" + sendMmsPc);
				} else {
					logger.info(taskID + " mms-pc result:" + result + "(" + ((end - begin)) + "ms)");
				}
			}
		} catch (Exception e) {
			logger.error("taskId:" + taskID + "call mms-pc exception:" + e.getMessage() + ", mms-pc url:" + sendMmsPc);
		} finally {
			// 释放链接
			post.releaseConnection();
		}
		return result;
	}
}
