/*
 * Keeps one ChannelArriveAlarmV2Handler thread for each channel in
 * ChannelArriveAlarmDAO.getAllChannelConfig, and run re-syncs this every 20 seconds. New channels
 * get a started handler. Existing channels are marked running and given fresh config. Channels no
 * longer configured are marked not running and dropped from the map. The static config map is
 * exposed through getChannelAlarmConfigMap, and on a "slave" server_type it is still reloaded but
 * no handler is touched.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.ChannelArriveAlarmDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.ChannelArriveAlarmV2Handler;
import cn.com.talrolor.util.SystemMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelArriveAlarmParser extends HookThread{
	private static Logger logger = LoggerFactory.getLogger(ChannelArriveAlarmParser.class);
	
	/**
	 * Static and keyed by channelId, so all instances share one set of handlers. It is a plain
	 * HashMap with no synchronization.
	 */
	private static Map<String,ChannelArriveAlarmV2Handler> channelArriveAlarmList = new HashMap<String, ChannelArriveAlarmV2Handler>();
	private static String server_type = SystemMessage.getString("server_type");
	private ChannelArriveAlarmDAO dao = new ChannelArriveAlarmDAO();
	private static Map<String,Map<String,String>> channelAlarmConfigMap = null;
	public void init(){
		channelAlarmConfigMap = dao.getAllChannelConfig();

	}
	
	@Override
	public void run(){
		// The loop never exits, and an interrupt during the sleep is only printed before the next
		// refresh.
		while(true){
			refereshThreadPool();
			try {
				Thread.sleep(20*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void refereshThreadPool() {
		// The reload happens before the slave check, so getChannelAlarmConfigMap stays current on
		// every server type.
		channelAlarmConfigMap = dao.getAllChannelConfig();
		if(!"slave".equals(server_type)){
			logger.info("=====>>>channelAlarmConfigMap size:"+channelAlarmConfigMap.size());
			//首先将新的通道添加到线程池中
			Iterator keyIt = channelAlarmConfigMap.keySet().iterator();
			while(keyIt.hasNext()){
				String channelId = (String) keyIt.next();
				
				// Example: if the config now has channels A and B and only A has a handler, B gets
				// a new started thread and A only receives B-independent new settings.
				if(!channelArriveAlarmList.containsKey(channelId)){
					ChannelArriveAlarmV2Handler handler = new ChannelArriveAlarmV2Handler(channelAlarmConfigMap.get(channelId));
					channelArriveAlarmList.put(channelId, handler);
					handler.setRuning(true);
					handler.start();
					logger.info("=====>>>threadPool add channel to monitor,channelId:"+channelId);
				}else{
					ChannelArriveAlarmV2Handler handler = channelArriveAlarmList.get(channelId);
					handler.setRuning(true);
					handler.setConfig(channelAlarmConfigMap.get(channelId));
					logger.info("=====>>>threadPool set channelId:"+channelId+","+channelAlarmConfigMap.get(channelId));
				}
			}
			//从线程池中去除不存在的通道
			Iterator<String> pit = channelArriveAlarmList.keySet().iterator();
			// Ids are collected first and removed afterwards, because removing from the map
			// directly while iterating its keySet would throw ConcurrentModificationException.
			List<String> removedChannel = new ArrayList<String>(); 
			while(pit.hasNext()){
				String channelId = pit.next();
				if(!channelAlarmConfigMap.containsKey(channelId)){
					ChannelArriveAlarmV2Handler handler = channelArriveAlarmList.get(channelId);
					// Stopping relies on the handler noticing that the running flag is cleared,
					// and the thread is not joined.
					handler.setRuning(false);
					removedChannel.add(channelId);
					logger.info("=====>>>remove channe from threadPool,channelId:"+channelId);
				}
			}
			for(int i=0;i<removedChannel.size();i++){
				ChannelArriveAlarmV2Handler handler = channelArriveAlarmList.remove(removedChannel.get(i));
				handler = null;
			}
			
			
		}
	}
	
	/**
	 * Returns null until init or the first refresh has run.
	 */
	public static Map<String, Map<String, String>> getChannelAlarmConfigMap() {
		return channelAlarmConfigMap;
	}
}
