/*
 * Keeps an in-memory map from channel ID to that channel's error-code blacklisting config, loaded
 * from a JSON-lines file under sync_file_path. One shared instance runs as a thread that calls
 * process once a minute until the inherited stop flag is set. process reloads when the
 * channelReturnBlackCache.done marker has a newer modification time than at the last load, and it
 * reloads on every pass while the marker is absent. readFile parses each line into a config object
 * and swaps the results into the map, which other threads read through
 * getChannelReturnBlackAutoCacheConfigBO.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.ChannelReturnBlackAutoCacheConfigBO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 通道返回错误码切黑配置热更新
 * </p>
 */
public class ChannelReturnBlackAutoCacheConfigHandler extends HookThread {
    private final Logger logger = LoggerFactory.getLogger(ChannelReturnBlackAutoCacheConfigHandler.class);
    private static final String FILE_PATH = SystemMessage.getString("sync_file_path") + File.separator + "channelReturnBlackCache" + File.separator;
    private static final String OBJECT_FILE = FILE_PATH + "channelReturnBlackCache";
    private static final String OBJECT_FILE_DONE = FILE_PATH + "channelReturnBlackCache.done";
    /**
     * Marker modification time at the last reload; starting at 0 forces a reload the first time
     * the marker is seen. It is static, so it is shared by all instances.
     */
    private static long lastModify = 0;
    /**
     * A ConcurrentHashMap, so lookups from message-processing threads can run while readFile
     * updates entries.
     */
    private final Map<String, ChannelReturnBlackAutoCacheConfigBO> configBOMap = new ConcurrentHashMap<>();
    private static final DateTimeFormatter DEFAULT_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static volatile ChannelReturnBlackAutoCacheConfigHandler instance;

    /**
     * Double-checked locking on the volatile field creates the single instance lazily.
     */
    public static ChannelReturnBlackAutoCacheConfigHandler getInstance() {
        if (instance == null) {
            synchronized (ChannelReturnBlackAutoCacheConfigHandler.class) {
                if (instance == null) {
                    instance = new ChannelReturnBlackAutoCacheConfigHandler();
                }
            }
        }
        return instance;
    }

    @Override
    public void run() {
        while (!stop) {
            logger.info("start ChannelReturnBlackAutoCacheConfig limit process");
            process();
            try {
                // 每分钟更新数据
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop goes on; only the stop flag ends it.
                logger.error("ChannelReturnBlackAutoCacheConfigHandler thread InterruptedException", e);
            }
        }
    }

    public void process() {
        try {
            File done_file = new File(OBJECT_FILE_DONE);
            if (done_file.exists()) {
                long done_lastModify = done_file.lastModified();
                if (done_lastModify > lastModify) {
                    logger.info("sp_file_done new modify time: " + DEFAULT_DATE_FORMAT.format(LocalDateTime.now())
                            + ",last modify "
                            + DEFAULT_DATE_FORMAT.format(LocalDateTime.ofInstant(new Date(done_lastModify).toInstant(), ZoneId.systemDefault())));
                    // The stored time is updated after readFile returns even if readFile logged an
                    // error, so a failed read is not retried until the marker changes again.
                    readFile();
                    lastModify = done_lastModify;
                }
            } else {
                // Without a marker the file is reread every minute and lastModify stays unchanged.
                readFile();
                logger.info("sp_file_done no exists");
            }
        } catch (Exception e) {
            logger.error("ChannelReturnBlackAutoCacheConfigHandler process error:" + e.getMessage(), e);
        }
    }

    private void readFile() {
        try (BufferedReader reader = new BufferedReader(new FileReader(OBJECT_FILE))) {
            String line;
            Map<String, ChannelReturnBlackAutoCacheConfigBO> tmpMap = new HashMap<>();
            while ((line = reader.readLine()) != null) {
                try {
                    JSONObject object = JSONObject.parseObject(line);
                    String errorCodes = object.getString("errorCode");
                    // A line is skipped when errorCode is blank, when no non-blank code remains
                    // after splitting, or when channelId is absent.
                    if (StrUtil.isBlank(errorCodes)) {
                        continue;
                    }
                    // Splits on commas and drops blank pieces without trimming, so E1,,E2 followed
                    // by a space gives E1 and E2 with its trailing space kept.
                    List<String> errorCodeList = Arrays.stream(errorCodes.split(",")).filter(CharSequenceUtil::isNotBlank).collect(Collectors.toList());
                    if (CollectionUtil.isEmpty(errorCodeList)) {
                        continue;
                    }
                    ChannelReturnBlackAutoCacheConfigBO configBO = new ChannelReturnBlackAutoCacheConfigBO();
                    String channelId = object.getString("channelId");
                    if (channelId == null) {
                        continue;
                    }
                    configBO.setChannelId(channelId);
                    configBO.setErrorCode(errorCodes);
                    configBO.setErrorCodeList(errorCodeList);
                    configBO.setCacheBlack(object.getString("cacheBlack"));
                    configBO.setMatchType(object.getString("matchType"));
                    // A later line for the same channel replaces an earlier one.
                    tmpMap.put(channelId, configBO);
                } catch (Exception e) {
                    // A malformed line is logged and skipped, and the remaining lines still load.
                    logger.error("parser String exception,line:" + line);
                }
            }
            // Channels missing from the new file are removed first, then new and changed entries
            // are written, so a reader may briefly see the removals before the updates. If the
            // file cannot be opened, the map keeps its previous contents.
            configBOMap.keySet().retainAll(tmpMap.keySet());
            configBOMap.putAll(tmpMap);
        } catch (Exception e) {
            logger.error("ChannelReturnBlackAutoCacheConfigHandler readFile error:" + e.getMessage(), e);
        }
    }

    public ChannelReturnBlackAutoCacheConfigBO getChannelReturnBlackAutoCacheConfigBO(String channelId) {
        // Returns null for a channel that has no valid config line.
        return configBOMap.get(channelId);
    }
}
