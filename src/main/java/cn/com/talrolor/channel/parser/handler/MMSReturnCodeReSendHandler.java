/*
 * Decides whether a failed MMS delivery report should be resent on another channel and, when it
 * should, queues the resend. process and processLoop take a parsed report map and look up a resend
 * rule in ChannelBackCodeHandler's back-code map, trying composite keys from most to least
 * specific. They then run veto checks (whitelists, channel 0 codes, sender restriction, resend
 * time window) and choose a target channel directly, per carrier, per province or from a channel
 * group. A chosen resend goes through one Redis pipeline: a last_ marker, the raw line to
 * again_send_indb (or RocketMQ), per-part statistics, an nx_ marker and a JSON job on
 * cmpp_mms_apipc. Group selection keeps weighted round-robin state in two static maps keyed by
 * group and excluded channel, and both entry points return 1 only when the job was pushed.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.MmsTemplateNotifyDAO;
import cn.com.talrolor.channel.dao.ReturnCodeResendDAO;
import cn.com.talrolor.channel.dao.SmsSpChannelDAO;
import cn.com.talrolor.channel.dao.WhiteObjectDAO;
import cn.com.talrolor.channel.parser.ArriveLogParser;
import cn.com.talrolor.util.ChannelWeight;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.GroupChannelsAndWeightRefreshUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.ThirdPartyInterfaceCallsUtil;
import cn.com.talrolor.util.WeightRoundRobin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * 把下发失败的
 * 放到again队列
 */
public class MMSReturnCodeReSendHandler {
    public static Logger logger = LoggerFactory.getLogger(MMSReturnCodeReSendHandler.class);
    /**
     * Matches one KEY=VALUE pair of a tab-separated line: the key cannot contain '=' or a tab, and
     * the value runs up to the next tab. This is the same format in which RESEND_CHANNELID and
     * RES_CONTENT are appended to the raw line further down.
     */
    protected static String parsePattern = "([^=\t]+)=([^\t]*)";
    protected static Pattern pattern = Pattern.compile(parsePattern);
    public static ReturnCodeResendDAO dao = new ReturnCodeResendDAO();
    public static int REDIS_MSGID_DATABASE_NUM_ = 5;
    public static int repeat_db = 7;
    public static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMdd");
    /**
     * Default resend window in seconds, read from SystemMessage with 3600 as fallback; a rule's
     * own resend_time replaces it. It is multiplied by 1000 and compared against the age of
     * SENDTIME.
     */
    private static Integer resend_time = SystemMessage.getInteger("resend_time", 3600);
    /**
     * Assigned only by the static block when mq_type is rocket; every use below sits behind the
     * same mq_type check, and the other path pushes to a Redis list instead.
     */
    private static SendToMQHandler sendToMQHandler = null;
    private static String mq_type = SystemMessage.getString("mq_type");
    private static String longmsg_fail_path = SystemMessage.getString("longmsg_fail_path", "/data/flume/fail/longmsg_report");
    private static FileIntervalWriter writer = new FileIntervalWriter(longmsg_fail_path, "longmsg_fail_");
    /**
     * Weighted round-robin per cache key groupId_excludedChannel, reused between calls so its
     * rotation continues; it is rebuilt whenever the matching entry in groupWeightModifyTimeMap no
     * longer equals the group's modifyTime.
     */
    private static Map<String, WeightRoundRobin> groupWeightMap = new HashMap<>();
    /**
     * Holds, under the same groupId_excludedChannel keys, the group modifyTime that each cached
     * robin was built from.
     */
    private static Map<String, String> groupWeightModifyTimeMap = new HashMap<>();
    private static SignChannelHandler signChannelHandler = SignChannelHandler.getInstance();
    private static SignNotRegisterChannelHandler signNotRegisterChannelHandler = SignNotRegisterChannelHandler.getInstance();
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
    private static String rounting_type = SystemMessage.getString("rounting_type");
    /**
     * Comma-separated codes from configuration; the default splits into three entries. They block
     * a resend only when the original CHANNELID is "0", and they are compared by exact match.
     */
    private static List<String> no_resend_code = Arrays.asList(SystemMessage.getString("no_resend_code", "DB:1036,DB:1070,GB:0012").split(","));


    static {
        // Creates the MQ sender once at class load; no other code in this class assigns it.
        if ("rocket".equals(mq_type)) {
            sendToMQHandler = SendToMQHandler.getInstance();
        }
    }

    /**
     * @param line
     * @param returnType
     * @param msg        集群发送的，多条
     * @return
     */
    public static int process(Map<String, String> line, String returnType, String msg, String price) {
        // Handles one report for a first resend. The rule is found by trying keys in this order
        // and keeping the first hit: channel_code_type_spid, channel_code_type,
        // channel_AllFailCode_type_spid, channel_AllFailCode_type, all_code_type_spid,
        // all_AllFailCode_type_spid. Every key after the first is skipped for DELIVRD, and
        // AllFailCode rules can veto the resend through null_error_code. Returns 1 when a job was
        // queued and 3 when the target is a group flagged is_group, with nothing written. Every
        // other outcome returns 0, including exceptions.
        Map<String, Map<String, String>> configMap = ChannelBackCodeHandler.getMmsBackCodeMap();
        try {
            // Lifetime in seconds of the last_ and nx_ markers. It stays 28800 unless the rule
            // sets resend_time, which turns it into that window plus 600.
            int maxCacheTime = 28800;//8小时
            // No rules loaded means nothing can match, so the report is dropped without touching
            // Redis.
            if (configMap == null || configMap.size() <= 0) {
                return 0;
            }
            if (line != null && !StringUtil.isEmpty(returnType)) {
                String mdn = "";
                String spid = "";
                String content = "";
                String taskid = "";
                String cmppCall = "";
                String channelId = "";
                String backCode = "";
                String callmdn = "";
                String source = "";
                String size = ""; //arrive才有

                String sn = "";
                String msgFmt = "";
                String send_time = "";
                String uId = "";
                String tid = "";
                String num = "";
                String msgid = "";
                String apiType = "";

                // Copied into the job as again_send: "submit", except for returnType "2", where it
                // becomes "arrive". Only returnType "2" fills the fields from the line. For any
                // other value they stay empty, so even a matched rule ends no later than the
                // SENDTIME parse, where the empty value cannot be read as a number and 0 is
                // returned.
                String again_send = "submit";
                // submit、下发失败的 再次发
                if ("2".equals(returnType)) {
                    again_send = "arrive";
                    mdn = line.get("MDN");
                    spid = line.get("SPID");
                    content = line.get("CONTENT") == null ? "" : line.get("CONTENT");
                    taskid = line.get("TASKID");
                    channelId = line.get("CHANNELID");
                    backCode = line.get("DESC");
                    callmdn = line.get("CALLMDN");
                    source = line.get("SOURCE");
                    size = line.get("SIZES");

                    tid = line.get("TID");
                    sn = line.get("SN");
                    cmppCall = line.get("CMPPCALL");
                    msgFmt = line.get("MSGFMT");
                    uId = line.get("UID");
                    msgid = line.get("MESSAGEID");
                    num = line.get("NUM");
                    apiType = line.get("APITYPE");
                    send_time = line.get("SENDTIME");
                    logger.debug("resend taskId:" + taskid + ",channelId:" + channelId + ",mdn:" + mdn + ",stat:" + backCode + ",msgid:" + msgid + ",num:" + num + ",send_time:" + send_time + ",type:" + returnType);
                }
                // Carrier type from the number's format, overridden by an OTYPE field when the
                // line has one. Values 1, 2 and 3 select the unicom_pa, mobile_pa and telecom_pa
                // columns further down. A non-numeric OTYPE throws into the outer catch and gives
                // 0.
                Integer otype = mdnRegexUtil.isValid(mdn);
                if (line.containsKey("OTYPE")) {
                    otype = Integer.parseInt(line.get("OTYPE"));
                }
                String province = "";
                // The province is looked up from the first seven digits, and only for numbers
                // longer than seven characters; it feeds the per-province override below.
                if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
                    province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
                }

                // Form feeds in the stored content are turned back into newlines before the
                // content is copied into the job.
                content = content.replace("\f", "\n");
                // 渠道+错误码+submit 的匹配
                String matchKey = channelId + "_" + backCode + "_" + returnType + "_" + spid;
                // Exact rule for this channel, code, report type and sender. For example, channel
                // 101, code E1, type 2 and spid 5000 give 101_E1_2_5000. This first lookup is kept
                // even for DELIVRD, because only the later fallbacks test the code.
                Map<String, String> config = configMap.get(matchKey);

                matchKey = channelId + "_" + backCode + "_" + returnType;
                Map<String, String> config3 = configMap.get(matchKey);

                // Falls back to the channel-and-code rule that applies to every sender.
                if (!"DELIVRD".equals(backCode) && config3 != null && config == null) {
                    if (config3 != null) {
                        config = config3;
                        logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到失败码！");
                    }
                }

//    		 渠道+AllFailCode_空号_submit 匹配
                matchKey = channelId + "_" + "AllFailCode" + "_" + returnType + "_" + spid;
                Map<String, String> config4 = configMap.get(matchKey);
                // Catch-all rule for this channel and sender. If its null_error_code list matches
                // the code by prefix, the report is treated as an empty number and not resent at
                // all, rather than falling through to later rules.
                if (!"DELIVRD".equals(backCode) && config4 != null && config == null) {
                    String null_error_code = config4.get("null_error_code");
                    if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                        logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到空号！");
                        return 0;
                    }
                    config = config4;
                }
//    		 渠道+AllFailCode_+submit
                String matchKey2 = channelId + "_" + "AllFailCode" + "_" + returnType;
                // The same catch-all without spid; its null_error_code veto works the same way.
                Map<String, String> config2 = configMap.get(matchKey2);
                if (!"DELIVRD".equals(backCode) && config2 != null && config == null) {
                    String null_error_code = config2.get("null_error_code");
                    if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                        logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到空号！");
                        return 0;
                    }
                    config = config2;
                    logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配全部失败码！");
                }

