/*
 * Every message, whether it arrives alone or in a batch, goes through the single-message method.
 * That method parses the JSON into a report object, stamps the current time on it and inserts it
 * through a connection of its own, which the finally block closes whether the insert succeeds or
 * not. A failing message is only logged, so the rest of a batch still runs.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.bo.YueXinReportSaveBO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles yuexin_report messages: each is one report a channel pushed back, a JSON object with the
 * fields of YueXinReportSaveBO. The report is stored as one row of yuexin_report, with parse_time
 * set to the time it was handled here.
 */
public class YuexinReportLogParser extends LogParser {

	private final Logger logger = LoggerFactory.getLogger(YuexinReportLogParser.class);

	/**
	 * FastDateFormat is thread-safe, so one static instance serves every caller at once.
	 */
	private static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	/**
	 * The sixteen placeholders follow the column list in order, and the parameter indexes below
	 * must keep that same order.
	 */
	private static final String INSERT_SQL = "insert into yuexin_report (task_id,sp_id,mdn,tpl_id,result,stat_desc,create_time,parse_time,"
			+ "factory_type,factory_tpl_id,aim_url,msg_id,msg_type,chatbot_id,channel_id,custom_id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

	@Override
	public void parseMsg(String msg, long diff) {
		// The diff argument is not used, so this path behaves exactly like the plain
		// single-message call.
		parseMsg(msg);
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		for (String msg : msgs) {
			parseMsg(msg);
		}
	}

	@Override
	public void parseMsg(String msg) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			// A null or empty message is logged and dropped before any connection is opened.
			if (StringUtil.isNullOrEmpty(msg)) {
				logger.error("yuexin_report msg is null" + msg);
				return;
			}
			YueXinReportSaveBO report = JSONObject.parseObject(msg, YueXinReportSaveBO.class);
			report.setParseTime(FORMAT.format(new Date()));

			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(INSERT_SQL);
			ps.setString(1, report.getTaskId());
			ps.setString(2, report.getSpId());
			ps.setString(3, report.getMdn());
			ps.setString(4, report.getTplId());
			// setObject leaves the SQL type to the driver, which picks it from the runtime type of
			// the result value.
			ps.setObject(5, report.getResult());
			ps.setString(6, report.getStatDesc());
			ps.setString(7, report.getCreateTime());
			ps.setString(8, report.getParseTime());
			ps.setString(9, report.getFactoryType());
			ps.setString(10, report.getFactoryTplId());
			ps.setString(11, report.getAimUrl());
			ps.setString(12, report.getMsgId());
			ps.setString(13, report.getMsgType());
			ps.setString(14, report.getChatbotId());
			ps.setString(15, report.getChannelId());
			ps.setString(16, report.getCustomId());
			// For this single-row insert a successful call returns 1.
			int i = ps.executeUpdate();
			logger.info("yuexin_report " + report + ",执行结果：" + i);
		} catch (Exception e) {
			logger.error("yuexin_report 消息处理异常,msg:" + msg, e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}
}
