/*
 * Carries the three values insertTemplateRemote writes to template_remote; the creation time is
 * added by the database.
 */
package cn.com.talrolor.bo;

/**
 * A channel (remote) template row created for a local MMS template.
 */
public class VideoSms {

	private String local_template;
	private Integer channelid;
	private int status;

	public String getLocal_template() {
		return local_template;
	}
	public void setLocal_template(String local_template) {
		this.local_template = local_template;
	}
	/**
	 * A null value makes insertTemplateRemote fail its setInt and return 0, so it must be set
	 * before inserting.
	 */
	public Integer getChannelid() {
		return channelid;
	}
	public void setChannelid(Integer channelid) {
		this.channelid = channelid;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
