/*
 * Polls the database for resend tasks and, for each one, reads the matching failed or unreported
 * message records page by page and pushes them to a new channel. For each page, getDBResult reads
 * and filters rows, and failAgainSummaryList builds counts and moves records whose num is not 0
 * out of the page. A balance check may then stop the task. Backup files are written and source
 * rows deleted before SendMsgThread packs call send and pushMessage on each remaining record.
 * After the packs finish, the page's counts may be subtracted from the Redis summary hashes. Each
 * task's records share one AtomicInteger, checked against the task's length, and the Redis key
 * fa-task-<id> holds the flag that ends the page loop.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.FailAgainBO;
import cn.com.talrolor.bo.FailAgainParamsBO;
import cn.com.talrolor.channel.dao.FailReportAgainSendDAOV2;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SnowflakeIdWorker;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * Runs on its own thread through HookThread; run keeps polling until the inherited stop flag is
 * set.
 */
public class FailReportAgainSendHandlerV2 extends HookThread{
	
	private static Logger logger = LoggerFactory.getLogger(FailReportAgainSendHandlerV2.class);
	
	/**
	 * The value rocket routes resend messages through SendToMQHandler; any other value, null
	 * included, pushes them onto a Redis list instead.
	 */
	private static String mq_type = SystemMessage.getString("mq_type");
	
	/**
	 * Assigned only in the static block, and pushMessage reads it only under the same mq_type
	 * test, so it is never used while still null.
	 */
	private static SendToMQHandler sendToMQHandler = null;
	
	public static int REDIS_MSGID_DATABASE_NUM_ = 7;
	public static int REDIS_REPEAT_DATABASE_NUM_ = 1;
	
	/**
	 * Upper bound on rows per page; runAgainSend lowers the page size to the task's length when
	 * that is smaller.
	 */
	private final int sourcePageSize = 100000;
	
	/**
	 * Number of records handed to one SendMsgThread; the configured value defaults to 2000.
	 */
	public static final int packSize = SystemMessage.getInteger("packSize",2000);
	
	/**
	 * Comma-separated status descriptions: under submit billing, an againType 0 record whose
	 * statDesc is one of these is charged again.
	 */
	public static final String platform_error_code = SystemMessage.getString("platform_error_code","GB:0012");
	
	public static int await = SystemMessage.getInteger("await", 5);
	
	private static String longmsg_fail_path = SystemMessage.getString("again_send_longmsg_path", "/data/flume/fail/again_send_longmsg");
	
	private static FileIntervalWriter writer = new FileIntervalWriter(longmsg_fail_path, "longmsg_fail_");
	
	/**
	 * Folder that receives the .failAgain and .long backup files of every page; it is created on
	 * first use.
	 */
	private final String failAgainJsonDataPath = SystemMessage.getString("failAgainJsonDataPath", "/data/flume/fail/again_send_json");
	
	private static final String MMS_WEB_SOURCE = "mmsweb";
	private static final String MMS_API_SOURCE = "mmsapi";
	private static final String WEB_SOURCE = "web";
	
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
	
	/**
	 * Cancelled send-task ids per resend task id. getDBResult fills an entry on the first
	 * non-empty page, and the finally block of runAgainSend removes it, so each run of a task
	 * reloads the list.
	 */
	private final Map<String, List<String>> excludeCanceledTaskMap = new ConcurrentHashMap<>();
	
	private final FailReportAgainSendDAOV2 dao = new FailReportAgainSendDAOV2();
	
	static{
		// Chooses the message-queue handler once, when the class loads.
		if("rocket".equals(mq_type)){
			sendToMQHandler = SendToMQHandler.getInstance();
		}		
	}
	
