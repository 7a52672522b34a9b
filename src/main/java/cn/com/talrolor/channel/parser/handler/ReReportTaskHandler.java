/*
 * Polls re-report tasks from ReReportTaskDAO on a fixed interval and starts one worker thread per
 * task to resend that task's stored delivery reports. The poll loop waits up to one hour on a
 * CountDownLatch for its workers, then sleeps REDIS_SUMMARY_INTERVAL seconds. Each worker pages
 * through the task's rows by last ID and splits every page by whether SN starts with "cmpp:". When
 * userMongoFlag is "1" both groups go to MongoDB; otherwise they go through the MySQL-backed DAOs.
 * Workers share the outer instance's dao, logger, pageSize and sdf.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ReReportTaskDAO;
import cn.com.talrolor.channel.dao.SmsHttpApiArriveDAO;
import cn.com.talrolor.channel.dao.SmsSocketApiArriveDAO;
import cn.com.talrolor.channel.parser.ApiArriveLogParser;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReReportTaskHandler extends Thread {
	
	private Logger logger = LoggerFactory.getLogger(ReReportTaskHandler.class);
	
	/**
	 * Seconds to sleep between polls, read once at class load with a default of 30; run multiplies
	 * it by 1000 for Thread.sleep.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	
	/**
	 * Used only by insertSocketReport to stamp ARRIVE_TIME as yyyyMMdd; FastDateFormat is
	 * thread-safe, so all workers can share one instance.
	 */
	private FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	
	/**
	 * Only the exact value "1" selects the MongoDB paths; any other value, including null, routes
	 * rows through the MySQL DAOs.
	 */
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
	
	/**
	 * Config key whose value is a comma-separated list of SP ids whose multi-part HTTP reports go
	 * to the summary collection.
	 */
	private static final String REPORT_SUM_SPID = "report_sum_spid";
	
	
	/**
	 * Rows requested per page from listReportFromDB in each worker.
	 */
	private int pageSize = 1000;
			
	/**
	 * volatile so a setRuning(false) from another thread is seen by the poll loop, which checks it
	 * only after the current wait and sleep end.
	 */
	private volatile boolean runing = true;
	
	public boolean isRuning() {
		return runing;
	}

	public void setRuning(boolean runing) {
		this.runing = runing;
	}

	/**
	 * One instance shared by the poll loop and every WorkThread.
	 */
	private ReReportTaskDAO dao = new ReReportTaskDAO();
	
	@Override
	public void run() {
		while(runing) {
			logger.info("ReReportTaskHandler start");
			try {
				List<Map<String, String>> reReportTask = dao.getReReportTask();
				if(reReportTask != null && reReportTask.size()>0) {
					logger.info("reReportTask size:"+reReportTask.size());
					//每个任务一个线程，等待全部完成
					CountDownLatch cdl = new CountDownLatch(reReportTask.size());
					for(int i=0;i<reReportTask.size();i++) {
						Map<String, String> map = reReportTask.get(i);
						WorkThread t = new WorkThread(cdl, map);
						t.start();	
					}
					// Returns after one hour even if workers are still running; those threads are
					// not stopped and keep working while the loop moves on.
					cdl.await(3600, TimeUnit.SECONDS);
					logger.info("ReReportTaskHandler task finish");
				}
			}catch(Exception e) {
				logger.error("ReReportTaskHandler task error"+e.getMessage(),e);
			}
			try {
				// Runs after every poll, including empty polls and polls that threw; an interrupt
				// is only printed and the loop continues.
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}
	
	/**
	 * Processes one task row: sets its status, pages through its reports and dispatches them by SN
	 * type; the latch is released however run ends.
	 */
	public class WorkThread extends Thread{
		private CountDownLatch cdl;
		
		private Map<String,String> map;
		
		public WorkThread(CountDownLatch cdl,Map<String,String> map) {
			this.cdl = cdl;
			this.map = map;
		}
		
		public void run() {
			try {
				logger.info("WorkThread:"+Thread.currentThread().getName()+", map:"+map);
				// Status 2 is set before any rows are read and 3 after the last page; an exception
				// skips the second update, so the task stays at 2.
				dao.updateReReportTask(map.get("id"), 2);				
				if(map!=null) {
					String allnumber = map.get("allnumber");
					String sp_id = map.get("sp_id");
					SmsHttpApiArriveDAO smsHttpApiArriveDAO = new SmsHttpApiArriveDAO();
					// A task without allnumber reads no rows and is marked 3 straight away.
					if(allnumber!=null) {
						String lastId = null;
					    logger.info("allnumber:"+allnumber);
					    int i = 0;
						// Keyset paging: the first page uses a null lastId, each later page the ID
						// of the previous page's last row; paging ends on a null or empty page.
						List<Map<String, String>> listReportFromDB = dao.listReportFromDB(map,pageSize,lastId);
						while(listReportFromDB!=null && listReportFromDB.size()>0) {
							i += listReportFromDB.size();
							logger.info(i+",listReportFromDB:"+listReportFromDB.size());						
							Map<String, String> record = listReportFromDB.get(listReportFromDB.size()-1);
							lastId = record.get("ID");
							// The api filter is the exact negation of this one, so every row lands
							// in exactly one of the two lists; rows with a blank SN go to the api
							// list.
							List<Map<String,String>> cmppList = listReportFromDB.stream().filter(t->StringUtils.isNotBlank(t.get("SN")) && t.get("SN").startsWith("cmpp:")).collect(Collectors.toList());
							List<Map<String,String>> apiList = listReportFromDB.stream().filter(t->!StringUtils.isNotBlank(t.get("SN")) || !t.get("SN").startsWith("cmpp:")).collect(Collectors.toList());
							if(CollectionUtils.isNotEmpty(cmppList)) {							
								if ("1".equals(userMongoFlag)) {
									processSocketArrive(cmppList);							
								} else {
									processSocketArriveFromMysql(cmppList);	
								}
							}
							if(CollectionUtils.isNotEmpty(apiList)) {
								if ("1".equals(userMongoFlag)) {
									parserApiSp(apiList);							
								} else {
									// The raw List cast hands the api rows to the HTTP arrive DAO
									// in the shape it accepts.
									smsHttpApiArriveDAO.process((List) apiList);	
								}
							}
							listReportFromDB = dao.listReportFromDB(map,pageSize,lastId);
						}
		                
	
					}
				}
				dao.updateReReportTask(map.get("id"), 3);	
				logger.info("WorkThread:"+Thread.currentThread().getName()+",finished map:"+map);	
			}catch(Exception e) {
				logger.error("ReReportTaskHandler task error"+e.getMessage(),e);
			}finally {
				if(cdl!=null) {
					cdl.countDown();
				}			
			}
		}
	
		
		/**
		 * Works out otype, access number and the id list for each cmpp row, then sends it through
		 * insertMongodbCmpp. A row that throws is logged and skipped, so the rest of the page
		 * still runs.
		 */
		public boolean processSocketArrive(List<Map<String,String>> listReportFromDB) {
			try {
				for(int j=0;j<listReportFromDB.size();j++) {
					Map<String, String> record = listReportFromDB.get(j);
					try {
					String taskId = record.get("TASKID");
					String mdn = record.get("MDN");
					String spId = record.get("SPID");
					String sn = record.get("SN");
					logger.info(taskId+",task sn:"+sn); 
					String sn_strs = "";
					String otype = "";
					String accessNumber = "";
					if(StringUtils.isBlank(sn)) {  //为空时从mongodb中根据taskid，mdn，spid查询
						DBObject obj = MongoDBManager.getInstance().getTaskSn(taskId, mdn,spId);
						logger.info(taskId+",task sn:"+obj);
						if(obj != null) {
							sn_strs = (String) obj.get("sn"); //逗号分隔
							otype = (String) obj.get("otype");
							accessNumber = (String) obj.get("callmdn");
							if (sn_strs != null) {
								insertMongodbCmpp(sn_strs, otype, accessNumber, record, Boolean.TRUE);
							}
						}
					} else {
						//格式：cmpp:otype:accessNumber:sn
						List<String> snlist = Arrays.asList(sn.split(":",4));
						if(CollectionUtils.isNotEmpty(snlist) && snlist.size()>=2) {
							if(StringUtils.isNotBlank(snlist.get(1))) {
								otype = snlist.get(1);
							} else {
								// A blank otype part defaults to "1"; with fewer than two parts
								// otype stays "".
								otype="1";
							}
							
						}
						if(CollectionUtils.isNotEmpty(snlist) && snlist.size()>=3) {
							accessNumber = snlist.get(2);
						}
						Boolean snByMongodb = Boolean.FALSE;
						if(CollectionUtils.isNotEmpty(snlist) && snlist.size()>=4) {
							if(StringUtils.isNotBlank(snlist.get(3))) {
								sn_strs = snlist.get(3);
							} else {
								// Set only when the id part is present but blank; it changes which
								// id insertMongodbCmpp falls back to when NUM is past the end of
								// the list.
								snByMongodb = Boolean.TRUE;
								DBObject obj = MongoDBManager.getInstance().getTaskSn(taskId, mdn,spId);
								if (obj != null) {
									sn_strs = (String) obj.get("sn");	
								} else {
									logger.info(taskId+",cmpp接口长短信查询mongodb sn表 不存在");
								}
							}
						}

						// The access number sent is the SP's callmdn from UserInfoHandler with the
						// extension parsed from SN appended.
						String callmdn = UserInfoHandler.getInstance().getSpInfoMap().get(spId);
						accessNumber = callmdn+accessNumber;
						insertMongodbCmpp(sn_strs, otype, accessNumber, record, snByMongodb);
					}
					} catch (Exception e) {
						logger.warn("process line error: " + e + ", record:" + record);
					}
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e);
			}
			return false;
		}
		/**
		 * Builds one report JSON from the row and sends it with sendReport, choosing a single id
		 * from the comma-separated list by the row's NUM.
		 */
		private void insertMongodbCmpp( String sn_strs, String otype, String accessNumber, Map<String, String> record,
				Boolean snByMongodb) {
			if (sn_strs != null) {
				JSONObject json = new JSONObject();
				String mdn = record.get("MDN");
				String spId = record.get("SPID");
				String result = record.get("RESULT");
				String desc = record.get("STAT_DESC");
				String taskId = record.get("TASKID");
				String size = record.get("SIZES");
				String arrive_time = record.get("ARRIVE_TIME");

				
				json.put("extendNo", accessNumber);
				json.put("mdn", mdn);
				json.put("spId", spId);
				json.put("result", result);
				json.put("desc", desc);
				json.put("taskId", taskId);				
				json.put("type", otype==null?"":otype);
				json.put("arrive_time", arrive_time);
				json.put("sizes", size);
				
				String[] sn_str = sn_strs.split(",");
				String sn = "";
				if(sn_str.length>1) {  //如果true，sn字段是用逗号分隔的多个短信id
					String num_str = record.get("NUM");
					int num = 0;
					if(num_str!=null&&!"".equals(num_str)) num=Integer.valueOf(num_str);
					// NUM picks the id by index, e.g. "a,b,c" with NUM 1 gives "b". When NUM is
					// past the end, the first id is used if the list came from MongoDB, otherwise
					// the whole comma string. A non-numeric NUM throws.
					if(num<sn_str.length) {
						sn = sn_str[num];
					} else {
						if(snByMongodb) {
							sn = sn_str[0];
						} else {
							sn = sn_strs;
						}
					}
					
					//最后一条状态报告到达且报告条数少于sn个数时，为多出的sn补发状态报告
					Integer sizes = Integer.valueOf(size);//状态报告的条数
					// When this is the last report (SIZES == NUM+1) but there are fewer reports
					// than ids, extra reports go out for the leftover ids. With SIZES 2, NUM 1 and
					// "a,b,c", an extra report goes for "c", then "b" is sent below. A non-numeric
					// SIZES throws, and processSocketArrive skips that row.
					if(sizes == num+1 && sizes<sn_str.length) {
						// The same JSONObject is reused: its sn is overwritten for each extra id
						// and then set once more to the chosen id before the final send.
						for(int i=sizes;i<sn_str.length;i++) {
							json.put("sn", sn_str[i]);
							logger.info("size:1,sn_len:"+sn_str.length+" insert mongo:"+json);
							MongoDBManager.getInstance().sendReport(json);
						}
					}
				} else {
					// A single id is sent as is, whatever NUM holds.
					sn = sn_str[0];
				}
				json.put("sn", sn);
				logger.info("insert mongo:"+json);
				MongoDBManager.getInstance().sendReport(json);
			}
		}
		
		/**
		 * Maps each HTTP report row to an upper-case-keyed DBObject and inserts it into
		 * api_sms_arrive or api_sms_sum_arrive, calling pushSummary for the SP in every case. STAT
		 * is always "0", and DESC is the code ApiArriveLogParser.getReturnCode derives from
		 * STAT_DESC. A row that throws is logged and skipped.
		 */
		public boolean parserApiSp(List<Map<String,String>> listReportFromDB) {
			try {
				for(int j=0;j<listReportFromDB.size();j++) {
					Map<String, String> report = listReportFromDB.get(j);
					try {
					DBObject obj = new BasicDBObject();
					String sizes = report.get("SIZES");
					String spId = report.get("SPID");
					obj.put("TASKID", report.get("TASKID"));
					obj.put("SPID", spId);
					obj.put("CALLMDN", report.get("CALLMDN"));
					obj.put("MDN", report.get("MDN"));
					String desc = ApiArriveLogParser.getReturnCode(report.get("STAT_DESC"), report.get("SPID"), report.get("CHANNELID"), report.get("TASKID"), report.get("MDN"));
					obj.put("DESC", desc);
					obj.put("RESULT", report.get("RESULT"));
					obj.put("SN", report.get("SN"));
					obj.put("SIZES", sizes);
					obj.put("STAT", "0");
					obj.put("ARRIVE_TIME", report.get("ARRIVE_TIME"));
					
					String send_time = report.get("SEND_TIME");
					if(StringUtils.isNotBlank(send_time)) {
						// Reformats from yyyy-MM-dd HH:mm:ss to yyyyMMddHHmmss. A parse error skips
						// only this row.
						SimpleDateFormat fst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						SimpleDateFormat fst2 = new SimpleDateFormat("yyyyMMddHHmmss");
						send_time = fst2.format(fst.parseObject(send_time));
						obj.put("SENDTIME", send_time);
					}
					
					// A missing SN is looked up with getSubmitSn; if that lookup fails it is only
					// logged and the row is still inserted with its original SN.
					try {
						String sn = report.get("SN");
						if(sn==null || "".equals(sn))
							obj.put("SN", dao.getSubmitSn(report));
					} catch(Exception e) {
						logger.error(e.getMessage());
					}
					
					obj.put("NUM", report.get("NUM"));
					obj.put("OTYPE", report.get("OTYPE"));
					logger.info("insert mongo api_sms_arrive:"+obj);
					// Read once per row.
					String reportSumSpid = SystemConfigRefreshUtil.getInstance().getConfigMap().get(REPORT_SUM_SPID);
					if(StringUtils.isNotBlank(reportSumSpid)) {
						Set<String> reportSumSpids = new HashSet<>(Arrays.asList(reportSumSpid.split(",")));
						// Short-circuit: SIZES is parsed only for listed SPs; a null or
						// non-numeric SIZES then throws and the per-row catch skips that row.
						if(reportSumSpids.contains(spId) && Integer.parseInt(sizes)>1) {
							MongoDBManager.getInstance().insert("api_sms_sum_arrive", obj);
							MongoDBManager.getInstance().pushSummary(spId);
							logger.info(spId+",http长短信汇总处理:"+obj);
						}else {
							MongoDBManager.getInstance().insert("api_sms_arrive", obj);
							MongoDBManager.getInstance().pushSummary(spId);
						}
					}else {
						MongoDBManager.getInstance().insert("api_sms_arrive", obj);
						MongoDBManager.getInstance().pushSummary(spId);
					}
					} catch (Exception e) {
						logger.warn("process line error: " + e + ", report:" + report);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e);
			}
			return false;
		}
	
	
		/**
		 * For each cmpp row, loads the id list, otype and callmdn by TASKID from MySQL, picks one
		 * id by NUM and writes it with insertSocketReport. There is no per-row catch, so a failing
		 * row stops the rest of the page and the method returns false.
		 */
		public boolean processSocketArriveFromMysql(List<Map<String,String>> listReportFromDB) {
			try {
				for(int j=0;j<listReportFromDB.size();j++) {
					Map<String, String> record = listReportFromDB.get(j);
					String taskId = record.get("TASKID");
					// This local DAO shadows the shared ReReportTaskDAO field inside the loop.
					SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
					Map<String, String> obj = dao.getReportsFromMysql(taskId);
					logger.info("task sn:"+obj); 
					if(obj != null) {
						String sn_strs = obj.get("sn"); //逗号分隔
						String otype = obj.get("otype");
						String callmdn = obj.get("callmdn");
						if (sn_strs != null) {
							JSONObject json = new JSONObject();
							String accessNumber = record.get("CALLMDN");
							String mdn = record.get("MDN");
							String spId = record.get("SPID");
							String result = record.get("RESULT");
							String desc = record.get("STAT_DESC");
							// The callmdn stored with the task takes precedence; the row's CALLMDN
							// is used only when it is null or empty.
							if(callmdn==null || "".equals(callmdn)) 
								json.put("extendNo", accessNumber);
							else
								json.put("extendNo", callmdn);
							json.put("mdn", mdn);
							json.put("spId", spId);
							json.put("result", result);
							json.put("desc", desc);
							json.put("type", otype==null?"":otype);
							String[] sn_str = sn_strs.split(",");
							String sn = "";
							if(sn_str.length>1) {  //如果true，sn字段是用逗号分隔的多个短信id
								String num_str = record.get("NUM");
								int num = 0;
								if(num_str!=null&&!"".equals(num_str)) num=Integer.valueOf(num_str);
								// Unlike insertMongodbCmpp, a NUM past the end always falls back
								// to the first id and no extra reports are sent.
								if(num<sn_str.length) {
									sn = sn_str[num];
								} else {
									sn = sn_str[0];
								}
							} else {
								sn = sn_str[0];
							}
							json.put("sn", sn);
							logger.info("insert mysql:"+json);
							insertSocketReport(json);
						}
						
					} 
				}

				return true;
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e);
			}
			return false;
		}
		
		/**
		 * Single-row form of the list method with the same id choice; exceptions propagate to the
		 * caller instead of being caught.
		 */
		public void processSocketArriveFromMysql(Map<String,String> record) {
			
				String taskId = record.get("TASKID");
				SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
				Map<String, String> obj = dao.getReportsFromMysql(taskId);
				logger.info("task sn:"+obj); 
				if(obj != null) {
					String sn_strs = obj.get("sn"); //逗号分隔
					String otype = obj.get("otype");
					String callmdn = obj.get("callmdn");
					if (sn_strs != null) {
						JSONObject json = new JSONObject();
						String accessNumber = record.get("CALLMDN");
						String mdn = record.get("MDN");
						String spId = record.get("SPID");
						String result = record.get("RESULT");
						String desc = record.get("STAT_DESC");
						if(callmdn==null || "".equals(callmdn)) 
							json.put("extendNo", accessNumber);
						else
							json.put("extendNo", callmdn);
						json.put("mdn", mdn);
						json.put("spId", spId);
						json.put("result", result);
						json.put("desc", desc);
						json.put("type", otype==null?"":otype);
						String[] sn_str = sn_strs.split(",");
						String sn = "";
						if(sn_str.length>1) {  //如果true，sn字段是用逗号分隔的多个短信id
							String num_str = record.get("NUM");
							int num = 0;
							if(num_str!=null&&!"".equals(num_str)) num=Integer.valueOf(num_str);
							if(num<sn_str.length) {
								sn = sn_str[num];
							} else {
								sn = sn_str[0];
							}
						} else {
							sn = sn_str[0];
						}
						json.put("sn", sn);
						logger.info("insert mysql:"+json);
						insertSocketReport(json);
					}
					
				} 
		}
		
		/**
		 * Splits sn on commas again and writes one row per id through
		 * SmsSocketApiArriveDAO.process; callers here pass one id already taken from a split, so
		 * the loop runs once for them.
		 */
		public void insertSocketReport(JSONObject json) {
			String callmdn = json.getString("extendNo");
			String mdn = json.getString("mdn");
			String sn = json.getString("sn");
			String spId = json.getString("spId");
			String type = json.getString("type");
			String result = json.getString("result");
			String desc = json.getString("desc");
			if (sn != null) {
				String[] sns = sn.split(",");
				for(int i=0;i<sns.length;i++) {
					Map<String,String> report_json = new HashMap<>();
					String sub_sn = sns[i];
					// STAT carries the description text, not the RESULT value.
					report_json.put("STAT", desc);
					report_json.put("SN", sub_sn);
					report_json.put("RESULT", result);
					report_json.put("CALLMDN", callmdn);
					report_json.put("MDN", mdn);
					report_json.put("SPID", spId);
					report_json.put("TYPE", type);
					// ARRIVE_TIME is the date of this processing as yyyyMMdd, not the time stored
					// in the report row.
					report_json.put("ARRIVE_TIME", sdf.format(new Date()));
					SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
					try {
						// A failed write for one id is only printed, and the remaining ids are
						// still written.
						dao.process(report_json);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
		}
	}
}
