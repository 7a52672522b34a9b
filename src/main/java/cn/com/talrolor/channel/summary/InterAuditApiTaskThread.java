/*
 * Polls international SMS audit tasks in one status and finishes them. Passed tasks (status 2) are
 * priced, built into a 22-element JSON array and queued for sending. Rejected tasks (status 3) are
 * written out as failed submit and report records. run calls process in a loop, and process drains
 * batches from InterAuditApiTaskDAO into processSuccList or processFail. Both paths guard each
 * task with a Redis counter keyed audit_ plus its iid, collect the handled iids for deleteTask,
 * and push an audit-result insert line through pushInsertRecord, using SendToMQHandler when
 * mq_type is "rocket" and Redis lists otherwise.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.AuditApiTaskDAO;
import cn.com.talrolor.channel.dao.InterAuditApiTaskDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.CountryCodeHandler;
import cn.com.talrolor.util.CountryPriceHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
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

/**    
 * Title:InterAuditApiTaskThread   
 * Description: 国际短信审核任务处理
 *    
 */
public class InterAuditApiTaskThread extends HookThread {
	
	private static Logger logger = LoggerFactory.getLogger(InterAuditApiTaskThread.class);
	
	/**
	 * Chooses which tasks getListInterAuditTask returns and which branch process takes: 2 for the
	 * pass path, 3 for the reject path, and any other value fetches but handles nothing.
	 */
	private int status;
	
	public static String queuename = SystemMessage.getString("apipc_queuename", "apipc");
	
	/**
	 * Written as AUDIT_DESC in the audit-result record: the first on the pass path, the second on
	 * the reject path.
	 */
	public static String AUDITSEARCH_SUCCESS="国际短信批量搜索通过";
	public static String AUDITSEARCH_FAIL="国际短信批量搜索驳回";
	
	/**
	 * Expiry handed to JedisUtil.incrwithExpiredtime for each audit_ repeat key; 43200 seconds is
	 * twelve hours.
	 */
	private static int CACHE_TWELVE_HOURS  = 43200;
	
