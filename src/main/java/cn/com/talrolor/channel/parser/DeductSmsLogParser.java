/*
 * Reads JSON SMS and MMS records and, using each spId's stored configuration, either queues every
 * phone number to its channel or diverts it through cut(), which counts it and pushes it to the
 * deduct_sms_indb or deduct_sms_mdn lists instead. parseMsg sends records flagged indb=1 straight
 * to SmsDeductArriveDAO; all others go to processLine, which splits the comma-separated mdn field
 * into one record per number. Per-day counters keyed by spId and date (statSpSubmit_, statSpCut_,
 * their temp_ and limit_ variants) are kept through JedisUtil, and the ratio of cut to submitted
 * numbers against configured percentages decides how many numbers get cut. Whitelists, MongoDB
 * number libraries, operator type, keyword patterns and template groups can each send a number
 * back to the queue first. Records whose desc contains black or limit skip the channel queue in
 * putQ and become tab-separated submit and report lines sent to sms_submit and sms_report.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsDeductArriveDAO;
import cn.com.talrolor.channel.parser.handler.DeductSqlHandler;
import cn.com.talrolor.channel.parser.handler.DeductTemplateSqlHandler2;
import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.entry.SystemLimitConfig;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.MongoDBManagerChannelRealMdn;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.Tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扣量短信处理类
 */
public class DeductSmsLogParser extends LogParser {
	
	private static Logger logger = LoggerFactory.getLogger(DeductSmsLogParser.class);
	/**
	 * writer1 receives raw messages that parseMsg rejects as empty or that throw while being
	 * parsed; files go under deduct_log_path with the deduct_log_ prefix.
	 */
	private static String deduct_log_path = SystemMessage.getString("deduct_log_path");
	private FileIntervalWriter writer1 = new FileIntervalWriter(deduct_log_path, "deduct_log_");
	
	/**
	 * Formats today's date as yyyyMMdd. Every per-day counter key in this class ends with it, so
	 * counts restart when the date changes, and each key also gets an 86400-second expiry on its
	 * first increment.
	 */
	private static FastDateFormat fst = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * SUBMIT_FORMAT stamps SENDTIME and CREATETIME in insertDecutSms and SEND_TIME in submit
	 * lines; REPORT_FORMAT below stamps ARRIVE_TIME in report lines.
	 */
	private static FastDateFormat SUBMIT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	/**
	 * putQ assigns mmspm_ to this static field before building each MMS queue name, so the value
	 * is shared by every instance.
	 */
	private static String mq_prefix = "pm_";
	/**
	 * Database index handed to JedisUtil.lpush for MMS channel queues; SMS channel queues use the
	 * overload without an index.
	 */
	private static int CHANNEL_QUEUE_INDEX = 3;
	
	/**
	 * Stays null unless the static block below finds mq_type set to mq or rocket; putQue tests the
	 * same two values before calling it, so those two checks must change together.
	 */
	private static SendToMQHandler sendToMQHandler = null;
	/**
	 * Fallback cId that cut writes on black records when the SP config has no succ_channel; it is
	 * 4 when the setting is absent.
	 */
	private static String succ_channelId = SystemMessage.getString("succ_channelId","4");
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	/**
	 * Static writer for records that insertDecutSms fails to push or that SmsDeductArriveDAO does
	 * not accept.
	 */
	private static String deduct_sms_fail_path = SystemMessage.getString("deduct_sms_fail_path", "/data/flume/fail/deduct_sms");
	private static FileIntervalWriter writer = new FileIntervalWriter(deduct_sms_fail_path, "sms_fail_");
    private static String mq_type = SystemMessage.getString("mq_type");
	/**
	 * Collection name that checkBuffer2 queries through MongoDBManagerChannelRealMdn.
	 */
	private String realMdnDb = "t_shihao_day_channel";

	
	static{
		// The MQ handler is created only when mq_type is "mq" or "rocket".
		if("mq".equals(mq_type) || "rocket".equals(mq_type)){
			sendToMQHandler =  SendToMQHandler.getInstance();
		}
	}
	
