/*
 * Runs as a thread that, each minute, loads the per-sp delay alarm configs, keeps one handler per
 * sp_id and runs each handler's alarm check. An existing handler is kept when
 * ClassACompareClassB.compare reports the new and old configs as matching, and is replaced by a
 * new one otherwise. The rebuilt map replaces the old one before any handler runs, so sp_ids
 * absent from the latest load are dropped.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsDelaySummaryDAO;
import cn.com.talrolor.channel.parser.handler.SplDelayAlarmHandler;
import cn.com.talrolor.entry.AlarmDelayRatio;
import cn.com.talrolor.util.ClassACompareClassB;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @Description : sp延迟监控，按sp级别配置
 */
public class SpDelayAlarmParser extends Thread{

    private static Logger logger = LoggerFactory.getLogger(SpDelayAlarmParser.class);

    /**
     * Handlers from the previous refresh keyed by sp_id; replaced as a whole on every refresh.
     */
    private Map<String,SplDelayAlarmHandler> spAlarmList = new HashMap<>();
    private SmsDelaySummaryDAO dao = new SmsDelaySummaryDAO();

    @Override
    public void run() {
        while(true){
            refreshThreadPool();
            try {
                Thread.sleep(1 * 60 * 1000);// 每1分钟
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshThreadPool(){
        List<AlarmDelayRatio> configData = dao.getListDelayConfig();
        // Logs only the number of configs loaded.
        logger.info("SpDelayAlarmParser:" + configData.size());
        try {
            Map<String,SplDelayAlarmHandler> spAlarmList_new = new HashMap<>();
            for(AlarmDelayRatio config:configData){
                SplDelayAlarmHandler handler = spAlarmList.get(config.getSp_id()+"");
                if(handler == null){
                    handler = new SplDelayAlarmHandler(config);
                }else{
                    AlarmDelayRatio old_monitor = handler.getConfig();
                    // A true result keeps the handler and only updates its config; false builds a
                    // new handler, losing the old one's state.
                    if(ClassACompareClassB.compare(config,old_monitor)){
                        handler.setConfig(config);
                    }else{
                        handler = new SplDelayAlarmHandler(config);
                    }
                }
                // Configs with the same sp_id overwrite each other, so the last one wins.
                spAlarmList_new.put(config.getSp_id()+"",handler);
            }
            spAlarmList = spAlarmList_new;

            Iterator<String> it = spAlarmList_new.keySet().iterator();
            while(it.hasNext()){
                String spId = it.next();
                SplDelayAlarmHandler handler = spAlarmList_new.get(spId);
                // An exception here stops the remaining handlers for this round; only its message
                // is logged.
                handler.alarmExec();
            }
        } catch (Exception e) {
            logger.info("启动延迟告警报错" + e.getMessage());
        }
    }
}
