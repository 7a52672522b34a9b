/*
 * Checks a channel's returned status description against that channel's error-code config. On a
 * match it adds the number to the black-object table and announces it on a Redis list. doProcess
 * looks up the config from ChannelReturnBlackAutoCacheConfigHandler, tests DESC by exact, prefix
 * or substring match, and hands the insert to a shared thread pool. The pooled task checks for an
 * existing row with the same number and grade, inserts one if none exists, and after a successful
 * insert pushes a notice onto updateBlackPhone. The check and the insert run under one lock, so
 * concurrent tasks in this process cannot insert the same pair twice.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.ChannelReturnBlackAutoCacheConfigBO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelReturnBlackAutoCacheProcessHandler {

    private final Logger logger = LoggerFactory.getLogger(ChannelReturnBlackAutoCacheProcessHandler.class);
    /**
     * Match types as stored in the config's matchType: 0 is whole-string equality, 1 means DESC
     * starts with a code, and 2 means DESC contains a code.
     */
    private static final String MATCH_TYPE_ALL = "0";

    private static final String MATCH_TYPE_START = "1";

    private static final String MATCH_TYPE_LIKE = "2";

    /**
     * 日期格式
     */
    private static final DateTimeFormatter DEFAULT_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Created together with the instance in getInstance, so it exists before any doProcess call
     * submits work.
     */
    private static ThreadPoolExecutor threadPool = null;

    private static volatile ChannelReturnBlackAutoCacheProcessHandler instance = null;

    private static final int PROCESSORS_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Serialises the duplicate check and the insert across all pool threads.
     */
    private static final Object BLACK_INSERT_LOCK = new Object();

    private ChannelReturnBlackAutoCacheProcessHandler() {
        super();
    }

    public static ChannelReturnBlackAutoCacheProcessHandler getInstance() {
        if (instance == null) {
            synchronized (ChannelReturnBlackAutoCacheProcessHandler.class) {
                if (instance == null) {
                    instance = new ChannelReturnBlackAutoCacheProcessHandler();
                    // Core size is the processor count and the maximum is twice that, with a queue
                    // of 10. Once threads and queue are full, CallerRunsPolicy runs the task on
                    // the thread that called doProcess, which slows that caller instead of
                    // dropping the insert.
                    threadPool = new ThreadPoolExecutor(PROCESSORS_COUNT, PROCESSORS_COUNT * 2, 0L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(10),
                            new NamedThreadFactory("black-auto-cache-", false), new ThreadPoolExecutor.CallerRunsPolicy());
                }
            }
        }
        return instance;
    }

    /**
     * Expects the map to carry DESC, MDN, TASKID and CONTENT as strings. It returns without work
     * when the channel has no config or DESC is empty.
     */
    public void doProcess(Map obj, String channelId) {
        ChannelReturnBlackAutoCacheConfigBO config = ChannelReturnBlackAutoCacheConfigHandler.getInstance().getChannelReturnBlackAutoCacheConfigBO(channelId);
        if (config == null) {
            return;
        }
        String statDesc = (String) obj.get("DESC");
        if (StrUtil.isEmpty(statDesc)) {
            return;
        }
        // An AtomicBoolean is used because the flag is set inside lambdas, which cannot assign a
        // local variable.
        AtomicBoolean isMatch = new AtomicBoolean(false);
        // 根据匹配模式进行匹配
        String matchType = config.getMatchType();
        // 完全匹配
        if (MATCH_TYPE_ALL.equals(matchType)) {
            config.getErrorCodeList().stream().filter(statDesc::equals).findFirst().ifPresent(errorCode -> isMatch.set(true));
        }
        // 前缀匹配
        if (MATCH_TYPE_START.equals(matchType)) {
            // With codes UNDELIV and EXPIRED and DESC UNDELIV:12, prefix mode and like mode match
            // and exact mode does not. A matchType other than the three constants matches nothing.
            config.getErrorCodeList().stream().filter(statDesc::startsWith).findFirst().ifPresent(errorCode -> isMatch.set(true));
        }
        // 模糊匹配
        if (MATCH_TYPE_LIKE.equals(matchType)) {
            config.getErrorCodeList().stream().filter(statDesc::contains).findFirst().ifPresent(errorCode -> isMatch.set(true));
        }
        if (isMatch.get()) {
            String mdn = (String) obj.get("MDN");
            String taskId = (String) obj.get("TASKID");
            String content = (String) obj.get("CONTENT");
            String matchTypeName = translateMatchType(matchType);
            logger.info("channel return code auto cache is match by" + matchTypeName + ",mdn:" + mdn
                    + ",taskId:" + taskId + ",content:" + content + ",error code:" + statDesc);
            // cacheBlack becomes the GRADE column. A non-numeric value throws
            // NumberFormatException out of doProcess before anything is queued.
            int blackType = Integer.parseInt(config.getCacheBlack());
            String insertReason = "通道返回错误码匹配到配置的自动缓存黑名单入库,错误码:" + statDesc + ",任务ID:" + taskId + ",匹配类型:" + matchTypeName;
            // The insert runs asynchronously, so doProcess returns before the database is touched
            // unless CallerRunsPolicy runs the task inline.
            asyncInsertBlackPhone(mdn, blackType, insertReason);
        }
    }

    private void asyncInsertBlackPhone(String mdn, int blackType, String insertReason) {
        CompletableFuture.runAsync(() -> {
            try {
                Integer result;
                synchronized (BLACK_INSERT_LOCK) {
                    // The check and the insert stay in the same synchronized block; if they were
                    // split, two tasks could both see no row and both insert.
                    Integer isRepeat = fetchBlackPhoneIsRepeat(mdn, blackType);
                    // Null means the lookup itself failed, so the insert is skipped instead of
                    // going ahead without the duplicate check.
                    if (isRepeat == null) {
                        logger.error("[channelReturnBlackAutoCacheProcessHandler] query repeat exception,mdn:" + mdn + ",blackType:" + blackType);
                        return;
                    }
                    if (isRepeat > 0) {
                        logger.warn("[channelReturnBlackAutoCacheProcessHandler] mdn:" + mdn + " is repeat,blackType:" + blackType + ",not in db");
                        return;
                    }
                    result = insertBlackPhone(mdn, blackType, insertReason);
                }
                // Redis is notified only after a row was actually inserted. This runs outside the
                // lock, so the push does not delay other pool tasks waiting to insert.
                if (result > 0) {
                    // 通知同步黑名单
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "insert");
                    jsonObject.put("spid", "0");
                    jsonObject.put("mdn", mdn);
                    jsonObject.put("type", blackType);
                    String msg = jsonObject.toJSONString();
                    // The message is JSON with opt insert, spid 0, the number, and a type equal to
                    // the grade.
                    Long llen = JedisUtil.lpush("updateBlackPhone", msg);
                    logger.info("[channelReturnBlackAutoCacheProcessHandler] lpush queue: updateBlackPhone, llen:" + llen + ",msg:" + msg);
                }
            } catch (Exception e) {
                logger.error("[channelReturnBlackAutoCacheProcessHandler] async insert black phone error:" + e.getMessage(), e);
            }
        }, threadPool);
    }

    /**
     * 入库
     *
     * @param mdn
     * @param blackType
     * @param blackDescription
     * @return
     */
    private Integer insertBlackPhone(String mdn, int blackType, String blackDescription) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            // Returns the executeUpdate count, or 0 when no connection is available or any
            // exception occurs; the caller treats 0 as not inserted.
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.info("[channelReturnBlackAutoCacheProcessHandler] get connection is null");
                return 0;
            }
            String sql = "insert into sms_black_object(MDN,SPID,CREATETIME,DESCPTION,GRADE) values(?,?,?,?,?)";
            ps = connection.prepareStatement(sql);
            ps.setString(1, mdn);
            // SPID is always 0, and CREATETIME is the current local time as yyyy-MM-dd HH:mm:ss
            // text.
            ps.setString(2, "0");
            ps.setString(3, DEFAULT_DATE_TIME_FORMATTER.format(LocalDateTime.now()));
            ps.setString(4, blackDescription);
            ps.setInt(5, blackType);
            int state = ps.executeUpdate();
            if (state == 0) {
                logger.error("[channelReturnBlackAutoCacheProcessHandler] insert black phone error:" + sql + ",params:" + mdn + ",blackType:" + blackType);
            }
            return state;
        } catch (Exception e) {
            logger.error("[channelReturnBlackAutoCacheProcessHandler] insert black phone error:" + e.getMessage() + ",mdn:" + mdn + ",blackType:" + blackType, e);
        } finally {
            // Connection and statement are closed on every path, including the early return.
            DbUtil.closeDbConnection(connection, ps);
        }
        return 0;
    }

    /**
     * 查询数据库是否存在
     *
     * @param mdn
     * @param blackType
     * @return
     */
    private Integer fetchBlackPhoneIsRepeat(String mdn, int blackType) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            // Returns 1 when a row with this number and grade exists, 0 when none does, and null
            // when no connection is available or the query throws.
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.info("[channelReturnBlackAutoCacheProcessHandler] get connection is null");
                return null;
            }
            // limit 1 stops at the first matching row, since only existence matters.
            String sql = "select '1' from sms_black_object where mdn = ? and GRADE = ? limit 1";
            ps = connection.prepareStatement(sql);
            ps.setString(1, mdn);
            ps.setInt(2, blackType);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return 1;
            }
            return 0;
        } catch (Exception e) {
            logger.error("[channelReturnBlackAutoCacheProcessHandler] fetchBlackPhoneIsRepeat error:" + e.getMessage());
            return null;
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
    }


    /**
     * Only called after a match, so matchType is one of the three constants here; any other value
     * would come back unchanged.
     */
    private String translateMatchType(String matchType) {
        switch (matchType) {
            case MATCH_TYPE_ALL:
                return "完全匹配";
            case MATCH_TYPE_START:
                return "前缀匹配";
            case MATCH_TYPE_LIKE:
                return "模糊匹配";
            default:
                return matchType;
        }
    }
}
