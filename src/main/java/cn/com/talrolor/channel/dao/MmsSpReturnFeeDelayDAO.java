/*
 * Reads and writes daily fee-return rows in two tables: mms_sp_return_fee, keyed by SP_ID,
 * BILLING_MODE and RETURNTIME, and mms_sp_return_fee_sub, which adds USER_ID to that key. The
 * check methods return false when a row with the key already exists, so a caller can choose
 * between inserting and the additive update or updateSub; init passes the main-table insert to
 * BaseDAO through insertSql and defines, and inssertSub inserts sub rows directly. New rows start
 * at status 0, the list methods collect status 0 rows dated before today, and the status methods
 * set a row to 1 by id so later listings skip it. Each method opens its own connection from DbUtil
 * and closes it before returning, so calls share only the static SQL and the date format. Failures
 * are logged and returned as false or as an empty or partial list, never thrown.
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DAO
 */

public class MmsSpReturnFeeDelayDAO extends BaseDAO {
    protected static Log logger = LogFactory.getLog(MmsSpReturnFeeDelayDAO.class);

    /**
     * Commons Lang FastDateFormat is thread-safe, so one static instance serves every call. Its
     * yyyyMMdd pattern produces the eight-digit string that the queries parse with
     * str_to_date(?,'%Y%m%d').
     */
    private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
    //MMS_SP_RETURN_FEE_SUB这张表的插入sql
    public static final String insertSqlSubAcct =
            "INSERT INTO mms_sp_return_fee_sub(SP_ID, USER_ID,ALLNUMBER, MONEY,RETURNTIME,BILLING_MODE,STATUS,CREATETIME ) VALUES ( ?,?,?,?,?,?,0,sysdate())";


    /**
     * The entries follow the order of the five placeholders in insertSqlCode: SP_ID, ALLNUMBER,
     * MONEY, RETURNTIME, BILLING_MODE. Reordering either one alone would bind values to the wrong
     * columns.
     */
    private static final BindDefine[] bindDefines = new BindDefine[] {
        new BindDefine("SP_ID", 5, 10),
        new BindDefine("ALLNUMBER", 5, 10),
        new BindDefine("MONEY", 5, 10),
        new BindDefine("RETURNTIME", 1, 20),
        new BindDefine("BILLING_MODE", 5, 10)
    };

    //验证重复sql
    private static final String selectSqlCode =
            "select SP_ID from mms_sp_return_fee where RETURNTIME=str_to_date(?,'%Y%m%d') and BILLING_MODE=? and SP_ID=?";

    //验证子账号重复sql
    private static final String selectSubSqlCode =
            "select SP_ID from mms_sp_return_fee_sub where RETURNTIME=str_to_date(?,'%Y%m%d') and BILLING_MODE=? and SP_ID=? and user_id = ?";

    //查询费用返还,超过一天前的记录
    private static final String selectSqlCode1 =
            "select sp_id,allnumber,money,DATE_FORMAT(returntime,'%Y%m%d') returntime,billing_mode,id from mms_sp_return_fee where RETURNTIME<str_to_date(?,'%Y%m%d') and status=0 order by RETURNTIME ";
    //查询费用返还,超过一天前的记录
    private static final String selectSubSqlCode1 =
            "select sp_id,user_id,allnumber,money,DATE_FORMAT(returntime,'%Y%m%d') returntime,billing_mode,id from mms_sp_return_fee_sub where RETURNTIME<str_to_date(?,'%Y%m%d') and status=0 order by RETURNTIME ";



    /**
     * STATUS is fixed at 0, which is the value getReturnFeeList selects on. CREATETIME comes from
     * the database clock, not from the caller.
     */
    private static final String insertSqlCode =
            "INSERT INTO mms_sp_return_fee(SP_ID, ALLNUMBER, MONEY,RETURNTIME,BILLING_MODE,STATUS,CREATETIME ) VALUES(?,?,?,?,?,0,sysdate())";


    /**
     * insertSql and defines are set as a pair because defines describes insertSqlCode's
     * placeholders in order. Pointing one at different SQL without the other would break the
     * binding.
     */
    @Override
    public void init() throws SQLException {
    	insertSql = MmsSpReturnFeeDelayDAO.insertSqlCode;
        this.defines = MmsSpReturnFeeDelayDAO.bindDefines;
    }

