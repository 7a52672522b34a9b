/*
 * Saves a channel speed record parsed from a message. Records carrying INDEX are deduplicated per
 * CHANNELID and MONITORTIME by a Redis counter: the first arrival inserts and later ones update.
 * Records without INDEX are always inserted.
 */
package cn.com.talrolor.util.strategy;

import cn.com.talrolor.channel.dao.SmsChannelSpeedDao;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.Map;

public class ChannelSendSaveStrategy implements SpeedDataSaveStrategy{
    private static final String channel_speed_fail_path = SystemMessage.getString(
            "channel_speed_fail_path");
    @Override
    public boolean saveSpeedData(String msg, int dbNum){
        boolean b = true;
        SmsChannelSpeedDao smsChannelSpeedDao = new SmsChannelSpeedDao();
        Map<String, String> record = smsChannelSpeedDao.parse(msg);
        String index = record.get("INDEX");
        if(index != null) {
            // The static config string is the lock, shared by every instance in this process. It
            // must be configured, because synchronizing on null throws NullPointerException.
            synchronized (channel_speed_fail_path) {
                String channelId = record.get("CHANNELID");
                String monitorTime = record.get("MONITORTIME");
                String key = "cspeed_" + channelId + "_" + monitorTime;
                Long flag = JedisUtil.incr(dbNum, key);
                // incr returns 1 only for the first record in a window; the 300-second expiry then
                // lets a later arrival insert again. A result below 1 writes nothing, and b stays
                // true.
                if(flag == 1) {
                    JedisUtil.expire(dbNum, key, 300);
                    b = smsChannelSpeedDao
                        .insert(record);

                } else if (flag > 1) {
                    b = smsChannelSpeedDao.update(record);
                }
            }
        }else {
            b = smsChannelSpeedDao
                .insert(record);
        }

        return b;
    }


}
