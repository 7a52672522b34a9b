/*
 * Runs the MySQL queries behind resending SMS: it reads pending tasks from sms_fail_again_send,
 * pages through sms_arrive rows with result=1 joined to their sms_submit rows, or through
 * sms_submit rows that have no matching sms_arrive row, deletes sms_arrive rows, and updates a
 * task's status, service id and counter. The maps from getFailReportTask use the same keys (sp_id,
 * taskid, errorcode, starttime, endtime, sign, oldchannel and so on) that the list and delete
 * methods read from their param map. Paging goes by descending id, with lastId as an exclusive
 * upper bound. Every database method gets its own connection from DbUtil and hands it to a close
 * step in a finally block, so calls share no connection.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.FailAgainBO;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 该类提供数据库操作
 * 
 */

public class FailReportAgainSendDAOV2 extends BaseDAO {
    private Logger logger = LoggerFactory.getLogger(FailReportAgainSendDAOV2.class);

    private static FastDateFormat fdf = FastDateFormat.getInstance("yyMMddHHmmss");


    /**
     * Does no setup work; each method below gets a fresh connection from DbUtil on every call
     * instead of holding one.
     */
    @Override
    public void init() throws SQLException {

    }

    /**
     * Lets numeric filter values bind as numbers: " 42 " is trimmed and becomes the Long 42, "abc"
     * fails parsing and is returned unchanged as the String "abc", and null stays null. A value
     * that does not parse is bound as text and left untrimmed.
     */
    private static Object toNumber(String value) {
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /**
     * Binds the values in list order to placeholders 1..n, so each caller must add to its list in
     * exactly the order its ? marks appear in the SQL text.
     */
    private static void bindParams(PreparedStatement stmt, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            stmt.setObject(i + 1, params.get(i));
        }
    }

