/*
 * Subscribes a RocketMQ push consumer in clustering mode to one topic and hands each message body
 * to the LogParser chosen for that topic. A constructor sets the topic and optional group prefix
 * and calls start() at once, so creating an instance begins consumption. start() builds the
 * consumer, sizes its thread pool and batch from configuration, and registers a concurrent
 * listener. The listener estimates the queue backlog and passes it to the parser when the backlog
 * is large. close() shuts down the consumer held by this instance.
 */
package cn.com.talrolor.channel.consumer;

import cn.com.talrolor.channel.parser.LogParser;
import cn.com.talrolor.channel.parser.LogParserFactory;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgConsumer {
	/**
	 * One consumer per instance, so close() shuts down the consumer this instance started.
	 */
	private DefaultMQPushConsumer consumer;
	private static Logger log = LoggerFactory.getLogger(MsgConsumer.class);
	private static int queue_diff = SystemMessage.getInteger("queue_diff", 1000);
	private String topic;
	private LogParser logParser = null;
	private String groupPrefix="ConsumerGroupName1_";
	/**
	 * The one-argument form keeps the default group prefix "ConsumerGroupName1_".
	 */
	public MsgConsumer(String topic) {
		this.topic = topic;
		start();
	}
	public MsgConsumer(String topic,String groupPrefix) {
		this.topic = topic;
		this.groupPrefix=groupPrefix;
		start();
	}
	public void start() {
		try {
			// The group is prefix + topic, so "again_" with "sms_submit" gives "again_sms_submit".
			// CONSUME_FROM_FIRST_OFFSET only matters for a group that has no stored offset yet.
			consumer = new DefaultMQPushConsumer(groupPrefix+topic);
			consumer.setNamesrvAddr(SystemMessage.getString("name_server"));
			consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
			consumer.setInstanceName("consumer_Instance_" + topic);
			consumer.subscribe(topic, "*");
			log.info("start mq succ " + topic);
			// The "again_" prefix selects the retry parser. If the factory returns null, messages
			// are acknowledged without being parsed.
			if("again_".equals(groupPrefix)) {
				logParser = LogParserFactory.getAgainLogParser(topic);
			}else {
				logParser = LogParserFactory.getLogParser(topic);
			}
			// The listed report, submit and arrive topics use report_thread_size (default 30)
			// instead. With 30, the pool runs 15 to 30 threads and each listener call receives up
			// to 30 messages.
			int thread_size = SystemMessage.getInteger("deduct_thread_size", 20);
			if (topic != null && ("sms_report".equals(topic) || "sms_reply".equals(topic) || "check_sp_fee".equals(topic)
					|| "sms_report_hl".equals(topic) || "platform_arrive".equals(topic)|| "platform_arrive_yx".equals(topic)
					 ||  "platform_arrive_hl".equals(topic)
					|| "sms_submit".equals(topic) ||  "sms_submit_hl".equals(topic)||  "sms_submit_yx".equals(topic) ||  "sms_report_yx".equals(topic)|| "again_sms_submit".equals(topic)||"again_sms_report".equals(topic))) {
				thread_size = SystemMessage.getInteger("report_thread_size", 30);
			}
			consumer.setConsumeThreadMin(thread_size/2);
			consumer.setConsumeThreadMax(thread_size);
			consumer.setMessageModel(MessageModel.CLUSTERING);
			consumer.setConsumeMessageBatchMaxSize(thread_size);
			consumer.registerMessageListener(new MessageListenerConcurrently() {
				public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
						ConsumeConcurrentlyContext context) {
					// Backlog is estimated from the first message only, as its MAX_OFFSET property
					// minus its queue offset. For example, 5000 - 3500 = 1500 exceeds the default
					// queue_diff of 1000 and logs a warning.
					long offset = msgs.get(0).getQueueOffset();
					String maxOffset = msgs.get(0).getProperty("MAX_OFFSET");
					long diff = Long.parseLong(maxOffset) - offset;
					String queuid_body = new String(msgs.get(0).getBody());
					if(diff>queue_diff) {
						log.warn(topic+" queue diff is :"+diff);
					}
					if (msgs != null) {
						for (int i = 0; i < msgs.size(); i++) {
							long b=System.currentTimeMillis();
							MessageExt msg = msgs.get(i);
							String body = new String(msg.getBody());
							if (logParser != null) {
								try {
									// The backlog-aware parse uses a fixed threshold of 1000,
									// independent of queue_diff.
									if(diff>1000) {
										logParser.parseMsg(body, diff);
									}else {
										logParser.parseMsg(body);
									}
									long d1 = System.currentTimeMillis()-b;
									// High-volume topics log only timing and backlog; all other
									// topics also log the body and its index in the batch.
									if("sms_submit_yx".equals(topic)||"sms_submit".equals(topic)||"sms_submit_hl".equals(topic)||"platform_arrive_yx".equals(topic)||"platform_arrive_hl".equals(topic)||"sign_extend".equals(topic)||"platform_arrive".equals(topic)) {
										log.info(topic+",d="+d1+",len="+diff);
									}else {
										log.info(topic+","+body+","+i+",d="+d1+",len="+diff);
									}
								} catch (Exception e) {
									e.printStackTrace();
									log.error(e.getMessage());
									// Acknowledge only the messages before this one; the rest are redelivered.
									context.setAckIndex(i - 1);
									return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
								}
							}
						}
					}
					return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
				}
			});
			consumer.start();
		} catch (Exception e) {
			log.error(e.getMessage());
			log.error("start activeMQ connection fail:" + e.getMessage());
		}
		
	}

	/**
	 * Does nothing when start() never created a consumer.
	 */
	public void close() {
		if (consumer != null) {
			log.info("consumer start close");
			consumer.shutdown();
			log.info("consumer start end");
		}
	}
}
