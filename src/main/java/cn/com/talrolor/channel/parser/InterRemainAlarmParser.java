/*
 * Runs as a background thread that every 20 seconds reloads the per-SP alarm configuration and
 * keeps one InterRemainAlarmHandler thread for each configured spId. New spIds get a handler that
 * is started; known ones are switched back to running and given the fresh config; spIds no longer
 * configured have their handler set not running and removed from the map. The map is static, so it
 * is shared by every instance of this class.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.RemainAlarmDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.InterRemainAlarmHandler;
import cn.com.talrolor.entry.InterRemainConfigEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterRemainAlarmParser extends HookThread {
	private final Logger logger = LoggerFactory.getLogger(InterRemainAlarmParser.class);
	/**
	 * Keyed by spId; only refreshThreadPool reads or changes it.
	 */
	private final static Map<String, InterRemainAlarmHandler> THREAD_POOL = new HashMap<>();
	private final RemainAlarmDAO remainAlarmDAO = new RemainAlarmDAO();

	@Override
	public void run() {
		logger.info("[interRemain] =====>>> inter threadPool start to monitor sp remain");
		// An interrupted sleep is logged and the loop rechecks stop, so only the stop flag ends
		// the thread.
		while (!stop) {
			try {
				refreshThreadPool();
				// 20s
				sleep(20000);
			} catch (InterruptedException e) {
				logger.error("[interRemain] =====>>> inter threadPool error:"+e.getMessage(), e);
			}
		}
		logger.info("[interRemain] =====>>> inter threadPool exit");
	}

	public void refreshThreadPool() {
		List<InterRemainConfigEntity> configMap = remainAlarmDAO.queryInterRemainConfig();
		logger.info("[interRemain] =====>>> get inter remain config size:"+configMap.size());
		for(InterRemainConfigEntity interRemainConfig:configMap) {
			
			String spId = interRemainConfig.getSpId();
			// Rows with an empty spId never get a handler and, absent from the map, are never
			// removed either.
			if (StringUtils.isEmpty(spId)) {
				logger.info("[interRemain] =====>>> spId is null ,spId:"+spId);
				continue;
			}
			// If the configuration lists the same spId twice, the second row only updates the
			// handler created for the first, so the later config wins.
			if (!THREAD_POOL.containsKey(spId)) {
				// 如果线程池中无该`spId`的线程 则添加
				InterRemainAlarmHandler handler = new InterRemainAlarmHandler(interRemainConfig);
				THREAD_POOL.put(spId, handler);
				// The running flag is set before start so the new thread begins in the running
				// state.
				handler.setRunning(true);
				handler.start();
				logger.info("[interRemain] =====>>> inter threadPool add thread,spId:"+spId);
			} else {
				InterRemainAlarmHandler handler = THREAD_POOL.get(spId);
				// 线程存在但线程已停止 开启线程
				handler.setRunning(true);
				// 更新线程配置
				handler.setConfig(interRemainConfig);
			}
		}

		
		// Second pass: a handler whose spId matches no configuration row is stopped and marked for
		// removal.
		Iterator<String> pit = THREAD_POOL.keySet().iterator();
		List<String> removedChannel = new ArrayList<String>();
		while (pit.hasNext()) {
			String spId = pit.next();
			boolean flag = false;
			for (int i = 0; i < configMap.size(); i++) {
				InterRemainConfigEntity map = configMap.get(i);
				if (spId == null || spId.equals(map.getSpId())) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				// 配置中已无该`spId` 移除对应线程
				InterRemainAlarmHandler handler = THREAD_POOL.get(spId);
				// 关闭线程
				handler.setRunning(false);
				// 从线程池中清除
				removedChannel.add(spId);
				logger.info("[interRemain] =====>>>inter remove sp remain from threadPool,spId:"+spId);
			}
		}
		
		// Removal happens after the key iteration because removing from the map while iterating
		// its key set would throw ConcurrentModificationException.
		for (String key : removedChannel) {
			// A removed handler is only told to stop through its running flag; it is not joined or
			// waited for.
			InterRemainAlarmHandler handler = THREAD_POOL.remove(key);
			handler = null;
		}
	}
}
