/*
 * Carries one channel-reduce alarm configuration as a plain serializable bean.
 * ChannelReduceAlarmDAO.getChannelReduceAlarm creates an instance, copies a row of
 * channel_reduce_config into it through the setters, and callers read the values back through the
 * getters. No method checks or relates any two values, and there is only the default constructor,
 * so every field starts null. The mobile, unicom and telecom groups each hold a flag, a channel id
 * string, an error code string and a limit.
 */
package cn.com.talrolor.channel.dao;

import java.io.Serializable;

public class ChannelReduceAlarm implements Serializable {
	/**
	 * Fixed version id for Java serialization; changing it makes instances serialized under the
	 * old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Fields are boxed so that null can mean never set. The DAO reads integer columns with getInt,
	 * which gives 0 for SQL NULL, so after a row is loaded these fields hold 0 rather than null.
	 */
	private Integer id;
    private String testContent;
    /**
     * Kept as the raw string from the scan_time column; nothing here parses it.
     */
    private String scanTime;
    private Integer openFlag;
    private String alarmType;
    private String email;
    private String phone;
    private String nullPhoneUnicom;
    private String nullPhoneCmcc;
    private String nullPhoneTelecom;
    private Integer delayTime;
    private String alarmContent;
    /**
     * Separate from mobile_flag below. The DAO fills only mobile_flag, so this field stays null
     * after a load unless a caller sets it.
     */
    private Integer mobileFlag;
    private Integer mobile_flag;
    /**
     * Per-carrier channel ids and error codes are each stored as one unparsed string.
     */
    private String mobile_channel_id;
    private String mobile_error_code;
    private Integer mobile_limit;
    private Integer unicom_flag;
    private String unicom_channel_id;
    private String unicom_error_code;
    private Integer unicom_limit;
    private Integer telecom_flag;
    private String telecom_channel_id;
    private String telecom_error_code;
    private Integer telecom_limit;
    /**
     * The DAO fills this from the column spelled mibilePullChannel, not mobilePullChannel, so
     * renaming that column means changing the DAO's query and getString call too.
     */
    private String mobilePullChannel;
    private String unicomPullChannel;
    private String telcomPullChannel;

	/**
	 * The three pull-channel accessors are not covered by toString, so these values never appear
	 * when the object is printed or logged.
	 */
	public String getMobilePullChannel() {
		return mobilePullChannel;
	}

	public void setMobilePullChannel(String mobilePullChannel) {
		this.mobilePullChannel = mobilePullChannel;
	}

	public String getUnicomPullChannel() {
		return unicomPullChannel;
	}

	public void setUnicomPullChannel(String unicomPullChannel) {
		this.unicomPullChannel = unicomPullChannel;
	}

	public String getTelcomPullChannel() {
		return telcomPullChannel;
	}

	public void setTelcomPullChannel(String telcomPullChannel) {
		this.telcomPullChannel = telcomPullChannel;
	}

	public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTestContent() {
        return testContent;
    }

    public void setTestContent(String testContent) {
        this.testContent = testContent;
    }

