/*
 * Merges the delivery-report parts of multi-part SMS from the CMPP store (sms_socket_sum_arrive)
 * and the HTTP store (api_sms_sum_arrive) into sms_socket_arrive and api_sms_arrive. run loops
 * over the configured spids and calls refreshThreadPool for each one. That method asks
 * getReportsLimitByLong and getHttpReportsLimitByLong for parts of messages that look complete,
 * writes them out and hands each source id to the manager's delete calls. Both fetch methods group
 * parts by task, number and part count, drop incomplete groups and copy the first failure stat
 * onto the whole group. After merging, summary records older than seven days are moved to the
 * *_bak collections.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.ReportBO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemConfigRefreshUtil;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 长短信信状态报告处理
 *
 */
public class LongReportSumParser extends HookThread {

    private static Logger logger = LoggerFactory.getLogger(LongReportSumParser.class);

    private final static String REPORT_SUM_SPID = "report_sum_spid"; // 设置接受长短信标志   以逗号隔开
    /**
     * Singleton MongoDB access shared by the loop and the static fetch methods; every read, insert
     * and delete in this class goes through it.
     */
    private static final MongoDBManager manager = MongoDBManager.getInstance();

    /**
     * Loops until closed. Each cycle merges long-message parts for every configured spid, then archives
     * summary documents older than seven days. Nothing runs while the config value is blank.
     */
    @Override
    public void run() {
        while (!stop) {
            try {
                // The spid list is read again from the refreshed config map on every cycle, so a
                // changed value is used on the next pass.
                String reportSumSpid = SystemConfigRefreshUtil.getInstance().getConfigMap().get(REPORT_SUM_SPID);
                if (StringUtils.isNotBlank(reportSumSpid)) {
                    // The split does not trim, so "A, B" yields the spid " B" with its leading
                    // space, and ",," passes an empty spid on.
                    List<String> reportSumSpids = Arrays.asList(reportSumSpid.split(","));
                    // parallelStream runs refreshThreadPool for several spids at once on the
                    // common fork-join pool, and forEach returns only after all of them finish.
                    // Each call's queries filter on its own spid. With limit 5000, each query
                    // reads up to 15000 records.
                    reportSumSpids.parallelStream().forEach(spid -> refreshThreadPool(spid, 5000));
                    // 1000*60*60*24*7 = 604,800,000 ms is computed in int. It stays below
                    // Integer.MAX_VALUE only up to 24 days (25 days = 2,160,000,000 overflows), so
                    // a longer window needs a long literal. Arrive times are stored as
                    // yyyyMMddHHmmss strings, so the cutoff is one too.
                    BasicDBObject dbObject = new BasicDBObject("$lt", FastDateFormat.getInstance("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 7))));
                    // One cutoff object serves both queries; the CMPP collection names its time
                    // field arrive_time and the HTTP one ARRIVE_TIME.
                    DBObject queryMap = new BasicDBObject();
                    queryMap.put("arrive_time", dbObject);
                    List<DBObject> smsSocketSumArrive = manager.find("sms_socket_sum_arrive", queryMap);
                    // Each old record is inserted into the backup collection before its id is
                    // deleted, so a failed insert throws before the delete runs. Either exception
                    // stops the rest of this loop and lands in the catch below.
                    smsSocketSumArrive.forEach(e1 -> {
                        manager.insert("sms_socket_sum_arrive_bak", e1);
                        manager.deleteReportId(e1.get("_id").toString());
                    });
                    DBObject queryHttpMap = new BasicDBObject();
                    queryHttpMap.put("ARRIVE_TIME", dbObject);
                    List<DBObject> smsHttpSumArrive = manager.find("api_sms_sum_arrive", queryHttpMap);
                    smsHttpSumArrive.forEach(e1 -> {
                        manager.insert("api_sms_sum_arrive_bak", e1);
                        manager.deleteHttpReportId(e1.get("_id").toString());
                    });
                }
                // Reached only when the cycle succeeds. A failed cycle pauses in the catch block
                // before the loop restarts.
                Thread.sleep(500);
            } catch (Exception e) {
                logger.error("长短信信报告:", e);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    logger.error("长短信信报告:", ie);
                }
            }
        }
    }

    /**
     * 合并长短信报告并推送
     */
    public void refreshThreadPool(String spId, int limit) {
        // 重新获取长短信信报告
        try {
            // The list holds only parts of groups that passed the completeness filter, with
            // failure stats already spread; each query is capped at limit*3 records.
            List<ReportBO> reportsLimitByLong = getReportsLimitByLong(spId, limit);
            if (CollectionUtils.isNotEmpty(reportsLimitByLong)) {
                // Each CMPP part becomes its own report, with spId taken from the argument rather
                // than from the stored record. Its id goes to deleteReportId only after the insert
                // succeeds.
                reportsLimitByLong.stream().forEach(report -> {
                    DBObject report_json = new BasicDBObject();
                    String crc = report.getCrc();
                    report_json.put("arrive_time", report.getArrive_time());
                    report_json.put("sn", report.getSn());
                    report_json.put("result", report.getResult());
                    report_json.put("callmdn", report.getCallmdn());
                    report_json.put("mdn", report.getMdn());
                    report_json.put("spId", spId);
                    report_json.put("sizes", report.getSizes());
                    report_json.put("taskId", report.getTaskId());
                    report_json.put("type", report.getType());
                    report_json.put("stat", report.getStat());
                    // getReportBO stores "" when the source has no crc, so the field is written
                    // only when the source carried a non-empty value.
                    if (crc != null && !"".equals(crc)) {
                        report_json.put("crc", crc);
                    }
                    manager.insert("sms_socket_arrive", report_json);
                    manager.deleteReportId(report.getId());
                });
            }
            // An exception anywhere in this method is logged below and ends the call, so a CMPP
            // failure also skips the HTTP pass for this spid.
            List<ReportBO> reportsHttpLimitByLong = getHttpReportsLimitByLong(spId, limit);
            if (CollectionUtils.isNotEmpty(reportsHttpLimitByLong)) {
                reportsHttpLimitByLong.stream().forEach(report -> {
                    DBObject report_json = new BasicDBObject();
                    report_json.put("TASKID", report.getTaskId());
                    report_json.put("SPID", spId);
                    report_json.put("CALLMDN", report.getCallmdn());
                    report_json.put("MDN", report.getMdn());
                    // DESC carries the part's stat, which the merge may have replaced with the
                    // group's first failure stat, while STAT is set to "0" here.
                    report_json.put("DESC", report.getStat());
                    report_json.put("RESULT", report.getResult());
                    report_json.put("SN", report.getSn());
                    report_json.put("STAT", "0");
                    report_json.put("ARRIVE_TIME", report.getArrive_time());
                    report_json.put("SIZES", report.getSizes());
                    report_json.put("SENDTIME", report.getSendTime());
                    report_json.put("NUM", report.getNum());
                    report_json.put("OTYPE", report.getOtype());
                    // Only the part numbered "0" becomes the merged HTTP report; the other parts
                    // are deleted without being copied. For a three-part message with NUM 0, 1 and
                    // 2, one api_sms_arrive record is written and three ids are deleted.
                    if (report.getNum() != null && "0".equals(report.getNum())) {
                        manager.insert("api_sms_arrive", report_json);
                    }
                    manager.deleteHttpReportId(report.getId());
                });
            }
        } catch (Exception e) {
            logger.error("长短信信报告 处理异常：" + e.getMessage(), e);
        }
    }

    /**
     * Reads CMPP parts for the spid whose sizes is above "1", keeps the groups that pass the
     * divisibility test and returns their parts as one flat list. An empty list means nothing is
     * ready.
     */
    public static List<ReportBO> getReportsLimitByLong(String spId, int limit) throws Exception {
        DBObject queryMap = new BasicDBObject();
        queryMap.put("spId", spId);
        // sizes is held as a string, so $gt compares text: "2" and "10" both sort after "1", while
        // single-part "1" records are excluded.
        DBObject sizeCondition = new BasicDBObject("$gt", "1");
        queryMap.put("sizes", sizeCondition);
        List<DBObject> list = manager.find("sms_socket_sum_arrive", queryMap, (limit * 3));

        if (list == null || list.size() == 0) {
            return Collections.emptyList();
        }
        logger.info(spId + "，cmpp 第一次查询:" + list.size());
        // Worked case: parts with taskId T, mdn M and sizes "3" share the key "TM3". Three such
        // parts pass (3 % 3 == 0). Two parts fail and stay in the store for a later cycle. Six
        // parts also pass, since only divisibility is tested. A non-numeric sizes makes parseInt
        // throw and ends the whole call.
        List<ReportBO> reportBOList = list.stream()
                .map(obj -> getReportBO(obj))
                .collect(Collectors.groupingBy(t -> t.getTaskId() + t.getMdn() + t.getSizes()))
                .values().stream()
                .filter(entry -> !entry.isEmpty() && (entry.size() % Integer.parseInt(entry.get(0).getSizes())) == 0) // Get the lists that are divisible by the number of elements
                .peek(entry ->
                {
                    // peek changes the grouped ReportBOs in place. If any part has result "1",
                    // every part in the group takes result "1" and the stat of the first such part
                    // in list order.
                    Optional<String> firstErrorCode = entry.stream()
                            .filter(t -> t.getResult().equals("1"))
                            .map(t -> t.getStat())
                            .findFirst();
                    firstErrorCode.ifPresent(errorCode -> entry.forEach(t -> {
                        t.setResult("1");
                        t.setStat(errorCode);
                    }));
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        logger.info(spId + "，cmpp 推送条数:" + reportBOList.size());
        // A second page is read only when the first page was full (limit*3 records) and yielded
        // nothing. It starts after the last _id of the first page, and its result replaces the
        // first.
        if ((reportBOList == null || reportBOList.size() == 0) && list.size() >= (limit * 3)) {
            DBObject lastObj = list.get(list.size() - 1);
            DBObject id = new BasicDBObject("$gt", lastObj.get("_id"));
            // queryMap keeps its spId and sizes filters and gains an _id lower bound.
            queryMap.put("_id", id);
            list = manager.find("sms_socket_sum_arrive", queryMap, (limit * 3));
            if (list == null || list.size() == 0) {
                return Collections.emptyList();
            }
            logger.info(spId + "，cmpp  第二次查询" + list.size());
            reportBOList = list.stream()
                    .map(obj -> getReportBO(obj))
                    .collect(Collectors.groupingBy(t -> t.getTaskId() + t.getMdn() + t.getSizes()))
                    .values().stream()
                    .filter(entry -> !entry.isEmpty() && (entry.size() % Integer.parseInt(entry.get(0).getSizes())) == 0) // Get the lists that are divisible by the number of elements
                    .peek(entry ->
                    {
                        Optional<String> firstErrorCode = entry.stream()
                                .filter(t -> t.getResult().equals("1"))
                                .map(t -> t.getStat())
                                .findFirst();
                        firstErrorCode.ifPresent(errorCode -> entry.forEach(t -> {
                            t.setResult("1");
                            t.setStat(errorCode);
                        }));
                    })
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
        return reportBOList;
    }

    /**
     * Same flow as the CMPP fetch, over api_sms_sum_arrive with upper-case field names, but a
     * group counts as complete when its number of distinct NUM values equals sizes.
     */
    public static List<ReportBO> getHttpReportsLimitByLong(String spId, int limit) throws Exception {
        DBObject queryMap = new BasicDBObject();
        queryMap.put("SPID", spId);
        DBObject sizeCondition = new BasicDBObject("$gt", "1");
        queryMap.put("SIZES", sizeCondition);
        List<DBObject> list = manager.find("api_sms_sum_arrive", queryMap, (limit * 3));

        if (list == null || list.size() == 0) {
            return Collections.emptyList();
        }
        logger.info(spId + "，http 第一次查询:" + list.size());
        // For sizes "3", parts numbered 0, 1 and 2 pass. Parts 0, 0 and 1 give two distinct
        // numbers, so the group stays in the store. Parts 0, 1, 1 and 2 still pass, and all four
        // parts are returned.
        List<ReportBO> reportBOList = list.stream()
                .map(obj -> getHttpReportBO(obj))
                .collect(Collectors.groupingBy(t -> t.getTaskId() + t.getMdn() + t.getSizes()))
                .values().stream()
                .filter(entry -> !entry.isEmpty() && getSizes(entry) == Integer.parseInt(entry.get(0).getSizes())) // Keep groups whose distinct part numbers match the expected number of parts
                .peek(entry ->
                {
                    Optional<String> firstErrorCode = entry.stream()
                            .filter(t -> t.getResult().equals("1"))
                            .map(t -> t.getStat())
                            .findFirst();
                    firstErrorCode.ifPresent(errorCode -> entry.forEach(t -> {
                        t.setResult("1");
                        t.setStat(errorCode);
                    }));
                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        logger.info(spId + "，http 推送条数:" + reportBOList.size());
        if ((reportBOList == null || reportBOList.size() == 0) && list.size() >= (limit * 3)) {
            DBObject lastObj = list.get(list.size() - 1);
            DBObject id = new BasicDBObject("$gt", lastObj.get("_id"));
            queryMap.put("_id", id);
            list = manager.find("api_sms_sum_arrive", queryMap, (limit * 3));
            if (list == null || list.size() == 0) {
                return Collections.emptyList();
            }
            logger.info(spId + "，http 第二次查询" + list.size());
            reportBOList = list.stream()
                    .map(obj -> getHttpReportBO(obj))
                    .collect(Collectors.groupingBy(t -> t.getTaskId() + t.getMdn() + t.getSizes()))
                    .values().stream()
                    .filter(entry -> !entry.isEmpty() && getSizes(entry) == Integer.parseInt(entry.get(0).getSizes())) // Keep groups whose distinct part numbers match the expected number of parts
                    .peek(entry ->
                    {
                        Optional<String> firstErrorCode = entry.stream()
                                .filter(t -> t.getResult().equals("1"))
                                .map(t -> t.getStat())
                                .findFirst();
                        firstErrorCode.ifPresent(errorCode -> entry.forEach(t -> {
                            t.setResult("1");
                            t.setStat(errorCode);
                        }));
                    })
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
        }
        return reportBOList;
    }

    /**
     * Maps a CMPP summary document to a ReportBO, passing the stored stat into the constructor
     * slot named desc. Each field is cast to String, so a value stored with another type throws
     * ClassCastException and ends the whole fetch.
     */
    private static ReportBO getReportBO(DBObject obj) {
        // _id is kept in its string form, which is what deleteReportId receives later.
        String id = obj.get("_id").toString();
        String mdn = (String) obj.get("mdn");
        String taskid = (String) obj.get("taskId");
        String result = (String) obj.get("result");
        String desc = (String) obj.get("stat");
        String sn = (String) obj.get("sn");
        String callmdn = (String) obj.get("callmdn");
        String spid = (String) obj.get("spId");
        String type = (String) obj.get("type");
        String arrive_time = (String) obj.get("arrive_time");
        String sizes = (String) obj.get("sizes");
        String crc = "";
        if (obj.containsField("crc")) {
            crc = (String) obj.get("crc");
        }
        ReportBO report = new ReportBO(id, mdn, taskid, result, desc, arrive_time, sn, sizes, callmdn, spid, type, crc);
        return report;
    }

    /**
     * Uses the HTTP collection's upper-case field names and the constructor that also takes
     * sendTime, otype and num.
     */
    private static ReportBO getHttpReportBO(DBObject obj) {
        String id = obj.get("_id").toString();
        String mdn = (String) obj.get("MDN");
        String taskid = (String) obj.get("TASKID");
        String result = (String) obj.get("RESULT");
        String desc = (String) obj.get("DESC");
        String sn = (String) obj.get("SN");
        String callmdn = (String) obj.get("CALLMDN");
        String spid = (String) obj.get("SPID");
        String arrive_time = (String) obj.get("ARRIVE_TIME");
        String sizes = (String) obj.get("SIZES");
        String sendTime = (String) obj.get("SENDTIME");
        String num = (String) obj.get("NUM");
        // String.valueOf lets both numeric and text OTYPE values parse; a missing OTYPE becomes
        // "null" and throws NumberFormatException.
        Integer otype = Integer.parseInt(String.valueOf(obj.get("OTYPE")));
        ReportBO report = new ReportBO(id, mdn, taskid, result, desc, arrive_time, sn, sizes, callmdn, spid, sendTime, otype, num);
        return report;
    }

    /**
     * Counts distinct part numbers; a null NUM counts as one value of its own, since HashSet
     * accepts null.
     */
    private static int getSizes(List<ReportBO> entry) {
        Set<String> set = new HashSet<>();
        for (ReportBO reportBO : entry) {
            set.add(reportBO.getNum());
        }
        return set.size();
    }
}
