/*
 * Parses failure-receipt lines for multi-part SMS into a record map, enriches the map and hands it
 * to SmsArriveLongFailDAO. parseMsg calls the inherited parse and then addArrive. addArrive
 * shortens NUM, may check for repeats, fills in missing OTYPE, PROVINCE, SN, CITY and SIGN,
 * derives DURATION and calls process. It returns 0 on success or an empty record, 1 when process
 * returns false or anything throws, and 2 for a repeat. parseMsg logs the line and elapsed time
 * for any nonzero code.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsArriveLongFailDAO;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.MdnRegexUtil;
import cn.com.talrolor.util.ReplaceSignUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 长短信失败回执日志解析
 *
 */
public class LongSmsFailLogParser extends LogParser {

    private static Logger logger = LoggerFactory.getLogger(LongSmsFailLogParser.class);
    private static MdnRegexUtil mdnRegexUtil = MdnRegexUtil.getInstance();

    @Override
    public void parseMsg(String msg) {
        Long begin = System.currentTimeMillis();

        Map record = this.parse(msg);
        Integer res = addArrive(record, msg);
        if (res != 0) {
            long duration = System.currentTimeMillis() - begin;
            logger.info("process line fail" + msg + " (" + duration + "ms)");

        }
    }

    @Override
    public void parseMsg(String msg, long diff) {
        // diff is not used; the line takes the same path as the plain call.
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                String msg = msgs.get(i);
                parseMsg(msg);
            }
        }
    }

    public int addArrive(Map record, String msg) {
        int result = 0;
        try {
            if (record != null && record.size() > 0) {
                // A new DAO is created for each record, and both checkRepeat and process use this
                // instance.
                SmsArriveLongFailDAO arriveDbHandler = new SmsArriveLongFailDAO();
                String num = (String) record.get("NUM");
                // NUM is cut to two characters, so "123" becomes "12", before the repeat check,
                // which must look for the value as it is stored.
                if (num != null && num.length() > 2) {
                    num = num.substring(0, 2);
                    record.put("NUM", num);
                }
                // 判断是否要去重
                String bufa = (String) record.get("BUFA");
                boolean b = true;
                // The repeat check runs only when BUFA is "1". checkRepeat returning false marks a
                // repeat, and the record is dropped with code 2 before any enrichment or write.
                if ("1".equals(bufa) && !(b = arriveDbHandler.checkRepeat(record))) {
                    return 2;
                }
                String mdn = (String) record.get("MDN");
                if (!record.containsKey("OTYPE")) {
                    // OTYPE comes from the number check on MDN; like the other fields here, it is
                    // set only when the key is absent, so values that came in are kept.
                    int otype = mdnRegexUtil.isValid(mdn);
                    record.put("OTYPE", String.valueOf(otype));
                }
                if (!record.containsKey("PROVINCE")) {
                    String province = "未知";
                    // Province and city are looked up by the first seven characters. A number of
                    // seven characters or fewer keeps the default province and gets no CITY key at
                    // all.
                    if (mdn != null && !"".equals(mdn) && mdn.length() > 7) {
                        province = MdnProvinceUtil.getMdnProvince(mdn.substring(0, 7));
                    }
                    record.put("PROVINCE", province);
                }
                if (!record.containsKey("SN")) {
                    record.put("SN", "");
                }
                if (!record.containsKey("CITY")) {
                    if (mdn != null && mdn.length() > 7) {
                        String city = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
                        if (city == null) {
                            city = "未知";
                        }
                        record.put("CITY", city);
                    }
                }

                if (record.containsKey("CONTENT")) {
                    String content = (String) record.get("CONTENT");
                    if (!record.containsKey("SIGN")) {
                        if (content != null && !"".equals(content)) {
                            // SIGN is derived only when CONTENT is present and non-empty and no
                            // SIGN came in.
                            String sign = ReplaceSignUtil.getContainsSign(content);
                            record.put("SIGN", sign);
                        }
                    }
                }

                // A failure while deriving DURATION is only logged; the record is still passed to
                // process without it.
                try {
                    if (record.containsKey("SENDTIME")) {
                        String sendtime = (String) record.get("SENDTIME");
                        String arrive_time = (String) record.get("ARRIVE_TIME");
                        Date d = DateUtils.parseDate(arrive_time, new String[]{"yyyyMMddHHmmss", "yyyy-MM-dd HH:mm:ss"});
                        // ARRIVE_TIME is parsed with either pattern, and SENDTIME is read as epoch
                        // milliseconds; each is cut to whole seconds before subtracting. Example:
                        // an arrival at 65,900 ms and SENDTIME "5000" give 65 − 5 = 60.
                        long DURATION = d.getTime() / 1000 - Long.valueOf(sendtime) / 1000;
                        record.put("DURATION", DURATION + "");
                    }
                } catch (Exception e) {
                    logger.error("DURATION:" + e.getMessage());
                }

                boolean b1 = arriveDbHandler.process(record);
                if (b1) {
                    result = 0;
                } else {
                    result = 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 1;
            logger.error("process line error: " + e.getMessage(), e);
        }
        return result;
    }

}
