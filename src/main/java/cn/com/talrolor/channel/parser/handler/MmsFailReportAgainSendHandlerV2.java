/*
 * Runs a background loop that picks up MMS fail-resend tasks from the database and replays their
 * failed records onto a new channel. Each task is read page by page through an id cursor. Each
 * page is filtered and summarised into fee counts and per-dimension counts, then charge-checked
 * unless the enterprise is post-paid, and backed up to a JSON file, with the id range deleted for
 * againType 0. The page is then split into packs that worker threads send. A shared AtomicInteger
 * per task counts sent records against the task's length cap. A Redis flag lets the workers stop
 * the page loop once that cap is passed.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.FailAgainBO;
import cn.com.talrolor.bo.FailAgainParamsBO;
import cn.com.talrolor.channel.dao.MmsFailReportAgainSendDAOV2;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MmsFailAgainUtil;
import cn.com.talrolor.util.SnowflakeIdWorker;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 彩信提交或状态失败重提
 */
public class MmsFailReportAgainSendHandlerV2 extends HookThread {

    private static Logger logger = LoggerFactory.getLogger(MmsFailReportAgainSendHandlerV2.class);

    /**
     * Read once at class load. The value "rocket" selects RocketMQ here and in pushMessage; any
     * other value, including null, sends through a Redis list instead.
     */
    private static String mq_type = SystemMessage.getString("mq_type");

    /**
     * Stays null unless mq_type is "rocket"; pushMessage only dereferences it behind the same
     * check, so the two must keep matching.
     */
    private static SendToMQHandler sendToMQHandler = null;

    public static int REDIS_MSGID_DATABASE_NUM_ = 7;

    public static int REDIS_REPEAT_DATABASE_NUM_ = 1;

    /**
     * DB原始数据查询每页大小
     */
    private final int sourcePageSize = 100000;

    /**
     * 每个发送线程处理的数据量
     */
    public static final int packSize = SystemMessage.getInteger("packSize", 2000);

    /**
     * 平台接口提交相关错误码
     */
    public static final String platform_error_code = SystemMessage.getString("platform_error_code", "GB:0012");

    public static int await = SystemMessage.getInteger("await", 5);

    /**
     * 重提json数据本地存储路径
     */
    private final String failAgainJsonDataPath = SystemMessage.getString("mmsFailAgainJsonDataPath", "/data/flume/fail/mms_again_send_json");

    /**
     * Rows whose source is mmsweb or mmsapi go into the Mms summary maps and the template map; all
     * others go into the Sms maps. Rows from mmsweb or web are also counted per web task.
     */
    private static final String MMS_WEB_SOURCE = "mmsweb";

    private static final String MMS_API_SOURCE = "mmsapi";

    private static final String WEB_SOURCE = "web";

    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Formats today's date as year-month-day for the last argument of every chargeValidMms call.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * One DAO per handler instance serves every query, state update and delete, including those
     * made from worker threads through getDBResult's caller.
     */
    private final MmsFailReportAgainSendDAOV2 dao = new MmsFailReportAgainSendDAOV2();

    static {
        // Runs once per class load, before any instance exists, so the MQ handler is ready before
        // the first task is processed.
        if ("rocket".equals(mq_type)) {
            sendToMQHandler = SendToMQHandler.getInstance();
        }
    }

    /**
     * Loops until the inherited stop flag is set. Each pass fetches pending tasks and runs them
     * one after another on this thread. Exceptions are logged so the loop survives them, and it
     * sleeps 10 seconds after every pass, whether or not any tasks were found.
     */
    @Override
    public void run() {
        while (!stop) {
            try {
                List<Map<String, String>> reReportTask = dao.getFailReportTask();
                logger.info("MmsFailReportAgainSendHandlerV2 list size:{},content:{}", reReportTask.size(), reReportTask);
                if (!reReportTask.isEmpty()) {
                    for (Map<String, String> map : reReportTask) {
                        // A fresh counter per task keeps each task's length cap separate; the
                        // worker threads of that task all share this one instance.
                        AtomicInteger atl = new AtomicInteger();
                        runAgainSend(map, atl);
                    }
                }
            } catch (Exception e) {
                logger.error(e.getMessage() + "_", e);
            }
            try {
                // An interrupt during the sleep is only logged; the loop then re-checks stop and
                // carries on.
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                logger.error("MmsFailReportAgainSendHandlerV2 error:" + e.getMessage(), e);
            }
        }
    }

