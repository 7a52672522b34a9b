/*
 * Polls audit tasks in one fixed status from AuditApiTaskDAO every five seconds and settles them.
 * Status 2 tasks become a 22-field JSON array sent to a priority queue, through SendToMQHandler
 * when mq_type is "rocket" and otherwise through a Redis list. Status 3 tasks become failed submit
 * and status-report records plus a rejection notice on the api_sms_task queue. A Redis counter per
 * task id and otype, kept for an hour, marks a task seen again as a repeat. Handled tasks are
 * collected as "id_otype," strings for deleteTask, and full success batches are split over a
 * shared fixed thread pool joined by a CountDownLatch.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.AuditApiTaskDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.entry.AuditApiTask;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.SystemMessage;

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

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditApiTaskThread extends HookThread {

   private static Logger logger = LoggerFactory.getLogger(AuditApiTaskThread.class);
   
	/**
	 * Which task status this instance polls: 2 routes batches to processSuccList, 3 to
	 * processFail, and -1 makes run idle without querying at all.
	 */
	private int status;
	
	public static String AUDITSEARCH_SUCCESS = "批量搜索通过";
	public static String AUDITSEARCH_FAIL = "批量搜索驳回"; 
	/**
	 * Seconds the Redis repeat key audit_<taskId>_<otype> lives, so a task handled again within an
	 * hour counts as a repeat.
	 */
	private static int CACHE_ONE_HOUR = 3600;
	
	private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
	/**
	 * Receives one getSubmitString record per message segment of a rejected task, written by
	 * wirterFail.
	 */
	private static FileIntervalWriter submit_writer = new FileIntervalWriter(submit_fail_path, "submit_fail_");
	
	private static String arrive_fail_path = SystemMessage.getString("arrive_fail_path");
	/**
	 * Receives the matching getReportString record for each segment that submit_writer gets.
	 */
	private static FileIntervalWriter arrive_writer = new FileIntervalWriter(arrive_fail_path, "arrive_fail_");
	
	/**
	 * Day stamp embedded in the Redis statistics keys, so wirterFail counts into a new set of keys
	 * each day.
	 */
	public static  FastDateFormat sdf =  FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * Compact timestamp used for ARRIVE_TIME in status reports and for createtime and endtime in
	 * createSendTaskToMap.
	 */
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Size of the shared pool and also the number of slices a full batch is split into; defaults
	 * to 50.
	 */
	public static int thread_size = SystemMessage.getInteger("report_thread_size",50);
	
	private static ExecutorService threadPool;
	
	static{
		// Static initializers run in textual order, so this block must stay after thread_size;
		// above it the pool would be requested with size zero, which newFixedThreadPool rejects.
		threadPool = Executors.newFixedThreadPool(thread_size);
	}
	
	private static String succ_channelId = SystemMessage.getString("succ_channelId","1");
	
	public static int audit_deduct_thread_size = SystemMessage.getInteger("audit_deduct_thread_size",8);
	
	private static ExecutorService threadPool1 = Executors.newFixedThreadPool(audit_deduct_thread_size);
	
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	
	/**
	 * "rocket" selects SendToMQHandler for every send in this class; any other value falls back to
	 * Redis lists through JedisUtil.lpush.
	 */
	private static String mq_type = SystemMessage.getString("mq_type");
	
	/**
	 * Stays null unless mq_type is "rocket", and every use of it sits behind that same check.
	 */
	private static SendToMQHandler sendToMQHandler = null;
	
	private static String save_audit_result = SystemMessage.getString("save_audit_result","0");
	static{
		if("rocket".equals(mq_type)){
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	public AuditApiTaskThread(int status){
		this.status = status;
	}
	
	@Override
	public void run() {
		// Loops until the inherited stop flag is set, sleeping five seconds between passes whether
		// or not a pass threw, then sets the inherited down flag.
		while(!stop){
			try {
				if(status!=-1)
					process();
			} catch (Exception e) {
				logger.error( e.getMessage(),e);
			}
			
			// The sleep has its own try, so an interrupt is only logged and the loop goes on to
			// check stop rather than ending.
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				logger.error("sleep_"+e.getMessage(),e);
			}
		}
		logger.info("AuditApiTaskThread  is stop");
		down = true;
	}
	private void process(){
		// Keeps fetching and handling batches of the same status until a query returns an empty
		// list; progress depends on deleteTask removing handled rows between queries.
		List<AuditApiTask> list = null;
		try{
			long begin = System.currentTimeMillis();
			AuditApiTaskDAO auditApiTaskDAO = new AuditApiTaskDAO();
			list = auditApiTaskDAO.getListAuditTask(status);
			
			long duraitin = System.currentTimeMillis()-begin;
			if(list.size()>0)
			logger.info(status+",getListAuditTask:"+duraitin+",size:"+list.size());
			while(list!=null&&list.size()>0){
				begin = System.currentTimeMillis();
				if(status==2){
					processSuccList(list,auditApiTaskDAO);
				}else if(status == 3){
					processFail(list, auditApiTaskDAO);
				}
				list = auditApiTaskDAO.getListAuditTask(status);
				duraitin = System.currentTimeMillis()-begin;
				if(list.size()>0)
				logger.info(status+",getListAuditTask:"+duraitin+",size:"+list.size());
			}
		}catch(Exception e){
			logger.error(e.getMessage(),e);
		}
	}
	
	private void processSuccList(List<AuditApiTask> list,AuditApiTaskDAO auditApiTaskDAO){
		// Collects "id_otype," entries only on the sequential path; each pool slice keeps its own
		// buffer.
		StringBuffer sb = new StringBuffer();
		try{
			
			// A batch of exactly LIMIT rows is cut into thread_size contiguous slices with bounds
			// i*LIMIT/thread_size; integer division makes each slice end where the next starts and
			// the last end at LIMIT, so each row lands in one slice. For example a LIMIT of 100
			// over 30 threads gives bounds 0, 3, 6, 10, 13 and so on.
			if(list.size()==AuditApiTaskDAO.LIMIT){
				// One count per slice, and each SendMsgThread counts down in finally, so await
				// returns even when a slice throws.
				CountDownLatch cdl = new CountDownLatch(thread_size);
				for(int i=0;i<thread_size;i++){
					List<AuditApiTask> list1 = list.subList(i*AuditApiTaskDAO.LIMIT/thread_size, (i+1)*AuditApiTaskDAO.LIMIT/thread_size);
					SendMsgThread st = new SendMsgThread(list1,cdl);
					threadPool.execute(st);
				}
				logger.info("cdl.await() start");
				cdl.await();
				logger.info("cdl.await() end");
			}else{
				// Shorter batches are handled on this thread in order and deleted with a single
				// deleteTask call.
				for(int i=0;i<list.size();i++){
					AuditApiTask task = list.get(i);
					parserSuccMsg(task,sb);
				}
				String ids = sb.toString();
				logger.info("start deleteTask ids:"+ids);
				deleteTask(ids);
				logger.info("end deleteTask ids:"+ids);
			}
		}catch(Exception e){
			// An exception here, including an interrupt while awaiting the latch, is logged and
			// the pass carries on to the next fetch.
			logger.warn("processSuccList process line error: "+e.getMessage(), e);
		}
	}
	/**
	 * Handles one slice on the shared pool with its own id buffer and its own deleteTask call, so
	 * slices never share a StringBuffer; subList is a view of the batch, which nothing modifies
	 * while slices run.
	 */
	class SendMsgThread implements Runnable{
		private List<AuditApiTask> list ;
		private CountDownLatch cdl;
		public SendMsgThread(List<AuditApiTask> list,CountDownLatch cdl){
			this.list = list;
			this.cdl = cdl;
		}
		
		@Override
		public void run() {
			try{
				StringBuffer sb = new StringBuffer();
				
				for(int i=0;i<list.size();i++){
					AuditApiTask task = list.get(i);
					parserSuccMsg(task,sb);
				}
				
				String ids = sb.toString();
				deleteTask(ids);
			}catch(Exception e){
				logger.warn("process line error: "+e.getMessage(), e);
			}finally{
				if(cdl!=null)
				cdl.countDown();
			}
		}
		
	}
	
	private void parserSuccMsg(AuditApiTask task,StringBuffer sb){
		// Sends one approved task; after a send, a cron insert or a repeat it appends
		// "taskId_otype," to sb so the caller deletes the row, while a refused send or an
		// exception appends nothing and removes the repeat key, leaving the task for a later pass.
		String key = "audit_"+task.getTaskId()+"_"+task.getOtype();
		try {
			
			// Positional message built from the task's getters; slots 17, 18, 20 and 21 stay null
			// when their source is null and serialize as JSON nulls.
			String[] obj = new String[22];
			// Default price slot: it stays "0" when the SP is unknown or is_api_billing is "1",
			// becomes "" when sa_id is empty, and otherwise becomes the unicom, mobile and telecom
			// prices joined by commas.
			obj[0]="0";
			obj[1]=task.getTaskId();
			obj[2]=task.getIntermdns();
			obj[3]=task.getSpId();
			obj[4]=String.valueOf(task.getUnicomnumber());
			obj[5]=String.valueOf(task.getMobilenumber());
			obj[6]=String.valueOf(task.getTelecomnumber());
			obj[7]=task.getOtype();
			obj[8]=task.getUnicommdns();
			obj[9]=task.getMobilemdns();
			obj[10]=task.getTelcommdns();
			obj[11]=task.getContent();
			obj[12]=task.getSubPort()==null?"":task.getSubPort();
			obj[13]=task.getUnicomPaNum();
			obj[14]=task.getMobilePaNum();
			obj[15]=task.getTelcomPaNum();
			
			
			obj[16] = task.getCreateid();
			
			if(task.getSn()!=null){
				obj[17] = task.getSn();
			}
			if(task.getMsgfmt()!=null){
				obj[18] = task.getMsgfmt();
			}
			// Slot 19 is "1", or "1_" plus changeChannel when that is not blank, e.g. "1_7" for
			// change channel 7.
			String auditAndChangeFlag = "1";
			if(StringUtils.isNotBlank(task.getChangeChannel())){
				auditAndChangeFlag +="_"+task.getChangeChannel();
			}
			obj[19] = auditAndChangeFlag;
			if(task.getLtcontent()!=null){
				obj[20] = task.getLtcontent();
			}
			if(task.getDxcontent()!=null){
				obj[21] = task.getDxcontent();
			}
			
			
			// SP settings keyed by sp id; only when billing is not via API and sa_id is set do
			// they also supply send_priority and sp_type, which pick the queue below.
			Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(task.getSpId());
			String level = "1";
			String spType = "2";
			if(spInfo!=null){
				String is_api_billing = spInfo.get("is_api_billing");
				if(!"1".equals(is_api_billing)){
					if(spInfo.get("sa_id")!=null&&!"".equals(spInfo.get("sa_id"))) {
						String lt_price = spInfo.get("lt_price");
						String yd_price = spInfo.get("yd_price");
						String dx_price = spInfo.get("dx_price");
						level = spInfo.get("send_priority");
						spType = spInfo.get("sp_type");
						
						obj[0] = lt_price+","+yd_price+","+dx_price;
					}else{
						obj[0] = "";
					}
				}
				
			}
			
			long begin = System.currentTimeMillis();
			JSONArray array = new JSONArray();
			for(int j=0;j<obj.length;j++){
				String v = obj[j];
				array.add(v);
			}
			String array_string = array.toString();
			
			// Incremented before anything is sent, so any later pass over the same task id and
			// otype within the expiry counts as a repeat and is only queued for deletion, never
			// sent again. A send that the MQ refuses, or one that throws, removes the key instead.
			Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_ONE_HOUR);
			
			if (flag > 1) {
				logger.info(array_string+":repeat");
				
				sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
				
				return;
			}
			// A missing or empty send_priority falls back to level 1.
			if(level==null||"".equals(level)){
				level = "1";
			}
			// sp_type "1" maps to apipc_hy_, "3" to apipc_hl_, and "2" or any other value to
			// apipc_yx_; sp_type "3" with priority "2" gives queue apipc_hl_2.
			String quename_prefix = "apipc_yx_";
			if("1".equals(spType)){
				quename_prefix = "apipc_hy_";
			}else if("2".equals(spType)){
				quename_prefix = "apipc_yx_";
			}else if("3".equals(spType)){
				quename_prefix = "apipc_hl_";
			}
			String queueName = quename_prefix+level;
			
			Timestamp cron_time = task.getCron_time();
			if(cron_time !=null) {
				// Both values are in seconds, and a send time already in the past gives a negative
				// difference, so it is queued at once.
				Long sendTime = cron_time.getTime()/1000;
				Long now_time = System.currentTimeMillis()/1000;
				if(sendTime-now_time<300){//5分钟以内直接放入队列
					if("rocket".equals(mq_type)){
						boolean ff = sendToMQHandler.send2(array_string, queueName, "apipc");
						long end = System.currentTimeMillis() - begin;
						logger.info(queueName + "," + task.getSpId() + ",tId:"
								+ task.getTaskId() + ",res:" + ff + "(" + end + "ms)");
						// A refused send keeps the task and frees its repeat key for the next pass.
						if(!ff){
							JedisUtil.del(key);
							return;
						}
					}else{
						// The Redis path checks no result; the returned list length is only
						// logged.
						long mq_size = JedisUtil.lpush(queueName, new String[]{array_string});
						long end = System.currentTimeMillis() - begin;
						logger.info(queueName + "," + task.getSpId() + ",tId:"
								+ task.getTaskId() + ",len:" + mq_size + "(" + end + "ms)");
					}
			        
			        String audit_opeator = task.getOperator();
			        
					// The approval result map is only built and logged here; it is not pushed to
					// api_sms_task as rejections are.
					Map<String,String> auditResult = createAuditResultToMap(task.getSpId(), task.getTaskId(), audit_opeator, "1", AUDITSEARCH_SUCCESS);
					logger.info("cron_time:"+cron_time+","+ auditResult.toString());
				}else {
					//超过5分钟的放入定时表
					AuditApiTaskDAO auditApiTaskDAO = new AuditApiTaskDAO();
					// The task is moved to the cron table, and its id is still appended below, so
					// it leaves the audit list without being sent now.
					auditApiTaskDAO.insertCronAudit(task);
					logger.info("insertCronAudit:"+task.getSpId()+",tId:"+task.getTaskId());
				}
			}else {
				
				if("rocket".equals(mq_type)){
					boolean ff = sendToMQHandler.send2(array_string, queueName, "apipc");
					long end = System.currentTimeMillis() - begin;
					logger.info(queueName + "," + task.getSpId() + ",tId:"
							+ task.getTaskId() + ",res:" + ff + "(" + end + "ms)");
					if(!ff){
						JedisUtil.del(key);
						return;
					}
				}else{
					long mq_size = JedisUtil.lpush(queueName, new String[]{array_string});
					long end = System.currentTimeMillis() - begin;
					logger.info(queueName + "," + task.getSpId() + ",tId:"
							+ task.getTaskId() + ",len:" + mq_size + "(" + end + "ms)");
				}
		        
		        String audit_opeator = task.getOperator();
		        
				Map<String,String> auditResult = createAuditResultToMap(task.getSpId(), task.getTaskId(), audit_opeator, "1", AUDITSEARCH_SUCCESS);
				logger.info(auditResult.toString());
			}
			
			
			
			// Only reached after a send or a cron insert; any exception above skips this append,
			// so the row stays.
			sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
			
	        
		} catch (Exception e) {
			logger.error(task.getSpId()+"_"+task.getTaskId()+"_"+e.getMessage(),e);
			// Freeing the key lets the next pass retry the task, since its id was not appended to
			// sb.
			JedisUtil.del(key);
		}
	}
	
	private void processFail(List<AuditApiTask> list,AuditApiTaskDAO auditApiTaskDAO){
		// Handles rejected tasks one by one on this thread; every task, repeat or not, is queued
		// for deletion, even when writing its failure records throws, and the repeat key is never
		// removed here.
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<list.size();i++){
			AuditApiTask task = list.get(i);
			String key = "audit_"+task.getTaskId()+"_"+task.getOtype();
			
			Long flag = JedisUtil.incrwithExpiredtime(key, CACHE_ONE_HOUR);
			
			if (flag > 1) {
				logger.info(task.getTaskId()+":repeat");
				
				sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
			}else{
				try {
					// Lookup key is sp id and createid joined with no separator, e.g. sp "A1" and
					// user "9" give "A19"; prices stay empty unless billing is not via API and
					// sa_id is set.
					Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(task.getSpId()+task.getCreateid());
					String yd_price = "";
					String dx_price = "";
					String lt_price = "";
					String price = "";
					if(spInfo!=null){
						String is_api_billing = spInfo.get("is_api_billing");
						if(!"1".equals(is_api_billing)){
							if(spInfo.get("sa_id")!=null&&!"".equals(spInfo.get("sa_id"))) {
								yd_price = spInfo.get("yd_price");
								dx_price = spInfo.get("dx_price");
								lt_price = spInfo.get("lt_price");
								// International numbers are priced with the mobile price.
								price = yd_price;
							}
						}
					}
					wirterApiFailFile(task, "api", task.getCreateid(),yd_price,dx_price,lt_price,price);
				} catch (Exception e) {
					logger.error(task.getSpId()+"_"+task.getTaskId()+"_"+e.getMessage(),e);
				}
				
				sb.append(task.getTaskId()).append("_").append(task.getOtype()).append(",");
				
				String audit_opeator = task.getOperator();
				// Result "2" with the rejection text is flattened and pushed to api_sms_task by
				// pushInsertRecord.
				Map<String,String> auditResult = createAuditResultToMap(task.getSpId(), task.getTaskId(), audit_opeator, "2", AUDITSEARCH_FAIL);
				//驳回结果推送到api_sms_task队列
				pushInsertRecord(auditResult);
			}

		}
		String ids = sb.toString();
        
        deleteTask(ids);
        
	}
	
	private void deleteTask(String ids){
		// Expects "id_otype" pairs joined by commas with an optional trailing comma, e.g.
		// "101_1,102_2,103_1,", which deletes "101,103" with otype "1" and "102" with otype "2".
		// Each pair's id is its first underscore part and otype its second, so ids must hold no
		// underscore; otypes other than 0 to 4 are ignored, and a null or empty string does
		// nothing.
		if(ids!=null&&!"".equals(ids)){
        	String taskIds = ids;
        	if(ids.endsWith(",")){
        		taskIds = ids.substring(0,ids.length()-1);
        	}
        	String[] ss = taskIds.split(",");
        	
        	if(ss!=null){
        		StringBuffer ltsb = new StringBuffer();
        		StringBuffer ydsb = new StringBuffer();
        		StringBuffer dxsb = new StringBuffer();
        		StringBuffer gjsb = new StringBuffer();
        		StringBuffer def = new StringBuffer();
        		for(int i=0;i<ss.length;i++){
        			String[] ssss = ss[i].split("_");
        			String otype = ssss[1];
        			String id = ssss[0];
        			if("1".equals(otype)){
        				ltsb.append(id).append(",");
        			}else if("2".equals(otype)){
        				ydsb.append(id).append(",");
        			}else if("3".equals(otype)){
        				dxsb.append(id).append(",");
        			}else if("0".equals(otype)){
        				def.append(id).append(",");
        			}else if("4".equals(otype)){
        				gjsb.append(id).append(",");
        			}
        		}
        		// Each group drops its trailing comma and is skipped when empty, so the DAO gets
        		// one plain comma list per otype.
        		String ltids = ltsb.toString();
        		if(ltids.endsWith(",")){
        			ltids = ltids.substring(0, ltids.length()-1);
        		}
        		if(ltids!=null&&!"".equals(ltids)){
        			AuditApiTaskDAO.deleteListAuditTaskById(ltids, "1");
        		}
        		String ydids = ydsb.toString();
        		if(ydids.endsWith(",")){
        			ydids = ydids.substring(0, ydids.length()-1);
        		}
        		if(ydids!=null&&!"".equals(ydids)){
        			AuditApiTaskDAO.deleteListAuditTaskById(ydids, "2");
        		}
        		String dxids = dxsb.toString();
        		if(dxids.endsWith(",")){
        			dxids = dxids.substring(0, dxids.length()-1);
        		}
        		if(dxids!=null&&!"".equals(dxids)){
        			AuditApiTaskDAO.deleteListAuditTaskById(dxids, "3");
        		}
        		String defs = def.toString();
        		if(defs!=null&&defs.endsWith(",")){
        			defs = defs.substring(0, defs.length()-1);
        		}
        		if(defs!=null&&!"".equals(defs)){
        			AuditApiTaskDAO.deleteListAuditTaskById(defs, "0");
        		}
        		String gjids = gjsb.toString();
        		if(gjids!=null&&gjids.endsWith(",")){
        			gjids = gjids.substring(0, gjids.length()-1);
        		}
        		if(gjids!=null&&!"".equals(gjids)){
        			AuditApiTaskDAO.deleteListAuditTaskById(gjids,"4");
        		}
        	}
        }
	}
	
	/**                    
	 * 描述存储检测结果信息 
	 * @param spId          
	 * @param taskId
	 * @param audit_opeator
	 * @param audit_result
	 * @param audit_desc
	 */
	public static Map<String,String> createAuditResultToMap(String spId, String taskId, 
			String audit_opeator, String audit_result, String audit_desc) {
		// LinkedHashMap keeps insertion order, so pushInsertRecord emits the fields in the order
		// they are put here.
		Map<String,String> map = new LinkedHashMap<String,String>();
		map.put("opt", "insert");
		map.put("table", "sms_sp_audit_result");
		map.put("SP_ID", spId);
		map.put("TASKID", taskId);
		map.put("TASKID", taskId);
		map.put("AUDIT_OPEATOR", audit_opeator);
		map.put("AUDIT_RESULT", audit_result);
		map.put("AUDIT_DESC", audit_desc);

		return map;
	}
	
	/**
	 * 方法功能：创建插入数据的map对象<br>
	 * @return
	 */
	public static Map<String,String> createSendTaskToMap(String taskId, String spId, String content, int unicomMdn, 
			int total,int mobileMdn, int telecomMdn, int status, String extno, String createid, String taskType, String send_type, Timestamp createtime){
		// allnumber is the sum of the three carrier counts, e.g. 2 + 3 + 1 = 6, kept apart from
		// the given total; endtime is the current time and createtime the given one, both as
		// yyyyMMddHHmmss.
		Map<String,String> map = new LinkedHashMap<String,String>();
		try{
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
			// A null createtime throws here and is caught below, so the map comes back without
			// createtime, createid and endtime.
			Date date = new Date(createtime.getTime());
			String createtime1 = REPORT_FORMAT.format(date);
			map.put("createtime", createtime1);
			map.put("createid", createid);
			map.put("endtime", time);
		}catch(Exception e){
			logger.error("createSendTaskToMap_"+e.getMessage(),e);
		}
		
		return map;
	}

	public void pushInsertRecord(Map<String,String> map){
		JSONObject json = new JSONObject();
		if(map!=null){
			long begin = System.currentTimeMillis();
			try{
				// Flattens the map as KEY=value pairs separated by tabs in map order with
				// upper-cased keys, e.g. OPT=insert, then TABLE=sms_sp_audit_result, then SP_ID
				// and the rest.
				StringBuffer buffer = new StringBuffer();
				Iterator<String> it = map.keySet().iterator();
				int n = 0;
				while(it.hasNext()){
					String key = it.next();
					String value = map.get(key);
					if(n > 0){
						buffer.append("\t");
					}
					
					buffer.append(key.toUpperCase()).append("=").append(value);
					
					n++;
				}
				String queueName ="api_sms_task"; 
				if("rocket".equals(mq_type)){
					// A false result is only logged; the rejection is not sent again, and the
					// repeat key set in processFail stays in place.
					boolean ff = sendToMQHandler.send2(buffer.toString(), queueName, "task");
					
					logger.info(buffer.toString() +",result:" +ff+"("+(System.currentTimeMillis()-begin)+"ms)");
					
				}else{
					long mq_size = JedisUtil.lpush(queueName, new String[]{buffer.toString()});
					logger.info(buffer.toString()+",mq_size:"+mq_size+"("+(System.currentTimeMillis()-begin)+"ms)");
				}
				
			}catch(Exception e){
				logger.error(e.getMessage(),e);
				logger.error(json.toString());
			}
		}
	}
	
	private void wirterApiFailFile(AuditApiTask taskInfo, String source, String uid,String yd_price,String dx_price,String lt_price,String price) throws Exception{
		int length = 0; 
		String unicomMdns = taskInfo.getUnicommdns();
		String mobileMdns = taskInfo.getMobilemdns();
		String telcomMdns = taskInfo.getTelcommdns();
		String interMdns = taskInfo.getIntermdns();
		String sn = taskInfo.getSn();
		String taskId = taskInfo.getTaskId();
		String content = taskInfo.getContent();
		String spId = taskInfo.getSpId();
	
		// Domestic segment count: up to 70 characters is one segment, longer text splits into
		// 67-character parts, so 71 characters gives 70/67 + 1 = 2 and 140 gives 3; null content
		// throws here and processFail logs it.
		if(content.length() <= 70){
			length = 1;
		}else{
			length= (content.length()-1) / 67 + 1;
		}
		// m runs across all carriers and segments, so each record of the task gets a distinct
		// SEQUENCENO.
		int m=0;
		if(unicomMdns != null && !"".equals(unicomMdns)){
			String[] unicomMdn = unicomMdns.split(",");
			if(unicomMdn != null && unicomMdn.length > 0){
				for(int i = 0; i <unicomMdn.length; i++){
					String mdn = unicomMdn[i];
					for(int j = 0; j < length; j++){
						// Message ids are taskId_mdn_segment, so task T1 to number N in its second
						// segment gives T1_N_1.
						String msgId = taskId + "_" + mdn + "_" + j;
						// Each carrier's records carry its own price: unicom the lt price, mobile
						// yd, telecom dx, and international the shared price.
						wirterFail(spId, taskId, content, msgId, m, mdn, j, length, source, sn, uid, lt_price);
						m++;
					}
				}
			}
		}
		
		if(mobileMdns != null && !"".equals(mobileMdns)){
			String[] mobileMdn = mobileMdns.split(",");
			if(mobileMdn != null && mobileMdn.length > 0){
				for(int i = 0; i < mobileMdn.length; i++){
					String mdn = mobileMdn[i];
					for(int j = 0; j < length; j++){
						String msgId = taskId + "_" + mdn + "_" + j;
						wirterFail(spId, taskId, content, msgId, m, mdn, j, length, source, sn, uid, yd_price);
						m++;
					}
				}
			}
		}
		if(telcomMdns != null && !"".equals(telcomMdns)){
			String[] telcomMdn = telcomMdns.split(",");
			if(telcomMdn != null && telcomMdn.length > 0){
				for(int i = 0; i <telcomMdn.length; i++){
					String mdn = telcomMdn[i];
					for(int j = 0; j < length; j++){
						String msgId = taskId + "_" + mdn + "_" + j;
						wirterFail(spId, taskId, content, msgId, m, mdn, j, length, source, sn, uid, dx_price);
						m++;
					}
				}
			}
		}
		
		if(interMdns != null && !"".equals(interMdns)){
			String[] interMdn = interMdns.split(",");
			// International numbers recompute the count: when the default-charset byte length
			// equals the character count, up to 140 characters is one segment and longer text uses
			// 134-character parts, so 300 characters gives 299/134 + 1 = 3; other text keeps the
			// 70/67 rule.
			if(content.getBytes().length == content.length()){
				if(content.length() <= 140){
					length = 1;
				}else{
					length = (content.length()-1) / 134 + 1;
				}
			} else {
				if(content.length() <= 70){
					length = 1;
				}else{
					length = (content.length()-1) / 67 + 1;
				}
			}
			if(interMdn != null && interMdn.length > 0){
				for(int i = 0; i <interMdn.length; i++){
					String mdn = interMdn[i];
					for(int j = 0; j < length; j++){
						String msgId = taskId + "_" + mdn + "_" + j;
						wirterFail(spId, taskId, content, msgId, m, mdn, j, length, source, sn, uid, price);
						m++;
					}
				}
			}
		}
	}
	
	
	
	private void wirterFail(String spId, String taskId, String content,String msgId, int seqNo, String mdn,
			int num, int size, String source, String sn, String uid,String price) throws Exception {
			// For one segment, bumps four daily Redis counters, submit total and failure then
			// report total and failure, each keyed by the yyyyMMdd day with suffix _0, and writes
			// the matching submit and status-report records.
			String key = "stat_"+sdf.format(new Date())+"_submitresp_count"+"_0";
			JedisUtil.incr(key);
			// 提交失败统计
			key = "stat_"+sdf.format(new Date())+"_submitresp_fail"+"_0";
			JedisUtil.incr(key);
			String submitStr = getSubmitString(spId, taskId, content, msgId, seqNo, mdn, num, size, sn, source, uid, price);
			submit_writer.writeRecord(submitStr);
			
			key = "stat_"+sdf.format(new Date())+"_report_count"+"_0";
			JedisUtil.incr(key);
			// 状态报告失败统计
			key = "stat_"+sdf.format(new Date())+"_report_fail"+"_0";
			JedisUtil.incr(key);
			
			String arriveStr = getReportString(spId, taskId, msgId, mdn, num, size, sn, source, content, uid, price);
			arrive_writer.writeRecord(arriveStr);
	}
	

	public String getSubmitString(String spId, String taskId, String content, String msgId, int seqNo, 
			String mdn, int num, int size, String sn, String source, String uid, String price){
		// Builds a tab-separated KEY=value line with fixed RESULT, DESC, CALLMDN and CHANNELID
		// values and SEND_TIME as yyyy-MM-dd HH:mm:ss; SN, SOURCE, UID and PRICE appear only when
		// non-empty, and CONTENT always comes last.
		StringBuffer buffer = new StringBuffer();
		buffer.append("TASKID=").append(taskId);
		buffer.append("\t").append("MESSAGEID=").append(msgId);
		buffer.append("\t").append("SEQUENCENO=").append(seqNo);
		buffer.append("\t").append("SIZES=").append(size);
		buffer.append("\t").append("MDN=").append(mdn);
		buffer.append("\t").append("NUM=").append(num);
		buffer.append("\t").append("RESULT=1");
		buffer.append("\t").append("DESC=").append("GB:0012");
		buffer.append("\t").append("CALLMDN=").append("10699000");
		buffer.append("\t").append("SPID=").append(spId);
		buffer.append("\t").append("SEND_TIME=").append(FORMAT.format(new Date()));
		buffer.append("\t").append("CHANNELID=").append("0");
		
		if(sn != null && !"".equals(sn)){
			buffer.append("\t").append("SN=").append(sn);
		}
		if(source != null && !"".equals(source)){
			buffer.append("\t").append("SOURCE=").append(source);
		}
		if(uid != null && !"".equals(uid)){
			buffer.append("\t").append("UID=").append(uid);
		}
		if(price != null && !"".equals(price)){
			buffer.append("\t").append("PRICE=").append(price);
		}
		
		// CRLF is replaced before lone LF and CR so a Windows line break becomes one form feed,
		// not two; removing tabs keeps the content from adding fields, and the record stays on one
		// line.
		buffer.append("\t").append("CONTENT=").append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		return buffer.toString();
	}
	
	/**
	 * 方法功能：设置状态报告数据<br>
	 */
	public static String getReportString(String spId, String taskid, String msgId, String mdn, int num, int size, 
			String sn, String source, String content, String uid, String price){
		// Same layout as getSubmitString but with ARRIVE_TIME as yyyyMMddHHmmss and SENDTIME as
		// epoch milliseconds, both taken at call time, and with TASKID and SIZES after the time.
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=").append(spId);
		buff.append("\t").append("MESSAGEID=").append(msgId);
		buff.append("\t").append("CHANNELID=").append("0");
		buff.append("\t").append("CALLMDN=").append("10699000");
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
		
		if(sn != null && !"".equals(sn)){
			buff.append("\t").append("SN=").append(sn);
		}
		if(source != null && !"".equals(source)){
			buff.append("\t").append("SOURCE=").append(source);
		}
		if(uid != null && !"".equals(uid)){
			buff.append("\t").append("UID=").append(uid);
		}
		if(price != null && !"".equals(price)){
			buff.append("\t").append("PRICE=").append(price);
		}
		buff.append("\t").append("CONTENT=").append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", ""));
		return buff.toString();
	}
}