    /**
     * 获取重发报告的任务
     */
    public List<Map<String, String>> getFailReportTask() {

        PreparedStatement stmt = null;
        Connection conn = null;

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Selects only rows with status = 1 and sms_type = 0, and formats both times as
        // 'yyyy-MM-dd HH:mm:ss' strings, the same format the list and delete queries parse with
        // str_to_date.
        String sql = "select id,taskid,content,newchannel,spid,DATE_FORMAT(starttime,'%Y-%m-%d %H:%i:%s') ,DATE_FORMAT(endtime,'%Y-%m-%d %H:%i:%s'),errorcode,sign,otype,status,number,oldchannel,againType,length,province,extendNum from sms_fail_again_send where status = 1 and sms_type = 0";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return list;
            }
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", rs.getString(1));
                map.put("taskid", rs.getString(2));
                map.put("content", rs.getString(3));
                map.put("newchannel", rs.getString(4));
                // The spid column is stored under the key "sp_id", the key listReportFromDB and
                // the other readers look up. A task map can therefore be passed straight in as
                // their param.
                map.put("sp_id", rs.getString(5));
                map.put("starttime", rs.getString(6));
                map.put("endtime", rs.getString(7));
                map.put("errorcode", rs.getString(8));
                map.put("sign", rs.getString(9));
                map.put("otype", rs.getString(10));
                map.put("status", rs.getString(11));
                map.put("number", rs.getString(12));
                map.put("oldchannel", rs.getString(13));
                map.put("againType", rs.getString(14));
                map.put("length", rs.getString(15));
                map.put("province", rs.getString(16));
                map.put("extendNum", rs.getString(17));
                list.add(map);
            }
        } catch (SQLException e) {
            // A SQL error is only printed. The method still returns whatever rows were read before
            // it, possibly none, so callers cannot tell a failure from an empty result.
            e.printStackTrace();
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
            }
        }
        logger.info("return list:{}", list);
        return list;
    }


    /**
     * 从数据库读取重发报告的SMS
     */
    public List<FailAgainBO> listReportFromDB(Map<String, String> param, int pageSize, String lastId, long serviceId) throws SQLException {
        // 重发根据状态重发消息
        PreparedStatement stmt = null;
        // Unlike the other list methods this one does not catch SQLException; query errors reach
        // the caller after the statement and connection are closed. Only a missing connection
        // yields an empty list.
        Connection conn = null;
        List<FailAgainBO> list = new ArrayList<FailAgainBO>();
        StringBuilder sql1 = new StringBuilder();
        // Holds the bind values for the whole statement. They are added in three runs: arrive-only
        // filters, then the shared filters, then the submit subquery's values. This matches the
        // order in which the three SQL pieces are joined.
        List<Object> params = new ArrayList<Object>();
        sql1.append("select b.*,a.res_content,a.send_time from");
        sql1.append(" (");
        sql1.append(
                "select id,taskid,mdn,sp_id,province,callmdn,stat_desc,otype,sizes,num,sn,source,messageid,sign,channelid from sms_arrive where result=1 and sizes = 1 ");
        // errorcode is trimmed with StringUtils.trim, which returns null for a null value. The
        // blank check then skips the stat_desc filter for null, "" and whitespace-only input.
        String stat_desc = StringUtils.trim(param.get("errorcode"));
        if (stat_desc != null && !"".equals(stat_desc)) {
            sql1.append(" and stat_desc= ?");
            params.add(stat_desc.trim());
        }
        // Keyset paging: only ids below lastId are read. Example: if the previous page held ids
        // 100 down to 91, passing "91" returns the next rows below 91.
        if (lastId != null && !"".equals(lastId)) {
            sql1.append(" and id<?");
            params.add(toNumber(lastId));
        }
        // 同时用于 arrive 与 submit 子查询的条件
        StringBuilder sql = new StringBuilder();
        // Filters that apply to both sms_arrive and sms_submit are built once here. The SQL in sql
        // is appended to both subqueries, so commonParams must be added to the bind list twice,
        // each time right after its text.
        List<Object> commonParams = new ArrayList<Object>();
        String sp_id = param.get("sp_id");
        if (sp_id != null && !"".equals(sp_id)) {
            sql.append(" and sp_id=?");
            commonParams.add(toNumber(sp_id));
        }
        String taskid = param.get("taskid");
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and taskid =?");
            commonParams.add(toNumber(taskid));
        }
        String province = param.get("province");
        if (province != null && !"".equals(province)) {
            sql.append(" and PROVINCE = ?");
            commonParams.add(province);
        }
        String otype = param.get("otype");
        if (otype != null && !"".equals(otype)) {
            sql.append(" and otype=?");
            commonParams.add(toNumber(otype));
        }

        String[] pattern = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
        String starttime = param.get("starttime");
        String endtime = param.get("endtime");
        // The arrive window is create_time >= start and create_time < end plus 3 days. Example: an
        // end of midnight on day D admits arrive rows created up to just before midnight on day
        // D+3, so late reports for messages sent before D still match.
        if (starttime != null && !"".equals(starttime)) {
            // CREATE_TIME
            sql1.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        if (endtime != null && !"".equals(endtime)) {
            sql1.append(" and create_time<DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'), INTERVAL 3 DAY) ");
            params.add(endtime + " ");
        }
        // The same start and end strings also bound res_content on sms_arrive. They are compared
        // as plain bound strings, without str_to_date.
        if (starttime != null && !"".equals(starttime)) {
            sql1.append(" and res_content>=?");
            params.add(starttime);
        }
        if (endtime != null && !"".equals(endtime)) {
            sql1.append(" and res_content<?");
            params.add(endtime);
        }
        String sign = param.get("sign");
        if (sign != null && !"".equals(sign)) {
            sql.append(" and sign= ?");
            commonParams.add(sign);
        }
        String oldchannel = param.get("oldchannel");
        if (oldchannel != null && !"".equals(oldchannel)) {
            sql.append(" and channelid=?");
            commonParams.add(toNumber(oldchannel));
        }
        // The shared text must be appended here and its values added next. Both follow every
        // arrive-only placeholder, including the time ones above.
        sql1.append(sql);
        params.addAll(commonParams);
        // Inside b the rows are ordered by id descending and cut to pageSize, so b holds the
        // pageSize highest ids below lastId. Example: pageSize 3 and lastId 100 give ids 99, 98,
        // 97 if they pass the filters.
        sql1.append(" order by id desc");
        sql1.append(" limit ");
        sql1.append(pageSize);
        sql1.append(" ) b");


        // The submit side becomes the second derived table a. It has the same sizes = 1 and shared
        // filters, plus an optional content match.
        StringBuilder sql_submit = new StringBuilder();
        List<Object> submitParams = new ArrayList<Object>();
        sql_submit.append(", (");
        // The FORCE INDEX hint makes MySQL read sms_submit through the SMS_SUBMIT_MDN index.
        sql_submit.append(
                "select res_content,taskid,mdn,num,send_time from sms_submit force index(SMS_SUBMIT_MDN) where 1=1 and sizes = 1 ");
        String res_content = param.get("content");
        if (res_content != null && !"".equals(res_content)) {
            sql_submit.append(" and res_content like ?");
            // The content value is wrapped in % on both sides, so it matches anywhere inside
            // res_content. A % or _ inside the value still acts as a LIKE wildcard.
            submitParams.add("%" + res_content + "%");
        }
        if (starttime != null && !"".equals(starttime)) {
            // CREATE_TIME
            sql_submit.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            submitParams.add(starttime);
        }
        if (endtime != null && !"".equals(endtime)) {
            // On the submit side the end bound is exact (create_time < end), with no 3-day
            // extension. Only submits created inside the task window can join.
            sql_submit.append(" and create_time<str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            submitParams.add(endtime + " ");
        }
        sql_submit.append(sql);
        submitParams.addAll(commonParams);
        // a and b are joined on taskid, mdn and num. A b row with no matching submit row is
        // dropped, and one matching several submit rows appears once per match. The final order is
        // b.id ascending, so the page from the example comes back as 97, 98, 99.
        sql_submit.append(") a where a.taskid=b.taskid and a.mdn=b.mdn and a.num=b.num order by b.id");

        // The submit values go last because the submit subquery is the last text with
        // placeholders.
        sql1.append(sql_submit);
        params.addAll(submitParams);


        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("FailReportAgainSendHandler get connection null, serviceId:" + serviceId);
                return list;
            }
            logger.info("FailReportAgainSendHandler sql:" + sql1 + ", serviceId:" + serviceId);
            stmt = conn.prepareStatement(sql1.toString());
            bindParams(stmt, params);
            ResultSet rs = stmt.executeQuery();
            int count = 0;
            // b.* supplies the 15 arrive columns in the inner select's order. Columns 16 and 17
            // are the submit row's res_content and send_time, which become content and sendTime.
            while (rs.next()) {
                FailAgainBO failAgainBO = new FailAgainBO();
                failAgainBO.setId(rs.getString(1));
                failAgainBO.setTaskId(rs.getString(2));
                failAgainBO.setMdn(rs.getString(3));
                failAgainBO.setSpId(rs.getString(4));
                failAgainBO.setProvince(rs.getString(5));
                failAgainBO.setCallMdn(rs.getString(6));
                failAgainBO.setStatDesc(rs.getString(7));
                failAgainBO.setOtype(rs.getString(8));
                failAgainBO.setSizes(rs.getString(9));
                failAgainBO.setNum(rs.getString(10));
                // A null sn or source is turned into "" here. Other columns may still be null.
                failAgainBO.setSn(rs.getString(11) == null ? "" : rs.getString(11));
                failAgainBO.setSource(rs.getString(12) == null ? "" : rs.getString(12));
                failAgainBO.setMessageId(rs.getString(13));
                failAgainBO.setSign(rs.getString(14));
                failAgainBO.setChannelId(rs.getString(15));
                failAgainBO.setContent(rs.getString(16));
                failAgainBO.setSendTime(rs.getString(17));
                list.add(failAgainBO);
                count++;
            }
            logger.info("FailReportAgainSendHandler sql:" + sql1 + ",count:" + count + ",serviceId:" + serviceId);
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
            }
        }
        return list;
    }


    /**
     * 从数据库读取重发 SUBMIT无报告的短信
     */
    public List<FailAgainBO> listSubmitNoReport(Map<String, String> param, int pageSize, String lastId, long serviceId) {

        // Returns sms_submit rows with MESSAGEID '1' and sizes 1 that pass the filters and have no
        // sms_arrive row with the same taskid, mdn and num under the same filters. There are at
        // most pageSize rows, highest ids first.
        PreparedStatement stmt = null;
        Connection conn = null;
        List<FailAgainBO> result = new LinkedList<FailAgainBO>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.ID, a.TASKID, a.RES_CONTENT CONTENT, a.CHANNELID, a.SIZES, a.SIGN, a.MDN, a.NUM, ");
        // STAT_DESC is a fixed text column added by the query, so every returned row carries the
        // same status text instead of a stored one.
        sql.append("a.SEND_TIME, a.SP_ID, a.CALLMDN, '未收回执' STAT_DESC,  a.MESSAGEID MSGID, a.SN, a.OTYPE, a.PROVINCE ");
        sql.append("FROM sms_submit a ");
        sql.append("WHERE a.MESSAGEID = '1' and sizes = 1");
        List<Object> params = new ArrayList<Object>();
        // Same keyset paging as listReportFromDB: rows with a.ID below lastId, ordered by ID
        // descending and cut to pageSize. The caller can pass the smallest id of the last page to
        // get the next one.
        if (lastId != null && !"".equals(lastId)) {
            sql.append(" and a.ID <?");
            params.add(toNumber(lastId));
        }
        String taskid = param.get("taskid");
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and a.TASKID = ?");
            params.add(toNumber(taskid));
        }
        String province = param.get("province");
        if (province != null && !"".equals(province)) {
            sql.append(" and a.PROVINCE = ?");
            params.add(province);
        }
        String otype = param.get("otype");
        if (otype != null && !"".equals(otype)) {
            sql.append(" and otype=?");
            params.add(toNumber(otype));
        }
        String resContent = param.get("content");
        if (resContent != null && !"".equals(resContent)) {
            sql.append(" and a.RES_CONTENT like ?");
            params.add("%" + resContent + "%");
        }
        String spId = param.get("sp_id");
        if (spId != null && !"".equals(spId)) {
            sql.append(" and a.SP_ID=?");
            params.add(toNumber(spId));
        }
        String channelid = param.get("oldchannel");
        if (channelid != null && !"".equals(channelid)) {
            sql.append(" and a.CHANNELID=?");
            params.add(toNumber(channelid));
        }
        // 时间范围
        String starttime = param.get("starttime");
        // The start value is bound twice, once for SEND_TIME and once for CREATE_TIME. Both bounds
        // must hold.
        if (starttime != null && !"".equals(starttime)) {
            sql.append(" and a.SEND_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
            sql.append(" and a.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        String endtime = param.get("endtime");
        if (endtime != null && !"".equals(endtime)) {
            // SEND_TIME must be before the end exactly, since INTERVAL 0 minute adds nothing.
            // CREATE_TIME may run up to 5 minutes past it. Example: with an end of 12:00:00, a row
            // sent at 11:59 and created at 12:03 is kept.
            sql.append(" and a.SEND_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 0 minute) ");
            params.add(endtime);
            sql.append(" and a.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 5 minute) ");
            params.add(endtime);
        }
        // 字段限定
        String sign = param.get("sign");
        if (sign != null && !"".equals(sign)) {
            sql.append(" and a.SIGN = ?");
            params.add(sign);
        }
        // 排除子查询
        sql.append("AND a.TASKID NOT IN ( ");
        // The subquery repeats the outer filters on sms_arrive, so a report counts only if it
        // falls inside the same task, province, channel, sign and time limits. The correlation
        // line at its end ties each report to the outer message.
        sql.append("SELECT b.taskid FROM sms_arrive b WHERE 1 = 1 ");
        // The subquery's sp_id placeholder is appended and bound only when sp_id was given. The
        // SQL text and this add must stay under the same condition.
        if (spId != null && !"".equals(spId)) {
            sql.append(" and b.SP_ID = ?");
            params.add(toNumber(spId));
        }

        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and b.TASKID = ?");
            params.add(toNumber(taskid));
        }

        if (province != null && !"".equals(province)) {
            sql.append(" and b.PROVINCE = ?");
            params.add(province);
        }
        if (channelid != null && !"".equals(channelid)) {
            sql.append(" and b.CHANNELID=?");
            params.add(toNumber(channelid));
        }
        if (starttime != null && !"".equals(starttime)) {
            sql.append(" and b.res_content >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
            sql.append(" and b.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        if (endtime != null && !"".equals(endtime)) {
            sql.append(" and b.res_content < str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(endtime);
            // Reports may have been created up to 1 day after the end time and still count as
            // received.
            sql.append(" and b.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 1 DAY) ");
            params.add(endtime);
        }
        // 字段限定
        if (sign != null && !"".equals(sign)) {
            sql.append(" and b.SIGN = ?");
            params.add(sign);
        }
        // This correlation on TASKID, mdn and num ties the subquery to the current outer row. A
        // submit is dropped only when a report exists for that exact message, not just for its
        // task.
        sql.append("AND a.TASKID = b.TASKID AND a.mdn = b.mdn AND a.num = b.num)");


        sql.append(" order by a.ID desc");
        sql.append(" limit ").append(pageSize);
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("FailReportAgainSendHandler conn is null, serviceId:" + serviceId);
                return result;
            }
            logger.info("FailReportAgainSendHandler sql:" + sql + ", serviceId:" + serviceId);

            if (conn != null) {
                stmt = conn.prepareStatement(sql.toString());
                bindParams(stmt, params);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    FailAgainBO failAgainBO = new FailAgainBO();
                    failAgainBO.setId(rs.getString(1));
                    failAgainBO.setTaskId(rs.getString(2));
                    failAgainBO.setContent(rs.getString(3));
                    failAgainBO.setChannelId(rs.getString(4));
                    failAgainBO.setSizes(rs.getString(5));
                    failAgainBO.setSign(rs.getString(6));
                    failAgainBO.setMdn(rs.getString(7));
                    failAgainBO.setNum(rs.getString(8));
                    failAgainBO.setSendTime(rs.getString(9));
                    failAgainBO.setSpId(rs.getString(10));
                    failAgainBO.setCallMdn(rs.getString(11));
                    failAgainBO.setStatDesc(rs.getString(12));
                    failAgainBO.setMsgId(rs.getString(13));
                    failAgainBO.setSn(rs.getString(14) == null ? "" : rs.getString(14));
                    failAgainBO.setOtype(rs.getString(15));
                    failAgainBO.setProvince(rs.getString(16));
                    result.add(failAgainBO);
                }
            }
        } catch (Exception e) {
            // Any exception, including a bad bind or a parse error, is logged with serviceId. The
            // rows collected so far are returned, so a failure can look like a short or empty
            // page.
            logger.error("listNoReportFromDB exception:{},serviceId:{}", e.getMessage(), serviceId, e);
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
            }
        }
        return result;
    }

    /**
     * 从数据库读取无报告的SMS
     */
    public List<FailAgainBO> listNoReportFromDB(Map<String, String> param, int pageSize, String lastId, long serviceId) {
        // This is the same query as listSubmitNoReport without the MESSAGEID = '1' restriction, so
        // it considers every sizes = 1 submit row. Its subquery also has no province filter.
        PreparedStatement stmt = null;
        Connection conn = null;
        List<FailAgainBO> result = new LinkedList<FailAgainBO>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.ID, a.TASKID, a.RES_CONTENT CONTENT, a.CHANNELID, a.SIZES, a.SIGN, a.MDN, a.NUM, ");
        sql.append("a.SEND_TIME, a.SP_ID, a.CALLMDN, '未收回执' STAT_DESC,  a.MESSAGEID MSGID, a.SN, a.OTYPE,a.PROVINCE ");
        sql.append("FROM sms_submit a WHERE 1 = 1 and sizes = 1");
        List<Object> params = new ArrayList<Object>();
        if (lastId != null && !"".equals(lastId)) {
            sql.append(" and a.ID<?");
            params.add(toNumber(lastId));
        }
        String taskid = param.get("taskid");
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and a.TASKID = ?");
            params.add(toNumber(taskid));
        }
        String province = param.get("province");
        if (province != null && !"".equals(province)) {
            sql.append(" and a.PROVINCE = ?");
            params.add(province);
        }
        String otype = param.get("otype");
        if (otype != null && !"".equals(otype)) {
            sql.append(" and a.otype=?");
            params.add(toNumber(otype));
        }
        String resContent = param.get("content");
        if (resContent != null && !"".equals(resContent)) {
            sql.append(" and a.RES_CONTENT like ?");
            params.add("%" + resContent + "%");
        }
        String spId = param.get("sp_id");
        if (spId != null && !"".equals(spId)) {
            sql.append(" and a.SP_ID=?");
            params.add(toNumber(spId));
        }
        String channelid = param.get("oldchannel");
        if (channelid != null && !"".equals(channelid)) {
            sql.append(" and a.CHANNELID=?");
            params.add(toNumber(channelid));
        }
        // 时间范围
        String starttime = param.get("starttime");
        if (starttime != null && !"".equals(starttime)) {
            sql.append(" and a.SEND_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
            sql.append(" and a.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        String endtime = param.get("endtime");
        if (endtime != null && !"".equals(endtime)) {
            // Here SEND_TIME must be before the end exactly. CREATE_TIME again gets 5 extra
            // minutes.
            sql.append(" and a.SEND_TIME < str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(endtime);
            sql.append(" and a.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 5 minute) ");
            params.add(endtime);
        }
        // 字段限定
        String sign = param.get("sign");
        if (sign != null && !"".equals(sign)) {
            sql.append(" and a.SIGN = ?");
            params.add(sign);
        }
        // 排除子查询
        sql.append("AND a.TASKID NOT IN ( ");
        sql.append("SELECT b.taskid FROM sms_arrive b WHERE 1 = 1 ");
        if (spId != null && !"".equals(spId)) {
            sql.append(" and b.SP_ID = ?");
            params.add(toNumber(spId));
        }
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and b.TASKID = ?");
            params.add(toNumber(taskid));
        }
        if (channelid != null && !"".equals(channelid)) {
            sql.append(" and b.CHANNELID=?");
            params.add(toNumber(channelid));
        }
        if (starttime != null && !"".equals(starttime)) {
            sql.append(" and b.RES_CONTENT >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
            sql.append(" and b.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        if (endtime != null && !"".equals(endtime)) {
            // Arrive rows created up to 1 day after the end time still count as reports and
            // exclude their submit row.
            sql.append(" and b.RES_CONTENT < str_to_date(?,'%Y-%m-%d %H:%i:%s')");
            params.add(endtime);
            sql.append(" and b.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 1 day) ");
            params.add(endtime);
        }
        // 字段限定
        if (sign != null && !"".equals(sign)) {
            sql.append(" and b.SIGN = ?");
            params.add(sign);
        }
        sql.append("AND a.TASKID = b.TASKID AND a.mdn = b.mdn AND a.num = b.num)");
        sql.append(" order by a.ID desc");
        sql.append(" limit ").append(pageSize);
        try {
            conn = DbUtil.getConnection();
            // The SQL is logged before the connection check. With no connection the method skips
            // the query and returns an empty list without logging an error.
            logger.info("FailReportAgainSendHandler sql:" + sql + ", serviceId:" + serviceId);
            if (conn != null) {
                stmt = conn.prepareStatement(sql.toString());
                bindParams(stmt, params);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    FailAgainBO failAgainBO = new FailAgainBO();
                    failAgainBO.setId(rs.getString(1));
                    failAgainBO.setTaskId(rs.getString(2));
                    failAgainBO.setContent(rs.getString(3));
                    failAgainBO.setChannelId(rs.getString(4));
                    failAgainBO.setSizes(rs.getString(5));
                    failAgainBO.setSign(rs.getString(6));
                    failAgainBO.setMdn(rs.getString(7));
                    failAgainBO.setNum(rs.getString(8));
                    failAgainBO.setSendTime(rs.getString(9));
                    failAgainBO.setSpId(rs.getString(10));
                    failAgainBO.setCallMdn(rs.getString(11));
                    failAgainBO.setStatDesc(rs.getString(12));
                    failAgainBO.setMsgId(rs.getString(13));
                    failAgainBO.setSn(rs.getString(14) == null ? "" : rs.getString(14));
                    failAgainBO.setOtype(rs.getString(15));
                    failAgainBO.setProvince(rs.getString(16));
                    result.add(failAgainBO);
                }
            }
        } catch (Exception e) {
            // Errors are logged and the rows read so far are returned, as in listSubmitNoReport.
            logger.error("listNoReportFromDB exception:{}, serviceId:{}", e.getMessage(), serviceId, e);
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
            }
        }
        return result;
    }

    /**
     * 从数据库收件箱里删除消息
     */
    public int deleteArrive(String id, String starttime, String endtime) {
        // Deletes one sms_arrive row by id, but only if its create_time falls inside a window. It
        // returns the number of rows deleted: 0 when the row is outside the window, when there is
        // no connection, or on a SQL error.
        PreparedStatement stmt = null;
        Connection conn = null;
        StringBuilder sql = new StringBuilder();
        sql.append("delete from sms_arrive where id =? ");

        try {
            // CREATE_TIME
            boolean hasStartTime = starttime != null && !"".equals(starttime);
            if (hasStartTime) {
                sql.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            } else {
                // Without a start time the window is from the start of the day two days before
                // today. Example: a call made any time on day D deletes only rows created on or
                // after day D-2.
                sql.append(" and create_time>=date_sub(curdate(),interval 2 day)");
            }

            logger.info("delete sql:" + sql);
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("deleteArrive get connection null");
                return 0;
            }
            stmt = conn.prepareStatement(sql.toString());
            // A non-numeric id throws NumberFormatException out of the method, since only
            // SQLException is caught. The finally block still runs first.
            stmt.setLong(1, Long.valueOf(id));
            if (hasStartTime) {
                stmt.setString(2, starttime);
            }
            int rs = stmt.executeUpdate();
            return rs;
        } catch (SQLException e) {
            e.printStackTrace();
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
            }
        }

        return 0;
    }


    /**
     * 更新重发任务状态
     */
    public int updateReReportTask(String id, int status) {
        // Sets the task's status and returns the number of rows changed: 0 if the id matched
        // nothing, the connection was null or the update failed.
        PreparedStatement stmt = null;
        Connection conn = null;

        String sql = "update sms_fail_again_send set status = ? where id =?";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("updateReReportTask get connection null");
                return 0;
            }
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, status);
            // id must be an integer string; a non-numeric value throws NumberFormatException to
            // the caller.
            stmt.setInt(2, Integer.valueOf(id));
            int rs = stmt.executeUpdate();
            return rs;
        } catch (SQLException e) {
            logger.error("updateReReportTask exception:{}", e.getMessage(), e);
        } finally {
            closeJdbcConnection(conn, stmt);
        }

        return 0;
    }

    /**
     * 更新重发任务的 status 和 serviceId
     */
    public int updateReReportTaskAndServiceId(String id, int status, long serviceId) {
        PreparedStatement stmt = null;
        Connection conn = null;

        // Writes the status together with the serviceId of the process that took the task.
        String sql = "update sms_fail_again_send set status = ?, service_id = ? where id =?";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("updateReReportTaskAndServiceId get connection null, serviceId:" + serviceId);
                return 0;
            }
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, status);
            stmt.setLong(2, serviceId);
            stmt.setInt(3, Integer.parseInt(id));
            stmt.execute();
        } catch (SQLException e) {
            logger.error("updateReReportTask exception:{}", e.getMessage(), e);
            return 0;
        } finally {
            closeJdbcConnection(conn, stmt);
        }

        // 1 is returned whenever execute finished without SQLException, even if no row has this
        // id. 0 means no connection or a SQL error.
        return 1;
    }


    /**
     * 累加重发任务的 number 字段
     */
    public int updateReReportTaskNumber(String id, int number) {
        PreparedStatement stmt = null;
        Connection conn = null;

        // Adds to the stored count instead of overwriting it; a null count is treated as 0.
        // Example: null plus 5 gives 5, and a later call with 3 gives 8.
        String sql = "update sms_fail_again_send set number=ifnull(number,0)+? where id =?";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("updateReReportTaskNumber get connection null");
                return 0;
            }
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, number);
            stmt.setInt(2, Integer.parseInt(id));
            int rs = stmt.executeUpdate();
            return rs;
        } catch (SQLException e) {
            logger.error("updateReReportTaskNumber exception:{}", e.getMessage(), e);
        } finally {
            closeJdbcConnection(conn, stmt);
        }

        return 0;
    }


    /**
     * 
     * select count from sms_arrive 判断这条短信是否已经收到回执
     * 
     * @param param
     */
    public Integer getArriceById(Map<String, String> param) throws SQLException {
        PreparedStatement stmt = null;
        Connection conn = null;
        Integer count = 0;
        StringBuilder sql = new StringBuilder();
        // count(1) always yields exactly one row, so the loop below reads that single value. With
        // no filters given, it counts the whole sms_arrive table.
        sql.append("select count(1) count from sms_arrive where 1=1 ");
        List<Object> params = new ArrayList<Object>();
        // This method reads upper-case keys (TASKID, MDN, NUM), unlike the lower-case keys the
        // other methods read. A task map from getFailReportTask sets none of them.
        String taskid = param.get("TASKID");
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and taskid =?");
            params.add(toNumber(taskid));
        }
        String mdn = param.get("MDN");
        if (mdn != null && !"".equals(mdn)) {
            sql.append(" and mdn =?");
            params.add(mdn);
        }
        String num = param.get("NUM");
        if (num != null && !"".equals(num)) {
            sql.append(" and num =?");
            params.add(toNumber(num));
        }
        try {
            conn = DbUtil.getConnection();
            logger.info("getArriceById:" + sql);
            stmt = conn.prepareStatement(sql.toString());
            bindParams(stmt, params);
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                count = rs.getInt(1);
            }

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
            }
        }

        return count;
    }

    /**
     * 删除同一族短信重发
     * 
     * @param param
     */
    public void deleteFailAgainData(Map<String, String> param, String firstId, String endId, long serviceId) {
        Connection conn = null;
        PreparedStatement stmt = null;

        // Applies the same arrive-side filters as listReportFromDB, plus an inclusive id range. A
        // page read by that method can then be deleted by passing its lowest and highest ids.
        // Blank checks here use isNotBlank, so whitespace-only values add no filter.
        StringBuffer sql = new StringBuffer("delete from sms_arrive where result=1 and sizes = 1 ");
        List<Object> params = new ArrayList<Object>();
        String stat_desc = StringUtils.trim(param.get("errorcode"));
        if (StringUtils.isNotBlank(stat_desc)) {
            sql.append(" and stat_desc= ?");
            params.add(stat_desc.trim());
        }
        // Both bounds are inclusive. Example: firstId "97" and endId "99" cover ids 97, 98 and 99.
        // A null id binds SQL NULL, and the comparison then matches no row.
        sql.append(" and id >= ?");
        params.add(toNumber(firstId));
        sql.append(" and id <= ?");
        params.add(toNumber(endId));

        String spId = param.get("sp_id");
        if (StringUtils.isNotBlank(spId)) {
            sql.append(" and sp_id=?");
            params.add(toNumber(spId));
        }

        String taskId = param.get("taskid");
        if (StringUtils.isNotBlank(taskId)) {
            sql.append(" and taskid =?");
            params.add(toNumber(taskId));
        }

        String province = param.get("province");
        if (StringUtils.isNotBlank(province)) {
            sql.append(" and PROVINCE = ?");
            params.add(province);
        }

        String otype = param.get("otype");
        if (StringUtils.isNotBlank(otype)) {
            sql.append(" and otype=?");
            params.add(toNumber(otype));
        }

        String startTime = param.get("starttime");
        String endTime = param.get("endtime");
        if (StringUtils.isNotBlank(startTime)) {
            // CREATE_TIME
            sql.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(startTime);
        }
        if (StringUtils.isNotBlank(endTime)) {
            // As in listReportFromDB, the end bound on create_time is extended by 3 days. The
            // delete window then matches the window the rows were read with.
            sql.append(" and create_time<DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'), INTERVAL 3 DAY) ");
            params.add(endTime + " ");
        }
        if (StringUtils.isNotBlank(startTime)) {
            sql.append(" and res_content>=?");
            params.add(startTime);
        }
        if (StringUtils.isNotBlank(endTime)) {
            sql.append(" and res_content<?");
            params.add(endTime);
        }

        String sign = param.get("sign");
        if (StringUtils.isNotBlank(sign)) {
            sql.append(" and sign= ?");
            params.add(sign);
        }
        String oldChannel = param.get("oldchannel");
        if (StringUtils.isNotBlank(oldChannel)) {
            sql.append(" and channelid=?");
            params.add(toNumber(oldChannel));
        }
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("deleteFailAgainData but conn is null, sql:" + sql + "," + serviceId);
                return;
            }
            stmt = conn.prepareStatement(sql.toString());
            bindParams(stmt, params);
            // executeLargeUpdate returns the deleted row count as a long. The count is only
            // logged, and the method returns nothing either way.
            long count = stmt.executeLargeUpdate();
            logger.info("deleteFailAgainData success, sql:{}, count:{}," + serviceId, sql, count);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so callers cannot tell whether rows were
            // deleted.
            logger.error("deleteFailAgainData exception, sql:{}, exception:{}," + serviceId, sql, e.getMessage(), e);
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
            }
        }
    }

    /**
     * 批量删除长短信相关数据
     * 
     * @param longSmsIdList
     */
    public int bitchDeleteLongSms(List<String> longSmsIdList, long serviceId) {
        PreparedStatement stmt = null;
        Connection conn = null;
        StringBuilder sql = new StringBuilder();
        sql.append("delete from sms_arrive where id in (");
        // The ids are joined with commas straight into the SQL text rather than bound. Example:
        // ["7", "9"] produces "delete from sms_arrive where id in (7,9)".
        sql.append(StringUtils.join(longSmsIdList, ","));
        sql.append(")");

        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("deleteLongSms but conn is null, sql:" + sql + "," + serviceId);
                return 0;
            }
            stmt = conn.prepareStatement(sql.toString());
            int count = stmt.executeUpdate();
            logger.info("deleteLongSms success, sql:" + sql + ",count:" + count + "," + serviceId);
            // Returns the number of rows deleted; 0 means no connection, a SQL error or no
            // matching ids.
            return count;
        } catch (SQLException e) {
            logger.error("deleteLongSms exception, exception:{},", e.getMessage(), e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                logger.error("deleteLongSms close exception, exception:{},", e.getMessage(), e);
            }
        }

        return 0;
    }

    /**
     * 查询被取消的任务
     * 
     * @param map
     * @return
     */
    public List<String> selectCanceledTaskList(Map<String, String> map) {
        Connection connection = null;
        PreparedStatement ps = null;
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("selectCanceledTaskList error:conn is null");
                return null;
            }
            String startTime = map.get("starttime");
            String endTime = map.get("endtime");
            // Reads the ids of tasks with TASK_TYPE 2 and STATUS 2 created inside the window. Both
            // ends of the window are inclusive here, unlike the exclusive end bounds used above.
            String sql = "select id from sms_send_task where CREATETIME >=  str_to_date(?, '%Y-%m-%d %H:%i:%s') "
                    + "and CREATETIME <= str_to_date(?, '%Y-%m-%d %H:%i:%s') "
                    + " and TASK_TYPE = 2 and STATUS = 2";
            ps = connection.prepareStatement(sql);
            ps.setString(1, startTime);
            ps.setString(2, endTime);
            ResultSet rs = ps.executeQuery();
            List<String> taskId = new LinkedList<String>();
            while (rs.next()) {
                taskId.add(rs.getString("id"));
            }
            return taskId;
        } catch (Exception e) {
            logger.error("selectCanceledTaskList error:" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(connection, ps);
        }
        // null is returned on a missing connection or any exception, while an empty list means the
        // query ran and found nothing. Callers must check for null before iterating.
        return null;
    }

}
