/*
 * Records one daily row of request and success counts per SP and remote id in
 * aim_check_api_summary. It also lists the distinct remote ids of kp_template_remote rows with
 * audit 1, state 0 and local_id other than '-1'. Each method gets its own connection from DbUtil,
 * closes the statement and connection in finally, and logs through the inherited logger.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AimCheckApiSummaryDao extends BaseDAO {

    @Override
    public void init() throws SQLException {
    }

    /**
     * Counts are bound as strings, and statTime must be yyyyMMdd text for str_to_date. The result
     * is true only when a row was inserted; any exception yields false.
     */
    public boolean insertAimCheckApiCount(String spId, String count, String succCount, String remoteId, String statTime) {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            String sql = "insert into aim_check_api_summary (sp_id," +
                    "`remote_id`, `req_count`,`succ_count` ,`time` ) values (?,?,?,?,str_to_date(?,'%Y%m%d'))";
            selectStatement = conn.prepareStatement(sql);
            selectStatement.setString(1, spId);
            selectStatement.setString(2, remoteId);
            selectStatement.setString(3, count);
            selectStatement.setString(4, succCount);
            selectStatement.setString(5, statTime);
            int rs = selectStatement.executeUpdate();
            logger.info("sql:" + sql + ",spid:" +spId+ ",count:" + count + ",succCount:" + succCount  + ",remoteId:"+remoteId+",time:" + statTime);
            return rs > 0;
        } catch (Exception e) {
            logger.error("aim_check_api_summary 数据入库失败！" + e.getMessage(), e);
        } finally {
            // Close failures are only logged and never change the value already returned.
            try {
                if (selectStatement != null)
                    selectStatement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        return false;
    }

    /**
     * Returns an empty list rather than null when the query fails or matches nothing. DISTINCT
     * keeps each remote id once.
     */
    public List<String> getRemoteId() {
        List<String> res = new ArrayList<>();
        Connection conn = null;
        PreparedStatement selectStatement = null;
        String sql = "select distinct remote_id from kp_template_remote where local_id!='-1' and audit=1 and state = 0";
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(sql);
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                res.add(rs.getString("remote_id"));
            }
            logger.info("sql:" + sql + ",size:" + res.size());

        } catch (Exception e) {
            logger.error("sql:"+sql+"，查询失败！" + e.getMessage(), e);
        } finally {
            try {
                if (selectStatement != null)
                    selectStatement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                logger.error("jdbc close error!" + e.getMessage(), e);
            }
        }
        return res;
    }


}
