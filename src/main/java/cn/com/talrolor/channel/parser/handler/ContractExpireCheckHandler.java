/*
 * Runs as a background thread that periodically scans contracts and queues reminder alarms for
 * those near or past their end date. run calls process and then sleeps contract_scan_interval
 * hours, repeating until the inherited stop flag is set. process loads contracts through
 * ContractCheckDAO and passes each one due for a reminder to startAlarm. startAlarm limits alarms
 * to daytime hours, and alarmCheck applies per-day and per-week limits with Redis counters.
 * sendSms and sendMail then push one JSON message per recipient onto the alarm_log list in
 * database 0.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.ContractBO;
import cn.com.talrolor.channel.dao.ContractCheckDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractExpireCheckHandler extends HookThread {
    private final Logger logger = LoggerFactory.getLogger(ContractExpireCheckHandler.class);
    /**
     * Template whose #company#, #endTime# and #expireDay# markers are replaced in startAlarm.
     */
    private final String alarmMsg = SystemMessage.getString("contract_alarm_msg", "【合同到期提醒】#company#的合同签订过期时间为#endTime#,有效期不足#expireDay#天,即将过期,请及时处理");
    private final Integer scanIntervalHour = SystemMessage.getInteger("contract_scan_interval", 3);
    /**
     * A value of 0 makes run return at once, so no scan ever happens.
     */
    private final Integer contractCheckOpne = SystemMessage.getInteger("contract_check_opne", 1);
    /**
     * Number of days before the contract end date at which reminders begin; it is also substituted
     * into the message text.
     */
    private final Integer expireDay = SystemMessage.getInteger("contract_expire_day", 7);
    private final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private final ContractCheckDAO contractCheckDAO = new ContractCheckDAO();
    private final String mailHost = SystemMessage.getString("smtpServer", "");
    private final String sendAddress = SystemMessage.getString("meMail1", "");
    private final String sendPassword = SystemMessage.getString("passwd1", "");
    private static final String REDIS_MSG_TOPIC = "alarm_log";//短邮告警消费消息队列
    private static final Integer REDIS_DEFAULT_DB = 0;

    private static final String ALARM_OBJECT_PHONE = "1";//告警类型为手机号
    private static final String ALARM_OBJECT_EMAIL = "2";//告警类型为邮箱
    private static final FastDateFormat DAY_FORMAT = FastDateFormat.getInstance("yyyyMMdd");
    @Override
    public void run() {
        logger.info("start contract expire check process");
        if (Integer.valueOf(0).equals(contractCheckOpne)) {
            return;
        }
        while (!stop) {
            this.process();
            try {
                // An interruption is logged and the loop continues, so only the stop flag ends the
                // thread.
                sleep(TimeUnit.HOURS.toMillis(scanIntervalHour));
            } catch (InterruptedException e) {
                logger.error("contract expire check process thread error:"+e.getMessage(), e);
            }
        }
        logger.info("contract expire check process thread exit");
    }

    public void process() {
        logger.info("start process contract expire check, current time:{}", FAST_DATE_FORMAT.format(System.currentTimeMillis()));
        try {
            List<ContractBO> contractList = contractCheckDAO.getContractList();
            if (contractList.isEmpty()) {
                logger.info("no contract need to check");
                return;
            }
            for (ContractBO contractBO : contractList) {
                String contractEndTime = contractBO.getContractEndTime();
                if (StringUtils.isBlank(contractEndTime)) {
                    continue;
                }
                // contractEndTime must be in ISO yyyy-MM-dd form; a value that fails to parse
                // throws to the outer catch and ends the scan for the remaining contracts. With
                // expireDay 7, a contract ending in 5 days gives a threshold 2 days ago and
                // alarms. One ending in exactly 7 days gives a threshold of today and does not
                // alarm yet. Contracts already past their end date keep qualifying.
                LocalDate endTime = LocalDate.parse(contractEndTime).minusDays(expireDay);
                LocalDate now = LocalDate.now();
                if (endTime.isBefore(now)) {
                    this.startAlarm(contractBO);
                }
            }
        } catch (Exception e) {
            logger.error("process contract expire check error:"+e.getMessage(), e);
        }
    }


    private void startAlarm(ContractBO contractBO) {
        LocalTime now = LocalTime.now();
        LocalTime startTime = LocalTime.of(6, 0);
        LocalTime endTime = LocalTime.of(23, 0);
        //每个合同每天最多告警1次
        String todayKey = "contract_"+contractBO.getId()+"_"+DAY_FORMAT.format(new Date())+"_alarm";
        //每个合同最多告警7次
        String totalKey = "contract_"+contractBO.getId()+"_alarm";
        // Both bounds are exclusive, so a scan at exactly 06:00 or 23:00, or outside that window,
        // skips the alarm without touching the counters.
        if (now.isAfter(startTime) && now.isBefore(endTime)) {
            String alarmMsg = this.alarmMsg.replace("#company#", contractBO.getFullName())
                    .replace("#endTime#", contractBO.getContractEndTime()).replace("#expireDay#", String.valueOf(expireDay));
            this.alarmCheck(totalKey, todayKey, contractBO, alarmMsg);
        } else {
            logger.warn("当前时间不在早上6点到晚上11点之间, 不允许告警, 当前时间:{}", FAST_DATE_FORMAT.format(System.currentTimeMillis()));
        }
    }

    private void sendSms(String mdn, String content) {
        try {
            if (StringUtils.isBlank(mdn)) {
                logger.warn("告警用户手机号为空,无法发送告警短信,content:{}", content);
                return;
            }
            // Multiple numbers are comma separated, and each becomes its own queued message.
            // Exceptions are caught here so a failed SMS push does not stop the mail push.
            String[] phoneArray = mdn.split(",");
            for (String phone : phoneArray) {
                JSONObject obj = this.buildAlarmObj(ALARM_OBJECT_PHONE, phone, content);
                JedisUtil.lpush(REDIS_DEFAULT_DB, REDIS_MSG_TOPIC, obj.toJSONString());
            }
        }catch (Exception e){
            logger.error("send sms error:"+e.getMessage(), e);
        }
    }

    private void sendMail(String email, String content) {
        try {
            if (StringUtils.isBlank(email)) {
                logger.warn("告警用户邮箱为空,无法发送告警邮件,content:{}", content);
                return;
            }
            String[] emailArray = email.split(",");
            for (String mail : emailArray) {
                JSONObject obj = this.buildAlarmObj(ALARM_OBJECT_EMAIL, mail, content);
                JedisUtil.lpush(REDIS_DEFAULT_DB, REDIS_MSG_TOPIC, obj.toJSONString());
            }
        }catch (Exception e){
            logger.error("send mail error:"+e.getMessage(), e);
        }
    }

    /**
     * 告警判断
     * @param totalKey
     * @param todayKey
     * @param contractBO
     * @param content
     */
    private void alarmCheck(String totalKey, String todayKey, ContractBO contractBO, String content){
        // The date-stamped daily key allows one alarm per contract per day. The first increment
        // sets a 24-hour expiry, and a second attempt on the same day decrements the counter back
        // and returns.
        Long alarmTodayCount = JedisUtil.incr(todayKey);
        if (alarmTodayCount == 1) {
            JedisUtil.expire(todayKey, 24 * 60 * 60);
        }
        if (alarmTodayCount > 1) {
            logger.warn("告警redis key:{},今日已经告警次数超过1次,不再告警", totalKey);
            JedisUtil.decr(todayKey);
            return;
        }
        // The total key counts alarms over a 7-day window that starts at the first alarm. An
        // eighth attempt is undone by decr and returns, though the daily key stays consumed. Once
        // the total key expires, counting starts again.
        Long alarmCount = JedisUtil.incr(totalKey);
        if (alarmCount == 1) {
            JedisUtil.expire(totalKey, 7 * 24 * 60 * 60);
        }
        if (alarmCount > 7) {
            logger.warn("告警redis key:{},已经告警次数超过1次,不再告警", totalKey);
            JedisUtil.decr(totalKey);
            return;
        }
        //发送告警
        this.sendSms(contractBO.getCustomerPhone(), content);
        this.sendMail(contractBO.getCustomerMail(), content);
        logger.info("send alarm msg success, content:{}", content);
    }

    /**
     * 封装写入JedisUtil 对象
     * @param alarmObjectType
     * @param sender
     * @param alarmContent
     * @return
     */
    private JSONObject buildAlarmObj(String alarmObjectType, String sender, String alarmContent){
        JSONObject obj = new JSONObject();
        obj.put("alarmObjectType", alarmObjectType);//告警接收对象类型（1-手机号 2-邮箱）
        // The type decides whether the recipient goes under alarmMdn or alarmEmail; the other
        // fields are fixed values.
        if (ALARM_OBJECT_PHONE.equals(alarmObjectType)) {
            obj.put("alarmMdn", sender);
        } else if (ALARM_OBJECT_EMAIL.equals(alarmObjectType)) {
            obj.put("alarmEmail", sender);
        }
        obj.put("alarmIds", "0");
        obj.put("alarmType", "11");
        obj.put("alarmContent", alarmContent);
        obj.put("msgType", "1");
        return obj;
    }
}
