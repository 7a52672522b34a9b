/*
 * Every 20 seconds, keeps one running SpRemainAlarmHandler thread per spId taken from the DAO's
 * rows, which are maps read by the key "spId". A new spId gets a started handler thread. That
 * thread's uncaught-exception handler drops it from the pool, so the next scan recreates it. A
 * known spId gets its config updated, and is removed if its thread has died. Pooled spIds missing
 * from the current rows are told to stop and removed. The refresh is synchronized on the parser,
 * the same lock the exception handler takes, so the pool map is not changed by both threads at
 * once.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.RemainAlarmDAO;
import cn.com.talrolor.channel.parser.handler.SpRemainAlarmHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpRemainAlarmParser extends Thread {

	private Logger logger = LoggerFactory.getLogger(SpRemainAlarmParser.class);

	/**
	 * Running handler threads keyed by spId; any change to it happens under this parser's monitor.
	 */
	private Map<String, SpRemainAlarmHandler> threadPool = new HashMap<>();
	private RemainAlarmDAO dao = new RemainAlarmDAO();

	@Override
	public void run() {
		while (true) {
			refereshThreadPool();
			try {
				Thread.sleep(20000); // 每隔20s扫一次
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 增量加载新配置，或者停掉改变的配置启动新配置
	 */
	public synchronized void refereshThreadPool() {
		List<Map<String, String>> configMap = dao.AlertMailSpList();
		logger.info("=====>>>get sp remain config size:" + configMap.size());
		List<String> removedChannel = new ArrayList<>();
		for (int i = 0; i < configMap.size(); i++) {
			Map<String, String> map = configMap.get(i);
			String spId = map.get("spId");
			// Rows with a null or empty spId are logged and skipped, so they never get a thread.
			if (spId != null && !"".equals(spId)) {
				if (!threadPool.containsKey(spId)) { // 新添加的sp接入监控
					SpRemainAlarmHandler handler = new SpRemainAlarmHandler(map);
					threadPool.put(spId, handler);
					handler.setRuning(true);
					handler.start();
					handler.setUncaughtExceptionHandler((t, e) -> {
						// 线程异常时自动移除线程池，等待重新扫描时重新创建
						if (t instanceof SpRemainAlarmHandler) {
							Map<String, String> config = ((SpRemainAlarmHandler) t).getConfig();
							String thisSpId = config.get("spId");
							// This lambda runs on the handler's own thread, so it takes the
							// parser's lock before touching the map.
							synchronized (SpRemainAlarmParser.this) {
								threadPool.remove(thisSpId);
							}
							logger.error("=====>>>threadPool remove sp remain to monitor,spId:" + thisSpId, e);
						} else {
							logger.error("=====>>>threadPool monitor,e:", e);
						}
					});
					logger.info("=====>>>threadPool add sp remain to monitor,spId:" + spId);
				} else { // 修改的sp，判断alive状态，否则重启线程配置
					// 获取线程
					SpRemainAlarmHandler handler = threadPool.get(spId);
					handler.setRuning(true);
					handler.setConfig(map);
					// A dead thread is only dropped here; its replacement starts on the next scan,
					// about 20 seconds later, when the spId is no longer a key.
					if (handler!=null && !handler.isAlive()) {
						threadPool.remove(spId);
						logger.info("==>>>threadPool remove sp:" + spId);
					}
				}
			} else {
				logger.info("=====>>>spId is null ,spId:" + spId);
			}
		}
		// 获取当前不在监控配置中的sp，停止其线程并从线程池移除
		Iterator<String> pit = threadPool.keySet().iterator();
		while (pit.hasNext()) {
			String spId = pit.next();
			// Set when any config row has the same spId as this pooled key; a null key also counts
			// as matched and is kept.
			boolean flag = false;
			for (int i = 0; i < configMap.size(); i++) {
				Map<String, String> map = configMap.get(i);
				if (spId == null || spId.equals(map.get("spId"))) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				SpRemainAlarmHandler handler = threadPool.get(spId);
				// Stopping is cooperative: the handler is asked to stop, and its key is collected
				// rather than removed, because removing through the map while iterating its keySet
				// would throw ConcurrentModificationException.
				handler.setRuning(false);
				removedChannel.add(spId);
				logger.info("=====>>>remove sp remain from threadPool,spId:" + spId);
			}
		}

		// Removal happens after the iteration finishes, for the keys collected above.
		for (int i = 0; i < removedChannel.size(); i++) {
			SpRemainAlarmHandler handler = threadPool.remove(removedChannel.get(i));
			handler = null;// 方便gc
		}
	}
}
