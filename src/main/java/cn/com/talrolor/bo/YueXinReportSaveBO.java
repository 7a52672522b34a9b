/*
 * Collects one delivery status report pushed back from a channel for storage: the task, account,
 * number and template it concerns, the result code and description, the vendor's template and send
 * ids, the push target, and timestamps for creation and parsing. The four MSG_TYPE constants name
 * the values msgType is documented to take, and the PARSE_RESULT constants mark whether a report
 * was parsed, all as Strings. The remaining fields are plain mutable properties with no equals or
 * hashCode.
 */
package cn.com.talrolor.bo;

/**
 * 通道推送报告入库类
 */
public class YueXinReportSaveBO {

    /** 消息类型(5G：1，普通：0, 百悟：2)*/
    public static final String MSG_TYPE_COMMON_YUEXIN = "0";
    /**
     * These constants are Strings, so msgType must be compared with equals, as in
     * MSG_TYPE_5G_YUEXIN.equals(msgType), which is also null-safe; == compares references and can
     * fail for a value built at runtime, such as one parsed from input.
     */
    public static final String MSG_TYPE_5G_YUEXIN = "1";
    public static final String MSG_TYPE_BAIWU_YUEXIN = "2";
    /**
     * The fourth type, "3", continues the same sequence as the three above.
     */
    public static final String MSG_TYPE_CHUANGLAN_YUEXIN = "3";
    /** 报告解析结果标志结果解析成功：0;结果解析失败：1*/
    public static final String PARSE_RESULT_SUCCESS = "0";
    /**
     * PARSE_RESULT_SUCCESS is "0" and this is "1", so a parse flag holding anything else matches
     * neither constant.
     */
    public static final String PARSE_RESULT_FAIL = "1";

    /** 平台上游msgId*/
    private String taskId;
    /** 平台spid*/
    private String spId;
    /** 手机号码*/
    private String mdn;
    /** 平台模板id*/
    private String tplId;
    /** 动作类型*/
    private Integer result;
    /** 状态描述*/
    private String statDesc;
    /** 给上游推送入库日期*/
    private String createTime;
    /** 解析日期*/
    private String parseTime;
    /** 厂商类型*/
    private String factoryType;
    /** 厂商模板id*/
    private String factoryTplId;
    /** 推送客户地址*/
    private String aimUrl;
    /** 厂商下发id*/
    private String msgId;
    /** 消息类型(5G：1，普通：0, 百悟：2)*/
    private String msgType;
    // 悦信
    private String chatbotId;
    /**
     * channelId and customId, like chatbotId, are null until their setters run; nothing here fills
     * them from the other fields.
     */
    private String channelId;
    private String customId;

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChatbotId() {
        return chatbotId;
    }

    public void setChatbotId(String chatbotId) {
        this.chatbotId = chatbotId;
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

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    /**
     * result is a boxed Integer while msgType is a String, so result codes compare with equals or
     * after a null check, and unboxing a null result throws NullPointerException.
     */
    public Integer getResult() {
        return result;
    }

    public void setResult(Integer result) {
        this.result = result;
    }

    public String getStatDesc() {
        return statDesc;
    }

    public void setStatDesc(String statDesc) {
        this.statDesc = statDesc;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getParseTime() {
        return parseTime;
    }

    public void setParseTime(String parseTime) {
        this.parseTime = parseTime;
    }

    public String getFactoryType() {
        return factoryType;
    }

    public void setFactoryType(String factoryType) {
        this.factoryType = factoryType;
    }

    public String getFactoryTplId() {
        return factoryTplId;
    }

    public void setFactoryTplId(String factoryTplId) {
        this.factoryTplId = factoryTplId;
    }

    public String getAimUrl() {
        return aimUrl;
    }

    public void setAimUrl(String aimUrl) {
        this.aimUrl = aimUrl;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        // Strings are quoted and result is not, so an unset msgType prints as msgType='null' and
        // an unset result as result=null.
        return "YueXinReportSaveBO{" +
                "taskId='" + taskId + '\'' +
                ", spId='" + spId + '\'' +
                ", mdn='" + mdn + '\'' +
                ", tplId='" + tplId + '\'' +
                ", result=" + result +
                ", statDesc='" + statDesc + '\'' +
                ", createTime='" + createTime + '\'' +
                ", parseTime='" + parseTime + '\'' +
                ", factoryType='" + factoryType + '\'' +
                ", factoryTplId='" + factoryTplId + '\'' +
                ", aimUrl='" + aimUrl + '\'' +
                ", msgId='" + msgId + '\'' +
                ", msgType='" + msgType + '\'' +
                ", chatbotId='" + chatbotId + '\'' +
                ", channelId='" + channelId + '\'' +
                '}';
    }
}
