/*
 * Saves blacklist-phone call speed data parsed from a message, keyed by TABLE and MONITORTIME. The
 * first message in a 300-second Redis window inserts and later ones update, under a class-wide
 * lock.
 */
package cn.com.talrolor.util.strategy;

import cn.com.talrolor.channel.dao.SmsChannelSpeedDao;
import cn.com.talrolor.util.JedisUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmsBlackPhoneCallSpeedStrategy  implements SpeedDataSaveStrategy{
    private static final Object SAVE_LOCK = new Object();
    private final Logger logger = LoggerFactory.getLogger(SmsBlackPhoneCallSpeedStrategy.class);
    @Override
    public boolean saveSpeedData(String msg, int dbNum){
        boolean b = true;
        SmsChannelSpeedDao smsChannelSpeedDao = new SmsChannelSpeedDao();
        Map<String, String> record = smsChannelSpeedDao.parseBlackPhoneData(msg);
        // Every call logs the raw message and the parsed record at info level.
        logger.info("msg:" + msg + ",record:{}", record);
        String table = record.get("TABLE");
    	String monitorTime = record.get("MONITORTIME");
        // TABLE takes the place that channel or sp id has in the other strategies, so counts are
        // kept per table and per monitor time.
        String key = "bpsSpeed_" + table + "_" + monitorTime;
        synchronized (SAVE_LOCK) {
            Long flag = JedisUtil.incr(dbNum, key);
            if(flag == 1) {
                JedisUtil.expire(dbNum, key, 300);
                b = smsChannelSpeedDao.insertBlackPhoneSpeedData(record);
            } else if (flag > 1) {
                b = smsChannelSpeedDao.updateBlackPhoneSpeedData(record);
            }
        }
        return b;

    }

}
