/*
 * Applies a template status notification, carried in a record map with tid, stat, desc, channelid
 * and sometimes local_template, to channel_template rows. When desc is "material", the row is
 * found by channel and local template. In that case a stat of "0" stores tid as template_id, and
 * any other stat sets status 0. Otherwise, if tid and channelid are both present, the row is found
 * by channel and template_id, and status and reason are set from stat and desc.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateNotifyDAO extends BaseDAO {
    protected static Logger logger = LoggerFactory.getLogger(TemplateNotifyDAO.class);
    /**
     * A single static array shared by every instance; init assigns this same array to defines.
     */
    private static final BindDefine[] this_defines = {
            new BindDefine("SPID", 1, 20),
            new BindDefine("TASKID", 1, 20),
            new BindDefine("MDN", 3, 21),
            new BindDefine("CALLMDN", 1, 21),
            new BindDefine("SIZES", 0, 4, "1"),
            new BindDefine("SIGN", 1, 40),
            new BindDefine("CHANNELID", 1, 10),
            new BindDefine("OTYPE", 1, 2),
            new BindDefine("PROVINCE", 1, 10),
            new BindDefine("CONTENT",1,4000),
            new BindDefine("SOURCE",1,50)
    };
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
    private static final String insertSqlCode = "";

    @Override
    public void init() throws SQLException {
        // Formats the insert template with the current month as yyyyMM when init runs, so the
        // value stays fixed until init is called again.
        insertSql = String.format(insertSqlCode, fdf.format(new Date()));
        this.defines = this_defines;
    }
    public boolean update(Map record) {
        // Starts true, so a record that matches no branch (desc not "material" and tid or
        // channelid null) returns true without touching the database. Only an exception makes the
        // result false.
        boolean b = true;
        Connection conn = null;
        PreparedStatement selectStatement =  null;
        try {
            String tid = (String)record.get("tid");
            String stat = (String)record.get("stat");
            String desc = (String)record.get("desc");
            String channelid = (String)record.get("channelid");
            logger.info("tid:"+tid+",stat:"+stat+",desc:"+desc+",channelid："+channelid);
            if ("material".equals(desc)) {
                if ("0".equals(stat)) {
                    String local_template = (String) record.get("local_template");
                    conn = DbUtil.getConnection();
                    StringBuffer sb = new StringBuffer();
                    sb.append("UPDATE channel_template set template_id = ?");
                    sb.append(" where channelid = ?");
                    sb.append(" and local_template = ?");
                    String updateSqlCode = sb.toString();
                    logger.info("sql:" + updateSqlCode);
                     selectStatement = conn.prepareStatement(updateSqlCode);
                    selectStatement.setString(1, tid);
                    selectStatement.setString(2, channelid);
                    selectStatement.setString(3, local_template);
                    selectStatement.execute();
                    b = true;
                } else {
                    String local_template = (String) record.get("local_template");
                    conn = DbUtil.getConnection();
                    StringBuffer sb = new StringBuffer();
                    sb.append("UPDATE channel_template set status=0,reason = ?");
                    sb.append(" where channelid = ?");
                    sb.append(" and local_template = ?");
                    String updateSqlCode = sb.toString();
                    logger.info("sql:" + updateSqlCode);
                    selectStatement = conn.prepareStatement(updateSqlCode);
                    // In this branch tid is bound as the reason text and status is forced to 0,
                    // while stat itself is not written.
                    selectStatement.setString(1, tid);
                    selectStatement.setString(2, channelid);
                    selectStatement.setString(3, local_template);
                    selectStatement.execute();
                    b = true;
                }
            }
            else if(tid!=null&&channelid!=null) {
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                sb.append("UPDATE channel_template set status = ?,reason = ?");
                sb.append(" where channelid = ?");
                sb.append(" and template_id = ?");
                String updateSqlCode = sb.toString();
                logger.info("sql:" + updateSqlCode);
                selectStatement = conn.prepareStatement(updateSqlCode);
                selectStatement.setString(1, stat);
                selectStatement.setString(2, desc);
                selectStatement.setString(3, channelid);
                selectStatement.setString(4, tid);
                selectStatement.execute();
                b = true;
            }
        } catch (Exception e) {
            // Any failure ends here and yields false. This includes getConnection returning null,
            // which makes prepareStatement throw, and a non-String map value failing its cast.
            b = false;
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }finally {
            // Closes the statement before the connection. Both are still null when no branch ran,
            // so nothing is closed in that case.
            try {
                if(selectStatement!=null){
                    selectStatement.close();
                }
                if(conn!=null){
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
