/*
 * Copies one day of province signature statistics through ProvinceSignDao, once a day. On start,
 * run loads yesterday only if its count query returns zero. After that it checks every 60 seconds,
 * and when the clock shows the configured province_sign_run_time (02:00 by default) it loads the
 * previous day unless lastLoadedDate already holds that date. Each load runs four queries over the
 * day from 00:00:00 to 23:59:59 (submit success, submit fail, arrive success and arrive fail) and
 * passes every returned row to insert.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.ProvinceSignBO;
import cn.com.talrolor.channel.dao.ProvinceSignDao;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpProvinceSignHandler extends HookThread {
    /**
     * FastDateFormat is thread-safe and shared; the HH:mm output is compared as text with the run
     * time, so the setting must use the same two-digit form, e.g. 02:00 rather than 2:00.
     */
    private static final FastDateFormat TIME_FORMAT = FastDateFormat.getInstance("HH:mm");
    private static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");
    private static final FastDateFormat FULL_DATE_FORMATTER = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");
    /**
     * 启动时间
     */
    private static final String PROVINCE_SIGN_RUN_TIME = SystemMessage.getString("province_sign_run_time", "02:00");
    /**
     * thread每次间隔
     */
    private static final long TASK_INTERVAL = 60 * 1000L;

    private final Logger logger = LoggerFactory.getLogger(SpProvinceSignHandler.class);

    private static final String REDIS_RUN_TOKEN = "province_sign_run_token";
    /**
     * 省份签名统计dao
     */
    private ProvinceSignDao provinceSignDao = new ProvinceSignDao();

    /**
     * 是否经过第一次跑数
     */
    boolean isFirstRun = false;

    /**
     * 最近一次已加载的日期
     */
    private String lastLoadedDate;

    @Override
    public void run() {
        //程序启动检查是否有昨天的数据,没有则加载
        if (!isFirstRun) {
            this.loadYesterdayData();
        }
        //每天在配置时间执行一次,统计前一天的数据
        while (!stop) {
            this.handle();
            try {
                Thread.sleep(TASK_INTERVAL);
            } catch (Exception e) {
                logger.error("省份签名汇总统计任务thead异常:" + e.getMessage(), e);
            }
        }
        logger.info("省份签名汇总统计任务thead退出");
    }


    private void handle() {
        Date currentDate = new Date();
        // Returns at once outside the configured minute, so only a check that lands in that minute
        // can start a load.
        if (!TIME_FORMAT.format(currentDate).equals(PROVINCE_SIGN_RUN_TIME)) {
            return;
        }
        logger.info("执行省份签名汇总统计任务,执行时间:" + FULL_DATE_FORMATTER.format(currentDate) + ",开始任务");
        // 86400000 ms is one day, so lastTime is the yyyy-MM-dd of 24 hours before now.
        String lastTime = DATE_FORMAT.format(new Date(currentDate.getTime() - 86400000L));
        // Stops the same day from loading twice, e.g. a second check inside the run minute, or a
        // startup load of that date earlier in the day.
        if (lastTime.equals(lastLoadedDate)) {
            logger.info("日期" + lastTime + "的数据已加载,跳过");
            return;
        }
        this.loadData(lastTime);
    }


    /**
     * 跑数适配,判断昨天是否有数据,没有则跑昨天数据
     */
    private void loadYesterdayData() {
        Date yesterday = new Date(System.currentTimeMillis() - 86400000L);
        String lastTime = DATE_FORMAT.format(yesterday);
        logger.info("尝试加载昨天的数据,时间:" + lastTime);
        Integer count = provinceSignDao.queryYesterdayTotalCount(lastTime + " 00:00:00");
        // A null count loads nothing; only an explicit 0 starts a load.
        if (count != null && count == 0) {
            logger.info("昨日数据为空,开始加载昨日数据");
            this.loadData(lastTime);
        }
        isFirstRun = true;
    }

    private void loadData(String lastTime) {
        // Recorded before any query runs; handle compares against this value.
        lastLoadedDate = lastTime;
        long startTimeStamp = System.currentTimeMillis();
        String yesterdayStart = lastTime + " 00:00:00";
        String yesterdayEnd = lastTime + " 23:59:59";
        List<ProvinceSignBO> submitSuccessList = provinceSignDao.queryYesterdaySubmitSuccess(yesterdayStart, yesterdayEnd);
        logger.info("加载昨日提交成功数据,数量:" + submitSuccessList.size());
        Integer totalSsCount = 0;
        for (ProvinceSignBO submit : submitSuccessList) {
            // The total is the sum of the values insert returns, kept apart from the list size so
            // the final log can show both.
            totalSsCount += provinceSignDao.insert(submit);
        }
        logger.info("昨日提交成功数据入库完成,成功" + totalSsCount + "条");

        List<ProvinceSignBO> submitFailList = provinceSignDao.queryYesterdaySubmitFail(yesterdayStart, yesterdayEnd);
        logger.info("加载昨日提交失败数据,数量:" + submitFailList.size());
        Integer totalSfCount = 0;
        for (ProvinceSignBO submitFail : submitFailList) {
            totalSfCount += provinceSignDao.insert(submitFail);
        }
        logger.info("昨日提交失败数据入库完成,成功" + totalSfCount + "条");

        List<ProvinceSignBO> arriveSuccessList = provinceSignDao.queryYesterdayArriveSuccess(yesterdayStart, yesterdayEnd);
        logger.info("加载昨日到达成功数据,数量:" + arriveSuccessList.size());
        Integer totalAsCount = 0;
        for (ProvinceSignBO prov : arriveSuccessList) {
            totalAsCount += provinceSignDao.insert(prov);
        }
        logger.info("昨日到达成功数据入库完成,成功" + totalAsCount + "条");

        List<ProvinceSignBO> arriveFailList = provinceSignDao.queryYesterdayArriveFail(yesterdayStart, yesterdayEnd);
        logger.info("加载昨日到达失败数据,数量:" + arriveFailList.size());
        Integer totalAfCount = 0;
        for (ProvinceSignBO prov : arriveFailList) {
            totalAfCount += provinceSignDao.insert(prov);
        }
        logger.info("昨日到达失败数据入库完成,成功" + totalAfCount + "条");

        long endTimeStamp = System.currentTimeMillis();
        StringBuffer buffer = new StringBuffer();
        buffer.append("执行省份签名汇总统计任务,结束任务,");
        // Elapsed time is cut to whole seconds by integer division; each pair below reads as rows
        // queried / sum of insert results.
        buffer.append("耗时:").append((endTimeStamp - startTimeStamp) / 1000).append("秒").append(",");
        buffer.append("提交成功:").append(submitSuccessList.size()).append("/").append(totalSsCount).append(",");
        buffer.append("提交失败:").append(submitFailList.size()).append("/").append(totalSfCount).append(",");
        buffer.append("到达成功:").append(arriveSuccessList.size()).append("/").append(totalAsCount).append(",");
        buffer.append("到达失败:").append(arriveFailList.size()).append("/").append(totalAfCount);
        logger.info(buffer.toString());
    }
}