    /**
     * 分批次加载DB数据进行重发提，每页最大数据量为sourcePageSize
     *
     * @param map
     * @param atl    重发计数
     */
    public void runAgainSend(Map<String, String> map, AtomicInteger atl) {
        // A new worker is built per call. Its id tags this run's log lines and backup file names,
        // and it is passed to every DAO query and delete.
        SnowflakeIdWorker idWorker = new SnowflakeIdWorker(0, 0);
        long serviceId = idWorker.nextId();
        logger.info("MmsFailReportAgainSendHandlerV2 runAgainSend map:{}, serviceId:{}", map, serviceId);
        try {
            // The task is set to state 2 before any rows are read. It ends with state 3 when the
            // run finishes or finds nothing, or with state 5 when a charge check fails.
            dao.updateReReportTask(map.get("id"), 2);
            if (map != null) {
                String sp_id = map.get("sp_id");
                String againType = map.get("againType");
                String length = map.get("length");

                // With a length cap set, mms-fa-task-<id> is reset to "0" and expires after 24
                // hours. send writes "1" once the cap is passed, and the page loop stops on any
                // value other than null or "0".
                if (length != null && !length.isEmpty()) {
                    JedisUtil.set("mms-fa-task-" + map.get("id"), "0");
                    JedisUtil.expire("mms-fa-task-" + map.get("id"), 24 * 3600);
                }

                // When the enterprise is not in the SpInfoHandler cache, is_api_billing stays
                // null, so billing runs as for prepaid, and userId stays empty.
                Map<String, String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(sp_id);
                String is_api_billing = null;
                String userId = "";
                String sub_account_billing_mode = "";
                if (spinfo != null) {
                    is_api_billing = spinfo.get("is_api_billing");
                    userId = spinfo.get("user_id");
                }

                // The cursor starts null for the first page; after each batch it takes the id of
                // the last row left, and the next getDBResult call receives it.
                String lastId = null;
                // The page size is capped by the task length, e.g. length "500" gives 500; a blank
                // or "0" length keeps 100000. A non-numeric length throws and is caught at the
                // end.
                int pageSize = sourcePageSize;
                String lengthStr = map.get("length");
                if (StringUtils.isNotBlank(lengthStr) && !"0".equals(lengthStr)) {
                    int lengthValue = Integer.parseInt(lengthStr);
                    if (pageSize > lengthValue) {
                        pageSize = lengthValue;
                    }
                }
                // 获取通道ID和重发通道ID
                String channelId = map.get("oldchannel");
                String resend_channelId = map.get("newchannel");
                // 获取计费方式
                Map<String, String> spInfoMap = SpInfoHandler.getInstance().getSpIdMap().get(sp_id);
                if (spInfoMap == null) {
                    spInfoMap = new HashMap<>();
                }
                // The log below treats "1" as submit billing and any other value, including null,
                // as arrival billing; the branches below follow the same split.
                String return_fee_type = spInfoMap.get("return_fee_type");
                String saId = spInfoMap.get("sa_id");

                //代理商企业需要按运营商汇总计费条数
                boolean isNeedSummaryOtype = StringUtils.isNotBlank(saId);
                logger.info("当前企业:" + ("1".equals(is_api_billing) ? "后付费" : "预付费") + ",计费类型:" + return_fee_type + "," + ("1".equals(return_fee_type) ? "提交计费" : "到达计费") + "," + serviceId);
                // Stays true only when againType is neither 1 nor 2. In that case each batch's
                // summary counts are subtracted from the Redis summary hashes after sending.
                boolean repairData = true;
                //从数据库加载第一批重提数据
                List<FailAgainBO> listReportFromDB = getDBResult(againType, map, lastId, pageSize, serviceId);
                // An empty or null first page ends the task at state 3 without touching counts,
                // files or Redis.
                if (listReportFromDB == null || listReportFromDB.isEmpty()) {
                    dao.updateReReportTask(map.get("id"), 3);
                    return;
                }
                // Numbers the batches from 1 and goes into the backup file name, so the files of
                // one run never overwrite each other.
                int failAgainTimes = 0;
                //数据库bitch读取处理
                while (listReportFromDB != null && !listReportFromDB.isEmpty()) {
                    logger.info("failAgainTimes:" + failAgainTimes + "," + serviceId);
                    failAgainTimes++;
                    //againType为1、2时不修复汇总数据
                    if ("2".equals(againType) || "1".equals(againType)) {
                        repairData = false;
                    }
                    // 汇总本批数据,计算计费条数
                    int bitchSize = listReportFromDB.size();
                    logger.info("bitchSize:" + bitchSize + "," + serviceId);
                    // Taken before failAgainSummaryList, which removes rows with num other than 0
                    // from this same list in place; if it removes them all, this id still advances
                    // the cursor.
                    String pageLastId = listReportFromDB.get(bitchSize - 1).getId();
                    FailAgainParamsBO failAgainParamsResult = this.failAgainSummaryList(listReportFromDB, serviceId, isNeedSummaryOtype, return_fee_type, againType);
                    int feeCount = failAgainParamsResult.getFeeCount();
                    //针对代理商业务,分运营商计费请求
                    Map<String, String> priceMap = new HashMap<>();
                    //后付费业务不计费、也不检验余额
                    if (!"1".equals(is_api_billing)) {
                        // Agent enterprises are checked per billing_mode. A value of "1" checks
                        // feeCount when positive; any other value prices each operator, with yd
                        // and dx falling back to the lt price.
                        if (StringUtils.isNotBlank(saId)) {//代理商企业
                            String billingMode = spInfoMap.get("billing_mode");
                            logger.info("企业ID:" + sp_id + ",为代理商企业,代理商ID:" + saId + "计费类型billingMode:" + ("1".equals(billingMode) ? "条数" : "金额") + "," + serviceId);
                            if (!"1".equals(billingMode)) {
                                String ltPrice = spInfoMap.get("lt_price");
                                priceMap.put("ltPrice", ltPrice);
                                String ydPrice = spInfoMap.get("yd_price");
                                if (StringUtils.isBlank(ydPrice)) {
                                    ydPrice = ltPrice;
                                }
                                priceMap.put("ydPrice", ydPrice);
                                String dxPrice = spInfoMap.get("dx_price");
                                if (StringUtils.isBlank(dxPrice)) {
                                    dxPrice = ltPrice;
                                }
                                priceMap.put("dxPrice", dxPrice);
                                logger.info("saId:" + saId + ",ltPrice:" + ltPrice + ",ydPrice:" + ydPrice + ",dxPrice:" + dxPrice + "," + serviceId);
                                // A missing or non-numeric lt_price makes the BigDecimal
                                // constructor throw; the outer catch logs it and the task is left
                                // in state 2.
                                BigDecimal ltPriceBig = new BigDecimal(ltPrice);
                                BigDecimal ydPriceBig = new BigDecimal(ydPrice);
                                BigDecimal dxPriceBig = new BigDecimal(dxPrice);
                                // Example: lt count 3 at 0.1, yd count 2 at 0.2, dx count 0 gives
                                // 0.3 + 0.4 + 0 = 0.7. That is above zero, so the charge check
                                // runs; a total of zero skips it.
                                BigDecimal ltTotalMoney = ltPriceBig.multiply(new BigDecimal(failAgainParamsResult.getLtFeeCount()));
                                BigDecimal ydTotalMoney = ydPriceBig.multiply(new BigDecimal(failAgainParamsResult.getYdFeeCount()));
                                BigDecimal dxTotalMoney = dxPriceBig.multiply(new BigDecimal(failAgainParamsResult.getDxFeeCount()));
                                BigDecimal totalMoney = ltTotalMoney.add(ydTotalMoney).add(dxTotalMoney);
                                logger.info("ltTotalPrice:" + ltTotalMoney + ",ydTotalPrice:" + ydTotalMoney + ",dxTotalPrice:" + dxTotalMoney + ",totalMoney:" + totalMoney + "," + serviceId);
                                if (totalMoney != null && totalMoney.compareTo(new BigDecimal(0)) > 0) {
                                    // The check is passed feeCount, a count of size units, not the
                                    // money total. A non-zero result stops the task at state 5
                                    // before anything is written, deleted or sent.
                                    int result = MmsFailAgainUtil.chargeValidMms(sp_id, feeCount, userId, "0", "0", DATE_FORMATTER.format(LocalDate.now()));
                                    if (result != 0) {
                                        dao.updateReReportTask(map.get("id"), 5);
                                        return;
                                    }
                                }
                            } else if (feeCount > 0) {
                                // Count mode for agent enterprises checks only when the batch has
                                // billable units.
                                int j = MmsFailAgainUtil.chargeValidMms(sp_id, feeCount, userId, "0", "0", DATE_FORMATTER.format(LocalDate.now()));
                                if (j != 0) {
                                    dao.updateReReportTask(map.get("id"), 5);
                                    return;
                                }
                            }
                        } else {
                            // Under submit billing, only againType 1 or 0 is checked, and only
                            // when feeCount is positive. Other types send without a check.
                            if ("1".equals(return_fee_type)) {
                                if ("1".equals(againType) || "0".equals(againType)) {
                                    logger.info("提交计费模式,且为提交失败类型重提,当前需要计费,spId:" + sp_id + ",size:" + feeCount + "," + serviceId);
                                    if (feeCount > 0) {
                                        int j = MmsFailAgainUtil.chargeValidMms(sp_id, feeCount, userId, "0", "0", DATE_FORMATTER.format(LocalDate.now()));
                                        if (j != 0) {
                                            dao.updateReReportTask(map.get("id"), 5);
                                            return;
                                        }
                                    }
                                }
                            } else {
                                // Under arrival billing, every againType is checked, even when
                                // feeCount is 0.
                                logger.info("到达计费模式,当前需要计费:spId:" + sp_id + ",size:" + feeCount + "," + serviceId);
                                int j = MmsFailAgainUtil.chargeValidMms(sp_id, feeCount, userId, "0", "0", DATE_FORMATTER.format(LocalDate.now()));
                                if (j != 0) {
                                    dao.updateReReportTask(map.get("id"), 5);
                                    return;
                                }
                            }
                        }
                    }
                    // The backup is written before any send, and for againType 0 the source rows
                    // are deleted here too, so a crash after this point cannot re-read them.
                    writeJsonDataAndDeleteData(listReportFromDB, failAgainParamsResult, againType, map, serviceId, failAgainTimes);
                    int len = listReportFromDB.size();
                    // Example: len 4500 with packSize 2000 gives 2 + 1 = 3 packs of 2000, 2000 and
                    // 500. The latch count matches the number of threads, so await returns once
                    // all of them count down.
                    int totalPack = len / packSize + (len % packSize == 0 ? 0 : 1);
                    logger.info("totalPack:" + totalPack + "," + serviceId + ",packSize:" + packSize + ",len:" + len);
                    CountDownLatch countDownLatch = new CountDownLatch(totalPack);
                    List<FailAgainBO> tempList = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        tempList.add(listReportFromDB.get(i));
                        if (tempList.size() == packSize) {
                            logger.debug("tempList size:" + tempList.size() + "," + serviceId);
                            // A copy is passed because tempList is cleared and reused next.
                            // SendMsgThread starts itself in its constructor, so no reference is
                            // kept here.
                            new SendMsgThread(new ArrayList<>(tempList), countDownLatch, map, atl, serviceId, priceMap, failAgainParamsResult);
                            tempList.clear();
                        }
                    }
                    // Sends the remainder pack; it is skipped when len is an exact multiple of
                    // packSize, which matches the zero term in totalPack.
                    if (!tempList.isEmpty()) {
                        logger.debug("last tempList size:" + tempList.size() + "," + serviceId);
                        new SendMsgThread(new ArrayList<>(tempList), countDownLatch, map, atl, serviceId, priceMap, failAgainParamsResult);
                        tempList.clear();
                    }

                    logger.info("countDownLatch await:" + countDownLatch.getCount() + "," + serviceId);
                    try {
                        // Waits at most 600 seconds and ignores the result. After a timeout the
                        // loop continues while slow threads may still be sending and raising atl.
                        countDownLatch.await(600, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        System.out.println("InterruptedException:" + e.getMessage());
                    }
                    // Runs after the threads finish, so the decrements use the summary of the
                    // whole batch, including rows removed for num other than 0.
                    if (repairData) {
                        Map<String, Integer> provinceCountMapSms = failAgainParamsResult.getProvinceCountMapSms();
                        Map<String, Integer> provinceCountMapMms = failAgainParamsResult.getProvinceCountMapMms();
                        Map<String, Integer> webSendCountMap = failAgainParamsResult.getWebSendCountMap();
                        Map<String, Integer> spSendCountMapSms = failAgainParamsResult.getSpSendCountMapSms();
                        Map<String, Integer> spSendCountMapMms = failAgainParamsResult.getSpSendCountMapMms();
                        Map<String, Integer> spDaySignSendCountMap = failAgainParamsResult.getSpDaySignSendCountMap();
                        Map<String, Integer> templateSendCountMap = failAgainParamsResult.getTemplateSendCountMap();
                        this.bitchRepairSmsSummary(provinceCountMapSms, provinceCountMapMms, webSendCountMap, spSendCountMapSms, spSendCountMapMms, spDaySignSendCountMap, templateSendCountMap, serviceId);
                    }

                    // The id of the last row left in the list is the cursor for the next query.
                    // The list at this point has already been filtered by getDBResult and trimmed
                    // by failAgainSummaryList. When trimming left no row, the last row read is used.
                    lastId = listReportFromDB.isEmpty() ? pageLastId : listReportFromDB.get(listReportFromDB.size() - 1).getId();
                    // Only logged. Without a length it is the number of rows left in this batch;
                    // with a length it is the running counter.
                    long completeSize = 0;
                    if (length == null || ("").equals(length)) {
                        completeSize = listReportFromDB.size();
                    } else {
                        long val = atl.get();
                        if (val > 0) {
                            completeSize = val;
                        }
                    }
                    logger.info("重提已完成条数:completeSize:" + completeSize + "," + serviceId);

                    // A missing key counts as running, so tasks without a length, which never set
                    // the key, keep paging until a page comes back empty.
                    String taskState = JedisUtil.get("mms-fa-task-" + map.get("id"));
                    if (taskState == null || "0".equals(taskState)) {
                        // Example: length 5000 gives pageSize 5000. If atl is 3000 after the first
                        // batch, lessValue = 5000 - 3000 - 5000 = -3000, so the last page shrinks
                        // to 2000. Once atl reaches 5000, the task is set to state 3 and the loop
                        // stops.
                        if (StringUtils.isNotBlank(lengthStr) && !"0".equals(lengthStr)) {
                            int lengthValue = Integer.parseInt(lengthStr);
                            int readyDisposeValue = atl.get();
                            if (readyDisposeValue >= lengthValue) {
                                dao.updateReReportTask(map.get("id"), 3);
                                logger.info("重提已完成条数:readyDisposeValue:" + readyDisposeValue + ",lengthValue:" + lengthValue + ",更新任务状态为处理完成,serviceId:" + serviceId);
                                break;
                            } else {
                                int lessValue = lengthValue - readyDisposeValue - pageSize;
                                if (lessValue < 0) {
                                    logger.info("重提继续,已完成条数:readyDisposeValue:" + readyDisposeValue + "最后一批,lessValue:" + lessValue + ",pageSize:" + pageSize + ",serviceId:" + serviceId);
                                    pageSize = lengthValue - readyDisposeValue;
                                }
                            }
                        }
                        listReportFromDB = getDBResult(againType, map, lastId, pageSize, serviceId);
                    } else {
                        logger.info("重提任务已停止,taskState:" + taskState + ",serviceId:" + serviceId);
                        // Setting the list to null ends the while loop; control falls through to
                        // the final count and state update.
                        listReportFromDB = null;
                    }
                }
            }
            //##数据写入db
            String againId = map.get("id");
            // The count is written only when positive. State 3 is then written even after a stop
            // flag, a cap or a break that already set it.
            int val = atl.get();
            logger.info("重提共计处理" + val + "条数据,serviceId:" + serviceId);
            if (val > 0) {
                int res = dao.updateReReportTaskNumber(map.get("id"), val);
                logger.info("更新重提任务处理条数:" + res + ",serviceId:" + serviceId);
            }
            Integer result = dao.updateReReportTask(map.get("id"), 3);
            logger.info("更新重提任务状态:" + result + ",serviceId:" + serviceId);
            logger.info("WorkThread:" + Thread.currentThread().getName() + ",finished map:" + map + ",serviceId:" + serviceId);

        } catch (Exception e) {
            // Any exception from parsing, pricing, the DAO or Redis ends this task here, and the
            // run loop moves on to the next task.
            logger.error("run error:" + map + "_" + e.getMessage(), e);
        }
    }

