/*
 * Wraps one RocketMQ DefaultMQProducer in a singleton, created and started in the private
 * constructor from SystemMessage settings, with default topic and tag read the same way. The send
 * overloads and send2 send synchronously and report success only for SEND_OK. send3 and send4 send
 * asynchronously and return at once, with the outcome only logged; send3 also writes failed
 * messages through a FileIntervalWriter with prefix arrive_fail_. close() shuts the producer down.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.MessageQueueSelector;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageQueue;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendToMQHandler {

	private static Logger log = LoggerFactory.getLogger(SendToMQHandler.class);

	private DefaultMQProducer producer;

	/**
	 * Created when the class loads; it follows the static logger, so the constructor can already
	 * log.
	 */
	private static SendToMQHandler instance = new SendToMQHandler();

	private String tag = SystemMessage.getString("tag");
	private String topic = SystemMessage.getString("topic");

	private String insert_arrive_fail_path = SystemMessage.getString("insert_arrive_fail_path");
	private FileIntervalWriter writer = new FileIntervalWriter(insert_arrive_fail_path, "arrive_fail_");

	public static SendToMQHandler getInstance() {
		return instance;
	}

	private SendToMQHandler() {
		this.initConnect();
		log.info("SenderToMQ start succ");
	}

	private void initConnect() {
		try {
			// Producer group send_channel_log; the name server address and instance name come from
			// configuration.
			producer = new DefaultMQProducer("send_channel_log");
			producer.setNamesrvAddr(SystemMessage.getString("name_server"));
			producer.setInstanceName(SystemMessage.getString("producer_Instance"));
			producer.setHeartbeatBrokerInterval(60*1000);
			//最大消息2M
			producer.setMaxMessageSize(2*1024*1024);

			producer.start();
			log.info("initConnect succ");
		} catch (MQClientException e) {
			e.printStackTrace();
		}
	}

	public boolean send(String json) {
		return send(json, topic, tag);
	}

	public boolean send(String json, String tag) {
		return send(json, topic, tag);
	}

	public boolean send(String json, String topic, String tag) {

		try {
			// getBytes() uses the platform default charset.
			Message msg = new Message(topic, tag, json.getBytes());

			// With orderId fixed at 0 the selector always picks index 0 % size, the first queue,
			// so every message from this method goes to one queue in send order.
			int orderId = 0;

			SendResult sr = producer.send(msg, new MessageQueueSelector() {
				@Override
				public MessageQueue select(List<MessageQueue> mqs, Message msg, Object arg) {
					Integer id = (Integer) arg;
					int index = id % mqs.size();
					return mqs.get(index);
				}
			}, orderId);

			String result = sr.getSendStatus().toString();
			if (log.isDebugEnabled()) {
				log.debug(json + ",result:" + result);
			}
			// Any status other than SEND_OK counts as failure.
			if (!"SEND_OK".equals(result)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			log.warn("Exception:" + e);
			log.warn("json not send:" + json);
			return false;
		}
	}

	public boolean send2(String json, String topic, String tag) {
		try {
			Message msg = new Message(topic, tag, json.getBytes());

			// Unlike send, the producer's default queue choice applies here.
			SendResult sr = producer.send(msg);

			String result = sr.getSendStatus().toString();
			if (log.isDebugEnabled()) {
				log.debug(json + ",result:" + result);
			}
			if (!"SEND_OK".equals(result)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			log.warn("Exception:" + e);
			log.error(json);
			return false;
		}
	}

	public boolean send3(String json, String topic, String tag,String key){
		try{
			Message msg = new Message(topic, tag, json.getBytes());

			String json_msg = json;
			String taskId = key;
			String topic1 = topic;

			long begin = System.currentTimeMillis();

			// Returns as soon as the message is handed over; the callbacks run later.
			producer.send(msg, new SendCallback() {

				public void onSuccess(SendResult sendResult) {
					long duration = System.currentTimeMillis() - begin;
					log.info(topic1 + "," + taskId + "(" + duration + "ms)");
				}
				public void onException(Throwable e) {
					log.info(topic1 + "," + taskId + "," + "false");
					log.warn("Exception:" + e.getMessage(), e);
					log.error("json_not_send:"+json_msg);

					//未发到MQ时写入arrive_fail_文件
					String newMsg = json_msg.replaceAll("\r\n","\f\f").replaceAll("\n","\f").replaceAll("\r","\f");
					writer.writeRecord(newMsg);
				}
			});

		} catch (Exception e) {
			log.warn("Exception:" + e.getMessage(), e);
			log.error("json_not_send:"+json);
		}
		// Always true: failures show only in logs, and for send3 also in the arrive_fail_ file.
		return true;
	}


	public boolean send4(String json, String topic, String tag,String key){
		try{
			Message msg = new Message(topic, tag, json.getBytes());

			String json_msg = json;
			String taskId = key;
			String topic1 = topic;

			long begin = System.currentTimeMillis();

			producer.send(msg, new SendCallback() {

				public void onSuccess(SendResult sendResult) {
					long duration = System.currentTimeMillis() - begin;
					log.info(topic1 + "," + taskId + "(" + duration + "ms)");
				}

				public void onException(Throwable e) {
					log.info(topic1 + "," + taskId + "," + "false");
					log.warn("Exception:" + e.getMessage(), e);
					log.error("json_not_send:"+json_msg);
				}
			});
		} catch (Exception e) {
			log.warn("Exception:" + e.getMessage(), e);
			log.error("json_not_send:"+json);
		}
		return true;
	}

	public void close() {
		producer.shutdown();
	}

}
