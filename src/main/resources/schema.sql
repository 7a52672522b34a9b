-- schema: MySQL DDL for every table the program reads and writes
-- MmsFailAgainUtil.getMmsChannelType
CREATE TABLE IF NOT EXISTS `mms_send_channel_info` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `status` INT DEFAULT 1,
  `protocol_type` INT NULL,
  `is_support_mobile` VARCHAR(8) NULL,
  `is_support_telecom` VARCHAR(8) NULL,
  `is_support_unicom` VARCHAR(8) NULL,
  `mobile_prefix` VARCHAR(64) NULL,
  `telecom_prefix` VARCHAR(64) NULL,
  `unicom_prefix` VARCHAR(64) NULL
) DEFAULT CHARSET=utf8mb4;
ALTER TABLE `mms_send_channel_info` ADD COLUMN IF NOT EXISTS `protocol_type` INT NULL;
-- SystemConfigDAO / SmsContentExtractUtil
CREATE TABLE IF NOT EXISTS `sms_system_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `config_key` VARCHAR(128) NOT NULL,
  `value` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSubmitDAO (writer); SmsReplyDAO reads the latest send per mobile
CREATE TABLE IF NOT EXISTS `SMS_SUBMIT` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(20) NULL,
  `TASKID` VARCHAR(20) NULL,
  `MDN` VARCHAR(21) NULL,
  `CALLMDN` VARCHAR(21) NULL,
  `SIZES` VARCHAR(5) NULL,
  `NUM` VARCHAR(5) NULL,
  `MESSAGEID` VARCHAR(50) NULL,
  `RES_RESULT` VARCHAR(10) NULL,
  `RES_DESC` VARCHAR(60) NULL,
  `RES_CONTENT` VARCHAR(4000) NULL,
  `SEND_TIME` VARCHAR(25) NULL,
  `CHANNELID` VARCHAR(10) NULL,
  `SN` VARCHAR(1000) NULL,
  `SIGN` VARCHAR(100) NULL,
  `OTYPE` VARCHAR(2) NULL,
  `PROVINCE` VARCHAR(10) NULL,
  `STAT_DESC` VARCHAR(20) NULL,
  `CITY` VARCHAR(50) NULL,
  `STATUS` INT DEFAULT 0,
  `CREATE_TIME` DATETIME NULL,
  `UID` VARCHAR(11) DEFAULT '0',
  `ARRIVE_TIME` VARCHAR(20) NULL,
  `REPORT_RESULT` VARCHAR(2) NULL,
  KEY `SMS_SUBMIT_MDN` (`MDN`)
) DEFAULT CHARSET=utf8mb4;
-- SmsReplyDAO (reply records)
CREATE TABLE IF NOT EXISTS `SMS_REPLY_RECORD` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(20) NULL,
  `TASK_ID` VARCHAR(20) NULL,
  `MOBILE` VARCHAR(20) NULL,
  `CALLMDN` VARCHAR(21) NULL,
  `SUBPORT` VARCHAR(20) NULL,
  `CHANNELID` VARCHAR(10) NULL,
  `CONTENT` VARCHAR(4000) NULL,
  `RES_CONTENT` VARCHAR(4000) NULL,
  `SN` VARCHAR(1000) NULL,
  `REGION` VARCHAR(50) NULL,
  `REPLY_TIME` VARCHAR(25) NULL,
  `CREATE_TIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsReplyDAO.getChannelById / getAllSpList (channel owner SP, access number, carrier prefixes)
CREATE TABLE IF NOT EXISTS `sms_send_channel_info` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `status` INT DEFAULT 1,
  `spid` VARCHAR(20) NULL,
  `accessnumber` VARCHAR(21) NULL,
  `mobile_prefix` VARCHAR(64) NULL,
  `telecom_prefix` VARCHAR(64) NULL,
  `unicom_prefix` VARCHAR(64) NULL
) DEFAULT CHARSET=utf8mb4;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `spid` VARCHAR(20) NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `accessnumber` VARCHAR(21) NULL;
-- SmsReplyDAO (SP suffixes, channel per carrier, channel groups, task sub port flag)
CREATE TABLE IF NOT EXISTS `sms_sp_info` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_name` VARCHAR(100) NULL,
  `status` INT DEFAULT 1,
  `mobile_suffix` VARCHAR(20) NULL,
  `unicom_suffix` VARCHAR(20) NULL,
  `telecom_suffix` VARCHAR(20) NULL,
  `mobile_channel_id` INT NULL,
  `unicom_channel_id` INT NULL,
  `telecom_channel_id` INT NULL,
  `mobile_group` VARCHAR(50) NULL,
  `unicom_group` VARCHAR(50) NULL,
  `telecom_group` VARCHAR(50) NULL,
  `task_sub_port` INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `mobile_suffix` VARCHAR(20) NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `unicom_suffix` VARCHAR(20) NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `telecom_suffix` VARCHAR(20) NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `mobile_channel_id` INT NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `unicom_channel_id` INT NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `telecom_channel_id` INT NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `mobile_group` VARCHAR(50) NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `unicom_group` VARCHAR(50) NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `telecom_group` VARCHAR(50) NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `task_sub_port` INT DEFAULT 0;
-- SmsReplyDAO.getSignChannelCountById / getSignChannelSuffix
CREATE TABLE IF NOT EXISTS `sms_sign_bypass` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sign` VARCHAR(100) NULL,
  `mobilechannel` VARCHAR(10) NULL,
  `mobile_suffix` VARCHAR(20) NULL,
  `status` INT DEFAULT 1,
  `reporting_status` INT NULL,
  `sign_flag` INT NULL,
  `extend_type` INT NULL,
  `domain` VARCHAR(500) NULL,
  `phones` VARCHAR(500) NULL,
  `sms_template` TEXT NULL,
  `createtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsReplyDAO.selectByTaskIdAndSpid / selectTaskIdBySubPort
CREATE TABLE IF NOT EXISTS `sms_send_task` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` INT NULL,
  `content` TEXT NULL,
  `sign` VARCHAR(100) NULL,
  `UNICOMNUMBER` INT DEFAULT 0,
  `MOBILENUMBER` INT DEFAULT 0,
  `TELECOMNUMBER` INT DEFAULT 0,
  `INTERNUMBER` INT DEFAULT 0,
  `TASK_TYPE` VARCHAR(10) NULL,
  `STATUS` INT DEFAULT 0,
  `SUB_PORT` VARCHAR(20) NULL,
  `CREATETIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
ALTER TABLE `sms_send_task` ADD COLUMN IF NOT EXISTS `SUB_PORT` VARCHAR(20) NULL;
-- SmsReplyDAO.getReplyWord (sensitive reply words per SP)
CREATE TABLE IF NOT EXISTS `sms_reply_word` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(20) NULL,
  `regex` VARCHAR(500) NOT NULL,
  `word` VARCHAR(200) NULL,
  `status` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
-- SmsReplyDAO.getSmsReplyRequest (auto replies per SP)
CREATE TABLE IF NOT EXISTS `sms_reply_request` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(20) NULL,
  `regex` VARCHAR(500) NOT NULL,
  `content` VARCHAR(1000) NULL,
  `status` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
-- SmsReplyDAO.querySmsReplyTransfer (reply transfer to another SP)
CREATE TABLE IF NOT EXISTS `sms_reply_transfer` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(20) NULL,
  `channel_id` VARCHAR(10) NULL,
  `contain` VARCHAR(1000) NULL,
  `day_limit` INT DEFAULT 0,
  `target_sp_id` VARCHAR(20) NULL,
  `status` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
-- SmsBlackMdnDAO / ChannelReturnBlackAutoCacheProcessHandler
CREATE TABLE IF NOT EXISTS `sms_black_object` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `MDN` VARCHAR(20) NULL,
  `SPID` VARCHAR(20) NULL,
  `CREATETIME` DATETIME NULL,
  `DESCPTION` VARCHAR(200) NULL,
  `GRADE` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- ShortUrlVisitDAO (visits) / ShortUrlVisitInterceptDAO (intercepted visits)
CREATE TABLE IF NOT EXISTS `short_url_visit` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SPID` VARCHAR(20) NULL,
  `TASKID` VARCHAR(20) NULL,
  `MDN` VARCHAR(21) NULL,
  `SHORTURL` VARCHAR(20) NULL,
  `LONGURL` VARCHAR(1000) NULL,
  `IP` VARCHAR(50) NULL,
  `UA` VARCHAR(500) NULL,
  `MDNTYPE` VARCHAR(1) NULL,
  `IPREGION` VARCHAR(20) NULL,
  `MDNPROVINCE` VARCHAR(20) NULL,
  `CREATETIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `short_url_visit_intercept` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SPID` VARCHAR(20) NULL,
  `TASKID` VARCHAR(20) NULL,
  `MDN` VARCHAR(21) NULL,
  `SHORTURL` VARCHAR(20) NULL,
  `LONGURL` VARCHAR(1000) NULL,
  `IP` VARCHAR(50) NULL,
  `UA` VARCHAR(500) NULL,
  `MDNTYPE` VARCHAR(1) NULL,
  `IPREGION` VARCHAR(20) NULL,
  `MDNPROVINCE` VARCHAR(20) NULL,
  `CREATETIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- ShortUrlVisitDAO.checkIp (visit IP blacklist) / getIpArea (known IP areas)
CREATE TABLE IF NOT EXISTS `short_url_black_ip` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `ip` VARCHAR(50) NOT NULL,
  `createtime` DATETIME NULL,
  KEY `idx_short_url_black_ip` (`ip`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `ip_area` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `ip` VARCHAR(50) NOT NULL,
  `province` VARCHAR(50) NULL,
  `city` VARCHAR(50) NULL,
  KEY `idx_ip_area_ip` (`ip`)
) DEFAULT CHARSET=utf8mb4;
-- SpSmsStatisticDAO (insert) / SmsSpChannelDAO (update)
CREATE TABLE IF NOT EXISTS `SMS_SP_CHANNEL_SUMMARY` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `STAT_TIME` VARCHAR(20) NULL,
  `CHANNELID` INT NULL,
  `SPID` INT NULL,
  `SUBMIT_TOTAL` BIGINT DEFAULT 0,
  `SUBMIT_SUCC` BIGINT DEFAULT 0,
  `SUBMIT_FAIL` BIGINT DEFAULT 0,
  `ARRIVE_TOTAL` BIGINT DEFAULT 0,
  `ARRIVE_SUCC` BIGINT DEFAULT 0,
  `ARRIVE_FAIL` BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
-- SmsSpSendNumDAO (StatSpAlarmNumJob)
CREATE TABLE IF NOT EXISTS `SMS_SP_SEND_NUM` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `STAT_TIME` DATE NULL,
  `PA_ID` INT NULL,
  `SPID` INT NULL,
  `SUBMIT_TOTAL` BIGINT DEFAULT 0,
  `SUBMIT_SUCC` BIGINT DEFAULT 0,
  `SUBMIT_FAIL` BIGINT DEFAULT 0,
  `ARRIVE_TOTAL` BIGINT DEFAULT 0,
  `ARRIVE_SUCC` BIGINT DEFAULT 0,
  `ARRIVE_FAIL` BIGINT DEFAULT 0,
  `CREATE_TIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSpGetReportDAO (StatSpGetReportNumJob)
CREATE TABLE IF NOT EXISTS `SMS_SP_GET_REPORT` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `STAT_TIME` DATE NULL,
  `SPID` INT NULL,
  `REPORT_NUM` BIGINT DEFAULT 0,
  `CREATE_TIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- MdnIpCheckSummaryDao (PaDayCountCron mdn_ip_summary_<day>)
CREATE TABLE IF NOT EXISTS `mdn_ip_check_summary` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `spid` VARCHAR(20) NULL,
  `num` INT DEFAULT 0,
  `model_type` VARCHAR(50) NULL,
  `create_time` DATE NULL
) DEFAULT CHARSET=utf8mb4;
-- BlackNumDao (blacklist groups = black types; daily counts from black_<day>_<type>)
CREATE TABLE IF NOT EXISTS `blacklist_group` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `blacklist_group_name` VARCHAR(100) NULL,
  `status` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `black_phone_summary` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `spid` INT NULL,
  `black_num` INT DEFAULT 0,
  `black_type_id` INT NULL,
  `stat_time` DATE NULL
) DEFAULT CHARSET=utf8mb4;
-- AlarmLogDAO / ChannelBalanceDao.saveAlarmInfo / SpLossAlarmDao.saveAlarmInfo (alarm log; InterRemainAlarmHandler writes it too)
CREATE TABLE IF NOT EXISTS `ALARM_LOG` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `ALARM_TYPE` VARCHAR(10) NULL,
  `ALARM_OBJECT_TYPE` VARCHAR(10) NULL,
  `ALARM_CONTENT` TEXT NULL,
  `ALARM_OBJECT` VARCHAR(4000) NULL,
  `ALARM_TIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- AlarmLogDAO.getAlarmMdn (default alarm phones)
