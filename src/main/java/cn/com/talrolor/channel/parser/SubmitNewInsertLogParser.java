/*
 * Turns a batch of submit log lines into record maps and stores them with one SmsSubmitDAO.process
 * call, then treats each line whose result is null or not positive as failed. For each failed line
 * it deletes a Redis key built from the record's fields and appends the record to a shared
 * interval file writer. Single-line calls are wrapped into a one-element list, so both entry
 * points use the batch path.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSubmitDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 新提交入库日志处理
 *
 */
public class SubmitNewInsertLogParser extends LogParser {
	/**
	 * Logger for this class
	 */
	private static Logger logger = LoggerFactory
			.getLogger(SubmitNewInsertLogParser.class);

	private static String submit_fail_path = SystemMessage
			.getString("submit_fail_path");
	/**
	 * Static, so every instance of this parser writes its failures through the same writer, using
	 * submit_fail_path and the submit_fail_ prefix.
	 */
	private static FileIntervalWriter writer = new FileIntervalWriter(
			submit_fail_path, "submit_fail_");

	@Override
	public void parseMsg(String msg) {
		List<String> msgs = new ArrayList<String>();
		msgs.add(msg);
		this.parseMsgs(msgs);
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		try {
			long begin = System.currentTimeMillis();

			if (msgs != null) {
				List<Map> records = new ArrayList<>();
				for (int i = 0; i < msgs.size(); i++) {
					String msg = msgs.get(i);
					Map obj = parse(msg);
					records.add(obj);
				}
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				int[] results = submitDbHandler.process(records);
				// A null result array marks the whole batch as failed, so every input line is
				// written out.
				if (results == null) {
					for (int i = 0; i < msgs.size(); i++) {
						String msg = msgs.get(i);
						long duration = System.currentTimeMillis() - begin;
						logger.info("result:null,process line " + msg + " ("
								+ duration + "ms)");
						this.writeSubmitFail(msg);
					}
				} else {
					// Results are matched to lines by position: a value of 0 or less at index 2
					// writes out msgs.get(2).
					for (int i = 0; i < results.length; i++) {
						int result = results[i];
						if (result <= 0) {
							String msg = msgs.get(i);
							long duration = System.currentTimeMillis() - begin;
							logger.info("result:" + result + ",process line "
									+ msg + " (" + duration + "ms)");
							this.writeSubmitFail(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	private void writeSubmitFail(String msg) {
		Map obj = parse(msg);
		StringBuilder sb = new StringBuilder();
		// The key has the form m_TASKID_MDN_NUM_MESSAGEID_CHANNELID, for example m_T1_M1_1_X9_7.
		sb.append("m_").append((String) obj.get("TASKID")).append("_")
				.append((String) obj.get("MDN")).append("_").append((String) obj.get("NUM"))
				.append("_").append((String) obj.get("MESSAGEID")).append("_")
				.append((String) obj.get("CHANNELID"));
		String msgId = sb.toString();
		JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, new String[] { msgId });
		String send = this.toMsg(obj);

		// 去掉换行符备注
		send = send.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r",
				"\f");
		// jushu=1 is appended as a tab-separated field only when the text lacks it, so it is never
		// added twice.
		if (!send.contains("jushu=1")) {
			send = send + "\tjushu=1";
		}
		writer.writeRecord(send);
	}

	@Override
	public void parseMsg(String msg, long diff) {
		// diff is ignored and the line takes the same one-element batch path.
		this.parseMsg(msg);
	}

}
