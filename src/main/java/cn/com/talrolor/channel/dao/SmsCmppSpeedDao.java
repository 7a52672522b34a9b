/*
 * Turns underscore-separated speed lines into column maps and writes them to SMS_CMPP_SPEED. parse
 * builds a map with the keys SPID, MONITORTIME, CREATETIME and SPEED, which are the keys insert
 * and update read, so a parsed line can go straight to either. insert adds a new row, and update
 * adds the speed to an existing row matched by CREATETIME and SPID. Each write opens its own
 * DbUtil connection and closes it in finally. A failure comes back as a false return instead of an
 * exception.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsCmppSpeedDao extends BaseDAO {

    protected static Log logger = LogFactory.getLog(SmsCmppSpeedDao.class);

    /**
     * Both formats are shared statics. FastDateFormat is thread-safe, so concurrent parse calls
     * can share them.
     */
    private static FastDateFormat mdf = FastDateFormat.getInstance("HH:mm:ss");
    private static FastDateFormat cdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * The column names match the keys that parse puts into the map. init hands this array to the
     * inherited defines field.
     */
    private final static BindDefine[] bindDefines = {
            new BindDefine("MONITORTIME", 1, 30),//监控时间
            new BindDefine("SPID", 5, 10),
            new BindDefine("SPEED", 5, 10),
            new BindDefine("CREATETIME", 1, 10)//插入时间
    };

    @Override
    public void init() throws SQLException {
        defines = bindDefines;
    }

    public static Map<String, String> parse(String line) {
        Map<String, String> result = new HashMap<String, String>();
        // Field 0 is ignored and fields 1 to 3 are required. A line with fewer than four parts
        // throws ArrayIndexOutOfBoundsException, and a non-numeric field 2 throws
        // NumberFormatException.
        String[] record = line.split("_");
        result.put("SPID", record[1]);
        // Field 2 is in seconds and is scaled to milliseconds before formatting, e.g. 90 becomes
        // 90000. MONITORTIME keeps only the time of day, while CREATETIME keeps the full date and
        // time of the same instant.
        result.put("MONITORTIME", mdf.format(Long.parseLong(record[2]) * 1000));
        result.put("CREATETIME", cdf.format(Long.parseLong(record[2]) * 1000));
        result.put("SPEED", record[3]);
        if (record.length > 4) {
            // IPPORT is only put into the map; neither insert nor update reads it.
            result.put("IPPORT", record[4]);
        }
        return result;
    }

    public boolean insert(Map record) {
        boolean b = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String monitortime = (String) record.get("MONITORTIME");
            String spId = (String) record.get("SPID");
            String stat_time = (String) record.get("CREATETIME");
            String speed = (String) record.get("SPEED");
            // Without CREATETIME or SPID nothing is written, and the method still returns true.
            if (stat_time != null && spId != null) {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                sb.append("INSERT INTO SMS_CMPP_SPEED(CREATETIME, SPID");
                // An optional column is added only when its value is non-empty, and its
                // placeholder below is added under the same test in the same order. For example,
                // MONITORTIME set and SPEED empty gives three columns and three question marks.
                if (monitortime != null && !"".equals(monitortime)) {
                    sb.append(",MONITORTIME");
                }
                if (speed != null && !"".equals(speed)) {
                    sb.append(",SPEED");
                }
                sb.append(") ");
                sb.append("values(");
                // str_to_date parses CREATETIME using the same layout that cdf produced in parse.
                sb.append("str_to_date(?,'%Y-%m-%d %H:%i:%S')");
                sb.append(",?");
                if (monitortime != null && !"".equals(monitortime)) {
                    sb.append(",?");
                }
                if (speed != null && !"".equals(speed)) {
                    sb.append(",?");
                }
                sb.append(")");
                String insertSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(insertSqlCode);
                // 参数顺序与上面拼接的列一致
                int index = 1;
                selectStatement.setString(index++, stat_time);
                selectStatement.setString(index++, spId);
                if (monitortime != null && !"".equals(monitortime)) {
                    selectStatement.setString(index++, monitortime);
                }
                if (speed != null && !"".equals(speed)) {
                    selectStatement.setString(index++, speed);
                }
                selectStatement.execute();
            }
        } catch (Exception e) {
            // Any failure, including failing to get a connection, is logged and turned into a
            // false return.
            b = false;
            e.printStackTrace();
            logger.error(e);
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
                logger.error(e);
            }
        }
        return b;
    }

    public boolean update(Map record) {
        boolean b = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String spId = (String) record.get("SPID");
            String stat_time = (String) record.get("CREATETIME");
            String speed = (String) record.get("SPEED");
            if (stat_time != null && spId != null) {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // SPEED is added to, not replaced: a stored 10 plus a record SPEED of "5" gives
                // 15.
                sb.append("update SMS_CMPP_SPEED set SPEED=SPEED+? where CREATETIME=? and SPID=? ");
                String insertSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(insertSqlCode);
                // A missing or non-numeric SPEED or SPID makes Integer.valueOf throw, and the
                // catch turns that into false. SPID is bound as an int here but as a string in
                // insert.
                selectStatement.setInt(1, Integer.valueOf(speed));
                selectStatement.setString(2, stat_time);
                selectStatement.setInt(3, Integer.valueOf(spId));
                // execute does not report matched rows, so an update that hits no row still
                // returns true.
                selectStatement.execute();
            }
        } catch (Exception e) {
            b = false;
            e.printStackTrace();
            logger.error(e);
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
                logger.error(e);
            }
        }
        return b;
    }
}
