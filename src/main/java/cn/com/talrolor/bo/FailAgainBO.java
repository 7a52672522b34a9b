/*
 * Holds one message record as plain strings: task, content, channel, size, signature, number,
 * extension code, send time, account, caller, status, message ids, type, province and source. Each
 * field has a getter and setter, and toString serves logging. FailAgainParamsBO keeps lists of
 * these records as its long-message log.
 */
package cn.com.talrolor.bo;

public class FailAgainBO {
	/**
	 * Every field is a String, including the count in sizes and the time in sendTime, so any
	 * parsing, number or date checks are left to callers.
	 */
	private String id;//id
	private String taskId;//任务id
	private String content;//内容
	private String channelId;//通道号
	private String sizes;//条数
	private String sign;//签名
	private String mdn;//号码
	private String num;//扩展码
	private String sendTime;//发送时间
	private String spId;//sp账号
	private String callMdn;//主叫
	private String statDesc;//下发状态描述
	private String msgId;//移动下发通道短信id
	private String sn;//网元标识
	private String otype;//短信类型
	private String province;//省份
	private String source;//短信来源
	private String messageId;//md5码
	/**
	 * uid has no comment here and is the one field left out of toString.
	 */
	private String uid;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getSizes() {
		return sizes;
	}

	public void setSizes(String sizes) {
		this.sizes = sizes;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public String getSpId() {
		return spId;
	}

	public void setSpId(String spId) {
		this.spId = spId;
	}

	public String getCallMdn() {
		return callMdn;
	}

	public void setCallMdn(String callMdn) {
		this.callMdn = callMdn;
	}

	public String getStatDesc() {
		return statDesc;
	}

	public void setStatDesc(String statDesc) {
		this.statDesc = statDesc;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getOtype() {
		return otype;
	}

	public void setOtype(String otype) {
		this.otype = otype;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getMessageId() {
		return messageId;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * Lists eighteen of the nineteen fields, each wrapped in single quotes, with unset values
	 * printed as null; uid is not included.
	 */
	@Override
	public String toString() {
		return "FailAgainBO{" +
				"id='" + id + '\'' +
				", taskId='" + taskId + '\'' +
				", content='" + content + '\'' +
				", channelId='" + channelId + '\'' +
				", sizes='" + sizes + '\'' +
				", sign='" + sign + '\'' +
				", mdn='" + mdn + '\'' +
				", num='" + num + '\'' +
				", sendTime='" + sendTime + '\'' +
				", spId='" + spId + '\'' +
				", callMdn='" + callMdn + '\'' +
				", statDesc='" + statDesc + '\'' +
				", msgId='" + msgId + '\'' +
				", sn='" + sn + '\'' +
				", otype='" + otype + '\'' +
				", province='" + province + '\'' +
				", source='" + source + '\'' +
				", messageId='" + messageId + '\'' +
				'}';
	}
}
