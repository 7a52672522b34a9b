/*
 * Represents one signature or extension-code record to be uploaded: channel, port and sub-port,
 * location, company and legal-person details, agency details, usage fields, the signature text and
 * a status. It is a plain bean with paired accessors and no logic. Certificate types, ids and
 * categories are all Strings, while id, otype and status are Integers that read null until set. It
 * has no toString, equals or hashCode, so two instances with identical fields are not equal, and a
 * HashSet will not deduplicate them by content.
 */
package cn.com.talrolor.entry;

public class SignExtendUploadDataEntity {

    /**
     * id is an Integer, matching SignExtendUploadConfigEntity, so ids copy between the two without
     * conversion.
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
    /**
     * 子通道ID
     */
    private String subSmsPort;
    /**
     * 归属地
     */
    private String provinceName;
    /**
     * cityName has no counterpart comment, but together with provinceName it maps to the city and
     * province fields of the config entity under different names.
     */
    private String cityName;

    /**
     * 公司名称
     */
    private String companyName;
    /**
     * 公司号码
     */
    private String companyNum;
    /**
     * 注册商标
     */
    private String registName;
    /**
     * 法人证件类型
     */
    private String legalCertType;
    /**
     * 法人证书id
     */
    private String legalCertId;
    /**
     * 委托人名称
     */
    private String agencyName;
    /**
     * 委托人证件类型
     */
    private String agencyCertType;
    /**
     * 委托人证件id
     */
    private String agencyCertId;
    /**
     * 子通道用途
     */
    private String subSmsPortUsage;
    /**
     * 端口类型
     */
    private String portType;
    /**
     * 用途类别
     */
    private String usageCategory;

    /**
     * 签名来源（企业，商标，APP，类简称）
     */
    private String signatureSource;

    /**
     * smsSignature is a free String, and this class applies no length or format check to it.
     */
    private String smsSignature;

    /**
     * 服务器机房
     */
    private String locationServerRoom;

    /**
     * 状态
     */
    private Integer status;

    public String getSmsSignature() {
        return smsSignature;
    }

    public void setSmsSignature(String smsSignature) {
        this.smsSignature = smsSignature;
    }

    /**
     * status is a boxed Integer, so a switch on getStatus() or a comparison with an int unboxes it
     * and throws NullPointerException while it is unset.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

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

    /**
     * otype is an Integer in both upload entities, so it copies across directly, unlike
     * agencyCertType.
     */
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

    public String getSubSmsPort() {
        return subSmsPort;
    }

    public void setSubSmsPort(String subSmsPort) {
        this.subSmsPort = subSmsPort;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public String getRegistName() {
        return registName;
    }

    public void setRegistName(String registName) {
        this.registName = registName;
    }

    public String getLegalCertType() {
        return legalCertType;
    }

    public void setLegalCertType(String legalCertType) {
        this.legalCertType = legalCertType;
    }

    public String getLegalCertId() {
        return legalCertId;
    }

    public void setLegalCertId(String legalCertId) {
        this.legalCertId = legalCertId;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    /**
     * agencyCertType is returned as a String here, while the same-named field in
     * SignExtendUploadConfigEntity is an Integer, so values such as "1" need parsing when moved
     * there.
     */
    public String getAgencyCertType() {
        return agencyCertType;
    }

    public void setAgencyCertType(String agencyCertType) {
        this.agencyCertType = agencyCertType;
    }

    public String getAgencyCertId() {
        return agencyCertId;
    }

    public void setAgencyCertId(String agencyCertId) {
        this.agencyCertId = agencyCertId;
    }

    public String getSubSmsPortUsage() {
        return subSmsPortUsage;
    }

    public void setSubSmsPortUsage(String subSmsPortUsage) {
        this.subSmsPortUsage = subSmsPortUsage;
    }

    public String getPortType() {
        return portType;
    }

    public void setPortType(String portType) {
        this.portType = portType;
    }

    public String getUsageCategory() {
        return usageCategory;
    }

    public void setUsageCategory(String usageCategory) {
        this.usageCategory = usageCategory;
    }

    public String getSignatureSource() {
        return signatureSource;
    }

    public void setSignatureSource(String signatureSource) {
        this.signatureSource = signatureSource;
    }

    /**
     * This class keeps a single locationServerRoom. Of the config entity's two rooms, only one can
     * be carried into a data record.
     */
    public String getLocationServerRoom() {
        return locationServerRoom;
    }

    public void setLocationServerRoom(String locationServerRoom) {
        this.locationServerRoom = locationServerRoom;
    }
}
