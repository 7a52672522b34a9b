/*
 * Loads a map from channel reply number to SP id out of a JSON-lines sync file and keeps it
 * current from a 60 s background loop. getInstance only creates the singleton, so the caller must
 * call start() before any reloads happen. close() ends the loop. Each reload builds a new map and
 * assigns it to a volatile field, and reloads are gated on the ".done" marker's modification time
 * as in the other sync handlers.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 加载通道回复号码与sp的对应关系文件
 *
 */
public class SmsChannelReplaySpMapHandler extends Thread {
    private static final Logger log = LoggerFactory.getLogger(SmsChannelReplaySpMapHandler.class);

    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "smsChannelReplySpMap" + File.separator;

    private final String smsChannelReplySpMapFile = BasePath + "smsChannelReplySpMap";

    private final String smsChannelReplySpMapDone = BasePath + "smsChannelReplySpMap.done";

    private final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Timestamp of the ".done" file at the last successful reload. It starts at zero and is read
     * and written only from process.
     */
    private long lastModify = 0;

    /**
     * Cleared by close(). The loop stops after its current sleep ends, since sleep is not
     * interrupted here.
     */
    private volatile boolean isRunning = true;

    /**
     * 通道回复号码对应的sp列表 通道回复过来后解析这个文件取出spId
     */
    private volatile Map<String, String> smsChannelReplySpMap = new ConcurrentHashMap<>();

    // 单例
    private static volatile SmsChannelReplaySpMapHandler instance = null;

    /**
     * Private, so getInstance is the only way to obtain the handler.
     */
    private SmsChannelReplaySpMapHandler() {
    }

    /**
     * Double-checked locking on the volatile instance field means only one handler is ever
     * created. Unlike the other handlers, it is not started here.
     */
    public static SmsChannelReplaySpMapHandler getInstance() {
        if (instance == null) {
            synchronized (SmsChannelReplaySpMapHandler.class) {
                if (instance == null) {
                    instance = new SmsChannelReplaySpMapHandler();
                }
            }
        }
        return instance;
    }

    /**
     * 处理业务
     */
    public void process() {
        try {
            File doneFile = new File(smsChannelReplySpMapDone);
            if (doneFile.exists()) {
                // lastModify advances once a newer done file is seen and the read succeeded.
                long doneLastModify = doneFile.lastModified();
                if (doneLastModify > lastModify) {
                    log.info("SmsChannelReplaySpMapHandler new modify time:" + dateFormat.format(new Date(doneLastModify)) +",last modify " + dateFormat.format(new Date(lastModify)));
                    // If readWordFileList throws, the assignment and the lastModify update are
                    // skipped. The old map stays, and the next pass tries again.
                    smsChannelReplySpMap = this.readWordFileList();
                    lastModify = doneLastModify;
                }
            } else {
                // With no marker, the map is rebuilt every pass, and a missing data file empties
                // it.
                smsChannelReplySpMap = this.readWordFileList();
                log.info("file_done no exists");
            }
        } catch (Exception e) {
            log.error("SmsChannelReplaySpMapHandler exception"+e.getMessage(),e);
        }
    }


    @Override
    public void run() {
        while (isRunning) {
            this.process();
            try {
                Thread.sleep(60 * 1000L);
            } catch (InterruptedException e) {
                log.error("SmsChannelReplaySpMapHandler exception"+e.getMessage(),e);
            }
        }
    }

    /**
     * 读取配置文件
     *
     */
    private Map<String, String> readWordFileList() {
        // Lines are parsed into a fresh map, so readers keep the old map until process assigns the
        // new one.
        Map<String, String> tempMap = new ConcurrentHashMap<>();
        BufferedReader read = null;
        try {
            log.info("read SystemLimitConfig:" + smsChannelReplySpMapFile);
            File file = new File(smsChannelReplySpMapFile);
            if (!file.exists()) {
                log.info(smsChannelReplySpMapFile + " file not exist");
                // A missing file returns an empty map rather than failing, so process then clears
                // the current mapping.
                return tempMap;
            }
            read = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8));
            String line;
            while ((line = read.readLine()) != null) {
                try {
                    // Each line must be one JSON object. ConcurrentHashMap rejects null keys and
                    // values, so a line missing call_mdn or sp_id fails at put, is logged, and is
                    // skipped like unparseable text. A duplicate call_mdn keeps the later sp_id.
                    JSONObject jsonObject = JSONObject.parseObject(line);
                    String callMdn = jsonObject.getString("call_mdn");
                    String spId = jsonObject.getString("sp_id");
                    tempMap.put(callMdn, spId);
                } catch (Exception e) {
                    log.error("read file:" + smsChannelReplySpMapFile + " line:" + line + " parser json error:" + e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            log.error("read file:" + smsChannelReplySpMapFile + " exception:" + e.getMessage(), e);
            // Read failures other than per-line parse errors are rethrown, so process can tell a
            // failed read from an empty file and keep the previous map.
            throw new IllegalStateException("read file:" + smsChannelReplySpMapFile + " failed", e);
        } finally {
            if (read != null) {
                try {
                    read.close();
                } catch (IOException e) {
                   log.error("read file:" + smsChannelReplySpMapFile + " close exception:" + e.getMessage(), e);
                }
            }
        }
        return tempMap;
    }

    public Map<String, String> getSmsChannelReplySpMap() {
        return smsChannelReplySpMap;
    }

    /**
     * Only stops future passes; the map keeps its last loaded value and the thread finishes its
     * current sleep first.
     */
    public void close(){
        this.isRunning = false;
    }
}
