/*
 * Carries an SP's name and its three MMS extension numbers, one per carrier; getSpInfoMmsSuffixBy
 * fills it from sms_sp_info, and the snake_case field names mirror those columns.
 */
package cn.com.talrolor.bo;

/**
 * Name and MMS extension numbers of an SP.
 */
public class SpInfo {

	private String sp_name;
	private String mms_mobile_suffix;
	private String mms_unicom_suffix;
	private String mms_telecom_suffix;

	public String getSp_name() {
		return sp_name;
	}
	public void setSp_name(String sp_name) {
		this.sp_name = sp_name;
	}
	/**
	 * Each suffix is copied as read, so a NULL column stays null here.
	 */
	public String getMms_mobile_suffix() {
		return mms_mobile_suffix;
	}
	public void setMms_mobile_suffix(String mms_mobile_suffix) {
		this.mms_mobile_suffix = mms_mobile_suffix;
	}
	public String getMms_unicom_suffix() {
		return mms_unicom_suffix;
	}
	public void setMms_unicom_suffix(String mms_unicom_suffix) {
		this.mms_unicom_suffix = mms_unicom_suffix;
	}
	public String getMms_telecom_suffix() {
		return mms_telecom_suffix;
	}
	public void setMms_telecom_suffix(String mms_telecom_suffix) {
		this.mms_telecom_suffix = mms_telecom_suffix;
	}
}
