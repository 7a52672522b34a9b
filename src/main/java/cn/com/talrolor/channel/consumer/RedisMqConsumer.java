/*
 * Drains one Redis list per instance and passes its entries to the LogParser that the factory
 * returns for the topic. The constructor opens three failure-file writers, picks a thread count by
 * topic and starts that many PoolWorker threads, all popping from the same list. Topics starting
 * with "submit_batch_" are popped in pipelined batches and parsed as lists; those workers stop
 * themselves during hour 3 once the list is empty. Other topics are popped and parsed one entry at
 * a time. For submit, arrive and speed topics, entries are diverted to a failure file whenever the
 * backlog exceeds max_db_queue_size. close() asks every worker to close.
 */
package cn.com.talrolor.channel.consumer;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.LogParser;
import cn.com.talrolor.channel.parser.LogParserFactory;
import cn.com.talrolor.channel.parser.SubmitLogParser;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisDataException;

/*
 * 队列监听器，有消息进来时调用相应的解析器处理
 */
public class RedisMqConsumer {
	private static Logger log = LoggerFactory.getLogger(RedisMqConsumer.class);
	public static int batch_size = SystemMessage.getInteger("batch_size",5);
	private LogParser logParser = null;
	private String topic;
	private PoolWorker[] poolWorkers;
	private static Integer max_db_queue_size=SystemMessage.getInteger("max_db_queue_size", 100000);
	private static Integer hy_db_queue_size=SystemMessage.getInteger("hy_db_queue_size", 60000);
	private static String submit_fail_path = SystemMessage.getString("submit_fail_path");
	private static String insert_speed_fail_path = SystemMessage.getString("insert_speed_fail_path","/data/flume/fail/speed/");
	
	/**
	 * Each writer is given a configured directory and a file prefix built from its kind and the
	 * topic, such as "speed_fail_sms_channel_speed_"; entries go to these writers only when the
	 * backlog is over the limit.
	 */
	private FileIntervalWriter speed_writer=null;
	private FileIntervalWriter writer=null;
	
	private static String insert_arrive_fail_path = SystemMessage.getString("insert_arrive_fail_path");
	public static int submit_batch_size = SystemMessage.getInteger("submit_batch_size",10);
	public static int submit_thread_sleep = SystemMessage.getInteger("submit_thread_sleep",1000);
	private FileIntervalWriter arrive_writer=null;

	public RedisMqConsumer(String topic) {
		this.topic = topic;
		logParser = LogParserFactory.getLogParser(topic);// 从工厂获取对应的解析器
		writer = new FileIntervalWriter(submit_fail_path, "submit_fail_" + topic + "_");
		speed_writer = new FileIntervalWriter(insert_speed_fail_path, "speed_fail_" + topic + "_");
		
		arrive_writer = new FileIntervalWriter(insert_arrive_fail_path, "arrive_fail_" + topic + "_");
		// The report, submit and arrive topics default to 20 threads, submit_batch_ topics to 20,
		// and everything else to 5.
		int thread_size = SystemMessage.getInteger("thread_size",5);
		if("sms_reply".equals(topic)||"sms_report".equals(topic)||"check_sp_fee".equals(topic)||"platform_arrive".equals(topic)||"platform_arrive_yx".equals(topic)||"platform_arrive_hl".equals(topic)
				||"sms_submit".equals(topic)||"sms_submit_hl".equals(topic)||"sms_submit_yx".equals(topic) ||  "sms_report_yx".equals(topic) ||  "sms_report_hl".equals(topic)||"sign_extend".equals(topic)){
			thread_size = SystemMessage.getInteger("report_thread_size",20);
		}else if(StringUtils.isNotEmpty(topic)&&topic.startsWith("submit_batch_")){
			thread_size = SystemMessage.getInteger("submit_batch_thread_size",20);
		}
		
		// These checks run after the chain above and override it. Both deduct_sms_mdn topics read
		// the count from the "deduct_sms_mdn_slow" key.
		if(topic!=null&&("deduct_sms".equals(topic)||"deduct_sms_indb".equals(topic))){
			thread_size = SystemMessage.getInteger("deduct_thread_size",10);
		}
		if(topic!=null&&("deduct_sms_mdn_slow".equals(topic)||"deduct_sms_mdn".equals(topic))){
			thread_size = SystemMessage.getInteger("deduct_sms_mdn_slow",10);
		}
		poolWorkers = new PoolWorker[thread_size];
		for (int i = 0; i < thread_size; i++) {
			poolWorkers[i]=new PoolWorker();
			poolWorkers[i].start();
		}
	}

