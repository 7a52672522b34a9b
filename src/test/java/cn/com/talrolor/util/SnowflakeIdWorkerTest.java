/*
 * Checks that IDs from SnowflakeIdWorker stay distinct when eight threads draw 20000 each. Half
 * the threads use the shared getInstance(0, 0) worker, and the other half each build their own (0,
 * 0) worker.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class SnowflakeIdWorkerTest {

	@Test
	public void idsUniqueAcrossThreadsAndInstances() throws Exception {
		final Set<Long> ids = ConcurrentHashMap.newKeySet();
		final int perThread = 20000;
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 8; t++) {
			// Even-numbered threads share one worker, and odd-numbered threads each use a separate
			// one.
			final boolean shared = t % 2 == 0;
			Thread th = new Thread(() -> {
				// the resend handlers build a fresh (0,0) worker per run; the summary thread shares one
				SnowflakeIdWorker worker = shared ? SnowflakeIdWorker.getInstance(0, 0) : new SnowflakeIdWorker(0, 0);
				for (int i = 0; i < perThread; i++) {
					ids.add(worker.nextId());
				}
			});
			threads.add(th);
			th.start();
		}
		for (Thread th : threads) {
			th.join();
		}
		// Any duplicate would shrink the set below 8 × 20000 = 160000.
		assertEquals(8 * perThread, ids.size());
	}
}
