/*
 * Mutable holder for one report record, passed between callers through getters and setters with no
 * validation or conversion. The two constructors fill overlapping field sets: the first sets type
 * and crc, and the second sets sendTime, otype and num instead. Whichever group a constructor
 * skips stays null until a setter fills it, and toString prints only the fields the first
 * constructor covers.
 */
package cn.com.talrolor.channel.dao;

public class ReportBO {
    private String id;
    private String mdn;
    private String taskId;
    private String result;
    private String stat;
    private String arrive_time;
    private String sn;

    /**
     * Kept as a String like every field except otype; no method here parses it into a number.
     */
    private  String sizes;
    private String callmdn;
    private String spId;
    private String type;
    private String crc;
    
    /**
     * sendTime, otype and num are set only by the second constructor or their setters, and
     * toString does not print them.
     */
    private String sendTime;
    private Integer otype;
    private String num;


    
    public String getSendTime() {
		return sendTime;
	}

	public void setSendTime(String sendTime) {
		this.sendTime = sendTime;
	}

	public Integer getOtype() {
		return otype;
	}

	public void setOtype(Integer otype) {
		this.otype = otype;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	/**
	 * Leaves sendTime, otype and num null, so callers that need them must call the setters
	 * afterwards.
	 */
	public ReportBO(
    	String id,
    	String mdn,
    	String taskId,
    	String result,
    	String stat,
    	String arrive_time,
    	String sn,
    	String sizes,
    	String callmdn,
    	String spId,
        String type,
    	String crc
    	){
    	this.id = id;
        this.mdn = mdn;
        this.taskId = taskId;
        this.result = result;
        this.stat = stat;
        this.arrive_time = arrive_time;
        this.sn = sn;
        this.sizes = sizes;
        this.callmdn  = callmdn;
        this.spId = spId;
        this.type = type;
        this.crc = crc;
    }
    /**
     * Both constructors share the same first ten String parameters, so the trailing arguments pick
     * the overload: twelve Strings select the other one, while eleven Strings, an Integer and a
     * String select this one. This constructor leaves type and crc null.
     */
    public ReportBO(
        	String id,
        	String mdn,
        	String taskId,
        	String result,
        	String stat,
        	String arrive_time,
        	String sn,
        	String sizes,
        	String callmdn,
        	String spId,
            String sendTime,
            Integer otype,
            String num
        	){
        	this.id = id;
            this.mdn = mdn;
            this.taskId = taskId;
            this.result = result;
            this.stat = stat;
            this.arrive_time = arrive_time;
            this.sn = sn;
            this.sizes = sizes;
            this.callmdn  = callmdn;
            this.spId = spId;
            this.sendTime = sendTime;
            this.otype = otype;
            this.num = num;
        }
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getMdn() {
		return mdn;
	}
	public void setMdn(String mdn) {
		this.mdn = mdn;
	}
	public String getTaskId() {
		return taskId;
	}
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	public String getResult() {
		return result;
	}
	public void setResult(String result) {
		this.result = result;
	}
	public String getStat() {
		return stat;
	}
	public void setStat(String stat) {
		this.stat = stat;
	}
	public String getArrive_time() {
		return arrive_time;
	}
	public void setArrive_time(String arrive_time) {
		this.arrive_time = arrive_time;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getSizes() {
		return sizes;
	}
	public void setSizes(String sizes) {
		this.sizes = sizes;
	}
	public String getCallmdn() {
		return callmdn;
	}
	public void setCallmdn(String callmdn) {
		this.callmdn = callmdn;
	}
	public String getSpId() {
		return spId;
	}
	public void setSpId(String spId) {
		this.spId = spId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getCrc() {
		return crc;
	}
	public void setCrc(String crc) {
		this.crc = crc;
	}
	/**
	 * A null field prints as the text null inside the quotes, e.g. id='null', so a missing value
	 * looks the same as the literal string.
	 */
	@Override
	public String toString() {
		return "ReportBO{" +
				"id='" + id + '\'' +
				", mdn='" + mdn + '\'' +
				", taskId='" + taskId + '\'' +
				", result='" + result + '\'' +
				", stat='" + stat + '\'' +
				", arrive_time='" + arrive_time + '\'' +
				", sn='" + sn + '\'' +
				", sizes='" + sizes + '\'' +
				", callmdn='" + callmdn + '\'' +
				", spId='" + spId + '\'' +
				", type='" + type + '\'' +
				", crc='" + crc + '\'' +
				'}';
	}
}
