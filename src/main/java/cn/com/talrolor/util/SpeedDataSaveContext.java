/*
 * Routes a speed-data message to the save strategy chosen by its leading prefix and returns that
 * strategy's result. A single shared instance holds one strategy object per prefix, so every
 * caller uses the same strategy objects. A null message, or one with no known prefix, is logged
 * and reported as not saved.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.util.strategy.ChannelSendSaveStrategy;
import cn.com.talrolor.util.strategy.CmppReportFailSpeedSaveStrategy;
import cn.com.talrolor.util.strategy.CmppReportSuccessSpeedSaveStrategy;
import cn.com.talrolor.util.strategy.HttpBillSpeedSaveStrategy;
import cn.com.talrolor.util.strategy.HttpRequestSpeedSaveStrategy;
import cn.com.talrolor.util.strategy.SmsBlackPhoneCallSpeedStrategy;
import cn.com.talrolor.util.strategy.SpeedDataSaveStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedDataSaveContext {
    private static final SpeedDataSaveContext instance = new SpeedDataSaveContext();

    private SpeedDataSaveContext() {
    }

    public static SpeedDataSaveContext getInstance() {
        return instance;
    }

    private final Logger logger = LoggerFactory.getLogger(SpeedDataSaveContext.class);

    /**
     * One strategy per prefix tested in saveSpeedData: cs, rs, rf, hqs, hbs and bpss in
     * declaration order.
     */
    private final SpeedDataSaveStrategy channelSendSaveStrategy = new ChannelSendSaveStrategy();
    private final SpeedDataSaveStrategy cmppReportSuccessSpeedSaveStrategy = new CmppReportSuccessSpeedSaveStrategy();
    private final SpeedDataSaveStrategy cmppReportFailSpeedSaveStrategy = new CmppReportFailSpeedSaveStrategy();
    private final SpeedDataSaveStrategy httpRequestSpeedSaveStrategy = new HttpRequestSpeedSaveStrategy();
    private final SpeedDataSaveStrategy httpBillSpeedSaveStrategy = new HttpBillSpeedSaveStrategy();
    private final SpeedDataSaveStrategy smsBlackPhoneCallSpeedStrategy = new SmsBlackPhoneCallSpeedStrategy();

    /**
     * No prefix here begins another, so the order of the checks does not change the pick; for
     * example, 'hbs...' reaches httpBillSpeedSaveStrategy and 'hqs...' reaches
     * httpRequestSpeedSaveStrategy. A new prefix that begins with an existing one would have to be
     * tested before it. dbNum is passed through unchanged.
     */
    public boolean saveSpeedData(String msg, int dbNum) {
        boolean b;
        if (msg != null && msg.startsWith("cs")) {
            b = channelSendSaveStrategy.saveSpeedData(msg, dbNum);
        } else if (msg != null && msg.startsWith("rs")) {
            b = cmppReportSuccessSpeedSaveStrategy.saveSpeedData(msg, dbNum);
        } else if (msg != null && msg.startsWith("rf")) {
            b = cmppReportFailSpeedSaveStrategy.saveSpeedData(msg, dbNum);
        } else if (msg != null && msg.startsWith("hqs")) {
            b = httpRequestSpeedSaveStrategy.saveSpeedData(msg, dbNum);
        }else if (msg != null && msg.startsWith("hbs")) {
            b = httpBillSpeedSaveStrategy.saveSpeedData(msg, dbNum);
        }else if (msg != null && msg.startsWith("bpss")) {
            b = smsBlackPhoneCallSpeedStrategy.saveSpeedData(msg, dbNum);
        } else {
            // false tells the caller that no strategy handled the message.
            b = false;
            logger.info("消息未被消费:" + msg);
        }
        // Logged for every message, matched or not, together with the result.
        logger.info("start save speed data:"+msg+" dbNum:"+dbNum+" result:"+b);
        return b;
    }
}