    /**
     * 根据要插入的日期、SP_ID、接入类型，去重表mms_sp_return_fee中查询，看是否有重复的数据
     * @param record
     * @return
     */
    public boolean checkRepeat(Map record){
        // true means no matching row was found. It is also returned when any of the three keys is
        // null. If the query throws, false is returned so that no row is inserted.
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            // Each value is cast to String, so a record holding, for example, a number under one
            // of these keys throws ClassCastException. The catch turns that into false.
            String returntime = (String)record.get("RETURNTIME");
            String billing_mode = (String)record.get("BILLING_MODE");
            String spid = (String)record.get("SP_ID");
            if(returntime != null && billing_mode != null && spid != null){
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(MmsSpReturnFeeDelayDAO.selectSqlCode);
                // RETURNTIME must be a yyyyMMdd string, since the query converts it with
                // str_to_date and compares it to the stored day.
                selectStatement.setString(1, returntime);
                selectStatement.setString(2, billing_mode);
                selectStatement.setString(3, spid);
                ResultSet rs = selectStatement.executeQuery();
                // Any matching row, one or several, sets false. The loop only consumes the result
                // set, and closing the statement in finally also closes it under JDBC rules.
                while (rs.next()) {
                    result = false;
                }
            }
        }catch(Exception e){
            result = false;
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * 根据要插入的日期、SP_ID、用户ID、接入类型，去重表mms_sp_return_fee_sub中查询，看是否有重复的数据
     * @param record
     * @return
     */
    public boolean checkSubRepeat(Map record){
        // The result follows the same rule as checkRepeat: true when no row matches or when a key
        // is null, false when a row matches or the query fails.
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            String returntime = (String)record.get("RETURNTIME");
            String billing_mode = (String)record.get("BILLING_MODE");
            String spid = (String)record.get("SP_ID");
            String userid = (String)record.get("USER_ID");
            // Only the three shared keys are tested here. USER_ID is handled by the parse below.
            if(returntime != null && billing_mode != null && spid != null){
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(MmsSpReturnFeeDelayDAO.selectSubSqlCode);
                selectStatement.setString(1, returntime);
                selectStatement.setString(2, billing_mode);
                selectStatement.setString(3, spid);
                // USER_ID is not in the null check above. A null or non-numeric value makes
                // parseInt throw, which is caught, so the method returns false.
                selectStatement.setInt(4, Integer.parseInt(userid));
                // The sub-table key also includes user_id, so the same SP, mode and day can exist
                // once per user.
                ResultSet rs = selectStatement.executeQuery();
                while (rs.next()) {
                    result = false;
                }
            }
        }catch(Exception e){
            result = false;
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * 查询mms_sp_return_fee中今天之前未返还的记录
     * @return
     */
    public List<Map<String,String>> getReturnFeeList(){
        Connection conn = null;
        PreparedStatement selectStatement = null;
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        try{
            // Today's date is the cutoff. Because the query uses RETURNTIME less than the cutoff,
            // rows dated today are left for a later run.
            String returntime = fdt.format(new Date());
            if(returntime != null){
                conn = DbUtil.getConnection();
                // Rows come back ordered by RETURNTIME, so the oldest unreturned days come first
                // in the list.
                selectStatement = conn.prepareStatement(MmsSpReturnFeeDelayDAO.selectSqlCode1);
                selectStatement.setString(1, returntime);
                ResultSet rs = selectStatement.executeQuery();
                while (rs.next()) {
                    // Keys here are lowercase ("sp_id", "money", ...), while checkRepeat and
                    // update read uppercase keys. A map from this list cannot be passed to them
                    // unchanged.
                    Map<String,String> map = new HashMap<String,String>();
                    map.put("sp_id", rs.getString(1));
                    map.put("allnumber", rs.getString(2));
                    map.put("money", rs.getString(3));
                    // returntime is formatted back to yyyyMMdd by DATE_FORMAT in the SQL, so it
                    // can be bound straight into the str_to_date lookups.
                    map.put("returntime", rs.getString(4));
                    map.put("billing_mode", rs.getString(5));
                    map.put("id", rs.getString(6));
                    list.add(map);
                }
            }
        }catch(Exception e){
            // Rows added before an exception stay in the list, so a failure partway through
            // returns a partial list instead of an empty one.
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return list;
    }

    /**
     * 查询mms_sp_return_fee_sub中今天之前未返还的记录
     * @return
     */
    public List<Map<String,String>> getReturnFeeSubList(){
        Connection conn = null;
        PreparedStatement selectStatement = null;
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        try{
            // The cutoff and filter match getReturnFeeList: status 0 rows dated before today,
            // oldest first.
            String returntime = fdt.format(new Date());
            if(returntime != null){
                conn = DbUtil.getConnection();
                selectStatement = conn.prepareStatement(MmsSpReturnFeeDelayDAO.selectSubSqlCode1);
                selectStatement.setString(1, returntime);
                ResultSet rs = selectStatement.executeQuery();
                while (rs.next()) {
                    Map<String,String> map = new HashMap<String,String>();
                    map.put("sp_id", rs.getString(1));
                    // Columns shift by one compared with the main table because user_id is second.
                    // The column positions below must match selectSubSqlCode1's select list.
                    map.put("user_id", rs.getString(2));
                    map.put("allnumber", rs.getString(3));
                    map.put("money", rs.getString(4));
                    map.put("returntime", rs.getString(5));
                    map.put("billing_mode", rs.getString(6));
                    map.put("id", rs.getString(7));
                    list.add(map);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return list;
    }

    /**
     * 更新渠道部分MT量
     * @param record
     * @return
     */
    public boolean update(Map record){
        // If RETURNTIME or SP_ID is null, no SQL runs and the method still returns true.
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            String returntime = (String)record.get("RETURNTIME");
            String spid = (String)record.get("SP_ID");
            String allnumber = (String)record.get("ALLNUMBER");
            String billing_mode = (String)record.get("BILLING_MODE");
            String money = (String)record.get("MONEY");
            if(returntime != null && spid != null){
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // The SET clause starts with SP_ID=? bound to the same value as the WHERE clause.
                // This keeps the statement valid when neither ALLNUMBER nor MONEY is given, in
                // which case it changes nothing.
                sb.append("UPDATE mms_sp_return_fee set SP_ID=?");
                if(allnumber != null && !"".equals(allnumber)){
                    // COALESCE treats a NULL column as 0, so the value is added. For example,
                    // stored 5 plus "3" becomes 8, and stored NULL plus "3" becomes 3. A null or
                    // empty argument leaves the column out entirely.
                    sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
                }
                if(money != null && !"".equals(money)){
                    sb.append(",MONEY=COALESCE(MONEY,0)+?");
                }
                sb.append(" where SP_ID=?");
                sb.append(" and BILLING_MODE=?");
                sb.append(" and RETURNTIME=");
                sb.append("str_to_date(?,'%Y%m%d')");
                String updateSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(updateSqlCode);
                // parameter order follows the placeholders appended above
                int index = 1;
                // With both optional values present, the indexes are spid 1, allnumber 2, money 3,
                // spid 4, billing_mode 5, returntime 6. With only money present, money takes 2 and
                // returntime ends at 5.
                selectStatement.setString(index++, spid);
                if(allnumber != null && !"".equals(allnumber)){
                    selectStatement.setString(index++, allnumber);
                }
                if(money != null && !"".equals(money)){
                    selectStatement.setString(index++, money);
                }
                selectStatement.setString(index++, spid);
                selectStatement.setString(index++, billing_mode);
                selectStatement.setString(index, returntime);
                // The affected row count is not checked. If no row matches the key, nothing
                // changes and the method still reports true.
                selectStatement.execute();
                result = true;
            }
        }catch(Exception e){
            result = false;
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * 更新子营销户部分MT量
     * @param record
     * @return
     */
    public boolean updateSub(Map record){
        // The rules match update: true when returntime or spid is null without touching the table,
        // and false only on an exception.
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            String returntime = (String)record.get("RETURNTIME");
            String spid = (String)record.get("SP_ID");
            String allnumber = (String)record.get("ALLNUMBER");
            String billing_mode = (String)record.get("BILLING_MODE");
            String money = (String)record.get("MONEY");
            String userId = (String)record.get("USER_ID");
            if(returntime != null && spid != null){
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                sb.append("UPDATE mms_sp_return_fee_sub set SP_ID=?");
                if(allnumber != null && !"".equals(allnumber)){
                    sb.append(",ALLNUMBER=COALESCE(ALLNUMBER,0)+?");
                }
                if(money != null && !"".equals(money)){
                    sb.append(",MONEY=COALESCE(MONEY,0)+?");
                }
                sb.append(" where SP_ID=?");
                // USER_ID narrows the match to one user's row. It is bound as a string here, while
                // checkSubRepeat binds it as an int.
                sb.append(" and USER_ID=?");
                sb.append(" and BILLING_MODE=?");
                sb.append(" and RETURNTIME=");
                sb.append("str_to_date(?,'%Y%m%d')");
                String updateSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(updateSqlCode);
                // parameter order follows the placeholders appended above
                int index = 1;
                // With neither optional value present, the indexes are spid 1, spid 2, userId 3,
                // billing_mode 4, returntime 5. Each optional value present shifts everything
                // after it by one.
                selectStatement.setString(index++, spid);
                if(allnumber != null && !"".equals(allnumber)){
                    selectStatement.setString(index++, allnumber);
                }
                if(money != null && !"".equals(money)){
                    selectStatement.setString(index++, money);
                }
                selectStatement.setString(index++, spid);
                selectStatement.setString(index++, userId);
                selectStatement.setString(index++, billing_mode);
                selectStatement.setString(index, returntime);
                // As in update, a key that matches no row updates nothing and still returns true.
                selectStatement.execute();
                result = true;
            }
        }catch(Exception e){
            result = false;
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * 更新mms_sp_return_fee状态
     * @param id
     * @return
     */
    public boolean updateStatus(String id){
        // A null id runs no SQL and returns true.
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            if(id != null){
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // Setting status to 1 removes the row from selectSqlCode1, which only reads
                // status=0. realtime takes the database clock at the moment of the update.
                sb.append("UPDATE mms_sp_return_fee set status=1,realtime=sysdate() where id=?");
                String updateSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(updateSqlCode);
                selectStatement.setString(1, id);
                // The update count is ignored, so an id that matches nothing still returns true.
                selectStatement.executeUpdate();
                result = true;
            }
        }catch(Exception e){
            result = false;
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * 更新mms_sp_return_fee_sub状态
     * @param id
     * @return
     */
    public boolean updateSubStatus(String id){
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            if(id != null){
                conn = DbUtil.getConnection();
                StringBuffer sb = new StringBuffer();
                // This is the sub-table counterpart of updateStatus. After it runs, the row no
                // longer appears in getReturnFeeSubList.
                sb.append("UPDATE mms_sp_return_fee_sub set status=1,realtime=sysdate() where id=?");
                String updateSqlCode = sb.toString();
                selectStatement = conn.prepareStatement(updateSqlCode);
                selectStatement.setString(1, id);
                selectStatement.executeUpdate();
                result = true;
            }
        }catch(Exception e){
            result = false;
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * 插入一条mms_sp_return_fee_sub记录
     * @param jsonObject
     * @return
     */
    public boolean inssertSub(JSONObject jsonObject){
        // Unlike the check and update methods, there is no null test on the fields. Whatever
        // getString yields is bound directly, and only an exception produces false.
        boolean result = true;
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try{
            String returntime = jsonObject.getString("RETURNTIME");
            String spid = jsonObject.getString("SP_ID");
            String userId = jsonObject.getString("USER_ID");
            String allnumber = jsonObject.getString("ALLNUMBER");
            String billing_mode = jsonObject.getString("BILLING_MODE");
            String money = jsonObject.getString("MONEY");
            conn = DbUtil.getConnection();
            // The bind order follows insertSqlSubAcct: SP_ID, USER_ID, ALLNUMBER, MONEY,
            // RETURNTIME, BILLING_MODE. STATUS is fixed at 0 and CREATETIME comes from the
            // database clock.
            selectStatement = conn.prepareStatement(MmsSpReturnFeeDelayDAO.insertSqlSubAcct);
            selectStatement.setString(1,spid);
            selectStatement.setString(2, userId);
            selectStatement.setString(3, allnumber);
            selectStatement.setString(4, money);
            selectStatement.setString(5, returntime);
            selectStatement.setString(6, billing_mode);
            // No duplicate check happens here. A caller that needs one uses checkSubRepeat first
            // and calls updateSub instead when a row already exists.
            selectStatement.executeUpdate();
            result = true;
        }catch(Exception e){
            result = false;
            e.printStackTrace();
            logger.error(e);
        }finally{
            try{
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
                logger.error(e);
            }
        }
        return result;
    }

}
