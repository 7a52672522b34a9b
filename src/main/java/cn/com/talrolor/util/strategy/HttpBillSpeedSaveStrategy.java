/*
 * Saves HTTP billing speed samples: SPEED is copied into BILLSPEED and REQUESTSPEED is set to
 * zero. A Redis counter per SPID and MONITORTIME makes the first sample insert and later ones
 * update.
 */
package cn.com.talrolor.util.strategy;

import cn.com.talrolor.channel.dao.SmsChannelSpeedDao;
import cn.com.talrolor.util.JedisUtil;

import java.util.Map;

public class HttpBillSpeedSaveStrategy implements SpeedDataSaveStrategy{
    private static final Object SAVE_LOCK = new Object();
    @Override
    public boolean saveSpeedData(String msg, int dbNum){
        boolean b = true;
        SmsChannelSpeedDao smsChannelSpeedDao = new SmsChannelSpeedDao();
        Map<String, String> record = smsChannelSpeedDao.parseHttpData(msg);
        String spId = record.get("SPID");
        String monitorTime = record.get("MONITORTIME");
        record.put("BILLSPEED", record.get("SPEED"));
        // The shared HTTP speed row has both columns, so bill samples fill the request column with
        // "0".
        record.put("REQUESTSPEED", "0");
        String key = "hbSpeed_" + spId + "_" + monitorTime;
        synchronized (SAVE_LOCK) {
            Long flag = JedisUtil.incr(dbNum, key);
            // For example, two messages for spid 1001 with the same monitor time within 300
            // seconds give flags 1 then 2: one insert, then one update. After expiry the counter
            // restarts and inserts again.
            if(flag == 1) {
                JedisUtil.expire(dbNum, key, 300);
                b = smsChannelSpeedDao.insertHttpSpeedData(record);

            } else if (flag > 1) {
                b = smsChannelSpeedDao.updateHttpSpeedData(record);
            }
        }
        return b;    }
}