    public String getScanTime() {
        return scanTime;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public Integer getOpenFlag() {
        return openFlag;
    }

    public void setOpenFlag(Integer openFlag) {
        this.openFlag = openFlag;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNullPhoneUnicom() {
        return nullPhoneUnicom;
    }

    public void setNullPhoneUnicom(String nullPhoneUnicom) {
        this.nullPhoneUnicom = nullPhoneUnicom;
    }

    public String getNullPhoneCmcc() {
        return nullPhoneCmcc;
    }

    public void setNullPhoneCmcc(String nullPhoneCmcc) {
        this.nullPhoneCmcc = nullPhoneCmcc;
    }

    public String getNullPhoneTelecom() {
        return nullPhoneTelecom;
    }

    public void setNullPhoneTelecom(String nullPhoneTelecom) {
        this.nullPhoneTelecom = nullPhoneTelecom;
    }

    public Integer getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(Integer delayTime) {
        this.delayTime = delayTime;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    /**
     * Returns null after a DAO load, because the DAO sets the mobile flag through setMobile_flag
     * instead.
     */
    public Integer getMobileFlag() {
        return mobileFlag;
    }

    public void setMobileFlag(Integer mobileFlag) {
        this.mobileFlag = mobileFlag;
    }

    /**
     * These underscore-style accessors mirror the column names, and they are the ones the DAO
     * calls for the per-carrier settings.
     */
    public Integer getMobile_flag() {
        return mobile_flag;
    }

    public void setMobile_flag(Integer mobile_flag) {
        this.mobile_flag = mobile_flag;
    }

    public String getMobile_channel_id() {
        return mobile_channel_id;
    }

    public void setMobile_channel_id(String mobile_channel_id) {
        this.mobile_channel_id = mobile_channel_id;
    }

    public String getMobile_error_code() {
        return mobile_error_code;
    }

    public void setMobile_error_code(String mobile_error_code) {
        this.mobile_error_code = mobile_error_code;
    }

    public Integer getMobile_limit() {
        return mobile_limit;
    }

    public void setMobile_limit(Integer mobile_limit) {
        this.mobile_limit = mobile_limit;
    }

    public Integer getUnicom_flag() {
        return unicom_flag;
    }

    public void setUnicom_flag(Integer unicom_flag) {
        this.unicom_flag = unicom_flag;
    }

    public String getUnicom_channel_id() {
        return unicom_channel_id;
    }

    public void setUnicom_channel_id(String unicom_channel_id) {
        this.unicom_channel_id = unicom_channel_id;
    }

    public String getUnicom_error_code() {
        return unicom_error_code;
    }

    public void setUnicom_error_code(String unicom_error_code) {
        this.unicom_error_code = unicom_error_code;
    }

    public Integer getUnicom_limit() {
        return unicom_limit;
    }

    public void setUnicom_limit(Integer unicom_limit) {
        this.unicom_limit = unicom_limit;
    }

    public Integer getTelecom_flag() {
        return telecom_flag;
    }

    public void setTelecom_flag(Integer telecom_flag) {
        this.telecom_flag = telecom_flag;
    }

    public String getTelecom_channel_id() {
        return telecom_channel_id;
    }

    public void setTelecom_channel_id(String telecom_channel_id) {
        this.telecom_channel_id = telecom_channel_id;
    }

    public String getTelecom_error_code() {
        return telecom_error_code;
    }

    public void setTelecom_error_code(String telecom_error_code) {
        this.telecom_error_code = telecom_error_code;
    }

    public Integer getTelecom_limit() {
        return telecom_limit;
    }

    public void setTelecom_limit(Integer telecom_limit) {
        this.telecom_limit = telecom_limit;
    }

    @Override
    public String toString() {
        // Lists every field except the three pull-channel strings. String fields are wrapped in
        // single quotes and nulls print as text, so an unset email gives email='null'.
        return "ChannelReduceAlarm{" +
                "id=" + id +
                ", testContent='" + testContent + '\'' +
                ", scanTime='" + scanTime + '\'' +
                ", openFlag=" + openFlag +
                ", alarmType='" + alarmType + '\'' +
                ", email='" + email + '\'' +
                ", phone='" + phone + '\'' +
                ", nullPhoneUnicom='" + nullPhoneUnicom + '\'' +
                ", nullPhoneCmcc='" + nullPhoneCmcc + '\'' +
                ", nullPhoneTelecom='" + nullPhoneTelecom + '\'' +
                ", delayTime=" + delayTime +
                ", alarmContent='" + alarmContent + '\'' +
                ", mobileFlag=" + mobileFlag +
                ", mobile_flag=" + mobile_flag +
                ", mobile_channel_id='" + mobile_channel_id + '\'' +
                ", mobile_error_code='" + mobile_error_code + '\'' +
                ", mobile_limit=" + mobile_limit +
                ", unicom_flag=" + unicom_flag +
                ", unicom_channel_id='" + unicom_channel_id + '\'' +
                ", unicom_error_code='" + unicom_error_code + '\'' +
                ", unicom_limit=" + unicom_limit +
                ", telecom_flag=" + telecom_flag +
                ", telecom_channel_id='" + telecom_channel_id + '\'' +
                ", telecom_error_code='" + telecom_error_code + '\'' +
                ", telecom_limit=" + telecom_limit +
                '}';
    }
}