CREATE TABLE IF NOT EXISTS `alarm_mdn` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `mdn` VARCHAR(21) NULL
) DEFAULT CHARSET=utf8mb4;
-- AlarmLogDAO.getAlarmEmail (alarm mail server and receivers)
CREATE TABLE IF NOT EXISTS `alarm_email` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `server_host` VARCHAR(100) NULL,
  `send_email` VARCHAR(100) NULL,
  `receive_email` VARCHAR(100) NULL,
  `mail_password` VARCHAR(100) NULL,
  `subject` VARCHAR(200) NULL
) DEFAULT CHARSET=utf8mb4;
-- AlarmLogDAO.insertAlarmDelay (delay alarm -> sms_sp_delay_ratio ids)
CREATE TABLE IF NOT EXISTS `alarm_log_delay` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `alarm_log_id` BIGINT NULL,
  `alarm_ids` TEXT NULL,
  `create_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- AlarmLogDAO.updateChannelStatus (queue_size_status), ChannelRealPhoneDAO (is_real_phone), ChannelArriveAlarmDAO.getAllChannelList
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `queue_size_status` VARCHAR(2) DEFAULT '0';
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `is_real_phone` VARCHAR(2) DEFAULT '0';
-- channel alarm recipients (ChannelArriveAlarmDAO, ChannelOverStockAlarmDAO, ChannelErrcodeAlarmDao)
CREATE TABLE IF NOT EXISTS `channel_alarm_config` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channelid` INT NULL,
  `phone` VARCHAR(500) NULL,
  `email` VARCHAR(500) NULL
) DEFAULT CHARSET=utf8mb4;
-- ChannelArriveAlarmDAO.getAllChannelConfig (channel submit/arrive/receipt rate alarm)
CREATE TABLE IF NOT EXISTS `alarm_channel_arrive` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channelid` INT NULL,
  `alarm_flag` INT DEFAULT 1,
  `alarm_type` VARCHAR(20) NULL,
  `alarm_content` VARCHAR(1000) NULL,
  `alarm_interval_time` INT NULL,
  `submit_succ_rate` INT NULL,
  `submit_succ_ratetime` INT NULL,
  `arrive_succ_rate` INT NULL,
  `arrive_succ_ratetime` INT NULL,
  `receipt_rate` INT NULL,
  `receipt_rate_time` INT NULL,
  `delay_time` INT NULL,
  `min_num` VARCHAR(20) NULL
) DEFAULT CHARSET=utf8mb4;
-- ChannelOverStockAlarmDAO (fills AlarmPaOverStock)
CREATE TABLE IF NOT EXISTS `alarm_channel_queue_size` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channel_id` INT NULL,
  `alarm_queue_size` INT NULL,
  `alarm_object_type` VARCHAR(20) NULL,
  `alarm_interval_time` INT NULL,
  `alarm_content` VARCHAR(1000) NULL,
  `alarm_flag` INT DEFAULT 1,
  `data_scan_time` VARCHAR(10) NULL
) DEFAULT CHARSET=utf8mb4;
-- SpSmsAlarmAutoSwitchDAO (auto channel switch: config, switch records, fault summaries)
CREATE TABLE IF NOT EXISTS `sp_auto_switch_config` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` BIGINT NULL,
  `old_channel_id` VARCHAR(20) NULL,
  `yd_channel_id` VARCHAR(20) NULL,
  `lt_channel_id` VARCHAR(20) NULL,
  `dx_channel_id` VARCHAR(20) NULL,
  `submit_succ_rate` INT NULL,
  `submit_succ_rate_time` INT NULL,
  `arrive_succ_rate` INT NULL,
  `arrive_succ_rate_time` INT NULL,
  `receipt_rate` INT NULL,
  `receipt_rate_time` INT NULL,
  `delay_time` INT NULL,
  `trigger_cycle` INT NULL,
  `min_num` VARCHAR(20) NULL,
  `alarm_type` VARCHAR(20) NULL,
  `alarm_content` VARCHAR(1000) NULL,
  `phone` VARCHAR(500) NULL,
  `email` VARCHAR(500) NULL,
  `over_flag` INT DEFAULT 0,
  `alarm_flag` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_auto_switch_record` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` BIGINT NULL,
  `sp_name` VARCHAR(100) NULL,
  `new_channel` VARCHAR(20) NULL,
  `old_channel` VARCHAR(20) NULL,
  `operators` INT NULL,
  `submit_success_rate` VARCHAR(10) NULL,
  `arrive_succ_rate` VARCHAR(10) NULL,
  `receipt_rate` VARCHAR(10) NULL,
  `createtime` DATETIME NULL,
  `fault_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_fault_summary` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` BIGINT NULL,
  `channel_id` VARCHAR(20) NULL,
  `submit_count` VARCHAR(20) NULL,
  `submit_success` VARCHAR(20) NULL,
  `submit_fail` VARCHAR(20) NULL,
  `submit_rate` VARCHAR(10) NULL,
  `arrive_count` VARCHAR(20) NULL,
  `arrive_success` VARCHAR(20) NULL,
  `arrive_fail` VARCHAR(20) NULL,
  `arrive_rate` VARCHAR(10) NULL,
  `receipt_rate` VARCHAR(10) NULL,
  `fault_id` INT NULL,
  `record_id` VARCHAR(200) NULL,
  `alarm_msg` VARCHAR(2000) NULL,
  `create_time` DATETIME NULL,
  `end_time` DATETIME NULL,
  `alarm_type` VARCHAR(20) NULL
) DEFAULT CHARSET=utf8mb4;
-- SpLossAlarmDao (loss alarm setting; day income/cost per SP; black check price per blacklist group)
CREATE TABLE IF NOT EXISTS `sms_sp_loss_alarm` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `scan_time` INT NULL,
  `morning_start` VARCHAR(2) NULL,
  `morning_end` VARCHAR(2) NULL,
  `evening_start` VARCHAR(2) NULL,
  `evening_end` VARCHAR(2) NULL,
  `morning_max_count` INT NULL,
  `evening_max_count` INT NULL,
  `alarm_type` VARCHAR(20) NULL,
  `exclude_spid` VARCHAR(1000) NULL,
  `mdn` VARCHAR(500) NULL,
  `gross_margin` DECIMAL(10,2) NULL,
  `gross_profit` DECIMAL(16,5) NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `price_record` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `spid` INT NULL,
  `channelid` INT NULL,
  `stat_time` DATE NULL,
  `income` BIGINT DEFAULT 0,
  `cost` BIGINT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
ALTER TABLE `blacklist_group` ADD COLUMN IF NOT EXISTS `price` INT DEFAULT 0;
-- ChannelBalanceDao (channel balance alarm; sends per channel since init_day)
CREATE TABLE IF NOT EXISTS `channel_balance_alarm` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channel_id` INT NULL,
  `balance` BIGINT NULL,
  `enable` INT DEFAULT 0,
  `alarm_rate` VARCHAR(10) NULL,
  `alarm_left` VARCHAR(20) NULL,
  `scan_interval` VARCHAR(10) NULL,
  `alarm_type` VARCHAR(2) NULL,
  `alarm_content` VARCHAR(1000) NULL,
  `alarm_interval` INT NULL,
  `alarm_times` INT NULL,
  `phone` VARCHAR(500) NULL,
  `email` VARCHAR(500) NULL,
  `init_day` DATE NULL,
  `init_value` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_province_summary` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `spid` VARCHAR(20) NULL,
  `channelid` VARCHAR(10) NULL,
  `otype` VARCHAR(2) NULL,
  `province` VARCHAR(10) NULL,
  `stat_time` DATE NULL,
  `submit_succ` INT DEFAULT 0,
  `submit_fail` INT DEFAULT 0,
  `arrive_succ` INT DEFAULT 0,
  `arrive_fail` INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
-- ChannelReduceRecordDAO / ChannelReduceAlarmDAO (reduction check: type 1 test sends, type 2 history)
CREATE TABLE IF NOT EXISTS `channel_reduce_record` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `taskid` VARCHAR(20) NULL,
  `channelid` INT NULL,
  `status` INT DEFAULT 0,
  `ischeck` INT DEFAULT 0,
  `error_phones` VARCHAR(500) NULL,
  `checkTime` DATETIME NULL,
  `type` INT NULL,
  `createtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsArriveDAO (writer); ChannelReduceRecordDAO.getIsSuccess reads delivered test numbers
CREATE TABLE IF NOT EXISTS `SMS_ARRIVE` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(20) NULL,
  `TASKID` VARCHAR(20) NULL,
  `MDN` VARCHAR(21) NULL,
  `CALLMDN` VARCHAR(21) NULL,
  `SIZES` VARCHAR(5) NULL,
  `NUM` VARCHAR(5) NULL,
  `MESSAGEID` VARCHAR(50) NULL,
  `RESULT` VARCHAR(2) NULL,
  `STAT_DESC` VARCHAR(60) NULL,
  `ARRIVE_TIME` VARCHAR(30) NULL,
  `CHANNELID` VARCHAR(10) NULL,
  `OTYPE` VARCHAR(2) NULL,
  `PROVINCE` VARCHAR(10) NULL,
  `STATUS` INT DEFAULT 0,
  `CREATE_TIME` DATETIME NULL,
  `SOURCE` VARCHAR(50) NULL,
  `SIGN` VARCHAR(100) NULL,
  `SN` VARCHAR(1000) NULL,
  `CITY` VARCHAR(50) NULL,
  `res_content` VARCHAR(4000) NULL,
  `UID` VARCHAR(11) DEFAULT '0',
  KEY `SMS_ARRIVE_TASKID` (`TASKID`)
) DEFAULT CHARSET=utf8mb4;
-- SmsArriveTimeOutDAO (timed-out reports, status 0 until InsertSmsArriveMongoThread moves them to SMS_ARRIVE)
CREATE TABLE IF NOT EXISTS `SMS_ARRIVE_TIMEOUT` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(20) NULL,
  `TASKID` VARCHAR(20) NULL,
  `MDN` VARCHAR(21) NULL,
  `CALLMDN` VARCHAR(21) NULL,
  `SIZES` VARCHAR(5) NULL,
  `NUM` VARCHAR(5) NULL,
  `MESSAGEID` VARCHAR(50) NULL,
  `RESULT` VARCHAR(2) NULL,
  `STAT_DESC` VARCHAR(60) NULL,
  `ARRIVE_TIME` VARCHAR(30) NULL,
  `CHANNELID` VARCHAR(10) NULL,
  `STATUS` INT DEFAULT 0,
  `CREATE_TIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- InterArriveDAO (international reports)
CREATE TABLE IF NOT EXISTS `INTER_ARRIVE` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(20) NULL,
  `TASKID` VARCHAR(20) NULL,
  `MDN` VARCHAR(21) NULL,
  `CALLMDN` VARCHAR(21) NULL,
  `SIZES` VARCHAR(5) NULL,
  `NUM` VARCHAR(5) NULL,
  `MESSAGEID` VARCHAR(50) NULL,
  `RESULT` VARCHAR(2) NULL,
  `STAT_DESC` VARCHAR(60) NULL,
  `ARRIVE_TIME` VARCHAR(30) NULL,
  `CHANNELID` VARCHAR(10) NULL,
  `COUNTRYCODE` VARCHAR(50) NULL,
  `STATUS` INT DEFAULT 0,
  `CREATE_TIME` DATETIME NULL,
  `SOURCE` VARCHAR(50) NULL,
  `SIGN` VARCHAR(50) NULL,
  `SN` VARCHAR(1000) NULL,
  `UID` VARCHAR(11) DEFAULT '0',
  KEY `INTER_ARRIVE_TASKID` (`TASKID`)
) DEFAULT CHARSET=utf8mb4;
-- PhonePoolDAO / SmsPhonePoolTaskHandle (phone pool numbers and their groups)
CREATE TABLE IF NOT EXISTS `sms_phonepool_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `name` VARCHAR(100) NULL,
  `city` VARCHAR(50) NULL,
  `data_type` INT NULL,
  `taskid` VARCHAR(50) NULL,
  `isused` INT DEFAULT 0,
  `createtime` DATETIME NULL,
  `channel_id` VARCHAR(20) NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_phonepool` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `city` VARCHAR(50) NULL,
  `gid` BIGINT NULL,
  `phone` VARCHAR(21) NULL,
  `createtime` DATETIME NULL,
  `updatetime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- YuexinReportLogParser (reports pushed back by the channel, topic yuexin_report)
CREATE TABLE IF NOT EXISTS `yuexin_report` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `task_id` VARCHAR(50) NULL,
  `sp_id` VARCHAR(20) NULL,
  `mdn` VARCHAR(21) NULL,
  `tpl_id` VARCHAR(50) NULL,
  `result` INT NULL,
  `stat_desc` VARCHAR(200) NULL,
  `create_time` VARCHAR(30) NULL,
  `parse_time` VARCHAR(30) NULL,
  `factory_type` VARCHAR(20) NULL,
  `factory_tpl_id` VARCHAR(100) NULL,
  `aim_url` VARCHAR(1000) NULL,
  `msg_id` VARCHAR(100) NULL,
  `msg_type` VARCHAR(2) NULL,
  `chatbot_id` VARCHAR(100) NULL,
  `channel_id` VARCHAR(20) NULL,
  `custom_id` VARCHAR(100) NULL
) DEFAULT CHARSET=utf8mb4;
-- missing DAOs (ReturnCodeResendDAO, MmsTemplateNotifyDAO, UnKnowReportCronDAO, audit/fee/task/phone-pool DAOs)
-- ReturnCodeResendDAO: channel settings used by a resend
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `max_expand` VARCHAR(10) NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `sign_template_limit` VARCHAR(2) NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `attract_limit` VARCHAR(2) NULL;
ALTER TABLE `mms_send_channel_info` ADD COLUMN IF NOT EXISTS `accessnumber` VARCHAR(21) NULL;
-- ReturnCodeResendDAO: resend config by return code; channelid may be 'all' or 'g<groupId>', back_code may be 'AllFailCode'
CREATE TABLE IF NOT EXISTS `sms_return_code_resend` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channelid` VARCHAR(20) NOT NULL,
  `back_code` VARCHAR(60) NOT NULL,
  `return_type` VARCHAR(2) NOT NULL,
  `sp_id` VARCHAR(20) NULL,
  `resend_pa` VARCHAR(20) NULL,
  `is_triple` VARCHAR(2) NULL,
  `unicom_pa` VARCHAR(20) NULL,
  `mobile_pa` VARCHAR(20) NULL,
  `telecom_pa` VARCHAR(20) NULL,
  `is_group` VARCHAR(2) NULL,
  `resend_time` VARCHAR(10) NULL,
  `sp_white` VARCHAR(2) NULL,
  `shunt_white` VARCHAR(2) NULL,
  `null_error_code` VARCHAR(500) NULL,
  `rounting_number_flag` VARCHAR(2) NULL,
  `rount_interface` VARCHAR(20) NULL,
  `is_provincial_group` VARCHAR(2) NULL,
  `pro_group_id` VARCHAR(20) NULL,
  `is_sign_group` VARCHAR(2) NULL,
  `pro_sign_id` VARCHAR(20) NULL,
  `replace_sign_group_id` VARCHAR(20) NULL,
  `status` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_return_code_resend` LIKE `sms_return_code_resend`;
CREATE TABLE IF NOT EXISTS `sms_province_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `group_id` VARCHAR(20) NOT NULL,
  `province` VARCHAR(20) NULL,
  `unicomchannel` VARCHAR(20) NULL,
  `mobilechannel` VARCHAR(20) NULL,
  `telecomchannel` VARCHAR(20) NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sign_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `group_id` VARCHAR(20) NOT NULL,
  `sign` VARCHAR(100) NULL,
  `unicomchannel` VARCHAR(20) NULL,
  `mobilechannel` VARCHAR(20) NULL,
  `telecomchannel` VARCHAR(20) NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_replace_sign_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `group_id` VARCHAR(20) NOT NULL,
  `old_channel` VARCHAR(20) NULL,
  `new_channel` VARCHAR(20) NULL,
  `old_sign` VARCHAR(100) NULL,
  `new_sign` VARCHAR(100) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSendTaskDAO: per-task submit/report counters
