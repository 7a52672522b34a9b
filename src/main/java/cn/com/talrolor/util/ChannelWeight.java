package cn.com.talrolor.util;

/**
 * A channel and its weight inside a channel group, chosen by WeightRoundRobin.
 */
public class ChannelWeight {

	private final String channelId;
	private final int weight;

	public ChannelWeight(String channelId, int weight) {
		this.channelId = channelId;
		this.weight = weight;
	}

	public String getChannelId() {
		return channelId;
	}

	public int getWeight() {
		return weight;
	}
}
