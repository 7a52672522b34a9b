package cn.com.talrolor.bo;

import java.util.List;

/**
 * One line of the channel return-code black cache config: which return codes of a channel put the
 * number on the black list, and at which grade.
 */
public class ChannelReturnBlackAutoCacheConfigBO {

	private String channelId;
	//原始错误码，逗号分隔
	private String errorCode;
	private List<String> errorCodeList;
	//拉黑等级
	private String cacheBlack;
	//0精确 1前缀 2包含
	private String matchType;

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	public List<String> getErrorCodeList() {
		return errorCodeList;
	}
	public void setErrorCodeList(List<String> errorCodeList) {
		this.errorCodeList = errorCodeList;
	}
	public String getCacheBlack() {
		return cacheBlack;
	}
	public void setCacheBlack(String cacheBlack) {
		this.cacheBlack = cacheBlack;
	}
	public String getMatchType() {
		return matchType;
	}
	public void setMatchType(String matchType) {
		this.matchType = matchType;
	}
}
