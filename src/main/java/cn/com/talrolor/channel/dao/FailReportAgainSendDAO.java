/*
 * Reads and updates MySQL tables for tasks that resend short messages whose delivery failed: task
 * rows in sms_fail_again_send, reports in sms_arrive, submissions in sms_submit and send tasks in
 * sms_send_task. getFailReportTask loads the pending tasks. listReportFromDB pages through failed
 * reports joined to their submissions. listSubmitNoReport and listNoReportFromDB page through
 * submissions that have no matching report. getArriceById counts reports per message, deleteArrive
 * removes report rows, and the two update methods change a task's status or counter. The list
 * methods append one '?' per supplied filter, collect the values in the same order and hand them
 * to bindParams.
 */
package cn.com.talrolor.channel.dao;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state besides the logger. Each public data method gets its own connection from
 * DbUtil.getConnection and ends with a finally block that closes it (selectCanceledTaskList passes
 * it to DbUtil.closeDbConnection instead), so calls share nothing and need no particular order.
 */
public class FailReportAgainSendDAO extends BaseDAO {

	private static final Logger logger = LoggerFactory.getLogger(FailReportAgainSendDAO.class);
	
	/**
	 * Does nothing; the other methods need no setup because they fetch connections per call.
	 */
	@Override
	public void init() throws SQLException {

	}
	
