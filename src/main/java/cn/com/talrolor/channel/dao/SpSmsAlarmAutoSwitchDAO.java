/*
 * Stores and reads the data behind automatic channel switching for SPs. queryAutoSwitchConfigList
 * reads the active settings, and isHaveAlarm tells whether the SP and old channel already switched
 * today. addChannelSwitchRecord writes one batch of switch rows, and recordSummaryData inserts a
 * fault summary and returns its generated id. To link the two, the switch rows are written first,
 * their ids for the day are read back with getLastInsertId, and updateSummaryRecordId stores them
 * on the summary. Each method uses its own DbUtil connection, closed in finally, and logs failures
 * instead of throwing them.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.AutoSwitchConfigEntity;
import cn.com.talrolor.entry.AutoSwitchRecordEntity;
import cn.com.talrolor.entry.FaultSummaryEntity;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Automatic channel switch on SP alarms: settings (sp_auto_switch_config), switch records
 * (sp_auto_switch_record, at most one batch per SP and old channel a day) and fault summaries
 * (sp_fault_summary, linked to the switch records by record_id).
 */
public class SpSmsAlarmAutoSwitchDAO extends BaseDAO {

    /**
     * Rates and windows default to 0 (window 0 = not scanned), delay to 0, trigger cycle to 1 and
     * over_flag to 0, so the Integer fields are never null.
     */
    private static final String selectConfigSql = "select c.id, c.sp_id, c.old_channel_id, c.yd_channel_id, c.lt_channel_id, c.dx_channel_id,"
            + "IFNULL(c.submit_succ_rate,0) submit_succ_rate, IFNULL(c.submit_succ_rate_time,0) submit_succ_rate_time,"
            + "IFNULL(c.arrive_succ_rate,0) arrive_succ_rate, IFNULL(c.arrive_succ_rate_time,0) arrive_succ_rate_time,"
            + "IFNULL(c.receipt_rate,0) receipt_rate, IFNULL(c.receipt_rate_time,0) receipt_rate_time,"
            + "IFNULL(c.delay_time,0) delay_time, IFNULL(c.trigger_cycle,1) trigger_cycle, c.min_num, c.alarm_type, c.alarm_content,"
            + "c.phone, c.email, IFNULL(c.over_flag,0) over_flag, s.sp_name "
            + "from sp_auto_switch_config c left join sms_sp_info s on c.sp_id=s.id where c.alarm_flag=1 order by c.id";

    /**
     * createtime>=curdate() counts rows from the database's midnight onward, so the check resets
     * each day.
     */
    private static final String selectHaveAlarmSql = "select count(1) from sp_auto_switch_record where sp_id=? and old_channel=? and createtime>=curdate()";

    /**
     * There are ten placeholders, and the two times are yyyy-MM-dd HH:mm:ss strings parsed by
     * str_to_date.
     */
    private static final String insertRecordSql = "insert into sp_auto_switch_record(sp_id, sp_name, new_channel, old_channel, operators,"
            + "submit_success_rate, arrive_succ_rate, receipt_rate, createtime, fault_time) "
            + "values(?,?,?,?,?,?,?,?,str_to_date(?,'%Y-%m-%d %H:%i:%s'),str_to_date(?,'%Y-%m-%d %H:%i:%s'))";

    /**
     * Returns every id of the day for the SP and old channel, oldest first, not only the latest
     * batch.
     */
    private static final String selectLastIdSql = "select id from sp_auto_switch_record where sp_id=? and old_channel=? and createtime>=curdate() order by id";

    /**
     * record_id holds the comma-separated id list that updateSummaryRecordId builds.
     */
    private static final String updateSummarySql = "update sp_fault_summary set record_id=? where id=?";

