/*
 * Holds per-channel upload configuration for signature and extension-code records as a plain bean:
 * port, account credentials, contact and location details, agency identity, an auth duration and
 * the upload's target ids. It also carries four Integer outcome counters. No method here changes
 * them, so whatever code handles an upload must set them. Every field is boxed or a String, so
 * unset values are null, and there is no toString, equals or hashCode override.
 */
package cn.com.talrolor.entry;

public class SignExtendUploadConfigEntity {
    /**
     * id is an Integer here, unlike the Long ids in FaultSummaryEntity.
     */
    private Integer id;
    /**
     * channelId
     */
    private String channelId;
    /**
     * 扩展码差异之一。
     * orgType
     */
    private Integer otype;
    /**
     * sms端口号
     */
    private String smsPort;
    //签名上传需要用到数据。
    private String account;
    private String password;
    private String phone;
    /**
     * city and province correspond to cityName and provinceName in SignExtendUploadDataEntity. The
     * names differ, so copying between the two classes must pair them by hand.
     */
    private String city;
    private String province;
    private String agencyName;
    /**
     * agencyCertType is an Integer here but a String in SignExtendUploadDataEntity. Copying needs
     * String.valueOf in one direction and Integer.parseInt in the other; parseInt throws
     * NumberFormatException on non-digits, and unboxing a null Integer throws
     * NullPointerException.
     */
    private Integer agencyCertType;
    private String agencyCertId;
    /**
     * locationServerRoom and locationServerRoom2 are separate Strings, while
     * SignExtendUploadDataEntity has only locationServerRoom, so the second value has no
     * counterpart there.
     */
    private String locationServerRoom;
    //第二归属地
    private String locationServerRoom2;
    /**
     * 备案认证次数（年）
     */
    private Integer authDuration;
    /**
     * createTime is stored as text in whatever format the caller supplies.
     */
    private String createTime;
    private String uploadCompany;
    //上传电信运营商需要的spId。
    private String telecomSpId;
    /**
     * 上传成功数
     */
    private Integer reportCount;
    /**
     * The four counters start as null, so an expression such as reportCount + noReportCount throws
     * NullPointerException until both are set. Treat null as zero explicitly before summing.
     */
    private Integer noReportCount;
    /**
     *  未返回-1 返回值为-1
     */
    private Integer failReportCount;
    /**
     *  已经上传但未获取到结果
     */
    private Integer noDataCount;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public Integer getOtype() {
        return otype;
    }

    public void setOtype(Integer otype) {
        this.otype = otype;
    }

    public String getSmsPort() {
        return smsPort;
    }

    public void setSmsPort(String smsPort) {
        this.smsPort = smsPort;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public Integer getAgencyCertType() {
        return agencyCertType;
    }

    public void setAgencyCertType(Integer agencyCertType) {
        this.agencyCertType = agencyCertType;
    }

    public String getAgencyCertId() {
        return agencyCertId;
    }

    public void setAgencyCertId(String agencyCertId) {
        this.agencyCertId = agencyCertId;
    }

    public String getLocationServerRoom() {
        return locationServerRoom;
    }

    public void setLocationServerRoom(String locationServerRoom) {
        this.locationServerRoom = locationServerRoom;
    }

    public String getLocationServerRoom2() {
        return locationServerRoom2;
    }

    public void setLocationServerRoom2(String locationServerRoom2) {
        this.locationServerRoom2 = locationServerRoom2;
    }

    public Integer getAuthDuration() {
        return authDuration;
    }

    public void setAuthDuration(Integer authDuration) {
        this.authDuration = authDuration;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUploadCompany() {
        return uploadCompany;
    }

    public void setUploadCompany(String uploadCompany) {
        this.uploadCompany = uploadCompany;
    }

    public String getTelecomSpId() {
        return telecomSpId;
    }

    public void setTelecomSpId(String telecomSpId) {
        this.telecomSpId = telecomSpId;
    }

    public Integer getReportCount() {
        return reportCount;
    }

    public void setReportCount(Integer reportCount) {
        this.reportCount = reportCount;
    }

    public Integer getNoReportCount() {
        return noReportCount;
    }

    public void setNoReportCount(Integer noReportCount) {
        this.noReportCount = noReportCount;
    }

    public Integer getFailReportCount() {
        return failReportCount;
    }

    public void setFailReportCount(Integer failReportCount) {
        this.failReportCount = failReportCount;
    }

    public Integer getNoDataCount() {
        return noDataCount;
    }

    public void setNoDataCount(Integer noDataCount) {
        this.noDataCount = noDataCount;
    }
}
