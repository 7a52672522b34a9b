/*
 * Runs a singleton background thread that holds per-spId send-count strategy configs. Once a
 * minute, process looks at a ".done" marker file. If the marker is newer than the last load, or
 * missing, refreshCache rereads the strategy file, one JSON object per line, into a concurrent
 * map. Other code reads that map through getConfigs. It asks getSendCountStrategyIsEnable whether
 * a config applies in the current hour.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.bo.SendCountStrategyConfig;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 发送量控制策略缓存
 */
public class SendCountStrategyConfigHandler extends HookThread {

    /**
     * volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile SendCountStrategyConfigHandler instance = null;
    private final String aimTemplateBasePath = SystemMessage.getString("sync_file_path") + File.separator + "send_count_alarm" + File.separator;
    private final String sendAccountStrategyFile = aimTemplateBasePath + "send_count_alarm";
    private final String sendAccountStrategyDone = aimTemplateBasePath + "send_count_alarm.done";
    /**
     * Starting at 0 means the first existing marker file always counts as newer and triggers a
     * load.
     */
    private long sendAccountStrategyLastModify = 0;
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    /**
     * Entries are only added or overwritten by spId; no code shown removes them, so a spId dropped
     * from the file keeps its last config.
     */
    private final Map<String, SendCountStrategyConfig> SEND_COUNT_STRATEGY_MAP = new ConcurrentHashMap<>(16);
    private final Logger logger = LoggerFactory.getLogger(SendCountStrategyConfigHandler.class);

    /**
     * The first call both builds the instance and starts its thread; later calls return it without
     * starting anything.
     */
    public static SendCountStrategyConfigHandler getInstance() {
        if (instance == null) {
            synchronized (SendCountStrategyConfigHandler.class) {
                if (instance == null) {
                    instance = new SendCountStrategyConfigHandler();
                    instance.start();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        logger.info("SendCountStrategyConfigHandler start run...");
        // stop comes from HookThread; the loop checks it once per cycle, so stopping can take up
        // to the 60-second sleep.
        while (!stop) {
            process();
            try {
                TimeUnit.SECONDS.sleep(60);
            } catch (Exception ex) {
                logger.error("SendCountStrategyConfigHandler run error:" + ex.getMessage(), ex);
            }
        }
        logger.info("SendCountStrategyConfigHandler stop run...");
    }

    public void process() {
        try {
            File done_file = new File(sendAccountStrategyDone);
            if (done_file.exists()) {
                long doneLastModify = done_file.lastModified();
                // For example, a marker modified at time 1000 after a load at 900 triggers a
                // reload, and 1000 is then remembered. Touching the marker again is what makes a
                // changed strategy file get picked up.
                if (doneLastModify > sendAccountStrategyLastModify) {
                    refreshCache();
                    sendAccountStrategyLastModify = doneLastModify;
                }
            } else {
                // With no marker file the strategy file is reread on every 60-second cycle.
                refreshCache();
            }
        } catch (Exception ex) {
            logger.error("SendCountStrategyConfigHandler process exception:" + ex.getMessage(), ex);
        }
    }

    private void refreshCache() {
        try (BufferedReader reader = new BufferedReader(new FileReader(sendAccountStrategyFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line is parsed on its own, so one bad line is logged and skipped while the
                // rest still load.
                try {
                    SendCountStrategyConfig config = JSONObject.parseObject(line, SendCountStrategyConfig.class);
                    SEND_COUNT_STRATEGY_MAP.put(config.getSpId(), config);
                } catch (Exception e) {
                    logger.error("SendCountStrategyConfigHandler parser text to json error:" + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            logger.error("SendCountStrategyConfigHandler refreshCache error:" + e.getMessage(), e);
        }
    }

    /**
     * A start below the end is a same-day window: 9 and 18 cover hours 9 to 17. Otherwise the
     * window wraps midnight: 22 and 6 cover hours 22 to 23 and 0 to 5, so hour 23 is in and hour
     * 10 is out. Equal hours make every hour match.
     */
    private boolean isCurrentHourWithinRange(int currentHour, Integer startHour, Integer endHour) {
        if (startHour < endHour) {
            return currentHour >= startHour && currentHour < endHour;
        } else {
            return currentHour >= startHour || currentHour < endHour;
        }
    }

    public boolean getSendCountStrategyIsEnable(SendCountStrategyConfig config, String spId) {
        try {
            if (config == null)
                return false;

            // 如果分母为空或0，则不执行熔断
            Integer countBase = config.getCountBase();
            if (countBase == null || countBase == 0) {
                return false;
            }

            // 如果没有配置开始和结束时间，则始终启用
            Integer startHour = config.getStartHour();
            Integer endHour = config.getEndHour();
            // If only one of the two hours is set, unboxing in isCurrentHourWithinRange throws and
            // the catch below returns false.
            if (startHour == null && endHour == null) {
                return true;
            }

            // 获取当前小时
            int currentHour = LocalDateTime.now().getHour();
            return isCurrentHourWithinRange(currentHour, startHour, endHour);
        } catch (Exception e) {
            logger.error("getSendCountStrategyIsEnable error,spId" + spId, e);
            return false;
        }
    }

    public Map<String, SendCountStrategyConfig> getConfigs(){
        return SEND_COUNT_STRATEGY_MAP;
    }
}
