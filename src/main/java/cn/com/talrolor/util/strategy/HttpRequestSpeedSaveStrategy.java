/*
 * Saves HTTP request speed samples into the same rows as billing samples. SPEED becomes
 * REQUESTSPEED, and the optional SPEED1 becomes BILLSPEED, or "0" when absent. Insert or update is
 * chosen by a Redis counter per SPID and MONITORTIME.
 */
package cn.com.talrolor.util.strategy;

import cn.com.talrolor.channel.dao.SmsChannelSpeedDao;
import cn.com.talrolor.util.JedisUtil;

import java.util.Map;

public class HttpRequestSpeedSaveStrategy implements SpeedDataSaveStrategy{
    private static final Object SAVE_LOCK = new Object();
    @Override
    public boolean saveSpeedData(String msg, int dbNum) {
        boolean b = true;
        SmsChannelSpeedDao smsChannelSpeedDao = new SmsChannelSpeedDao();
        Map<String, String> record = smsChannelSpeedDao.parseHttpData(msg);
        String spId = record.get("SPID");
        String monitorTime = record.get("MONITORTIME");
        String speed1 = record.get("SPEED1");
        if(speed1 != null) {
            record.put("BILLSPEED", speed1);
        }else{
            record.put("BILLSPEED", "0");

        }
       record.put("REQUESTSPEED", record.get("SPEED"));
        // The hqSpeed_ prefix keeps this counter separate from the hbSpeed_ one, so each kind of
        // sample decides insert or update on its own.
        String key = "hqSpeed_" + spId + "_" + monitorTime;
        // The per-class lock keeps incr and the DAO write together in this process, so a first
        // insert is not overtaken by an update from another thread.
        synchronized (SAVE_LOCK) {
            Long flag = JedisUtil.incr(dbNum, key);
            if(flag == 1) {
                JedisUtil.expire(dbNum, key, 300);
                b = smsChannelSpeedDao.insertHttpSpeedData(record);

            } else if (flag > 1) {
                b = smsChannelSpeedDao.updateHttpSpeedData(record);
            }
        }
        return b;

    }
}
