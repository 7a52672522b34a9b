/*
 * A singleton thread that replaces its channel-id to ChannelAccessBO map every 60 seconds with the
 * map returned by ChannelSendInfoDao, while callers read single entries or the whole map. The
 * first load happens only after the first sleep, unless process or setChannels is called earlier.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.ChannelAccessBO;
import cn.com.talrolor.channel.dao.ChannelSendInfoDao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelIdAccessHandler extends Thread{
	private static Logger log = LoggerFactory.getLogger(ChannelIdAccessHandler.class);
	/**
	 * Volatile so readers see each newly assigned map; the map is swapped whole, never updated in
	 * place.
	 */
	private volatile Map<String,ChannelAccessBO> channels = new ConcurrentHashMap<String, ChannelAccessBO>();
	/**
	 * Creating the instance does not start the thread; the caller must start it.
	 */
	private static ChannelIdAccessHandler channelIdAccessHandler = new ChannelIdAccessHandler();
	private static ChannelSendInfoDao channelInfodao = new ChannelSendInfoDao();
	public static ChannelIdAccessHandler getInstance() {
		return channelIdAccessHandler;
	}
	
	@Override
	public void run() {
		while (true) {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.process();
		}
	}

	public void process(){
		try {
			this.read();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void read(){
		try {
			Map<String, ChannelAccessBO> mmscmppChannel = channelInfodao.getSupportBychannelId();
			// A null result keeps the previous map, so a failed load leaves the old data in use.
			if (mmscmppChannel != null) {
				channels = mmscmppChannel;
				log.info("MMSCMPPchannel info size:" + channels.size());
			}
		} catch (Exception e) {
			log.error("Exception:",e);
		}
	}
	/***
	 * 按通道ID获取通道信息,不存在时返回null
	 * @param channel 通道ID
	 */
	public ChannelAccessBO getChannels(String channel) {
		if(channels!=null && channels.containsKey(channel)){
			return channels.get(channel);
		}
		return null;
	}



	public Map<String,ChannelAccessBO> getChannels() {
		return channels;
	}
	
	public void setChannels(Map<String,ChannelAccessBO> channels) {
		this.channels = channels;
	}

}