	@Override
	public void run() {
		// Tasks are processed one after another on this thread; a task's sending threads are
		// awaited inside runAgainSend before the next task starts.
		while(!stop){
			try{
				List<Map<String, String>> reReportTask = dao.getFailReportTask();
				logger.info("FailReportAgainSendHandler list size:{},content:{}",reReportTask.size(),reReportTask);
				if(!reReportTask.isEmpty()){
					for(final Map<String,String> map:reReportTask){
						// A fresh counter per task, so the length limit in send counts only that
						// task's records.
						final AtomicInteger atl = new AtomicInteger();
						runAgainSend(map, atl);
					}
				}
			}catch(Exception e){
				logger.error(e.getMessage() + "_" , e);
			}
			try {
				// The 10 second pause also follows a failed poll, which keeps a failing query from
				// spinning.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				logger.error("FailReportAgainSendHandler error:" + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Drives one task from start to end. The task row is set to status 2 on entry, to 5 when a
	 * balance check refuses the charge, and to 3 when the pages run out, the length is reached or
	 * the stop flag is set. Any exception is only logged, and the cached cancelled-task list is
	 * cleared in every case.
	 */
	public void runAgainSend(final Map<String,String> map, final AtomicInteger atl){
		// A new worker is built on each call; the resulting id only tags log lines and the backup
		// file names.
		SnowflakeIdWorker idWorker = new SnowflakeIdWorker(0, 0);
		long serviceId = idWorker.nextId();
		logger.info("FailReportAgainSendHandler runAgainSend map:{}, serviceId:{}",map,serviceId);
		try{
			// The status is written before the map null test below, so map must not be null on
			// entry.
			dao.updateReReportTask(map.get("id"), 2);
			if (map != null) {
				String sp_id = map.get("sp_id");
                String againType = map.get("againType");
                String length = map.get("length");
				// When a length is given, fa-task-<id> starts as 0 with a one-day expiry; send
				// writes 1 there once the limit is passed, and the loop stops at its next check.
				if(length != null && !length.isEmpty()){
					JedisUtil.set("fa-task-"+map.get("id"), "0");
					JedisUtil.expire("fa-task-"+map.get("id"), 86400);
				}
				
				Map<String,String> spinfo = SpInfoHandler.getInstance().getSpIdMap().get(sp_id);
	        	//spInfo是否为预付费标志
				String is_api_billing = null;
				String userId = "";
				String sub_account_billing_mode = "";
				if(spinfo != null){
					is_api_billing = spinfo.get("is_api_billing");
					userId = spinfo.get("user_id");
				}
	            String lastId = null;
	            int pageSize = sourcePageSize;
	            String lengthStr = map.get("length");
	            // Example: length 500 gives pageSize 500, and length 250000 keeps 100000. A length
	            // of 0 or blank means no limit.
	            if(StringUtils.isNotBlank(lengthStr) && !"0".equals(lengthStr)){
	            	int lengthValue = Integer.parseInt(lengthStr);
	            	if(pageSize > lengthValue){
	            		pageSize = lengthValue;
	            	}
	            }
				String channelId = map.get("oldchannel");
				String resend_channelId = map.get("newchannel");
				// A missing sp entry becomes an empty map, so return_fee_type is null, which under
				// prepaid billing leads to the arrival-billing branch below.
				Map<String,String> spInfoMap = SpInfoHandler.getInstance().getSpIdMap().get(sp_id);
				if(spInfoMap == null){
					spInfoMap = new HashMap<String, String>();
				}
				String return_fee_type = spInfoMap.get("return_fee_type");
				String saId = spInfoMap.get("sa_id");
				// Agent companies, marked by a non-blank sa_id, need per-operator counts for
				// money-based billing.
				boolean isNeedSummaryOtype = false;
				if(StringUtils.isNotBlank(saId)){//为代理
					isNeedSummaryOtype = true;
				}
				logger.info("当前企业:" + ("1".equals(is_api_billing)?"后付费":"预付费") + ",计费类型:" + return_fee_type + "," + ("1".equals(return_fee_type)?"提交计费":"到达计费") + "," + serviceId);
				boolean repairData = true;
				// An empty or null first page ends the task at once with status 3 and leaves the
				// processed count unwritten.
				List<FailAgainBO> listReportFromDB = getDBResult(againType, map, lastId, pageSize, serviceId);
				if(listReportFromDB == null || listReportFromDB.isEmpty()){
					dao.updateReReportTask(map.get("id"), 3);
					return;
				}
				int failAgainTimes = 0;
				
				while (listReportFromDB!=null && !listReportFromDB.isEmpty()) {

					logger.info("failAgainTimes:" + failAgainTimes + "," + serviceId);
					failAgainTimes ++;
					// Types 1 and 2 never correct the summaries; only type 0 and unknown types
					// keep repairData true.
					if("2".equals(againType)||"1".equals(againType)){
						repairData = false;
					}
					int bitchSize = listReportFromDB.size();
					logger.info("bitchSize:" + bitchSize + "," + serviceId);
					// Taken before failAgainSummaryList, which removes rows from this same list,
					// so paging can still move on when every row is removed.
					String pageLastId = listReportFromDB.get(bitchSize - 1).getId();
					//方案二 汇总方案+校正

					FailAgainParamsBO failAgainParamsResult = failAgainSummaryList(listReportFromDB, serviceId, isNeedSummaryOtype, return_fee_type, againType, resend_channelId);
					
					// For submit billing this counts only the type 0 rows matching
					// platform_error_code; otherwise it counts every num 0 row, each weighted by
					// its sizes.
					int feeCount = failAgainParamsResult.getFeeCount();
					
					//计费阶段计算金额
					Map<String,String> priceMap = new HashMap<String, String>();
					// Postpaid companies are not checked, and priceMap stays empty, so send adds
					// no price field.
					if("1".equals(is_api_billing)){//后付费
						
					}else{//预付费
						if(StringUtils.isNotBlank(saId)){//为代理
							String billingMode = spInfoMap.get("billing_mode");//不为1则使用金额计费，此时应使用金额方式查询
							logger.info("企业ID:" + sp_id + ",为代理商企业,代理商ID:" + saId + "计费类型billingMode:" + ("1".equals(billingMode)?"条数":"金额") + "," + serviceId);
							// Money billing. Blank yd and dx prices fall back to the lt price.
							// Example: lt 0.05 with 100 counts, yd 0.04 with 200 and a blank dx
							// price with 0 counts gives 5.00 + 8.00 + 0 = 13.00.
							if(!"1".equals(billingMode)){
								String ltPrice = spInfoMap.get("lt_price");
								priceMap.put("ltPrice", ltPrice);
								
								String ydPrice = spInfoMap.get("yd_price");
								ydPrice = (StringUtils.isBlank(ydPrice)?ltPrice:ydPrice);
								priceMap.put("ydPrice", ydPrice);
								
								String dxPrice = spInfoMap.get("dx_price");
								dxPrice = (StringUtils.isBlank(dxPrice)?ltPrice:dxPrice);
								priceMap.put("dxPrice", dxPrice);
								
								logger.info("saId:" + saId + ",ltPrice:" + ltPrice + ",ydPrice:" + ydPrice + ",dxPrice:" + dxPrice + "," + serviceId);
								
								BigDecimal ltPriceBig = new BigDecimal(ltPrice);
								BigDecimal ydPriceBig = new BigDecimal(ydPrice);
								BigDecimal dxPriceBig = new BigDecimal(dxPrice);
								
								BigDecimal ltTotalMoney = ltPriceBig.multiply(new BigDecimal(failAgainParamsResult.getLtFeeCount()));
								BigDecimal ydTotalMoney = ydPriceBig.multiply(new BigDecimal(failAgainParamsResult.getYdFeeCount()));
								BigDecimal dxTotalMoney = dxPriceBig.multiply(new BigDecimal(failAgainParamsResult.getDxFeeCount()));

								BigDecimal totalMoney = (ltTotalMoney.add(ydTotalMoney)).add(dxTotalMoney);

								logger.info("ltTotalPrice:" + ltTotalMoney + ",ydTotalPrice:" + ydTotalMoney + ",dxTotalPrice:" + dxTotalMoney + ",totalMoney:" + totalMoney + "," + serviceId);

								// A zero total, such as a page with no billable rows, skips the
								// check.
								if(totalMoney!=null && totalMoney.compareTo(new BigDecimal(0))>0){
									// longValue drops the fraction, so 13.00 is checked as 13 and
									// 12.70 as 12.
									int result = bsQuery_money(sp_id, totalMoney.longValue());
									// Any result other than 0 stops the task with status 5 before
									// this page is backed up, deleted or sent; pages already
									// pushed stay pushed.
									if(result!=0){
										dao.updateReReportTask(map.get("id"), 5);
										return;
									}

								}
							}else{
								// Count-based agents are charged by feeCount and only when it is
								// positive.
								if(feeCount>0){
									int j = bsQuery_apiV2(sp_id,feeCount,userId,sub_account_billing_mode);
									if(j!=0){
										dao.updateReReportTask(map.get("id"), 5);
										return;
									}
								}
							}
						}else{
							// Submit billing charges only resubmits of types 0 and 1; a type 2
							// task under submit billing falls through without a charge.
							if("1".equals(return_fee_type)){//提交计费
								if("1".equals(againType)||"0".equals(againType)){
									logger.info("提交计费模式,且为提交失败类型重提,当前需要计费,spId:"+sp_id+",size:"+feeCount + "," + serviceId);
									if(feeCount>0){
										int j = bsQuery_apiV2(sp_id,feeCount,userId,sub_account_billing_mode);
										if(j!=0){
											dao.updateReReportTask(map.get("id"), 5);
											return;
										}
									}
								}
							}else if("2".equals(againType)){
								logger.info("到达计费,重提未知类型,不在重复扣费,spId:"+sp_id+",serviceId:"+serviceId);
							}else{//到达计费
								logger.info("到达计费模式,当前需要计费:spId:"+sp_id+",size:"+feeCount + "," + serviceId);
								// Arrival billing calls the check even when feeCount is 0, leaving
								// the outcome to SpChargeHandler.
								int j = bsQuery_apiV2(sp_id,feeCount,userId,sub_account_billing_mode);
								if(j!=0){
									dao.updateReReportTask(map.get("id"), 5);
									return;
								}
							}
						}
					}

					//写数据文件和文件日志，并删除已取出的数据
					writeJsonDataAndDeleteData(listReportFromDB,failAgainParamsResult,againType,map,serviceId,failAgainTimes);

					//多线程重提
					int len = listReportFromDB.size();
					// Example: 4500 records with packSize 2000 give 2 + 1 = 3 packs of 2000, 2000
					// and 500, and a latch of 3.
					int totalPack = len / packSize + (len % packSize == 0? 0 : 1);
					logger.info("totalPack:" + totalPack + "," + serviceId + ",packSize:" + packSize + ",len:" + len);
					CountDownLatch countDownLatch = new CountDownLatch(totalPack);

					List<FailAgainBO> tempList = new ArrayList<FailAgainBO>();
					for(int i=0; i<len; i++){
						tempList.add(listReportFromDB.get(i));
						if(tempList.size() == packSize){
							logger.debug("tempList size:" + tempList.size() + "," + serviceId);
							// The thread starts in its own constructor; it gets a copy because
							// tempList is cleared right after.
							new SendMsgThread(new ArrayList<FailAgainBO>(tempList), countDownLatch, map, atl, serviceId, priceMap,failAgainParamsResult);
							tempList.clear();
						}
					}
					if(!tempList.isEmpty()){
						logger.debug("last tempList size:" + tempList.size() + "," + serviceId);
						new SendMsgThread(new ArrayList<FailAgainBO>(tempList), countDownLatch, map, atl, serviceId, priceMap,failAgainParamsResult);
						tempList.clear();
					}
					logger.info("countDownLatch await:" + countDownLatch.getCount() + "," + serviceId);
					try {
						// Waits at most 600 seconds; after a timeout the loop goes on while slower
						// packs may still be sending, so later pages can overlap them.
						countDownLatch.await(600, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						// An interrupt is only printed, and the page continues as if the wait had
						// ended.
						System.out.println("InterruptedException:" + e.getMessage());
					}

					//repairData为true时修正汇总数据
					if(repairData){
						
						// The summary maps hold positive counts, plus negative ones for the resend
						// channel; bitchRepairSmsSummary subtracts them, so the original keys go
						// down and the resend channel's keys go up.
						Map<String, Integer> provinceCountMapSms = failAgainParamsResult.getProvinceCountMapSms();
						Map<String, Integer> provinceCountMapMms = failAgainParamsResult.getProvinceCountMapMms();
						Map<String, Integer> webSendCountMap = failAgainParamsResult.getWebSendCountMap();
						Map<String, Integer> spSendCountMapSms = failAgainParamsResult.getSpSendCountMapSms();
						Map<String, Integer> spSendCountMapMms = failAgainParamsResult.getSpSendCountMapMms();
						Map<String, Integer> spDaySignSendCountMap = failAgainParamsResult.getSpDaySignSendCountMap();
						bitchRepairSmsSummary(provinceCountMapSms, provinceCountMapMms, webSendCountMap, spSendCountMapSms, spSendCountMapMms,spDaySignSendCountMap, serviceId);
						
					}

					// Paging resumes after the last row of the filtered list, or after the last row
					// read when the summary step removed every row.
					lastId = listReportFromDB.isEmpty() ? pageLastId : listReportFromDB.get(listReportFromDB.size()-1).getId();
					// completeSize only feeds the log line below.
					long completeSize = 0;
					if (length == null || "".equals(length)) {
						completeSize = listReportFromDB.size();
					}else{
						long val = atl.get();
						if(val > 0 ){
							completeSize = val;
						}
					}
					logger.info("重提已完成条数:completeSize:" + completeSize + "," + serviceId);
					// For a task without a length, the key is never set to 0 here, so only a
					// non-null value other than 0 stops the task.
					String taskState = JedisUtil.get("fa-task-" + map.get("id"));
					if(taskState!=null && !"0".equals(taskState)){
						logger.info("重提任务已停止,taskState:" + taskState + ",serviceId:" + serviceId);
						// Setting the list to null makes the while test fail, so the processed
						// count and status 3 below are still written.
						listReportFromDB = null;
						continue;
					}
					
					if(StringUtils.isNotBlank(lengthStr) && !"0".equals(lengthStr)){
						int lengthValue = Integer.parseInt(lengthStr);
						int readyDisposeValue = atl.get();
						// break also reaches the count and status update after the loop, so status
						// 3 is written twice.
						if(readyDisposeValue >= lengthValue){
							dao.updateReReportTask(map.get("id"), 3);
							logger.info("重提已完成条数:readyDisposeValue:" + readyDisposeValue + ",lengthValue:" + lengthValue + ",更新任务状态为处理完成,serviceId:" + serviceId);
							break;
						}
						// Shrinks the last page to what is left. Example: length 250000, 200000
						// done and pageSize 100000 give -50000, so the next page asks for 50000.
						int lessValue = lengthValue - readyDisposeValue - pageSize;
						if(lessValue<0){
							logger.info("重提继续,已完成条数:readyDisposeValue:" + readyDisposeValue + "最后一批,lessValue:" + lessValue + ",pageSize:" + pageSize + ",serviceId:" + serviceId);
							pageSize = lengthValue - readyDisposeValue;
						}
						
					}

					// lastId was taken from this page, so the next query resumes after it.
					listReportFromDB = getDBResult(againType, map, lastId, pageSize, serviceId);

				}
			}
			String againId = map.get("id");
			int val = atl.get();
			logger.info("重提共计处理" + val + "条数据,serviceId:" + serviceId);
			// The count is written only when at least one record was counted; it then reflects
			// every page of this run.
			if(val > 0 ){
				int res = dao.updateReReportTaskNumber(map.get("id"), val);
				logger.info("更新重提任务处理条数:" + res + ",serviceId:" + serviceId);
			}
			Integer result = dao.updateReReportTask(map.get("id"), 3);
			logger.info("更新重提任务状态:" + result + ",serviceId:" + serviceId);
			logger.info("WorkThread:" + Thread.currentThread().getName() + ",finished map:" + map + ",serviceId:" + serviceId);
		}catch(Exception e){
			logger.error("run error:" + map + "_" + e.getMessage(), e);
		}finally {
			// Runs on normal end, on an early return and on an exception, so the next run of this
			// task reloads its cancelled list.
			String againId = map.get("id");
			excludeCanceledTaskMap.remove(againId);
		}
	}
	
	
	/**
	 * 写入数据文件和文件日志，并删除数据库的数据
	 * @param failAgains 已经查询出的符合条件的重提数据
	 * @param failAgainParams 计算出的参数
	 * @param againType 重提类型
	 * @param params 任务参数
	 * @param serviceId 本次处理的服务ID
	 * @param failAgainTimes 当前的重提次数
	 */
	private void writeJsonDataAndDeleteData(List<FailAgainBO> failAgains,FailAgainParamsBO failAgainParams,String againType,Map<String,String> params,long serviceId,int failAgainTimes){
		// Backs up a page and then removes its source rows. Both steps run before any record of
		// the page is pushed, so deletion does not wait for sending.
		long writeJsonStartTime = System.currentTimeMillis();
        File folder = new File(failAgainJsonDataPath);
		if (!folder.exists()){
			folder.mkdirs();
		}
		// The file name holds againType, serviceId and the page number, so each page of a run gets
		// its own files. Example: failAgain_0_<serviceId>_2.failAgain for the second page of a
		// type 0 task.
		String jsonFileName = failAgainJsonDataPath + File.separator + "failAgain_" + againType + "_" + serviceId + "_" + failAgainTimes + ".failAgain";
		logger.info("this bitch jsonFileName:" + jsonFileName + "," + serviceId);
		// failAgains at this point holds only the num 0 records left by failAgainSummaryList; the
		// removed records go to the .long file.
		boolean written = writeFileLog(jsonFileName, failAgains);
        List<FailAgainBO> longSmsLogList = failAgainParams.getLongSmsLogList();
        if(!longSmsLogList.isEmpty()){
            String longFileName = failAgainJsonDataPath + File.separator + "failAgain_" + againType + "_" + serviceId + "_" + failAgainTimes + ".long";
            // Either file failing makes written false, which blocks both deletions below.
            written = writeFileLog(longFileName, longSmsLogList) && written;
        }
        long writeJsonEndTime = System.currentTimeMillis();
        logger.info("write json cost time:" + (writeJsonEndTime-writeJsonStartTime) + "ms," + serviceId);
		
        // Only againType 0 deletes source rows, by the range from the smallest to the largest
        // numeric id of this page. ids must parse as long. Nothing is deleted when a backup file
        // failed to be written.
        if("0".equals(againType) && written && !failAgains.isEmpty()){
			// Ids are sorted as numbers, so 9 comes before 10. A non-numeric id throws, and
			// runAgainSend catches and logs the exception.
			List<Long> sortIdList = failAgains.stream().map(e->{
				return Long.parseLong(e.getId());
			}).sorted().collect(Collectors.toList());
			String firstId = String.valueOf(sortIdList.get(0));
			String endId = String.valueOf(sortIdList.get(failAgains.size()-1));
			dao.deleteFailAgainData(params, firstId, endId, serviceId);
        }
        List<String> longSmsIdList = failAgainParams.getLongSmsIdList();
        // These ids are those of every record with sizes above 1, both kept and removed ones, and
        // they are deleted for every againType.
        if(written && !longSmsIdList.isEmpty()){
        	int count = dao.bitchDeleteLongSms(longSmsIdList, serviceId);
        	logger.info("bitchDeleteLongSms count:" + count + "," + serviceId);
        }
		
	}
	
	/**
	 * Walks the page once and removes each record whose num is empty or not 0 from failAgains,
	 * keeping it in longSmsLogList, so the caller's list shrinks in place. Each kept record adds
	 * its sizes to the fee count, to the operator counts and to six summary maps. Example for the
	 * province key: spId 1001, channel 5, otype 1, province 11 and a task id starting 240315 give
	 * af_1001_5_1_11_20240315.
	 */
	private FailAgainParamsBO failAgainSummaryList(List<FailAgainBO> failAgains,long serviceId,boolean isNeedSummaryOtype,String return_fee_type, String againType, String resend_channelId){
		final String stat_type = "af";
		long summaryStartTime = System.currentTimeMillis();
		//需要的性能指标
		int feeCount = 0;//收费量
		Map<String, Integer> provinceCountMapSms = new HashMap<String, Integer>();
		Map<String, Integer> provinceCountMapMms = new HashMap<String, Integer>();
		Map<String, Integer> webSendCountMap = new HashMap<String, Integer>();
		Map<String, Integer> spSendCountMapSms = new HashMap<String, Integer>();
		Map<String, Integer> spSendCountMapMms = new HashMap<String, Integer>();
		Map<String, Integer> spDaySignSendCountMap = new HashMap<String, Integer>();
		
		List<FailAgainBO> longSmsLogList = new ArrayList<FailAgainBO>();
		Iterator<FailAgainBO> iterator = failAgains.iterator();
		List<String> platformErrorCode = new ArrayList<>();
		// With a blank setting the list stays empty, so under submit billing no type 0 record is
		// charged.
		if(StringUtils.isNotBlank(platform_error_code)){
			platformErrorCode = Arrays.asList(platform_error_code.split(","));
		}
		int ltCount = 0;
		int ydCount = 0;
		int dxCount = 0;
		List<String> longSmsId = new ArrayList<>();
        while(iterator.hasNext()){
        	FailAgainBO failAgainBO = iterator.next();
        	// sizes must parse as an int, or the exception ends the whole task through
        	// runAgainSend's catch.
        	int contentSize = Integer.parseInt(failAgainBO.getSizes());
        	if(contentSize>1){//长短信
        		longSmsId.add(failAgainBO.getId());
        	}
			// Only num 0 records are counted and later sent; send rebuilds multipart sn values
			// from the removed ones.
			if (StringUtils.isNotEmpty(failAgainBO.getNum()) && Integer.parseInt(failAgainBO.getNum()) == 0) {//num为0的记录参与计费和汇总
				if("1".equals(return_fee_type)){//提交计费,计费类型
					if("0".equals(againType)){//提交失败
						String statDesc = failAgainBO.getStatDesc();
						failAgainBO.getChannelId();
						if(platformErrorCode.contains(statDesc)){//平台返回状态码对应的提交失败需重提，需要收费
							feeCount += contentSize;
							if(isNeedSummaryOtype){//代理商企业计费需要运营商汇总
								String otype = failAgainBO.getOtype();
								// Otype 1, 2 and 3 feed the lt, yd and dx counts; any other otype
								// is charged in feeCount but not priced per operator.
								if("1".equals(otype)){
									ltCount += contentSize;
								}else if("2".equals(otype)){
									ydCount += contentSize;
								}else if("3".equals(otype)){
									dxCount += contentSize;
								}
							}
						}
					}
				}else{//非提交计费模式,全部计费
					feeCount += contentSize;
					if(isNeedSummaryOtype){//代理商企业计费需要运营商汇总
						String otype = failAgainBO.getOtype();
						if("1".equals(otype)){
							ltCount += contentSize;
						}else if("2".equals(otype)){
							ydCount += contentSize;
						}else if("3".equals(otype)){
							dxCount += contentSize;
						}
					}
				}
				String source = failAgainBO.getSource();
				String spDayKey = new StringBuilder().append(stat_type).append("_")
					.append(failAgainBO.getSpId()).append("_")
					.append(failAgainBO.getChannelId()).append("_")
	    			.append(failAgainBO.getOtype()).append("_")
					.append(failAgainBO.getProvince()).append("_20")
					.append(failAgainBO.getTaskId().substring(0,6)).toString();
				// Only the mmsweb and mmsapi sources go to the MMS maps; every other source, null
				// included, counts as SMS.
				if(MMS_WEB_SOURCE.equals(source) || MMS_API_SOURCE.equals(source)){
					setMapValue(provinceCountMapMms,spDayKey,contentSize,serviceId);
					
					// Channel 0 is recorded under the sf prefix and any other channel under ss,
					// both with the original channel id.
					if("0".equals(failAgainBO.getChannelId())){
						final String sub_stat_type = "sf";
						String sub_spDayKey = new StringBuilder().append(sub_stat_type).append("_")
								.append(failAgainBO.getSpId()).append("_")
								.append(failAgainBO.getChannelId()).append("_")
				    			.append(failAgainBO.getOtype()).append("_")
								.append(failAgainBO.getProvince()).append("_20")
								.append(failAgainBO.getTaskId().substring(0,6)).toString();
						setMapValue(provinceCountMapMms,sub_spDayKey,contentSize,serviceId);
					}else{
						final String sub_stat_type = "ss";
						String sub_spDayKey = new StringBuilder().append(sub_stat_type).append("_")
								.append(failAgainBO.getSpId()).append("_")
								.append(failAgainBO.getChannelId()).append("_")
				    			.append(failAgainBO.getOtype()).append("_")
								.append(failAgainBO.getProvince()).append("_20")
								.append(failAgainBO.getTaskId().substring(0,6)).toString();
						setMapValue(provinceCountMapMms,sub_spDayKey,contentSize,serviceId);
					}
					if(StringUtils.isNotBlank(resend_channelId)){
						String sub_stat_type = "ss";
						if("0".equals(resend_channelId)){
							sub_stat_type = "sf";
						}
						String sub_spDayKey = new StringBuilder()
								.append(sub_stat_type).append("_")
								.append(failAgainBO.getSpId()).append("_")
								.append(resend_channelId).append("_")
				    			.append(failAgainBO.getOtype()).append("_")
								.append(failAgainBO.getProvince()).append("_20")
								.append(failAgainBO.getTaskId().substring(0,6)).toString();
						// Negative here becomes an increase once repairItem subtracts it. Example:
						// 3 parts moved to channel 8 add 3 to ss_<sp>_8_... and take 3 from the
						// original channel's key.
						setMapValue(provinceCountMapMms,sub_spDayKey,-contentSize,serviceId);
					}
					
				}else{
					setMapValue(provinceCountMapSms,spDayKey,contentSize,serviceId);
					
					if("0".equals(failAgainBO.getChannelId())){
						final String sub_stat_type = "sf";
						String sub_spDayKey = new StringBuilder().append(sub_stat_type).append("_")
								.append(failAgainBO.getSpId()).append("_")
								.append(failAgainBO.getChannelId()).append("_")
				    			.append(failAgainBO.getOtype()).append("_")
								.append(failAgainBO.getProvince()).append("_20")
								.append(failAgainBO.getTaskId().substring(0,6)).toString();
						setMapValue(provinceCountMapSms,sub_spDayKey,contentSize,serviceId);
					}else{
						final String sub_stat_type = "ss";
						String sub_spDayKey = new StringBuilder().append(sub_stat_type).append("_")
								.append(failAgainBO.getSpId()).append("_")
								.append(failAgainBO.getChannelId()).append("_")
				    			.append(failAgainBO.getOtype()).append("_")
								.append(failAgainBO.getProvince()).append("_20")
								.append(failAgainBO.getTaskId().substring(0,6)).toString();
						setMapValue(provinceCountMapSms,sub_spDayKey,contentSize,serviceId);
					}
					if(StringUtils.isNotBlank(resend_channelId)){
						String sub_stat_type = "ss";
						if("0".equals(resend_channelId)){
							sub_stat_type = "sf";
						}
						String sub_spDayKey = new StringBuilder()
				    			.append(sub_stat_type).append("_")
				    			.append(failAgainBO.getSpId()).append("_")
								.append(resend_channelId).append("_")
				    			.append(failAgainBO.getOtype()).append("_")
								.append(failAgainBO.getProvince()).append("_20")
								.append(failAgainBO.getTaskId().substring(0,6)).toString();
						setMapValue(provinceCountMapSms,sub_spDayKey,-contentSize,serviceId);
					}
				}
				
				
				// The web task map counts the mmsweb and web sources only, keyed by the full task
				// id.
				if(MMS_WEB_SOURCE.equals(source) || WEB_SOURCE.equals(source)){
					String field = new StringBuilder().append(stat_type).append("_")
	    					.append(failAgainBO.getTaskId()).toString();
					setMapValue(webSendCountMap,field,contentSize,serviceId);
					
				}
				String spSendCountKey = new StringBuilder().append(stat_type).append("_")
	    				.append(failAgainBO.getSpId()).append("_20")
	    				.append(failAgainBO.getTaskId().substring(0,6)).toString();
				if(MMS_WEB_SOURCE.equals(source) || MMS_API_SOURCE.equals(source)){
					setMapValue(spSendCountMapMms,spSendCountKey,contentSize,serviceId);
				}else{
					setMapValue(spSendCountMapSms,spSendCountKey,contentSize,serviceId);
					
				}
				String spDaySignKey = new StringBuilder().append(stat_type).append("_")
	    				.append(failAgainBO.getSpId()).append("_")
	    				.append(failAgainBO.getChannelId()).append("_")
	    				.append(failAgainBO.getOtype()).append("_")
	    				.append(failAgainBO.getSign()).append("_20")
	    				.append(failAgainBO.getTaskId().substring(0,6)).toString();
				setMapValue(spDaySignSendCountMap,spDaySignKey,contentSize,serviceId);
				
				
			}else{//其余记录移出列表，另存为长短信日志
				// Removal goes through the iterator, so the list given by the caller must support
				// remove.
				iterator.remove();
				longSmsLogList.add(failAgainBO);
			}
			
        }
		FailAgainParamsBO failAgainParamsBO = new FailAgainParamsBO();
		failAgainParamsBO.setFeeCount(feeCount);
		failAgainParamsBO.setProvinceCountMapSms(provinceCountMapSms);
		failAgainParamsBO.setProvinceCountMapMms(provinceCountMapMms);
		failAgainParamsBO.setWebSendCountMap(webSendCountMap);
		failAgainParamsBO.setSpSendCountMapSms(spSendCountMapSms);
		failAgainParamsBO.setSpSendCountMapMms(spSendCountMapMms);
		failAgainParamsBO.setSpDaySignSendCountMap(spDaySignSendCountMap);
        failAgainParamsBO.setLongSmsLogList(longSmsLogList);
        failAgainParamsBO.setLtFeeCount(ltCount);
        failAgainParamsBO.setYdFeeCount(ydCount);
        failAgainParamsBO.setDxFeeCount(dxCount);
		logger.info("failAgainSummaryList failAgainParamsBO result:" + failAgainParamsBO + "," + serviceId);
		failAgainParamsBO.setLongSmsIdList(longSmsId);
        long summaryEndTime = System.currentTimeMillis();
		logger.info("foreach summary cost time:" + (summaryEndTime-summaryStartTime) + "ms," + serviceId);
		return failAgainParamsBO;
	}
	
	/**
	 * Adds value to the current count, or starts the key at value. Negative values are allowed and
	 * can leave a key at 0 or below.
	 */
	private void setMapValue(Map<String, Integer> map, String key, Integer value,Long serviceId) {
		logger.debug("setMapValue key:" + key + ",value:" + value + ",serviceId:" + serviceId);
        if (map.containsKey(key)) {
            map.put(key, map.get(key) + value);
        } else {
            map.put(key, value);
        }
    }
	
	/**
	 * Writes one JSON object per line. A record that fails to serialise is logged and skipped, and
	 * the rest of the file is still written. Returns false when the file could not be written.
	 */
	private boolean writeFileLog(String jsonFileName, List<FailAgainBO> listReportFromDB) {
        BufferedWriter bufferedWriter=null;
	       try{
	           // FileWriter replaces any existing file of this name and writes in the platform
	           // default charset.
	           bufferedWriter = new BufferedWriter(new FileWriter(jsonFileName));
	    	   for(FailAgainBO failAgainBO: listReportFromDB){
	    		   try{
	    			   bufferedWriter.write(JSONObject.toJSONString(failAgainBO)); 
		   	           bufferedWriter.newLine();
		    	   } catch (Exception e) {
		    		   logger.error("this line:" + failAgainBO + "to json exception:" + e.getMessage(),e);
	    		   }
	    	   }
	    	   // Returns true even when some records were skipped; only a failure to open, write
	    	   // or flush returns false.
	    	   bufferedWriter.flush();
	    	   return true;
	       } catch (Exception e) {
	    	   logger.error("file:" + jsonFileName + ", write exception:"+ e.getMessage(),e);
	    	   return false;
	       } finally{
	    	   if(bufferedWriter!=null){
	    		   try{
	    			   // A failure on close is logged but does not change the value already
	    			   // chosen.
	    			   bufferedWriter.close();
	    		   }catch(IOException e){
	    			   logger.error("file:" + jsonFileName + ", writer close exception:"+ e.getMessage(),e);
	    		   }
		       }
	       }
	}
	
	/**
	 * Reads one page for the task's againType: 1, 2 and 0 each use their own query, and any other
	 * type yields null, which runAgainSend treats as no rows. Type 0 pages also drop incomplete
	 * multipart groups, and every type drops rows of cancelled send tasks.
	 */
	private List<FailAgainBO> getDBResult(String againType, Map<String, String> map, String lastId, int pageSize, long serviceId) throws SQLException{
		logger.info("againType:" + againType + ",lastId:" + lastId + ",pageSize:" + pageSize + ",serviceId:" + serviceId);
		List<FailAgainBO> result = null;
		if("1".equals(againType)){
            result = dao.listSubmitNoReport(map, pageSize, lastId, serviceId);
        }else if("2".equals(againType)){
            result = dao.listNoReportFromDB(map, pageSize, lastId, serviceId);
        }else if("0".equals(againType)){
        	result = dao.listReportFromDB(map, pageSize, lastId, serviceId);
			//处理因分包导致的数据不完整的情况
        	List<FailAgainBO> finalList = new LinkedList<>();
			// Groups by task, number and part count, and keeps a group only when the rows present
			// match its sizes. Example: sizes 3 with only two parts read drops both, and two rows
			// with sizes 1 for one task and number are dropped as well.
			Map<String, List<FailAgainBO>> collect = result.stream().collect(Collectors.groupingBy(e -> (e.getTaskId() + "-" + e.getMdn() + "-" + e.getSizes())));
			for (Map.Entry<String, List<FailAgainBO>> entry : collect.entrySet()) {
				List<FailAgainBO> value = entry.getValue();
				FailAgainBO failAgainBO = value.get(0);
				//取第一个的分包总数，比较集合实际总数。相等的话加入finalList,不相等的话省略这个key对应的所有长短信数据
				if(Objects.equals(failAgainBO.getSizes(),String.valueOf(value.size()))){
					finalList.addAll(value);
				}else{
					logger.info("key:" + entry.getKey() + ",size != list.size(), serviceId:" + serviceId + ",list:" + value);
				}
			}
			result = finalList;
        }else{
        	logger.debug("againType is null");
        }
        if (CollectionUtils.isNotEmpty(result)) {
			// Taken before cancelled rows are removed, so the recursion below can still move past
			// a page that becomes empty.
			String pageMinId = String.valueOf(result.stream().mapToLong(e -> Long.parseLong(e.getId())).min().getAsLong());
			//剔除系统取消的
			String againTaskId = map.get("id");
			List<String> sendTaskIds = excludeCanceledTaskMap.get(againTaskId);
			if(sendTaskIds == null){
				// Loaded from the database once per task run; later pages reuse the cached list.
				sendTaskIds = dao.selectCanceledTaskList(map);
				excludeCanceledTaskMap.put(againTaskId,sendTaskIds);
			}
			if (CollectionUtils.isNotEmpty(sendTaskIds)) {
				Set<String> removedTask = new HashSet<>();
				Iterator<FailAgainBO> resultIterator = result.iterator();
				while (resultIterator.hasNext()) {
					FailAgainBO againBO = resultIterator.next();
					String taskId = againBO.getTaskId();
					if(sendTaskIds.contains(taskId)){
						removedTask.add(taskId);
						resultIterator.remove();
					}
				}
				logger.info("fa-task-" + againTaskId + ",重提排除已取消的taskIds:" + removedTask + ",查询范围内全部取消的TaskId:" + sendTaskIds);
			}
			// A page made only of cancelled-task rows is skipped, and the page below it is fetched.
			if (result.isEmpty()) {
				// Each page made only of cancelled rows adds one call depth, until a page keeps a
				// row or the query returns nothing.
				return getDBResult(againType, map, pageMinId, pageSize, serviceId);
			}
		}
		return result;
	}
	
	/**
	 * Counts the record against the task's length, then builds the new message for
	 * resend_channelId and hands it to pushMessage. With a null resend_channelId the record is
	 * counted but nothing is sent. Any exception is logged per record, so the rest of the pack
	 * still goes out.
	 */
	private void send(String channelId, String resend_channelId, FailAgainBO failAgainBO, Map<String,String> map, AtomicInteger atl,long serviceId,String againType,Map<String,String> priceMap, Map<String, List<FailAgainBO>> longSmsMap){
		try{
			String againId = map.get("id");
			String val = map.get("length");
			Integer total = null;
			if(val != null && val.length() > 0 && !"0".equals(val)){
				total = Integer.valueOf(val);
			}
			// The counter is shared by every pack thread of the task, so the limit holds across
			// threads.
			int count = atl.incrementAndGet();
			logger.debug("本次任务ID:"+ againId +",重提总数:" + val + ",当前计数:" + count);
			// Example: with length 500 and 500 already counted, the next call reaches 501, takes
			// it back and writes 1 to fa-task-<id>, so the page loop stops after this page.
			if(total != null && count > total){
				logger.info("本次任务ID:"+ againId + ",已超过最大重提条数,本次不再执行,当前计数:" + count + ",重提总数:" + total + ",serviceId:" + serviceId);
				atl.decrementAndGet();
				JedisUtil.set("fa-task-"+map.get("id"), "1");
				return;
			}
			if(resend_channelId != null){
				String id = failAgainBO.getId();
				String source = failAgainBO.getSource();
				String mdn = failAgainBO.getMdn();
				String taskid = failAgainBO.getTaskId();
				String spid = failAgainBO.getSpId();
				String content = failAgainBO.getContent();
				String callmdn = failAgainBO.getCallMdn();
				String size = failAgainBO.getSizes();
				String sn = failAgainBO.getSn();
				String num = failAgainBO.getNum();
				String stat = failAgainBO.getStatDesc();
				String msgId = failAgainBO.getMsgId();
				String sendtime = failAgainBO.getSendTime();
				String otype = failAgainBO.getOtype();
				String province = failAgainBO.getProvince();
				String sign = failAgainBO.getSign();
				String starttime = map.get("starttime");
				String endtime = map.get("endtime");

				// A value starting with g names a group; the rest of the string and the old
				// channel are passed to pick one channel, which replaces resend_channelId for this
				// record only.
				if(resend_channelId.startsWith("g")){//分组
					String gId = resend_channelId.substring(1);
					resend_channelId = ReturnCodeReSendHandler.getSpGroupWeightOneChannel(gId,channelId);
					logger.info("本次任务ID:"+ taskid + ",resend_channelId:" + resend_channelId);
				}
				JSONObject json = new JSONObject();
				// "".endsWith(source) is true only for an empty source, so the source is derived
				// only when it is null or empty. The 13th character of an 18-or-more character
				// task id decides: 2 gives web, otherwise a number starting with 00 gives interapi
				// and any other gives api.
				if((source == null || "".endsWith(source)) && (taskid!=null && taskid.length()>=18)){
					String serverId = taskid.substring(12,13);
					if(!serverId.equals("2")){
						if(mdn.startsWith("00")){
							source = "interapi";//00开头的号码
						}else{
							source = "api";
						}
					}else{
						source = "web";
					}					
				}
				
				json.put("source",source);
				json.put("mdn", mdn);
				json.put("spId", spid);
				json.put("content", content);
				json.put("taskId", taskid);
				logger.info("本次任务ID:"+ taskid + ",otype:"+otype+",priceMap:" + priceMap + ",serviceId:" + serviceId);
				// The price is picked by otype, and unknown otypes use the lt price. An empty
				// priceMap, as for postpaid or count billing, adds no price.
				if(!priceMap.isEmpty()){
					if("1".equals(otype)){
						json.put("price", priceMap.get("ltPrice"));
					}else if("2".equals(otype)){
						json.put("price", priceMap.get("ydPrice"));
					}else if("3".equals(otype)){
						json.put("price", priceMap.get("dxPrice"));
					}else{
						json.put("price", priceMap.get("ltPrice"));
					}
				}
				
				//处理签名通道接入码
				String oldPrefix = ChannelBackCodeHandler.getChannelAccesNum(channelId);
				String newPrefix = ChannelBackCodeHandler.getChannelAccesNum(resend_channelId);
				String newcallmdn = null;
				if(content != null && !"".equals(content)){
					String newcallmdn_paid = ReturnCodeReSendHandler.getSignChannelAccess(content, channelId, resend_channelId, callmdn, spid, oldPrefix, newPrefix, otype,sn,taskid,mdn,"");
					if(newcallmdn_paid != null){
						// A result of the form channel:number switches the resend channel as well;
						// split with limit 2 keeps any later colon in the number.
						if(newcallmdn_paid.contains(":")){
							String ss[] = newcallmdn_paid.split(":", 2);
							newcallmdn = ss[1];
							String new_resend_channelId = ss[0];
							logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid + ",newcallmdn:" + newcallmdn + ",old_resend_channelId:" + resend_channelId + ",new_resend_channelId:" + new_resend_channelId + ",serverId:" + serviceId);
							resend_channelId = ss[0];
						}else{
							newcallmdn = newcallmdn_paid;
							logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid + ",oldcallmdn:" + callmdn + ",newcallmdn:" + newcallmdn + ",new_resend_channelId:" + resend_channelId + ",serverId:" + serviceId);
						}
					}
				}
				// Without a signature-based number, the old prefix in the calling number is
				// replaced by the new one. replaceFirst reads oldPrefix as a regular expression.
				if(newcallmdn == null && callmdn != null && oldPrefix != null && newPrefix != null){
					if(StringUtils.isNotBlank(oldPrefix)){
						oldPrefix = oldPrefix.trim();
					}
					if(StringUtils.isNotBlank(newPrefix)){
						newPrefix = newPrefix.trim();
					}
					newcallmdn = callmdn.replaceFirst(oldPrefix, newPrefix);
				}
				logger.info( "mdn:" + mdn + ",taskId:" + taskid + ",oldPrefix:" + oldPrefix + ",newPrefix:" + newPrefix + ",callmdn:" + callmdn + ",newcallmdn:" + newcallmdn + ",serverId:" + serviceId);
					
				String extendNum = map.get("extendNum");
				// A task-level extension number overrides every value chosen above with the new
				// prefix plus the extension.
				if (StringUtils.isNotBlank(extendNum)) {
					newcallmdn = newPrefix + extendNum;
				}
					
				json.put("callMdn", newcallmdn);
				json.put("size", size);
				json.put("version", "smsapp");
				json.put("again_send", "arrive");
				if(sn != null && !"".equals(sn)){
					json.put("sn", sn);
				}
				//处理长短信
				if(StringUtils.isNotBlank(size) && Integer.parseInt(size)>1){// 长短信
					int totalSize = Integer.parseInt(size);
					if (StringUtils.isNotBlank(sn) && sn.startsWith("cmpp:")) {
						StringBuffer strSn = new StringBuffer(sn);
						for(int i=1;i<totalSize;i++){
							String key = taskid + "-" + mdn + "-" + i + "-" + size;
							FailAgainBO longSms = longSmsMap.get(key).get(0);
							String prefixStr = StringUtil.getPrefixSubString(sn, ":");
							// replaceAll also reads prefixStr as a regular expression.
							strSn.append(",").append(longSms.getSn().replaceAll(prefixStr, ""));//去掉前缀
						}
						json.put("sn", strSn.toString());
						
					}
				}
				// The report line still carries the original channel and calling number; only the
				// appended RESEND_CHANNELID names the new channel.
				String msg = UnKnowReportTaskHandler.getReportString(spid,taskid,msgId,mdn,callmdn,num,size,sn,source,content,channelId,stat,sendtime,"","","");
				msg = msg + "\t" + "RESEND_CHANNELID=" + resend_channelId;
					
				pushMessage(msg,content,resend_channelId,json);
			}
		}catch(Exception e){
			logger.error("run error:" + map + "_" + e.getMessage(), e);
		}
	}
	
	/**
	 * Pushes the report line to the again_send_indb destination, through the MQ handler or to
	 * Redis list database 0. When there is content, it also queues the JSON on the pm_ list of the
	 * resend channel.
	 */
	private void pushMessage(String msg, String content, String resend_channelId, JSONObject json){
		if("rocket".equals(mq_type)){
			logger.info("mq send");
			boolean send_result = sendToMQHandler.send(msg, "again_send_indb", "again2");
			logger.info("send_result:" + send_result + ",again_send_indb," + msg);
		}else{
			logger.info("redis send");
			Long len2 = JedisUtil.lpush(0,"again_send_indb",msg);
			logger.info("len2:" + len2 + ",again_send_indb," + msg);
		} 
		if(content != null && !"".equals(content)){
			long begin = System.currentTimeMillis();
			long d1 = System.currentTimeMillis() - begin;
			begin = System.currentTimeMillis();
			long d2 = System.currentTimeMillis() - begin;
			begin = System.currentTimeMillis();
			String taskId = json.getString("taskId");
			String mdn = json.getString("mdn");
			// The nx_ key joins channel, task id and number with no separator; it is deleted
			// before the push so the resent message is not blocked by an earlier mark.
			String resendKeyFlag = "nx_"+resend_channelId+taskId+mdn;
			
			Long delCount = JedisUtil.del(resendKeyFlag);
			if(delCount != null){
				logger.info("del success resendKeyFlag:" +resendKeyFlag+",delCount:"+delCount);
			}
			// Lists are named pm_ plus the resend channel id, in the database that
			// Constants.CHANNEL_QUEUE_INDEX selects.
			Long queue_size = JedisUtil.lpush(Constants.CHANNEL_QUEUE_INDEX, "pm_" +  resend_channelId, json.toJSONString());
			long d3 = System.currentTimeMillis() - begin;
			logger.info("pm_" + resend_channelId + ",len:" + queue_size + ",lpush:" + json + "(" + d1 + "," + d2 + "," + d3 + "ms)");
		}
		
	}
	
	/**
	 * Returns 0 only when SpChargeHandler answers with a flag of 0; a missing flag, any other
	 * value or an exception gives 1, which runAgainSend treats as a refusal.
	 */
	private static int bsQuery_apiV2(String spid,long allnumber,String userId,String sub_account_billing_mode){
		int lockReserveResult = 1;
		long begin = System.currentTimeMillis();
		
		try {
			Map<String, Long> resultMap = SpChargeHandler.validDayMonthChargeOperate(spid, userId, allnumber, sub_account_billing_mode);
			
			// flag is a Long, and comparing it with 0 unboxes it, so a present but null flag would
			// throw and be caught as a refusal.
			if(resultMap.containsKey("flag")) {
				if( resultMap.get("flag") == 0){
		    		lockReserveResult = 0;
		    	}
			}

			long duration = System.currentTimeMillis() - begin;
			logger.info(spid+","+allnumber+",checkfee:"+lockReserveResult+"("+duration+"ms)");
		} catch (Exception e) {
			logger.error(spid+","+allnumber+"_"+e.getMessage(),e);
		}
		return lockReserveResult;
	}
	
	/**
	 * Money version of the same check, with the same result rule: 0 only for a flag of 0,
	 * otherwise 1.
	 */
	private static int bsQuery_money(String spId,long allMoney){
		
		int lockReserveResult = 1;
		long begin = System.currentTimeMillis();
		
		try {
			Map<String, Long> resultMap = SpChargeHandler.validDayMonthChargeMoney(spId, allMoney);
			if(resultMap.containsKey("flag")) {
				if( resultMap.get("flag") ==0){
		    		lockReserveResult = 0;
		    	}
			}
			
			long duration = System.currentTimeMillis() - begin;
			logger.info(spId+","+allMoney+",checkFee result:"+lockReserveResult+"("+duration+"ms)");
			
		} catch (Exception e) {
			logger.error(spId+",checkFee:"+allMoney+"exception:"+e.getMessage(),e);
		}
		
		return lockReserveResult;
		
	}
	
	/**
	 * 按汇总结果批量修正各统计数据
	 */
	private void bitchRepairSmsSummary(Map<String, Integer> provinceCountMapSms,Map<String, Integer> provinceCountMapMms,
			Map<String, Integer> webSendCountMap,Map<String, Integer> spSendCountMapSms,Map<String, Integer> spSendCountMapMms,
			Map<String, Integer> spDaySignSendCountMap,long serviceId){
		// Subtracts each summary map from its Redis hash for the current 30 second slot. The six
		// maps are handled in turn, and a failure in one does not stop the rest.
		long begin = System.currentTimeMillis();
		String key,key_flag;
		// Rounds the epoch second down to a multiple of 30. Example: 1700000017 gives 56666667 *
		// 30 = 1700000010.
		long pnow = System.currentTimeMillis()/1000/30*30;
		key = "provc_sum_" + pnow;
		key_flag = "provc_sum_flag";
		repairItem(provinceCountMapSms, pnow, key_flag, key, serviceId);
		key = "provc_mms_sum_" + pnow;
		key_flag = "provc_mms_sum_flag";
		repairItem(provinceCountMapMms, pnow, key_flag, key, serviceId);
		key = "web_ts_" + pnow;
		key_flag = "web_send_task_summary_flag";
		repairItem(webSendCountMap, pnow, key_flag, key, serviceId);
		key = "sp_sum_" + pnow;
		key_flag = "sp_sum_flag";
		repairItem(spSendCountMapSms, pnow, key_flag, key, serviceId);
		key = "sp_mms_sum_" + pnow;
		key_flag = "sp_mms_sum_flag";
		repairItem(spSendCountMapMms, pnow, key_flag, key, serviceId);
		key = "signc_sum_" + pnow;
		key_flag = "signc_sum_flag";
		repairItem(spDaySignSendCountMap, pnow, key_flag, key, serviceId);
		long end = System.currentTimeMillis();
		logger.info("bitchRepairSmsSummary cost:" + (end-begin) + "ms,serviceId:" + serviceId);
	}
	
	/**
	 * Queues all changes of one map in a single pipeline and sends them with sync. An empty map
	 * sends no commands, and any failure is logged and the map's changes are dropped.
	 */
	private void repairItem(Map<String, Integer> countMap,long pnow,String key_flag,String key,long serviceId){

		Pipeline pipelined = null;
		Jedis jedis = null;
		try{
			jedis = JedisUtil.getJedis();
			pipelined = jedis.pipelined();
			for(Map.Entry<String, Integer> entry:countMap.entrySet()){
				// Marks the slot in the flag hash with 0; it is repeated for each entry but always
				// writes the same field and value.
				pipelined.hset(key_flag, String.valueOf(pnow), "0");
				// Subtracting turns the map's positive counts into decrements and its negative
				// resend-channel counts into increments.
				pipelined.hincrBy(key, entry.getKey(), -entry.getValue());
				logger.info("repairItem serviceId:" + serviceId + ",key:" + key + ",key_flag:" + key_flag + ",key name:"+ entry.getKey() + ",key value:-" + entry.getValue());
			}
			pipelined.sync();
			logger.info("repairItem serviceId:" + serviceId + ",countMap count:"+ countMap.size()+",key:"+key+",key_flag:"+key_flag);
		}catch(Exception e){
			logger.error("repairItem serviceId:" + serviceId + ",countMap count:"+ countMap.size()+",key:"+key+",key_flag:"+key_flag+",exception:"+e.getMessage(), e);
			return;
		}finally{
			if(pipelined!=null){
				try{
					pipelined.close();
				}catch(Exception e){
					logger.error("redis pipeline close error:"+e.getMessage(),e);
				}
			}
			if(jedis!=null){
				// The connection goes back through JedisUtil on both success and failure.
				JedisUtil.closeJedis(jedis);
			}
		}
	}
	
	/**
	 * Single-record form of the summary correction: it takes 1 from the province, web, sp and sign
	 * counts of one record in the current 30 second slot. The mmsweb, webmms and mmsapi sources
	 * use the MMS hashes.
	 */
	private void repairSmsSummary(String spid, String channelid, String taskid, String source, String otype, String province, String sign, long serviceId){
		try{
			long begin = System.currentTimeMillis();
			
			String stat_type = "af";
			
			StringBuffer sb1 = new StringBuffer();
			String key;
			String key_flag;
			long pnow = System.currentTimeMillis()/1000/30*30;
			key = "provc_sum_" + pnow;
			key_flag = "provc_sum_flag";
			if("mmsweb".equals(source) || "webmms".equals(source) || "mmsapi".equals(source)){
				key = "provc_mms_sum_" + pnow;
				key_flag = "provc_mms_sum_flag";
			}
			String spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_")
					.append(channelid).append("_")
	    			.append(otype).append("_")
					.append(province).append("_20")
					.append(taskid.substring(0,6)).toString();
			
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, -1L);
			logger.info("taskid:" + taskid + ",key:" + spDayKey + ",pnow:" + pnow + ",provc_sum(" + (System.currentTimeMillis() - begin) + "ms),serviceId:" + serviceId);
			
			// The web task count is corrected only for the mmsweb, webmms and web sources.
			if("mmsweb".equals(source) || "webmms".equals(source) || "web".equals(source)){//web短信
				begin = System.currentTimeMillis();
				
				key = "web_ts_" + pnow;
				StringBuffer sb = new StringBuffer();
				String field = sb.append(stat_type).append("_")
						.append(taskid).toString();
				JedisUtil.hset("web_send_task_summary_flag", String.valueOf(pnow), "0");
				JedisUtil.hincby(key, field, -1L);
				logger.info("web_sum key: " + key + ",field:" + field + "(" + (System.currentTimeMillis() - begin) + "ms),serviceId:" + serviceId);
			}
			
			begin = System.currentTimeMillis();
			sb1 = new StringBuffer();
			key_flag = "sp_sum_flag";
			key = "sp_sum_" + pnow;
			if("mmsweb".equals(source) || "webmms".equals(source) || "mmsapi".equals(source)){
				key = "sp_mms_sum_" + pnow;
				key_flag = "sp_mms_sum_flag";
			}
			spDayKey = sb1.append(stat_type).append("_")
					.append(spid).append("_20")
					.append(taskid.substring(0,6)).toString();
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, -1L);
			logger.info("taskid:" + taskid + ",key:" + spDayKey + ",pnow:" + pnow + ",sp_sum(" + (System.currentTimeMillis() - begin) + "ms),serviceId:" + serviceId);
			
			//sign
			begin = System.currentTimeMillis();
			key = "signc_sum_" + pnow;
			key_flag = "signc_sum_flag";
			StringBuffer sb2 = new StringBuffer();
			spDayKey = sb2.append(stat_type).append("_")
					.append(spid).append("_")
					.append(channelid).append("_")
	    			.append(otype).append("_")
	    			.append(sign).append("_20")
					.append(taskid.substring(0,6)).toString();
			JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
			JedisUtil.hincby(key, spDayKey, -1L);
			logger.info("taskid:" + taskid + ",key:" + spDayKey + ",pnow:" + pnow + ",sign_sum(" + (System.currentTimeMillis() - begin) + "ms),serviceId:" + serviceId);
		}catch(Exception e){
			logger.warn("repairSmsSummary error: " + e.getMessage() + ",serviceId:" + serviceId, e);
		}
	}
	
