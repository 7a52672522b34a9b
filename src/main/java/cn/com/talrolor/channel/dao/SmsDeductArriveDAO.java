/*
 * Stores deduct-SMS records in sms_deduct_arrive and reads them back for later processing. init
 * fills the inherited insertSql and defines fields with the insert statement and its column list.
 * update appends submit or arrive results to an existing row found by SP_ID, TASKID and MDN.
 * getListDeductSmsTask loads rows of one status as DeductSmsTask objects, the two config readers
 * return per-SP settings from sms_sp_special_config, and deleteListDeductTaskById moves a batch of
 * rows to a new status. Each method takes its own DbUtil connection and closes it before
 * returning.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.entry.DeductSmsTask;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsDeductArriveDAO extends BaseDAO {
    /**
     * The 16 entries line up one for one, in order, with the 16 placeholders of insertSqlCode. For
     * example, SIGN pairs with sign and CONTENT with res_content.
     */
    private final static BindDefine[] bindDefines = {
            new BindDefine("SPID", 1, 20),
            new BindDefine("TASKID", 1, 20),
            new BindDefine("MDN", 3, 20),

            new BindDefine("CALLMDN", 1, 21),

            new BindDefine("SIZES", 0, 4, "1"),
            new BindDefine("SIGN", 1, 40),
            new BindDefine("SENDTIME", 1, 20),
            new BindDefine("CHANNELID", 1, 10),
            new BindDefine("OTYPE", 1, 2),
            new BindDefine("PROVINCE", 1, 10),
            new BindDefine("CONTENT", 1, 4000),
            new BindDefine("CREATETIME", 1, 20),
            new BindDefine("PRICE", 1, 20),
            new BindDefine("SOURCE", 1, 50),

            new BindDefine("SN", 1, 1000),
            new BindDefine("UID", 1, 1000)
    };

    private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");

    /**
     * status is written as the literal 0, so each inserted row starts in status 0.
     */
    private static final String insertSqlCode = "insert into sms_deduct_arrive" +
            "(sp_id, taskid, mdn, callmdn, sizes, sign,  send_time,channelid,otype,province,res_content,status,create_time,price,source,sn,uid) " +
            "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,?,?,?,?,?)";


    @Override
    public void init() throws SQLException {
        insertSql = String.format(insertSqlCode,
                fdf.format(new Date()));
        defines = bindDefines;
    }

    /**
     * 回填提交/到达结果
     */
    public boolean update(Map record) {
        boolean b = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String spid = (String) record.get("SPID");
            String taskId = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String type = (String) record.get("TYPE");
            String num = (String) record.get("NUM");
            String result = (String) record.get("RESULT");
            String desc = (String) record.get("DESC");
            // Only SPID and TASKID are checked. A null MDN is bound as NULL, and because MDN=NULL
            // is never true in SQL, it matches no row.
            if (taskId != null && spid != null) {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // SET SP_ID=? is always present and writes back the same value the WHERE clause
                // matches. This keeps the statement valid when TYPE is neither submit nor arrive,
                // in which case it changes nothing.
                sb.append("UPDATE sms_deduct_arrive set SP_ID=?");

                boolean appendResult = false;
                if (type != null && "submit".equals(type)) {
                    // Results are appended, not overwritten. With NUM "2", RESULT "0" and an empty
                    // RES_RESULT, the column becomes "2:0,", and a later NUM "3" with RESULT "1"
                    // makes it "2:0,3:1,". IFNULL stops a NULL column from making the whole CONCAT
                    // NULL.
                    sb.append(",RES_RESULT=CONCAT(IFNULL(RES_RESULT,''),?,?)");
                    sb.append(",RES_DESC=CONCAT(IFNULL(RES_DESC,''),?,?)");
                    appendResult = true;
                } else if (type != null && "arrive".equals(type)) {
                    // The arrive branch writes the same num-prefixed pattern into RESULT and
                    // STAT_DESC.
                    sb.append(",RESULT=CONCAT(IFNULL(RESULT,''),?,?)");
                    sb.append(",STAT_DESC=CONCAT(IFNULL(STAT_DESC,''),?,?)");
                    appendResult = true;
                }
                sb.append(" where SP_ID=?");
                sb.append(" and TASKID=?");
                sb.append(" and MDN=?");
                String updateSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(updateSqlCode);
                int index = 1;
                selectStatement.setString(index++, spid);
                // These four bindings must stay in the order of the CONCAT placeholders above. A
                // null NUM, RESULT or DESC is appended as the text "null".
                if (appendResult) {
                    selectStatement.setString(index++, num + ":");
                    selectStatement.setString(index++, result + ",");
                    selectStatement.setString(index++, num + ":");
                    selectStatement.setString(index++, desc + ",");
                }
                selectStatement.setString(index++, spid);
                selectStatement.setString(index++, taskId);
                selectStatement.setString(index++, mdn);
                // The update count is not checked, so a record that matches no row still returns
                // true.
                selectStatement.execute();
            }
        } catch (Exception e) {
            b = false;
            e.printStackTrace();
            logger.error(e.getMessage(), e);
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
        return b;
    }

    /**
     * Row cap for the status 6 query and the default query; the status 3 query has no cap. The
     * field is public and can be changed at runtime.
     */
    public static int LIMIT = 5000;

    public static List<DeductSmsTask> getListDeductSmsTask(int status, String spId, String time) {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<DeductSmsTask> list = new ArrayList<DeductSmsTask>();
        DeductSmsTask map = null;
        try {
            Calendar c = Calendar.getInstance();
            // The lower bound is two days back. Only the date part is formatted, so the bound is
            // the start of that day.
            c.add(Calendar.DATE, -2);
            String day = fst.format(c);
            conn = DbUtil.getConnection();
            String sql = "";
            // The time argument is used only by the default branch; it is ignored for status 6 and
            // 3.
            if (status == 6) {
                // Status 6 returns at most LIMIT rows from the two-day window. Status 3 below uses
                // the same window with no cap.
                sql = "select sp_id, taskid,mdn,callmdn,sizes,send_time,channelid,create_time,source,price,res_content,id,sn,uid  from sms_deduct_arrive where sp_id=? and status=6 and create_time>=str_to_date(?,'%Y-%m-%d')" + "limit 0," + LIMIT;
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, spId);
                stmt.setString(2, day);
            } else if (status == 3) {
                sql = "select sp_id, taskid,mdn,callmdn,sizes,send_time,channelid,create_time,source,price,res_content,id,sn,uid  from sms_deduct_arrive where sp_id=? and status=3 and create_time>=str_to_date(?,'%Y-%m-%d')";
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, spId);
                stmt.setString(2, day);
            }
            //默认上次处理时间前两小时和上次处理时间的截止
            else {
                // The window runs from two hours before time up to, but not including, time, so a
                // time ending 12:00:00 covers 10:00:00 to just before 12:00:00. time must use the
                // yyyy-MM-dd HH:mm:ss layout.
                sql = "select sp_id, taskid,mdn,callmdn,sizes,send_time,channelid,create_time,source,price,res_content,id,sn,uid  from sms_deduct_arrive where sp_id=? and status=? and create_time>=DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%S'),INTERVAL -7200 SECOND) and create_time<str_to_date(?,'%Y-%m-%d %H:%i:%S') limit 0," + LIMIT;
                stmt = conn.prepareStatement(sql);
                stmt.setString(1, spId);
                stmt.setInt(2, status);
                stmt.setString(3, time);
                stmt.setString(4, time);
            }

            // Asks the driver to fetch up to 1000 rows per round trip.
            stmt.setFetchSize(1000);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                map = new DeductSmsTask();
                map.setSpId(rs.getString("sp_id"));
                map.setTaskId(rs.getString("taskid"));
                map.setMdn(rs.getString("mdn"));
                map.setCallmdn(rs.getString("callmdn"));
                map.setSizes(rs.getInt("sizes"));
                map.setSend_time(rs.getTimestamp("send_time"));
                map.setChannelId(rs.getString("channelid"));
                map.setCreatetime(rs.getTimestamp("create_time"));
                map.setSource(rs.getString("source"));
                map.setPrice(rs.getString("price"));
                map.setContent(rs.getString("res_content"));
                map.setId(rs.getString("id"));
                map.setSn(rs.getString("sn"));
                map.setUid(rs.getString("uid"));
                list.add(map);
            }
        } catch (Exception e) {
            // On failure the list built so far is returned, possibly empty, rather than an error.
            e.printStackTrace();
        } finally {
            try {
                // Closing the statement also closes its ResultSet.
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static List<Map<String, String>> getSpSpecialConfigList() {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            Map<String, String> map = null;
            List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
            // Only SPs with deduct_flag 1 are returned. Each map holds the four column values as
            // strings, keyed by column name.
            String sql = "SELECT sp_id,delay_second,succ_channel,succ_percent from sms_sp_special_config where deduct_flag=1";
            stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                map = new HashMap<String, String>();
                String spId = resultSet.getString(1);
                // Rows without an sp_id are skipped.
                if (spId == null || "".equals(spId)) {
                    continue;
                }
                map.put("sp_id", spId);
                map.put("delay_second", resultSet.getString(2));
                map.put("succ_channel", resultSet.getString(3));
                map.put("succ_percent", resultSet.getString(4));
                listMap.add(map);
            }
            return listMap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // A null return, not an empty list, signals a query failure, so callers must test for it.
        return null;
    }

    public static List<Map<String, String>> getSpCloseSpecialConfigList(int status) {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, -2);
            String day = fst.format(c);
            conn = DbUtil.getConnection();
            Map<String, String> map = null;
            List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
            // Returns configs of SPs whose deduct_flag is not 1 but that still have rows of the
            // given status created within the two-day window. distinct gives one map per config
            // even when many arrive rows match.
            String sql = "SELECT distinct s.sp_id,s.delay_second,s.succ_channel,s.succ_percent from sms_deduct_arrive a,sms_sp_special_config s where a.sp_id=s.sp_id and deduct_flag!=1 and a.status=? and create_time>=str_to_date(?,'%Y-%m-%d')";
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, status);
            stmt.setString(2, day);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                map = new HashMap<String, String>();
                String spId = resultSet.getString(1);
                if (spId == null || "".equals(spId)) {
                    continue;
                }
                map.put("sp_id", spId);
                map.put("delay_second", resultSet.getString(2));
                map.put("succ_channel", resultSet.getString(3));
                map.put("succ_percent", resultSet.getString(4));
                listMap.add(map);
            }
            return listMap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stmt != null) stmt.close();
                if (conn != null) conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static boolean deleteListDeductTaskById(String ids, int status) {
        boolean b = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        String process_state = "";
        if (status == 5) process_state = " ,process_state='1' ";
        // Rows are not removed; only their status changes, and status 5 also sets process_state to
        // '1'. ids is placed into the IN list as given, so it must already be a comma-separated
        // list such as "11,12,13". An empty string leaves "in ()", which fails and yields false.
        String sql = "update sms_deduct_arrive set status=? " + process_state + " where id in (" + ids + ")";
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, status);
            int num = stmt.executeUpdate();
            // Returns true only when at least one row changed.
            if (num > 0) {
                b = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
            b = false;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        return b;
    }

}
