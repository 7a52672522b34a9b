/*
 * Holds one blacklist summary row as a mutable bean: identifiers, a blacklisted-number count, a
 * type id, time values kept as strings, a blacklist group name and several sp_ fields. Each field
 * is read and written only through its paired getter and setter. No method validates, converts or
 * links fields, so each value stays null until a caller sets it, and any format or range comes
 * from the caller.
 */
package cn.com.talrolor.bo.alarm;

public class BlackPhoneSummary {
    private static final long serialVersionUID = 1L;

    private Integer id;
    private Integer spid;
    /**
     * Boxed Integer, so an unset count is null, and unboxing it into an int at a caller throws
     * NullPointerException.
     */
    private Integer black_num;

    /**
     * Kept as a String and never parsed, so comparing or sorting these values works on their text;
     * PriceRecord keeps its stat_time as a Date instead.
     */
    private  String stat_time;
    private Integer black_type_id;

    /**
     * createtime and createtime1 are independent strings; setting one never changes the other.
     */
    private String createtime;
    private String createtime1;
    private String blacklist_group_name; //黑名单名称

    private String sp_name;
    private String sp_saler;
    private Integer sp_type;
    private Integer isnow;

    public String getSp_name() {
        return sp_name;
    }

    public void setSp_name(String sp_name) {
        this.sp_name = sp_name;
    }

    public String getSp_saler() {
        return sp_saler;
    }

    public void setSp_saler(String sp_saler) {
        this.sp_saler = sp_saler;
    }

    public Integer getSp_type() {
        return sp_type;
    }

    public void setSp_type(Integer sp_type) {
        this.sp_type = sp_type;
    }

    public Integer getIsnow() {
        return isnow;
    }

    public void setIsnow(Integer isnow) {
        this.isnow = isnow;
    }

    public String getBlacklist_group_name() {
        return blacklist_group_name;
    }

    public void setBlacklist_group_name(String blacklist_group_name) {
        this.blacklist_group_name = blacklist_group_name;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getCreatetime1() {
        return createtime1;
    }

    public void setCreatetime1(String createtime1) {
        this.createtime1 = createtime1;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getSpid() {
        return spid;
    }

    public void setSpid(Integer spid) {
        this.spid = spid;
    }

    public Integer getBlack_num() {
        return black_num;
    }

    public void setBlack_num(Integer black_num) {
        this.black_num = black_num;
    }

    public String getStat_time() {
        return stat_time;
    }

    public void setStat_time(String stat_time) {
        this.stat_time = stat_time;
    }

    public Integer getBlack_type_id() {
        return black_type_id;
    }

    public void setBlack_type_id(Integer black_type_id) {
        this.black_type_id = black_type_id;
    }
}