                // 企业+错误码+submit 的匹配
                matchKey = "all_" + backCode + "_" + returnType + "_" + spid;
                // Sender-wide rule for this code on any channel, keyed with the literal prefix
                // all_.
                Map<String, String> config5 = configMap.get(matchKey);
                if (!"DELIVRD".equals(backCode) && config5 != null && config == null && config5 != null) {
                    config = config5;
                    logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到失败码！");
                }

//    		 企业+AllFailCode_空号_submit 匹配
                matchKey = "all_" + "AllFailCode" + "_" + returnType + "_" + spid;
                Map<String, String> config6 = configMap.get(matchKey);

                // Sender-wide catch-all. Besides the empty-number veto it also refuses reports
                // from channel "0", so a channel-0 report can be resent only under one of the
                // rules tried earlier.
                if (!"DELIVRD".equals(backCode) && config6 != null && config == null) {
                    String null_error_code = config6.get("null_error_code");
                    if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                        logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配到空号！");
                        return 0;
                    }
                    if (channelId.equals("0")) {//全部失败码的通道0不补发
                        logger.info(taskid + ",backCode:" + backCode + ",全部失败码通道0不补发！");
                        return 0;
                    }
                    config = config6;
                    logger.info(taskid + ",backCode:" + backCode + ",通道配置匹配全部失败码！");
                }

                // From here a rule is in hand. Each check below can still end with 0, and nothing
                // is written to Redis before the pipeline is opened.
                if (config != null) {
                    // 白名单不补发： 如果是企业白名单，不进行补发
                    logger.info(spid + "," + mdn + "," + backCode + ",config:" + config);

                    String spWhite = config.get("sp_white");
                    // When sp_white is "1", the common whitelist and the sender's own whitelist
                    // are merged, and the number is checked against their keys; a hit means no
                    // resend.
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
                    // 是否配置了补发的灰度白名单
                    String shunt_white = config.get("shunt_white");
                    // With shunt_white "1", a Redis value of "1" stops the resend, under either
                    // the global key spspecial_mdn_0_<mdn> or the sender key
                    // spspecial_mdn_<spid>_<mdn>. These are direct reads, separate from the
                    // pipeline opened later.
                    if (StringUtils.isNotBlank(shunt_white) && "1".equals(shunt_white)) {
                        // 先查询补发白名单
                        String mdn_v = JedisUtil.get("spspecial_mdn_0_" + mdn);
                        if ("1".equals(mdn_v)) {
                            logger.info("扣量白名单不补发:" + mdn);
                            return 0;
                        }
                        mdn_v = JedisUtil.get("spspecial_mdn_" + spid + "_" + mdn);
                        if ("1".equals(mdn_v)) {
                            logger.info("扣量白名单不补发:" + mdn);
                            return 0;
                        }
                    }
                    // 默认失败错误码，不补发
                    if ("0".equals(channelId) && no_resend_code.contains(backCode)) {
                        // Reached only for channel "0" with a code listed in no_resend_code. This
                        // is an exact list match, unlike the prefix test in matchCode.
                        logger.info(mdn + ",默认失败错误码：" + no_resend_code + "不进行补发");
                        return 0;
                    }

                    String is_triple = config.get("is_triple");
                    String resend_channelId = "";

                    // With is_triple "1" the target depends on the carrier; otherwise resend_pa is
                    // used for every number. config.get returns null for an absent column, and a
                    // null target ends in the 'no resend config' branch.
                    if (StringUtils.isNotBlank(is_triple) && "1".equals(is_triple)) {
                        // 企业和补发配置是否都开启了携号转网识别
                        Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spid);
                        // The number-portability lookup runs only when both the sender's
                        // rounting_number_flag and the rule's rounting_number_flag are "1".
                        // rount_interface picks the lookup service, and any other value leaves
                        // phone_type at 0.
                        if (spInfo != null && "1".equals(spInfo.get("rounting_number_flag")) && "1".equals(config.get("rounting_number_flag"))) {
                            Integer phone_type = 0;

                            //路由接口识别结果：0无此号段 1中国移动 2中国联通 3中国电信 4虚拟商
                            String rount_interface = config.get("rount_interface");
                            if ("erxiang2".equals(rount_interface)) {
                                phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberErXiang(mdn);
                            } else if ("erxiang1".equals(rount_interface)) {
                                phone_type = ThirdPartyInterfaceCallsUtil.rountingNumber(mdn);
                            } else if ("lingjing".equals(rount_interface)) {
                                phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberLingJing(mdn);
                            } else if ("luhuan".equals(rount_interface)) {
                                phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberLuhuan(mdn, spid);
                            }
                            // The lookup numbers carriers differently from otype: phone_type 1
                            // becomes otype 2, 2 becomes 1 and 3 stays 3, so a number reported as
                            // 1 is sent on mobile_pa. Any non-null result, including 0 or 4, also
                            // rewrites cmppCall to a JSON object holding the possibly unchanged
                            // OTYPE.
                            if (phone_type != null) {
                                //4 虚拟营业厅不处理
                                if (phone_type == 1) {
                                    otype = 2;
                                } else if (phone_type == 2) {
                                    otype = 1;
                                } else if (phone_type == 3) {
                                    otype = 3;
                                }
                                JSONObject json = new JSONObject();
                                json.put("OTYPE", otype);
                                cmppCall = json.toJSONString();
                            }
                        }
                        // Maps otype to the rule's per-carrier column. An otype outside 1 to 3
                        // keeps the value set just above.
                        if (otype == 1) {
                            resend_channelId = config.get("unicom_pa");//联通补发通道
                        } else if (otype == 2) {
                            resend_channelId = config.get("mobile_pa");//移动补发通道
                        } else if (otype == 3) {
                            resend_channelId = config.get("telecom_pa");//电信补发通道
                        }
                    } else {
                        resend_channelId = config.get("resend_pa");
                    }
                    String is_provincial_group = config.get("is_provincial_group");
                    // Per-province override: with is_provincial_group "1" and a proGroupId, the
                    // first group entry whose province equals the number's province may replace
                    // the carrier or resend_pa choice.
                    if (StringUtils.isNotBlank(is_provincial_group) && "1".equals(is_provincial_group)) {
                        String proGroupId = config.get("proGroupId");

                        if (StringUtils.isNotBlank(proGroupId)) {
                            List<Map<String, String>> proGroupIdList = ChannelBackCodeHandler.getProGroupIdMap(proGroupId);
                            String finalProvince = province;
                            // Province entries are compared with Objects.equals, and the first
                            // match in list order wins; no match yields an empty map.
                            Map<String, String> provinceGroup = proGroupIdList.stream().filter(t -> Objects.equals(finalProvince, t.get("province"))).findFirst().orElse(new HashMap<>());
                            logger.info(taskid + "," + "分省补发，号码省份：" + province + "，分省组ID：" + proGroupId + "，是否配置分省：" + MapUtils.isNotEmpty(provinceGroup));
                            // Only a non-blank column for the current otype replaces the channel.
                            // An entry without that column, or a province with no entry, keeps the
                            // choice made above.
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

                    String resendtime = config.get("resend_time");//补发超时时间
                    String resendSp_id = config.get("sp_id");//补发的sp_id
                    // A rule restricted by sp_id serves only that sender; for any other spid the
                    // report is dropped.
                    if (resendSp_id != null && !"".equals(resendSp_id)) {
                        if (!resendSp_id.equals(spid)) {//补发sp_id不是源企业
                            return 0;
                        }
                    }
                    // Worked example: resend_time 1800 gives an 1800 s window and 2400 s markers,
                    // while 40000 is capped to 28800 and gives 29400. A non-numeric value makes
                    // Integer.valueOf throw, which the outer catch turns into 0.
                    int resend_time1 = resend_time;
                    if (resendtime != null && !"".equals(resendtime)) {
                        //超过8小时，缓存8小时，其他正常缓存
                        if (Integer.valueOf(resendtime) > 28800) {
                            resend_time1 = 28800;
                        } else {
                            resend_time1 = Integer.valueOf(resendtime);
                        }
                        maxCacheTime = resend_time1 + 600;
                    }

                    try {
                        // SENDTIME is epoch milliseconds. With a 3600 s window, a message sent
                        // 3,700,000 ms ago is too old and dropped. A missing or unparsable
                        // SENDTIME also returns 0.
                        long d = Long.valueOf(send_time);
                        long now = System.currentTimeMillis();
                        if ((now - d) > resend_time1 * 1000) {
                            logger.info(d + " not after " + now + ",config:" + config + ",taskid:" + taskid);
                            return 0;
                        }
                    } catch (Exception e) {
                        logger.error("resend send_time error:" + send_time, e);
                        return 0;
                    }


                    // A null target means the rule has no channel for this case, and the report is
                    // only logged.
                    if (resend_channelId != null) {
                        String gId = null;
                        // A g prefix names a channel group. Groups flagged is_group return 3
                        // without writing anything, because the ordered walk through such groups
                        // is implemented in processLoop. Other groups pick one member by weight,
                        // leaving out the current channel.
                        if (resend_channelId.startsWith("g")) {
                            if ("1".equals(config.get("is_group"))) {
                                return 3;
                            } else {
                                gId = resend_channelId.substring(1);
                                // Returns null when the group is unknown or no other member has a
                                // positive weight.
                                resend_channelId = getSpGroupWeightOneChannel(gId, channelId);
                            }
                        }
                        if (resend_channelId != null && !"".equals(resend_channelId)) {
                            // A target equal to the channel that just failed is refused.
                            if (resend_channelId.equals(channelId)) {
                                logger.info(mdn + ",补发通道和原来通道一样不补发");
                                return 0;
                            }
                        }
                        // Channel "0" as a target is refused as well.
                        if (resend_channelId != null && "0".equals(resend_channelId)) {
                            logger.info(mdn + ",补发通道是默认失败不补发");
                            return 0;
                        }

                        JSONObject json = new JSONObject();
                        json.put("source", source);
                        json.put("mdn", mdn);
                        json.put("spId", spid);
                        // When TID is set it replaces the content before the split, so the job's
                        // content and vars come from TID.
                        if (tid != null && !"".equals(tid)) {
                            content = tid;
                        }
                        String vars = "";
                        if (StringUtils.isNotBlank(content)) {
                            // Splits on the first # only: "T1#a#b" yields content "T1" and vars
                            // "a#b". A blank part after # leaves vars empty.
                            String[] split = content.split("#", 2);
                            if (split != null && split.length > 1 && StringUtils.isNotBlank(split[1])) {
                                vars = split[1];
                            }
                            content = split[0];
                        }
                        json.put("content", content);
                        json.put("vars", vars);
                        json.put("uId", uId);
                        json.put("taskId", taskid);
                        json.put("cmppCall", cmppCall);
                        json.put("price", price);
                        // Access numbers of the old and new channel, used to move the sender
                        // number from one prefix to the other.
                        String oldPrefix = ChannelBackCodeHandler.getMmsChannelAccesNum(channelId);
                        String newPrefix = ChannelBackCodeHandler.getMmsChannelAccesNum(resend_channelId);
                        String newcallmdn = null;
                        // Without a call number or either channel's access number, callMdn
                        // stays null.
                        if (newcallmdn == null && callmdn != null && oldPrefix != null && newPrefix != null) {
                            // replaceFirst treats oldPrefix as a regular expression and replaces
                            // its first occurrence wherever it is. For example, 10690001234 with
                            // old prefix 1069000 and new prefix 1069111 becomes 10691111234.
                            newcallmdn = callmdn.replaceFirst(oldPrefix, newPrefix);
                        }
                        // Caps the sender number at the new prefix length plus the channel's max
                        // expansion. Prefix 1069111 (7 characters) with maxexpand 2 keeps 9
                        // characters, so 10691111234 becomes 106911112. Nothing is cut when
                        // max_expand or the prefix is empty.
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
                        json.put("version", "mmsapp");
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
                        json.put("resend_channelId", resend_channelId);
                        json.put("selectType", "mms_bufa");
                        StringBuffer bufa_cache = new StringBuffer();
                        // Marker key last_<target>_<taskid>_<mdn>. Its value joins the channel
                        // that failed and the submit-failure flag, for example 101:1.
                        bufa_cache.append("last_").append(resend_channelId).append("_").append(taskid).append("_").append(mdn);

                        // The flag is "1" for a code starting with submitFail:, a report from
                        // channel "0", or smtfail 1 in APITYPE; otherwise it stays "0".
                        String submit_value = "0";
                        int isDefaultFail = 0;
                        // APITYPE may carry JSON, and its smtfail field set to 1 marks a default
                        // failure. Malformed JSON throws outside the pipeline block and ends in
                        // the outer catch with 0.
                        if (apiType != null && apiType.startsWith("{")) {
                            JSONObject apiTypeJson = JSONObject.parseObject(apiType);
                            isDefaultFail = apiTypeJson.getIntValue("smtfail");
                        }
                        //补发0通道消息直接按submitFail处理
                        if ((backCode != null && backCode.startsWith("submitFail:")) || "0".equals(channelId) || isDefaultFail == 1) {
                            submit_value = "1";
                        }
                        Jedis jedis = null;
                        Pipeline pipelined = null;
                        try {
                            jedis = JedisUtil.getJedis(0);
                            pipelined = jedis.pipelined();
                            // Queued before the duplicate check, so even the duplicate return
                            // below sends this marker when finally syncs the pipeline.
                            pipelined.setex(bufa_cache.toString(), maxCacheTime, channelId + ":" + submit_value);
                            // Duplicate guard for single-part messages only. If an nx_ mark exists
                            // for the target channel with this task and number, nothing more is
                            // queued; such marks are set at the end of a resend from that channel.
                            // The key joins channel, taskid and mdn with no separator.
                            if ("1".equals(size)) {
                                String redis_key = taskid + "_" + mdn + "_" + channelId;
                                String flag = JedisUtil.get("nx_" + resend_channelId + taskid + mdn);
                                if (flag != null && "1".equals(flag)) {
                                    logger.info(redis_key + " is resend");
                                    return 0;
                                }
                            }

                            // The raw line gains RESEND_CHANNELID and, for group targets,
                            // RES_CONTENT=g<groupId> as extra tab-separated fields before it is
                            // recorded.
                            msg += "\tRESEND_CHANNELID=" + resend_channelId;

                            if (gId != null) {
                                msg += "\tRES_CONTENT=g" + gId;
                            }

                            // With RocketMQ the line is sent at once, outside the pipeline.
                            // Otherwise it is queued onto the again_send_indb list and only
                            // reaches Redis on sync.
                            if ("rocket".equals(mq_type)) {
                                boolean send_result = sendToMQHandler.send(msg, "again_send_indb", "again2");
                                logger.info("send_result:" + send_result + ",again_send_indb," + msg);
                            } else {
                                pipelined.lpush("again_send_indb", msg);
                                logger.info("len2:,again_send_indb," + msg);
                            }

                            // Statistics are recorded once per message part, SIZES times, and a
                            // failure in one iteration is logged while the loop goes on. A missing
                            // or non-numeric SIZES throws outside that inner catch and ends the
                            // resend with 0, though finally still syncs what was already queued.
                            for (int n = 0; n < Long.valueOf(size); n++) {
                                try {
                                    ArriveLogParser.smsChannelSummary(line, pipelined);
                                    ArriveLogParser.smsSpChannelDelay(line, pipelined);
                                    String task_source = line.get("SOURCE");
                                    if ("web".equals(task_source)) {
                                        ArriveLogParser.smsWebTaskSummary(line, pipelined);
                                    }
                                } catch (Exception e) {
                                    logger.error("smsChannelSummary redis pipeline error:" + e.getMessage(), e);
                                }
                            }

                            long begin = System.currentTimeMillis();
                            String quename_prefix = "cmpp_mms_apipc";
                            // 标记已投递，避免长短信重复补发
                            pipelined.setex("nx_" + channelId + taskid + mdn, maxCacheTime, "1");
                            pipelined.lpush(quename_prefix, json.toJSONString());
                            // Only at this sync are the queued markers, statistics and job sent. 1
                            // is returned once the job has been pushed onto cmpp_mms_apipc.
                            pipelined.sync();
                            logger.info(quename_prefix + ",len:" + ",lpush:" + json + "(" + (System.currentTimeMillis() - begin) + "ms)");
                            return 1;
                        } catch (Exception e) {
                            // Any failure inside the pipeline block is logged, and the method
                            // falls through to return 0.
                            logger.error("NumberFormatException:" + e.getMessage(), e);
                        } finally {
                            // Runs on every exit, including the returns above. A second sync
                            // flushes anything still queued, then the pipeline is closed and the
                            // connection is handed back through JedisUtil; failures here are only
                            // logged.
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
                            if (jedis != null) {
                                JedisUtil.closeJedis(jedis);
                            }
                        }
                        return 0;
                    } else {
                        logger.info("补发配置不存在:" + taskid);
                        return 0;
                    }

                }
            }
            return 0;
        } catch (Exception e) {
            // Any exception not caught earlier, such as a non-numeric OTYPE or resend_time, is
            // logged with the raw line and yields 0.
            logger.error(msg + "_" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * @param line
     * @param returnType
     * @param msg        集群发送的，多条
     * @return
     */
    public static int processLoop(Map<String, String> line, String returnType, String msg, String price) {
        // Handles a report for a message that may already be a resend, keying rules by the first
        // channel or group taken from DYNCKEY. Rules are tried in this order, keeping the first
        // hit: first_code_type_spid, first_AllFailCode_type_spid, channel_code_type_spid,
        // channel_AllFailCode_type_spid, first_code_type, first_AllFailCode_type,
        // all_code_type_spid, all_AllFailCode_type_spid, then getConfig on the current channel.
        // For is_group groups it walks the group in order toward a member that has the template.
        // Returns 1 when a job was queued; otherwise 0, including when the group is exhausted.
        Map<String, Map<String, String>> configMap = ChannelBackCodeHandler.getMmsBackCodeMap();
        try {
            int maxCacheTime = 28800;//8小时
            if (configMap == null || configMap.size() <= 0) {
                return 0;
            }
            if (line != null && !StringUtil.isEmpty(returnType)) {
                String mdn = "";
                String spid = "";
                String content = "";
                String taskid = "";
                String channelId = "";
                String backCode = "";
                String callmdn = "";
                String cmppCall = "";
                String source = "";
                String size = ""; //arrive才有

                String sn = "";
                String msgFmt = "";
                String send_time = "";
                String uId = "";
                String first_channelid = "";
                String fcid = "";
                String gid = "";
                String num = "";
                String tid = "";
                String apiType = "";
                JSONObject jsonObject = null;
                String again_send = "submit";

                // submit、下发失败的 再次发
                if ("2".equals(returnType)) {
                    again_send = "arrive";
                    mdn = line.get("MDN");
                    spid = line.get("SPID");
                    content = line.get("CONTENT") == null ? "" : line.get("CONTENT");
                    taskid = line.get("TASKID");
                    channelId = line.get("CHANNELID");
                    backCode = line.get("DESC");
                    callmdn = line.get("CALLMDN");
                    source = line.get("SOURCE");
                    size = line.get("SIZES");

                    sn = line.get("SN");
                    tid = line.get("TID");
                    msgFmt = line.get("MSGFMT");
                    uId = line.get("UID");
                    cmppCall = line.get("CMPPCALL");

                    String msgid = line.get("MESSAGEID");
                    num = line.get("NUM");
                    send_time = line.get("SENDTIME");

                    // DYNCKEY is parsed as a JSON object whose GID and FCID fields seed gid and
                    // fcid. Malformed JSON throws into the outer catch, which returns 0.
                    String dynckey = line.get("DYNCKEY");
                    apiType = line.get("APITYPE");
                    if (StringUtils.isNotBlank(dynckey)) {
                        jsonObject = JSONObject.parseObject(dynckey);
                        gid = jsonObject.getString("GID");
                        fcid = jsonObject.getString("FCID");
                        first_channelid = jsonObject.getString("FCID");
                    }
                    logger.debug("resend taskId:" + taskid + ",channelId:" + channelId + ",mdn:" + mdn + ",stat:" + backCode + ",msgid:" + msgid + ",num:" + num + ",send_time:" + send_time + ",type:" + returnType);
                }
                // first_channelid becomes g<GID> when GID is set, and fcid then defaults to the
                // current channel. Without GID it is FCID, or the current channel when FCID is
                // blank. Example: GID 12, FCID 101 and channel 205 give first_channelid g12 and
                // fcid 101; with no DYNCKEY both become 205.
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
//    		 第一次发的通道ID+错误码+submit 的匹配
                String matchKey = first_channelid + "_" + backCode + "_" + returnType + "_" + spid;
                // Keys built from first_channelid let a rule written for the first channel or
                // group also apply to later resends of the same message. This exact lookup is kept
                // even for DELIVRD.
                Map<String, String> config = configMap.get(matchKey);

//    		 第一次发的通道+AllFailCode_空号_submit 匹配
                matchKey = first_channelid + "_" + "AllFailCode" + "_" + returnType + "_" + spid;
                Map<String, String> config4 = configMap.get(matchKey);

                // First-channel catch-all for this sender, with the usual prefix veto from
                // null_error_code.
                if (!"DELIVRD".equals(backCode) && config4 != null && config == null) {
                    String null_error_code = config4.get("null_error_code");
                    if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                        logger.info(spid + ",backCode:" + backCode + ",通道配置匹配到空号！");
                        return 0;
                    }
                    config = config4;
                    logger.info(spid + ",backCode:" + backCode + ",匹配到错误码！");
                }

                // 补发的通道+错误码 多渠道错误码补发配置
                matchKey = channelId + "_" + backCode + "_" + returnType + "_" + spid;
                // Next come rules for the channel that just failed: this exact one, then its
                // catch-all below.
                Map<String, String> config7 = configMap.get(matchKey);
                if (!"DELIVRD".equals(backCode) && config7 != null && config == null) {
                    config = config7;
                    logger.info(spid + ",backCode:" + backCode + ",单个企业错误码！");
                }

//    		 通道+AllFailCode_空号_submit 匹配
                matchKey = channelId + "_" + "AllFailCode" + "_" + returnType + "_" + spid;
                Map<String, String> config8 = configMap.get(matchKey);
                // The current channel's catch-all for this sender, with the same empty-number
                // veto.
                if (!"DELIVRD".equals(backCode) && config8 != null && config == null) {
                    String null_error_code = config8.get("null_error_code");
                    if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                        logger.info(spid + ",backCode:" + backCode + ",通道配置匹配到空号！");
                        return 0;
                    }
                    config = config8;
                    logger.info(spid + ",backCode:" + backCode + ",匹配到错误码！");
                }

//    		 第一次发的通道+错误码+submit 的匹配
                matchKey = first_channelid + "_" + backCode + "_" + returnType;
                Map<String, String> config3 = configMap.get(matchKey);

                if (!"DELIVRD".equals(backCode) && config3 != null && config == null) {
                    if (config3 != null) {
                        config = config3;
                        logger.info(spid + ",backCode:" + backCode + ",匹配到错误码！");
                    }
                }

//    		 渠道+AllFailCode_空号_submit 匹配
                String matchKey2 = first_channelid + "_" + "AllFailCode" + "_" + returnType;
                Map<String, String> config2 = configMap.get(matchKey2);
                if (!"DELIVRD".equals(backCode) && config2 != null && config == null) {
                    String null_error_code = config2.get("null_error_code");
                    if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                        logger.info("backCode:" + backCode + ",通道配置匹配到空号！");
                        return 0;
                    }
                    config = config2;
                    logger.info("backCode:" + backCode + ",匹配到错误码！");
                }
//    		 企业+错误码+submit 的匹配
                matchKey = "all_" + backCode + "_" + returnType + "_" + spid;
                Map<String, String> config5 = configMap.get(matchKey);
                // Sender-wide code rule. Unlike the checks above, it logs whenever the rule
                // exists, but it still fills config only when nothing matched earlier.
                if (!"DELIVRD".equals(backCode) && config5 != null) {
                    if (config == null && config5 != null) {
                        config = config5;
                    }
                    logger.info("backCode:" + backCode + ",通道配置匹配全部失败码！");
                }

//    		 企业+AllFailCode_空号_submit 匹配
                matchKey = "all_" + "AllFailCode" + "_" + returnType + "_" + spid;
                Map<String, String> config6 = configMap.get(matchKey);

                // Sender-wide catch-all, again refusing reports from channel "0".
                if (!"DELIVRD".equals(backCode) && config6 != null && config == null) {
                    String null_error_code = config6.get("null_error_code");
                    if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                        logger.info("backCode:" + backCode + ",通道配置匹配到空号！");
                        return 0;
                    }
                    if (channelId.equals("0")) {//全部失败码的通道0不补发
                        logger.info(taskid + ",backCode:" + backCode + ",全部失败码通道0不补发！");
                        return 0;
                    }
                    config = config6;
                    logger.info("backCode:" + backCode + ",通道配置匹配全部失败码！");
                }

                // Last fallback: getConfig on the current channel. gid starts as an empty string
                // and becomes null only when DYNCKEY exists without GID, so only that case skips
                // this.
                if (gid != null && config == null) {
                    config = getConfig(channelId, backCode, returnType, spid, configMap);
                }

                logger.info(spid + "," + mdn + "," + backCode + ",config2:" + config + "first_channelid:" + first_channelid);

                // Here the carrier type is computed after rule matching; an OTYPE in the line
                // overrides it as in process.
                Integer otype = mdnRegexUtil.isValid(mdn);
                if (line.containsKey("OTYPE")) {
                    otype = Integer.parseInt(line.get("OTYPE"));
                }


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
                    // 是否配置了补发的灰度白名单
                    String shunt_white = config.get("shunt_white");
                    if (StringUtils.isNotBlank(shunt_white) && "1".equals(shunt_white)) {
                        // 先查询补发白名单
                        String mdn_v = JedisUtil.get("spspecial_mdn_0_" + mdn);
                        if ("1".equals(mdn_v)) {
                            logger.info("扣量白名单不补发:" + mdn);
                            return 0;
                        }
                        mdn_v = JedisUtil.get("spspecial_mdn_" + spid + "_" + mdn);
                        if ("1".equals(mdn_v)) {
                            logger.info("扣量白名单不补发:" + mdn);
                            return 0;
                        }
                    }
                    // 默认失败错误码，不补发
                    if ("0".equals(channelId) && no_resend_code.contains(backCode)) {
                        logger.info(mdn + ",默认失败错误码：" + no_resend_code + "不进行补发");
                        return 0;
                    }
                    String is_triple = config.get("is_triple");

                    String resend_channelId = "";
                    // 按运营商分别配置补发通道
                    if ("1".equals(is_triple)) {
                        // 企业和补发配置是否都开启了携号转网识别
                        Map<String, String> spInfo = (Map) SpInfoHandler.getInstance().getSpIdMap().get(spid);
                        // Unlike process, the sender flag read here is is_open_transfer; the rule
                        // still needs rounting_number_flag "1".
                        if (spInfo != null && "1".equals(spInfo.get("is_open_transfer")) && "1".equals(config.get("rounting_number_flag"))) {
                            Integer phone_type = 0;

                            //路由接口识别结果：0无此号段 1中国移动 2中国联通 3中国电信 4虚拟商
                            String rount_interface = config.get("rount_interface");
                            if ("erxiang2".equals(rount_interface)) {
                                phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberErXiang(mdn);
                            } else if ("erxiang1".equals(rount_interface)) {
                                phone_type = ThirdPartyInterfaceCallsUtil.rountingNumber(mdn);
                            } else if ("lingjing".equals(rount_interface)) {
                                phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberLingJing(mdn);
                            } else if ("luhuan".equals(rount_interface)) {
                                phone_type = ThirdPartyInterfaceCallsUtil.rountingNumberLuhuan(mdn, spid);
                            }
                            if (phone_type != null) {
                                //4 虚拟营业厅不处理
                                if (phone_type == 1) {
                                    otype = 2;
                                } else if (phone_type == 2) {
                                    otype = 1;
                                } else if (phone_type == 3) {
                                    otype = 3;
                                }
                                JSONObject json = new JSONObject();
                                json.put("OTYPE", otype);
                                cmppCall = json.toJSONString();
                            }
                        }
                        if (otype == 1) {
                            resend_channelId = config.get("unicom_pa");//联通补发通道
                        } else if (otype == 2) {
                            resend_channelId = config.get("mobile_pa");//移动补发通道
                        } else if (otype == 3) {
                            resend_channelId = config.get("telecom_pa");//电信补发通道
                        }
                    } else {
                        resend_channelId = config.get("resend_pa");
                    }
                    // No per-province override is applied on this path. The sp_id restriction and
                    // the resend window work as in process.
                    String resendtime = config.get("resend_time");//补发超时时间
                    String resendSp_id = config.get("sp_id");//补发的sp_id
                    if (resendSp_id != null && !"".equals(resendSp_id)) {
                        if (!resendSp_id.equals(spid)) {//补发sp_id不是源企业
                            logger.info("补发企业ID为空");
                            return 0;
                        }
                    }
                    logger.info(spid + "," + mdn + "," + backCode + ",config:" + config + ",resend_channelIdLoop:" + resend_channelId);
                    // Same window rule as process: capped at 28800 s, with markers living 600 s
                    // longer.
                    int resend_time1 = resend_time;
                    if (resendtime != null && !"".equals(resendtime)) {
                        //超过8小时，缓存8小时，其他正常缓存
                        if (Integer.valueOf(resendtime) > 28800) {
                            resend_time1 = 28800;
                        } else {
                            resend_time1 = Integer.valueOf(resendtime);
                        }
                        maxCacheTime = resend_time1 + 600;
                    }

                    try {
                        long d = Long.valueOf(send_time);
                        long now = System.currentTimeMillis();
                        if ((now - d) > resend_time1 * 1000) {
                            logger.info(d + " not after " + now + ",config:" + config + ",taskid:" + taskid);
                            logger.info(mdn + ",补发超时不进行补发");
                            return 0;
                        }
                    } catch (Exception e) {
                        logger.info("resend send_time error:" + send_time);
                        return 0;
                    }


                    if (resend_channelId != null) {
                        int isgroup = 0;

                        String gId = null;

                        // The part before # is what the ordered group walk below receives as its
                        // template key. TID replaces content only after this split, so on this
                        // path vars always come from CONTENT.
                        String vars = "";
                        if (StringUtils.isNotBlank(content)) {
                            String[] split = content.split("#", 2);
                            if (split != null && split.length > 1 && StringUtils.isNotBlank(split[1])) {
                                vars = split[1];
                            }
                            content = split[0];
                        }
                        if (resend_channelId.startsWith("g")) {
                            isgroup = 1;
                            gId = resend_channelId.substring(1);
                            // For is_group "1", the walk takes the next member after the current
                            // channel, skipping FCID, that has a template mapping, or returns
                            // "over". Otherwise a member is picked by weight as in process, and
                            // gid is set to this group, so the job's gid names the group just
                            // used.
                            if ("1".equals(config.get("is_group"))) {
                                // 组内按顺序取下一个有对接模板的通道
                                resend_channelId = getSpGroupWeightOneChannel(gId, fcid, channelId, content);
                            } else {
                                gid = gId;
                                resend_channelId = getSpGroupWeightOneChannel(gId, channelId);
                            }
                            logger.info(spid + "," + mdn + "," + backCode + ",fcid:" + fcid + ",gId:" + gId + ",resend_channelId:" + resend_channelId + ",line:" + JSONObject.toJSONString(line));
                            // "over" means no later member in the group can take the message, so
                            // the chain of resends ends here.
                            if ("over".equals(resend_channelId)) {
                                logger.info("通道组循环结束全部失败");
                                return 0;
                            }
                        }
                        if (resend_channelId != null && !"".equals(resend_channelId)) {
                            if (resend_channelId.equals(channelId)) {
                                logger.info(mdn + "补发通道和原来通道一样不补发");
                                return 0;
                            }
                        }
                        if (resend_channelId != null && "0".equals(resend_channelId)) {
                            logger.info(mdn + ",补发通道是默认失败不补发");
                            return 0;
                        }
                        // A group lookup that found no member returns 0 here.
                        if (resend_channelId == null) {
                            logger.info(mdn + ",补发通道为空不补发");
                            return 0;
                        }

                        JSONObject json = new JSONObject();
                        json.put("source", source);
                        json.put("mdn", mdn);
                        json.put("spId", spid);
                        // TID replaces content after the split, so it goes into the job unsplit.
                        if (tid != null && !"".equals(tid)) {
                            content = tid;
                        }
                        json.put("content", content);
                        json.put("vars", vars);
                        json.put("cmppCall", cmppCall);
                        json.put("uId", uId);
                        json.put("taskId", taskid);
                        json.put("price", price);
                        String oldPrefix = ChannelBackCodeHandler.getMmsChannelAccesNum(channelId);
                        String newPrefix = ChannelBackCodeHandler.getMmsChannelAccesNum(resend_channelId);
                        String newcallmdn = null;
                        if (newcallmdn == null && callmdn != null && oldPrefix != null && newPrefix != null) {
                            newcallmdn = callmdn.replaceFirst(oldPrefix, newPrefix);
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
                        // The job is tagged with version smsapp here, while process uses mmsapp.
                        json.put("version", "smsapp");
                        json.put("again_send", again_send);
                        // Only group resends carry fcid and gid in the job. For is_group groups,
                        // gid is still the value read from DYNCKEY.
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
                        json.put("resend_channelId", resend_channelId);
                        json.put("selectType", "mms_bufa");
                        StringBuffer bufa_cache = new StringBuffer();
                        bufa_cache.append("last_").append(resend_channelId).append("_").append(taskid).append("_").append(mdn);

                        String submit_value = "0";
                        int isDefaultFail = 0;
                        if (apiType != null && apiType.startsWith("{")) {
                            JSONObject apiTypeJson = JSONObject.parseObject(apiType);
                            isDefaultFail = apiTypeJson.getIntValue("smtfail");
                        }
                        //补发0通道消息直接按submitFail处理
                        if ((backCode != null && backCode.startsWith("submitFail:")) || "0".equals(channelId) || isDefaultFail == 1) {
                            submit_value = "1";
                        }
                        Jedis jedis = null;
                        Pipeline pipelined = null;
                        try {
                            jedis = JedisUtil.getJedis(0);
                            pipelined = jedis.pipelined();

                            if (backCode != null && backCode.startsWith("submitFail:")) {
                                submit_value = "1";
                            }
                            msg += "\tRESEND_CHANNELID=" + resend_channelId;
                            // Here the duplicate guard runs before the last_ marker is queued, so
                            // a duplicate leaves no marker behind.
                            if ("1".equals(size)) {
                                String redis_key = taskid + "_" + mdn + "_" + channelId;
                                String flag = JedisUtil.get("nx_" + resend_channelId + taskid + mdn);
                                if (flag != null && "1".equals(flag)) {
                                    logger.info(redis_key + " is resend");
                                    return 0;
                                }
                            }
                            pipelined.setex(bufa_cache.toString(), maxCacheTime, channelId + ":" + submit_value);
                            if (gId != null) {
                                msg += "\tRES_CONTENT=g" + gId;
                            }
                            if ("rocket".equals(mq_type)) {
                                boolean send_result = sendToMQHandler.send(msg, "again_send_indb", "again2");
                                logger.info("send_result:" + send_result + ",again_send_indb," + msg);
                            } else {
                                pipelined.lpush("again_send_indb", msg);
                                logger.info("len2:,again_send_indb," + msg);
                            }
                            // Per-part statistics, as in process: SIZES iterations, with each
                            // failure logged and skipped.
                            for (int n = 0; n < Long.valueOf(size); n++) {
                                try {
                                    ArriveLogParser.smsChannelSummary(line, pipelined);
                                    ArriveLogParser.smsSpChannelDelay(line, pipelined);
                                    String task_source = line.get("SOURCE");
                                    if ("web".equals(task_source)) {
                                        ArriveLogParser.smsWebTaskSummary(line, pipelined);
                                    }
                                } catch (Exception e) {
                                    logger.error("smsChannelSummary redis pipeline error:" + e.getMessage(), e);
                                }
                            }

                            long begin = System.currentTimeMillis();
                            String quename_prefix = "cmpp_mms_apipc";
                            // 标记已投递，避免长短信重复补发
                            pipelined.setex("nx_" + channelId + taskid + mdn, maxCacheTime, "1");
                            // Pushed after the nx_ mark queued just above, which is keyed by the
                            // failing channel as in process.
                            pipelined.lpush(quename_prefix, json.toJSONString());
                            pipelined.sync();
                            logger.info(quename_prefix + ",len:" + ",lpush:" + json + "(" + (System.currentTimeMillis() - begin) + "ms)");
                            return 1;
                        } catch (Exception e) {
                            logger.error("NumberFormatException:" + e.getMessage(), e);
                        } finally {
                            // As in process, finally flushes whatever was queued before any
                            // exception or early return and releases the connection.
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
                            if (jedis != null) {
                                JedisUtil.closeJedis(jedis);
                            }
                        }
                        return 0;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * 按通道组权重轮询取一个补发通道（排除原通道）
     *
     * @param groupId
     * @param channelid
     * @return
     */
    public static String getSpGroupWeightOneChannel(String groupId, String channelid) {
        // Returns null for a blank group id or when the weighted pick yields nothing.
        if (StringUtils.isNotBlank(groupId)) {
            String firstChannelIds = getMmsGroupWeightRoundChannelId(groupId, channelid);
            logger.info("groupId：" + groupId + ",weight channelId:" + firstChannelIds);
            if (firstChannelIds != null && StringUtils.isNotBlank(firstChannelIds)) {
                return firstChannelIds;
            }
        }
        return null;

    }

    /**
     * Ordered variant used for is_group groups. It returns a member id, "over" when the walk is
     * exhausted, or null for a blank group id or a failed group lookup.
     */
    public static String getSpGroupWeightOneChannel(String groupId, String first_channelid, String channelid, String tid) {
        if (StringUtils.isNotBlank(groupId)) {
            String firstChannelIds = getMmsGroupWeightRoundChannelId(groupId, first_channelid, channelid, tid);
            logger.info("groupId：" + groupId + ",weight channelId:" + firstChannelIds);
            if (firstChannelIds != null && StringUtils.isNotBlank(firstChannelIds)) {
                return firstChannelIds;
            }
        }
        return null;
    }

    private static String getMmsGroupWeightRoundChannelId(String groupId, String first_channelid, String channelid, String tid) {
        try {
            // Builds the member list in configured order without first_channelid, then scans
            // forward from just after the current channel for a member with a template for tid.
            // Example: channels 101,102,103 with first 101 and current 102 give list [102,103].
            // The scan starts at 103 and returns it if it has a template, else "over".
            Map<String, String> groupMap = getMmsGroupChannelsAndWeight(groupId);
            List<String> channelList = new ArrayList<>();

            if (groupMap == null) {
                return null;
            }
            String channels = groupMap.get("channels");
            if (channels == null) {
                return null;
            }
            String[] channel_strs = channels.split(",");
            if (channel_strs != null && channel_strs.length > 0) {
                for (int i = 0; i < channel_strs.length; i++) {
                    String channelId = channel_strs[i];
                    if (!channelId.equals(first_channelid)) {
                        channelList.add(channelId);
                    }
                }
            } else {
                return null;
            }
            if (channelList.size() <= 0) {
                return null;
            }
            //channelId是第一个通道，取下一个
            if (first_channelid.equals(channelid)) {
                // The current channel is the first one, which is not in the list, so the scan
                // starts at the list head.
                String cid = getSignChannelLoop(channelList, channelList.get(0), tid);
                return cid;
            } else {
                // If the current channel is last in the list, nothing is left. A current channel
                // missing from the list gives index -1, so the scan also starts at the head.
                int n = channelList.indexOf(channelid);
                if (channelList.size() - 1 == n) {
                    return "over";
                }
                String cid = getSignChannelLoop(channelList, channelList.get(n + 1), tid);
                return cid;
            }
        } catch (Exception e) {
            logger.error("getMmsGroupWeightRoundChannelId_" + groupId + "_" + e.getMessage(), e);
        }
        return null;

    }

    /**
     * Scans from channelid's position to the end and returns the first member whose template
     * lookup returns a value. Members before that position are never reconsidered, and "over"
     * means none qualified.
     */
    private static String getSignChannelLoop(List<String> channelList, String channelid, String tid) {
        int n = channelList.indexOf(channelid);
        for (int i = n; i < channelList.size(); i++) {
            String cid = channelList.get(i);
            String remoteId = getMmsChannelTid(cid, tid);
            if (remoteId != null) {
                return cid;
            }
        }
        return "over";
    }

    /**
     * Keeps a weighted round robin per group and excluded channel, and rebuilds it only when the
     * group's modifyTime changes. A robin is reused only for the channelid it was built to exclude.
     */
    private static String getMmsGroupWeightRoundChannelId(String groupId, String channelid) {
        try {
            Map<String, String> groupMap = getMmsGroupChannelsAndWeight(groupId);
            // One robin per group and excluded channel, since the member list depends on which
            // channel is left out.
            String cacheKey = groupId + "_" + channelid;
            String lastModify = groupWeightModifyTimeMap.get(cacheKey);
            // A null groupMap throws here, before the null check below, and the catch returns
            // null.
            String now_modifyTime = groupMap.get("modifyTime");

            // 通道组未修改时复用已有的权重轮询
            if (now_modifyTime != null && now_modifyTime.equals(lastModify)) {
                // Cache hit: advance the existing robin. A missing robin or a null pick falls
                // through to a rebuild.
                WeightRoundRobin weightRoundRobin = groupWeightMap.get(cacheKey);
                if (weightRoundRobin != null) {
                    ChannelWeight channelWeight = weightRoundRobin.round();
                    if (channelWeight != null) {
                        return channelWeight.getChannelId();
                    }
                }
            }
            logger.info("getMmsGroupWeightRoundChannelId,Weight：" + groupId + ":" + groupMap + "," + lastModify + ":" + now_modifyTime);
            if (groupMap == null) {
                return null;
            }
            String channels = groupMap.get("channels");
            String weight = groupMap.get("weight");
            if (channels == null) {
                return null;
            }
            String[] channel_strs = channels.split(",");
            // Weights are matched to channels by position. A missing or blank weight counts as 0,
            // and 0-weight members are dropped along with the excluded channel. Example: channels
            // 101,102,103 with weights 5,3,2 and 101 excluded give [102:3, 103:2]; with weights
            // 5,3 only [102:3] remains.
            String[] weights = weight.split(",");


            if (channel_strs != null && channel_strs.length > 0) {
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
                            // A non-numeric weight throws here, and the catch returns null.
                            ChannelWeight channelWeight = new ChannelWeight(channelId, Integer.valueOf(channelweight));
                            list.add(channelWeight);
                        }
                    }
                }
                if (list.size() <= 0) {
                    return null;
                }
                // The new robin replaces any cached one and restarts its rotation, and the
                // modifyTime stored with it decides reuse next time. When the group has no
                // modifyTime, the stored null never matches, so the robin is rebuilt on every
                // call.
                WeightRoundRobin weightRoundRobin = new WeightRoundRobin(list);
                groupWeightMap.put(cacheKey, weightRoundRobin);
                groupWeightModifyTimeMap.put(cacheKey, now_modifyTime);
                logger.info("getMmsGroupWeightRoundChannelId,list：" + JSON.toJSONString(list) + ",groupWeightMap:" + JSON.toJSONString(groupWeightMap) + ",groupWeightModifyTimeMap:" + JSON.toJSONString(groupWeightModifyTimeMap));
                ChannelWeight channelWeight = weightRoundRobin.round();
                if (channelWeight == null) {
                    return null;
                }
                return channelWeight.getChannelId();
            }
        } catch (Exception e) {
            logger.error("getMmsGroupWeightRoundChannelId_" + groupId + "_" + e.getMessage(), e);
        }
        return null;

    }

    /**
     * Reads the group's channels, weight and modifyTime from the refresh cache. An empty cache
     * entry, or one without modifyTime, is reloaded from the database by numeric group id. The
     * reloaded map is written back after handleMap turns null or blank values into empty strings.
     * Returns null when the database has nothing or the id is not numeric.
     */
    public static Map<String, String> getMmsGroupChannelsAndWeight(String groupId) {
        Map<String, String> groupMap = GroupChannelsAndWeightRefreshUtil.getMmsGroupChannelsAndWeight(groupId);
        try {
            if (groupMap == null || groupMap.isEmpty()) {
                groupMap = SmsSpChannelDAO.getMmsGroupChannelsAndWeightFromDB(Integer.valueOf(groupId));
                if (groupMap == null || groupMap.isEmpty()) {
                    return null;
                } else {
                    GroupChannelsAndWeightRefreshUtil.setMmsGroupChannelsAndWeight(groupId, handleMap(groupMap));
                    return groupMap;
                }
            }
            // A cached entry with modifyTime is returned as is. modifyTime is the value
            // getMmsGroupWeightRoundChannelId compares to decide whether to reuse its robin.
            String now_modifyTime = groupMap.get("modifyTime");
            if (now_modifyTime != null) {
                return groupMap;
            }
            groupMap = SmsSpChannelDAO.getMmsGroupChannelsAndWeightFromDB(Integer.valueOf(groupId));
            if (groupMap == null || groupMap.isEmpty()) {
                return null;
            } else {
                GroupChannelsAndWeightRefreshUtil.setMmsGroupChannelsAndWeight(groupId, handleMap(groupMap));
                return groupMap;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 把错误码用空格分开，一个一个匹配，有一个匹配上就算匹配上了
     **/
    private static boolean matchCode(String errorCode, String code) {
        // Example: the list "DB:1036 MK:" matches MK:0005 and DB:1036 but not DB:1037. An empty or
        // null code never matches, and leading spaces only create empty entries, which are
        // skipped.
        boolean flag = false;
        try {
            String[] arr = errorCode.split("\\s+");
            for (String ss : arr) {
                if (ss != null && !"".equals(ss) && code != null && !"".equals(code)) {
                    if (code.startsWith(ss)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.error(errorCode + "_" + e.getMessage(), e);
        }
        return flag;
    }

    /**
     * Replaces each null or blank value with an empty string in place and returns the same map, so
     * the caller's reference sees the change too.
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
     * Fallback matching for the current channel, in order: channel_code_type_spid,
     * channel_code_type, channel_AllFailCode_type, all_code_type_spid, all_AllFailCode_type_spid.
     * An empty-number match in an AllFailCode rule returns null, which processLoop treats as no
     * rule.
     */
    private static Map<String, String> getConfig(String channelId, String backCode, String returnType, String spid, Map<String, Map<String, String>> configMap) {
        // 渠道+错误码+submit 的匹配
        String matchKey = channelId + "_" + backCode + "_" + returnType + "_" + spid;
        Map<String, String> config = configMap.get(matchKey);

        matchKey = channelId + "_" + backCode + "_" + returnType;
        Map<String, String> config3 = configMap.get(matchKey);

        if (!"DELIVRD".equals(backCode) && config3 != null && config == null) {
            if (config3 != null) {
                config = config3;
                logger.info(spid + ",backCode:" + backCode + ",匹配到错误码！");
            }
        }

//		 渠道+AllFailCode_空号_submit 匹配
        String matchKey2 = channelId + "_" + "AllFailCode" + "_" + returnType;
        Map<String, String> config2 = configMap.get(matchKey2);
        if (!"DELIVRD".equals(backCode) && config2 != null && config == null) {
            String null_error_code = config2.get("null_error_code");
            if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                logger.info("backCode:" + backCode + ",通道配置匹配到空号！");
                return null;
            }
            config = config2;
            logger.info("backCode:" + backCode + ",匹配到错误码！");
        }
//		 企业+错误码+submit 的匹配
        matchKey = "all_" + backCode + "_" + returnType + "_" + spid;
        Map<String, String> config5 = configMap.get(matchKey);
        if (!"DELIVRD".equals(backCode) && config5 != null) {
            if (config == null && config5 != null) {
                config = config5;
            }
            logger.info("backCode:" + backCode + ",通道配置匹配全部失败码！");
        }

//		 企业+AllFailCode_空号_submit 匹配
        matchKey = "all_" + "AllFailCode" + "_" + returnType + "_" + spid;
        Map<String, String> config6 = configMap.get(matchKey);

        if (!"DELIVRD".equals(backCode) && config6 != null && config == null) {
            String null_error_code = config6.get("null_error_code");
            if (null_error_code != null && !"".equals(null_error_code) && matchCode(null_error_code, backCode)) {
                logger.info("backCode:" + backCode + ",通道配置匹配到空号！");
                return null;
            }
            config = config6;
            logger.info("backCode:" + backCode + ",通道配置匹配全部失败码！");
        }
        return config;
    }

    //取通道对接的tid
    public static String getMmsChannelTid(String channelId, String tid_local) {
        // Checks Redis first under mmsrids_<channel>_<tid>. On a miss the database is asked, and a
        // found value is cached with a lifetime argument of 15. A null result is not cached, so
        // later lookups go to the database again. Returns null when neither source has a mapping,
        // which getSignChannelLoop reads as no template.
        String mckey = "mmsrids_" + channelId + "_" + tid_local;
        String value = JedisUtil.get(mckey);
        try {
            if (value == null) {
                //查不到根据id查通道tid
                value = MmsTemplateNotifyDAO.getMmsChannelTidDB(channelId, tid_local);
                if (value != null) {
                    JedisUtil.setex(mckey, value, 15);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Splits a tab-separated KEY=VALUE line into Properties with trimmed, upper-cased keys and
     * trimmed values, so "a=1<TAB>b= x " gives A=1 and B=x. Text without = is skipped, a value may
     * itself contain =, and a repeated key keeps its last value.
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
}
