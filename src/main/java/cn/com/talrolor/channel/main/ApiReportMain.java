/*
 * Starts the report service. It reads a comma-separated topic list from the mq_topics setting and
 * initializes the MongoDB pool. Next it loads the report code tables and runs process and then
 * start on the SP, channel and user info handlers. Only after all of these steps does it create
 * one MsgConsumer per topic. The cached data is therefore loaded before any consumer is built.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.consumer.MsgConsumer;
import cn.com.talrolor.channel.parser.handler.PhonePoolChannlHandler;
import cn.com.talrolor.channel.parser.handler.ReportCodeHandler;
import cn.com.talrolor.channel.parser.handler.ReportReturnCodeHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.UserInfoHandler;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemMessage;

public class ApiReportMain {

	public static void main(String[] args) {
		String mq_topics = SystemMessage.getString("mq_topics");
		String[] topics = mq_topics.split(",");

		MongoDBManager.getInstance();//初始化连接池

		SpInfoHandler spHandler = SpInfoHandler.getInstance();
		ReportCodeHandler codeHandler = new ReportCodeHandler();
		codeHandler.process();
		ReportReturnCodeHandler reportReturnCodeHandler = new ReportReturnCodeHandler();
		reportReturnCodeHandler.process();
		spHandler.process();
		spHandler.start();
		//所有通道
		PhonePoolChannlHandler phonePoolChannlHandler = PhonePoolChannlHandler.getInstance();
		phonePoolChannlHandler.process();
		phonePoolChannlHandler.start();
		//客户信息
		UserInfoHandler userHandler = UserInfoHandler.getInstance();
		userHandler.process();
		userHandler.start();

		// Each array slot holds the consumer built for the topic at the same index.
		MsgConsumer[] ss = new MsgConsumer[topics.length];
		for (int i = 0; i < topics.length; i++) {
			MsgConsumer s = new MsgConsumer(topics[i]);
			ss[i] = s;
		}

	}

}
