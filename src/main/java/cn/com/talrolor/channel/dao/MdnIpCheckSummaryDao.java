package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Daily summary of model-type (机型) number checks per SP, filled by PaDayCountCron from the Redis
 * hash mdn_ip_summary_<yyyyMMdd>.
 */
public class MdnIpCheckSummaryDao extends BaseDAO {

    public void init() throws SQLException {
    }

    /**
     * statTime must be yyyyMMdd. Returns true only when a row was written; a missing connection or
     * any exception gives false.
     */
    public boolean insertSummary(String spId, String num, String modelType, String statTime) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            String sql = "insert into mdn_ip_check_summary (spid, num, model_type, create_time) values (?,?,?,str_to_date(?,'%Y%m%d'))";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, spId);
            stmt.setString(2, num);
            stmt.setString(3, modelType);
            stmt.setString(4, statTime);
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            logger.error("mdn_ip_check_summary 数据入库失败！" + e.getMessage(), e);
            return false;
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
    }
}
