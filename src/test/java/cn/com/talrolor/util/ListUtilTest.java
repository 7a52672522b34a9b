/*
 * Checks that ListUtil.split cuts a list into fixed-size chunks in source order, and that the
 * chunks can be changed without affecting one another or the source.
 */
package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ListUtilTest {

	@Test
	public void chunksAreOrderedAndIndependent() {
		List<String> src = new ArrayList<String>(Arrays.asList("1", "2", "3", "4", "5", "6", "7"));
		// Seven items in chunks of 3 give [1,2,3], [4,5,6] and [7]; the last chunk holds the
		// remainder.
		List<List<String>> chunks = ListUtil.split(src, 3);
		assertEquals(Arrays.asList(Arrays.asList("1", "2", "3"), Arrays.asList("4", "5", "6"), Arrays.asList("7")), chunks);
		// SmsPhonePoolTaskHandle removes the numbers already in the pool from each chunk
		chunks.get(0).removeAll(Arrays.asList("1", "3"));
		chunks.get(1).add("x");
		assertEquals(Arrays.asList("2"), chunks.get(0));
		assertEquals(Arrays.asList("4", "5", "6", "x"), chunks.get(1));
		assertEquals(Arrays.asList("7"), chunks.get(2));
		assertEquals(7, src.size());
		// The one-argument form returns an empty result for an empty list.
		assertTrue(ListUtil.split(new ArrayList<String>()).isEmpty());
	}
}
