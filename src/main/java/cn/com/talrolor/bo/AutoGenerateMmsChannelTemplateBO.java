package cn.com.talrolor.bo;

/**
 * An SP and channel pair for which channel MMS templates are generated automatically.
 */
public class AutoGenerateMmsChannelTemplateBO {

	private String spId;
	private String channelId;

	public String getSpId() {
		return spId;
	}
	public void setSpId(String spId) {
		this.spId = spId;
	}
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
}