	/**
	 * Loads every sms_fail_again_send row with status 1 and sms_type 1 as a map of column name to
	 * string. No connection gives an empty list. A SQLException is printed and yields whatever
	 * rows were read before it, so an empty result does not prove there are no tasks.
	 */
	public List<Map<String, String>> getFailReportTask() {
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		StringBuilder sql = new StringBuilder();
		// Columns are read back by position, so this select list and getString indexes 1 to 17
		// must change together; the two DATE_FORMAT columns have no alias and produce yyyy-MM-dd
		// HH:mm:ss text, the layout the list methods pass to str_to_date.
		sql.append("select id,taskid,content,newchannel,spid,DATE_FORMAT(starttime,'%Y-%m-%d %H:%i:%s') ,DATE_FORMAT(endtime,'%Y-%m-%d %H:%i:%s'),errorcode"
				+ ",sign,otype,status,number,oldchannel,againType,length,province,extendNum from sms_fail_again_send where status = 1 and sms_type = 1");
		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				return list;
			}
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", rs.getString(1));
				map.put("taskid", rs.getString(2));
				map.put("content", rs.getString(3));
				map.put("newchannel", rs.getString(4));
				// The spid column is stored under the key sp_id, which is the filter key the list
				// methods read from param, as are taskid, content, starttime, endtime, errorcode,
				// sign, otype, province and oldchannel.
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
		logger.info("return list:{}",list);
		return list;
	}
	
	/**
	 * Returns one page of sms_arrive rows with result 1 and sizes above 1, each joined to
	 * sms_submit rows sharing taskid, mdn and num to add the submitted text and send time. Blank
	 * or missing filters in param are skipped. Unlike the other list methods, it lets SQLException
	 * out, including when no connection is available, after closing what it opened.
	 */
	public List<Map<String, String>> listReportFromDB(Map<String,String> param,int pageSize,String lastId)
			throws SQLException {
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// The three lists mirror three pieces of SQL text: outerParams for conditions written
		// straight into sql1, filterParams for the shared text in sql, and submitParams for the
		// sms_submit subquery. Their concatenation order further down must match where each piece
		// lands in the final string.
		List<String> outerParams = new ArrayList<String>();
		List<String> filterParams = new ArrayList<String>();
		List<String> submitParams = new ArrayList<String>();
		StringBuilder sql1 = new StringBuilder();
		sql1.append("select b.*,a.res_content,a.send_time from (select id,taskid,mdn,sp_id,province,callmdn,stat_desc,otype,sizes,num,sn,source,messageid,sign from sms_arrive where result=1 and sizes > 1 ");
		String stat_desc = param.get("errorcode");
		// Only errorcode is trimmed before the blank check and before binding; every other filter
		// is checked and bound as given.
		if (stat_desc != null && !"".equals(stat_desc.trim())) {
			sql1.append(" and stat_desc= ?");
			outerParams.add(stat_desc.trim());
		}
		// Keyset paging: the inner query is ordered by id descending and capped at pageSize, so
		// passing the smallest id of the previous page as lastId yields the next older page.
		if (lastId != null && !"".equals(lastId)) {
			sql1.append(" and id<?");
			outerParams.add(lastId);
		} 

		// Conditions collected here are inserted twice, once in the sms_arrive subquery and once
		// in the sms_submit subquery, so each column they name must exist in both tables and each
		// value is bound twice.
		StringBuilder sql = new StringBuilder();
		String sp_id = param.get("sp_id");
		if (sp_id != null && !"".equals(sp_id)) {
			sql.append(" and sp_id=?");
			filterParams.add(sp_id);
		}

		String taskid = param.get("taskid");
		if (taskid != null && !"".equals(taskid)) {
			sql.append(" and taskid =?");
			filterParams.add(taskid);
		}

		String mdn = param.get("mdn");
		if (mdn != null && !"".equals(mdn)) {
			sql.append(" and mdn =?");
			filterParams.add(mdn);
		}

		String sizes = param.get("sizes");
		if (sizes != null && !"".equals(sizes)) {
			sql.append(" and sizes =?");
			filterParams.add(sizes);
		}

		String province = param.get("province");
		if (province != null && !"".equals(province)) {
			sql.append(" and PROVINCE = ?");
			filterParams.add(province);
		}

		String otype = param.get("otype");
		if (otype != null && !"".equals(otype)) {
			sql.append(" and otype=?");
			filterParams.add(otype);
		}

		String[] pattern = { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss" };
		String starttime = param.get("starttime");
		String endtime = param.get("endtime");
		// The start bound goes only into the sms_arrive part. The end bound goes into the shared
		// text with a three-day margin, so arrive rows created before endtime plus three days
		// qualify; the sms_submit subquery also gets its own tighter create_time < endtime below.
		if (starttime != null && !"".equals(starttime)) {
			sql1.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			outerParams.add(starttime);
		}
		if (endtime != null && !"".equals(endtime)) {
			sql.append(" and create_time<DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'), INTERVAL 3 DAY) ");
			filterParams.add(endtime);
		}

		// These bounds compare res_content of sms_arrive with the starttime and endtime strings
		// directly, without str_to_date. They are appended to sql1 before the shared text, which
		// keeps their values inside outerParams in the right order.
		if (starttime != null && !"".equals(starttime)) {
			sql1.append(" and res_content>=?");
			outerParams.add(starttime);
		}
		if (endtime != null && !"".equals(endtime)) {
			sql1.append(" and res_content<?");
			outerParams.add(endtime);
		}
		String sign = param.get("sign");
		if (sign != null && !"".equals(sign)) {
			sql.append(" and sign= ?");
			filterParams.add(sign);
		}
		String oldchannel = param.get("oldchannel");
		if (oldchannel != null && !"".equals(oldchannel)) {
			sql.append(" and channelid=?");
			filterParams.add(oldchannel);
		}
		// The shared filter text lands after every sql1 condition, which is why outerParams are
		// bound first and filterParams second; a condition appended to sql1 after this point would
		// put its value in the wrong slot.
		sql1.append(sql);
		sql1.append(" order by id desc");
		sql1.append(" limit ");
		// pageSize is concatenated, not bound, so it takes no parameter slot. The limit applies to
		// sms_arrive rows before the join, so a page can hold fewer rows (arrivals with no
		// matching submission drop out) or more (several matching submissions).
		sql1.append(pageSize);
		sql1.append(" ) b");

		StringBuilder sql_submit = new StringBuilder();
		sql_submit.append(", (select res_content,taskid,mdn,num,send_time from sms_submit force index(SMS_SUBMIT_MDN) where 1=1 and sizes > 1 ");
		String res_content = param.get("content");
		if (res_content != null && !"".equals(res_content)) {
			sql_submit.append(" and res_content like ?");
			// Substring match: content abc becomes %abc%, and any % or _ typed in the content also
			// act as LIKE wildcards.
			submitParams.add("%" + res_content + "%");
		}

		if (starttime != null && !"".equals(starttime)) {
			sql_submit.append(" and create_time>=str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			submitParams.add(starttime);
		}
		if (endtime != null && !"".equals(endtime)) {
			sql_submit.append(" and create_time<str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			submitParams.add(endtime);
		}
		sql_submit.append(sql);
		// The joined result is ordered by b.id ascending, so the smallest id of the page, the
		// value to pass as the next lastId, is in the first row.
		sql_submit.append(") a where a.taskid=b.taskid and a.mdn=b.mdn and a.num=b.num order by b.id");
		
		sql1.append(sql_submit);
		// Example: errorcode E1, lastId 500, sp_id 100 and pageSize 20 give "... stat_desc= ? and
		// id<? and sp_id=? order by id desc limit 20 ) b, (select ... sizes > 1  and sp_id=?) a
		// ...", bound as E1, 500, 100, 100.
		List<String> allParams = new ArrayList<String>();
		allParams.addAll(outerParams);
		allParams.addAll(filterParams);
		allParams.addAll(submitParams);
		allParams.addAll(filterParams);
		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				throw new SQLException("no database connection");
			}
			logger.info("FailReportAgainSendHandler sql:" + sql1);
			stmt = conn.prepareStatement(sql1.toString());
			bindParams(stmt, allParams);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				// Positions 1 to 14 follow the inner select list expanded by b.*; 15 is the
				// submission's res_content and 16 its send_time. SN and SOURCE become empty
				// strings when NULL, while other values may stay null.
				map.put("ID", rs.getString(1));
				map.put("TASKID", rs.getString(2));
				map.put("MDN", rs.getString(3));
				map.put("SPID", rs.getString(4));
				map.put("PROVINCE", rs.getString(5));
				map.put("CALLMDN", rs.getString(6));
				map.put("STAT_DESC", rs.getString(7));
				map.put("OTYPE", rs.getString(8));
				map.put("SIZES", rs.getString(9));
				map.put("NUM", rs.getString(10));
				map.put("SN", rs.getString(11) == null ? "" : rs.getString(11));
				map.put("SOURCE", rs.getString(12) == null ? "" : rs.getString(12));
				map.put("MESSAGEID", rs.getString(13));
				map.put("SIGN", rs.getString(14));
				map.put("CONTENT", rs.getString(15));
				map.put("SEND_TIME", rs.getString(16));
				list.add(map);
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
		return list;
	}

	/**
	 * Returns one page, newest id first, of sms_submit rows with MESSAGEID '1' and sizes above 1
	 * for which no sms_arrive row with the same taskid, mdn and num passes the subquery filters.
	 * Any exception is logged and gives an empty or partial list; a null connection gives an empty
	 * list.
	 */
	public List<Map<String, String>> listSubmitNoReport(Map<String,String> param,int pageSize,String lastId){
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> result = new LinkedList<Map<String, String>>();
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		// Columns are read back by position 1 to 16, so this select list and the getString indexes
		// below must change together; STAT_DESC is a constant text, not a table column.
		sql.append("SELECT a.ID, a.TASKID, a.RES_CONTENT CONTENT, a.CHANNELID, a.SIZES, a.SIGN, a.MDN, a.NUM, a.SEND_TIME, a.SP_ID, a.CALLMDN, '未收回执' STAT_DESC, "
			+ " a.MESSAGEID MSGID, a.SN, a.OTYPE, a.PROVINCE FROM sms_submit a WHERE a.MESSAGEID = '1' and sizes > 1 ");
		// All values go into one params list in the order their placeholders are appended, outer
		// conditions first and subquery conditions after, which is the order bindParams binds
		// them.
		if (lastId != null && !"".equals(lastId)) {
			sql.append(" and a.ID <?");
			params.add(lastId);
		}
		String taskid = param.get("taskid");
		if (taskid != null && !"".equals(taskid)) {
			sql.append(" and a.TASKID = ?");
			params.add(taskid);
		}

		String mdn = param.get("mdn");
		if (mdn != null && !"".equals(mdn)) {
			sql.append(" and mdn =?");
			params.add(mdn);
		}

		String sizes = param.get("sizes");
		if (sizes != null && !"".equals(sizes)) {
			sql.append(" and sizes =?");
			params.add(sizes);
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

		String res_content = param.get("content");
		if (res_content != null && !"".equals(res_content)) {
			sql.append(" and a.RES_CONTENT like ?");
			params.add("%" + res_content + "%");
		}
		
		String sp_id = param.get("sp_id");
		if (sp_id != null && !"".equals(sp_id)) {
			sql.append(" and a.SP_ID=?");
			params.add(sp_id);
		}

		String channelid = param.get("oldchannel");
		if (channelid != null && !"".equals(channelid)) {
			sql.append(" and a.CHANNELID=?");
			params.add(channelid);
		}

		// Each time bound adds two placeholders, one on SEND_TIME and one on CREATE_TIME, so
		// starttime and endtime are each bound twice in the outer query.
		String starttime = param.get("starttime");
		if (starttime != null && !"".equals(starttime)) {
			sql.append(" and a.SEND_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(starttime);
			
			sql.append(" and a.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(starttime);
		}
		String endtime = param.get("endtime");
		if (endtime != null && !"".equals(endtime)) {
			// INTERVAL 0 minute leaves SEND_TIME bounded by endtime itself, while CREATE_TIME may
			// run five minutes past it: an endtime of 10:00:00 admits sends before 10:00:00 and
			// creation before 10:05:00.
			sql.append(" and a.SEND_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 0 minute) ");
			params.add(endtime);
			
			sql.append(" and a.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 5 minute) ");
			params.add(endtime);
		}

		String sign = param.get("sign");
		if (sign != null && !"".equals(sign)) {
			sql.append(" and a.SIGN = ?");
			params.add(sign);
		}

		// The sp_id condition is added only when sp_id is given, as in the outer filter. The
		// subquery is tied to the outer row by taskid, mdn and num. It
		// drops a submit row only when a matching sms_arrive row falls inside the same filters.
		sql.append("AND a.TASKID NOT IN ( SELECT b.taskid FROM sms_arrive b WHERE 1=1 ");
		if (sp_id != null && !"".equals(sp_id)) {
			sql.append(" and b.SP_ID = ?");
			params.add(sp_id);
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

		// On the sms_arrive side, CREATE_TIME may run a full day past endtime, so a report created
		// up to a day after the window still excludes its submission.
		if (starttime != null && !"".equals(starttime)) {
			sql.append(" and b.res_content >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(starttime);
			
			sql.append(" and b.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(starttime);
		}
		if (endtime != null && !"".equals(endtime)) {
			sql.append(" and b.res_content < str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(endtime);
			
			sql.append(" and b.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 1 DAY) ");
			params.add(endtime);
		}

		if (sign != null && !"".equals(sign)) {
			sql.append(" and b.SIGN = ?");
			params.add(sign);
		}

		// This equality closes the subquery and ties it to the outer row; it takes no placeholder.
		// The order and limit apply to the outer sms_submit rows.
		sql.append("AND a.TASKID = b.TASKID AND a.mdn = b.mdn AND a.num = b.num)");
		sql.append(" order by a.ID desc");
		sql.append(" limit ").append(pageSize);
		try {
			conn = DbUtil.getConnection();
			logger.info("FailReportAgainSendHandler sql:" + sql);
			if (conn != null) {
				stmt = conn.prepareStatement(sql.toString());
				bindParams(stmt, params);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("ID", rs.getString(1));
					map.put("TASKID", rs.getString(2));
					map.put("CONTENT", rs.getString(3));
					map.put("CHANNELID", rs.getString(4));
					map.put("SIZES", rs.getString(5));
					map.put("SIGN", rs.getString(6));
					map.put("MDN", rs.getString(7));
					map.put("NUM", rs.getString(8));
					map.put("SEND_TIME", rs.getString(9));
					map.put("SPID", rs.getString(10));
					map.put("CALLMDN", rs.getString(11));
					map.put("STAT_DESC", rs.getString(12));
					map.put("MSGID", rs.getString(13));
					// Only SN is turned into an empty string when NULL; the other values are
					// stored as read.
					map.put("SN", rs.getString(14) == null ? "" : rs.getString(14));
					map.put("OTYPE", rs.getString(15));
					map.put("PROVINCE", rs.getString(16));
					result.add(map);
				}
			}
		} catch (Exception e) {
			logger.error("listNoReportFromDB exception:{}", e.getMessage(), e);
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
	 * Same kind of page as listSubmitNoReport, with these differences: there is no MESSAGEID
	 * condition, so every sms_submit row with sizes above 1 is a candidate; SEND_TIME is bounded
	 * by endtime with no added interval; otype is qualified as a.otype. Error handling and result
	 * keys are the same.
	 */
	public List<Map<String, String>> listNoReportFromDB(Map<String,String> param, int pageSize, String lastId) {
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> result = new LinkedList<Map<String, String>>();
		List<String> params = new ArrayList<String>();
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT a.ID, a.TASKID, a.RES_CONTENT CONTENT, a.CHANNELID, a.SIZES, a.SIGN, a.MDN, a.NUM, a.SEND_TIME, a.SP_ID, a.CALLMDN, '未收回执' STAT_DESC, "
							+ " a.MESSAGEID MSGID, a.SN, a.OTYPE,a.PROVINCE FROM sms_submit a WHERE 1 = 1 and sizes > 1 ");
		if (lastId != null && !"".equals(lastId)) {
			sql.append(" and a.ID<?");
			params.add(lastId);
		}
		String taskid = param.get("taskid");
		if (taskid != null && !"".equals(taskid)) {
			sql.append(" and a.TASKID = ?");
			params.add(taskid);
		}

		String mdn = param.get("mdn");
		if (mdn != null && !"".equals(mdn)) {
			sql.append(" and mdn =?");
			params.add(mdn);
		}

		String sizes = param.get("sizes");
		if (sizes != null && !"".equals(sizes)) {
			sql.append(" and sizes =?");
			params.add(sizes);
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

		String res_content = param.get("content");
		if (res_content != null && !"".equals(res_content)) {
			sql.append(" and a.RES_CONTENT like ?");
			params.add("%" + res_content + "%");
		}

		String sp_id = param.get("sp_id");
		if (sp_id != null && !"".equals(sp_id)) {
			sql.append(" and a.SP_ID=?");
			params.add(sp_id);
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
			
			sql.append(" and a.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(starttime);
		}
		String endtime = param.get("endtime");
		if (endtime != null && !"".equals(endtime)) {
			sql.append(" and a.SEND_TIME < str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(endtime);
			
			sql.append(" and a.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 5 minute) ");
			params.add(endtime);
		}

		String sign = param.get("sign");
		if (sign != null && !"".equals(sign)) {
			sql.append(" and a.SIGN = ?");
			params.add(sign);
		}

		// Same correlated exclusion as in listSubmitNoReport, except that province is not applied
		// to the sms_arrive side. sp_id is applied here too, only when it is given.
		sql.append("AND a.TASKID NOT IN ( SELECT b.taskid FROM sms_arrive b WHERE 1=1 ");
		if (sp_id != null && !"".equals(sp_id)) {
			sql.append(" and b.SP_ID = ?");
			params.add(sp_id);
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
			
			sql.append(" and b.CREATE_TIME >= str_to_date(?,'%Y-%m-%d %H:%i:%s') ");
			params.add(starttime);
		}
		
		
		if (endtime != null && !"".equals(endtime)) {
			sql.append(" and b.RES_CONTENT < str_to_date(?,'%Y-%m-%d %H:%i:%s')");
			params.add(endtime);
			
			sql.append(" and b.CREATE_TIME < DATE_ADD(str_to_date(?,'%Y-%m-%d %H:%i:%s'),INTERVAL 1 day) ");
			params.add(endtime);
		}
		

		if (sign != null && !"".equals(sign)) {
			sql.append(" and b.SIGN = ?");
			params.add(sign);
		}

		// Closes the correlated subquery as in listSubmitNoReport; the params list still follows
		// placeholder order, now without a province value on the sms_arrive side.
		sql.append("AND a.TASKID = b.TASKID AND a.mdn = b.mdn AND a.num = b.num)");
		sql.append(" order by a.ID desc");
		sql.append(" limit ").append(pageSize);
		
		try {
			conn = DbUtil.getConnection();
			logger.info("FailReportAgainSendHandler sql:" + sql);
			if (conn != null) {
				stmt = conn.prepareStatement(sql.toString());
				bindParams(stmt, params);
				ResultSet rs = stmt.executeQuery();
				while (rs.next()) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("ID", rs.getString(1));
					map.put("TASKID", rs.getString(2));
					map.put("CONTENT", rs.getString(3));
					map.put("CHANNELID", rs.getString(4));
					map.put("SIZES", rs.getString(5));
					map.put("SIGN", rs.getString(6));
					map.put("MDN", rs.getString(7));
					map.put("NUM", rs.getString(8));
					map.put("SEND_TIME", rs.getString(9));
					map.put("SPID", rs.getString(10));
					map.put("CALLMDN", rs.getString(11));
					map.put("STAT_DESC", rs.getString(12));
					map.put("MSGID", rs.getString(13));
					map.put("SN", rs.getString(14) == null ? "" : rs.getString(14));
					map.put("OTYPE", rs.getString(15));
					map.put("PROVINCE", rs.getString(16));
					result.add(map);
				}
			}
		} catch (Exception e) {
			logger.error("listNoReportFromDB exception:{}", e.getMessage(), e);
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
	 * Deletes sms_arrive rows by id above a creation-time floor and returns the deleted row count.
	 * Returns 0 without touching the database when ids is null or empty, and null when no
	 * connection is available or the delete throws SQLException, so callers must tell 0 from null.
	 */
	public Integer deleteArrive(List<String> ids, String starttime) {
		Connection conn = null;
    	PreparedStatement stmt = null;
        try {
			// 检查ids集合中是否有元素
            if (ids == null || ids.isEmpty()) {
                logger.warn("deleteArrive: ids is null or empty, no action taken.");
				return 0;
            }
			// 构建SQL删除语句
            StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM sms_arrive WHERE id IN (");
            
			// One placeholder per id, comma-separated: three ids give IN (?,?,?).
			for (int i = 0; i < ids.size(); i++) {
                sql.append("?");
                if (i < ids.size() - 1) {
                    sql.append(",");
                }
            }
            sql.append(")");
            
			// 添加create_time的比较条件
            if (starttime != null && !"".equals(starttime.trim())) {
                sql.append(" AND create_time >= STR_TO_DATE(?, '%Y-%m-%d %H:%i:%s')");
			} else {
				sql.append(" AND create_time >= DATE_SUB(CURDATE(), INTERVAL 2 DAY)");
            }
            
			// 建立数据库连接
			conn = DbUtil.getConnection();
			if (conn == null) {
				logger.error("deleteArrive: Failed to get database connection.");
				return null;
			}

			stmt = conn.prepareStatement(sql.toString());
            // The ids take positions 1 to ids.size(), and starttime, when used, takes the next
            // one, matching the placeholder after the IN list. The blank check trims starttime,
            // but the untrimmed value is bound.
            for (int i = 0; i < ids.size(); i++) {
                stmt.setString(i + 1, ids.get(i));
			}
            
			// 设置starttime参数
            if (starttime != null && !"".equals(starttime.trim())) {
                stmt.setString(ids.size() + 1, starttime);
            }
			int rowsAffected = stmt.executeUpdate();
			logger.info("deleteArrive: Successfully deleted {} rows with SQL: {}", rowsAffected, sql);
			return rowsAffected;
		} catch (SQLException e) {
			logger.error("deleteArrive: SQLException occurred while executing delete operation.", e);
			return null;
		} finally {
			// Runs on every return path, including the early return for empty ids, where stmt and
			// conn are still null.
			closeResources(stmt, conn);
		}
	}
	
    /**
     * 关闭资源的辅助方法
     */
	private void closeResources(PreparedStatement stmt, Connection conn) {
		// Closes the statement before its connection; its error log carries the deleteArrive tag,
		// as deleteArrive is its only caller.
		try {
			if (stmt != null) {
				stmt.close();
			}
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			logger.error("deleteArrive: Exception occurred while closing resources.", e);
		}
	}

	/**
	 * Binds every value as a string at 1-based positions in list order, so the list must follow
	 * placeholder order in the SQL text.
	 */
	private void bindParams(PreparedStatement stmt, List<String> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			stmt.setString(i + 1, params.get(i));
		}
	}

	/**
	 * Sets status on one sms_fail_again_send row. id must parse as an int, or Integer.valueOf
	 * throws NumberFormatException, which is not caught here. The result is 1 in every case,
	 * including no connection, a printed SQLException or no matching row, so it cannot confirm the
	 * update.
	 */
	public int updateReReportTask(String id, int status) {
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "update sms_fail_again_send set status = ? where id =?";
		try {
			conn = DbUtil.getConnection();
			if (conn != null) {
				stmt = conn.prepareStatement(sql);
				stmt.setInt(1, status);
				stmt.setInt(2, Integer.valueOf(id));
				stmt.executeUpdate();
			}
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
		return 1;
	}
	
	/**
	 * Adds number to the row's counter, treating NULL as 0: with number 5, a NULL counter becomes
	 * 5 and a counter of 3 becomes 8, and a negative number subtracts. id parsing and the constant
	 * return of 1 work as in updateReReportTask.
	 */
	public int updateReReportTaskNumber(String id, int number) {
		PreparedStatement stmt = null;
		Connection conn = null;
		String sql = "update sms_fail_again_send set number=ifnull(number,0)+? where id =?";
		try {
			conn = DbUtil.getConnection();
			if (conn != null) {
				stmt = conn.prepareStatement(sql);
				stmt.setInt(1, number);
				stmt.setInt(2, Integer.valueOf(id));
				stmt.executeUpdate();
			}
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
		return 1;
	}
	
	/**
	 * Counts sms_arrive rows matching the upper-case TASKID, MDN and NUM keys, the same keys the
	 * list methods put in their row maps, so such a map can be passed in directly. Missing or
	 * empty keys drop that condition; with none present, the whole table is counted.
	 */
	public Integer getArriceById(Map<String,String> param) throws SQLException {
		PreparedStatement stmt = null;
		Connection conn = null;
		Integer count = 0;
		StringBuilder sql = new StringBuilder();
		List<String> params = new ArrayList<String>();
		sql.append("select count(1) count from sms_arrive where 1=1 ");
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
			// No connection reaches the caller as a SQLException rather than as a count of zero.
			if (conn == null) {
				throw new SQLException("no database connection");
			}
			logger.info("getArriceById:"+sql);
			stmt = conn.prepareStatement(sql.toString());
			bindParams(stmt, params);
			ResultSet rs = stmt.executeQuery();
			// count(1) with no GROUP BY returns a single row, so this loop assigns once.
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
     * Returns the ids of sms_send_task rows with TASK_TYPE 2 and STATUS 2 whose CREATETIME lies
     * between starttime and endtime, both ends inclusive. Returns null when no connection is
     * available or any exception occurs, and an empty list when nothing matches.
     */
    public List<String> selectCanceledTaskList(Map<String,String> paramsMap){
		Connection connection = null;
    	PreparedStatement ps = null;
    	try {
			connection = DbUtil.getConnection();
			if (connection == null) {
				logger.error("selectCanceledTaskList error:conn is null");
				return null;
			}

			String startTime = paramsMap.get("starttime");
			String endTime = paramsMap.get("endtime");

			String sql = "select id from sms_send_task where CREATETIME >=  str_to_date(?, '%Y-%m-%d %H:%i:%s') and CREATETIME <= str_to_date(?, '%Y-%m-%d %H:%i:%s') " +
					"and TASK_TYPE = 2 and STATUS = 2";

			ps = connection.prepareStatement(sql);
			// Both bounds are bound as given and parsed by str_to_date with the yyyy-MM-dd
			// HH:mm:ss layout, the format getFailReportTask produces.
			ps.setString(1,startTime);
			ps.setString(2,endTime);
			ResultSet rs = ps.executeQuery();
			List<String> taskId = new LinkedList<String>();
			while (rs.next()) {
				taskId.add(rs.getString("id"));
			}
			return taskId;
		} catch (Exception e) {
			logger.error("selectCanceledTaskList error:" + e.getMessage(), e);
			return null;
		} finally {
			DbUtil.closeDbConnection(connection,ps);
		}
	}
}
