/*
 * Holds one delay-rate alarm rule for short and multimedia messages together with its counts. It
 * has an on/off flag and four parallel counter groups with the prefixes ten_, twen_, thir_ and
 * six_, each holding submitted, arrived and unknown counts plus a scan time. It also has three
 * threshold strings, an overall unknown count with its own scan time, and the alarm type, text,
 * recipients, SP id and delay time. It is a plain mutable bean: each field has one getter and one
 * setter that store or return the value as given, with no checks or computation. Every numeric
 * field is an Integer, so a new instance holds null throughout and callers must test for null
 * before unboxing.
 */
package cn.com.talrolor.entry;

/**
 * @Description :短彩延迟率告警实体类
 */
public class AlarmDelayRatio {

    /**
     * Like every numeric field here this is boxed, so an id that was never set reads as null
     * rather than 0.
     */
    private Integer id;
    //是否开启告警
    private Integer alarm_flag;
    //周期内提交成功未收到状态报告数量
    private Integer ten_submit_succ;
    //周期内已收到回执已送达数量
    private Integer ten_arrive_succ;
    //周期内状态未知数量
    private Integer ten_unknow;
    //统计时间
    private Integer ten_scan_time;
    /**
     * The twen_ group repeats the ten_ group's four fields (submitted without report, arrived,
     * unknown, scan time) for its own period; nothing links the groups, so each one must be set
     * separately.
     */
    private Integer twen_submit_succ;
    private Integer twen_arrive_succ;
    private Integer twen_unknow;
    private Integer twen_scan_time;
    /**
     * Same four-field layout as the ten_ group, for the thir_ period.
     */
    private Integer thir_submit_succ;
    private Integer thir_arrive_succ;
    private Integer thir_unknow;
    private Integer thir_scan_time;
    /**
     * Same four-field layout again, for the six_ period.
     */
    private Integer six_submit_succ;
    private Integer six_arrive_succ;
    private Integer six_unknow;
    private Integer six_scan_time;
    //近6小时发送总量
    private Integer min_num;
    //阈值一
    private String atOne;
    //阈值二
    private String atTwo;
    //阈值三
    private String atThr;
    //未知状态
    private Integer unknow;
    //统计时间 unknow_scan_time / scan_time = 时间
    private Integer unknow_scan_time;
    //告警类型
    private String alarm_type;

    /**
     * Alarm text, stored as given with no formatting or length check.
     */
    private String alarm_content;
    //告警收件人
    private String phone;
    /**
     * Second recipient field beside phone; either one may be null.
     */
    private String email;
    //告警SPID
    private Integer sp_id;
    /**
     * Delay time for this rule; this class fixes no unit for it, and it stays null until set.
     */
    private Integer delay_time;
    public Integer getDelay_time() {
        return delay_time;
    }

    public void setDelay_time(Integer delay_time) {
        this.delay_time = delay_time;
    }
    /**
     * The overall unknown count and unknow_scan_time are separate from the four period groups and
     * are read and written on their own.
     */
    public Integer getUnknow() {
        return unknow;
    }

    public void setUnknow(Integer unknow) {
        this.unknow = unknow;
    }

    public Integer getUnknow_scan_time() {
        return unknow_scan_time;
    }

    public void setUnknow_scan_time(Integer unknow_scan_time) {
        this.unknow_scan_time = unknow_scan_time;
    }
    /**
     * The three thresholds are kept as text and nothing here parses them, so a caller comparing
     * them with the Integer counts must convert them and handle null or non-numeric values itself.
     */
    public String getAtOne() {
        return atOne;
    }

    public void setAtOne(String atOne) {
        this.atOne = atOne;
    }

    public String getAtTwo() {
        return atTwo;
    }

    public void setAtTwo(String atTwo) {
        this.atTwo = atTwo;
    }

    public String getAtThr() {
        return atThr;
    }

    public void setAtThr(String atThr) {
        this.atThr = atThr;
    }


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * The accessors keep the underscore field names (getSp_id, getTen_submit_succ and so on), so
     * under JavaBeans naming the property names match the fields; renaming an accessor changes the
     * property name that any reflection-based mapper would see.
     */
    public Integer getSp_id() {
        return sp_id;
    }

