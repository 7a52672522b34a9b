/*
 * Holds system-wide limit settings as a plain bean: per-customer day and times values, one-day and
 * third-day values, an enable flag, two global list settings and several id-like values. Every
 * field is a String, including enable, so a flag check must compare text with equals, because ==
 * on Strings compares references, not contents. Unset fields read null. toString covers only part
 * of the state.
 */
package cn.com.talrolor.entry;

public class SystemLimitConfig {

   /**
    * customerDay and customerTimes are text, so they need Integer.parseInt before use as limits,
    * and parseInt throws NumberFormatException on empty or non-numeric input.
    */
   private String customerDay;
   private String customerTimes;
    private String oneDay;
    private String thirdDay;
    private String enable;

    /**
     * global_black and global_audit_word keep their underscores in the accessor names
     * getGlobal_black and getGlobal_audit_word. Renaming a field therefore means renaming its
     * getter and setter to match.
     */
    private String global_black;

    private String global_audit_word;

    /**
     * The five fields from here to the end are Strings, and none of them appear in toString.
     */
    private String oppoSpId;

    private String oppoChanneld;

    private String oppoCallmdn;

    private String yxOppoChanneld;

    private String yxXiaoMiChannelId;



    public String getCustomerDay() {
        return customerDay;
    }

    public void setCustomerDay(String customerDay) {
        this.customerDay = customerDay;
    }

    public String getCustomerTimes() {
        return customerTimes;
    }

    public void setCustomerTimes(String customerTimes) {
        this.customerTimes = customerTimes;
    }

    public String getOneDay() {
        return oneDay;
    }

    public void setOneDay(String oneDay) {
        this.oneDay = oneDay;
    }

    public String getThirdDay() {
        return thirdDay;
    }

    public void setThirdDay(String thirdDay) {
        this.thirdDay = thirdDay;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getGlobal_black() {
        return global_black;
    }

    public void setGlobal_black(String global_black) {
        this.global_black = global_black;
    }

    public String getGlobal_audit_word() {
        return global_audit_word;
    }

    public void setGlobal_audit_word(String global_audit_word) {
        this.global_audit_word = global_audit_word;
    }

    public String getOppoSpId() {
        return oppoSpId;
    }

    public void setOppoSpId(String oppoSpId) {
        this.oppoSpId = oppoSpId;
    }

    public String getOppoChanneld() {
        return oppoChanneld;
    }

    public void setOppoChanneld(String oppoChanneld) {
        this.oppoChanneld = oppoChanneld;
    }

    public String getOppoCallmdn() {
        return oppoCallmdn;
    }

    public void setOppoCallmdn(String oppoCallmdn) {
        this.oppoCallmdn = oppoCallmdn;
    }

    public String getYxOppoChanneld() {
        return yxOppoChanneld;
    }

    public void setYxOppoChanneld(String yxOppoChanneld) {
        this.yxOppoChanneld = yxOppoChanneld;
    }

    public String getYxXiaoMiChannelId() {
        return yxXiaoMiChannelId;
    }

    public void setYxXiaoMiChannelId(String yxXiaoMiChannelId) {
        this.yxXiaoMiChannelId = yxXiaoMiChannelId;
    }

    /**
     * Only the first five fields, customerDay through enable, are printed. The seven later fields,
     * including global_black and global_audit_word, never appear in log output.
     */
    @Override
    public String toString() {
        return "SystemLimitConfig{" +
                "customerDay='" + customerDay + '\'' +
                ", customerTimes='" + customerTimes + '\'' +
                ", oneDay='" + oneDay + '\'' +
                ", thirdDay='" + thirdDay + '\'' +
                ", enable='" + enable + '\'' +
                '}';
    }
}