	/**
	 * Sends one pack of records on its own thread and counts down the shared latch when done, so
	 * runAgainSend can wait for all packs of a page.
	 */
	class SendMsgThread extends Thread{
		private final List<FailAgainBO> listReportFromDB;
		private final CountDownLatch cdl;
		private final Map<String, String> map;
		private final AtomicInteger atl;
		private final FailAgainParamsBO failAgainParamsResult;
		private final long serviceId;
		private final Map<String,String> priceMap;
		
	    public SendMsgThread(List<FailAgainBO> listReportFromDB,CountDownLatch cdl, Map<String, String> map, AtomicInteger atl, long serviceId, Map<String,String> priceMap,FailAgainParamsBO failAgainParamsResult) {
	        this.listReportFromDB = listReportFromDB;
	        this.cdl = cdl;
	        this.map = map;
	        this.atl = atl;
	        this.serviceId = serviceId;
	        this.priceMap = priceMap;
	        this.failAgainParamsResult = failAgainParamsResult;
	        // Starting inside the constructor means the thread runs before the creating loop moves
	        // on; every field above is set first.
	        start();
	    }

	    @Override
	    public void run(){
	    	try{
	    		logger.info("start send msg, current count:" + cdl.getCount() + "this length:" + listReportFromDB.size() + ",priceMap:" + priceMap + ",serviceId:" + serviceId);
				List<FailAgainBO> longSmsLogList = failAgainParamsResult.getLongSmsLogList();
				Map<String, List<FailAgainBO>> longSmsMap = new HashMap<String, List<FailAgainBO>>();
				if(CollectionUtils.isNotEmpty(longSmsLogList)){
					// The map is built from the whole page's removed records, and each pack builds
					// its own copy. Example key: task T, number N, part 2 of 3 gives T-N-2-3.
					longSmsMap = longSmsLogList.stream().collect(Collectors.groupingBy(e1->(e1.getTaskId() + "-" + e1.getMdn() + "-" + e1.getNum() + "-" + e1.getSizes())));
				}
	    		String channelId = map.get("oldchannel");
	    		String resend_channelId = map.get("newchannel");
	    		String againType = map.get("againType");
	    		for(int i=0; i<listReportFromDB.size(); i++){
	    			FailAgainBO again_send_record = listReportFromDB.get(i);
	    			// A null entry is skipped and is not counted against the task's length.
	    			if(again_send_record!=null){
	    				send(channelId, resend_channelId, again_send_record, map, atl, serviceId, againType, priceMap,longSmsMap);
	    			}
	    		}
	    	}catch(Exception e){
		    	logger.error("process line error: " + e.getMessage(), e);
		    }finally{
		    	if(cdl!=null){
		    		logger.info("start count down, current count:" + cdl.getCount() + ",serviceId:" + serviceId);
		    		// Counting down in finally keeps an exception in one pack from holding
		    		// runAgainSend until its 600 second timeout.
		    		cdl.countDown();
		    	}
		    }
	    }
	}
	
	
}
