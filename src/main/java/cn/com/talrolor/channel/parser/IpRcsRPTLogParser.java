/*
 * Consumes ip_rcs_report messages by parsing each JSON string and routing it on its msgType:
 * "click" goes to transClickMsg, and any other value, including a missing one, goes to
 * transExposureMsg. Both handlers read the report fields, strip a country prefix from the
 * receiver, look up the messageId in Redis through JedisUtil to recover an sp id and task id, and
 * insert one row into ip_rcs_click_info or ip_rcs_exposure_info. An exception is logged at the
 * level where it is caught, so a failing message does not stop a list being processed.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpRcsRPTLogParser extends LogParser {

	private final Logger logger = LoggerFactory.getLogger(ChatbotMmsfileNotifyLogParser.class);
	
	private static DateTimeFormatter targetFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * The diff argument is ignored, and the message is handled exactly as by parseMsg(String).
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		// Messages run one after another on the calling thread; parseMsg catches its own
		// exceptions, so a bad entry does not end the loop.
		for (String msg : msgs) {
			parseMsg(msg);
		}
	}

	@Override
	public void parseMsg(String msg) {
		try {
			// A null or empty message is logged and dropped before any JSON parsing.
			if(StringUtil.isNullOrEmpty(msg)) {
				logger.error("ip_rcs_report msg is null"+msg);
				return;
			}
			logger.info("ip_rcs_report msg "+msg);
			// Text that is not valid JSON throws here and ends in the catch below, so nothing is
			// written for it.
			JSONObject jsonBody = JSONObject.parseObject(msg);
			String msgType = jsonBody.getString("msgType");
			// Only the exact string click selects the click table; every other msgType, or none at
			// all, is stored as an exposure.
			if("click".equals(msgType))
				transClickMsg(jsonBody);
			else
				transExposureMsg(jsonBody);
		} catch (Exception e) {
			logger.error("ip_rcs_report msg:" + msg + ",error！" + e.getMessage(), e);
		}
	}

	/**
	 * 处理点击上报
	 * @param jsonBody
	 */
	private void transClickMsg(JSONObject jsonBody) {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			String serviceId = jsonBody.getString("serviceId");//标识平台的唯一编号
			String messageId = jsonBody.getString("messageId");//5G消息回执中标识该消息的唯一编号
			String contentId = jsonBody.getString("contentId");//模板ID
			
			String receiver = jsonBody.getString("receiver");//接收者（用户）的手机号码
			// Strips the country code so the stored number carries no prefix, e.g.
			// "+8613912345678" becomes "13912345678". A missing receiver makes startsWith throw,
			// which the catch below logs, and no row is inserted.
			if(receiver.startsWith("+86"))
				receiver = receiver.substring(3);
			if(receiver.startsWith("86"))
				receiver = receiver.substring(2);
			
			String paramMap = jsonBody.getString("paramMap");//终端上报点击事件中的相关数据字段扩展
			String btnEle = jsonBody.getString("btnEle");//触发点击上报的按钮元素信息
			String funcId = jsonBody.getString("funcId");//功能ID
			String module = jsonBody.getString("module");
			String pos = jsonBody.getString("pos");//前端组件坐标位置信息
			String recTime = jsonBody.getString("recTime");//终端平台收到该上报内容的时间
			String platform = jsonBody.getString("platform");//信息平台编码
			
			// The Redis value for a messageId is split on an underscore into sp id and task id,
			// e.g. "1001_5002" gives spId 1001 and taskId 5002. With no entry, both stay empty
			// strings and the row is still inserted; a value without an underscore makes group[1]
			// throw, and the row is skipped.
			String spIdTaskId = JedisUtil.get(messageId);
			String spId = "";
			String taskId = "";
			logger.info("transClickMsg topic:" + messageId + ",data:" + spIdTaskId);
			if(!StringUtil.isNullOrEmpty(spIdTaskId)) {
				String[] group = spIdTaskId.split("_");
				spId = group[0];
				taskId = group[1];
			}

			// create_time is filled by the database's now(), while rec_time keeps the terminal's
			// text as received, unconverted.
			String sql = "insert into ip_rcs_click_info (sp_id,task_id,service_id,message_id,content_id,receiver,param_map,btn_ele,func_id,`module`,pos,rec_time,platform,create_time) value(?,?,?,?,?,?,?,?,?,?,?,?,?,now())";

			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, spId);// spid
			stmt.setString(2, taskId);// taskid
			stmt.setString(3, serviceId);// serviceId 标识平台的唯一编号
			stmt.setString(4, messageId);// messageId 5G消息回执中标识该消息的唯一编号
			stmt.setString(5, contentId);// contentId 模板ID
			stmt.setString(6, receiver);// 接收者（用户）的手机号码
			stmt.setString(7, paramMap);// 终端上报点击事件中的相关数据字段扩展
			stmt.setString(8, btnEle);// 触发点击上报的按钮元素信息
			stmt.setString(9, funcId);// 功能ID
			stmt.setString(10, module);
			stmt.setString(11, pos);// 前端组件坐标位置信息
			stmt.setString(12, recTime);// 终端平台收到该上报内容的时间
			stmt.setString(13, platform);// 信息平台编码
			stmt.executeUpdate();
			logger.info("transClickMsg sql:" + stmt);
		} catch (Exception e) {
			logger.error("transClickMsg error! msg:" + jsonBody.toJSONString() + "," + e.getMessage(), e);
		} finally {
			// Runs after success and failure alike so the connection taken above is handed back;
			// conn and stmt may still be null if the failure came before they were obtained.
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	
	/**
	 * 处理曝光上报
	 * @param jsonBody
	 */
	private void transExposureMsg(JSONObject jsonBody) {
		Connection conn = null;
		PreparedStatement stmt = null;

		try {
			// Same flow as transClickMsg, but it also reads appId and has no button, function,
			// module or position fields.
			String appId = jsonBody.getString("appId");//标识平台提供方标识
			String serviceId = jsonBody.getString("serviceId");//标识平台的唯一编号
			String messageId = jsonBody.getString("messageId");//5G消息回执中标识该消息的唯一编号
			String contentId = jsonBody.getString("contentId");//模板ID
			
			String receiver = jsonBody.getString("receiver");//接收者（用户）的手机号码
			if(receiver.startsWith("+86"))
				receiver = receiver.substring(3);
			if(receiver.startsWith("86"))
				receiver = receiver.substring(2);
			
			String paramMap = jsonBody.getString("paramMap");//终端上报事件中的相关数据字段扩展
			String recTime = jsonBody.getString("recTime");//终端平台收到该上报内容的时间
			String platform = jsonBody.getString("platform");//信息平台编码
			
			// Same Redis lookup and underscore split as in transClickMsg, with the same
			// empty-string default when no entry exists.
			String spIdTaskId = JedisUtil.get(messageId);
			String spId = "";
			String taskId = "";
			logger.info("transExposureMsg topic:" + messageId + ",data:" + spIdTaskId);
			if(!StringUtil.isNullOrEmpty(spIdTaskId)) {
				String[] group = spIdTaskId.split("_");
				spId = group[0];
				taskId = group[1];
			}

			// Ten placeholders are bound below; create_time again comes from now().
			String sql = "insert into ip_rcs_exposure_info (sp_id,task_id,app_id,service_id,message_id,content_id,receiver,param_map,rec_time,platform,create_time) value(?,?,?,?,?,?,?,?,?,?,now())";

			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, spId);// spid
			stmt.setString(2, taskId);// taskid
			stmt.setString(3, appId);// appId 标识平台提供方标识
			stmt.setString(4, serviceId);// serviceId 标识平台的唯一编号
			stmt.setString(5, messageId);// messageId 5G消息回执中标识该消息的唯一编号
			stmt.setString(6, contentId);// 模板ID
			stmt.setString(7, receiver);// 接收者（用户）的手机号码
			stmt.setString(8, paramMap);// 终端上报事件中的相关数据字段扩展
			stmt.setString(9, recTime);// 终端平台收到该上报内容的时间
			stmt.setString(10, platform);// 信息平台编码
			stmt.executeUpdate();
			logger.info("transExposureMsg sql:" + stmt);
		} catch (Exception e) {
			logger.error("transExposureMsg error! msg:" + jsonBody.toJSONString() + "," + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

}
