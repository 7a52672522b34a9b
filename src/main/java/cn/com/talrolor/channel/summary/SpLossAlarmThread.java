/*
 * Runs a background loop that checks the day's price records for enterprises whose gross margin or
 * gross profit falls below configured thresholds. It then sends one combined loss alarm by SMS
 * and/or WeChat plus DingTalk, and records each send through the DAO. Each pass reloads the
 * configuration and works out whether the clock is in the morning window, the evening window or
 * neither. It resets or checks a per-window run counter, calls process when the window's maximum
 * has not been reached, then sleeps. The two counters and lastPeriod are instance state, read and
 * written only by this loop, and must be updated in the order reset, check, process, increment.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.bo.alarm.BlackPhoneSummary;
import cn.com.talrolor.bo.alarm.PriceRecord;
import cn.com.talrolor.bo.alarm.SsmSpLossAlarmEntity;
import cn.com.talrolor.channel.dao.SpLossAlarmDao;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.AlarmUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 亏损告警线程：遵循时间段+执行频次限制，生成含企业名称的告警内容
 */
public class SpLossAlarmThread extends HookThread {
    private static Logger logger = LoggerFactory.getLogger(SpLossAlarmThread.class);
    private static DateTimeFormatter fdt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Static, so every instance of the thread shares one DAO for config, price, blacklist-cost and
     * enterprise-name queries and for alarm records.
     */
    private static final SpLossAlarmDao dao = new SpLossAlarmDao();

    // 执行次数统计（早上/晚上分开计数，避免交叉统计）
    private int morningExecCount = 0; // 早上时段执行次数
    /**
     * The counters only grow through updateExecCount and drop back to 0 in resetCountIfTimeOut; a
     * value of 0 means the window has not fired since it was last entered.
     */
    private int eveningExecCount = 0; // 晚上时段执行次数
    // 上一次执行的时间段（用于跨时间段重置计数）
    private TimePeriod lastPeriod = TimePeriod.NONE;

    // 时间段枚举：早上/晚上/非执行时段
    private enum TimePeriod {
        /**
         * NONE covers both "outside any window" and "window configuration invalid", since
         * getCurrentTimePeriod returns it in either case.
         */
        MORNING, EVENING, NONE
    }

