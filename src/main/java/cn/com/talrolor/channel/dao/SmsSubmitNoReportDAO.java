package cn.com.talrolor.channel.dao;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Removes a submission from the no-report table once its report has arrived.
 */
public class SmsSubmitNoReportDAO {

	private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");

	/**
	 * Returns the rows deleted; 0 means the submission was not waiting for a report. Looks back
	 * two days, like the submit-result lookup.
	 */
	public int deleteSubmit(String mdn, String taskId, int num) {
		Map<String, String> record = new HashMap<String, String>();
		record.put("TASKID", taskId);
		record.put("MDN", mdn);
		record.put("NUM", String.valueOf(num));
		String day = fst.format(new Date(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		return new SmsSubmitDAO().deleteSubmitNoreport(record, day);
	}
}
