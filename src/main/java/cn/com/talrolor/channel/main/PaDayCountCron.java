/*
 * Daily batch job that moves per-day counters from Redis hashes into database summary tables, then
 * clears yesterday's channel statistics keys. process() walks a window of past days and runs five
 * summary steps for each day. Each step reads a hash keyed by date, inserts one row per field
 * through a DAO, and pipelines a delete of only the fields whose insert succeeded, so failed
 * fields are retried on a later run. After the loop it deletes yesterday's API monitor key and
 * per-channel counters, and can optionally run a text-length summary.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.dao.AimCheckApiSummaryDao;
import cn.com.talrolor.channel.dao.BlackNumDao;
import cn.com.talrolor.channel.dao.ChannelArriveAlarmDAO;
import cn.com.talrolor.channel.dao.DeductNullInterfaceSummaryDao;
import cn.com.talrolor.channel.dao.MdnIpCheckSummaryDao;
import cn.com.talrolor.channel.dao.TransferInterfaceSummaryDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SmsTextLengthSummaryUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;

public class PaDayCountCron {
    public Logger logger = LoggerFactory.getLogger(PaDayCountCron.class);
    private static final String API_MONITOR_KEY = "api_monitor";

    private ChannelArriveAlarmDAO dao = new ChannelArriveAlarmDAO();
    private BlackNumDao bdao = new BlackNumDao();

    private TransferInterfaceSummaryDao transferInterfaceSummaryDao = new TransferInterfaceSummaryDao();
    private DeductNullInterfaceSummaryDao deductNullInterfaceSummaryDao = new DeductNullInterfaceSummaryDao();
    private AimCheckApiSummaryDao aimCheckApiSummaryDao = new AimCheckApiSummaryDao();
    private MdnIpCheckSummaryDao mdnIpCheckSummaryDao = new MdnIpCheckSummaryDao();
    /**
     * Number of past days scanned per run, read from configuration with a default of 60. Every day
     * in the window is summarized again on each run, which is how fields left behind by a failed
     * insert get picked up later.
     */
    private int breafornum = SystemMessage.getInteger("breafornum", 60);
    /**
     * Builds the yyyyMMdd date part of every summary hash key, the same pattern that sdf uses in
     * process().
     */
    private DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Set to 1 in configuration to run the text-length summary after cleanup; any other value,
     * including the default 0, skips it.
     */
    private final Integer enableLastDaySmsTextLengthSummary = SystemMessage.getInteger("enableLastDaySmsTextLengthSummary", 0);

    public void process() {
        logger.info("开始执行日发送统计定时脚本");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date now = new Date();
        // Subtracts 86,400,000 ms, one day, so dateFmt names yesterday; yesterday is the only day
        // whose channel counters are deleted.
        long yestoday = now.getTime() - 24 * 60 * 60 * 1000;
        now.setTime(yestoday);
        String dateFmt = sdf.format(now);

        // Starts breafornum days back; with breafornum = 3 the loop handles today-3, today-2 and
        // today-1, ending on yesterday, so today is never summarized.
        LocalDate nowDate = LocalDate.now().minusDays(breafornum);
        for (int i = 0; i < breafornum; i++) {
            String format = nowDate.format(formatter);
            logger.info("开始执行黑名单日发送统计定时脚本,日期:" + format);
            // Each step opens and closes its own Redis connection and catches its own exceptions,
            // so a failure in one step or day does not stop the rest.
            insertBlackSum(format);
            transferInterfaceSummary(format);
            mdnIpCheckSummary(format);
            DeductNullInterfaceSummary(format);
            insertAimApiSum(format);
            nowDate = nowDate.plusDays(1);
        }

        // Runs once per call, after every summary step, and only for yesterday.
        cleanCache(dateFmt);

        if (enableLastDaySmsTextLengthSummary == 1) {
            SmsTextLengthSummaryUtil smsTextLengthSummaryUtil = new SmsTextLengthSummaryUtil();
            smsTextLengthSummaryUtil.process();
        }
        logger.info("结束执行日发送统计定时脚本");
    }

    /**
     * Logs and then deletes yesterday's per-channel counters in Redis db 0 and each channel's
     * window key in db 5; the counter values are only logged here, not written to the database.
     */
    private void cleanCache(String dateFmt) {
        List<Map<String, String>> channelList = dao.getAllChannelList();
        // 清除api接口监控消息统计
        JedisUtil.del(0, new String[] { API_MONITOR_KEY + "_" + dateFmt });
        Jedis jedis = null;
        Pipeline pipelined = null;
        if (CollectionUtils.isEmpty(channelList)) {
            return;
        }
        for (int i = 0; i < channelList.size(); i++) {
            Map<String, String> channel = channelList.get(i);
            String channelId = channel.get("id");
            // countKey is deleted below together with the other keys but is never read.
            String countKey = "stat_" + dateFmt + "_submit_count_" + channelId;

            String submitCountKey = "stat_" + dateFmt + "_submitresp_count_" + channelId;// 提交数量
            String submitSuccKey = "stat_" + dateFmt + "_submitresp_succ_" + channelId;// submitresp成功数量
            String submitFailKey = "stat_" + dateFmt + "_submitresp_fail_" + channelId;// submitresp失败数量

            String limitKey = "stat_" + dateFmt + "_submit_limit_" + channelId;

            String reportCountKey = "stat_" + dateFmt + "_report_count_" + channelId;// 状态报告总数
            String reportSuccKey = "stat_" + dateFmt + "_report_succ_" + channelId;// 状态报告成功数
            String reportFailKey = "stat_" + dateFmt + "_report_fail_" + channelId;// 状态报告失败数

            // The window key has no date part and lives in db 5, so it is cleared for every
            // channel on each run.
            String winsKey = "wins_" + channelId;

            try {
                jedis = JedisUtil.getJedis(0);
                pipelined = jedis.pipelined();
                Response<String> subCountResp = pipelined.get(submitCountKey);
                Response<String> submitSuccResp = pipelined.get(submitSuccKey);
                Response<String> submitFailResp = pipelined.get(submitFailKey);
                Response<String> limitResp = pipelined.get(limitKey);
                Response<String> reportCountResp = pipelined.get(reportCountKey);
                Response<String> reportSuccResp = pipelined.get(reportSuccKey);
                Response<String> reportFailResp = pipelined.get(reportFailKey);
                // Response values can only be read after sync; calling get() earlier would throw.
                pipelined.sync();

                // Read with a separate call because the window key is in db 5, while the
                // pipeline's connection uses db 0.
                String wins = JedisUtil.get(5, winsKey);

                // A missing or empty counter is logged as "0"; for example, a channel with no
                // report traffic shows reportCount:0.
                String subCount = StringUtil.isEmpty(subCountResp.get()) ? "0" : subCountResp.get(); // 多少条
                String submitSucc = StringUtil.isEmpty(submitSuccResp.get()) ? "0" : submitSuccResp.get(); // 多少条
                String submitFail = StringUtil.isEmpty(submitFailResp.get()) ? "0" : submitFailResp.get(); // 多少条

                String limit = StringUtil.isEmpty(limitResp.get()) ? "0" : limitResp.get(); // 多少条

                String reportCount = StringUtil.isEmpty(reportCountResp.get()) ? "0" : reportCountResp.get(); // 多少条
                String reportSucc = StringUtil.isEmpty(reportSuccResp.get()) ? "0" : reportSuccResp.get(); // 多少条
                String reportFail = StringUtil.isEmpty(reportFailResp.get()) ? "0" : reportFailResp.get(); // 多少条

                logger.info("=====>>> insert finish data subCount:" + subCount + ",submitSucc:" + submitSucc + ",submitFail:" + submitFail + ",reportCount:" + reportCount + ",reportSucc:" + reportSucc + ",reportFail:" + reportFail + ",limit:" + limit + ",windows:" + wins);

                // Deletes are queued only after the reads have completed, so if reading throws,
                // that channel's keys are kept.
                pipelined.del(submitCountKey);
                pipelined.del(submitSuccKey);
                pipelined.del(submitFailKey);
                pipelined.del(reportCountKey);
                pipelined.del(reportSuccKey);
                pipelined.del(reportFailKey);
                pipelined.del(countKey);
                pipelined.del(limitKey);
                pipelined.sync();
                JedisUtil.del(5, new String[] { winsKey });
            } catch (Exception e) {
                logger.error("PaDayCountCron|pipeline redis统计数据异常|" + e.getMessage(), e);
            } finally {
                // The pipeline is closed before its connection is handed back to JedisUtil.
                if (pipelined != null) {
                    try {
                        pipelined.close();
                    } catch (Exception e) {
                        logger.error("PaDayCountCron|pipeline 关闭异常|" + e.getMessage(), e);
                    }
                }
                if (jedis != null) {
                    JedisUtil.closeJedis(jedis);
                }
            }
            logger.info(LocalDateTime.now() + ",delete redis succ:");
        }
    }


    /**
     * Reads hash black_<date>_<type>, whose fields are spId and values are counts, and inserts one
     * DB row per field. Each successful insert queues a delete of its own field, which runs at
     * sync. Fields whose insert fails stay in the hash, and a later run retries them.
     */
    private void insertBlackSum(String dateFmt) {
        Jedis jedis = null;
        Pipeline pipelined = null;
        try {
            jedis = JedisUtil.getJedis();
            pipelined = jedis.pipelined();
            List<String> blackType = bdao.getBlackType();
            logger.info("黑名单类型:" + StringUtils.join(blackType.toArray(), ","));
            // An empty type list returns before any hash is read; the finally block still closes
            // the pipeline and the connection.
            if (CollectionUtils.isEmpty(blackType)) {
                return;
            }
            for (String type : blackType) {
                // hgetAll runs through JedisUtil rather than through the pipeline, so the hash
                // contents are available at once for the inserts.
                Map<String, String> map = JedisUtil.hgetAll("black_" + dateFmt + "_" + type);
                logger.info("黑名单类型:" + "black_" + dateFmt + "_" + type + ",黑名单数量:" + JSONObject.toJSONString(map));
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String spId = entry.getKey();
                    String blackNum = entry.getValue();
                    boolean res = bdao.insertBlackCount(spId, blackNum, type, dateFmt);
                    if (res) {
                        pipelined.hdel("black_" + dateFmt + "_" + type, spId);
                        logger.info(dateFmt + "，企业：" + spId + "黑名单数量添加成功");
                    } else {
                        logger.info(dateFmt + "，企业：" + spId + "黑名单数量添加失败");
                    }
                }
            }
            // Sends every queued hdel in one round trip. If an exception is thrown before this
            // point, none of this call's deletes are sent, and all fields stay in their hashes for
            // a later run.
            pipelined.sync();
        } catch (Exception e) {
            logger.error(dateFmt + "黑名单统计异常", e);
        } finally {
            if (pipelined != null) {
                try {
                    pipelined.close();
                } catch (Exception e) {
                    logger.error("pipeline 关闭异常|" + e.getMessage(), e);
                }
                if (jedis != null) {
                    JedisUtil.closeJedis(jedis);
                }
            }
        }
    }

    /**
     * Same flow as insertBlackSum for hashes named TI_<date>_<type>, with types from the transfer
     * summary DAO. Each field is an spId whose value is a count, and only fields whose insert
     * returns true are queued for deletion.
     */
    private void transferInterfaceSummary(String dateFmt) {
        Jedis jedis = null;
        Pipeline pipelined = null;
        try {
            jedis = JedisUtil.getJedis();
            pipelined = jedis.pipelined();
            List<String> interfaceType = transferInterfaceSummaryDao.getInterfaceType();
            logger.info("携号转网接口类型:" + StringUtils.join(interfaceType.toArray(), ","));
            if (CollectionUtils.isEmpty(interfaceType)) {
                return;
            }
            for (String type : interfaceType) {
                // Key is TI_, the yyyyMMdd date, an underscore and the type, and it must match the
                // key used in the hdel below.
                Map<String, String> map = JedisUtil.hgetAll("TI_" + dateFmt + "_" + type);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String spId = entry.getKey();
                    String blackNum = entry.getValue();
                    boolean res = transferInterfaceSummaryDao.insertTransferInterfaceSummary(spId, blackNum, type, dateFmt);
                    if (res) {
                        pipelined.hdel("TI_" + dateFmt + "_" + type, spId);
                        logger.info(dateFmt + "，企业：" + spId + "携号转网调用数量添加成功");
                    } else {
                        logger.info(dateFmt + "，企业：" + spId + "携号转网调用数量添加失败");
                    }
                }
            }
            pipelined.sync();
        } catch (Exception e) {
            logger.error(dateFmt + "携号转网调用数量统计异常", e);
        } finally {
            if (pipelined != null) {
                try {
                    pipelined.close();
                } catch (Exception e) {
                    logger.error("pipeline 关闭异常|" + e.getMessage(), e);
                }
                if (jedis != null) {
                    JedisUtil.closeJedis(jedis);
                }
            }
        }
    }

    /**
     * Reads the single hash mdn_ip_summary_<date>, whose field names join spId and type with an
     * underscore. There is no type list, so every field in the hash is processed.
     */
    private void mdnIpCheckSummary(String dateFmt) {
        Jedis jedis = null;
        Pipeline pipelined = null;
        try {
            jedis = JedisUtil.getJedis();
            pipelined = jedis.pipelined();
            Map<String, String> map = JedisUtil.hgetAll("mdn_ip_summary_" + dateFmt);
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // 字段格式: spId_机型
                String spIdType = entry.getKey();
                // For the field "100_A", group[0] is "100" and group[1] is "A"; these two parts
                // are passed to the DAO as spId and type.
                String[] group = spIdType.split("_");
                String num = entry.getValue();
                boolean res = mdnIpCheckSummaryDao.insertSummary(group[0], num, group[1], dateFmt);
                if (res) {
                    // The delete uses the original field name, not the split parts.
                    pipelined.hdel("mdn_ip_summary_" + dateFmt, spIdType);
                    logger.info(dateFmt + "，企业：" + group[0] + ",机型：" + group[1] + ",num:" + num + ",机型撞库统计添加成功");
                } else {
                    logger.info(dateFmt + "，企业：" + group[0] + ",机型：" + group[1] + ",num:" + num + ",机型撞库统计添加失败");
                }
            }
            // The queued deletes take effect only here, after every field of the hash has been
            // tried.
            pipelined.sync();
        } catch (Exception e) {
            logger.error(dateFmt + "机型撞库数量统计异常", e);
        } finally {
            if (pipelined != null) {
                try {
                    pipelined.close();
                } catch (Exception e) {
                    logger.error("pipeline 关闭异常|" + e.getMessage(), e);
                }
                if (jedis != null) {
                    JedisUtil.closeJedis(jedis);
                }
            }
        }
    }

    /**
     * Same per-type flow for hashes named d_n_<date>_<type>, with types from the deduct-null
     * summary DAO. Fields that were inserted are removed at sync, and failed ones stay for the
     * next run.
     */
    private void DeductNullInterfaceSummary(String dateFmt) {
        Jedis jedis = null;
        Pipeline pipelined = null;
        try {
            jedis = JedisUtil.getJedis();
            pipelined = jedis.pipelined();
            List<String> interfaceType = deductNullInterfaceSummaryDao.getInterfaceType();
            logger.info("分流空号检测类型:" + StringUtils.join(interfaceType.toArray(), ","));
            if (CollectionUtils.isEmpty(interfaceType)) {
                return;
            }
            for (String type : interfaceType) {
                Map<String, String> map = JedisUtil.hgetAll("d_n_" + dateFmt + "_" + type);
                // Logs the whole hash before inserting, so the counts can be compared with the
                // rows written.
                logger.info("分流空号检测汇总 topic:d_n_" + dateFmt + "_" + type + ",map:" + map);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String spId = entry.getKey();
                    String blackNum = entry.getValue();
                    boolean res = deductNullInterfaceSummaryDao.insertInterfaceSummary(spId, blackNum, type, dateFmt);
                    if (res) {
                        pipelined.hdel("d_n_" + dateFmt + "_" + type, spId);
                        logger.info(dateFmt + "，企业：" + spId + "分流空号检测调用次数添加成功");
                    } else {
                        logger.info(dateFmt + "，企业：" + spId + "分流空号检测调用次数添加失败");
                    }
                }
            }
            pipelined.sync();
        } catch (Exception e) {
            logger.error(dateFmt + "分流空号检测调用次数统计异常", e);
        } finally {
            if (pipelined != null) {
                try {
                    pipelined.close();
                } catch (Exception e) {
                    logger.error("pipeline 关闭异常|" + e.getMessage(), e);
                }
                if (jedis != null) {
                    JedisUtil.closeJedis(jedis);
                }
            }
        }
    }

    /**
     * Handles one hash per remote id, aim_m_<date>_<remoteId>. Each spId field holds a total, and
     * a companion field spId_succ holds the success count; both go into a single insert.
     */
    private void insertAimApiSum(String dateFmt) {
        Jedis jedis = null;
        Pipeline pipelined = null;
        try {
            jedis = JedisUtil.getJedis();
            pipelined = jedis.pipelined();
            List<String> remoteIds = aimCheckApiSummaryDao.getRemoteId();
            logger.info("阅信模板id:" + StringUtils.join(remoteIds.toArray(), ","));
            if (CollectionUtils.isEmpty(remoteIds)) {
                return;
            }
            for (String remoteId : remoteIds) {
                Map<String, String> map = JedisUtil.hgetAll("aim_m_" + dateFmt + "_" + remoteId);
                logger.info("阅信模板统计 key:aim_m_" + dateFmt + "_" + remoteId + ",数量:" + JSONObject.toJSONString(map));
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    String spId = entry.getKey();
                    // Success fields are not handled as entries of their own; each is read
                    // together with its base field.
                    if (spId.endsWith("_succ")) {
                        continue;
                    }
                    // With the fields "100" = 5 and "100_succ" = 3, the insert gets total 5 and
                    // success 3. If no _succ field exists, this value is null and is passed on as
                    // is.
                    String remoteIdSuccNum = map.get(spId + "_succ");
                    String remoteIdNum = entry.getValue();
                    boolean res = aimCheckApiSummaryDao.insertAimCheckApiCount(spId, remoteIdNum, remoteIdSuccNum, remoteId, dateFmt);
                    if (res) {
                        // The total field and its success field are removed by one hdel, so a pair
                        // is deleted together.
                        pipelined.hdel("aim_m_" + dateFmt + "_" + remoteId, spId, spId + "_succ");
                        logger.info(dateFmt + "，企业：" + spId + "阅信撞库接口 数量添加成功");
                    } else {
                        logger.info(dateFmt + "，企业：" + spId + "阅信撞库接口 数量添加失败");
                    }
                }
            }
            pipelined.sync();
        } catch (Exception e) {
            logger.error(dateFmt + "阅信撞库接口统计异常", e);
        } finally {
            if (pipelined != null) {
                try {
                    pipelined.close();
                } catch (Exception e) {
                    logger.error("pipeline 关闭异常|" + e.getMessage(), e);
                }
                JedisUtil.closeJedis(jedis);
            }
        }
    }

    /**
     * Entry point for a single run: configures the database before any DAO is used, runs
     * process(), then shuts down the Proxool pool and the Redis pool.
     */
    public static void main(String[] args) {
        DbUtil.configure();
        new PaDayCountCron().process();
        ProxoolFacade.shutdown(0);
        JedisUtil.closePool();
    }

}
