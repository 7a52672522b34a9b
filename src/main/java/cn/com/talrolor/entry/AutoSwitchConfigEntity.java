/*
 * Holds one automatic channel-switch rule for an SP: limits for delay and for arrival success,
 * submit success and receipt rates, each rate with its own time setting. It also holds an old
 * channel id and three further channel ids, a trigger cycle, a minimum send count, and the alarm
 * text and recipients. It is a mutable bean with no logic; every field is a boxed type or a
 * String, so any field that was never set is null.
 */
package cn.com.talrolor.entry;

/*
* @Description :自动切换配置实体类
*/
public class AutoSwitchConfigEntity{

    private Integer id;

    /**
     * overFlag is an Integer with no range check; any value, including null, can be stored.
     */
    private Integer overFlag;

    private Integer delayTime;

    /**
     * Each rate threshold pairs with a matching *Time field (arriveSuccessRate with
     * arriveSuccessRateTime, and likewise for submit and receipt); the pairs are set independently
     * and nothing keeps them consistent.
     */
    private Integer arriveSuccessRate;

    private Integer arriveSuccessRateTime;

    private Integer submitSuccessRate;

    private Integer submitSuccessRateTime;

    private Integer receiptRate;

    private Integer receiptRateTime;


    /**
     * Long, the same type as AutoSwitchRecordEntity.spId, so values can be copied between the two
     * without conversion.
     */
    private Long spId;

    private String oldChannelId;

    /**
     * The three channel ids beside oldChannelId are separate strings; none is derived from or
     * checked against the others.
     */
    private String ydChannelId;

    private String ltChannelId;

    private String dxChannelId;

    private String alarmType;

    /**
     * triggerCycle is an Integer and is not checked; null and zero are both accepted.
     */
    private Integer triggerCycle;

    /**
     * Held as text although it names a count, so a caller must parse it and deal with null or
     * non-numeric strings.
     */
    private String minSendNum;

    private String content;

    private String phone;

    private String email;

    private String spName;

    /**
     * faultId also appears on AutoSwitchRecordEntity, with the same Integer type.
     */
    private Integer faultId;

    public Integer getReceiptRate() {
        return receiptRate;
    }

    public void setReceiptRate(Integer receiptRate) {
        this.receiptRate = receiptRate;
    }

    public Integer getReceiptRateTime() {
        return receiptRateTime;
    }

    public void setReceiptRateTime(Integer receiptRateTime) {
        this.receiptRateTime = receiptRateTime;
    }

    public Integer getFaultId() {
        return faultId;
    }

    public void setFaultId(Integer faultId) {
        this.faultId = faultId;
    }

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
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

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getOverFlag() {
        return overFlag;
    }

    public void setOverFlag(Integer overFlag) {
        this.overFlag = overFlag;
    }

    public Integer getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(Integer delayTime) {
        this.delayTime = delayTime;
    }

    public Integer getArriveSuccessRate() {
        return arriveSuccessRate;
    }

    public void setArriveSuccessRate(Integer arriveSuccessRate) {
        this.arriveSuccessRate = arriveSuccessRate;
    }

    public Integer getArriveSuccessRateTime() {
        return arriveSuccessRateTime;
    }

    public void setArriveSuccessRateTime(Integer arriveSuccessRateTime) {
        this.arriveSuccessRateTime = arriveSuccessRateTime;
    }

    public Integer getSubmitSuccessRate() {
        return submitSuccessRate;
    }

    public void setSubmitSuccessRate(Integer submitSuccessRate) {
        this.submitSuccessRate = submitSuccessRate;
    }

    public Integer getSubmitSuccessRateTime() {
        return submitSuccessRateTime;
    }

    public void setSubmitSuccessRateTime(Integer submitSuccessRateTime) {
        this.submitSuccessRateTime = submitSuccessRateTime;
    }

    public Long getSpId() {
        return spId;
    }

    public void setSpId(Long spId) {
        this.spId = spId;
    }

    public String getOldChannelId() {
        return oldChannelId;
    }

    public void setOldChannelId(String oldChannelId) {
        this.oldChannelId = oldChannelId;
    }

    public String getYdChannelId() {
        return ydChannelId;
    }

    public void setYdChannelId(String ydChannelId) {
        this.ydChannelId = ydChannelId;
    }

    public String getLtChannelId() {
        return ltChannelId;
    }

    public void setLtChannelId(String ltChannelId) {
        this.ltChannelId = ltChannelId;
    }

    public String getDxChannelId() {
        return dxChannelId;
    }

    public void setDxChannelId(String dxChannelId) {
        this.dxChannelId = dxChannelId;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public Integer getTriggerCycle() {
        return triggerCycle;
    }

    public void setTriggerCycle(Integer triggerCycle) {
        this.triggerCycle = triggerCycle;
    }

    public String getMinSendNum() {
        return minSendNum;
    }

    public void setMinSendNum(String minSendNum) {
        this.minSendNum = minSendNum;
    }

    /**
     * Prints only id, overFlag, spId and oldChannelId; thresholds, channels and recipients are
     * left out, so log lines built from it do not show them.
     */
    @Override
    public String toString() {
        return "AutoSwitchConfigEntity{" +
                "id=" + id +
                ", overFlag=" + overFlag +
                ", spId=" + spId +
                ", oldChannelId='" + oldChannelId + '\'' +
                '}';
    }
}
