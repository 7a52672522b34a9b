/*
 * Handles submit log lines one at a time. A line whose SPID is missing, empty or the text "null"
 * is logged and dropped, and any other line is appended to the norpt writer under fail_path. If
 * parsing or writing throws, the raw line goes to the submit_fail_noreport writer instead.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 未回写状态报告的提交入库日志处理
 *
 */
public class SubmitNoReportLogParser extends LogParser {
	/**
	 * Logger for this class
	 */
	private static Logger logger = LoggerFactory
			.getLogger(SubmitNoReportLogParser.class);
	private static String submit_fail_path = SystemMessage
			.getString("submit_fail_noreport_path");
	private FileIntervalWriter writer = new FileIntervalWriter(submit_fail_path,
			"submit_fail_noreport_");

	private static String fail_path = SystemMessage.getString("fail_path", "/data/flume/fail");
	private FileIntervalWriter writer_norpt = new FileIntervalWriter(fail_path + "/submit_norpt", "norpt_submit_");

	@Override
	public void parseMsg(String msg) {
		try {
			Map obj = this.parse(msg);

			String spId = (String) obj.get("SPID");
			if (spId == null || "".equals(spId) || "null".equals(spId)) {
				logger.warn("process line " + msg + " spid in null");
				return;
			}
			this.putSubmitNoReport(msg);
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
			// The exception is caught per line, so one bad line does not stop the rest of a batch
			// in parseMsgs.
			writer.writeRecord(msg);
		}
	}

	private void putSubmitNoReport(String msg) {
		writer_norpt.writeRecord(msg);
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				this.parseMsg(msg);
			}
		}
	}

	@Override
	public void parseMsg(String msg, long diff) {
		this.parseMsg(msg);
	}
}
