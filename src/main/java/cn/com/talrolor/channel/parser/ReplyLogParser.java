/*
 * Stores reply records taken from JSON log messages, after working out which enterprise (SP id)
 * and sub-port each reply belongs to; it can also push a configured auto-answer and blacklist the
 * sender. parseMsg drops repeats using a per-day counter in a JedisUtil hash, then hands the
 * fields to sendReply. sendReply takes one of three routes: no callMdn (the SP is looked up by
 * mobile), a channel that names its own SP, or a peer-to-peer search over keyword routes and every
 * SP's configured numbers. The last two routes run doReplyTransfer before storage, so a transfer
 * rule can rewrite SP_ID and fill TASK_ID, RES_CONTENT and SN, which insertSmsReply then completes
 * with region and task data. Errors from sendReply reach parseMsg, which writes the raw message to
 * the fail file.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.bo.ReplayTaskDetailBO;
import cn.com.talrolor.channel.dao.SmsBlackMdnDAO;
import cn.com.talrolor.channel.dao.SmsReplyDAO;
import cn.com.talrolor.channel.parser.handler.SmsChannelReplaySpMapHandler;
import cn.com.talrolor.channel.parser.handler.WordChannelAccessNumHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends LogParser; the only per-instance state is the fail-file writer, and every other field is
 * static configuration read once when the class loads.
 */
