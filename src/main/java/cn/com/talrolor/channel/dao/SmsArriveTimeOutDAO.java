/*
 * Stores timeout arrival reports in SMS_ARRIVE_TIMEOUT, reads them back in batches and deletes
 * them by id. init gives the inherited BaseDAO fields the insert statement and its bindings.
 * getAllReport returns up to 1000 rows of one status as JSONObjects keyed like those bindings plus
 * ID. deleteReportByIds removes rows by a comma-separated id list, such as the ID values
 * getAllReport returns. Both static methods open and close their own DbUtil connection.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * SMS_ARRIVE_TIMEOUT 表的DAO
 */
public class SmsArriveTimeOutDAO extends BaseDAO{

    /**
     * The 11 entries pair, in order, with the 11 placeholders of insertSqlCode, so DESC fills
     * STAT_DESC; STATUS and CREATE_TIME are set by the SQL itself.
     */
    private static final BindDefine[] timeOutDefines = new BindDefine[]{
            new BindDefine("SPID",     1, 20),
            new BindDefine("TASKID",   1, 20),
            new BindDefine("MDN",      3, 20),
            new BindDefine("CALLMDN",  1, 21),
            new BindDefine("SIZES",    1, 5),
            new BindDefine("NUM",      1, 5),
            new BindDefine("MESSAGEID",1, 50),
            new BindDefine("RESULT",   1, 1),
            new BindDefine("DESC",     1, 50),
            new BindDefine("ARRIVE_TIME",1, 30),
            new BindDefine("CHANNELID",1, 10)
    };

    private static final String insertSqlCode = "INSERT INTO SMS_ARRIVE_TIMEOUT(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, " +
            "ARRIVE_TIME,CHANNELID,STATUS,CREATE_TIME ) " +
            "VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,0,sysdate())";

    @Override
    public void init() throws SQLException {
        insertSql =  insertSqlCode;
        defines = timeOutDefines;
    }

    /**
     * The subquery picks at most 1000 ids with the given status, and the join fetches their full
     * rows. With no ORDER BY, the database decides which 1000 are picked and in what order.
     */
    private static final String selectSqlCode = "select a.id,taskid,mdn,messageid,num,arrive_time,result,stat_desc,sp_id,channelid,callmdn,sizes from SMS_ARRIVE_TIMEOUT a, " +
            "(select id from SMS_ARRIVE_TIMEOUT where status=? LIMIT 1000 ) b " +
            "where a.id=b.id ";
    public static List<JSONObject> getAllReport(int status){
        Connection conn = null;
        PreparedStatement selectStatement = null;
        List<JSONObject> list=new ArrayList<JSONObject>();
        try {
            conn = DbUtil.getConnection();
            selectStatement = conn.prepareStatement(selectSqlCode);
            selectStatement.setInt(1, status);
            ResultSet rs = selectStatement.executeQuery();
            // Column indexes follow the select list of selectSqlCode. Keys reuse the names in
            // timeOutDefines, with stat_desc under DESC and sp_id under SPID, plus ID for
            // deleteReportByIds.
            while(rs.next()){
                JSONObject jobj=new JSONObject();
                String id = rs.getString(1);
                String taskid = rs.getString(2);
                String mdn = rs.getString(3);
                String messageid = rs.getString(4);
                String num = rs.getString(5);
                String arrive_time = rs.getString(6);
                String result = rs.getString(7);
                String stat_desc = rs.getString(8);
                String spid = rs.getString(9);
                String channelid = rs.getString(10);
                String callmdn = rs.getString(11);
                String sizes= rs.getString(12);
                jobj.put("ID",id);
                jobj.put("TASKID",taskid);
                jobj.put("MESSAGEID",messageid);
                jobj.put("MDN",mdn);
                jobj.put("NUM",num);
                jobj.put("ARRIVE_TIME",arrive_time);
                jobj.put("RESULT",result);
                jobj.put("DESC",stat_desc);
                jobj.put("SPID",spid);
                jobj.put("CHANNELID",channelid);
                jobj.put("CALLMDN",callmdn);
                jobj.put("SIZES",sizes);
                list.add(jobj);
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
        return list;
    }

    /**
     * Same id handling as deleteReportById in the resend DAO, but against SMS_ARRIVE_TIMEOUT. Null
     * or empty input returns false without a connection, and the result is true only when at least
     * one row is deleted.
     */
    public static boolean deleteReportByIds(String ids){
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
            // For "12,13" the SQL becomes in (?,?), with 12 and 13 bound after trim.
            for (int i = 0; i < idArray.length; i++) {
                if (i > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
            }
            String deleteSqlCode = "delete from SMS_ARRIVE_TIMEOUT where id in ("+placeholders+")";
            selectStatement = conn.prepareStatement(deleteSqlCode);
            for (int i = 0; i < idArray.length; i++) {
                selectStatement.setString(i + 1, idArray[i].trim());
            }
            boolean rs = selectStatement.executeUpdate() > 0;
            return rs;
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




}
