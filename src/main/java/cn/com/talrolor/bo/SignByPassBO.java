/*
 * Carries one signature audit request: the signature id, its extension codes for the report and
 * single-send paths, audit and reporting status, a signFlag choosing which audit kind applies, and
 * extra domain, phone and template text. It has no equals or hashCode, so two instances with the
 * same values are still distinct in collections and comparisons.
 */
package cn.com.talrolor.bo;

/**
 * @Description 扩报审核
 **/

public class SignByPassBO {
    /** 签名id*/
    private String sign;
    /** 扩报sign扩展码*/
    private String mobilechannel;
    /** 单发sign扩展码*/
    private String mobileSuffix;
    /** 签名审核状态*/
    private Integer status;
    /** 是否扩报*/
    private Integer reportingStatus;
    /***审核标记,1: 一般；2: 单发；3: 扩报；4: 全部*/
    private Integer signFlag;
    /** 扩展类型 ,1：增加扩展；修改扩展*/
    private Integer extendType;
    private String domain;
    /**
     * phones is a single String, not a collection, so several numbers must share one value in
     * whatever format its producer and consumer agree on.
     */
    private String phones;
    private String smsTemplate;
    private Integer dataStatus;

    public String getSign() {
        return sign;
    }
    public void setSign(String sign) {
        this.sign = sign;
    }
    public String getMobilechannel() {
        return mobilechannel;
    }
    public void setMobilechannel(String mobilechannel) {
        this.mobilechannel = mobilechannel;
    }
    public String getMobileSuffix() {
        return mobileSuffix;
    }
    public void setMobileSuffix(String mobileSuffix) {
        this.mobileSuffix = mobileSuffix;
    }
    public Integer getStatus() {
        return status;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }
    public Integer getReportingStatus() {
        return reportingStatus;
    }
    public void setReportingStatus(Integer reportingStatus) {
        this.reportingStatus = reportingStatus;
    }
    /**
     * signFlag is a boxed Integer; comparing it to an int literal, as in getSignFlag() == 3,
     * unboxes it and throws NullPointerException when it was never set.
     */
    public Integer getSignFlag() {
        return signFlag;
    }
    public void setSignFlag(Integer signFlag) {
        this.signFlag = signFlag;
    }
    public Integer getExtendType() {
        return extendType;
    }
    public void setExtendType(Integer extendType) {
        this.extendType = extendType;
    }
    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public String getPhones() {
        return phones;
    }
    public void setPhones(String phones) {
        this.phones = phones;
    }
    public String getSmsTemplate() {
        return smsTemplate;
    }
    public void setSmsTemplate(String smsTemplate) {
        this.smsTemplate = smsTemplate;
    }
    public Integer getDataStatus() {
        return dataStatus;
    }
    public void setDataStatus(Integer dataStatus) {
        this.dataStatus = dataStatus;
    }
    @Override
    public String toString() {
        // Prints every field and quotes the strings, so one log line shows both extension codes
        // and both status values side by side.
        return "SignByPassBO{" +
                "sign='" + sign + '\'' +
                ", mobilechannel='" + mobilechannel + '\'' +
                ", mobileSuffix='" + mobileSuffix + '\'' +
                ", status=" + status +
                ", reportingStatus=" + reportingStatus +
                ", signFlag=" + signFlag +
                ", extendType=" + extendType +
                ", domain='" + domain + '\'' +
                ", phones='" + phones + '\'' +
                ", smsTemplate='" + smsTemplate + '\'' +
                ", dataStatus=" + dataStatus +
                '}';
    }
}