    /**
     * DB原始数据转存为JSON文件
     *
     * @param failAgains
     * @param failAgainParams
     * @param againType
     * @param params
     */
    private void writeJsonDataAndDeleteData(List<FailAgainBO> failAgains, FailAgainParamsBO failAgainParams, String againType, Map<String, String> params, long serviceId, int failAgainTimes) {
        // 数据库DB原始数据导出到文件存储
        long writeJsonStartTime = System.currentTimeMillis();
        // The result of mkdirs is not checked; a missing folder shows up as writeFileLog returning
        // false, which also blocks the delete.
        File baseFolder = new File(failAgainJsonDataPath);
        if (!baseFolder.exists()) {
            baseFolder.mkdirs();
        }
        // Example: againType 0, batch 2 gives failAgain_0_<serviceId>_2.failAgain under the
        // configured folder.
        String jsonFileName = failAgainJsonDataPath + File.separator + "failAgain_" + againType + "_" + serviceId + "_" + failAgainTimes + ".failAgain";
        logger.info("this bitch jsonFileName:" + jsonFileName + "," + serviceId);
        boolean written = this.writeFileLog(jsonFileName, failAgains);
        long writeJsonEndTime = System.currentTimeMillis();
        logger.info("write json cost time:" + (writeJsonEndTime - writeJsonStartTime) + "ms," + serviceId);
        //方式0:写出JSON文件后按ID区间删除本批DB数据,避免下次重提重复处理
        if ("0".equals(againType) && written && !failAgains.isEmpty()) {
            // The delete covers the whole id range from the smallest to the largest id in the
            // list. Every DB row in that range goes, including rows dropped by the filters. It
            // does not run when writeFileLog failed, so no row is deleted without its backup.
            List<Long> sortIdList = failAgains.stream().map(e -> Long.parseLong(e.getId())).sorted().collect(Collectors.toList());
            // The ids are sorted as numbers, not as text, so "9" comes before "10". A non-numeric
            // id throws and reaches runAgainSend's catch before any delete.
            String firstId = String.valueOf(sortIdList.get(0));
            String endId = String.valueOf(sortIdList.get(failAgains.size() - 1));
            dao.deleteFailAgainData(params, firstId, endId, serviceId);
        }
    }

