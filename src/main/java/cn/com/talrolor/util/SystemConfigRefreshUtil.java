/*
 * Caches system configuration values, along with regex patterns compiled from three of them, and
 * reloads both from the database once a minute on its own thread. process asks SystemConfigDAO for
 * a fixed key list, compiles the extract_domain, extract_mobile and extract_tel patterns into a
 * second map, and then swaps in the new maps. getConfigMap and getDomainPatternMap return
 * whichever map is current. run loops until the inherited stop flag is set, calling process before
 * each one-minute sleep.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.channel.dao.SystemConfigDAO;
import cn.com.talrolor.channel.main.HookThread;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemConfigRefreshUtil extends HookThread {
    private final Logger logger = LoggerFactory.getLogger(SystemConfigRefreshUtil.class);

    private static final SystemConfigRefreshUtil instance = new SystemConfigRefreshUtil();

    private SystemConfigRefreshUtil() {
    }

    public static SystemConfigRefreshUtil getInstance() {
        return instance;
    }

    /**
     * Both maps are replaced by reference and never edited; volatile lets reader threads see the
     * newest reference.
     */
    private volatile Map<String, String> configMap = new ConcurrentHashMap<>();

    /**
     * Keys are domain, mobile and tel, each present only when its config value was not blank.
     */
    private volatile Map<String, Pattern> domainPatternMap = new ConcurrentHashMap<>();

    public Map<String, String> getConfigMap() {
        return configMap;
    }

    public Map<String, Pattern> getDomainPatternMap() {
        return domainPatternMap;
    }

    @Override
    public void run() {
        logger.info("AutoRemoveSignConfigRefreshUtil thread start");
        // The first load happens immediately; a failed sleep is logged and the loop goes on.
        while (!stop) {
            process();
            try {
                Thread.sleep(TimeUnit.MINUTES.toMillis(1));
            } catch (Exception e) {
                logger.error("AutoRemoveSignConfigRefreshUtil thread exception:" + e.getMessage(), e);
            }
        }
        logger.error("AutoRemoveSignConfigRefreshUtil thread end");
    }

    public void process() {
        List<String> keyArray = Arrays.asList("report_sum_spid", "reply_sign_ex_spid",
                "arrive_time_out_hours", "arrive_time_out_fail", "arrive_time_out_channelid",
                "arrive_time_out_rev_channelid",
                "extract_domain_pattern", "extract_mobile_pattern", "extract_tel_pattern",
                "sign_limit", "xuni_zhuanfa_channelid", "xuni_sendChannelid");
        SystemConfigDAO systemConfigDAO = new SystemConfigDAO();
        Map<String, String> config = systemConfigDAO.getSystemConfig(keyArray);
        // A failed or null read returns early and keeps both previous maps.
        if (config == null) {
            logger.error("get system config db failed or is null, configKey: " + keyArray);
            return;
        }
        try {
            String domainValue = config.get("extract_domain_pattern");
            String mobileValue = config.get("extract_mobile_pattern");
            String telValue = config.get("extract_tel_pattern");
            Map<String, Pattern> tempMap = new ConcurrentHashMap<>();
            if (StringUtils.isNotBlank(domainValue)) {
                tempMap.put("domain", Pattern.compile(domainValue));
            }
            if (StringUtils.isNotBlank(mobileValue)) {
                tempMap.put("mobile", Pattern.compile(mobileValue));
            }
            if (StringUtils.isNotBlank(telValue)) {
                tempMap.put("tel", Pattern.compile(telValue));
            }
            // If all three values are blank, the previous patterns are kept rather than cleared.
            if (tempMap != null && tempMap.size() > 0) {
                logger.info("DisableWithNumberConfigSyncHandler configSync success" + ", size:" + tempMap.size());
                domainPatternMap = tempMap;
            }
        } catch (Exception e) {
            // An invalid regex ends up here: the patterns stay as they were, yet configMap below
            // is still replaced with the new values.
            logger.error("DisableWithNumberConfigSyncHandler run error", e);
        }
        configMap = config;
    }
}
