/*
 * Boots the channel log processing service in one of two modes, chosen by the first command-line
 * argument. With "paDayCron" it configures the database, runs PaDayCountCron once, and then shuts
 * down the connection pools and the Redis pool. Otherwise it configures the database, loads and
 * starts a long list of cached lookup handlers, and builds message consumers for the topics named
 * in the redis_mq_keys setting and in the Redis hash count_submit_batch. Unless server_type is
 * "slave", it also starts the summary, fee, audit, alarm and report-resend worker threads plus
 * three daily Quartz jobs. A JVM shutdown hook closes the consumers first, then the workers
 * started under the same server_type test, then the shared handlers.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.consumer.ChannelSpeedMqConsumer;
import cn.com.talrolor.channel.consumer.MsgConsumer;
import cn.com.talrolor.channel.consumer.RedisMqConsumer;
import cn.com.talrolor.channel.parser.AimAbilityFilterHandler;
import cn.com.talrolor.channel.parser.ChannelArriveAlarmParser;
import cn.com.talrolor.channel.parser.ChannelMdnLimitHandler;
import cn.com.talrolor.channel.parser.ChannelOverStockAlarmParser;
import cn.com.talrolor.channel.parser.ChannelReduceAlarmParser;
import cn.com.talrolor.channel.parser.InterRemainAlarmParser;
import cn.com.talrolor.channel.parser.LongReportSumParser;
import cn.com.talrolor.channel.parser.MmsTemplateSignBufferHandler;
import cn.com.talrolor.channel.parser.SendCountStrategyConfigHandler;
import cn.com.talrolor.channel.parser.SendCountStrategyConfigMonitorParser;
import cn.com.talrolor.channel.parser.SpApiSmsMonitorAlarmParser;
import cn.com.talrolor.channel.parser.SpDayLimitMonitorAlarmParser;
import cn.com.talrolor.channel.parser.SpDelayAlarmParser;
import cn.com.talrolor.channel.parser.SpRemainAlarmParser;
import cn.com.talrolor.channel.parser.SpSmsAlarmAutoSwitchParser;
import cn.com.talrolor.channel.parser.SpSmsArriveAlarmParser;
import cn.com.talrolor.channel.parser.SyncBalanceParser;
import cn.com.talrolor.channel.parser.handler.AutoGenerateMmsChannelTemplateHandler;
import cn.com.talrolor.channel.parser.handler.AutoRemoveSignExtendHandler;
import cn.com.talrolor.channel.parser.handler.AutoSwitchStartHandler;
import cn.com.talrolor.channel.parser.handler.ChanelLimitHandler;
import cn.com.talrolor.channel.parser.handler.ChannelAccessNumHandler;
import cn.com.talrolor.channel.parser.handler.ChannelBackCodeHandler;
import cn.com.talrolor.channel.parser.handler.ChannelBalanceAlarmHandler;
import cn.com.talrolor.channel.parser.handler.ChannelBlackSendLimitHandler;
import cn.com.talrolor.channel.parser.handler.ChannelHistoryReduceHandler;
import cn.com.talrolor.channel.parser.handler.ChannelIdAccessHandler;
import cn.com.talrolor.channel.parser.handler.ChannelRealPhoneConfig;
import cn.com.talrolor.channel.parser.handler.ChannelReturnBlackAutoCacheConfigHandler;
import cn.com.talrolor.channel.parser.handler.ContractExpireCheckHandler;
import cn.com.talrolor.channel.parser.handler.DeductSqlHandler;
import cn.com.talrolor.channel.parser.handler.DeductTaskReSendHandler;
import cn.com.talrolor.channel.parser.handler.DeductTemplateSqlHandler2;
import cn.com.talrolor.channel.parser.handler.FailReportAgainSendHandler;
import cn.com.talrolor.channel.parser.handler.FailReportAgainSendHandlerV2;
import cn.com.talrolor.channel.parser.handler.GlobalLimitHandler;
import cn.com.talrolor.channel.parser.handler.MMSCMPPChannelIdHandler;
import cn.com.talrolor.channel.parser.handler.MmsFailReportAgainSendHandlerV2;
import cn.com.talrolor.channel.parser.handler.ModifyAuditPlatformTaskHandler;
import cn.com.talrolor.channel.parser.handler.ModifyAuditTaskHandler;
import cn.com.talrolor.channel.parser.handler.PhonePoolChannlHandler;
import cn.com.talrolor.channel.parser.handler.ReReportTaskHandler;
import cn.com.talrolor.channel.parser.handler.ReportCodeHandler;
import cn.com.talrolor.channel.parser.handler.ReportReturnCodeHandler;
import cn.com.talrolor.channel.parser.handler.SignChannelHandler;
import cn.com.talrolor.channel.parser.handler.SmsChannelReplaySpMapHandler;
import cn.com.talrolor.channel.parser.handler.SmsPhonePoolTaskHandle;
import cn.com.talrolor.channel.parser.handler.SpHttpAndBillSpeedHandler;
import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.channel.parser.handler.SpProvinceSignHandler;
import cn.com.talrolor.channel.parser.handler.SpSignExtendConfigNewHandler;
import cn.com.talrolor.channel.parser.handler.UnKnowIntReportCrontabTask;
import cn.com.talrolor.channel.parser.handler.UnKnowReportCrontabTask;
import cn.com.talrolor.channel.parser.handler.UnKnowReportTaskHandler;
import cn.com.talrolor.channel.parser.handler.UserInfoHandler;
import cn.com.talrolor.channel.parser.handler.WordChannelAccessNumHandler;
import cn.com.talrolor.channel.parser.handler.XuniSendRuleConfigSyncHandler;
import cn.com.talrolor.channel.summary.AuditApiTaskThread;
import cn.com.talrolor.channel.summary.AuditCronTaskThread;
import cn.com.talrolor.channel.summary.AuditMmsTaskThread;
import cn.com.talrolor.channel.summary.AuditTaskCountThread;
import cn.com.talrolor.channel.summary.AuditTaskThread;
import cn.com.talrolor.channel.summary.AuditwebMmsTaskThread;
import cn.com.talrolor.channel.summary.CMPPReportPushAgainThread;
import cn.com.talrolor.channel.summary.CmppSpSummaryThread;
import cn.com.talrolor.channel.summary.DeductSmsProcessThread;
import cn.com.talrolor.channel.summary.HttpReportPushAgainThread;
import cn.com.talrolor.channel.summary.InsertSmsArriveMongoThread;
import cn.com.talrolor.channel.summary.InterAuditApiTaskThread;
import cn.com.talrolor.channel.summary.InterInsertSmsArriveMongoThread;
import cn.com.talrolor.channel.summary.MmsProvinceSummaryThread;
import cn.com.talrolor.channel.summary.MmsSpSummaryThread;
import cn.com.talrolor.channel.summary.PhonePoolThread;
import cn.com.talrolor.channel.summary.SignExtendUploadThread;
import cn.com.talrolor.channel.summary.SmsApiSendTaskSummaryThread;
import cn.com.talrolor.channel.summary.SmsSendTaskSummaryThread;
import cn.com.talrolor.channel.summary.SmsSpSummaryThread;
import cn.com.talrolor.channel.summary.SmsSpUidSummaryThread;
import cn.com.talrolor.channel.summary.SmsTaskSummaryThread;
import cn.com.talrolor.channel.summary.SpDeductFeeThread;
import cn.com.talrolor.channel.summary.SpDeductMoneyThread;
import cn.com.talrolor.channel.summary.SpFeeDayReturnThread;
import cn.com.talrolor.channel.summary.SpLossAlarmThread;
import cn.com.talrolor.channel.summary.SpMmsReturnFeeDelayThread;
import cn.com.talrolor.channel.summary.SpMmsReturnFeeThread;
import cn.com.talrolor.channel.summary.SpReturnFeeDelayThread;
import cn.com.talrolor.channel.summary.SpReturnFeeThread;
import cn.com.talrolor.channel.summary.SpReturnMoneyThread;
import cn.com.talrolor.channel.summary.SpSubFeeDayReturnThread;
import cn.com.talrolor.channel.summary.StatSpAlarmNumJob;
import cn.com.talrolor.channel.summary.StatSpChannelNumJob;
import cn.com.talrolor.channel.summary.StatSpGetReportNumJob;
import cn.com.talrolor.channel.summary.UnKnowReportProcessThread;
import cn.com.talrolor.channel.summary.UpdateDeductTaskThread;
import cn.com.talrolor.util.AimRemoteTemplateHandler;
import cn.com.talrolor.util.AutoRemoveSignConfigRefreshUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.GroupChannelsAndWeightRefreshUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.MdnProvinceUtil;
import cn.com.talrolor.util.SpDirectChannelMappingHandler;
import cn.com.talrolor.util.SystemConfigRefreshUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.logicalcobwebs.proxool.ProxoolFacade;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has no instance state; everything lives in static fields read from SystemMessage when the class
 * loads and in local variables of main that the shutdown hook captures.
 */
