/*
 * Repeatedly polls the retry store for HTTP status reports, but only while the userMongoFlag
 * setting is "1"; otherwise the list stays null and the round only sleeps. Each fetched report
 * without an MDN is deleted from the retry store. Any other report gets its own pushnum raised by
 * one and is moved into the HTTP report queue. Rounds repeat every duration seconds until the
 * inherited stop flag is set.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.CMPPReportHandler;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.DBObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 取出需要重推的http状态报告，累加推送次数后重新放入http状态报告队列
 */
public class HttpReportPushAgainThread extends HookThread{
	
	private static final Logger log = LoggerFactory.getLogger(HttpReportPushAgainThread.class);
	
	/**
	 * Passed to both retry queries and prefixed to every log line; the per-report counter inside
	 * the loop is a separate local with the same name.
	 */
	private int pushnum;//重发次数
	/**
	 * In seconds, and also passed to the queries; the elapsed-time local further down shadows it
	 * only inside the logging block, so the sleep still uses this value.
	 */
	private int duration;
	//使用mongodb的标识
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
	
	/**
	 * Read on every poll, so a change through setIslast picks the query for the next round.
	 */
	private boolean islast = false;//是否只发送最终状态的报告
	
	public HttpReportPushAgainThread(int pushnum,int duration) {
		this.pushnum = pushnum;
		this.duration = duration;
	}

	@Override
	public void run() {
		log.info(pushnum+",start ReportPushAgain Thread");
		while (!stop) {
			List<DBObject> list = null;
			try {
				if ("1".equals(userMongoFlag)){
					if(islast){
						list = CMPPReportHandler.getHttpLastAgainReports(pushnum, duration);
					}else{
						list = CMPPReportHandler.getHttpAgainReports(pushnum, duration);
					}
				}
				if (list != null && list.size() > 0) {
					log.info(pushnum+":reportagain list size :"+list.size());
					long begin = System.currentTimeMillis();
					for (int i = 0; i < list.size(); i++) {
						DBObject obj = list.get(i);
						try {
							if (obj != null) {
								String mdn = (String)obj.get("MDN");
								if(mdn == null || "".equals(mdn)){
									CMPPReportHandler.deleteHttpReportAgain(obj);
								}else{
									if ("1".equals(userMongoFlag)){
										// Example: a report stored with pushnum 2 is queued again
										// with 3, and one with no pushnum gets 1.
										Integer pushnum = (Integer)obj.get("pushnum");
										if(pushnum == null){
											pushnum = 1;
										}else{
											pushnum = pushnum+1;
										}
										obj.put("pushnum",pushnum);
										// The report is inserted into the http report queue
										// carrying the new count, then removed from the retry
										// store.
										CMPPReportHandler.insertHttpReport(obj);
										CMPPReportHandler.deleteHttpReportAgain(obj);
									}
								}
							}
						} catch (Exception e) {
							log.error(pushnum+":"+ e.getMessage(), e);
							// A failure on one report ends the whole list for this round; the
							// remaining reports are not touched until a later poll.
							break;
						}
					}
					long duration = System.currentTimeMillis() - begin;
					log.info(pushnum + ",again report size:" + list.size() + "(" + duration + "ms)");
				}
				try {
					Thread.sleep(duration * 1000);
				} catch (InterruptedException e) {
					// An interrupt only cuts the sleep short; the loop goes on until stop is set.
					log.info(pushnum+":reportagain list size :"+(list == null ? 0 : list.size()));
				}
			} catch (Exception e) {
				log.error(pushnum+":" + e.getMessage(), e);
			}
		}
	}
	
	public void setIslast(boolean islast) {
		this.islast = islast;
	}
	
}
