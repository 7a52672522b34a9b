/*
 * Raises throttled alarms when a channel reports an error code that is configured for alarming.
 * sendAlarm looks up the channel and code in the static map from ChannelBackCodeHandler. It reads
 * the last alarm time from cache key channelid_errcode to enforce the configured interval, and
 * fills the alarm template with reasons from the DAO. It then pushes one JSON message per
 * configured alarm type onto the alarm_log list. The private senders differ in alarmObjectType and
 * the target fields they add; the phone sender falls back to a database number, and the email
 * sender skips when blank.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.AlarmLogDAO;
import cn.com.talrolor.channel.dao.ChannelErrcodeAlarmDao;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.entry.AlarmChannelErrcode;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通道错误码报警
 */
public class ChannelErrorCodeHandler extends HookThread {

    // 日志记录器
    private static Logger logger = LoggerFactory.getLogger(ChannelErrorCodeHandler.class);

    // 数据库操作进行封装
    private ChannelErrcodeAlarmDao channelErrAlarmDao = new ChannelErrcodeAlarmDao();

    /**
     * 判断通道错误码是否需要发送报警信息，需要时按配置的告警方式发送。
     * 
     * @param channelid，通道id。
     * @param errcode，错误码。
     * @param subPort，子端口号。
     */
    public void sendAlarm(String channelid, String errcode, String subPort) {
        try {
            // 通道错误码告警集合
            // 获取可以告警的通道，和该通道可以告警的错误码
            // 返回的是和该通道绑定的所有错误码
            Map<String, Map<String, AlarmChannelErrcode>> errCodeMap = ChannelBackCodeHandler.getErrCodeMap();
            if (errCodeMap == null || !errCodeMap.containsKey(channelid)) {
                return;
            }
            // 从map中拿到当前通道的所有错误码
            Map<String, AlarmChannelErrcode> errcodeMap = errCodeMap.get(channelid);
            // 只要当前错误码在该通道下告警错误码是配置的，那么就应该告警
            if (errcodeMap == null || !errcodeMap.containsKey(errcode)) {
                return;
            }
            // 获取错误码告警配置
            AlarmChannelErrcode channelErrcode = errcodeMap.get(errcode);
            // 获取告警间隔时间，未配置时默认5分钟
            int intervalTime = channelErrcode.getAlarmIntervalTime();
            // An unset interval reads as 0 and becomes 5 minutes.
            if (intervalTime == 0) {
                intervalTime = 5;
            }
            // 拿到检查的值
            String ErrcodeKey = channelid + "_" + errcode;
            // 获取上一次该错误码发送告警的时间
            String lasttime = JedisUtil.get(ErrcodeKey);
            Long newTime = System.currentTimeMillis();
            // 比较当前时间和上一次告警时间，大于间隔时间，就应该去告警
            if (lasttime == null || (newTime - Long.parseLong(lasttime)) >= intervalTime * 60 * 1000L) {
                logger.info("alarm now:" + newTime + ",lastTime:" + lasttime);
                logger.info("channelid:" + channelid + ",errcode:" + errcode + ",alarm config:" + channelErrcode);
                // 拿到告警的错误码原因和解决方案
                Map<String, String> retMap = channelErrAlarmDao.getErrcodeReason(channelid, errcode);
                // 获取告警发送的信息格式
                String alarmContent = channelErrcode.getAlarmContent();
                // 将短信中的告警错误码修改
                alarmContent = alarmContent.replace("{1}", errcode);
                // 将短信中推荐的错误原因修改
                Set<String> retKey = retMap.keySet();
                StringBuffer reason = new StringBuffer();
                int q = 1;
                // Each reason and solution pair from the DAO becomes a numbered entry, so two
                // pairs produce <1> and <2>. Their order is the iteration order of the returned
                // map.
                for (String key : retKey) {
                    reason.append("\n <").append(q).append(">：错误码原因：").append(key).append("。 解决方案: ")
                            .append(retMap.get(key)).append(" \n");
                    q++;
                }
                alarmContent = alarmContent.replace("{2}", reason.toString());
                // 将短信数据中的子端口号替换
                alarmContent = alarmContent.replace("{3}", subPort);
                AlarmLogDAO alarmLogDAO = new AlarmLogDAO();
                // 发送的消息格式，json格式
                JSONObject obj = new JSONObject();
                obj.put("alarmContent", alarmContent);
                obj.put("msgType", "1");
                // 1表示通道错误码告警
                obj.put("alarmType", "1");
                // 通道的告警方式，可能有多种选择，以逗号隔开
                String[] types = (channelErrcode.getAlarmType()).split(",");
                channelErrcode.getPhone();
                for (String type : types) {
                    if ("1".equals(type)) {
                        sendPhoneAlarmMsg(obj, channelErrcode, alarmLogDAO);
                    } else if ("2".equals(type)) {
                        sendEmailAlarmMsg(obj, channelErrcode, alarmLogDAO);
                    } else if ("3".equals(type)) {
                        sendWxWorkerAlarmMsg(obj, channelErrcode, alarmLogDAO);
                    }
                }
                // 设置发送告警的时间
                JedisUtil.set(ErrcodeKey, String.valueOf(newTime));
            } else {
                logger.info("alarm now:" + newTime + ",lasttime:" + lasttime + ",duration less:"
                        + channelErrcode.getAlarmIntervalTime());
            }
        } catch (Exception e) {
            logger.error("发送通道错误码告警数据报错！", e);
        }
    }

