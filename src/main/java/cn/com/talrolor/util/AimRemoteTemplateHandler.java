/*
 * Keeps an in-memory copy of a string-to-string configuration map read from the database and
 * reloads it on a background loop. getInstance creates the single instance once under a class lock
 * and starts it. run waits a minute before each reload, so the map stays empty for about the first
 * minute unless process is called directly. Each reload swaps the whole map reference and leaves
 * the previous map in place when the DAO returns null.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.channel.dao.SystemConfigDAO;
import cn.com.talrolor.channel.main.HookThread;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimRemoteTemplateHandler extends HookThread {
    private static final Logger logger = LoggerFactory.getLogger(AimRemoteTemplateHandler.class);
    /**
     * Volatile so readers on other threads see each newly assigned map; this class only replaces
     * the reference and never modifies the map.
     */
    private volatile Map<String, String> AIM_REMOTE_TEMPLATE = new HashMap<String, String>();
    private static volatile AimRemoteTemplateHandler instance = null;


    public static AimRemoteTemplateHandler getInstance() {
        // Double-checked creation: the volatile field lets the unlocked first check see a fully
        // built object, and the second check inside the lock stops two threads from both creating
        // and starting one.
        if (instance == null) {
            synchronized (AimRemoteTemplateHandler.class) {
                if (instance == null) {
                    instance = new AimRemoteTemplateHandler();
                    try {
                        instance.start();
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to initialize AimRemoteTemplateHandler", e);
                    }
                }
            }
        }
        return instance;
    }

    private AimRemoteTemplateHandler() {
    }

    public void process() {
        try {
            SystemConfigDAO systemConfigDAO = new SystemConfigDAO();
            Map<String, String> remoteConfig = systemConfigDAO.getAimRemoteConfig();
            if (remoteConfig == null) {
                logger.error("get remoteConfig db failed or is null");
                return;
            }
            AIM_REMOTE_TEMPLATE = remoteConfig;
        } catch (Exception e) {
            logger.error("read AimRemoteTemplateHandler sync file error:" + e.getMessage(), e);
        }
        logger.info("read AimRemoteTemplateHandler sync file success:" + AIM_REMOTE_TEMPLATE.size()+"条");
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //  从数据库获取数据
            process();
        }
    }

    public Map<String, String> getAimRemoteTemplate() {
        return AIM_REMOTE_TEMPLATE;
    }
}
