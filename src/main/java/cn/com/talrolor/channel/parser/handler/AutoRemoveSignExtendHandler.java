/*
 * Disables sign-extension rows in sms_sign_bypass in response to messages from the Redis list
 * auto_remove_sign_extend. run drains the list with rpop until it returns blank, passing each
 * message to process, then sleeps the configured interval and repeats while stop is unset. process
 * takes the channel's UNICOM_PREFIX as the main number, strips it from callMdn to get the suffix,
 * and sets STATUS to 0 on matching rows. A ten-minute Redis marker per channel, sign and suffix
 * makes repeats within that time skip the database.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoRemoveSignExtendHandler extends HookThread {

    private final Logger logger = LoggerFactory.getLogger(AutoRemoveSignExtendHandler.class);

    private static final String REDIS_QUEUE_NAME = "auto_remove_sign_extend";

    /**
     * Seconds to sleep between drains, read from ar_sign_extend_interval with a default of 10.
     */
    private final Integer autoRemoveSignExtendInterval = SystemMessage.getInteger("ar_sign_extend_interval", 10);

    @Override
    public void run() {
        logger.info("AutoRemoveSignExtendHandler thread start");
        while (!stop) {
            String message = JedisUtil.rpop(0, REDIS_QUEUE_NAME);
            int count = 0;
            while (StringUtils.isNotBlank(message)) {
                // Each message has its own try, so an unparsable or failing message is logged and
                // the drain goes on with the next one.
                try {
                    process(message);
                    count++;
                } catch (Exception e) {
                    logger.error("AutoRemoveSignExtendHandler process exception:" + e.getMessage(), e);
                }
                message = JedisUtil.rpop(0, REDIS_QUEUE_NAME);
            }
            if (count > 0) {
                logger.info("AutoRemoveSignExtendHandler process count:" + count);
            }
            try {
                // The interval times 1000L gives milliseconds, e.g. the default 10 sleeps 10000
                // ms; stop is only checked after the sleep.
                Thread.sleep(autoRemoveSignExtendInterval * 1000L);
            } catch (Exception e) {
                logger.error("AutoRemoveSignExtendHandler thread exception:" + e.getMessage(), e);
            }
        }
        logger.error("AutoRemoveSignExtendHandler thread end");
    }


    private void process(String message) {
        JSONObject messageObj = JSONObject.parseObject(message);
        String channelId = messageObj.getString("channelId");
        String sign = messageObj.getString("sign");
        String callmdn = messageObj.getString("callMdn");
        String taskId = messageObj.getString("taskId");

        // All four fields must be non-blank; taskId appears only in logs and not in the marker
        // key, so messages that differ only in taskId count as the same.
        if (StringUtils.isBlank(channelId) || StringUtils.isBlank(sign) || StringUtils.isBlank(callmdn) || StringUtils.isBlank(taskId)) {
            logger.error("AutoRemoveSignExtendHandler process message params is null, message:" + message);
            return;
        }

        String mainCallMdn = getChannelMainCallMdn(channelId);
        if (StringUtils.isBlank(mainCallMdn)) {
            logger.error("AutoRemoveSignExtendHandler process get main call mdn is null, channelId:" + channelId);
            return;
        }

        // Removes the leading main prefix from callMdn; a callMdn that does not start with it gives
        // an empty suffix. For example, main "10690" and callMdn "1069012345" give "12345".
        String subCallMdn = callmdn.startsWith(mainCallMdn) ? callmdn.substring(mainCallMdn.length()) : "";
        logger.info("AutoRemoveSignExtendHandler process channelId:" + channelId + ", sign:" + sign + ", callmdn:" + callmdn + ", taskId:" + taskId
        + ", mainCallMdn:" + mainCallMdn + ", subCallMdn:" + subCallMdn);
        if (StringUtils.isBlank(subCallMdn)) {
            logger.error("AutoRemoveSignExtendHandler process sub call mdn is null, channelId:" + channelId + ", sign:" + sign + ", callmdn:" + callmdn + ", taskId:" + taskId);
            return;
        }

        String existKey = "autoRemoveSignExtend_" + channelId + "_" + sign + "_" + subCallMdn;
        // The marker is written only after an update changes at least one row, so a failed or
        // zero-row update leaves later messages free to retry.
        if (JedisUtil.exists(existKey)) {
            logger.info("AutoRemoveSignExtendHandler already process, channelId:" + channelId + ", sign:" + sign + ", subCallMdn:" + subCallMdn + ", taskId:" + taskId);
            return;
        }
        int updateCount = updateSignExtendStatus(channelId, sign, subCallMdn);
        if (updateCount > 0) {
            // The ten-minute expiry lets the same channel, sign and suffix be processed again once
            // it lapses.
            JedisUtil.set(existKey, "1", 10, TimeUnit.MINUTES);
            logger.info("AutoRemoveSignExtendHandler success remove sign extend, channelId:" + channelId + ", sign:" + sign + ", subCallMdn:" + subCallMdn + ", taskId:" + taskId);
        } else {
            logger.error("AutoRemoveSignExtendHandler remove sign extend fail, channelId:" + channelId + ", sign:" + sign + ", subCallMdn:" + subCallMdn + ", taskId:" + taskId);
        }
    }

    private String getChannelMainCallMdn(String channelId) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        // Only a channel with status 1 yields a prefix; an inactive or unknown id gives null, and
        // process stops there.
        String sql = "select UNICOM_PREFIX from sms_send_channel_info where ID = ?  and status = 1";
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("getChannelMainCallMdn ==> get connection is null, channelId: " + channelId);
                return null;
            }
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, channelId);
            ResultSet resultSet = preparedStatement.executeQuery();
            // Only the first row's value is returned.
            while (resultSet.next()) {
                return resultSet.getString("UNICOM_PREFIX");
            }
            // null covers no row, no connection and any error alike, and process treats each as a
            // blank prefix.
            return null;
        } catch (Exception e) {
            logger.error("get channel main call mdn exception, channelId: " + channelId, e);
            return null;
        } finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }
    }


    private int updateSignExtendStatus(String channelId, String sign, String subCallMdn) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        String sql = "update sms_sign_bypass set STATUS = 0 where mobilechannel = ? and SIGN = ? and mobile_suffix = ?";
        try {
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("updateSignExtendStatus ==> get connection is null, channelId: " + channelId + ", sign: " + sign + ", subCallMdn: " + subCallMdn);
                return 0;
            }
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setString(1, channelId);
            preparedStatement.setString(2, sign);
            preparedStatement.setString(3, subCallMdn);
            // Returns the number of rows changed, or 0 when there is no connection or the update
            // fails, which process reads as failure.
            return preparedStatement.executeUpdate();
        } catch (Exception e) {
            logger.error("update sign extend status exception, channelId: " + channelId + ", sign: " + sign + ", subCallMdn: " + subCallMdn, e);
            return 0;
        } finally {
            DbUtil.closeDbConnection(connection, preparedStatement);
        }
    }
}
