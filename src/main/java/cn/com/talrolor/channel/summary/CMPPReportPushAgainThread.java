/*
 * Periodically moves CMPP reports from a retry ("again") set back into the report store, raising
 * each record's push count. Each pass fetches reports with getAgainReports, or with
 * getLastAgainReports once setIslast(true) has been called, then sleeps for duration seconds.
 * Reports are fetched only when userMongoFlag is "1".
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.channel.parser.handler.CMPPReportHandler;
import cn.com.talrolor.util.SystemMessage;

import com.mongodb.DBObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CMPPReportPushAgainThread extends HookThread {
	private static final Logger log = LoggerFactory.getLogger(CMPPReportPushAgainThread.class);
	/**
	 * Passed to both fetch calls and used as a tag in every log line.
	 */
	private int pushnum;
	/**
	 * Passed to the fetch calls, and also used as the sleep between passes, in seconds.
	 */
	private int duration;
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");  
	private boolean islast = false;
	public CMPPReportPushAgainThread(int pushnum,int duration){
		this.pushnum = pushnum;
		this.duration = duration;
	}
	@Override
	public void run() {
		log.info(pushnum+",start ReportPushAgain Thread");
		while(!stop){
			try {
				List<DBObject> list = null;
				if("1".equals(userMongoFlag)){
					 if(islast){
						 list = CMPPReportHandler.getLastAgainReports(pushnum, duration);
					 }else{
						 list = CMPPReportHandler.getAgainReports(pushnum, duration);
					 }
				}
				if(list!=null&&list.size()>0){
					log.info(pushnum+":reportagain list size :"+ list.size());
					long begin = System.currentTimeMillis();
					for(int i = 0;i<list.size();i++){
						DBObject obj = list.get(i);
						try {
							if(obj!=null){
								String mdn = (String)obj.get("mdn");
								if(mdn!=null&&!"".equals(mdn)){
									if("1".equals(userMongoFlag)){
										// This local shadows the field only inside this block; it
										// counts pushes per record, so an absent count becomes 1
										// and a count of 2 becomes 3.
										Integer pushnum = (Integer)obj.get("pushnum");
										if(pushnum==null){
											pushnum=1;
										}else{
											pushnum=pushnum+1;
										}
										obj.put("pushnum", pushnum);
										// The record is moved: it is inserted again with its new
										// count, then deleted from the again set. Records without
										// an mdn are only deleted.
										CMPPReportHandler.insertReport(obj);
										CMPPReportHandler.deleteReportAgain(obj);
									}
								}else{
									CMPPReportHandler.deleteReportAgain(obj);
								}
							}
						} catch (Exception e) {
							log.error(pushnum+":"+e.getMessage(),e);
							// Stops the batch at the first failure; the records not yet handled
							// are not deleted, so they stay in the again set for a later pass.
							break;
						}
					}
					// This local shadows the field only inside this block; the sleep below still
					// uses the configured duration.
					long duration = System.currentTimeMillis() - begin;
					log.info(pushnum+",again report size:"+ list.size()+"("+ duration +"ms)");
					
				}
				
				try {
					Thread.sleep(duration*1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch (Exception e) {
				log.error(pushnum+":"+e.getMessage(),e);
			}
		}
		
	}
	public void setIslast(boolean islast) {
		this.islast = islast;
	}
}