public class ReplyLogParser extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(ReplyLogParser.class);

    /**
     * Directory for raw messages whose handling threw; the default applies when the key is not
     * configured.
     */
    private static String reply_fail_path = SystemMessage.getString("reply_fail_path",
            "/data/flume/fail/reply/");

    /**
     * Receives every raw message that parseMsg could not handle, built from the fail directory and
     * the "reply_fail_" prefix.
     */
    private FileIntervalWriter writer = new FileIntervalWriter(reply_fail_path,
            "reply_fail_");

    /**
     * isValid(mobile) yields the type that picks which SP columns are compared: 1 uses the unicom
     * columns, 2 the mobile columns, 3 the telecom columns.
     */
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();
    /**
     * Read only by doReplyRequest, which posts the auto-answer to this URL.
     */
    private final static String SEND_URL = SystemMessage.getString("SEND_URL");
    /**
     * Joined with today's yyyy-MM-dd date and MD5-hashed by doReplyRequest to build the request
     * token, so the token changes every day.
     */
    private final static String insideToken = SystemMessage.getString("insideToken");

    /**
     * Shared by the day-counter keys and the token date; FastDateFormat is thread-safe, so one
     * static instance can serve all callers.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");
    private final static FastDateFormat DAY_FORMAT = FastDateFormat
            .getInstance("yyyyMMdd");

    /**
     * Only the value "1" makes syncBlackPhone push blacklist entries onto the updateBlackPhone
     * list; the default "0" turns that off.
     */
    private static String syncBlackPhone = SystemMessage.getString
            ("syncBlackPhone", "0");

    /**
     * When "1", sendReply returns early for a reply with empty content, before any lookup or
     * storage.
     */
    private static String reply_null = SystemMessage.getString("reply_null", "0");

    /**
     * Largest number of identical replies (same channel, mobile, callMdn and content) accepted per
     * day; the default is 5.
     */
    private static Integer replyNum = SystemMessage.getInteger("reply_num", 5);

    /**
     * Comma-separated channel ids for which parseMsg lowers the daily repeat limit to 1.
     */
    private static String oneRepeatChannelId = SystemMessage.getString("oneRepeatChannelId", "");

    /**
     * Mobiles whose replies are dropped outright; parseMsg tests this raw text with
     * String.contains rather than splitting it.
     */
    private static String oneRepeatMdn = SystemMessage.getString("oneRepeatMdn", "13800000001,13800000002");

    /**
     * Comma-separated channel ids for which insertSmsReply runs getJudgeSpNum prefix matching even
     * when an SP id is already set.
     */
    private static String replyChannlidMatching = SystemMessage.getString
            ("reply_channlid_matching", "");

    /**
     * Parses one JSON record and filters repeats before calling sendReply. The repeat key joins
     * channelId, mdn, callMdn and message with "_" as a field in the hash "reply-" plus today's
     * date. Example: the sixth identical reply in a day gets count 6, and 6 > 5 drops it; in a
     * channel listed in oneRepeatChannelId the second one gets 2 > 1 and is dropped. Any
     * exception, including a JSON parse failure or the exception rethrown by sendReply, is logged
     * and the raw message is written to the fail file; nothing propagates.
     */
    @Override
    public void parseMsg(String msg) {

        try {

            JSONObject obj = JSONObject.parseObject(msg);

            String callMdn = obj.getString("callMdn");//通道号
            String mdn = obj.getString("mdn");//手机号
            String message = obj.getString("message");//回复内容
            String replyTime = obj.getString("replyTime");//回复时间
            String prefix = obj.getString("prefix");
            String channelId = obj.getString("channelId");//通道
            // 特殊重复号码过滤
            if (oneRepeatMdn.contains(mdn)) {
                logger.info("特殊重复号码：" + mdn);
                return;
            }
            String today = fdf.format(new Date());
            String field = channelId + "_" + mdn + "_" + callMdn +"_"+ message;
            // The increment happens before the limit check, so dropped repeats still raise the
            // count for the rest of the day.
            Long inc = JedisUtil.hincby("reply-" + today, field, 1L);
            // Expiry is requested whenever a field first reaches 1, which re-arms the 86400-second
            // lifetime of the whole day hash each time a new combination arrives.
            if (inc == 1L) {
                JedisUtil.expire("reply-" + today, 86400);//24小时有效期
            }
            int num = replyNum;
            // The override only applies when the list is non-empty and channelId is one of its
            // comma-split entries; a null channelId never matches.
            if (oneRepeatChannelId != null && !"".equals(oneRepeatChannelId) && Arrays.asList(oneRepeatChannelId.split(",")).contains(channelId)) {
                num = 1;
            }
            if (inc > num) {
                logger.info("重复号码内容超过" + inc + "次,channelId:" + channelId + ",mdn:" + mdn + ",replyTime:" + replyTime + ", callMdn: " + callMdn + ", message:" + message);
                return;
            }
            sendReply(callMdn, mdn, replyTime, prefix, message, channelId);
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
            // The unparsed text is kept in the fail file; the exception itself is only logged.
            writer.writeRecord(msg);
        }
    }

    /**
     * A null list is ignored. Because parseMsg catches everything, one failing message does not
     * stop the rest of the batch.
     */
    @Override
    public void parseMsgs(List<String> msgs) {
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                String msg = msgs.get(i);
                parseMsg(msg);
            }
        }
    }

    /**
     * Chooses an SP and sub-port for one reply, stores it and applies follow-up actions. With no
     * callMdn it looks the SP up by mobile; with a channel whose record names a non-blank spId it
     * uses that SP; otherwise it tries keyword routes and then scans every SP of the mobile's
     * type. Any exception is logged with all inputs and replaced by a plain Exception, so parseMsg
     * writes the message to the fail file.
     */
    @SuppressWarnings("rawtypes")
    public void sendReply
            (String callMdn, String mobile, String replytime, String prefix, String msg, String channelId) throws Exception {
        try {
            // Stays empty until a route computes it, so this first log line always shows an empty
            // subPort.
            String subPort = "";
            logger.info("########sendReply######mobile:" + mobile + ";callMdn:" + callMdn + ";msg:" + msg + ";prefix:" + prefix + ";replytime:" + replytime + ";channelId:" + channelId + ";subPort:" + subPort);
            //空消息不处理
            if (StringUtil.isEmpty(msg) && "1".equals(reply_null)) {
                logger.info("########sendReply######mobile:" + mobile + ";callMdn:" + callMdn + ";msg:" + msg + ";prefix:" + prefix + ";replytime:" + replytime + ";channelId:" + channelId + ";subPort:" + subPort + "msg is null ,不处理");
                return;
            }
            // One DAO instance per reply, passed to every helper that needs it.
            SmsReplyDAO smsReplyDAO = new SmsReplyDAO();
            // First route: no callMdn, so the SP comes from earlier records of this mobile; no
            // transfer, auto-answer or unsubscribe-word handling runs here.
            if (StringUtil.isEmpty(callMdn)) {//无通道号时按手机号查找企业
                Map<String, String> parmmap = new HashMap<>();
                parmmap.put("REPLY_TIME", replytime);
                parmmap.put("CONTENT", msg);
                parmmap.put("MOBILE", mobile);
                // Without a callMdn the message prefix fills CALLMDN; a successful lookup below
                // replaces it.
                parmmap.put("CALLMDN", prefix);
                parmmap.put("SUBPORT", subPort);
                parmmap.put("CHANNELID", channelId);

                Map<String, String> wordmap = new HashMap<>();
                // spid starts at "0", so the channel-plus-mobile lookup always runs first, and the
                // mobile-only lookup runs only if that finds nothing.
                String spid = "0";
                wordmap.put("SP_ID", spid);
                parmmap.put("SP_ID", spid);
                if (channelId != null) {
                    if ("0".equals(spid)) {
                        // The lookup result is read as "spId,callMdn": the first part becomes the
                        // SP and the second replaces CALLMDN. A result without a comma makes ss[1]
                        // throw, ending in the outer catch.
                        String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId);
                        logger.info("mobile:" + mobile + ",callMdn:" + callMdn + ",find sp:" + new_spId_callmdn);
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            String[] ss = new_spId_callmdn.split(",");
                            String new_spId = ss[0];
                            spid = new_spId;
                            parmmap.put("CALLMDN", ss[1]);
                        }
                    }
                    if ("0".equals(spid)) {
                        String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile);
                        logger.info("mobile:" + mobile + ",find sp:" + new_spId_callmdn);
                        spid = "0";
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            String[] ss = new_spId_callmdn.split(",");
                            String new_spId = ss[0];
                            spid = new_spId;
                            parmmap.put("CALLMDN", ss[1]);
                        }
                    }
                    // A reply is stored only when channelId is present; with a null channelId
                    // nothing is stored, but the sensitive-word check below still runs with spid
                    // "0".
                    if (spid != null && !"".equals(spid)) {
                        parmmap.put("SP_ID", spid);
                        wordmap.put("SP_ID", spid);
                    }
                    // A null type makes insertSmsReply skip getJudgeSpNum prefix matching.
                    insertSmsReply(smsReplyDAO, parmmap,null);
                }

                wordmap.put("CONTENT", msg);
                // validContent returns the configured word that the content hit, or null; a hit
                // blacklists the mobile for spid with that word in the description.
                String flag = validContent(wordmap);
                if (flag != null) {
                    insertBlack(spid, mobile, "回复敏感词:" + flag);
                }

                return;
            }

            Map<String, String> parmmap = new HashMap<>();
            String sp_suffix = "";
            // Early suffix from the message prefix. Example: callMdn "106901234567" with prefix
            // "10690" gives sp_suffix "1234567"; a prefix shorter than 4 characters leaves it
            // empty.
            if (callMdn != null && prefix != null && callMdn.length() > prefix.length() && prefix.length() >= 4) {
                sp_suffix = callMdn.substring(prefix.length());
            }
            parmmap.put("REPLY_TIME", replytime);
            parmmap.put("CONTENT", msg);
            parmmap.put("MOBILE", mobile);
            parmmap.put("CALLMDN", callMdn);
            parmmap.put("SUBPORT", subPort);
            parmmap.put("CHANNELID", channelId);
            // Also passed to getAllSpList and getSpInfo, and a type of 0 skips the signature-based
            // prefix matching further down.
            int type = mdnRegexUtil.isValid(mobile);

            if (channelId != null) {

                // The channel record supplies both the SP id and the channel prefix used below.
                Map smMap = smsReplyDAO.getChannelById(channelId);
                String spid = (String) smMap.get("spId");
                // 配置文件配置指定回复上行到指定spId
                Map<String, String> smsChannelReplySpMap = SmsChannelReplaySpMapHandler.getInstance().getSmsChannelReplySpMap();
                boolean isMatch = false;
                // Every configured key that callMdn starts with overwrites spid, so with
                // overlapping keys the last match in map iteration order wins; isMatch later makes
                // the sub-port the raw suffix.
                if (MapUtils.isNotEmpty(smsChannelReplySpMap) && StringUtils.isNotBlank(callMdn)) {
                    for (Map.Entry<String, String> entry : smsChannelReplySpMap.entrySet()) {
                        if (callMdn.startsWith(entry.getKey())) {
                            logger.info("##### sp channel reply map match it, mdn:" + mobile + ",callmdn:" + callMdn + "#####" + "mdn:" + entry.getKey() + "#####spid:" + entry.getValue());
                            spid = entry.getValue();
                            isMatch = true;
                        }
                    }
                }
                // The channel's own prefix replaces the message prefix, but it only recomputes
                // sp_suffix when it is at least 8 characters. Example: channel prefix "10690123"
                // and callMdn "1069012345" give sp_suffix "45"; a shorter channel prefix keeps the
                // earlier suffix.
                prefix = (String) smMap.get("prefix");//通道号前缀
                if (callMdn != null && prefix != null && callMdn.length() > prefix.length() && prefix.length() >= 8) {
                    sp_suffix = callMdn.substring(prefix.length());
                }

                // A blank spid skips this block, so a known channel without an SP still falls
                // through to the peer-to-peer search below.
                if (spid != null && !"".equals(spid)) {
                    subPort = getSubPort(type, spid, sp_suffix, smsReplyDAO, mobile, channelId, isMatch);
                    parmmap.put("SUBPORT", subPort);
                    parmmap.put("SP_ID", spid);
                    // Transfer runs before storage because it can replace SP_ID and sets TASK_ID,
                    // RES_CONTENT and SN, which insertSmsReply reads.
                    doReplyTransfer(channelId, parmmap, mobile, callMdn, smsReplyDAO, msg);
                    insertSmsReply(smsReplyDAO, parmmap, type);
                    // The auto-answer is only attempted for a real SP; parmmap's SP_ID, possibly
                    // changed by the transfer, is what doReplyRequest sends.
                    if (!"0".equals(spid)) {// 回复推送
                        doReplyRequest(parmmap);
                    }
                    // Content equal to TD, T, R or N in any letter case blacklists the mobile as
                    // an unsubscribe and returns, so the sensitive-word check is skipped for these
                    // replies.
                    if (!StringUtil.isEmpty(msg) && ("TD".equals(msg.toUpperCase()) || "T".equals(msg.toUpperCase()) || "R".equals(msg.toUpperCase()) || "N".equals(msg.toUpperCase()))) {
                        insertBlack(spid, mobile);
                        return;
                    }
                    Map<String, String> wordmap = new HashMap<>();
                    wordmap.put("CONTENT", msg);
                    wordmap.put("SP_ID", spid);
                    String flag = validContent(wordmap);
                    if (flag != null) {
                        insertBlack(spid, mobile, "回复敏感词:" + flag);
                    }
                    return;
                }
            } else {
                // The stored CHANNELID becomes "-1", while the local channelId passed to later
                // lookups stays null.
                parmmap.put("CHANNELID", "-1");
            }
            // 通道不存在或spid为空， 则走点对点处理
            List<String> wordAccess = WordChannelAccessNumHandler.getAccessNum();//获取上行关键字分流
            List<Map<String, String>> matchSpList = new ArrayList<>();
            if (wordAccess.size() > 0) {
                Set<String> spList = new HashSet<>();
                for (int i = 0; i < wordAccess.size(); i++) {
                    String key1 = wordAccess.get(i);
                    if (key1 != null && key1.contains(",")) {
                        String[] ss = key1.split(",");
                        if (ss != null && ss.length >= 2) {
                            String key = ss[0];
                            String spid = ss[1];
                            String newAccess = channelId + "_" + callMdn;
                            if (newAccess.equals(key) || (StringUtils.isNotBlank(key) && newAccess.startsWith(key))) {
                                spList.add(spid);
                            }
                        }
                    }
                }
                String spId = "";
                // With several candidate SPs the first one, in HashSet iteration order
                // (unspecified), that has a sent record for this mobile, channel and callMdn is
                // chosen.
                if (spList.size() > 0) {
                    if (spList.size() > 1) {
                        String[] t = new String[spList.size()];
                        String[] ll = spList.toArray(t);
                        for (int i = 0; i < ll.length; i++) {
                            String ospId = ll[i];
                            logger.info(mobile + ",关键字分流匹配到了多个企业，spId=" + ospId);
                            String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId, callMdn, ospId);
                            if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                                String[] ss = new_spId_callmdn.split(",");
                                String new_spId = ss[0];
                                spId = new_spId;
                                break;
                            }
                        }

                        logger.info(mobile + ",关键字分流匹配到了多个企业，查询sms_submt，置spId=" + spId);
                        subPort = getSubPort(type, spId, sp_suffix, smsReplyDAO, mobile, channelId);
                        parmmap.put("SUBPORT", subPort);
                    } else if (spList.size() == 1) {
                        String[] t = new String[1];
                        String[] ll = spList.toArray(t);
                        String ospId = ll[0];
                        String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId, callMdn, ospId);
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            logger.info(mobile + ",1匹配到了一个企业，插入记录,spid:" + spId);
                            subPort = getSubPort(type, spId, sp_suffix, smsReplyDAO, mobile, channelId);
                            parmmap.put("SUBPORT", subPort);
                            spId = ospId;
                        }
                    }
                }
                // A keyword route that resolved to a real SP stores the reply here and returns, in
                // the same order as the channel route: transfer, store, auto-answer, blacklist
                // checks.
                if (!"".equals(spId) && !"0".equals(spId)) {
                    parmmap.put("SP_ID", spId);
                    subPort = getSubPort(type, spId, sp_suffix, smsReplyDAO, mobile, channelId);
                    parmmap.put("SUBPORT", subPort);
                    //查询任务ID回复内容SN码
                    doReplyTransfer(channelId, parmmap, mobile, callMdn, smsReplyDAO, msg);
                    insertSmsReply(smsReplyDAO, parmmap, type);
                    logger.info("insert:" + parmmap);
                    doReplyRequest(parmmap);
                    if (!StringUtil.isEmpty(msg) && ("TD".equals(msg.toUpperCase()) || "T".equals(msg.toUpperCase()) || "R".equals(msg.toUpperCase()) || "N".equals(msg.toUpperCase()))) {
                        insertBlack(spId, mobile);
                        return;
                    }
                    Map<String, String> wordmap = new HashMap<>();
                    wordmap.put("CONTENT", msg);
                    wordmap.put("SP_ID", spId);
                    String flag = validContent(wordmap);
                    if (flag != null) {
                        insertBlack(spId, mobile, "回复敏感词:" + flag);
                    }
                    return;
                }
            }
            // Final fallback: every SP configured for this mobile type is classified as a strong
            // match (it has a sent record for mobile, channel and callMdn) or a weak match
            // (sp_suffix starts with its suffix and an earlier record exists).
            List<Map<String, String>> list = smsReplyDAO.getAllSpList(type);
            int listSize = list.size();
            String spId = "0";
            if (list != null && listSize > 0) {//查询企业
                // matchList ends up holding the chosen candidate; nomatchSpList holds the weak
                // matches.
                List<Map<String, String>> matchList = new ArrayList<>();//匹配上手机号+接入码的
                List<Map<String, String>> nomatchSpList = new ArrayList<>();//前缀匹配上的
                boolean hasMatchSp = false;
                if (matchSpList.size() >= 1) {//手机号通道号匹配到1个
                    for (int i = 0; i < matchSpList.size(); i++) {
                        Map<String, String> tmpMap = matchSpList.get(i);
                        String ospId = tmpMap.get("ID");
                        String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId, callMdn, ospId);
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            logger.info(mobile + ",手机号通道号匹配到1个企业，spId=" + ospId);
                            hasMatchSp = true;
                            matchList.add(tmpMap);
                            break;
                        }
                    }
                    if (!hasMatchSp) {//手机号接入码没有匹配到，查询手机号和接入号记录
                        for (int i = 0; i < matchSpList.size(); i++) {
                            Map<String, String> tmpMap = matchSpList.get(i);
                            String ospId = tmpMap.get("ID");
                            long createtime_tmp = smsReplyDAO.getSmsReplySpId(mobile, ospId, channelId);
                            if (createtime_tmp != 0) {
                                logger.info(mobile + ",手机号通道号匹配到1个企业，spId=" + ospId);
                                hasMatchSp = true;
                                matchList.add(tmpMap);
                            }
                        }
                    }
                }

                if (hasMatchSp == false) {
                    for (int i = 0; i < listSize; i++) {
                        Map<String, String> tmpMap = list.get(i);
                        String mobileSuffix = tmpMap.get("MOBILE_SUFFIX");
                        String unicomSuffix = tmpMap.get("UNICOM_SUFFIX");
                        String telecomSuffix = tmpMap.get("TELECOM_SUFFIX");
                        String spId1 = tmpMap.get("ID");
                        try {
                            String spNum = "";
                            // Picks the SP suffix column for the mobile type; any other type
                            // leaves spNum empty, so no suffix comparison can succeed.
                            if (type == 1) {
                                spNum = unicomSuffix;
                            } else if (type == 2) {
                                spNum = mobileSuffix;
                            } else if (type == 3) {
                                spNum = telecomSuffix;
                            }
                            String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId, callMdn, spId1);
                            if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                                logger.info("spId:" + spId1 + ",channelId:" + channelId + ",mobile:" + mobile + ",callMdn:" + callMdn + ",find sp:" + new_spId_callmdn);
                                String[] ss = new_spId_callmdn.split(",");
                                matchSpList.add(tmpMap);
                                // Each strong match overwrites CALLMDN, so the second part from
                                // the last strong match in list order is what remains in the map.
                                parmmap.put("CALLMDN", ss[1]);
                                if (sp_suffix != null && !"".equals(sp_suffix) && spNum != null && !"".equals(spNum) && sp_suffix.startsWith(spNum)) {
                                    subPort = sp_suffix.substring(spNum.length());
                                }
                            } else {
                                // A weak match also needs getSmsReplySpId to return a positive
                                // value for this mobile, SP and channel; the subPort set here is
                                // recomputed after the SP is chosen.
                                if (sp_suffix != null && !"".equals(sp_suffix) && spNum != null && !"".equals(spNum) && sp_suffix.startsWith(spNum)) {
                                    subPort = sp_suffix.substring(spNum.length());
                                    long createtime_tmp = smsReplyDAO.getSmsReplySpId(mobile, spId1, channelId);
                                    if (createtime_tmp > 0) {//查询手机号+通道
                                        logger.info(mobile + ",匹配到了企业，spId=" + spId1 + ",sp_suffix=" + sp_suffix + ",spNum=" + spNum);
                                        nomatchSpList.add(tmpMap);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.error("mobile:" + mobile + ";callMdn:" + callMdn + ";msg:" + msg + ";prefix:" + prefix + ";replytime:" + replytime + ";channelId:" + channelId + "," + e.getMessage(), e);
                        }
                    }
                }

                // Exactly one strong match and no weak ones selects that SP directly. Otherwise
                // the strong match with the largest getSmsReplySpId value wins, then, if none is
                // positive, the weak match with the largest value. Example: strong A with 100 and
                // B with 250 selects B.
                if (matchSpList.size() == 1 && nomatchSpList.size() == 0) {
                    Map<String, String> tmpMap = matchSpList.get(0);
                    matchList.add(tmpMap);
                } else {
                    spId = "0";
                    long createtime = 0;
                    Map<String, String> tmpMap1 = null;
                    for (int i = 0; i < matchSpList.size(); i++) {
                        Map<String, String> tmpMap = matchSpList.get(i);
                        String ospId = tmpMap.get("ID");
                        logger.info(mobile + ",查询手机号和接入号记录，spId=" + ospId);
                        long createtime_tmp = smsReplyDAO.getSmsReplySpId(mobile, ospId, channelId);
                        // The comparison is strict, so ties keep the earlier candidate and values
                        // of 0 never win.
                        if (createtime_tmp > createtime) {
                            logger.info(mobile + ",查询手机号和接入号记录匹配到了企业，spId=" + ospId);
                            createtime = createtime_tmp;
                            spId = ospId;
                            tmpMap1 = tmpMap;
                        }
                    }
                    if (tmpMap1 != null) {
                        matchList.add(tmpMap1);
                    } else {
                        if (nomatchSpList.size() > 0) {
                            for (int i = 0; i < nomatchSpList.size(); i++) {
                                Map<String, String> tmpMap = nomatchSpList.get(i);
                                String ospId = tmpMap.get("ID");
                                logger.info(mobile + ",匹配到了多个企业2，spId=" + ospId);
                                long createtime_tmp = smsReplyDAO.getSmsReplySpId(mobile, ospId, channelId);
                                if (createtime_tmp > createtime) {
                                    createtime = createtime_tmp;
                                    spId = ospId;
                                    tmpMap1 = tmpMap;
                                }
                            }
                        }
                        if (tmpMap1 != null) {
                            matchList.add(tmpMap1);
                        }
                    }
                    logger.info(mobile + ",432匹配到了多个企业，查询sms_submt，置spId=" + spId);
                }

                // spId is reset and chosen below from matchList alone; the values logged above are
                // not carried over.
                spId = "0";
                // With several candidates the largest getSmsReplySpId value wins; if none is
                // positive, the fallbacks run in this order: mobile with channel and callMdn,
                // mobile with channel, prefix matching, mobile alone.
                if (matchList.size() > 1) {
                    long createtime = 0;
                    for (int i = 0; i < matchList.size(); i++) {
                        Map<String, String> tmpMap = matchList.get(i);
                        String ospId = tmpMap.get("ID");
                        long createtime_tmp = smsReplyDAO.getSmsReplySpId(mobile, ospId, channelId);
                        logger.info(mobile + ",匹配到了多个企业2，getSmsReplySpId(mobile,ospId,channelId) spId=" + ospId);
                        if (createtime_tmp > createtime) {
                            createtime = createtime_tmp;
                            spId = ospId;
                        }
                    }
                    if ("0".equals(spId)) {
                        String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId, callMdn);
                        logger.info("3mobile:" + mobile + ",callMdn:" + callMdn + ",getSmsReplyMdn(mobile,channelId,callMdn):" + new_spId_callmdn);
                        spId = "0";
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            String[] ss = new_spId_callmdn.split(",");
                            String new_spId = ss[0];
                            spId = new_spId;
                            parmmap.put("CALLMDN", callMdn);
                        }
                    }
                    if ("0".equals(spId)) {
                        String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId);
                        logger.info("463mobile:" + mobile + ",channelId:" + channelId + ",getSmsReplyMdn(mobile,channelId):" + new_spId_callmdn);
                        spId = "0";
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            String[] ss = new_spId_callmdn.split(",");
                            String new_spId = ss[0];
                            spId = new_spId;
                            parmmap.put("CALLMDN", callMdn);
                        }
                    }
                    // Prefix matching runs only for a non-zero type on a channel with no signature
                    // suffixes; getJudgeSpNum writes SP_ID and SUBPORT into parmmap, and the SP id
                    // is read back from there.
                    if (type != 0 && "0".equals(spId)) {//查询已签名的企业
                        int count = smsReplyDAO.getSignChannelCountById(channelId);
                        if (count == 0) {
                            getJudgeSpNum(smsReplyDAO, channelId, callMdn, mobile, type, parmmap);
                            spId = parmmap.get("SP_ID") == null ? "0" : parmmap.get("SP_ID");
                            logger.info("474channelId:" + channelId + ",find sp:" + spId);
                        }
                    }
                    if ("0".equals(spId)) {
                        String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile);
                        logger.info("474mobile:" + mobile + ",find sp:" + new_spId_callmdn);
                        spId = "0";
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            String[] ss = new_spId_callmdn.split(",");
                            String new_spId = ss[0];
                            spId = new_spId;
                            parmmap.put("CALLMDN", callMdn);
                        }
                    }
                    logger.info(mobile + ",匹配到了多个企业1，查询sms_submt，置spId=" + spId);
                } else if (matchList.size() == 1) {
                    Map<String, String> map = matchList.get(0);
                    spId = map.get("ID");
                    logger.info(mobile + ",2匹配到了一个企业，插入记录,spid:" + spId);
                } else {//查询手机号+通道号
                    String new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId, callMdn);
                    logger.info("493mobile:" + mobile + ",callMdn:" + callMdn + ",channelId:" + channelId + ",getSmsReplyMdn(mobile,channelId,callMdn):" + new_spId_callmdn);
                    spId = "0";
                    if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                        String[] ss = new_spId_callmdn.split(",");
                        String new_spId = ss[0];
                        spId = new_spId;
                        parmmap.put("CALLMDN", callMdn);
                    }

                    if ("0".equals(spId)) {
                        new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile, channelId);
                        logger.info("503mobile:" + mobile + ",callMdn:" + callMdn + ",getSmsReplyMdn(mobile,channelId):" + new_spId_callmdn);
                        spId = "0";
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            String[] ss = new_spId_callmdn.split(",");
                            String new_spId = ss[0];
                            spId = new_spId;
                            parmmap.put("CALLMDN", callMdn);
                        }
                    }
                    if (type != 0 && "0".equals(spId)) {//查询已签名的企业
                        int count = smsReplyDAO.getSignChannelCountById(channelId);
                        if (count == 0) {
                            getJudgeSpNum(smsReplyDAO, channelId, callMdn, mobile, type, parmmap);
                            spId = parmmap.get("SP_ID") == null ? "0" : parmmap.get("SP_ID");
                            logger.info("513channelId:" + channelId + ",find sp:" + spId);
                        }
                    }
                    if ("0".equals(spId)) {
                        new_spId_callmdn = smsReplyDAO.getSmsReplyMdn(mobile);
                        logger.info("513mobile:" + mobile + ",find sp:" + new_spId_callmdn);
                        spId = "0";
                        if (new_spId_callmdn != null && !"".equals(new_spId_callmdn)) {
                            String[] ss = new_spId_callmdn.split(",");
                            String new_spId = ss[0];
                            spId = new_spId;
                            // Unlike the earlier fallbacks, which store the received callMdn, this
                            // mobile-only fallback stores the second part of the lookup result as
                            // CALLMDN.
                            parmmap.put("CALLMDN", ss[1]);
                        }
                    }
                    subPort = "";
                }
                // The SP may still be "0" here; the reply is stored anyway, and only the
                // auto-answer is skipped for it.
                parmmap.put("SP_ID", spId);
                // The sub-port is recomputed for the final SP, replacing any value set during the
                // scan or by getJudgeSpNum.
                subPort = getSubPort(type, spId, sp_suffix, smsReplyDAO, mobile, channelId);
                logger.info(subPort+ "###########:"+"".equals(subPort));
                parmmap.put("SUBPORT", subPort);
                //查询任务ID回复内容SN码
                doReplyTransfer(channelId, parmmap, mobile, callMdn, smsReplyDAO, msg);
                // recodeReplyToDataBase logs storage errors instead of throwing, so on this route
                // the auto-answer and blacklist steps still run after a failed insert.
                recodeReplyToDataBase(smsReplyDAO, parmmap, type);
                logger.info("insert:" + parmmap);
                if (!"0".equals(spId)) {
                    doReplyRequest(parmmap);
                }
                // Unsubscribe and sensitive-word blacklisting run even when spId is "0".
                if (!StringUtil.isEmpty(msg) && ("TD".equals(msg.toUpperCase()) || "T".equals(msg.toUpperCase()) || "R".equals(msg.toUpperCase()) || "N".equals(msg.toUpperCase()))) {
                    insertBlack(spId, mobile);
                } else {
                    Map<String, String> wordmap = new HashMap<>();
                    wordmap.put("CONTENT", msg);
                    wordmap.put("SP_ID", spId);
                    String flag = validContent(wordmap);
                    if (flag != null) {
                        insertBlack(spId, mobile, "回复敏感词:" + flag);
                    }
                }
            } else {
                // With no SP list for the type, nothing is stored and only this line is logged.
                logger.info("mobile:" + mobile + ",callMdn:" + callMdn + ",cannot find sp!");
            }
            //回复入库结束
        } catch (Exception e) {
            logger.error("mobile:" + mobile + ";callMdn:" + callMdn + ";msg:" + msg + ";prefix:" + prefix + ";replytime:" + replytime + ";channelId:" + channelId + "," + e.getMessage(), e);
            // The rethrown exception carries no cause; the original error is only in the log line
            // above.
            throw new Exception("上行回复短信异常");
        }
    }


    /**
     * 插入上行数据，查询任务id、回复内容和号码归属地后入库
     */
    private void insertSmsReply(SmsReplyDAO smsReplyDAO, Map<String, String> parmmap, Integer type) throws Exception {
        long start = System.currentTimeMillis();
        String mobile = parmmap.get("MOBILE");
        // SP_ID is read before getJudgeSpNum can replace it, so the task lookups below use the SP
        // id as it was on entry.
        String spId = parmmap.get("SP_ID");
        String channelId = parmmap.get("CHANNELID");
        String taskId = parmmap.get("TASK_ID");
        String callMdn = parmmap.get("CALLMDN");
        List<String> list = new ArrayList<>();
        // With no matching list configured, list stays empty and only an SP id of "0" can trigger
        // prefix matching.
        if (StringUtils.isNotBlank(replyChannlidMatching)) {
            list = Arrays.asList(replyChannlidMatching.split(","));
        }
        // A null type, as passed by the no-callMdn route, always skips this. Example: type 2,
        // SP_ID "0", channel with no signature suffixes leads to getJudgeSpNum, which may set
        // SP_ID and SUBPORT in parmmap.
        if (type != null && ((StringUtils.isNotBlank(spId) && "0".equals(spId)) || list.contains(channelId))) {//查询已签名的企业
            int count = smsReplyDAO.getSignChannelCountById(channelId);
            if (count == 0) {//随路模式
                getJudgeSpNum(smsReplyDAO, channelId, callMdn, mobile, type, parmmap);
            }
        }
        // 号码归属地
        String mdnProvince = MdnProvinceUtil.getMdnProvince(mobile.substring(0, 7));
        String mdnCity = MdnProvinceUtil.getMdnCity(mobile.substring(0, 7));
        parmmap.put("REGION", mdnProvince + " " + mdnCity);
        // A task already chosen (by doReplyTransfer or the task sub-port) is kept, and only its
        // response content and SN are fetched.
        if (!StringUtils.isBlank(taskId) && !Objects.equals(taskId, "0")) {
            //去数据查询
            ReplayTaskDetailBO detailBO = smsReplyDAO.getResContentByTaskId(mobile, taskId);
            if (detailBO != null) {
                parmmap.put("RES_CONTENT", detailBO.getContent());
                parmmap.put("SN", detailBO.getSn());
            }
        } else {
            ReplayTaskDetailBO detailBO1 = smsReplyDAO.getSmsReplyTaskId(mobile, spId, channelId, callMdn);
            // In effect this requires a found record with a non-blank task id; otherwise the
            // lookup is retried without callMdn.
            if (detailBO1 != null && (detailBO1 == null || !StringUtils.isBlank(detailBO1.getTaskId()))) {
                parmmap.put("TASK_ID", detailBO1 != null ? detailBO1.getTaskId() : taskId);
                parmmap.put("RES_CONTENT", detailBO1 != null ? detailBO1.getContent() : "");
                parmmap.put("SN", detailBO1 != null ? detailBO1.getSn() : "");
            } else {
                ReplayTaskDetailBO detailBO = smsReplyDAO.getSmsReplyTaskId(mobile, spId, channelId);
                if (detailBO != null && StringUtils.isNotBlank(detailBO.getTaskId())) {
                    parmmap.put("TASK_ID", detailBO.getTaskId());
                    parmmap.put("RES_CONTENT", detailBO.getContent());
                    parmmap.put("SN", detailBO.getSn());
                } else {
                    // No task found in either lookup stores task "0" with empty content and SN.
                    parmmap.put("TASK_ID", "0");
                    parmmap.put("RES_CONTENT", "");
                    parmmap.put("SN", "");
                }
            }
        }
        // Missing or null values become empty strings, so process never receives null for these
        // two keys.
        if (StringUtils.isEmpty(parmmap.get("RES_CONTENT"))) {
            parmmap.put("RES_CONTENT", "");
        }
        if (StringUtils.isEmpty(parmmap.get("SN"))) {
            parmmap.put("SN", "");
        }
        smsReplyDAO.process(parmmap);
        long end = System.currentTimeMillis();
        logger.info("insertSmsReply cost time:" + (end - start) + "ms");
    }

    /**
     * 按通道号前缀匹配企业，匹配到时写入子扩展号和企业ID
     */
    private void getJudgeSpNum(SmsReplyDAO smsReplyDAO, String channelId, String callMdn, String mobile, Integer type,
                               Map<String, String> parmmap) throws Exception {
        // Scans every SP of the mobile's type for a carrier access number that callMdn starts
        // with, and takes the rest of callMdn as the sub-port.
        String subPort = "";
        String spIdNew = "";
        List<Map<String, String>> list = smsReplyDAO.getAllSpList(type);
        if (CollectionUtils.isNotEmpty(list)) {
            for (Map<String, String> tmpMap : list) {
                try {
                    String mobileNum = tmpMap.get("MOBILE_NUM");
                    String unicomNum = tmpMap.get("UNICOM_NUM");
                    String telecomNum = tmpMap.get("TELECOM_NUM");
                    String mobileSuffix = tmpMap.get("MOBILE_SUFFIX");
                    String unicomSuffix = tmpMap.get("UNICOM_SUFFIX");
                    String telecomSuffix = tmpMap.get("TELECOM_SUFFIX");
                    String spId = tmpMap.get("ID");
                    // An SP qualifies only if at least one carrier has both a suffix and an access
                    // number, and callMdn starts with that number; a null callMdn throws here and
                    // the error is logged per SP.
                    if ((StringUtils.isNotBlank(mobileSuffix) && StringUtils.isNotBlank(mobileNum) && callMdn.startsWith(mobileNum))
                            || (StringUtils.isNotBlank(unicomSuffix) && StringUtils.isNotBlank(unicomNum) && callMdn.startsWith(unicomNum))
                            || (StringUtils.isNotBlank(telecomSuffix) && StringUtils.isNotBlank(telecomNum) && callMdn.startsWith(telecomNum))) {
                        // The carrier that is checked follows the mobile type, and it also needs a
                        // non-empty prefix column and an access number of at least 8 characters.
                        // Example: type 1 with unicom number "10655012" and callMdn "1065501234"
                        // gives sub-port "34". Later matches overwrite earlier ones, so the last
                        // matching SP in list order wins.
                        if (type == 1) {
                            String unicom_prefix = tmpMap.get("UNICOM_PREFIX");
                            if (unicom_prefix != null && !"".equals(unicom_prefix) && unicomNum.length() >= 8
                                    && (callMdn.equals(unicomNum) || (StringUtils.isNotBlank(unicomNum) && callMdn.startsWith(unicomNum)))) {
                                subPort = callMdn.substring(unicomNum.length(), callMdn.length());
                                spIdNew = spId;
                                logger.info(mobile + ",前缀匹配到了1个企业，spId=" + spId);
                                logger.info(spId + ",callMdn:" + callMdn + ",unicomNum:" + unicomNum + ",mobile=" + mobile);
                            }
                        } else if (type == 2) {
                            String mobile_prefix = tmpMap.get("MOBILE_PREFIX");
                            if (mobile_prefix != null && !"".equals(mobile_prefix) && mobileNum.length() >= 8
                                    && (callMdn.equals(mobileNum) || (StringUtils.isNotBlank(mobileNum) && callMdn.startsWith(mobileNum)))) {
                                subPort = callMdn.substring(mobileNum.length(), callMdn.length());
                                spIdNew = spId;
                                logger.info(mobile + ",前缀匹配到了1个企业，spId=" + spId);
                                logger.info(spId + ",callMdn:" + callMdn + ",mobileNum:" + mobileNum + ",mobile=" + mobile);
                            }
                        } else if (type == 3) {
                            String telecom_prefix = tmpMap.get("TELECOM_PREFIX");
                            if (telecom_prefix != null && !"".equals(telecom_prefix) && telecomNum.length() >= 8
                                    && (callMdn.equals(telecomNum) || (StringUtils.isNotBlank(telecomNum) && callMdn.startsWith(telecomNum)))) {
                                subPort = callMdn.substring(telecomNum.length(), callMdn.length());
                                spIdNew = spId;
                                logger.info(mobile + ",前缀匹配到了1个企业，spId=" + spId);
                                logger.info(spId + ",callMdn:" + callMdn + ",telecomNum:" + telecomNum + ",mobile=" + mobile);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("企业子扩展匹配,mobile:" + mobile + ";callMdn:" + callMdn + ";channelId:" + channelId + "," + e.getMessage(), e);
                }
            }
        }
        // parmmap is written only when both values are non-blank, so a callMdn exactly equal to an
        // access number (empty remainder) leaves SP_ID and SUBPORT unchanged.
        if (StringUtils.isNotBlank(subPort) && StringUtils.isNotBlank(spIdNew)) {
            parmmap.put("SUBPORT", subPort);
            parmmap.put("SP_ID", spIdNew);
        } else {
            logger.info("未匹配到企业子扩展号，mobile:" + mobile + ";callMdn:" + callMdn + ";channelId:" + channelId);
        }
    }

    /**
     * When the configured callMdn-prefix map chose the SP, the raw channel suffix is the sub-port;
     * otherwise the full derivation below runs.
     */
    public String getSubPort(int type, String spId, String sp_suffix, SmsReplyDAO smsReplyDAO, String mdn, String channelId, Boolean isMatch) {
        if(isMatch) {
            return sp_suffix;
        } else {
            return getSubPort(type, spId, sp_suffix, smsReplyDAO, mdn, channelId);
        }
    }
    /**
     * Derives the sub-port by stripping the SP's carrier suffix from sp_suffix, then falls back to
     * the channel's signature suffixes. An "eno" found in MongoDB replaces the result, and if all
     * else is empty the whole sp_suffix is returned. Exceptions are printed and do not propagate.
     */
    public String getSubPort(int type,String spId,String sp_suffix,SmsReplyDAO smsReplyDAO,String mdn,String channelId){
        String subPort = "";
        String tmp_subPort = "";
        try {
            // SP settings for this mobile type; an empty or null result skips the suffix step but
            // still allows the signature and MongoDB steps.
            Map<String, String> tmpMap = smsReplyDAO.getSpInfo(type, spId);
            if (tmpMap != null && tmpMap.size() > 0) {
                String mobileSuffix = tmpMap.get("MOBILE_SUFFIX");
                String unicomSuffix = tmpMap.get("UNICOM_SUFFIX");
                String telecomSuffix = tmpMap.get("TELECOM_SUFFIX");
                String spNum = "";
                if (type == 1) {
                    spNum = unicomSuffix;
                } else if (type == 2) {
                    spNum = mobileSuffix;
                } else if (type == 3) {
                    spNum = telecomSuffix;
                }
                // Example: type 3 with telecom suffix "12" and sp_suffix "12345" gives sub-port
                // "345".
                if (sp_suffix != null && !"".equals(sp_suffix) && spNum != null && !"".equals(spNum) && sp_suffix.startsWith(spNum)) {
                    subPort = sp_suffix.substring(spNum.length());
                }
                // The untouched suffix is kept as the last-resort result.
                if (sp_suffix != null && !"".equals(sp_suffix)) {
                    tmp_subPort = sp_suffix;
                }
                if (sp_suffix != null && "".equals(sp_suffix)) {
                }
            }
            logger.info(spId + ",sp_suffix:" + sp_suffix + ",mdn:" + mdn + ",sp_subPort:" + subPort);
            //按签名通道后缀截取子号
            if (subPort == null || "".equals(subPort)) {
                int count = smsReplyDAO.getSignChannelCountById(channelId);
                if (count > 0) {
                    List<String> suffixList = smsReplyDAO.getSignChannelSuffix(channelId);
                    for (int i = 0; i < suffixList.size(); i++) {
                        String signNum = suffixList.get(i);
                        if (sp_suffix != null && !"".equals(sp_suffix) && signNum != null && !"".equals(signNum) && sp_suffix.startsWith(signNum)) {
                            subPort = sp_suffix.substring(signNum.length());
                        }
                    }
                }
            }
            logger.info(spId + ",sign_suffix:" + sp_suffix + ",mdn:" + mdn + ",sp_subPort:" + subPort);

            // 从MongoDB查询eno
            if (subPort != null && !"".equals(subPort)) {
                DBObject obj = MongoDBManager.getInstance().getHttpTaskEno(mdn, spId, subPort);
                if (obj != null) {
                    subPort = (String) obj.get("eno");
                    return subPort;
                }
            }
            logger.info(spId + ",sign_suffix:" + sp_suffix + ",mdn:" + mdn + ",getHttpTaskEno2:" + subPort);
            // 通过mdn+spid 从MongoDB查询eno
            DBObject obj = MongoDBManager.getInstance().getHttpTaskEno(mdn, spId);
            if (obj != null) {
                subPort = (String) obj.get("eno");
                return subPort;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Example: sp_suffix "987" with no SP-suffix match, no signature match and no eno returns
        // "987".
        if (subPort == null || "".equals(subPort)) {
            subPort = tmp_subPort;
        }
        return subPort;
    }

    /**
     * 按通道号前缀截取后续号码，判断是否以分组扩展码开头，返回匹配结果和剩余扩展号
     */
    private Map<String, String> matchSpChannelGroupExtendNum(String[] channel_num_prefixs, String callMdn, String spChannelGroupExtendNum, String spId) {
        // Example: prefixes {"10690"}, callMdn "10690123456" and group extension "123" give suffix
        // "123456", match "1" and extendNo "456"; a suffix not starting with the extension gives
        // match "0" and an empty extendNo.
        String srcId_suffix = null;//通道号后续补充号码
        String sp_suffix = null;//企业配置的补充号码
        String extendNo = "";
        Map<String, String> return_map = new HashMap<>();
        String match = "0";
        if (channel_num_prefixs != null) {
            for (int i = 0; i < channel_num_prefixs.length; i++) {
                String channel_num_prefix = channel_num_prefixs[i];
                // Only the first prefix that callMdn starts with and is strictly longer than is
                // used; a null callMdn with a non-empty prefix throws.
                if (channel_num_prefix != null && !"".equals(channel_num_prefix) && callMdn.startsWith(channel_num_prefix) && callMdn.length() > channel_num_prefix.length()) {
                    srcId_suffix = callMdn.substring(channel_num_prefix.length());
                    break;
                }
            }
        }
        sp_suffix = spChannelGroupExtendNum;//通道后缀
        if (srcId_suffix != null && sp_suffix != null && !"".equals(sp_suffix) && srcId_suffix.startsWith(sp_suffix)) {
            match = "1";
            if (srcId_suffix.length() > sp_suffix.length()) {
                extendNo = srcId_suffix.substring(sp_suffix.length());
            }
        }
        return_map.put("match", match);
        return_map.put("extendNo", extendNo);
        return return_map;
    }

    /*
     * 取企业对应运营商分组配置中的扩展码，未配置分组时返回null
     */
    public String getSpGroupOneChannel(String spId, int network) {
        // Returns the extension code from the SP's group setting for the network, "" when a group
        // is set without an extension, and null when no group is set.
        SmsReplyDAO smsReplyDAO = new SmsReplyDAO();
        Map<String, String> groupMap = smsReplyDAO.getSpChannelGroup(spId, network);
        String groupextend = "";
        if (groupMap == null || groupMap.isEmpty()) {
            return null;
        }
        String groupConfig = null;
        // Network 1 reads the unicom group and 2 the mobile group; any other value reads the
        // telecom group.
        if (network == 1) {
            groupConfig = groupMap.get("unicomGroup");
        } else if (network == 2) {
            groupConfig = groupMap.get("mobileGroup");
        } else {
            groupConfig = groupMap.get("telecomGroup");
        }
        if (StringUtils.isNotBlank(groupConfig)) {
            String mbgroupId = "";
            // The setting is "groupId,extension". Examples: "g1,77" returns "77"; "g1," splits to
            // {"g1"} because String.split drops trailing empty strings, so it returns ""; ",77"
            // gives a blank group id and returns null; "g1" alone returns "".
            if (groupConfig.contains(",")) {//分组ID,扩展码
                String[] mobileGro = groupConfig.split(",");
                if (mobileGro.length > 0) {
                    if (groupConfig.startsWith(",")) {
                        mbgroupId = mobileGro[0];
                        groupextend = mobileGro[1];
                    } else if (groupConfig.endsWith(",")) {
                        mbgroupId = mobileGro[0];
                    } else {
                        mbgroupId = mobileGro[0];
                        groupextend = mobileGro[1];
                    }
                }
            } else {
                mbgroupId = groupConfig;
            }
            if (StringUtils.isBlank(mbgroupId)) {
                return null;
            }
        } else {
            return null;
        }
        return groupextend;
    }

    /**
     * Returns the first configured word that the content hits, or null. Each entry checks first
     * whether the content contains the entry's value, then whether the entire content matches the
     * entry's key as a regular expression. Any exception, such as a malformed pattern, is printed
     * and results in null.
     */
    public static String validContent(Map map) {
        SmsReplyDAO dao = new SmsReplyDAO();
        String MessageContent = (String) map.get("CONTENT");
        try {
            // Entries are tried in the map's insertion order, so the first configured entry that
            // hits decides the returned word.
            LinkedHashMap<String, String> list_word = dao.getReplyWord(map);
            logger.info("MessageContent:" + MessageContent);
            if (list_word.size() == 0 || list_word.isEmpty()) {
                return null;
            }
            return list_word.entrySet().stream().map(m -> {
                if (MessageContent.contains(m.getValue())) {
                    return m.getValue();
                }
                Pattern pattern = Pattern.compile(m.getKey());
                java.util.regex.Matcher matcher = pattern.matcher(MessageContent);
                if (matcher.matches()) {
                    return m.getValue();
                }
                return null;
            }).filter(t -> t != null).findFirst().orElse(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 推送回复：回复内容匹配到配置的正则时，调用发送接口下发对应内容
     * return true 正则匹配到了
     */
    public static boolean doReplyRequest(Map map) {
        boolean flag = false;
        SmsReplyDAO dao = new SmsReplyDAO();
        String MessageContent = (String) map.get("CONTENT");
        String word = null;
        try {
            // Keys are regular expressions matched against the whole reply content; each value is
            // the text to send back.
            Map<String, String> list_word = dao.getSmsReplyRequest(map);
            if (list_word.size() == 0) {
                return flag;
            }
            Iterator<String> it = list_word.keySet().iterator();
            while (it.hasNext()) {
                word = it.next();

                // The first key whose pattern matches the entire content wins, in the map's
                // iteration order.
                Pattern pattern = Pattern.compile(word);
                java.util.regex.Matcher matcher = pattern.matcher(MessageContent);
                if (matcher.matches()) {
                    flag = true;
                    break;
                }
            }
            // Only a match triggers the HTTP send, addressed to the reply's SP and mobile with the
            // matched text.
            if (flag) {
                Map sendMap = new HashMap();
                sendMap.put("spId", (String) map.get("SP_ID"));
                sendMap.put("content", list_word.get(word));
                sendMap.put("mobiles", (String) map.get("MOBILE"));
                // Token is the MD5 of insideToken followed by today's yyyy-MM-dd date.
                sendMap.put("token", MD5Util.getMD5(insideToken + fdf.format(new Date())));
                HttpUtil.getInstance();
                HttpUtil.getHttpData(SEND_URL, sendMap);
            }
            return flag;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * When enabled, queues a JSON entry {opt: insert, spid, mdn, type: "1"} on the
     * updateBlackPhone list after each blacklist insert.
     */
    public void syncBlackPhone(String spid, String mdn) {
        if ("1".equals(syncBlackPhone)) {
            JSONObject jdo = new JSONObject();
            jdo.put("opt", "insert");
            jdo.put("spid", spid);
            jdo.put("mdn", mdn);
            jdo.put("type", "1");
            JedisUtil.lpush("updateBlackPhone", new String[]{jdo.toJSONString()});
        }
    }

    /**
     * Unsubscribe blacklisting with a fixed description and grade "1", followed by the optional
     * sync.
     */
    private void insertBlack(String spid, String mobile) throws Exception {
        SmsBlackMdnDAO smsBlackMdnDAO = new SmsBlackMdnDAO();
        Map record = new HashMap();
        record.put("SPID", spid);
        record.put("MDN", mobile);
        record.put("DESCPTION", "用户回复TD退订");
        record.put("GRADE", "1");
        smsBlackMdnDAO.process(record);
        syncBlackPhone(spid, mobile);
    }

    /**
     * Same as the unsubscribe variant, but with a caller-supplied description, used for
     * sensitive-word hits.
     */
    private void insertBlack(String spid, String mobile, String desc) throws Exception {
        SmsBlackMdnDAO smsBlackMdnDAO = new SmsBlackMdnDAO();
        Map record = new HashMap();
        record.put("SPID", spid);
        record.put("MDN", mobile);
        record.put("DESCPTION", desc);
        record.put("GRADE", "1");
        smsBlackMdnDAO.process(record);
        syncBlackPhone(spid, mobile);
    }

    /**
     * diff is ignored; this delegates to the single-argument parseMsg.
     */
    @Override
    public void parseMsg(String msg, long diff) {
        this.parseMsg(msg);
    }

    /**
     * 按回复转移配置补全任务ID、回复内容和SN码，并在关键字匹配且未超过每日上限时把上行企业改为目标企业
     */
    public void doReplyTransfer(String channelId, Map<String, String> paramsMap, String
            mobile, String callMdn, SmsReplyDAO dao, String msg) {
        // A null channelId returns before anything changes, so TASK_ID stays as the caller set it.
        String spId = paramsMap.get("SP_ID");
        String subPort = paramsMap.get("SUBPORT");
        logger.info("****** doReplyTransfer,spId:" + spId + ",channelId:" + channelId + ",subPort:" + subPort + ",mobile:" + mobile + " ************");
        if (channelId == null) {
            return;
        }
        // Only the first transfer rule for this SP and channel is used.
        List<Map<String, String>> transfers = dao.querySmsReplyTransfer(spId, channelId);
        if (transfers == null || transfers.size() == 0) {
            return;
        }
        Map<String, String> config = transfers.get(0);
        String contain = config.get("contain");
        String dayLimitString = config.get("dayLimit");
        // dayLimit is parsed here; a missing or non-numeric value throws NumberFormatException,
        // which is not caught in this method.
        Integer dayLimit = Integer.valueOf(dayLimitString);
        String tid = config.get("targetSpId");
        String taskId = "0";
        // TASK_ID is reset to "0" before the lookups, so a task set earlier is replaced.
        paramsMap.put("TASK_ID", "0");
        SmsReplyDAO smsReplyDAO = new SmsReplyDAO();

        // A task found with callMdn is accepted only if selectByTaskIdAndSpid returns a send type
        // for it and this SP; otherwise taskId falls back to "0" and RES_CONTENT and SN stay
        // unset.
        ReplayTaskDetailBO detailBO1 = smsReplyDAO.getSmsReplyTaskId(mobile, spId, channelId, callMdn);
        if (detailBO1 != null && (detailBO1 == null || !StringUtils.isBlank(detailBO1.getTaskId()))) {
            taskId = detailBO1.getTaskId();
            if (StringUtils.isNotBlank(taskId) && !"0".equals(taskId)) {
                String sendType = smsReplyDAO.selectByTaskIdAndSpid(taskId, spId);
                if (StringUtils.isNotBlank(sendType)) {
                    paramsMap.put("TASK_ID", detailBO1 != null ? detailBO1.getTaskId() : taskId);
                    paramsMap.put("RES_CONTENT", detailBO1 != null ? detailBO1.getContent() : "");
                    paramsMap.put("SN", detailBO1 != null ? detailBO1.getSn() : "");
                } else {
                    taskId = "0";
                }
            }
        } else {
            // Same check for the record found without callMdn; no record at all stores task "0"
            // with empty content and SN.
            ReplayTaskDetailBO detailBO = smsReplyDAO.getSmsReplyTaskId(mobile, spId, channelId);
            if (detailBO != null && StringUtils.isNotBlank(detailBO.getTaskId())) {
                taskId = detailBO.getTaskId();
                if (StringUtils.isNotBlank(taskId)) {
                    String sendType = smsReplyDAO.selectByTaskIdAndSpid(taskId, spId);
                    if (StringUtils.isNotBlank(sendType)) {
                        paramsMap.put("TASK_ID", detailBO.getTaskId());
                        paramsMap.put("RES_CONTENT", detailBO.getContent());
                        paramsMap.put("SN", detailBO.getSn());
                    } else {
                        taskId = "0";
                    }
                }
            } else {
                paramsMap.put("TASK_ID", "0");
                paramsMap.put("RES_CONTENT", "");
                paramsMap.put("SN", "");
            }
        }
        // An SP with task sub-ports enabled and still no task takes the task tied to the sub-port;
        // failing that, the latest record for mobile, SP and channel is used, without its SN.
        boolean enableTaskSubPort = dao.isEnableTaskSubPort(spId);
        if (enableTaskSubPort && "0".equals(taskId)) {//判断是否开启任务通道
            taskId = dao.selectTaskIdBySubPort(subPort, spId);
            if (StringUtils.isNotEmpty(taskId) && !"".equals(taskId)) {
                paramsMap.put("TASK_ID", taskId);
            } else {//查询发送表有没回复子号的端口
                ReplayTaskDetailBO detailBO = dao.getSmsReplyTaskId(mobile, spId, channelId);
                if (detailBO != null && StringUtils.isNotBlank(detailBO.getTaskId())) {
                    paramsMap.put("TASK_ID", detailBO.getTaskId());
                    paramsMap.put("RES_CONTENT", detailBO.getContent());
                }
            }
        }
        logger.info("****** doReplyTransfer,transfers:" + spId + ",channelId:" + channelId + ",subPort:" + subPort + ",taskId:" + taskId + ",mobile:" + mobile + ",contain:" + contain + " ************");

        // A non-empty keyword list redirects only when the whole reply equals one of the keywords;
        // an empty list redirects every reply, subject to the daily limit.
        if (contain != null && !"".equals(contain) && contain.length() > 0) {
            // Line breaks, semicolons, commas, colons, periods and the full-width forms of these
            // separators are all turned into commas before splitting.
            contain = contain.replaceAll("\r\n|；|,|，|、|：|\\.|。|\n|;", ",");
            String[] keywordArray = contain.split(",");
            for (String keyword : keywordArray) {
                // Each equal keyword calls paramsMap, so a keyword listed twice counts twice
                // against the daily limit.
                if (msg.equals(keyword)) {
                    paramsMap(spId, channelId, tid, mobile, callMdn, msg, paramsMap, dayLimit);
                }
            }
        } else {
            paramsMap(spId, channelId, tid, mobile, callMdn, msg, paramsMap, dayLimit);
        }
    }

    /**
     * Counts redirects per SP and channel in the hash "change-reply-" plus today's date, and moves
     * SP_ID to the target SP while the count stays within dayLimit. Example: with dayLimit 3 the
     * fourth redirect of the day reads 4, is decremented back to 3 and leaves SP_ID unchanged, so
     * the counter stays at the limit.
     */
    public void paramsMap(String spId, String channelId, String tid, String mobile, String callMdn, String msg, Map<String, String> paramsMap, Integer dayLimit) {
        String today = fdf.format(new Date());
        String redisKey = "change-reply-" + today;
        Long val = JedisUtil.hincby(redisKey, spId + "-" + channelId, 1L);
        // Expiry is requested when a field first reaches 1, giving the day hash an 86400-second
        // lifetime.
        if (val == 1) {
            JedisUtil.expire(redisKey, 86400);//24小时有效期
        }
        logger.info("spId:" + spId + ",mobile:" + mobile + ",val:" + val + ",dayLimit:" + dayLimit);
        if (val <= dayLimit) {
            logger.info("更改上行企业" + spId + "到" + tid + ",channelId:" + channelId + ",mdn:" + mobile + ", callMdn: " + callMdn + ", message:" + msg);
            paramsMap.put("SP_ID", tid);
        } else {
            JedisUtil.hincby(redisKey, spId + "-" + channelId, -1L);
        }
    }

    /**
     * 单独抽出回复数据入库方法
     */
    public void recodeReplyToDataBase(SmsReplyDAO smsReplyDAO, Map<String, String> paramsMap, Integer type) {
        // Used by the peer-to-peer route; any storage error is logged here and not rethrown.
        try {
            String spId = paramsMap.get("SP_ID");
            String subPort = paramsMap.get("SUBPORT");
            boolean enableTaskSubPort = smsReplyDAO.isEnableTaskSubPort(spId);
            // Ensures a TASK_ID exists even if doReplyTransfer returned early.
            if (!paramsMap.containsKey("TASK_ID")) {
                paramsMap.put("TASK_ID", "0");
            }
            // For SPs with task sub-ports, a task tied to the sub-port replaces any TASK_ID set
            // earlier, including one chosen by doReplyTransfer.
            if (enableTaskSubPort) {//开启任务通道直接返回任务ID
                String taskId = smsReplyDAO.selectTaskIdBySubPort(subPort, spId);
                if (StringUtils.isNotEmpty(taskId) && !"".equals(taskId)) {
                    paramsMap.put("TASK_ID", taskId);
                }
            }
            insertSmsReply(smsReplyDAO, paramsMap, type);
        } catch (Exception e) {
            logger.error("上行回复数据参数:" + paramsMap + ",入库异常:" + e.getMessage(), e);
        }
    }
}
