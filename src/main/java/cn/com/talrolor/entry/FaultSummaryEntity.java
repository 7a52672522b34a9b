/*
 * Carries one fault-summary row as a plain bean with paired getters and setters: submit, arrive
 * and receipt figures, linked fault and record ids, an alarm message and a time range. Every count
 * and rate is a String, so it holds whatever text the producer supplied and must be parsed before
 * any arithmetic. Unset boxed fields read as null. There is no toString override, so logging an
 * instance shows only the default class name and hash.
 */
package cn.com.talrolor.entry;

public class FaultSummaryEntity {
    private Long id;
    private Long spId;
    /**
     * channelId is a String here but an Integer in ChannelBalanceAlarm. Converting with
     * Integer.valueOf throws NumberFormatException when the text is not numeric.
     */
    private String channelId;
    /**
     * The counts and rates are text, so they compare as strings: "10" sorts before "9", which
     * means sorting or thresholding needs Integer or Double parsing first.
     */
    private String submitCount;
    private String submitSuccess;
    private String submitFail;
    private String submitRate;
    private String arriveCount;
    private String arriveSuccess;
    private String arriveFail;
    private String arriveRate;
    private String receiptRate;
    /**
     * faultId and recordId are Integer, while id and spId are Long, so the two pairs cannot be
     * copied into each other without conversion.
     */
    private Integer faultId;
    private Integer recordId;
    private String alarmMsg;
    /**
     * createTime and endTime are free Strings. Their format is whatever the caller sets, and
     * nothing here enforces that endTime follows createTime.
     */
    private String createTime;
    private String endTime;

    private String alarmType;


    public String getReceiptRate() {
        return receiptRate;
    }

    public void setReceiptRate(String receiptRate) {
        this.receiptRate = receiptRate;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSpId() {
        return spId;
    }

    public void setSpId(Long spId) {
        this.spId = spId;
    }

    public String getSubmitCount() {
        return submitCount;
    }

    public void setSubmitCount(String submitCount) {
        this.submitCount = submitCount;
    }

    public String getSubmitSuccess() {
        return submitSuccess;
    }

    public void setSubmitSuccess(String submitSuccess) {
        this.submitSuccess = submitSuccess;
    }

    public String getSubmitFail() {
        return submitFail;
    }

    public void setSubmitFail(String submitFail) {
        this.submitFail = submitFail;
    }

    public String getSubmitRate() {
        return submitRate;
    }

    public void setSubmitRate(String submitRate) {
        this.submitRate = submitRate;
    }

    public String getArriveCount() {
        return arriveCount;
    }

    public void setArriveCount(String arriveCount) {
        this.arriveCount = arriveCount;
    }

    public String getArriveSuccess() {
        return arriveSuccess;
    }

    public void setArriveSuccess(String arriveSuccess) {
        this.arriveSuccess = arriveSuccess;
    }

    public String getArriveFail() {
        return arriveFail;
    }

    public void setArriveFail(String arriveFail) {
        this.arriveFail = arriveFail;
    }

    public String getArriveRate() {
        return arriveRate;
    }

    public void setArriveRate(String arriveRate) {
        this.arriveRate = arriveRate;
    }

    public Integer getFaultId() {
        return faultId;
    }

    public void setFaultId(Integer faultId) {
        this.faultId = faultId;
    }

    public Integer getRecordId() {
        return recordId;
    }

    public void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public String getAlarmMsg() {
        return alarmMsg;
    }

    public void setAlarmMsg(String alarmMsg) {
        this.alarmMsg = alarmMsg;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }
}
