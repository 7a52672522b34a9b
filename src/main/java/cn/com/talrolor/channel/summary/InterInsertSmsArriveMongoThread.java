package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.InterArriveDAO;
import cn.com.talrolor.channel.dao.MongodbDAO;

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
 * thread and the status argument is not used here. Only the batch step (moveReports) is shared
 * with the domestic thread; run() is its own and makes no SMS_ARRIVE_TIMEOUT pass.
 */
public class InterInsertSmsArriveMongoThread extends InsertSmsArriveMongoThread {

	private static Logger logger = LoggerFactory.getLogger(InterInsertSmsArriveMongoThread.class);

	public InterInsertSmsArriveMongoThread(int status, int interval) {
		super(status, interval);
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
		int n = moveReports(logger, list, arriveDAO::checkRepeat, obj -> arriveDAO.process(obj.toMap()), MongodbDAO::deleteInterReport);
		logger.info("inter_arrive_timeout size:" + list.size() + ",insert:" + n);
	}
}
