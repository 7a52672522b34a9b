/*
 * Checks a batch of numbers against the configured Yuexin endpoint by sending them as one
 * AES-encrypted comma list. The task password serves as the AES key and also feeds the MD5 header
 * signature. The response's data field is decrypted with the same key into a comma list of
 * receivable numbers, and any input number missing from it is failed. Every error path returns all
 * inputs as failed, and the latch is counted down in finally.
 */
package cn.com.talrolor.channel.parser.handler.aim;

import cn.com.talrolor.bo.AddAimAbilityTaskVO;
import cn.com.talrolor.bo.ExecuteResult;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.YueXinAesUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 悦信筛选api
 */
public class AimAbilityFilterYuexin extends AimAbilityFilterBase {
    private final Logger logger = LoggerFactory.getLogger(AimAbilityFilterYuexin.class);

    private static final String REQUEST_URL = SystemMessage.getString("aim_yuexin_url", "https://rcs.10086.cn/aim/api/queryPhone/queryPhone/query");

    @Override
    protected ExecuteResult startTask(List<String> filterList, AddAimAbilityTaskVO addAimAbilityTask, CountDownLatch countDownLatch) {
        long start = System.currentTimeMillis();
        try {
            // 密码是配置的悦信提供密钥
            String aesKey = addAimAbilityTask.getAimPassword();
            StringBuilder builder = new StringBuilder();
            for (String mdn : filterList) {
                builder.append("86").append(mdn).append(",");
            }
            // Drops the trailing comma, so [A,B] becomes "86A,86B". An empty input list makes the
            // length -1 and throws, which the catch turns into an all-failed result.
            String mdnResult = builder.substring(0, builder.length() - 1);
            String distMdn = YueXinAesUtil.aesEncrypt(mdnResult, aesKey);

            JSONObject requestJson = new JSONObject();
            requestJson.put("tplId", addAimAbilityTask.getAimTemplate());
            requestJson.put("mobiles", distMdn);
            String timestamp = MONTH_FORMAT.format(new Date());
            // Same signature scheme as the Montnets call: upper-cased account + "00000000" +
            // password + timestamp.
            String encryptPassword = MD5Util.getMD5(addAimAbilityTask.getAimAccount().toUpperCase() + "00000000" + addAimAbilityTask.getAimPassword() + timestamp);
            Map<String, String> httpHeader = new HashMap<>();
            httpHeader.put("account", addAimAbilityTask.getAimAccount());
            httpHeader.put("pwd", encryptPassword);
            httpHeader.put("timestamp", timestamp);

            String result = HttpUtil.postHttpJsonDataHeader(REQUEST_URL, requestJson.toJSONString(), "UTF-8", httpHeader);
            if (StringUtils.isEmpty(result)) {
                logger.error("AimYueXinAbilityApi response is null or error, taskId:" + addAimAbilityTask.getTaskId());
                return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
            }

            JSONObject responseJson = JSONObject.parseObject(result);
            Integer subCode = responseJson.getInteger("subCode");
            String message = responseJson.getString("message");
            // A missing subCode throws on unboxing and fails the whole batch through the catch.
            if (subCode != 0) {
                logger.error("AimYueXinAbilityApi subCode is not 0, msg:" + message + ", taskId:" + addAimAbilityTask.getTaskId());
                return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
            }
            String aesMobiles = responseJson.getString("data");
            if (StringUtils.isEmpty(aesMobiles)) {
                logger.error("AimYueXinAbilityApi mobiles is null, taskId:" + addAimAbilityTask.getTaskId());
                return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
            }
            // Decrypted with the same task password that encrypted the request.
            String mobilesStr = YueXinAesUtil.aesDecrypt(aesMobiles, aesKey);
            if (StringUtils.isEmpty(mobilesStr)) {
                logger.error("AimYueXinAbilityApi aes decrypt mobilesStr is null, taskId:" + addAimAbilityTask.getTaskId());
                return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
            }
            int successCount = 0;
            int failCount = 0;
            List<String> successList = new LinkedList<>();
            List<String> failList = new LinkedList<>();
            //返回数据以 ， 分割
            String[] aimMdns = mobilesStr.split(",");
            for (String mdn : aimMdns) {
                successCount += 1;
                // Strips the two-character "86" prefix so entries match the input form used in the
                // comparison below.
                successList.add(mdn.substring(2));
            }
            // The failed pass is skipped when counts match, leaving failList empty. For example,
            // inputs [A,B,C] with "86A,86C" returned give success [A,C]; 2 differs from 3, so B is
            // failed.
            if (successCount != filterList.size()) {
                for (String mdn : filterList) {
                    if (!successList.contains(mdn)) {
                        failCount += 1;
                        failList.add(mdn);
                    }
                }
            }
            return new ExecuteResult(successList, failList, successCount, failCount);
        } catch (Exception e) {
            logger.error("AimYueXinAbilityApi error, taskId:" + addAimAbilityTask.getTaskId(), e);
        } finally {
            // Counted down before the timing log, on success, early return and exception alike.
            countDownLatch.countDown();
            long end = System.currentTimeMillis();
            logger.info("AimYueXinAbilityApi execute time:" + (end - start) + "ms, taskId:" + addAimAbilityTask.getTaskId());
        }
        // Reached only after an exception was caught above.
        return new ExecuteResult(Collections.emptyList(), filterList, 0, filterList.size());
    }
}
