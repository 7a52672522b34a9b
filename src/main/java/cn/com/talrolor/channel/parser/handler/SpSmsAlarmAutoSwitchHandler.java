/*
 * Scans per-second message counters in Redis for one enterprise and channel, computes submit
 * success, arrival success and receipt rates, and raises an alarm with channel switch records when
 * a rate stays below its configured threshold for enough consecutive scans. Each call to exec
 * advances three independent tick counters and calls start for a type whenever its counter reaches
 * the configured interval. start sums the counters over that many seconds and keeps a
 * consecutive-failure count per type in instance fields. On a firing cycle it writes switch
 * records through the DAO, pushes a JSON message onto the alarm_log Redis list and links the fault
 * summaries written by recordSummary to those records. Every method reads the shared configuration
 * in autoSwitchConfigEntity, which must be set before exec runs.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.SpSmsAlarmAutoSwitchDAO;
import cn.com.talrolor.channel.dao.SpSmsArriveAlarmDao;
import cn.com.talrolor.entry.AutoSwitchConfigEntity;
import cn.com.talrolor.entry.AutoSwitchRecordEntity;
import cn.com.talrolor.entry.FaultSummaryEntity;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  按时间段发送短信的告警处理规则
 */

public class SpSmsAlarmAutoSwitchHandler {
    public static final int TIME_UNIT = 60 * 1000;
    /**
     * Redis list onto which start pushes the JSON alarm message built by getMsgContent.
     */
    public static final String REDIS_MSG_TOPIC = "alarm_log";
    /**
     * Produces the fourteen-digit, second-precision stamp that ends every counter key read in
     * start, one stamp per second.
     */
    private static final FastDateFormat sdf = FastDateFormat
            .getInstance("yyyyMMddHHmmss");
    /**
     * Day format passed to SpSmsArriveAlarmDao.getStatistics when the daily receipt success rate
     * is computed for the alarm text.
     */
    private static final FastDateFormat sdf1 = FastDateFormat
            .getInstance("yyyy-MM-dd");// 日期格式化

    private static final String SUBMIT_TYPE = "submit";
    private static final String ARRIVE_TYPE = "arrive";
    /**
     * Carries a trailing space. exec passes this exact value to start, so the equality check in
     * start matches it, while recordSummary is handed the plain word receipt and compares it
     * against the trimmed constant.
     */
    private static final String RECEIPT_TYPE = "receipt ";

    /**
     * Operator codes: start adds one switch record per code whose channel id is non-empty, and
     * buildData maps each code to the matching channel id and stores the code in the record's
     * operators field.
     */
    private static final Integer YD = 2;
    private static final Integer LT = 1;
    private static final Integer DX = 3;

    private final Logger logger = LoggerFactory.getLogger(SpSmsAlarmAutoSwitchHandler.class);

    /**
     * Volatile so that a configuration replaced through the setter is seen by the next exec or
     * start call on another thread.
     */
    private volatile AutoSwitchConfigEntity autoSwitchConfigEntity = null;

    /**
     * start reads the trigger cycle from the configuration into a local of the same name, so this
     * field is touched only by its getter and setter.
     */
    private int triggerCycle;// 触发的告警周期数
    /**
     * Tick counters advanced once per exec call and reset to 0 after the matching scan has run.
     */
    private int submitScanInterval;// 提交成功率扫描间隔计数
    private int arriveScanInterval;// 到达成功率扫描间隔计数
    private int receiptInterval;// 回执接收扫描间隔计数
    /**
     * Consecutive below-threshold scans per type. A passing scan resets the count to 0, and
     * reaching the configured trigger cycle fires the alarm and also resets it to 0.
     */
    private int submit_alarm_cycle;// 提交连续告警周期数
    private int arrive_alarm_cycle;// 到达连续告警周期数
    private int receipt_alarm_cycle;// 回执接收连续告警周期数

    private SpSmsAlarmAutoSwitchDAO switchDAO = new SpSmsAlarmAutoSwitchDAO();

