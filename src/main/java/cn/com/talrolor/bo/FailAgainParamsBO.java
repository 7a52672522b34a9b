/*
 * Bundles the counters gathered for one resend pass: a fee count, maps of tallies by province, web
 * page, template, channel and channel signature, long-message records and ids, the number of
 * numbers sent, and three per-carrier check fees. Province and channel tallies are split into SMS
 * and MMS maps. The full constructor fills twelve of the fourteen fields, and toString prints the
 * same twelve.
 */
package cn.com.talrolor.bo;

import java.util.List;
import java.util.Map;

public class FailAgainParamsBO {
    /**
     * feeCount is the only boxed count, so after the no-argument constructor it is null while the
     * int counts start at 0.
     */
    private Integer feeCount;
    /**省份计费计数*/
    private Map<String,Integer> provinceCountMapSms;
    /**
     * Every map and list here is held by reference, so a caller that keeps the same map sees later
     * changes, and a map never set is null when read. The key format of each map is fixed by the
     * code that fills it.
     */
    private Map<String,Integer> provinceCountMapMms;

    /**web网页查重集合*/
    private Map<String,Integer> webSendCountMap;
    /**模板查重集合*/
    private Map<String,Integer> templateSendCountMap;

    /**渠道计费集合*/
    private Map<String,Integer> spSendCountMapSms;
    private Map<String,Integer> spSendCountMapMms;

    /**渠道签名计费集合*/
    private Map<String,Integer> spDaySignSendCountMap;
    /**长短信查重集合*/
    private List<FailAgainBO> longSmsLogList;
    /**下发号码个数*/
    private int fileLengthSize;
    /**联通检测费用*/
    private int ltFeeCount;
    /**移动检测费用*/
    private int ydFeeCount;
    /**电信检测费用*/
    private int dxFeeCount;

    /**
     * longSmsIdList, like templateSendCountMap, is not a constructor parameter, so it stays null
     * until its setter is called.
     */
    private List<String> longSmsIdList;

    public Map<String, Integer> getTemplateSendCountMap() {
        return templateSendCountMap;
    }

    public void setTemplateSendCountMap(Map<String, Integer> templateSendCountMap) {
        this.templateSendCountMap = templateSendCountMap;
    }

    public List<String> getLongSmsIdList() {
        return longSmsIdList;
    }

    public void setLongSmsIdList(List<String> longSmsIdList) {
        this.longSmsIdList = longSmsIdList;
    }

    public int getFileLengthSize() {
        return fileLengthSize;
    }

    public void setFileLengthSize(int fileLengthSize) {
        this.fileLengthSize = fileLengthSize;
    }

    /**
     * Takes webSendCountMap right after the two province maps, then the two channel maps, then
     * spDaySignSendCountMap. Several arguments share the type Map<String,Integer>, so swapped
     * arguments still compile and land in the wrong fields.
     */
    public FailAgainParamsBO(Integer feeCount, Map<String, Integer> provinceCountMapSms, Map<String, Integer> provinceCountMapMms, Map<String, Integer> webSendCountMap, Map<String, Integer> spSendCountMapSms, Map<String, Integer> spSendCountMapMms, Map<String, Integer> spDaySignSendCountMap, List<FailAgainBO> longSmsLogList,int fileLengthSize, int ltFeeCount, int ydFeeCount, int dxFeeCount) {
        this.feeCount = feeCount;
        this.provinceCountMapSms = provinceCountMapSms;
        this.provinceCountMapMms = provinceCountMapMms;
        this.webSendCountMap = webSendCountMap;
        this.spSendCountMapSms = spSendCountMapSms;
        this.spSendCountMapMms = spSendCountMapMms;
        this.spDaySignSendCountMap = spDaySignSendCountMap;
        this.longSmsLogList = longSmsLogList;
        this.fileLengthSize = fileLengthSize;
        this.ltFeeCount = ltFeeCount;
        this.ydFeeCount = ydFeeCount;
        this.dxFeeCount = dxFeeCount;
    }

    public int getLtFeeCount() {
        return ltFeeCount;
    }

    public void setLtFeeCount(int ltFeeCount) {
        this.ltFeeCount = ltFeeCount;
    }

    public int getYdFeeCount() {
        return ydFeeCount;
    }

    public void setYdFeeCount(int ydFeeCount) {
        this.ydFeeCount = ydFeeCount;
    }

    public int getDxFeeCount() {
        return dxFeeCount;
    }

    public void setDxFeeCount(int dxFeeCount) {
        this.dxFeeCount = dxFeeCount;
    }

    /**
     * Leaves every reference field null and every int field at 0, so each map must be set before
     * anything reads or updates it.
     */
    public FailAgainParamsBO() {
    }

    public Integer getFeeCount() {
        return feeCount;
    }

    public void setFeeCount(Integer feeCount) {
        this.feeCount = feeCount;
    }

    public Map<String, Integer> getProvinceCountMapSms() {
        return provinceCountMapSms;
    }

    public void setProvinceCountMapSms(Map<String, Integer> provinceCountMapSms) {
        this.provinceCountMapSms = provinceCountMapSms;
    }

    public Map<String, Integer> getProvinceCountMapMms() {
        return provinceCountMapMms;
    }

    public void setProvinceCountMapMms(Map<String, Integer> provinceCountMapMms) {
        this.provinceCountMapMms = provinceCountMapMms;
    }

    public Map<String, Integer> getWebSendCountMap() {
        return webSendCountMap;
    }

    public void setWebSendCountMap(Map<String, Integer> webSendCountMap) {
        this.webSendCountMap = webSendCountMap;
    }

    public Map<String, Integer> getSpSendCountMapSms() {
        return spSendCountMapSms;
    }

    public void setSpSendCountMapSms(Map<String, Integer> spSendCountMapSms) {
        this.spSendCountMapSms = spSendCountMapSms;
    }

    public Map<String, Integer> getSpSendCountMapMms() {
        return spSendCountMapMms;
    }

    public void setSpSendCountMapMms(Map<String, Integer> spSendCountMapMms) {
        this.spSendCountMapMms = spSendCountMapMms;
    }

    public Map<String, Integer> getSpDaySignSendCountMap() {
        return spDaySignSendCountMap;
    }

    public void setSpDaySignSendCountMap(Map<String, Integer> spDaySignSendCountMap) {
        this.spDaySignSendCountMap = spDaySignSendCountMap;
    }

    public List<FailAgainBO> getLongSmsLogList() {
        return longSmsLogList;
    }

    public void setLongSmsLogList(List<FailAgainBO> longSmsLogList) {
        this.longSmsLogList = longSmsLogList;
    }

    /**
     * Prints the twelve fields the full constructor takes, leaving out templateSendCountMap and
     * longSmsIdList. Maps and longSmsLogList print through their own toString, so the output
     * includes the text of each FailAgainBO in the list.
     */
    @Override
    public String toString() {
        return "FailAgainParamsBO{" +
                "feeCount=" + feeCount +
                ", provinceCountMapSms=" + provinceCountMapSms +
                ", provinceCountMapMms=" + provinceCountMapMms +
                ", webSendCountMap=" + webSendCountMap +
                ", spSendCountMapSms=" + spSendCountMapSms +
                ", spSendCountMapMms=" + spSendCountMapMms +
                ", spDaySignSendCountMap=" + spDaySignSendCountMap +
                ", longSmsLogList=" + longSmsLogList +
                ", fileLengthSize=" + fileLengthSize +
                ", ltFeeCount=" + ltFeeCount +
                ", ydFeeCount=" + ydFeeCount +
                ", dxFeeCount=" + dxFeeCount +
                '}';
    }
}
