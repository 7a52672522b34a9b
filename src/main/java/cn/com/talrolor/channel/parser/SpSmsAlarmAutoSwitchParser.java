/*
 * Runs as a thread that, once a minute, rebuilds a static map of auto-switch handlers keyed
 * "spId-oldChannelId" from the DAO's config list. A first pass collects the spIds that have a
 * config whose old channel is "all". A second pass skips channel-specific configs of those spIds,
 * so the "all" entry alone covers them. A handler is reused only when its old submit, arrive and
 * receipt rate times are all nonzero and equal to the new ones; otherwise a new handler is
 * created. This parser runs no alarm checks itself and only exposes the map through
 * getSwitchHandlerMap.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SpSmsAlarmAutoSwitchDAO;
import cn.com.talrolor.channel.parser.handler.SpSmsAlarmAutoSwitchHandler;
import cn.com.talrolor.entry.AutoSwitchConfigEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 通道自动切换监控线程
 */
public class SpSmsAlarmAutoSwitchParser extends Thread{

    private final Logger logger = LoggerFactory.getLogger(SpSmsAlarmAutoSwitchParser.class);

    /**
     * Static and replaced, not mutated, on each refresh, so a caller that fetched it earlier keeps
     * seeing the older snapshot.
     */
    private static Map<String,SpSmsAlarmAutoSwitchHandler> switchHandlerMap = new HashMap<>();
    private SpSmsAlarmAutoSwitchDAO switchDAO = new SpSmsAlarmAutoSwitchDAO();

    public static Map<String, SpSmsAlarmAutoSwitchHandler> getSwitchHandlerMap(){
        return switchHandlerMap;
    }


    @Override
    public void run() {
        while(true) {
            refreshTheadPool();
            try {
                Thread.sleep(1 * 60 * 1000); // 每1分钟
            } catch (InterruptedException e) {
                logger.error("SpSmsAlarmAutoSwitchParser: sleep error", e);
            }
        }
    }

    public void refreshTheadPool(){
        List<AutoSwitchConfigEntity> autoSwitchConfigEntities = switchDAO.queryAutoSwitchConfigList();
        logger.info("SpSmsAlarmAutoSwitchParser: config count ==> {}", autoSwitchConfigEntities.size());
        Map<String,SpSmsAlarmAutoSwitchHandler> switchHandlerMapRe = new HashMap<>();
        Set<String> spIdAllKeys = new HashSet<>();
        for (AutoSwitchConfigEntity autoSwitchConfigEntity : autoSwitchConfigEntities) {
            // Example: configs (sp 7, "all") and (sp 7, channel 3) put "7-all" in the set, so the
            // second pass skips the channel 3 config.
            if ("all".equals(autoSwitchConfigEntity.getOldChannelId())) {
                spIdAllKeys.add(autoSwitchConfigEntity.getSpId() + "-all");
            }
        }
        for (AutoSwitchConfigEntity autoSwitchConfigEntity : autoSwitchConfigEntities) {
            logger.debug("autoSwitchConfigEntities本次循环对象:{}",autoSwitchConfigEntities);
            String mapKey = autoSwitchConfigEntity.getSpId()+"-"+autoSwitchConfigEntity.getOldChannelId();
            String spIdAllKey = autoSwitchConfigEntity.getSpId()+"-all";
            // 本次扫描中该企业存在通用(all)配置时,跳过其指定通道配置
            if(!"all".equals(autoSwitchConfigEntity.getOldChannelId()) && spIdAllKeys.contains(spIdAllKey)){
                continue;
            }
            // Looks up the handler from the previous map by the same "spId-oldChannelId" key that
            // is used when storing.
            SpSmsAlarmAutoSwitchHandler spSmsAlarmAutoSwitchHandler = switchHandlerMap.get(mapKey);
            if (spSmsAlarmAutoSwitchHandler == null) {
                spSmsAlarmAutoSwitchHandler = new SpSmsAlarmAutoSwitchHandler(autoSwitchConfigEntity);
            } else {
                AutoSwitchConfigEntity old_config = spSmsAlarmAutoSwitchHandler.getAutoSwitchConfigEntity();
                // A zero in any of the old three time values forces a new handler even when the
                // values match; for example, old and new submit time both 0 means rebuild.
                if(old_config.getSubmitSuccessRateTime() != 0 && old_config.getSubmitSuccessRateTime().equals(autoSwitchConfigEntity.getSubmitSuccessRateTime())
                        && old_config.getArriveSuccessRateTime() != 0 && old_config.getArriveSuccessRateTime().equals(autoSwitchConfigEntity.getArriveSuccessRateTime())
                        && old_config.getReceiptRateTime() != 0 && old_config.getReceiptRateTime().equals(autoSwitchConfigEntity.getReceiptRateTime()) ){
                    spSmsAlarmAutoSwitchHandler.setAutoSwitchConfigEntity(autoSwitchConfigEntity);
                }else{
                    spSmsAlarmAutoSwitchHandler = new SpSmsAlarmAutoSwitchHandler(autoSwitchConfigEntity);
                }
            }
            // Duplicate spId and channel pairs overwrite each other, leaving the last config's
            // handler.
            switchHandlerMapRe.put(autoSwitchConfigEntity.getSpId()+"-"+autoSwitchConfigEntity.getOldChannelId(),spSmsAlarmAutoSwitchHandler);
            logger.debug("add handler key:"+autoSwitchConfigEntity.getSpId()+"-"+autoSwitchConfigEntity.getOldChannelId());
        }
        // Publishes the new map in one assignment; entries missing from this scan vanish from it.
        switchHandlerMap = switchHandlerMapRe;
    }

}
