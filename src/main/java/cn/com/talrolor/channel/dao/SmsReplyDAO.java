package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.ReplayTaskDetailBO;
import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reply (MO) storage and the lookups ReplyLogParser needs to route a reply to its SP and task:
 * earlier sends in SMS_SUBMIT, SP access numbers, channel owner, sign channels, reply words,
 * auto replies, reply transfers and task sub ports.
 */
public class SmsReplyDAO extends BaseDAO {

	private static final BindDefine[] this_defines = {
		new BindDefine("SP_ID", 1, 20),
		new BindDefine("TASK_ID", 1, 20),
		new BindDefine("MOBILE", 3, 20),
		new BindDefine("CALLMDN", 1, 21),
		new BindDefine("SUBPORT", 1, 20),
		new BindDefine("CHANNELID", 1, 10),
		new BindDefine("CONTENT", 1, 4000),
		new BindDefine("RES_CONTENT", 1, 4000),
		new BindDefine("SN", 1, 1000),
		new BindDefine("REGION", 1, 50),
		new BindDefine("REPLY_TIME", 1, 25)
	};
	private static final String insertSqlCode = "INSERT INTO SMS_REPLY_RECORD(SP_ID, TASK_ID, MOBILE, CALLMDN, SUBPORT, CHANNELID, CONTENT, "
			+ "RES_CONTENT, SN, REGION, REPLY_TIME, CREATE_TIME) VALUES(?,?,?,?,?,?,?,?,?,?,?,sysdate())";

	@Override
	public void init() throws SQLException {
		insertSql = insertSqlCode;
		defines = this_defines;
	}

	/**
	 * "spId,callMdn" of the latest send to the mobile, or null when there is none.
	 */
	public String getSmsReplyMdn(String mobile) {
		return replyMdn("select SP_ID, CALLMDN from SMS_SUBMIT where MDN=? order by CREATE_TIME desc limit 1", mobile);
	}

	public String getSmsReplyMdn(String mobile, String channelId) {
		return replyMdn("select SP_ID, CALLMDN from SMS_SUBMIT where MDN=? and CHANNELID=? order by CREATE_TIME desc limit 1",
				mobile, channelId);
	}

	public String getSmsReplyMdn(String mobile, String channelId, String callMdn) {
		return replyMdn("select SP_ID, CALLMDN from SMS_SUBMIT where MDN=? and CHANNELID=? and CALLMDN=? order by CREATE_TIME desc limit 1",
				mobile, channelId, callMdn);
	}

	public String getSmsReplyMdn(String mobile, String channelId, String callMdn, String spId) {
		return replyMdn("select SP_ID, CALLMDN from SMS_SUBMIT where MDN=? and CHANNELID=? and CALLMDN=? and SP_ID=? order by CREATE_TIME desc limit 1",
				mobile, channelId, callMdn, spId);
	}

	private String replyMdn(String sql, String... params) {
		return query("查询sms_submit失败_", null, rs -> rs.next() ? rs.getString(1) + "," + rs.getString(2) : null, sql, params);
	}

	/**
	 * Create time in ms of the latest send to the mobile by this SP on this channel, 0 if none.
	 */
	public long getSmsReplySpId(String mobile, String spId, String channelId) {
		return query("getSmsReplySpId_", 0L, rs -> {
			if (rs.next()) {
				Timestamp createTime = rs.getTimestamp(1);
				return createTime == null ? 0 : createTime.getTime();
			}
			return 0L;
		}, "select CREATE_TIME from SMS_SUBMIT where MDN=? and SP_ID=? and CHANNELID=? order by CREATE_TIME desc limit 1", mobile, spId, channelId);
	}

	/**
	 * Keys spId (the SP that owns the channel, may be blank) and prefix (the channel's access
	 * number). Empty when the channel is unknown.
	 */
	public Map getChannelById(String channelId) {
		Map<String, String> map = new HashMap<String, String>();
		return query("getChannelById_", map, rs -> {
			if (rs.next()) {
				map.put("spId", rs.getString(1));
				map.put("prefix", rs.getString(2));
			}
			return map;
		}, "select spid, accessnumber from sms_send_channel_info where id=?", channelId);
	}

