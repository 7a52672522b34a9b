/*
 * Runs as an endless thread that, every scanTime minutes, reloads the balance alarm rows and
 * checks each enabled channel's remaining quota. The sent count is the total since the configured
 * start day minus an initial value, and it is tested against either a remaining-count threshold or
 * a remaining-percentage threshold. alarmLog throttles through two Redis keys per channel: one
 * whose presence blocks alarms for the configured interval, and a per-day counter that caps how
 * many alarms are sent each day. pushAlarmMsg fills the template and sends it to each listed phone
 * and/or email, saving one record per recipient.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ChannelBalanceDao;
import cn.com.talrolor.entry.ChannelBalanceAlarm;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelBalanceAlarmHandler extends Thread{

    private final Logger logger = LoggerFactory.getLogger(ChannelBalanceAlarmHandler.class);

    private static final String REDIS_MSG_TOPIC = "alarm_log";

    private static final FastDateFormat FAST_DATE_FORMAT_DD = FastDateFormat.getInstance("yyyy-MM-dd");
    private static final FastDateFormat FAST_DATE_FORMAT_FULL = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Mail server and login are read once at class load and used only by toSendMail().
     */
    private static String smtpServer = SystemMessage.getString("smtpServer");
    private static String name1 = SystemMessage.getString("name1");
    private static String password1 = SystemMessage.getString("passwd1");

    private final ChannelBalanceDao dao = new ChannelBalanceDao();

    /**
     * Scan interval in minutes, defaulting to 5 when the setting is absent.
     */
    private final Integer scanTime = SystemMessage.getInteger("channel_balance_scan_interval",5);

    @Override
    public void run() {
        // Only startUp() catches exceptions, so one thrown by the query or by iterating its result
        // ends this thread.
        while (true){
            List<ChannelBalanceAlarm> channelBalanceAlarmList = dao.queryChannelBalanceConfigFormDb();
            logger.info("ChannelBalanceAlarmParser => channelBalanceAlarmList:" + channelBalanceAlarmList);
            for(ChannelBalanceAlarm channelBalanceAlarm : channelBalanceAlarmList){
                 if(channelBalanceAlarm.getEnable() == 1){
                     startUp(channelBalanceAlarm);
                 }
            }
            //当前线程休眠 scanTime 分钟
            try {
                // scanTime * 60 is int arithmetic and the final * 1000L is long; for example, 5
                // gives 300000 ms.
                Thread.sleep(scanTime * 60 * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void startUp(ChannelBalanceAlarm balanceAlarm){
        try {
            //获取当前已发送的总数  ,  配置中设置的那个时间之后的数值
            Long sendCountTotal = dao.getSendCountTotal(balanceAlarm.getChannelId() , balanceAlarm.getInitDay());
            // Example: a total of 12000 with initValue 2000 gives sendCount 10000; a null total
            // throws here and is caught below.
            long sendCount = sendCountTotal - balanceAlarm.getInitValue();
            String alarmRate = balanceAlarm.getAlarmRate();
            String alarmLeft = balanceAlarm.getAlarmLeft();
            //比例和余量都不为空
            if(isValue(alarmRate) && isValue(alarmLeft)){
                //获取余量
                composeLeft(balanceAlarm , sendCount);
            }else if(isValue(alarmLeft)){
                //只配置余量 =》
                composeLeft(balanceAlarm , sendCount);
            }else if(isValue(alarmRate)){
                //只配置了比例
                composeRate(balanceAlarm , sendCount);
            }
        }catch (Exception e){
            // Any parsing, arithmetic or Redis failure for one channel is logged here, and the
            // scan moves on to the next channel.
            logger.info("通道:" + balanceAlarm.getChannelId() + "执行余额检测发生异常:" + e.getMessage(),e);
        }
    }

    private void composeLeft(ChannelBalanceAlarm config,Long sendCount){
        String alarmLeft = config.getAlarmLeft();
        //获取总额度
        Long balance = config.getBalance();
        //剩余条数告警阈值
        long left = Long.parseLong(alarmLeft);
        // Example: balance 50000, sendCount 48000 and threshold 5000 give a remainder of 2000,
        // which is below 5000, so the alarm triggers.
        if((balance - sendCount) < left){
            logger.info(config.getChannelId() + "通道触发剩余条数告警");
            //发送信息
            alarmLog(config , sendCount);
        }
    }


    private void composeRate(ChannelBalanceAlarm config,Long sendCount){
        //获取总额度
        Long balance = config.getBalance();
        //计算剩余量
        long left = (balance - sendCount);
        //剩余量
        BigDecimal leftCount = new BigDecimal(left);
        //总数
        BigDecimal totalCount = new BigDecimal(balance);
        //余额比例 = 剩余量/总量
        double rate = leftCount.divide(totalCount, 2, RoundingMode.UP).doubleValue() * 100;
        // A non-numeric rate throws NumberFormatException, caught in startUp().
        Double configRate = new Double(config.getAlarmRate());
        if(rate < configRate){
            logger.info(config.getChannelId() + "通道触发剩余百分比告警");
            //发送信息
            alarmLog(config , sendCount);
        }
    }

    /**
     * 检查告警间隔和当天告警次数, 满足条件时推送告警
     * @param config
     * @param sendCount
     */
    private void alarmLog(ChannelBalanceAlarm config , Long sendCount){
        //按照配置的通道id作为redis的key 存入
        String alarmKey = "bl_alarm_date_" + config.getChannelId();
        // Only the key's presence matters; it expires after alarmInterval minutes, which reopens
        // alarming.
        if(JedisUtil.exists(alarmKey)){
            logger.info("本次触发时间:" + FAST_DATE_FORMAT_FULL.format(new Date()) + ",未达到间隔时间,不执行发送告警");
            //如果已存在,则说明未到间隔时间, 返回不发送
            return;
        }
        //如果不存在 ,  则获取 alarmTime : 当天发送次数 +1
        String alarmTimesKey = "bl_alarm_times_" + config.getChannelId() + "_" + FAST_DATE_FORMAT_DD.format(new Date());
        Long alarmTimes = JedisUtil.incr(alarmTimesKey);
        // Only the first increment of the day sets a 24-hour expiry, so the key does not linger.
        if(alarmTimes == 1L){
            //当天第一次告警时,设置key过期时间
            JedisUtil.expire(alarmTimesKey , 24 * 60 * 60);
        }
        // Example: with a limit of 3, the fourth trigger increments the counter to 4 and takes the
        // else branch, which restores it to 3.
        if(alarmTimes <= config.getAlarmTimes()){
            //新增时间 存入redis, 并且设置过期时间
            JedisUtil.set(alarmKey ,  String.valueOf(System.currentTimeMillis()));
            // Overwrites the previous set with the value "0" and an expiry of alarmInterval
            // minutes; that expiry is what opens the next window.
            JedisUtil.set(alarmKey, "0", config.getAlarmInterval(), TimeUnit.MINUTES);
            //发送告警消息,   0: 短信  1 : 邮箱 , 2:两者都发
            pushAlarmMsg(config , sendCount);
        }else {
            //这里-1 , 数据恢复
            JedisUtil.incrBy(alarmTimesKey, -1L);
        }
        logger.info("触发告警流程结束,告警次数:" + alarmTimes);
    }

    /**
     * 推送告警信息
     * @param config
     * @param sendCount
     */
    private void pushAlarmMsg(ChannelBalanceAlarm config , Long sendCount){
        String content = config.getAlarmContent();
        String alarmLeft = config.getAlarmLeft();
        String alarmRate = config.getAlarmRate();
        String val = "";
        // Uses the same precedence as startUp(): the count threshold whenever it is set, otherwise
        // the rate.
        if(isValue(alarmLeft) && isValue(alarmRate)){
            val = config.getAlarmLeft();
        }else if(isValue(alarmLeft)){
            val = config.getAlarmLeft();
        }else {
            val = config.getAlarmRate();
        }

        String title = config.getChannelId() + "通道余额监控告警";
        // Fills the template's placeholders; {total} receives the derived sendCount, not the raw
        // total.
        String alarmContent = content.replace("{channelId}",String.valueOf(config.getChannelId()))
                .replace("{balance}" , String.valueOf(config.getBalance()))
                .replace("{total}" , String.valueOf(sendCount))
                .replace("{alarmLeft}" , val);

        // An alarm type other than 0, 1 or 2 sends nothing, even though alarmLog has already
        // counted the alarm and set the interval key.
        if("0".equals(config.getAlarmType())){
            String phones = config.getPhone();
            // Each comma-separated phone gets its own SMS and saved record, the record tagged "1";
            // email records below are tagged "2".
            for(String phone : phones.split(",")){
                toSendSms(alarmContent, phone);
                dao.saveAlarmInfo("5" , "1" , alarmContent , FAST_DATE_FORMAT_FULL.format(new Date()) , phone);
            }
            logger.info("发送短信告警信息:" + content + "通道ID:" + config.getChannelId() + ",发送手机号:" + config.getPhone());
        }else if("1".equals(config.getAlarmType())){
            String emails = config.getEmail();
            for(String email : emails.split(",")) {
                toSendMail(alarmContent, email, title);
                dao.saveAlarmInfo("5" , "2" , alarmContent , FAST_DATE_FORMAT_FULL.format(new Date()) , email);
            }
            logger.info("发送邮箱告警信息:" + content + "通道ID:" + config.getChannelId() + ",发送的邮箱:" + config.getEmail());
        }else if("2".equals(config.getAlarmType())){
            String phones = config.getPhone();
            for(String phone : phones.split(",")){
                toSendSms(alarmContent, phone);
                dao.saveAlarmInfo("5" , "1" , alarmContent , FAST_DATE_FORMAT_FULL.format(new Date()) , phone);
            }
            logger.info("发送短信告警信息:" + alarmContent + "通道ID:" + config.getChannelId() + ",发送手机号:" + phones);
            String emails = config.getEmail();
            for(String email : emails.split(",")) {
                toSendMail(alarmContent, email, title);
                dao.saveAlarmInfo("5" , "2" , alarmContent , FAST_DATE_FORMAT_FULL.format(new Date()) , email);
            }
            logger.info("发送邮箱告警信息:" + alarmContent + "通道ID:" + config.getChannelId() + ",发送的邮箱:" + config.getEmail());
        }
    }

    /**
     * 发送短信
     */
    private void toSendSms(String content, String mobile) {
        AlarmUtil.sendSms(content,mobile);
    }

    /**
     * 发送邮件
     */
    private void toSendMail(String content, String email, String title) {
        AlarmUtil.sendEmail(content, smtpServer, name1, password1,email,title);
    }

    private boolean isValue(String val){
        // Null and empty mean not configured; a whitespace-only value counts as set and then fails
        // numeric parsing.
        return val != null && val.length() > 0;
    }
}
