package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Blacklist counts per SP and day. The types are the blacklist groups; PaDayCountCron reads the
 * Redis hash black_<yyyyMMdd>_<type> for each of them.
 */
public class BlackNumDao extends BaseDAO {

    public void init() throws SQLException {
    }

    /**
     * Ids of the enabled blacklist groups, as text. Empty on error, never null.
     */
    public List<String> getBlackType() {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new ArrayList<String>();
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement("select id from blacklist_group where status = 1 order by id");
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        } catch (Exception e) {
            logger.error("getBlackType_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return list;
    }

    /**
     * statTime must be yyyyMMdd. Returns true only when a row was written.
     */
    public boolean insertBlackCount(String spId, String blackNum, String type, String statTime) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            String sql = "insert into black_phone_summary (spid, black_num, black_type_id, stat_time) values (?,?,?,str_to_date(?,'%Y%m%d'))";
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, spId);
            stmt.setString(2, blackNum);
            stmt.setString(3, type);
            stmt.setString(4, statTime);
            return stmt.executeUpdate() > 0;
        } catch (Exception e) {
            logger.error("black_phone_summary 数据入库失败！" + e.getMessage(), e);
            return false;
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
    }
}
