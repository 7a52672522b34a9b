/*
 * Keeps one ChannelOverStockAlarmHandler thread per channel that has an over-stock alarm
 * configured, and syncs that set with the DAO every 20 seconds. Each refresh reloads all configs
 * keyed by channel id. It starts a handler for each new id, pushes the latest config into handlers
 * that already exist, and clears the running flag of handlers whose id has disappeared before
 * dropping them from the map. The handler map is touched only from this thread's loop.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.AlarmPaOverStock;
import cn.com.talrolor.channel.dao.ChannelOverStockAlarmDAO;
import cn.com.talrolor.channel.parser.handler.ChannelOverStockAlarmHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelOverStockAlarmParser extends Thread {
	private static Logger logger = LoggerFactory.getLogger(ChannelOverStockAlarmParser.class);
	private Map<String, ChannelOverStockAlarmHandler> channelArriveAlarmList = new HashMap<String, ChannelOverStockAlarmHandler>();
	private ChannelOverStockAlarmDAO dao = new ChannelOverStockAlarmDAO();
	/**
	 * Static, so the loaded config map is shared by all instances; init fills it, but each refresh
	 * reloads it anyway.
	 */
	private static Map<String, AlarmPaOverStock> channelAlarmConfigMap = null;
	public void init(){
		channelAlarmConfigMap = dao.getAllPaOverStockAlarms();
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
		channelAlarmConfigMap = dao.getAllPaOverStockAlarms();
		logger.debug("channelOverStockAlarmService.getAllChannelConfig=====>>>get channel config size:" + channelAlarmConfigMap.size());
		for (Iterator<String> keyIt = channelAlarmConfigMap.keySet().iterator(); keyIt
				.hasNext();) {
			String channelId = keyIt.next();
			logger.debug("=================get channel config channelId为"+ channelId);
			if (!channelArriveAlarmList.containsKey(channelId)) {
				ChannelOverStockAlarmHandler handler = new ChannelOverStockAlarmHandler(channelAlarmConfigMap.get(channelId));
				channelArriveAlarmList.put(channelId,handler);
				// The running flag is set before start so the new thread sees it as running from
				// its first check.
				handler.setRuning(true);
				logger.info(channelId + ",ChannelOverStockAlarmHandler.start()");
				handler.start();
				logger.info("=====>>>threadPool add channel to monitor,channelId:"+ channelId);
			} else {
				ChannelOverStockAlarmHandler handler = channelArriveAlarmList.get(channelId);
				// Setting running to true again reactivates a handler even if its flag was cleared
				// elsewhere.
				handler.setRuning(true);
				handler.setConfig(channelAlarmConfigMap.get(channelId));
			}
		}

		// Removed ids are collected first and deleted afterwards, because removing from a HashMap
		// while iterating its keySet would throw ConcurrentModificationException.
		List<String> removedChannel = new ArrayList<String>();
		for (Iterator<String> pit = channelArriveAlarmList.keySet().iterator(); pit.hasNext();) {
			String channelId = pit.next();
			if (!channelAlarmConfigMap.containsKey(channelId)) {
				ChannelOverStockAlarmHandler handler = channelArriveAlarmList.get(channelId);
				handler.setRuning(false);
				removedChannel.add(channelId);
				logger.info("=====>>>remove channe from threadPool,channelId:"+ channelId);
			}
		}
		for (int i = 0; i < removedChannel.size(); i++) {
			ChannelOverStockAlarmHandler handler = channelArriveAlarmList.remove(removedChannel.get(i));
			handler = null;
		}
	}
}
