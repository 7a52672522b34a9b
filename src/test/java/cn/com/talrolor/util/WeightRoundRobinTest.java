/*
 * Checks that WeightRoundRobin interleaves channels in proportion to their weights, both in
 * sequence from one thread and as totals under concurrent use.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class WeightRoundRobinTest {

	@Test
	public void smoothInterleaveByWeight() {
		// With weights a=2 and c=1, each cycle of 3 picks gives "aca", so a is never picked three
		// times in a row.
		WeightRoundRobin wrr = new WeightRoundRobin(Arrays.asList(new ChannelWeight("a", 2), new ChannelWeight("c", 1)));
		StringBuilder seq = new StringBuilder();
		for (int i = 0; i < 6; i++) {
			seq.append(wrr.round().getChannelId());
		}
		assertEquals("acaaca", seq.toString());
		// An empty channel list gives null from round() instead of throwing.
		assertNull(new WeightRoundRobin(Collections.<ChannelWeight>emptyList()).round());
	}

	@Test
	public void exactSharesAcrossThreads() throws Exception {
		final WeightRoundRobin wrr = new WeightRoundRobin(Arrays.asList(
				new ChannelWeight("101", 5), new ChannelWeight("102", 3), new ChannelWeight("103", 2)));
		final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
		// Every id is registered before the threads start, so counts.get never returns null.
		for (String id : Arrays.asList("101", "102", "103")) {
			counts.put(id, new AtomicInteger());
		}
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 8; t++) {
			Thread th = new Thread(() -> {
				for (int i = 0; i < 5000; i++) {
					// The shares come out exact only if round() is atomic across threads.
					// Otherwise concurrent picks could skew the 5:3:2 split.
					counts.get(wrr.round().getChannelId()).incrementAndGet();
				}
			});
			threads.add(th);
			th.start();
		}
		for (Thread th : threads) {
			th.join();
		}
		// 40000 rounds = 4000 full cycles of total weight 10
		assertEquals(20000, counts.get("101").get());
		assertEquals(12000, counts.get("102").get());
		assertEquals(8000, counts.get("103").get());
	}
}
