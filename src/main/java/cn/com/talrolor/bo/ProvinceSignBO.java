/*
 * Carries per-channel submit and delivery counts, succeeded and failed, for one region, signature
 * and statistics date. All fields are boxed, so unset counters read as null rather than zero. The
 * accessors store and return values without checks. Unlike PaConfig it is not Serializable and
 * defines no ordering.
 */
package cn.com.talrolor.bo;

public class ProvinceSignBO {
	/**
	 * 地区
	 */
	private String province;
	/**
	 * 签名
	 */
	private String sign;
	/**
	 * 统计日期
	 */
	private String statTime;
	/**
	 * 通道id
	 */
	private Integer spId;
	/**
	 * 提交成功
	 */
	private Long submitSuccess;
	/**
	 * 提交失败
	 */
	private Long submitFail;
	/**
	 * 到达成功
	 */
	private Long arriveSuccess;
	/**
	 * 到达失败
	 */
	private Long arriveFail;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getStatTime() {
		return statTime;
	}

	public void setStatTime(String statTime) {
		this.statTime = statTime;
	}

	public Integer getSpId() {
		return spId;
	}

	public void setSpId(Integer spId) {
		this.spId = spId;
	}

	public Long getSubmitSuccess() {
		return submitSuccess;
	}

	public void setSubmitSuccess(Long submitSuccess) {
		this.submitSuccess = submitSuccess;
	}

	public Long getSubmitFail() {
		return submitFail;
	}

	public void setSubmitFail(Long submitFail) {
		this.submitFail = submitFail;
	}

	public Long getArriveSuccess() {
		return arriveSuccess;
	}

	public void setArriveSuccess(Long arriveSuccess) {
		this.arriveSuccess = arriveSuccess;
	}

	public Long getArriveFail() {
		return arriveFail;
	}

	public void setArriveFail(Long arriveFail) {
		this.arriveFail = arriveFail;
	}

	/**
	 * spId is printed inside single quotes like the String fields even though it is an Integer,
	 * while the four counters are unquoted; null values appear as the text null.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ProvinceSignBO{");
		sb.append("province='").append(province).append('\'');
		sb.append(", sign='").append(sign).append('\'');
		sb.append(", statTime='").append(statTime).append('\'');
		sb.append(", spId='").append(spId).append('\'');
		sb.append(", submitSuccess=").append(submitSuccess);
		sb.append(", submitFail=").append(submitFail);
		sb.append(", arriveSuccess=").append(arriveSuccess);
		sb.append(", arriveFail=").append(arriveFail);
		sb.append('}');
		return sb.toString();
	}
}
