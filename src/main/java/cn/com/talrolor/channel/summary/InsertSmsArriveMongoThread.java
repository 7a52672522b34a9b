package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.MongodbDAO;
import cn.com.talrolor.channel.dao.SmsArriveDAO;
import cn.com.talrolor.channel.dao.SmsArriveTimeOutDAO;
import cn.com.talrolor.channel.main.HookThread;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves the timed-out domestic reports into SMS_ARRIVE. ArriveInsertLogParser keeps reports whose
 * send time is older than repeat_cache_time out of SMS_ARRIVE: with userMongoFlag=1 they go to the
 * Mongo collection sms_arrive_timeout (tagged f="1"), otherwise to the table SMS_ARRIVE_TIMEOUT
 * with the given status (0 as RedisMain passes it). Each pass reads one batch from both stores,
 * skips reports SMS_ARRIVE already holds, inserts the others, deletes what was handled, and then
 * sleeps interval seconds. A report whose insert fails stays in its store for the next pass.
 */
public class InsertSmsArriveMongoThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(InsertSmsArriveMongoThread.class);

	/** The value of "f" that the arrive parsers put on the documents they store. */
	protected static final String MONGO_FLAG = "1";

	private int status;
	protected int interval;

	public InsertSmsArriveMongoThread(int status, int interval) {
		this.status = status;
		this.interval = interval;
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				processMongo();
			} catch (Exception e) {
				logger.error("processMongo_" + e.getMessage(), e);
			}
			try {
				processDb();
			} catch (Exception e) {
				logger.error("processDb_" + e.getMessage(), e);
			}
			try {
				Thread.sleep(interval * 1000L);
			} catch (InterruptedException e) {
				logger.error("sleep_" + e.getMessage(), e);
			}
		}
		logger.info("InsertSmsArriveMongoThread  is stop");
		down = true;
	}

	private void processMongo() throws Exception {
		List<DBObject> list = MongodbDAO.getReports(MONGO_FLAG);
		if (list == null || list.size() == 0) {
			return;
		}
		SmsArriveDAO arriveDAO = new SmsArriveDAO();
		int n = moveReports(logger, list, arriveDAO::checkRepeat, obj -> arriveDAO.process(obj.toMap()), MongodbDAO::deleteReport);
		logger.info("sms_arrive_timeout size:" + list.size() + ",insert:" + n);
	}

	private void processDb() throws Exception {
		List<JSONObject> list = SmsArriveTimeOutDAO.getAllReport(status);
		if (list.size() == 0) {
			return;
		}
		SmsArriveDAO arriveDAO = new SmsArriveDAO();
		StringBuilder ids = new StringBuilder();
		int n = moveReports(logger, list, arriveDAO::checkRepeat, arriveDAO::process, record -> ids.append(record.getString("ID")).append(","));
		if (ids.length() > 0) {
			SmsArriveTimeOutDAO.deleteReportByIds(ids.substring(0, ids.length() - 1));
		}
		logger.info("SMS_ARRIVE_TIMEOUT size:" + list.size() + ",insert:" + n);
	}

	/**
	 * One batch of a pass, until the thread is closed: a report that checkRepeat finds already in
	 * the arrive table is logged, the others are inserted; each repeated or inserted report is then
	 * given to handled (removed from its store). A report whose insert returns false or that throws
	 * (logged to the caller's logger) stays for the next pass. Returns the number inserted.
	 */
	protected <T> int moveReports(Logger logger, List<T> list, Predicate<T> checkRepeat, ReportInsert<T> insert, Consumer<T> handled) {
		int n = 0;
		for (T report : list) {
			if (stop) {
				break;
			}
			try {
				if (!checkRepeat.test(report)) {
					logger.info("repeat:" + report);
				} else if (!insert.insert(report)) {
					continue;
				} else {
					n++;
				}
				handled.accept(report);
			} catch (Exception e) {
				logger.error(report + "_" + e.getMessage(), e);
			}
		}
		return n;
	}

	/** Inserts one report into the arrive table; false when it was not stored. */
	protected interface ReportInsert<T> {
		boolean insert(T report) throws Exception;
	}
}
