/*
 * Writes one summary row per call to deduct_null_interface_summary and supplies a fixed list of
 * type names. insertInterfaceSummary opens its own connection and binds all four values as
 * strings. It converts statTime with str_to_date and %Y%m%d, so statTime must be an eight-digit
 * year-month-day string; no "20" prefix is added.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DeductNullInterfaceSummaryDao extends BaseDAO {

    public void init() throws SQLException {
    }

    public boolean insertInterfaceSummary(String spId, String count, String type, String statTime) {
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();

            String sql = "insert into deduct_null_interface_summary (sp_id, `count`,`type` ,`time` ) values (?,?,?,str_to_date(?,'%Y%m%d'))";
            selectStatement = conn.prepareStatement(sql);
            selectStatement.setString(1, spId);
            selectStatement.setString(2, count);
            selectStatement.setString(3, type);
            selectStatement.setString(4, statTime);
            int rs = selectStatement.executeUpdate();
            logger.info("sql:" + sql + ",spid:" + spId + ",count:" + count + ",type:" + type + ",time:" + statTime);
            // True only when the database reports at least one inserted row. Any exception is
            // logged and gives false, and the info log above is written only after a successful
            // execute.
            return rs > 0;
        } catch (Exception e) {
            logger.error("deduct_null_interface_summary 数据入库失败！"+e.getMessage(),e);
            return false;
        } finally {
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(),e);
            }
        }
    }

    /**
     * Builds a new modifiable list on every call, holding the same nine names in the same order.
     */
    public List<String> getInterfaceType(){
        List<String> res = new ArrayList<>();
        res.add("anquan");
        res.add("yuanma");
        res.add("borui");
        res.add("voidNull");
        res.add("nullCheck_dx");
        res.add("nullCheck_yd");
        res.add("wos_mobile");
        res.add("wl_null_check");
        res.add("luhuan_null_check");
        return res;
    }

}