	@Override
	public void parseMsg(String msg) {
		
		try{
			// Null, empty and the literal string null are not parsed; they are written raw to
			// writer1.
			if (msg != null && !"".equals(msg) && !"null".equals(msg)){
				JSONObject obj = JSONObject.parseObject(msg);
				String indb = obj.getString("indb");
				// A record without UID gets 0 before either branch sees it.
				if(!obj.containsKey("UID")) {
					obj.put("UID", "0");
				}
				// insertDecutSms stamps indb=1 on the rows it pushes to deduct_sms_indb; any
				// record carrying that flag is stored through the DAO and skips the deduction
				// rules.
				if("1".equals(indb)) {
					insertDecutSmsToDB(obj);
				}else {
					processLine(obj,msg);
				}
			}else{
				writer1.writeRecord(msg);
			}
			
		}catch(Exception e){
			// Malformed JSON from parseObject lands here and the raw text goes to writer1;
			// processLine catches its own exceptions, so a record failing inside it is logged
			// there and never written to writer1.
			logger.error(msg + "_" + e.getMessage(),e);
			writer1.writeRecord(msg);
		}
		
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		// Messages are handled one by one in list order; a null list is ignored and null elements
		// take parseMsg's writer1 path.
		if (msgs != null) {
			for (int i = 0; i < msgs.size(); i++) {
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	
	/**
	 * Returns 0 when the record was handled and 1 when an exception escaped. Each number of a
	 * multi-number record is decided on its own: every branch that queues it with putQ or diverts
	 * it with cut ends with continue, and a number that reaches the end of the loop body is queued
	 * by the final putQ.
	 */
	public int processLine(JSONObject record,String msg) {
		
		int result = 0;
		
		try{
			if(record!=null && record.size()>0){
				String spId = record.getString("spId");
				String spSpecialConfigKey = "spspecial_"+spId;
				// The returned instance is discarded; the config comes from the static map, keyed
				// spspecial_<spId>, which holds one JSON string per SP.
				DeductSqlHandler.getInstance();
				Map<String, String> map = DeductSqlHandler.getSpSpectalMapJson();
				logger.info("扣量数据 record:"+record.toJSONString());
				// With no config for this SP every flag below stays empty, deductflag stays false
				// and the whole record is queued at once.
				String json0 = map.get(spSpecialConfigKey);
				boolean deductflag = false;
				
				String arrive  = "";
				String deductMdn  = "";
				String deduct_city = "";
				String is_valid_mdn = "";
				String mobile = "";
				String unicom = "";
				String telecom = "";
				String null_mdn_flag = "";
				String keyword = "";
				String no_keyword = "";
				// Number of submissions an SP must reach today before any of its numbers can be
				// cut; the config's start_num overrides 100.
				Integer start_num = 100;
				String is_null_mdn = "";
				String deduct_black = "";
				String deduct_limit = "";
				// Zero disables the per-number limit test further down.
				long deduct_limit_num = 0L;
				String special_template_group_id = "";
				String s_t_arrive = "";
				String succ_channel = "";
				String check_null_interface_config = "";
				String real_channel_flag = "";
				String real_channel_days = "";
				
				// Set only when both nday and ntimes are configured; while it is null,
				// validLimitNum returns null and no number is limited.
				SystemLimitConfig systemLimitConfig = null;
				
				if(json0!=null && !"".equals(json0)){
					JSONObject jobj = JSONObject.parseObject(json0);
					arrive = jobj.getString("arrive");
					String deduct_flag = jobj.getString("deduct_flag");
					deductMdn = jobj.getString("deduct_mdn");
					deduct_city = jobj.getString("deduct_city");
					is_valid_mdn = jobj.getString("is_valid_mdn");
					mobile = jobj.getString("mobile");
					unicom = jobj.getString("unicom");
					telecom = jobj.getString("telecom");
					null_mdn_flag = jobj.getString("null_mdn_flag");
					keyword = jobj.getString("keyword");
					no_keyword = jobj.getString("no_keyword");
					is_null_mdn = jobj.getString("is_null_mdn");
					deduct_black = jobj.getString("deduct_black");
					deduct_limit = jobj.getString("deduct_limit");
					// A non-numeric value throws into the outer catch, so processLine returns 1
					// and none of this record's numbers is queued or cut.
					String tempStr = jobj.getString("deduct_limit_num");
					if(!StringUtils.isBlank(tempStr)) {
						deduct_limit_num = Long.parseLong(tempStr);
					}
					check_null_interface_config = jobj.getString("check_null_interface");
					special_template_group_id = jobj.getString("special_template_group_id");
					s_t_arrive = jobj.getString("s_t_arrive");
					succ_channel = jobj.getString("succ_channel");
					real_channel_flag = jobj.getString("real_channel_flag");
					real_channel_days = jobj.getString("real_channel_days");
					if(jobj.getInteger("start_num") !=null) {
						start_num = jobj.getInteger("start_num");
					}
					
					// Cutting by rate needs deduct_flag 1 and a usable arrive value; deduct_black
					// or deduct_limit set to 1 also send the record down the per-number path.
					if("1".equals(deduct_flag) && arrive!=null && !"".equals(arrive) && !"null".equals(arrive)){
						deductflag = true;
						logger.info("spId:"+spId+",deductMdn:"+deductMdn+",deduct_city:"+deduct_city+",valid_mdn:"+is_valid_mdn+",rate:"+arrive+",null_mdn:"+is_null_mdn);
					}
					String nday = jobj.getString("nday");
					String ntimes = jobj.getString("ntimes");
					logger.info("nday:"+nday+",ntimes:"+ntimes);
					if(Tools.notStringEmpty(nday)&&Tools.notStringEmpty(ntimes)) {
						systemLimitConfig = new SystemLimitConfig();
						systemLimitConfig.setCustomerDay(nday);
						systemLimitConfig.setCustomerTimes(ntimes);
					}
					
				}
				
				// Nothing is configured to cut, so the original message, possibly holding several
				// comma-separated numbers, goes unsplit to the queue of its cId.
				if(!deductflag && !"1".equals(deduct_black) && !"1".equals(deduct_limit)){
					String pa_id = record.getString("cId");
					Long queue_size = putQ(pa_id,msg);
					logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",不扣量");
				}else{
					
					String mdn_str = record.getString("mdn");
					JSONArray vars = new JSONArray();
					String var = record.getString("vars");
					// vars is split per number only for sources starting with mms; for other
					// sources vars becomes null and each per-number copy keeps the original vars
					// field untouched.
					if(record.getString("source")!=null && record.getString("source").startsWith("mms")){
						if(var!=null && !"".equals(var)){
							vars = JSONArray.parseArray(var);
						}
						
					}else{
						vars = null;
					}
					
					
					// A record without mdn ends here with nothing queued and result 0.
					if(mdn_str!=null){
						String[] mdns = mdn_str.split(",");
						String content = record.getString("content");
						String[] keywords = null;
						if(Tools.notStringEmpty(keyword)){
							keywords = keyword.split(",");
						}
						String[] no_keywords = null;
						if(Tools.notStringEmpty(no_keyword)){
							no_keywords = no_keyword.split(",");
						}
						String[] specialTemplateGroupIds = null;
						if(Tools.notStringEmpty(special_template_group_id)){
							specialTemplateGroupIds = special_template_group_id.split(",");
							logger.info("spId"+spId+"specialTemplateGroupIds:"+JSONArray.toJSONString(specialTemplateGroupIds));
						}
						
						if(mdns!=null && mdns.length>0){
							// srcMsg keeps the original text so every per-number copy is rebuilt
							// from it, while msg is overwritten on each pass.
							String srcMsg = msg;
							
							for(int j=0;j<mdns.length;j++){
								
								String mdn = mdns[j];
								JSONObject json2 = JSONObject.parseObject(srcMsg);
								json2.put("mdn", mdn);
								// The j-th vars element is wrapped in a one-element JSON array for
								// the j-th number. Example: vars [a,b] with three numbers gives
								// [a], [b] and an empty string for the third.
								if(vars!=null && vars.size()>0){
									if(j<vars.size()){
										JSONArray array = new JSONArray();
										array.add(vars.get(j));
										json2.put("vars", array.toJSONString());
									}else{
										json2.put("vars", "");
									}
								}
								
								String taskId = record.getString("taskId");
								// A comma-separated taskId is matched to numbers by position, and
								// numbers past its end reuse the first id. Example: taskId t1,t2
								// with three numbers gives t1, t2, t1. A taskId without a comma is
								// left as it is.
								if(taskId!=null && taskId.contains(",")){
									String[] split = taskId.split(",");
									if(j<split.length){
										json2.put("taskId",split[j] );
									}else{
										json2.put("taskId",split[0] );
									}
									
								}
								
								// sn follows the same positional rule as taskId.
								String sn = record.getString("sn");
								if(sn!=null && sn.contains(",")){
									String[] split = sn.split(",");
									if(j<split.length){
										json2.put("sn",split[j] );
									}else{
										json2.put("sn",split[0] );
									}
									
								}
								
								msg = json2.toString();
								
								String tid = "";
								Long temp_statSpSubmit_value = 0L;
								// Empty entries, such as the middle one in a,,b, are skipped
								// without being queued or counted.
								if(mdn!=null && !"".equals(mdn)){
									// Counts every non-empty number handled for this SP today,
									// including ones later queued; this count is the divisor of
									// the cut rate below.
									String statSpkey = "statSpSubmit_"+spId+"_"+fst.format(new Date());
									Long statSpSubmit_value = JedisUtil.incr(statSpkey);
									if(statSpSubmit_value.longValue()==1L){
										JedisUtil.expire(statSpkey, 86400);
									}
									
									// A positive s_t_arrive switches the SP to per-template
									// rating. A non-numeric s_t_arrive throws into the outer catch
									// and abandons the remaining numbers of the record.
									if(s_t_arrive!=null && !"".equals(s_t_arrive) && !"null".equals(s_t_arrive) && Integer.parseInt(s_t_arrive)>0){
										//根据content类型统计
										if(content!=null && !"".equals(content) && specialTemplateGroupIds!=null && specialTemplateGroupIds.length>0){
											tid = checkTemplate(content, specialTemplateGroupIds);
											logger.info("mdn:"+mdn+",tid:"+tid);
										}
										
										// The per-template submit count is kept only when the
										// content matched a template; otherwise
										// temp_statSpSubmit_value stays 0.
										if(!StringUtil.isNullOrEmpty(tid)){
											String temp_statSpkey = "temp_statSpSubmit_"+spId+"_"+tid+"_"+fst.format(new Date());
											temp_statSpSubmit_value = JedisUtil.incr(temp_statSpkey);
											if(temp_statSpSubmit_value.longValue()==1L){
												JedisUtil.expire(temp_statSpkey, 86400);
											}
										}
									}
									String pa_id = record.getString("cId");
									logger.info(mdn+",spId:"+spId+",start_num:"+start_num+",statSpSubmit_value:"+statSpSubmit_value);
									// Numbers below start_num skip every check and reach the final
									// putQ. Example: with start_num 100 the first 99 numbers of
									// the day are queued untouched and the 100th is the first one
									// tested.
									if(statSpSubmit_value!=null && statSpSubmit_value>= start_num){
										//先当上限时直接放入limitStatSpkey 再与后面获得的值比较大小，再看是否放入mq
										String limitStatSpkey = "limit_statSpSubmit_"+spId+"_"+fst.format(new Date());
										Long limit_statSpSubmit_value = 0L;
										// Per-number daily count for limit records, compared with
										// deduct_limit_num further down.
										String limitMdnCutKey = "limit_d_c_"+spId+"_"+fst.format(new Date()) + "_" + mdn;
										Long limit_deduct_cut_mdn_value = 0L;
										String limitDesc = record.getString("desc");
										// Both limit counters move only when desc equals limit
										// exactly; otherwise they stay 0 and the per-number limit
										// test cannot trigger.
										if(!StringUtils.isBlank(limitDesc)&& "limit".equals(limitDesc)) {
											limit_statSpSubmit_value = JedisUtil.incr(limitStatSpkey);
											if(limit_statSpSubmit_value == 1L){
												JedisUtil.expire(limitStatSpkey, 86400);
											}
											limit_deduct_cut_mdn_value = JedisUtil.incr(limitMdnCutKey);
											logger.info(spId+","+mdn+",limit_deduct_cut_mdn_value:"+limit_deduct_cut_mdn_value );
											if(limit_deduct_cut_mdn_value == 1L){
												JedisUtil.expire(limitMdnCutKey, 86400);
											}
										}
										
										// Whitelist lookups check the global entry (SP 0) before
										// the SP's own, and a value of 1 queues the number and
										// skips all later checks.
										if("1".equals(deductMdn)){
											String mdn_v = JedisUtil.get("spspecial_mdn_0_"+mdn);
											if("1".equals(mdn_v)){
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",white_mdn");
												continue;
											}
											
											mdn_v = JedisUtil.get("spspecial_mdn_"+spId+"_"+mdn);
											if("1".equals(mdn_v)){
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",white_mdn");
												continue;
											}
										}
										
										// City and province whitelists look up location from the
										// first seven digits; numbers of seven digits or fewer
										// skip this block. The order is global city, SP city,
										// global province, SP province, all under spspecial_city_
										// keys.
										if("1".equals(deduct_city) && mdn.length()>7){
											String mdn_prefix = mdn.substring(0, 7);
											String city = MdnProvinceUtil.getMdnCity(mdn_prefix);
											
											String city_v = JedisUtil.get("spspecial_city_0_"+city);
											if("1".equals(city_v)){
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",white_city:"+city);
												continue;
											}
											
											city_v = JedisUtil.get("spspecial_city_"+spId+"_"+city);
											if("1".equals(city_v)){
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",white_city:"+city);
												continue;
											}
											
											String province = MdnProvinceUtil.getMdnProvince(mdn_prefix);
											String province_v = JedisUtil.get("spspecial_city_0_"+province);
											if("1".equals(province_v)){
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",white_city:"+province);
												continue;
											}
											
											province_v = JedisUtil.get("spspecial_city_"+spId+"_"+province);
											if("1".equals(province_v)){
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",white_city:"+province);
												continue;
											}
										}
										

										// With real_channel_flag 1 the number is looked up in the
										// real-number collection, limited to the last
										// real_channel_days days when that value is numeric, and
										// the lookup is tallied by shiHaoSummary.
										if(!StringUtils.isBlank(real_channel_flag) && "1".equals(real_channel_flag)) {
											DBObject obj = checkBuffer2(mdn,real_channel_days);
											String v = "";
											if(obj!=null){
												v = obj.get("v").toString();
												logger.info(msg + ",pid:"+pa_id+",deduct check t_shihao_day_channel ,v:"+v);
											}
											
											//统计真实通道号码查询情况
											//Key:shihao_succ_yyyyMMdd，spid:数量
											//Key:shihao_hit_yyyyMMdd,spid:数量
											//Key:shihao_unhit_yyyyMMdd,spid:数量
											shiHaoSummary(spId,obj);
											
											// If the number is not found or not marked 1, it is
											// queued unless null_mdn_flag is 1; in that case it
											// continues so cut can send it to the null-number
											// check.
											if(!"1".equals(v)) {
												if(StringUtils.isBlank(null_mdn_flag) || !"1".equals(null_mdn_flag)) {
													Long queue_size = putQ(pa_id,msg);
													logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",channel_valid_mdn");
													continue;
												}
											}else {
												//确定是“实号”，情况处理
												JSONObject tmpJson = JSONObject.parseObject(msg);
												// A confirmed number continues through the checks
												// with isShiHao=1 added to the message that is later
												// queued or cut.
												tmpJson.put("isShiHao", "1");
												msg = tmpJson.toString();
											}
										}
										
										
										// A number absent from every configured valid library, or
										// a failed lookup (result 0), is queued and not cut.
										if(is_valid_mdn!=null && !"".equals(is_valid_mdn)){
											int mdnType = getIsContainsValidNumberLibrary(mdn, is_valid_mdn);
											if(mdnType!=1){
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",valid_mdn");
												continue;
											}
										}
										
										// A number found in a configured null-number library is
										// queued and not cut; a failed lookup returns 0 and the
										// number continues.
										if(is_null_mdn!=null && !"".equals(is_null_mdn)){
											int mdnType = getIsContainsNullNumberLibrary(mdn,is_null_mdn);
											logger.info("is_null_mdn,result:"+mdnType);
											if(mdnType == 1){
												long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size"+queue_size+",null_mdn:");
												continue;
											}
										}

										
										// Operator types 1, 2 and 3 match the unicom, mobile and
										// telecom flags below, as noted in cut; -1 means not yet
										// known.
										int otype = -1;
										String otypeJson = record.getString("cmppCall");
										//根据运营商号码库查otype
										if (!StringUtil.isNullOrEmpty(otypeJson)){
											JSONObject jsonObject = JSONObject.parseObject(otypeJson);
											String tmpOtype = jsonObject.getString("OTYPE");
											if (!StringUtil.isNullOrEmpty(tmpOtype)){
												otype = Integer.parseInt(tmpOtype);
											}
										}
										// When the record gives no usable OTYPE, SPs with
										// is_open_transfer 1 ask the routingPhone collection first
										// and fall back to the regex only if it returns -1; other
										// SPs use the regex directly.
										if (otype!=1 && otype!=2 && otype!=3){
											//根据sp配置文件 确认是否要走SP私有化库
											Map<String, String> spConfig = SpInfoHandler.getInstance().getSpIdMap().get(spId);
											String is_open_transfer = spConfig.get("is_open_transfer");
											if(!StringUtil.isNullOrEmpty(is_open_transfer) && is_open_transfer.equals("1")){
												otype = validMdnTypeByMongo(mdn);
												if(otype == -1) {
												otype = mdnRegexUtil.isValid(mdn);
												}
											} else {
												otype = mdnRegexUtil.isValid(mdn);
											}
											
										}
										// An operator whose flag is not 1 is never cut, so its
										// numbers are queued. Any otype other than 1, 2 or 3
										// passes all three tests.
										if(!"1".equals(unicom) && otype == 1){
											Long queue_size = putQ(pa_id,msg);
											logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",unicom_mdn");
											continue;
										}
										
										if(!"1".equals(mobile) && otype == 2){
											Long queue_size = putQ(pa_id,msg) ;
											logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",mobile_mdn");
											continue;
										}
										
										if(!"1".equals(telecom) && otype == 3){
											Long queue_size = putQ(pa_id,msg);
											logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",telecom_mdn");
											continue;
										}
										
