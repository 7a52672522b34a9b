/*
 * Caches the channel-to-weight maps per group id for SMS and for MMS in two static concurrent
 * maps. Callers fill entries through the setters. getInstance creates one background thread that
 * reloads each cached group from SmsSpChannelDAO, first in the constructor and then every
 * cache_time seconds. Only keys already present are reloaded: refresh never adds or removes
 * groups.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.channel.dao.SmsSpChannelDAO;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupChannelsAndWeightRefreshUtil extends Thread{
	private static Logger log = LoggerFactory.getLogger(GroupChannelsAndWeightRefreshUtil.class);
	private GroupChannelsAndWeightRefreshUtil(){//避免外界 实例化对象
		// The constructor refreshes synchronously before starting the thread, and run refreshes
		// again at once, so the first cycle runs twice.
		process();
		this.start();
	}
	
	
	/*******
	 * 按用户配置路由状态所有路由通道
	 * key： groupId
	 */
	private static Map<String,Map<String,String>> groupChannelsAndWeight = new ConcurrentHashMap<String,Map<String,String>>();
	public static void setGroupChannelsAndWeight(String key,Map<String,String> value) {
		groupChannelsAndWeight.put(key,value);
	}
	public static Map<String,String> getGroupChannelsAndWeight(String key) {
		return groupChannelsAndWeight.get(key);
	}
	/*******
	 * 按用户配置路由状态所有路由通道
	 * key： groupId
	 */
	private static Map<String,Map<String,String>> mmsGroupChannelsAndWeight = new ConcurrentHashMap<String,Map<String,String>>();
	public static Map<String,String> getMmsGroupChannelsAndWeight(String key) {
		return mmsGroupChannelsAndWeight.get(key);
	}

	public static void setMmsGroupChannelsAndWeight(String key,Map<String,String> value) {
		mmsGroupChannelsAndWeight.put(key,value);
	}
	
	/**
	 * 刷新缓存时间
	 */
	public static final int cache_time = SystemMessage.getInteger("cache_time", 30);
	
	/**
	 * Creating the instance starts the thread, so getInstance is synchronized to make sure only
	 * one refresher starts.
	 */
	private static GroupChannelsAndWeightRefreshUtil instance = null;
	public static synchronized GroupChannelsAndWeightRefreshUtil getInstance(){
		if(instance == null){
			instance = new GroupChannelsAndWeightRefreshUtil();
		}
		return instance;
	}
	public void process() {
		//刷新短信、彩信分组通道及占比
		try {
			refreshSpChannelConfig();
			refreshSpMmsChannelConfig();			
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	/*****
	 * 
	 * @Description:刷新所有分组的网关通道及占比  map: <groupId,Map<通道id,所占当前组所有通道比例>>
	 * 
	 */
	public void refreshSpChannelConfig() throws Exception {
		log.info("groupChannelsAndWeight size:"+groupChannelsAndWeight.size());
		// A ConcurrentHashMap iterator allows put on existing keys during iteration without
		// ConcurrentModificationException.
		if(groupChannelsAndWeight != null && groupChannelsAndWeight.size() > 0){
			Iterator<String> it = groupChannelsAndWeight.keySet().iterator();
			while(it.hasNext()){
				String gId = it.next();
				// A non-numeric key throws NumberFormatException. process catches it, which skips
				// the rest of this cycle, including the MMS refresh.
				Map<String,String> map = SmsSpChannelDAO.getGroupChannelsAndWeightFromDB(Integer.valueOf(gId));
				// A null result from the database keeps the previously cached map for that group.
				if(map != null){
					groupChannelsAndWeight.put(gId, map);
				}
			}
		}
	}
	
	/*****
	 * 
	 * @Description:刷新所有彩信分组的网关通道及占比  map: <groupId,Map<通道id,所占当前组所有通道比例>>
	 * 
	 */
	public void refreshSpMmsChannelConfig() throws Exception {
		log.info("mmsGroupChannelsAndWeight size:"+mmsGroupChannelsAndWeight.size());
		if(mmsGroupChannelsAndWeight != null && mmsGroupChannelsAndWeight.size() > 0){
			Iterator<String> it = mmsGroupChannelsAndWeight.keySet().iterator();
			while(it.hasNext()){
				String gId = it.next();
				Map<String,String> map = SmsSpChannelDAO.getMmsGroupChannelsAndWeightFromDB(Integer.valueOf(gId));
				if(map != null){
					mmsGroupChannelsAndWeight.put(gId, map);
				}
			}
		}
	}
			
	@Override
	public void run(){
		while(true){
			process();		
			try {
				// Sleeps for cache_time seconds, 30 by default, which is 30000 ms. An interrupt is
				// only printed, so the loop never ends.
				Thread.sleep(cache_time*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	
	}
}