    /**
     * 遍历失败数据进行汇总
     *
     * @param failAgains
     * @param serviceId
     */
    private FailAgainParamsBO failAgainSummaryList(List<FailAgainBO> failAgains, long serviceId, boolean isNeedSummaryOtype, String return_fee_type, String againType) {
        // Every summary field key starts with this prefix, so the decrements in repairItem hit
        // fields built with the same prefix.
        String stat_type = "af";
        //1、计费总数,2、省份汇总数据;3、web任务汇总数据;4、账户汇总;5、模版汇总;6、签名汇总数据
        long summaryStartTime = System.currentTimeMillis();
        int feeCount = 0;
        Map<String, Integer> provinceCountMapSms = new HashMap<>();
        Map<String, Integer> provinceCountMapMms = new HashMap<>();
        Map<String, Integer> webSendCountMap = new HashMap<>();
        Map<String, Integer> templateSendCountMap = new HashMap<>();
        Map<String, Integer> spSendCountMapSms = new HashMap<>();
        Map<String, Integer> spSendCountMapMms = new HashMap<>();
        Map<String, Integer> spDaySignSendCountMap = new HashMap<>();

        // An explicit iterator allows rows to be removed from the caller's list while it is being
        // walked.
        Iterator<FailAgainBO> iterator = failAgains.iterator();
        List<String> platformErrorCode = new ArrayList<>();
        // The configured value is comma-separated; a blank setting leaves the list empty, so no
        // row matches a platform error code.
        if (StringUtils.isNotBlank(platform_error_code)) {
            platformErrorCode = Arrays.asList(platform_error_code.split(","));
        }
        // Per-operator unit counts, where otype 1, 2 and 3 map to the lt, yd and dx prices. They
        // are filled only for agent enterprises, and any other otype adds to feeCount alone.
        int ltCount = 0;
        int ydCount = 0;
        int dxCount = 0;
        while (iterator.hasNext()) {
            FailAgainBO failAgainBO = iterator.next();
            logger.info("failAgainBO:" + failAgainBO + ",return_fee_type:" + return_fee_type + ",againType:" + againType + ",isNeedSummaryOtype:" + isNeedSummaryOtype);
            // sizes is parsed before the num check, so a non-numeric size throws even for a row
            // that would be dropped, which aborts the whole task.
            int contentSize = Integer.parseInt(failAgainBO.getSizes());
            //num为0的数据需要重提并计数
            if (StringUtils.isNotEmpty(failAgainBO.getNum()) && Integer.parseInt(failAgainBO.getNum()) == 0) {
                // return_fee_type 1提交计费:仅againType为0且状态码为平台错误码时计费;其它计费类型全部计费
                if ("1".equals(return_fee_type)) {
                    // Under submit billing, units count only for againType 0 rows whose statDesc
                    // is in the platform error list; other rows are kept and sent but add no fee.
                    if ("0".equals(againType)) {
                        String statDesc = failAgainBO.getStatDesc();
                        failAgainBO.getChannelId();
                        if (platformErrorCode.contains(statDesc)) {
                            feeCount += contentSize;
                            if (isNeedSummaryOtype) {
                                //代理商企业按运营商类型汇总
                                String otype = failAgainBO.getOtype();
                                if ("1".equals(otype)) {
                                    ltCount += contentSize;
                                } else if ("2".equals(otype)) {
                                    ydCount += contentSize;
                                } else if ("3".equals(otype)) {
                                    dxCount += contentSize;
                                }
                            }
                        }
                    }
                } else {
                    // Every other billing type counts every num 0 row at its full size.
                    feeCount += contentSize;
                    if (isNeedSummaryOtype) {
                        //代理商企业按运营商类型汇总
                        String otype = failAgainBO.getOtype();
                        if ("1".equals(otype)) {
                            ltCount += contentSize;
                        } else if ("2".equals(otype)) {
                            ydCount += contentSize;
                        } else if ("3".equals(otype)) {
                            dxCount += contentSize;
                        }
                    }
                }
            } else {
                // num不为0的数据不重提
                iterator.remove();
            }
            //##省份流量统计
            String source = failAgainBO.getSource();
            // Rows removed above still reach these counts. The day part is "20" plus the first six
            // characters of taskId, so a taskId shorter than six characters throws.
            String spDayKey = stat_type + "_" + failAgainBO.getSpId() + "_" + failAgainBO.getChannelId() + "_" + failAgainBO.getOtype() + "_" + failAgainBO.getProvince() + "_20" + failAgainBO.getTaskId().substring(0, 6);
            if (MMS_WEB_SOURCE.equals(source) || MMS_API_SOURCE.equals(source)) {
                this.setMapValue(provinceCountMapMms, spDayKey, contentSize);
            } else {
                this.setMapValue(provinceCountMapSms, spDayKey, contentSize);
            }
            // web任务流量统计
            if (MMS_WEB_SOURCE.equals(source) || WEB_SOURCE.equals(source)) {
                // One field per web task, e.g. "af_" plus the taskId, summed over the task's
                // sizes.
                String field = stat_type + "_" + failAgainBO.getTaskId();
                this.setMapValue(webSendCountMap, field, contentSize);
            }
            //总条数统计
            String spSendCountKey = stat_type + "_" + failAgainBO.getSpId() + "_20" + failAgainBO.getTaskId().substring(0, 6);
            if (MMS_WEB_SOURCE.equals(source) || MMS_API_SOURCE.equals(source)) {
                this.setMapValue(spSendCountMapMms, spSendCountKey, contentSize);
            } else {
                this.setMapValue(spSendCountMapSms, spSendCountKey, contentSize);
            }
            // 彩信账号、模版维度流量统计
            if (MMS_WEB_SOURCE.equals(source) || MMS_API_SOURCE.equals(source)) {
                // Only the text before the first '#' keys the template, e.g. "T1#a,b" counts under
                // "T1". A null content throws here for MMS sources.
                String content = failAgainBO.getContent();
                if (content.contains("#")) {
                    content = content.substring(0, (content.indexOf("#")));
                }
                String spTemMmsDayKey = stat_type + "_" + failAgainBO.getSpId() + "_" + failAgainBO.getChannelId() + "_" + failAgainBO.getOtype() + "_" + content + "_20" + failAgainBO.getTaskId().substring(0, 6);
                this.setMapValue(templateSendCountMap, spTemMmsDayKey, contentSize);
            }
            //统计签名当日总数,精确到通道
            String spDaySignKey = stat_type + "_" + failAgainBO.getSpId() + "_" + failAgainBO.getChannelId() + "_" + failAgainBO.getOtype() + "_" + failAgainBO.getSign() + "_20" + failAgainBO.getTaskId().substring(0, 6);
            // The signature count takes every row, whatever its source, keyed down to channel and
            // operator.
            this.setMapValue(spDaySignSendCountMap, spDaySignKey, contentSize);
        }
        // The returned object carries the fee totals and all seven maps; runAgainSend uses it for
        // billing, priceMap and the Redis repair, and passes it to each worker.
        FailAgainParamsBO failAgainParamsBO = new FailAgainParamsBO();
        failAgainParamsBO.setFeeCount(feeCount);
        failAgainParamsBO.setProvinceCountMapSms(provinceCountMapSms);
        failAgainParamsBO.setProvinceCountMapMms(provinceCountMapMms);
        failAgainParamsBO.setTemplateSendCountMap(templateSendCountMap);
        failAgainParamsBO.setWebSendCountMap(webSendCountMap);
        failAgainParamsBO.setSpSendCountMapSms(spSendCountMapSms);
        failAgainParamsBO.setSpSendCountMapMms(spSendCountMapMms);
        failAgainParamsBO.setSpDaySignSendCountMap(spDaySignSendCountMap);

        failAgainParamsBO.setLtFeeCount(ltCount);
        failAgainParamsBO.setYdFeeCount(ydCount);
        failAgainParamsBO.setDxFeeCount(dxCount);
        long summaryEndTime = System.currentTimeMillis();
        logger.info("foreach summary cost time:" + (summaryEndTime - summaryStartTime) + "ms," + serviceId);
        return failAgainParamsBO;
    }