    /**
     * Leaves the configuration null, so setAutoSwitchConfigEntity must be called before exec or
     * start, both of which dereference it immediately.
     */
    public SpSmsAlarmAutoSwitchHandler() {
    }

    public SpSmsAlarmAutoSwitchHandler(AutoSwitchConfigEntity autoSwitchConfigEntity) {
        this.autoSwitchConfigEntity = autoSwitchConfigEntity;
    }

    public AutoSwitchConfigEntity getAutoSwitchConfigEntity() {
        return autoSwitchConfigEntity;
    }

    public void setAutoSwitchConfigEntity(AutoSwitchConfigEntity autoSwitchConfigEntity) {
        this.autoSwitchConfigEntity = autoSwitchConfigEntity;
    }

    public int getTriggerCycle() {
        return triggerCycle;
    }

    public void setTriggerCycle(int triggerCycle) {
        this.triggerCycle = triggerCycle;
    }

    public int getSubmitScanInterval() {
        return submitScanInterval;
    }

    public void setSubmitScanInterval(int submitScanInterval) {
        this.submitScanInterval = submitScanInterval;
    }

    public int getArriveScanInterval() {
        return arriveScanInterval;
    }

    public void setArriveScanInterval(int arriveScanInterval) {
        this.arriveScanInterval = arriveScanInterval;
    }

    public int getSubmit_alarm_cycle() {
        return submit_alarm_cycle;
    }

    public void setSubmit_alarm_cycle(int submit_alarm_cycle) {
        this.submit_alarm_cycle = submit_alarm_cycle;
    }

    public int getArrive_alarm_cycle() {
        return arrive_alarm_cycle;
    }

    public void setArrive_alarm_cycle(int arrive_alarm_cycle) {
        this.arrive_alarm_cycle = arrive_alarm_cycle;
    }

    public int getReceiptInterval() {
        return receiptInterval;
    }

    public void setReceiptInterval(int receiptInterval) {
        this.receiptInterval = receiptInterval;
    }

    public int getReceipt_alarm_cycle() {
        return receipt_alarm_cycle;
    }

    public void setReceipt_alarm_cycle(int receipt_alarm_cycle) {
        this.receipt_alarm_cycle = receipt_alarm_cycle;
    }

    public void exec() {
        // The three types run on independent schedules: with a submit interval of 5 and an arrive
        // interval of 10, submit scans run on calls 5, 10 and 15, and arrive scans on calls 10 and
        // 20. Because the test is equality after incrementing, a configured interval below 1 never
        // matches a counter that starts at 0.
        submitScanInterval ++;
        arriveScanInterval ++;
        receiptInterval ++;

        int submitIntervalConf = autoSwitchConfigEntity.getSubmitSuccessRateTime();//提交扫描时间间隔
        if (submitIntervalConf == submitScanInterval) {
            // The configured interval is also the number of one-second buckets start reads. When
            // exec runs once per second, each scan therefore covers the seconds elapsed since the
            // previous scan of that type.
            start(submitIntervalConf, SUBMIT_TYPE);
            submitScanInterval = 0;
        }

        int arriveIntervalConf = autoSwitchConfigEntity.getArriveSuccessRateTime();//到达扫描时间间隔
        if (arriveIntervalConf == arriveScanInterval) {
            start(arriveIntervalConf, ARRIVE_TYPE);
            arriveScanInterval = 0;
        }

        int receiptIntervalConf = autoSwitchConfigEntity.getReceiptRateTime();//回执接收扫描时间间隔
        if (receiptIntervalConf == receiptInterval) {
            start(receiptIntervalConf, RECEIPT_TYPE);
            receiptInterval = 0;
        }
    }

