/*
 * Runs a scheduled poller that drains AIM filter tasks from the Redis list aimFilterTask and runs
 * each one as an AimAbilityTaskThread, with a bounded number of concurrent workers. run starts a
 * single-threaded scheduler. Each pass builds a new pool and pops messages until the list is
 * empty, handing each one to the pool. Rejected messages are put back after a pause, and the pass
 * ends only once the pool has terminated. The inherited stop flag is checked only at the start of
 * a pass, where it shuts the scheduler down.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.bo.AddAimAbilityTaskVO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.dao.AimFilterDAO;
import cn.com.talrolor.channel.parser.handler.aim.AimAbilityTaskThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimAbilityFilterHandler extends HookThread {
	private final Logger logger = LoggerFactory.getLogger(AimAbilityFilterHandler.class);
	/**
	 * Maximum number of tasks running at once within a pass; 2 unless configured.
	 */
	private final Integer ConcurrentCount = SystemMessage.getInteger("aim_filter_concurrent_count",2);
	/**
	 * Seconds between the end of one pass and the start of the next; 10 unless configured.
	 */
	private final Integer LOOP_INTERVAL = SystemMessage.getInteger("aim_filter_loop_interval",10);
	private static final String AIM_TASK_KEY = "aimFilterTask";

	@Override
	public void run() {
		logger.info("AimAbilityFilterHandler main Thread start");
		ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
		// The first pass starts after 3 seconds. Passes never overlap, because with a fixed delay
		// the wait counts from when the previous pass returns, and that includes its wait for all
		// workers.
		executorService.scheduleWithFixedDelay(() -> {
			if (stop) {
				executorService.shutdown();
				return;
			}
			Long taskCount = JedisUtil.llen(AIM_TASK_KEY);
			if (taskCount == null || taskCount == 0){
				return;
			}
			logger.info("AimAbilityFilterHandler task Thread start, current task count: {}", taskCount);
			// Core and maximum sizes are equal and SynchronousQueue holds nothing. With the
			// default of 2, a third task submitted while two are running is rejected by
			// AbortPolicy rather than queued.
			ThreadPoolExecutor executor = new ThreadPoolExecutor(ConcurrentCount, ConcurrentCount,
					0L, TimeUnit.MILLISECONDS,
					new SynchronousQueue<Runnable>(),
					new ThreadPoolExecutor.AbortPolicy());
			long start = System.currentTimeMillis();
			// rpop takes from the tail of the list, and messages are processed until it gives a
			// null or empty result.
			String message = JedisUtil.rpop(AIM_TASK_KEY);
			// 轮询任务
			while (StringUtils.isNotEmpty(message)) {
				logger.info("process aim filter task,message:{}", message);
				AddAimAbilityTaskVO addAimAbilityTaskVO = new AddAimAbilityTaskVO();
				JSONObject messageObj = JSONObject.parseObject(message);
				addAimAbilityTaskVO.setAimAccount(messageObj.getString("account"));
				addAimAbilityTaskVO.setAimPassword(messageObj.getString("password"));
				addAimAbilityTaskVO.setAimFactory(messageObj.getString("type"));
				addAimAbilityTaskVO.setFilterFile(messageObj.getString("filePath"));
				addAimAbilityTaskVO.setAimTemplate(messageObj.getString("templateId"));
				addAimAbilityTaskVO.setTaskId(messageObj.getInteger("taskId"));

				boolean isSubmited = false;
				try {
					// Each task gets its own new AimFilterDAO.
					executor.execute(new AimAbilityTaskThread(addAimAbilityTaskVO, new AimFilterDAO()));
					isSubmited = true;
				}catch (Exception e) {
					logger.error("thread pool execute task exception, message:{}, running task count:{}, exec put back redis list", message,
							executor.getActiveCount());
				}
				if (!isSubmited){
					// A rejected message goes back onto the tail, which is the end rpop reads
					// from. After the 5-second pause it is therefore retried before any other
					// waiting message.
					JedisUtil.rpush(AIM_TASK_KEY, new String[] { message });
					try {
						Thread.sleep(5000);
						logger.info("thread pool is full, sleep 5s, running task count:{}", executor.getActiveCount());
					} catch (InterruptedException e) {
						logger.error("AimAbilityFilterHandler task Thread InterruptedException", e);
					}
				}
				message = JedisUtil.rpop(AIM_TASK_KEY);
			}
			executor.shutdown();
			// 等待子线程任务执行完成
			try {
				// Checks every 3 seconds until all submitted tasks have finished, holding the
				// scheduler thread for as long as they run.
				while (!executor.isTerminated()) {
					Thread.sleep(3000);
				}
			} catch (InterruptedException e) {
				logger.error("AimAbilityFilterHandler task Thread InterruptedException", e);
			}
			long end = System.currentTimeMillis();
			// Whole seconds, truncated. taskCount is the list length seen at the start of the
			// pass, not the number of tasks processed.
			long costTime = (end - start) / 1000;
			logger.info("AimAbilityFilterHandler task Thread end, current task count: {}, cost time: {}s", taskCount,costTime);
		}, 3, LOOP_INTERVAL, TimeUnit.SECONDS);
	}
}
