/*
 * Keeps a lookup of error-code and channel pairs read from the ar_channel_errcode database setting
 * and rebuilds it once a minute on its own thread. The setting is a JSON object that maps each
 * error code to an array of channel ids. process flattens it into keys of the form
 * errCode=channelId, each mapped back to its error code, so one pair can be tested with a single
 * lookup. A fresh map is built and then swapped in, and a blank or unparsable setting leaves the
 * previous map untouched.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.channel.dao.SystemConfigDAO;
import cn.com.talrolor.channel.main.HookThread;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoRemoveSignConfigRefreshUtil extends HookThread {

    private final Logger logger = LoggerFactory.getLogger(AutoRemoveSignConfigRefreshUtil.class);

    /**
     * Created eagerly at class load; getInstance doesn't start the thread, so run executes only if
     * other code starts this instance.
     */
    private static final AutoRemoveSignConfigRefreshUtil instance = new AutoRemoveSignConfigRefreshUtil();

    private volatile Map<String, String> configMap = new ConcurrentHashMap<>();

    private AutoRemoveSignConfigRefreshUtil() {

    }

    public static AutoRemoveSignConfigRefreshUtil getInstance() {
        return instance;
    }

    public Map<String, String> getConfigMap() {
        return configMap;
    }

    @Override
    public void run() {
        logger.info("AutoRemoveSignConfigRefreshUtil thread start");
        // Loads immediately, then sleeps a minute between loads. Exceptions from either step are
        // logged, so the loop continues until stop is set.
        while (!stop) {
            // 刷新数据库配置
            try {
                process();
            } catch (Exception e) {
                logger.error("AutoRemoveSignConfigRefreshUtil refresh exception:" + e.getMessage(), e);
            }
            try {
                Thread.sleep(TimeUnit.MINUTES.toMillis(1));
            } catch (Exception e) {
                logger.error("AutoRemoveSignConfigRefreshUtil thread exception:" + e.getMessage(), e);
            }
        }
        logger.error("AutoRemoveSignConfigRefreshUtil thread end");
    }

    private void process() {
        SystemConfigDAO systemConfigDAO = new SystemConfigDAO();
        String channelErrCodeConfig = systemConfigDAO.getSystemConfig("ar_channel_errcode");
        if (StringUtils.isBlank(channelErrCodeConfig)) {
            logger.error("get system config db failed or is null, configKey: ar_channel_errcode");
            return;
        }
        JSONObject configObj = null;
        try {
            configObj = JSONObject.parseObject(channelErrCodeConfig);
        } catch (Exception e) {
            logger.error("parse channelErrCodeConfig json exception, channelErrCodeConfig: " + channelErrCodeConfig, e);
            return;
        }
        if (configObj == null) {
            logger.error("parse channelErrCodeConfig json failed, channelErrCodeConfig: " + channelErrCodeConfig);
            return;
        }
        // Filled completely before the assignment at the end, so readers of configMap never see a
        // half-built map.
        Map<String, String> tempMap = new ConcurrentHashMap<>();
        Set<String> keySet = configObj.keySet();
        // 遍历keySet
        for (String errCode : keySet) {
            // 遍历key对应的数组
            JSONArray valueArray = configObj.getJSONArray(errCode);
            if(valueArray == null || valueArray.isEmpty()){
                continue;
            }
            for (int i = 0; i < valueArray.size(); i++) {
                String channelId = valueArray.getString(i);
                if (StringUtils.isBlank(channelId)) {
                    continue;
                }
                // Example: {"E1":["c1"," ","c2"]} yields keys E1=c1 and E1=c2, both mapped to E1.
                // The blank id and any empty array add nothing, and a repeated pair overwrites
                // itself with the same value.
                String itemKey = errCode + "=" + channelId;
                tempMap.put(itemKey, errCode);
            }
        }
        logger.info("refresh configMap success, old size:"+configMap.size()+", new size:" + tempMap.size());
        configMap = tempMap;
    }

}
