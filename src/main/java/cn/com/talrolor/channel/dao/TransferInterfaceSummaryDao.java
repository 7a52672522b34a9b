/*
 * Writes dated per-SP interface counts to transfer_interface_summary, and lists the interface type
 * codes they are recorded under. The insert returns true only when a row was written, and false on
 * any failure.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class TransferInterfaceSummaryDao  extends BaseDAO {
    public boolean insertTransferInterfaceSummary(String spId, String blackNum, String typeId, String statTime) {

            Connection conn = null;
            PreparedStatement selectStatement = null;
            try {
                // A null connection makes prepareStatement throw, and the catch turns that into
                // false.
                conn = DbUtil.getConnection();

                // create_time is parsed from statTime with '%Y%m%d', so statTime must be an
                // eight-digit year-month-day string.
                String sql = "insert into transfer_interface_summary (spid, interface_count,interface_type ,create_time ) values (?,?,?,str_to_date(?,'%Y%m%d'))";
                selectStatement = conn.prepareStatement(sql);
                selectStatement.setString(1, spId);
                selectStatement.setString(2, blackNum);
                selectStatement.setString(3, typeId);
                selectStatement.setString(4,statTime);
                int rs = selectStatement.executeUpdate();
                if (rs > 0) {
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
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
                    logger.error(e.getMessage(), e);
                }
            }

    }

    /**
     * Builds a new mutable list with two fixed type codes on every call, so callers may change it
     * without affecting later calls.
     */
    public List<String> getInterfaceType(){
        List<String> res = new ArrayList<>();
        res.add("lj");
        res.add("luhuan");
        return res;

    }

    @Override
    public void init() throws SQLException {

    }
}