public class RedisMain {

    /**
     * Read once when the class loads, falling back to 30 when update_submit_intervaltime is not
     * configured; it becomes the second constructor argument of both Mongo insert threads created
     * further down.
     */
    private static Integer UPDATE_SUBMIT_INTERVALTIME = SystemMessage.getInteger("update_submit_intervaltime", 30);

    private static String userMongoFlag = SystemMessage.getString("userMongoFlag");
    private static Logger log = LoggerFactory.getLogger(RedisMain.class);

    /**
     * Runs one of two paths: a one-shot daily count that cleans up and returns, or the
     * long-running service that keeps its threads alive and relies on the shutdown hook for
     * cleanup. Example: "java RedisMain paDayCron" takes the first path; no arguments, or
     * "paDayCron2", takes the second.
     */
    public static void main(String[] args) {

        // Only args[0] is compared, with an exact, case-sensitive equals, and any extra arguments
        // are ignored. A null or empty array falls through to the service path.
        if (args != null && args.length > 0 && "paDayCron".equals(args[0])) {
            // The database configuration is set up before anything else on both paths, ahead of
            // any handler or cron object being created.
            DbUtil.configure();
            new PaDayCountCron().process();
            // After the single run, ProxoolFacade.shutdown(0) closes the Proxool connection pools
            // with no delay, and the Redis pool is closed next. This path registers no shutdown
            // hook.
            ProxoolFacade.shutdown(0);
            JedisUtil.closePool();
        } else {
            DbUtil.configure();
            // Handlers here follow a load-then-start order: process() runs to completion on the
            // main thread before start() is called and before main moves on to the next handler.
            // SpInfoHandler goes first and is closed in the shutdown hook through spHandler.
            SpInfoHandler spHandler = SpInfoHandler.getInstance();
            spHandler.process();
            spHandler.start();
            XuniSendRuleConfigSyncHandler xuniSendRuleConfigSyncHandler = XuniSendRuleConfigSyncHandler.getInstance();
            xuniSendRuleConfigSyncHandler.process();
            xuniSendRuleConfigSyncHandler.start();
            PhonePoolChannlHandler phonePoolChannlHandler = PhonePoolChannlHandler.getInstance();
            phonePoolChannlHandler.process();
            phonePoolChannlHandler.start();

            SignChannelHandler signChannelHandler = SignChannelHandler.getInstance();
            // SignChannelHandler only gets fistProcess(); it is neither started nor closed here.
            signChannelHandler.fistProcess();

            SystemConfigRefreshUtil systemConfigRefreshUtil = SystemConfigRefreshUtil.getInstance();
            systemConfigRefreshUtil.process();
            systemConfigRefreshUtil.start();
            // This handler and the three after it are started without a prior process() call in
            // this method.
            ChannelBlackSendLimitHandler channelBlackSendLimitHandler = ChannelBlackSendLimitHandler.getInstance();
            channelBlackSendLimitHandler.start();
            // The returned instance is discarded, so the call is made only for whatever
            // getInstance does when first invoked. GroupChannelsAndWeightRefreshUtil and
            // SpDirectChannelMappingHandler below are touched the same way.
            GlobalLimitHandler.getInstance();
            SmsChannelReplaySpMapHandler smsChannelReplaySpMapHandler = SmsChannelReplaySpMapHandler.getInstance();
            smsChannelReplaySpMapHandler.start();
            DeductSqlHandler deductSqlHandler = DeductSqlHandler.getInstance();
            deductSqlHandler.start();
            DeductTemplateSqlHandler2 deductTemplateSqlHandler2 = DeductTemplateSqlHandler2.getInstance();
            deductTemplateSqlHandler2.start();
            UserInfoHandler userHandler = UserInfoHandler.getInstance();
            userHandler.process();
            userHandler.start();
            // ReportCodeHandler and ReportReturnCodeHandler are built with new rather than a
            // getInstance accessor. Only process() runs on them, and both are closed in the
            // shutdown hook through these locals.
            ReportCodeHandler codeHandler = new ReportCodeHandler();
            codeHandler.process();

            ReportReturnCodeHandler reportReturnCodeHandler = new ReportReturnCodeHandler();
            reportReturnCodeHandler.process();

            // ChannelAccessNumHandler gets process() but no start(), yet it is still closed in the
            // shutdown hook.
            ChannelAccessNumHandler channelAccessNumHandler = ChannelAccessNumHandler.getInstance();
            channelAccessNumHandler.process();
            ChannelIdAccessHandler channelIdAccessHandler = ChannelIdAccessHandler.getInstance();
            channelIdAccessHandler.process();
            channelIdAccessHandler.start();
            // MMSCMPPChannelIdHandler is obtained through its gechannelIdHandler accessor and then
            // follows the same process-then-start order.
            MMSCMPPChannelIdHandler mmscmppChannelIdHandler = MMSCMPPChannelIdHandler.gechannelIdHandler();
            mmscmppChannelIdHandler.process();
            mmscmppChannelIdHandler.start();
            // ChannelMdnLimitHandler and ChanelLimitHandler both use process-then-start; only
            // ChanelLimitHandler is closed in the hook, through channelLimit.
            ChannelMdnLimitHandler limit = ChannelMdnLimitHandler.getInstance();
            limit.process();
            limit.start();
            ChanelLimitHandler channelLimit = ChanelLimitHandler.getInstance();
            channelLimit.process();
            channelLimit.start();
            // AimRemoteTemplateHandler gets process() only and is closed in the hook;
            // MmsTemplateSignBufferHandler just below gets start() only.
            AimRemoteTemplateHandler aimRemoteTemplateHandler = AimRemoteTemplateHandler.getInstance();
            aimRemoteTemplateHandler.process();

            MmsTemplateSignBufferHandler mmsTemplateSignBufferHandler = MmsTemplateSignBufferHandler.getInstance();
            mmsTemplateSignBufferHandler.start();

            WordChannelAccessNumHandler wordChannelAccessNumHandler = WordChannelAccessNumHandler.getInstance();
            wordChannelAccessNumHandler.process();

            GroupChannelsAndWeightRefreshUtil.getInstance();

            ChannelReturnBlackAutoCacheConfigHandler channelReturnBlackAutoCacheConfigHandler = ChannelReturnBlackAutoCacheConfigHandler.getInstance();
            channelReturnBlackAutoCacheConfigHandler.process();
            channelReturnBlackAutoCacheConfigHandler.start();

            // SendCountStrategyConfigHandler only has process() called here. The separate
            // SendCountStrategyConfigMonitorParser created later is the one that gets started, and
            // only on non-slave servers.
            SendCountStrategyConfigHandler sendCountStrategyConfigHandler = SendCountStrategyConfigHandler.getInstance();
            sendCountStrategyConfigHandler.process();

            SpDirectChannelMappingHandler.getInstance();

            // 彩信模板审核线程
            AuditMmsTaskThread auditMmsTaskThread = new AuditMmsTaskThread(2);
            //彩信批量的模板审核线程
            AuditMmsTaskThread auditMmsBatchTaskThread = new AuditMmsTaskThread(-1);
            // 彩信模板审核失败的模板线程
            AuditMmsTaskThread failauditMmsTaskThread = new AuditMmsTaskThread(3);

            // Unlike the mode-numbered audit threads around it, this one takes no argument. None
            // of the audit threads start at construction; they start only inside the non-slave
            // block.
            AuditwebMmsTaskThread auditWebMmsTaskThread = new AuditwebMmsTaskThread();


            // 网关彩信的模板审核线程
            AuditTaskThread auditTaskThread = new AuditTaskThread();
            // 接口模板审核线程
            AuditApiTaskThread auditApiTaskThread = new AuditApiTaskThread(2);
            // 接口模板审核失败的模板线程
            AuditApiTaskThread failauditApiTaskThread = new AuditApiTaskThread(3);

            // 内转接口模板审核线程
            InterAuditApiTaskThread interAuditApiTaskThread = new InterAuditApiTaskThread(2);
            // 内转接口模板审核失败的模板线程
            InterAuditApiTaskThread interFailauditApiTaskThread = new InterAuditApiTaskThread(3);

            // Report re-push runs in three tiers, each a (pushnum, duration) pair: (0, 60), (1,
            // 180) and (2, 600). The CMPP and HTTP variants get identical pairs, giving six
            // threads in all.
            int pushnum = 0;
            int duration = 60;
            CMPPReportPushAgainThread reportPushAgainThread = new CMPPReportPushAgainThread(pushnum, duration);
            int pushnum1 = 1;
            int duration1 = 180;
            CMPPReportPushAgainThread reportPushAgainThread1 = new CMPPReportPushAgainThread(pushnum1, duration1);
            int pushnum2 = 2;
            int duration2 = 600;
            CMPPReportPushAgainThread reportPushAgainThread2 = new CMPPReportPushAgainThread(pushnum2, duration2);
            // Only the third tier, pushnum 2 with duration 600, is flagged as last, and the HTTP
            // variant below does the same.
            reportPushAgainThread2.setIslast(true);
            // The same locals are reset to the same values and reused for the HTTP threads. The
            // CMPP threads already received their ints by value, so this reassignment does not
            // affect them.
            pushnum = 0;
            duration = 60;
            HttpReportPushAgainThread httpReportPushAgainThread = new HttpReportPushAgainThread(pushnum, duration);
            pushnum1 = 1;
            duration1 = 180;
            HttpReportPushAgainThread httpReportPushAgainThread1 = new HttpReportPushAgainThread(pushnum1, duration1);
            pushnum2 = 2;
            duration2 = 600;
            HttpReportPushAgainThread httpReportPushAgainThread2 = new HttpReportPushAgainThread(pushnum2, duration2);
            httpReportPushAgainThread2.setIslast(true);

            // redis_mq_keys is a comma-separated list of topic names and must be set, since split
            // is called on it directly. split does not trim, so "a, b" yields " b", which would
            // not equal any of the exact topic names compared below.
            String mq_topics = SystemMessage.getString("redis_mq_keys");
            String[] topics = mq_topics.split(",");
            // MdnProvinceUtil.init() is called after the topic list is read and before any
            // consumer is constructed.
            MdnProvinceUtil.init();

            // ChannelBackCodeHandler and ChannelRealPhoneConfig are plain new instances using
            // process() then start(), on every server type.
            ChannelBackCodeHandler channelBackCodeHandler = new ChannelBackCodeHandler();
            channelBackCodeHandler.process();
            channelBackCodeHandler.start();

            ChannelRealPhoneConfig channelRealPhoneConfig = new ChannelRealPhoneConfig();
            channelRealPhoneConfig.process();
            channelRealPhoneConfig.start();

            // The arrival alarm parser uses init() before start(). It runs regardless of
            // server_type and is closed in the hook outside the slave check.
            ChannelArriveAlarmParser channelArriveAlarmParser = new ChannelArriveAlarmParser();
            channelArriveAlarmParser.init();
            channelArriveAlarmParser.start();

            // mq_type selects the consumer layout. Exactly "rocket" splits the topics between two
            // consumer types; any other value, including unset, consumes every topic from Redis.
            String mq_type = SystemMessage.getString("mq_type");
            // mcs is indexed in step with topics, so mcs[i] belongs to topics[i]. Slots for
            // Redis-routed topics stay null, and in the non-rocket branch every slot stays null.
            // Both collections are final so the anonymous shutdown hook can capture them.
            final MsgConsumer[] mcs = new MsgConsumer[topics.length];
            final List<RedisMqConsumer> rcs = new ArrayList<RedisMqConsumer>(topics.length);

            if ("rocket".equals(mq_type)) {
                for (int i = 0; i < topics.length; i++) {
                    // these topics are always consumed from redis, the rest go through MsgConsumer
                    if ("stop_chatbot".equals(topics[i]) || "telecom_unicom_csp_msg".equals(topics[i])
                            || "api_aim_url_custId".equals(topics[i]) || "aim_resource_report".equals(topics[i])
                            || "mms_cb_up_file".equals(topics[i]) || "mms_cb_up_f_s".equals(topics[i])
                            || "mms_temp_notify_s".equals(topics[i]) || "csp_msg".equals(topics[i])
                            || "alarm_log".equals(topics[i]) || "deduct_sms_record".equals(topics[i])
                            || "deduct_sms".equals(topics[i]) || "updateBlackPhone".equals(topics[i])
                            || "updateTaskStatus".equals(topics[i])
                            || "routingPhone".equals(topics[i])
                            || "sign_extend".equals(topics[i])
                            || "deduct_sms_mdn".equals(topics[i]) || "deduct_sms_mdn_slow".equals(topics[i]) || "long_sms_fail".equals(topics[i])) {
                        // Example: redis_mq_keys "deduct_sms,foo" with mq_type rocket puts a
                        // RedisMqConsumer for deduct_sms into rcs and a MsgConsumer for foo into
                        // mcs[1], leaving mcs[0] null.
                        RedisMqConsumer ss = new RedisMqConsumer(topics[i]);
                        rcs.add(ss);
                    } else {
                        MsgConsumer s = new MsgConsumer(topics[i]);
                        mcs[i] = s;
                    }
                }

                // This is a substring test on the whole setting, not an exact topic match, so any
                // topic name containing sms_channel_speed triggers it. If sms_channel_speed itself
                // is listed, it is not in the Redis list above, so in rocket mode it ends up with
                // both a MsgConsumer and this RedisMqConsumer.
                if (mq_topics.contains("sms_channel_speed")) {
                    RedisMqConsumer smsChannelSpeed = new RedisMqConsumer("sms_channel_speed");
                    rcs.add(smsChannelSpeed);
                }
                // Every field name of the Redis hash count_submit_batch becomes an extra
                // RedisMqConsumer, and the field values are not read. A null or empty hash adds
                // nothing. The hash is read only once at startup, so fields added later get no
                // consumer while this process runs.
                Map<String, String> submitBatch = JedisUtil.hgetAll("count_submit_batch");
                if (submitBatch != null && submitBatch.size() > 0) {
                    for (Map.Entry<String, String> entry : submitBatch.entrySet()) {
                        String key = entry.getKey();
                        RedisMqConsumer mqc = new RedisMqConsumer(key);
                        rcs.add(mqc);
                    }
                }
            } else {
                // Without rocket, each configured topic gets a RedisMqConsumer, including those
                // that would otherwise go to MsgConsumer.
                for (int i = 0; i < topics.length; i++) {
                    RedisMqConsumer s = new RedisMqConsumer(topics[i]);
                    rcs.add(s);
                }
                // This is the same count_submit_batch expansion as in the rocket branch, so these
                // consumers exist in both modes.
                Map<String, String> submitBatch = JedisUtil.hgetAll("count_submit_batch");
                if (submitBatch != null && submitBatch.size() > 0) {
                    for (Map.Entry<String, String> entry : submitBatch.entrySet()) {
                        String key = entry.getKey();
                        RedisMqConsumer mqc = new RedisMqConsumer(key);
                        rcs.add(mqc);
                    }
                }
            }
            RedisMqConsumer deduct_sms_indb_mq = null;
            // This is another substring test: "deduct_sms_mdn" alone in redis_mq_keys also
            // matches, because contains looks anywhere in the string, and adds the deduct_sms_indb
            // consumer. It runs after both branches, so it applies in either mq_type mode.
            if (mq_topics.contains("deduct_sms")) {
                deduct_sms_indb_mq = new RedisMqConsumer("deduct_sms_indb");
                rcs.add(deduct_sms_indb_mq);
            }

            // server_type equal to "slave" limits this process to the consumers and the components
            // started outside the block below. Any other value, including unset, also runs the
            // worker threads in that block.
            String server_type = SystemMessage.getString("server_type");

            // The worker objects are constructed on every server type, but start() runs only
            // inside the non-slave block below, and the hook closes many of them under the same
            // server_type test.
            SmsSendTaskSummaryThread smsSendTaskSummaryThread = new SmsSendTaskSummaryThread();
            SmsApiSendTaskSummaryThread smsApiSendTaskSummaryThread = new SmsApiSendTaskSummaryThread();
            CmppSpSummaryThread cmppSpSummaryThread = new CmppSpSummaryThread();
            SpReturnFeeThread spReturnFeeThread = new SpReturnFeeThread();
            SpMmsReturnFeeThread spMmsReturnFeeThread = new SpMmsReturnFeeThread();
            SpReturnMoneyThread spReturnMoneyThread = new SpReturnMoneyThread();
            // Both Mongo insert threads get 0 and the configured interval as constructor
            // arguments, and they receive explicit names before they start.
            InsertSmsArriveMongoThread t1 = new InsertSmsArriveMongoThread(0, UPDATE_SUBMIT_INTERVALTIME);
            InterInsertSmsArriveMongoThread t2 = new InterInsertSmsArriveMongoThread(0, UPDATE_SUBMIT_INTERVALTIME);
            SpDeductFeeThread spDeductFeeThread = new SpDeductFeeThread();
            SpDeductMoneyThread spDeductMoneyThread = new SpDeductMoneyThread();
            UpdateDeductTaskThread updateDeductTaskThread = new UpdateDeductTaskThread();
            SmsSpUidSummaryThread smsSpUidSummaryThread = new SmsSpUidSummaryThread();
            SmsSpSummaryThread smsSpSummaryThread = new SmsSpSummaryThread();
            MmsSpSummaryThread mmsSpSummaryThread = new MmsSpSummaryThread();
            MmsProvinceSummaryThread mmsProvinceSummaryThread = new MmsProvinceSummaryThread();
            // DeductTaskReSendFlag defaults to 0, which creates the resend handler. Any other
            // value leaves deductTaskReSendHandler null, and the later start() is guarded by the
            // same test, so the null is not dereferenced.
            Integer deductTaskReSendFlag = SystemMessage.getInteger("DeductTaskReSendFlag", 0);
            DeductTaskReSendHandler deductTaskReSendHandler = null;
            if (deductTaskReSendFlag == 0) {
                deductTaskReSendHandler = new DeductTaskReSendHandler();
            }
            // The three deduct processors share one class and differ only by the constructor
            // argument 0, 3 or 6.
            DeductSmsProcessThread deductSmsSuccThread = new DeductSmsProcessThread(0);
            DeductSmsProcessThread deductSmsFailThread = new DeductSmsProcessThread(3);
            DeductSmsProcessThread deductSmsAheadSuccessThread = new DeductSmsProcessThread(6);
            UnKnowReportCrontabTask unKnowReportCrontabTask = new UnKnowReportCrontabTask();
            UnKnowIntReportCrontabTask unKnowIntReportCrontabTask = new UnKnowIntReportCrontabTask();
            UnKnowReportProcessThread unKnowReportProcessThread = new UnKnowReportProcessThread(0);
            FailReportAgainSendHandlerV2 failReportAgainSendHandlerV2 = new FailReportAgainSendHandlerV2();
            FailReportAgainSendHandler failReportAgainSendHandlerV1 = new FailReportAgainSendHandler();
            MmsFailReportAgainSendHandlerV2 mmsFailReportAgainSendHandler = new MmsFailReportAgainSendHandlerV2();
            SmsPhonePoolTaskHandle smsPhonePoolTaskHandle = new SmsPhonePoolTaskHandle();
            SpReturnFeeDelayThread spReturnFeeDelayThread = new SpReturnFeeDelayThread();
            SpMmsReturnFeeDelayThread spMmsReturnFeeDelayThread = new SpMmsReturnFeeDelayThread();
            SpFeeDayReturnThread spFeeDayReturnThread = new SpFeeDayReturnThread();
            SpSubFeeDayReturnThread spSubFeeDayReturnThread = new SpSubFeeDayReturnThread();
            //接口模板自审
            AuditCronTaskThread auditCronTaskThread = new AuditCronTaskThread(2);
            //接口自审模板失败，再次提交过去审核
            AuditCronTaskThread failCronTaskThread = new AuditCronTaskThread(3);

            // These two are started right away on every server type, before the slave check. No
            // reference is kept, so the shutdown hook does not close them.
            new SpSmsAlarmAutoSwitchParser().start();
            new AutoSwitchStartHandler().start();
            SpLossAlarmThread spLossAlarmThread = new SpLossAlarmThread();
            ChannelBalanceAlarmHandler balanceAlarmHandler = new ChannelBalanceAlarmHandler();
            PhonePoolThread phonePoolThread = new PhonePoolThread();
            SmsTaskSummaryThread smsTaskSummaryThread = new SmsTaskSummaryThread();
            SpProvinceSignHandler spProvinceSignHandler = new SpProvinceSignHandler();
            InterRemainAlarmParser remainAlarmParser = new InterRemainAlarmParser();
            AimAbilityFilterHandler aimAbilityFilterHandler = new AimAbilityFilterHandler();
            ContractExpireCheckHandler contractExpireCheckHandler = new ContractExpireCheckHandler();
            SyncBalanceParser syncBalanceParser = new SyncBalanceParser();

            // It is obtained as a singleton here but started and closed only on non-slave servers,
            // as are the new instance after it and SpSignExtendConfigNewHandler.
            AutoRemoveSignConfigRefreshUtil autoRemoveSignConfigRefreshUtil = AutoRemoveSignConfigRefreshUtil.getInstance();

            AutoRemoveSignExtendHandler autoRemoveSignExtendHandler = new AutoRemoveSignExtendHandler();

            SpSignExtendConfigNewHandler spSignExtendConfigNewHandler = SpSignExtendConfigNewHandler.getInstance();

            LongReportSumParser longReportSumParser = new LongReportSumParser();

            SendCountStrategyConfigMonitorParser sendCountStrategyConfigMonitorParser = new SendCountStrategyConfigMonitorParser();

            AutoGenerateMmsChannelTemplateHandler autoGenerateMmsChannelTemplateHandler = new AutoGenerateMmsChannelTemplateHandler();
            // Everything in this block runs only when server_type is not "slave". A slave process
            // keeps its consumers and handlers but runs none of these summary, fee, audit, alarm
            // or resend workers.
            if (!"slave".equals(server_type)) {
                autoGenerateMmsChannelTemplateHandler.start();
                smsPhonePoolTaskHandle.start();
                smsSendTaskSummaryThread.start();
                smsApiSendTaskSummaryThread.start();
                cmppSpSummaryThread.start();

                spReturnFeeThread.start();
                // Uncaught exceptions that end SpReturnFeeThread are logged through this class's
                // logger with the message shown; this is the only worker here given such a
                // handler.
                spReturnFeeThread.setUncaughtExceptionHandler((t, e) -> {
                    log.error("SpReturnFeeThread has exception", e);
                });
                spMmsReturnFeeThread.start();
                spReturnMoneyThread.start();
                spDeductFeeThread.start();
                spDeductMoneyThread.start();
                updateDeductTaskThread.start();
                smsSpUidSummaryThread.start();
                smsSpSummaryThread.start();
                mmsSpSummaryThread.start();
                mmsProvinceSummaryThread.start();
                new SignExtendUploadThread().start();
                new SpHttpAndBillSpeedHandler().start();
                // The daily statistics jobs read yesterday's hashes, once a day at 01:00.
                try {
                    // Quartz's default scheduler from StdSchedulerFactory is used. Each job class
                    // gets its own JobDetail and trigger, both built without explicit keys, so
                    // Quartz generates their names. The cron fires at hour 1, minute 0 in the
                    // JVM's default time zone.
                    Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
                    for (Class<? extends org.quartz.Job> job : new Class[] {StatSpAlarmNumJob.class, StatSpChannelNumJob.class, StatSpGetReportNumJob.class}) {
                        scheduler.scheduleJob(JobBuilder.newJob(job).build(),
                                TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.dailyAtHourAndMinute(1, 0)).build());
                    }
                    // start() is reached only if all three jobs were scheduled. An exception from
                    // any scheduleJob call jumps to the catch, leaving earlier jobs registered but
                    // the scheduler not started.
                    scheduler.start();
                } catch (Exception e) {
                    // A scheduling failure is logged and startup continues with the remaining
                    // workers instead of leaving main.
                    log.error("schedule stat jobs error", e);
                }
                spReturnFeeDelayThread.start();
                spMmsReturnFeeDelayThread.start();
                spFeeDayReturnThread.start();
                spSubFeeDayReturnThread.start();
                balanceAlarmHandler.start();
                spLossAlarmThread.start();
                new SpApiSmsMonitorAlarmParser().start();
                new SpSmsArriveAlarmParser().start();
                new SpDayLimitMonitorAlarmParser().start();
                new SpDelayAlarmParser().start();
                new ChannelOverStockAlarmParser().start();
                new ChannelReduceAlarmParser().start();
                new SpRemainAlarmParser().start();
                new ReReportTaskHandler().start();
                new ModifyAuditTaskHandler().start();
                new ModifyAuditPlatformTaskHandler().start();
                failReportAgainSendHandlerV2.start();
                failReportAgainSendHandlerV1.start();
                mmsFailReportAgainSendHandler.start();
                new AuditTaskCountThread().start();
                new UnKnowReportTaskHandler().start();
                new ChannelHistoryReduceHandler().start();

                // ChannelSpeedMqConsumer is only constructed: no start() is called and no
                // reference is kept, so only its constructor runs here.
                new ChannelSpeedMqConsumer();
                reportPushAgainThread.start();
                reportPushAgainThread1.start();
                reportPushAgainThread2.start();
                httpReportPushAgainThread.start();
                httpReportPushAgainThread1.start();
                httpReportPushAgainThread2.start();
                auditApiTaskThread.start();
                failauditApiTaskThread.start();
                interAuditApiTaskThread.start();
                interFailauditApiTaskThread.start();
                auditCronTaskThread.start();
                failCronTaskThread.start();
                // This is the same flag test as at construction, so start() is called only when
                // the handler was created.
                if (deductTaskReSendFlag == 0) {
                    deductTaskReSendHandler.start();
                }
                deductSmsSuccThread.start();
                deductSmsFailThread.start();
                deductSmsAheadSuccessThread.start();
                unKnowReportCrontabTask.start();
                unKnowIntReportCrontabTask.start();
                unKnowReportProcessThread.start();
                auditMmsTaskThread.start();
                auditMmsBatchTaskThread.start();
                failauditMmsTaskThread.start();
                auditWebMmsTaskThread.start();
                auditTaskThread.start();
                phonePoolThread.start();
                smsTaskSummaryThread.start();
                spProvinceSignHandler.start();
                remainAlarmParser.start();
                aimAbilityFilterHandler.start();
                contractExpireCheckHandler.start();
                syncBalanceParser.start();
                autoRemoveSignConfigRefreshUtil.start();
                autoRemoveSignExtendHandler.start();
                spSignExtendConfigNewHandler.start();
                longReportSumParser.start();
                sendCountStrategyConfigMonitorParser.start();

                // The names are set before start() so the two Mongo insert threads can be told
                // apart in thread dumps and logs.
                t1.setName("InsertSmsArriveMongoThread");
                t1.start();
                t2.setName("InterInsertSmsArriveMongoThread");
                t2.start();
            }
            // close consumers and worker threads when the JVM shuts down
            Runtime.getRuntime().addShutdownHook(new Thread() {
                // The hook runs when the JVM begins an orderly shutdown, such as a normal exit or
                // SIGTERM, but not on a forced kill. It closes the message consumers first, then
                // the non-slave workers, then the components shared by both server types.
                @Override
                public void run() {
                    log.info("clean channel-log-parser work.");
                    // Slots left null by the rocket split are skipped, as is every slot in
                    // non-rocket mode.
                    if (mcs != null) {
                        for (int i = 0; i < mcs.length; i++) {
                            MsgConsumer mc = mcs[i];
                            if (mc != null) {
                                mc.close();
                            }
                        }
                    }

                    // Every Redis consumer, including the count_submit_batch and deduct_sms_indb
                    // ones, is closed in the order it was added.
                    if (rcs != null) {
                        for (int i = 0; i < rcs.size(); i++) {
                            RedisMqConsumer rc = rcs.get(i);
                            if (rc != null) {
                                rc.close();
                            }
                        }
                    }


                    // This mirrors the start-up test, so on a slave server these workers, which
                    // were constructed but not started there, are not closed here either.
                    if (!"slave".equals(server_type)) {
                        smsPhonePoolTaskHandle.close();
                        smsSendTaskSummaryThread.close();
                        smsApiSendTaskSummaryThread.close();
                        cmppSpSummaryThread.close();
                        spReturnFeeThread.close();
                        spMmsReturnFeeThread.close();
                        spReturnMoneyThread.close();
                        spDeductFeeThread.close();
                        spDeductMoneyThread.close();
                        auditApiTaskThread.close();
                        failauditApiTaskThread.close();
                        interAuditApiTaskThread.close();
                        interFailauditApiTaskThread.close();
                        auditCronTaskThread.close();
                        failCronTaskThread.close();
                        updateDeductTaskThread.close();
                        reportPushAgainThread.close();
                        reportPushAgainThread1.close();
                        reportPushAgainThread2.close();
                        httpReportPushAgainThread.close();
                        httpReportPushAgainThread1.close();
                        httpReportPushAgainThread2.close();
                        smsSpUidSummaryThread.close();
                        smsSpSummaryThread.close();
                        mmsSpSummaryThread.close();
                        mmsProvinceSummaryThread.close();
                        deductSmsSuccThread.close();
                        deductSmsFailThread.close();
                        deductSmsAheadSuccessThread.close();
                        mmsFailReportAgainSendHandler.close();
                        unKnowReportProcessThread.close();
                        spReturnFeeDelayThread.close();
                        spMmsReturnFeeDelayThread.close();
                        spFeeDayReturnThread.close();
                        spSubFeeDayReturnThread.close();
                        auditMmsTaskThread.close();
                        auditMmsBatchTaskThread.close();
                        failauditMmsTaskThread.close();
                        failReportAgainSendHandlerV2.close();
                        failReportAgainSendHandlerV1.close();
                        auditWebMmsTaskThread.close();
                        auditTaskThread.close();
                        phonePoolThread.close();
                        smsTaskSummaryThread.close();
                        spProvinceSignHandler.close();
                        remainAlarmParser.close();
                        contractExpireCheckHandler.close();
                        syncBalanceParser.close();
                        autoRemoveSignConfigRefreshUtil.close();
                        autoRemoveSignExtendHandler.close();
                        spSignExtendConfigNewHandler.close();
                        sendCountStrategyConfigMonitorParser.close();
                        aimAbilityFilterHandler.close();
                        longReportSumParser.close();
                        autoGenerateMmsChannelTemplateHandler.close();
                    }
                    // The shared components are closed after the consumers and the workers, on
                    // every server type.
                    channelArriveAlarmParser.close();
                    t1.close();
                    t2.close();
                    spHandler.close();
                    userHandler.close();
                    codeHandler.close();
                    reportReturnCodeHandler.close();
                    channelAccessNumHandler.close();
                    channelBackCodeHandler.close();
                    channelBlackSendLimitHandler.close();
                    smsChannelReplaySpMapHandler.close();
                    aimRemoteTemplateHandler.close();
                    channelLimit.close();
                    try {
                        // After the close calls, the hook sleeps 2000 ms. The JVM does not finish
                        // shutting down until every hook returns, so this keeps the process alive
                        // two more seconds. An interrupt ends the wait early and prints the stack
                        // trace.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