	/**
	 * Every enabled SP with its suffix per carrier, its full access number per carrier (the
	 * prefix of the SP's channel for that carrier followed by the suffix) and that channel prefix.
	 * The carrier type of the replying mobile is only logged: callers pick the carrier columns.
	 */
	public List<Map<String, String>> getAllSpList(int type) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		String sql = "select s.id, s.mobile_suffix, s.unicom_suffix, s.telecom_suffix,"
				+ " concat(m.mobile_prefix, s.mobile_suffix), concat(u.unicom_prefix, s.unicom_suffix), concat(t.telecom_prefix, s.telecom_suffix),"
				+ " m.mobile_prefix, u.unicom_prefix, t.telecom_prefix"
				+ " from sms_sp_info s"
				+ " left join sms_send_channel_info m on m.id = s.mobile_channel_id"
				+ " left join sms_send_channel_info u on u.id = s.unicom_channel_id"
				+ " left join sms_send_channel_info t on t.id = s.telecom_channel_id"
				+ " where s.status = 1";
		return query("getAllSpList_", list, rs -> {
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("ID", rs.getString(1));
				map.put("MOBILE_SUFFIX", rs.getString(2));
				map.put("UNICOM_SUFFIX", rs.getString(3));
				map.put("TELECOM_SUFFIX", rs.getString(4));
				map.put("MOBILE_NUM", rs.getString(5));
				map.put("UNICOM_NUM", rs.getString(6));
				map.put("TELECOM_NUM", rs.getString(7));
				map.put("MOBILE_PREFIX", rs.getString(8));
				map.put("UNICOM_PREFIX", rs.getString(9));
				map.put("TELECOM_PREFIX", rs.getString(10));
				list.add(map);
			}
			logger.info("getAllSpList type:" + type + ",size:" + list.size());
			return list;
		}, sql);
	}

	/**
	 * The SP's suffix for each carrier (MOBILE_SUFFIX, UNICOM_SUFFIX, TELECOM_SUFFIX); the caller
	 * picks the one of the mobile's carrier type. Empty when the SP is unknown.
	 */
	public Map<String, String> getSpInfo(int type, String spId) {
		Map<String, String> map = new HashMap<String, String>();
		return query("getSpInfo_" + type + "_" + spId + "_", map, rs -> {
			if (rs.next()) {
				map.put("MOBILE_SUFFIX", rs.getString(1));
				map.put("UNICOM_SUFFIX", rs.getString(2));
				map.put("TELECOM_SUFFIX", rs.getString(3));
			}
			return map;
		}, "select mobile_suffix, unicom_suffix, telecom_suffix from sms_sp_info where id=?", spId);
	}

	/**
	 * Number of enabled sign (bypass) configurations on the channel.
	 */
	public int getSignChannelCountById(String channelId) {
		return query("getSignChannelCountById_", 0, rs -> rs.next() ? rs.getInt(1) : 0,
				"select count(1) from sms_sign_bypass where mobilechannel=? and status=1", channelId);
	}

	/**
	 * The sign suffixes (mobile_suffix) enabled on the channel.
	 */
	public List<String> getSignChannelSuffix(String channelId) {
		List<String> list = new ArrayList<String>();
		return query("getSignChannelSuffix_", list, rs -> {
			while (rs.next()) {
				list.add(rs.getString(1));
			}
			return list;
		}, "select mobile_suffix from sms_sign_bypass where mobilechannel=? and status=1", channelId);
	}

	/**
	 * Content and SN of the latest send of the task to the mobile, or null.
	 */
	public ReplayTaskDetailBO getResContentByTaskId(String mobile, String taskId) {
		return getTaskDetail("select TASKID, RES_CONTENT, SN from SMS_SUBMIT where MDN=? and TASKID=? order by CREATE_TIME desc limit 1",
				mobile, taskId);
	}

	/**
	 * Task, content and SN of the latest send to the mobile by the SP on the channel, or null.
	 */
	public ReplayTaskDetailBO getSmsReplyTaskId(String mobile, String spId, String channelId) {
		return getTaskDetail("select TASKID, RES_CONTENT, SN from SMS_SUBMIT where MDN=? and SP_ID=? and CHANNELID=? order by CREATE_TIME desc limit 1",
				mobile, spId, channelId);
	}

	public ReplayTaskDetailBO getSmsReplyTaskId(String mobile, String spId, String channelId, String callMdn) {
		return getTaskDetail("select TASKID, RES_CONTENT, SN from SMS_SUBMIT where MDN=? and SP_ID=? and CHANNELID=? and CALLMDN=? order by CREATE_TIME desc limit 1",
				mobile, spId, channelId, callMdn);
	}

	private ReplayTaskDetailBO getTaskDetail(String sql, String... params) {
		return query("查询sms_submit任务失败_", null, rs -> {
			if (rs.next()) {
				ReplayTaskDetailBO bo = new ReplayTaskDetailBO();
				bo.setTaskId(rs.getString(1));
				bo.setContent(rs.getString(2));
				bo.setSn(rs.getString(3));
				return bo;
			}
			return null;
		}, sql, params);
	}

	/**
	 * The SP's channel group for the carrier (1 unicom, 2 mobile, else telecom) as
	 * "groupId,extend", under the key unicomGroup, mobileGroup or telecomGroup. Empty when the SP
	 * is unknown.
	 */
	public Map<String, String> getSpChannelGroup(String spId, int network) {
		Map<String, String> map = new HashMap<String, String>();
		return query("getSpChannelGroup_", map, rs -> {
			if (rs.next()) {
				if (network == 1) {
					map.put("unicomGroup", rs.getString(1));
				} else if (network == 2) {
					map.put("mobileGroup", rs.getString(2));
				} else {
					map.put("telecomGroup", rs.getString(3));
				}
			}
			return map;
		}, "select unicom_group, mobile_group, telecom_group from sms_sp_info where id=?", spId);
	}

	/**
	 * Sensitive reply words of the SP (key SP_ID), regex to word, in configuration order.
	 */
	public LinkedHashMap<String, String> getReplyWord(Map map) {
		return getRegexMap("select regex, word from sms_reply_word where sp_id=? and status=1 order by id", (String) map.get("SP_ID"));
	}

	/**
	 * Auto replies of the SP (key SP_ID), regex to the content to send, in configuration order.
	 */
	public Map<String, String> getSmsReplyRequest(Map map) {
		return getRegexMap("select regex, content from sms_reply_request where sp_id=? and status=1 order by id", (String) map.get("SP_ID"));
	}

	private LinkedHashMap<String, String> getRegexMap(String sql, String spId) {
		LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		return query("getRegexMap_" + spId + "_", map, rs -> {
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			return map;
		}, sql, spId);
	}

	/**
	 * Enabled reply transfers of the SP on the channel: keys contain (keywords), dayLimit and
	 * targetSpId.
	 */
	public List<Map<String, String>> querySmsReplyTransfer(String spId, String channelId) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		return query("querySmsReplyTransfer_", list, rs -> {
			while (rs.next()) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("contain", rs.getString(1));
				map.put("dayLimit", rs.getString(2));
				map.put("targetSpId", rs.getString(3));
				list.add(map);
			}
			return list;
		}, "select contain, day_limit, target_sp_id from sms_reply_transfer where sp_id=? and channel_id=? and status=1 order by id", spId, channelId);
	}

	/**
	 * Task type of the SP's send task, "" when the task is not the SP's.
	 */
	public String selectByTaskIdAndSpid(String taskId, String spId) {
		return selectString("select TASK_TYPE from sms_send_task where id=? and SP_ID=? limit 1", taskId, spId);
	}

	/**
	 * True when the SP routes replies to tasks by the task's own sub port.
	 */
	public boolean isEnableTaskSubPort(String spId) {
		return "1".equals(selectString("select task_sub_port from sms_sp_info where id=?", spId));
	}

	/**
	 * The latest send task of the SP that uses this sub port, "" when none.
	 */
	public String selectTaskIdBySubPort(String subPort, String spId) {
		return selectString("select id from sms_send_task where SUB_PORT=? and SP_ID=? order by CREATETIME desc limit 1", subPort, spId);
	}

	private String selectString(String sql, String... params) {
		return query("selectString_", "", rs -> rs.next() && rs.getString(1) != null ? rs.getString(1) : "", sql, params);
	}

	/**
	 * Reads the result of one query.
	 */
	private interface Reader<T> {
		T read(ResultSet rs) throws SQLException;
	}

	/**
	 * Runs sql with the params bound in order and returns what reader makes of the result; on a
	 * failure logs error followed by its message and returns failed.
	 */
	private <T> T query(String error, T failed, Reader<T> reader, String sql, String... params) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setString(i + 1, params[i]);
			}
			return reader.read(stmt.executeQuery());
		} catch (Exception e) {
			logger.error(error + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return failed;
	}
}
