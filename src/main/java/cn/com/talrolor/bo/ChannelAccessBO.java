/*
 * Holds one channel's access settings: a channel id, three string flags for whether all numbers of
 * each carrier are supported, and a prefix string per carrier. A nested builder gathers the same
 * seven values and copies them into a new instance through the setters, so either path yields the
 * same object state.
 */
package cn.com.talrolor.bo;

/**
 * @Description 通道能力检测接入实体
 */
public class ChannelAccessBO {
    private String channelId;//通道号
    /**
     * The support flags are Strings rather than booleans, so their accepted values are fixed by
     * the code that sets and reads them; nothing here parses or checks them.
     */
    private String isSupportMobile;//是否支持所有移动号码
    private String isSupportTelecom;//是否支持所有电信号码
    private String isSupportUnicom;//是否支持所有联通号码

    /**
     * Prefixes are stored as raw strings; how several prefixes are written inside one string is up
     * to the code that reads them.
     */
    private String mobilePrefix;//移动号码前缀
    private String telecomPrefix;//电信号码前缀
    private String unicomPrefix;//联通号码前缀

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getIsSupportMobile() {
        return isSupportMobile;
    }

    public void setIsSupportMobile(String isSupportMobile) {
        this.isSupportMobile = isSupportMobile;
    }

    public String getIsSupportTelecom() {
        return isSupportTelecom;
    }

    public void setIsSupportTelecom(String isSupportTelecom) {
        this.isSupportTelecom = isSupportTelecom;
    }

    public String getIsSupportUnicom() {
        return isSupportUnicom;
    }

    public void setIsSupportUnicom(String isSupportUnicom) {
        this.isSupportUnicom = isSupportUnicom;
    }

    public String getMobilePrefix() {
        return mobilePrefix;
    }

    public void setMobilePrefix(String mobilePrefix) {
        this.mobilePrefix = mobilePrefix;
    }

    public String getTelecomPrefix() {
        return telecomPrefix;
    }

    public void setTelecomPrefix(String telecomPrefix) {
        this.telecomPrefix = telecomPrefix;
    }

    public String getUnicomPrefix() {
        return unicomPrefix;
    }

    public void setUnicomPrefix(String unicomPrefix) {
        this.unicomPrefix = unicomPrefix;
    }


    /**
     * Fluent builder: each with method stores one value and returns the same builder, so calls
     * chain in any order, and a later call for the same field overwrites the earlier one.
     */
    public static final class ChannelAccessBOBuilder {
        private String channelId;
        private String isSupportMobile;
        private String isSupportTelecom;
        private String isSupportUnicom;
        private String mobilePrefix;
        private String telecomPrefix;
        private String unicomPrefix;

        /**
         * The private constructor leaves aChannelAccessBO as the only way to get a builder.
         */
        private ChannelAccessBOBuilder() {
        }

        /**
         * Returns a new, empty builder on every call, so separate builders share no values.
         */
        public static ChannelAccessBOBuilder aChannelAccessBO() {
            return new ChannelAccessBOBuilder();
        }

        public ChannelAccessBOBuilder withChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public ChannelAccessBOBuilder withIsSupportMobile(String isSupportMobile) {
            this.isSupportMobile = isSupportMobile;
            return this;
        }

        public ChannelAccessBOBuilder withIsSupportTelecom(String isSupportTelecom) {
            this.isSupportTelecom = isSupportTelecom;
            return this;
        }

        public ChannelAccessBOBuilder withIsSupportUnicom(String isSupportUnicom) {
            this.isSupportUnicom = isSupportUnicom;
            return this;
        }

        public ChannelAccessBOBuilder withMobilePrefix(String mobilePrefix) {
            this.mobilePrefix = mobilePrefix;
            return this;
        }

        public ChannelAccessBOBuilder withTelecomPrefix(String telecomPrefix) {
            this.telecomPrefix = telecomPrefix;
            return this;
        }

        public ChannelAccessBOBuilder withUnicomPrefix(String unicomPrefix) {
            this.unicomPrefix = unicomPrefix;
            return this;
        }

        /**
         * Makes a new object on every call, so one builder can build several copies, and fields
         * never set stay null; for example, aChannelAccessBO().withChannelId(x).build() yields
         * channelId x with the other six fields null.
         */
        public ChannelAccessBO build() {
            ChannelAccessBO channelAccessBO = new ChannelAccessBO();
            channelAccessBO.setChannelId(channelId);
            channelAccessBO.setIsSupportMobile(isSupportMobile);
            channelAccessBO.setIsSupportTelecom(isSupportTelecom);
            channelAccessBO.setIsSupportUnicom(isSupportUnicom);
            channelAccessBO.setMobilePrefix(mobilePrefix);
            channelAccessBO.setTelecomPrefix(telecomPrefix);
            channelAccessBO.setUnicomPrefix(unicomPrefix);
            return channelAccessBO;
        }
    }
}
