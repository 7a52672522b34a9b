package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.InterArriveDAO;
import cn.com.talrolor.channel.dao.MongodbDAO;
import cn.com.talrolor.channel.main.HookThread;

import com.mongodb.DBObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * International twin of InsertSmsArriveMongoThread. InterArriveInsertLogParser stores timed-out
 * reports in the Mongo collection inter_arrive_timeout (tagged f="1") when userMongoFlag=1; each
 * pass moves one batch of them into INTER_ARRIVE, skipping reports already there, deletes what was
 * handled and sleeps interval seconds. Without Mongo the parser writes to SMS_ARRIVE_TIMEOUT, a
 * table that does not tell international rows apart, so those rows are moved by the domestic
 * thread and the status argument is not used here.
 */
public class InterInsertSmsArriveMongoThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(InterInsertSmsArriveMongoThread.class);

	/** The value of "f" that the arrive parser puts on the documents it stores. */
	private static final String MONGO_FLAG = "1";

	private int interval;

	public InterInsertSmsArriveMongoThread(int status, int interval) {
		this.interval = interval;
	}

	@Override
	public void run() {
		while (!stop) {
			try {
				process();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
			try {
				Thread.sleep(interval * 1000L);
			} catch (InterruptedException e) {
				logger.error("sleep_" + e.getMessage(), e);
			}
		}
		logger.info("InterInsertSmsArriveMongoThread  is stop");
		down = true;
	}

	private void process() throws Exception {
		List<DBObject> list = MongodbDAO.getInterReports(MONGO_FLAG);
		if (list == null || list.size() == 0) {
			return;
		}
		InterArriveDAO arriveDAO = new InterArriveDAO();
		int n = 0;
		for (DBObject obj : list) {
			if (stop) {
				break;
			}
			try {
				if (!arriveDAO.checkRepeat(obj)) {
					logger.info("repeat:" + obj);
				} else if (!arriveDAO.process(obj.toMap())) {
					continue;
				} else {
					n++;
				}
				MongodbDAO.deleteInterReport(obj);
			} catch (Exception e) {
				logger.error(obj + "_" + e.getMessage(), e);
			}
		}
		logger.info("inter_arrive_timeout size:" + list.size() + ",insert:" + n);
	}
}
