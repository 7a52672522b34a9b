/*
 * Keeps an in-memory map from channel to real phone, reloaded from ChannelRealPhoneDAO every 10
 * seconds on a HookThread loop. Each reload replaces the whole static map reference, so
 * getRealPhoneMap returns either the old map or the new one, never a half-filled one. The loop
 * runs until the inherited stop flag is set and then marks down.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ChannelRealPhoneDAO;
import cn.com.talrolor.channel.main.HookThread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelRealPhoneConfig extends HookThread {

	private final static Logger logger = LoggerFactory
			.getLogger(ChannelRealPhoneConfig.class);

	public static final String CHANNEL_BLACK_CACHE_KEY_PREFIX = "cbck_";

	private static volatile Map<String, String> realPhoneMap = new ConcurrentHashMap<>();

	private volatile static ChannelRealPhoneConfig instance;

	/**
	 * The null check and the assignment are not synchronized, so two first calls made at the same
	 * time can each create an instance.
	 */
	public static ChannelRealPhoneConfig getInstance() {
		if (instance == null) {
			instance = new ChannelRealPhoneConfig();
		}
		return instance;
	}

	public void process() {

		try {
			realPhoneMap = ChannelRealPhoneConfig.readDB();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		// The first load happens only after the first 10-second sleep, so the map stays empty
		// until then unless process is called directly.
		while (!stop) {
			try {
				Thread.sleep(10000L);// 10秒
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			process();
		}
		logger.info("ChannelRealPhoneConfig is stop");
		down = true;
	}

	private static Map<String, String> readDB() {

		Map<String, String> map = new ConcurrentHashMap<String, String>();
		try {
			ChannelRealPhoneDAO channelRealPhoneDAO = new ChannelRealPhoneDAO();
			Map<String, String> map_tmp = channelRealPhoneDAO
					.getChannelRealPhone();
			// A null result from the DAO, or an exception, leaves the fresh empty map in place. A
			// failed read therefore clears the cache rather than keeping the previous entries.
			if (map_tmp != null) {
				map = map_tmp;
			}
			logger.info("channel RealPhone size:" + map.size());
		} catch (Exception e) {
			logger.info(e.getMessage());
		}
		return map;
	}

	public static Map<String, String> getRealPhoneMap() {
		return realPhoneMap;
	}

}
