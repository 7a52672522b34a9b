/*
 * Runs as a thread that, once a minute, reloads the API SMS monitor configs from the DAO and runs
 * one alarm check per spId. Each refresh builds a new map keyed by spId. It reuses the previous
 * round's handler when that handler's config equals the new one, and otherwise builds a fresh
 * handler. It then swaps the new map in and calls alarmExec on every handler. An spId that is
 * missing from the latest config drops out, because only the newly built map is kept.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SpApiSmsMonitorAlarmDao;
import cn.com.talrolor.channel.parser.handler.SpApiSmsMonitorAlarmV2Handler;
import cn.com.talrolor.entry.ApiSmsMonitorEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description : SP，API 分流下通监控配置 定时检测对象
 */
public class SpApiSmsMonitorAlarmParser extends Thread {

    private static Logger logger = LoggerFactory.getLogger(SpApiSmsMonitorAlarmParser.class);

    /**
     * key:spId value:监控对象
     */
    private Map<String,SpApiSmsMonitorAlarmV2Handler> spAlarmList = new HashMap<>();

    private SpApiSmsMonitorAlarmDao spApiSmsMonitorAlarmDao = new SpApiSmsMonitorAlarmDao();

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
        // Records the spId being executed so the error log can name it; it stays empty when the
        // failure happens while loading configs or building the map.
        String sp = "";
        try {
            List<ApiSmsMonitorEntry> configData = spApiSmsMonitorAlarmDao.getApiMonitorConfig();
            Map<String,SpApiSmsMonitorAlarmV2Handler> spAlarmList_new = new HashMap<>();
            for (ApiSmsMonitorEntry config : configData) {
                logger.info("SpApiSmsMonitorAlarmParser:" + config);
                SpApiSmsMonitorAlarmV2Handler handler = spAlarmList.get(config.getSpId() + "");
                if (handler == null) {
                    handler = new SpApiSmsMonitorAlarmV2Handler(config);
                }else {
                    ApiSmsMonitorEntry old_monitor = handler.getConfig();
                    // The handler is kept only when its old config equals the new one; any
                    // difference creates a new handler, discarding whatever state the old one
                    // held.
                    if(old_monitor.equals(config)){
                        handler.setConfig(config);
                    }else{
                        handler = new SpApiSmsMonitorAlarmV2Handler(config);
                    }
                }
                // If two configs share an spId, the later one overwrites the earlier one in the
                // new map.
                spAlarmList_new.put(config.getSpId() + "",handler);
            }
            spAlarmList = spAlarmList_new;

            Iterator<String> it = spAlarmList_new.keySet().iterator();
            while (it.hasNext()) {
                String spId = it.next();
                sp = spId;
                SpApiSmsMonitorAlarmV2Handler handler = spAlarmList_new.get(spId);
                // An exception from one handler ends this loop, so handlers later in iteration
                // order are not checked until the next minute.
                handler.alarmExec();
            }
        } catch (Exception e) {
            logger.error(sp + "_" + e.getMessage(), e);
        }
    }
}
