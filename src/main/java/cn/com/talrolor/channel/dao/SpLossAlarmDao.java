/*
 * Reads what a loss alarm needs and writes its log: the single alarm setting, an SP's name, each
 * SP's summed income and cost over a day range, and one SP's black-number check cost. Every query
 * method opens its own DbUtil connection and closes it in finally, so the methods share no state
 * and can be called in any order. A failure is logged and turned into a neutral result (null, an
 * empty list or 0), so callers cannot tell an error from absent data. Alarm logging goes through
 * one shared ChannelBalanceDao.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.alarm.BlackPhoneSummary;
import cn.com.talrolor.bo.alarm.PriceRecord;
import cn.com.talrolor.bo.alarm.SsmSpLossAlarmEntity;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loss alarm: its setting (sms_sp_loss_alarm), the day's income and cost per SP (price_record),
 * the SP's black-number check cost (black_phone_summary priced by blacklist_group) and the
 * alarm log.
 */
public class SpLossAlarmDao extends BaseDAO {

    /**
     * IFNULL turns a missing scan_time or max count into 0, while gross_margin and gross_profit
     * stay nullable. Because of limit 1, only the first setting row is ever used.
     */
    private static final String selectConfigSql = "select IFNULL(scan_time,0) scan_time, morning_start, morning_end, evening_start, evening_end,"
            + "IFNULL(morning_max_count,0) morning_max_count, IFNULL(evening_max_count,0) evening_max_count, alarm_type, exclude_spid, mdn,"
            + "gross_margin, gross_profit from sms_sp_loss_alarm limit 1";

    private static final String selectSpNameSql = "select sp_name from sms_sp_info where id=?";

    /**
     * Income and cost per SP in [createtime, createtime1), both yyyy-MM-dd.
     */
    private static final String selectPriceSql = "select spid, IFNULL(sum(income),0) income, IFNULL(sum(cost),0) cost from price_record "
            + "where stat_time>=str_to_date(?,'%Y-%m-%d') and stat_time<str_to_date(?,'%Y-%m-%d') group by spid";

    private static final String selectBlackCostSql = "select IFNULL(sum(IFNULL(b.black_num,0)*IFNULL(g.price,0)),0) cost "
            + "from black_phone_summary b left join blacklist_group g on b.black_type_id=g.id "
            + "where b.spid=? and b.stat_time>=str_to_date(?,'%Y-%m-%d') and b.stat_time<str_to_date(?,'%Y-%m-%d')";

    /**
     * This one instance is shared by all SpLossAlarmDao objects, and saveAlarmInfo writes the
     * alarm log through it.
     */
    private static final ChannelBalanceDao alarmLogWriter = new ChannelBalanceDao();

    /**
     * Sets neither insertSql nor defines; the methods here run their own statements.
     */
    @Override
    public void init() throws SQLException {
    }

    /**
     * 亏损告警配置，未配置时返回null
     */
    public SsmSpLossAlarmEntity getSsmSpLossAlarmEntity() {
        SsmSpLossAlarmEntity entity = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectConfigSql);
            ResultSet rs = stmt.executeQuery();
            // No row means no alarm is configured, and null is returned; an SQL error also gives
            // null.
            if (rs.next()) {
                entity = new SsmSpLossAlarmEntity();
                entity.setScan_time(rs.getInt("scan_time"));
                entity.setMorningStart(rs.getString("morning_start"));
                entity.setMorningEnd(rs.getString("morning_end"));
                entity.setEveningStart(rs.getString("evening_start"));
                entity.setEveningEnd(rs.getString("evening_end"));
                entity.setMorningMaxCount(rs.getInt("morning_max_count"));
                entity.setEveningMaxCount(rs.getInt("evening_max_count"));
                entity.setAlarmType(rs.getString("alarm_type"));
                entity.setExclude_spid(rs.getString("exclude_spid"));
                entity.setMdn(rs.getString("mdn"));
                entity.setGross_margin(rs.getBigDecimal("gross_margin"));
                entity.setGross_profit(rs.getBigDecimal("gross_profit"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getSsmSpLossAlarmEntity_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return entity;
    }

    /**
     * 企业名称
     */
    public String getSpName(Integer spId) {
        String spName = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectSpNameSql);
            stmt.setObject(1, spId);
            ResultSet rs = stmt.executeQuery();
            // The result stays null when the id has no sms_sp_info row or the query fails.
            if (rs.next()) {
                spName = rs.getString("sp_name");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getSpName_" + spId + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return spName;
    }

    /**
     * 按企业汇总收入、成本
     */
    public List<PriceRecord> listPagePriceRecordHz(PriceRecord priceRecord) {
        List<PriceRecord> list = new ArrayList<PriceRecord>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectPriceSql);
            // The range is half-open: a createtime of one day and a createtime1 of the next sum
            // exactly that day, and equal values match nothing.
            stmt.setString(1, priceRecord.getCreatetime());
            stmt.setString(2, priceRecord.getCreatetime1());
            ResultSet rs = stmt.executeQuery();
            // GROUP BY spid gives one PriceRecord per SP, and IFNULL makes both sums 0 rather than
            // NULL.
            while (rs.next()) {
                PriceRecord record = new PriceRecord();
                record.setSpid(rs.getInt("spid"));
                record.setIncome(rs.getLong("income"));
                record.setCost(rs.getLong("cost"));
                list.add(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("listPagePriceRecordHz_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return list;
    }

    /**
     * 企业黑名单检测费用
     */
    public Integer getBlackNumCost(BlackPhoneSummary blackPhoneSummary) {
        int cost = 0;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectBlackCostSql);
            // Parameters go in the order spid, range start, range end, matching
            // selectBlackCostSql.
            stmt.setObject(1, blackPhoneSummary.getSpid());
            stmt.setString(2, blackPhoneSummary.getCreatetime());
            stmt.setString(3, blackPhoneSummary.getCreatetime1());
            ResultSet rs = stmt.executeQuery();
            // The outer SUM always returns exactly one row, so cost is 0 when the SP had no black
            // numbers in range. A black type with no blacklist_group row counts at price 0.
            // Example: 100 numbers at price 2 plus 50 at price 3 give 350.
            if (rs.next()) {
                cost = rs.getInt("cost");
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getBlackNumCost_" + blackPhoneSummary.getSpid() + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return cost;
    }

    /**
     * 记录告警日志
     */
    public boolean saveAlarmInfo(String alarmType, String objectType, String content, String time, String target) {
        // Returns whatever ChannelBalanceDao.saveAlarmInfo returns, with the arguments passed
        // through unchanged.
        return alarmLogWriter.saveAlarmInfo(alarmType, objectType, content, time, target);
    }
}
