package cn.com.talrolor.channel.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resend configuration by channel return code (SMS: sms_return_code_resend, MMS:
 * mms_return_code_resend), the channel settings the resend needs, the province/sign channel groups
 * and the sign replacements, plus the content lookups of a resend.
 */
public class ReturnCodeResendDAO {

	protected static Logger logger = LoggerFactory.getLogger(ReturnCodeResendDAO.class);

	private static final String RESEND_COLUMNS = "select channelid,back_code,return_type,sp_id,resend_pa,is_triple,unicom_pa,mobile_pa,telecom_pa,is_group,"
			+ "resend_time,sp_white,shunt_white,null_error_code,rounting_number_flag,rount_interface,is_provincial_group,pro_group_id proGroupId,"
			+ "is_sign_group,pro_sign_id proSignId,replace_sign_group_id from ";

	/**
	 * 短信通道返回码补发配置. Key channelid_backcode_returntype[_spid]; channelid may be "all" or
	 * "g&lt;groupId&gt;", back_code may be "AllFailCode".
	 */
	public Map<String, Map<String, String>> getReturnCodeConfig() {
		return resendConfig("sms_return_code_resend");
	}

	/**
	 * 彩信通道返回码补发配置, same keys.
	 */
	public Map<String, Map<String, String>> getMMSReturnCodeConfig() {
		return resendConfig("mms_return_code_resend");
	}

	private Map<String, Map<String, String>> resendConfig(String table) {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		for (Map<String, String> row : query(RESEND_COLUMNS + table + " where status=1")) {
			String key = row.get("channelid") + "_" + row.get("back_code") + "_" + row.get("return_type");
			if (StringUtils.isNotBlank(row.get("sp_id"))) {
				key += "_" + row.get("sp_id");
			}
			map.put(key, row);
		}
		return map;
	}

	/**
	 * 短信通道接入号: channel id to access number.
	 */
	public Map<String, String> getChannelAccessNum() {
		return column("select id,accessnumber from sms_send_channel_info", "accessnumber");
	}

	public Map<String, String> getMmsChannelAccessNum() {
		return column("select id,accessnumber from mms_send_channel_info", "accessnumber");
	}

	/**
	 * 通道最大扩展位数
	 */
	public Map<String, String> getChannelMaxexpand() {
		return column("select id,max_expand from sms_send_channel_info", "max_expand");
	}

	/**
	 * Channel id to its sign_template_limit / attract_limit settings.
	 */
	public Map<String, Map<String, String>> getChannelInfo() {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		for (Map<String, String> row : query("select id,sign_template_limit,attract_limit from sms_send_channel_info")) {
			map.put(row.get("id"), row);
		}
		return map;
	}

	/**
	 * 分省补发组: group id to its rows of province and carrier channels.
	 */
	public Map<String, List<Map<String, String>>> getProGroupIdConfig() {
		Map<String, List<Map<String, String>>> map = new HashMap<String, List<Map<String, String>>>();
		for (Map<String, String> row : query("select group_id,province,unicomchannel,mobilechannel,telecomchannel from sms_province_group")) {
			List<Map<String, String>> rows = map.get(row.get("group_id"));
			if (rows == null) {
				rows = new ArrayList<Map<String, String>>();
				map.put(row.get("group_id"), rows);
			}
			rows.add(row);
		}
		return map;
	}

	/**
	 * 签名补发组: key group id + sign (with its 【】) to carrier channels.
	 */
	public Map<String, Map<String, String>> getProSignIdConfig() {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		for (Map<String, String> row : query("select group_id,sign,unicomchannel,mobilechannel,telecomchannel from sms_sign_group")) {
			map.put(row.get("group_id") + row.get("sign"), row);
		}
		return map;
	}

	/**
	 * 替换签名组: group id to "oldChannel###newChannel###oldSign" → new sign.
	 */
	public Map<String, Map<String, String>> getReplaceSignIdConfig() {
		Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();
		for (Map<String, String> row : query("select group_id,old_channel,new_channel,old_sign,new_sign from sms_replace_sign_group")) {
			Map<String, String> group = map.get(row.get("group_id"));
			if (group == null) {
				group = new HashMap<String, String>();
				map.put(row.get("group_id"), group);
			}
			group.put(row.get("old_channel") + "###" + row.get("new_channel") + "###" + row.get("old_sign"), row.get("new_sign"));
		}
		return map;
	}

	/**
	 * 提交记录的内容, null when there is none.
	 */
	public String getSubmitContent(String taskId, String mdn) {
		return first("select res_content from SMS_SUBMIT where taskid=? and mdn=? limit 1", taskId, mdn);
	}

	/**
	 * 任务内容, null when there is none.
	 */
	public String getTaskContent(String taskId) {
		return first("select content from sms_send_task where id=?", taskId);
	}

	/**
	 * Channel id to the value column, for channels where it is set.
	 */
	private Map<String, String> column(String sql, String valueColumn) {
		Map<String, String> map = new HashMap<String, String>();
		for (Map<String, String> row : query(sql)) {
			if (row.get(valueColumn) != null) {
				map.put(row.get("id"), row.get(valueColumn));
			}
		}
		return map;
	}

	private String first(String sql, String... args) {
		List<Map<String, String>> rows = query(sql, args);
		return rows.isEmpty() ? null : rows.get(0).values().iterator().next();
	}

	private List<Map<String, String>> query(String sql, String... args) {
		return UnKnowReportCronDAO.rows(logger, "ReturnCodeResendDAO|" + sql + "|", sql, args);
	}
}
