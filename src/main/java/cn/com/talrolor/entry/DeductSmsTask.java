/*
 * Mutable record of one deducted message. It holds the message's ids, the called and calling
 * numbers, the size, the send and creation times, the channel, source, price and content, and the
 * sn, uid, num and msgId values. All of these are kept as given, with no checks or conversion.
 */
package cn.com.talrolor.entry;

import java.sql.Timestamp;

/**
 * One deducted message (a row of sms_deduct_arrive, or a record read back from the no-report
 * file) waiting for its fabricated status report.
 */
public class DeductSmsTask {

	private String id;
	private String spId;
	private String taskId;
	private String mdn;
	private String callmdn;
	/**
	 * Primitive int, so it is 0 when the source row or record gives no value.
	 */
	private int sizes;
	/**
	 * Timestamp fields are object references and stay null until a setter is called, so callers
	 * must handle a missing time.
	 */
	private Timestamp send_time;
	private String channelId;
	private Timestamp createtime;
	private String source;
	/**
	 * Kept as text rather than a number, so nothing here parses or rounds it. Any arithmetic is
	 * left to the caller.
	 */
	private String price;
	//res_content
	private String content;
	/**
	 * These four identifiers are plain strings with no format enforced. Equal text is the only
	 * thing that ties them to other records.
	 */
	private String sn;
	private String uid;
	private String num;
	private String msgId;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getSpId() {
		return spId;
	}
	public void setSpId(String spId) {
		this.spId = spId;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getMdn() {
		return mdn;
	}
	public void setMdn(String mdn) {
		this.mdn = mdn;
	}
	public String getCallmdn() {
		return callmdn;
	}
	public void setCallmdn(String callmdn) {
		this.callmdn = callmdn;
	}
	public int getSizes() {
		return sizes;
	}
	public void setSizes(int sizes) {
		this.sizes = sizes;
	}
	public Timestamp getSend_time() {
		return send_time;
	}
	public void setSend_time(Timestamp send_time) {
		this.send_time = send_time;
	}
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public void setCreatetime(Timestamp createtime) {
		this.createtime = createtime;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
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
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	public String getNum() {
		return num;
	}
	public void setNum(String num) {
		this.num = num;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
}
