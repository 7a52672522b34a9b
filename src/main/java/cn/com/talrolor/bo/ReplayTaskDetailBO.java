package cn.com.talrolor.bo;

/**
 * The sent message a reply (MO) belongs to: its task id, content and sn.
 */
public class ReplayTaskDetailBO {

	private String taskId;
	private String content;
	private String sn;

	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
}
