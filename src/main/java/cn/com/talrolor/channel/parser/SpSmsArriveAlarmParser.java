/*
 * Runs as a thread that, once a minute, reloads the per-sp arrival monitor configs, keeps one
 * handler per spId and runs every handler's alarm check. An existing handler is reused only when
 * its old submit, arrive and receipt-rate intervals are all nonzero and each equals the new
 * config's value; otherwise a new handler replaces it. The freshly built map then replaces the old
 * one, so unconfigured spIds are dropped, and alarmExec is called on each handler.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SpSmsArriveAlarmDao;
import cn.com.talrolor.channel.parser.handler.SpSmsArriveAlarmV2Handler;
import cn.com.talrolor.entry.SpSmsMonitorEntry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * @Description 专线各SP通道的监控
 */
public class SpSmsArriveAlarmParser extends Thread{


    private static Logger logger = LoggerFactory.getLogger(SpSmsArriveAlarmParser.class);

    /**
     * Previous round's handlers by spId, used only to look up reusable handlers.
     */
    private Map<String,SpSmsArriveAlarmV2Handler> spAlarmList = new HashMap<>();

    private SpSmsArriveAlarmDao spSmsArriveAlarmDao = new SpSmsArriveAlarmDao();

    @Override
    public void run() {
        while(true){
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
        // No try block surrounds this method, so an exception from loading or from alarmExec
        // propagates to run(), whose loop catches only InterruptedException.
        List<SpSmsMonitorEntry> configData = spSmsArriveAlarmDao.getMonitorConfig();
        logger.info("SpSmsArriveAlarmParser:" + configData.size());
            Map<String,SpSmsArriveAlarmV2Handler> spAlarmList_new = new HashMap<>();
            for(SpSmsMonitorEntry config:configData){

                SpSmsArriveAlarmV2Handler handler = spAlarmList.get(config.getSpId()+"");
                if(handler == null){
                    handler = new SpSmsArriveAlarmV2Handler(config);
                }else{
                    SpSmsMonitorEntry old_monitor = handler.getConfig();
                    // Example: old intervals 5, 10, 30 against new 5, 10, 30 keep the handler; any
                    // zero in the old values, or any change, builds a new one.
                    if(old_monitor.getSubmitInterval() != 0 && old_monitor.getSubmitInterval() == config.getSubmitInterval()
                            && old_monitor.getArriveInterval() !=0 && old_monitor.getArriveInterval() == config.getArriveInterval()
                            && old_monitor.getReceiptRateInterval() !=0 && old_monitor.getReceiptRateInterval() == config.getReceiptRateInterval() ){
                        handler.setConfig(config);
                    }else{
                        handler = new SpSmsArriveAlarmV2Handler(config);
                    }
                }
                // If configs repeat an spId, the last one wins.
                spAlarmList_new.put(config.getSpId()+"",handler);
            }
            spAlarmList = spAlarmList_new;

            Iterator<String> it = spAlarmList_new.keySet().iterator();
            while(it.hasNext()){
                String spId = it.next();
                SpSmsArriveAlarmV2Handler handler = spAlarmList_new.get(spId);
                // Handlers run one after another on this thread, in HashMap key order.
                handler.alarmExec();
            }
    }

}
