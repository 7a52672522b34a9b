/*
 * Loads per-channel send-limit settings from a synced file into a shared in-memory map and pushes
 * each channel's black-list grade values to the cache. Each line of the file is a JSON object
 * carrying its channelId. readFile stores the whole object in params and writes yxBlack and
 * hyBlack to keys cbck_yx_<id> and cbck_hy_<id>. run reloads the file every 30 seconds until stop
 * is set. process reloads only when the .done marker is newer than the last one it saw, or on
 * every call when the marker is absent. Readers get the live shared map through getParams.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelBlackSendLimitHandler extends HookThread{
	private final Logger logger=LoggerFactory.getLogger(getClass());
	//通道发送限制文件路径
	private static final String FILE_PATH = SystemMessage.getString("sync_file_path")+File.separator+"channelSendBlackLimit"+File.separator;
	//同步的信息配置文件
	private static final String OBJECT_FILE = FILE_PATH +"channelSendBlackLimit";
	//同步完成后会另存该文件
	private static final String OBJECT_FILE_DONE = OBJECT_FILE + ".done";
	/**
	 * Last-modified time in milliseconds of the .done marker that process last acted on. The
	 * initial 0 makes the first marker seen trigger a load, and run never updates it.
	 */
	private static long lastModify = 0l;
	//缓存key前缀
	public static final String CHANNEL_BLACK_CACHE_KEY_PREFIX = "cbck_";
	/**
	 * Maps a channel id to that channel's full config line. readFile only puts entries, so a
	 * channel dropped from the file keeps its previous config here.
	 */
	private static final Map<String,Map<String,String>> params=Collections.synchronizedMap(new HashMap<String,Map<String,String>>());
	/**
	 * It is volatile so that a thread which sees it non-null in the unsynchronized first check of
	 * getInstance also sees a fully constructed object.
	 */
	private static volatile ChannelBlackSendLimitHandler instance;

	private ChannelBlackSendLimitHandler(){

	}
	public static ChannelBlackSendLimitHandler getInstance(){
		if(instance == null){
			synchronized(ChannelBlackSendLimitHandler.class){
				if(instance == null){
					instance = new ChannelBlackSendLimitHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * 守护线程，每30秒查看一次通道发送限制文件并加载配置到内存
	 */
	@Override
	public void run()
	{
		while (!stop) {
			logger.info("start ChannelBlackSendLimitHandler limit process");
			readFile();
			try {
				// An interrupt is only printed and the loop goes on; the thread leaves only once
				// stop is true.
				Thread.sleep(30 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * 查看通道配置文件是否同步完成，完成后更新内存信息
	 */
	public void process(){
		try {
			File done_file = new File(OBJECT_FILE_DONE);
			//同步文件完成后会另存done文件
			if (done_file.exists()) {
				// 如果该文件的最后一次修改时间比上一次读取的文件的时间要晚，则重新读取一次
				long done_lastModify = done_file.lastModified();
				// The test is strictly newer, so an unchanged marker skips the reload. lastModify
				// is set after readFile, and readFile catches its own errors, so even a failed
				// read moves it forward.
				if (done_lastModify > lastModify) {
					readFile();
					lastModify = done_lastModify;
				}
			} else {
				// With no marker the file is read on every call; readFile itself returns at once
				// when the data file is also missing.
				readFile();
			    logger.info("channelSendBlackLimit no exists");
			}
		} catch (Exception e) {
		    logger.error("channelSendBlackLimit process error:" + e.getMessage(), e);
		}
	}
	private void readFile(){
		BufferedReader reader = null;
		File file = new File(OBJECT_FILE);
		if (!file.exists()) {
			return;
		}
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(OBJECT_FILE)));
			String line;
			// All lines are parsed inside one try, so a line that fails to parse stops the rest of
			// the file from being read, while the lines before it stay applied.
			while ((line = reader.readLine()) != null) {
				// 每行为一个json格式的通道配置
				Map<String,String> lineMap = JSONObject.parseObject(line, new TypeReference<Map<String,String>>() {});
				String channelId = lineMap.get("channelId");
				//按通道记录配置
				params.put(channelId,lineMap);
				//按等级限制存入缓存
				updateChannelBlackGradeConfig(channelId, lineMap);
			}
		} catch (Exception e) {
		    logger.error("读取通道发送限制文件异常:" + e.getMessage(), e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				    logger.error("关闭通道发送限制文件异常:" + e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * 更新通道营销/会员黑名单等级缓存信息
	 */
	private void updateChannelBlackGradeConfig(String channelId, Map<String,String> lineMap){
		//营销黑名单通道等级限制
		String yxBlack = lineMap.get("yxBlack");
		if (StringUtils.isNotBlank(yxBlack)) {
			try {
				String cacheKey = CHANNEL_BLACK_CACHE_KEY_PREFIX + "yx_" + channelId;
				JedisUtil.set(cacheKey, yxBlack);
			} catch (Exception e) {
			    logger.error("更新通道营销黑名单等级限制缓存异常:" + e.getMessage(), e);
			}
		}
		//会员黑名单通道等级限制
		String hyBlack = lineMap.get("hyBlack");
		if (StringUtils.isNotBlank(hyBlack)) {
			try {
				String cacheKey = CHANNEL_BLACK_CACHE_KEY_PREFIX + "hy_" + channelId;
				JedisUtil.set(cacheKey, hyBlack);
			} catch (Exception e) {
			    logger.error("更新通道会员黑名单等级限制缓存异常:" + e.getMessage(), e);
			}
		}
	}
	
	public Map<String,Map<String,String>> getParams(){
		return params;
	}
}
