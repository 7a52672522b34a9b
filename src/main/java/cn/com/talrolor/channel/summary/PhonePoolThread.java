package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.PhonePoolDAO;
import cn.com.talrolor.channel.main.HookThread;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the phone-pool map (pool number to city) that the submit and arrive parsers read for the
 * phonepool_sum_ counters. Every minute the whole map is replaced by a fresh read of
 * PhonePoolDAO.getPhonePool(). The map starts empty, because the parsers also run on slave nodes,
 * where this thread is never started.
 */
public class PhonePoolThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(PhonePoolThread.class);

	public static volatile Map<String, String> phonepools = new HashMap<String, String>();

	@Override
	public void run() {
		while (!stop) {
			try {
				Map<String, String> map = PhonePoolDAO.getPhonePool();
				// The DAO returns null on an error; the previous map is kept then.
				if (map != null) {
					phonepools = map;
					logger.info("phonepools size:" + map.size());
				}
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				logger.error("sleep_" + e.getMessage(), e);
			}
		}
		logger.info("PhonePoolThread  is stop");
		down = true;
	}
}