    /**
     * Loops until the inherited stop flag is set or a sleep is interrupted; every other exception
     * is logged and the loop resumes after one minute.
     */
    @Override
    public void run() {
        logger.info("亏损告警线程启动，开始循环执行（无禁止运行时段限制）...");
        while (!stop) { // 线程主循环，直到停止标记置为true才退出
            try {
                // 1. 读取配置（每次循环读取，避免配置更新延迟）
                SsmSpLossAlarmEntity alarmConfig = dao.getSsmSpLossAlarmEntity();
                // 统一输出查询到的配置
                logger.info("alarmConfig值为：" + alarmConfig);
                // A missing configuration row skips all counter handling, so the counters keep
                // their values until a config is found again.
                if (alarmConfig == null) {
                    logger.error("未查询到亏损告警配置，本次循环结束，等待下一次执行");
                    sleep(30 * 60 * 1000L); // 30分钟后重试
                    continue;
                }

                // scan_time默认为30分钟（用于有效时段内的休眠间隔）
                if (alarmConfig.getScan_time() == 0) {
                    // Fixing scan_time to 30 on the in-memory config also makes calculateSleepTime
                    // use 30 minutes instead of falling back to 1.
                    alarmConfig.setScan_time(30);
                }

                // 2. 获取当前时间和时间段
                TimePeriod currentPeriod = getCurrentTimePeriod(alarmConfig);
                
                // 输出当前时段和执行次数统计（核心排障信息）
                logger.info("当前时间：{}，时间段判断结果：{} | 早上时段：已执行{}次（最大{}次），晚上时段：已执行{}次（最大{}次）",
                        java.time.LocalTime.now(), currentPeriod, 
                        morningExecCount, (alarmConfig.getMorningMaxCount() <= 0 ? 1 : alarmConfig.getMorningMaxCount()),
                        eveningExecCount, (alarmConfig.getEveningMaxCount() <= 0 ? 1 : alarmConfig.getEveningMaxCount()));

                // 3. 按时间段重置执行次数（跨段时清零）
                resetCountIfTimeOut(currentPeriod, alarmConfig);
                // 打印重置后的次数（确认有没有清零）
                if (currentPeriod != TimePeriod.NONE) {
                    // Shown after the reset so the log reveals whether entering a new window
                    // cleared its counter.
                    logger.info("时间段重置后：{}时段已执行次数={}", 
                            (currentPeriod == TimePeriod.MORNING ? "早上" : "晚上"),
                            (currentPeriod == TimePeriod.MORNING ? morningExecCount : eveningExecCount));
                }

                // 4. 核心校验：是否满足执行条件（时间段内 + 执行次数未超限）
                boolean canExecute = checkExecuteCondition(currentPeriod, alarmConfig);
                if (currentPeriod == TimePeriod.MORNING) {
                    logger.info("早上时段执行校验：{} | 已执行{}次，最大允许{}次",
                            (canExecute ? "允许执行" : "禁止执行（已超最大频次）"),
                            morningExecCount,
                            (alarmConfig.getMorningMaxCount() <= 0 ? 1 : alarmConfig.getMorningMaxCount()));
                } else if (currentPeriod == TimePeriod.EVENING) {
                    logger.info("晚上时段执行校验：{} | 已执行{}次，最大允许{}次",
                            (canExecute ? "允许执行" : "禁止执行（已超最大频次）"),
                            eveningExecCount,
                            (alarmConfig.getEveningMaxCount() <= 0 ? 1 : alarmConfig.getEveningMaxCount()));
                } else {
                    logger.info("非有效时段（当前：{}），不执行告警", currentPeriod);
                }

                // canExecute can only be true for MORNING or EVENING, so the ternaries below never
                // label a NONE pass.
                if (canExecute) {
                    // 5. 执行告警核心逻辑（调用子方法）
                    logger.info("开始执行{}时段告警逻辑...", 
                            (currentPeriod == TimePeriod.MORNING ? "早上" : "晚上"));
                    // process finishes its sends before the counter is incremented; an exception
                    // thrown from process skips updateExecCount, so the same window may retry on
                    // the next pass.
                    process(alarmConfig); // 调用process方法（含企业名称拼接）
                    updateExecCount(currentPeriod); // 更新执行次数
                    // 打印更新后的次数
                    logger.info("{}时段告警执行完成，更新后已执行次数：{}次",
                            (currentPeriod == TimePeriod.MORNING ? "早上" : "晚上"),
                            (currentPeriod == TimePeriod.MORNING ? morningExecCount : eveningExecCount));
                }

                // 6. 计算下次执行等待时间（最近时间段开始时间或默认间隔）
                long sleepMs = calculateSleepTime(currentPeriod, alarmConfig);
                // Example: 1,800,000 ms is logged as about 30 minutes.
                logger.info("本次执行完成，下次执行前休眠：{}毫秒（约{}分钟）", 
                        sleepMs, Math.round(sleepMs / 60000.0));
                sleep(sleepMs);

            } catch (InterruptedException e) {
                logger.error("线程休眠被中断，亏损告警线程停止", e);
                // Restoring the interrupt flag keeps the interruption visible to whatever joins or
                // inspects this thread after the loop exits.
                Thread.currentThread().interrupt(); // 重置中断标记，优雅退出
                break;
            } catch (Exception e) {
                logger.error("亏损告警线程执行异常，1分钟后重试", e);
                try {
                    // The retry sleep has its own interrupt handler so an interrupt during
                    // recovery also ends the loop instead of escaping run.
                    sleep(60 * 1000L); // 异常后1分钟重试
                } catch (InterruptedException ie) {
                    logger.error("异常后休眠被中断，线程停止", ie);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    /**
     * 亏损告警核心处理：含企业名称拼接
     */
    public void process(SsmSpLossAlarmEntity ssmSpLossAlarmEntity) {
        // 1. 解析告警方式（仅保留1或3）
        String alarmType = ssmSpLossAlarmEntity.getAlarmType();
        // Only the tokens "1" and "3" survive, trimmed. For example "1, 3,2" yields [1, 3], and
        // "1,1" keeps both entries, which sends SMS twice.
        List<String> alarmTypeList = new ArrayList<>();
        if (alarmType != null && !alarmType.trim().isEmpty()) {
            String[] types = alarmType.split(",");
            for (String type : types) {
                if (type.trim().matches("1|3")) {
                    alarmTypeList.add(type.trim());
                }
            }
        }
        // With no usable alarm type, the DB query for losses is never run.
        if (alarmTypeList.isEmpty()) {
            logger.warn("未配置合法告警方式（alarmType：{}），不执行告警发送", alarmType);
            return;
        }
        logger.info("告警方式:" + alarmType);

        // 2. 处理列表：排除指定企业 + 超标筛选
        List<SsmSpLossAlarmEntity> alarmList = getAlarmList(ssmSpLossAlarmEntity);
        // listAlarm collects the survivors of the exclusion filter. ssmList ends up pointing to
        // either that list or the unfiltered one.
        List<SsmSpLossAlarmEntity> listAlarm = new ArrayList<>();
        List<SsmSpLossAlarmEntity> ssmList = new ArrayList<>();
        String exclude_spid = ssmSpLossAlarmEntity.getExclude_spid();
        String[] spids = null;
        // IDs are compared as exact strings with no trimming. With "101,205", sp_id 205 is
        // dropped, but " 205" written with a space would not match and would be kept.
        if (exclude_spid != null && !exclude_spid.equals("")) {
            spids = exclude_spid.split(",");
            if (spids != null && spids.length > 0) {
                for (SsmSpLossAlarmEntity list : alarmList) {
                    String sp_id = String.valueOf(list.getSp_id());
                    // i is declared outside the loop so the check below can tell whether the
                    // search ran to the end. For example, with 2 excluded IDs, i == 2 means no
                    // match and the entity is kept.
                    int i = 0;
                    for (i = 0; i < spids.length; i++) {
                        if (sp_id.equals(spids[i])) {
                            break;
                        }
                    }
                    if (i == spids.length) {
                        listAlarm.add(list);
                    }
                }
            }
            ssmList = listAlarm;
        } else {
            ssmList = alarmList;
        }

        logger.info("smsList大小: " + ssmList.size());
        if (ssmList != null && ssmList.size() > 0) {
            StringBuilder sb = new StringBuilder();
            String nowTime = LocalDateTime.now().format(fdt);
            // 拼接企业ID和企业名称
            sb.append("亏损企业有").append(ssmList.size()).append("家,具体有如下企业：{");
            // Builds content of the form "亏损企业有2家,具体有如下企业：{101:nameA,300:nameB}", with one DAO
            // name lookup per enterprise.
            for (SsmSpLossAlarmEntity ssm : ssmList) {
                Integer sp_id = ssm.getSp_id();
                // One query per enterprise, so a long loss list means as many name lookups before
                // any alarm is sent.
                String spName = dao.getSpName(sp_id); // 调用DAO查询企业名称
                sb.append(sp_id).append(":").append(spName).append(","); // 拼接ID:名称,
            }
            // 删除最后一个逗号
            sb.deleteCharAt(sb.length() - 1);
            // The list is non-empty here, so a trailing comma always exists and deleteCharAt above
            // removes exactly it before the brace closes.
            sb.append("}"); // 闭合括号
            String alarmContent = sb.toString();
            // The same mdn is used as the SMS target and stored with both alarm kinds.
            String alarmMdn = ssmSpLossAlarmEntity.getMdn();

            // 3. 按配置发送告警（短信+微信+钉钉）
            for (String type : alarmTypeList) {
                // Each type is sent inside its own try, so a failed SMS still lets the
                // WeChat/DingTalk send run, and vice versa.
                try {
                    switch (type) {
                        case "1":
                            logger.info("【亏损警告-短信】发送号码:{}，发送信息：{}", alarmMdn, alarmContent);
                            AlarmUtil.sendSms(alarmContent, alarmMdn);
                            // The record is written only after sendSms returns; a send that throws
                            // leaves no stored alarm row.
                            dao.saveAlarmInfo("13", "1", alarmContent, nowTime, alarmMdn);
                            break;
                        case "3":
                            logger.info("【亏损警告-微信/钉钉】发送内容：{}", alarmContent);
                            // WeChat and DingTalk share one type code and one stored record, and a
                            // failure in the WeChat call skips both DingTalk and the record.
                            AlarmUtil.sendWeChatMessage(alarmContent, "13", nowTime);
                            AlarmUtil.sendDingDingMessage(alarmContent, "13", nowTime);
                            dao.saveAlarmInfo("13", "3", alarmContent, nowTime, alarmMdn);
                            break;
                    }
                } catch (Exception e) {
                    // The last argument is a Throwable, so SLF4J logs it as the stack trace rather
                    // than filling a placeholder.
                    logger.error("【亏损警告】{}方式发送失败，内容：{}", 
                            ("1".equals(type) ? "短信" : "微信/钉钉"), alarmContent, e);
                }
            }
        }
    }

    /**
     * 查询超标列表：基于毛利率/毛利筛选
     */
    private List<SsmSpLossAlarmEntity> getAlarmList(SsmSpLossAlarmEntity ssmSpLossAlarmEntity) {
        // Either threshold may be null, which disables that test; if both are null no enterprise
        // can be reported.
        BigDecimal FLOW_PROFIT_RATE = ssmSpLossAlarmEntity.getGross_margin();
        BigDecimal gross_profit = ssmSpLossAlarmEntity.getGross_profit();
        List<SsmSpLossAlarmEntity> ssmList = new ArrayList<>();
        PriceRecord priceRecord = new PriceRecord();
        DateTimeFormatter fdt = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // The query window runs from today's date to tomorrow's, both as yyyy-MM-dd strings.
        String createTime = LocalDate.now().format(fdt);
        String createTime1 = LocalDate.now().plusDays(1).format(fdt);
        priceRecord.setCreatetime(createTime);
        priceRecord.setCreatetime1(createTime1);
        // One summarised row per enterprise is expected, each carrying spid, income and cost.
        List<PriceRecord> list = dao.listPagePriceRecordHz(priceRecord);

        BlackPhoneSummary blackPhoneSummary = new BlackPhoneSummary();
        blackPhoneSummary.setCreatetime(priceRecord.getCreatetime());
        blackPhoneSummary.setCreatetime1(priceRecord.getCreatetime1());
        // The same BlackPhoneSummary is reused, with only spid changed, for each enterprise's
        // blacklist-cost query.
        for (PriceRecord priceRe : list) {
            blackPhoneSummary.setSpid(priceRe.getSpid());
            // The returned blacklist cost is stored on the price record and then read back as a
            // BigDecimal below.
            Integer black = dao.getBlackNumCost(blackPhoneSummary);
            priceRe.setBalckPrice(black);

            // income, cost and blacklist cost are read through their string forms, so each must
            // parse as a decimal number.
            BigDecimal income = new BigDecimal(priceRe.getIncome());
            BigDecimal cost = new BigDecimal(priceRe.getCost());
            BigDecimal balckPrice = new BigDecimal(priceRe.getBalckPrice());

            BigDecimal gross_profit1;
            BigDecimal gross_margin;
            if (balckPrice != null) {
                // Profit is net of blacklist cost and scaled down by 10,000 to 5 decimals. For
                // example, income 20000, cost 15000 and black 1000 give (20000-15000-1000)/10000 =
                // 0.40000.
                gross_profit1 = income.subtract(cost).subtract(balckPrice).divide(BigDecimal.valueOf(10000), 5, RoundingMode.HALF_UP);
            } else {
                gross_profit1 = income.subtract(cost).divide(BigDecimal.valueOf(10000), 5, RoundingMode.HALF_UP);
            }

            gross_margin = BigDecimal.ZERO;
            // equals also checks scale, so only a zero with scale 0 skips the division. Zero
            // income otherwise leaves the margin at 0, and that still counts as below any positive
            // threshold.
            if (!income.equals(BigDecimal.ZERO)) {
                gross_margin = income.subtract(cost).divide(income, 4, RoundingMode.HALF_UP).multiply(BigDecimal.valueOf(100));
                // Margin is a percentage that ignores blacklist cost. For income 20000 and cost
                // 15000, 5000/20000 = 0.2500, times 100 gives 25.0000, rounded to 25.00.
                gross_margin = gross_margin.setScale(2, 4);
            }

            SsmSpLossAlarmEntity ssm = new SsmSpLossAlarmEntity();
            ssm.setSp_id(priceRe.getSpid());
            // Only a value strictly below its threshold is copied onto the result entity. With a
            // threshold of 30, a margin of 25.00 is kept, while 30.00 is not.
            if (FLOW_PROFIT_RATE != null) {
                if (gross_margin.compareTo(FLOW_PROFIT_RATE) < 0) {
                    ssm.setGross_margin(gross_margin);
                }
            }
            // The profit threshold is compared in the same scaled unit as gross_profit1, that is
            // after the divide by 10,000.
            if (gross_profit != null) {
                if (gross_profit1.compareTo(gross_profit) < 0) {
                    ssm.setGross_profit(gross_profit1);
                }
            }
            // An enterprise is reported if either test fails. The field left null shows which test
            // it passed.
            if (ssm.getGross_margin() != null || ssm.getGross_profit() != null) {
                ssmList.add(ssm);
                logger.info("企业：" + priceRe.getSpid() + ",毛利:" + gross_profit1 + ",毛利率:" + gross_margin);
            }
        }
        // The result holds only sp_id plus the failing metric(s); no names are attached here.
        return ssmList;
    }

    /**
     * 获取当前时间所属时间段
     */
    private TimePeriod getCurrentTimePeriod(SsmSpLossAlarmEntity config) {
        LocalTime now = LocalTime.now();
        // 解析配置时间（空值返回NULL，校验失败）
        LocalTime morningStart = parseTimeStr(config.getMorningStart());
        // Any unparsable or missing hour comes back as null and makes that window invalid.
        LocalTime morningEnd = parseTimeStr(config.getMorningEnd());
        LocalTime eveningStart = parseTimeStr(config.getEveningStart());
        LocalTime eveningEnd = parseTimeStr(config.getEveningEnd());

        // 优先判断早上时段
        if (isValidMorningTime(morningStart, morningEnd)
                && now.isAfter(morningStart) && now.isBefore(morningEnd)) {
            // Morning is checked first, so a time covered by both windows counts as morning. Both
            // bounds are exclusive, so exactly 08:00:00.000 with start 8 is not yet morning.
            return TimePeriod.MORNING;
        }

        // 判断晚上时段：仅校验后执行逻辑
        if (isValidEveningTime(eveningStart, eveningEnd)) {
            // Evening may wrap past midnight because its validity check places no upper bound on
            // the end hour.
            boolean isEveningTime = false;
            // For start 22 and end 6, 23:00 matches through isAfter(start) and 03:00 through
            // isBefore(end); with start 19 and end 23, only times strictly between them match.
            if (eveningStart.isBefore(eveningEnd)) {
                // 晚上时段在同一天：如19:00-23:00
                isEveningTime = now.isAfter(eveningStart) && now.isBefore(eveningEnd);
            } else {
                // 晚上时段跨天：如22:00-06:00
                isEveningTime = now.isAfter(eveningStart) || now.isBefore(eveningEnd);
            }
            if (isEveningTime) {
                return TimePeriod.EVENING;
            }
        }

        // 所有配置无效或非有效时段，返回NONE
        return TimePeriod.NONE;
    }

    /**
     * 早上时间段合法性校验：0≤Start<End≤12
     */
    private boolean isValidMorningTime(LocalTime start, LocalTime end) {
        // Returns false for an incomplete window, so callers such as calculateSleepTime skip it
        // without parsing further.
        if (start == null || end == null) {
            logger.warn("早上时间段配置不完整（start或end为空）");
            return false;
        }
        // Start must be strictly before end and the end hour at most 12: 8–11 passes and 10–13
        // fails. An end of 24 parses to midnight, so 0–24 fails on start < end.
        boolean valid = start.getHour() >= 0 && end.getHour() <= 12 && start.isBefore(end);
        if (!valid) {
            logger.warn("早上时间段无效（start：{}，end：{}），需满足0≤start<end≤12", start, end);
        }
        return valid;
    }

    /**
     * 晚上时间段合法性校验：start≥12且end在0-24之间
     */
    private boolean isValidEveningTime(LocalTime start, LocalTime end) {
        if (start == null || end == null) {
            logger.warn("晚上时间段配置不完整（start或end为空）");
            return false;
        }
        // Only the start hour is effectively limited to 12 or later. Any parsed end passes, which
        // is what allows wrapping windows like 22–6.
        boolean valid = start.getHour() >= 12 && end.getHour() >= 0 && end.getHour() <= 24;
        if (!valid) {
            logger.warn("晚上时间段无效（start：{}，end：{}），需满足start≥12且end在0-24之间", start, end);
        }
        return valid;
    }

    /**
     * 按时间段重置执行次数（跨段时清零）
     */
    private void resetCountIfTimeOut(TimePeriod currentPeriod, SsmSpLossAlarmEntity config) {
        // Called every pass before checkExecuteCondition, so that the counter it checks already
        // reflects a window change.
        LocalTime now = LocalTime.now();
        
        // 1. 时间段切换：重置对应计数（防交叉统计）
        if (currentPeriod != lastPeriod) {
            // On any change, every counter except the current window's is cleared. Going
            // MORNING→NONE clears both, and MORNING→EVENING clears morning while keeping evening.
            logger.info("时间段切换：{} → {}，重置对应执行次数", lastPeriod, currentPeriod);
            // 清零非当前时段的计数
            if (currentPeriod != TimePeriod.MORNING) morningExecCount = 0;
            // Because counts are cleared when a window is left, re-entering the same window on the
            // next day starts again from 0.
            if (currentPeriod != TimePeriod.EVENING) eveningExecCount = 0;
            lastPeriod = currentPeriod;
            return;
        }
        
        // 2. 同一时段内已过结束时间：清零该时段计数
        if (currentPeriod == TimePeriod.MORNING) {
            // This branch fires only if now has passed the end while getCurrentTimePeriod still
            // reported MORNING, which can happen only because the two calls read the clock
            // separately.
            LocalTime morningEnd = parseTimeStr(config.getMorningEnd());
            if (morningEnd != null && now.isAfter(morningEnd)) {
                logger.info("早上时间段（{}:00-{}:00）已结束，重置执行次数", 
                        config.getMorningStart(), config.getMorningEnd());
                morningExecCount = 0;
                // Setting lastPeriod to NONE makes the next MORNING pass count as a fresh switch
                // instead of repeating this branch.
                lastPeriod = TimePeriod.NONE; // 避免重复触发
            }
        } else if (currentPeriod == TimePeriod.EVENING) {
            LocalTime eveningStart = parseTimeStr(config.getEveningStart());
            LocalTime eveningEnd = parseTimeStr(config.getEveningEnd());
            // Only non-wrapping evening windows are checked here; for a 22–6 window the end time
            // is not compared, so the count is cleared only on a period switch.
            if (eveningStart != null && eveningEnd != null && eveningStart.isBefore(eveningEnd)
                    && !now.isBefore(eveningEnd)) {
                logger.info("晚上时间段（{}:00-{}:00）已结束，重置执行次数", 
                        config.getEveningStart(), config.getEveningEnd());
                eveningExecCount = 0;
                // lastPeriod is reset for the same reason as in the morning branch.
                lastPeriod = TimePeriod.NONE;
            }
        }
    }

    /**
     * 校验是否满足执行条件：时间段内 + 执行次数未超限
     */
    private boolean checkExecuteCondition(TimePeriod currentPeriod, SsmSpLossAlarmEntity config) {
        LocalTime now = LocalTime.now();
        // 获取最大执行次数（默认1次，优先取配置值）
        int morningMax = config.getMorningMaxCount() <= 0 ? 1 : config.getMorningMaxCount();
        // Any non-positive maximum becomes 1, matching the values printed in run's logs.
        int eveningMax = config.getEveningMaxCount() <= 0 ? 1 : config.getEveningMaxCount();

        // Returns true only while the current window's counter is below its maximum. With max 2,
        // passes 1 and 2 run and pass 3 is refused.
        switch (currentPeriod) {
            case MORNING:
                if (morningExecCount < morningMax) {
                    logger.info("早上时间段（{}:00-{}:00）：当前执行次数{} < 最大频次{}，允许执行", 
                            config.getMorningStart(), config.getMorningEnd(), 
                            morningExecCount, morningMax);
                    return true;
                }
                logger.info("早上时间段（{}:00-{}:00）：当前执行次数{} ≥ 最大频次{}，禁止执行", 
                        config.getMorningStart(), config.getMorningEnd(), 
                        morningExecCount, morningMax);
                return false;
                
            case EVENING:
                if (eveningExecCount < eveningMax) {
                    logger.info("晚上时间段（{}:00-{}:00）：当前执行次数{} < 最大频次{}，允许执行", 
                            config.getEveningStart(), config.getEveningEnd(), 
                            eveningExecCount, eveningMax);
                    return true;
                }
                logger.info("晚上时间段（{}:00-{}:00）：当前执行次数{} ≥ 最大频次{}，禁止执行", 
                        config.getEveningStart(), config.getEveningEnd(), 
                        eveningExecCount, eveningMax);
                return false;
                
            case NONE:
                logger.info("当前时间（{}）不在任何有效时间段内，禁止执行", now);
                return false;

            default:
                return false;
        }
    }

    /**
     * 更新对应时段的执行次数
     */
    private void updateExecCount(TimePeriod currentPeriod) {
        // NONE leaves both counters untouched; run only calls this after a permitted MORNING or
        // EVENING pass.
        if (currentPeriod == TimePeriod.MORNING) {
            morningExecCount++;
            logger.info("早上执行次数更新为：{}", morningExecCount);
        } else if (currentPeriod == TimePeriod.EVENING) {
            eveningExecCount++;
            logger.info("晚上执行次数更新为：{}", eveningExecCount);
        }
    }

    /**
     * 计算下次执行的休眠时间（最近有效时间段开始时间或默认间隔）
     */
    private long calculateSleepTime(TimePeriod currentPeriod, SsmSpLossAlarmEntity config) {
        // Returns milliseconds for sleep: the scan interval inside a window, otherwise the time
        // until the nearest valid window start.
        LocalTime now = LocalTime.now();
        // This guard only matters if a negative scan_time reaches here, since run has already
        // replaced 0 with 30.
        int scanTime = config.getScan_time() <= 0 ? 1 : config.getScan_time();
        // For scan_time 30 this gives 30 × 60 × 1000 = 1,800,000 ms.
        long scanTimeMs = scanTime * 60 * 1000; // 转换为毫秒
        
        // 若当前处于有效时段，休眠默认间隔
        if (currentPeriod != TimePeriod.NONE) {
            // Within a window the loop wakes every scan interval, even after the maximum count is
            // reached, and simply refuses to run.
            return scanTimeMs;
        }
        
        // 收集下一个可能的有效时段开始时间
        List<LocalTime> nextStartTimes = new ArrayList<>();
        // The same validity checks as getCurrentTimePeriod decide which start times can be
        // targets.
        LocalTime morningStart = parseTimeStr(config.getMorningStart());
        LocalTime eveningStart = parseTimeStr(config.getEveningStart());
        
        // 仅添加校验通过的时间
        if (morningStart != null && isValidMorningTime(morningStart, parseTimeStr(config.getMorningEnd()))) {
            // The start time is taken as the target even when the current time is after it,
            // because the comparator wraps to the next day.
            nextStartTimes.add(morningStart);
        }
        if (eveningStart != null && isValidEveningTime(eveningStart, parseTimeStr(config.getEveningEnd()))) {
            nextStartTimes.add(eveningStart);
        }
        
        // 无有效时段，返回默认间隔（避免线程长时间休眠）
        if (nextStartTimes.isEmpty()) {
            // With no valid window, the loop polls every 5 minutes so a config fix is picked up.
            return 5 * 60 * 1000;
        }
        
        // 找到最近的未来时间（支持跨天）
        LocalTime nextStart = nextStartTimes.stream()
                .min((t1, t2) -> {
                    // Negative differences mean the start has already passed today and are shifted
                    // by 24 hours. At 13:00, 08:00 gives −5h, which becomes 19h, and 19:00 gives
                    // 6h, so 19:00 wins.
                    long diff1 = ChronoUnit.MILLIS.between(now, t1);
                    long diff2 = ChronoUnit.MILLIS.between(now, t2);
                    // The shift uses the standard 86,400,000 ms nominal day.
                    if (diff1 < 0) diff1 += ChronoUnit.DAYS.getDuration().toMillis();
                    if (diff2 < 0) diff2 += ChronoUnit.DAYS.getDuration().toMillis();
                    return Long.compare(diff1, diff2);
                })
                .orElse(now.plusMinutes(5));

        // 计算休眠时间（处理跨天负数）
        long sleepMs = ChronoUnit.MILLIS.between(now, nextStart);
        // Using the example above, the sleep is 6h = 21,600,000 ms. A start equal to now gives 0
        // and the loop re-evaluates at once.
        if (sleepMs < 0) sleepMs += ChronoUnit.DAYS.getDuration().toMillis();
        return sleepMs;
    }

    /**
     * 解析int类型小时数为LocalTime（支持0-24）
     */
    private LocalTime parseTimeStr(String timeStr) {
        try {
            // Every failure path returns null rather than throwing, and callers treat null as an
            // invalid or incomplete window.
            if (timeStr == null || timeStr.trim().isEmpty()) {
                logger.error("时间字符串为空，无效");
                return null;
            }
            // Only whole hours are accepted: "8" becomes 08:00, while "8:30" throws
            // NumberFormatException and yields null.
            int hour = Integer.parseInt(timeStr.trim());
            // 24 is allowed so a window can be written as ending at midnight.
            if (hour < 0 || hour > 24) {
                logger.error("无效时间值：{}，需在0-24之间", timeStr);
                return null;
            }
            // 24 maps to 00:00, so as an end time it compares as the earliest moment of the day,
            // not the latest.
            return hour == 24 ? LocalTime.MIDNIGHT : LocalTime.of(hour, 0);
        } catch (NumberFormatException e) {
            logger.error("时间格式转换失败，时间值：{}", timeStr, e);
            return null;
        }
    }
}
