/*
 * Describes one audited bulk-send task. It holds the task and SP ids, the message text, recipient
 * counts split by carrier, number ranges, the sub-port, the encoding and per-carrier multimedia
 * content. It also holds submission packet numbers, variable data, creator details, an optional
 * scheduled send time and forwarding settings. It is a plain bean of getters and setters with no
 * logic. The per-carrier fields come in unicom, mobile and telcom triples that callers must fill
 * consistently, because nothing here relates them to each other or to allnumber or total.
 */
package cn.com.talrolor.entry;

import java.sql.Timestamp;

public class AuditApiTask {

    /**
     * Both ids are Strings here, unlike the long SP id on ApiSmsMonitorEntry, so any conversion
     * between the two is left to callers.
     */
    private String taskId;
    private String spId;
    private String content;
    /**
     * total and allnumber are independent ints that start at 0; neither is computed from the
     * per-carrier counts below.
     */
    private int total;
    private int allnumber;
    private int unicomnumber;//联通接收人数
    private int mobilenumber;//移动接收人数
    private int telecomnumber;//电信接收人数
    private int taskType;//任务类型： 1短彩合一，2短彩分离，3国际，4一对一
    private int sendType;//任务发送类型: 1正常发送，2本地文件，3云端文件获取
    private String unicommdns;//联通号段
    private String mobilemdns;//移动号段
    private String telcommdns;//电信号段
    private String subPort;//子端口
    private String sn;//短彩扩展码
    private String msgfmt;//短信编码
    private String ltcontent;//联通彩信内容
    private String dxcontent;//电信彩信内容
    private int changeFlag;//变量标识,1变量转发，0非变量转发
    private String unicomPaNum;//联通提交报文编号
    private String mobilePaNum;//移动提交报文编号
    private String telcomPaNum;//电信提交报文编号
    private String operator;//操作用户
    private Timestamp createtime; //创建时间
    private String createid; //操作ID
    /**
     * Typed as Object, so any identifier value can be stored; the accessors get_id and set_id give
     * the JavaBeans property name _id.
     */
    private Object _id;
    private String intermdns;//国际号段
    private String otype;//1上行2状态报告
    private String iid;
    private String unicom_vars;//联通审核群发变量
    private String mobile_vars;//移动审核群发变量
    private String telcom_vars;//电信审核群发变量
    private Timestamp cron_time;//定时群发任务，下发时间

    //上下行转发，签名转发
    private String sign; //签名转发
    /**
     * Falls under the same forwarding heading as sign and is stored as given.
     */
    private String changeChannel;

    /**
     * The accessors getuId and setuId map to the JavaBeans property uId; a value that was never
     * set reads as 0.
     */
    private int uId; //群发类型
    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Timestamp is mutable and the setter stores the caller's reference, so later changes to that
     * object show through this task; null is stored as is.
     */
    public Timestamp getCron_time() {
        return cron_time;
    }

    public void setCron_time(Timestamp cron_time) {
        this.cron_time = cron_time;
    }

    public String getIid() {
        return iid;
    }

    public void setIid(String iid) {
        this.iid = iid;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getAllnumber() {
        return allnumber;
    }

    public void setAllnumber(int allnumber) {
        this.allnumber = allnumber;
    }

    public int getUnicomnumber() {
        return unicomnumber;
    }

    public void setUnicomnumber(int unicomnumber) {
        this.unicomnumber = unicomnumber;
    }

    public int getMobilenumber() {
        return mobilenumber;
    }

    public void setMobilenumber(int mobilenumber) {
        this.mobilenumber = mobilenumber;
    }

    public int getTelecomnumber() {
        return telecomnumber;
    }

    public void setTelecomnumber(int telecomnumber) {
        this.telecomnumber = telecomnumber;
    }

    /**
     * taskType and sendType default to 0, which is none of the codes in their field comments, so a
     * 0 read back means no listed code was ever assigned.
     */
    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getSendType() {
        return sendType;
    }

    public void setSendType(int sendType) {
        this.sendType = sendType;
    }

    /**
     * The three number-range strings, like the other carrier triples, are stored verbatim; nothing
     * here parses or splits them.
     */
    public String getUnicommdns() {
        return unicommdns;
    }

    public void setUnicommdns(String unicommdns) {
        this.unicommdns = unicommdns;
    }

    public String getMobilemdns() {
        return mobilemdns;
    }

    public void setMobilemdns(String mobilemdns) {
        this.mobilemdns = mobilemdns;
    }

    public String getTelcommdns() {
        return telcommdns;
    }

    public void setTelcommdns(String telcommdns) {
        this.telcommdns = telcommdns;
    }

    public String getSubPort() {
        return subPort;
    }

    public void setSubPort(String subPort) {
        this.subPort = subPort;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMsgfmt() {
        return msgfmt;
    }

    public void setMsgfmt(String msgfmt) {
        this.msgfmt = msgfmt;
    }

    public String getLtcontent() {
        return ltcontent;
    }

    public void setLtcontent(String ltcontent) {
        this.ltcontent = ltcontent;
    }

    public String getDxcontent() {
        return dxcontent;
    }

    public void setDxcontent(String dxcontent) {
        this.dxcontent = dxcontent;
    }

    /**
     * changeFlag is a plain int: values other than 1 and 0 are accepted without any check.
     */
    public int getChangeFlag() {
        return changeFlag;
    }

    public void setChangeFlag(int changeFlag) {
        this.changeFlag = changeFlag;
    }

    public String getUnicomPaNum() {
        return unicomPaNum;
    }

    public void setUnicomPaNum(String unicomPaNum) {
        this.unicomPaNum = unicomPaNum;
    }

    public String getMobilePaNum() {
        return mobilePaNum;
    }

    public void setMobilePaNum(String mobilePaNum) {
        this.mobilePaNum = mobilePaNum;
    }

    public String getTelcomPaNum() {
        return telcomPaNum;
    }

    public void setTelcomPaNum(String telcomPaNum) {
        this.telcomPaNum = telcomPaNum;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * createtime behaves the same way as cron_time: the setter keeps the caller's Timestamp
     * reference.
     */
    public Timestamp getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Timestamp createtime) {
        this.createtime = createtime;
    }

    public String getCreateid() {
        return createid;
    }

    public void setCreateid(String createid) {
        this.createid = createid;
    }

    public Object get_id() {
        return _id;
    }

    public void set_id(Object _id) {
        this._id = _id;
    }

    public String getIntermdns() {
        return intermdns;
    }

    public void setIntermdns(String intermdns) {
        this.intermdns = intermdns;
    }

    public int getuId() {
        return uId;
    }

    public void setuId(int uId) {
        this.uId = uId;
    }

    /**
     * otype is a String even though its codes are digits, so callers compare text such as "1", not
     * ints.
     */
    public String getOtype() {
        return otype;
    }

    public void setOtype(String otype) {
        this.otype = otype;
    }


    public String getUnicom_vars() {
        return unicom_vars;
    }

    public void setUnicom_vars(String unicom_vars) {
        this.unicom_vars = unicom_vars;
    }

    public String getMobile_vars() {
        return mobile_vars;
    }

    public void setMobile_vars(String mobile_vars) {
        this.mobile_vars = mobile_vars;
    }

    public String getTelcom_vars() {
        return telcom_vars;
    }

    public void setTelcom_vars(String telcom_vars) {
        this.telcom_vars = telcom_vars;
    }

    public void setChangeChannel(String changeChannel) {
        this.changeChannel = changeChannel;
    }

    public String getChangeChannel() {
        return changeChannel;
    }
}
