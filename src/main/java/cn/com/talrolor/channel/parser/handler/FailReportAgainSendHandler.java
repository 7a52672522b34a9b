/*
 * Runs a polling thread that loads pending resend tasks from the database every ten seconds and
 * replays their failed or unreported SMS records onto a new channel. For each task, runAgainSend
 * marks the task in progress and may check the enterprise's charge for each page. It then pulls
 * pages through getDBResult, which drops cancelled send tasks, keeps only long messages whose
 * parts are all present (re-querying incomplete ones) and stores the page cursor in Redis. Each
 * page is split into packs handled by SendMsgThread workers calling send, which joins long-message
 * parts, logs the resend to MQ or a Redis list, pushes a JSON message onto the resend channel's
 * queue and, for status-report resends, moves 30-second summary counts to the new channel. The
 * Redis keys failAgain-<id>, fa-task-<id> and fa_lastId_<id> plus excludeCancelTaskMap carry state
 * between these steps, and a normal run ends with task state 3.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.FailReportAgainSendDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends HookThread, whose stop flag ends the polling loop in run; one instance handles tasks one
 * after another while its SendMsgThread workers run in parallel for each page.
 */
public class FailReportAgainSendHandler extends HookThread {

    private static Logger logger = LoggerFactory.getLogger(FailReportAgainSendHandler.class);
    /**
     * Selects the transport for the resend log line in send: the value rocket sends through
     * SendToMQHandler, any other value pushes onto a Redis list.
     */
    private static String mq_type = SystemMessage.getString("mq_type");
    /**
     * Stays null unless mq_type is rocket; send only uses it under the same check.
     */
    private static SendToMQHandler sendToMQHandler = null;


    /**
     * Redis database index for the part counters rl_<taskid>_<mdn>_<channel> that send uses to
     * detect the last part of a long message.
     */
    public static int REDIS_MSGID_DATABASE_NUM_ = 7;
    /**
     * Redis database index holding the repeat keys that send deletes once a message has been
     * handled.
     */
    public static int REDIS_REPEAT_DATABASE_NUM_ = 1;

    /**
     * Rows fetched per database page; the second-pass group queries pass the same limit.
     */
    private int pageSize = 1000;

    /**
     * Rows handed to each SendMsgThread; with the default 20, a full page of 1000 rows starts 50
     * threads.
     */
    public static final int packSize = SystemMessage.getInteger("packSize", 20);
    public static int await = SystemMessage.getInteger("await", 5);
    private static String longmsg_fail_path = SystemMessage.getString("again_send_longmsg_path", "/data/flume/fail/again_send_longmsg");
    private static FileIntervalWriter writer = null;

    //case "1":重推提交无报告的短信   case "2":重推无报告短信   case "0":有状态报告短信
    private static final String AGAIN_TYPE_SUBMIT_NO_REPORT = "1";
    private static final String AGAIN_TYPE_NO_REPORT_FROM_DB = "2";
    private static final String AGAIN_TYPE_REPORT_FROM_DB = "0";

    /**
     * Maps a resend task id to the cancelled send task ids in its range. getDBResult loads it once
     * on the first page, and runAgainSend's finally block drops it, so each run of a task reads it
     * fresh.
     */
    private final Map<String, List<String>> excludeCancelTaskMap = new ConcurrentHashMap<>();

    static {
        writer = new FileIntervalWriter(longmsg_fail_path, "longmsg_fail_");
        // The MQ sender is only obtained for the rocket transport.
        if ("rocket".equals(mq_type)) {
            sendToMQHandler = SendToMQHandler.getInstance();
        }
    }

    /**
     * One DAO instance shared by the polling thread and every worker thread.
     */
    private static final FailReportAgainSendDAO dao;

    static {
        dao = new FailReportAgainSendDAO();
    }

    @Override
    public void run() {
        // Polls until HookThread's stop flag is set; the sleep below runs after every scan,
        // whether or not the scan failed.
        while (!stop) {
            try {
                //获取未处理或处理中的重提任务
                List<Map<String, String>> reReportTask = dao.getFailReportTask();
                logger.info("FailReportAgainSendHandler list size:{},content:{}", reReportTask.size(), reReportTask);
                if (reReportTask.size() > 0) {
                    // Tasks run one at a time; each gets a new counter that send increments once
                    // per record handed to it and that is finally stored as the task's processed
                    // number.
                    for (int i = 0; i < reReportTask.size(); i++) {
                        Map<String, String> map = reReportTask.get(i);
                        AtomicInteger atl = new AtomicInteger();
                        runAgainSend(map, atl);
                    }
                }

            } catch (Exception e) {
                logger.error(e.getMessage() + "_", e);
            }
            try {
                // 每隔10秒钟扫描一次数据库
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
                // An interrupt is only logged; the loop keeps polling while stop is false.
                logger.error("FailReportAgainSendHandler thread exception:" + e.getMessage(), e);
            }
        }

    }


