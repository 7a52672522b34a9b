/*
 * Counts SMS records in per-time-bucket Redis hashes, but only for merchants whose entry in
 * SpInfoHandler's spId map has auto_extract_sign set to 1. doProcess converts the content to
 * half-width and takes the last domain and last phone number found by patterns from
 * SmsContentExtractUtil. It uses the record's SIGN, or a sign found by ReplaceSignUtil, and builds
 * a key from type, spId, sign, channel, task prefix and the extracted values. A setnx marker that
 * lives for a day decides whether the key is counted with suffix _0 or _1; the first sighting also
 * caches the raw content. Any exception is logged and swallowed.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SmsContentExtractUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * sp短信签名自动提取
 */
public class SpSignAutoExtractSummaryHandler {
    private final Logger logger = LoggerFactory.getLogger(SpSignAutoExtractSummaryHandler.class);
    private static final SpSignAutoExtractSummaryHandler INSTANCE = new SpSignAutoExtractSummaryHandler();

    public static SpSignAutoExtractSummaryHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Hours the raw content of a first sighting stays cached; the default 12 gives 43200 seconds
     * in setex.
     */
    private final int cacheContentKeyTimes = SystemMessage.getInteger("auto_extract_content_hours", 12);

    public void doProcess(Integer signSummaryInterval, Map record) {
        long start = System.currentTimeMillis();
        try {
            //取sp对应的企业短信签名自动提取是否打开
            Map<String, Map<String, String>> spInfoMap = SpInfoHandler.getInstance().getSpIdMap();
            if (MapUtils.isEmpty(spInfoMap)) {
                return;
            }
            String spId = (String) record.get("SPID");
            Map<String, String> spCacheConfig = spInfoMap.get(spId);
            if (MapUtils.isEmpty(spCacheConfig)) {
                return;
            }
            String autoExtractSignFlag = spCacheConfig.get("auto_extract_sign");
            if (!"1".equals(autoExtractSignFlag)) {
                return;
            }

            String sourceContent = (String) record.get("CONTENT");
            // Patterns run on the half-width copy, while the cache below stores the original
            // sourceContent; a record without CONTENT fails here and is only logged.
            String content = toHalfWidth(sourceContent);
            //取URL
            LinkedList<String> domainList = new LinkedList<>();
            Pattern domainPattern = SmsContentExtractUtil.getInstance().getPatternMap("extract_domain_pattern");
            // A pattern missing from the configuration is skipped instead of failing the record.
            Optional.ofNullable(domainPattern).ifPresent(pattern -> {
                Matcher matcher = pattern.matcher(content);
                while (matcher.find()) {
                    String domain = matcher.group();
                    domainList.add(domain);
                }
            });

            // Landline matches go in before mobile matches, so getLast below picks the last mobile
            // number whenever one matched.
            LinkedList<String> phoneNumberList = new LinkedList<>();
            //取固话
            Pattern telPattern = SmsContentExtractUtil.getInstance().getPatternMap("extract_tel_pattern");
            Optional.ofNullable(telPattern).ifPresent((Pattern pattern) -> {
                Matcher telMatcher = pattern.matcher(content);
                while (telMatcher.find()) {
                    String phoneNumber = telMatcher.group();
                    phoneNumberList.add(phoneNumber);
                }
            });
            //取手机号
            Pattern mobilePattern = SmsContentExtractUtil.getInstance().getPatternMap("extract_mobile_pattern");
            Optional.ofNullable(mobilePattern).ifPresent((Pattern pattern) -> {
                Matcher mobileMatcher = pattern.matcher(content);
                while (mobileMatcher.find()) {
                    String phoneNumber = mobileMatcher.group();
                    phoneNumberList.add(phoneNumber);
                }
            });

            //no domain,no phoneNumber
            List<String> selectKeyTypes = new ArrayList<>();
            List<String> typeValues = new ArrayList<>();
            //domain
            if (!domainList.isEmpty()) {
                selectKeyTypes.add("D");
                typeValues.add(domainList.getLast());
            }
            //phoneNumber
            if (!phoneNumberList.isEmpty()) {
                selectKeyTypes.add("P");
                typeValues.add(phoneNumberList.getLast());
            }
            if (selectKeyTypes.isEmpty()) {
                return;
            }
            // The prefix is D, P or DP and the values follow the same order; e.g. one domain and
            // one number give DP with "domain,number".
            String typeKeyPrefix = StringUtils.join(selectKeyTypes, "");
            String typeValue = StringUtils.join(typeValues, ",");

            String channelId = (String) record.get("CHANNELID");
            String taskId = (String) record.get("TASKID");

            //判断是否存在sign,不存在则自动提取
            String sign;
            if (!record.containsKey("SIGN")) {
                sign = ReplaceSignUtil.getContainsSign(content);
            } else {
                sign = (String) record.get("SIGN");
            }
            if (StringUtils.isBlank(sign)) {
                return;
            }
            // Underscores are removed because the parts of spDayKey are joined with _.
            sign = sign.replace("_", "");

            // Rounds now down to a multiple of signSummaryInterval seconds: with 300 at 1000000123
            // s, 1000000123 / 300 = 3333333, and times 300 gives 999999900. A zero or null
            // interval throws and is logged by the catch.
            long pnow = (System.currentTimeMillis() / 1000 / signSummaryInterval) * signSummaryInterval;
            //自动提取统计key
            String key = "sign_saes2_" + pnow;
            //自动提取是否有时间戳hash
            String key_flag = "sign_saes2_flag";
            //自动提取实例重复标识key
            String repeatKeyPrefix = "saesp_";
            // Uses the first six characters of taskId after the literal 20; a taskId that is
            // missing or shorter than six characters throws and is logged.
            String spDayKey = typeKeyPrefix + "_" + spId + "_" + sign + "_" + channelId + "_20" + taskId.substring(0, 6) + "_" + typeValue;
            //在sign_saes2_flag中登记当前时间戳
            JedisUtil.hset(key_flag, String.valueOf(pnow), "0");
            //自动提取是否重复
            String repeatKey = repeatKeyPrefix + spDayKey;
            // setnx succeeds only for the first record with this spDayKey while the marker lives,
            // which is one day from that first record.
            boolean repeatKeyIsSetSuccess = JedisUtil.setnx(repeatKey, "1");
            if (repeatKeyIsSetSuccess) {
                JedisUtil.expire(repeatKey, 86400);
                //缓存短信内容
                String cacheContentKey = spDayKey + "_content";
                JedisUtil.setex(cacheContentKey, sourceContent, 3600 * cacheContentKeyTimes);
                spDayKey = spDayKey + "_0";
                //更新到Redis统计,过滤保存
                JedisUtil.hincby(key, spDayKey, 1L);
                logger.info(taskId + ",auto extract success,key:" + spDayKey + ",cost time:" + (System.currentTimeMillis() - start) + "ms,mode:insert");
            } else {
                String repeatKeyOfValue = JedisUtil.get(repeatKey);
                String mode = "update";
                // A marker still holding 1 is counted under _0 like a first sighting; any other
                // value is counted under _1.
                if ("1".equals(repeatKeyOfValue)) {
                    spDayKey = spDayKey + "_0";
                    mode = "insert";
                } else {
                    spDayKey = spDayKey + "_1";
                }
                //更新到Redis统计,过滤保存
                JedisUtil.hincby(key, spDayKey, 1L);
                logger.info(taskId + ",auto extract success,key:" + spDayKey + ",cost time:" + (System.currentTimeMillis() - start) + "ms,mode:" + mode);
            }
        } catch (Exception e) {
            logger.error("submit sp auto extract error:" + record + "_" + e.getMessage(), e);
        }
    }

    private String toHalfWidth(String input) {
        StringBuilder out = new StringBuilder();
        for (char c : input.toCharArray()) {
            // Full-width ASCII forms U+FF01 to U+FF5E map to U+0021 to U+007E by subtracting 65248
            // (0xFEE0), e.g. full-width A, 65313, becomes 65, 'A'. 12288 is the ideographic space
            // U+3000.
            if (c >= 65281 && c <= 65374) {
                out.append((char) (c - 65248));
            } else if (c == 12288) {
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
