/*
 * Updates aim_ability_filter rows by id. One method changes only the state; the other writes
 * totals, the two result file names, a completion time and the state taken from an
 * AddAimAbilityTaskVO. Neither method returns anything: a null connection, a zero row count or an
 * exception is only logged. closeJdbcConnection from the base class releases resources in finally,
 * including after an early return.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.AddAimAbilityTaskVO;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimFilterDAO extends BaseDAO {

    private final Logger logger = LoggerFactory.getLogger(AimFilterDAO.class);

    /**
     * DateTimeFormatter is immutable and thread-safe, so one static instance serves every call.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Override
    public void init() throws SQLException {
    }

    public void updateAimFilterState(Integer id, Integer state) {
        Connection conn = null;
        PreparedStatement ps = null;

        try {
            conn = DbUtil.getConnection();
            // Returning here still runs finally, which then receives a null statement.
            if (conn == null) {
                logger.error("db util get connection error");
                return;
            }

            String sql = "update aim_ability_filter set state = ? where id = ?";
            ps = conn.prepareStatement(sql);
            ps.setInt(1, state);
            ps.setInt(2, id);
            int val = ps.executeUpdate();
            // A zero count means no row has this id. It is logged, but the caller is not told.
            if (val == 0) {
                logger.error("updateAimFilterState error, id:" + id + ", state:" + state);
            }
        }  catch (Exception e) {
            logger.error("updateAimFilterState exception, id:" + id + ", state:" + state, e);
            return;
        } finally {
            closeJdbcConnection(conn, ps);
        }
    }

    public void updateAimFilterInfo(AddAimAbilityTaskVO addAimAbilityTaskVO) {
        Connection conn = null;
        PreparedStatement ps = null;
        String sql = "update aim_ability_filter set all_number = ?, support_num = ?, unsupport_num = ?, support_file = ?, unsupport_file = ?," +
                "complete_time = ?,state = ? where id = ?";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("db util get connection error");
                return;
            }

            ps = conn.prepareStatement(sql);
            // A null count makes intValue throw a NullPointerException, which the catch below
            // logs, so no row is updated.
            ps.setLong(1, addAimAbilityTaskVO.getTotalNum().intValue());
            ps.setLong(2, addAimAbilityTaskVO.getSupportNum().intValue());
            ps.setLong(3, addAimAbilityTaskVO.getUnSupportNum().intValue());
            ps.setString(4, addAimAbilityTaskVO.getSupportFile());
            ps.setString(5, addAimAbilityTaskVO.getUnSupportFile());
            // The completion time comes from the application clock at call time, bound as text
            // rather than computed by the database.
            String currentTime = DATE_TIME_FORMATTER.format(LocalDateTime.now());
            ps.setString(6, currentTime);
            ps.setInt(7, addAimAbilityTaskVO.getState());
            ps.setInt(8, addAimAbilityTaskVO.getTaskId());
            int state = ps.executeUpdate();
            if (state == 0) {
                // The whole VO goes into the log through its toString.
                logger.error("update aim filter task error," + "sql:" + sql + ",params:" + addAimAbilityTaskVO);
            }
        } catch (Exception e) {
            logger.error("update aim filter task exception,"+ "sql:" + sql + ",params:" + addAimAbilityTaskVO, e);
            return;
        } finally {
            closeJdbcConnection(conn, ps);
        }
    }
}