ALTER TABLE `sms_send_task` ADD COLUMN IF NOT EXISTS `SUBMIT_SUCC` INT NULL;
ALTER TABLE `sms_send_task` ADD COLUMN IF NOT EXISTS `SUBMIT_FAIL` INT NULL;
ALTER TABLE `sms_send_task` ADD COLUMN IF NOT EXISTS `ARRIVE_SUCC` INT NULL;
ALTER TABLE `sms_send_task` ADD COLUMN IF NOT EXISTS `ARRIVE_FAIL` INT NULL;
-- MmsTemplateNotifyDAO / AutoGenerateMmsChannelTemplateDAO: local MMS templates and their channel templates
CREATE TABLE IF NOT EXISTS `template_local` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `spid` INT NULL,
  `name` VARCHAR(100) NULL,
  `sign` VARCHAR(100) NULL,
  `content` TEXT NULL,
  `status` INT DEFAULT 0,
  `createtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `template_remote` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `local_template` VARCHAR(32) NULL,
  `channelid` VARCHAR(20) NULL,
  `remote_templateid` VARCHAR(100) NULL,
  `status` INT DEFAULT 1,
  `reason` VARCHAR(500) NULL,
  `createtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- AutoGenerateMmsChannelTemplateDAO: SP/channel pairs that get channel templates automatically, SP MMS suffixes
CREATE TABLE IF NOT EXISTS `mms_auto_template_channel` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(20) NOT NULL,
  `channelid` VARCHAR(20) NOT NULL,
  `status` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `mms_mobile_suffix` VARCHAR(20) NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `mms_unicom_suffix` VARCHAR(20) NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `mms_telecom_suffix` VARCHAR(20) NULL;
-- UnKnowReportCronDAO: no-report config per SP (is_inter 1 = international), submissions waiting for a report, generated report tasks
CREATE TABLE IF NOT EXISTS `sms_noreport_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(20) NOT NULL,
  `is_inter` INT DEFAULT 0,
  `report_status` VARCHAR(2) NULL,
  `channelid` VARCHAR(20) NULL,
  `is_within_time` VARCHAR(2) NULL,
  `percentage` VARCHAR(5) NULL,
  `white_mdn` VARCHAR(2) NULL,
  `white_city` VARCHAR(2) NULL,
  `mdn_lib` VARCHAR(200) NULL,
  `null_mdn_lib` VARCHAR(200) NULL,
  `is_unicom` VARCHAR(2) NULL,
  `is_mobile` VARCHAR(2) NULL,
  `is_telecom` VARCHAR(2) NULL,
  `oneday` VARCHAR(10) NULL,
  `threeday` VARCHAR(10) NULL,
  `nday` VARCHAR(10) NULL,
  `ntimes` VARCHAR(10) NULL,
  `delay_time` VARCHAR(10) NULL,
  `status` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_submit_noreport` (
  `sid` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `taskid` VARCHAR(32) NULL,
  `mdn` VARCHAR(21) NULL,
  `sp_id` VARCHAR(20) NULL,
  `channelid` VARCHAR(20) NULL,
  `callmdn` VARCHAR(21) NULL,
  `send_time` DATETIME NULL,
  `sign` VARCHAR(100) NULL,
  `sizes` INT NULL,
  `num` INT NULL,
  `messageid` VARCHAR(64) NULL,
  `sn` VARCHAR(1000) NULL,
  `res_content` VARCHAR(4000) NULL,
  `province` VARCHAR(20) NULL,
  `otype` VARCHAR(2) NULL,
  `price` VARCHAR(20) NULL,
  `uid` VARCHAR(20) NULL,
  `create_time` DATETIME NULL,
  KEY `sms_submit_noreport_sp` (`sp_id`),
  KEY `sms_submit_noreport_task` (`taskid`,`mdn`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inter_submit_noreport` LIKE `sms_submit_noreport`;
CREATE TABLE IF NOT EXISTS `noreport_record` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(20) NULL,
  `taskid` VARCHAR(32) NULL,
  `mdn` VARCHAR(21) NULL,
  `callmdn` VARCHAR(21) NULL,
  `sizes` INT NULL,
  `num` VARCHAR(5) NULL,
  `messageid` VARCHAR(64) NULL,
  `channelid` VARCHAR(20) NULL,
  `send_time` DATETIME NULL,
  `sign` VARCHAR(100) NULL,
  `res_content` VARCHAR(4000) NULL,
  `sn` VARCHAR(1000) NULL,
  `otype` VARCHAR(2) NULL,
  `price` VARCHAR(20) NULL,
  `uid` VARCHAR(20) NULL,
  `status` INT DEFAULT 0,
  `create_time` DATETIME NULL,
  KEY `noreport_record_sp` (`sp_id`,`status`,`create_time`)
) DEFAULT CHARSET=utf8mb4;
-- AuditApiTaskDAO / InterAuditApiTaskDAO: API audit tasks (one row per task and carrier), their scheduled copies, international per-number rows
CREATE TABLE IF NOT EXISTS `sms_api_audit_task` (
  `id` VARCHAR(32) NOT NULL,
  `sp_id` VARCHAR(20) NULL,
  `content` TEXT NULL,
  `total` INT DEFAULT 0,
  `allnumber` INT DEFAULT 0,
  `unicomnumber` INT DEFAULT 0,
  `mobilenumber` INT DEFAULT 0,
  `telecomnumber` INT DEFAULT 0,
  `task_type` INT DEFAULT 0,
  `send_type` INT DEFAULT 0,
  `unicommdns` MEDIUMTEXT NULL,
  `mobilemdns` MEDIUMTEXT NULL,
  `telcommdns` MEDIUMTEXT NULL,
  `intermdns` MEDIUMTEXT NULL,
  `extendaccessnum` VARCHAR(20) NULL,
  `sn` VARCHAR(1000) NULL,
  `msgfmt` VARCHAR(10) NULL,
  `ltcontent` TEXT NULL,
  `dxcontent` TEXT NULL,
  `changeflag` INT DEFAULT 0,
  `operator` VARCHAR(50) NULL,
  `createtime` DATETIME NULL,
  `createid` VARCHAR(20) NULL,
  `status` INT DEFAULT 0,
  `otype` VARCHAR(2) NULL,
  `sign` VARCHAR(100) NULL,
  `auditid` VARCHAR(50) NULL,
  `change_channel` VARCHAR(20) NULL,
  `cron_time` DATETIME NULL,
  KEY `sms_api_audit_task_id` (`id`,`otype`),
  KEY `sms_api_audit_task_status` (`status`)
) DEFAULT CHARSET=utf8mb4;
ALTER TABLE `sms_api_audit_task` ADD COLUMN IF NOT EXISTS `change_channel` VARCHAR(20) NULL;
ALTER TABLE `sms_api_audit_task` ADD COLUMN IF NOT EXISTS `cron_time` DATETIME NULL;
CREATE TABLE IF NOT EXISTS `sms_api_audit_task_cron` LIKE `sms_api_audit_task`;
CREATE TABLE IF NOT EXISTS `inter_api_audit_task` (
  `iid` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `id` VARCHAR(32) NOT NULL,
  `sp_id` VARCHAR(20) NULL,
  `intermdns` VARCHAR(30) NULL,
  `content` TEXT NULL,
  `extendaccessnum` VARCHAR(20) NULL,
  `sn` VARCHAR(1000) NULL,
  `msgfmt` VARCHAR(10) NULL,
  `ltcontent` TEXT NULL,
  `dxcontent` TEXT NULL,
  `operator` VARCHAR(50) NULL,
  `createtime` DATETIME NULL,
  `createid` VARCHAR(20) NULL,
  `status` INT DEFAULT 0,
  KEY `inter_api_audit_task_status` (`status`)
) DEFAULT CHARSET=utf8mb4;
-- CheckSpFeeDAO / CheckSpMmsFeeDAO / CheckSpMoneyDAO: main-account balances and day/month usage rows
CREATE TABLE IF NOT EXISTS `sms_sp_charge` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` INT NOT NULL,
  `max_num` BIGINT NULL,
  `use_num` BIGINT NULL,
  `leftover_num` BIGINT DEFAULT 0,
  `mms_leftover_num` BIGINT DEFAULT 0,
  `effect_month` VARCHAR(10) NULL
) DEFAULT CHARSET=utf8mb4;
ALTER TABLE `sms_sp_charge` ADD COLUMN IF NOT EXISTS `mms_leftover_num` BIGINT DEFAULT 0;
CREATE TABLE IF NOT EXISTS `sms_sp_user_charge` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `charge_key` VARCHAR(100) NOT NULL,
  `sp_id` BIGINT NULL,
  `type` VARCHAR(10) NULL,
  `send_num` BIGINT DEFAULT 0,
  `updatetime` DATETIME NULL,
  UNIQUE KEY `sms_sp_user_charge_key` (`charge_key`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_money` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `spid` INT NOT NULL,
  `money` DECIMAL(16,4) DEFAULT 0
) DEFAULT CHARSET=utf8mb4;
-- SmsPhonePoolTaskDAO: phone-pool import tasks (status 0 pending, 1 running, 2 done)
CREATE TABLE IF NOT EXISTS `sms_phonepool_task` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `filepath` VARCHAR(500) NULL,
  `groups` INT NULL,
  `parsernum` INT NULL,
  `existnum` INT NULL,
  `total` INT NULL,
  `city` VARCHAR(50) NULL,
  `remark` VARCHAR(100) NULL,
  `channel_id` VARCHAR(20) NULL,
  `status` INT DEFAULT 0,
  `createtime` DATETIME NULL,
  `finishtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- DedecutTaskDAO (and SmsDeductArriveDAO): deducted messages; process_state '1' = queued for resend, '2' = resent
CREATE TABLE IF NOT EXISTS `sms_deduct_arrive` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(20) NULL,
  `taskid` VARCHAR(32) NULL,
  `mdn` VARCHAR(21) NULL,
  `callmdn` VARCHAR(21) NULL,
  `sizes` INT NULL,
  `sign` VARCHAR(100) NULL,
  `send_time` DATETIME NULL,
  `channelid` VARCHAR(20) NULL,
  `otype` VARCHAR(2) NULL,
  `province` VARCHAR(20) NULL,
  `res_content` VARCHAR(4000) NULL,
  `status` INT DEFAULT 0,
  `create_time` DATETIME NULL,
  `price` VARCHAR(20) NULL,
  `source` VARCHAR(50) NULL,
  `sn` VARCHAR(1000) NULL,
  `uid` VARCHAR(20) NULL,
  `process_state` VARCHAR(2) NULL,
  `RES_RESULT` VARCHAR(500) NULL,
  `RES_DESC` VARCHAR(500) NULL,
  `RESULT` VARCHAR(500) NULL,
  `STAT_DESC` VARCHAR(500) NULL
) DEFAULT CHARSET=utf8mb4;
-- MmsProvinceSummaryDAO: daily MMS counts per SP, channel, carrier and province
CREATE TABLE IF NOT EXISTS `mms_sp_province_summary` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `stat_time` DATE NOT NULL,
  `spid` VARCHAR(20) NULL,
  `channelid` VARCHAR(20) NULL,
  `otype` VARCHAR(2) NULL,
  `province` VARCHAR(20) NULL,
  `submit_succ` BIGINT NULL,
  `submit_fail` BIGINT NULL,
  `arrive_succ` BIGINT NULL,
  `arrive_fail` BIGINT NULL,
  KEY `mms_sp_province_summary_key` (`stat_time`,`spid`,`channelid`)
) DEFAULT CHARSET=utf8mb4;
-- AuditCronTaskThread: which scheduled tasks are SMS (0) and which MMS (1, handled by MmsCrontabProcessHandler)
ALTER TABLE `sms_api_audit_task_cron` ADD COLUMN IF NOT EXISTS `msg_type` INT DEFAULT 0;
-- SpDayLimitMonitorAlarmDao (SP day-limit alarm settings, read into DayLimitMonitorEntry)
CREATE TABLE IF NOT EXISTS `alarm_day_limit` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` BIGINT NULL,
  `alarm_content` VARCHAR(1000) NULL,
  `alarm_type` VARCHAR(20) NULL,
  `alarm_interval_time` INT NULL,
  `phone` VARCHAR(500) NULL,
  `email` VARCHAR(500) NULL,
  `alarm_flag` INT DEFAULT 1
) DEFAULT CHARSET=utf8mb4;
-- AimFilterDAO (AIM ability filter tasks: state 1 running, 2 done, 3 error; counts and result files)
CREATE TABLE IF NOT EXISTS `aim_ability_filter` (
  `id` INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `state` INT DEFAULT 0,
  `all_number` BIGINT NULL,
  `support_num` BIGINT NULL,
  `unsupport_num` BIGINT NULL,
  `support_file` VARCHAR(500) NULL,
  `unsupport_file` VARCHAR(500) NULL,
  `complete_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- Tables and columns named by the first commit's SQL (DAOs, parsers, handlers, threads, utils)