	public class PoolWorker  extends HookThread{
		@Override
		public void run() {
			log.info(topic+" start");
			while (!stop) {
				try {
					// In batch mode the worker keeps popping while the list is non-empty and the
					// worker has not been stopped, re-reading the length after each round.
					if(topic!=null&&!"".equals(topic)&&topic.startsWith("submit_batch_")){//如果是submit_batch 批量入库
						Long len = JedisUtil.llen(topic);
						while(!stop&&len>0){
							long b=System.currentTimeMillis();
							List<String>msg_list=new ArrayList<String>();
							// When at least submit_batch_size entries are queued, that many RPOPs
							// are sent in one pipeline. A pop that returns null is skipped, which
							// happens when other workers emptied the list between the length check
							// and the sync.
							if(len>=submit_batch_size){//一次提交多条
								Jedis jedis = null;
								Pipeline pipeline = null;
								try {
								   jedis = JedisUtil.getJedis();
								   pipeline = jedis.pipelined();
								   for(int i=0;i<submit_batch_size;i++) {
									 pipeline.rpop(topic);
								   }
								   List<Object> responseList = pipeline.syncAndReturnAll();
								   if(responseList!=null) {
									  for (int j = 0; j < responseList.size(); j++) {
										if(responseList.get(j)!=null){
										  msg_list.add(responseList.get(j).toString());
										}
									  }
								   }
								  }catch(Exception e) {
									log.error(topic+" error",e);
								  } finally {
								  	// The pipeline is closed before the connection is returned.
								  	// This runs even when the pipeline fails, in which case that
								  	// round's msg_list stays empty and nothing is parsed.
								  	if (pipeline != null) {
								    	pipeline.close();
								  	}
								    if (jedis != null) {
								      JedisUtil.closeJedis(jedis);
								    }
								}
							}else{//单条提交
								String msgs = JedisUtil.rpop(topic);
								if(msgs!=null&&!"".equals(msgs)){
									msg_list.add(msgs);
								}
							}
							long d=System.currentTimeMillis()-b;
							if(msg_list.size()>0){
								long b1=System.currentTimeMillis();
								// The whole batch is handed to the parser in one call, so a batch
								// of 10 entries makes a single parseMsgs call.
								logParser.parseMsgs(msg_list);
								long d1 = System.currentTimeMillis()-b1;
								log.info(topic+",d="+d+",d1="+d1+",,len="+len);
							}
							len = JedisUtil.llen(topic);//重新获取长度
						}
						// The hour check only runs once the list is empty. During hour 3 the
						// worker sets its own stop flag and the topic is removed from
						// SubmitLogParser's consumer map.
						if(len==0){//允许休眠
							Thread.sleep(submit_thread_sleep);
							Calendar c = Calendar.getInstance();
							int hour = c.get(Calendar.HOUR_OF_DAY);
							if(hour==3){//3点自动停止
								stop=true;
								SubmitLogParser.removeRedisMqConsumerMap(topic);
							}
						}
					}else{//单条入库
						// Single mode calls the llen and rpop overloads that take 0, and re-reads
						// the length after every processed entry.
						Long len = JedisUtil.llen(0, topic);
						while(!stop&&len>0){
							long b=System.currentTimeMillis();
							String msgs = JedisUtil.rpop(0, topic);
							try {
								long d=System.currentTimeMillis()-b;
								if(msgs!=null){
									if("sms_submit_yx".equals(topic) || "sms_submit".equals(topic) || "sms_submit_as".equals(topic) || "sms_submit_yx_as".equals(topic)){
										// With the default limit, a length of 120000 sends the
										// entry to the failure file instead of the parser; at
										// 100000 or below it is parsed.
										if(len>max_db_queue_size){//队列积压超过上限时写入失败文件
											// Line breaks become form feeds so the stored record
											// contains no line breaks; for example "a\r\nb" is
											// written as "a\f\fb".
											String msg=msgs.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f");
											writer.writeRecord(msg);
										}else
										{
											logParser.parseMsg(msgs);
										}
									}else if("platform_arrive_yx".equals(topic) || "platform_arrive".equals(topic)){
										if(len>max_db_queue_size){
											String msg=msgs.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f");
											arrive_writer.writeRecord(msg);
										}else
										{
											logParser.parseMsg(msgs);
										} 
									}
									else if("sms_channel_speed".equals(topic)){
										if(len>max_db_queue_size){
											String msg=msgs.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f");
											speed_writer.writeRecord(msg);
										}else
										{
											logParser.parseMsg(msgs);
										} 
									}else{
										logParser.parseMsg(msgs);
									}
									long d1 = System.currentTimeMillis()-b-d;
									if("sms_submit_yx".equals(topic)||"sms_submit".equals(topic)||"sms_submit_hl".equals(topic)||"platform_arrive_yx".equals(topic)||"platform_arrive_hl".equals(topic)||"sign_extend".equals(topic)||"platform_arrive".equals(topic)){
										// For submit topics the entry is parsed again only to log
										// its TASKID and MDN; the parser fetched into the local
										// variable is not used.
										if("sms_submit".equals(topic)||"sms_submit_yx".equals(topic)||"sms_submit_as".equals(topic)||"sms_submit_yx_as".equals(topic)){
											LogParser parser = RedisMqConsumer.this.logParser;
											Map obj = LogParser.parse(msgs);
											log.info(topic+",taskid:"+obj.get("TASKID")+",mdn:"+obj.get("MDN")+",d="+d+",d1="+d1+",len="+len);
										}else {
											log.info(topic+",d="+d+",d1="+d1+",len="+len);
										}
									}else{
										log.info(topic+","+msgs+",d="+d+",d1="+d1+",len="+len);
									}
								}
								
								len = JedisUtil.llen(0, topic);//重新获取长度
							} catch (Exception e) {
								// An entry that fails is logged with its text and is not retried,
								// because it has already been popped.
								log.error(msgs+"_"+e.getMessage(),e);
							}
						}
					}
				} catch (Exception e) {
					// A read-only replica error, a backend connection reset or any
					// JedisDataException pauses this worker for a minute. Other errors only log
					// before the normal pause.
					log.error(e.getMessage(), e);
					if(e.getMessage()!=null&&e.getMessage().contains("NOREAD You can't read against a non-read redis")){
						try {
							Thread.sleep(60*1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else if(e.getMessage()!=null&&e.getMessage().contains("ERR handle response, backend conn reset")){//等待redis恢复
						try {
							Thread.sleep(60*1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}else if(e.getMessage()!=null&&e instanceof JedisDataException){//redis故障时等待
						try {
							Thread.sleep(60*1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				try {
					// Report topics are polled every 50 ms and all other topics every 300 ms
					// between passes.
					if("sms_report".equals(topic) || "sms_report_yx".equals(topic)){
						Thread.sleep(50);
					}else{
						Thread.sleep(300);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			log.info("RedisMqConsumer  is stop");
			// Set after the loop has exited, marking this worker as finished.
			down = true;
		}
		
	}

	/**
	 * Closes each worker in turn; the array is always filled by the constructor.
	 */
	public void close() {
		if(poolWorkers!=null&&poolWorkers.length>0) {
			for (int i = 0; i < poolWorkers.length; i++) {
				PoolWorker poolWorker = poolWorkers[i];
				poolWorker.close();
			}
		}
	}

}
