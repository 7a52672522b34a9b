/*
 * Records resend reports in SMS_ARRIVE_RESEND, checks whether a report was already stored, and
 * writes arrival results into a MongoDB collection. init hands the insert statement and its input
 * bindings to the inherited BaseDAO fields. The two checkRepeat overloads run the same duplicate
 * query, one on a Map record and one on a DBObject record. deleteReportById deletes from
 * SMS_ARRIVE by a list of ids, and updateSubmit updates the sms_submit collection. Each JDBC
 * method takes its own connection from DbUtil and closes it before returning.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HlMongoDBManager;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public class SmsArriveReSendDAO extends BaseDAO{

    /**
     * Input keys for the insert parameters, in order: the 17 entries pair one-to-one with the 17
     * placeholders of insertSqlCode. So DESC fills STAT_DESC, and the last four fill SOURCE, SIGN,
     * RESEND_CHANNELID and RES_CONTENT. A new column needs an entry at the same position.
     */
    private static final BindDefine[] resendDefines = new BindDefine[]{
            new BindDefine("SPID",     1, 20),
            new BindDefine("TASKID",   1, 20),
            new BindDefine("MDN",      3, 20),
            new BindDefine("CALLMDN",  1, 21),
            new BindDefine("SIZES",    0, 4, "1"),
            new BindDefine("NUM",      0, 4, "0"),
            new BindDefine("MESSAGEID",1, 50),
            new BindDefine("RESULT",   1, 1),
            new BindDefine("DESC",     1, 50),
            new BindDefine("ARRIVE_TIME",1, 30),
            new BindDefine("CHANNELID",1, 10),
            new BindDefine("OTYPE",    1, 2),
            new BindDefine("PROVINCE", 1, 10),
            new BindDefine("SOURCE",   1, 50),
            new BindDefine("SIGN",     1, 50),
            new BindDefine("RESEND_CHANNELID",     0, 10),
            new BindDefine("RES_CONTENT",     1, 100)
            
    };
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");

    /**
     * STATUS is fixed at 0 and CREATE_TIME comes from the database clock, so neither has a
     * binding; checkRepeat filters on that CREATE_TIME.
     */
    private static final String insertSqlCode = "INSERT INTO SMS_ARRIVE_RESEND(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, " +
            "ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,RESEND_CHANNELID,RES_CONTENT) " +
            "VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?)";

    /**
     * Sets the inherited insertSql and defines fields that tie this DAO to SMS_ARRIVE_RESEND and
     * resendDefines.
     */
    @Override
    public void init() throws SQLException {
        insertSql =  String.format(insertSqlCode, fdf.format(new Date()));
        defines = resendDefines;
    }

    /**
     * 判断重复
     */
    public boolean checkRepeat(Map record){
        // Returns true when no stored row matches. b starts true and only a matching row turns it
        // false. So a record missing TASKID, MDN or MESSAGEID also yields true, as does a TASKID
        // that is not numeric or is shorter than six characters, or any database error.
        boolean b=true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String taskId = (String) record.get("TASKID");  //提交时间
            String mdn = (String)record.get("MDN");     //手机号码
            String messageid = (String)record.get("MESSAGEID");   //信息ID
            String num = (String)record.get("NUM");    //短信序号
            // NUM is not part of this guard; a null NUM binds SQL NULL, and num = NULL matches no
            // row, so such a record reads as not repeated.
            if(taskId!=null&&mdn!=null&&messageid!=null){
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement("select id from SMS_ARRIVE_RESEND where taskid=? and mdn=? and messageid=? and num=? and create_time>=str_to_date(?,'%Y%m%d')");
                selectStatement.setLong(1, Long.valueOf(taskId));
                selectStatement.setString(2, mdn);
                selectStatement.setString(3, messageid);
                selectStatement.setString(4, num);
                // Prefixing 20 turns the six leading digits into an eight-digit value for the
                // '%Y%m%d' pattern, so only rows created on or after that day are compared.
                String day = "20"+taskId.substring(0,6);     //截取提交时间的前6位（年月日）
                selectStatement.setString(5, day);
                // Closing selectStatement in the finally block also closes this ResultSet under
                // JDBC rules.
                ResultSet rs = selectStatement.executeQuery();
                if(rs.next()){  //如果有值，表示已存在重复数据
                    b=false;
                }else{
                    b=true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }finally {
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
     * 判断重复
     */
    public boolean checkRepeat(DBObject record){
        // Same guard, query and return rules as the Map overload, reading fields through
        // DBObject.get. A non-String value under any of the four keys throws ClassCastException,
        // which is caught and yields true.
        boolean b=true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            String taskId = (String) record.get("TASKID");  //提交时间
            String mdn = (String)record.get("MDN");     //手机号码
            String messageid = (String)record.get("MESSAGEID");   //信息ID
            String num = (String)record.get("NUM");    //短信序号
            if(taskId!=null&&mdn!=null&&messageid!=null){
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement("select id from SMS_ARRIVE_RESEND where taskid=? and mdn=? and messageid=? and num=? and create_time>=str_to_date(?,'%Y%m%d')");
                selectStatement.setLong(1, Long.valueOf(taskId));
                selectStatement.setString(2, mdn);
                selectStatement.setString(3, messageid);
                selectStatement.setString(4, num);
                String day = "20"+taskId.substring(0,6);     //截取提交时间的前6位（年月日）
                selectStatement.setString(5, day);
                ResultSet rs = selectStatement.executeQuery();
                if(rs.next()){  //如果有值，表示已存在重复数据
                    b=false;
                }else{
                    b=true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }finally {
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

    private static final String selectSqlCode = "select a.id,taskid,mdn,messageid,num,arrive_time,result,stat_desc,sp_id,channelid from SMS_ARRIVE_RESEND a, " +
            "(select id from SMS_ARRIVE where status=? and create_time>=str_to_date(?,'%Y-%m-%d') LIMIT 1000 ) b " +
            "where a.id=b.id ";

    private static final String selectSqlCode2 = "select id from SMS_ARRIVE_RESEND where taskid=? and mdn=? and messageid=? and num=? and create_time>=str_to_date(?,'%Y%m%d')";

    /**
     * Deletes rows from SMS_ARRIVE, not SMS_ARRIVE_RESEND, whose id is in a comma-separated list.
     * Returns false for null or empty input without opening a connection, and false after logging
     * any error.
     */
    public static boolean deleteReportById(String ids){
        if(ids==null ||ids.equals("")){
            return false;
        }
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            // 逗号分隔的id逐个绑定为参数
            String[] idArray = ids.split(",");
            StringBuilder placeholders = new StringBuilder();
            // One ? per id keeps every value a bound parameter. For "7, 8," split drops the
            // trailing empty piece, giving ?,? bound to 7 and 8 after trim. In "7,,8" the inner
            // empty piece is bound as an empty string.
            for (int i = 0; i < idArray.length; i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            String deleteSqlCode = "delete from SMS_ARRIVE where id in ("+placeholders+")";
            selectStatement = conn.prepareStatement(deleteSqlCode);
            for (int i = 0; i < idArray.length; i++) {
                selectStatement.setString(i + 1, idArray[i].trim());
            }
            int rs = selectStatement.executeUpdate();
            // True only when at least one row was deleted; returning here still runs the finally
            // block, so the statement and connection close on success too.
            return rs > 0;
        }catch (Exception e){
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        }finally {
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
        return false;
    }


    private static FastDateFormat fst = FastDateFormat.getInstance("yyyy-MM-dd");

    public boolean updateSubmit(String taskId, String spId, String mdn,
                                     String num, String result, String arriveTime, String channelid, String callmdn,
                                     String msgId, String desc) {

        // Matches sms_submit documents on the short keys TID, SID, MDN and NUM; $set overwrites
        // only the six result fields and leaves the rest of the document as is.
        DBObject whereFields=new BasicDBObject();
        whereFields.put("TID",taskId);
        whereFields.put("SID",spId);
        whereFields.put("MDN",mdn);
        whereFields.put("NUM",num);
        DBObject setFields=new BasicDBObject();
        DBObject object =new BasicDBObject();
        object.put("R_RESULT",result);
        object.put("ATIME",arriveTime);
        object.put("CID",channelid);
        object.put("CMDN",callmdn);
        object.put("MID",msgId);
        object.put("DESCP",desc);
        setFields.put("$set",object);
        try {
            // Returns true whenever update throws nothing, whether or not any document matched;
            // the two false flags are passed straight to HlMongoDBManager.update.
            HlMongoDBManager.getInstance().update("sms_submit",setFields,whereFields,false,false);
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }
}
