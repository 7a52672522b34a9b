/*
 * Holds one account's send-volume and submit-speed strategy as a mutable bean: an hour window, a
 * base, increment and rate for both count and speed, a check interval, and alarm settings with the
 * phone and email that receive them. Unlike the other beans here it has value semantics, because
 * equals and hashCode cover all seventeen fields. Two separately built configs with identical
 * settings therefore compare equal and collapse to one entry in a HashSet. Every numeric field is
 * boxed, so an unset value stays null rather than zero.
 */
package cn.com.talrolor.bo;

import java.util.Objects;

public class SendCountStrategyConfig {

    /** spid*/
    private String spId;
    /** 开始时间*/
    private Integer startHour;
    /** 结束时间*/
    private Integer endHour;
    /** 配置名称*/
    private String configName;
    /** 每次检查时间间隔*/
    private String delayTime;
    /** 最小发送量*/
    private Integer countBase;
    /** 最大发送量*/
    private Integer countIncr;
    /** 销售分摊率*/
    private Integer countRate;
    /** 最小提交速率*/
    private Integer speedBase;
    /** 最大提交速率*/
    private Integer speedIncr;
    /** 提交速率分摊率*/
    private Integer speedRate;
    /** 发送,提交速率预警类型*/
    private String alarmType;
    /** 发送量预警内容*/
    private String alarmContent;
    /** 报警间隔时间*/
    private String alarmSleep;
    /** 接收手机号码*/
    private String alarmPhone;
    /** 接收邮箱*/
    private String alarmEmail;
    /**
     * Second alarm text alongside alarmContent; it takes part in equals, hashCode and toString
     * like every other field.
     */
    private String alarmSpeedContent;

    public String getAlarmSpeedContent() {
        return alarmSpeedContent;
    }
    /**
     * Setters change fields that feed hashCode, so changing one after the object is used as a
     * HashMap key or HashSet element leaves it in the wrong bucket and lookups for it fail.
     */
    public void setAlarmSpeedContent(String alarmSpeedContent) {
        this.alarmSpeedContent = alarmSpeedContent;
    }
    public String getSpId() {
        return spId;
    }
    public void setSpId(String spId) {
        this.spId = spId;
    }
    public Integer getStartHour() {
        return startHour;
    }
    public void setStartHour(Integer startHour) {
        this.startHour = startHour;
    }
    public Integer getEndHour() {
        return endHour;
    }
    public void setEndHour(Integer endHour) {
        this.endHour = endHour;
    }
    public String getConfigName() {
        return configName;
    }
    public void setConfigName(String configName) {
        this.configName = configName;
    }
    /**
     * delayTime and alarmSleep are Strings here, while TimeSlotSendMonitorBO keeps them as Integer
     * and keeps the hours as String, so copying between the two types needs parsing or formatting
     * in each direction.
     */
    public String getDelayTime() {
        return delayTime;
    }
    public void setDelayTime(String delayTime) {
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
    public String getAlarmSleep() {
        return alarmSleep;
    }
    public void setAlarmSleep(String alarmSleep) {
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
    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false; it is true for subclasses
        // too, so a subclass instance with the same field values counts as equal.
        if (!(o instanceof SendCountStrategyConfig)) return false;
        SendCountStrategyConfig that = (SendCountStrategyConfig) o;
        // Objects.equals treats two nulls as equal, so two fresh instances with no fields set are
        // equal; Integer fields compare by value, so 500 equals 500 even outside the small Integer
        // cache.
        return Objects.equals(spId, that.spId) && Objects.equals(startHour, that.startHour) && Objects.equals(endHour, that.endHour) && Objects.equals(configName, that.configName) && Objects.equals(delayTime, that.delayTime) && Objects.equals(countBase, that.countBase) && Objects.equals(countIncr, that.countIncr) && Objects.equals(countRate, that.countRate) && Objects.equals(speedBase, that.speedBase) && Objects.equals(speedIncr, that.speedIncr) && Objects.equals(speedRate, that.speedRate) && Objects.equals(alarmType, that.alarmType) && Objects.equals(alarmContent, that.alarmContent) && Objects.equals(alarmSleep, that.alarmSleep) && Objects.equals(alarmPhone, that.alarmPhone) && Objects.equals(alarmEmail, that.alarmEmail) && Objects.equals(alarmSpeedContent, that.alarmSpeedContent);
    }
    @Override
    public int hashCode() {
        // Hashes exactly the seventeen fields that equals compares, so equal objects always get
        // equal hash codes; a null field contributes 0 rather than throwing.
        return Objects.hash(spId, startHour, endHour, configName, delayTime, countBase, countIncr, countRate, speedBase, speedIncr, speedRate, alarmType, alarmContent, alarmSleep, alarmPhone, alarmEmail, alarmSpeedContent);
    }
    @Override
    public String toString() {
        // Strings are wrapped in single quotes and numbers are not, so an unset spId prints as
        // spId='null' while an unset startHour prints as startHour=null.
        return "SendCountStrategyConfig{" +
                "spId='" + spId + '\'' +
                ", startHour=" + startHour +
                ", endHour=" + endHour +
                ", configName='" + configName + '\'' +
                ", delayTime='" + delayTime + '\'' +
                ", countBase=" + countBase +
                ", countIncr=" + countIncr +
                ", countRate=" + countRate +
                ", speedBase=" + speedBase +
                ", speedIncr=" + speedIncr +
                ", speedRate=" + speedRate +
                ", alarmType='" + alarmType + '\'' +
                ", alarmContent='" + alarmContent + '\'' +
                ", alarmSleep='" + alarmSleep + '\'' +
                ", alarmPhone='" + alarmPhone + '\'' +
                ", alarmEmail='" + alarmEmail + '\'' +
                ", alarmSpeedContent='" + alarmSpeedContent + '\'' +
                '}';
    }

}