    /**
     * Sends to the configured phones, or to the number from AlarmLogDAO when none are configured.
     * With neither, nothing is queued and nothing is thrown, so the send time is still recorded.
     */
    private void sendPhoneAlarmMsg(JSONObject alarmMsg, AlarmChannelErrcode channelErrcode, AlarmLogDAO alarmDao) {
        String mdns = channelErrcode.getPhone();
        alarmMsg.put("alarmObjectType", "1");
        if (StringUtils.isBlank(mdns)) {
            mdns = alarmDao.getAlarmMdn();
            if (StringUtils.isBlank(mdns)) {
                logger.info("用户输入的手机号为空，数据库中也没有配置手机号，无法发送短信告警！");
                return;
            }
        }
        alarmMsg.put("alarmMdn", mdns);
        alarmMsg.put("ALARM_OBJECT", mdns);
        // 给redis发消息,由channel-log-parser处理
        String msg = alarmMsg.toJSONString();
        try {
            // 发送消息到 redis队列
            JedisUtil.lpush("alarm_log", msg);
        } catch (Exception e) {
            logger.error("给channel-log-parser处理错误码告警消息:" + msg + "redis lpush异常:" + e.getMessage(), e);
            // The rethrow reaches sendAlarm's catch, which stops the remaining types and leaves
            // the last-alarm time unchanged.
            throw new RuntimeException(e);
        }
    }

    /**
     * Unlike the phone path there is no fallback: a blank email list logs an error and queues
     * nothing.
     */
    private void sendEmailAlarmMsg(JSONObject alarmMsg, AlarmChannelErrcode channelErrcode, AlarmLogDAO alarmDao) {
        String emails = channelErrcode.getEmail();
        alarmMsg.put("alarmObjectType", "2");
        if (StringUtils.isBlank(emails)) {
            logger.error("用户输入的邮箱为空，无法发送邮件告警！");
            return;
        }
        alarmMsg.put("alarmEmail", emails);
        alarmMsg.put("ALARM_OBJECT", emails);
        String msg = alarmMsg.toJSONString();
        try {
            JedisUtil.lpush("alarm_log", msg);
        } catch (Exception e) {
            logger.error("给channel-log-parser处理错误码告警消息:" + msg + "redis lpush异常:" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Queues the message with only the type-3 marker and adds no recipient field of its own.
     */
    private void sendWxWorkerAlarmMsg(JSONObject alarmMsg, AlarmChannelErrcode channelErrcode, AlarmLogDAO alarmDao) {
        channelErrcode.getPhone();
        alarmMsg.put("alarmObjectType", "3");
        String msg = alarmMsg.toJSONString();
        try {
            // 发送消息到 redis队列
            JedisUtil.lpush("alarm_log", msg);
        } catch (Exception e) {
            logger.error("给channel-log-parser处理错误码告警消息:" + msg + "redis lpush异常:" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
}
