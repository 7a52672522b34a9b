package cn.com.talrolor.util.strategy;

import cn.com.talrolor.channel.dao.SmsChannelSpeedDao;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.Map;

public class CmppReportSuccessSpeedSaveStrategy implements SpeedDataSaveStrategy{
    private static final String channel_speed_fail_path = SystemMessage.getString(
            "channel_speed_fail_path");
    private static final Object SAVE_LOCK = new Object();
    @Override
    public boolean saveSpeedData(String msg, int dbNum){
        boolean b = true;
        SmsChannelSpeedDao smsChannelSpeedDao = new SmsChannelSpeedDao();
        Map<String, String> record = smsChannelSpeedDao.parse(msg);
        // TYPE 0 marks success reports. The failure strategy writes 1 through the same DAO calls,
        // under its own rfpeed_ key.
        record.put("TYPE", "0");
        String channelId = record.get("CHANNELID");
        String monitorTime = record.get("MONITORTIME");
        String key = "rspeed_" + channelId + "_" + monitorTime;
        synchronized (SAVE_LOCK) {
            Long flag = JedisUtil.incr(dbNum, key);
            // The first hit for a channel and monitor time inserts and later hits update. The
            // expiry is set only once. The lock keeps the insert ahead of later updates.
            if(flag == 1) {
                JedisUtil.expire(dbNum, key, 300);
                b = smsChannelSpeedDao.insetReportData(record);

            } else if (flag > 1) {
                b = smsChannelSpeedDao.updateReport(record);
            }
        }
        return b;
    }
}
