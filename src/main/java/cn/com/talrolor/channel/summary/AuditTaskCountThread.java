package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts the API audit tasks per SP and minute. Reading: SpApiSmsMonitorAlarmV2Handler raises its
 * "audit" alarm from the per-minute counters sapi_au_<spId>_<yyyyMMddHHmm>, and nothing else in
 * the program writes them; the tasks that went to audit are the rows of sms_api_audit_task, which
 * the audit threads (AuditApiTaskThread and its twins) consume and delete. So once a minute this
 * thread counts, per sp_id, the audit tasks created in the previous full minute and stores each
 * count under that SP's key for the minute (kept two hours, like the other minute alarm counters).
 * entry/AuditDeductStat, also unreferenced, pairs a submit count with a deduct (扣量) count, which
 * is the deduct side's statistic, not a count of audit tasks, so it is not used here.
 */
public class AuditTaskCountThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(AuditTaskCountThread.class);

	private static FastDateFormat minuteFormat = FastDateFormat.getInstance("yyyyMMddHHmm");
	private static FastDateFormat timeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	private static final String COUNT_SQL = "select sp_id,count(1) from sms_api_audit_task where createtime>=str_to_date(?,'%Y-%m-%d %H:%i:%s') "
			+ "and createtime<str_to_date(?,'%Y-%m-%d %H:%i:%s') group by sp_id";

	@Override
	public void run() {
		while (!stop) {
			try {
				process();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			try {
				// Wakes one second into the next minute, so each minute is counted once.
				Thread.sleep(60000 - System.currentTimeMillis() % 60000 + 1000);
			} catch (InterruptedException e) {
				logger.error("sleep_" + e.getMessage(), e);
			}
		}
		logger.info("AuditTaskCountThread  is stop");
		down = true;
	}

	private void process() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		String end = timeFormat.format(c.getTime());
		c.add(Calendar.MINUTE, -1);
		String begin = timeFormat.format(c.getTime());
		String minute = minuteFormat.format(c.getTime());

		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(COUNT_SQL);
			ps.setString(1, begin);
			ps.setString(2, end);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				String key = "sapi_au_" + rs.getString(1) + "_" + minute;
				JedisUtil.setex(key, String.valueOf(rs.getLong(2)), 60 * 60 * 2);
				logger.info(key + ":" + rs.getLong(2));
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}
}
