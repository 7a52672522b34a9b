/*
 * Reads and maintains the records behind resending failed SMS/MMS messages, using MySQL-specific
 * SQL (DATE_FORMAT, str_to_date, DATE_ADD, force index). getFailReportTask loads the active task
 * rows from mms_fail_again_send as string maps whose keys ("sp_id", "taskid", "starttime",
 * "oldchannel", and so on) are the same keys the list and delete methods read from their param
 * map. The list methods page sms_arrive and sms_submit rows in descending id order: lastId is an
 * exclusive upper bound and pageSize a LIMIT. The remaining methods delete arrival rows and update
 * a task's status or counter. Every method builds its SQL by appending optional filters while
 * pushing the matching values onto a list in placeholder order, then opens its own DbUtil
 * connection and closes it in a finally block, so no connection or statement outlives a call.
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
 * Extends BaseDAO. The two update methods rely on the inherited closeJdbcConnection for cleanup,
 * while the others close the statement and connection inline.
 */
public class MmsFailReportAgainSendDAOV2 extends BaseDAO {

    private Logger logger = LoggerFactory.getLogger(MmsFailReportAgainSendDAOV2.class);

    /**
     * Static and shared by every instance. FastDateFormat is thread-safe, so concurrent callers
     * need no locking around it.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyMMddHHmmss");

    /**
     * Needs no setup, because each method obtains and releases its own connection on demand.
     */
    @Override
    public void init() throws SQLException {

    }

