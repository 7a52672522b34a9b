/*
 * Keeps exactly one running SendCountStrategyHandler thread per spId, in step with the configs
 * held by SendCountStrategyConfigHandler. Every 60 seconds refreshThreadPool starts a handler for
 * each new spId. It closes and replaces a handler whose config no longer equals the current one.
 * It closes handlers whose spId has disappeared from the configs.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.bo.SendCountStrategyConfig;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.SendCountStrategyHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendCountStrategyConfigMonitorParser extends HookThread{

    private final Logger logger = LoggerFactory.getLogger(SendCountStrategyConfigMonitorParser.class);
    /**
     * Handlers by spId; only this thread's refreshThreadPool changes it.
     */
    private final Map<String, SendCountStrategyHandler> sendCountStrategy = new ConcurrentHashMap<>();
    @Override
    public void run() {
        logger.info("SendCountStrategyConfigMonitorParser start run...");
        while (!stop) {
            logger.info("start SendCountStrategyConfigMonitorParser refresh process");
            refreshThreadPool();
            try {
                TimeUnit.SECONDS.sleep(60);
            } catch (Exception ex) {
                logger.error("SendCountStrategyConfigMonitorParser run error:" + ex.getMessage(), ex);
            }
        }
        logger.info("SendCountStrategyConfigMonitorParser stop run...");
    }

    public void refreshThreadPool() {
        try {
            // The first call also creates and starts the config-loading thread, so the map may
            // still be empty on the first pass.
            Map<String, SendCountStrategyConfig> configs = SendCountStrategyConfigHandler.getInstance().getConfigs();
            for (Map.Entry<String, SendCountStrategyConfig> strategy : configs.entrySet()) {
                String spId = strategy.getKey();
                SendCountStrategyConfig config = strategy.getValue();
                SendCountStrategyHandler handler = sendCountStrategy.get(spId);
                if (handler == null) {
                    handler = new SendCountStrategyHandler(spId, config);
                    handler.start();
                    logger.info("SendCountStrategyHandler new sp config thread start,sp:" + spId);
                } else {
                    SendCountStrategyConfig oldConfig = handler.getConfig();
                    // A change is detected through SendCountStrategyConfig.equals, so a handler is
                    // restarted only when that method sees a difference.
                    if (!oldConfig.equals(config)) {
                        // The old handler is closed before its replacement starts, so a spId never
                        // has two live handlers from this map.
                        handler.close();
                        handler = new SendCountStrategyHandler(spId, config);
                        handler.start();
                        logger.info("SendCountStrategyHandler update sp config thread restart,sp:" + spId);
                    }
                }
                // Stores the new or unchanged handler under its spId.
                sendCountStrategy.put(spId, handler);
            }

            // Runs after the start and restart pass, so every handler it closes belongs to a spId
            // that has no config now.
            for (String spId : sendCountStrategy.keySet()) {
                if (!configs.containsKey(spId)) {
                    //停掉线程
                    SendCountStrategyHandler handler = sendCountStrategy.get(spId);
                    handler.close();
                    logger.info("SendCountStrategyHandler delete sp config thread stop,sp:" + spId);
                }
            }
        } catch (Exception e) {
            logger.error("SendCountStrategyConfigMonitorParser refreshThreadPool error:" + e.getMessage(), e);
        }
    }
}
