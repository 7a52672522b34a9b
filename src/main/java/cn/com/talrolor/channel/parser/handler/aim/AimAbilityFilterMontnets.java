/*
 * Checks a batch of numbers against the configured Montnets endpoint and returns receivable and
 * failed lists. Each number is sent as a SHA-1 hash of "86" plus the number, with the raw number
 * as custId so results map back to inputs. Headers carry the account, an MD5 signature and its
 * timestamp. Every error path, whether an empty response, a non-zero subCode, missing data or an
 * exception, returns all inputs as failed. The latch is counted down in finally on every path, so
 * a waiting caller is released even on error.
 */
package cn.com.talrolor.channel.parser.handler.aim;

import cn.com.talrolor.bo.AddAimAbilityTaskVO;
import cn.com.talrolor.bo.ExecuteResult;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Montnets筛选api
 */

public class AimAbilityFilterMontnets extends AimAbilityFilterBase {
    private final Logger logger = LoggerFactory.getLogger(AimAbilityFilterMontnets.class);

    /**
     * Read from configuration, falling back to the given URL when the key is absent.
     */
    private static final String REQUEST_URL = SystemMessage.getString("aim_montnets_url", "https://cap-aim.monyun.cn:57125/ApiService/v1/AddressManage/queryAimAbility");

    @Override
    protected ExecuteResult startTask(List<String> filterList, AddAimAbilityTaskVO addAimAbilityTask, CountDownLatch countDownLatch) {
        long start = System.currentTimeMillis();
        try {
            JSONArray mdnArray = new JSONArray();
            for (String mdn : filterList) {
                JSONObject mdnJson = new JSONObject();
                // For example, "13800000000" is hashed as "8613800000000" into a 40-character
                // lowercase hex string.
                String distMdn = sh1Dist("86" + mdn);
                mdnJson.put("mobile", distMdn);
                mdnJson.put("custId", mdn);
                mdnArray.add(mdnJson);
            }
            JSONObject requestJson = new JSONObject();
            requestJson.put("tplId", addAimAbilityTask.getAimTemplate());
            requestJson.put("mobiles", mdnArray);
            String timestamp = MONTH_FORMAT.format(new Date());
            // Signature is MD5 of upper-cased account + "00000000" + password + timestamp. For
            // example, account "ab", password "p" and timestamp 0315093000 sign
            // "AB00000000p0315093000". The same timestamp goes in its own header so the server can
            // recompute it.
            String encryptPassword = MD5Util.getMD5(addAimAbilityTask.getAimAccount().toUpperCase() + "00000000" + addAimAbilityTask.getAimPassword() + timestamp);
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("account", addAimAbilityTask.getAimAccount());
            httpHeader.put("pwd", encryptPassword);
            httpHeader.put("timestamp", timestamp);

            String result = HttpUtil.postHttpJsonDataHeader(REQUEST_URL, requestJson.toJSONString(), "UTF-8", httpHeader);
            if (StringUtils.isEmpty(result)) {
                logger.error("AimMontnetsAbilityApi response is null or error, taskId:" + addAimAbilityTask.getTaskId());
                return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
            }

            JSONObject responseJson = JSONObject.parseObject(result);
            Integer subCode = responseJson.getInteger("subCode");
            String message = responseJson.getString("message");
            // If subCode is absent, unboxing the null Integer throws, and the catch below returns
            // all inputs as failed.
            if (subCode != 0) {
                logger.error("AimMontnetsAbilityApi subCode is not 0, msg:" + message + ", taskId:" + addAimAbilityTask.getTaskId());
                return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
            }
            // A missing data object throws here and ends in the same all-failed result.
            JSONArray mobiles = responseJson.getJSONObject("data").getJSONArray("mobiles");
            if (mobiles == null || mobiles.size() == 0) {
                logger.error("AimMontnetsAbilityApi mobiles is null, taskId:" + addAimAbilityTask.getTaskId());
                return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
            }

            int successCount = 0;
            int failCount = 0;
            List<String> successList = new LinkedList<>();
            List<String> failList = new LinkedList<>();
            // Records every custId the response mentions so the second loop adds only the numbers
            // it omitted.
            Set<String> classified = new HashSet<>();
            // Entries present in data.mobiles are classified by receiveState. An input number the
            // response omits is counted as failed.
            for (int i = 0; i < mobiles.size(); i++) {
                JSONObject item = mobiles.getJSONObject(i);
                String sourceMdn = item.getString("custId");
                classified.add(sourceMdn);
                // A missing receiveState throws on the comparison below and fails the whole batch
                // through the catch.
                Integer receiveState = item.getInteger("receiveState");
                // receiveState为1代表可接收，其余视为失败
                if (receiveState == 1) {
                    successCount += 1;
                    successList.add(sourceMdn);
                } else {
                    failCount += 1;
                    failList.add(sourceMdn);
                }
            }
            for (String mdn : filterList) {
                // add returns false for ids already seen, which also counts a duplicated input
                // number once. For example, inputs [A,B,C] with A in state 1 and B in state 0 give
                // success [A] and fail [B,C].
                if (classified.add(mdn)) {
                    failCount += 1;
                    failList.add(mdn);
                }
            }
            return new ExecuteResult(successList, failList, successCount, failCount);
        } catch (Exception e) {
            logger.error("AimMontnetsAbilityApi error, taskId:" + addAimAbilityTask.getTaskId(), e);
        } finally {
            long end = System.currentTimeMillis();
            logger.info("AimMontnetsAbilityApi cost:" + (end - start) + "ms," + "taskId:" + addAimAbilityTask.getTaskId());
            countDownLatch.countDown();
        }
        // Reached only after an exception was caught above.
        return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
    }

    /**
     * Returns lowercase hex of the SHA-1 digest of the string's default-charset bytes, or null if
     * the algorithm is unavailable.
     */
    private String sh1Dist(String source) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA1");
            md.update(source.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexstr = new StringBuilder();
            String shaHex = "";
            for (byte b : digest) {
                // Masking with 0xFF reads the byte as unsigned, so -1 becomes "ff". A one-digit
                // result such as "a" for 10 is padded to "0a" below, which keeps two characters
                // per byte.
                shaHex = Integer.toHexString(b & 0xFF);
                if (shaHex.length() < 2) {
                    hexstr.append(0);
                }
                hexstr.append(shaHex);
            }
            return hexstr.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
