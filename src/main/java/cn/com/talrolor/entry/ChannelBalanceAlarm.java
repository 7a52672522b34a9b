/*
 * Holds one channel's balance-alarm settings as a mutable bean whose only logic is its accessors
 * and a toString. Every field is a wrapper type or a String, so a field that was never set reads
 * back as null rather than zero, and callers must check for null before unboxing. The rate, left
 * and scan-interval thresholds are stored as text, so any numeric comparison needs parsing first.
 */
package cn.com.talrolor.entry;

public class ChannelBalanceAlarm {
    /**
     * channelId is an Integer here, while FaultSummaryEntity and the upload entities keep their
     * channel id as a String, so matching records across these classes needs a conversion.
     */
    private Integer channelId;
    private Long balance;
    private Integer enable;
    /**
     * alarmRate, alarmLeft and scanInterval are Strings, so an empty or non-numeric value is
     * stored exactly as given, and this class never checks it.
     */
    private String alarmRate;
    private String alarmLeft;
    private String scanInterval;
    private String alarmType;
    private String alarmContent;
    /**
     * alarmInterval and alarmTimes are boxed Integers, so comparing one with an int, as in
     * getAlarmTimes() > 3, throws NullPointerException while it is unset.
     */
    private Integer alarmInterval;
    private Integer alarmTimes;
    private String phone;
    private String email;
    private String initDay;

    private Long initValue;

    public String getInitDay() {
        return initDay;
    }

    public void setInitDay(String initDay) {
        this.initDay = initDay;
    }

    public Long getInitValue() {
        return initValue;
    }

    public void setInitValue(Long initValue) {
        this.initValue = initValue;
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

    public Integer getChannelId() {
        return channelId;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public Long getBalance() {
        return balance;
    }

    public void setBalance(Long balance) {
        this.balance = balance;
    }

    public Integer getEnable() {
        return enable;
    }

    public void setEnable(Integer enable) {
        this.enable = enable;
    }

    public String getAlarmRate() {
        return alarmRate;
    }

    public void setAlarmRate(String alarmRate) {
        this.alarmRate = alarmRate;
    }

    public String getAlarmLeft() {
        return alarmLeft;
    }

    public void setAlarmLeft(String alarmLeft) {
        this.alarmLeft = alarmLeft;
    }

    public String getScanInterval() {
        return scanInterval;
    }

    public void setScanInterval(String scanInterval) {
        this.scanInterval = scanInterval;
    }


    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    public Integer getAlarmInterval() {
        return alarmInterval;
    }

    public void setAlarmInterval(Integer alarmInterval) {
        this.alarmInterval = alarmInterval;
    }

    public Integer getAlarmTimes() {
        return alarmTimes;
    }

    public void setAlarmTimes(Integer alarmTimes) {
        this.alarmTimes = alarmTimes;
    }

    /**
     * Only ten of the fourteen fields are printed, so phone, email, initDay and initValue never
     * show in log output. scanInterval is printed without quotes even though it is a String.
     */
    @Override
    public String toString() {
        return "ChannelBalanceAlarm{" +
                "channelId=" + channelId +
                ", balance=" + balance +
                ", enable=" + enable +
                ", alarmRate='" + alarmRate + '\'' +
                ", alarmLeft='" + alarmLeft + '\'' +
                ", scanInterval=" + scanInterval +
                ", alarmType='" + alarmType + '\'' +
                ", alarmContent='" + alarmContent + '\'' +
                ", alarmInterval=" + alarmInterval +
                ", alarmTimes=" + alarmTimes +
                '}';
    }
}