    public void setSp_id(Integer sp_id) {
        this.sp_id = sp_id;
    }

    public String getAlarm_type() {
        return alarm_type;
    }

    public void setAlarm_type(String alarm_type) {
        this.alarm_type = alarm_type;
    }

    public String getAlarm_content() {
        return alarm_content;
    }

    public void setAlarm_content(String alarm_content) {
        this.alarm_content = alarm_content;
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



    /**
     * alarm_flag is an Integer, not a boolean: any value, including null, can be stored, and
     * callers decide which values count as on.
     */
    public Integer getAlarm_flag() {
        return alarm_flag;
    }

    public void setAlarm_flag(Integer alarm_flag) {
        this.alarm_flag = alarm_flag;
    }


    public Integer getTen_submit_succ() {
        return ten_submit_succ;
    }

    public void setTen_submit_succ(Integer ten_submit_succ) {
        this.ten_submit_succ = ten_submit_succ;
    }

    public Integer getTen_arrive_succ() {
        return ten_arrive_succ;
    }

    public void setTen_arrive_succ(Integer ten_arrive_succ) {
        this.ten_arrive_succ = ten_arrive_succ;
    }

    public Integer getTen_unknow() {
        return ten_unknow;
    }

    public void setTen_unknow(Integer ten_unknow) {
        this.ten_unknow = ten_unknow;
    }

    public Integer getTen_scan_time() {
        return ten_scan_time;
    }

    public void setTen_scan_time(Integer ten_scan_time) {
        this.ten_scan_time = ten_scan_time;
    }

    public Integer getTwen_submit_succ() {
        return twen_submit_succ;
    }

    public void setTwen_submit_succ(Integer twen_submit_succ) {
        this.twen_submit_succ = twen_submit_succ;
    }

    public Integer getTwen_arrive_succ() {
        return twen_arrive_succ;
    }

    public void setTwen_arrive_succ(Integer twen_arrive_succ) {
        this.twen_arrive_succ = twen_arrive_succ;
    }

    public Integer getTwen_unknow() {
        return twen_unknow;
    }

    public void setTwen_unknow(Integer twen_unknow) {
        this.twen_unknow = twen_unknow;
    }

    public Integer getTwen_scan_time() {
        return twen_scan_time;
    }

    public void setTwen_scan_time(Integer twen_scan_time) {
        this.twen_scan_time = twen_scan_time;
    }

    public Integer getThir_submit_succ() {
        return thir_submit_succ;
    }

    public void setThir_submit_succ(Integer thir_submit_succ) {
        this.thir_submit_succ = thir_submit_succ;
    }

    public Integer getThir_arrive_succ() {
        return thir_arrive_succ;
    }

    public void setThir_arrive_succ(Integer thir_arrive_succ) {
        this.thir_arrive_succ = thir_arrive_succ;
    }

    public Integer getThir_unknow() {
        return thir_unknow;
    }

    public void setThir_unknow(Integer thir_unknow) {
        this.thir_unknow = thir_unknow;
    }

    public Integer getThir_scan_time() {
        return thir_scan_time;
    }

    public void setThir_scan_time(Integer thir_scan_time) {
        this.thir_scan_time = thir_scan_time;
    }

    public Integer getSix_submit_succ() {
        return six_submit_succ;
    }

    public void setSix_submit_succ(Integer six_submit_succ) {
        this.six_submit_succ = six_submit_succ;
    }

    public Integer getSix_arrive_succ() {
        return six_arrive_succ;
    }

    public void setSix_arrive_succ(Integer six_arrive_succ) {
        this.six_arrive_succ = six_arrive_succ;
    }

    public Integer getSix_unknow() {
        return six_unknow;
    }

    public void setSix_unknow(Integer six_unknow) {
        this.six_unknow = six_unknow;
    }

    public Integer getSix_scan_time() {
        return six_scan_time;
    }

    public void setSix_scan_time(Integer six_scan_time) {
        this.six_scan_time = six_scan_time;
    }

    /**
     * min_num has no link to the period counters: setting it does not change them, and nothing
     * checks it against their sum.
     */
    public Integer getMin_num() {
        return min_num;
    }

    public void setMin_num(Integer min_num) {
        this.min_num = min_num;
    }
}