										// Excluded keywords: each entry is used as a regex matched
										// anywhere in the content, so regex characters in it keep
										// their meaning, and %;% stands for up to 60 characters.
										// Example: a%;%b becomes .*a.{0,60}b.*. A match queues the
										// number.
										if(content!=null && !"".equals(content) && no_keywords!=null){
											// exceptNull turns line breaks into form feeds because
											// . in a Java regex does not match line terminators,
											// which would stop .* from spanning lines under
											// matches(). The reassigned content persists for later
											// numbers, but applying it again changes nothing.
											int deduct = 0;
											//非空档短信按照内容统计
											content = exceptNull(content);
											logger.info("mdn:"+mdn+",spId:"+spId+",new content:"+content);
											for(String nkw:no_keywords){
												nkw = nkw.replace("%;%", ".{0,60}");
												Pattern pattern  = Pattern.compile(".*"+nkw+".*");
												Matcher matcher = pattern.matcher(content);
												if(matcher.matches()){
													Long queue_size = putQ(pa_id,msg);
													logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",noKeyword_mdn");
													deduct = 1;
													break;
												}
											}
											if(deduct == 1){
												continue;
											}
											
											
											// For MMS, the template sign stored for this exact
											// content is compared with each excluded keyword as a
											// plain string.
											if(record.getString("source")!=null && record.getString("source").startsWith("mms")){
												String sign = MmsTemplateSignBufferHandler.getInstance().getTemplateSignMap().get(content);
												logger.info("noKeyword_mdn check mdn:"+mdn+",spId:"+spId+",content:"+content+",sign:"+sign);
												if(!StringUtil.isNullOrEmpty(sign)){
													for(String nkw:no_keywords){
														if(sign.equals(nkw)){
															Long queue_size = putQ(pa_id,msg);
															logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",noKeyword_mdn,sign:"+sign);
															deduct = 1;
															break;
														}
													}
													if(deduct == 1){
														continue;
													}
												}
											}
										}
										
										// The SP's cut count for today is only read here; cut()
										// does the increment.
										String statSpCutkey = "statSpCut_"+spId+"_"+fst.format(new Date());
										int cutNum = 0;
										String statSpCut_value = JedisUtil.get(statSpCutkey);
										if(statSpCut_value!=null && !"".equals(statSpCut_value)){
											cutNum = Integer.valueOf(statSpCut_value);
										}
										
										DecimalFormat df = new DecimalFormat("0.000");
										// The rate is cuts over submissions as a percentage, with
										// the fraction rounded to three decimals first. Example:
										// 12 cuts out of 150 submissions gives 0.080, so rate is
										// about 8.
										double tmpVal = Double.parseDouble(df.format(cutNum / (double)statSpSubmit_value));
										double rate = tmpVal*100;
										logger.info(spId+","+mdn+",cutNum:"+statSpCut_value+",statSpSubmit_value:"+statSpSubmit_value+"("+rate+"%)");


										
										// A blank or non-integer arrive, such as 5.5, counts as 0,
										// so rate < arriveInt below is never true.
										int arriveInt = 0;
										
										try{
											arriveInt = Integer.valueOf(arrive);
										}catch(Exception e){
											arriveInt = 0;
										}
										
										String desc = record.getString("desc");
										
										/** 针对次数上限扣量*/
										if(StringUtils.isNotBlank(desc) && desc.contains("limit")) {
											// When this number's limit count today exceeds
											// deduct_limit_num, both limit counters are stepped
											// back and the number is queued, where putQ renders it
											// as submit and report lines. Example: with limit 3
											// the fourth record for the same number counts 4, is
											// rolled back to 3 and queued.
											if(deduct_limit_num !=0 && limit_deduct_cut_mdn_value > deduct_limit_num) {
												//回退计数
												JedisUtil.incrBy(0,limitStatSpkey, -1L);
												JedisUtil.incrBy(0, limitMdnCutKey, -1L);
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",limit_deduct_cut_mdn_value："+limit_deduct_cut_mdn_value+",limit_mdn");
												continue;
											}
										}
										
										/** 针对黑名单扣量*/
										if(rate > arriveInt && StringUtils.isNotBlank(desc) && desc.contains("black")) {
											// For black records, numbers are queued once the cut
											// rate is above arrive; below it they may still be
											// cut.
											Long queue_size = putQ(pa_id,msg);
											logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",black_mdn");
											continue;
										}
										// Counts the number toward its cross-day limit and queues
										// it if the configured window is exceeded.
										String limitResult = validLimitNum(systemLimitConfig,mdn);
										logger.info("limitResult:"+limitResult);
										if(limitResult!=null) {
											logger.info(spId+",DeductSms customer limit mdn:"+mdn+",limit:"+limitResult);
											Long queue_size = putQ(pa_id,msg);
											logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",limit_mdn");
											continue;
										}
										
										// Per-template path: a number is cut only when the matched
										// template's own rate is below s_t_arrive, and the SP-wide
										// arrive rate is not consulted. No content, no template
										// groups or no match leaves the key empty and the number
										// is queued.
										String tempStatSpCutKey = "";
										
										//根据content类型统计
										if(s_t_arrive!=null && !"".equals(s_t_arrive) && !"null".equals(s_t_arrive) && Integer.parseInt(s_t_arrive)>0){
											if(content!=null && !"".equals(content) && specialTemplateGroupIds!=null && specialTemplateGroupIds.length>0){
												tempStatSpCutKey = statTemplate(spId, s_t_arrive, temp_statSpSubmit_value, tid);
											
											}
											
											if(!StringUtil.isNullOrEmpty(tempStatSpCutKey)){
												cut(spId, mdn, otype, msg, null_mdn_flag, tempStatSpCutKey, pa_id,desc,succ_channel,check_null_interface_config);
												logger.info("spId:"+spId+",rate:"+rate+",arriveInt:"+arriveInt+","+msg);
												continue;
											}else{
												Long queue_size = putQ(pa_id,msg);
												logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",keyword_mdn");
												continue;
											}
										}else{
											// SP-wide path: nothing is cut once the rate reaches
											// arrive, and such numbers fall through to the final
											// putQ. Example: arrive 10 with rate 8 cuts, rate 10
											// does not. tempStatSpCutKey is always empty here.
											if(rate < arriveInt && StringUtil.isNullOrEmpty(tempStatSpCutKey)){
												
												//关键字扣量
												if(content!=null && !"".equals(content) && keywords!=null && keywords.length>0){
												
														// With keywords configured, every outcome of this
														// block ends in continue, so the template block
														// below runs only when no keywords are set.
														int deduct = 0;
														//非空档短信按照内容统计
														content = exceptNull(content);
														logger.info("mdn:"+mdn+",spId:"+spId+",new content:"+content);
														// Same regex expansion as for excluded keywords; the
														// first matching keyword cuts the number.
														for(String kw:keywords){
															kw = kw.replace("%;%", ".{0,60}");
															Pattern pattern  = Pattern.compile(".*"+kw+".*");
															Matcher matcher = pattern.matcher(content);
															if(matcher.matches()){
																cut(spId, mdn, otype, msg, null_mdn_flag, "", pa_id, desc,succ_channel,check_null_interface_config);
																logger.info("spId:"+spId+",keyword:"+kw+",rate:"+rate+",arriveInt:"+arriveInt+","+msg);
																deduct = 1;
																break;
															}
														}
														if(deduct == 1){
															continue;
														}
														
														// MMS numbers that no keyword regex matched can
														// still be cut when the content's stored sign equals
														// a keyword.
														if(record.getString("source")!=null && record.getString("source").startsWith("mms")){
															String sign = MmsTemplateSignBufferHandler.getInstance().getTemplateSignMap().get(content);
															logger.info("mdn:"+mdn+",spId:"+spId+",content:"+content+",sign:"+sign);
															if(!StringUtil.isNullOrEmpty(sign)){
																for(String kw:keywords){
																	if(sign.equals(kw)){
																		cut(spId, mdn, otype, msg, null_mdn_flag, "", pa_id, desc,succ_channel,check_null_interface_config);
																		logger.info("spId:"+spId+",keyword:"+kw+",rate:"+rate+",arriveInt:"+arriveInt+",sign:"+sign+","+msg);
																		deduct = 1;
																		break;
																	}
																}
															}
														}
														
														if(deduct == 1){
															continue;
														}else{
															Long queue_size = putQ(pa_id,msg);
															logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",keyword_mdn");
															continue;
														}
													
												}
												//模版扣量
												if(content!=null && !"".equals(content) && specialTemplateGroupIds!=null && specialTemplateGroupIds.length>0){
													// Template rule: cut only if checkTemplate finds a
													// template whose fragments all appear in the
													// content, otherwise queue.
													logger.info("spid:"+spId+",specialTemplateGroupIds:"+specialTemplateGroupIds+",content:"+content);
													long start = System.currentTimeMillis();
													int deduct = 0;
													//非空档短信按照内容统计
													String tid1 = checkTemplate(content, specialTemplateGroupIds);
													logger.info("mdn:"+mdn+",tid:"+tid1);
													if(!StringUtil.isNullOrEmpty(tid1)){
														cut(spId, mdn, otype, msg, null_mdn_flag, "", pa_id, desc,succ_channel,check_null_interface_config);
														logger.info("spId:"+spId+"template:,rate:"+rate+",arriveInt:"+arriveInt+","+msg);
														deduct = 1;
													}
													long end = System.currentTimeMillis();
													logger.info("special template check deduct t:"+(end-start)+"ms");
													
													if(deduct == 1){
														continue;
													}else{
														Long queue_size = putQ(pa_id,msg);
														logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",template_mdn");
														continue;
													}
												}
												
												// With no keywords and no template groups, every
												// number below the rate is cut.
												cut(spId, mdn, otype, msg, null_mdn_flag, "", pa_id, desc,succ_channel,check_null_interface_config);
												logger.info("spId:"+spId+",rate:"+rate+",arriveInt:"+arriveInt+","+msg);
												continue;
												
											}
										}
										
									}
									
									// Reached when the submission count is under start_num, or in
									// the SP-wide path when the rate is at or above arrive.
									Long queue_size = putQ(pa_id,msg);
									logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",不扣量，提交条数："+statSpSubmit_value);
									
								}
								
							}
						}
					}
					
				}
				
			}
		}catch (Exception e) {
			// Any exception abandons the numbers not yet handled; those already queued or cut stay
			// as they are.
			result = 1;
			logger.error("process line error: " + e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * 通过mongo 查询携号转网
	 */
	private int validMdnTypeByMongo(String mdn) {
        // Returns the new_otype stored in routingPhone for this number when it is 1, 2 or 3, and
        // -1 otherwise, which makes the caller fall back to the regex. A non-numeric new_otype
        // throws to processLine's catch.
        DBObject dbObject = new BasicDBObject();
        dbObject.put("mdn",mdn);
        DBObject routingPhone = MongoDBManager.getInstance().findOne("routingPhone",dbObject);
        if(routingPhone!=null && routingPhone.get("new_otype")!=null) {
            logger.info("携号转网 mongo查询结果:{}",routingPhone);
            String new_otype = routingPhone.get("new_otype").toString();
            int type = Integer.parseInt(new_otype);
            int coverType = -1;
            if(type == 1){
                coverType = 1;
            } else if (type == 2){
                coverType = 2;
            } else if (type == 3){
                coverType = 3;
            }
            return coverType;
        }
        return -1;
    }
    
	/**
	 * 统计实号查询数据
	 * Key:shihao_succ_yyyyMMdd，spid:数量
	 * Key:shihao_hit_yyyyMMdd,spid:数量
	 * Key:shihao_unhit_yyyyMMdd,spid:数量
	 * @param spId
	 * @param obj
	 */
	private void shiHaoSummary(String spId, DBObject obj) {
		// Each call adds 1 to field spId in shihao_succ_<day> and in either the hit or the unhit
		// hash, depending on whether a document was found. Errors are logged at info and
		// swallowed, so the statistics never stop processing. No expiry is set on these hashes
		// here.
		try {
			String keyStart = "shihao_";
			String t = fst.format(new Date());
			//统计表topic全数
			String succKey = keyStart+"succ_"+t;
			//统计命中次数
			String hitKey = keyStart+"hit_"+t;
			//统计未命中次数
			String unHitKey = keyStart+"unhit_"+t;
			JedisUtil.hincby(succKey, spId, 1L);
			logger.info("shiHaoSummary hincby topic key:"+succKey+",spId:"+spId);
			if(obj!=null) {
				//命中
				JedisUtil.hincby(hitKey, spId, 1L);
				logger.info("shiHaoSummary hincby topic key:"+hitKey+",spId:"+spId);
			}else {
				//未命中
				JedisUtil.hincby(unHitKey, spId, 1L);
				logger.info("shiHaoSummary hincby topic key:"+unHitKey+",spId:"+spId);
			}
		} catch (Exception e) {
			logger.info("shiHaoSummary error!"+e.getMessage(),e);
		}
		
	}
	
	/**
	 * Returns today's temp_statSpCut key for template tid when that template's cut rate is below
	 * s_t_arrive, else an empty string; cut then increments the returned key. Example: 3 cuts out
	 * of 50 submissions gives 6, below s_t_arrive 10, so the key is returned.
	 */
	private  String statTemplate(String spId, String s_t_arrive, Long temp_statSpSubmit_value, String tid) {
		
		String result = "";
		//根据照配置统计
		DecimalFormat df = new DecimalFormat("0.000");
		if(!StringUtil.isNullOrEmpty(tid)){
			String tempStatSpCutKey = "temp_statSpCut_"+spId+"_"+tid+"_"+fst.format(new Date());
			int temp_cutNum = 0;
			String temp_statSpCut_value = JedisUtil.get(tempStatSpCutKey);
			if(temp_statSpCut_value!=null && !"".equals(temp_statSpCut_value)){
				temp_cutNum = Integer.valueOf(temp_statSpCut_value);
			}
			double tmpVal2 = Double.parseDouble(df.format(temp_cutNum / (double)temp_statSpSubmit_value));
			double temp_rate = tmpVal2*100;
			logger.info("spId:"+spId+",tid:"+tid+",temp_cutNum:"+temp_statSpCut_value+",temp_statSpSubmit_value:"+temp_statSpSubmit_value+",temp_arriveInt:"+s_t_arrive+"("+temp_rate+"%)");
			int temp_arriveInt = Integer.parseInt(s_t_arrive);
			if(temp_rate < temp_arriveInt){
				result = tempStatSpCutKey;
			}
			
		}
		return result;
		
	}

	/**
	 * Group ids are tried in array order and templates within a group in map order. A template
	 * matches when the content contains every non-blank trimmed fragment, and the first match's
	 * key is returned. Example: fragments [code, min] match "your code expires in 5 min". A
	 * template with only blank fragments matches any content; unknown groups are skipped and no
	 * match gives an empty string.
	 */
	private String checkTemplate(String content, String[] specialTemplateGroupIds) {
		String result = "";
		Map<String, Map<String, String[]>> wordTreeMap = DeductTemplateSqlHandler2.getInstance().getSpecialTemplateMap();
		for(String groupId:specialTemplateGroupIds){
			Map<String, String[]> tempMap = wordTreeMap.get(groupId);
			if(tempMap!=null){
				boolean flag = false;
				String tmpTid = "";
				logger.info("tempMap:"+JSONObject.toJSONString(tempMap));
				for(Map.Entry<String, String[]> entry:tempMap.entrySet()){
					boolean tmpFlag = true;
					tmpTid = entry.getKey();
					String[] temp = entry.getValue();
					for(String string:temp){
						string = string.trim();
						if(!StringUtil.isNullOrEmpty(string) && !content.contains(string)){
							tmpFlag = false;
							break;
						}
					}
					if(tmpFlag){
						logger.info("check true groupId:"+groupId+",tid:"+tmpTid+",template:"+JSONArray.toJSONString(temp)+",content:"+content);
						flag = true;
						break;
					}
				}
				if(flag){
					result = tmpTid;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Raising statSpCut here makes the next numbers see a higher rate, which is what stops cutting
	 * once arrive is reached. A non-empty template key is raised as well and stored on the message
	 * as isTempMdn.
	 */
	private void cut(String spId, String mdn, Integer otype,String msg,String null_mdn_flag,String temp_statSpCutKey, String pa_id,String desc,String succ_channel,String check_null_interface_config) {
		
		String statSpCutKey = "statSpCut_"+spId+"_"+fst.format(new Date());
		long value = JedisUtil.incr(statSpCutKey);
		if(value == 1L){
			JedisUtil.expire(statSpCutKey, 86400);
		}
		
		if(!StringUtil.isNullOrEmpty(temp_statSpCutKey)){
			long value2 = JedisUtil.incr(temp_statSpCutKey);
			if(value2 == 1L){
				JedisUtil.expire(temp_statSpCutKey, 86400);
			}
			JSONObject tmpJson = JSONObject.parseObject(msg);
			tmpJson.put("isTempMdn", temp_statSpCutKey);
			msg = tmpJson.toString();
		}
		
		// null_mdn_flag 1 sends cut numbers to a null-number check instead of inserting them;
		// either the kurl setting or a check_null_interface config must exist, otherwise the
		// number is queued normally.
		if(!"".equals(null_mdn_flag) && "1".equals(null_mdn_flag)){
			String url = SystemMessage.getString("kurl","");
			if((url!=null && url.length()>0) || (StringUtils.isNotBlank(check_null_interface_config))){
				//1--联通
				//2--移动
				//3--电信
				
				String khType = "";
				// The interface config maps operators to check types through its yd, lt and dx
				// keys, and any otype other than 1, 2 or 3 gets 1. With only kurl set, khType
				// stays empty.
				if(!StringUtil.isNullOrEmpty(check_null_interface_config)){
					JSONObject config = JSONObject.parseObject(check_null_interface_config);
					String yd = config.getString("yd");
					String lt = config.getString("lt");
					String dx = config.getString("dx");
					if(otype == 1){
						khType = lt;
					}else if(otype == 2){
						khType = yd;
					}else if(otype == 3){
						khType = dx;
					}else{
						khType = "1";
					}
				}
				
				// Only the type nullCheck_yd uses the slow list; every other type, including
				// empty, goes to deduct_sms_mdn, both in database 0.
				if("nullCheck_yd".equals(khType)){
					long len = JedisUtil.lpush(0, "deduct_sms_mdn_slow" , new String[]{msg});
					logger.info(len + ",lpush,topic:deduct_sms_mdn_slow,spId:"+spId+",msg："+msg);
				}else{
					long len = JedisUtil.lpush(0, "deduct_sms_mdn" , new String[]{msg});
					logger.info(len + ",lpush,topic:deduct_sms_mdn,spId:"+spId+",msg："+msg);
				}
				
			}else{
				Long queue_size = putQ(pa_id,msg);
				logger.info(msg + ",pid:"+pa_id+",size:"+queue_size+",空号扣量接口未配置");
			}
		}else{
			// Without the null-number check the cut number is recorded through insertDecutSms.
			// Black records are rewritten to the success channel with desc DELIVRD before
			// insertion.
			JSONObject json1 = JSONObject.parseObject(msg);
			if(StringUtils.isNotBlank(desc) && desc.contains("black")) {
				if(succ_channel!=null && !"".equals(succ_channel)){
					json1.put("cId", succ_channel);
				}else{
					json1.put("cId", succ_channelId);
				}
				json1.put("desc", "DELIVRD");
			}
			
			json1.put("mdn", mdn);
			insertDecutSms(json1,otype);
			logger.info("deduct info:"+json1+",deduct");
			
			
		}
	}
	
	 
	/**
	 * 消息放入队列
	 * @param pa_id
	 * @param msg
	 */
	public static long putQ(String pa_id,String msg) {
		// When desc contains black or limit, the record is not queued but rendered as size pairs
		// of submit and report lines numbered from 0, and 1 is returned instead of a queue length.
		// Example: size 2 sends NUM=0 and NUM=1 to both sms_submit and sms_report.
		JSONObject json = JSONObject.parseObject(msg);
		String desc = json.getString("desc");
		if(StringUtils.isNotBlank(desc) && (desc.contains("black")|| desc.contains("limit"))) {
			int len = json.getInteger("size");
			for(int i=0;i<len;i++){
				String submit = getSubmitString(json,i);
				String report = getReportString(json,i);
				
				putQue(submit,"sms_submit",json.getString("taskId"));
				putQue(report,"sms_report",json.getString("taskId"));
			}
			return 1;
		}else {
			// MMS goes to mmspm_<cId> in database CHANNEL_QUEUE_INDEX and other sources to
			// channel_yx_<cId>; the list length after the push is returned.
			if(json.getString("source")!=null && json.getString("source").startsWith("mms")){
				mq_prefix = "mmspm_";
				Long queue_size = JedisUtil.lpush(CHANNEL_QUEUE_INDEX, mq_prefix+pa_id, msg);
				logger.info(msg + ",pid:"+mq_prefix+pa_id+",size:"+queue_size);
				return queue_size;
			}else{
				Long queue_size = JedisUtil.lpush("channel_yx_"+pa_id, msg);
				logger.info(msg + ",channel_yx_"+pa_id+",size:"+queue_size);
				return queue_size;
			}
		}
		
		
	}
	
	
	/**
	 * Returns 1 when mdn_list holds a document whose m equals the number, and 0 when it does not
	 * or when the lookup throws.
	 */
	public static int getValidMdn(String mdn){
		
		int result = 0;
		try{
			DBObject dbo = new BasicDBObject();
			dbo.put("m", mdn);
			DBObject resultDbo =  MongoDBManager.getInstance().findOne("mdn_list",dbo);
			
			if(resultDbo != null){
				result = 1;
			}
		}catch(Exception e){
			e.printStackTrace();
			logger.error("process line error: " + e.getMessage(), e);
		}
		
		return result;
	}
	
	/**
	 * 查询 手机号码是否 在有效号段的 否则返回0 false 是则返回 1 true
	 */
	public int getIsContainsValidNumberLibrary(String mdn,String libraryIds){
		// libraryIds is a comma list. If the number appears in mdn_list and libraryIds contains
		// both 1 and 2, the result is 1 without looking at types; otherwise it is 1 when any
		// document's t is in the list. Example: ids 1,5 and a document with t 5 gives 1. Errors
		// give 0.
		int result = 0;
		try {
			DBObject dbo = new BasicDBObject();
			dbo.put("m", mdn);
			List<DBObject> mdnList =  MongoDBManager.getInstance().find("mdn_list",dbo);
			if(mdnList.size() > 0){
				//同时配置库1和库2时直接返回true
				if(libraryIds.contains("1")&&libraryIds.contains("2")){
					result = 1;
					return result;
				}
				//否则遍历所有归属不一致返回false
				List<String> libList = Arrays.asList(libraryIds.split(","));
				for(DBObject obj : mdnList){
					String libId = obj.get("t").toString();
					if(libList.contains(libId)){
						result = 1;
						return result;
					}
				};
			}
		} catch (Exception e) {
			logger.error("query mdn contains number library exception:"+e.getMessage(),e);
		}
		return result;
	}
	
	/**
	 * 查询 手机号码是否 在空号的号段的 否则返回0 false 是则返回 1 true
	 */
	public int getIsContainsNullNumberLibrary(String mdn,String libraryIds){
		// Same scheme as the valid-library check but against null_mdn_list, with 3 and 4 as the
		// pair that matches any type; errors give 0, which the caller treats as not null.
		try {
			DBObject dbo = new BasicDBObject();
			dbo.put("m", mdn);
			List<DBObject> mdnList =  MongoDBManager.getInstance().find("null_mdn_list",dbo);
			if(mdnList.size() > 0){
				//同时配置库3和库4时直接返回true
				if(libraryIds.contains("3")&&libraryIds.contains("4")){
					return 1;
				}
				//否则遍历所有归属不一致返回false
				List<String> libList = Arrays.asList(libraryIds.split(","));
				for(DBObject obj : mdnList){
					String libId = obj.get("t").toString();
					if(libList.contains(libId)){
						return 1;
					}
				};
			}
		} catch (Exception e) {
			logger.error("query mdn contains number library exception:"+e.getMessage(),e);
		}
		return 0;
	}
	
	/**扣量短信 推入deduct_sms_indb队列
	 * @param json
	 * @param otype
	 */
	public static void insertDecutSms(JSONObject json,int otype) {
		// Converts the camel-case record into the upper-case row pushed to deduct_sms_indb,
		// stamped with indb 1, operator type, province and one time for both SENDTIME and
		// CREATETIME. Any failure writes the original record to the fail file.
		try {
			String source = json.getString("source");
					
			JSONObject map = new JSONObject();
			map.put("SPID", json.getString("spId"));
			map.put("TASKID",json.getString("taskId"));
			map.put("MDN", json.getString("mdn"));
			map.put("CALLMDN", json.getString("callMdn"));
			map.put("SIZES", json.getString("size"));
			map.put("CHANNELID", json.getString("cId"));
			map.put("CONTENT", json.getString("content"));
			map.put("SOURCE", source);
			map.put("SN", json.getString("sn"));
			
			String vars = json.getString("vars");
			//彩信
			if(StringUtils.isNotBlank(source)&&source.startsWith("mms")){
				// MMS content without # gets the first vars element appended after #. Example:
				// content Hi with vars [x] becomes Hi#x.
				String content = json.getString("content");
				if(StringUtils.isNotBlank(content) && !content.contains("#")){
					if(vars!=null && !"".equals(vars)){
						String varStr = JSONArray.parseArray(vars).get(0).toString();
						map.put("CONTENT", content + "#" + varStr);
					}
				}
	 				
			}
			// The sign is taken from the original content, before any # suffix.
			String content = (String) json.get("content");
			String price = (String) json.get("price");
			if (price == null) {
				price = "";
			}
			map.put("PRICE", price);
			String mdn = (String) json.get("mdn");
			if(!map.containsKey("SIGN")) {
				String sign = ReplaceSignUtil.getContainsSign(content);
				map.put("SIGN", sign);
			}
			
			if(!map.containsKey("OTYPE")) {
				map.put("OTYPE", String.valueOf(otype));
			}
			
			// Province needs more than seven digits, matching the prefix length used in
			// processLine.
			if(!map.containsKey("PROVINCE") && mdn!=null && mdn.length() > 7) {
				String province = MdnProvinceUtil.getMdnProvince(mdn.substring(0,7));
				map.put("PROVINCE", province);
			}
			//用户ID
			String uId = (String) json.get("uId");
			// The value comes from the uId field, not the UID key defaulted in parseMsg; a blank
			// uId gives 0.
			if(StringUtils.isNotBlank(uId)) {
				map.put("UID", uId);
			}else {
				map.put("UID", "0");
			}
			
			map.put("indb", "1");
			
			String time = SUBMIT_FORMAT.format(new Date());
			map.put("SENDTIME", time);
			map.put("CREATETIME", time);
			long len = JedisUtil.lpush("deduct_sms_indb",  new String[]{map.toJSONString()});
			logger.info("lpush deduct_sms_indb:"+map.toJSONString()+",len:"+len);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
			writer.writeRecord(json.toString());
		}
			
	}
	
	public static void insertDecutSmsToDB(JSONObject json) {
		// A new DAO is made per call. A false result writes the record to the fail file, while an
		// exception is only printed and the record is not written.
		SmsDeductArriveDAO smsDeductArriveDAO = new SmsDeductArriveDAO();
		try {
			boolean b = smsDeductArriveDAO.process(json);
			if(b) {
				return;
			}
			writer.writeRecord(json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void parseMsg(String msg, long diff) {
		// diff is ignored.
		parseMsg(msg);
	}
	
	/**
	 * DEFAULT_DB_INDEX is the database for np_ per-number daily counters. DAY_SECOND is 604800
	 * seconds, seven days, so counters older than that read as 0 in validSystemLimit.
	 */
	private static final Integer DEFAULT_DB_INDEX = 2;
	private static FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");
	private static final Integer DAY_SECOND = 60 * 60 * 24 * 7;

	
	private String validLimitNum(SystemLimitConfig systemLimitConfig,String mdn) {
		// Counts one message for this number today under np_<day>_<mdn>. The key has no spId, so
		// all SPs share it. When validSystemLimit reports an overrun, the increment is undone so
		// rejected messages do not count, and its message is returned; otherwise null.
		if(systemLimitConfig!=null){
				String time = fdf_day.format(System.currentTimeMillis());
				String key = "np_"+time+"_"+mdn;
				long val = JedisUtil.incrBy(DEFAULT_DB_INDEX, key, 1L);
				if(val == 1L){
					JedisUtil.expire(DEFAULT_DB_INDEX, key, DAY_SECOND);
				}
				//验证系统上限
				String systemLimitMsg = validSystemLimit(systemLimitConfig, val, mdn);
				//返回不为空，超出上限
				if (systemLimitMsg != null && !"".equals(systemLimitMsg)) {
					//减掉计数
					JedisUtil.incrBy(DEFAULT_DB_INDEX, key, -1);
					return systemLimitMsg;
				} 
			}
			return null;
		
	}
	
	public String validSystemLimit(SystemLimitConfig systemLimitConfig,long val,String mdn) {
		
		// Sums the stored np_ counts of the nday-1 days before today and adds today's count val,
		// returning nDay_limit when the total exceeds ntimes. Example: nday 3, ntimes 5, previous
		// two days 2 and 2, today 2 gives 6, over the limit. nday 1 checks today alone. Missing
		// days count 0; bad config is logged and treated as no limit.
		logger.info("systemLimitConfig:"+systemLimitConfig+",val"+val+",mdn"+mdn);
		try {
			String customerDay = systemLimitConfig.getCustomerDay();
	    	Integer customerDayNum = null;
			if(customerDay!=null && customerDay.length()>0){
				customerDayNum = Integer.valueOf(customerDay);
			}
			
			String customerTimes = systemLimitConfig.getCustomerTimes();
			Long customerDayLimit = null;
			if(customerTimes!=null && customerTimes.length()>0){
				customerDayLimit = Long.valueOf(customerTimes);
			}
			
			String time = "";
			Calendar nDayAgo = null;
			Date date = new Date();
			if (customerDayNum != null && customerDayLimit != null) {

				Calendar c = Calendar.getInstance();
				// The start date is nday-1 days back; the loop walks forward and stops before
				// today, because today's count arrives as val.
				c.add(Calendar.DATE, 1 - customerDayNum);
				int value = 0;
				nDayAgo = c;
				time = fdf_day.format(nDayAgo);
				String today = fdf_day.format(date);
				while (time.compareTo(today) < 0) {
					String key = "np_" + time + "_" + mdn;
					String value1 = JedisUtil.get(DEFAULT_DB_INDEX, key);
					if (value1 == null || "".equals(value1)) {
						value1 = "0";
					}
					nDayAgo.add(Calendar.DATE, 1);
					time = fdf_day.format(nDayAgo.getTime());
					value += Integer.valueOf(value1);
				}
				value = value + (int) val;
				logger.info("nday value:" + value);

				if (value > customerDayLimit) {
					return "nDay_limit";
				}
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return null;
	}
	
	public static String getSubmitString(JSONObject record,int num){
		
		// Builds a tab-separated KEY=VALUE submit line; SN, UID and PRICE are added only when
		// non-empty.
		StringBuffer buffer = new StringBuffer();
		String mdn = record.getString("mdn");
		buffer.append("TASKID=");
		buffer.append(record.getString("taskId"));
		buffer.append("\t");
		buffer.append("MESSAGEID=0");
		buffer.append("\t");
		buffer.append("SEQUENCENO=0");
		buffer.append("\t");
		buffer.append("SIZES=");
		buffer.append(record.getString("size"));
		buffer.append("\t");
		// Country prefixes are stripped in this order. Example: +86 followed by 11 digits leaves
		// the 11 digits; 0086 is not caught by the 86 test because it starts with 0.
		if (mdn!=null && mdn.startsWith("+86")){
			mdn = mdn.substring(3);
		}else if (mdn!=null && mdn.startsWith("86")){
			mdn = mdn.substring(2);
		}else if (mdn!=null && mdn.startsWith("0086")){
			mdn = mdn.substring(4);
		}
		
		buffer.append("MDN=");
		buffer.append(mdn);
		buffer.append("\t");
		buffer.append("NUM=");
		buffer.append(num);
		buffer.append("\t");
		buffer.append("RESULT=1");
		buffer.append("\t");
		buffer.append("DESC=");
		buffer.append(record.getString("desc"));
		buffer.append("\t");
		buffer.append("CALLMDN=10699000");
		buffer.append("\t");
		buffer.append("CONTENT=");
		// Tabs in the content become form feeds so they cannot split the tab-separated fields.
		buffer.append(record.getString("content").replaceAll("\t", "\f"));
		buffer.append("\t");
		buffer.append("SPID=");
		buffer.append(record.getString("spId"));
		buffer.append("\t");
		buffer.append("SEND_TIME=");
		buffer.append(SUBMIT_FORMAT.format(new Date()));
		buffer.append("\t");
		buffer.append("CHANNELID=0");
		String sn = record.getString("sn");
		if(sn!=null && !"".equals(sn)){
			buffer.append("\t");
			buffer.append("SN=");
			buffer.append(sn);
		}
		
		String uid = record.getString("uId");
		if(uid!=null && !"".equals(uid)){
			buffer.append("\t");
			buffer.append("UID=");
			buffer.append(uid);
		}
		
		String price = record.getString("price");
		if(price!=null && !"".equals(price)){
			buffer.append("\t");
			buffer.append("PRICE=");
			buffer.append(price);
		}
		
		buffer.append("\t");
		buffer.append("SOURCE=");
		buffer.append(record.getString("source"));
		
		return buffer.toString();
	}
	
	
	public static String getReportString(JSONObject record,int num){
		// Builds the matching tab-separated report line for the same record and NUM.
		StringBuffer buff = new StringBuffer();
		String mdn = record.getString("mdn");
		String spid = record.getString("spId");
		buff.append("SPID=");
		buff.append(spid);
		buff.append("\t");
		buff.append("MESSAGEID=0");
		buff.append("\t");
		buff.append("CHANNELID=0");
		buff.append("\t");
		buff.append("CALLMDN=10699000");
		buff.append("\t");
		
		if(mdn!=null && mdn.startsWith("+86")){
			mdn = mdn.substring(3);
		}else if(mdn!=null && mdn.startsWith("86")){
			mdn = mdn.substring(2);
		}else if(mdn!=null && mdn.startsWith("0086")){
			mdn = mdn.substring(4);
		}
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=");
		buff.append(num);
		buff.append("\t");
		buff.append("RESULT=1");
		buff.append("\t");

		// desc exactly limit is reported with a fixed DESC value plus LIMIT_TYPE=sendLimit; any
		// other desc is copied.
		String desc = record.getString("desc");
		//报告用户上限
		if(!StringUtils.isBlank(desc) && "limit".equals(desc)) {
			buff.append("DESC=DB:1037");
			buff.append("\t");
			buff.append("LIMIT_TYPE=sendLimit");
			buff.append("\t");
		}else {
			buff.append("DESC=");
			buff.append(desc);
			buff.append("\t");
		}
		
		buff.append("ARRIVE_TIME=");
		// One timestamp serves both ARRIVE_TIME, formatted, and SENDTIME, as epoch milliseconds.
		long now = System.currentTimeMillis();
		String reportTime = REPORT_FORMAT.format(new Date(now));
		buff.append(reportTime);
		buff.append("\t");
		
		String taskid = record.getString("taskId");
		buff.append("TASKID=");
		buff.append(taskid);
		buff.append("\t");
		buff.append("SIZES=");
		buff.append(record.getString("size"));
		buff.append("\t");
		buff.append("SENDTIME=");
		buff.append(now);
		buff.append("\t");
		String content = record.getString("content");
		if(content!=null && !"".equals(content)){
			buff.append("CONTENT=");
			buff.append(content);
			buff.append("\t");
		}
		buff.append("SOURCE=");
		buff.append(record.getString("source"));
		
		String sn = record.getString("sn");
		if(sn!=null && !"".equals(sn)){
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}
		
		String uid = record.getString("uId");
		if(uid!=null && !"".equals(uid)){
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		
		String price = record.getString("price");
		if(price!=null && !"".equals(price)){
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		
		return buff.toString();
	}
	
	public static  void putQue(String str,String queuename,String taskId) {
		// With mq_type mq or rocket the line goes through sendToMQHandler with taskId; otherwise
		// it is pushed onto a list named after the queue. Only the result and the elapsed time are
		// logged.
		long begin = System.currentTimeMillis();
		if("mq".equals(mq_type) || "rocket".equals(mq_type)){
			boolean result = sendToMQHandler.send3(str, queuename,"",taskId);
			long end = System.currentTimeMillis() - begin;
			logger.info(queuename + "," +str + ","+result+"("+end+"ms)");
		}else{
			long mq_size = JedisUtil.lpush(queuename, str);
			long end = System.currentTimeMillis() - begin;
			logger.info(queuename + "," +str + ",len:"+mq_size+"("+end+"ms)");
		}
		
	}
	
	private String exceptNull(String content){
		// Trims, then replaces CRLF and LFCR with two form feeds and any remaining CR or LF with
		// one, so each line break is still marked while regex dots can match across it.
		String reuslt = content.trim();
		reuslt = reuslt.replace("\r\n", "\f\f");
		reuslt = reuslt.replace("\n\r", "\f\f");
		reuslt = reuslt.replace("\r", "\f");
		reuslt = reuslt.replace("\n", "\f");
		return reuslt;
	}

	private DBObject checkBuffer2(String mdn,String day){
		// The query matches m on the number and, when day is numeric, t on or after the yyyyMMdd
		// date that many days back, compared as strings. A non-numeric day is logged and the query
		// runs without a date bound.
		DBObject dbObject = new BasicDBObject();
		dbObject.put("m", mdn);
		if(!StringUtils.isBlank(day)){
			try{
				int d = Integer.parseInt(day);
				String startDate = LocalDate.now().minusDays(d).format(DateTimeFormatter.BASIC_ISO_DATE);
				dbObject.put("t", new BasicDBObject("$gte", startDate));
			}catch (NumberFormatException e) {
				logger.error("NullDeductSmsLogParser checkBuffer2 error!"+e.getMessage(),e);
			}
		}
		DBObject obj =  MongoDBManagerChannelRealMdn.getInstance().findOne(realMdnDb,dbObject);
		return obj;
	}

	
}