-- AimCheckApiSummaryDao
CREATE TABLE IF NOT EXISTS `aim_check_api_summary` (
  `sp_id` VARCHAR(64) NULL,
  `remote_id` VARCHAR(64) NULL,
  `req_count` BIGINT NULL,
  `succ_count` BIGINT NULL,
  `time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- AimResourceReportLogParser
CREATE TABLE IF NOT EXISTS `aim_resource_report` (
  `status` INT NULL,
  `result_time` DATETIME NULL,
  `local_id` VARCHAR(64) NULL,
  `channel_id` VARCHAR(64) NULL,
  `original_id` VARCHAR(64) NULL,
  `report_id` VARCHAR(64) NULL,
  `resource_id` VARCHAR(64) NULL,
  `resource_url` TEXT NULL,
  `reason` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- AimTemplateNotifyDAO
CREATE TABLE IF NOT EXISTS `aim_template_local` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `spid` VARCHAR(64) NULL,
  `content` TEXT NULL,
  `name` VARCHAR(255) NULL,
  `relText` VARCHAR(255) NULL,
  `status` INT NULL,
  `modifyTime` DATETIME NULL,
  `factoryInfo` VARCHAR(255) NULL,
  `mobile_channel` VARCHAR(255) NULL,
  `unicom_channel` VARCHAR(255) NULL,
  `telecom_channel` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- AimUrlCustIdLogParser
CREATE TABLE IF NOT EXISTS `aim_url_custId` (
  `aim_url` TEXT NULL,
  `cust_id` VARCHAR(64) NULL,
  `create_time` DATETIME NULL,
  `spId` VARCHAR(64) NULL,
  `tplId` VARCHAR(255) NULL,
  `remoteId` VARCHAR(255) NULL,
  `type` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- ChannelErrcodeAlarmDao
CREATE TABLE IF NOT EXISTS `alarm_channel_errcode` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channelid` VARCHAR(64) NULL,
  `errcode` VARCHAR(255) NULL,
  `alarm_type` VARCHAR(255) NULL,
  `alarm_content` TEXT NULL,
  `alarm_interval_time` INT NULL,
  `alarm_flag` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsDelaySummaryDAO
CREATE TABLE IF NOT EXISTS `alarm_delay_ratio` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `alarm_flag` INT NULL,
  `sp_id` INT NULL,
  `alarm_type` VARCHAR(16) NULL,
  `alarm_content` TEXT NULL,
  `phone` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `ten_arrive_succ` INT NULL,
  `ten_scan_time` INT NULL,
  `twen_arrive_succ` INT NULL,
  `twen_scan_time` INT NULL,
  `thir_arrive_succ` INT NULL,
  `thir_scan_time` INT NULL,
  `six_arrive_succ` INT NULL,
  `six_scan_time` INT NULL,
  `unknow` INT NULL,
  `Unknow_scan_time` INT NULL,
  `min_num` INT NULL,
  `delay_time` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SpApiSmsMonitorAlarmDao
CREATE TABLE IF NOT EXISTS `alarm_sp_api` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(64) NULL,
  `alarm_content` TEXT NULL,
  `no_send_time` BIGINT NULL,
  `submit_succ_ratetime` BIGINT NULL,
  `submit_succ_rate` BIGINT NULL,
  `audit_num_type` VARCHAR(255) NULL,
  `audit_num_rate` BIGINT NULL,
  `audit_num_time` BIGINT NULL,
  `audit_num` BIGINT NULL,
  `alarm_type` VARCHAR(255) NULL,
  `alarm_num` BIGINT NULL,
  `alarm_interval_time` BIGINT NULL,
  `phone` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `no_send_time_json` TEXT NULL,
  `alarm_flag` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SpSmsArriveAlarmDao
CREATE TABLE IF NOT EXISTS `alarm_sp_arrive` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(64) NULL,
  `alarm_type` VARCHAR(255) NULL,
  `auto_switch_channel` VARCHAR(255) NULL,
  `alarm_interval_time` BIGINT NULL,
  `alarm_content` TEXT NULL,
  `arrive_succ_ratetime` BIGINT NULL,
  `arrive_succ_rate` BIGINT NULL,
  `submit_succ_rateTtme` BIGINT NULL,
  `submit_succ_rate` BIGINT NULL,
  `phone` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `delay_time` BIGINT NULL,
  `min_num` BIGINT NULL,
  `receipt_rate` BIGINT NULL,
  `receipt_rate_time` BIGINT NULL,
  `alarm_flag` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- ChannelReduceAlarmDAO
CREATE TABLE IF NOT EXISTS `channel_reduce_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `test_content` TEXT NULL,
  `scan_time` INT NULL,
  `open_flag` INT NULL,
  `alarm_type` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `phone` VARCHAR(255) NULL,
  `null_phone_unicom` VARCHAR(255) NULL,
  `null_phone_cmcc` VARCHAR(255) NULL,
  `null_phone_telecom` VARCHAR(255) NULL,
  `delay_time` INT NULL,
  `alarm_content` TEXT NULL,
  `mobile_flag` INT NULL,
  `mobile_channel_id` VARCHAR(64) NULL,
  `mobile_error_code` VARCHAR(255) NULL,
  `mobile_limit` BIGINT NULL,
  `unicom_flag` INT NULL,
  `unicom_channel_id` VARCHAR(64) NULL,
  `unicom_error_code` VARCHAR(255) NULL,
  `unicom_limit` BIGINT NULL,
  `telecom_flag` INT NULL,
  `telecom_channel_id` VARCHAR(64) NULL,
  `telecom_error_code` VARCHAR(255) NULL,
  `telecom_limit` BIGINT NULL,
  `mibilePullChannel` VARCHAR(255) NULL,
  `unicomPullChannel` VARCHAR(255) NULL,
  `telcomPullChannel` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- MmsTemplateSignDAO
CREATE TABLE IF NOT EXISTS `channel_sign_id` (
  `channelid` VARCHAR(64) NULL,
  `signid` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `createtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- TemplateNotifyDAO
CREATE TABLE IF NOT EXISTS `channel_template` (
  `channelid` VARCHAR(255) NULL,
  `local_template` VARCHAR(255) NULL,
  `template_id` VARCHAR(64) NULL,
  `status` INT NULL,
  `reason` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- ChatbotLongSmsResendLogParser
CREATE TABLE IF NOT EXISTS `chatbot_long_sms_resend` (
  `content` TEXT NULL,
  `create_time` DATETIME NULL,
  `status` INT NULL,
  `channelid` VARCHAR(64) NULL,
  `type` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- TelecomUnicomCspEditOrAddChatbot
CREATE TABLE IF NOT EXISTS `csp_agent` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `csp_code` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- ChatbotAuditHandler
CREATE TABLE IF NOT EXISTS `csp_chatbot` (
  `chatbotId` VARCHAR(255) NULL,
  `auditer_msg` TEXT NULL,
  `auditer` VARCHAR(255) NULL,
  `auditer_date` VARCHAR(32) NULL,
  `status` VARCHAR(32) NULL,
  `apiType` VARCHAR(255) NULL,
  `accessTagNo` VARCHAR(255) NULL,
  `hisId` VARCHAR(255) NULL,
  `agent_id` VARCHAR(64) NULL,
  `nosign_customer_id` VARCHAR(64) NULL,
  `name` VARCHAR(255) NULL,
  `service_code` VARCHAR(255) NULL,
  `service_type` VARCHAR(255) NULL,
  `logo` VARCHAR(255) NULL,
  `background_image` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `bubble_color` VARCHAR(255) NULL,
  `service_phone` VARCHAR(255) NULL,
  `actual_send_Industry` VARCHAR(255) NULL,
  `chatbot_email` VARCHAR(255) NULL,
  `chatbot_official_website` VARCHAR(255) NULL,
  `office_address` VARCHAR(255) NULL,
  `terms_service_url` TEXT NULL,
  `longitude` VARCHAR(255) NULL,
  `latitude` VARCHAR(255) NULL,
  `entity_attachment` TEXT NULL,
  `debug_phone` VARCHAR(255) NULL,
  `welcome` VARCHAR(255) NULL,
  `remark` TEXT NULL,
  `create_time` VARCHAR(32) NULL,
  `eTag` VARCHAR(255) NULL,
  `portServiceType` VARCHAR(255) NULL,
  `adMarketTndustryType` VARCHAR(255) NULL,
  `customerName` VARCHAR(255) NULL,
  `customerContractFile` TEXT NULL,
  `customerAttachment` TEXT NULL,
  `remarkText` TEXT NULL,
  `creditCode` VARCHAR(255) NULL,
  `representativeName` VARCHAR(255) NULL,
  `representativeCertificateType` VARCHAR(255) NULL,
  `representativeCertificateNumber` VARCHAR(64) NULL,
  `representativeTel` VARCHAR(255) NULL,
  `agentName` VARCHAR(255) NULL,
  `agentCertificateType` VARCHAR(255) NULL,
  `agentCertificateNumber` VARCHAR(64) NULL,
  `agentTel` VARCHAR(255) NULL,
  `institutionLicenceType` VARCHAR(255) NULL,
  `provider` VARCHAR(255) NULL,
  `showProvider` VARCHAR(255) NULL,
  `ipWhiteList` TEXT NULL,
  `accredit1` VARCHAR(255) NULL,
  `accreditLocal1` VARCHAR(255) NULL,
  `logoLocal` VARCHAR(255) NULL,
  `serviceDescription` TEXT NULL,
  `smsNumber` VARCHAR(64) NULL,
  `accredit2` VARCHAR(255) NULL,
  `accreditLocal2` VARCHAR(255) NULL,
  `accredit3` VARCHAR(255) NULL,
  `accreditLocal3` VARCHAR(255) NULL,
  `accredit4` VARCHAR(255) NULL,
  `accreditLocal4` VARCHAR(255) NULL,
  `accredit5` VARCHAR(255) NULL,
  `accreditLocal5` VARCHAR(255) NULL,
  `chatbotEditFlag` VARCHAR(32) NULL,
  `agreement` VARCHAR(255) NULL,
  `token` TEXT NULL,
  `url` TEXT NULL,
  `appId` VARCHAR(255) NULL,
  `appKey` VARCHAR(255) NULL,
  `isOnLineFlag` VARCHAR(32) NULL
) DEFAULT CHARSET=utf8mb4;
-- TelecomUnicomCspAudit
CREATE TABLE IF NOT EXISTS `csp_chatbot_his` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `agent_id` VARCHAR(64) NULL,
  `nosign_customer_id` VARCHAR(64) NULL,
  `name` VARCHAR(255) NULL,
  `service_code` VARCHAR(255) NULL,
  `chatbotId` VARCHAR(255) NULL,
  `service_type` VARCHAR(255) NULL,
  `logo` VARCHAR(255) NULL,
  `background_image` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `bubble_color` VARCHAR(255) NULL,
  `service_phone` VARCHAR(255) NULL,
  `actual_send_Industry` VARCHAR(255) NULL,
  `chatbot_email` VARCHAR(255) NULL,
  `chatbot_official_website` VARCHAR(255) NULL,
  `office_address` VARCHAR(255) NULL,
  `terms_service_url` TEXT NULL,
  `longitude` VARCHAR(255) NULL,
  `latitude` VARCHAR(255) NULL,
  `entity_attachment` TEXT NULL,
  `debug_phone` VARCHAR(255) NULL,
  `auditer` VARCHAR(255) NULL,
  `auditer_date` VARCHAR(32) NULL,
  `auditer_msg` TEXT NULL,
  `welcome` VARCHAR(255) NULL,
  `remark` TEXT NULL,
  `status` VARCHAR(32) NULL,
  `create_time` VARCHAR(32) NULL,
  `eTag` VARCHAR(255) NULL,
  `portServiceType` VARCHAR(255) NULL,
  `adMarketTndustryType` VARCHAR(255) NULL,
  `customerName` VARCHAR(255) NULL,
  `customerContractFile` TEXT NULL,
  `customerAttachment` TEXT NULL,
  `remarkText` TEXT NULL,
  `creditCode` VARCHAR(255) NULL,
  `representativeName` VARCHAR(255) NULL,
  `representativeCertificateType` VARCHAR(255) NULL,
  `representativeCertificateNumber` VARCHAR(64) NULL,
  `representativeTel` VARCHAR(255) NULL,
  `agentName` VARCHAR(255) NULL,
  `agentCertificateType` VARCHAR(255) NULL,
  `agentCertificateNumber` VARCHAR(64) NULL,
  `agentTel` VARCHAR(255) NULL,
  `institutionLicenceType` VARCHAR(255) NULL,
  `provider` VARCHAR(255) NULL,
  `showProvider` VARCHAR(255) NULL,
  `ipWhiteList` TEXT NULL,
  `accredit1` VARCHAR(255) NULL,
  `accreditLocal1` VARCHAR(255) NULL,
  `logoLocal` VARCHAR(255) NULL,
  `serviceDescription` TEXT NULL,
  `smsNumber` VARCHAR(64) NULL,
  `apiType` VARCHAR(255) NULL,
  `accredit2` VARCHAR(255) NULL,
  `accreditLocal2` VARCHAR(255) NULL,
  `accredit3` VARCHAR(255) NULL,
  `accreditLocal3` VARCHAR(255) NULL,
  `accredit4` VARCHAR(255) NULL,
  `accreditLocal4` VARCHAR(255) NULL,
  `accredit5` VARCHAR(255) NULL,
  `accreditLocal5` VARCHAR(255) NULL,
  `accessTagNo` VARCHAR(255) NULL,
  `chatbotEditFlag` VARCHAR(32) NULL,
  `agreement` VARCHAR(255) NULL,
  `token` TEXT NULL,
  `url` TEXT NULL,
  `appId` VARCHAR(255) NULL,
  `appKey` VARCHAR(255) NULL,
  `isOnLineFlag` VARCHAR(32) NULL
) DEFAULT CHARSET=utf8mb4;
-- CSPSyncChatbotHandler
CREATE TABLE IF NOT EXISTS `csp_chatbot_info` (
  `chatbotId` VARCHAR(128) NOT NULL,
  `customerNum` VARCHAR(64) NULL,
  `agentCustomerNum` VARCHAR(64) NULL,
  `cspId` VARCHAR(255) NULL,
  `serviceCode` VARCHAR(255) NULL,
  `opType` VARCHAR(255) NULL,
  `name` VARCHAR(255) NULL,
  `logo` VARCHAR(255) NULL,
  `sms` VARCHAR(255) NULL,
  `isAuth` VARCHAR(255) NULL,
  `authName` VARCHAR(255) NULL,
  `authExpires` VARCHAR(255) NULL,
  `authOrg` VARCHAR(255) NULL,
  `callback` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `website` VARCHAR(255) NULL,
  `tcPage` VARCHAR(255) NULL,
  `address` VARCHAR(255) NULL,
  `colour` VARCHAR(255) NULL,
  `backgroundImage` VARCHAR(255) NULL,
  `category` VARCHAR(255) NULL,
  `provider` VARCHAR(255) NULL,
  `description` TEXT NULL,
  `menu` TEXT NULL,
  `status` VARCHAR(32) NULL,
  `officeCode` VARCHAR(255) NULL,
  `provinceCode` VARCHAR(255) NULL,
  `cityCode` VARCHAR(255) NULL,
  `lon` VARCHAR(255) NULL,
  `lat` VARCHAR(255) NULL,
  `version` VARCHAR(255) NULL,
  `genericCssTemplate` VARCHAR(255) NULL,
  `autograph` VARCHAR(255) NULL,
  `attachment` TEXT NULL,
  `concurrent` VARCHAR(255) NULL,
  `State` VARCHAR(64) NULL,
  `amount` VARCHAR(32) NULL,
  `mAmount` VARCHAR(255) NULL,
  `serviceRange` VARCHAR(255) NULL,
  `filesizeLimit` VARCHAR(255) NULL,
  `cspToken` TEXT NULL,
  `actualIssueIndustry` VARCHAR(255) NULL,
  `createTime` VARCHAR(32) NULL,
  `opTime` VARCHAR(32) NULL,
  `eTag` VARCHAR(255) NULL,
  `messageId` VARCHAR(255) NULL,
  `businessCspId` VARCHAR(255) NULL,
  `devAppId` VARCHAR(255) NULL,
  `devToken` TEXT NULL,
  `replySendConcurrent` VARCHAR(255) NULL,
  `groupSendConcurrent` VARCHAR(255) NULL,
  `sendMode` VARCHAR(255) NULL,
  `needDirectActivate` VARCHAR(255) NULL,
  `portServiceType` VARCHAR(255) NULL,
  `adMarketTndustryType` VARCHAR(255) NULL,
  `menuConfigAuth` TEXT NULL,
  `customerName` VARCHAR(255) NULL,
  `contractFile` TEXT NULL,
  `remarkText` TEXT NULL,
  `creditCode` VARCHAR(255) NULL,
  `representativeName` VARCHAR(255) NULL,
  `representativeCertificateType` VARCHAR(255) NULL,
  `representativeCertificateNumber` VARCHAR(64) NULL,
  `representativeTel` VARCHAR(255) NULL,
  `agentName` VARCHAR(255) NULL,
  `agentCertificateType` VARCHAR(255) NULL,
  `agentCertificateNumber` VARCHAR(64) NULL,
  `agentTel` VARCHAR(255) NULL,
  `institutionLicenceType` VARCHAR(255) NULL,
  `verifyStatus` VARCHAR(255) NULL,
  `verifyReason` TEXT NULL,
  `reportResult` VARCHAR(255) NULL,
  `reportReason` TEXT NULL,
  UNIQUE KEY `uk_chatbotId` (`chatbotId`)
) DEFAULT CHARSET=utf8mb4;
-- ChatbotConfigHandler
CREATE TABLE IF NOT EXISTS `csp_chatbot_send_concurrent` (
  `chatbotId` VARCHAR(255) NULL,
  `group_send_concurrent` BIGINT NULL,
  `reply_send_concurrent` BIGINT NULL,
  `opTime` VARCHAR(32) NULL,
  `version` VARCHAR(64) NULL
) DEFAULT CHARSET=utf8mb4;
-- ChatbotConfigInfoHandler
CREATE TABLE IF NOT EXISTS `csp_chatbot_send_info` (
  `chatbot_id` VARCHAR(64) NULL,
  `concurrent` BIGINT NULL,
  `state` VARCHAR(64) NULL,
  `amount` BIGINT NULL,
  `mAmount` BIGINT NULL,
  `service_range` VARCHAR(64) NULL,
  `filesize_limit` BIGINT NULL,
  `csp_token` TEXT NULL,
  `op_time` VARCHAR(32) NULL,
  `version` VARCHAR(64) NULL,
  `create_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- ChatbotMenulHandler
CREATE TABLE IF NOT EXISTS `csp_fixed_menu` (
  `status` VARCHAR(32) NULL,
  `audit_time` VARCHAR(32) NULL,
  `auditer` VARCHAR(255) NULL,
  `audit_message` VARCHAR(255) NULL,
  `audit_remark` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- NoSignCustomerAuditHandler
CREATE TABLE IF NOT EXISTS `csp_nosign_customer` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `customerNum` VARCHAR(64) NULL,
  `status` VARCHAR(32) NULL,
  `auditer_msg` TEXT NULL,
  `auditer` VARCHAR(255) NULL,
  `auditer_date` VARCHAR(32) NULL,
  `apiType` VARCHAR(255) NULL,
  `cspEcNo` VARCHAR(255) NULL,
  `hisId` VARCHAR(255) NULL,
  `agentId` VARCHAR(255) NULL,
  `service_type` VARCHAR(255) NULL,
  `name` VARCHAR(255) NULL,
  `attachments` TEXT NULL,
  `contact` VARCHAR(255) NULL,
  `contact_mobile` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `service_code` VARCHAR(255) NULL,
  `contract_scan` VARCHAR(255) NULL,
  `contract_code` VARCHAR(255) NULL,
  `contract_name` VARCHAR(255) NULL,
  `contract_effective_date` VARCHAR(32) NULL,
  `contract_expiration_date` VARCHAR(32) NULL,
  `contract_renew_date` VARCHAR(32) NULL,
  `contract_auto_type` VARCHAR(255) NULL,
  `credit_code` VARCHAR(255) NULL,
  `responsible_person` VARCHAR(255) NULL,
  `id_card_type` VARCHAR(255) NULL,
  `id_card` VARCHAR(255) NULL,
  `remark` TEXT NULL,
  `create_time` VARCHAR(32) NULL,
  `eTag` VARCHAR(255) NULL,
  `institutionLicenceType` VARCHAR(255) NULL,
  `ecGrade` VARCHAR(255) NULL,
  `operatorCard` VARCHAR(255) NULL,
  `introduce` TEXT NULL,
  `serviceIcon` VARCHAR(255) NULL,
  `workPhone` VARCHAR(255) NULL,
  `businessLicense` VARCHAR(255) NULL,
  `businessAddress` VARCHAR(255) NULL,
  `serviceIconLocal` VARCHAR(255) NULL,
  `businessLicenseLocal` VARCHAR(255) NULL,
  `province` VARCHAR(255) NULL,
  `city` VARCHAR(255) NULL,
  `area` VARCHAR(255) NULL,
  `operatorIdentityFrontPic` VARCHAR(255) NULL,
  `operatorIdentityFrontPicLocal` VARCHAR(255) NULL,
  `operatorIdentityBackPic` VARCHAR(255) NULL,
  `operatorIdentityBackPicLocal` VARCHAR(255) NULL,
  `accessory` VARCHAR(255) NULL,
  `accessoryLocal` VARCHAR(255) NULL,
  `legalName` VARCHAR(255) NULL,
  `legalIdentification` VARCHAR(255) NULL,
  `identificationFrontPic` VARCHAR(255) NULL,
  `identificationFrontPicLocal` VARCHAR(255) NULL,
  `identificationBackPic` VARCHAR(255) NULL,
  `identificationBackPicLocal` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- TelecomUnicomCspAudit
CREATE TABLE IF NOT EXISTS `csp_nosign_customer_his` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `agentId` VARCHAR(255) NULL,
  `service_type` VARCHAR(255) NULL,
  `name` VARCHAR(255) NULL,
  `customerNum` VARCHAR(64) NULL,
  `attachments` TEXT NULL,
  `contact` VARCHAR(255) NULL,
  `contact_mobile` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `service_code` VARCHAR(255) NULL,
  `contract_scan` VARCHAR(255) NULL,
  `contract_code` VARCHAR(255) NULL,
  `contract_name` VARCHAR(255) NULL,
  `contract_effective_date` VARCHAR(32) NULL,
  `contract_expiration_date` VARCHAR(32) NULL,
  `contract_renew_date` VARCHAR(32) NULL,
  `contract_auto_type` VARCHAR(255) NULL,
  `credit_code` VARCHAR(255) NULL,
  `responsible_person` VARCHAR(255) NULL,
  `id_card_type` VARCHAR(255) NULL,
  `id_card` VARCHAR(255) NULL,
  `auditer` VARCHAR(255) NULL,
  `auditer_msg` TEXT NULL,
  `auditer_date` VARCHAR(32) NULL,
  `remark` TEXT NULL,
  `status` VARCHAR(32) NULL,
  `create_time` VARCHAR(32) NULL,
  `eTag` VARCHAR(255) NULL,
  `institutionLicenceType` VARCHAR(255) NULL,
  `apiType` VARCHAR(255) NULL,
  `ecGrade` VARCHAR(255) NULL,
  `operatorCard` VARCHAR(255) NULL,
  `introduce` TEXT NULL,
  `serviceIcon` VARCHAR(255) NULL,
  `workPhone` VARCHAR(255) NULL,
  `businessLicense` VARCHAR(255) NULL,
  `businessAddress` VARCHAR(255) NULL,
  `serviceIconLocal` VARCHAR(255) NULL,
  `businessLicenseLocal` VARCHAR(255) NULL,
  `province` VARCHAR(255) NULL,
  `city` VARCHAR(255) NULL,
  `area` VARCHAR(255) NULL,
  `operatorIdentityFrontPic` VARCHAR(255) NULL,
  `operatorIdentityFrontPicLocal` VARCHAR(255) NULL,
  `operatorIdentityBackPic` VARCHAR(255) NULL,
  `operatorIdentityBackPicLocal` VARCHAR(255) NULL,
  `accessory` VARCHAR(255) NULL,
  `accessoryLocal` VARCHAR(255) NULL,
  `legalName` VARCHAR(255) NULL,
  `legalIdentification` VARCHAR(255) NULL,
  `identificationFrontPic` VARCHAR(255) NULL,
  `identificationFrontPicLocal` VARCHAR(255) NULL,
  `identificationBackPic` VARCHAR(255) NULL,
  `identificationBackPicLocal` VARCHAR(255) NULL,
  `cspEcNo` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- CSPSyncProductHandler
CREATE TABLE IF NOT EXISTS `csp_order_info` (
  `customerNum` VARCHAR(64) NULL,
  `prodordSkuNum` VARCHAR(64) NULL,
  `prodistSkuNum` VARCHAR(64) NULL,
  `contactName` VARCHAR(255) NULL,
  `contactPhone` VARCHAR(255) NULL,
  `officeCode` VARCHAR(255) NULL,
  `serviceCode` VARCHAR(255) NULL,
  `prodType` VARCHAR(255) NULL,
  `serviceCodeType` VARCHAR(255) NULL,
  `cspFlag` VARCHAR(32) NULL,
  `cspName` VARCHAR(255) NULL,
  `cspId` VARCHAR(255) NULL,
  `opType` VARCHAR(255) NULL,
  `eTag` VARCHAR(255) NULL,
  `opTime` VARCHAR(32) NULL,
  `messageId` VARCHAR(255) NULL,
  `create_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- AllowServiceCodeHandler
CREATE TABLE IF NOT EXISTS `csp_service_code` (
  `service_code` VARCHAR(255) NULL,
  `ext_code` VARCHAR(255) NULL,
  `customer_number` VARCHAR(64) NULL,
  `status` INT NULL,
  `create_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- DeductNullInterfaceSummaryDao
CREATE TABLE IF NOT EXISTS `deduct_null_interface_summary` (
  `sp_id` VARCHAR(64) NULL,
  `count` BIGINT NULL,
  `type` VARCHAR(255) NULL,
  `time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- RemainAlarmDAO
CREATE TABLE IF NOT EXISTS `inter_sp_alarm_info` (
  `name` VARCHAR(255) NULL,
  `email` VARCHAR(255) NULL,
  `mdn` VARCHAR(255) NULL,
  `spid` VARCHAR(64) NULL,
  `number` BIGINT NULL,
  `scan_time` INT NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- InterSubmitDAO
CREATE TABLE IF NOT EXISTS `INTER_SUBMIT` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(64) NULL,
  `TASKID` VARCHAR(255) NULL,
  `MDN` VARCHAR(255) NULL,
  `CALLMDN` VARCHAR(255) NULL,
  `SIZES` BIGINT NULL,
  `NUM` BIGINT NULL,
  `MESSAGEID` VARCHAR(255) NULL,
  `RES_RESULT` VARCHAR(255) NULL,
  `RES_DESC` VARCHAR(255) NULL,
  `RES_CONTENT` TEXT NULL,
  `SEND_TIME` VARCHAR(32) NULL,
  `CHANNELID` VARCHAR(255) NULL,
  `SN` VARCHAR(255) NULL,
  `SIGN` VARCHAR(255) NULL,
  `COUNTRYCODE` VARCHAR(255) NULL,
  `STATUS` INT NULL,
  `CREATE_TIME` DATETIME NULL,
  `UID` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- IpRcsRPTLogParser
CREATE TABLE IF NOT EXISTS `ip_rcs_click_info` (
  `sp_id` VARCHAR(64) NULL,
  `task_id` VARCHAR(64) NULL,
  `service_id` VARCHAR(64) NULL,
  `message_id` VARCHAR(64) NULL,
  `content_id` VARCHAR(255) NULL,
  `receiver` VARCHAR(255) NULL,
  `param_map` TEXT NULL,
  `btn_ele` VARCHAR(255) NULL,
  `func_id` VARCHAR(64) NULL,
  `module` VARCHAR(255) NULL,
  `pos` VARCHAR(255) NULL,
  `rec_time` VARCHAR(32) NULL,
  `platform` VARCHAR(255) NULL,
  `create_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- IpRcsRPTLogParser
CREATE TABLE IF NOT EXISTS `ip_rcs_exposure_info` (
  `sp_id` VARCHAR(64) NULL,
  `task_id` VARCHAR(64) NULL,
  `app_id` VARCHAR(64) NULL,
  `service_id` VARCHAR(64) NULL,
  `message_id` VARCHAR(64) NULL,
  `content_id` VARCHAR(255) NULL,
  `receiver` VARCHAR(255) NULL,
  `param_map` TEXT NULL,
  `rec_time` VARCHAR(32) NULL,
  `platform` VARCHAR(255) NULL,
  `create_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- AimCheckApiSummaryDao
CREATE TABLE IF NOT EXISTS `kp_template_remote` (
  `remote_id` VARCHAR(64) NULL,
  `local_id` VARCHAR(64) NULL,
  `audit` INT NULL,
  `state` INT NULL,
  `channel_id` VARCHAR(64) NULL,
  `reason` TEXT NULL,
  `factory_info` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- AuditMmsTaskDAO
CREATE TABLE IF NOT EXISTS `mms_api_audit_task` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(64) NULL,
  `content` TEXT NULL,
  `total` BIGINT NULL,
  `allnumber` BIGINT NULL,
  `unicomnumber` BIGINT NULL,
  `mobilenumber` BIGINT NULL,
  `telecomnumber` BIGINT NULL,
  `task_type` VARCHAR(255) NULL,
  `send_type` VARCHAR(255) NULL,
  `unicommdns` TEXT NULL,
  `mobilemdns` TEXT NULL,
  `telcommdns` TEXT NULL,
  `extendaccessnum` VARCHAR(32) NULL,
  `sn` VARCHAR(255) NULL,
  `msgfmt` VARCHAR(255) NULL,
  `ltcontent` TEXT NULL,
  `dxcontent` TEXT NULL,
  `changeflag` INT NULL,
  `operator` VARCHAR(255) NULL,
  `createtime` DATETIME NULL,
  `createid` VARCHAR(255) NULL,
  `intermdns` TEXT NULL,
  `unicom_vars` TEXT NULL,
  `mobile_vars` TEXT NULL,
  `telcom_vars` TEXT NULL,
  `otype` VARCHAR(255) NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- CspMmsUploadFileAuditToDbParser
CREATE TABLE IF NOT EXISTS `mms_channel_chatbot_template` (
  `type` VARCHAR(255) NULL,
  `tid` VARCHAR(255) NULL,
  `endtime` VARCHAR(32) NULL,
  `status` INT NULL,
  `file_path` TEXT NULL,
  `up_thumbnail_path` TEXT NULL,
  `up_thumbnail_size` BIGINT NULL,
  `up_thumbnail_type` VARCHAR(255) NULL,
  `up_file_path` TEXT NULL,
  `up_file_size` BIGINT NULL,
  `up_file_type` VARCHAR(255) NULL,
  `template_id` VARCHAR(64) NULL,
  `content` TEXT NULL,
  `subject` VARCHAR(255) NULL,
  `thumbnail_path` TEXT NULL,
  `createtime` DATETIME NULL,
  `index` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSpChannelDAO
CREATE TABLE IF NOT EXISTS `mms_channel_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channels` VARCHAR(255) NULL,
  `weight` VARCHAR(255) NULL,
  `modifyTime` VARCHAR(32) NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- StopChatbotLogParser
CREATE TABLE IF NOT EXISTS `mms_channel_sign_chatbot` (
  `chatbot` VARCHAR(255) NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- MmsFailReportAgainSendDAOV2
CREATE TABLE IF NOT EXISTS `mms_fail_again_send` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `taskid` VARCHAR(255) NULL,
  `newchannel` VARCHAR(255) NULL,
  `spid` VARCHAR(64) NULL,
  `starttime` DATETIME NULL,
  `endtime` DATETIME NULL,
  `errorcode` VARCHAR(255) NULL,
  `otype` VARCHAR(255) NULL,
  `status` INT NULL,
  `number` BIGINT NULL,
  `oldchannel` VARCHAR(255) NULL,
  `againType` VARCHAR(255) NULL,
  `length` VARCHAR(255) NULL,
  `province` VARCHAR(255) NULL,
  `extendNum` VARCHAR(32) NULL,
  `sp_id` VARCHAR(64) NULL,
  `sign` VARCHAR(255) NULL,
  `channelid` VARCHAR(64) NULL
) DEFAULT CHARSET=utf8mb4;
-- MmsSpReturnFeeDelayDAO
CREATE TABLE IF NOT EXISTS `mms_sp_return_fee` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` BIGINT NULL,
  `RETURNTIME` DATE NULL,
  `BILLING_MODE` BIGINT NULL,
  `allnumber` BIGINT NULL,
  `money` DECIMAL(18,4) NULL,
  `status` INT NULL,
  `CREATETIME` DATETIME NULL,
  `realtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- MmsSpReturnFeeDelayDAO
CREATE TABLE IF NOT EXISTS `mms_sp_return_fee_sub` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` BIGINT NULL,
  `USER_ID` VARCHAR(64) NULL,
  `ALLNUMBER` BIGINT NULL,
  `MONEY` DECIMAL(18,4) NULL,
  `RETURNTIME` DATE NULL,
  `BILLING_MODE` BIGINT NULL,
  `STATUS` INT NULL,
  `CREATETIME` DATETIME NULL,
  `realtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- MmsSpSummaryDAO
CREATE TABLE IF NOT EXISTS `MMS_SP_SUMMARY` (
  `SPID` BIGINT NULL,
  `STAT_TIME` DATE NULL,
  `TOTAL` BIGINT NULL,
  `ALLNUMBER` BIGINT NULL,
  `SUCC` BIGINT NULL,
  `FAIL` BIGINT NULL,
  `ARRIVE_SUCC` BIGINT NULL,
  `ARRIVE_FAIL` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- UnKnowReportTaskDAO
CREATE TABLE IF NOT EXISTS `noreport_task` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `taskid` VARCHAR(255) NULL,
  `content` TEXT NULL,
  `phones` TEXT NULL,
  `sp_id` VARCHAR(64) NULL,
  `starttime` VARCHAR(32) NULL,
  `endtime` VARCHAR(32) NULL,
  `res_result` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `timeout` VARCHAR(255) NULL,
  `status` INT NULL,
  `num` BIGINT NULL,
  `channelid` VARCHAR(64) NULL,
  `province` VARCHAR(255) NULL,
  `otype` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- MmsTemplateSignDAO
CREATE TABLE IF NOT EXISTS `sign_remote` (
  `channelid` VARCHAR(64) NULL,
  `sign` VARCHAR(255) NULL,
  `remote_signid` VARCHAR(255) NULL,
  `status` INT NULL,
  `local_signid` VARCHAR(255) NULL,
  `reason` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsApiSnDAO
CREATE TABLE IF NOT EXISTS `SMS_API_SN_NEW` (
  `TASKID` VARCHAR(255) NULL,
  `SPID` VARCHAR(255) NULL,
  `MDN` VARCHAR(255) NULL,
  `SN` VARCHAR(255) NULL,
  `createtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsHttpApiArriveDAO
CREATE TABLE IF NOT EXISTS `SMS_ARRIVE_API` (
  `SP_ID` VARCHAR(64) NULL,
  `TASKID` VARCHAR(255) NULL,
  `MDN` VARCHAR(255) NULL,
  `CALLMDN` VARCHAR(255) NULL,
  `SIZES` BIGINT NULL,
  `NUM` BIGINT NULL,
  `MESSAGEID` VARCHAR(255) NULL,
  `RESULT` VARCHAR(255) NULL,
  `STAT_DESC` VARCHAR(255) NULL,
  `ARRIVE_TIME` VARCHAR(32) NULL,
  `CHANNELID` VARCHAR(255) NULL,
  `SN` VARCHAR(255) NULL,
  `CREATE_TIME` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsArriveLongFailDAO
CREATE TABLE IF NOT EXISTS `SMS_ARRIVE_LONG_FAIL` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(64) NULL,
  `TASKID` VARCHAR(255) NULL,
  `MDN` VARCHAR(255) NULL,
  `CALLMDN` VARCHAR(255) NULL,
  `SIZES` BIGINT NULL,
  `NUM` BIGINT NULL,
  `MESSAGEID` VARCHAR(255) NULL,
  `RESULT` VARCHAR(255) NULL,
  `STAT_DESC` VARCHAR(255) NULL,
  `ARRIVE_TIME` VARCHAR(32) NULL,
  `CHANNELID` VARCHAR(255) NULL,
  `OTYPE` VARCHAR(255) NULL,
  `PROVINCE` VARCHAR(255) NULL,
  `STATUS` INT NULL,
  `CREATE_TIME` DATETIME NULL,
  `SOURCE` VARCHAR(255) NULL,
  `SIGN` VARCHAR(255) NULL,
  `SN` VARCHAR(255) NULL,
  `CITY` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsArriveLongSmsDAO
CREATE TABLE IF NOT EXISTS `SMS_ARRIVE_LONG_SMS` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(64) NULL,
  `TASKID` VARCHAR(255) NULL,
  `MDN` VARCHAR(255) NULL,
  `CALLMDN` VARCHAR(255) NULL,
  `SIZES` BIGINT NULL,
  `NUM` BIGINT NULL,
  `MESSAGEID` VARCHAR(255) NULL,
  `RESULT` VARCHAR(255) NULL,
  `STAT_DESC` VARCHAR(255) NULL,
  `ARRIVE_TIME` VARCHAR(32) NULL,
  `CHANNELID` VARCHAR(255) NULL,
  `OTYPE` VARCHAR(255) NULL,
  `PROVINCE` VARCHAR(255) NULL,
  `STATUS` INT NULL,
  `CREATE_TIME` DATETIME NULL,
  `SOURCE` VARCHAR(255) NULL,
  `SIGN` VARCHAR(255) NULL,
  `SN` VARCHAR(255) NULL,
  `UID` VARCHAR(255) NULL,
  `CONTENT` TEXT NULL,
  `CITY` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsArriveReSendDAO
CREATE TABLE IF NOT EXISTS `SMS_ARRIVE_RESEND` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` VARCHAR(64) NULL,
  `TASKID` VARCHAR(255) NULL,
  `MDN` VARCHAR(255) NULL,
  `CALLMDN` VARCHAR(255) NULL,
  `SIZES` BIGINT NULL,
  `NUM` BIGINT NULL,
  `MESSAGEID` VARCHAR(255) NULL,
  `RESULT` VARCHAR(255) NULL,
  `STAT_DESC` VARCHAR(255) NULL,
  `ARRIVE_TIME` VARCHAR(32) NULL,
  `CHANNELID` VARCHAR(255) NULL,
  `OTYPE` VARCHAR(255) NULL,
  `PROVINCE` VARCHAR(255) NULL,
  `STATUS` INT NULL,
  `CREATE_TIME` DATETIME NULL,
  `SOURCE` VARCHAR(255) NULL,
  `SIGN` VARCHAR(255) NULL,
  `RESEND_CHANNELID` BIGINT NULL,
  `RES_CONTENT` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSocketApiArriveDAO
CREATE TABLE IF NOT EXISTS `SMS_ARRIVE_SOCKET` (
  `SPID` VARCHAR(255) NULL,
  `STAT` VARCHAR(255) NULL,
  `MDN` VARCHAR(255) NULL,
  `CALLMDN` VARCHAR(255) NULL,
  `SN` VARCHAR(255) NULL,
  `TYPE` VARCHAR(255) NULL,
  `RESULT` VARCHAR(255) NULL,
  `ARRIVE_TIME` VARCHAR(32) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsArriveTimeOutRecordDAO
CREATE TABLE IF NOT EXISTS `sms_arrive_timeout_record` (
  `SP_ID` VARCHAR(64) NULL,
  `TASKID` VARCHAR(255) NULL,
  `MDN` VARCHAR(255) NULL,
  `CALLMDN` VARCHAR(255) NULL,
  `SIZES` BIGINT NULL,
  `NUM` BIGINT NULL,
  `MESSAGEID` VARCHAR(255) NULL,
  `RESULT` VARCHAR(255) NULL,
  `STAT_DESC` VARCHAR(255) NULL,
  `ARRIVE_TIME` VARCHAR(32) NULL,
  `CHANNELID` VARCHAR(255) NULL,
  `OTYPE` VARCHAR(255) NULL,
  `PROVINCE` VARCHAR(255) NULL,
  `STATUS` INT NULL,
  `CREATE_TIME` DATETIME NULL,
  `SOURCE` VARCHAR(255) NULL,
  `SIGN` VARCHAR(255) NULL,
  `SN` VARCHAR(255) NULL,
  `res_content` TEXT NULL,
  `UID` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- AuditMmsTaskDAO
CREATE TABLE IF NOT EXISTS `sms_audit_batchid` (
  `batchid` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- ModifyAuditPlatformTaskDAO
CREATE TABLE IF NOT EXISTS `sms_audit_content_modify` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `src_content` TEXT NULL,
  `mobile_content` TEXT NULL,
  `unicom_content` TEXT NULL,
  `telcom_content` TEXT NULL,
  `content_type` VARCHAR(32) NULL,
  `spids` TEXT NULL,
  `task_id` VARCHAR(64) NULL,
  `template_content` TEXT NULL,
  `otype` VARCHAR(255) NULL,
  `status` INT NULL,
  `source_type` VARCHAR(255) NULL,
  `remark` TEXT NULL,
  `donetime` DATETIME NULL,
  `donenum` BIGINT NULL,
  `limitsize` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsChannelSpeedDao
CREATE TABLE IF NOT EXISTS `sms_blackphone_speed` (
  `monitor_time` VARCHAR(32) NULL,
  `table_name` VARCHAR(255) NULL,
  `create_time` VARCHAR(32) NULL,
  `call_speed` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- ChangeChannelDAO
CREATE TABLE IF NOT EXISTS `sms_change_channel_task` (
  `task_id` BIGINT NOT NULL,
  `mobile_pa_id` INT NULL,
  `unicom_pa_id` INT NULL,
  `telcom_pa_id` INT NULL,
  `mobile_callmdn` VARCHAR(255) NULL,
  `unicom_callmdn` VARCHAR(255) NULL,
  `telcom_callmdn` VARCHAR(255) NULL,
  `sp_id` VARCHAR(64) NULL,
  PRIMARY KEY (`task_id`)
) DEFAULT CHARSET=utf8mb4;
-- SmsSpChannelDAO
CREATE TABLE IF NOT EXISTS `sms_channel_group` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channels` VARCHAR(255) NULL,
  `weight` VARCHAR(255) NULL,
  `modifyTime` VARCHAR(32) NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsChannelSpeedDao
CREATE TABLE IF NOT EXISTS `sms_channel_report_speed` (
  `monitortime` VARCHAR(32) NULL,
  `speed` BIGINT NULL,
  `type` BIGINT NULL,
  `createtime` VARCHAR(32) NULL,
  `channelid` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- StopChatbotLogParser
CREATE TABLE IF NOT EXISTS `sms_channel_sign_chatbot` (
  `chatbot` VARCHAR(255) NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsChannelSpeedDao
CREATE TABLE IF NOT EXISTS `SMS_CHANNEL_SPEED_MONITOR` (
  `CHANNELID` BIGINT NULL,
  `CREATETIME` DATETIME NULL,
  `TYPE` BIGINT NULL,
  `SPEED` BIGINT NULL,
  `MONITORTIME` VARCHAR(32) NULL
) DEFAULT CHARSET=utf8mb4;
-- SyncBalanceDAO
CREATE TABLE IF NOT EXISTS `sms_charge_record` (
  `sp_id` INT NULL,
  `chargenum` BIGINT NULL,
  `chargeopeartor` VARCHAR(255) NULL,
  `productid` INT NULL,
  `descption` VARCHAR(255) NULL,
  `amount` DECIMAL(18,4) NULL,
  `price` DECIMAL(18,4) NULL,
  `type` INT NULL,
  `chargeafternum` BIGINT NULL,
  `charge_time` VARCHAR(32) NULL,
  `pay_time` VARCHAR(32) NULL,
  `pay_type` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsCmppSpeedDao
CREATE TABLE IF NOT EXISTS `SMS_CMPP_SPEED` (
  `CREATETIME` DATETIME NULL,
  `SPID` BIGINT NULL,
  `MONITORTIME` VARCHAR(32) NULL,
  `SPEED` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- ContractCheckDAO
CREATE TABLE IF NOT EXISTS `sms_enterprise` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `full_name` VARCHAR(255) NULL,
  `is_sign` INT NULL,
  `contract_end_time` DATETIME NULL,
  `customer` VARCHAR(255) NULL,
  `alarmMdn` VARCHAR(255) NULL,
  `alarmEmail` VARCHAR(255) NULL,
  `state` INT NULL,
  `invoice_code` VARCHAR(255) NULL,
  `company_user` VARCHAR(255) NULL,
  `company_id_card` VARCHAR(255) NULL,
  `company_user_2` VARCHAR(255) NULL,
  `company_id_card_2` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- ChannelErrcodeAlarmDao
CREATE TABLE IF NOT EXISTS `sms_err_code` (
  `reason` TEXT NULL,
  `process_mode` VARCHAR(255) NULL,
  `supplier` VARCHAR(255) NULL,
  `errcode` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSpErrcodeSummaryDAO
CREATE TABLE IF NOT EXISTS `SMS_ERRCODE_SUMMARY` (
  `SPID` BIGINT NULL,
  `STAT_TIME` DATE NULL,
  `ERRCODE` VARCHAR(255) NULL,
  `SIGN` VARCHAR(255) NULL,
  `CHANNELID` BIGINT NULL,
  `ALLNUMBER` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- FailReportAgainSendDAO
CREATE TABLE IF NOT EXISTS `sms_fail_again_send` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `status` INT NULL,
  `number` BIGINT NULL,
  `taskid` VARCHAR(255) NULL,
  `content` TEXT NULL,
  `newchannel` VARCHAR(255) NULL,
  `spid` VARCHAR(64) NULL,
  `starttime` DATETIME NULL,
  `endtime` DATETIME NULL,
  `errorcode` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `otype` VARCHAR(255) NULL,
  `oldchannel` VARCHAR(255) NULL,
  `againType` VARCHAR(255) NULL,
  `length` VARCHAR(255) NULL,
  `province` VARCHAR(255) NULL,
  `extendNum` VARCHAR(32) NULL,
  `sms_type` VARCHAR(255) NULL,
  `sp_id` VARCHAR(64) NULL,
  `mdn` VARCHAR(255) NULL,
  `sizes` BIGINT NULL,
  `create_time` DATETIME NULL,
  `channelid` VARCHAR(64) NULL,
  `service_id` VARCHAR(64) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsChannelSpeedDao
CREATE TABLE IF NOT EXISTS `sms_http_bill_speed` (
  `monitor_time` VARCHAR(32) NULL,
  `sp_id` VARCHAR(64) NULL,
  `create_time` VARCHAR(32) NULL,
  `http_speed` BIGINT NULL,
  `bill_speed` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- DeductSqlHandler
CREATE TABLE IF NOT EXISTS `sms_null_mobile_check_api` (
  `type` VARCHAR(255) NULL,
  `config` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsChannelSpeedDao
CREATE TABLE IF NOT EXISTS `sms_null_mobile_check_summary` (
  `spId` VARCHAR(64) NULL,
  `count` BIGINT NULL,
  `createTime` VARCHAR(32) NULL,
  `monitorTime` VARCHAR(32) NULL
) DEFAULT CHARSET=utf8mb4;
-- ProvinceSignDao
CREATE TABLE IF NOT EXISTS `sms_province_sign` (
  `create_time` VARCHAR(32) NULL,
  `stat_time` VARCHAR(32) NULL,
  `sp_id` VARCHAR(64) NULL,
  `sign` VARCHAR(255) NULL,
  `province` VARCHAR(255) NULL,
  `submit_succ` BIGINT NULL,
  `submit_fail` BIGINT NULL,
  `arrive_succ` BIGINT NULL,
  `arrive_fail` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- ReReportTaskDAO
CREATE TABLE IF NOT EXISTS `sms_rereport_task` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `taskid` VARCHAR(255) NULL,
  `res_content` TEXT NULL,
  `mdn` VARCHAR(255) NULL,
  `sp_id` VARCHAR(64) NULL,
  `starttime` DATETIME NULL,
  `endtime` DATETIME NULL,
  `stat_desc` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `source` VARCHAR(255) NULL,
  `status` INT NULL,
  `allnumber` BIGINT NULL,
  `result` VARCHAR(255) NULL,
  `time_type` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- AgainErrorCodeSummaryDAO
CREATE TABLE IF NOT EXISTS `sms_resend_errcode_summary` (
  `SPID` VARCHAR(64) NULL,
  `STAT_TIME` DATE NULL,
  `ERRCODE` VARCHAR(255) NULL,
  `SIGN` VARCHAR(255) NULL,
  `CHANNELID` VARCHAR(64) NULL,
  `ALLNUMBER` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- RoutingPhoneParser
CREATE TABLE IF NOT EXISTS `sms_routing_number_management` (
  `mdn` VARCHAR(255) NULL,
  `otype` VARCHAR(255) NULL,
  `new_otype` VARCHAR(255) NULL,
  `type` VARCHAR(255) NULL,
  `createtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- ModifyAuditPlatformTaskDAO
CREATE TABLE IF NOT EXISTS `sms_send_audit_task` (
  `ID` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` VARCHAR(64) NULL,
  `content` TEXT NULL,
  `otype` VARCHAR(255) NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- ChannelSendInfoDao (columns its SQL uses)
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `is_support_mobile` INT NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `is_support_telecom` INT NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `is_support_unicom` INT NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `mmsContentFormat` VARCHAR(255) NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `protocol_type` INT NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `access_province` VARCHAR(255) NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `access_city` VARCHAR(255) NULL;
ALTER TABLE `sms_send_channel_info` ADD COLUMN IF NOT EXISTS `access_company` VARCHAR(255) NULL;
-- SyncSignSubPortToSignBypassParser
CREATE TABLE IF NOT EXISTS `sms_sign_bypass_bak` (
  `sign` VARCHAR(255) NULL,
  `mobilechannel` VARCHAR(255) NULL,
  `mobile_suffix` VARCHAR(255) NULL,
  `status` INT NULL,
  `reporting_status` INT NULL,
  `sign_flag` INT NULL,
  `extend_type` VARCHAR(255) NULL,
  `domain` VARCHAR(255) NULL,
  `phones` TEXT NULL,
  `sms_template` TEXT NULL,
  `data_status` INT NULL,
  `create_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSocketApiArriveDAO
CREATE TABLE IF NOT EXISTS `SMS_SOCKET_SN` (
  `sn` VARCHAR(255) NULL,
  `otype` VARCHAR(255) NULL,
  `callmdn` VARCHAR(255) NULL,
  `taskid` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- None
CREATE TABLE IF NOT EXISTS `sms_sp_alarm_info` (
  `alarmnumber` BIGINT NULL,
  `email` VARCHAR(255) NULL,
  `mdn` VARCHAR(255) NULL,
  `spid` VARCHAR(64) NULL,
  `scan_time` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsDelaySummaryDAO
CREATE TABLE IF NOT EXISTS `sms_sp_delay_ratio` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SPID` VARCHAR(64) NULL,
  `CREATETIME` DATETIME NULL,
  `CHANNELID` VARCHAR(64) NULL,
  `ten_less` BIGINT NULL,
  `ten_to_twenty` BIGINT NULL,
  `twenty_to_thirty` BIGINT NULL,
  `thirty_to_sisty` BIGINT NULL,
  `sisty_more` BIGINT NULL,
  `all_number` BIGINT NULL,
  `five_less` BIGINT NULL,
  `submit_fail` BIGINT NULL,
  `arrive_fail` BIGINT NULL,
  `arrive_succ` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- RemainAlarmDAO (columns its SQL uses)
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `is_api_billing` INT NULL;
ALTER TABLE `sms_sp_info` ADD COLUMN IF NOT EXISTS `eid` INT NULL;
-- CmppSpSummaryDAO
CREATE TABLE IF NOT EXISTS `sms_sp_pushreport_summary` (
  `SPID` BIGINT NULL,
  `STAT_TIME` DATE NULL,
  `SUCCNUM` BIGINT NULL,
  `FAILNUM` BIGINT NULL,
  `RESPSUCC` BIGINT NULL,
  `RESPFAIL` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSpReturnFeeDAO
CREATE TABLE IF NOT EXISTS `sms_sp_return_fee` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `RETURNTIME` DATE NULL,
  `status` INT NULL,
  `BILLING_MODE` BIGINT NULL,
  `SP_ID` BIGINT NULL,
  `ALLNUMBER` BIGINT NULL,
  `MONEY` DECIMAL(18,4) NULL,
  `CREATETIME` DATETIME NULL,
  `realtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSpReturnFeeSubAccountDAO
CREATE TABLE IF NOT EXISTS `sms_sp_return_fee_sub_account` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SP_ID` BIGINT NULL,
  `USER_ID` BIGINT NULL,
  `ALLNUMBER` BIGINT NULL,
  `MONEY` DECIMAL(18,4) NULL,
  `RETURNTIME` DATE NULL,
  `BILLING_MODE` BIGINT NULL,
  `STATUS` INT NULL,
  `CREATETIME` DATETIME NULL,
  `realtime` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- AuditMmsTaskDAO
CREATE TABLE IF NOT EXISTS `sms_sp_special_config` (
  `sp_id` VARCHAR(64) NULL,
  `unknown` VARCHAR(255) NULL,
  `arrive` VARCHAR(255) NULL,
  `deduct_city` VARCHAR(255) NULL,
  `deduct_mdn` VARCHAR(255) NULL,
  `is_valid_mdn` INT NULL,
  `deduct_flag` INT NULL,
  `mobile` VARCHAR(255) NULL,
  `unicom` VARCHAR(255) NULL,
  `telecom` VARCHAR(255) NULL,
  `delay_second` BIGINT NULL,
  `start_num` BIGINT NULL,
  `start_cycle` BIGINT NULL,
  `succ_channel` VARCHAR(255) NULL,
  `succ_percent` BIGINT NULL,
  `null_mdn_flag` INT NULL,
  `long_sms_success` VARCHAR(255) NULL,
  `nday` VARCHAR(255) NULL,
  `ntimes` VARCHAR(255) NULL,
  `keyword` VARCHAR(255) NULL,
  `no_keyword` VARCHAR(255) NULL,
  `is_null_mdn` INT NULL,
  `deduct_black` VARCHAR(255) NULL,
  `special_template_group_id` VARCHAR(64) NULL,
  `s_t_arrive` VARCHAR(255) NULL,
  `check_null_interface` VARCHAR(255) NULL,
  `fail_channel` VARCHAR(255) NULL,
  `is_buffer` INT NULL,
  `real_channel_flag` INT NULL,
  `real_channel_days` VARCHAR(255) NULL,
  `deduct_limit` BIGINT NULL,
  `deduct_limit_num` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSpSummaryDAO
CREATE TABLE IF NOT EXISTS `SMS_SP_SUMMARY` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `SPID` BIGINT NULL,
  `STAT_TIME` DATE NULL,
  `TOTAL` BIGINT NULL,
  `ALLNUMBER` BIGINT NULL,
  `SUCC` BIGINT NULL,
  `FAIL` BIGINT NULL,
  `ARRIVE_SUCC` BIGINT NULL,
  `ARRIVE_FAIL` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSpReturnFeeSubAccountDAO
CREATE TABLE IF NOT EXISTS `sms_sp_user_info` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_id` BIGINT NULL,
  `inter_money` DECIMAL(18,4) NULL,
  `sms_money` DECIMAL(18,4) NULL,
  `mms_money` DECIMAL(18,4) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSpUidSummaryDAO
CREATE TABLE IF NOT EXISTS `SMS_SP_USER_SUMMARY` (
  `SPID` BIGINT NULL,
  `STAT_TIME` DATE NULL,
  `UID` BIGINT NULL,
  `TOTAL` BIGINT NULL,
  `ALLNUMBER` BIGINT NULL,
  `SUCC` BIGINT NULL,
  `FAIL` BIGINT NULL,
  `ARRIVE_SUCC` BIGINT NULL,
  `ARRIVE_FAIL` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSubPortNoMatchLogParser
CREATE TABLE IF NOT EXISTS `sms_sub_port_no_match` (
  `port` VARCHAR(255) NULL,
  `sub_port` VARCHAR(255) NULL,
  `extend` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `channel_id` VARCHAR(64) NULL,
  `create_time` DATETIME NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsTaskSummaryDAO
CREATE TABLE IF NOT EXISTS `sms_task_summary` (
  `taskId` VARCHAR(255) NULL,
  `otype` VARCHAR(255) NULL,
  `province` VARCHAR(255) NULL,
  `channelId` VARCHAR(64) NULL,
  `statTime` VARCHAR(32) NULL,
  `succ` BIGINT NULL,
  `fail` BIGINT NULL,
  `arriveSucc` BIGINT NULL,
  `arriveFail` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsTextLengthSummaryUtil
CREATE TABLE IF NOT EXISTS `sms_text_length_summary` (
  `sp_id` VARCHAR(64) NULL,
  `sign` VARCHAR(100) NULL,
  `otype` VARCHAR(10) NULL,
  `channel_id` VARCHAR(64) NULL,
  `length` INT NULL,
  `summary_date` DATE NULL,
  `send_count` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- SyncBalanceDAO
CREATE TABLE IF NOT EXISTS `sp_history_price` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `sp_price` DECIMAL(18,4) NULL,
  `createtime` VARCHAR(32) NULL,
  `effecttime` VARCHAR(32) NULL,
  `otype` VARCHAR(255) NULL,
  `user` VARCHAR(255) NULL,
  `status` INT NULL,
  `province` VARCHAR(255) NULL,
  `old_price` DECIMAL(18,4) NULL,
  `spid` VARCHAR(64) NULL
) DEFAULT CHARSET=utf8mb4;
-- SignExtendUploadThread
CREATE TABLE IF NOT EXISTS `sp_sign_details` (
  `port_sp_name` VARCHAR(255) NULL,
  `port_sp_code` VARCHAR(255) NULL,
  `legal_person` VARCHAR(255) NULL,
  `card_type` VARCHAR(255) NULL,
  `card` VARCHAR(255) NULL,
  `handledby` VARCHAR(255) NULL,
  `handledbyCard` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSubmitDAO
CREATE TABLE IF NOT EXISTS `sp_sign_extend` (
  `spid` VARCHAR(255) NULL,
  `channelid` VARCHAR(255) NULL,
  `callmdn` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `extendnum` VARCHAR(32) NULL,
  `createtime` DATETIME NULL,
  `content` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- SmsSubmitDAO
CREATE TABLE IF NOT EXISTS `sp_sign_extend_export` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channelid` VARCHAR(255) NULL,
  `callmdn` VARCHAR(255) NULL,
  `spid` VARCHAR(255) NULL,
  `sign` VARCHAR(255) NULL,
  `extendnum` VARCHAR(32) NULL,
  `createtime` DATETIME NULL,
  `content` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- DeductTemplateSqlHandler2
CREATE TABLE IF NOT EXISTS `special_template` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `group_id` VARCHAR(64) NULL,
  `content` TEXT NULL
) DEFAULT CHARSET=utf8mb4;
-- TransferInterfaceSummaryDao
CREATE TABLE IF NOT EXISTS `transfer_interface_summary` (
  `spid` VARCHAR(64) NULL,
  `interface_count` BIGINT NULL,
  `interface_type` VARCHAR(255) NULL,
  `create_time` DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
-- SignExtendUploadThread
CREATE TABLE IF NOT EXISTS `upload_file_config` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channelId` VARCHAR(64) NULL,
  `otype` INT NULL,
  `smsPort` VARCHAR(255) NULL,
  `account` VARCHAR(255) NULL,
  `password` VARCHAR(255) NULL,
  `phone` VARCHAR(255) NULL,
  `province` VARCHAR(255) NULL,
  `city` VARCHAR(255) NULL,
  `agencyName` VARCHAR(255) NULL,
  `agencyCertType` INT NULL,
  `agencyCertId` VARCHAR(255) NULL,
  `locationServerRoom` VARCHAR(255) NULL,
  `locationServerRoom2` VARCHAR(255) NULL,
  `authDuration` INT NULL,
  `telecomSpId` VARCHAR(255) NULL,
  `createTime` VARCHAR(32) NULL,
  `uploadCompany` VARCHAR(255) NULL,
  `reportCount` INT NULL,
  `noReportCount` INT NULL,
  `failReportCount` INT NULL,
  `noDataCount` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SignExtendUploadThread
CREATE TABLE IF NOT EXISTS `upload_file_data` (
  `channelId` VARCHAR(64) NULL,
  `otype` VARCHAR(255) NULL,
  `subSmsPort` VARCHAR(255) NULL,
  `smsPort` VARCHAR(255) NULL,
  `provinceName` VARCHAR(255) NULL,
  `cityName` VARCHAR(255) NULL,
  `companyName` VARCHAR(255) NULL,
  `companyNum` VARCHAR(255) NULL,
  `registName` VARCHAR(255) NULL,
  `legalCertType` VARCHAR(255) NULL,
  `legalCertId` VARCHAR(255) NULL,
  `agencyName` VARCHAR(255) NULL,
  `agencyCertType` VARCHAR(255) NULL,
  `agencyCertId` VARCHAR(255) NULL,
  `subSmsPortUsage` VARCHAR(255) NULL,
  `portType` VARCHAR(255) NULL,
  `usageCategory` VARCHAR(255) NULL,
  `signatureSource` VARCHAR(255) NULL,
  `smsSignature` VARCHAR(255) NULL,
  `locationServerRoom` VARCHAR(255) NULL,
  `status` INT NULL
) DEFAULT CHARSET=utf8mb4;
-- SyncSignSubPortToSignBypassParser
CREATE TABLE IF NOT EXISTS `upload_sign_acc` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `channel_id` VARCHAR(64) NULL,
  `upload_sum` BIGINT NULL,
  `no_upload_sum` BIGINT NULL,
  `fail_upload_sum` BIGINT NULL,
  `no_data_sum` BIGINT NULL
) DEFAULT CHARSET=utf8mb4;
-- SyncSignSubPortToSignBypassParser
CREATE TABLE IF NOT EXISTS `upload_sign_status` (
  `id` BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `acc_id` VARCHAR(64) NULL,
  `sign` VARCHAR(255) NULL,
  `port` VARCHAR(255) NULL,
  `sub_port` VARCHAR(255) NULL,
  `domain` VARCHAR(255) NULL,
  `phones` TEXT NULL,
  `sms_templates` TEXT NULL,
  `is_sync` INT NULL,
  `status` INT NULL,
  `file_batch_id` VARCHAR(64) NULL,
  `channel` VARCHAR(255) NULL
) DEFAULT CHARSET=utf8mb4;
-- fee thread tests: return-fee MONEY holds whole ten-thousandths (SpFeeDayReturnThread/SpSubFeeDayReturnThread read it with Long.valueOf)
ALTER TABLE `sms_sp_return_fee` MODIFY COLUMN `MONEY` BIGINT NULL;
ALTER TABLE `sms_sp_return_fee_sub_account` MODIFY COLUMN `MONEY` BIGINT NULL;
-- alarm/audit/sign job tests: ChannelReduceAlarmHandler matches HH:mm in scan_time (e.g. "09:00,15:30");
-- ContractExpireCheckHandler parses contract_end_time with LocalDate.parse (yyyy-MM-dd);
-- SignExtendUploadThread reads the enterprise's agent card type, SMS use and port type
ALTER TABLE `channel_reduce_config` MODIFY COLUMN `scan_time` VARCHAR(255) NULL;
ALTER TABLE `sms_enterprise` MODIFY COLUMN `contract_end_time` DATE NULL;
ALTER TABLE `sms_enterprise` ADD COLUMN IF NOT EXISTS `company_id_card_type_2` VARCHAR(255) NULL;
ALTER TABLE `sms_enterprise` ADD COLUMN IF NOT EXISTS `sms_use` VARCHAR(255) NULL;
ALTER TABLE `sms_enterprise` ADD COLUMN IF NOT EXISTS `sms_type` VARCHAR(255) NULL;
