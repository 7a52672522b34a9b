/*
 * Runs as a thread that, once a minute, reloads the daily-limit monitor configs and checks each
 * spId's daily sending against them. Each refresh maps spId to a handler. It keeps an existing
 * handler when its stored config equals the freshly loaded one, and creates a new handler
 * otherwise. The previous map is then replaced, so spIds no longer configured lose their handler.
 * Finally every handler's alarmExec runs in turn.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SpDayLimitMonitorAlarmDao;
import cn.com.talrolor.channel.parser.handler.SpDayLimitMonitorAlarmHandler;
import cn.com.talrolor.entry.DayLimitMonitorEntry;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: sp每日限量的实时下发的检测
 */
public class SpDayLimitMonitorAlarmParser extends Thread {
    private static Logger logger = LoggerFactory.getLogger(SpDayLimitMonitorAlarmParser.class);

    /**
     * key:spId value:监控对象
     */
    private Map<String,SpDayLimitMonitorAlarmHandler> spAlarmList = new HashMap<>();

    private SpDayLimitMonitorAlarmDao spDayLimitMonitorAlarmDao = new SpDayLimitMonitorAlarmDao();

    @Override
    public void run(){
        while (true){
            refreshThreadPool();
            try {
                Thread.sleep(1 * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 扫库，新建，检测标志
     */
    public void refreshThreadPool(){
        // Holds the spId currently executing so a failure can be logged against it; empty if the
        // failure happens before execution starts.
        String sp = "";
        try {
            List<DayLimitMonitorEntry> configData = spDayLimitMonitorAlarmDao.getDayLimitMonitorConfig();
            Map<String,SpDayLimitMonitorAlarmHandler> spAlarmList_new = new HashMap<>();
            for (DayLimitMonitorEntry config : configData) {
                SpDayLimitMonitorAlarmHandler handler = spAlarmList.get(config.getSpId() + "");
                logger.info("SpDayLimitMonitorAlarmParser:" + JSON.toJSONString(config));
                if (handler == null) {
                    handler = new SpDayLimitMonitorAlarmHandler(config);
                }else {
                    DayLimitMonitorEntry old_monitor = handler.getConfig();
                    // Equal configs keep the same handler object and its accumulated state; a
                    // changed config starts over with a new handler.
                    if(old_monitor.equals(config) ){
                        handler.setConfig(config);
                    }else{
                        handler = new SpDayLimitMonitorAlarmHandler(config);
                    }
                }
                // A duplicate spId in the config list leaves only the last handler built for it.
                spAlarmList_new.put(config.getSpId() + "",handler);
            }
            spAlarmList = spAlarmList_new;

            Iterator<String> it = spAlarmList_new.keySet().iterator();
            while (it.hasNext()) {
                String spId = it.next();
                sp = spId;
                SpDayLimitMonitorAlarmHandler handler = spAlarmList_new.get(spId);
                // The first exception from alarmExec jumps to the catch and skips the remaining
                // handlers for this minute.
                handler.alarmExec();
            }
        } catch (Exception e) {
            logger.error(sp + "_" + e.getMessage(), e);
        }
    }
}
