/*
 * Pairs an account and a signature with its extension code and a flag marking that code as fixed.
 * It is built either empty for use with setters or filled through one of two constructors.
 */
package cn.com.talrolor.bo;

/**
 * 签名扩展码发送对象
 */
public class SpSignExtendEntity {
    /** sp账号*/
    private String spId;
    private String gId;
    /** 签名内容*/
    private String sign;
    /** 扩展码*/
    private String signExtend;
    /** 是否固定扩展 0：非 1：固定*/
    private Integer fixedExtend;

    public SpSignExtendEntity() {   }

    /**
     * Leaves gId null; use the five-argument form when gId is known.
     */
    public SpSignExtendEntity(String spId, String sign, String signExtend, Integer fixedExtend) {
        this.spId = spId;
        this.sign = sign;
        this.signExtend = signExtend;
        this.fixedExtend = fixedExtend;
    }

    /**
     * Same as the four-argument constructor but also fills gId; the order is spId, gId, sign,
     * signExtend, fixedExtend, and since the first four are all Strings, swapping two of them
     * still compiles.
     */
    public SpSignExtendEntity(String spId, String gId, String sign, String signExtend, Integer fixedExtend) {
        this.spId = spId;
        this.gId = gId;
        this.sign = sign;
        this.signExtend = signExtend;
        this.fixedExtend = fixedExtend;
    }

    public String getSpId() {
        return spId;
    }
    public void setSpId(String spId) {
        this.spId = spId;
    }
    public String getSign() {
        return sign;
    }
    public void setSign(String sign) {
        this.sign = sign;
    }
    public String getSignExtend() {
        return signExtend;
    }
    public void setSignExtend(String signExtend) {
        this.signExtend = signExtend;
    }
    /**
     * fixedExtend is boxed, so null means neither 0 nor 1 was given.
     */
    public Integer getFixedExtend() {
        return fixedExtend;
    }
    public void setFixedExtend(Integer fixedExtend) {
        this.fixedExtend = fixedExtend;
    }
    @Override
    public String toString() {
        return "SpSignExtendEntity{" +
                "spId='" + spId + '\'' +
                ", sign='" + sign + '\'' +
                ", signExtend='" + signExtend + '\'' +
                ", fixedExtend=" + fixedExtend +
                '}';
    }
}