    /**
     * 核心逻辑
     */
    public void start(Integer scanInterval, String type) {
        Long spId = autoSwitchConfigEntity.getSpId();//企业ID
        Integer submitSuccessRate = autoSwitchConfigEntity.getSubmitSuccessRate();//提交成功率阈值
        Integer arriveSuccessRate = autoSwitchConfigEntity.getArriveSuccessRate();//到达成功率阈值
        Integer receiptRate = autoSwitchConfigEntity.getReceiptRate();//回执率阈值
        Integer delayTime = autoSwitchConfigEntity.getDelayTime();//延时时间阈值
        String oldChannelId = autoSwitchConfigEntity.getOldChannelId();//通道ID
        // Shadows the triggerCycle field; the consecutive-cycle checks below compare against this
        // configured value.
        Integer triggerCycle = autoSwitchConfigEntity.getTriggerCycle();//触发的告警周期数

        logger.debug("[debug] exec auto switch for spId:{},oldChannelId:{},submitSuccessRate:{},arriveSuccessRate:{},receiptRate:{},delayTime:{},triggerCycle:{}",
                spId, oldChannelId, submitSuccessRate, arriveSuccessRate, receiptRate, delayTime, triggerCycle);

        // Collects each bucket time, newest first. recordSummary takes the last element as the
        // window start and the first as its end.
        List<Date> timeList = new LinkedList<>();
        Calendar calendar = Calendar.getInstance();
        int sendCount = 0, subSuccCount = 0, subFailCount = 0,
                arriveSuccCount = 0, arriveFailCount = 0;
        // The window starts delayTime seconds in the past. For example, delayTime 30 with
        // scanInterval 5 reads the buckets at now-30 through now-34 seconds.
        calendar.add(Calendar.SECOND, -delayTime);//向前偏移延时时间
        String delayAfterTime = sdf.format(calendar.getTime());//用于显示日志
        String startTime = "";
        for (int i = 0; i < scanInterval; i++) {//提交扫描间隔以秒为单位时
            timeList.add(calendar.getTime());
            startTime = sdf.format(calendar.getTime());
            // Each second has five counters, keyed by a prefix, spId, old channel id and the
            // stamp. A missing key counts as 0, and a non-numeric value makes Integer.parseInt
            // throw out of start.
            String sendCountKey = "ce_sp_all_" + spId + "_" + oldChannelId + "_" + startTime;//提交总数
            String submitSuccKey = "ce_sp_ss_" + spId + "_" + oldChannelId + "_" + startTime;//提交成功
            String submitFailKey = "ce_sp_sf_" + spId + "_" + oldChannelId + "_" + startTime;//提交失败
            String arriveSuccKey = "ce_sp_as_" + spId + "_" + oldChannelId + "_" + startTime;//到达成功
            String arriveFailKey = "ce_sp_af_" + spId + "_" + oldChannelId + "_" + startTime;//到达失败
            String sendCountStr = "0";// 提交总数
            String sendCountStr_v = JedisUtil.get(sendCountKey);
            if (sendCountStr_v != null) {
                sendCountStr = sendCountStr_v;
            }
            String subSuccStr = "0";// 提交成功
            String subSuccStr_v = JedisUtil.get(submitSuccKey);
            if (subSuccStr_v != null) {
                subSuccStr = subSuccStr_v;
            }
            String subFailStr = "0";// 提交失败
            String subFailStr_v = JedisUtil.get(submitFailKey);
            if (subFailStr_v != null) {
                subFailStr = subFailStr_v;
            }
            String arriveSuccStr = "0";// 回执成功
            String arriveSucc_v = JedisUtil.get(arriveSuccKey);
            if (arriveSucc_v != null) {
                arriveSuccStr = arriveSucc_v;
            }
            String arriveFailStr = "0";// 回执失败
            String arriveFail_v = JedisUtil.get(arriveFailKey);
            if (arriveFail_v != null) {
                arriveFailStr = arriveFail_v;
            }
            logger.debug("scan type:" + type + ", scan time:" + startTime
                    + "delay after time:" + delayAfterTime
                    + "=====>>> spAlarm:spId:" + spId + ",subCount:"
                    + sendCountStr + ",subSucc:" + subSuccStr + ",subFail:"
                    + subFailStr + ",arriveSuccess:" + arriveSuccStr
                    + ",arriveFail:" + arriveFailStr);
            sendCount += Integer.parseInt(sendCountStr);
            subSuccCount += Integer.parseInt(subSuccStr);
            subFailCount += Integer.parseInt(subFailStr);
            arriveSuccCount += Integer.parseInt(arriveSuccStr);
            arriveFailCount += Integer.parseInt(arriveFailStr);
            // Steps back one second, so the loop walks backwards from the delayed start.
            calendar.add(Calendar.SECOND, -1);//线程定时任务按秒扫描
        }

        // When no total-count key exists for any bucket, the total falls back to submit successes
        // plus failures, e.g. 90 + 10 gives 100.
        if (sendCount == 0) {
            sendCount = subSuccCount + subFailCount;
        }

        int arriveCount = arriveSuccCount + arriveFailCount;
        // With no arrival results yet, the arrival count falls back to the submit result count,
        // and the arrival rate below is computed against that.
        if (arriveCount == 0) {
            arriveCount = subSuccCount + subFailCount;
        }
        logger.info(spId + " send count:" + sendCount + ",arrive count:"
                + arriveCount);

        boolean isSubAlarmFlag = false;
        boolean isArrAlarmFlag = false;
        boolean isRecAlarmFlag = false;
        // Nothing is evaluated or reset when the window had no traffic, so the consecutive-cycle
        // counters keep their values across quiet scans.
        if (sendCount > 0) {
            int min_send_num = 0;
            String min_send_num_s = autoSwitchConfigEntity.getMinSendNum();
            // A null or empty minimum counts as 0, so any positive total qualifies. A non-numeric
            // value throws NumberFormatException, which nothing in this method catches.
            if (min_send_num_s != null && !"".equals(min_send_num_s)) {
                min_send_num = Integer.parseInt(min_send_num_s);
            }
            if (sendCount >= min_send_num) {//发送的数量大于等于触发告警的最小值
                // Rates are whole percentages truncated by intValue, e.g. 899 successes of 1000
                // gives 89.9 and then 89. Dividing as double never throws: a zero denominator
                // yields NaN or infinity instead, and NaN converts to 0.
                int curSubSuccRate = new Double(
                        subSuccCount / (sendCount * 1.0) * 100).intValue();     //提交成功率
                int curArrSuccRate = new Double(
                        arriveSuccCount / (arriveCount * 1.0) * 100).intValue();            //到达成功率
                // The receipt rate compares arrival results of either kind with submit results of
                // either kind, e.g. 80 arrivals against 100 submits gives 80.
                int curReceiptRate = new Double(
                        (arriveSuccCount + arriveFailCount)
                                / ((subSuccCount + subFailCount) * 1.0) * 100).intValue();  //回执接收率
                logger.info("{}:{} ===> autoSwitchAlarm:spId:{},submitCount:{},submitSuccessCount:{},submitFailCount:{},submitSuccessRate:{},arriveCount:{},arriveSuccessCount:{},arriveFailCount:{},arriveSuccessRate:{},curReceiptRate:{}",
                        type, startTime, spId, sendCount, subSuccCount, subFailCount, curSubSuccRate, arriveCount, arriveSuccCount, arriveFailCount, curArrSuccRate, curReceiptRate);

                // Snapshot of counts and rates that recordSummary copies into the fault summary
                // row and its message text.
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("submitCount", String.valueOf(sendCount));
                dataMap.put("submitSuccess", String.valueOf(subSuccCount));
                dataMap.put("submitFail", String.valueOf(subFailCount));
                dataMap.put("submitSuccessRate", String.valueOf(curSubSuccRate));
                dataMap.put("arriveCount", String.valueOf(arriveCount));
                dataMap.put("arriveSuccess", String.valueOf(arriveSuccCount));
                dataMap.put("arriveFail", String.valueOf(arriveFailCount));
                dataMap.put("arriveSuccessRate", String.valueOf(curArrSuccRate));
                dataMap.put("receiptRate", String.valueOf(curReceiptRate));
                // Only the block that matches type runs, so at most one of these IDs becomes
                // non-null per call.
                Long submitAlarmId = null;
                Long arriveAlarmId = null;
                Long receiptAlarmId = null;

                // Each type block follows one rule. At or above the threshold it resets its
                // consecutive counter and returns. Below it, a fault summary is recorded every
                // time, and the method returns until the counter reaches the trigger cycle. With
                // trigger cycle 3, two failing scans only record summaries, the third fires the
                // alarm and resets the counter, and a passing scan in between restarts the count.
                if (SUBMIT_TYPE.equals(type)) {
                    if (curSubSuccRate >= autoSwitchConfigEntity.getSubmitSuccessRate().intValue()) {
                        isSubAlarmFlag = false;
                        submit_alarm_cycle = 0;
                        return;
                    } else {
                        submitAlarmId = recordSummary(autoSwitchConfigEntity, timeList, SUBMIT_TYPE, dataMap);
                        submit_alarm_cycle++;
                        if (submit_alarm_cycle < triggerCycle) {
                            isSubAlarmFlag = false;
                            logger.debug(type + "," + spId + ",submit连续告警周期:" + triggerCycle
                                    + ",当前周期数:" + submit_alarm_cycle);
                            return;
                        }
                        isSubAlarmFlag = true;
                        submit_alarm_cycle = 0;
                    }
                }

                if (ARRIVE_TYPE.equals(type)) {
                    if (curArrSuccRate >= autoSwitchConfigEntity.getArriveSuccessRate().intValue()) {
                        isArrAlarmFlag = false;
                        arrive_alarm_cycle = 0;
                        return;
                    } else {
                        arriveAlarmId = recordSummary(autoSwitchConfigEntity, timeList, ARRIVE_TYPE, dataMap);
                        arrive_alarm_cycle++;
                        if (arrive_alarm_cycle < triggerCycle) {
                            isArrAlarmFlag = false;
                            logger.debug(type + "," + spId + ",arrive连续告警周期:" + triggerCycle
                                    + ",当前周期数:" + arrive_alarm_cycle);
                            return;
                        }
                        isArrAlarmFlag = true;
                        arrive_alarm_cycle = 0;
                    }
                }

                if (RECEIPT_TYPE.equals(type)) {
                    if (curReceiptRate >= autoSwitchConfigEntity.getReceiptRate().intValue()) {
                        isRecAlarmFlag = false;
                        receipt_alarm_cycle = 0;
                        return;
                    } else {
                        // Passes the trimmed word, which matches the trimmed-constant check in
                        // recordSummary and is stored as the summary's alarm type.
                        receiptAlarmId = recordSummary(autoSwitchConfigEntity, timeList, "receipt", dataMap);
                        receipt_alarm_cycle++;
                        if (receipt_alarm_cycle < triggerCycle) {
                            isRecAlarmFlag = false;
                            logger.debug(type + "," + spId + ",receipt连续告警周期:" + triggerCycle
                                    + ",当前周期数:" + receipt_alarm_cycle);
                            return;
                        }
                        isRecAlarmFlag = true;
                        receipt_alarm_cycle = 0;
                    }
                }

                // Reached only when one type's counter hit the trigger cycle in this call. Any
                // exception from here on is logged and swallowed, and the counter already reset
                // above stays reset.
                if (isSubAlarmFlag || isArrAlarmFlag || isRecAlarmFlag) {//判断最终是否触发告警
                    try {
                        String today = sdf1.format(new Date());
                        // The daily figures serve only the alarm text: the share of today's
                        // messages with a successful receipt, e.g. 450 of 500 gives 90. It is 0
                        // when there are no messages.
                        Map<String, Long> data = SpSmsArriveAlarmDao.getStatistics(spId, today);//返回当天回执成功数和短信条数
                        Long arrive_succ = data.get("arrive_succ");//获取当日回执成功数
                        if (arrive_succ == null) {
                            arrive_succ = 0L;
                        }
                        //日短信条数
                        Long allnumber = data.get("allnumber");
                        if (allnumber == null) {
                            allnumber = 0L;
                        }
                        int totalRate = 0;//回执成功率
                        if (allnumber > 0) {
                            totalRate = new Double(arrive_succ / (allnumber * 1.0) * 100).intValue();
                        }

                        //生成告警消息
                        String alarmContent = getAlarmMsg(autoSwitchConfigEntity.getContent(), sendCount + "",
                                subSuccCount + "", subFailCount + "", arriveSuccCount + "", arriveFailCount + "",
                                curSubSuccRate + "%", curArrSuccRate + "%", totalRate + "%");

                        //获取消息内容
                        Map<String, String> msg = getMsgContent(alarmContent);

                        //处理告警内容，插入数据库
                        List<AutoSwitchRecordEntity> insertData = new ArrayList<>();

                        // One switch record per operator with a non-empty backup channel id; when
                        // none is configured the list stays empty.
                        if (autoSwitchConfigEntity.getYdChannelId() != null && !"".equals(autoSwitchConfigEntity.getYdChannelId())) insertData.add(buildData(YD.intValue(), curSubSuccRate, curArrSuccRate, curReceiptRate, autoSwitchConfigEntity));
                        if (autoSwitchConfigEntity.getLtChannelId() != null && !"".equals(autoSwitchConfigEntity.getLtChannelId())) insertData.add(buildData(LT.intValue(), curSubSuccRate, curArrSuccRate, curReceiptRate, autoSwitchConfigEntity));
                        if (autoSwitchConfigEntity.getDxChannelId() != null && !"".equals(autoSwitchConfigEntity.getDxChannelId())) insertData.add(buildData(DX.intValue(), curSubSuccRate, curArrSuccRate, curReceiptRate, autoSwitchConfigEntity));

                        // When the DAO already reports an alarm for this enterprise and channel,
                        // no records are inserted and no message is pushed, but the summary
                        // linking below still runs.
                        boolean haveAlarm = switchDAO.isHaveAlarm(autoSwitchConfigEntity.getSpId(), autoSwitchConfigEntity.getOldChannelId());
                        logger.debug("haveAlarm:{}", haveAlarm);
                        if (!haveAlarm) {
                            switchDAO.addChannelSwitchRecord(insertData);
                            // The map from getMsgContent is serialized with fastjson and pushed
                            // with lpush, which places it at the head of the alarm_log list.
                            JedisUtil.lpush(0, REDIS_MSG_TOPIC, JSONObject.toJSONString(msg));//将告警信息保存至redis
                        }

                        //关联故障统计记录表中的故障ID
                        List<Long> lastInsertId = switchDAO.getLastInsertId(autoSwitchConfigEntity);
                        // Links the fault summary recorded in this call to the IDs the DAO returns
                        // for the latest records of this configuration.
                        if (submitAlarmId != null) {
                            switchDAO.updateSummaryRecordId(submitAlarmId, lastInsertId);
                        }
                        if (arriveAlarmId != null) {
                            switchDAO.updateSummaryRecordId(arriveAlarmId, lastInsertId);
                        }
                        if (receiptAlarmId != null) {
                            switchDAO.updateSummaryRecordId(receiptAlarmId, lastInsertId);
                        }

                        logger.info(type + ",发送告警信息 企业ID:" + spId + ", 告警内容:" + msg);
                        triggerCycle = 0;
                        //重置告警标志
                        if (isArrAlarmFlag) {
                            isArrAlarmFlag = false;
                        }
                        if (isSubAlarmFlag) {
                            isArrAlarmFlag = false;
                        }
                        if (isRecAlarmFlag) {
                            isRecAlarmFlag = false;
                        }
                    } catch (Exception e) {
                        // startTime holds the stamp of the oldest bucket read, because it is the
                        // last value the loop assigned.
                        logger.error(type + "," + startTime + "=====>>>spAlarm:spId:" + spId + ". 告警生成异常！", e);
                    }
                }

            }

        }
    }

