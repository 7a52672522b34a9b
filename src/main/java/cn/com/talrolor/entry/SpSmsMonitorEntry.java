/*
 * Holds a service provider's SMS monitoring thresholds and alarm settings: submit, arrive and
 * receipt rates with their intervals, a delay, a cycle, the alarm type and content, contacts and a
 * send limit. Unlike the other entries, it uses primitive numeric fields, so an unset value reads
 * as 0 instead of null, and a missing threshold cannot be told apart from a threshold of zero. It
 * has accessors only, with no logic.
 */
package cn.com.talrolor.entry;

public class SpSmsMonitorEntry {


    /**
     * spId is a primitive long, while FaultSummaryEntity uses a Long. Passing a null Long from
     * there into setSpId throws NullPointerException on unboxing.
     */
    private long spId;
    private int arriveInterval;
    /**
     * The rate and interval fields are ints, so any fractional rate is lost when it is set. A
     * caller holding 97.5 must round or truncate it before calling the setter.
     */
    private int arriveRate;
    private int submitInterval;
    private int submitRate;

    private int receiptRate;

    private int receiptRateInterval;

    private String alarmType;


    private int delayTime;

    private int cycle;

    private String alarmContent;
    private String phone;
    private String email;

    /**
     * sendNumLimit is a String among int thresholds, so it must be parsed before it can be
     * compared with a count.
     */
    private String sendNumLimit;

    public int getReceiptRate() {
        return receiptRate;
    }

    public void setReceiptRate(int receiptRate) {
        this.receiptRate = receiptRate;
    }

    public int getReceiptRateInterval() {
        return receiptRateInterval;
    }

    public void setReceiptRateInterval(int receiptRateInterval) {
        this.receiptRateInterval = receiptRateInterval;
    }




    public long getSpId() {
        return spId;
    }

    public void setSpId(long spId) {
        this.spId = spId;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public int getArriveInterval() {
        return arriveInterval;
    }

    public void setArriveInterval(int arriveInterval) {
        this.arriveInterval = arriveInterval;
    }

    public int getArriveRate() {
        return arriveRate;
    }

    public void setArriveRate(int arriveRate) {
        this.arriveRate = arriveRate;
    }

    public int getSubmitInterval() {
        return submitInterval;
    }

    public void setSubmitInterval(int submitInterval) {
        this.submitInterval = submitInterval;
    }

    public int getSubmitRate() {
        return submitRate;
    }

    public void setSubmitRate(int submitRate) {
        this.submitRate = submitRate;
    }

    public int getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSendNumLimit() {
        return sendNumLimit;
    }

    public void setSendNumLimit(String sendNumLimit) {
        this.sendNumLimit = sendNumLimit;
    }
}
