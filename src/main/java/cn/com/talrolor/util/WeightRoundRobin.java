package cn.com.talrolor.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Smooth weighted round robin: on each call every channel's current value grows by its weight,
 * the largest wins and gives back the total weight. Weights 2:1 give a, c, a, a, c, a ...
 */
public class WeightRoundRobin {

	private final List<ChannelWeight> channels;
	private final int[] current;
	private final int totalWeight;

	public WeightRoundRobin(List<ChannelWeight> channels) {
		this.channels = new ArrayList<ChannelWeight>(channels);
		this.current = new int[this.channels.size()];
		int total = 0;
		for (ChannelWeight channel : this.channels) {
			total += channel.getWeight();
		}
		this.totalWeight = total;
	}

	/**
	 * Returns null when there is no channel.
	 */
	public synchronized ChannelWeight round() {
		int best = -1;
		for (int i = 0; i < channels.size(); i++) {
			current[i] += channels.get(i).getWeight();
			if (best < 0 || current[i] > current[best]) {
				best = i;
			}
		}
		if (best < 0) {
			return null;
		}
		current[best] -= totalWeight;
		return channels.get(best);
	}
}