    /**
     * 填充告警纪录表内容
     * @param otype 运营商类型
     * @param subSuccRate 提交成功率
     * @param arrSuccessRate 回执成功率
     * @param receiptRate 回执接收率
     * @param autoSwitchConfigEntity 告警配置对象
     * @return
     */
    private AutoSwitchRecordEntity buildData(int otype, int subSuccRate, int arrSuccessRate, int receiptRate,
            AutoSwitchConfigEntity autoSwitchConfigEntity) {
        // Fills one switch record from the configuration and chooses the new channel by operator
        // code; a code outside the three constants leaves the new channel unset.
        AutoSwitchRecordEntity autoSwitchRecordEntity = new AutoSwitchRecordEntity();
        autoSwitchRecordEntity.setSpId(autoSwitchConfigEntity.getSpId());
        autoSwitchRecordEntity.setSpName(autoSwitchConfigEntity.getSpName());
        if (otype == LT.intValue()) {
            autoSwitchRecordEntity.setNewChannel(autoSwitchConfigEntity.getLtChannelId());
        } else if (otype == YD.intValue()) {
            autoSwitchRecordEntity.setNewChannel(autoSwitchConfigEntity.getYdChannelId());
        } else if (otype == DX.intValue()) {
            autoSwitchRecordEntity.setNewChannel(autoSwitchConfigEntity.getDxChannelId());
        }
        autoSwitchRecordEntity.setOperators(otype);
        autoSwitchRecordEntity.setSubmitSuccessRite(String.valueOf(subSuccRate));
        autoSwitchRecordEntity.setArriveSuccRite(String.valueOf(arrSuccessRate));
        autoSwitchRecordEntity.setReceiptRate(String.valueOf(receiptRate));
        autoSwitchRecordEntity.setOldChannel(autoSwitchConfigEntity.getOldChannelId());
        // Creation time and fault time come from two separate clock reads, so at a second boundary
        // they can differ by one second.
        autoSwitchRecordEntity.setCreatetime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        autoSwitchRecordEntity.setFault_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
        return autoSwitchRecordEntity;
    }

