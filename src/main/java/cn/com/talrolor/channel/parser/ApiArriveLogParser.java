/*
 * Turns delivery-report log lines into status reports and sends each one down a socket (CMPP)
 * path, an HTTP API path, or both. parseMsg parses a line with the inherited parse, copies OTYPE,
 * HTTPEXTEND and SELECTTYPE from the CMPPCALL JSON into the record, then hands it to processLine.
 * processLine drops SP/channel pairs listed as no-insert. When userMongoFlag is "1" it tries the
 * MongoDB socket push (processSocketArrive); otherwise it tries the MySQL socket insert
 * (processSocketArriveFromMysql). If no socket report was made and SOURCE contains "api", it
 * writes the HTTP report. The failure-code rewrite is shared by processSocketArrive, parserApiSp
 * and getReturnCode: look up DESC in ReportReturnCodeHandler's map, try keys spId_channel, spId_0,
 * 0_channel, 0_0, then repeat with the "*******" entry. All configuration lives in static fields
 * read once when the class loads.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsHttpApiArriveDAO;
import cn.com.talrolor.channel.dao.SmsSocketApiArriveDAO;
import cn.com.talrolor.channel.parser.handler.ReportCodeHandler;
import cn.com.talrolor.channel.parser.handler.ReportReturnCodeHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.UserInfoHandler;
import cn.com.talrolor.channel.parser.handler.XuniSendRuleConfigSyncHandler;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiArriveLogParser extends LogParser {

	private static Logger logger = LoggerFactory.getLogger(ApiArriveLogParser.class);
	/**
	 * FastDateFormat is thread-safe, so this one instance serves every method. It writes 14-digit
	 * yyyyMMddHHmmss strings for SENDTIME and ARRIVE_TIME.
	 */
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * Falls back to 24 * 60 = 1440 when the key is not configured.
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 24 * 60);
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	/**
	 * Only the exact value "1" picks the MongoDB branches in processLine. Any other value,
	 * including null, picks the MySQL/DAO branches.
	 */
	private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
	/**
	 * parserApiSp tests membership with contains(spId + ","), so each id in this list needs a
	 * trailing comma. For example, "101,102," matches SP 102, but "101,102" does not.
	 */
	private static String jiankang_spid = SystemMessage.getString("jiankang_spid");
	/**
	 * This key is looked up in SystemConfigRefreshUtil's map on every parserApiSp call, not cached
	 * like the fields above.
	 */
	private static final String REPORT_SUM_SPID = "report_sum_spid";
	/**
	 * 同一个sn推送给Sp的开关
	 * 0：不论sn是否重复都推送
	 * 1：只推送一次
	 */
	private static String cmppReportRepeatFlag = SystemMessage.getString("cmppReportRepeatFlag","0");

	@Override
	public void parseMsg(String msg) {
		try {
			// The parsed map uses upper-case field names such as SPID, TASKID, MDN, SN, NUM and
			// SIZES. Every later method reads these names.
			Map obj = parse(msg);
			String spId = (String) obj.get("SPID");
			// The literal string "null" counts as a missing SPID, the same as null or empty.
			if (spId == null || "".equals(spId) || "null".equals(spId)) {
				return;
			}
			String cmppCall = (String) obj.get("CMPPCALL");
			// Only non-blank JSON values overwrite record fields. If the JSON fails to parse, the
			// error is logged and the record goes to processLine unchanged.
			if(StringUtils.isNotBlank(cmppCall)&&!"null".equals(cmppCall)) {
				try {
					JSONObject json = JSONObject.parseObject(cmppCall);
					String otype = json.getString("OTYPE");
					String httpExtend = json.getString("httpExtend");
					String selectType = json.getString("selectType");
					if(StringUtils.isNotBlank(otype)){
						// An OTYPE copied here makes parserApiSp parse this value instead of
						// deriving the type from the MDN.
						obj.put("OTYPE",otype);
					}
					if(StringUtils.isNotBlank(httpExtend)){
						obj.put("HTTPEXTEND",httpExtend);
					}
					if(StringUtils.isNotBlank(selectType)){
						obj.put("SELECTTYPE",selectType);
					}
				} catch (Exception e) {
					logger.error("ApiArriveLogParser cmppCall json error:" + e.getMessage(), e);
				}
			}
			// The 0/1 status that processLine returns is not used here.
			processLine(obj);
		}  catch (Exception e) {
			e.printStackTrace();
			logger.error(e.getMessage());
		}
	}


	@Override
	public void parseMsgs(List<String> msgs) {
		// A null list is ignored. Each message is parsed on its own, so an exception in one is
		// caught inside parseMsg and does not stop the loop.
		if(msgs != null){
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

	/**
	 * Returns 0 for a processed, skipped, null or empty record. Returns 1 only when an exception
	 * reaches the outer catch, for example a null SOURCE at the "api" check.
	 */
	public int processLine(Map record) {
		int result = 0;
		try{
			if(record != null && record.size() > 0){
				String source = (String) record.get("SOURCE");
				long begin = System.currentTimeMillis();
				boolean httpResult = false;
				boolean socketResult = false;
				String spId = (String) record.get("SPID");
				String channelid=(String)record.get("CHANNELID");
				boolean flag=false;
				// For each list, a non-blank value from XuniSendRuleConfigSyncHandler wins over
				// the SystemMessage value. Both are re-read for every record.
				String no_insert_sp=SystemMessage.getString("no_insert_sp","");
				String no_insert_channel=SystemMessage.getString("no_insert_channel","");
				String noInsertSp = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("no_insert_sp");
				if(StringUtils.isBlank(noInsertSp)){
					noInsertSp = no_insert_sp;
				}
				String noInsertChannel = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("no_insert_channel");
				if(StringUtils.isBlank(noInsertChannel)){
					noInsertChannel = no_insert_channel;
				}
				// A record is skipped only when its SPID is in the SP list and its CHANNELID is in
				// the channel list. For example, with lists "10,11" and "5", SPID 10 on channel 5
				// is skipped but SPID 10 on channel 6 is processed. An empty channel list skips
				// nothing. split does not trim, so " 11" would not match "11".
				List<String> channelList = new ArrayList<>();
				if(StringUtils.isNotBlank(noInsertChannel)){
					channelList = Arrays.asList(noInsertChannel.split(","));
				}
				//配置了不入库的sp和通道时，既不入库也不推送
				if(noInsertSp!=null&&!"".equals(noInsertSp)&&Arrays.asList(noInsertSp.split(",")).contains(spId)&& CollectionUtils.isNotEmpty(channelList)&&channelList.contains(channelid)){
					logger.info(spId+",不需要入库，不需要推送");
				}else{
					// channel_callmdn "1" means the extend number is the record's CALLMDN.
					// Otherwise it is built from the SP's prefix. A missing or empty SP entry
					// gives "0".
					Map<String,String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));

					String channelCallmdn = "0";
					if(spInfo != null && !spInfo.isEmpty()){
						channelCallmdn = spInfo.getOrDefault("channel_callmdn","0");
					}
					if (!flag) {
						
								if ("1".equals(userMongoFlag)) {
									String taskId = (String) record.get("TASKID");
									String mdn = (String) record.get("MDN");
									String sn = (String) record.get("SN");
									String content = (String) record.get("CONTENT");
									String sn_strs = "";
									// A CMPP sn looks like "cmpp:<otype>:<accessNumber>:<sn
									// list>". The split limit of 4 keeps any further colons inside
									// the sn list. For example, "cmpp:2:888:a1,a2" gives otype
									// "2", accessNumber "888" and sn_strs "a1,a2".
									if (StringUtils.isNotBlank(sn) && sn.startsWith("cmpp:")) {
										List<String> snlist = Arrays.asList(sn.split(":", 4));
										String otype = "";
										if (CollectionUtils.isNotEmpty(snlist) && snlist.size() >= 2) {
											if(StringUtils.isNotBlank(snlist.get(1))){
												otype = snlist.get(1);//otype为空时默认设为1
											}else{
												otype = "1";
											}
										}
										String accessNumber = "";
										if (CollectionUtils.isNotEmpty(snlist) && snlist.size() >= 3) {
											accessNumber = snlist.get(2);
										}
										if (CollectionUtils.isNotEmpty(snlist) && snlist.size() >= 4) {
											if(StringUtils.isNotBlank(snlist.get(3))){
												sn_strs = snlist.get(3);

											}else{
												//cmpp接口短信查询mongodb  sn表
												DBObject obj = MongoDBManager.getInstance().getTaskSn(taskId, mdn, spId);
												if (obj != null) {
													sn_strs = (String) obj.get("sn");
												} else {
													logger.info(taskId + ",cmpp接口长短信查询mongodb sn表 不存在");
													// A null sn_strs makes processSocketArrive return
													// false. That lets the HTTP path run when SOURCE
													// contains "api".
													sn_strs = null;
												}
											}

										}
										String callmdn = "";
										String accessNumberNew;
										if ("1".equals(channelCallmdn)) {
											accessNumberNew = (String) record.get("CALLMDN");
										}else {
											callmdn = UserInfoHandler.getInstance()
													.getSpInfoMap().get(spId);
											// The extend number is the SP prefix from
											// UserInfoHandler followed by the access number from
											// the SN. For example, prefix "1065" and access number
											// "88" give "106588".
											accessNumberNew = callmdn + accessNumber;
										}
										String crc = "";
										// A CRC is computed only for SPs listed in
										// Constants.crc_spid. It is lowercase hex without leading
										// zeros and uses the platform default charset, so it
										// changes if that charset changes.
										if (Constants.crc_spid != null && Constants.crc_spid.contains(spId)) {
											CRC32 crc32 = new CRC32();
											crc32.update(content.getBytes());
											crc = Long.toHexString(crc32.getValue());
										}
										socketResult = processSocketArrive(record, sn_strs, accessNumberNew, otype, crc);
										logger.info(taskId + ",callmdn：" + callmdn + ",accessNumberNew："
												+ accessNumberNew + ",sn:" + sn);
									} else {
										// A non-CMPP SN gets a socket report only when
										// SN_TASK_SELECT is "1" and MongoDB holds a task sn. The
										// otype, crc and extend number then come from that stored
										// document.
										if ("1".equals(Constants.SN_TASK_SELECT)) {
											DBObject obj = MongoDBManager.getInstance().getTaskSn(taskId, mdn, spId);
											if (obj != null) {
												sn_strs = (String) obj.get("sn");
												String otype = (String) obj.get("otype");
												String crc = (String) obj.get("crc");
												String accessNumber = (String) obj.get("callmdn");
												socketResult = processSocketArrive(record, sn_strs, accessNumber, otype, crc);
											}
										}
									}
								} else {
									// The MySQL path is tried for SPs known to UserInfoHandler or
									// when SOURCE is exactly "cmpp".
									if (UserInfoHandler.getInstance().getSpInfoMap().containsKey(spId)
											|| "cmpp".equals(source)) {
										socketResult = processSocketArriveFromMysql(record);
									}
								}
							
							// The HTTP report is written only when the socket attempt returned
							// false. A record that was pushed, or suppressed as a duplicate, by
							// the socket path never also goes to HTTP.
							if (source.contains("api") && !socketResult) {
								if ("1".equals(userMongoFlag)) {
									httpResult = parserApiSp(record);
								} else {
									SmsHttpApiArriveDAO dao = new SmsHttpApiArriveDAO();
									httpResult = dao.process(record);
								}
							}
					}
						
						long duration = System.currentTimeMillis() - begin;
						StringBuffer sb1 = new StringBuffer();
						// The log key is SPID_TASKID_MDN_NUM_MESSAGEID. Missing fields appear as
						// "null".
						sb1.append((String) record.get("SPID")).append("_").append((String) record.get("TASKID")).append("_")
								.append((String) record.get("MDN")).append("_").append(((String) record.get("NUM"))).append("_")
								.append(((String) record.get("MESSAGEID")));
						String msgId1 = sb1.toString();
						logger.info("cmpp:" + socketResult + ",http:" + httpResult +"," + msgId1 + " (" + duration + "ms)");
					
				}
						
			}
		}catch (Exception e) {
			e.printStackTrace();
			result = 1;
			logger.error("process line error: ", e);
		}
		return result;
	}

	/**
	 * Builds one JSON report per segment and pushes it through MongoDBManager.sendReport. It
	 * returns false when sn_strs is null or on any exception. It returns true after sending, and
	 * also when the send is suppressed as a duplicate.
	 */
	public static boolean processSocketArrive(Map record, String sn_strs, String accessNumber, String otype, String crc) {
		try {
			String taskId = (String) record.get("TASKID");
			if (sn_strs == null) {
				return false;
			}
			JSONObject json = new JSONObject();
			String mdn = (String) record.get("MDN");
			String spId = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			String size = (String) record.get("SIZES");
			String channelid = (String) record.get("CHANNELID");
			String arrive_time = (String) record.get("ARRIVE_TIME");
			json.put("extendNo", accessNumber);
			json.put("mdn", mdn);
			json.put("spId", spId);
			json.put("result", result);
			json.put("taskId", taskId);
			json.put("sizes", size);
			// A null or "DELIVRD" DESC is sent unchanged. Any other code goes through the
			// remapping below.
			if (desc != null && !"DELIVRD".equals(desc)) {
				String oldCode = desc;
				boolean isMatch=false;
				if (ReportReturnCodeHandler.getReturn_code_map().containsKey(desc)) {
					try {
						Map<String,String> returnCodeMap = ReportReturnCodeHandler.getReturn_code_map().get(desc);
						if(returnCodeMap != null && returnCodeMap.size() > 0){
							// Keys are tried from most to least specific, and the first non-empty
							// value wins. For SP 100 on channel 7 the order is "100_7", "100_0",
							// "0_7", "0_0".
							String newCode = returnCodeMap.get(spId+"_"+channelid);
							if(newCode != null && !"".equals(newCode)){
								desc = newCode;
								isMatch = true;
							} else{
								newCode = returnCodeMap.get(spId+"_"+0);
								if(newCode != null && !"".equals(newCode)){
									desc = newCode;
									isMatch = true;
								}else {
									newCode = returnCodeMap.get(0+"_"+channelid);
									if(newCode != null && !"".equals(newCode)){
										desc = newCode;
										isMatch= true;
									}else{
										newCode = returnCodeMap.get(0+"_"+0);
										if(newCode != null && !"".equals(newCode)){
											desc = newCode;
											isMatch= true;
										}
									}
								}
							}
							logger.info("fanhuima taskId:" + taskId + ",mdn:" + mdn+",oldCode:"+oldCode+",newCode:"+desc+"，isMatch："+isMatch);
						}
					}catch (Exception e) {
						logger.error(taskId + ",e:" + e.getMessage(), e);
					}
				} 
				// The "*******" entry is a catch-all. It is used only when the code's own entry
				// gave no mapping, and it tries the same four keys in the same order.
				if(!isMatch&&ReportReturnCodeHandler.getReturn_code_map().containsKey("*******")) {
							Map<String,String> returnCodeMap = ReportReturnCodeHandler.getReturn_code_map().get("*******");
							if(returnCodeMap != null && returnCodeMap.size() > 0){
								String newCode = returnCodeMap.get(spId+"_"+channelid);
								if(newCode != null && !"".equals(newCode)){
									desc = newCode;
								} else{
									newCode = returnCodeMap.get(spId+"_"+0);
									if(newCode != null && !"".equals(newCode)){
										desc = newCode;
									}else {
										newCode = returnCodeMap.get(0+"_"+channelid);
										if(newCode != null && !"".equals(newCode)){
											desc = newCode;
										}else{
											newCode = returnCodeMap.get(0+"_"+0);
											if(newCode != null && !"".equals(newCode)){
												desc = newCode;
											}
										}
									}
								}
								logger.info("fanhuima taskId:" + taskId + ",mdn:" + mdn+",oldCode:"+oldCode+",newCode:"+desc);
							}
						}
			}
			json.put("desc", desc);
			json.put("type", otype == null ? "" : otype);
			json.put("arrive_time", arrive_time);
			// sn_strs is a comma list with one sn per segment. NUM is the zero-based segment
			// index. For example, "a,b,c" with NUM "1" gives "b". A missing NUM means 0, and an
			// out-of-range NUM falls back to the first sn.
			String[] sn_str = sn_strs.split(",");
			String sn = "";
			if (sn_str.length > 1) {
				String num_str = (String) record.get("NUM");
				int num = 0;
				if (num_str != null && !"".equals(num_str)) {
					num = Integer.valueOf(num_str);
				} 
				// SIZES must be numeric whenever there are several sns. A null or non-numeric
				// value throws, and the outer catch returns false.
				Integer sizes = Integer.valueOf(size);
				if (num < sn_str.length) {
					sn = sn_str[num];
				} else {
					sn = sn_str[0];
				}
				//最后一段到达时，补推超出分段数的sn
				if (sizes == num + 1) {
					if (sizes < sn_str.length) {
						for (int i = sizes; i < sn_str.length; i++) {
								json.put("sn",sn_str[i]);
								// With the flag "0" every sn is sent. Otherwise an sn already
								// recorded by addSnId is skipped and logged.
								if("0".equals(cmppReportRepeatFlag)){
									MongoDBManager.getInstance().sendReport(json);
								}else{
									DBObject snId = MongoDBManager.getInstance().getSnId(sn_str[i]);//  long sms 批量推送长短信
									if (snId != null) {
										logger.info(json.toJSONString() + "|repeat,alreadybufa");
										continue;
									}
									MongoDBManager.getInstance().sendReport(json);
									MongoDBManager.getInstance().addSnId(sn_str[i]);//插入bufa记录
								}
						}
					}
				}
			} else {
				sn = sn_str[0];
			}
			json.put("sn",sn);
			if("0".equals(cmppReportRepeatFlag)){
				MongoDBManager.getInstance().sendReport(json);
			}else {

				// The duplicate check runs before sending, and the sn is recorded only after
				// sendReport returns. A failing send therefore leaves the sn unrecorded.
				DBObject snId = MongoDBManager.getInstance().getSnId(sn);
				if (snId != null) {
					logger.info(json.toJSONString() + "|repeat,alreadybufa");
					return true;
				}
				MongoDBManager.getInstance().sendReport(json); // 只发了当前包
				MongoDBManager.getInstance().addSnId(sn);
			}
			return true;
		}catch (Exception e) {
			logger.error("process line error: " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Writes the HTTP-style report as a MongoDB document and calls pushSummary for the SP. It
	 * returns false for a blank TASKID or on any exception.
	 */
	public static boolean parserApiSp(Map record) {
		try {

			String taskId = (String) record.get("TASKID");
			String accessNumber = (String) record.get("CALLMDN");
			String mdn = (String) record.get("MDN");
			String spId = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			String sn = (String) record.get("SN");
			String num = (String) record.get("NUM");
			String sizes = (String) record.get("SIZES");
			String uid = (String) record.get("UID");
			int otype;
			if (record.containsKey("OTYPE")){
				// OTYPE must be numeric when present. A non-numeric value throws and the method
				// returns false.
				otype = Integer.parseInt((String) record.get("OTYPE"));
			}else{
				otype = mdnRegexUtil.isValid(mdn);
			}
			String sendtime = (String) record.get("SENDTIME");
			// SENDTIME is expected in epoch milliseconds and is reformatted. A non-numeric value
			// is kept as it is, and null becomes "".
			try{
				if (StringUtils.isNotBlank(sendtime)){
					sendtime = sdf.format(Long.parseLong(sendtime));
				}
			}catch (NumberFormatException e){}
			if (sendtime == null){
				sendtime = "";
			}
			if (sn == null){
				sn = "";
			}
			String channelid=(String)record.get("CHANNELID");

			long begin = System.currentTimeMillis();
			if (taskId == null || "".equals(taskId)) {
				logger.info("api sp report null");
			} else {
				DBObject obj = new BasicDBObject();
				obj.put("TASKID", taskId);
				obj.put("SPID", spId);
				obj.put("CALLMDN", accessNumber);
				obj.put("MDN", mdn);
				if("0".equals(result)){
					// A successful report is stored as "DELIVRD". The exception is an SP listed in
					// jiankang_spid whose DELIVRD code has a mapping entry; there the code is
					// rewritten through getReturnCode.
					if("DELIVRD".equals(desc)&&jiankang_spid!=null&&!"".equals(jiankang_spid)&&jiankang_spid.contains(spId+",")&&ReportReturnCodeHandler.getReturn_code_map().containsKey(desc)){
						String desc1 = getReturnCode(desc,spId,channelid,taskId,mdn);
						obj.put("DESC", desc1);
					}else{
						obj.put("DESC", "DELIVRD");
					}
				}else{
					boolean isMatch = false;
					String oldCode = desc;
					if (desc != null && ReportReturnCodeHandler.getReturn_code_map().containsKey(desc)) {
						try{
							Map<String,String> returnCodeMap = ReportReturnCodeHandler.getReturn_code_map().get(desc);
							if(returnCodeMap != null && returnCodeMap.size() > 0){
								String newCode = returnCodeMap.get(spId+"_"+channelid);
								if(newCode != null && !"".equals(newCode)){
									desc = newCode;
									isMatch =true;
								} else{
									newCode = returnCodeMap.get(spId+"_"+0);
									if(newCode != null && !"".equals(newCode)){
										desc = newCode;
										isMatch =true;
									} else {
										newCode = returnCodeMap.get(0+"_"+channelid);
										if(newCode != null && !"".equals(newCode)){
											desc = newCode;
											isMatch =true;
										}else{
											newCode = returnCodeMap.get(0+"_"+0);
											if(newCode != null && !"".equals(newCode)){
												desc = newCode;
												isMatch =true;
											}
										}
									}
								}
								logger.info("fanhuima taskId:" + taskId + ",mdn:" + mdn + ",oldCode:" + oldCode + ",newCode:" + newCode);
							}
						}catch (Exception e) {
							logger.error(e.getMessage());
						}
					}
					// When the "*******" branch is taken, RESULT keeps the record's value. The
					// else-if chain runs only when a specific mapping matched or no catch-all
					// entry exists, and it tests the possibly rewritten DESC. For example, UNDELIV
					// maps to "1", EXPIRED to "2", REJECTD to "3", "MK:" to "1", "MI:" to "2" and
					// anything else to "4".
					if(!isMatch&&ReportReturnCodeHandler.getReturn_code_map().containsKey("*******")) {
						Map<String,String> returnCodeMap = ReportReturnCodeHandler.getReturn_code_map().get("*******");
						if(returnCodeMap != null && returnCodeMap.size() > 0) {
							String newCode = returnCodeMap.get(spId+"_"+channelid);
							if(newCode != null && !"".equals(newCode)){
								desc = newCode;
							} else{
								newCode = returnCodeMap.get(spId+"_"+0);
								if(newCode != null && !"".equals(newCode)){
									desc = newCode;
								}else{
									newCode =returnCodeMap.get(0+"_"+channelid);
									if(newCode != null && !"".equals(newCode)){
										desc = newCode;
									}else{
										newCode =returnCodeMap.get(0+"_"+0);
										if(newCode != null && !"".equals(newCode)){
											desc = newCode;
										}
									}
								}
							}
							logger.info("fanhuima taskId:" + taskId + ",mdn:" + mdn + ",oldCode:" + oldCode + ",newCode:" + desc);
						}
					} else if ("UNDELIV".equals(desc)) {
						result = "1";
					} else if ("REJECTD".equals(desc)) {
						result = "3";
					} else if ("EXPIRED".equals(desc)) {
						result = "2";
					} else if (desc != null && desc.startsWith("MK:")) {
						result = "1";
					} else if (desc != null && desc.startsWith("MI:")) {
						result = "2";
					} else {
						result = "4";
					}
					obj.put("DESC", desc);
				}
				obj.put("RESULT", result);
				obj.put("SN", sn);
				obj.put("OTYPE", otype);
				obj.put("SIZES", sizes);
				obj.put("STAT", "0");
				obj.put("SENDTIME", sendtime);
				// ARRIVE_TIME defaults to the processing time and is replaced by a non-blank
				// ARRIVE_TIME from the record.
				obj.put("ARRIVE_TIME", sdf.format(new Date()));
				if (record.containsKey("ARRIVE_TIME")) {
					String arrive_time = (String) record.get("ARRIVE_TIME");
					if (arrive_time != null && !"".equals(arrive_time)) {
						obj.put("ARRIVE_TIME", arrive_time);
					}
				}
				obj.put("NUM", num);
				obj.put("UID", uid);
				// Multi-segment reports (SIZES > 1) for SPs in report_sum_spid go to
				// api_sms_sum_arrive, and everything else goes to api_sms_arrive. pushSummary
				// follows every insert. For a listed SP, a non-numeric SIZES throws and the method
				// returns false.
				String reportSumSpid=SystemConfigRefreshUtil.getInstance().getConfigMap().get(REPORT_SUM_SPID);
				if(StringUtils.isNotBlank(reportSumSpid)){
					Set<String> reportSumSpids=new HashSet<>(Arrays.asList(reportSumSpid.split(",")));
					//判断是否为长短信汇总报告的客户
					if(reportSumSpids.contains(spId)&& Integer.parseInt(sizes)>1){
						MongoDBManager.getInstance().insert("api_sms_sum_arrive",obj);
						MongoDBManager.getInstance().pushSummary(spId);
						logger.info(spId+",http长短信汇总处理:"+obj);
					}else{
						MongoDBManager.getInstance().insert("api_sms_arrive",obj);
						MongoDBManager.getInstance().pushSummary(spId);
					}
				}else{
					MongoDBManager.getInstance().insert("api_sms_arrive",obj);
					MongoDBManager.getInstance().pushSummary(spId);
				}
				long duration = System.currentTimeMillis() - begin;
				logger.info(obj + " (" + duration + "ms)");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
		}
		return false;
	}

    /**
     * Returns DESC rewritten by the shared lookup: its own entry first, then the "*******" entry.
     * If neither gives a non-empty value, the original DESC is returned, including null.
     */
    public static  String getReturnCode(String desc,String spId,String channelid,String taskId,String mdn) {
       // SP返回码处理
        boolean isMatch = false;
        String oldCode = desc;
        if (desc != null && ReportReturnCodeHandler.getReturn_code_map().containsKey(desc)) {
            try {
                Map<String, String> returnCodeMap = ReportReturnCodeHandler.getReturn_code_map().get(desc);
                if (returnCodeMap != null && returnCodeMap.size() > 0) {
                    String newCode = returnCodeMap.get(spId + "_" + channelid);
                    if (newCode != null && !"".equals(newCode)) {
                        desc = newCode;
                        isMatch = true;
                    } else {
                        newCode = returnCodeMap.get(spId + "_" + 0);
                        if (newCode != null && !"".equals(newCode)) {
                            desc = newCode;
                            isMatch = true;
                        } else {
                            newCode = returnCodeMap.get(0 + "_" + channelid);
                            if (newCode != null && !"".equals(newCode)) {
                                desc = newCode;
                                isMatch = true;
                            } else {
                                newCode = returnCodeMap.get(0 + "_" + 0);
                                if (newCode != null && !"".equals(newCode)) {
                                    desc = newCode;
                                    isMatch = true;
                                }
                            }
                        }
                    }
                    logger.info("fanhuima taskId:" + taskId + ",mdn:" + mdn + ",oldCode:" + oldCode + ",newCode:" + newCode);
                }
            } catch (Exception e) {
                logger.error(e.getMessage());
            }
        }
        if (!isMatch && ReportReturnCodeHandler.getReturn_code_map().containsKey("*******")) {
            Map<String, String> returnCodeMap = ReportReturnCodeHandler.getReturn_code_map().get("*******");
            if (returnCodeMap != null && returnCodeMap.size() > 0) {
                String newCode = returnCodeMap.get(spId + "_" + channelid);
                if (newCode != null && !"".equals(newCode)) {
                    desc = newCode;
                } else {
                    newCode = returnCodeMap.get(spId + "_" + 0);
                    if (newCode != null && !"".equals(newCode)) {
                        desc = newCode;
                    } else {
                        newCode = returnCodeMap.get(0 + "_" + channelid);
                        if (newCode != null && !"".equals(newCode)) {
                            desc = newCode;
                        } else {
                            newCode = returnCodeMap.get(0 + "_" + 0);
                            if (newCode != null && !"".equals(newCode)) {
                                desc = newCode;
                            }
                        }
                    }
                }
                logger.info("fanhuima taskId:" + taskId + ",mdn:" + mdn + ",oldCode:" + oldCode + ",newCode:" + desc);
            }
        }
        return desc;
    }

    /**
     * Reads the task's sn, otype and callmdn through SmsSocketApiArriveDAO and builds a report
     * like processSocketArrive. It returns false when no row or no sn is found. The rewrite here
     * uses only the code's own entry, not the "*******" fallback, and sends no extra sns on the
     * last segment.
     */
    public static boolean processSocketArriveFromMysql(Map record) {
		try {
			String taskId = (String) record.get("TASKID");
			SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
			Map<String, String> obj = dao.getReportsFromMysql(taskId);
			logger.info("task sn:" + obj);
			if (obj == null) {
				return false;
			}
			String sn_strs = obj.get("sn");
			String otype = obj.get("otype");
			String callmdn = obj.get("callmdn");
			if (sn_strs == null) {
				return false;
			}
			JSONObject json = new JSONObject();
			String accessNumber = (String) record.get("CALLMDN");
			String mdn = (String) record.get("MDN");
			String spId = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			// A stored callmdn wins over the record's CALLMDN as the extend number.
			if (callmdn != null && !"".equals(callmdn)) {
				json.put("extendNo", callmdn);
			} else {
				json.put("extendNo", accessNumber);
			}
			json.put("mdn", mdn);
			json.put("spId", spId);
			json.put("result", result);
			if (desc != null && ReportReturnCodeHandler.getReturn_code_map().containsKey(desc)) {
				try{
					String oldCode = desc;
					String channelid = (String) record.get("CHANNELID");
					Map<String,String> returnCodeMap = ReportReturnCodeHandler.getReturn_code_map().get(desc);
					if(returnCodeMap != null && returnCodeMap.size() > 0){
						String newCode = returnCodeMap.get(spId + "_" + channelid);
						if(newCode != null && !"".equals(newCode)){
							desc = newCode;
						}else{
							newCode = returnCodeMap.get(spId+"_"+0);
							if(newCode != null && !"".equals(newCode)){
								desc = newCode;
							}else{
								newCode = returnCodeMap.get(0+"_"+channelid);
								if(newCode != null && !"".equals(newCode)){
									desc = newCode;
								}else{
									newCode = returnCodeMap.get(0+"_"+0);
									if(newCode != null && !"".equals(newCode)){
										desc = newCode;
									}
								}
							}
						}
						logger.info("fanhuima taskId:" + taskId + ",mdn:" + mdn+",oldCode:"+oldCode+",newCode:"+newCode);
				}}catch (Exception e){
					logger.error(e.getMessage());
				}
			}
			json.put("desc", desc);
			json.put("type", otype == null ? "" : otype);
			String[] sn_str = sn_strs.split(",");
			String sn = "";
			if (sn_str.length > 1) {
				String num_str = (String) record.get("NUM");
				int num = 0;
				if (num_str != null && !"".equals(num_str)) {
					num = Integer.valueOf(num_str);
				}
				if (num < sn_str.length) {
					sn = sn_str[num];
				} else {
					sn = sn_str[0];
				}

			} else {
				sn = sn_str[0];
			}
			json.put("sn", sn);
			logger.info("insert mysql:" + json);
			insertSocketReport(json);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
			return false;
		}
	}
	/**
	 * Splits the sn on commas and writes one row per sub-sn, with STAT set to DESC and ARRIVE_TIME
	 * set to now. If one row fails, the error is printed and the remaining rows are still written.
	 */
	public static void insertSocketReport(JSONObject json) {
		String callmdn = json.getString("extendNo");
		String mdn = json.getString("mdn");
		String sn = json.getString("sn");
		String spId = json.getString("spId");
		String type = json.getString("type");
		String result = json.getString("result");
		String desc = json.getString("desc");
		if(sn != null){
			String[] sns = sn.split(",");
			for(int i=0; i<sns.length; i++){
				Map<String,String> report_json = new HashMap<String,String>();
				String sub_sn = sns[i];
				report_json.put("STAT", desc);
				report_json.put("SN", sub_sn);
				report_json.put("RESULT", result);
				report_json.put("CALLMDN", callmdn);
				report_json.put("MDN", mdn);
				report_json.put("SPID", spId);
				report_json.put("TYPE", type);
				report_json.put("ARRIVE_TIME", sdf.format(new Date()));
				SmsSocketApiArriveDAO dao = new SmsSocketApiArriveDAO();
				try {
					dao.process(report_json);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The diff argument is ignored, so this behaves exactly like parseMsg(msg).
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);

    }
	/**
	 * A reduced form of parserApiSp that writes to batch_api_sms_arrive. It has no OTYPE, NUM,
	 * SENDTIME, UID or pushSummary, and it returns false for a blank TASKID or on any exception.
	 */
	public static boolean parserBatchApiSp(Map record) {
		try {
			String taskId = (String) record.get("TASKID");
			String accessNumber = (String) record.get("CALLMDN");
			String mdn = (String) record.get("MDN");
			String spId = (String) record.get("SPID");
			String result = (String) record.get("RESULT");
			String desc = (String) record.get("DESC");
			String sn = (String) record.get("SN");
			String sizes = (String) record.get("SIZES");
			if (sn == null){
				sn = "";
			}
			long begin = System.currentTimeMillis();
			if (taskId == null || "".equals(taskId)) {
				logger.info("api sp report null");
			} else {
				DBObject obj = new BasicDBObject();
				obj.put("TASKID", taskId);
				obj.put("SPID", spId);
				obj.put("CALLMDN", accessNumber);
				obj.put("MDN", mdn);
				if("0".equals(result)){
					obj.put("DESC", "DELIVRD");
				}else{
					// For a failed report, a code in ReportCodeHandler's template map sets RESULT
					// directly. Otherwise the same fixed status mapping applies.
					if (desc != null && ReportCodeHandler.getTemplate_map().containsKey(desc)) {
						result = ReportCodeHandler.getTemplate_map().get(desc);
					} else if ("UNDELIV".equals(desc)) {
						result = "1";
					} else if ("REJECTD".equals(desc)) {
						result = "3";
					} else if ("EXPIRED".equals(desc)) {
						result = "2";
					} else if (desc != null && desc.startsWith("MK:")) {
						result = "1";
					} else if (desc != null && desc.startsWith("MI:")) {
						result = "2";
					} else {
						result = "4";
					}
					obj.put("DESC", desc);
				}
				obj.put("RESULT", result);
				obj.put("SN", sn);
				obj.put("SIZES", sizes);
				obj.put("STAT", "0");
				obj.put("ARRIVE_TIME", sdf.format(new Date()));
				MongoDBManager.getInstance().insert("batch_api_sms_arrive", obj);
				long duration = System.currentTimeMillis() - begin;

				logger.info(obj + " (" + duration + "ms)");
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
        }
        return false;
    }
	
}