    /**
     * There are sixteen placeholders: thirteen plain values, then create_time and end_time as
     * yyyy-MM-dd HH:mm:ss strings, then alarm_type.
     */
    private static final String insertSummarySql = "insert into sp_fault_summary(sp_id, channel_id, submit_count, submit_success, submit_fail,"
            + "submit_rate, arrive_count, arrive_success, arrive_fail, arrive_rate, receipt_rate, fault_id, alarm_msg, create_time, end_time, alarm_type) "
            + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,str_to_date(?,'%Y-%m-%d %H:%i:%s'),str_to_date(?,'%Y-%m-%d %H:%i:%s'),?)";

    /**
     * Sets neither insertSql nor defines; every method here prepares its own statement.
     */
    @Override
    public void init() throws SQLException {
    }

    /**
     * 自动切换配置
     */
    public List<AutoSwitchConfigEntity> queryAutoSwitchConfigList() {
        List<AutoSwitchConfigEntity> list = new ArrayList<AutoSwitchConfigEntity>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // Only settings with alarm_flag=1 are read, in id order.
            stmt = conn.prepareStatement(selectConfigSql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                AutoSwitchConfigEntity entity = new AutoSwitchConfigEntity();
                entity.setId(rs.getInt("id"));
                entity.setSpId(rs.getLong("sp_id"));
                entity.setOldChannelId(rs.getString("old_channel_id"));
                entity.setYdChannelId(rs.getString("yd_channel_id"));
                entity.setLtChannelId(rs.getString("lt_channel_id"));
                entity.setDxChannelId(rs.getString("dx_channel_id"));
                entity.setSubmitSuccessRate(rs.getInt("submit_succ_rate"));
                entity.setSubmitSuccessRateTime(rs.getInt("submit_succ_rate_time"));
                entity.setArriveSuccessRate(rs.getInt("arrive_succ_rate"));
                entity.setArriveSuccessRateTime(rs.getInt("arrive_succ_rate_time"));
                entity.setReceiptRate(rs.getInt("receipt_rate"));
                entity.setReceiptRateTime(rs.getInt("receipt_rate_time"));
                entity.setDelayTime(rs.getInt("delay_time"));
                entity.setTriggerCycle(rs.getInt("trigger_cycle"));
                // min_num has no IFNULL and is kept as a string, so it can be null.
                entity.setMinSendNum(rs.getString("min_num"));
                entity.setAlarmType(rs.getString("alarm_type"));
                entity.setContent(rs.getString("alarm_content"));
                entity.setPhone(rs.getString("phone"));
                entity.setEmail(rs.getString("email"));
                entity.setOverFlag(rs.getInt("over_flag"));
                // sp_name is null when the SP has no sms_sp_info row, because of the left join.
                entity.setSpName(rs.getString("sp_name"));
                list.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("queryAutoSwitchConfigList_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return list;
    }

    /**
     * 当天该企业该通道是否已有切换记录
     */
    public boolean isHaveAlarm(Long spId, String oldChannelId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectHaveAlarmSql);
            // setLong unboxes spId inside the try, so a null id is caught and also gives false.
            stmt.setLong(1, spId);
            stmt.setString(2, oldChannelId);
            ResultSet rs = stmt.executeQuery();
            // count(1) always returns one row, and a count above 0 means a switch already happened
            // today.
            if (rs.next()) {
                return rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("isHaveAlarm_" + spId + "_" + oldChannelId + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        // Reached after an exception, so an error reads as no switch today.
        return false;
    }

    /**
     * 写入切换记录（每个运营商一条）
     */
    public int addChannelSwitchRecord(List<AutoSwitchRecordEntity> records) {
        // Null or empty input returns 0 without opening a connection.
        if (records == null || records.isEmpty()) {
            return 0;
        }
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(insertRecordSql);
            // All records share one prepared statement; each pass overwrites the ten parameters
            // and queues one batch entry.
            for (AutoSwitchRecordEntity record : records) {
                // setObject passes sp id and operators in their own Java types, while the other
                // values go as strings.
                stmt.setObject(1, record.getSpId());
                stmt.setString(2, record.getSpName());
                stmt.setString(3, record.getNewChannel());
                stmt.setString(4, record.getOldChannel());
                stmt.setObject(5, record.getOperators());
                stmt.setString(6, record.getSubmitSuccessRite());
                stmt.setString(7, record.getArriveSuccRite());
                stmt.setString(8, record.getReceiptRate());
                stmt.setString(9, record.getCreatetime());
                stmt.setString(10, record.getFault_time());
                stmt.addBatch();
            }
            // The count is the number of batch entries, one per record, not the sum of affected
            // rows; 0 also means the batch failed.
            return stmt.executeBatch().length;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("addChannelSwitchRecord_" + records + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return 0;
    }

    /**
     * 当天该企业该通道的切换记录ID
     */
    public List<Long> getLastInsertId(AutoSwitchConfigEntity config) {
        List<Long> ids = new ArrayList<Long>();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(selectLastIdSql);
            // Uses the config's sp id and old channel, the same pair that isHaveAlarm checks and
            // the switch rows store.
            stmt.setLong(1, config.getSpId());
            stmt.setString(2, config.getOldChannelId());
            ResultSet rs = stmt.executeQuery();
            // An empty list means there are no switch rows today or the query failed.
            while (rs.next()) {
                ids.add(rs.getLong("id"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("getLastInsertId_" + config.getSpId() + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return ids;
    }

    /**
     * 故障统计记录关联切换记录ID（逗号分隔）
     */
    public boolean updateSummaryRecordId(Long summaryId, List<Long> recordIds) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(updateSummarySql);
            // Example: ids 12, 13 and 14 are stored as 12,13,14, and an empty list stores an empty
            // string.
            stmt.setString(1, StringUtils.join(recordIds, ","));
            stmt.setLong(2, summaryId);
            // True when a summary row with that id was updated; false when none matched or an
            // error occurred.
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("updateSummaryRecordId_" + summaryId + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return false;
    }

    /**
     * 写入故障统计记录，返回生成的ID，失败返回null
     */
    public Long recordSummaryData(FaultSummaryEntity summary) {
        Connection conn = null;
        PreparedStatement stmt = null;
        Long id = null;
        try {
            conn = DbUtil.getConnection();
            // RETURN_GENERATED_KEYS lets the new auto id be read back after the insert.
            stmt = conn.prepareStatement(insertSummarySql, Statement.RETURN_GENERATED_KEYS);
            stmt.setObject(1, summary.getSpId());
            stmt.setString(2, summary.getChannelId());
            stmt.setString(3, summary.getSubmitCount());
            stmt.setString(4, summary.getSubmitSuccess());
            stmt.setString(5, summary.getSubmitFail());
            stmt.setString(6, summary.getSubmitRate());
            stmt.setString(7, summary.getArriveCount());
            stmt.setString(8, summary.getArriveSuccess());
            stmt.setString(9, summary.getArriveFail());
            stmt.setString(10, summary.getArriveRate());
            stmt.setString(11, summary.getReceiptRate());
            // fault_id, like sp_id, is bound with setObject in its own Java type; the other values
            // are bound as strings.
            stmt.setObject(12, summary.getFaultId());
            stmt.setString(13, summary.getAlarmMsg());
            stmt.setString(14, summary.getCreateTime());
            stmt.setString(15, summary.getEndTime());
            stmt.setString(16, summary.getAlarmType());
            stmt.executeUpdate();
            ResultSet rs = stmt.getGeneratedKeys();
            // The first generated key is the summary id later passed to updateSummaryRecordId; id
            // stays null when the insert or the key read fails.
            if (rs.next()) {
                id = rs.getLong(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("recordSummaryData_" + summary.getSpId() + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return id;
    }
}
