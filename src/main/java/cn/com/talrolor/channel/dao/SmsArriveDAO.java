/*
 * Stores and deduplicates SMS delivery receipts. init picks the SMS_ARRIVE insert statement and
 * its ordered binding list from the is_add_city setting and stores the pair in the insertSql and
 * defines fields inherited from BaseDAO. Five check methods each open a JDBC connection through
 * DbUtil and look for an existing row keyed on task id and phone number since the day encoded in
 * the task id; each returns false when such a row exists. deleteReportById removes receipt rows by
 * id, and updateSubmit writes the receipt outcome onto the matching MongoDB sms_submit document.
 * The query, delete and update methods catch their own exceptions, log them and report only
 * through the boolean they return.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HlMongoDBManager;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsArriveDAO extends BaseDAO {
    /**
     * Read once when the class loads, so a later change to the setting only matters when the class
     * is loaded again; 0, the fallback given here, selects the layout without CITY.
     */
    private static Integer is_add_city = SystemMessage.getInteger("is_add_city", 0);
    /**
     * 绑定数据定义
     */
    private static final BindDefine defines1[] = {
            new BindDefine("SPID", 1, 20),
            new BindDefine("TASKID", 1, 20),
            new BindDefine("MDN", 3, 20),
            new BindDefine("CALLMDN", 1, 21),
            new BindDefine("SIZES", 0, 4, "1"),
            new BindDefine("NUM", 0, 4, "0"),
            new BindDefine("MESSAGEID", 1, 50),
            new BindDefine("RESULT", 1, 1),
            new BindDefine("DESC", 1, 50),
            new BindDefine("ARRIVE_TIME", 1, 30),
            new BindDefine("CHANNELID", 1, 10),
            new BindDefine("OTYPE", 1, 2),
            new BindDefine("PROVINCE", 1, 10),
            new BindDefine("SOURCE", 1, 50),
            new BindDefine("SIGN", 1, 100),
            new BindDefine("SN", 1, 1000),
            new BindDefine("FORMAT_SEND_TIME", 1, 50),
            new BindDefine("UID", 1, 11, "0"),
    };
    /**
     * Same entries as defines1, with CITY placed before FORMAT_SEND_TIME. Both lists follow the
     * placeholder order of their insert statement: 18 entries for 18 placeholders, and 19 for 19.
     * FORMAT_SEND_TIME therefore sits where res_content is, so keep list and statement in step
     * when editing either.
     */
    private static final BindDefine defines2[] = {
            new BindDefine("SPID", 1, 20),
            new BindDefine("TASKID", 1, 20),
            new BindDefine("MDN", 3, 20),
            new BindDefine("CALLMDN", 1, 21),
            new BindDefine("SIZES", 0, 4, "1"),
            new BindDefine("NUM", 0, 4, "0"),
            new BindDefine("MESSAGEID", 1, 50),
            new BindDefine("RESULT", 1, 1),
            new BindDefine("DESC", 1, 50),
            new BindDefine("ARRIVE_TIME", 1, 30),
            new BindDefine("CHANNELID", 1, 10),
            new BindDefine("OTYPE", 1, 2),
            new BindDefine("PROVINCE", 1, 10),
            new BindDefine("SOURCE", 1, 50),
            new BindDefine("SIGN", 1, 100),
            new BindDefine("SN", 1, 1000),
            new BindDefine("CITY", 1, 50),
            new BindDefine("FORMAT_SEND_TIME", 1, 50),
            new BindDefine("UID", 1, 11, "0"),
    };
    /**
     * Year-month formatter used by init.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
    /**
     * 插入SQL语句
     */
    private static final String insertSqlCode1 = "INSERT INTO SMS_ARRIVE(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,res_content,UID) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?,?)";
    /**
     * Adds CITY, bound between SN and res_content; STATUS is fixed at 0 and CREATE_TIME comes from
     * the database clock through sysdate().
     */
    private static final String insertSqlCode2 = "INSERT INTO SMS_ARRIVE(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,CITY,res_content,UID) VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?,?,?)";

    /**
     * 查询SQL语句
     */
    private static final String selectSqlCode = "select a.id,taskid,mdn,messageid,num,arrive_time,result,stat_desc,sp_id,channelid from SMS_ARRIVE a, (select id from SMS_ARRIVE where status=? and create_time>=str_to_date(?,'%Y-%m-%d') LIMIT 1000 ) b where a.id=b.id ";

    /**
     * 查询SQL语句
     */
    private static final String selectSqlCode2 = "select id from SMS_ARRIVE where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d') and messageid=?";
    /**
     * Like selectSqlCode2 without the messageid condition, so any row with the same task, number
     * and NUM since that day counts as a repeat.
     */
    private static final String selectSqlCode5 = "select id from SMS_ARRIVE where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d') ";
    /**
     * Produces the yyyy-MM-dd form that the str_to_date pattern in selectSqlCode expects.
     */
    private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");


    /**
     * 查询SQL语句
     */
    private static final String selectSqlCode3 = "select id from noreport_record where taskid=? and mdn=? and num=? and create_time>=str_to_date(?,'%Y%m%d')";

    /**
     * 查询SQL语句
     */
    private static final String selectSqlCode4 = "select id from SMS_ARRIVE where taskid=? and mdn=? and create_time>=str_to_date(?,'%Y%m%d')";

    /**
     * 查询SQL语句
     */
    private static final String selectSqlCode6 = "select id from inter_ARRIVE where taskid=? and mdn=? and create_time>=str_to_date(?,'%Y%m%d')";

    /**
     * Sets insertSql and defines together as a matched pair, so the number of bound values agrees
     * with the number of placeholders.
     */
    @Override
    public void init() throws SQLException {
        // 0 uses the 18-value layout without CITY, and any other value uses the 19-value layout
        // with CITY.
        if (is_add_city == 0) {
            insertSql = String.format(insertSqlCode1, fdf.format(new Date()));
            defines = defines1;
        } else {
            insertSql = String.format(insertSqlCode2, fdf.format(new Date()));
            defines = defines2;
        }
    }

    /**
     * 检查是否重复
     *
     * @param record 到达记录
     */
    public boolean checkRepeat(Map record) {
        // Starts as true, so a record missing a key field, or a query that fails, is reported as
        // not repeated.
        boolean b = true;
        // 获取连接
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            // Each value is cast to String, so a non-String value throws ClassCastException, which
            // the catch below turns into a not-repeated result.
            String taskId = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String num = (String) record.get("NUM");
            String messageid = (String) record.get("MESSAGEID");

            if (taskId != null && mdn != null && num != null) {
                // The first six characters of the task id are read as yyMMdd: taskId 2403150001
                // gives 20240315, which selectSqlCode2 parses with %Y%m%d as the lower bound on
                // create_time. A task id shorter than six characters throws here, before any
                // connection is opened.
                String day = "20" + taskId.substring(0, 6);
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(selectSqlCode2);
                // The task id is bound as a number, so a non-numeric id throws
                // NumberFormatException, and the finally block still closes the connection.
                selectStatement.setLong(1, Long.valueOf(taskId));
                selectStatement.setString(2, mdn);
                selectStatement.setString(3, num);
                selectStatement.setString(4, day);
                selectStatement.setString(5, messageid);

                ResultSet rs = selectStatement.executeQuery();
                // A single matching row is enough to call the record a repeat.
                if (rs.next()) {
                    //  重复
                    b = false;
                } else {
                    //不重复
                    b = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            //	释放相关资源
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        // false means a matching row exists; true covers both new records and every failure path.
        return b;
    }

    /**
     * 检查是否重复
     *
     * @param record 到达记录
     */
    public boolean checkRepeatUnknow(Map record) {
        // Matches on task id and phone number only, ignoring NUM and MESSAGEID, so any earlier
        // receipt for that pair since the task's day counts as a repeat; missing fields or errors
        // leave the result true.
        boolean b = true;
        // 获取连接
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String taskId = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            if (taskId != null && mdn != null) {
                // Same yyMMdd prefix rule as checkRepeat, here bound as the third parameter of
                // selectSqlCode4.
                String day = "20" + taskId.substring(0, 6);
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(selectSqlCode4);
                selectStatement.setLong(1, Long.valueOf(taskId));
                selectStatement.setString(2, mdn);

                selectStatement.setString(3, day);

                ResultSet rs = selectStatement.executeQuery();
                if (rs.next()) {
                    //  重复
                    b = false;
                } else {
                    //不重复
                    b = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            //	释放相关资源
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        return b;
    }

    /**
     * 检查是否重复
     *
     * @param record 到达记录
     */
    public boolean checkIntRepeatUnknow(Map record) {
        // Same check as checkRepeatUnknow, but run against inter_ARRIVE through selectSqlCode6.
        boolean b = true;
        // 获取连接
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String taskId = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            if (taskId != null && mdn != null) {
                String day = "20" + taskId.substring(0, 6);
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(selectSqlCode6);
                selectStatement.setLong(1, Long.valueOf(taskId));
                selectStatement.setString(2, mdn);

                selectStatement.setString(3, day);

                ResultSet rs = selectStatement.executeQuery();
                if (rs.next()) {
                    //  重复
                    b = false;
                } else {
                    //不重复
                    b = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            //	释放相关资源
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        return b;
    }
    public boolean checkRepeat(DBObject record) {
        // Overload for MongoDB records; it queries with selectSqlCode5, so only task id, number,
        // NUM and the day decide a repeat, not MESSAGEID.
        boolean b = true;
        // 获取连接
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String taskId = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String num = (String) record.get("NUM");
            String messageid = (String) record.get("MESSAGEID");

            // Requires all of TASKID, MDN and NUM; otherwise no query runs and true is returned.
            if (taskId != null && mdn != null && num != null) {
                String day = "20" + taskId.substring(0, 6);
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(selectSqlCode5);
                selectStatement.setLong(1, Long.valueOf(taskId));
                selectStatement.setString(2, mdn);
                selectStatement.setString(3, num);
                selectStatement.setString(4, day);

                ResultSet rs = selectStatement.executeQuery();
                if (rs.next()) {
                    //  重复
                    b = false;
                } else {
                    //不重复
                    b = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            //	释放相关资源
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        return b;
    }

    /**
     * 删除到达表几行
     *
     * @param ids 逗号分隔的ID列表
     */
    public static boolean deleteReportById(String ids) {
        // A null or empty list returns false without touching the database.
        if (ids != null && !ids.equals("")) {
            // 获取连接
            Connection conn = null;
            PreparedStatement selectStatement = null;
            try {
                conn = DbUtil.getConnection();
                // One placeholder per comma-separated entry: "5, 7" becomes "in (?,?)" with "5"
                // and "7" bound after trimming. split drops trailing empty entries, so "5,7," also
                // gives two.
                String[] idList = ids.split(",");
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < idList.length; i++) {
                    placeholders.append(i == 0 ? "?" : ",?");
                }
                String deleteSqlCode = "delete from SMS_ARRIVE where id in (" + placeholders + ")";
                selectStatement = conn.prepareStatement(deleteSqlCode);
                for (int i = 0; i < idList.length; i++) {
                    selectStatement.setString(i + 1, idList[i].trim());
                }
                // Returns the flag from execute(), which tells whether the statement produced a
                // result set rather than how many rows were deleted; any exception leads to false
                // below.
                boolean rs = selectStatement.execute();
                return rs;
            } catch (Exception e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            } finally {
                //	释放相关资源
                try {
                    if (selectStatement != null) {
                        selectStatement.close();
                    }
                    if (conn != null)
                        conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                    logger.error(e.getMessage(), e);
                }
            }
            return false;
        } else return false;
    }

    /**
     * 更新下发记录的回执状态
     */
    public boolean updateSubmit(String taskId, String spId, String mdn, String num, String result, String arriveTime, String channelid, String callmdn, String msgId, String desc) {
        // Finds the sms_submit document by the task id, SP id, phone number and NUM values stored
        // under the keys TID, SID, MDN and NUM.
        DBObject whereFields = new BasicDBObject();
        whereFields.put("TID", taskId);
        whereFields.put("SID", spId);
        whereFields.put("MDN", mdn);
        whereFields.put("NUM", num);

        DBObject setFields = new BasicDBObject();
        DBObject object = new BasicDBObject();


        object.put("R_RESULT", result);
        object.put("ATIME", arriveTime);
        object.put("CID", channelid);
        object.put("CMDN", callmdn);
        object.put("MID", msgId);
        object.put("DESCP", desc);
        // $set changes only the listed receipt fields and leaves the rest of the document as it
        // was.
        setFields.put("$set", object);
        try {
            // true only means the call did not throw; it does not confirm that any document
            // matched.
            HlMongoDBManager.getInstance().update("sms_submit", setFields, whereFields, false, false);
            return true;
        } catch (Exception e1) {
            logger.error(e1.getMessage(), e1);
            return false;
        }

    }


    public boolean checkNoReportRepeat(Map record) {
        // Looks in noreport_record instead of SMS_ARRIVE, keyed on task id, number, NUM and the
        // day from the task id; true means no row was found or the check could not run.
        boolean b = true;
        // 获取连接
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String taskId = (String) record.get("TASKID");
            String mdn = (String) record.get("MDN");
            String num = (String) record.get("NUM");

            if (taskId != null && mdn != null && num != null) {
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(selectSqlCode3);
                selectStatement.setLong(1, Long.valueOf(taskId));
                selectStatement.setString(2, mdn);
                selectStatement.setString(3, num);
                // Here the day is derived after the connection is opened, so a task id under six
                // characters throws while the connection is held, and the finally block closes it.
                String day = "20" + taskId.substring(0, 6);
                selectStatement.setString(4, day);

                ResultSet rs = selectStatement.executeQuery();
                if (rs.next()) {
                    //  重复
                    b = false;
                } else {
                    //不重复
                    b = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            //	释放相关资源
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        return b;
    }

}
