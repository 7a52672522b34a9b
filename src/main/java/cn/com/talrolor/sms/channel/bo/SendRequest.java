/*
 * Serializable holder for one outbound message's addressing, content, routing and descriptor
 * strings, plus counters that the class itself never interprets. Two constructors fill the same
 * fields and differ only in the content form. One stores a String in content. The other copies a
 * byte array into contentByte, and each leaves the other content field at its default. Fields the
 * constructors don't take (sendTime, reNum, sequenceId, result, msgId and arriveTimeOut) keep
 * their defaults until a setter changes them.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;

public class SendRequest implements Serializable{
	/**
	 * Fixed, so serialized instances stay readable after compatible changes to the class; changing
	 * the value makes earlier serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = 2282851745621062057L;
	/**
	 * These String fields start as an empty string, so a no-arg instance returns "" from their
	 * getters, while sn through extend have no initializer and start as null.
	 */
	private String spId = "";
	private String taskId = "";
	private String callMdn = "";// 父号码
	private String mdn = "";

	private String content = "";
	
	/**
	 * Stays null unless the byte-array constructor or setContentByte fills it, so an instance
	 * built from text carries null here.
	 */
	private byte[] contentByte = null;

	/**
	 * Defaults to 1, not 0, for a no-arg instance; both full constructors overwrite it with the
	 * caller's value.
	 */
	private int size = 1;

	private int num;// 发送内容长度

	/**
	 * 0 until setSendTime is called; no constructor sets it.
	 */
	private long sendTime = 0l;

	/**
	 * Starts at 0 and changes only through setReNum.
	 */
	private int reNum = 0;
	
	private String channelId = "";
	
	private String sequenceId = "";
	
	private String source = "";//来源
	
	private String sign = "";//签名
	
	private String sn;
	
	private String msgFmt;
	
	private String result;
	
	private String msgId;
	private String again_send; //是否重发
	private String userId;
	private String price;
	private String gid;
	private String fcid;
	private String extend;
	
	private String arriveTimeOut = "";//到达延迟分钟级率值 

	/**
	 * Leaves every field at its declared default, for callers that fill the object through
	 * setters.
	 */
	public SendRequest() {
		
	}
	
	/**
	 * Text form, where contentByte stays null. Values are stored as given with no checks, so a
	 * null argument replaces the empty-string default of that field.
	 */
	public SendRequest(String spId, String mdn, String content, String taskId, String callMdn, String channelId,
			String source, 			int size, int num, String sn, String msgFmt, String again_send, String sign, String userId,
		      String price, String gid, String fcid, String extend){
		this.spId = spId;
		this.mdn = mdn;
		this.content = content;

		this.taskId = taskId;
		this.callMdn = callMdn;
		this.channelId = channelId;
		this.source = source;
		this.size = size;
		this.num = num;
		this.sn = sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.sign = sign;
		
		this.userId = userId;
		this.price  = price;
		this.gid    = gid;
		this.fcid   = fcid;
		this.extend = extend;
	}
	
	/**
	 * Byte form, where content keeps its empty-string default.
	 */
	public SendRequest(String spId, String mdn, byte[] content, String taskId, String callMdn, String channelId,
			String source, int size, int num, String sn , String msgFmt, String again_send, String sign, String userId,
			String price, String gid, String fcid, String extend){
		this.spId = spId;
		this.mdn = mdn;
		// Copies the array so later changes to the caller's array don't alter this request; a null
		// content throws NullPointerException at content.length.
		this.contentByte = new byte[content.length];
		System.arraycopy(content, 0, this.contentByte, 0, content.length);
		this.taskId = taskId;
		this.callMdn = callMdn;
		this.channelId = channelId;
		this.source = source;
		this.size = size;
		this.num = num;
		
		this.sn = sn;
		this.msgFmt = msgFmt;
		this.again_send = again_send;
		this.sign = sign;
		
		this.userId = userId;
		this.price  = price;
		this.gid    = gid;
		this.fcid   = fcid;
		this.extend = extend;
	}

	public String getArriveTimeOut() {
		return arriveTimeOut;
	}

	public void setArriveTimeOut(String arriveTimeOut) {
		this.arriveTimeOut = arriveTimeOut;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * Returns the stored array itself, not a copy, so a caller that writes into it changes this
	 * request.
	 */
	public byte[] getContentByte() {
		return contentByte;
	}

	/**
	 * Stores the given reference without copying, unlike the byte-array constructor.
	 */
	public void setContentByte(byte[] contentByte) {
		this.contentByte = contentByte;
	}


	public String getCallMdn() {
		return callMdn;
	}

	public void setCallMdn(String callMdn) {
		this.callMdn = callMdn;
	}

	public String getMdn() {
		return mdn;
	}

	public void setMdn(String mdn) {
		this.mdn = mdn;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public String getSn() {
		return sn;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getMsgFmt() {
		return msgFmt;
	}

	public void setMsgFmt(String msgFmt) {
		this.msgFmt = msgFmt;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public long getSendTime() {
		return sendTime;
	}

	public void setSendTime(long sendTime) {
		this.sendTime = sendTime;
	}

	public int getReNum() {
		return reNum;
	}

	public void setReNum(int reNum) {
		this.reNum = reNum;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getAgain_send() {
		return again_send;
	}

	public void setAgain_send(String again_send) {
		this.again_send = again_send;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getFcid() {
		return fcid;
	}

	public void setFcid(String fcid) {
		this.fcid = fcid;
	}

	public String getExtend() {
		return extend;
	}

	public void setExtend(String extend) {
		this.extend = extend;
	}
	
	
}
