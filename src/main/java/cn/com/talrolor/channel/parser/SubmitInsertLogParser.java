/*
 * Inserts submit log lines into the database through SmsSubmitDAO. Lines that fail are appended to
 * a file under insert_submit_fail_path with the prefix "submit_fail_". Single lines go through
 * processLine, which returns 0 for stored, 1 for failed and 2 for skipped after the repeat check;
 * only 1 is written to the failure file. Batches are parsed in order and sent in one DAO call, and
 * failed lines are matched back to their messages by index.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSubmitDAO;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubmitInsertLogParser extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(SubmitInsertLogParser.class);
	private static String insert_submit_fail_path = SystemMessage.getString("insert_submit_fail_path");
	/**
	 * Failure file writer shared by the single-line and batch paths.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(insert_submit_fail_path, "submit_fail_");

	@Override
	public void parseMsg(String msg) {
		try {
			long begin = System.currentTimeMillis();
			Map obj = parse(msg);
			String spId = (String) obj.get("SPID");
			// An SPID that is null, empty or the literal text "null" is only warned about and is
			// not written to the failure file.
			if (spId != null && !"".equals(spId) && !"null".equals(spId)) {
				int result = this.processLine(obj, msg);
				if (result != 0) {
					long duration = System.currentTimeMillis() - begin;
					logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
					// Result 2 means the repeat check rejected the line, so it is logged but not
					// recorded as a failure.
					if (result == 2){
						return;
					}
					writer.writeRecord(msg);
				} else {
					long duration = System.currentTimeMillis() - begin;
					logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
				}
			} else {
				logger.warn("process line " + msg + " spid in null");
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
			// Parse or processing exceptions also send the raw line to the failure file.
			writer.writeRecord(msg);
		}

	}

	@Override
	public void parseMsgs(List<String> msgs) {
		try {
			long begin = System.currentTimeMillis();
			if (msgs != null) {
				List<Map> records = new ArrayList<Map>();
				for (int i = 0; i < msgs.size(); i++) {
					String msg = msgs.get(i);
					Map obj = this.parse(msg);
					// Records keep the order of msgs, which lets the results array be matched to
					// messages by index.
					records.add(obj);
				}
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				int[] results = submitDbHandler.process(records);
				// A null result marks every line in the batch as failed.
				if (results == null) {
					for (int i = 0; i < msgs.size(); i++) {
						String msg = msgs.get(i);
						long duration = System.currentTimeMillis() - begin;
						logger.info("result:null,process line " + msg + " (" + duration + "ms)");
						writer.writeRecord(msg);
					}
				} else {
					for (int i = 0; i < results.length; i++) {
						int result = results[i];
						// Any result of zero or less counts as a failed insert for that index.
						if (result <= 0) {
							String msg = msgs.get(i);
							long duration = System.currentTimeMillis() - begin;
							logger.info("result:" + result + ",process line " + msg + " (" + duration + "ms)");
							writer.writeRecord(msg);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Any exception, including one from parsing a single line, sends every line of the
			// batch to the failure file.
			if (msgs != null) {
				for (String msg : msgs) {
					writer.writeRecord(msg);
				}
			}
		}
	}

	public int processLine(Map record, String msg) {
		int result = 0;
		try {
			// A null or empty record falls through with result 0 and is treated as success.
			if (record != null && record.size() > 0) {
				SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();
				String bufa = (String) record.get("BUFA");
				// Example: BUFA "1" with checkRepeat false gives 2, so the line is neither
				// inserted nor written to the failure file; any other BUFA value inserts directly.
				if (!"1".equals(bufa) || submitDbHandler.checkRepeat(record) == true) {
					boolean b = submitDbHandler.process(record);
					if (b == true) {
						result = 0;
					} else {
						result = 1;
					}
				} else {
					result = 2;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions map to 1 so parseMsg writes the line to the failure file.
			result = 1;
			logger.warn("process line error: " + e);
		}
		return result;
	}

	@Override
	public void parseMsg(String msg, long diff) {
		// diff is not used; the line is handled as a plain single message.
		parseMsg(msg);
	}

}
