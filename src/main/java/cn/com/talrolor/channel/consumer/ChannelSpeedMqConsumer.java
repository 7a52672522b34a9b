/*
 * Moves per-second speed counters from a Redis list onto the sms_channel_speed channel, using
 * RocketMQ when mq_type is "rocket" and otherwise another Redis list of that name. The constructor
 * starts thread_size PoolWorker threads, and they all poll the same sms_channel_report_speed list
 * about once a second. Each popped key names a counter whose value is read and appended to the
 * key. Keys whose embedded second is still the current one are pushed back so that only finished
 * seconds are emitted. close() asks every worker to close.
 */
package cn.com.talrolor.channel.consumer;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelSpeedMqConsumer {
	private static Logger log = LoggerFactory.getLogger(ChannelSpeedMqConsumer.class);
	private String topic ="sms_channel_report_speed";
	/**
	 * Static fields are set during class initialisation, before any instance exists, so
	 * thread_size already holds its configured value when this array is sized.
	 */
	private PoolWorker[] poolWorkers = new PoolWorker[thread_size];
	private static SendToMQHandler sendToMQHandler=null;
	private static String mq_type = SystemMessage.getString("mq_type");
	private static int thread_size =  SystemMessage.getInteger("speed_thread_size",20);

	static {
		if("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	public ChannelSpeedMqConsumer() {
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
					Long len = JedisUtil.llen(topic);
					// len is read once per pass, so a pass makes at most len pops; keys pushed
					// back for the current second cannot make one pass loop forever.
					for(int i=0;i<len;i++) {
						long b=System.currentTimeMillis();
						String key = JedisUtil.rpop(topic);
						long d=System.currentTimeMillis()-b;
						if(key!=null) {
							// A key needs at least three underscore-separated parts, and the third
							// must equal the epoch second as text. For example, "a_b_100" is
							// pushed back while the clock reads second 100 and is emitted once it
							// reads 101.
							String[]ss=key.split("_");
							if(ss!=null&&ss.length>2) {
								String lastsendsecond = ss[2];
								long currentsecond = System.currentTimeMillis()/1000;
								if((currentsecond+"").equals(lastsendsecond)) {
									// the current second is not finished yet, push the key back
									JedisUtil.lpush(topic, new String[]{key});
								}else {
									String v1 = JedisUtil.get(key);
									if(v1!=null&&!"".equals(v1)) {
										// The message is key + "_" + value; a key with a missing
										// or empty value is dropped and is not pushed back.
										String msg=key+"_"+v1;
										if("rocket".equals(mq_type)) {
											sendToMQHandler.send2(msg, "sms_channel_speed", "speed");
										}else {
											JedisUtil.lpush("sms_channel_speed",new String[]{msg});
										}
										long d1 = System.currentTimeMillis()-b-d;
										log.info(topic+","+msg+",d="+d+",d1="+d1+",len="+len);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					// A read-only Redis error pauses this worker for a minute, on top of the
					// normal one-second wait.
					if(e.getMessage()!=null&&e.getMessage().contains("NOREAD You can't read against a non-read redis")){
						try {
							Thread.sleep(60*1000);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
				
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			log.info("ChannelSpeedMqConsumer  is stop");
			down = true;
		}
		
	}

	public void close() {
		if(poolWorkers!=null&&poolWorkers.length>0) {
			for (int i = 0; i < poolWorkers.length; i++) {
				PoolWorker poolWorker = poolWorkers[i];
				poolWorker.close();
			}
		}
	}

}