    /**
     * 根据预定义的告警参数进行替换，生成告警消息模版
     * @param alarmContent 告警消息模版
     * @param sendCount 提交总数
     * @param subSuccCount 提交成功
     * @param subFailCount 提交失败
     * @param reportSuccCount 回执成功
     * @param reportFailCount 回执失败
     * @param submitRate 提交成功率
     * @param arriveRate 回执成功率
     * @param totalRate 日回执成功率
     * @return
     */
    public String getAlarmMsg(String alarmContent, String sendCount,
            String subSuccCount, String subFailCount, String reportSuccCount,
            String reportFailCount, String submitRate, String arriveRate, String totalRate) {
        // Placeholders are paired with values by index, so values must stay in the same order as
        // Constants.ALARM_PARAMS; arriveRate sits before submitRate here, unlike the parameter
        // list. The presence check reads the original template while each replacement applies to
        // the running result and covers every occurrence of its placeholder.
        String newMsg = alarmContent;
        String[] values = {sendCount, subSuccCount, subFailCount, reportSuccCount, reportFailCount, arriveRate, submitRate, totalRate};
        for (int i=0;i<Constants.ALARM_PARAMS.length;i++) {
            String param = Constants.ALARM_PARAMS[i];
            if (alarmContent.contains(param)) {
                newMsg = newMsg.replace(param, values[i]);
            }
        }
        return newMsg;
    }