    /**
     * Processes one resend task. It sets state 2, seeds the Redis quota when a length is given,
     * then loops page by page: charge check, dispatch to worker threads, wait, fetch the next
     * page. The loop ends on an empty page or a set quota flag, after which it writes the
     * processed count and state 3. A failed charge check sets state 5 and returns early, and an
     * exception skips state 3. In every case the cached cancelled-task list for the task is
     * removed.
     */
    public void runAgainSend(Map<String, String> map, AtomicInteger atl) {
        try {
            //变更任务
            dao.updateReReportTask(map.get("id"), 2);
            if (map != null) {
                String sp_id = map.get("sp_id");
                int ded_fee = 0;
                String againType = map.get("againType");
                String length = map.get("length");
                // With a length set, failAgain-<id> holds the remaining number of complete
                // messages to resend and fa-task-<id> is the stop flag, where 0 means go on.
                // groupAndProcess and processTwoHandle count the first down and set the second to
                // 1 when it reaches zero. Both keys expire after 24 hours, and incrBy adds to any
                // value still under the key.
                if (length != null && length.length() > 0) {
                    //重提短信，需要存redis
                    JedisUtil.incrBy("failAgain-" + map.get("id"), Long.parseLong(length));
                    JedisUtil.expire("failAgain-" + map.get("id"), 24 * 60 * 60);
                    JedisUtil.set("fa-task-" + map.get("id"), "0");
                    JedisUtil.expire("fa-task-" + map.get("id"), 24 * 60 * 60);
                }

                // A missing enterprise entry leaves is_api_billing null, which the billing check
                // below treats like any value other than 1, and leaves userId empty.
                Map<String, String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(sp_id);
                String is_api_billing = null;
                String userId = "";
                String sub_account_billing_mode = "";
                if (spinfo != null) {
                    is_api_billing = spinfo.get("is_api_billing");
                    userId = spinfo.get("user_id");
                }
                // A null cursor makes the first query start from the beginning of the task's
                // range.
                String lastId = null;
                String channelId = map.get("oldchannel");
                String resend_channelId = map.get("newchannel");
                Map<String, String> spInfoMap = SpInfoHandler.getInstance().getSpIdMap().get(sp_id);
                String return_fee_type = spInfoMap != null ? spInfoMap.get("return_fee_type") : null;
                logger.info(sp_id + ",当前企业:" + ("1".equals(is_api_billing) ? "后付费" : "预付费") + ",计费类型:" + return_fee_type + "," + ("1".equals(return_fee_type) ? "提交计费" : "到达计费"));
                // repairData stays true only for againType 0. For types 1 and 2 the workers first
                // check whether each record already arrived, and send skips summary repair.
                boolean repairData = true;
                //查询数据库，看是否还有更多的数据
                List<Map<String, String>> listReportFromDB = getDBResult(againType, map, lastId);
                if ("2".equals(againType) || "1".equals(againType)) {
                    repairData = false;
                }
                // A non-blank sa_id marks an agent enterprise, which follows the agent billing
                // branch below.
                String saId = spInfoMap != null ? spInfoMap.get("sa_id") : null;
                String billingMode;
                // Each pass handles one filtered page. The loop ends on an empty page, an invalid
                // type, a set quota flag, a failed charge check or an exception.
                while (listReportFromDB != null && listReportFromDB.size() > 0) {

                    int size = listReportFromDB.size();
                    logger.debug("listReportFromDB:" + size);
                    // The charge is checked per page only when is_api_billing is not 1. size is
                    // the page's row count, so each part of a long message counts once.
                    if (!"1".equals(is_api_billing)) {
                        String ltPrice;
                        if (StringUtils.isNotBlank(saId)) {
                            //代理商企业,扣完费再处理
                            billingMode = spInfoMap.get("billing_mode");
                            logger.info("企业ID:" + sp_id + ",为代理商企业,代理商ID:" + saId + "计费类型billingMode:" + ("1".equals(billingMode) ? "条数" : "金额") + ",");
                            // Money-based agent billing counts rows per OTYPE, prices each group
                            // and checks the total through bsQuery_money.
                            if (!"1".equals(billingMode)) {
                                Map<String, String> priceMap = new HashMap<>();
                                ltPrice = spInfoMap.get("lt_price");
                                priceMap.put("ltPrice", ltPrice);
                                String ydPrice = spInfoMap.get("yd_price");
                                // A blank yd_price or dx_price falls back to lt_price.
                                if (StringUtils.isBlank(ydPrice)) {
                                    ydPrice = ltPrice;
                                }
                                priceMap.put("ydPrice", ltPrice);
                                String dxPrice = spInfoMap.get("dx_price");
                                if (StringUtils.isBlank(dxPrice)) {
                                    dxPrice = ltPrice;
                                }
                                priceMap.put("dxPrice", ltPrice);
                                logger.info("saId:" + saId + ",ltPrice:" + ltPrice + ",ydPrice:" + ydPrice + ",dxPrice:" + dxPrice + ",");
                                int ltFeeCount = 0;
                                int ydFeeCount = 0;
                                int dxFeeCount = 0;
                                // Rows with OTYPE 1, 2 and 3 are priced with lt, yd and dx prices
                                // respectively; any other OTYPE adds nothing to the total.
                                for (Map<String, String> again_send_record : listReportFromDB) {
                                    String OTYPE = again_send_record.get("OTYPE");
                                    if ("1".equals(OTYPE)) {
                                        ltFeeCount++;
                                    } else if ("2".equals(OTYPE)) {
                                        ydFeeCount++;
                                    } else if ("3".equals(OTYPE)) {
                                        dxFeeCount++;
                                    }
                                }
                                BigDecimal ltPriceBig = new BigDecimal(ltPrice);
                                BigDecimal ydPriceBig = new BigDecimal(ydPrice);
                                BigDecimal dxPriceBig = new BigDecimal(dxPrice);

                                // Example: lt_price 5 with 10 OTYPE 1 rows and yd_price 4 with 4
                                // OTYPE 2 rows gives 50 + 16 = 66. longValue below drops any
                                // fractional part of the total.
                                BigDecimal ltTotalMoney = ltPriceBig.multiply(new BigDecimal(ltFeeCount));
                                BigDecimal ydTotalMoney = ydPriceBig.multiply(new BigDecimal(ydFeeCount));
                                BigDecimal dxTotalMoney = dxPriceBig.multiply(new BigDecimal(dxFeeCount));

                                BigDecimal totalMoney = ltTotalMoney.add(ydTotalMoney).add(dxTotalMoney);
                                logger.info("ltTotalPrice:" + ltTotalMoney + ",ydTotalPrice:" + ydTotalMoney + ",dxTotalPrice:" + dxTotalMoney + ",totalMoney:" + totalMoney);
                                // Any non-zero result (refusal, missing flag or an exception
                                // inside bsQuery_money) marks the task 5 and stops it without
                                // state 3. Pages already dispatched stay sent.
                                int result = bsQuery_money(sp_id, totalMoney.longValue());
                                if (result != 0) {
                                    //变更任务
                                    dao.updateReReportTask(map.get("id"), 5);
                                    return;
                                }


                            } else {
                                // Count-based agent billing charges only when return_fee_type is 1
                                // and the type is 1.
                                if ("1".equals(return_fee_type) && "1".equals(againType)) {
                                    int j = bsQuery_apiV2(sp_id, size, userId, sub_account_billing_mode);
                                    if (j != 0) {
                                        //变更任务
                                        dao.updateReReportTask(map.get("id"), 5);
                                        return;
                                    }
                                    ded_fee += size;
                                }

                            }
                        } else {
                            // Non-agent rules: with return_fee_type 1 only type 1 is charged,
                            // otherwise every type except 2 is charged. Example: return_fee_type 0
                            // and againType 0 with a 300-row page checks a charge of 300.
                            if ("1".equals(return_fee_type)) {
                                if ("1".equals(againType)) {
                                    logger.info("提交计费模式,且为提交失败类型重提,当前需要计费,spId:" + sp_id + ",size:" + size);
                                    int j = bsQuery_apiV2(sp_id, size, userId, sub_account_billing_mode);
                                    if (j != 0) {
                                        //变更任务
                                        dao.updateReReportTask(map.get("id"), 5);
                                        return;
                                    }
                                    ded_fee += size;
                                }
                            } else {
                                if ("2".equals(againType)) {
                                    logger.info("到达计费,重提未知类型,不在重复扣费,spId:" + sp_id);
                                } else {

                                    logger.info("到达计费模式,当前需要计费:spId:" + sp_id + ",size:" + size);
                                    int j = bsQuery_apiV2(sp_id, size, userId, sub_account_billing_mode);
                                    if (j != 0) {
                                        //变更任务
                                        dao.updateReReportTask(map.get("id"), 5);
                                        return;
                                    }
                                    ded_fee += size;
                                }
                            }
                        }
                    }

                    // 创建长短信map处理
                    Map<String, List<Map<String, String>>> longSmsMap = new HashMap<>();
                    // Indexes the page's rows by TASKID-MDN-NUM-SIZES and is shared by every pack
                    // thread of this page. send looks up each part of a long message here by its
                    // NUM, so all parts must be in this page, which getDBResult's complete-group
                    // filter provides.
                    if (CollectionUtils.isNotEmpty(listReportFromDB)) {
                        longSmsMap = listReportFromDB.stream().collect(Collectors.groupingBy(e1 -> e1.get("TASKID") + "-" + e1.get("MDN") + "-" + e1.get("NUM") + "-" + e1.get("SIZES")));
                    }
                    int len = listReportFromDB.size();
                    // Ceiling division: 45 rows with packSize 20 gives 2 + 1 = 3 packs covering
                    // rows 0-19, 20-39 and 40-44. Parts of one long message can land in different
                    // packs; the Redis part counter in send lets whichever thread handles the last
                    // part finish the message.
                    int totalPack = len / packSize + (len % packSize == 0 ? 0 : 1);

                    // Each SendMsgThread counts down once in its finally block, so the latch
                    // reaches zero even when a thread fails.
                    CountDownLatch cdl = new CountDownLatch(totalPack);
                    for (int i = 0; i < totalPack; i++) {
                        int start = i * packSize;
                        int end = Math.min((i + 1) * packSize, len);
                        List<Map<String, String>> sublist = listReportFromDB.subList(start, end);
                        // Each sublist is a view of this page's list, and all threads of the page
                        // share atl, the task map and longSmsMap.
                        SendMsgThread st = new SendMsgThread(sublist, cdl, repairData, map, atl, longSmsMap);
                        st.start();
                    }
                    try {
                        // After 1800 seconds the loop moves on to the next page even if some pack
                        // threads are still running.
                        cdl.await(1800, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // 恢复中断状态
                        Thread.currentThread().interrupt();
                        // The interrupt flag is restored and the RuntimeException is logged by the
                        // outer catch, so the task does not reach state 3.
                        throw new RuntimeException("Thread was interrupted while waiting for completion", e);
                    }

                    // getDBResult stored the last kept row ID of the page under this key; it
                    // becomes the cursor for the next page.
                    lastId = JedisUtil.get("fa_lastId_" + map.get("id"));
                    // completeSize is only logged: the page size when there is no length,
                    // otherwise the running count in atl.
                    long completeSize = 0;
                    if (length == null || "".equals(length)) {
                        completeSize = listReportFromDB.size();
                    } else {
                        long val = atl.get();
                        if (val > 0) {
                            completeSize = val;
                        }
                    }
                    logger.info(sp_id + "重提已完成条数:completeSize:" + completeSize);
                    String taskState = JedisUtil.get("fa-task-" + map.get("id"));
                    // A flag other than 0 means the quota was met while the page was built, so no
                    // further page is fetched. Without a length the key is absent and paging
                    // continues.
                    if (taskState != null && !"0".equals(taskState)) {
                        listReportFromDB = null;
                    } else {
                        // The next page starts after the stored cursor; an invalid type or an
                        // exhausted range returns an empty list and ends the loop.
                        listReportFromDB = getDBResult(againType, map, lastId);
                    }
                }

                // atl counts every record passed to send across all pages, including records for
                // which send returned early.
                int val = atl.get();
                logger.info("fa-task-" + map.get("id") + ",重提共计处理" + val + "条数据");
                if (val > 0) {
                    //变更任务
                    dao.updateReReportTaskNumber(map.get("id"), val);
                }
            }
            //变更任务
            dao.updateReReportTask(map.get("id"), 3);
            logger.info("WorkThread:" + Thread.currentThread().getName() + ",finished map:" + map);
        } catch (Exception e) {
            logger.error("run error:" + map + "_" + e.getMessage(), e);
        } finally {
            // Removing the cached cancelled-task list makes the next run of this task read it from
            // the database again.
            String againId = map.get("id");
            excludeCancelTaskMap.remove(againId);
        }

    }

    /**
     * 获取重提数据库记录
     */
    private List<Map<String, String>> getDBResult(String againType, Map<String, String> pramMap, String lastId) throws SQLException {

        // Only types 0, 1 and 2 are queried; any other value yields an empty page and so ends
        // runAgainSend's loop.
        if (null == againType || (!"1".equals(againType) && !"2".equals(againType) && !"0".equals(againType))) {
            logger.debug("Invalid or null againType: " + againType);
            return Collections.emptyList();
        }
        // Rows after lastId, at most pageSize of them; a null lastId starts from the first row.
        List<Map<String, String>> result = fetchResult(againType, pramMap, pageSize, lastId);
        if (null == result || result.isEmpty()) return Collections.emptyList();
        // Taken before cancelled rows are removed, so a page made only of cancelled rows can still
        // advance the cursor.
        String rawLastId = result.get(result.size() - 1).get("ID");
        String againTaskId = pramMap.get("id");
        // Cancelled send task ids are queried once per run of a resend task and reused for every
        // page.
        List<String> sendTaskIds = excludeCancelTaskMap.get(againTaskId);
        if (null == sendTaskIds) {
            sendTaskIds = dao.selectCanceledTaskList(pramMap);
            excludeCancelTaskMap.put(againTaskId, sendTaskIds);
        }
        //去除已取消的任务id
        if (CollectionUtils.isNotEmpty(sendTaskIds)) {
            Set<String> removedTask = new HashSet<>();
            // Rows whose TASKID is in the cancelled list are removed in place; removedTask only
            // feeds the log.
            Iterator<Map<String, String>> resultIterator = result.iterator();
            while (resultIterator.hasNext()) {
                Map<String, String> map = resultIterator.next();
                String taskId = map.get("TASKID");
                if (sendTaskIds.contains(taskId)) {
                    removedTask.add(taskId);
                    resultIterator.remove();
                }
            }
            logger.info("fa-task-" + againTaskId + ",重提排除已取消的taskIds:" + removedTask + ",查询范围内全部取消的TaskId:" + sendTaskIds);
        }
        // A page made only of cancelled-task rows is skipped, and the next page after it is
        // fetched instead.
        if (CollectionUtils.isEmpty(result)) return getDBResult(againType, pramMap, rawLastId);
        // The cursor is the last remaining row's ID, kept 24 hours under fa_lastId_<id> so
        // runAgainSend can read it back after the page's threads finish.
        lastId = result.get(result.size() - 1).get("ID");
        JedisUtil.setex("fa_lastId_" + pramMap.get("id"), lastId, 24 * 60 * 60);
        List<Map<String, String>> finalList = new LinkedList<>();
        List<String> twoHandle = new ArrayList<>();
        String length = pramMap.get("length");
        String lengthKey = "";
        // Quota counting in the grouping steps only happens when the task has a length.
        if (StringUtils.isNotBlank(length)) {
            //重提短信，需要存redis
            lengthKey = "failAgain-" + pramMap.get("id");
        }
        // Local counter of complete messages used only for logging, separate from the task counter
        // in runAgainSend.
        AtomicInteger atl = new AtomicInteger(0);
        //对结果集按长短信类型分组处理
        Boolean process = groupAndProcess(result, finalList, twoHandle, lastId, lengthKey, pramMap, atl);
        logger.info("fa-task-" + pramMap.get("id") + "-" + lastId + ",重提获取到:" + finalList.size() + "条数据,twoHandle:" + twoHandle.size() + ",process:" + process + ",atl:" + atl.get());
        // false means the quota was reached in the first pass, so incomplete groups are not
        // re-queried.
        if (!process) return finalList;
        if (CollectionUtils.isNotEmpty(twoHandle) && !twoHandle.isEmpty()) {
            processTwoHandle(twoHandle, againType, pageSize, finalList, pramMap, lengthKey, atl);
            logger.info("2-fa-task-" + pramMap.get("id") + "-" + lastId + ",查询重提获取到:" + finalList.size() + "条数据,atl:" + atl.get());
        }
        return finalList;
    }

    /**
     * Splits a page into messages keyed TASKID-MDN-SIZES. A group is complete when its row count
     * equals SIZES, e.g. SIZES 3 with three rows. Complete groups go to finalList and count
     * against the quota, and the rest go to twoHandle by key. Returns false once the quota counter
     * drops to zero or below. Two messages with the same task, number and part count share one
     * key, so their combined rows no longer match SIZES.
     */
    private Boolean groupAndProcess(List<Map<String, String>> result, List<Map<String, String>> finalList, List<String> twoHandle,
                                    String lastId, String lengthKey, Map<String, String> pramMap, AtomicInteger atl) {
        Map<String, List<Map<String, String>>> collect = result.stream().collect(Collectors.groupingBy(e -> e.get("TASKID") + "-" + e.get("MDN") + "-" + e.get("SIZES")));
        Boolean isContinue = true;
        // Iteration follows HashMap order, so which complete groups are taken before the quota
        // stops is not tied to row ID order.
        for (Map.Entry<String, List<Map<String, String>>> entry : collect.entrySet()) {
            List<Map<String, String>> value = entry.getValue();
            Map<String, String> failAgainBO = value.get(0);
            if (!Objects.equals(failAgainBO.get("SIZES"), String.valueOf(value.size()))) {
                // 若一次性查询不全的数据放入第二次查询
                twoHandle.add(entry.getKey());
                logger.info(lastId + ":First pre-processing, key:" + entry.getKey() + ",size != list.size():" + value.size());
                continue;
            }
            // The group that brings the counter to zero is still added before the loop stops.
            // Example: length 2 gives counter 2; the second complete group makes it 0, is kept,
            // and sets fa-task-<id> to 1.
            finalList.addAll(value);
            atl.incrementAndGet();
            if (StringUtils.isNotBlank(lengthKey)) {
                Long incr = JedisUtil.incrBy(lengthKey, -1L);
                if (incr <= 0) {
                    JedisUtil.set("fa-task-" + pramMap.get("id"), "1");
                    logger.info("需要重提的数量已经满足，lengthKey:" + lengthKey + " incr:" + incr);
                    isContinue = false;
                    break;
                }
            }
        }
        return isContinue;
    }


    /**
     * Re-queries each incomplete group in parallel by taskid, mdn and sizes with no cursor,
     * keeping only results with exactly SIZES rows. The kept groups are then appended one by one
     * under the same quota rule as groupAndProcess. Groups that fail to parse, fail to load or
     * still miss parts are left out of this page.
     */
    private void processTwoHandle(List<String> twoHandle, String againType, int pageSize, List<Map<String, String>> finalList, Map<String, String> pramMap, String lengthKey, AtomicInteger atl) {
        List<List<Map<String, String>>> results = twoHandle.parallelStream()
                .map(key -> parseKey(key, pramMap))
                .filter(Objects::nonNull)
                .map(t -> fetchTwoResult(t, againType, pageSize))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        // This loop is sequential, so the quota counter drops in result order. A break leaves the
        // remaining results out, and runAgainSend sees the set flag after the page.
        for (List<Map<String, String>> result : results) {
            finalList.addAll(result);
            atl.incrementAndGet();
            if (StringUtils.isNotBlank(lengthKey)) {
                Long incr = JedisUtil.incrBy(lengthKey, -1L);
                if (incr <= 0) {
                    JedisUtil.set("fa-task-" + pramMap.get("id"), "1");
                    logger.info("需要重提的数量已经满足，lengthKey:" + lengthKey + " incr:" + incr);
                    break;
                }
            }
        }
    }

    /**
     * Turns a TASKID-MDN-SIZES key back into query parameters on a copy of the task map, so the
     * parallel queries do not share one map. The key is split at every hyphen, so a value
     * containing one shifts the parts; fewer than three parts returns null, which filters the
     * group out.
     */
    private Map<String, String> parseKey(String key, Map<String, String> pramMap) {
        try {
            String[] split = key.split("-");
            if (split.length < 3) {
                return null;
            }
            Map<String, String> twoMap = new HashMap<>(pramMap);
            twoMap.put("taskid", split[0]);
            twoMap.put("mdn", split[1]);
            twoMap.put("sizes", split[2]);
            return twoMap;
        } catch (Exception e) {
            logger.error("Error parsing key: " + key, e);
            return null;
        }
    }

    /**
     * Loads all rows of one message with a null cursor, so rows before the current page are
     * included. Query errors are logged and give null. The Integer from sizes is unboxed for the
     * comparison with size(), and any mismatch returns null, which drops the group.
     */
    private List<Map<String, String>> fetchTwoResult(Map<String, String> twoMap, String againType, int pageSize) {
        List<Map<String, String>> twoResult = null;
        Instant start = Instant.now();
        try {
            switch (againType) {
                case AGAIN_TYPE_SUBMIT_NO_REPORT:
                    //重推提交无报告的短信
                    twoResult = dao.listSubmitNoReport(twoMap, pageSize, null);
                    break;
                case AGAIN_TYPE_NO_REPORT_FROM_DB:
                    //重推无报告短信
                    twoResult = dao.listNoReportFromDB(twoMap, pageSize, null);
                    break;
                case AGAIN_TYPE_REPORT_FROM_DB:
                    //有状态报告短信
                    twoResult = dao.listReportFromDB(twoMap, pageSize, null);
                    break;
                default:
                    logger.debug("Unsupported againType: " + againType);
                    break;
            }
        } catch (Exception e) {
            logger.error("Error fetching two result: " + twoMap + "_" + e.getMessage(), e);
        }
        String key = twoMap.get("taskid") + "-" + twoMap.get("mdn") + "-" + twoMap.get("sizes");
        Instant end = Instant.now();
        logger.info("Second pre-processing, twoMap:" + key + " ,list:" + (twoResult != null ? twoResult.size() : "null") + ",time:" + Duration.between(start, end).toMillis());
        return twoResult != null && (Integer.valueOf(twoMap.get("sizes")) == twoResult.size()) ? twoResult : null;
    }

    /**
     * Dispatches the page query to the DAO method for the task type; an unknown type gives an
     * empty list.
     */
    private List<Map<String, String>> fetchResult(String againType, Map<String, String> pramMap, int pageSize, String lastId) throws SQLException {
        switch (againType) {
            case AGAIN_TYPE_SUBMIT_NO_REPORT:
                //重推提交无报告的短信
                return dao.listSubmitNoReport(pramMap, pageSize, lastId);
            case AGAIN_TYPE_NO_REPORT_FROM_DB:
                //重推无报告短信
                return dao.listNoReportFromDB(pramMap, pageSize, lastId);
            case AGAIN_TYPE_REPORT_FROM_DB:
                //有状态报告短信
                return dao.listReportFromDB(pramMap, pageSize, lastId);
            default:
                logger.debug("Unsupported againType: " + againType);
                return Collections.emptyList();
        }
    }

    /**
     * Worker for one pack of a page: sends each non-null record through send and counts down the
     * shared latch when done.
     */
    class SendMsgThread extends Thread {
        private List<Map<String, String>> listReportFromDB;

        private CountDownLatch cdl;

        private Map<String, String> map;

        private boolean repairData;

        private AtomicInteger atl;

        private Map<String, List<Map<String, String>>> longSmsMap;

        public SendMsgThread(List<Map<String, String>> listReportFromDB, CountDownLatch cdl, boolean repairData, Map<String, String> map, AtomicInteger atl, Map<String, List<Map<String, String>>> longSmsMap) {
            super();
            this.listReportFromDB = listReportFromDB;
            this.cdl = cdl;
            this.map = map;
            this.repairData = repairData;
            this.atl = atl;
            this.longSmsMap = longSmsMap;
        }

        @Override
        public void run() {
            try {
                String channelId = map.get("oldchannel");
                String resend_channelId = map.get("newchannel");
                int arrivedCount;
                for (int i = 0; i < listReportFromDB.size(); i++) {
                    Map<String, String> again_send_record = listReportFromDB.get(i);
                    if (again_send_record != null) {
                        try {
                            //过滤掉已经到达 的短信
                            if (repairData) {
                                // For type 0 every record is resent with summary repair enabled.
                                send(channelId, resend_channelId, again_send_record, map, true, atl, longSmsMap);
                            } else {
                                // For types 1 and 2 a record is resent only when getArriceById
                                // returns zero, and summary repair is off.
                                arrivedCount = dao.getArriceById(again_send_record);
                                if (arrivedCount == 0) {
                                    send(channelId, resend_channelId, again_send_record, map, false, atl, longSmsMap);
                                }
                            }
                        } catch (Exception e) {
                            // A failing record is logged and the pack continues with the next one.
                            logger.error("process line error: " + e.getMessage(), e);
                        }

                    }
                }
            } catch (Exception e) {
                logger.error("process line error: " + e.getMessage(), e);

            } finally {
                // Counting down in finally keeps runAgainSend from waiting the full timeout when a
                // pack fails.
                if (cdl != null) {
                    cdl.countDown();
                }
            }
        }
    }

    /**
     * Resends one record. It works out the source and calling number for the resend channel,
     * writes a log line to MQ or Redis, and pushes a JSON message onto the channel queue
     * pm_<channel>. For a long message only the call handling the last part does this, once for
     * the whole message, with all part SNs and all part IDs passed to deleteArrive; earlier parts
     * return after raising the Redis part counter. Every exception is logged here and not passed
     * on.
     */
    private void send(String channelId, String resend_channelId, Map<String, String> again_send_record, Map<String, String> map, Boolean isRepairData, AtomicInteger atl, Map<String, List<Map<String, String>>> longSmsMap) {
        logger.info("into send");
        try {

            String againId = map.get("id");
            String val = map.get("length");
            int count;
            // Counted before any check, so records that return early still add to the task's
            // processed count.
            count = atl.incrementAndGet();
            logger.debug("本次任务ID:" + againId + ",重提总数:" + val + ",当前计数:" + count);
            // Without a new channel nothing is sent.
            if (resend_channelId == null) {
                return;
            }
            // 新回执日志发送给web
            String id = again_send_record.get("ID");
            String source = again_send_record.get("SOURCE");
            String mdn = again_send_record.get("MDN");
            String taskid = again_send_record.get("TASKID");
            String spid = again_send_record.get("SPID");
            String content = again_send_record.get("CONTENT");
            String callmdn = again_send_record.get("CALLMDN");
            String size = again_send_record.get("SIZES");
            String sn = again_send_record.get("SN");
            String num = again_send_record.get("NUM");
            String stat = again_send_record.get("STAT_DESC");
            String msgId = again_send_record.get("MESSAGEID");
            String sendtime = again_send_record.get("SEND_TIME");
            String otype = again_send_record.get("OTYPE");
            String province = again_send_record.get("PROVINCE");
            String sign = again_send_record.get("SIGN");
            String starttime = map.get("starttime");
            String endtime = map.get("endtime");
            // A channel id starting with g names a group: the text after g goes to
            // getSpGroupWeightOneChannel, whose result replaces the resend channel.
            if (resend_channelId.startsWith("g")) {
                String gId = resend_channelId.substring(1);
                resend_channelId = ReturnCodeReSendHandler.getSpGroupWeightOneChannel(gId, channelId);
                logger.info("本次任务ID:" + taskid + ",resend_channelId:" + resend_channelId);
            }

            JSONObject json = new JSONObject();
            // "".endsWith(source) is true only for an empty source, so this branch covers null and
            // empty values.
            if (source == null || "".endsWith(source)) {
                //历史数据的source为空 ，根据taskID处理一下；目前是job提交、和web提交三种服务器；
                if (taskid != null && taskid.length() >= 18) {
                    String serverId = taskid.substring(12, 13);
                    if (!"2".equals(serverId)) {
                        // http默认 api，mdn "00" 开头为interapi
                        if (mdn.startsWith("00")) {
                            source = "interapi";
                        } else {
                            source = "api";
                        }
                    } else {
                        source = "web";
                    }
                }
            }
            json.put("source", source);
            json.put("mdn", mdn);
            json.put("spId", spid);
            json.put("content", content);
            json.put("taskId", taskid);
            // Access-number prefixes of the old and new channels, used below to rewrite the
            // calling number.
            String oldPrefix = ChannelBackCodeHandler.getChannelAccesNum(channelId);
            String newPrefix = ChannelBackCodeHandler.getChannelAccesNum(resend_channelId);

            //重定向通道签名处理
            String newcallmdn = null;
            if (content != null && !"".equals(content)) {
                // The result is either channel:callmdn, whose channel part also replaces the
                // resend channel, or a plain calling number; null leaves the fallbacks below to
                // decide.
                String newcallmdn_paid = ReturnCodeReSendHandler.getSignChannelAccess(content, channelId,
                        resend_channelId, callmdn, spid, oldPrefix, newPrefix, otype, sn, taskid, mdn, "");
                if (newcallmdn_paid != null) {
                    if (newcallmdn_paid.contains(":")) {
                        // A limit of 2 splits only at the first colon, so any later colons stay in
                        // the calling number.
                        String[] ss = newcallmdn_paid.split(":", 2);
                        newcallmdn = ss[1];
                        String new_resend_channelId = ss[0];
                        logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid + ",newcallmdn:" + newcallmdn
                                + ",old_resend_channelId:" + resend_channelId + ",new_resend_channelId:" + new_resend_channelId);
                        resend_channelId = ss[0];
                    } else {
                        newcallmdn = newcallmdn_paid;
                        logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid + ",oldcallmdn:" + callmdn
                                + ",newcallmdn:" + newcallmdn + ",new_resend_channelId:" + resend_channelId);
                    }
                }
            }
            // Fallback that swaps the old prefix for the new one, e.g. callmdn 1069001234 with
            // prefixes 10690 and 10691 gives 1069101234. replaceFirst reads oldPrefix as a regular
            // expression.
            if (newcallmdn == null && callmdn != null && oldPrefix != null && newPrefix != null) {
                newcallmdn = callmdn.replaceFirst(oldPrefix, newPrefix);
            }
            String extendNum = map.get("extendNum");
            // A task-level extendNum overrides every number worked out above with newPrefix
            // followed by extendNum.
            if (StringUtils.isNotBlank(extendNum)) {
                newcallmdn = newPrefix + extendNum;
            }
            json.put("callMdn", newcallmdn);

            json.put("size", size);
            json.put("version", "smsapp");
            json.put("again_send", "arrive");
            if (sn != null && !"".equals(sn)) {
                json.put("sn", sn);
            }

            StringBuffer sb = new StringBuffer();
            // Repeat key c_<taskid>_<mdn>_<num><msgId>_<spid>; num and msgId are joined with no
            // separator.
            sb.append("c_").append(taskid).append("_").append(mdn).append("_").append(num).append(msgId).append("_").append(spid);
            String repeatId = sb.toString();

            List<String> ids = new ArrayList<>();

            // The log line keeps the original channel and calling number and appends the new
            // channel after a tab.
            String msg = UnKnowReportTaskHandler.getReportString(spid, taskid, msgId, mdn, callmdn, num, size, sn, source, content, channelId, stat, sendtime,"", "", "");
            msg = msg + "\tRESEND_CHANNELID=" + resend_channelId;
            int totalSize = 0;
            // Multi-part messages are counted in Redis db 7 under the original channel, with an
            // 8-hour expiry. Example with size 3: the first two parts get 1 and 2 and return here
            // without pushing anything; the third gets 3, clears the counter and goes on for the
            // whole message. A size of 1 or empty skips this block and leaves totalSize 0.
            if (!"1".equals(size) && size != null && !"".equals(size)) {
                String key = "rl_" + taskid + "_" + mdn + "_" + channelId;
                Long flag1 = JedisUtil.incrBy(REDIS_MSGID_DATABASE_NUM_, key, 1L);
                JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, key, 8 * 60 * 60);
                logger.info(key + ",len:" + flag1 + ",size:" + size);
                if (flag1 != Long.valueOf(size)) {
                    // 还没完全匹配，只发不做其他处理
                    JedisUtil.del(REDIS_REPEAT_DATABASE_NUM_, repeatId);
                    return;
                }
                JedisUtil.del(REDIS_MSGID_DATABASE_NUM_, key);
                JedisUtil.del(REDIS_REPEAT_DATABASE_NUM_, repeatId);

                if (StringUtils.isNotBlank(size) && Integer.parseInt(size) > 1) {
                    totalSize = Integer.parseInt(size);
                    //获取单元长短信回执中cmpp包的sn,并按照sn顺序拼装
                    if (StringUtils.isNotBlank(sn) && sn.startsWith("cmpp:")) {
                        StringBuffer strSn = new StringBuffer();
                        for (int i = 0; i < totalSize; i++) {
                            String longKey = taskid + "-" + mdn + "-" + i + "-" + size;
                            // NUM must run from 0 to size-1. A part missing from longSmsMap gives
                            // a null list, and the resulting exception is caught at the end of
                            // send, so the message is not pushed.
                            Map<String, String> longSms = longSmsMap.get(longKey).get(0);
                            logger.info("longkey:" + longKey + ",sn:" + longSms.get("SN"));
                            if (i == 0) {
                                strSn.append(longSms.get("SN"));
                                continue;
                            }
                            String prefixStr = StringUtil.getPrefixSubString(sn, ":");
                            strSn.append(",").append(longSms.get("SN").replaceAll(prefixStr, ""));
                        }
                        json.put("sn", strSn.toString());
                    }
                    // Collects the ID of every part for deleteArrive below.
                    for (int i = 0; i < totalSize; i++) {
                        String longKey = taskid + "-" + mdn + "-" + i + "-" + size;
                        Map<String, String> longSms = longSmsMap.get(longKey).get(0);
                        ids.add(longSms.get("ID"));
                    }
                }
            }
            // The log line goes to again_send_indb, through SendToMQHandler for rocket or onto the
            // Redis list of that name in db 0.
            if ("rocket".equals(mq_type)) {
                boolean send_result = sendToMQHandler.send(msg, "again_send_indb", "again2");
                logger.info("mq send send_result:" + send_result + ",again_send_indb," + msg);
            } else {
                Long len = JedisUtil.lpush(0, "again_send_indb", msg);
                logger.info("redis send len2:" + len + ",again_send_indb," + msg);
            }

