/*
 * Keeps an in-memory string-to-string rule map in step with a JSON file in a configured sync
 * directory. The thread's run loop calls process every 60 seconds; process reloads through
 * readFIle only when the companion ".done" marker file has a newer modification time than the last
 * one acted on. Callers read rules through getXuniSendRuleMap while reloads run, because the map
 * is a ConcurrentHashMap updated in place rather than replaced.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XuniSendRuleConfigSyncHandler extends Thread {
    private final Logger logger = LoggerFactory.getLogger(XuniSendRuleConfigSyncHandler.class);

    //本地规则
    private final Map<String, String> xuniSendRules = new ConcurrentHashMap<>();

    /**
     * Built when the class is initialised, so getInstance returns this object.
     */
    private static XuniSendRuleConfigSyncHandler instance = new XuniSendRuleConfigSyncHandler();

    //本地文件地址
    private final String aimAccountBasePath = SystemMessage.getString("sync_file_path") + File.separator + "xuni_send_rule" + File.separator;
    //规则文件路径
    private final String sendRuleFile = aimAccountBasePath + "xuni_send_rule";
    /**
     * Only this marker's modification time triggers a reload, so the rule file should be fully
     * written before the marker is touched.
     */
    private final String sendRuleDone = aimAccountBasePath + "xuni_send_rule.done";

    //规则最近标志
    private long sendRuleLastModify = 0;

    private XuniSendRuleConfigSyncHandler() {

    }

    public static XuniSendRuleConfigSyncHandler getInstance() {
        if (instance == null) {
            synchronized (XuniSendRuleConfigSyncHandler.class) {
                if (instance == null) {
                    instance = new XuniSendRuleConfigSyncHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        logger.info("XuniSendRuleConfigSyncHandler start");
        // The loop never exits. process catches its own exceptions, and an interrupted sleep is
        // only logged, so the thread keeps polling.
        while (true) {
            process();
            try {
                Thread.sleep(60000);
            } catch (Exception e) {
                logger.error("XuniSendRuleConfigSyncHandler sleep error", e);
            }
        }
    }

    /**
     * Returns null for an unknown key, and for every key before the first successful load.
     */
    public String getXuniSendRuleMap(String key) {
        return xuniSendRules.get(key);
    }

    public void process() {
        try {
            File done_file = new File(sendRuleDone);
            if (done_file.exists()) {
                long doneLastModify = done_file.lastModified();
                // The stored time starts at 0, so the first marker found causes a load. readFIle
                // swallows its errors, so the time advances even when parsing fails, and that file
                // is not retried until the marker is touched again.
                if (doneLastModify > sendRuleLastModify) {
                    readFIle();
                    sendRuleLastModify = doneLastModify;
                }
            }
        } catch (Exception e) {
            logger.error("XuniSendRuleConfigSyncHandler process error", e);
        }
    }

    private void readFIle() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get(sendRuleFile)), StandardCharsets.UTF_8));
            StringBuilder buffer = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Line breaks are dropped. They are only whitespace between JSON tokens, so the
                // parsed object is unchanged.
                buffer.append(line);
            }
            // The file must hold one JSON object mapping strings to strings. A parse error throws
            // here, before the map is changed, so the previous rules stay in place.
            Map<String, String> tempMap = JSONObject.parseObject(buffer.toString(),
                    new TypeReference<Map<String, String>>() {
                    });
            // An empty file holds no rules, so every rule is removed.
            if (tempMap == null) {
                tempMap = Collections.emptyMap();
            }
            // Merging and then pruning keeps every key that stays in the file readable throughout
            // the reload. For example, old {a:1,b:2} and new {b:3,c:4} give {a:1,b:3,c:4} after
            // putAll and {b:3,c:4} after retainAll.
            xuniSendRules.putAll(tempMap);
            xuniSendRules.keySet().retainAll(tempMap.keySet());
            logger.info("XuniSendRuleConfigSyncHandler readFIle success, xuniSendRules: {}", xuniSendRules);
        } catch (Exception e) {
            logger.error("XuniSendRuleConfigSyncHandler readFIle error", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.error("XuniSendRuleConfigSyncHandler readFIle close reader error", e);
                }
            }
        }
    }
}
