/*
 * Records one automatic channel switch: the SP, the observed rates as text, the old and new
 * channels, an Integer Operators value, creation and fault times as strings, a fault id and a
 * record id. It is a plain bean with no logic.
 */
package cn.com.talrolor.entry;

public class AutoSwitchRecordEntity {
    private Long spId;
    private String spName;
    /**
     * The rates are Strings, so they keep whatever formatting the writer used; nothing here does
     * arithmetic on them or parses them.
     */
    private String arriveSuccRite;
    private String submitSuccessRite;
    private String receiptRate;
    private String oldChannel;
    private String newChannel;
    /**
     * The field name is capitalised; getOperators and setOperators expose it under the JavaBeans
     * property name operators, and the setter needs no "this." because its parameter differs in
     * case.
     */
    private Integer Operators;
    /**
     * Both times are plain strings, so their format is whatever the setter received; comparing or
     * ordering them as dates needs conversion first.
     */
    private String createtime;
    private String fault_time;
    private Integer faultId;

    public String getReceiptRate() {
        return receiptRate;
    }

    public void setReceiptRate(String receiptRate) {
        this.receiptRate = receiptRate;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * Declared after its accessors; field order has no effect in Java, so it behaves like the
     * other fields.
     */
    private String recordId;

    public Integer getFaultId() {
        return faultId;
    }

    public void setFaultId(Integer faultId) {
        this.faultId = faultId;
    }

    public Long getSpId() {
        return spId;
    }

    public void setSpId(Long spId) {
        this.spId = spId;
    }

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }

    public String getArriveSuccRite() {
        return arriveSuccRite;
    }

    public void setArriveSuccRite(String arriveSuccRite) {
        this.arriveSuccRite = arriveSuccRite;
    }

    public String getSubmitSuccessRite() {
        return submitSuccessRite;
    }

    public void setSubmitSuccessRite(String submitSuccessRite) {
        this.submitSuccessRite = submitSuccessRite;
    }

    public String getOldChannel() {
        return oldChannel;
    }

    public void setOldChannel(String oldChannel) {
        this.oldChannel = oldChannel;
    }

    public String getNewChannel() {
        return newChannel;
    }

    public void setNewChannel(String newChannel) {
        this.newChannel = newChannel;
    }

    public Integer getOperators() {
        return Operators;
    }

    public void setOperators(Integer operators) {
        Operators = operators;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getFault_time() {
        return fault_time;
    }

    public void setFault_time(String fault_time) {
        this.fault_time = fault_time;
    }

    /**
     * Omits receiptRate, recordId and faultId, so these do not show up in any output built from
     * toString.
     */
    @Override
    public String toString() {
        return "AutoSwitchRecordEntity{" +
                "spId=" + spId +
                ", spName='" + spName + '\'' +
                ", arriveSuccRite='" + arriveSuccRite + '\'' +
                ", submitSuccessRite='" + submitSuccessRite + '\'' +
                ", oldChannel='" + oldChannel + '\'' +
                ", newChannel='" + newChannel + '\'' +
                ", Operators=" + Operators +
                ", createtime='" + createtime + '\'' +
                ", fault_time='" + fault_time + '\'' +
                '}';
    }
}