            // An empty content stops after the log line, with no deletion, summary repair or
            // channel queue push.
            if (content == null || "".equals(content)) {
                // 无需修复汇总
                return;
            }
            long begin = System.currentTimeMillis();
            JedisUtil.del(REDIS_REPEAT_DATABASE_NUM_, repeatId);
            Integer delR = null;
            // ids is filled only for multi-part messages, so single messages never reach
            // deleteArrive; a null result gets exactly one retry.
            if (CollectionUtils.isNotEmpty(ids)) {
                delR = dao.deleteArrive(ids, starttime);
                logger.info("deleteArrive:" + StringUtils.join(ids, ",") + ",size:" + delR + ",taskId:" + taskid + ",mdn:" + mdn);
                if (null == delR) {
                    delR = dao.deleteArrive(ids, starttime);
                    logger.info("第二重试 deleteArrive:" + StringUtils.join(ids, ",") + ",size:" + delR + ",taskId:" + taskid + ",mdn:" + mdn);
                }
            }
            long d1 = System.currentTimeMillis() - begin;
            begin = System.currentTimeMillis();
            // Summary counts are moved only for type 0 resends of multi-part messages, by
            // totalSize parts.
            if (isRepairData && totalSize > 0) {
                repairSmsSummary(spid, channelId, taskid, source, otype, province, sign, totalSize, resend_channelId);
            }
            long d2 = System.currentTimeMillis() - begin;
            begin = System.currentTimeMillis();
            // Resend marker keys for the new channel are removed in the default db and in db 5;
            // the delete counts are only logged.
            String resendKeyFlag = "nx_" + resend_channelId + taskid + mdn;
            Long delCount = JedisUtil.del(resendKeyFlag);
            if (delCount != null) {
                logger.info("del success resendKeyFlag:" + resendKeyFlag + ",delCount:" + delCount);
            }
            // 重提成功，帮他删除第二次重复队列数据 rl_taskid_mdn_channelid
            String repeatKeyFlag = "rl_" + taskid + "_" + mdn + "_" + resend_channelId;
            Long delCount2 = JedisUtil.del(5, repeatKeyFlag);
            if (delCount2 != null) {
                logger.info("del success repeatKeyFlag:" + repeatKeyFlag + ",delCount:" + delCount2);
            }
            // The JSON goes onto pm_<resend channel> in db Constants.CHANNEL_QUEUE_INDEX; d1, d2
            // and d3 time the delete, the repair and the Redis steps.
            Long queue_size = JedisUtil.lpush(Constants.CHANNEL_QUEUE_INDEX, "pm_" + resend_channelId, json.toJSONString());
            long d3 = System.currentTimeMillis() - begin;
            logger.info(resend_channelId + ",len:" + queue_size + ",lpush:" + json + "(" + d1 + "," + d2 + "," + d3 + "ms)");

        } catch (Exception e) {
            logger.error("run error:" + map + "_" + e.getMessage(), e);
        }
    }

    /**
     * Checks a count charge of allnumber through SpChargeHandler.validDayMonthChargeOperate.
     * Returns 0 only when the result has flag 0, and 1 for any other flag, a missing flag or an
     * exception, which callers treat as a failed charge.
     */
    private static int bsQuery_apiV2(String spid, long allnumber, String userId, String sub_account_billing_mode) {
        int lockReserveResult = 1;
        long begin = System.currentTimeMillis();
        try {
            Map<String, Long> resultMap = SpChargeHandler.validDayMonthChargeOperate(spid, userId, allnumber, sub_account_billing_mode);
            if (resultMap.containsKey("flag")) {
                long result = resultMap.get("flag");
                if (result == 0L) {
                    lockReserveResult = 0;
                }
            }
            long duration = System.currentTimeMillis() - begin;
            logger.info(spid + "," + allnumber + ",checkfee:" + lockReserveResult + "(" + duration + "ms)");
        } catch (Exception e) {
            logger.error(spid + "," + allnumber + "_" + e.getMessage(), e);
        }
        return lockReserveResult;
    }


    /**
     * Moves value parts in 30-second Redis summaries from the original channel to the resend
     * channel. It lowers af and the old channel's ss or sf field and raises the new channel's
     * field, then lowers af in the web, per-enterprise and signature summaries. Each bucket write
     * also sets field pnow to 0 in the matching flag hash. Field keys end with 20 plus the first
     * six characters of taskid. An exception stops the remaining writes, leaves earlier ones
     * applied, and is only logged.
     */
    private void repairSmsSummary(String spid, String channelid, String taskid, String source, String otype,
                                  String province, String sign, long value, String resend_channelId) {
        try {
            long begin = System.currentTimeMillis();
            String stat_type = "af";
            StringBuffer sb1;
            // 按30秒汇总
            sb1 = new StringBuffer();
            // Floors the current epoch second to a multiple of 30, e.g. 1000000015 becomes
            // 999999990, so every update within the same 30 seconds shares one bucket key.
            long pnow = System.currentTimeMillis() / 1000 / 30 * 30;
            String key = "provc_sum_" + pnow;
            String key_flag = "provc_sum_flag";
            // MMS sources use separate province buckets and their own flag hash.
            if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
                key = "provc_mms_sum_" + pnow;
                key_flag = "provc_mms_sum_flag";
            }
            String spDayKey = sb1.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_")
                    .append(province).append("_20").append(taskid.substring(0, 6)).toString();
            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            // Example with value 3, old channel 12 and resend channel 15: af loses 3, ss for
            // channel 12 loses 3, and ss for channel 15 gains 3.
            JedisUtil.hincby(key, spDayKey, -value);
            logger.info("taskid:" + taskid + ",key:" + spDayKey + ",pnow:" + pnow + ",provc_sum(" + (System.currentTimeMillis() - begin) + "ms)");

            // Channel 0 books its counts as sf, any other channel as ss.
            if ("0".equals(channelid)) {
                // 扣减失败数
                String sub_stat_type = "sf";
                StringBuffer sb2 = new StringBuffer();
                String sub_spDayKey = sb2.append(sub_stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_")
                        .append(province).append("_20").append(taskid.substring(0, 6)).toString();
                JedisUtil.hincby(key, sub_spDayKey, -value);
            } else {
                // 扣减成功数
                String sub_stat_type = "ss";
                StringBuffer sb2 = new StringBuffer();
                String sub_spDayKey = sb2.append(sub_stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_")
                        .append(province).append("_20").append(taskid.substring(0, 6)).toString();
                JedisUtil.hincby(key, sub_spDayKey, -value);
            }

            // A blank resend channel only removes counts and adds none; resend channel 0 again
            // maps to sf.
            if (StringUtils.isNotBlank(resend_channelId)) {
                // 重提
                StringBuffer sb2 = new StringBuffer();
                String sub_stat_type = "ss";
                //加上成功的
                if ("0".equals(resend_channelId)) {
                    sub_stat_type = "sf";
                }
                String sub_spDayKey = sb2.append(sub_stat_type).append("_").append(spid).append("_").append(resend_channelId).append("_").append(otype).append("_")
                        .append(province).append("_20").append(taskid.substring(0, 6)).toString();
                JedisUtil.hincby(key, sub_spDayKey, value);
            }

            // Web sources also lower af_<taskid> in the per-task web bucket web_ts_<pnow>.
            if ("mmsweb".equals(source) || "web".equals(source)) {
                // WEB发送对网页里未发送的值加回来
                // web发送的短信未发送，系统重发，此时日志里会有未发送和发送的值。如果请求的是带状态报告的接口，则通过状态报告对未发送的值减掉
                // 也就是说对源网页计数还要减，减掉就对了
                begin = System.currentTimeMillis();
                key = "web_ts_" + pnow;
                StringBuffer sb = new StringBuffer();
                String field = sb.append(stat_type).append("_").append(taskid).toString();
                JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
                JedisUtil.hincby(key, field, -value);
                logger.info("web_sum key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms)");
            }

            // 按30秒汇总
            begin = System.currentTimeMillis();
            // Per-enterprise bucket, whose field has no channel, OTYPE or province.
            sb1 = new StringBuffer();
            key_flag = "sp_sum_flag";
            key = "sp_sum_" + pnow;
            if ("mmsweb".equals(source) || "mmsapi".equals(source)) {
                key = "sp_mms_sum_" + pnow;
                key_flag = "sp_mms_sum_flag";
            }
            spDayKey = sb1.append(stat_type).append("_").append(spid).append("_20").append(taskid.substring(0, 6)).toString();
            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, -value);
            logger.info("taskid:" + taskid + ",key:" + spDayKey + ",pnow:" + pnow + ",sp_sum(" + (System.currentTimeMillis() - begin) + "ms)");

            // 签名
            begin = System.currentTimeMillis();
            // Signature bucket keyed by channel, OTYPE and sign; MMS sources are not separated
            // here.
            key = "signc_sum_" + pnow;
            key_flag = "signc_sum_flag";
            StringBuffer sb2 = new StringBuffer();
            spDayKey = sb2.append(stat_type).append("_").append(spid).append("_").append(channelid).append("_").append(otype).append("_").append(sign)
                    .append("_20").append(taskid.substring(0, 6)).toString();
            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            JedisUtil.hincby(key, spDayKey, -value);
            logger.info("taskid:" + taskid + ",key:" + spDayKey + ",pnow:" + pnow + ",sign_sum(" + (System.currentTimeMillis() - begin) + "ms)");
        } catch (Exception e) {
            logger.warn("repairSmsSummary error: " + e.getMessage(), e);
        }

    }

    /**
     * Same contract as bsQuery_apiV2 but checks a money amount through
     * SpChargeHandler.validDayMonthChargeMoney: 0 only when flag is 0, otherwise 1.
     */
    private static int bsQuery_money(String spId, long allMoney) {

        int lockReserveResult = 1;
        long begin = System.currentTimeMillis();
        try {

            Map<String, Long> resultMap = SpChargeHandler.validDayMonthChargeMoney(spId, allMoney);
            if (resultMap.containsKey("flag")) {
                long result = resultMap.get("flag");
                if (result == 0) {
                    lockReserveResult = 0;
                }
            }
            long duration = System.currentTimeMillis() - begin;
            logger.info(spId + "," + allMoney + ",checkFee result:" + lockReserveResult + "(" + duration + "ms)");
        } catch (Exception e) {
            logger.error(spId + ",checkFee:" + allMoney + "exception:" + e.getMessage(), e);
        }
        return lockReserveResult;

    }

}