	private static String submit_fail_path = SystemMessage.getString("inter_submit_fail_path","/data/flume/fail/inter_submit/");
	/**
	 * Both writers are static, so every instance and every pool worker appends to the same submit
	 * and arrive fail files.
	 */
	private static FileIntervalWriter submit_writer = new FileIntervalWriter(submit_fail_path,"submit_fail_");
	private static String arrive_fail_path= SystemMessage.getString("inter_arrive_fail_path","/data/flume/fail/inter_arrive/");
	private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path,"arrive_fail_");
	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * REPORT_FORMAT gives compact stamps such as ARRIVE_TIME and createtime, FORMAT gives
	 * SEND_TIME in submit records, and sdf gives the day part of the stat_ counter keys.
	 */
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public static int thread_size = SystemMessage.getInteger("report_thread_size",50);
	/**
	 * Sized to thread_size, the same count processSuccList splits a full batch into, so each slice
	 * can get its own worker.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	
	private static String succ_channelId = SystemMessage.getString("succ_channelId", "1");
	
	
	public static int audit_deduct_thread_size = SystemMessage.getInteger("audit_deduct_thread_size",8);
	private static ExecutorService threadPool1 = Executors.newFixedThreadPool(audit_deduct_thread_size);
	
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	
	
	private static String mq_type = SystemMessage.getString("mq_type");

	/**
	 * Left null unless mq_type is "rocket"; every send through it in this class sits behind that
	 * same check.
	 */
	private static SendToMQHandler sendToMQHandler = null;
	static{
		if("rocket".equals(mq_type)){
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	/**
	 * Only the pass path checks this; rejected tasks always push their audit result.
	 */
	private static String save_audit_result = SystemMessage.getString("save_audit_result","1");
	
	private static CountryCodeHandler countryUtil = CountryCodeHandler.getInstance();
	
	public InterAuditApiTaskThread(int status) {
		this.status = status;
	}
	
	/**
	 * Handles one fetch-and-drain cycle, then waits five seconds, until the inherited stop flag is
	 * set. An exception from process is logged, so one bad cycle doesn't end the thread. down is
	 * set only after the loop exits.
	 */
	public  void run() {
		while (!stop) {
			try {
				process();
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
		}
		logger.info("InterAuditApiTaskThread  is stop");
		down = true;
	}

	private  void process() {
		List<AuditApiTask>  list = null;
		try {
			long begin = System.currentTimeMillis();
			InterAuditApiTaskDAO auditApiTaskDAO = new InterAuditApiTaskDAO();
			list = auditApiTaskDAO.getListInterAuditTask(status);
			long duraitin = System.currentTimeMillis() - begin;
			if(list.size()>0) {
				logger.info(status + ",getListAuditTask:" + duraitin + ",size:" + list.size());
			}
			// Keeps fetching and handling batches until a fetch comes back empty or starts with
			// the same task as the last batch, so one call drains the backlog. Status 2 handles
			// passed tasks and status 3 handles rejected ones.
			while(list != null && list.size() > 0) {
				begin = System.currentTimeMillis();
				if(status == 2) {
					processSuccList(list,auditApiTaskDAO);
				} else if (status == 3) {
					processFail(list,auditApiTaskDAO);
				}
				// Records the first iid of the batch just handled so the refetch below can tell
				// whether it got back the same batch.
				String lastIid = String.valueOf(list.get(0).getIid());
				list = auditApiTaskDAO.getListInterAuditTask(status);
				if(list != null && list.size() > 0 && lastIid.equals(String.valueOf(list.get(0).getIid()))) {
					break;
				}
				// This duration covers handling the previous batch plus the refetch, not the fetch
				// alone.
				duraitin = System.currentTimeMillis() - begin;
				if(list.size()>0) {
					logger.info(status + ",getListAuditTask:" + duraitin + ",size:" + list.size());
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
		
		
	}
	/**
	 * A batch exactly LIMIT long is split across the pool, and the calling thread waits on the
	 * latch. A shorter batch is handled inline on this thread with one delete at the end. The DAO
	 * argument is not used here.
	 */
	private void processSuccList(List<AuditApiTask> list, InterAuditApiTaskDAO auditApiTaskDAO) {
		StringBuffer sb = new StringBuffer();
		try {
			if(list.size() == AuditApiTaskDAO.LIMIT) {
				// The latch starts at thread_size and each SendMsgThread counts down in finally,
				// so await returns only after every slice has finished, even slices that threw.
				CountDownLatch cdl=new CountDownLatch(thread_size);
				for(int i = 0; i < thread_size; i ++) {
					// Slice bounds multiply before dividing, so uneven splits still cover the
					// whole list. With LIMIT 120 and thread_size 50, slice 0 is 0..2, slice 1 is
					// 2..4 and slice 2 is 4..7, and the last ends at 120. If LIMIT is below
					// thread_size, some slices are empty and their deleteTask call does nothing.
					List<AuditApiTask> list1 = list.subList(i * AuditApiTaskDAO.LIMIT/thread_size, (i +1) * AuditApiTaskDAO.LIMIT/thread_size);
					SendMsgThread st=new SendMsgThread(list1,cdl);
	                threadPool.execute(st);
				}
				cdl.await();
			} else {
				for (int i=0;i<list.size();i++) {
					AuditApiTask task = list.get(i);
					parserSuccMsg(task,sb);
				}
				String ids = sb.toString();
				deleteTask(ids);
			}
		} catch (Exception e) {
			logger.warn("process line error: " + e.getMessage(),e);
		}
		
	}
	
	/**
	 * Worker for one slice of a full pass batch. It keeps its own StringBuffer of handled iids and
	 * deletes them as a group when the slice is done, so the slices don't share any buffer.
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
				for (int i=0;i<list.size();i++) {
					AuditApiTask task = list.get(i);
					parserSuccMsg(task,sb);
				}
				String ids = sb.toString();
				deleteTask(ids);
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e.getMessage(),e);
			} finally {
				if(cdl != null) cdl.countDown();
			}
		}
		
	}
	//成功数据
	private void parserSuccMsg(AuditApiTask task, StringBuffer sb) {
		String key = "audit_" + task.getIid();
		try {
			// Positions are fixed for whoever reads the queue. 17, 18, 20 and 21 stay null when
			// the task lacks those values and become JSON nulls, and 19 is always "1".
			String[] obj = new String[22];
			obj[0] =  "0";
			obj[1] =  task.getTaskId();
			obj[2] =  task.getIntermdns();//手机号
			obj[3] =  task.getSpId();//spId
			obj[4] =  String.valueOf(0);//mdnSize
			obj[5] =  String.valueOf(0);//联通条数
			obj[6] =  String.valueOf(0);//移动条数
			obj[7] =  String.valueOf(0);//电信条数
			obj[8] =  "";//is_over 
			obj[9] =  "";//extno
			obj[10] =  "";//size
			obj[11] = task.getContent();//content
			obj[12] = task.getSubPort()==null?"":task.getSubPort();
			obj[13] = task.getUnicomPaNum();//联通子通道号
			obj[14] = task.getMobilePaNum();//移动子道号
			obj[15] = task.getTelcomPaNum();//电信子通道号
			obj[16] = "";//权重
			if(task.getSn() !=null){
				obj[17] = task.getSn();
			}
			if(task.getMsgfmt() !=null){
				obj[18] = task.getMsgfmt();
			}
			obj[19] = "1";
			if(task.getLtcontent() !=null){
				obj[20] = task.getLtcontent();
			}
			if(task.getDxcontent() !=null){
				obj[21] = task.getDxcontent();
			}
			// obj[0] carries the price. It stays "0" when spInfo is missing, when is_api_billing
			// is "1", when the price group has no map, when the number has no country, or when
			// that country has no price.
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(task.getSpId());
			if(spInfo !=null){
				String is_api_billing = spInfo.get("is_api_billing");
				if(!"1".equals(is_api_billing)){
					String inter_price_group = spInfo.get("inter_price_group");
					String inter_price_rate = spInfo.get("inter_price_rate");
					if(inter_price_rate ==null || "".equals(inter_price_rate)){
						inter_price_rate = "1";
					}
					Map<String, String> price_map = CountryPriceHandler.getInstance().getCountryPriceMap().get(inter_price_group);
					if(price_map !=null){
						String mdn = task.getIntermdns();//手机号
						String country = countryUtil.getMdnCountry(mdn);
						if(country !=null && !"".equals(country)){
							String inter_price = price_map.get(country);
							if(inter_price ==null || "".equals(inter_price)){
								obj[0] =  "0";
							}else{
								BigDecimal price = new BigDecimal(inter_price);
								BigDecimal rate = new BigDecimal(inter_price_rate);
						    	BigDecimal p = price.multiply(rate);
								// The price is the country price times the rate, rounded half up
								// to a whole number: 33 at rate 1.5 gives 49.5, which becomes 50.
								// A non-numeric price or rate throws, which sends the task to the
								// catch block without queuing it.
								Integer result  = p.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
								obj[0] = result.toString();
							}
						}else{
							obj[0] =  "0";
						}
					}else{
						obj[0] =  "0";
					}
				}
			}
			
			long begin = System.currentTimeMillis();
			JSONArray array = new JSONArray();
			for (int j = 0; j < obj.length; j++) {
				String v = obj[j];
				array.add(v);
			}
			String array_string = array.toString();
			// The Redis counter on audit_ plus the task iid runs before anything is queued. Only
			// the first call sees 1; any later pass over the same iid within the 43200 expiry
			// skips sending but still adds the id to the delete list, so a task that is fetched
			// again is removed rather than sent twice. A refused or throwing send removes the key.
			Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_TWELVE_HOURS);
			if (flag > 1) {
				logger.info(array_string + ":repeat");
				sb.append(task.getIid()).append(",");
				return;
			}
			// An sp id with no spInfo is sent with the defaults, as in AuditApiTaskThread.
			String level = spInfo == null ? null : spInfo.get("send_priority");
			if(level == null||"".equals(level)){
				level ="1";
			}
			// Queue name is a prefix from sp_type plus send_priority. sp_type "1" with priority
			// "3" gives apipc_hy_3. An unknown or missing sp_type with no priority gives
			// apipc_yx_1.
			String spType = spInfo == null ? null : spInfo.get("sp_type");
			String quename_prefix = "apipc_yx_";
			if("1".equals(spType)){//行业
				quename_prefix = "apipc_hy_";
			}else if("2".equals(spType)){//营销
				quename_prefix = "apipc_yx_";
			}else if("3".equals(spType)){//流量
				quename_prefix = "apipc_hl_";
			}
			String queueName = quename_prefix+level;
			if("rocket".equals(mq_type)){
				boolean ff = sendToMQHandler.send2(array_string,queueName,"apipc");
				long end = System.currentTimeMillis() - begin;
				logger.info(queueName +"," + task.getSpId()+",tId:" + task.getTaskId() + ",res:"+ff+"(" + end + "ms)");
				// A refused send keeps the task and frees its repeat key for the next pass.
				if(!ff){
					JedisUtil.del(key);
					return;
				}
			}else{
				// Without RocketMQ the array is pushed onto a Redis list named by queueName, and
				// the returned list length is logged.
				long mq_size = JedisUtil.lpush(queueName, new String[] {array_string});
				long end = System.currentTimeMillis() - begin;
				logger.info(queueName +"," + task.getSpId()+",tId:" + task.getTaskId() + ",len:"+mq_size+"(" + end + "ms)");
			}
			sb.append(task.getIid()).append(",");
			//审核通过保存
			String audit_opeator = task.getOperator();
			// The audit record is built only after the iid is in sb, so a failure while pushing it
			// lands in the catch block and frees the repeat key while the iid is already marked
			// for deletion.
			Map<String, String> auditResult = createAuditResultToMap(task.getSpId(),task.getTaskId(),audit_opeator,"1",AUDITSEARCH_SUCCESS);
			if("1".equals(save_audit_result)){
				pushInsertRecord(auditResult);
			}
			logger.info(auditResult.toString());
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(task.getSpId()+"_"+task.getTaskId()+"_"+e.getMessage(),e);
			// Clearing the key lets the next pass try this iid again instead of treating it as a
			// repeat.
			JedisUtil.del(key);
		}
	}
	
	
	//失败数据
	private void processFail(List<AuditApiTask> list,InterAuditApiTaskDAO auditApiTaskDAO) {
		StringBuffer sb = new StringBuffer();
		String re_price = "0";
		for (int i=0; i<list.size(); i++) {
			AuditApiTask task = list.get(i);
			// Reset for every task so one task's price never carries into the next.
			re_price = "0";
			String key = "audit_" + task.getIid();
			Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_TWELVE_HOURS);
			if (flag > 1) {
				logger.info(task.getIid() + ":repeat");
				sb.append(task.getIid()).append(",");
			} else {
				try {
					Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(task.getSpId());
					// With no spInfo the price stays "0", as on the pass path.
					if(spInfo != null && !"1".equals(spInfo.get("is_api_billing"))){
						String inter_price_group = spInfo.get("inter_price_group");
						String inter_price_rate = spInfo.get("inter_price_rate");
						if(inter_price_rate ==null || "".equals(inter_price_rate)){
							inter_price_rate = "1";
						}
						Map<String, String> price_map = CountryPriceHandler.getInstance().getCountryPriceMap().get(inter_price_group);
						if(price_map !=null){
							String mdn = task.getIntermdns();//手机号
							String country = countryUtil.getMdnCountry(mdn);
							if(country !=null && !"".equals(country)){
								String inter_price = price_map.get(country);
								if(inter_price ==null || "".equals(inter_price)){
									re_price =  "0";
								}else{
									BigDecimal price = new BigDecimal(inter_price);
									BigDecimal rate = new BigDecimal(inter_price_rate);
							    	BigDecimal p = price.multiply(rate);
									Integer result  = p.setScale(0, BigDecimal.ROUND_HALF_UP).intValue();
									re_price = result.toString();
								}
							}else{
								re_price = "0";
							}
						}else{
							re_price = "0";
						}
					}
					// Any exception in pricing or file writing is only printed. The task still
					// falls through to the delete list and the audit record, and its repeat key is
					// kept.
					wirterApiFailFile(task,"interapi",task.getCreateid(),re_price);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sb.append(task.getIid()).append(",");
				//审核失败保存
				String audit_opeator = task.getOperator();
				Map<String, String> auditResult = createAuditResultToMap(task.getSpId(),task.getTaskId(),audit_opeator,"2",AUDITSEARCH_FAIL);
				pushInsertRecord(auditResult);
			}
		}
		
		String ids = sb.toString();
		//删除任务
		deleteTask(ids);
		
	}
	
	
	/**
	 * Takes a comma-joined iid list such as "11,12,13,", drops the trailing comma, and passes
	 * "11,12,13" to the static DAO delete. A null or empty list deletes nothing.
	 */
	private void deleteTask(String ids) {
		if (ids!=null&&!"".equals(ids)) {
			String taskIds = ids;
			if(ids.endsWith(",")){
				taskIds=ids.substring(0,ids.length()-1);
			}
			String[] ss = taskIds.split(",");
			if (ss!=null) {
				StringBuffer gjsb = new StringBuffer();
				for (int i = 0; i < ss.length; i++) {
					String id = ss[i];
					gjsb.append(id).append(",");
				}
				String gjids = gjsb.toString();
				if(gjids!=null&&gjids.endsWith(",")){
					gjids = gjids.substring(0, gjids.length()-1);
				}
				if(gjids!=null&&!"".equals(gjids)){
					InterAuditApiTaskDAO.deleteListAuditTaskById(gjids);
				}
			}
		}
	}
	
	
	
	/**
	 * LinkedHashMap keeps insertion order, so pushInsertRecord always emits OPT and TABLE first,
	 * then the columns in the order given here.
	 */
	public static Map<String, String> createAuditResultToMap(String spId, String taskId,String audit_opeator,String audit_result,String audit_desc) {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("opt", "insert");
		map.put("table", "sms_sp_audit_result");
		map.put("SP_ID", spId);
		map.put("TASKID", taskId);
		map.put("AUDIT_OPEATOR", audit_opeator);
		map.put("AUDIT_RESULT", audit_result);
		map.put("AUDIT_DESC",audit_desc);
		return map;
	}
	
	/**
	 * Builds an insert line for sms_send_task_api. allnumber is the sum of the three carrier
	 * counts, while total is stored as passed. endtime is the current time. A null createtime
	 * throws after extno is set, and the exception is only printed, so the map comes back without
	 * createtime, createid and endtime.
	 */
	public static Map<String, String> createSendTaskToMap(String taskId, String spId, String content, int unicomMdn, int total, int mobileMdn, int telecomMdn, int status, String extno,String createid,String taskType,String send_type,Timestamp createtime) {
		Map<String, String> map = new LinkedHashMap<>();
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
			map.put("task_type",taskType);
			map.put("status", String.valueOf(status));
			map.put("send_type",send_type);
			map.put("extno",extno);
			Date date = new Date(createtime.getTime());
			String createtime1 = REPORT_FORMAT.format(date);
			map.put("createtime",createtime1);
			map.put("createid",createid);
			map.put("endtime", time);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	
	/**
	 * Flattens the map into KEY=value pairs separated by tabs with upper-cased keys, for example
	 * OPT=insert then TABLE=sms_sp_audit_result, and sends the line to api_sms_task. A null map
	 * sends nothing. Errors are logged, along with json, which stays an empty object.
	 */
	public void pushInsertRecord(Map<String, String> map) {
		JSONObject json = new JSONObject();
		if (map != null) {
			long begin = System.currentTimeMillis();
			try {
				StringBuffer buffer = new StringBuffer();
				Iterator<String> it = map.keySet().iterator();
				int n = 0;
				while (it.hasNext()) {
					String key = it.next();
					String value = map.get(key);
					if (n > 0) {
						buffer.append("\t");
					}
					buffer.append(key.toUpperCase()).append("=").append(value);
					n++;
				}
				String queueName = "api_sms_task";
				if("rocket".equals(mq_type)){
					boolean ff = sendToMQHandler.send2(buffer.toString(),queueName,"task");
					logger.info(buffer.toString() + ",result:"+ff+"(" + (System.currentTimeMillis() - begin) + "ms)");
				}else{
					long mq_size = JedisUtil.lpush(queueName, new String[] {buffer.toString()});
					logger.info(buffer.toString() + ",mq_size:"+mq_size+"(" + (System.currentTimeMillis() - begin) + "ms)");
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
				logger.error(json.toString());
			}
		}
	}
	
	/**
	 * 写失败文件
	 */
	private void wirterApiFailFile(AuditApiTask taskInfo, String source,String uid,String price) throws Exception{
		String unicomMdns = taskInfo.getUnicommdns();
		String mobileMdns = taskInfo.getMobilemdns();
		String telcomMdns = taskInfo.getTelcommdns();
		String interMdns = taskInfo.getIntermdns();
		String sn = taskInfo.getSn();
		String taskId = taskInfo.getTaskId();
		String content = taskInfo.getContent();
		String spId = taskInfo.getSpId();
		// Segment count for the three domestic lists: up to 70 characters is one segment, longer
		// text uses 67 per segment. 71 characters gives (70)/67+1 = 2, and 135 gives 134/67+1 = 3.
		// A null content throws here to the caller.
		int length = 0;
		if(content.length() <= 70) {
			length = 1;
		} else {
			length = (content.length() - 1)/67 + 1;
		}
		// m is one running sequence number across all four number lists, so SEQUENCENO keeps
		// counting from the unicom numbers through to the international ones.
		int m = 0;
		if(unicomMdns!=null&&!"".equals(unicomMdns)) {
			String[] unicomMdn = unicomMdns.split(",");
			if(unicomMdn!=null&&unicomMdn.length > 0) {
				for(int i = 0; i < unicomMdn.length; i ++) {
					String mdn = unicomMdn[i];
					for(int j = 0; j < length; j ++) {
						// Message ids have the form taskId_mdn_segment, so each segment of each
						// number gets its own id and its own pair of fail records.
						String msgId = taskId + "_" + mdn + "_" + j;
						wirterFail(spId,taskId,content,msgId,m,mdn,j,length,source,sn,uid,price);
						m ++;
					}
				}
			}
			
		}
		if(mobileMdns!=null&&!"".equals(mobileMdns)) {
			String[] mobileMdn = mobileMdns.split(",");
			if(mobileMdn!=null&&mobileMdn.length > 0) {
				for(int i = 0; i < mobileMdn.length; i ++) {
					String mdn = mobileMdn[i];
					for(int j = 0; j < length; j ++) {
						String msgId = taskId + "_" + mdn + "_" + j;
						wirterFail(spId,taskId,content,msgId,m,mdn,j,length,source,sn,uid,price);
						m ++;
					}
				}
			}
		}
		if(telcomMdns!=null&&!"".equals(telcomMdns)) {
			String[] telcomMdn = telcomMdns.split(",");
			if(telcomMdn!=null&&telcomMdn.length > 0) {
				for(int i = 0; i < telcomMdn.length; i ++) {
					String mdn = telcomMdn[i];
					for(int j = 0; j < length; j ++) {
						String msgId = taskId + "_" + mdn + "_" + j;
						wirterFail(spId,taskId,content,msgId,m,mdn,j,length,source,sn,uid,price);
						m ++;
					}
				}
			}
		}
		if(interMdns!=null&&!"".equals(interMdns)) {
			String[] interMdn = interMdns.split(",");
			// Only the international list recounts segments. If the content encodes to as many
			// bytes as characters in the default charset, up to 140 characters is one segment and
			// longer text uses 134 per segment, so 141 characters gives 140/134+1 = 2. Otherwise
			// the 70 and 67 rule applies.
			if(content.getBytes().length == content.length()){
				if(content.length() <= 140) {
					length = 1;
				} else {
					length = (content.length() - 1)/134 + 1;
				}
			}else{
				if(content.length() <= 70) {
					length = 1;
				} else {
					length = (content.length() - 1)/67 + 1;
				}
			}
			if(interMdn!=null&&interMdn.length > 0) {
				for(int i = 0; i < interMdn.length; i ++) {
					String mdn = interMdn[i];
					for(int j = 0; j < length; j ++) {
						String msgId = taskId + "_" + mdn + "_" + j;
						wirterFail(spId,taskId,content,msgId,m,mdn,j,length,source,sn,uid,price);
						m ++;
					}
				}
			}
		}
	}
	
	/**
	 * Records one failed segment. It bumps the day's submit count and fail counters and writes a
	 * submit record, then bumps the report count and fail counters and writes an arrive record.
	 * The day is read separately for each key.
	 */
	private void wirterFail(String spId, String taskId, String content, String msgId, int seqNo, String mdn, int num, int size, String source,String sn,String uid,String price) throws Exception {
		String key = "stat_" + sdf.format(new Date()) + "_submitresp_count_0";
		JedisUtil.incr(key);
		key = "stat_" + sdf.format(new Date()) + "_submitresp_fail_0";
		JedisUtil.incr(key);
		String submitStr = getSubmitString(spId,taskId,content,msgId,seqNo,mdn,num,size,sn,source,uid,price);
		submit_writer.writeRecord(submitStr);
		key = "stat_" + sdf.format(new Date()) + "_report_count_0";
		JedisUtil.incr(key);
		key = "stat_" + sdf.format(new Date()) + "_report_fail_0";
		JedisUtil.incr(key);
		String arriveStr = getReportString(spId,taskId,msgId,mdn,num,size,sn,source,content,uid,price);
		arrive_writer.writeRecord(arriveStr);
	}
	
	
	/**
	 * Builds one tab-separated submit record with a fixed failed result, DESC, CALLMDN and
	 * CHANNELID=0. SN, SOURCE, UID and PRICE are appended only when they are non-empty.
	 */
	public String getSubmitString(String spId, String taskId, String content, String msgId, int seqNo, String mdn, int num, int size,String sn,String source,String uid,String price) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=").append(taskId);
		buffer.append("\t").append("MESSAGEID=").append(msgId);
		buffer.append("\t").append("SEQUENCENO=").append(seqNo);
		buffer.append("\t").append("SIZES=").append(size);
		buffer.append("\t").append("MDN=").append(mdn);
		buffer.append("\t").append("NUM=").append(num);
		buffer.append("\t").append("RESULT=1");
		buffer.append("\t").append("DESC=GB:0012");
		buffer.append("\t").append("CALLMDN=10699000");
		// \r\n is replaced before \n and \r so a Windows line break becomes one form feed, not
		// two. Tabs become spaces so the content can't add fields to the tab-separated record.
		buffer.append("\t").append("CONTENT=").append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", " "));
		buffer.append("\t").append("SPID=").append(spId);
		buffer.append("\t").append("SEND_TIME=").append(FORMAT.format(new Date()));
		buffer.append("\t").append("CHANNELID=0");
		if(sn!=null && !"".equals(sn)){
			buffer.append("\t").append("SN=").append(sn);
		}
		if(source!=null && !"".equals(source)){
			buffer.append("\t").append("SOURCE=").append(source);
		}
		if(uid!=null && !"".equals(uid)){
			buffer.append("\t").append("UID=").append(uid);
		}
		if(price!=null && !"".equals(price)){
			buffer.append("\t").append("PRICE=").append(price);
		}
		return buffer.toString();
	}
	
	
	/**
	 * Builds the matching arrive record. ARRIVE_TIME uses the compact yyyyMMddHHmmss stamp and
	 * SENDTIME uses epoch milliseconds. Content is flattened the same way as in the submit record,
	 * and the optional fields follow only when non-empty.
	 */
	public static  String getReportString(String spId,String taskid,String msgId,String mdn,int num,int size,String sn,String source,String content,String uid,String price) {
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=").append(spId);
		buff.append("\t").append("MESSAGEID=").append(msgId);
		buff.append("\t").append("CHANNELID=0");
		buff.append("\t").append("CALLMDN=10699000");
		buff.append("\t").append("MDN=").append(mdn);
		buff.append("\t").append("NUM=").append(num);
		buff.append("\t").append("RESULT=1");
		buff.append("\t").append("DESC=").append("GB:0012");
		buff.append("\t").append("ARRIVE_TIME=");
		String reportTime = REPORT_FORMAT.format(new Date());
		buff.append(reportTime);
		buff.append("\t").append("TASKID=").append(taskid);
		buff.append("\t").append("SIZES=").append(size);
		buff.append("\t").append("SENDTIME=").append(System.currentTimeMillis());
		buff.append("\t").append("CONTENT=").append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", " "));
		buff.append("\t");
		
		if(sn!=null && !"".equals(sn)){
			buff.append("\t").append("SN=").append(sn);
		}
		if(source!=null && !"".equals(source)){
			buff.append("\t").append("SOURCE=").append(source);
		}
		if(uid!=null && !"".equals(uid)){
			buff.append("\t").append("UID=").append(uid);
		}
		if(price!=null && !"".equals(price)){
			buff.append("\t").append("PRICE=").append(price);
		}
		return buff.toString();
	}
	
}
