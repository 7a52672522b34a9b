package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsDeductArriveDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.entry.DeductSmsTask;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeductSmsProcessThread extends HookThread{
	private static Logger logger = LoggerFactory
			.getLogger(DeductSmsProcessThread.class);
	
	/**
	 * 0 and 6 take the success path, 3 the failure path.
	 */
	private int status;//0成功，3 失败
	
	private static String mq_type = SystemMessage.getString("mq_type");
	private static SendToMQHandler sendToMQHandler = null;
	
	public static int thread_size = SystemMessage.getInteger("report_thread_size",50);
	/**
	 * The pool is shared by all instances and sized to thread_size, matching the number of slices
	 * per full batch.
	 */
	private static ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	
	public static FastDateFormat sdf=FastDateFormat.getInstance("yyyyMMdd");
	public static FastDateFormat FORMAT=FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	public static int default_delay_second = SystemMessage.getInteger("delay_second",5);
	private static String succ_channelId = SystemMessage.getString("succ_channelId","1");
	private static String succ_mmschannelId = SystemMessage.getString("succ_mmschannelId","1");
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	public static String isRadom = SystemMessage.getString("isRadom","0");
	
	public static String cut_fail_desc = SystemMessage.getString("cut_fail_desc","");
	public static List<String> cutFailDescList = new ArrayList<>();
	
	static {
		// The rocket handler is created only for mq_type rocket. The send paths check the same
		// flag before using it.
		if("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();	
		}
		
		if(!StringUtil.isNullOrEmpty(cut_fail_desc)) {
			String [] group = cut_fail_desc.split(",");
			cutFailDescList.addAll(Arrays.asList(group));
		}
	}
	
	public DeductSmsProcessThread(int status){
		this.status = status;
	}
	@Override
	public void run() {
		logger.info("DeductSmsProcessThread  is start:"+this.status);
		// Polls every 5 seconds until stop is set, then sets down to report that the loop has
		// ended.
		while(!stop){
			try{
				List<Map<String,String>> spList = SmsDeductArriveDAO.getSpSpecialConfigList();
				processSpList(spList);
				
				// Tasks of SPs with special config are handled first, then those returned for the
				// closed config at this status.
				List<Map<String,String>> spList1 = SmsDeductArriveDAO.getSpCloseSpecialConfigList(this.status);
				processSpList(spList1);
				
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error(e.getMessage(), e);
			}
		}
		logger.info("DeductSmsProcessThread  is stop");
		down=true;
	}
	
	private void processSpList(List<Map<String,String>> spList) {
		if(spList != null && spList.size() >0) {
			long begin = System.currentTimeMillis();
			for (int i = 0; i < spList.size(); i ++){
				Map<String,String> sp = spList.get(i);
				String spId = sp.get("sp_id");
				String delay_second = sp.get("delay_second");
				String succ_channel = sp.get("succ_channel");
				String succ_percent = sp.get("succ_percent");
				int delay_second1 = default_delay_second;
				// A per-SP delay_second overrides the global default of 5 seconds.
				if(delay_second != null && !"".equals(delay_second)) {
					delay_second1 = Integer.valueOf(delay_second);
				}
				// The default of 100 means no message is ever cut, because the rate can never
				// exceed 100.
				double succ_percent1 = 100;
				if(succ_percent != null && !"".equals(succ_percent)) {
					succ_percent1 = Double.parseDouble(succ_percent);
				}
				// The cutoff is now minus the delay. With delay 5 at 12:00:10 the DAO receives
				// "…12:00:05" in yyyy-MM-dd HH:mm:ss, so only tasks older than the delay are
				// picked.
				Calendar c = Calendar.getInstance();
				c.add(Calendar.SECOND, -delay_second1);
				String day = FORMAT.format(c);
				begin = System.currentTimeMillis();
				List<DeductSmsTask> list = SmsDeductArriveDAO.getListDeductSmsTask(this.status,spId,day);
				long duraitin = System.currentTimeMillis() - begin;
				if(list.size() > 0) {
					logger.info(this.status+","+spId+",time:"+day+",d:"+duraitin+ ",size:" + list.size());
				}
				// The same query is repeated until it comes back empty. This only moves on because
				// every processed batch is deleted by id (status 5 for success, 4 for failure)
				// before the next fetch. A batch that failed part-way has only its done ids
				// deleted, so the next fetch starts with the same task; this SP then waits for the
				// next pass.
				while(list != null && list.size() >0) {
					begin = System.currentTimeMillis();
					if(this.status ==0) {
						processSucc(list,delay_second1,succ_channel,succ_percent1);
					}else if(this.status == 3) {
						processFail(list,delay_second1);
					} else if(this.status == 6) {
						processSucc(list,delay_second1,succ_channel,succ_percent1);
					}
					String firstId = list.get(0).getId();
					list = SmsDeductArriveDAO.getListDeductSmsTask(this.status,spId,day);
					if(list != null && list.size() > 0 && firstId.equals(list.get(0).getId())) {
						break;
					}
					duraitin = System.currentTimeMillis() - begin;
					if(list.size() > 0) {
						logger.info(this.status+","+spId+",getListDeductSmsTask:"+duraitin+ ",size:" + list.size());
					}
	            }
			}
		}
	}
	
	private void processSucc(List<DeductSmsTask> list,int delay_second,String succ_channel,double succ_percent) {
		StringBuffer sb = new StringBuffer();
        try {
			// A full batch of exactly LIMIT rows is split across the pool, one slice per worker.
			// With LIMIT 1000 and 30 workers the slice bounds are i*1000/30, so 0..33, 33..66, …,
			// 966..1000; the last end is always LIMIT, so every row lands in exactly one slice.
			if(list.size() == SmsDeductArriveDAO.LIMIT){
				// Each SendMsgThread counts down in its finally block, so await returns even when
				// a slice throws. Each slice deletes its own ids.
				CountDownLatch cdl = new CountDownLatch(thread_size);
				for(int i=0;i<thread_size;i++){
					// Slices are views over the fetched list, which is not modified while the
					// workers run.
					List<DeductSmsTask> list1 = list.subList(i * SmsDeductArriveDAO.LIMIT /thread_size, (i+1) * SmsDeductArriveDAO.LIMIT / thread_size);
					SendMsgThread st = new SendMsgThread(list1,cdl,delay_second,succ_channel,succ_percent);
					threadPool.execute(st);
				}
				cdl.await();
			} else {
				for(int i=0;i<list.size();i++){
					DeductSmsTask task = list.get(i);
					parserSuccMsg(task, sb,delay_second,succ_channel,succ_percent);
				}
				
		        String ids = sb.toString();
		        
		        if (ids != null && !"".equals(ids)) {
		        	String taskIds = ids;
		        	if(ids.endsWith(",")) {
		        		taskIds = ids.substring(0,ids.length() - 1);
		        	}
		        	SmsDeductArriveDAO.deleteListDeductTaskById(taskIds,5);
		        }
			}
        } catch (Exception e) {
            logger.warn("process line error: " + e.getMessage(), e);
            deleteDoneIds(sb, 5);
        }
	}
	
	private static void deleteDoneIds(StringBuffer sb, int status) {
		String ids = sb.toString();
		if (ids.endsWith(",")) {
			ids = ids.substring(0, ids.length() - 1);
		}
		if (!"".equals(ids)) {
			SmsDeductArriveDAO.deleteListDeductTaskById(ids, status);
		}
	}
	
	class SendMsgThread implements Runnable{
		private List<DeductSmsTask> list;
		private CountDownLatch cdl;
		private int delay_second;
		private String succ_channel;
		private double succ_percent;
		public SendMsgThread(List<DeductSmsTask> list,CountDownLatch cdl,int delay_second,String succ_channel,double succ_percent){
			this.list = list;
			this.cdl = cdl;
			this.delay_second = delay_second;
			this.succ_channel = succ_channel;
			this.succ_percent = succ_percent;
		}
		@Override
		public void run() {
			StringBuffer sb = new StringBuffer();
			try{
				for(int i=0;i<list.size();i++){
					DeductSmsTask task = list.get(i);
					parserSuccMsg(task, sb,delay_second,succ_channel,succ_percent);
				}

		        String ids = sb.toString();
		        if (ids != null && !"".equals(ids)) {
		        	String taskIds = ids;
		        	if(ids.endsWith(",")) {
		        		taskIds = ids.substring(0,ids.length() - 1);
		        	}
		        	SmsDeductArriveDAO.deleteListDeductTaskById(taskIds,5);
		        }
			}catch(Exception e){
				e.printStackTrace();
				logger.warn("process line error: " + e.getMessage(), e);
				deleteDoneIds(sb, 5);
			} finally{
				if(cdl != null){
					cdl.countDown();
				}
			}
		}
	}
	private void parserSuccMsg(DeductSmsTask task,StringBuffer sb,int delay_second,String succ_channel,double succ_percent) {
		String spId = task.getSpId();
		String taskId = task.getTaskId();
		Integer size = task.getSizes();
		String mdn = task.getMdn();
		String snStr = task.getSn();
		String source = task.getSource();
		String price = task.getPrice();
		String callmdn = task.getCallmdn();
		String content = task.getContent();
		String uid = task.getUid();
		
		String send_time = FORMAT.format(task.getSend_time().getTime());
	    
		String stat_desc = "DELIVRD";
		try {
			// The counters are keyed per SP and per day (yyyyMMdd), so they start from zero each
			// day. The cut total is only read here.
			String cutKey = "statSpCut_"+spId+"_"+sdf.format(new Date());
			int cutNum = 0;
			String cut_value = JedisUtil.get(cutKey);
			if(cut_value !=null && !"".equals(cut_value)) {
				cutNum = Integer.parseInt(cut_value);
			}
			
			String cutFailKey = "statSpCutFail_"+spId+"_"+sdf.format(new Date());
			int cutFailNum = 0;
			String cut_fail_value = JedisUtil.get(cutFailKey);
			if(cut_fail_value !=null && !"".equals(cut_fail_value)) {
				cutFailNum = Integer.parseInt(cut_fail_value);
			}
			
			// With no cut count for today the division is skipped and every report stays DELIVRD.
			if(cutNum > 0) {
				int cutSuccNum = cutNum - cutFailNum;
				DecimalFormat df = new DecimalFormat("0.0000");
				// The rate is the share of cut messages not yet marked failed, rounded to four
				// places. With cutNum 200 and cutFailNum 10 it is 190/200 = 0.95, so rate 95.0.
				// Against succ_percent 90 this message is turned into a failure and the fail
				// counter goes up, pulling the rate back toward the limit.
				double tmpVal = Double.parseDouble(df.format((double)cutSuccNum / cutNum));
				double rate = tmpVal * 100;
				
				logger.info(spId+",cutNum:"+cutNum+",cutFailNum:"+cutFailNum+",succ_percent:"+succ_percent+",rate:"+rate);
				if(rate > succ_percent) {
					JedisUtil.incr(cutFailKey);
					stat_desc = "UNDELIV";
					// The failure text is picked at random from cut_fail_desc when that list is
					// configured, otherwise UNDELIV is used.
					if(cutFailDescList.size() > 0) {
						int index = ThreadLocalRandom.current().nextInt(cutFailDescList.size());
						stat_desc = cutFailDescList.get(index);
					}
				}
			}
		} catch(Exception e) {
			logger.error("create cut fail error!"+e.getMessage(),e);
			
			// Any Redis or number-format error falls back to a delivered report.
			stat_desc = "DELIVRD";
		}
		 
		for(int j=0; j<size; j++ ){
			String msgId = taskId + "_" + mdn + "_"+ j;
			String channelid = succ_channelId;
			if(succ_channel != null && !"".equals(succ_channel)) {
				channelid = succ_channel;
			}
			// An mms source overrides both the default and the per-SP success channel.
			if(source !=null && source.contains("mms")) {
				channelid = succ_mmschannelId;
			}
			
			String sn = snStr;
			if(StringUtils.isNotBlank(snStr) && snStr.startsWith("cmpp:")) {
				String prefixStr = StringUtil.getPrefixSubString(snStr,":");
				List<String> snList = Arrays.asList(StringUtil.getSubString(snStr,":").split(","));
				// When there are at least as many SN parts as segments, segment j gets part j and
				// the last segment gets all remaining parts joined. With size 2 and parts a,b,c:
				// segment 0 gets a, segment 1 gets "b,c".
				if(size != null && size >1 && CollectionUtils.isNotEmpty(snList) && snList.size() >= size) {
					Integer num = j;
					if(size == num + 1) {
						//把最后一段拼接起来
						String snLast = String.join(",", snList.subList(size - 1, snList.size()));

						sn = prefixStr+snLast;
					}else if(size <= num){
						String snLast = snList.get(size - 1);
						sn = prefixStr+snLast;
					} else {
						String snLast = snList.get(num);
						sn = prefixStr+snLast;
					}
				} else if(size != null && size >1 && CollectionUtils.isNotEmpty(snList) && snList.size() < size) {
					//按照序列号求余处理
					Integer num = j;
					int index = num % size;
					if(index >= snList.size()) {
						index  = snList.size() -1;
					}
					String snLast = snList.get(index);
					
					sn = prefixStr+snLast;
				}
			}

			// The submit record is always built as DELIVRD. Only the report carries a cut failure
			// description.
			String submitStr =getSubmitString(spId, taskId,content, msgId,1,mdn,j,String.valueOf(size),sn,source,channelid,price,"DELIVRD",send_time,uid);
            String arriveStr = getReportString(spId, taskId, msgId, mdn,j, size, sn,source, stat_desc,callmdn,channelid,price,content,task.getSend_time().getTime(),delay_second,uid);
            
            long begin = System.currentTimeMillis();
            long mq_size =0;
            // Both branches use the same names: topics for rocket, Redis lists otherwise. The
            // submit record is always pushed before its report.
            if("rocket".equals(mq_type)) {
            	if (source != null && source.contains("inter")) {
					sendToMQHandler.send2(submitStr, "inter_submit","deduct");
					boolean ff = sendToMQHandler.send2(arriveStr, "inter_report","deduct");
					long end = System.currentTimeMillis() - begin;
					logger.info("succ inter_report," + task.getSpId() + ",tId:" + msgId + ",res:" + ff + "(" + end + "ms)");
				}else{
					sendToMQHandler.send2(submitStr, "sms_submit_yx","deduct");
					boolean ff = sendToMQHandler.send2(arriveStr, "sms_report_yx","deduct");
					long end = System.currentTimeMillis() - begin;
					logger.info("succ sms_report_yx," + task.getSpId() + ",tId:" + msgId + ",res:" + ff + "(" + end + "ms)");
				}
            } else {
            	if (source != null && source.contains("inter")) {
					mq_size = JedisUtil.lpush("inter_submit", new String[]{submitStr});
					long end = System.currentTimeMillis() - begin;
					logger.info("succ inter_submit," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end + "ms)");
					mq_size = JedisUtil.lpush("inter_report", new String[]{arriveStr});
					long end1 = System.currentTimeMillis() - begin;
					logger.info("succ inter_report," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end1 + "ms)");
				}else{
					mq_size = JedisUtil.lpush("sms_submit_yx", new String[]{submitStr});
					long end = System.currentTimeMillis() - begin;
					logger.info("succ sms_submit_yx," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end + "ms)");
					mq_size = JedisUtil.lpush("sms_report_yx", new String[]{arriveStr});
					long end1 = System.currentTimeMillis() - begin - end;
					logger.info("succ sms_report_yx," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end1 + "ms)");
				}
            }
		}
        
		// A task id is recorded for deletion only after all its segments have been pushed.
		sb.append(task.getId()).append(",");
	}
	
	private void processFail(List<DeductSmsTask> list,int delay_second) {
		StringBuffer sb = new StringBuffer();
		try {
        for(int i=0;i<list.size();i++){
        	DeductSmsTask task = list.get(i);
            
        	String spId = task.getSpId();
    		String taskId = task.getTaskId();
    		Integer size = task.getSizes();
    		String mdn = task.getMdn();
    		String snStr = task.getSn();
    		String source = task.getSource();
    		String callmdn = task.getCallmdn();
    		String price = task.getPrice();
    		String content = task.getContent();
    		String uid = task.getUid();
    		
    		String send_time = FORMAT.format(task.getSend_time().getTime());
    		
    	    for(int j=0; j<size; j++ ){
    			String msgId = taskId + "_" + mdn + "_"+ j;
    			String sn = snStr;
    			if(StringUtils.isNotBlank(snStr) && snStr.startsWith("cmpp:")) {
    				String prefixStr = StringUtil.getPrefixSubString(snStr,":");
    				List<String> snList = Arrays.asList(StringUtil.getSubString(snStr,":").split(","));
    				if(size != null && size >1 && CollectionUtils.isNotEmpty(snList) && snList.size() >= size) {
    					Integer num = j;
    					if(size == num + 1) {
    						//把最后一段拼接起来
    						String snLast = String.join(",", snList.subList(size -1, snList.size()));

    						sn = prefixStr+snLast;
    					}else if(size <= num){
    						String snLast = snList.get(size - 1);
    						sn = prefixStr+snLast;
    					} else {
    						String snLast = snList.get(num);
    						sn = prefixStr+snLast;
    					}
    				} else if(size != null && size >1 && CollectionUtils.isNotEmpty(snList) && snList.size() < size) {
    					//按照序列号求余处理
    					Integer num = j;
    					int index = num % size;
    					if(index >= snList.size()) {
    						index  = snList.size() -1;
    					}
    					String snLast = snList.get(index);
    					sn = prefixStr+snLast;
    				}
    			}

    			// Failed tasks always report channel 0 with GB:0012 in both the submit and the
    			// report record.
    			String submitStr =getSubmitString(spId, taskId,content, msgId,1,mdn,j,String.valueOf(size),sn,source,"0",price,"GB:0012",send_time,uid);
                String arriveStr = getReportString(spId, taskId, msgId, mdn,j, size, sn,source, "GB:0012",callmdn,"0",price,content,task.getSend_time().getTime(),delay_second,uid);
                
                long begin = System.currentTimeMillis();
                long mq_size =0;
                if("rocket".equals(mq_type)) {
                	if (source != null && source.contains("inter")) {
    					sendToMQHandler.send2(submitStr, "inter_submit","deduct");
    					boolean ff = sendToMQHandler.send2(arriveStr, "inter_report","deduct");
    					long end = System.currentTimeMillis() - begin;
    					logger.info("fail inter_report," + task.getSpId() + ",tId:" + msgId + ",res:" + ff + "(" + end + "ms)");
    				}else{
    					sendToMQHandler.send2(submitStr, "sms_submit_yx","deduct");
    					boolean ff = sendToMQHandler.send2(arriveStr, "sms_report_yx","deduct");
    					long end = System.currentTimeMillis() - begin;
    					logger.info("fail sms_report_yx," + task.getSpId() + ",tId:" + msgId + ",res:" + ff + "(" + end + "ms)");
    				}
                } else {
                	if (source != null && source.contains("inter")) {
    					mq_size = JedisUtil.lpush("inter_submit", new String[]{submitStr});
    					long end = System.currentTimeMillis() - begin;
    					logger.info("fail inter_submit," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end + "ms)");
    					mq_size = JedisUtil.lpush("inter_report", new String[]{arriveStr});
    					long end1 = System.currentTimeMillis() - begin;
    					logger.info("fail inter_report," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end1 + "ms)");
    				}else{
    					mq_size = JedisUtil.lpush("sms_submit_yx", new String[]{submitStr});
    					long end = System.currentTimeMillis() - begin;
    					logger.info("fail sms_submit_yx," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end + "ms)");
    					mq_size = JedisUtil.lpush("sms_report_yx", new String[]{arriveStr});
    					long end1 = System.currentTimeMillis() - begin - end;
    					logger.info("fail sms_report_yx," + task.getSpId() + ",tId:" + msgId + ",len:" + mq_size + "(" + end1 + "ms)");
    				}
                }
    		}
    	    sb.append(task.getId()).append(",");
        }
		} catch (Exception e) {
			logger.warn("process line error: " + e.getMessage(), e);
			deleteDoneIds(sb, 4);
			return;
		}
        
        String ids = sb.toString();
        if (ids != null && !"".equals(ids)) {
        	String taskIds = ids;
        	if(ids.endsWith(",")) {
        		taskIds = ids.substring(0,ids.length() - 1);
        	}
        	// Failed tasks are deleted with status 4, successful ones with 5.
        	SmsDeductArriveDAO.deleteListDeductTaskById(taskIds,4);
        }
	}
	/**
	 * 提交记录
	 */
	public static String getSubmitString(String spId,
			String taskId,String content,String msgId,int seqNo,String mdn,int num,String size,String sn,String source,String channelId,String price,String stat_desc,String send_time,String uid) {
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
		// RESULT is 0 only for DELIVRD. Any other description yields RESULT=1 and is written as
		// DESC.
		if(!"DELIVRD".equals(stat_desc)) {
			buffer.append("RESULT=1");
		    buffer.append("\t");
			buffer.append("DESC="+stat_desc);
			buffer.append("\t");
		} else {
			buffer.append("RESULT=0");
		    buffer.append("\t");
			buffer.append("DESC=发送成功");
			buffer.append("\t");
		}
		// The submit record always carries this fixed CALLMDN, not the task's callmdn.
		buffer.append("CALLMDN=10699000");
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(spId);
		buffer.append("\t");
		buffer.append("SEND_TIME="+send_time);
		buffer.append("\t");
		if(StringUtils.isNotBlank(uid)) {
			buffer.append("UID="+uid);
			buffer.append("\t");
		} else {
			buffer.append("UID="+"0");
			buffer.append("\t");
		}
		buffer.append("CHANNELID="+channelId);
		if(sn != null && !"".equals(sn)){
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		if(source != null && !"".equals(source)){
			buffer.append("\t");
			buffer.append("SOURCE=");
			buffer.append(source);
		}
		if(price != null && !"".equals(price)){
			buffer.append("\t");
			buffer.append("PRICE=");
			buffer.append(price);
		}
		buffer.append("\t");
		buffer.append("CONTENT=");
		buffer.append(content.replaceAll("\r\n", "\f")
				.replaceAll("\n", "\f")
				.replaceAll("\r", "\f")
				.replaceAll("\t", "")); // Just in case there is a \n in the content
		return buffer.toString();
	}
	
	
	
	/**
	 * 状态报告
	 */
	public static String getReportString(String spId,String taskid,
			String msgId, String mdn, int num,int size,String sn,String source, String stat_desc,String callMdn,String channelId,String price,String content,long send_time,int delay_second,String uid) {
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
        if (!"DELIVRD".equals(stat_desc)) {
            buff.append("RESULT=1");
        } else {
            buff.append("RESULT=0");
        }
        buff.append("\t");
        buff.append("DESC=");
        buff.append(stat_desc);
		buff.append("\t");
		String newTime = REPORT_FORMAT.format(new Date());
		// When isRadom is "1", the arrival time is set back a random 0 to delay_second-1 seconds,
		// so reports do not all carry the same second.
		if("1".equals(isRadom) && delay_second > 0) {
			Random random = new Random();
			Calendar c = Calendar.getInstance();
			c.add(Calendar.SECOND, -random.nextInt(delay_second));
			newTime = REPORT_FORMAT.format(c.getTime());
		} 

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
	    // SENDTIME here is epoch milliseconds, whereas the submit record carries the formatted
	    // yyyy-MM-dd HH:mm:ss string.
	    buff.append(send_time);
	    if(uid !=null && !"".equals(uid)) {
	    	buff.append("\t");
		    buff.append("UID=");
		    buff.append(uid);
	    } else {
	    	buff.append("\t");
		    buff.append("UID=");
		    buff.append("0");
	    }
	    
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
		if(content != null) {
			// Tab is the field separator, so tabs in the content become spaces here and are
			// removed in the submit record. CRLF becomes two form feeds here but one in the submit
			// record.
			content = content.replaceAll("\r\n", "\f\f")
					 .replaceAll("\n", "\f")
					 .replaceAll("\r", "\f")
					 .replaceAll("\t", " ");
		}		
		buff.append(content);
		return buff.toString();
	}
}
