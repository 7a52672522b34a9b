/*
 * Holds one time-slot send monitoring config: an auto-increment id, a statistics interval in
 * minutes, and a base, increment and share rate for both send count and submit speed. It also
 * carries the alarm type and routing, excluded accounts, an hour window and a creation time. It is
 * a plain mutable bean with no equals or hashCode, so identity decides comparisons. Every numeric
 * field is boxed, leaving null for anything that was not set.
 */
package cn.com.talrolor.bo;

/**
 * 分时下发监控实体类
 */
public class TimeSlotSendMonitorBO {

    /** 主键自增id*/
    private Integer id;
    /** 配置名称*/
    private String configName;
    /** 统计间隔时间(单位:分钟)*/
    private Integer delayTime;
    /** 发送量基数*/
    private Integer countBase;
    /** 发送增量*/
    private Integer countIncr;
    /** 销售分摊率*/
    private Integer countRate;
    /** 提交速率基数*/
    private Integer speedBase;
    /** 提交速率增量*/
    private Integer speedIncr;
    /** 提交速率分摊率*/
    private Integer speedRate;
    /** 发送,提交速率预警类型(![预警类型(0:邮箱报警  1:短信报警  2:全部报警)])*/
    private String alarmType;
    /** 发送量预警内容*/
    private String alarmContent;
    /** 报警间隔时间*/
    private Integer alarmSleep;
    /** 接收手机号码*/
    private String alarmPhone;
    /** 接收邮箱*/
    private String alarmEmail;
    /** 排除Sp账号*/
    private String excludeSp;
    /** 开始时间*/
    private String startHour;
    /** 结束时间*/
    private String endHour;
    /** 创建时间*/
    private String createTime;

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    /**
     * id is boxed and stays null on a new instance until setId is called.
     */
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /**
     * delayTime is an Integer here but a String in SendCountStrategyConfig, so moving a value
     * between the two needs Integer.parseInt one way and String.valueOf the other; parseInt throws
     * NumberFormatException on blank text.
     */
    public Integer getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(Integer delayTime) {
        this.delayTime = delayTime;
    }

    public Integer getCountBase() {
        return countBase;
    }

    public void setCountBase(Integer countBase) {
        this.countBase = countBase;
    }

    public Integer getCountIncr() {
        return countIncr;
    }

    public void setCountIncr(Integer countIncr) {
        this.countIncr = countIncr;
    }

    public Integer getCountRate() {
        return countRate;
    }

    public void setCountRate(Integer countRate) {
        this.countRate = countRate;
    }

    public Integer getSpeedBase() {
        return speedBase;
    }

    public void setSpeedBase(Integer speedBase) {
        this.speedBase = speedBase;
    }

    public Integer getSpeedIncr() {
        return speedIncr;
    }

    public void setSpeedIncr(Integer speedIncr) {
        this.speedIncr = speedIncr;
    }

    public Integer getSpeedRate() {
        return speedRate;
    }

    public void setSpeedRate(Integer speedRate) {
        this.speedRate = speedRate;
    }

    /**
     * alarmType is a String holding the codes from its field comment, so a check like
     * "1".equals(getAlarmType()) stays null-safe, while comparing it to the int 1 would not
     * compile.
     */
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

    /**
     * alarmSleep is boxed; unboxing it for arithmetic, for example alarmSleep * 60, throws
     * NullPointerException when it was never set.
     */
    public Integer getAlarmSleep() {
        return alarmSleep;
    }

    public void setAlarmSleep(Integer alarmSleep) {
        this.alarmSleep = alarmSleep;
    }

    public String getAlarmPhone() {
        return alarmPhone;
    }

    public void setAlarmPhone(String alarmPhone) {
        this.alarmPhone = alarmPhone;
    }

    public String getAlarmEmail() {
        return alarmEmail;
    }

    public void setAlarmEmail(String alarmEmail) {
        this.alarmEmail = alarmEmail;
    }

    /**
     * excludeSp is one String, not a list, so several excluded accounts must be packed into a
     * single value.
     */
    public String getExcludeSp() {
        return excludeSp;
    }

    public void setExcludeSp(String excludeSp) {
        this.excludeSp = excludeSp;
    }

    /**
     * Hours are Strings here, so "9" and "09" are different values and compare as text, where "10"
     * sorts before "9"; numeric checks need parsing first.
     */
    public String getStartHour() {
        return startHour;
    }

    public void setStartHour(String startHour) {
        this.startHour = startHour;
    }

    public String getEndHour() {
        return endHour;
    }

    public void setEndHour(String endHour) {
        this.endHour = endHour;
    }

    @Override
    public String toString() {
        // Prints id and the hour window first, then the remaining settings.
        return "TimeSlotSendMonitorBO{" +
                "id=" + id +
                ", startHour='" + startHour + '\'' +
                ", endHour='" + endHour + '\'' +
                ", configName='" + configName + '\'' +
                ", delayTime=" + delayTime +
                ", countBase=" + countBase +
                ", countIncr=" + countIncr +
                ", countRate=" + countRate +
                ", speedBase=" + speedBase +
                ", speedIncr=" + speedIncr +
                ", speedRate=" + speedRate +
                ", alarmType='" + alarmType + '\'' +
                ", alarmContent='" + alarmContent + '\'' +
                ", alarmSleep=" + alarmSleep +
                ", alarmPhone='" + alarmPhone + '\'' +
                ", alarmEmail='" + alarmEmail + '\'' +
                ", excludeSp='" + excludeSp + '\'' +
                '}';
    }
}