    /**
     *
     * 设置告警消息内容
     * @param message 告警消息
     * @return
     */
    public Map<String, String> getMsgContent(String message) {
        // Builds the map that start serializes into the Redis alarm message. msgType and alarmType
        // are fixed at 1; alarmObjectType carries the configured alarm type, alongside the
        // configured email, the phone and the filled-in text.
        String alarmType = autoSwitchConfigEntity.getAlarmType();//告警类型
        Map<String, String> msg = new HashMap<String, String>();
        msg.put("msgType", "1");
        msg.put("alarmType", "1");
        msg.put("alarmEmail", autoSwitchConfigEntity.getEmail());
        msg.put("alarmMdn", autoSwitchConfigEntity.getPhone());
        msg.put("alarmObjectType", alarmType);
        msg.put("alarmContent", message);
        return msg;
    }

    private Long recordSummary(AutoSwitchConfigEntity autoSwitchConfigEntity,
            List<Date> timeList, String alarmType, Map<String, String> data) {
        // Copies the shared count map into a fault summary row tagged with the configuration id as
        // fault id, and returns the ID the DAO gives back, which start later links to the switch
        // records.
        FaultSummaryEntity faultSummaryEntity = new FaultSummaryEntity();
        faultSummaryEntity.setSpId(autoSwitchConfigEntity.getSpId());
        faultSummaryEntity.setChannelId(autoSwitchConfigEntity.getOldChannelId());
        faultSummaryEntity.setSubmitCount(data.get("submitCount"));
        faultSummaryEntity.setSubmitSuccess(data.get("submitSuccess"));
        faultSummaryEntity.setSubmitFail(data.get("submitFail"));
        faultSummaryEntity.setSubmitRate(data.get("submitSuccessRate"));
        faultSummaryEntity.setArriveCount(data.get("arriveCount"));
        faultSummaryEntity.setArriveSuccess(data.get("arriveSuccess"));
        faultSummaryEntity.setArriveFail(data.get("arriveFail"));
        faultSummaryEntity.setArriveRate(data.get("arriveSuccessRate"));
        faultSummaryEntity.setReceiptRate(data.get("receiptRate"));
        faultSummaryEntity.setFaultId(autoSwitchConfigEntity.getId());

        StringBuilder builder = new StringBuilder();
        String type = "";
        // The label is chosen by alarmType; an unmatched value leaves it empty, so the message
        // then begins directly with 告警:.
        if (SUBMIT_TYPE.equals(alarmType)) {
            type = "提交成功率";
        } else if (ARRIVE_TYPE.equals(alarmType)) {
            type = "回执成功率";
        } else if (RECEIPT_TYPE.trim().equals(alarmType)) {
            type = "回执接收率";
        }
        // Each actual rate is followed by its configured threshold in parentheses, e.g.
        // 提交成功率:85%(90%).
        builder.append(type).append("告警:").append("提交总数:").append(data.get("submitCount")).append(",")
                .append("提交成功数:").append(data.get("submitSuccess")).append(",提交失败数:")
                .append(data.get("submitFail")).append(",提交成功率:").append(data.get("submitSuccessRate")).append("%")
                .append("(").append(autoSwitchConfigEntity.getSubmitSuccessRate()).append("%),")
                .append("到达总数:").append(data.get("arriveCount")).append(",到达成功数:")
                .append(data.get("arriveSuccess")).append(",到达失败数:").append(data.get("arriveFail"))
        .append(",回执成功率:").append(data.get("arriveSuccessRate")).append("%")
                .append("(").append(autoSwitchConfigEntity.getArriveSuccessRate()).append("%)")
                .append(",回执接收率:").append(data.get("receiptRate")).append("%")
                .append("(").append(autoSwitchConfigEntity.getReceiptRate()).append("%),")
                .append("不符合设定百分百,发生告警");
        faultSummaryEntity.setAlarmMsg(builder.toString());
        FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        // timeList runs newest first, so its last element, the oldest second, becomes the create
        // time and its first the end time. The list is never empty here: start only gets this far
        // after a positive count, and that needs at least one pass of the bucket loop.
        faultSummaryEntity.setCreateTime(fastDateFormat.format(timeList.get(timeList.size() - 1)));
        faultSummaryEntity.setEndTime(fastDateFormat.format(timeList.get(0)));
        faultSummaryEntity.setAlarmType(alarmType);
        return switchDAO.recordSummaryData(faultSummaryEntity);
    }

}