    /**
     * Binds every value as a string at positions 1..n, so the list order must match the order of
     * "?" in the SQL text; one value out of order shifts every later filter. Numeric columns such
     * as id receive text and rely on the database's conversion. An empty list binds nothing.
     */
    private void bindParams(PreparedStatement stmt, List<String> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            stmt.setString(i + 1, params.get(i));
        }
    }

    /**
     * Returns the task rows whose status is 1, one map per row. If the connection is null, it
     * returns an empty list. If a SQLException occurs, it logs the stack trace and returns
     * whatever rows were read before the failure, so callers cannot tell an error from an empty
     * result.
     */
    public List<Map<String, String>> getFailReportTask() {
        PreparedStatement stmt = null;
        Connection conn = null;
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // The two DATE_FORMAT columns have no alias and every column is read by position 1..15, so
        // reordering the select list means renumbering the puts below. The times come back as
        // 'yyyy-MM-dd HH:mm:ss' text, the same layout the list methods pass to str_to_date.
        String sql = "select id,taskid,newchannel,spid,DATE_FORMAT(starttime,'%Y-%m-%d %H:%i:%s') ,DATE_FORMAT(endtime,'%Y-%m-%d %H:%i:%s'),errorcode,otype,status,number,oldchannel,againType,length,province,extendNum from mms_fail_again_send where status = 1";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return list;
            }
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();

            Map<String, String> map = null;
            while (rs.next()) {
                map = new HashMap<String, String>();
                map.put("id", rs.getString(1));
                map.put("taskid", rs.getString(2));
                map.put("newchannel", rs.getString(3));
                // The column is spid, but the key is "sp_id" because listReportFromDB, the
                // no-report queries and deleteFailAgainData all read param.get("sp_id").
                map.put("sp_id", rs.getString(4));
                map.put("starttime", rs.getString(5));
                map.put("endtime", rs.getString(6));
                map.put("errorcode", rs.getString(7));
                map.put("otype", rs.getString(8));
                map.put("status", rs.getString(9));
                map.put("number", rs.getString(10));
                map.put("oldchannel", rs.getString(11));
                // The key case ("againType", "extendNum") must match exactly whatever the
                // consumers of this map look up.
                map.put("againType", rs.getString(12));
                map.put("length", rs.getString(13));
                map.put("province", rs.getString(14));
                map.put("extendNum", rs.getString(15));
                list.add(map);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
        	// Closing the statement also closes its ResultSet under JDBC rules. The connection is
        	// closed second.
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
     * Fetches one page of failed arrival reports (sms_arrive.result=1), each joined to its
     * sms_submit row to pick up content, send time and uid. Inner subquery b selects and limits
     * the arrival rows, and subquery a filters submit rows; the two are comma-joined on taskid,
     * mdn and num. There is no catch block here, so a SQLException from prepare or execute reaches
     * the caller after cleanup, unlike the no-report list methods, which swallow it.
     */
    public List<FailAgainBO> listReportFromDB(Map<String, String> param, int pageSize, String lastId, long serviceId) throws SQLException {
        PreparedStatement stmt = null;
        Connection conn = null;
        List<FailAgainBO> list = new ArrayList<FailAgainBO>();
        List<String> params = new ArrayList<String>();
        StringBuilder sql1 = new StringBuilder();
        // b.* expands to the fifteen columns of the inner select in their written order, and a's
        // three columns follow as positions 16 to 18.
        sql1.append("select b.*,a.res_content,a.send_time,a.uid from ");
        sql1.append("(select id,taskid,mdn,sp_id,province,callmdn,stat_desc,otype,sizes,num,sn,source,messageid,sign,channelid from sms_arrive where result=1 ");


        // A missing or null "errorcode" is treated as empty, so no stat_desc filter is applied.
        String stat_desc = StringUtils.trimToEmpty(param.get("errorcode"));
        if (stat_desc != null && !"".equals(stat_desc)) {
            sql1.append(" and stat_desc= ?");
            params.add(stat_desc.trim());
        }
        // Paging cursor. With "order by id desc", passing the smallest id of the previous page
        // returns the next older rows; for example, lastId "500" yields ids 499 and below.
        if (lastId != null && !"".equals(lastId)) {
            sql1.append(" and id<?");
            params.add(lastId);
        }

        // Filters collected here (sp_id, taskid, province, otype, sign, channel) apply to both
        // subqueries. The text is appended twice and commonParams added twice, once after each
        // subquery's own values, to keep the placeholder order.
        StringBuilder sql = new StringBuilder();
        List<String> commonParams = new ArrayList<String>();
        String sp_id = param.get("sp_id");
        if (sp_id != null && !"".equals(sp_id)) {
            sql.append(" and sp_id=?");
            commonParams.add(sp_id);

        }
        String taskid = param.get("taskid");
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and taskid =?");
            commonParams.add(taskid);

        }
        String province = param.get("province");
        if (province != null && !"".equals(province)) {
            sql.append(" and PROVINCE = ?");
            commonParams.add(province);
        }
        String otype = param.get("otype");
        if (otype != null && !"".equals(otype)) {
            sql.append(" and otype=?");
            commonParams.add(otype);

        }
        String pattern[] = new String[]{"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss"};
        String starttime = param.get("starttime");
        String endtime = param.get("endtime");
        // create_time gets a window from starttime up to three days past endtime, so reports
        // created up to three days after the window still qualify. The exact window is then
        // enforced on res_content below.
        if (starttime != null && !"".equals(starttime)) {
            sql1.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        if (endtime != null && !"".equals(endtime)) {
            sql1.append(" and create_time<DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'), INTERVAL 3 DAY) ");
            params.add(endtime);
        }
        // res_content is compared as text against the raw starttime/endtime strings, so ordering
        // is correct only when both use the same zero-padded 'yyyy-MM-dd HH:mm:ss' layout.
        if (starttime != null && !"".equals(starttime)) {
            sql1.append(" and res_content>=?");
            params.add(starttime);
        }
        if (endtime != null && !"".equals(endtime)) {
            sql1.append(" and res_content<?");
            params.add(endtime);
        }


        //sms_arrive 添加sign和channelid条件
        String sign = param.get("sign");
        if (sign != null && !"".equals(sign)) {
            sql.append(" and sign= ?");
            commonParams.add(sign);
        }
        // The "oldchannel" parameter filters the channelid column. Because it goes into the shared
        // filters, it also restricts sms_submit.
        String oldchannel = param.get("oldchannel");
        if (oldchannel != null && !"".equals(oldchannel)) {
            sql.append(" and channelid=?");
            commonParams.add(oldchannel);
        }

        sql1.append(sql);
        params.addAll(commonParams);
        sql1.append(" order by id desc");
        // pageSize is concatenated as a literal int rather than bound. The limit applies to the
        // arrival rows before the join, so the final row count can differ from pageSize when some
        // arrival rows have no submit match or several.
        sql1.append(" limit ");
        sql1.append(pageSize);
        sql1.append(" ) b");

        StringBuilder sql_submit = new StringBuilder();
        List<String> submitParams = new ArrayList<String>();
        // The leading comma makes this an implicit inner join with b. The force index hint makes
        // MySQL use SMS_SUBMIT_MDN for this scan, and "where 1=1" lets every optional filter start
        // with " and".
        sql_submit.append(", (select res_content,taskid,mdn,num,send_time,uid from sms_submit force index(SMS_SUBMIT_MDN) where 1=1 ");

        // The content filter is a substring match with % on both sides. Any % or _ inside the
        // value itself also acts as a wildcard.
        String res_content = param.get("content");
        if (res_content != null && !"".equals(res_content)) {
            sql_submit.append(" and res_content like ?");
            submitParams.add("%" + res_content + "%");
        }
        // Unlike the arrival side, the submit window has no three-day extension: create_time must
        // fall within [starttime, endtime).
        if (starttime != null && !"".equals(starttime)) {
            sql_submit.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            submitParams.add(starttime);
        }
        if (endtime != null && !"".equals(endtime)) {
            sql_submit.append(" and create_time<str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            submitParams.add(endtime);
        }
        sql_submit.append(sql);
        submitParams.addAll(commonParams);
        // The final order is ascending b.id, even though b was chosen in descending order. The
        // smallest id of the page, the next lastId, is therefore the first element of the returned
        // list.
        sql_submit.append(") a where a.taskid=b.taskid and a.mdn=b.mdn and a.num=b.num order by b.id");
        sql1.append(sql_submit);
        params.addAll(submitParams);
        try {
            conn = DbUtil.getConnection();
            // A null connection is logged and yields an empty list without running the query.
            if (conn == null) {
                logger.error("FailReportAgainSendHandler get connection null, serviceId:" + serviceId);
                return list;
            }
            logger.info("FailReportAgainSendHandler sql:" + sql1 + ", serviceId:" + serviceId);
            stmt = conn.prepareStatement(sql1.toString());
            bindParams(stmt, params);
            ResultSet rs = stmt.executeQuery();
            int count = 0;
            // Columns are read by position to match the b.* expansion plus a's three columns.
            // Changing either select list means renumbering these getters.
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
                // Null sn and source are normalised to "" so consumers never see null for these
                // two fields. The other fields keep database nulls.
                failAgainBO.setSn((rs.getString(11) == null ? "" : rs.getString(11)));
                failAgainBO.setSource((rs.getString(12) == null ? "" : rs.getString(12)));
                failAgainBO.setMessageId(rs.getString(13));
                failAgainBO.setSign(rs.getString(14));
                failAgainBO.setChannelId(rs.getString(15));
                failAgainBO.setContent(rs.getString(16));
                failAgainBO.setSendTime(rs.getString(17));
                failAgainBO.setUid(rs.getString(18));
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
     * Pages sms_submit rows whose MESSAGEID is '1' and for which the NOT IN subquery finds no
     * matching sms_arrive row. STAT_DESC is a constant text literal rather than a column value.
     * Any exception is logged and the rows read so far are returned, so a failure looks like a
     * short or empty page. The result is in descending ID order, so the last element's id is the
     * next lastId.
     */
    public List<FailAgainBO> listSubmitNoReport(Map<String, String> param, int pageSize, String lastId, long serviceId){
        PreparedStatement stmt = null;
        Connection conn = null;
        List<FailAgainBO> result = new LinkedList<FailAgainBO>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT " +
                "a.ID, " +
                "a.TASKID, " +
                "a.RES_CONTENT CONTENT, " +
                "a.CHANNELID, " +
                "a.SIZES, " +
                "a.SIGN, " +
                "a.MDN, " +
                "a.NUM, " +
                "a.SEND_TIME, " +
                "a.SP_ID, " +
                "a.CALLMDN, " +
                "'未收回执' STAT_DESC, " +
                " a.MESSAGEID MSGID, " +
                "a.SN, " +
                "a.OTYPE, " +
                "a.PROVINCE, " +
                "a.uid " +
                "FROM sms_submit a " +
                "WHERE a.MESSAGEID = '1'");
        List<String> params = new ArrayList<String>();

        // Exclusive upper bound used as the paging cursor together with "order by a.ID desc".
        if (lastId != null && !"".equals(lastId)) {
            sql.append(" and a.ID <?");
            params.add(lastId);
        }

        String taskid = param.get("taskid");
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and a.TASKID = ?");
            params.add(taskid);
        }
        String province = param.get("province");
        if (province != null && !"".equals(province)) {
            sql.append(" and a.PROVINCE = ?");
            params.add(province);
        }
        String otype = param.get("otype");
        if (otype != null && !"".equals(otype)) {
            sql.append(" and otype=?");
            params.add(otype);
        }

        // Substring match. Wildcard characters in the value are not escaped.
        String resContent = param.get("content");
        if (resContent != null && !"".equals(resContent)) {
            sql.append(" and a.RES_CONTENT like ?");
            params.add("%" + resContent + "%");
        }

        String spId = param.get("sp_id");
        if (spId != null && !"".equals(spId)) {
            sql.append(" and a.SP_ID=?");
            params.add(spId);
        }

        String channelid = param.get("oldchannel");
        if (channelid != null && !"".equals(channelid)) {
            sql.append(" and a.CHANNELID=?");
            params.add(channelid);
        }

        String starttime = param.get("starttime");
        // starttime is bound twice, once on SEND_TIME and once on CREATE_TIME, so it adds two
        // entries to params.
        if (starttime != null && !"".equals(starttime)) {
            sql.append(" and a.SEND_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
            //最近指定表
            sql.append(" and a.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        String endtime = param.get("endtime");
        // SEND_TIME gets an INTERVAL 0 minute shift, which makes it strictly before endtime.
        // CREATE_TIME gets five extra minutes: an endtime of 12:00:00 admits rows created before
        // 12:05:00.
        if (endtime != null && !"".equals(endtime)) {
            sql.append(" and a.SEND_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 0" +
                    " minute) ");
            params.add(endtime);
            //最近状态报告表
            sql.append(" and a.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 5 minute) ");
            params.add(endtime);
        }

        String sign = param.get("sign");
        if (sign != null && !"".equals(sign)) {
            sql.append(" and a.SIGN = ?");
            params.add(sign);
        }

        // Correlated subquery: the join on TASKID, mdn and num at the end ties it to the current
        // submit row, so NOT IN works as a per-row "no matching report" test. b.SP_ID is bound
        // with the same spId value as the outer filter when one is given.
        sql.append(" AND a.TASKID NOT IN ( " +
                "SELECT b.taskid FROM sms_arrive b WHERE 1=1");
        // The subquery repeats the outer filter values, so each one is appended to params again in
        // the subquery's own order after all the outer values.
        if (spId != null && !"".equals(spId)) {
            sql.append(" and b.SP_ID = ?");
            params.add(spId);
        }

        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and b.TASKID = ?");
            params.add(taskid);
        }
        if (province != null && !"".equals(province)) {
            sql.append(" and b.PROVINCE = ?");
            params.add(province);
        }
        if (channelid != null && !"".equals(channelid)) {
            sql.append(" and b.CHANNELID=?");
            params.add(channelid);
        }
        // b.res_content is compared with a parsed datetime here, whereas listReportFromDB compares
        // it with the raw string.
        if (starttime != null && !"".equals(starttime)) {
            sql.append(" and b.res_content >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
            //最近指定的表
            sql.append(" and b.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        // The report side allows CREATE_TIME up to one day past endtime, wider than the five
        // minutes on the submit side, so reports created up to a day after the window still count
        // as matches.
        if (endtime != null && !"".equals(endtime)) {
            sql.append(" and b.res_content < str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(endtime);
            //最近状态报告表
            sql.append(" and b.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 1 DAY) ");
            params.add(endtime);
        }

        if (sign != null && !"".equals(sign)) {
            sql.append(" and b.SIGN = ?");
            params.add(sign);
        }

        // The closing parenthesis ends the NOT IN subquery. Its correlation on TASKID, mdn and num
        // ties the subquery to the current submit row.
        sql.append(" AND a.TASKID = b.TASKID AND a.mdn = b.mdn AND a.num = b.num)");
        sql.append(" order by a.ID desc");
        // pageSize is appended as a literal, not a bound parameter.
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
                FailAgainBO failAgainBO = null;
                while (rs.next()) {
                    failAgainBO = new FailAgainBO();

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
                    // Only sn is normalised from null to "". The other fields keep database nulls.
                    failAgainBO.setSn((rs.getString(14) == null ? "" : rs.getString(14)));
                    failAgainBO.setOtype(rs.getString(15));
                    failAgainBO.setProvince(rs.getString(16));
                    failAgainBO.setUid(rs.getString(17));

                    result.add(failAgainBO);
                }
            }
        } catch (Exception e) {
            // This catch covers SQL errors and runtime failures alike. In every case it logs with
            // the serviceId and falls through to return the partial result.
            logger.error("listNoReportFromDB exception:{},serviceId:{}",e.getMessage(),serviceId,e);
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
     * Uses the same no-report query shape as listSubmitNoReport, with these differences: there is
     * no MESSAGEID = '1' restriction, SEND_TIME's upper bound is plain endtime, and the subquery
     * has no province filter. On a null connection it still logs the SQL, then skips the query and
     * returns an empty list without an error log.
     */
    @SuppressWarnings("resource")
    public List<FailAgainBO> listNoReportFromDB(Map<String, String> param, int pageSize, String lastId, long serviceId) {
        PreparedStatement stmt = null;
        Connection conn = null;
        List<FailAgainBO> result = new LinkedList<>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT a.ID, a.TASKID, a.RES_CONTENT CONTENT, a.CHANNELID, a.SIZES, a.SIGN, a.MDN, a.NUM, a.SEND_TIME, a.SP_ID, a.CALLMDN, '未收回执' STAT_DESC, " +
                " a.MESSAGEID MSGID, a.SN, a.OTYPE,a.PROVINCE,a.uid FROM sms_submit a WHERE 1 = 1");
        List<String> params = new ArrayList<String>();

        // Paging cursor: ids strictly below lastId, with the newest first under "order by a.ID
        // desc".
        if (lastId != null && !"".equals(lastId)) {
            sql.append(" and a.ID<?");
            params.add(lastId);
        }
        String taskid = param.get("taskid");
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and a.TASKID = ?");
            params.add(taskid);
        }
        String province = param.get("province");
        if (province != null && !"".equals(province)) {
            sql.append(" and a.PROVINCE = ?");
            params.add(province);
        }
        String otype = param.get("otype");
        if (otype != null && !"".equals(otype)) {
            sql.append(" and a.otype=?");
            params.add(otype);
        }

        String resContent = param.get("content");
        if (resContent != null && !"".equals(resContent)) {
            sql.append(" and a.RES_CONTENT like ?");
            params.add("%" + resContent + "%");
        }

        String spId = param.get("sp_id");
        if (spId != null && !"".equals(spId)) {
            sql.append(" and a.SP_ID=?");
            params.add(spId);
        }

        String channelid = param.get("oldchannel");
        if (channelid != null && !"".equals(channelid)) {
            sql.append(" and a.CHANNELID=?");
            params.add(channelid);
        }

        String starttime = param.get("starttime");
        if (starttime != null && !"".equals(starttime)) {
            sql.append(" and a.SEND_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
            //最近指定的表
            sql.append(" and a.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(starttime);
        }
        String endtime = param.get("endtime");
        // SEND_TIME is cut off at endtime exactly, while CREATE_TIME may run five minutes past it.
        // For example, an endtime of 12:00:00 admits creation times before 12:05:00.
        if (endtime != null && !"".equals(endtime)) {
            sql.append(" and a.SEND_TIME < str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(endtime);
           //最近状态报告表
            sql.append(" and a.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 5 minute) ");
            params.add(endtime);

        }

        String sign = param.get("sign");
        if (sign != null && !"".equals(sign)) {
            sql.append(" and a.SIGN = ?");
            params.add(sign);
        }

        // Like listSubmitNoReport, the subquery is correlated by the final TASKID, mdn and num
        // condition, so NOT IN acts as a per-row test for a missing report.
        sql.append(" AND a.TASKID NOT IN ( " +
        		"SELECT b.taskid FROM sms_arrive b WHERE 1=1");
        // The subquery values are appended after every outer value, matching the order the
        // placeholders appear in the text.
        if (spId != null && !"".equals(spId)) {
            sql.append(" and b.SP_ID = ?");
            params.add(spId);
        }

        if (taskid != null && !"".equals(taskid)) {
        	sql.append(" and b.TASKID = ?");
			params.add(taskid);
        }
        if (channelid != null && !"".equals(channelid)) {
			sql.append(" and b.CHANNELID=?");
			params.add(channelid);
		}
        if (starttime != null && !"".equals(starttime)) {
        	sql.append(" and b.RES_CONTENT >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(starttime);
        	//最近指定的表
         	sql.append(" and b.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
    	    params.add(starttime);
        }
        // Report rows may be created up to one day after endtime and still count as matches, while
        // their res_content must be before endtime.
        if (endtime != null && !"".equals(endtime)) {
       	 sql.append(" and b.RES_CONTENT < str_to_date(?,'%Y-%m-%d %H:%i:%s')");
            params.add(endtime);
			//最近状态报告表
			sql.append(" and b.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 1 day) ");
            params.add(endtime);
		}
        if (sign != null && !"".equals(sign)) {
        	sql.append(" and b.SIGN = ?");
        	params.add(sign);
		}
        sql.append(" AND a.TASKID = b.TASKID AND a.mdn = b.mdn AND a.num = b.num)");

        sql.append(" order by a.ID desc");
        sql.append(" limit ").append(pageSize);

        try {
            conn = DbUtil.getConnection();
            logger.info("FailReportAgainSendHandler sql:" + sql + ", serviceId:" + serviceId);
            if (conn != null) {
                stmt = conn.prepareStatement(sql.toString());
                bindParams(stmt, params);
                ResultSet rs = stmt.executeQuery();
                FailAgainBO failAgainBO = null;
                while (rs.next()) {
                    failAgainBO = new FailAgainBO();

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
                    failAgainBO.setSn((rs.getString(14) == null ? "" : rs.getString(14)));
                    failAgainBO.setOtype(rs.getString(15));
                    failAgainBO.setProvince(rs.getString(16));
                    failAgainBO.setUid(rs.getString(17));

                    result.add(failAgainBO);
                }
            }
        } catch (Exception e) {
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
     * Deletes one sms_arrive row by id and returns the affected count. The delete also requires
     * create_time to be at or after starttime, or, when starttime is empty, at or after midnight
     * two days before the current date. A SQLException is logged and yields 0. A non-numeric id
     * makes Long.valueOf throw NumberFormatException, which is not caught here.
     */
    public int deleteArrive(String id, String starttime, String endtime) {
        PreparedStatement stmt = null;
        Connection conn = null;
        StringBuilder sql = new StringBuilder();
        sql.append("delete from sms_arrive where id =? ");
        try {
        	if(starttime!=null&&!"".equals(starttime)){
        		sql.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
        	}else{
        		sql.append(" and create_time>=date_sub(curdate(),interval 2 day)");
        	}
        	logger.info("delete sql:"+sql);
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setLong(1, Long.valueOf(id));
            if (starttime != null && !"".equals(starttime)) {
                stmt.setString(2, starttime);
            }
            int count = stmt.executeUpdate();
            return count;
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
     * Sets the status of one mms_fail_again_send task; getFailReportTask later picks up only tasks
     * whose status is 1. It returns the updated row count, or 0 on a null connection or a
     * SQLException. The id must parse as an int, otherwise Integer.valueOf throws
     * NumberFormatException to the caller.
     */
    public int updateReReportTask(String id, int status) {
        PreparedStatement stmt = null;
        Connection conn = null;
        String sql = "update mms_fail_again_send set status = ? where id =?";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("updateReReportTask get connection null");
                return 0;
            }
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, status);
            stmt.setInt(2, Integer.valueOf(id));
            int count = stmt.executeUpdate();
            return count;
        } catch (SQLException e) {
            logger.error("updateReReportTask exception:{}",e.getMessage(),e);
        } finally {
            closeJdbcConnection(conn, stmt);
        }
        return 0;
    }

    /**
     * Adds number to the task's counter in the database, so concurrent calls accumulate rather
     * than overwrite. ifnull treats a NULL counter as 0: adding 5 to NULL stores 5, and a negative
     * argument decrements. It returns the updated row count, or 0 on a null connection or error.
     */
    public int updateReReportTaskNumber(String id, int number) {
        PreparedStatement stmt = null;
        Connection conn = null;
        String sql = "update mms_fail_again_send set number=ifnull(number,0)+? where id =?";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("updateReReportTaskNumber get connection null");
                return 0;
            }
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, number);
            stmt.setInt(2, Integer.parseInt(id));
            int count = stmt.executeUpdate();
            return count;
        } catch (SQLException e) {
            logger.error("updateReReportTaskNumber exception:{}",e.getMessage(),e);
        } finally {
            closeJdbcConnection(conn, stmt);
        }
        return 0;
    }

    /**
     * Counts the sms_arrive rows matching the upper-case keys TASKID, MDN and NUM, which differ
     * from the lower-case keys the other methods use. An absent or empty key drops that condition,
     * so an empty map counts the whole table. SQLException propagates to the caller.
     */
    public Integer getArriceById(Map<String, String> param) throws SQLException {
        PreparedStatement stmt = null;
        Connection conn = null;
        Integer count = 0;
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) count from sms_arrive where 1=1 ");
        List<String> params = new ArrayList<String>();
        String taskid = param.get("TASKID");
        if (taskid != null && !"".equals(taskid)) {
            sql.append(" and taskid =?");
            params.add(taskid);
        }
        String mdn = param.get("MDN");
        if (mdn != null && !"".equals(mdn)) {
            sql.append(" and mdn =?");
            params.add(mdn);
        }
        String num = param.get("NUM");
        if (num != null && !"".equals(num)) {
            sql.append(" and num =?");
            params.add(num);
        }
        try {
            conn = DbUtil.getConnection();
            logger.info("getArriceById:" + sql);
            stmt = conn.prepareStatement(sql.toString());
            bindParams(stmt, params);
            ResultSet rs = stmt.executeQuery();
            // count(1) always yields exactly one row, so the loop assigns once. If there is no
            // match the value is 0.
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
     * Deletes the failed arrival rows (result=1, sizes=1) whose id lies in [firstId, endId],
     * applying the same arrival-side filters as listReportFromDB. That lets a range covering a
     * page, from its smallest to its largest id, remove those rows afterwards. The filters use
     * isNotBlank, so whitespace-only values are ignored here, whereas the list methods would apply
     * them. Exceptions are logged and not rethrown.
     */
    @SuppressWarnings("resource")
	public void deleteFailAgainData(Map<String, String> param, String firstId, String endId, long serviceId) {
        Connection conn = null;
        PreparedStatement stmt = null;
        StringBuffer sql = new StringBuffer("delete from sms_arrive where result=1 and sizes = 1 ");
        List<String> params = new ArrayList<String>();
        String stat_desc = StringUtils.trimToEmpty(param.get("errorcode"));
        if (StringUtils.isNotBlank(stat_desc)) {
            sql.append(" and stat_desc= ?");
            params.add(stat_desc.trim());
        }

        // Both bounds are inclusive and always bound. For example, firstId "100" and endId "150"
        // cover 51 ids, subject to the other filters.
        sql.append(" and id >= ?");
        params.add(firstId);
        sql.append(" and id <= ?");
        params.add(endId);

        String spId = param.get("sp_id");
        if (StringUtils.isNotBlank(spId)) {
            sql.append(" and sp_id=?");
            params.add(spId);

        }
        String taskId = param.get("taskid");
        if (StringUtils.isNotBlank(taskId)) {
            sql.append(" and taskid =?");
            params.add(taskId);

        }
        String province = param.get("province");
        if (StringUtils.isNotBlank(province)) {
            sql.append(" and PROVINCE = ?");
            params.add(province);
        }
        String otype = param.get("otype");
        if (StringUtils.isNotBlank(otype)) {
            sql.append(" and otype=?");
            params.add(otype);

        }
        String startTime = param.get("starttime");
        String endTime = param.get("endtime");
        if (StringUtils.isNotBlank(startTime)) {
            sql.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
            params.add(startTime);
        }
        // This applies the same three-day extension on create_time and the same exact string
        // bounds on res_content as the listing, so the delete removes the rows the listing
        // selected.
        if (StringUtils.isNotBlank(endTime)) {
            sql.append(" and create_time<DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'), INTERVAL 3 DAY) ");
            params.add(endTime);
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
            params.add(oldChannel);
        }

        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("deleteFailAgainData but conn is null, sql:" + sql + "," + serviceId);
                return;
            }
            stmt = conn.prepareStatement(sql.toString());
            bindParams(stmt, params);
            // executeLargeUpdate returns the affected count as a long.
            long count = stmt.executeLargeUpdate();
            // serviceId is concatenated into the format text, so the two {} placeholders still
            // receive sql and count in that order.
            logger.info("deleteFailAgainData success, sql:{}, count:{}," + serviceId, sql, count);
        } catch (Exception e) {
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

    @SuppressWarnings("resource")
	public int bitchDeleteLongSms(List<String> longSmsIdList, long serviceId) {
        PreparedStatement stmt = null;
        Connection conn = null;
        StringBuilder sql = new StringBuilder();
        sql.append("delete from sms_arrive where id in (");
        for (int i = 0; i < longSmsIdList.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(")");

        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("deleteLongSms but conn is null, sql:" + sql + "," + serviceId);
                return 0;
            }
            stmt = conn.prepareStatement(sql.toString());
            // The id list itself is the parameter list, so its size must equal the placeholder
            // count built above.
            bindParams(stmt, longSmsIdList);
            int count = stmt.executeUpdate();
            logger.info("deleteLongSms success, sql:" + sql + ",count:" + count + "," + serviceId);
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
}
