/*
 * Builds a daily summary of SMS sends for the previous calendar day with one INSERT ... SELECT
 * that counts sms_submit rows per sp_id, sign, otype, channel and long/short flag and writes the
 * counts into sms_text_length_summary. process works out the day string and times the run, and
 * queryAndInsertSummaryData does the database work, so the grouping happens in the database and no
 * rows pass through Java. Failures are logged in both methods and never reach the caller.
 */
package cn.com.talrolor.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于上一日发送短信长短统计
 */
public class SmsTextLengthSummaryUtil {
    private final Logger logger = LoggerFactory.getLogger(SmsTextLengthSummaryUtil.class);
    /**
     * Matches the '%Y-%m-%d' form that str_to_date reads in the SQL, so one string serves as both
     * the stored value and the time bound.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public void process() {
        try {
            long start = System.currentTimeMillis();
            // Yesterday in the JVM's default time zone, so a run on the 5th of a month yields the
            // 4th as yyyy-MM-dd.
            String summaryData = LocalDate.now().minusDays(1).format(dateTimeFormatter);
            logger.info("[SmsTextLengthSummaryUtil]开始处理前一日发送短信长短统计,统计时间:"+summaryData);
            queryAndInsertSummaryData(summaryData);
            // Whole seconds, truncated: a run of 1999 ms is logged as 1.
            long duration = (System.currentTimeMillis() - start) / 1000;
            logger.info("[SmsTextLengthSummaryUtil]前一日发送短信长短统计处理完成,耗时:"+duration+"秒");
        } catch (Exception e) {
            logger.error("[SmsTextLengthSummaryUtil]处理前一日发送短信长短统计异常",e);
        }

    }


    private void queryAndInsertSummaryData(String summaryDate){
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            connection = DbUtil.getConnection();
            // A null connection ends the method without an exception, so process still logs
            // completion.
            if(connection == null){
                logger.error("[SmsTextLengthSummaryUtil][querySmsData]获取数据库连接为空,查询失败,summaryDate:"+summaryDate);
                return;
            }

            // The length column is 1 when sizes > 1 and 0 otherwise, and it is part of GROUP BY,
            // so single-part and multi-part sends get separate rows.
            String sql = "INSERT INTO sms_text_length_summary(sp_id, sign, otype, channel_id, length, summary_date, send_count) " +
                    "SELECT sp_id, sign, otype, channelid, IF(sizes > 1, 1, 0) AS length, ? AS summary_date, COUNT(*) AS send_count " +
                    "FROM sms_submit " +
                    "WHERE CREATE_TIME >= str_to_date(?, '%Y-%m-%d') AND CREATE_TIME < DATE_ADD(str_to_date(?, '%Y-%m-%d'), INTERVAL 1 DAY) " +
                    "GROUP BY sp_id, sign, otype, channelid, length";

            preparedStatement = connection.prepareStatement(sql);
            // The same date fills all three placeholders: the stored summary_date, the inclusive
            // start at 00:00 of that day, and the exclusive end at 00:00 of the next day via
            // DATE_ADD.
            preparedStatement.setString(1, summaryDate);
            preparedStatement.setString(2, summaryDate);
            preparedStatement.setString(3, summaryDate);

            // The update count is the number of groups inserted, so 0 means sms_submit had no rows
            // in that day's window.
            int rows = preparedStatement.executeUpdate();
            if(rows > 0){
                logger.info("[SmsTextLengthSummaryUtil][querySmsData]前一日发送短信长短统计入库成功,summaryDate:"+summaryDate+",入库条数:"+rows);
            }else{
                logger.info("[SmsTextLengthSummaryUtil][querySmsData]前一日发送短信长短统计数据未查到,summaryDate:"+summaryDate);
            }
        } catch (Exception e) {
            logger.error("[SmsTextLengthSummaryUtil][querySmsData]查询前一日发送短信数据异常,summaryDate:"+summaryDate,e);
        } finally {
            DbUtil.closeDbConnection(connection,preparedStatement);
        }
    }

}
