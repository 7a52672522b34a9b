/*
 * Decides whether a failed SMS submit result or delivery report should be sent again over another
 * channel, and if so builds and queues the resend. process and processLoop each take one parsed
 * report line and look up a rule in ChannelBackCodeHandler's back-code map, trying keys from most
 * to least specific. They then run whitelist, same-day, time-window and duplicate checks, choose a
 * target channel, and rewrite the caller number through getSignChannelAccess. The JSON payload
 * goes to a Redis list, or to the message queue when mq_type is "rocket". Weighted group picks are
 * cached in two static maps, and the parts of a long message are counted in Redis so that only the
 * last part starts the resend.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ReturnCodeResendDAO;
import cn.com.talrolor.channel.dao.SmsArriveLongSmsDAO;
import cn.com.talrolor.channel.dao.SmsSpChannelDAO;
import cn.com.talrolor.channel.dao.WhiteObjectDAO;
import cn.com.talrolor.channel.parser.ArriveLogParser;
import cn.com.talrolor.util.ChannelWeight;
import cn.com.talrolor.util.Constants;
import cn.com.talrolor.util.CreateFailRecordCustomerByOldChannelUtil;
import cn.com.talrolor.util.DisableWithNumberValidHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.GroupChannelsAndWeightRefreshUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.ThirdPartyInterfaceCallsUtil;
import cn.com.talrolor.util.WeightRoundRobin;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class ReturnCodeReSendHandler {
	
	public static Logger logger = LoggerFactory.getLogger(ReturnCodeReSendHandler.class);

	/**
	 * Matches one tab-separated KEY=VALUE pair. The key may not hold '=' or a tab, and the value
	 * runs up to the next tab. For example, "SPID=7\tMDN=139" gives the pairs SPID/7 and MDN/139.
	 */
	protected static String parsePattern = "([^=\t]+)=([^\t]*)";

	protected static Pattern pattern = Pattern.compile(parsePattern);

	public static ReturnCodeResendDAO dao = new ReturnCodeResendDAO();

	/**
	 * Redis database index where the per-message part counters with the rl_ prefix are incremented
	 * and given a TTL.
	 */
	public static int REDIS_MSGID_DATABASE_NUM_ = 5;

	public static int repeat_db = 7;

	/**
	 * Default resend window in seconds, 3600 unless configured. A rule's own resend_time replaces
	 * it for that line, capped at maxCacheTime1.
	 */
	private final static Integer resend_time = SystemMessage.getInteger("resend_time", 3600);
	/**
	 * Upper bound in seconds for a rule's resend window; the default is 8 * 60 * 60 = 28800. It
	 * also serves as the TTL of every Redis key written during a resend, unless the rule sets
	 * resend_time, in which case the TTL becomes that window plus 300 seconds.
	 */
	private final static Integer maxCacheTime1 = SystemMessage.getInteger("resend_maxCacheTime", 8 * 60 * 60); // 缓存最大时间

	/**
	 * Set only by the static block when mq_type is "rocket". Every call through it sits behind the
	 * same mq_type check, so in Redis mode it stays null and is never touched.
	 */
	private static SendToMQHandler sendToMQHandler = null;
	private static String mq_type = SystemMessage.getString("mq_type");
	private static String longmsg_fail_path = SystemMessage.getString("longmsg_fail_path", "/data/flume/fail/longmsg_report");
	// log输出
	private static FileIntervalWriter writer = new FileIntervalWriter(longmsg_fail_path, "longmsg_fail_");
	/**
	 * Cache of WeightRoundRobin instances keyed by "groupId_excludedChannel". Paired with
	 * groupWeightModifyTimeMap, which holds the group modifyTime each instance was built from;
	 * both are plain static HashMaps shared by all calls.
	 */
	private static Map<String, WeightRoundRobin> groupWeightMap = new HashMap();
	private static Map<String, String> groupWeightModifyTimeMap = new HashMap();
	
	private static SignChannelHandler signChannelHandler = SignChannelHandler.getInstance();
	private static SignNotRegisterChannelHandler signNotRegisterChannelHandler = SignNotRegisterChannelHandler.getInstance();
	
	private static ChanelLimitHandler chanelLimitHandler = ChanelLimitHandler.getInstance();
	private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
	/**
	 * Back codes that stop a resend when the original channel is "0". The configured string is
	 * split on commas and matched exactly with List.contains, so a prefix of a listed code does
	 * not match.
	 */
	private static List<String> no_resend_code = Arrays.asList(SystemMessage.getString("no_resend_code", "DB:1036,DB:1070,GB:0012").split(","));

	/**
	 * A back code equal to this value never falls through to the broader rule keys. Only the exact
	 * channel, code, type and spid key can still supply a rule for it.
	 */
	public final static String DELIVRD = "DELIVRD";

	public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * Used for the ARRIVE_TIME field in getReportString, e.g. 20240101093000 style with no
	 * separators.
	 */
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	public static FastDateFormat FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

	static {
		if ("rocket".equals(mq_type)) {
			sendToMQHandler = SendToMQHandler.getInstance();
		}
	}
	
	/**
	 * Emits one failure report line. In rocket mode it goes to topic sms_report with tag report;
	 * otherwise it is pushed onto the Redis list sms_report in database 0. Exceptions are logged
	 * and swallowed, so the caller gets no signal that the report was lost.
	 */
	private static void sendFail(String msg) {
		try {
			if ("rocket".equals(mq_type)) {
				boolean send_result = sendToMQHandler.send2(msg, "sms_report", "report");
				logger.info("mq send fail message:" + msg + ",send_result:" + send_result);
			} else {
				Long len = JedisUtil.lpush(0, "sms_report", msg);
				logger.info("redis sms_report lpush:" + msg + ",len:" + len);
			}
		}catch (Exception e) {
			logger.error("send fail message exception:" + msg, e);
		}
	}
	
	/**
	 * Writes a record of a successful submit with a failed report for each comma-separated number
	 * in mdns, after stamping channelId into sendTask. process passes a single number, so exactly
	 * one record is written per call.
	 */
	private static void channelSignGenerationFailed(JSONObject sendTask, String pa_id, String mdns, String failDesc, String failCode) {
		sendTask.put("channelId", pa_id);
		String[] mdnArray = mdns.split(",");
		for (String mdnItem : mdnArray) {
			CreateFailRecordCustomerByOldChannelUtil.getInstance().createSuccessSubmitAndFailReportRecord(sendTask, mdnItem, failDesc, failCode);
		}
	}
	
	/**
	 * Builds a tab-separated KEY=VALUE report line that parse can read back. CHANNELID, CALLMDN,
	 * RESULT and DESC are fixed values, ARRIVE_TIME is the current time and SENDTIME the current
	 * epoch milliseconds. SN, SOURCE, UID and PRICE are added only when non-blank, and CONTENT
	 * always comes last.
	 */
	public static String getReportString(String spId, String taskId, String msgId, String mdn, String num, String size, String sn, String source, String content, String uid, String price) {
		StringBuffer buff = new StringBuffer();
		buff.append("SPID=");
		buff.append(spId);
		buff.append("\t");
		buff.append("MESSAGEID=");
		buff.append(msgId);
		buff.append("\t");
		buff.append("CHANNELID=0");
		buff.append("\t");
		buff.append("CALLMDN=10699000");
		buff.append("\t");
		buff.append("MDN=");
		buff.append(mdn);
		buff.append("\t");
		buff.append("NUM=");
		buff.append(num);
		buff.append("\t");
		buff.append("RESULT=1");
		buff.append("\t");
		buff.append("DESC=channelRegion");
		buff.append("\t");
		buff.append("ARRIVE_TIME=");
		String reportTime = REPORT_FORMAT.format(new Date());
		buff.append(reportTime);
		buff.append("\t");
		buff.append("TASKID=");
		buff.append(taskId);
		buff.append("\t");
		buff.append("SIZES=");
		buff.append(size);
		buff.append("\t");
		buff.append("SENDTIME=");
		buff.append(System.currentTimeMillis());
		if (StringUtils.isNotBlank(sn)) {
			buff.append("\t");
			buff.append("SN=");
			buff.append(sn);
		}
		if (StringUtils.isNotBlank(source)) {
			buff.append("\t");
			buff.append("SOURCE=");
			buff.append(source);
		}
		if (StringUtils.isNotBlank(uid)) {
			buff.append("\t");
			buff.append("UID=");
			buff.append(uid);
		}
		if (StringUtils.isNotBlank(price)) {
			buff.append("\t");
			buff.append("PRICE=");
			buff.append(price);
		}
		buff.append("\t");
		buff.append("CONTENT=");
		// CR/LF pairs, bare LF and bare CR each become a form feed and tabs become spaces, so the
		// content cannot split the line or add fields. For example "a\r\nb\tc" becomes "a\fb c".
		// process turns the form feed back into a newline on input.
		buff.append(content.replaceAll("\r\n", "\f").replaceAll("\n", "\f").replaceAll("\r", "\f").replaceAll("\t", " "));
		return buff.toString();
	}

	/**
	 * Returns 1 when the line has been consumed (queued for resend, stored as a non-final
	 * long-message part, blocked into a failure record or reported as region-limited), 3 when the
	 * target is a group and the rule has is_group set to "1", and 0 in every other case, including
	 * errors. returnType "1" reads the result from RESULT and tags the payload again_send
	 * "submit"; "2" reads DESC and tags it "arrive".
	 */
	public static int process(Map<String, String> line, String returnType, String msg, String price) {
		Map<String, Map<String, String>> configMap = ChannelBackCodeHandler.getBackCodeMap();

		try {
			long b = System.currentTimeMillis();
			Integer maxCacheTime = maxCacheTime1;
			// Without a non-empty rule map, a line and a returnType, nothing is attempted and the
			// method falls through to return 0.
			if (configMap != null && configMap.size() > 0 && line != null && !StringUtil.isEmpty(returnType)) {
				String mdn = "";
				String spid = "";
				String content = "";
				String taskid = "";
				String channelId = "";
				String backCode = "";
				String callmdn = "";
				String source = ""; // cmpp submit
				String size = "";
				String cmppCall = ""; // cmpp submit
				String sn = "";
				String msgFmt = "";  // cmpp submit
				String send_time = "";

				String uId = "";
				String num = "";
				String msgid = "";
				String apiType = "";
				String httpExten = "";

				String again_send = "submit";

				if ("1".equals(returnType)) {
					mdn = line.get("MDN");
					spid = line.get("SPID");
					content = line.get("CONTENT") == null ? "" : line.get("CONTENT");
					taskid = line.get("TASKID");
					channelId = line.get("CHANNELID");
					backCode = line.get("RESULT");
					callmdn = line.get("CALLMDN");
					source = line.get("SOURCE"); // cmpp submit
					cmppCall = line.get("CMPPCALL"); // cmpp submit
					size = line.get("SIZES");
					sn = line.get("SN");
					msgFmt = line.get("MSGFMT");  // cmpp submit
					uId = line.get("UID");
					num = line.get("NUM");
					msgid = line.get("MESSAGEID");
					apiType = line.get("APITYPE");  // cmpp submit
					httpExten = line.get("HTTPEXTEND");  // cmpp submit
					send_time = line.get("SEND_TIME");
					// SEND_TIME is expected as yyyy-MM-dd HH:mm:ss. A line sent before today's
					// midnight, by the local clock, is not resent, and a value that fails to parse
					// also returns 0.
					String[] parsePatterns = new String[1];
					parsePatterns[0] = "yyyy-MM-dd HH:mm:ss";
					try {
						Date d = DateUtils.parseDate(send_time, parsePatterns);
						Calendar c = Calendar.getInstance();
						// Only hour, minute and second are zeroed, so the cut-off keeps the
						// current millisecond of the second; this makes no practical difference
						// for the date check.
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						if (d.before(c.getTime())) {
							logger.info(taskid + ",只补发当天发送的");
							return 0;
						}
					} catch (ParseException e) {
						logger.error("Error parsing:", e);
						return 0;
					}
				} else if ("2".equals(returnType)) {
					// For delivery reports the send time is read from SENDTIME, and the later
					// window check parses it with Long.valueOf as epoch milliseconds.
					again_send = "arrive";

					mdn = line.get("MDN");
					spid = line.get("SPID");
					content = line.get("CONTENT") == null ? "" : line.get("CONTENT");
					taskid = line.get("TASKID");
					channelId = line.get("CHANNELID");
					backCode = line.get("DESC");
					callmdn = line.get("CALLMDN");
					source = line.get("SOURCE"); // cmpp submit
					cmppCall = line.get("CMPPCALL"); // cmpp submit
					size = line.get("SIZES");
					sn = line.get("SN");
					msgFmt = line.get("MSGFMT");  // cmpp submit
					uId = line.get("UID");
					msgid = line.get("MESSAGEID");
					num = line.get("NUM");
					apiType = line.get("APITYPE");  // cmpp submit
					httpExten = line.get("HTTPEXTEND");  // cmpp submit
					send_time = line.get("SENDTIME");
					logger.debug("resend taskId:" + taskid + ",channelId:" + channelId + ",mdn:" + mdn + ",stat:" + backCode + ",msgid:" + msgid + ",num:" + num
							+ ",send_time:" + send_time + ",type:" + returnType);
				}

				// The type derived from the number's pattern can be overridden by an OTYPE field
				// in the line. A non-numeric OTYPE throws here and the outer catch turns that into
				// 0.
				Integer otype = mdnRegexUtil.isValid(mdn);
				if (line.containsKey("OTYPE")){
					otype = Integer.parseInt(line.get("OTYPE"));
				}

				long d1 = System.currentTimeMillis() - b;
				// 手机号码省份
				String province = "";
				// The province is looked up from the first seven characters, and only for numbers
				// longer than seven characters; otherwise it stays "" and no provincial group can
				// match.
				if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
						province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
				}

				// Reverses the escaping used in report lines: form feeds become newlines and a
				// literal backslash-t pair becomes a real tab, before the content is checked or
				// queued.
				content = content.replace("\f", "\n");
				content = content.replace("\\t", "\t");

				// Rule lookup cascade, where the first non-null result wins:
				// channel_code_type_spid, channel_code_type, channel_AllFailCode_type_spid,
				// channel_AllFailCode_type, all_code_type_spid, then all_AllFailCode_type_spid.
				// For channel 12, code MK:0001, type 2 and spid 300, the first key tried is
				// "12_MK:0001_2_300".
				String matchKey = channelId + "_" + backCode + "_" + returnType + "_" + spid;
				Map<String, String> config = configMap.get(matchKey);

				matchKey = channelId + "_" + backCode + "_" + returnType;
				Map<String, String> config3 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config3 != null && config == null) {
					if(config3 != null){
						config = config3;
						logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到失败码！");
					}
				} 

				// For the AllFailCode keys, a back code that starts with any whitespace-separated
				// entry in the rule's null_error_code ends processing with 0 instead of adopting
				// the rule. This check only runs while no more specific rule has been found.
				matchKey = channelId + "_AllFailCode_" + returnType + "_" + spid;
				Map<String, String> config4 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config4 != null && config == null) {
					String null_error_code = config4.get("null_error_code");
					if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
						logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到空号！");
						return 0;
					}else{
						config = config4;
						logger.info(taskid + ",backCode:" + backCode + ",单个企业匹配全部失败码！");
					}
				}

				String matchKey2 = channelId + "_AllFailCode_" + returnType;
				Map<String, String> config2 = configMap.get(matchKey2);
				if (!DELIVRD.equals(backCode) && config2 != null && config == null) {
					String null_error_code = config2.get("null_error_code");
					if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
						logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到空号！");
						return 0;
					}else{
						config = config2;
						logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配全部失败码！");
					}
				}

				matchKey = "all_" + backCode + "_" + returnType + "_" + spid;
				Map<String, String> config5 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config5 != null && config == null) {
					if(config5 != null){
						config = config5;
						logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到失败码！");
					}
				} 

				matchKey = "all_AllFailCode_" + returnType + "_" + spid;
				Map<String, String> config6 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config6 != null && config == null) {
					String null_error_code = config6.get("null_error_code");
					if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
						logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到空号！");
						return 0;
					}else{
						// A catch-all rule for every failure code never applies to channel "0":
						// the method returns 0 rather than resending a message that was already on
						// that channel.
						if(channelId.equals("0")){
							logger.info(taskid + ",backCode:" + backCode + ",全部失败码通道0不补发！");
							return 0;
						}else if(config6 != null){
							config = config6;
							logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配全部失败码！");
						}

					}
				} 

				if (config != null) {

					logger.info(spid + "," + mdn + "," + backCode + ",config:" + config);
					// The common list and the spid's list are merged only to test membership, so
					// the order of putAll does not affect the outcome. A number present in either
					// list stops the resend.
					String spWhite = config.get("sp_white");
					if (StringUtils.isNotBlank(spWhite) && "1".equals(spWhite)) {
						Map<String, String> commonWhiteObject = new HashMap<>();

						Map<String, String> whiteObject = WhiteObjectDAO.getCommonWhiteObject();
						Map<String, String> spWhiteObject = WhiteObjectDAO.getWhiteObjectBySpid(spid);

						commonWhiteObject.putAll(spWhiteObject);
						commonWhiteObject.putAll(whiteObject);
						if (commonWhiteObject.containsKey(mdn)) {
							logger.info("企业白名单不补发:" + mdn);
							return 0;
						}
					}
					String shunt_white = config.get("shunt_white");
					if (StringUtils.isNotBlank(shunt_white) && "1".equals(shunt_white)) {
						// Two Redis flags are checked, the global spspecial_mdn_0_<mdn> first and
						// then the spid-specific one. A value of "1" in either stops the resend.
						String mdn_v = JedisUtil.get("spspecial_mdn_0_" + mdn);
						if ("1".equals(mdn_v)) {
							logger.info("扣量白名单不补发:" + mdn);
							return 0;
						} else {
							mdn_v = JedisUtil.get("spspecial_mdn_" + spid + "_" + mdn);
							if ("1".equals(mdn_v)) {
								logger.info("扣量白名单不补发:" + mdn);
								return 0;
							}
						}
					}
					if("0".equals(channelId)){
						if(no_resend_code.contains(backCode)){
							logger.info(mdn + ",默认失败错误码：" + no_resend_code + "不进行补发");
							return 0;
						}
					}
					// With is_triple "1" the target depends on otype: 1 uses unicom_pa, 2
					// mobile_pa and 3 telecom_pa. Any other otype leaves the target as "".
					String is_triple = config.get("is_triple");
					String resend_channelId = "";
					if (StringUtils.isNotBlank(is_triple) && "1".equals(is_triple)) {
						Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(spid);
						// A live lookup replaces otype only when the company has is_open_transfer
						// "1" and the rule has rounting_number_flag "1"; rount_interface picks
						// which ThirdPartyInterfaceCallsUtil lookup is called.
						if(spInfo != null && "1".equals(spInfo.get("is_open_transfer"))) {
							if ("1".equals(config.get("rounting_number_flag"))) {
								Integer  phone_type =  0;
								String rount_interface = config.get("rount_interface");
								if("erxiang2".equals(rount_interface)){
									phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberErXiang(mdn);
								}else if("erxiang1".equals(rount_interface)){
									phone_type = ThirdPartyInterfaceCallsUtil.rountingNumber(mdn);
								}else if("lingjing".equals(rount_interface)){
									phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberLingJing(mdn);
								}else if ("luhuan".equals(rount_interface)) {
									phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberLuhuan(mdn, spid);
								}
								// The lookup result is remapped: phone_type 1 sets otype 2, 2 sets
								// 1, 3 sets 3, and any other value keeps otype. Unless the lookup
								// returns null, the resulting otype is then written into cmppCall
								// as OTYPE, even when no known rount_interface was set and
								// phone_type stayed 0.
								if(phone_type != null){
									if(phone_type == 1){
										otype = 2;
									}else if(phone_type == 2){
										otype = 1;
									}else if(phone_type == 3){
										otype = 3;
									}
									JSONObject json = null;
									if(cmppCall == null || "".equals(cmppCall)){
										json = new JSONObject();
									}else{
										json = JSONObject.parseObject(cmppCall);
									}
									if(json != null){
										json.put("OTYPE", otype);
										cmppCall = json.toJSONString();
									}
								}
							}
						}
						if (otype == 1) {
							resend_channelId = config.get("unicom_pa");
						} else if (otype == 2) {
							resend_channelId = config.get("mobile_pa");
						} else if (otype == 3) {
							resend_channelId = config.get("telecom_pa");
						}
					} else {
						resend_channelId = config.get("resend_pa");
					}
					// The provincial override uses the first entry of the proGroupId list whose
					// province equals the number's province. It replaces the target only when that
					// entry's channel for the current otype is non-blank; no match yields an empty
					// map and leaves the target unchanged.
					String is_provincial_group = config.get("is_provincial_group");
					if (StringUtils.isNotBlank(is_provincial_group) && "1".equals(is_provincial_group)) {

						String proGroupId = config.get("proGroupId");

						if (StringUtils.isNotBlank(proGroupId)) {
							List<Map<String, String>> proGroupIdList = ChannelBackCodeHandler.getProGroupIdMap(proGroupId);

							String finalProvince = province;
							Map<String, String> provinceGroup = proGroupIdList.stream()
								.filter(t -> Objects.equals(finalProvince, t.get("province")))
								.findFirst().orElse(new HashMap<>());

							logger.info(taskid + "," + "分省补发，号码省份：" + finalProvince + "，分省组ID：" + proGroupId + "，是否配置分省：" + MapUtils.isNotEmpty(provinceGroup));

							if (MapUtils.isNotEmpty(provinceGroup)) {
								if (otype == 1) {
									if (StringUtils.isNotBlank(provinceGroup.get("unicomchannel"))) {
										resend_channelId = provinceGroup.get("unicomchannel");
									}
								} else if (otype == 2) {
									if (StringUtils.isNotBlank(provinceGroup.get("mobilechannel"))) {
										resend_channelId = provinceGroup.get("mobilechannel");
									}
								} else if (otype == 3) {
									if (StringUtils.isNotBlank(provinceGroup.get("telecomchannel"))) {
										resend_channelId = provinceGroup.get("telecomchannel");
									}
								}
							}
						}
					}

					String is_sign_group = config.get("is_sign_group");
					// The sign group key is proSignId joined directly to the sign found in the
					// content, with no separator. Like the provincial step it runs after, and can
					// override, the per-type or resend_pa target.
					if (StringUtils.isNotBlank(is_sign_group) && "1".equals(is_sign_group)) {
						String proSignId = config.get("proSignId");
						if (StringUtils.isNotBlank(proSignId)) {
							String sign = ReplaceSignUtil.getContainsSign(content);
							if (sign != null) {
								Map<String, String> signGroup = ChannelBackCodeHandler.getProSignIdMap(proSignId+sign);

								logger.info(taskid + "," + "签名补发，签名：" + sign + "，签名组ID：" + proSignId + "，是否配置签名通道：" + MapUtils.isNotEmpty(signGroup));

								if (MapUtils.isNotEmpty(signGroup)) {
									if (otype == 1) {
										if (StringUtils.isNotBlank(signGroup.get("unicomchannel"))) {
											resend_channelId = signGroup.get("unicomchannel");
										}
									} else if (otype == 2) {
										if (StringUtils.isNotBlank(signGroup.get("mobilechannel"))) {
											resend_channelId = signGroup.get("mobilechannel");
										}
									} else if (otype == 3) {
										if (StringUtils.isNotBlank(signGroup.get("telecomchannel"))) {
											resend_channelId = signGroup.get("telecomchannel");
										}
									}
								}
							}
						}
					}

					String resendtime = config.get("resend_time");
					String resendSp_id = config.get("sp_id");
					// A rule with sp_id set applies only to that company; any other spid returns 0
					// here, even though the rule key already matched.
					if (resendSp_id != null && !"".equals(resendSp_id)) { // 如果设置了sp id
						if (!resendSp_id.equals(spid)) {
							return 0;
						}
					}
					// Example: a rule resend_time of 36000 exceeds 28800, so the window becomes
					// 28800 s and the key TTL 29100 s. A rule value of 600 gives a 600 s window
					// and a 900 s TTL. Without a rule value the window is the 3600 s default and
					// the TTL stays 28800.
					int resend_time1 = resend_time;
					if (resendtime != null && !"".equals(resendtime)) {
						if (Integer.valueOf(resendtime) > maxCacheTime) {
							resend_time1 = maxCacheTime;
						} else {
							resend_time1 = Integer.valueOf(resendtime);
						}
						maxCacheTime = resend_time1 + (5 * 60);
					}
					try {
						// send_time must be epoch milliseconds here. A non-numeric value, or one
						// older than the window, returns 0. resend_time1 is at most the configured
						// cap, so resend_time1 * 1000 is computed in int.
						long d = Long.valueOf(send_time);
						long now = System.currentTimeMillis();
						if (now - d > (resend_time1 * 1000)) {
							logger.info(d + " not after " + now + ",config:" + config + ",taskid:" + taskid);
							return 0;
						}
					} catch (Exception e) {
						logger.error("resend send_time error:" + send_time,e);
						return 0;
					}

					if (resend_channelId != null) {
						String gId = null;
						// A target starting with "g" names a channel group. With is_group "1" the
						// line is handed back with 3 and nothing is queued. Otherwise one channel
						// is drawn from the group by weight, excluding the original channel, and
						// the draw may yield null.
						if (resend_channelId.startsWith("g")) {
							if ("1".equals(config.get("is_group"))) {
								return 3;
							}
							gId = resend_channelId.substring(1);
							resend_channelId = getSpGroupWeightOneChannel(gId, channelId);
						}

						// Resending to the same channel or to channel "0" is refused. A target of
						// "" passes both checks.
						if (resend_channelId != null && !"".equals(resend_channelId) && resend_channelId.equals(channelId)) {
							logger.info(mdn + ",补发通道和原来通道一样不补发");
							return 0;
						}

						if (resend_channelId != null && "0".equals(resend_channelId)) {
							logger.info(mdn + ",补发通道是默认失败不补发");
							return 0;
						}

						// A longer-content limit configured on the target channel can redirect it
						// to another channel or to a weighted pick from a group.
						String limitChannel = getWordNumLimitChannel(resend_channelId, content, channelId);
						if (limitChannel != null && !"".equals(limitChannel)) {
							resend_channelId = limitChannel;
						}

						JSONObject json = new JSONObject();
						json.put("source", source);
						json.put("mdn", mdn);
						json.put("spId", spid);
						json.put("content", content);
						json.put("cmppCall", cmppCall);
						json.put("uId", uId);
						json.put("taskId", taskid);
						json.put("price", price);

						String oldPrefix = ChannelBackCodeHandler.getChannelAccesNum(channelId);
						String newPrefix = ChannelBackCodeHandler.getChannelAccesNum(resend_channelId);

						int resendChannelIdFlag = 0;

						// getSignChannelAccess returns one of three forms. null keeps the default
						// number. "id:number" carries a channel and a number, where channel "0"
						// means the sign was blocked and the target stays but is flagged. A plain
						// string replaces only the caller number.
						String newcallmdn = null;
						if (content != null && !"".equals(content)) {
							String newcallmdn_paid = getSignChannelAccess(content, channelId, resend_channelId, callmdn, spid, oldPrefix, newPrefix, String.valueOf(otype), sn, taskid, mdn, httpExten);
							if (newcallmdn_paid != null) {
								if (newcallmdn_paid.contains(":")) {
									String[] ss = newcallmdn_paid.split(":", 2);
									String new_resend_channelId = ss[0];
									if (new_resend_channelId.equals("0")) {// 固签拦截补发通道
										resendChannelIdFlag = 1;
										logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid  + ",oldcallmdn:" + newcallmdn + ",old_channelId:" + channelId + "," + "new_resend_channelId:" + new_resend_channelId + ",固签拦截失败在补发通道:" +resend_channelId);
									} else {// 固签未拦截补发通道
										newcallmdn = ss[1];
										resend_channelId = ss[0];
										logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid  + ",newcallmdn:" + newcallmdn + ",old_resend_channelId:" + resend_channelId + "," + "new_resend_channelId:" + new_resend_channelId);
									}
								} else {
									newcallmdn = newcallmdn_paid;
									logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid  + ",oldcallmdn:" + callmdn + ",newcallmdn:" + newcallmdn + ",new_resend_channelId:" + resend_channelId);
								}
							}
						}
						// Default call number: the old channel's prefix is swapped for the new
						// one. If the old number does not start with the old prefix, or a number
						// or prefix is missing, the new prefix is used alone.
						if (newcallmdn == null) {
							if (callmdn != null && oldPrefix != null && newPrefix != null && callmdn.startsWith(oldPrefix)) {
								newcallmdn = callmdn.replaceFirst(oldPrefix, newPrefix);
							} else {
								newcallmdn = newPrefix;
							}
						}

						// The caller number is cut to the new prefix length plus the channel's
						// max_expand. With an 8-character prefix and max_expand 4, a 14-character
						// number is cut to 12. A non-numeric max_expand throws and ends the call
						// through the outer catch.
						String max_expand = ChannelBackCodeHandler.getChannelMaxexpand(resend_channelId);
						if (max_expand != null && !"".equals(max_expand)) {
							int maxexpand = Integer.valueOf(max_expand);
							if (newPrefix != null && !"".equals(newPrefix)) {
								int max_len = newPrefix.length() + maxexpand;
								if (newcallmdn != null && newcallmdn.length() > max_len) {
									newcallmdn = newcallmdn.substring(0, max_len);
								}
							}
						}

						json.put("callMdn", newcallmdn);
						json.put("size", size);
						json.put("version", "smsapp");
						json.put("price", price);
						json.put("again_send", again_send);
						if (gId != null) {
							json.put("gid", gId);
						}
						if (sn != null && !"".equals(sn)) {
							json.put("sn", sn);
						}

						if (msgFmt != null && !"".equals(msgFmt)) {
							json.put("msgFmt", msgFmt);
						}

						// The last_<target>_<task>_<mdn> key records which channel the message
						// left and whether its submit failed; long messages also record the part
						// number.
						StringBuffer bufa_cache = new StringBuffer();
						bufa_cache.append("last_").append(resend_channelId).append("_").append(taskid).append("_").append(mdn);
						String submit_value = "0"; // 补发成功

						int isDefaultFail = 0; //默认失败通道
						// APITYPE is parsed only when it looks like a JSON object; smtfail 1 marks
						// the original send as a default failure.
						if (apiType != null && apiType.startsWith("{")) {
							JSONObject apiTypeJson = JSONObject.parseObject(apiType);
							isDefaultFail = apiTypeJson.getIntValue("smtfail");
						}

						// submit_value becomes "1" when the back code starts with submitFail:, the
						// original channel is "0", or smtfail was 1. A null back code keeps "0"
						// regardless of the other two conditions.
						if (backCode != null && (backCode.startsWith("submitFail:") || "0".equals(channelId) || 1 == isDefaultFail)) {
							submit_value = "1"; // 补发失败
						}

						long d2 = System.currentTimeMillis() - b;
						Jedis jedis1 = null;
						Pipeline pipelined = null;
						try {
							long d3 = System.currentTimeMillis() - b;
							// Commands queued on this database-0 pipeline take effect only on
							// sync. The finally block syncs and closes it on every exit path and
							// returns the connection.
							jedis1 = JedisUtil.getJedis(0);
							pipelined = jedis1.pipelined();
							long d4 = 0, d5 = 0, d6 = 0;
							if ("1".equals(size)) {
								//单条
								String redis_key = taskid + "_" + mdn + "_" + channelId;
								// The nx_ flag read here uses the target channel. The flag is
								// written at the end of a resend under the channel the message
								// left from, so a "1" means an earlier resend already left the
								// target channel for this task and number. The read goes directly
								// to Redis, not through the pipeline.
								String flag = JedisUtil.get("nx_" + resend_channelId + taskid + mdn);
								if (flag != null && "1".equals(flag)) {
									logger.info(redis_key + " is resend");
									return 0;
								}
								d4 = System.currentTimeMillis() - b;

								pipelined.setex(bufa_cache.toString(), maxCacheTime, channelId + ":" + submit_value);
								d5 = System.currentTimeMillis() - b;
							} else if (size != null && !"".equals(size)) {
								//长短信
								String redis_key = "rl_" + taskid + "_" + mdn + "_" + num + "_" + channelId;
								// Each part of a long message increments rl_<task>_<mdn>_<channel>
								// in database REDIS_MSGID_DATABASE_NUM_ and refreshes its TTL.
								// Until the count equals SIZES, the part is only stored and 1 is
								// returned. For SIZES 3, parts one and two are stored and the
								// third triggers the resend.
								String flag = JedisUtil.get("nx_" + resend_channelId + taskid + mdn);
								if (flag != null && "1".equals(flag)) {
									logger.info(redis_key + " is resend");
									return 0;
								}
								String key = "rl_" + taskid + "_" + mdn + "_" + channelId;
								Long flag1 = JedisUtil.incrBy(REDIS_MSGID_DATABASE_NUM_, key, 1L);
								JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, key, maxCacheTime);
								logger.info(key + ",len:" + flag1 + ",size:" + size);
								SmsArriveLongSmsDAO longSmsDAO = new SmsArriveLongSmsDAO();
								if (!flag1.equals(Long.valueOf(size))) {
									String submitResultKey = "sk_" + channelId + taskid + mdn + num;
									// 存入redis，暂不入库
									pipelined.setex(submitResultKey, maxCacheTime, submit_value);
									
									// The raw line is parsed back into fields for storage, and a
									// processLine result of 2 is logged as a duplicate report. The
									// pipeline is synced before returning, so the sk_ key is
									// written.
									Map obj = parse(msg);
									int processLine = longSmsDAO.processLine(obj, msg);
									if (processLine == 2)
										logger.info(key + ",重复回执不入库:" + msg);
									pipelined.sync();
									return 1;
								} else {
									// On the last part the stored parts are deleted, with one
									// retry when the first delete reports 0. If both report 0,
									// this part is stored instead.
									pipelined.setex(bufa_cache.toString(), maxCacheTime, channelId + ":" + num + ":" + submit_value);
									Integer report = longSmsDAO.deleteReportByTaskid(taskid, mdn, channelId);
									if (report == 0) {
										report = longSmsDAO.deleteReportByTaskid(taskid, mdn, channelId);
									}
									if (report == 0) {
										Map obj = parse(msg);
										int processLine = longSmsDAO.processLine(obj, msg);
										if (processLine == 2)
											logger.info(key + ",重复回执不入库:" + msg);
									}
									logger.info(key + ",全部失败回执，自动删除:" + report);
								}
							}

							// RESEND_CHANNELID, and for group targets RES_CONTENT=g<group>, are
							// appended to the raw line before it goes to again_send_indb.
							msg = msg + "\tRESEND_CHANNELID=" + resend_channelId;
							if (gId != null) {
								msg = msg + "\tRES_CONTENT=g" + gId;
							}

							if ("rocket".equals(mq_type)) {
								boolean send_result2 = sendToMQHandler.send4(msg, "again_send_indb", "again2", taskid);
								d6 = System.currentTimeMillis() - b;
								logger.info("send_result:" + send_result2 + ",again_send_indb," + msg + "(" + d1 + "," + d2 + "," + d3 + "," + d4 + "," + d5 + "," + d6 + ")");
							} else {
								pipelined.lpush("again_send_indb", msg);
								d6 = System.currentTimeMillis() - b;
								logger.info("len2:,again_send_indb," + msg + "(" + d1 + "," + d2 + "," + d3 + "," + d4 + "," + d5 + "," + d6 + ")");
							}
							long b1 = System.currentTimeMillis();
							// The channel, delay and web-task summaries are applied once per part,
							// so a three-part message is counted three times. A failure in one
							// iteration is logged and the loop continues.
							for (int n = 0; n < Long.valueOf(size); n++) {
								try {
									ArriveLogParser.smsChannelSummary(line, pipelined);
									ArriveLogParser.smsSpChannelDelay(line, pipelined);
									String source1 = line.get("SOURCE");
									if("web".equals(source1)){
										ArriveLogParser.smsWebTaskSummary(line, pipelined);
									}
								} catch (Exception e) {
									logger.error("smsChannelSummary redis pipeline error:" + e.getMessage(), e);
								}
							}
							long d7 = System.currentTimeMillis() - b1;

							// A blocked sign produces a failure record with desc nosign and code
							// DB:1035 in place of any queued resend, and the line still counts as
							// handled.
							if (resendChannelIdFlag == 1) {
								// 固签拦截失败
								channelSignGenerationFailed(json, resend_channelId, mdn, "nosign", "DB:1035");
								logger.info(spid + "," + taskid + "," + "固签拦截 ，resend_channelId:" + resend_channelId + ",mdn:" + mdn);
								return 1;
							}else if(content != null && !"".equals(content)){
								long begin = System.currentTimeMillis();
								Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(spid);
								String quename_prefix = "channel_yx_";
								if (spInfo != null) {
									String spType = spInfo.get("sp_type");
									if ("1".equals(spType)) {
										quename_prefix = "channel_hy_";
									} else if ("2".equals(spType)) {
										quename_prefix = "channel_yx_";
									}
								}
								// When the target channel has a black-send limit config and the
								// region check returns 1, nothing is queued. Instead, one failure
								// report per part is emitted, each with a fresh random message id
								// and NUM set to the part index 0..SIZES-1.
								Map<String, Map<String, String>> channelBlackSendLimitConfig = ChannelBlackSendLimitHandler.getInstance().getParams();
								Map<String, String> thisChannelConfig = channelBlackSendLimitConfig.get(resend_channelId);
								if(thisChannelConfig != null) {
									long regionStartTime = System.currentTimeMillis();
									int state = ChannelBlackSendLimitValidUtil.getInstance().validChannelMdnRegion(mdn, thisChannelConfig, spid, taskid);
									long regionEndTime = System.currentTimeMillis();
									logger.info("channel region,const:" + (regionEndTime - regionStartTime) + "ms,mdns:" + mdn + ",result:" + state);
									if (state == 1) {
										for (int i = 0; i < Integer.valueOf(size); i ++ ) {
											String uuid = UUID.randomUUID().toString().replace("-","");
											String reportString = getReportString(spid, taskid, uuid, mdn, i + "", size, sn, source, content, uId, price);
											sendFail(reportString);
										}
										pipelined.sync();
										return 1;
									}
								}
								// 如果配置了签名组的话 需要把短信内容替换成对应的签名发送
								String replace_sign_group_id = config.get("replace_sign_group_id");
								// The sign is swapped only when the mapping for
								// "<from>###<to>###<sign>" is wrapped in 【】 and the new content
								// keeps the same part count. If cmppCall cannot be parsed, the new
								// content is still kept but the cmppCall in the payload stays as
								// it was.
								if (replace_sign_group_id != null && !"".equals(replace_sign_group_id)) {
									String sign = ReplaceSignUtil.getContainsSign(content);
									Map<String, String> replaceSignGroup = ChannelBackCodeHandler.getReplaceSignIdMap(replace_sign_group_id);
									if (sign != null && replaceSignGroup != null && replaceSignGroup.size() > 0) {
										String new_sign = replaceSignGroup.get(channelId + "###" + resend_channelId + "###" + sign);
										if (new_sign != null && new_sign.startsWith("【") && new_sign.endsWith("】")) {
											String new_content = content.replace(sign, new_sign);
											int new_size = getLen(new_content);
											if (new_size == Integer.valueOf(size)) {
												json.put("content", new_content);
												JSONObject cmppCall_json = null;
												try {
													if (cmppCall == null || "".equals(cmppCall)) {
														cmppCall_json = new JSONObject();
													} else {
														cmppCall_json = JSONObject.parseObject(cmppCall);
													}
													cmppCall_json.put("oldSign", sign);
													cmppCall_json.put("oldChannel", channelId);
													json.put("cmppCall", cmppCall_json.toJSONString());
												} catch (Exception e) {
													logger.info(spid + "," + taskid + "," + mdn + ",cmppCall parseObject Exception");
												}
												logger.info(spid + "," + taskid + "," + mdn + ",old_c:" + content  + ",new_c:" + new_content);
											} else {
												logger.info(spid + "," + taskid + "," + mdn + ",old_s:" + size + ",new_s:" + new_size);
											}
										}
									}
								}
								// Marks the original channel with nx_<channel><task><mdn> for the
								// cache time; this is the flag the duplicate checks read when that
								// channel later appears as a resend target.
								pipelined.setex("nx_" + channelId + taskid + mdn, maxCacheTime, "1");

								pipelined.lpush(quename_prefix + resend_channelId, json.toJSONString());
								pipelined.sync();
								logger.info(quename_prefix + resend_channelId + ",len:" + ",lpush:" + json + "(" + d7 + "," + (System.currentTimeMillis() - begin) + "ms)");
								return 1;
							} else {
								String uuid = UUID.randomUUID().toString().replace("-","").toLowerCase();
	
								json.put("UUID", uuid);
								json.put("resend_channelId", resend_channelId);
								if ("rocket".equals(mq_type)) {
									boolean send_result = sendToMQHandler.send(json.toJSONString(), "again_send", "again");
									logger.info("send_result:" + send_result + ",topic:again_send," + json.toJSONString());
								} else {
									pipelined.lpush("again_send", json.toJSONString());
									logger.info("len:,topic:again_send," + json.toJSONString());
								}
								pipelined.sync();
								return 1;
							}
						} catch (Exception e) {
							logger.error("NumberFormatException:" + e.getMessage(),e);
						} finally {
							if (pipelined != null) {
								try {
									pipelined.sync();
								} catch (Exception e) {
									logger.error("PaDayCountCron|pipeline 关闭异常|" + e.getMessage(), e);
								}
								try {
									pipelined.close();
								} catch (Exception e) {
									logger.error("PaDayCountCron|pipeline 关闭异常|" + e.getMessage(), e);
								}
							}
							if (jedis1 != null) {
								JedisUtil.closeJedis(jedis1);
							}
						}
					}
				} else {
					logger.info("补发配置不存在:" + taskid);
				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
		return 0;
	}

	/**
	 * Every matched pair is stored with a trimmed, upper-cased key and a trimmed value, and a
	 * repeated key keeps its last value. For example "spid=5\tmdn= 1" gives SPID=5 and MDN=1, and
	 * text without '=' is skipped.
	 */
	public static Properties parse(String line) {
		Properties result = new Properties();

		Matcher m = pattern.matcher(line);
		while (m.find()) {
			String key = m.group(1).trim();
			String value = m.group(2).trim();
			result.put(key.toUpperCase(), value);
		}
		return result;
	}

	/**
	 * Weighted pick from a group, excluding channelid. A blank group id or a blank pick returns
	 * null.
	 */
	public static String getSpGroupWeightOneChannel(String groupId, String channelid) {
		if (StringUtils.isNotBlank(groupId)) {
			String firstChannelIds = getGroupWeightRoundChannelId(groupId, channelid);
			logger.info("groupId：" + groupId + ",weight channelId:" + firstChannelIds);
			if (firstChannelIds != null && StringUtils.isNotBlank(firstChannelIds)) {
				return firstChannelIds;
			}
		}
		return null;
	}

	/**
	 * Ordered variant used for group loops; it can also return the marker "over" when the group
	 * has no further channel to try.
	 */
	public static String getSpGroupWeightOneChannel(String groupId,String first_channelid, String channelid, String sign) {
		if (StringUtils.isNotBlank(groupId)) {
			String firstChannelIds = getGroupWeightRoundChannelId(groupId, first_channelid, channelid, sign);
			logger.info("groupId：" + groupId + ",weight channelId:" + firstChannelIds);
			if (firstChannelIds != null && StringUtils.isNotBlank(firstChannelIds)) {
				return firstChannelIds;
			}
		}
		return null;
	}

	/**
	 * Walks the group's channels in listed order, with first_channelid removed. Starting from
	 * first_channelid begins at the first remaining channel; otherwise the walk starts just after
	 * channelid. For "5,7,9" with first 5: channelid 5 starts at 7, 7 starts at 9, and 9 gives
	 * "over". A channelid missing from the list gives index -1, so the walk starts at the first
	 * remaining channel.
	 */
	private static String getGroupWeightRoundChannelId(String groupId,String first_channelid, String channelid, String sign) {
		try {
			Map<String, String> groupMap = getGroupChannelsAndWeight(groupId);
			List<String> channelList = new ArrayList<>();
			if (groupMap == null) {
				return null;
			}
			String channels = groupMap.get("channels");
			if (channels == null) {
				return null;
			}
			String[] channel_strs = channels.split(",");
			if (channel_strs == null || channel_strs.length <= 0) {
				return null;
			}
			for (int i = 0; i < channel_strs.length; i++) {
				String channelId = channel_strs[i];
				if(!channelId.equals(first_channelid)) {
					channelList.add(channelId);
				}
			}
			if (channelList.size() <= 0) {
				return null;
			}

			if(first_channelid.equals(channelid)) {
				String cid = getSignChannelLoop(channelList, channelList.get(0), sign);
				return cid;
			}
			int n = channelList.indexOf(channelid);
			if (channelList.size() - 1 == n) {
				return "over";
			}
			String cid = getSignChannelLoop(channelList, channelList.get(n + 1), sign);
			return cid;
		} catch (Exception e) {
			logger.error("getGroupWeightRoundChannelId_" + groupId + "_" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * From the start channel onward, returns the first channel that has no sign map at all, or
	 * whose sign map holds a non-empty entry for the sign. A blank sign can match only channels
	 * without sign maps, and no match gives "over".
	 */
	private static String getSignChannelLoop(List<String> channelList, String channelid, String sign) {
		int n = channelList.indexOf(channelid);
		for (int i = n; i < channelList.size(); i++) {
			String cid = channelList.get(i);
			Map<String, List<String>> signMap = signChannelHandler.getM_channelMap().get(cid);
			if (signMap == null) {
				return cid;
			}
			if (StringUtils.isNotBlank(sign)) {
				List<String> value = signMap.get(sign);
				if (CollectionUtils.isNotEmpty(value)) {
					return cid;
				}
			}
		}
		return "over";
	}

	/**
	 * The weighted round robin is cached per group and excluded channel, and rebuilt only when the
	 * group's modifyTime changes. A cached instance is reused only for the channelid it was built
	 * to exclude.
	 */
	private static String getGroupWeightRoundChannelId(String groupId, String channelid) {
		// Weights are matched to channels by position, and a missing, blank or "0" weight drops
		// the channel. For "5,7,9" with weights "1,2,3" excluding 7, the pool is 5:1 and 9:3. With
		// weights "3,0" excluding 5, channel 7 has weight 0 and 9 has none, so the pool is empty
		// and the result is null.
		try {
			Map<String, String> groupMap = getGroupChannelsAndWeight(groupId);
			String cacheKey = groupId + "_" + channelid;
			String lastModify = groupWeightModifyTimeMap.get(cacheKey);
			String now_modifyTime = groupMap.get("modifyTime");
			// The cached instance is used only when the stored modifyTime equals a non-null
			// current one. If its round yields null, the pool is rebuilt.
			if (now_modifyTime != null && now_modifyTime.equals(lastModify)) {
				//未被修改
				WeightRoundRobin weightRoundRobin = groupWeightMap.get(cacheKey);
				if (weightRoundRobin != null) {
					ChannelWeight round = weightRoundRobin.round();
					if (round != null) {
						return round.getChannelId();
					}
				}
			}
			logger.info(",Weight：" + groupId + ":" + groupMap + "," + lastModify + ":" + now_modifyTime);
			if (groupMap == null) {
				return null;
			}
			String channels = groupMap.get("channels");
			String weight = groupMap.get("weight");
			if (channels == null) {
				return null;
			}
			String[] channel_strs = channels.split(",");
			String[] weights = weight.split(",");
			if (channel_strs == null || channel_strs.length <= 0) {
				return null;
			}
			List<ChannelWeight> list = new ArrayList<>();
			for (int i = 0; i < channel_strs.length; i++) {
				String channelId = channel_strs[i];
				if (!channelid.equals(channelId)) {
					String channelweight = null;
					if (weights.length > i) {
						channelweight = weights[i].trim();
					}

					if (channelweight == null || "".equals(channelweight)) {
						channelweight = "0";
					}
					if (channelId != null && !"0".equals(channelweight)) {
						ChannelWeight channelWeight = new ChannelWeight(channelId, Integer.valueOf(channelweight));
						list.add(channelWeight);
					}
				}
			}
			if (list.size() <= 0) {
				return null;
			}
			// The new instance replaces any cached one for this key and is advanced once at once,
			// so the first call after a change returns its first round.
			WeightRoundRobin weightRoundRobin1 = new WeightRoundRobin(list);
			groupWeightMap.put(cacheKey, weightRoundRobin1);
			groupWeightModifyTimeMap.put(cacheKey, now_modifyTime);
			ChannelWeight channelWeight = weightRoundRobin1.round();
			if (channelWeight == null) {
				return null;
			}
			return channelWeight.getChannelId();
		} catch (Exception e) {
			logger.error("getGroupWeightRoundChannelId_" + groupId + "_" + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Reads the group from the refresh cache and falls back to the database when the entry is
	 * empty or lacks modifyTime. Database results are written back after blank values become "".
	 * Any exception, such as a non-numeric group id, gives null.
	 */
	public static Map<String, String> getGroupChannelsAndWeight(String groupId) {
		Map<String, String> groupMap = GroupChannelsAndWeightRefreshUtil.getGroupChannelsAndWeight(groupId);
		// handleMap changes the map in place, so the map returned from a database fall-back also
		// has its blank values turned into "".
		try {
			// 从缓存查失败后，查询数据库 并更新缓存
			if (groupMap == null || groupMap.isEmpty() || groupMap.get("modifyTime") == null) {
				groupMap = SmsSpChannelDAO.getGroupChannelsAndWeightFromDB(Integer.valueOf(groupId));
				if (groupMap == null || groupMap.isEmpty()) {
					return null;
				} else {
					GroupChannelsAndWeightRefreshUtil.setGroupChannelsAndWeight(groupId, handleMap(groupMap));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return groupMap;
	}

	/**
	 * Computes the caller number for the target channel from its sign extension list. It returns
	 * null when the target has no sign map, or when the map is empty, so the caller keeps its
	 * default. It returns "channel:number" when the send is blocked or moved to another channel,
	 * and a plain number otherwise.
	 */
	public static String getSignChannelAccess(String msgcontent, String pa_id, String resend_pa_id, String oldPaNum, String spId, String old_pa_prefix, String pa_prefix, String otype, String sn, String taskid, String mdn, String httpExtendNum) {
		Map<String, List<String>> oldsignMap = signChannelHandler.getM_channelMap().get(pa_id);

		Map<String, List<String>> signMap = signChannelHandler.getM_channelMap().get(resend_pa_id);
		if (signMap == null) {
			return null;
		} 

		Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
		String spType = spInfo == null ? null : spInfo.get("sp_type");
		// Content holding the unsubscribe text is treated as sp_type "2" when filtering the
		// extension list, even for a company of type "1".
		if ("1".equals(spType) && msgcontent.contains(Constants.UNSUBSCRIBE_TEXT_CONTENT)) {
			spType = "2";
		}
		String spExtendNum;
		// cmpp 提交的短信从 sn 中取扩展号
		if (StringUtils.isNotBlank(sn) && sn.startsWith("cmpp:")) {
				// The company's own extension comes from the third field of a cmpp: serial, so
				// "cmpp:x:123:y" gives "123". Otherwise it comes from HTTPEXTEND, or from the old
				// caller number with the old channel prefix removed.
				String[] split = sn.split(":", 4);
				if (split.length >= 3) {
					spExtendNum = split[2];
				} else {
					spExtendNum = "";
				}
		} else if (StringUtils.isNotBlank(httpExtendNum)) {
			spExtendNum = httpExtendNum;
		} else {
			spExtendNum = oldPaNum.substring(old_pa_prefix.length());
		}
		String extendAccessNum = "";
		String signGid = "";
		String sign = null;
		String suffix = null;
		// The suffix is the company's per-type prefix for extension matching; otype arrives as a
		// string, so "1" selects unicom_suffix, "2" mobile_suffix and "3" telecom_suffix.
		if (spInfo == null) {
			suffix = null;
		} else if ("1".equals(otype)) {
			suffix = spInfo.get("unicom_suffix");
		} else if ("2".equals(otype)) {
			suffix = spInfo.get("mobile_suffix");
		} else if ("3".equals(otype)) {
			suffix = spInfo.get("telecom_suffix");
		}
		sign = ReplaceSignUtil.getContainsSign(msgcontent);


		// When the old channel has sign entries and a sign is found, the whole company extension
		// is carried over. Otherwise the extension is what follows the company's mobil_num in the
		// old number, so mobil_num "1068" and old number "106855" give "55"; sign_gid defaults to
		// "0".
		if(oldsignMap!=null && oldsignMap.size() > 0){ // 需要扩展接入号情况
			logger.info(taskid + ",sign:" + sign + ",suffix" + suffix +"," + mdn);
			if (sign != null) { // 是否有获取到固签
				extendAccessNum = spExtendNum;
			}
		}else if(spInfo != null){
			String mobil_num = spInfo.get("mobil_num");
			logger.info(taskid + ",mobil_num:" + mobil_num +"," + mdn);
			if(oldPaNum != null  && oldPaNum.startsWith(mobil_num)){
				extendAccessNum = oldPaNum.substring(mobil_num.length());
			}
			signGid = spInfo.getOrDefault("sign_gid", "0");
		}



		logger.info("sign=" + sign + ",taskid=" + taskid + ",mdn=" + mdn + ",pa_id:" + pa_id + ",resend_pa_id:" + resend_pa_id + ",extendAccessNum:" + extendAccessNum);
		// Each extension entry is a comma-separated string. Field 0 is the extension digits, 1 the
		// numbering mode and 2 the company type. Fields 3 and 4 are '|' lists of domains and phone
		// numbers, 5 an alternate extension, and 6 a template pattern.
		if (signMap != null && signMap.size() > 0) {
			boolean signNotRegisterFlag = false;
			if (sign == null) {// 固签为null的情况，需要处理的
				sign = ReplaceSignUtil.getContainsSign(msgcontent);
			}
			if (sign != null) {
				String value = "";
				int signFlag = 0;
				List<String> extendList = signMap.get(sign);
				if (extendList != null && extendList.size() > 0) {
					final String finalSpType = spType;
					// Entries for the company's type are preferred. If none match, only entries
					// with type "0" remain, and that may leave the list empty.
					List<String> subList = extendList.stream().filter(e -> Objects.equals(finalSpType, e.split(",", -1)[2])).collect(Collectors.toList());
					if(subList != null && subList.size() > 0){
						extendList = subList;
					}else{
						extendList = extendList.stream().filter(e -> "0".equals(e.split(",", -1)[2])).collect(Collectors.toList());
					}

					Map<String, String> channelInfo = ChannelBackCodeHandler.getChannelInfo(resend_pa_id);
					// The template switch is read under either key case. When it is "1", only
					// entries whose field 6 passes loopKeyMap against the content survive, and
					// none surviving blocks the send as "0:10699000".
					String signTemplateLimit = channelInfo.get("sign_template_limit");//签名模板限制开关   0关闭  1开启
					if (signTemplateLimit == null) {
						signTemplateLimit = channelInfo.get("SIGN_TEMPLATE_LIMIT");//签名模板限制开关   0关闭  1开启
					}
					if (signTemplateLimit != null && "1".equals(signTemplateLimit)) {
						long start6 = System.currentTimeMillis();
						List<String> temList = extendList.stream().map(e -> {
							String[] parts = e.split(",", -1);
							return new AbstractMap.SimpleEntry<>(e, parts);
						}).filter(entry -> {
							String[] parts = entry.getValue();
							return parts.length > 6 && StringUtils.isNotBlank(parts[6]);
						}).filter(entry -> {
							String[] parts = entry.getValue();
							String templateRegex = parts[6];
							return DisableWithNumberValidHandler.getInstance().loopKeyMap(templateRegex, msgcontent, spId);
						}).map(entry -> entry.getKey()).collect(Collectors.toList());
						// 判断 temList 是否为空
						if(temList == null || temList.size() <= 0){
							// 子扩展模板拦截，通道id改为0
							pa_id = "0";
							String pa_num = "10699000";
							logger.info(mdn + "," + taskid + ",子扩展模板拦截 ，temList:" + temList.size() + ",正则耗时:" + (System.currentTimeMillis() - start6) + "ms");
							return pa_id + ":" + pa_num;
						}else{
							extendList = temList;
							logger.info(mdn + "," + taskid + ",temList:" + temList.size() + ",正则耗时:" + (System.currentTimeMillis() - start6) + "ms");
						}
					}
					Set<String> valid = DisableWithNumberValidHandler.getInstance().valid(taskid, msgcontent);
					if (valid != null && valid.size() > 0){
						List<String> domainList = new ArrayList<>();
						if(valid.contains("1")){
							domainList = extendList.stream().filter(e -> {
								String domains = e.split(",", -1)[3];
								if(StringUtils.isBlank(domains)){
									return false;
								}
								List<String> domainArray = Arrays.asList(domains.split("\\|"));
								List<String> list = domainArray.stream()
									.filter(StringUtils::isNotBlank)
									.filter(domain -> msgcontent.contains(domain))
									.filter(domainName -> {
										if (msgcontent.contains("." + domainName))
											return false;
										return true;
									}).filter(domainName -> {
										if (msgcontent.contains("https://" + domainName) || msgcontent.contains("http://" + domainName))
											return false;
										return true;
									}).collect(Collectors.toList());
								logger.info("域名校验结果," + spId + "," + taskid + ",list:" + String.join(",", list));
								if(list != null && list.size() > 0){
									return true;
								}
								return false;
							}).collect(Collectors.toList());
						}
						if(valid.contains("2")){
							List<String> finalDomainList = extendList;
							if(valid.contains("1")){
								if(domainList != null && domainList.size() > 0){
									finalDomainList = domainList;
								}else{
									finalDomainList = new ArrayList<>();
								}
							}
							domainList = finalDomainList.stream().filter(e -> {
								String phones = e.split(",", -1)[4];
								if(StringUtils.isBlank(phones)){
									return false;
								}
								String[] phoneList = phones.split("\\|");
								for (String phone : phoneList) {
									if(msgcontent.contains(phone)){
										return true;
									}
								}
								return false;
							}).collect(Collectors.toList());
						}
						logger.info(mdn + "," + taskid + ",msgcontent=" + msgcontent + ",domainList:" + domainList.size());
						// With no match, only entries without domains (flag "1") or without phones
						// (flag "2") remain, and signFlag records the restriction; when both flags
						// are set, it ends as 2.
						if(domainList != null && domainList.size() > 0){
							extendList = domainList;
						}else if(extendList != null && extendList.size() > 0){
							if(valid.contains("1")){
								extendList = extendList.stream().filter(t -> StringUtils.isBlank(t.split(",", -1)[3])).collect(Collectors.toList());
								signFlag = 1;
							}
							if(valid.contains("2")){
								extendList = extendList.stream().filter(t -> StringUtils.isBlank(t.split(",", -1)[4])).collect(Collectors.toList());
								signFlag = 2;
							}
						}
					}else{
						// Without flags, entries with neither domains nor phones are preferred;
						// the full list is kept only when no such entry exists.
						List<String> ordinaryList = extendList.stream()
								.filter(t -> StringUtils.isBlank(t.split(",", -1)[4]) && StringUtils.isBlank(t.split(",", -1)[3]))
								.collect(Collectors.toList());
						if(ordinaryList != null && ordinaryList.size() > 0){
							extendList = ordinaryList;
						}
					}
				} 
				if (extendList != null && extendList.size() > 1) {
					String old = null;
					// With several entries, the one matching the company's extension is kept. The
					// first try is suffix plus extension on field 0, then the bare extension on
					// field 0, then field 5. Without a suffix the first try is skipped.
					if (StringUtils.isNotBlank(spExtendNum)) {
						if (StringUtils.isNotBlank(suffix)) {
							String extendAccessNum_suffix = suffix + spExtendNum;
							old = extendList.stream()
									.filter(t -> t != null && extendAccessNum_suffix.equals(t.split(",")[0]))
									.findFirst()
									.orElse(null);
							if (StringUtils.isBlank(old)) {
								old = extendList.stream()
									.filter(t -> t != null && spExtendNum.equals(t.split(",")[0]))
									.findFirst()
									.orElse(null);
								if (StringUtils.isBlank(old)) {
									old = extendList.stream()
										.filter(t -> t != null && spExtendNum.equals(t.split(",", -1)[5]))
										.findFirst()
										.orElse(null);
								}
							}
						} else {
							old = extendList.stream()
									.filter(t -> t != null && spExtendNum.equals(t.split(",")[0]))
									.findFirst()
									.orElse(null);
							if (StringUtils.isBlank(old)) {
								old = extendList.stream()
									.filter(t -> t != null && spExtendNum.equals(t.split(",", -1)[5]))
									.findFirst()
									.orElse(null);
							}
						}
					}
					// Without a match, a Redis counter n_<target>_<sign> rotates the choice. On
					// its first increment it expires after (24 - hour) hours, so at 15:00 that is
					// 9 hours. With the counter at 7 and 3 entries, the index is 7 % 3 = 1.
					if (StringUtils.isBlank(old)) {
						String signKey = "n_" + resend_pa_id + "_" + sign;
						Long number = JedisUtil.incr(signKey);
						if (number == 1) {
							int hour = (LocalDateTime.now().getHour());
							try {
								JedisUtil.expire(signKey, (24-hour) * 3600);
							} catch (Exception e) {
								logger.error("固签累加,expire error", e);
							}
						}
						int n = (int)(number % extendList.size());
						value = extendList.get(n);
					} else {
						value = old;
					}
				} else if (extendList != null && extendList.size() == 1) {
					value = extendList.get(0);
				}

				// Mode "1" gives prefix plus field 0. Mode "2" also appends the first '_'-part of
				// the company's sign extension, where a group entry found through sign_gid
				// overrides a spId or "0" entry. Any other mode appends the carried extension.
				if(value != null && !"".equals(value)){
					String[] suffix_flag = value.split(",");
					String word_suffix = suffix_flag[0];
					String word_suffixFlag = suffix_flag[1];
					String pa_num = "";
					if("1".equals(word_suffixFlag)){
						pa_num = pa_prefix + word_suffix;
						logger.info(taskid + ",return code 1-sign,mode1 sign:" + sign + ",new pa num:" + pa_num + "," + mdn);
					}else if("2".equals(word_suffixFlag)){
						final Map<String, String> spSignExtendSubMap = SpSignExtendConfigNewHandler.getInstance().getSpSignExtendSubMap();
						final Map<String, String> spSignExtendMap = SpSignExtendConfigNewHandler.getInstance().getSpSignExtendMap();
						if(spSignExtendMap != null && !spSignExtendMap.isEmpty()
								|| spSignExtendSubMap != null && !spSignExtendSubMap.isEmpty()){
							String key = spId + sign;
							String spSignExtendEntity = spSignExtendMap.get(key);
							if(spSignExtendEntity == null){
								spSignExtendEntity = spSignExtendMap.get("0" + sign);
							}
							if (StringUtils.isNotBlank(signGid)) {
								for (String gid : signGid.split(",")) {
									if (StringUtils.isNotBlank(gid) && !gid.equals("null")) {
										String gKey = gid + sign;
										String tempEntity = spSignExtendSubMap.get(gKey);
										if (tempEntity != null) {
											spSignExtendEntity = tempEntity;
											break;
										}
									}
								}
							}
							pa_num = StringUtils.isNotBlank(spSignExtendEntity) && StringUtils.isNotBlank(spSignExtendEntity.split("_")[0]) ? ((pa_prefix + word_suffix) + spSignExtendEntity.split("_")[0]) : (pa_prefix + word_suffix);
							logger.info(taskid + ",return code 1-sign, mode2 sign:" + sign + ",new pa num:" + pa_num + "," + mdn);
						}else {
							pa_num = pa_prefix + word_suffix;
							logger.info(taskid + ",return code 1-sign, spSignExtendMap null, mode2 sign:" + sign + ",new pa num:" + pa_num + "," + mdn);
						}
					}else{
						pa_num = pa_prefix + word_suffix + (StringUtils.isBlank(extendAccessNum) ? "" : extendAccessNum);
						logger.info(taskid + ",return code 1-sign,mode0 sign:" + sign + ",new pa num:" + pa_num + ",extendAccessNum:" + extendAccessNum + "," + mdn);
					}
					// A restricted list (signFlag above 0) still returns the number, but first
					// reports the unmatched sub-port to sms_sub_port_no_match. When the channel
					// sets attract_limit to "1", it goes to the unregistered-sign handling
					// instead.
					if (signFlag <= 0) {
						return pa_num;
					} else {
						Map<String, String> channelInfo = ChannelBackCodeHandler.getChannelInfo(resend_pa_id);
						String sign_limit = channelInfo.get("attract_limit");
						if (sign_limit == null || !sign_limit.equals("1")) {
							JSONObject nomatch = new JSONObject();
							nomatch.put("port", pa_prefix);
							nomatch.put("sub_port", pa_prefix + word_suffix);
							nomatch.put("extend", word_suffix);
							nomatch.put("channel_id", resend_pa_id);
							nomatch.put("sign", sign);
							if ("rocket".equals(mq_type)) {
								sendToMQHandler.send4(nomatch.toJSONString(), "sms_sub_port_no_match", "match", taskid);
							} else {
								JedisUtil.lpush("sms_sub_port_no_match", nomatch.toJSONString());
							}
							return pa_num;
						} else {
							// 营销短信内容包含短链和手机号，且通道开启了引流限制
							signNotRegisterFlag = true;
							logger.info(sign_limit + ",营销短信内容包含短链和手机号，未配置扩展引流信息，taskid:" + taskid + ",value:" + value + ",signFlag:" + signFlag + ",sign:" + sign + "," + mdn);
						}
					}
				}else{
					signNotRegisterFlag = true;
				}
			} else {
				signNotRegisterFlag = true;
			}

			// An unregistered sign moves to the company's mapped channel for the old channel, with
			// the prefix swapped in the old number. Without a mapping for the old channel it is blocked with
			// channel "0".
			if (signNotRegisterFlag) {
				Map<String, String> spChannel = signNotRegisterChannelHandler.getSpchannelMap().get(spId);
				String pa_num = "";
				if (spChannel != null && spChannel.size() > 0) {
					String newpaId = spChannel.get(pa_id);
					if (newpaId != null && !"".equals(newpaId)) {
						String newpa_prefix = ChannelBackCodeHandler.getChannelAccesNum(newpaId);
						pa_id = newpaId;
						// replaceFirst reads the old prefix as a regular expression, which is the
						// same as a plain swap for a prefix made only of digits.
						pa_num = oldPaNum.replaceFirst(old_pa_prefix, newpa_prefix);
						logger.info(taskid + ",signNotRegisterFlag:" + newpaId + ",new pa num:" + pa_num + "," + mdn);
					} else {
						pa_id = "0";
						pa_num = "10699000";
					}
				} else {
					// 未配置白名单则拦截，通道设置为0，接入号设置为10699000
					pa_id = "0";
					pa_num = "10699000";
				}
				return pa_id + ":" + pa_num;
			}
			// A sign map that exists but is empty returns null, leaving the caller's default
			// number in place.
			return null;
		}


		return null;
	}

	/**
	 * Tests whether code starts with any of the whitespace-separated prefixes. "MK:00 UNDELIV"
	 * matches "MK:0012" and "UNDELIV". A null or empty code never matches.
	 */
	private static boolean matchCode(String errorCode, String code) {
		boolean flag = false;
		try {
			String[] arr = errorCode.split("\\s+");
			for (String ss : arr) {
				if (ss != null && !"".equals(ss) && code != null && !"".equals(code) && code.startsWith(ss)) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.error(errorCode + "_" + e.getMessage(),e);
		}
		return flag;
	}

	/**
	 * Replaces blank values with "" in the given map itself and returns that same map.
	 */
	private static Map<String, String> handleMap(Map<String, String> mapParam) {
		Set<String> keySet = mapParam.keySet();
		for (String key : keySet) {
			String value = mapParam.get(key);
			if (StringUtils.isBlank(value)) {
				mapParam.put(key, "");
			}
		}
		return mapParam;
	}

	/**
	 * Fallback lookup used by processLoop on the real channel. It skips the channel-plus-spid
	 * AllFailCode key and the channel-"0" refusal. The all_code_type_spid step logs even when an
	 * earlier rule was kept, and a null_error_code match returns null.
	 */
	private static Map<String, String> getConfig(String channelId, String backCode, String returnType, String spid,Map<String, Map<String, String>> configMap) {
		String matchKey = channelId + "_" + backCode + "_" + returnType + "_" + spid;
		Map<String, String> config = configMap.get(matchKey);

		matchKey = channelId + "_" + backCode + "_" + returnType;
		Map<String, String> config3 = configMap.get(matchKey);
		if (!DELIVRD.equals(backCode) && config3 != null && config == null) {
			if(config3 != null){
				config = config3;
				logger.info(spid + ",backCode:" + backCode + ",匹配到错误码！");
			}
		} 

		String matchKey2 = channelId + "_AllFailCode_" + returnType;
		Map<String, String> config2 = configMap.get(matchKey2);
		if (!DELIVRD.equals(backCode) && config2 != null && config == null) {
			String null_error_code = config2.get("null_error_code");
			if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
				logger.info("backCode:" + backCode + ",通道配置匹配到空号！");
				return null;
			}else{
				config = config2;
				logger.info("backCode:" + backCode + ",匹配到错误码！");
			}
		}

		String matchKey5 = "all_" + backCode + "_" + returnType + "_" + spid;
		Map<String, String> config5 = configMap.get(matchKey5);
		if (!DELIVRD.equals(backCode) && config5 != null) {
			if (config == null && config5 != null) {
				config = config5;
			}
			logger.info("backCode:" + backCode + ",通道配置匹配全部失败码！");
		}

		String matchKey3 = "all_AllFailCode_" + returnType + "_" + spid;
		Map<String, String> config6 = configMap.get(matchKey3);
		if (!DELIVRD.equals(backCode) && config6 != null && config == null) {
			String null_error_code = config6.get("null_error_code");
			if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
				logger.info("backCode:" + backCode + ",通道配置匹配到空号！");
				return null;
			}else{
				config = config6;
				logger.info("backCode:" + backCode + ",通道配置匹配全部失败码！");
			}
		}
		return config;
	}

	/**
	 * Compares the content's character count with the target channel's wordnumber. Above it, the
	 * line moves to newChannelid, or to a weighted pick from a "g" group that excludes the
	 * original channel. A newChannelid equal to the original channel gives null.
	 */
	private static String getWordNumLimitChannel(String pa_id, String msgcontent, String channelId) {
		Map<String, String> wordNumLimitMap = chanelLimitHandler.getParams().get(pa_id);
		if (wordNumLimitMap != null) {
			String wordNum = wordNumLimitMap.get("wordnumber");
			String newChannelId = wordNumLimitMap.get("newChannelid");
			int len = msgcontent.length();
			if (wordNum != null && !"".equals(wordNum) && len > Integer.valueOf(wordNum) && StringUtils.isNotBlank(newChannelId)) {
				if (newChannelId.startsWith("g")) {
					String gId = newChannelId.substring(1);
					String resend_channelId = getSpGroupWeightOneChannel(gId, channelId);
					return resend_channelId;
				} else if (!newChannelId.equals(channelId)) {
					return newChannelId;
				}
			}
		}
		return null;
	}

	/**
	 * Counts message parts: up to 70 characters is 1, beyond that 67 per part. 71 characters gives
	 * (70 / 67) + 1 = 2, 134 gives 2 and 135 gives 3.
	 */
	private static int getLen(String content) {
		int length = 1;
		if (content.length() <= 70) {
			length = 1;
		} else {
			length = (content.length() - 1) / 67 + 1;
		}
		return length;
	}

	/**
	 * Group-loop variant of process. The first channel and group come from the DYNCKEY JSON, rules
	 * are looked up for the first channel before the real one, and a group target with is_group
	 * "1" walks the group in order until "over". It has no provincial, sign-group, word-limit or
	 * region-limit step, and never returns 3.
	 */
	public static int processLoop(Map<String, String> line, String returnType, String msg, String price) {
		Map<String, Map<String, String>> configMap = ChannelBackCodeHandler.getBackCodeMap();
		try {
			long b = System.currentTimeMillis();
			Integer maxCacheTime = maxCacheTime1;
			if (configMap != null && configMap.size() > 0 && line != null && !StringUtil.isEmpty(returnType)) {
				String mdn = "";
				String spid = "";
				String content = "";
				String taskid = "";
				String channelId = "";
				String backCode = "";
				String callmdn = "";
				String source = ""; // cmpp submit
				String cmppCall = ""; // cmpp submit
				String size = "";
				String sn = "";
				String msgFmt = ""; // cmpp submit
				String send_time = "";
				String uId = "";
				String first_channelid = "";//第一通道id，如果使用分组第一通道id是分组id
				String fcid = "";
				String gid = "";
				String num = "";
				String apiType = "";
				String httpExten = "";
				String again_send = "submit";
				JSONObject jsonObject = null;
				if ("1".equals(returnType)) {
					mdn = line.get("MDN");
					spid = line.get("SPID");
					content = line.get("CONTENT") == null ? "" : line.get("CONTENT");
					taskid = line.get("TASKID");
					channelId = line.get("CHANNELID");
					backCode = line.get("RESULT");
					callmdn = line.get("CALLMDN");
					source = line.get("SOURCE"); // cmpp submit
					cmppCall = line.get("CMPPCALL"); // cmpp submit
					size = line.get("SIZES");
					sn = line.get("SN");
					msgFmt = line.get("MSGFMT"); // cmpp submit
					uId = line.get("UID");
					num = line.get("NUM");
					apiType = line.get("APITYPE"); // cmpp submit
					httpExten = line.get("HTTPEXTEND"); // cmpp submit
					// DYNCKEY must be a JSON object; malformed JSON throws, and the outer catch
					// returns 0.
					String dynckey = line.get("DYNCKEY");
					if (StringUtils.isNotBlank(dynckey)) {
						jsonObject = JSONObject.parseObject(dynckey);
						gid = jsonObject.getString("GID");
						fcid = jsonObject.getString("FCID");
						first_channelid = jsonObject.getString("FCID");
					}
					send_time = line.get("SEND_TIME");
					String[] parsePatterns = new String[1];
					parsePatterns[0] = "yyyy-MM-dd HH:mm:ss";
					try {
						Date d = DateUtils.parseDate(send_time, parsePatterns);
						Calendar c = Calendar.getInstance();
						c.set(Calendar.HOUR_OF_DAY, 0);
						c.set(Calendar.MINUTE, 0);
						c.set(Calendar.SECOND, 0);
						if (d.before(c.getTime())) {
							logger.info("只补发当天发送的");
							return 0;
						}
					} catch (ParseException e) {
						logger.info("+++++++++++++++只补发当天的报错");
						e.printStackTrace();
						return 0;
					}
				} else if ("2".equals(returnType)) {
					again_send = "arrive";

					mdn = line.get("MDN");
					spid = line.get("SPID");
					content = line.get("CONTENT") == null ? "" : line.get("CONTENT");
					taskid = line.get("TASKID");
					channelId = line.get("CHANNELID");
					backCode = line.get("DESC");
					callmdn = line.get("CALLMDN");
					cmppCall = line.get("CMPPCALL"); // cmpp submit
					source = line.get("SOURCE"); // cmpp submit
					size = line.get("SIZES");
					sn = line.get("SN");
					msgFmt = line.get("MSGFMT"); // cmpp submit
					uId = line.get("UID");
					String msgid = line.get("MESSAGEID");
					num = line.get("NUM");
					apiType = line.get("APITYPE"); // cmpp submit
					httpExten = line.get("HTTPEXTEND"); // cmpp submit
					send_time = line.get("SENDTIME");
					String dynckey = line.get("DYNCKEY");
					if (StringUtils.isNotBlank(dynckey)) {
						jsonObject = JSONObject.parseObject(dynckey);
						gid = jsonObject.getString("GID");
						fcid = jsonObject.getString("FCID");
						first_channelid = jsonObject.getString("FCID");
					}
					logger.debug("resend taskId:" + taskid + ",channelId:" + channelId + ",mdn:" + mdn + ",stat:" + backCode + ",msgid:" + msgid + ",num:" + num
							+ ",send_time:" + send_time + ",type:" + returnType);
				}
				// With a group id, first_channelid becomes "g<gid>" and fcid defaults to the real
				// channel. Without one, a blank FCID makes both equal the real channel. So gid 12,
				// no FCID and channel 5 give first "g12" and fcid "5".
				if (StringUtils.isNotBlank(gid)) {
					first_channelid = "g" + gid;
					if (StringUtils.isBlank(fcid)) {
						fcid = channelId;
					}
				} else {
					if (StringUtils.isBlank(fcid)) {
						first_channelid = channelId;
						fcid = channelId;
					}
				}
				content = content.replace("\f", "\n");
				content = content.replace("\\t", "\t");
				// Lookup order here: first_code_type_spid, first_AllFailCode_type_spid,
				// channel_code_type_spid, channel_AllFailCode_type_spid, first_code_type,
				// first_AllFailCode_type, all_code_type_spid, then all_AllFailCode_type_spid.
				String matchKey = first_channelid + "_" + backCode + "_" + returnType + "_" + spid;
				Map<String, String> config = configMap.get(matchKey);
				matchKey = first_channelid + "_AllFailCode_" + returnType + "_" + spid;
				Map<String, String> config4 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config4 != null && config == null) {
					String null_error_code = config4.get("null_error_code");
					if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
						logger.info(spid + ",backCode:" + backCode + ",通道配置匹配到空号！");
						return 0;
					}else{
						config = config4;
						logger.info(spid + ",backCode:" + backCode + ",匹配到错误码！");
					}
				}
				matchKey = channelId + "_" + backCode + "_" + returnType + "_" + spid;
				Map<String, String> config7 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config7 != null && config == null) {
					if(config7 != null){
						config = config7;
						logger.info(spid + ",backCode:" + backCode + ",单个企业错误码！");
					}
				}
				matchKey = channelId + "_AllFailCode_" + returnType + "_" + spid;
				Map<String, String> config8 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config8 != null && config == null) {
					String null_error_code = config8.get("null_error_code");
					if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
						logger.info(spid + ",backCode:" + backCode + ",通道配置匹配到空号！");
						return 0;
					}else{
						config = config8;
						logger.info(spid + ",backCode:" + backCode + ",匹配到错误码！");
					}
				}
				matchKey = first_channelid + "_" + backCode + "_" + returnType;
				Map<String, String> config3 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config3 != null && config == null) {
					if(config3 != null){
						config = config3;
						logger.info(spid + ",backCode:" + backCode + ",匹配到错误码！");
					}
				}
				String matchKey2 = first_channelid + "_AllFailCode_" + returnType;
				Map<String, String> config2 = configMap.get(matchKey2);
				if (!DELIVRD.equals(backCode) && config2 != null && config == null) {
					String null_error_code = config2.get("null_error_code");
					if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
						logger.info("backCode:" + backCode + ",通道配置匹配到空号！");
						return 0;
					}else{
						config = config2;
						logger.info("backCode:" + backCode + ",匹配到错误码！");
					}
				}

				matchKey = "all_" + backCode + "_" + returnType + "_" + spid;
				Map<String, String> config5 = configMap.get(matchKey);
				if (!DELIVRD.equals(backCode) && config5 != null) {
					if (config == null && config5 != null) {
						config = config5;
					}
					logger.info("backCode:" + backCode + ",通道配置匹配全部失败码！");
				}

				String matchKey3 = "all_AllFailCode_" + returnType + "_" + spid;
				Map<String, String> config6 = configMap.get(matchKey3);
				if (!DELIVRD.equals(backCode) && config6 != null && config == null) {
					String null_error_code = config6.get("null_error_code");
					if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
						logger.info("backCode:" + backCode + ",通道配置匹配到空号！");
						return 0;
					}else{
						if (channelId.equals("0")) {
							logger.info(taskid + ",backCode:" + backCode + ",全部失败码通道0不补发！");
							return 0;
						} else if (config6 != null) {
							config = config6;
							logger.info("backCode:" + backCode + ",通道配置匹配全部失败码！");
						}
					}
				}
				// gid starts as "" and becomes null only when DYNCKEY lacks GID, so the fallback
				// on the real channel runs in every other case where no rule was found.
				if(gid != null && config == null){
					config = getConfig(channelId, backCode, returnType, spid, configMap);
				}
				logger.info(spid + "," + taskid + "," + mdn + "," + backCode + ",config2:" + config + "first_channelid:" + first_channelid);
				Integer otype = mdnRegexUtil.isValid(mdn);
				if (line.containsKey("OTYPE")){
					otype = Integer.parseInt(line.get("OTYPE"));
				}
				long d1 = System.currentTimeMillis() - b;
				if (config != null) {
					String spWhite = config.get("sp_white");
					if (StringUtils.isNotBlank(spWhite) && "1".equals(spWhite)) {
						Map<String, String> commonWhiteObject = new HashMap<>();
						Map<String, String> whiteObject = WhiteObjectDAO.getCommonWhiteObject();
						Map<String, String> spWhiteObject = WhiteObjectDAO.getWhiteObjectBySpid(spid);
						commonWhiteObject.putAll(spWhiteObject);
						commonWhiteObject.putAll(whiteObject);
						if (commonWhiteObject.containsKey(mdn)) {
							logger.info("企业白名单不补发:" + mdn);
							return 0;
						}
					}
					String shunt_white = config.get("shunt_white");
					if (StringUtils.isNotBlank(shunt_white) && "1".equals(shunt_white)) {
						String mdn_v = JedisUtil.get("spspecial_mdn_0_" + mdn);
						if ("1".equals(mdn_v)) {
							logger.info("扣量白名单不补发:" + mdn);
							return 0;
						} else {
							mdn_v = JedisUtil.get("spspecial_mdn_" + spid + "_" + mdn);
							if ("1".equals(mdn_v)) {
								logger.info("扣量白名单不补发:" + mdn);
								return 0;
							}
						}
					}
					if("0".equals(channelId)){
						if(no_resend_code.contains(backCode)){
							logger.info(mdn + ",默认失败错误码：" + no_resend_code + "不进行补发");
							return 0;
						}
					}
					String is_triple = config.get("is_triple");
					String resend_channelId = "";
					if ("1".equals(is_triple)) {
						Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(spid);
						// Here the live type lookup depends on the company's rounting_number_flag
						// rather than is_open_transfer, and otype is computed after the rule
						// lookup.
						if(spInfo != null&&  "1".equals(spInfo.get("rounting_number_flag"))){
							if ("1".equals(config.get("rounting_number_flag"))) {
								Integer  phone_type =  0;
								String rount_interface = config.get("rount_interface");
								if("erxiang2".equals(rount_interface)){
									phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberErXiang(mdn);
								}else if("erxiang1".equals(rount_interface)){
									phone_type = ThirdPartyInterfaceCallsUtil.rountingNumber(mdn);
								}else if("lingjing".equals(rount_interface)){
									phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberLingJing(mdn);
								}else if ("luhuan".equals(rount_interface)) {
									phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberLuhuan(mdn, spid);
								}
								if(phone_type != null){
									if(phone_type == 1){
										otype = 2;
									}else if(phone_type == 2){
										otype = 1;
									}else if(phone_type == 3){
										otype = 3;
									}
									JSONObject json = null;
									if(cmppCall == null || "".equals(cmppCall)){
										json = new JSONObject();
									}else{
										json = JSONObject.parseObject(cmppCall);
									}
									if(json != null){
										json.put("OTYPE", otype);
										cmppCall = json.toJSONString();
									}
								}
							}
						}
						
						if (otype == 1) {
							resend_channelId = config.get("unicom_pa");
						} else if (otype == 2) {
							resend_channelId = config.get("mobile_pa");
						} else if (otype == 3) {
							resend_channelId = config.get("telecom_pa");
						}
					} else {
						resend_channelId = config.get("resend_pa");
					}
					String resendtime = config.get("resend_time");
					String resendSp_id = config.get("sp_id");
					if (resendSp_id != null && !"".equals(resendSp_id)) { // 如果设置了sp id
						if (!resendSp_id.equals(spid)) {
							logger.info("补发企业ID为空");
							return 0;
						}
					}
					logger.info(spid + "," + taskid + "," + mdn + "," + backCode + ",config:" + config + ",resend_channelIdLoop:" + resend_channelId);
					int resend_time1 = resend_time;
					if (resendtime != null && !"".equals(resendtime)) {
						if (Integer.valueOf(resendtime) > maxCacheTime) {
							resend_time1 = maxCacheTime;
						} else {
							resend_time1 = Integer.valueOf(resendtime);
						}
						maxCacheTime = resend_time1 + (5 * 60);
					}
					try {
						long d = Long.valueOf(send_time);
						long now = System.currentTimeMillis();
						if (now - d > (resend_time1 * 1000)) {
							logger.info(d + " not after " + now + ",config:" + config + ",taskid:" + taskid);
							logger.info(mdn + ",补发超时不进行补发");
							return 0;
						}
					} catch (Exception e) {
						logger.info("resend send_time error:" + send_time);
						return 0;
					}
					int isgroup = 0;
					if (resend_channelId != null) {
						String gId = null;
						// With is_group "1" the group is walked in order from fcid, skipping
						// channels whose sign map lacks the content's sign. Otherwise a weighted
						// pick is made and gid is replaced by this group's id for the payload.
						if (resend_channelId.startsWith("g")) {
							isgroup = 1;
							gId = resend_channelId.substring(1);
							if ("1".equals(config.get("is_group"))) {
								String sign = ReplaceSignUtil.getContainsSign(content);
								resend_channelId = getSpGroupWeightOneChannel(gId, fcid, channelId, sign);
							} else {
								gid = gId;
								resend_channelId = getSpGroupWeightOneChannel(gId, channelId);
							}
							logger.info(spid + "," + mdn + "," + backCode + ",fcid:" + fcid + ",gId:" + gId + ",resend_channelId:" + resend_channelId + ",line:" + JSONObject.toJSONString(line));
							if ("over".equals(resend_channelId)) {
								logger.info("通道组循环结束全部失败");
								return 0;
							}
						}
						if (resend_channelId != null && !"".equals(resend_channelId) && resend_channelId.equals(channelId)) {
							logger.info(mdn + "补发通道和原来通道一样不补发");
							return 0;
						}
						if (resend_channelId != null && "0".equals(resend_channelId)) {
							logger.info(mdn + ",补发通道是默认失败不补发");
							return 0;
						}
						if (resend_channelId == null) {
							logger.info(mdn + ",补发通道为空不补发");
							return 0;
						}
						JSONObject json = new JSONObject();
						json.put("source", source);
						json.put("mdn", mdn);
						json.put("spId", spid);
						json.put("content", content);
						json.put("cmppCall", cmppCall);
						json.put("uId", uId);
						json.put("taskId", taskid);
						json.put("price", price);

						String oldPrefix = ChannelBackCodeHandler.getChannelAccesNum(channelId);
						String newPrefix = ChannelBackCodeHandler.getChannelAccesNum(resend_channelId);
						String newcallmdn = null;
						int resendChannelIdFlag = 0;
						if (content != null && !"".equals(content)) {
							String newcallmdn_paid = getSignChannelAccess(content, channelId, resend_channelId, callmdn, spid, oldPrefix, newPrefix, String.valueOf(otype), sn, taskid, mdn, httpExten);
							if (newcallmdn_paid != null) {
								if (newcallmdn_paid.contains(":")) {
									String[] ss = newcallmdn_paid.split(":", 2);
									String new_resend_channelId = ss[0];
									if (new_resend_channelId != null && "0".equals(new_resend_channelId)) { // 固签拦截
										resendChannelIdFlag = 1;
										logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid  + ",newcallmdn:" + newcallmdn + ",old_resend_channelId:" + resend_channelId + "," + "new_resend_channelId:" + new_resend_channelId + "固签拦截,resendChannelIdFlag:" + resendChannelIdFlag);
									} else {
										newcallmdn = ss[1];
										resend_channelId = new_resend_channelId;
										logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid  + ",newcallmdn:" + newcallmdn + ",old_resend_channelId:" + resend_channelId + "," + "new_resend_channelId:" + new_resend_channelId);
									}
								} else {
									newcallmdn = newcallmdn_paid;
									logger.info(spid + ",mdn:" + mdn + ",taskId:" + taskid  + ",oldcallmdn:" + callmdn + ",newcallmdn:" + newcallmdn + ",new_resend_channelId:" + resend_channelId);
								}
							}
						}
						if (newcallmdn == null) {
							if (callmdn != null && oldPrefix != null && newPrefix != null && callmdn.startsWith(oldPrefix)) {
								newcallmdn = callmdn.replaceFirst(oldPrefix, newPrefix);
							} else {
								newcallmdn = newPrefix;
							}
						}
						String max_expand = ChannelBackCodeHandler.getChannelMaxexpand(resend_channelId);
						if (max_expand != null && !"".equals(max_expand)) {
							int maxexpand = Integer.valueOf(max_expand);
							if (newPrefix != null && !"".equals(newPrefix)) {
								int max_len = newPrefix.length() + maxexpand;
								if (newcallmdn != null && newcallmdn.length() > max_len) {
									newcallmdn = newcallmdn.substring(0, max_len);
								}
							}
						}
						json.put("callMdn", newcallmdn);
						json.put("size", size);
						json.put("version", "smsapp");
						json.put("again_send", again_send);
						// fcid and gid travel in the payload only for group targets, so the next
						// report for this message can continue the group walk.
						if (isgroup == 1) {
							json.put("fcid", fcid);
							json.put("gid", gid);
						}
						if (sn != null && !"".equals(sn)) {
							json.put("sn", sn);
						}
						if (msgFmt != null && !"".equals(msgFmt)) {
							json.put("msgFmt", msgFmt);
						}
						StringBuffer bufa_cache = new StringBuffer();
						bufa_cache.append("last_").append(resend_channelId).append("_").append(taskid).append("_").append(mdn);
						String submit_value = "0"; // 补发成功
						int isDefaultFail = 0; //默认失败通道
						if (apiType != null && apiType.startsWith("{")) {
							JSONObject apiTypeJson = JSONObject.parseObject(apiType);
							isDefaultFail = apiTypeJson.getIntValue("smtfail");
						}
						if (backCode != null && (backCode.startsWith("submitFail:") || "0".equals(channelId) || 1 == isDefaultFail)) {
							submit_value = "1"; // 补发失败
						}
						long d2 = System.currentTimeMillis() - b;
						Jedis jedis1 = null;
						Pipeline pipelined = null;
						try {
							jedis1 = JedisUtil.getJedis(0);
							pipelined = jedis1.pipelined();
							long d3 = System.currentTimeMillis() - b;
							long d4 = 0, d5 = 0, d6 = 0;
							String msgid = line.get("MESSAGEID");
							// RESEND_CHANNELID is appended before the long-message branch, so
							// stored non-final parts also carry it.
							msg = msg + "\tRESEND_CHANNELID=" + resend_channelId;
							if ("1".equals(size)) {
								//单条
								String redis_key = taskid + "_" + mdn + "_" + channelId;
								String flag = JedisUtil.get("nx_" + resend_channelId + taskid + mdn);
								if (flag != null && "1".equals(flag)) {
									logger.info(redis_key + " is resend");
									return 0;
								}
								d4 = System.currentTimeMillis() - b;

								pipelined.setex(bufa_cache.toString(), maxCacheTime, channelId + ":" + submit_value);
								d5 = System.currentTimeMillis() - b;
							} else if (size != null && !"".equals(size)) {
								//长短信
								String redis_key = "rl_" + taskid + "_" + mdn + "_" + num + "_" + channelId;
								String flag = JedisUtil.get("nx_" + resend_channelId + taskid + mdn);
								if (flag != null && "1".equals(flag)) {
									logger.info(redis_key + " is resend");
									return 0;
								}
								String key = "rl_" + taskid + "_" + mdn + "_" + channelId;
								Long flag1 = JedisUtil.incrBy(REDIS_MSGID_DATABASE_NUM_, key, 1L);
								JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, key, maxCacheTime);
								logger.info(key + ",len:" + flag1 + ",size:" + size);
								SmsArriveLongSmsDAO longSmsDAO = new SmsArriveLongSmsDAO();
								if (!flag1.equals(Long.valueOf(size))) {
									String submitResultKey = "sk_" + channelId + taskid + mdn + num;
									pipelined.setex(submitResultKey, maxCacheTime, submit_value);
									Map obj = parse(msg);
									int processLine = longSmsDAO.processLine(obj, msg);
									if (processLine == 2)
										logger.info(key + ",重复回执不入库:" + msg);
									pipelined.sync();
									return 1;
								} else {
									pipelined.setex(bufa_cache.toString(), maxCacheTime, channelId + ":" + num + ":" + submit_value);
									Integer report = longSmsDAO.deleteReportByTaskid(taskid, mdn, channelId);
									if (report == 0) {
										report = longSmsDAO.deleteReportByTaskid(taskid, mdn, channelId);
									}
									if (report == 0) {
										Map obj = parse(msg);
										int processLine = longSmsDAO.processLine(obj, msg);
										if (processLine == 2)
											logger.info(key + ",重复回执不入库:" + msg);
									}
									logger.info(key + ",全部失败回执，自动删除:" + report);
								}
							}
							if (gId != null) {
								msg = msg + "\tRES_CONTENT=g" + gId;
							}
							if ("rocket".equals(mq_type)) {
								boolean send_result2 = sendToMQHandler.send4(msg, "again_send_indb", "again2", taskid);
								d6 = System.currentTimeMillis() - b;
								logger.info("loop send_result:" + send_result2 + ",again_send_indb," + msg + "(" + d1 + "," + d2 + "," + d3 + "," + d4 + "," + d5
										+ "," + d6 + ")");
							} else {
								pipelined.lpush("again_send_indb", msg);
								d6 = System.currentTimeMillis() - b;
								logger.info("loop len2:,again_send_indb," + msg + "(" + d1 + "," + d2 + "," + d3 + "," + d4 + "," + d5 + "," + d6 + ")");
							}
							long b1 = System.currentTimeMillis();
							for (int n = 0; n < Long.valueOf(size); n++) {
								try {
									ArriveLogParser.smsChannelSummary(line, pipelined);
									ArriveLogParser.smsSpChannelDelay(line, pipelined);
									String source1 = line.get("SOURCE");
									if("web".equals(source1)){
										ArriveLogParser.smsWebTaskSummary(line, pipelined);
									}
								} catch (Exception e) {
									logger.error("smsChannelSummary redis pipeline error:" + e.getMessage(), e);

								}
							}
							long d7 = System.currentTimeMillis() - b1;

							if (resendChannelIdFlag == 1) {
								// 固签拦截失败
								channelSignGenerationFailed(json, resend_channelId, mdn, "nosign", "DB:1035");
								logger.info(spid + "," + taskid + "," + "固签拦截 ，resend_channelId:" + resend_channelId + ",mdn:" + mdn);
								return 1;
							}else if(content != null && !"".equals(content)){
								long begin = System.currentTimeMillis();
								Map<String, String> spInfo = SpInfoHandler.getInstance().getSpIdMap().get(spid);
								String quename_prefix = "channel_yx_";
								if (spInfo != null) {
									String spType = spInfo.get("sp_type");
									if ("1".equals(spType)) {
										quename_prefix = "channel_hy_";
									} else if ("2".equals(spType)) {
										quename_prefix = "channel_yx_";
									}
								}
								// 如果配置了签名组的话 需要把短信内容替换成对应的签名发送
								String replace_sign_group_id = config.get("replace_sign_group_id");
								if (replace_sign_group_id != null && !"".equals(replace_sign_group_id)) {
									String sign = ReplaceSignUtil.getContainsSign(content);
									Map<String, String> replaceSignGroup = ChannelBackCodeHandler.getReplaceSignIdMap(replace_sign_group_id);
									if (sign != null && replaceSignGroup != null && replaceSignGroup.size() > 0) {
										String new_sign = replaceSignGroup.get(channelId + "###" + resend_channelId + "###" + sign);
										if (new_sign != null && new_sign.startsWith("【") && new_sign.endsWith("】")) {
											String new_content = content.replace(sign, new_sign);
											int new_size = getLen(new_content);
											if (new_size == Integer.valueOf(size)) {
												json.put("content", new_content);
												JSONObject cmppCall_json = null;
												try {
													if (cmppCall == null || "".equals(cmppCall)) {
														cmppCall_json = new JSONObject();
													} else {
														cmppCall_json = JSONObject.parseObject(cmppCall);
													}
													cmppCall_json.put("oldSign", sign);
													cmppCall_json.put("oldChannel", channelId);
													json.put("cmppCall", cmppCall_json.toJSONString());
												} catch (Exception e) {
													logger.info(spid + "," + taskid + "," + mdn + ",cmppCall parseObject Exception");
												}
												logger.info(spid + "," + taskid + "," + mdn + ",old_c:" + content + ",new_c:" + new_content);
											} else {
												logger.info(spid + "," + taskid + "," + mdn + ",old_s:" + size + ",new_s:" + new_size);
											}
										}
									}
								}
								pipelined.setex("nx_" + channelId + taskid + mdn, maxCacheTime, "1");

								pipelined.lpush(quename_prefix + resend_channelId, json.toJSONString());
								pipelined.sync();
								logger.info(quename_prefix + resend_channelId + ",len:,lpush:" + json + "(" + d7 + "," + (System.currentTimeMillis() - begin) + "ms)");
								return 1;
							} else {
								String uuid = UUID.randomUUID().toString().replace("-","").toLowerCase();

								json.put("UUID", uuid);
								json.put("resend_channelId", resend_channelId);
								if ("rocket".equals(mq_type)) {
									boolean send_result = sendToMQHandler.send(json.toJSONString(), "again_send", "again");
									logger.info("send_result:" + send_result + ",topic:again_send," + json.toJSONString());
								} else {
									pipelined.lpush("again_send", json.toJSONString());
									logger.info("len:,topic:again_send," + json.toJSONString());
								}

								pipelined.sync();
								return 1;
							}
						} catch (NumberFormatException e) {
							logger.error("NumberFormatException:" + e.getMessage(),e);
						} finally {
							if (pipelined != null) {
								try {
									pipelined.sync();
								} catch (Exception e) {
									logger.error("PaDayCountCron|pipeline 关闭异常|" + e.getMessage(), e);
								}
								try {
									pipelined.close();
								} catch (Exception e) {
									logger.error("PaDayCountCron|pipeline 关闭异常|" + e.getMessage(), e);
								}
							}
							if (jedis1 != null) {
								JedisUtil.closeJedis(jedis1);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(msg + "_" + e.getMessage(), e);
		}
		return 0;
	}

}