    /**
     * 设置Map对象值
     *
     * @param map
     * @param key
     * @param value
     */
    private void setMapValue(Map<String, Integer> map, String key, Integer value) {
        // Sums into an existing key, e.g. 3 then 2 under the same key stores 5. Null map values
        // are not expected, because only this method writes them.
        if (map.containsKey(key)) {
            map.put(key, map.get(key) + value);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Writes one fastjson line per row and returns true if the whole file was flushed. An
     * IOException on any row returns false; other per-row errors are logged and the row is left
     * out, while the result can still be true.
     */
    private boolean writeFileLog(String jsonFileName, List<FailAgainBO> listReportFromDB) {

        BufferedWriter bufferedWriter = null;
        try {
            // FileWriter truncates any existing file with the same name, though the serviceId and
            // batch number in the name keep names unique within a run.
            bufferedWriter = new BufferedWriter(new FileWriter(jsonFileName));
            for (FailAgainBO failAgainBO : listReportFromDB) {
                try {
                    bufferedWriter.write(JSONObject.toJSONString(failAgainBO));
                    bufferedWriter.newLine();
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    logger.error("this line:" + failAgainBO + "to json exception:" + e.getMessage(), e);
                }
            }
            bufferedWriter.flush();
            return true;
        } catch (Exception e) {
            logger.error("file:" + jsonFileName + ", write exception:" + e.getMessage(), e);
            return false;
        } finally {
            // Closed in finally, so the file handle is released on both the success and failure
            // paths.
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    logger.error("file:" + jsonFileName + ", writer close exception:" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * againType 1 and 2 go to their own DAO queries unchanged; 0 adds the group filter below. Any
     * other value returns null, which runAgainSend treats as no rows and ends the task at state 3.
     */
    private List<FailAgainBO> getDBResult(String againType, Map<String, String> map, String lastId, int pageSize, long serviceId) throws SQLException {
        logger.info("againType:" + againType + ",lastId:" + lastId + ",pageSize:" + pageSize + ",serviceId:" + serviceId);
        List<FailAgainBO> result = null;
        if ("1".equals(againType)) {
            result = dao.listSubmitNoReport(map, pageSize, lastId, serviceId);
        } else if ("2".equals(againType)) {
            result = dao.listNoReportFromDB(map, pageSize, lastId, serviceId);
        } else if ("0".equals(againType)) {
            result = dao.listReportFromDB(map, pageSize, lastId, serviceId);
            // 按taskId-mdn-size分组,分组条数与size一致时才保留
            List<FailAgainBO> finalList = new LinkedList<>();
            // Example: rows for taskId T and mdn M with sizes "3" are kept only if exactly three
            // such rows came back; a group of two is dropped. The result follows the grouping
            // map's iteration order, not the query order.
            Map<String, List<FailAgainBO>> collect = result.stream().collect(Collectors.groupingBy(e -> e.getTaskId() + "-" + e.getMdn() + "-" + e.getSizes()));
            for (Map.Entry<String, List<FailAgainBO>> entry : collect.entrySet()) {
                List<FailAgainBO> value = entry.getValue();
                FailAgainBO failAgainBO = value.get(0);
                if (Objects.equals(failAgainBO.getSizes(), String.valueOf(value.size()))) {
                    finalList.addAll(value);
                } else {
                    logger.info("key:" + entry.getKey() + ",size != list.size(), serviceId:" + serviceId + ",list:" + value);
                }
            }
            result = finalList;
        } else {
            logger.debug("againType is null");
        }
        return result;
    }

    /**
     * Returns 0 only when the charge handler's result has flag 0; any other flag, a missing flag
     * or an exception returns 1.
     */
    private static int bsQuery_apiV2(String spid, long allnumber, String userId, String sub_account_billing_mode) {
        int lockReserveResult = 1;
        long begin = System.currentTimeMillis();
        try {
            Map<String, Long> resultMap = SpChargeHandler.validDayMonthChargeOperate(spid, userId, allnumber, sub_account_billing_mode);
            if (resultMap.containsKey("flag") && resultMap.get("flag") == 0) {
                //可以提交
                lockReserveResult = 0;
            }
            long duration = System.currentTimeMillis() - begin;
            logger.info(spid + "," + allnumber + ",checkfee:" + lockReserveResult + "(" + duration + "ms)");
            return lockReserveResult;
        } catch (Exception e) {
            logger.error(spid + "," + allnumber + "_" + e.getMessage(), e);
        }
        return lockReserveResult;
    }

    /**
     * @param spId
     * @param allMoney
     * @return
     */
    private static int bsQuery_money(String spId, long allMoney) {
        // Same 0-or-1 contract as bsQuery_apiV2, but checks a money amount through
        // validDayMonthChargeMoney.
        int lockReserveResult = 1;
        long begin = System.currentTimeMillis();
        try {
            Map<String, Long> resultMap = SpChargeHandler.validDayMonthChargeMoney(spId, allMoney);
            if (resultMap.containsKey("flag") && resultMap.get("flag") == 0) {
                //可以提交
                lockReserveResult = 0;
            }
            long duration = System.currentTimeMillis() - begin;
            logger.info(spId + "," + allMoney + ",checkFee result:" + lockReserveResult + "(" + duration + "ms)");
        } catch (Exception e) {
            logger.error(spId + ",checkFee:" + allMoney + "exception:" + e.getMessage(), e);
        }
        return lockReserveResult;
    }

    /**
     * bitch修复汇总数据
     *
     * @param provinceCountMapSms
     * @param provinceCountMapMms
     * @param webSendCountMap
     * @param spSendCountMapSms
     * @param spSendCountMapMms
     * @param spDaySignSendCountMap
     * @param templateSendCountMap
     * @param serviceId
     */
    private void bitchRepairSmsSummary(Map<String, Integer> provinceCountMapSms, Map<String, Integer> provinceCountMapMms, Map<String, Integer> webSendCountMap, Map<String, Integer> spSendCountMapSms, Map<String, Integer> spSendCountMapMms, Map<String, Integer> spDaySignSendCountMap, Map<String, Integer> templateSendCountMap, long serviceId) {
        long begin = System.currentTimeMillis();
        // Rounds the current time down to a 30-second slot in seconds, e.g. 100500 ms gives 100 s
        // and then 90. All seven hashes of one call share this slot suffix.
        long pnow = System.currentTimeMillis() / 1000 / 30 * 30;
        String key = "";
        String key_flag = "";
        //短信网关省份流量统计
        key = "provc_sum_" + pnow;
        key_flag = "provc_sum_flag";
        this.repairItem(provinceCountMapSms, pnow, key_flag, key, serviceId);
        //彩信网关省份流量统计
        key = "provc_mms_sum_" + pnow;
        key_flag = "provc_mms_sum_flag";
        this.repairItem(provinceCountMapMms, pnow, key_flag, key, serviceId);

        //平台web
        key = "web_ts_" + pnow;
        key_flag = "web_send_task_summary_flag";
        this.repairItem(webSendCountMap, pnow, key_flag, key, serviceId);

        //短信账户维度流量统计
        key = "sp_sum_" + pnow;
        key_flag = "sp_sum_flag";
        this.repairItem(spSendCountMapSms, pnow, key_flag, key, serviceId);
        //彩信账户维度流量统计
        key = "sp_mms_sum_" + pnow;
        key_flag = "sp_mms_sum_flag";
        this.repairItem(spSendCountMapMms, pnow, key_flag, key, serviceId);
        //签名、当日维度流量计数
        key = "signc_sum_" + pnow;
        key_flag = "signc_sum_flag";
        this.repairItem(spDaySignSendCountMap, pnow, key_flag, key, serviceId);
        //彩信账号、模版维度流量统计
        key = "tem_mms_sum_" + pnow;
        key_flag = "tem_mms_sum_flag";
        this.repairItem(templateSendCountMap, pnow, key_flag, key, serviceId);


        long end = System.currentTimeMillis();
        logger.info("bitchRepairSmsSummary cost:" + (end - begin) + "ms,serviceId:" + serviceId);
    }

    /**
     * Subtracts each count from hash <key>, e.g. a count of 5 becomes hincrBy -5, and marks field
     * pnow in the flag hash with "0". An empty map sends nothing, and errors are logged without
     * being rethrown.
     */
    private void repairItem(Map<String, Integer> countMap, long pnow, String key_flag, String key, long serviceId) {
        Jedis jedis = null;
        Pipeline pipelined = null;
        try {
            jedis = JedisUtil.getJedis();
            pipelined = jedis.pipelined();
            for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                // The same flag field is set once per entry; only the last write matters, and the
                // pipeline sends all the commands in one round trip at sync.
                pipelined.hset(key_flag, String.valueOf(pnow), "0");
                pipelined.hincrBy(key, entry.getKey(), -entry.getValue());
            }
            pipelined.sync();
            logger.info("repairItem serviceId:" + serviceId + ",countMap count:" + countMap.size() + ",key:" + key + ",key_flag:" + key_flag);
        } catch (Exception e) {
            logger.error("repairItem serviceId:" + serviceId + ",countMap count:" + countMap.size() + ",key:" + key + ",key_flag:" + key_flag + ",exception:" + e.getMessage(), e);
        } finally {
            if (pipelined != null) {
                try {
                    pipelined.close();
                } catch (Exception e) {
                    logger.error("redis pipeline close error:" + e.getMessage(), e);
                }
            }
            if (jedis != null) {
                JedisUtil.closeJedis(jedis);
            }
        }
    }

    /**
     * 发送消息处理
     */
    class SendMsgThread extends Thread {
        /**
         * The pack is a private copy, while map, atl, priceMap and the summary object are shared
         * with the other packs of the same batch.
         */
        private final List<FailAgainBO> listReportFromDB;
        private final CountDownLatch cdl;
        private final Map<String, String> map;
        private final AtomicInteger atl;
        private final FailAgainParamsBO failAgainParamsResult;
        private final long serviceId;
        private final Map<String, String> priceMap;

        /**
         * The constructor starts the thread, so creating the object is the only step needed.
         * Fields are assigned before start, so the new thread sees them.
         */
        public SendMsgThread(List<FailAgainBO> listReportFromDB, CountDownLatch cdl,
                             Map<String, String> map, AtomicInteger atl, long serviceId,
                             Map<String, String> priceMap, FailAgainParamsBO failAgainParamsResult) {
            this.listReportFromDB = listReportFromDB;
            this.cdl = cdl;
            this.map = map;
            this.atl = atl;
            this.serviceId = serviceId;
            this.priceMap = priceMap;
            this.failAgainParamsResult = failAgainParamsResult;
            this.start();
        }

        /**
         * Sends the records of the pack one by one. send catches its own errors, so one bad record
         * does not stop the rest of the pack.
         */
        @Override
        public void run() {
            try {
                logger.info("start send msg, current count:" + cdl.getCount() + "this length:" + listReportFromDB.size() + ",priceMap:" + priceMap + ",serviceId:" + serviceId + ",map:" + map + ",listReportFromDB:" + listReportFromDB + ",FailAgainParamsBO:" + failAgainParamsResult);
                // 获取通道ID和重发通道ID
                String channelId = map.get("oldchannel");
                String resend_channelId = map.get("newchannel");
                String againType = map.get("againType");
                for (int i = 0; i < listReportFromDB.size(); i++) {
                    FailAgainBO again_send_record = listReportFromDB.get(i);
                    if (again_send_record != null) {
                        send(channelId, resend_channelId, again_send_record, map, atl, serviceId, againType, priceMap);
                    }
                }
            } catch (Exception e) {
                logger.error("process line error: " + e.getMessage(), e);
            } finally {
                if (cdl != null) {
                    logger.info("start count down, current count:" + cdl.getCount() + ",serviceId:" + serviceId);
                    // Counting down in finally releases the latch for this pack even if the loop
                    // throws, so runAgainSend waits no longer than the slowest pack.
                    cdl.countDown();
                }
            }
        }
    }

    /**
     * 发送处理
     *
     * @param failAgainBO
     * @param map
     * @param atl         原子性重复条数计数
     * @param serviceId
     * @param againType
     */
    private void send(String channelId, String resend_channelId, FailAgainBO failAgainBO, Map<String, String> map, AtomicInteger atl, long serviceId, String againType, Map<String, String> priceMap) {
        try {
            String againId = map.get("id");
            String val = map.get("length");
            Integer total = null;
            // A blank or "0" length means no cap; otherwise, e.g. "2000", every record is checked
            // against that total.
            if (val != null && val.length() > 0 && !"0".equals(val)) {
                total = Integer.valueOf(val);
            }
            // The counter rises before the channel and protocol checks, so records skipped further
            // down still count toward the cap and the final total.
            int count = atl.incrementAndGet();
            logger.debug("本次任务ID:" + againId + ",重提总数:" + val + ",当前计数:" + count);
            if (total != null) {
                // Example: with a cap of 2000, the increment that reaches 2001 is undone back to
                // 2000 and the flag is set to "1", which stops the page loop. Each thread that
                // overshoots undoes only its own increment.
                if (count > total) {
                    logger.info("本次任务ID:" + againId + ",已超过最大重提条数,本次不再执行,当前计数:" + count + ",重提总数:" + total + ",serviceId:" + serviceId);
                    atl.decrementAndGet();
                    JedisUtil.set("mms-fa-task-" + map.get("id"), "1");
                    return;
                }
            }
            // Without a target channel the record has been counted but nothing is pushed.
            if (resend_channelId == null) {
                return;
            }
            failAgainBO.getId();
            String source = failAgainBO.getSource();
            String mdn = failAgainBO.getMdn();
            String taskid = failAgainBO.getTaskId();
            String spid = failAgainBO.getSpId();
            String content = failAgainBO.getContent();
            String callmdn = failAgainBO.getCallMdn();
            String size = failAgainBO.getSizes();
            String sn = failAgainBO.getSn();
            String num = failAgainBO.getNum();
            String stat = failAgainBO.getStatDesc();
            String msgId = failAgainBO.getMsgId();
            String sendtime = failAgainBO.getSendTime();
            String otype = failAgainBO.getOtype();
            failAgainBO.getProvince();
            failAgainBO.getSign();
            String uid = failAgainBO.getUid();

            String starttime = map.get("starttime");
            String endtime = map.get("endtime");

            // 重提通道为通道组(以g开头)时,从通道组中按权重选取一个通道
            if (resend_channelId.startsWith("g")) {
                // A group id such as "g12" passes "12", together with the old channel, to
                // ReturnCodeReSendHandler, which returns one member channel.
                String gId = resend_channelId.substring(1);
                resend_channelId = ReturnCodeReSendHandler.getSpGroupWeightOneChannel(gId, channelId);
                logger.info("本次任务ID:" + taskid + ",resend_channelId:" + resend_channelId);
            }

            JSONObject json = new JSONObject();
            // When source is null or empty and taskId has at least 18 characters, the character at
            // index 12 decides: "2" means web, an mdn starting "00" means interapi, and anything
            // else means api.
            if ((source == null || "".endsWith(source)) && (taskid != null && taskid.length() >= 18)) {
                String serverId = taskid.substring(12, 13);
                if ("2".equals(serverId)) {//web提交
                    source = "web";
                } else {
                    if (mdn.startsWith("00")) {//国际彩信
                        source = "interapi";
                    } else {
                        source = "api";
                    }
                }
            }
            json.put("source", source);
            json.put("mdn", mdn);
            json.put("spId", spid);
            json.put("taskId", taskid);
            json.put("uid", uid);

            logger.info("本次任务ID:" + taskid + ",otype:" + otype + ",priceMap:" + priceMap + ",serviceId:" + serviceId);
            // The price is set only when runAgainSend filled priceMap, that is, for agent
            // enterprises billed by money. An unknown otype falls back to the lt price.
            if (!priceMap.isEmpty()) {
                //根据运营商为下发价格赋值
                if ("1".equals(otype)) {
                    json.put("price", priceMap.get("ltPrice"));
                } else if ("2".equals(otype)) {
                    json.put("price", priceMap.get("ydPrice"));
                } else if ("3".equals(otype)) {
                    json.put("price", priceMap.get("dxPrice"));
                } else {
                    //异常运营商使用默认价格
                    json.put("price", priceMap.get("ltPrice"));
                }
            }

            // An empty protocol type means nothing is pushed for this record; the error is logged
            // further down and the counter keeps the increment.
            String protocolType = MmsFailAgainUtil.getMmsChannelType(resend_channelId);
            //判断协议类型
            if (!StringUtil.isNullOrEmpty(protocolType)) {
                // The content is split on '#'. For example, "T1#x,y" sends content "T1" with vars
                // "x,y"; any text after a second '#' is dropped.
                if (content.contains("#")) {
                    String[] contentGroup = content.trim().split("#");
                    content = contentGroup[0];
                    if (contentGroup.length > 1) {
                        //变量体在#号之后
                        String vars = contentGroup[1];
                        if (!StringUtil.isNullOrEmpty(vars)) {
                            json.put("vars", vars);
                        }
                    }
                }

                String newContent = null;
                //获取重提通道对应的模板ID
                newContent = MmsFailAgainUtil.getMmsChannelTid(resend_channelId, content);
                json.put("content", content);
                json.put("remoteId", newContent);

                // Both access numbers are looked up so the old channel's prefix in the caller
                // number can be swapped for the new one.
                String oldPrefix = ChannelBackCodeHandler.getMmsChannelAccesNum(channelId);
                String newPrefix = ChannelBackCodeHandler.getMmsChannelAccesNum(resend_channelId);

                String newcallmdn = null;
                if (newcallmdn == null) {
                    if (StringUtils.isNotBlank(oldPrefix)) {
                        oldPrefix = oldPrefix.trim();
                    }
                    if (StringUtils.isNotBlank(newPrefix)) {
                        newPrefix = newPrefix.trim();
                    }
                    // oldPrefix is used as a regular expression. Example: prefix "1065" replaced
                    // by "1069" turns "10651234" into "10691234". A null prefix makes the call
                    // throw, and the catch below skips the record.
                    newcallmdn = callmdn.replaceFirst(oldPrefix, newPrefix);
                }
                logger.info("mdn:" + mdn + ",taskId:" + taskid + ",oldPrefix:" + oldPrefix + ",newPrefix:" + newPrefix + ",callmdn:" + callmdn + ",newcallmdn:" + newcallmdn + ",serverId:" + serviceId);
                String extendNum = map.get("extendNum");
                // A task-level extension replaces the whole caller number, e.g. "1069" plus "88"
                // gives "106988".
                if (StringUtils.isNotBlank(extendNum)) {
                    newcallmdn = newPrefix + extendNum;
                }
                json.put("callMdn", newcallmdn);
                json.put("size", size);
                json.put("version", "mmsapp");
                json.put("again_send", "arrive");
                if (sn != null && !"".equals(sn)) {
                    json.put("sn", sn);
                }
                // The report line keeps the original caller number and old channel, with the
                // resend channel appended as a tab-separated RESEND_CHANNELID field.
                String msg = UnKnowReportTaskHandler.getReportString(spid, taskid, msgId, mdn, callmdn, num, size, sn, source, content, channelId, stat, sendtime, uid, "", protocolType);
                msg += ("\t" + "RESEND_CHANNELID=" + resend_channelId);

                //状态回执入库和计费DB数据重提处理推送模块
                this.pushMessage(msg, content, resend_channelId, json, protocolType);
            } else {
                logger.error("通道类型protocolType为空！本次任务ID:" + againId + ",当前计数:" + count + ",重提总数:" + total + ",serviceId:" + serviceId);
            }

        } catch (Exception e) {
            // Errors are caught per record, so the pack thread moves on to the next record.
            logger.error("run error:" + map + "_" + e.getMessage(), e);
        }

    }

    /**
     * The report line always goes to again_send_indb. The channel JSON is queued only when content
     * is not empty and the protocol type is "4" or "20"; any other type gets the report line
     * alone.
     */
    private void pushMessage(String msg, String content, String resend_channelId, JSONObject json, String protocolType) {
        if ("rocket".equals(mq_type)) {
            logger.info("mq send");
            boolean send_result2 = sendToMQHandler.send(msg, "again_send_indb", "again2");// 再次重提
            logger.info("send_result:" + send_result2 + ",again_send_indb," + msg);

        } else {
            logger.info("redis send");
            // Uses Redis database 0 for the again_send_indb list.
            Long len2 = JedisUtil.lpush(0, "again_send_indb", msg);
            logger.info("len2:" + len2 + ",again_send_indb," + msg);

        }
        if (content != null && !"".equals(content)) {
            long begin = System.currentTimeMillis();
            long d1 = System.currentTimeMillis() - begin;
            begin = System.currentTimeMillis();

            long d2 = System.currentTimeMillis() - begin;
            begin = System.currentTimeMillis();

            Long queue_size = null;
            long d3 = System.currentTimeMillis() - begin;
            // 按通道协议类型推送到对应的通道队列
            if (protocolType.equals("4")) {
                String vars = json.getString("vars");
                if (!StringUtil.isNullOrEmpty(vars)) {
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(vars);
                    json.put("vars", jsonArray);
                } else {
                    json.remove("vars");
                }
                queue_size = JedisUtil.lpush(Constants.CHANNEL_QUEUE_INDEX, "mmspm_" + resend_channelId, json.toJSONString());
                logger.info("mmspm_" + resend_channelId + ",len:" + queue_size + ",lpush:" + json + "(" + d1 + "," + d2 + "," + d3 + "ms)");
            } else if (protocolType.equals("20")) {
                // For type "20", the chosen channel travels inside the JSON, because every such
                // record shares the single cmpp_mms_apipc list.
                json.put("resend_channelId", resend_channelId);
                queue_size = JedisUtil.lpush("cmpp_mms_apipc", json.toJSONString());
                logger.info("cmpp_mms_apipc,len:" + queue_size + ",lpush:" + json + "(" + d1 + "," + d2 + "," + d3 + "ms)");
            }
        }
    }
}
