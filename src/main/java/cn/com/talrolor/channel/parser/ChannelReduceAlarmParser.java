/*
 * Runs a single ChannelReduceAlarmHandler thread controlled by one global config that is reread
 * every 20 seconds. An open flag of 1 starts the handler or updates the running one. A flag of 0
 * stops it and drops the reference, so a later 1 starts a new thread. A missing config, a null
 * flag or any other value is only logged, and the current handler is left unchanged.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.ChannelReduceAlarm;
import cn.com.talrolor.channel.dao.ChannelReduceAlarmDAO;
import cn.com.talrolor.channel.parser.handler.ChannelReduceAlarmHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelReduceAlarmParser extends Thread {
	private static Logger logger = LoggerFactory.getLogger(ChannelReduceAlarmParser.class);
	private ChannelReduceAlarmDAO dao = new ChannelReduceAlarmDAO();
	private static ChannelReduceAlarm channelReduceAlarm = null;
	private static ChannelReduceAlarmHandler handler = null;
	public void init(){
		channelReduceAlarm = dao.getChannelReduceAlarm();
	}
	public void run() {
		while(true){
			refereshThreadPool();
			try {
				Thread.sleep(1000 * 20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	public void refereshThreadPool() {
		channelReduceAlarm = dao.getChannelReduceAlarm();
		if(channelReduceAlarm!=null&&channelReduceAlarm.getOpenFlag()!=null&&channelReduceAlarm.getOpenFlag()==1){
			if(handler == null){
				handler = new ChannelReduceAlarmHandler(channelReduceAlarm);
				handler.setRuning(true);
				handler.start();
				logger.info(channelReduceAlarm.getId() + ",channelReduceAlarm.start()");
			}else{
				handler.setRuning(true);
				handler.setConfig(channelReduceAlarm);
			}
		}else if(channelReduceAlarm!=null&&channelReduceAlarm.getOpenFlag()!=null&&channelReduceAlarm.getOpenFlag()==0){
			if(handler != null){
				handler.setRuning(false);
				handler.setConfig(null);
				// Clearing the reference here is what lets the next open config create a new
				// handler instead of reusing the stopped one.
				handler = null;
			}
			logger.info("channelReduceAlarm配置关闭");
		}else{
			logger.info("channelReduceAlarm配置为空");
		}
	}
}
