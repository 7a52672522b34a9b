-- The tables that the program's SQL reads and writes (MySQL DDL, run on MariaDB with
-- lower_case_table_names=1, since the code names some tables in both cases).
CREATE TABLE IF NOT EXISTS `aim_ability_filter` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `state` int(11) DEFAULT 0,
  `all_number` bigint(20) DEFAULT NULL,
  `support_num` bigint(20) DEFAULT NULL,
  `unsupport_num` bigint(20) DEFAULT NULL,
  `support_file` varchar(500) DEFAULT NULL,
  `unsupport_file` varchar(500) DEFAULT NULL,
  `complete_time` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `aim_check_api_summary` (
  `sp_id` varchar(64) DEFAULT NULL,
  `remote_id` varchar(64) DEFAULT NULL,
  `req_count` bigint(20) DEFAULT NULL,
  `succ_count` bigint(20) DEFAULT NULL,
  `time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `aim_resource_report` (
  `status` int(11) DEFAULT NULL,
  `result_time` datetime DEFAULT NULL,
  `local_id` varchar(64) DEFAULT NULL,
  `channel_id` varchar(64) DEFAULT NULL,
  `original_id` varchar(64) DEFAULT NULL,
  `report_id` varchar(64) DEFAULT NULL,
  `resource_id` varchar(64) DEFAULT NULL,
  `resource_url` text DEFAULT NULL,
  `reason` text DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `aim_template_local` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `spid` varchar(64) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `relText` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `modifyTime` datetime DEFAULT NULL,
  `factoryInfo` varchar(255) DEFAULT NULL,
  `mobile_channel` varchar(255) DEFAULT NULL,
  `unicom_channel` varchar(255) DEFAULT NULL,
  `telecom_channel` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `aim_url_custid` (
  `aim_url` text DEFAULT NULL,
  `cust_id` varchar(64) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `spId` varchar(64) DEFAULT NULL,
  `tplId` varchar(255) DEFAULT NULL,
  `remoteId` varchar(255) DEFAULT NULL,
  `type` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_channel_arrive` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `channelid` int(11) DEFAULT NULL,
  `alarm_flag` int(11) DEFAULT 1,
  `alarm_type` varchar(20) DEFAULT NULL,
  `alarm_content` varchar(1000) DEFAULT NULL,
  `alarm_interval_time` int(11) DEFAULT NULL,
  `submit_succ_rate` int(11) DEFAULT NULL,
  `submit_succ_ratetime` int(11) DEFAULT NULL,
  `arrive_succ_rate` int(11) DEFAULT NULL,
  `arrive_succ_ratetime` int(11) DEFAULT NULL,
  `receipt_rate` int(11) DEFAULT NULL,
  `receipt_rate_time` int(11) DEFAULT NULL,
  `delay_time` int(11) DEFAULT NULL,
  `min_num` varchar(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_channel_errcode` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `channelid` varchar(64) DEFAULT NULL,
  `errcode` varchar(255) DEFAULT NULL,
  `alarm_type` varchar(255) DEFAULT NULL,
  `alarm_content` text DEFAULT NULL,
  `alarm_interval_time` int(11) DEFAULT NULL,
  `alarm_flag` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_channel_queue_size` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `channel_id` int(11) DEFAULT NULL,
  `alarm_queue_size` int(11) DEFAULT NULL,
  `alarm_object_type` varchar(20) DEFAULT NULL,
  `alarm_interval_time` int(11) DEFAULT NULL,
  `alarm_content` varchar(1000) DEFAULT NULL,
  `alarm_flag` int(11) DEFAULT 1,
  `data_scan_time` varchar(10) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_day_limit` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `sp_id` bigint(20) DEFAULT NULL,
  `alarm_content` varchar(1000) DEFAULT NULL,
  `alarm_type` varchar(20) DEFAULT NULL,
  `alarm_interval_time` int(11) DEFAULT NULL,
  `phone` varchar(500) DEFAULT NULL,
  `email` varchar(500) DEFAULT NULL,
  `alarm_flag` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_delay_ratio` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `alarm_flag` int(11) DEFAULT NULL,
  `sp_id` int(11) DEFAULT NULL,
  `alarm_type` varchar(16) DEFAULT NULL,
  `alarm_content` text DEFAULT NULL,
  `phone` varchar(255) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `ten_arrive_succ` int(11) DEFAULT NULL,
  `ten_scan_time` int(11) DEFAULT NULL,
  `twen_arrive_succ` int(11) DEFAULT NULL,
  `twen_scan_time` int(11) DEFAULT NULL,
  `thir_arrive_succ` int(11) DEFAULT NULL,
  `thir_scan_time` int(11) DEFAULT NULL,
  `six_arrive_succ` int(11) DEFAULT NULL,
  `six_scan_time` int(11) DEFAULT NULL,
  `unknow` int(11) DEFAULT NULL,
  `Unknow_scan_time` int(11) DEFAULT NULL,
  `min_num` int(11) DEFAULT NULL,
  `delay_time` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_email` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `server_host` varchar(100) DEFAULT NULL,
  `send_email` varchar(100) DEFAULT NULL,
  `receive_email` varchar(100) DEFAULT NULL,
  `mail_password` varchar(100) DEFAULT NULL,
  `subject` varchar(200) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_log` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `ALARM_TYPE` varchar(10) DEFAULT NULL,
  `ALARM_OBJECT_TYPE` varchar(10) DEFAULT NULL,
  `ALARM_CONTENT` text DEFAULT NULL,
  `ALARM_OBJECT` varchar(4000) DEFAULT NULL,
  `ALARM_TIME` datetime DEFAULT NULL,
  PRIMARY KEY (`ID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_log_delay` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `alarm_log_id` bigint(20) DEFAULT NULL,
  `alarm_ids` text DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_mdn` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `mdn` varchar(21) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_sp_api` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(64) DEFAULT NULL,
  `alarm_content` text DEFAULT NULL,
  `no_send_time` bigint(20) DEFAULT NULL,
  `submit_succ_ratetime` bigint(20) DEFAULT NULL,
  `submit_succ_rate` bigint(20) DEFAULT NULL,
  `audit_num_type` varchar(255) DEFAULT NULL,
  `audit_num_rate` bigint(20) DEFAULT NULL,
  `audit_num_time` bigint(20) DEFAULT NULL,
  `audit_num` bigint(20) DEFAULT NULL,
  `alarm_type` varchar(255) DEFAULT NULL,
  `alarm_num` bigint(20) DEFAULT NULL,
  `alarm_interval_time` bigint(20) DEFAULT NULL,
  `phone` varchar(255) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `no_send_time_json` text DEFAULT NULL,
  `alarm_flag` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `alarm_sp_arrive` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(64) DEFAULT NULL,
  `alarm_type` varchar(255) DEFAULT NULL,
  `auto_switch_channel` varchar(255) DEFAULT NULL,
  `alarm_interval_time` bigint(20) DEFAULT NULL,
  `alarm_content` text DEFAULT NULL,
  `arrive_succ_ratetime` bigint(20) DEFAULT NULL,
  `arrive_succ_rate` bigint(20) DEFAULT NULL,
  `submit_succ_rateTtme` bigint(20) DEFAULT NULL,
  `submit_succ_rate` bigint(20) DEFAULT NULL,
  `phone` varchar(255) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `delay_time` bigint(20) DEFAULT NULL,
  `min_num` bigint(20) DEFAULT NULL,
  `receipt_rate` bigint(20) DEFAULT NULL,
  `receipt_rate_time` bigint(20) DEFAULT NULL,
  `alarm_flag` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `black_phone_summary` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `spid` int(11) DEFAULT NULL,
  `black_num` int(11) DEFAULT 0,
  `black_type_id` int(11) DEFAULT NULL,
  `stat_time` date DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `blacklist_group` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `blacklist_group_name` varchar(100) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  `price` int(11) DEFAULT 0,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `channel_alarm_config` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `channelid` int(11) DEFAULT NULL,
  `phone` varchar(500) DEFAULT NULL,
  `email` varchar(500) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `channel_balance_alarm` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `channel_id` int(11) DEFAULT NULL,
  `balance` bigint(20) DEFAULT NULL,
  `enable` int(11) DEFAULT 0,
  `alarm_rate` varchar(10) DEFAULT NULL,
  `alarm_left` varchar(20) DEFAULT NULL,
  `scan_interval` varchar(10) DEFAULT NULL,
  `alarm_type` varchar(2) DEFAULT NULL,
  `alarm_content` varchar(1000) DEFAULT NULL,
  `alarm_interval` int(11) DEFAULT NULL,
  `alarm_times` int(11) DEFAULT NULL,
  `phone` varchar(500) DEFAULT NULL,
  `email` varchar(500) DEFAULT NULL,
  `init_day` date DEFAULT NULL,
  `init_value` bigint(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `channel_reduce_config` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `test_content` text DEFAULT NULL,
  `scan_time` varchar(255) DEFAULT NULL,
  `open_flag` int(11) DEFAULT NULL,
  `alarm_type` varchar(255) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `phone` varchar(255) DEFAULT NULL,
  `null_phone_unicom` varchar(255) DEFAULT NULL,
  `null_phone_cmcc` varchar(255) DEFAULT NULL,
  `null_phone_telecom` varchar(255) DEFAULT NULL,
  `delay_time` int(11) DEFAULT NULL,
  `alarm_content` text DEFAULT NULL,
  `mobile_flag` int(11) DEFAULT NULL,
  `mobile_channel_id` varchar(64) DEFAULT NULL,
  `mobile_error_code` varchar(255) DEFAULT NULL,
  `mobile_limit` bigint(20) DEFAULT NULL,
  `unicom_flag` int(11) DEFAULT NULL,
  `unicom_channel_id` varchar(64) DEFAULT NULL,
  `unicom_error_code` varchar(255) DEFAULT NULL,
  `unicom_limit` bigint(20) DEFAULT NULL,
  `telecom_flag` int(11) DEFAULT NULL,
  `telecom_channel_id` varchar(64) DEFAULT NULL,
  `telecom_error_code` varchar(255) DEFAULT NULL,
  `telecom_limit` bigint(20) DEFAULT NULL,
  `mibilePullChannel` varchar(255) DEFAULT NULL,
  `unicomPullChannel` varchar(255) DEFAULT NULL,
  `telcomPullChannel` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `channel_reduce_record` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `taskid` varchar(20) DEFAULT NULL,
  `channelid` int(11) DEFAULT NULL,
  `status` int(11) DEFAULT 0,
  `ischeck` int(11) DEFAULT 0,
  `error_phones` varchar(500) DEFAULT NULL,
  `checkTime` datetime DEFAULT NULL,
  `type` int(11) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `channel_sign_id` (
  `channelid` varchar(64) DEFAULT NULL,
  `signid` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `channel_template` (
  `channelid` varchar(255) DEFAULT NULL,
  `local_template` varchar(255) DEFAULT NULL,
  `template_id` varchar(64) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `reason` text DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `chatbot_long_sms_resend` (
  `content` text DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `channelid` varchar(64) DEFAULT NULL,
  `type` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_agent` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `csp_code` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_chatbot` (
  `chatbotId` varchar(255) DEFAULT NULL,
  `auditer_msg` text DEFAULT NULL,
  `auditer` varchar(255) DEFAULT NULL,
  `auditer_date` varchar(32) DEFAULT NULL,
  `status` varchar(32) DEFAULT NULL,
  `apiType` varchar(255) DEFAULT NULL,
  `accessTagNo` varchar(255) DEFAULT NULL,
  `hisId` varchar(255) DEFAULT NULL,
  `agent_id` varchar(64) DEFAULT NULL,
  `nosign_customer_id` varchar(64) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `service_code` varchar(255) DEFAULT NULL,
  `service_type` varchar(255) DEFAULT NULL,
  `logo` varchar(255) DEFAULT NULL,
  `background_image` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `bubble_color` varchar(255) DEFAULT NULL,
  `service_phone` varchar(255) DEFAULT NULL,
  `actual_send_Industry` varchar(255) DEFAULT NULL,
  `chatbot_email` varchar(255) DEFAULT NULL,
  `chatbot_official_website` varchar(255) DEFAULT NULL,
  `office_address` varchar(255) DEFAULT NULL,
  `terms_service_url` text DEFAULT NULL,
  `longitude` varchar(255) DEFAULT NULL,
  `latitude` varchar(255) DEFAULT NULL,
  `entity_attachment` text DEFAULT NULL,
  `debug_phone` varchar(255) DEFAULT NULL,
  `welcome` varchar(255) DEFAULT NULL,
  `remark` text DEFAULT NULL,
  `create_time` varchar(32) DEFAULT NULL,
  `eTag` varchar(255) DEFAULT NULL,
  `portServiceType` varchar(255) DEFAULT NULL,
  `adMarketTndustryType` varchar(255) DEFAULT NULL,
  `customerName` varchar(255) DEFAULT NULL,
  `customerContractFile` text DEFAULT NULL,
  `customerAttachment` text DEFAULT NULL,
  `remarkText` text DEFAULT NULL,
  `creditCode` varchar(255) DEFAULT NULL,
  `representativeName` varchar(255) DEFAULT NULL,
  `representativeCertificateType` varchar(255) DEFAULT NULL,
  `representativeCertificateNumber` varchar(64) DEFAULT NULL,
  `representativeTel` varchar(255) DEFAULT NULL,
  `agentName` varchar(255) DEFAULT NULL,
  `agentCertificateType` varchar(255) DEFAULT NULL,
  `agentCertificateNumber` varchar(64) DEFAULT NULL,
  `agentTel` varchar(255) DEFAULT NULL,
  `institutionLicenceType` varchar(255) DEFAULT NULL,
  `provider` varchar(255) DEFAULT NULL,
  `showProvider` varchar(255) DEFAULT NULL,
  `ipWhiteList` text DEFAULT NULL,
  `accredit1` varchar(255) DEFAULT NULL,
  `accreditLocal1` varchar(255) DEFAULT NULL,
  `logoLocal` varchar(255) DEFAULT NULL,
  `serviceDescription` text DEFAULT NULL,
  `smsNumber` varchar(64) DEFAULT NULL,
  `accredit2` varchar(255) DEFAULT NULL,
  `accreditLocal2` varchar(255) DEFAULT NULL,
  `accredit3` varchar(255) DEFAULT NULL,
  `accreditLocal3` varchar(255) DEFAULT NULL,
  `accredit4` varchar(255) DEFAULT NULL,
  `accreditLocal4` varchar(255) DEFAULT NULL,
  `accredit5` varchar(255) DEFAULT NULL,
  `accreditLocal5` varchar(255) DEFAULT NULL,
  `chatbotEditFlag` varchar(32) DEFAULT NULL,
  `agreement` varchar(255) DEFAULT NULL,
  `token` text DEFAULT NULL,
  `url` text DEFAULT NULL,
  `appId` varchar(255) DEFAULT NULL,
  `appKey` varchar(255) DEFAULT NULL,
  `isOnLineFlag` varchar(32) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_chatbot_his` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `agent_id` varchar(64) DEFAULT NULL,
  `nosign_customer_id` varchar(64) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `service_code` varchar(255) DEFAULT NULL,
  `chatbotId` varchar(255) DEFAULT NULL,
  `service_type` varchar(255) DEFAULT NULL,
  `logo` varchar(255) DEFAULT NULL,
  `background_image` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `bubble_color` varchar(255) DEFAULT NULL,
  `service_phone` varchar(255) DEFAULT NULL,
  `actual_send_Industry` varchar(255) DEFAULT NULL,
  `chatbot_email` varchar(255) DEFAULT NULL,
  `chatbot_official_website` varchar(255) DEFAULT NULL,
  `office_address` varchar(255) DEFAULT NULL,
  `terms_service_url` text DEFAULT NULL,
  `longitude` varchar(255) DEFAULT NULL,
  `latitude` varchar(255) DEFAULT NULL,
  `entity_attachment` text DEFAULT NULL,
  `debug_phone` varchar(255) DEFAULT NULL,
  `auditer` varchar(255) DEFAULT NULL,
  `auditer_date` varchar(32) DEFAULT NULL,
  `auditer_msg` text DEFAULT NULL,
  `welcome` varchar(255) DEFAULT NULL,
  `remark` text DEFAULT NULL,
  `status` varchar(32) DEFAULT NULL,
  `create_time` varchar(32) DEFAULT NULL,
  `eTag` varchar(255) DEFAULT NULL,
  `portServiceType` varchar(255) DEFAULT NULL,
  `adMarketTndustryType` varchar(255) DEFAULT NULL,
  `customerName` varchar(255) DEFAULT NULL,
  `customerContractFile` text DEFAULT NULL,
  `customerAttachment` text DEFAULT NULL,
  `remarkText` text DEFAULT NULL,
  `creditCode` varchar(255) DEFAULT NULL,
  `representativeName` varchar(255) DEFAULT NULL,
  `representativeCertificateType` varchar(255) DEFAULT NULL,
  `representativeCertificateNumber` varchar(64) DEFAULT NULL,
  `representativeTel` varchar(255) DEFAULT NULL,
  `agentName` varchar(255) DEFAULT NULL,
  `agentCertificateType` varchar(255) DEFAULT NULL,
  `agentCertificateNumber` varchar(64) DEFAULT NULL,
  `agentTel` varchar(255) DEFAULT NULL,
  `institutionLicenceType` varchar(255) DEFAULT NULL,
  `provider` varchar(255) DEFAULT NULL,
  `showProvider` varchar(255) DEFAULT NULL,
  `ipWhiteList` text DEFAULT NULL,
  `accredit1` varchar(255) DEFAULT NULL,
  `accreditLocal1` varchar(255) DEFAULT NULL,
  `logoLocal` varchar(255) DEFAULT NULL,
  `serviceDescription` text DEFAULT NULL,
  `smsNumber` varchar(64) DEFAULT NULL,
  `apiType` varchar(255) DEFAULT NULL,
  `accredit2` varchar(255) DEFAULT NULL,
  `accreditLocal2` varchar(255) DEFAULT NULL,
  `accredit3` varchar(255) DEFAULT NULL,
  `accreditLocal3` varchar(255) DEFAULT NULL,
  `accredit4` varchar(255) DEFAULT NULL,
  `accreditLocal4` varchar(255) DEFAULT NULL,
  `accredit5` varchar(255) DEFAULT NULL,
  `accreditLocal5` varchar(255) DEFAULT NULL,
  `accessTagNo` varchar(255) DEFAULT NULL,
  `chatbotEditFlag` varchar(32) DEFAULT NULL,
  `agreement` varchar(255) DEFAULT NULL,
  `token` text DEFAULT NULL,
  `url` text DEFAULT NULL,
  `appId` varchar(255) DEFAULT NULL,
  `appKey` varchar(255) DEFAULT NULL,
  `isOnLineFlag` varchar(32) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_chatbot_info` (
  `chatbotId` varchar(128) NOT NULL,
  `customerNum` varchar(64) DEFAULT NULL,
  `agentCustomerNum` varchar(64) DEFAULT NULL,
  `cspId` varchar(255) DEFAULT NULL,
  `serviceCode` varchar(255) DEFAULT NULL,
  `opType` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `logo` varchar(255) DEFAULT NULL,
  `sms` varchar(255) DEFAULT NULL,
  `isAuth` varchar(255) DEFAULT NULL,
  `authName` varchar(255) DEFAULT NULL,
  `authExpires` varchar(255) DEFAULT NULL,
  `authOrg` varchar(255) DEFAULT NULL,
  `callback` varchar(255) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `website` varchar(255) DEFAULT NULL,
  `tcPage` varchar(255) DEFAULT NULL,
  `address` varchar(255) DEFAULT NULL,
  `colour` varchar(255) DEFAULT NULL,
  `backgroundImage` varchar(255) DEFAULT NULL,
  `category` varchar(255) DEFAULT NULL,
  `provider` varchar(255) DEFAULT NULL,
  `description` text DEFAULT NULL,
  `menu` text DEFAULT NULL,
  `status` varchar(32) DEFAULT NULL,
  `officeCode` varchar(255) DEFAULT NULL,
  `provinceCode` varchar(255) DEFAULT NULL,
  `cityCode` varchar(255) DEFAULT NULL,
  `lon` varchar(255) DEFAULT NULL,
  `lat` varchar(255) DEFAULT NULL,
  `version` varchar(255) DEFAULT NULL,
  `genericCssTemplate` varchar(255) DEFAULT NULL,
  `autograph` varchar(255) DEFAULT NULL,
  `attachment` text DEFAULT NULL,
  `concurrent` varchar(255) DEFAULT NULL,
  `State` varchar(64) DEFAULT NULL,
  `amount` varchar(32) DEFAULT NULL,
  `mAmount` varchar(255) DEFAULT NULL,
  `serviceRange` varchar(255) DEFAULT NULL,
  `filesizeLimit` varchar(255) DEFAULT NULL,
  `cspToken` text DEFAULT NULL,
  `actualIssueIndustry` varchar(255) DEFAULT NULL,
  `createTime` varchar(32) DEFAULT NULL,
  `opTime` varchar(32) DEFAULT NULL,
  `eTag` varchar(255) DEFAULT NULL,
  `messageId` varchar(255) DEFAULT NULL,
  `businessCspId` varchar(255) DEFAULT NULL,
  `devAppId` varchar(255) DEFAULT NULL,
  `devToken` text DEFAULT NULL,
  `replySendConcurrent` varchar(255) DEFAULT NULL,
  `groupSendConcurrent` varchar(255) DEFAULT NULL,
  `sendMode` varchar(255) DEFAULT NULL,
  `needDirectActivate` varchar(255) DEFAULT NULL,
  `portServiceType` varchar(255) DEFAULT NULL,
  `adMarketTndustryType` varchar(255) DEFAULT NULL,
  `menuConfigAuth` text DEFAULT NULL,
  `customerName` varchar(255) DEFAULT NULL,
  `contractFile` text DEFAULT NULL,
  `remarkText` text DEFAULT NULL,
  `creditCode` varchar(255) DEFAULT NULL,
  `representativeName` varchar(255) DEFAULT NULL,
  `representativeCertificateType` varchar(255) DEFAULT NULL,
  `representativeCertificateNumber` varchar(64) DEFAULT NULL,
  `representativeTel` varchar(255) DEFAULT NULL,
  `agentName` varchar(255) DEFAULT NULL,
  `agentCertificateType` varchar(255) DEFAULT NULL,
  `agentCertificateNumber` varchar(64) DEFAULT NULL,
  `agentTel` varchar(255) DEFAULT NULL,
  `institutionLicenceType` varchar(255) DEFAULT NULL,
  `verifyStatus` varchar(255) DEFAULT NULL,
  `verifyReason` text DEFAULT NULL,
  `reportResult` varchar(255) DEFAULT NULL,
  `reportReason` text DEFAULT NULL,
  UNIQUE KEY `uk_chatbotId` (`chatbotId`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_chatbot_send_concurrent` (
  `chatbotId` varchar(255) DEFAULT NULL,
  `group_send_concurrent` bigint(20) DEFAULT NULL,
  `reply_send_concurrent` bigint(20) DEFAULT NULL,
  `opTime` varchar(32) DEFAULT NULL,
  `version` varchar(64) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_chatbot_send_info` (
  `chatbot_id` varchar(64) DEFAULT NULL,
  `concurrent` bigint(20) DEFAULT NULL,
  `state` varchar(64) DEFAULT NULL,
  `amount` bigint(20) DEFAULT NULL,
  `mAmount` bigint(20) DEFAULT NULL,
  `service_range` varchar(64) DEFAULT NULL,
  `filesize_limit` bigint(20) DEFAULT NULL,
  `csp_token` text DEFAULT NULL,
  `op_time` varchar(32) DEFAULT NULL,
  `version` varchar(64) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_fixed_menu` (
  `status` varchar(32) DEFAULT NULL,
  `audit_time` varchar(32) DEFAULT NULL,
  `auditer` varchar(255) DEFAULT NULL,
  `audit_message` varchar(255) DEFAULT NULL,
  `audit_remark` text DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_nosign_customer` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `customerNum` varchar(64) DEFAULT NULL,
  `status` varchar(32) DEFAULT NULL,
  `auditer_msg` text DEFAULT NULL,
  `auditer` varchar(255) DEFAULT NULL,
  `auditer_date` varchar(32) DEFAULT NULL,
  `apiType` varchar(255) DEFAULT NULL,
  `cspEcNo` varchar(255) DEFAULT NULL,
  `hisId` varchar(255) DEFAULT NULL,
  `agentId` varchar(255) DEFAULT NULL,
  `service_type` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `attachments` text DEFAULT NULL,
  `contact` varchar(255) DEFAULT NULL,
  `contact_mobile` varchar(255) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `service_code` varchar(255) DEFAULT NULL,
  `contract_scan` varchar(255) DEFAULT NULL,
  `contract_code` varchar(255) DEFAULT NULL,
  `contract_name` varchar(255) DEFAULT NULL,
  `contract_effective_date` varchar(32) DEFAULT NULL,
  `contract_expiration_date` varchar(32) DEFAULT NULL,
  `contract_renew_date` varchar(32) DEFAULT NULL,
  `contract_auto_type` varchar(255) DEFAULT NULL,
  `credit_code` varchar(255) DEFAULT NULL,
  `responsible_person` varchar(255) DEFAULT NULL,
  `id_card_type` varchar(255) DEFAULT NULL,
  `id_card` varchar(255) DEFAULT NULL,
  `remark` text DEFAULT NULL,
  `create_time` varchar(32) DEFAULT NULL,
  `eTag` varchar(255) DEFAULT NULL,
  `institutionLicenceType` varchar(255) DEFAULT NULL,
  `ecGrade` varchar(255) DEFAULT NULL,
  `operatorCard` varchar(255) DEFAULT NULL,
  `introduce` text DEFAULT NULL,
  `serviceIcon` varchar(255) DEFAULT NULL,
  `workPhone` varchar(255) DEFAULT NULL,
  `businessLicense` varchar(255) DEFAULT NULL,
  `businessAddress` varchar(255) DEFAULT NULL,
  `serviceIconLocal` varchar(255) DEFAULT NULL,
  `businessLicenseLocal` varchar(255) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `city` varchar(255) DEFAULT NULL,
  `area` varchar(255) DEFAULT NULL,
  `operatorIdentityFrontPic` varchar(255) DEFAULT NULL,
  `operatorIdentityFrontPicLocal` varchar(255) DEFAULT NULL,
  `operatorIdentityBackPic` varchar(255) DEFAULT NULL,
  `operatorIdentityBackPicLocal` varchar(255) DEFAULT NULL,
  `accessory` varchar(255) DEFAULT NULL,
  `accessoryLocal` varchar(255) DEFAULT NULL,
  `legalName` varchar(255) DEFAULT NULL,
  `legalIdentification` varchar(255) DEFAULT NULL,
  `identificationFrontPic` varchar(255) DEFAULT NULL,
  `identificationFrontPicLocal` varchar(255) DEFAULT NULL,
  `identificationBackPic` varchar(255) DEFAULT NULL,
  `identificationBackPicLocal` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_nosign_customer_his` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `agentId` varchar(255) DEFAULT NULL,
  `service_type` varchar(255) DEFAULT NULL,
  `name` varchar(255) DEFAULT NULL,
  `customerNum` varchar(64) DEFAULT NULL,
  `attachments` text DEFAULT NULL,
  `contact` varchar(255) DEFAULT NULL,
  `contact_mobile` varchar(255) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `service_code` varchar(255) DEFAULT NULL,
  `contract_scan` varchar(255) DEFAULT NULL,
  `contract_code` varchar(255) DEFAULT NULL,
  `contract_name` varchar(255) DEFAULT NULL,
  `contract_effective_date` varchar(32) DEFAULT NULL,
  `contract_expiration_date` varchar(32) DEFAULT NULL,
  `contract_renew_date` varchar(32) DEFAULT NULL,
  `contract_auto_type` varchar(255) DEFAULT NULL,
  `credit_code` varchar(255) DEFAULT NULL,
  `responsible_person` varchar(255) DEFAULT NULL,
  `id_card_type` varchar(255) DEFAULT NULL,
  `id_card` varchar(255) DEFAULT NULL,
  `auditer` varchar(255) DEFAULT NULL,
  `auditer_msg` text DEFAULT NULL,
  `auditer_date` varchar(32) DEFAULT NULL,
  `remark` text DEFAULT NULL,
  `status` varchar(32) DEFAULT NULL,
  `create_time` varchar(32) DEFAULT NULL,
  `eTag` varchar(255) DEFAULT NULL,
  `institutionLicenceType` varchar(255) DEFAULT NULL,
  `apiType` varchar(255) DEFAULT NULL,
  `ecGrade` varchar(255) DEFAULT NULL,
  `operatorCard` varchar(255) DEFAULT NULL,
  `introduce` text DEFAULT NULL,
  `serviceIcon` varchar(255) DEFAULT NULL,
  `workPhone` varchar(255) DEFAULT NULL,
  `businessLicense` varchar(255) DEFAULT NULL,
  `businessAddress` varchar(255) DEFAULT NULL,
  `serviceIconLocal` varchar(255) DEFAULT NULL,
  `businessLicenseLocal` varchar(255) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `city` varchar(255) DEFAULT NULL,
  `area` varchar(255) DEFAULT NULL,
  `operatorIdentityFrontPic` varchar(255) DEFAULT NULL,
  `operatorIdentityFrontPicLocal` varchar(255) DEFAULT NULL,
  `operatorIdentityBackPic` varchar(255) DEFAULT NULL,
  `operatorIdentityBackPicLocal` varchar(255) DEFAULT NULL,
  `accessory` varchar(255) DEFAULT NULL,
  `accessoryLocal` varchar(255) DEFAULT NULL,
  `legalName` varchar(255) DEFAULT NULL,
  `legalIdentification` varchar(255) DEFAULT NULL,
  `identificationFrontPic` varchar(255) DEFAULT NULL,
  `identificationFrontPicLocal` varchar(255) DEFAULT NULL,
  `identificationBackPic` varchar(255) DEFAULT NULL,
  `identificationBackPicLocal` varchar(255) DEFAULT NULL,
  `cspEcNo` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_order_info` (
  `customerNum` varchar(64) DEFAULT NULL,
  `prodordSkuNum` varchar(64) DEFAULT NULL,
  `prodistSkuNum` varchar(64) DEFAULT NULL,
  `contactName` varchar(255) DEFAULT NULL,
  `contactPhone` varchar(255) DEFAULT NULL,
  `officeCode` varchar(255) DEFAULT NULL,
  `serviceCode` varchar(255) DEFAULT NULL,
  `prodType` varchar(255) DEFAULT NULL,
  `serviceCodeType` varchar(255) DEFAULT NULL,
  `cspFlag` varchar(32) DEFAULT NULL,
  `cspName` varchar(255) DEFAULT NULL,
  `cspId` varchar(255) DEFAULT NULL,
  `opType` varchar(255) DEFAULT NULL,
  `eTag` varchar(255) DEFAULT NULL,
  `opTime` varchar(32) DEFAULT NULL,
  `messageId` varchar(255) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `csp_service_code` (
  `service_code` varchar(255) DEFAULT NULL,
  `ext_code` varchar(255) DEFAULT NULL,
  `customer_number` varchar(64) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `deduct_null_interface_summary` (
  `sp_id` varchar(64) DEFAULT NULL,
  `count` bigint(20) DEFAULT NULL,
  `type` varchar(255) DEFAULT NULL,
  `time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inter_api_audit_task` (
  `iid` bigint(20) NOT NULL AUTO_INCREMENT,
  `id` varchar(32) NOT NULL,
  `sp_id` varchar(20) DEFAULT NULL,
  `intermdns` varchar(30) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `extendaccessnum` varchar(20) DEFAULT NULL,
  `sn` varchar(1000) DEFAULT NULL,
  `msgfmt` varchar(10) DEFAULT NULL,
  `ltcontent` text DEFAULT NULL,
  `dxcontent` text DEFAULT NULL,
  `operator` varchar(50) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `createid` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 0,
  PRIMARY KEY (`iid`),
  KEY `inter_api_audit_task_status` (`status`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inter_arrive` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(20) DEFAULT NULL,
  `TASKID` varchar(20) DEFAULT NULL,
  `MDN` varchar(21) DEFAULT NULL,
  `CALLMDN` varchar(21) DEFAULT NULL,
  `SIZES` varchar(5) DEFAULT NULL,
  `NUM` varchar(5) DEFAULT NULL,
  `MESSAGEID` varchar(50) DEFAULT NULL,
  `RESULT` varchar(2) DEFAULT NULL,
  `STAT_DESC` varchar(60) DEFAULT NULL,
  `ARRIVE_TIME` varchar(30) DEFAULT NULL,
  `CHANNELID` varchar(10) DEFAULT NULL,
  `COUNTRYCODE` varchar(50) DEFAULT NULL,
  `STATUS` int(11) DEFAULT 0,
  `CREATE_TIME` datetime DEFAULT NULL,
  `SOURCE` varchar(50) DEFAULT NULL,
  `SIGN` varchar(50) DEFAULT NULL,
  `SN` varchar(1000) DEFAULT NULL,
  `UID` varchar(11) DEFAULT '0',
  PRIMARY KEY (`ID`),
  KEY `INTER_ARRIVE_TASKID` (`TASKID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inter_sp_alarm_info` (
  `name` varchar(255) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `mdn` varchar(255) DEFAULT NULL,
  `spid` varchar(64) DEFAULT NULL,
  `number` bigint(20) DEFAULT NULL,
  `scan_time` int(11) DEFAULT NULL,
  `status` int(11) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inter_submit` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(64) DEFAULT NULL,
  `TASKID` varchar(255) DEFAULT NULL,
  `MDN` varchar(255) DEFAULT NULL,
  `CALLMDN` varchar(255) DEFAULT NULL,
  `SIZES` bigint(20) DEFAULT NULL,
  `NUM` bigint(20) DEFAULT NULL,
  `MESSAGEID` varchar(255) DEFAULT NULL,
  `RES_RESULT` varchar(255) DEFAULT NULL,
  `RES_DESC` varchar(255) DEFAULT NULL,
  `RES_CONTENT` text DEFAULT NULL,
  `SEND_TIME` varchar(32) DEFAULT NULL,
  `CHANNELID` varchar(255) DEFAULT NULL,
  `SN` varchar(255) DEFAULT NULL,
  `SIGN` varchar(255) DEFAULT NULL,
  `COUNTRYCODE` varchar(255) DEFAULT NULL,
  `STATUS` int(11) DEFAULT NULL,
  `CREATE_TIME` datetime DEFAULT NULL,
  `UID` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `inter_submit_noreport` (
  `sid` bigint(20) NOT NULL AUTO_INCREMENT,
  `taskid` varchar(32) DEFAULT NULL,
  `mdn` varchar(21) DEFAULT NULL,
  `sp_id` varchar(20) DEFAULT NULL,
  `channelid` varchar(20) DEFAULT NULL,
  `callmdn` varchar(21) DEFAULT NULL,
  `send_time` datetime DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `sizes` int(11) DEFAULT NULL,
  `num` int(11) DEFAULT NULL,
  `messageid` varchar(64) DEFAULT NULL,
  `sn` varchar(1000) DEFAULT NULL,
  `res_content` varchar(4000) DEFAULT NULL,
  `province` varchar(20) DEFAULT NULL,
  `otype` varchar(2) DEFAULT NULL,
  `price` varchar(20) DEFAULT NULL,
  `uid` varchar(20) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  PRIMARY KEY (`sid`),
  KEY `sms_submit_noreport_sp` (`sp_id`),
  KEY `sms_submit_noreport_task` (`taskid`,`mdn`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `ip_area` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `ip` varchar(50) NOT NULL,
  `province` varchar(50) DEFAULT NULL,
  `city` varchar(50) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_ip_area_ip` (`ip`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `ip_rcs_click_info` (
  `sp_id` varchar(64) DEFAULT NULL,
  `task_id` varchar(64) DEFAULT NULL,
  `service_id` varchar(64) DEFAULT NULL,
  `message_id` varchar(64) DEFAULT NULL,
  `content_id` varchar(255) DEFAULT NULL,
  `receiver` varchar(255) DEFAULT NULL,
  `param_map` text DEFAULT NULL,
  `btn_ele` varchar(255) DEFAULT NULL,
  `func_id` varchar(64) DEFAULT NULL,
  `module` varchar(255) DEFAULT NULL,
  `pos` varchar(255) DEFAULT NULL,
  `rec_time` varchar(32) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `ip_rcs_exposure_info` (
  `sp_id` varchar(64) DEFAULT NULL,
  `task_id` varchar(64) DEFAULT NULL,
  `app_id` varchar(64) DEFAULT NULL,
  `service_id` varchar(64) DEFAULT NULL,
  `message_id` varchar(64) DEFAULT NULL,
  `content_id` varchar(255) DEFAULT NULL,
  `receiver` varchar(255) DEFAULT NULL,
  `param_map` text DEFAULT NULL,
  `rec_time` varchar(32) DEFAULT NULL,
  `platform` varchar(255) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `kp_template_remote` (
  `remote_id` varchar(64) DEFAULT NULL,
  `local_id` varchar(64) DEFAULT NULL,
  `audit` int(11) DEFAULT NULL,
  `state` int(11) DEFAULT NULL,
  `channel_id` varchar(64) DEFAULT NULL,
  `reason` text DEFAULT NULL,
  `factory_info` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mdn_ip_check_summary` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `spid` varchar(20) DEFAULT NULL,
  `num` int(11) DEFAULT 0,
  `model_type` varchar(50) DEFAULT NULL,
  `create_time` date DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_api_audit_task` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(64) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `total` bigint(20) DEFAULT NULL,
  `allnumber` bigint(20) DEFAULT NULL,
  `unicomnumber` bigint(20) DEFAULT NULL,
  `mobilenumber` bigint(20) DEFAULT NULL,
  `telecomnumber` bigint(20) DEFAULT NULL,
  `task_type` varchar(255) DEFAULT NULL,
  `send_type` varchar(255) DEFAULT NULL,
  `unicommdns` text DEFAULT NULL,
  `mobilemdns` text DEFAULT NULL,
  `telcommdns` text DEFAULT NULL,
  `extendaccessnum` varchar(32) DEFAULT NULL,
  `sn` varchar(255) DEFAULT NULL,
  `msgfmt` varchar(255) DEFAULT NULL,
  `ltcontent` text DEFAULT NULL,
  `dxcontent` text DEFAULT NULL,
  `changeflag` int(11) DEFAULT NULL,
  `operator` varchar(255) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `createid` varchar(255) DEFAULT NULL,
  `intermdns` text DEFAULT NULL,
  `unicom_vars` text DEFAULT NULL,
  `mobile_vars` text DEFAULT NULL,
  `telcom_vars` text DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_auto_template_channel` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(20) NOT NULL,
  `channelid` varchar(20) NOT NULL,
  `status` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_channel_chatbot_template` (
  `type` varchar(255) DEFAULT NULL,
  `tid` varchar(255) DEFAULT NULL,
  `endtime` varchar(32) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `file_path` text DEFAULT NULL,
  `up_thumbnail_path` text DEFAULT NULL,
  `up_thumbnail_size` bigint(20) DEFAULT NULL,
  `up_thumbnail_type` varchar(255) DEFAULT NULL,
  `up_file_path` text DEFAULT NULL,
  `up_file_size` bigint(20) DEFAULT NULL,
  `up_file_type` varchar(255) DEFAULT NULL,
  `template_id` varchar(64) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `subject` varchar(255) DEFAULT NULL,
  `thumbnail_path` text DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `index` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_channel_group` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `channels` varchar(255) DEFAULT NULL,
  `weight` varchar(255) DEFAULT NULL,
  `modifyTime` varchar(32) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_channel_sign_chatbot` (
  `chatbot` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_fail_again_send` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `taskid` varchar(255) DEFAULT NULL,
  `newchannel` varchar(255) DEFAULT NULL,
  `spid` varchar(64) DEFAULT NULL,
  `starttime` datetime DEFAULT NULL,
  `endtime` datetime DEFAULT NULL,
  `errorcode` varchar(255) DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `number` bigint(20) DEFAULT NULL,
  `oldchannel` varchar(255) DEFAULT NULL,
  `againType` varchar(255) DEFAULT NULL,
  `length` varchar(255) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `extendNum` varchar(32) DEFAULT NULL,
  `sp_id` varchar(64) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `channelid` varchar(64) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_return_code_resend` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `channelid` varchar(20) NOT NULL,
  `back_code` varchar(60) NOT NULL,
  `return_type` varchar(2) NOT NULL,
  `sp_id` varchar(20) DEFAULT NULL,
  `resend_pa` varchar(20) DEFAULT NULL,
  `is_triple` varchar(2) DEFAULT NULL,
  `unicom_pa` varchar(20) DEFAULT NULL,
  `mobile_pa` varchar(20) DEFAULT NULL,
  `telecom_pa` varchar(20) DEFAULT NULL,
  `is_group` varchar(2) DEFAULT NULL,
  `resend_time` varchar(10) DEFAULT NULL,
  `sp_white` varchar(2) DEFAULT NULL,
  `shunt_white` varchar(2) DEFAULT NULL,
  `null_error_code` varchar(500) DEFAULT NULL,
  `rounting_number_flag` varchar(2) DEFAULT NULL,
  `rount_interface` varchar(20) DEFAULT NULL,
  `is_provincial_group` varchar(2) DEFAULT NULL,
  `pro_group_id` varchar(20) DEFAULT NULL,
  `is_sign_group` varchar(2) DEFAULT NULL,
  `pro_sign_id` varchar(20) DEFAULT NULL,
  `replace_sign_group_id` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_send_channel_info` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `status` int(11) DEFAULT 1,
  `protocol_type` int(11) DEFAULT NULL,
  `is_support_mobile` varchar(8) DEFAULT NULL,
  `is_support_telecom` varchar(8) DEFAULT NULL,
  `is_support_unicom` varchar(8) DEFAULT NULL,
  `mobile_prefix` varchar(64) DEFAULT NULL,
  `telecom_prefix` varchar(64) DEFAULT NULL,
  `unicom_prefix` varchar(64) DEFAULT NULL,
  `accessnumber` varchar(21) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_sp_province_summary` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `stat_time` date NOT NULL,
  `spid` varchar(20) DEFAULT NULL,
  `channelid` varchar(20) DEFAULT NULL,
  `otype` varchar(2) DEFAULT NULL,
  `province` varchar(20) DEFAULT NULL,
  `submit_succ` bigint(20) DEFAULT NULL,
  `submit_fail` bigint(20) DEFAULT NULL,
  `arrive_succ` bigint(20) DEFAULT NULL,
  `arrive_fail` bigint(20) DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `mms_sp_province_summary_key` (`stat_time`,`spid`,`channelid`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_sp_return_fee` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` bigint(20) DEFAULT NULL,
  `RETURNTIME` date DEFAULT NULL,
  `BILLING_MODE` bigint(20) DEFAULT NULL,
  `allnumber` bigint(20) DEFAULT NULL,
  `money` decimal(18,4) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  `realtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_sp_return_fee_sub` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` bigint(20) DEFAULT NULL,
  `USER_ID` varchar(64) DEFAULT NULL,
  `ALLNUMBER` bigint(20) DEFAULT NULL,
  `MONEY` decimal(18,4) DEFAULT NULL,
  `RETURNTIME` date DEFAULT NULL,
  `BILLING_MODE` bigint(20) DEFAULT NULL,
  `STATUS` int(11) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  `realtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `mms_sp_summary` (
  `SPID` bigint(20) DEFAULT NULL,
  `STAT_TIME` date DEFAULT NULL,
  `TOTAL` bigint(20) DEFAULT NULL,
  `ALLNUMBER` bigint(20) DEFAULT NULL,
  `SUCC` bigint(20) DEFAULT NULL,
  `FAIL` bigint(20) DEFAULT NULL,
  `ARRIVE_SUCC` bigint(20) DEFAULT NULL,
  `ARRIVE_FAIL` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `noreport_record` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(20) DEFAULT NULL,
  `taskid` varchar(32) DEFAULT NULL,
  `mdn` varchar(21) DEFAULT NULL,
  `callmdn` varchar(21) DEFAULT NULL,
  `sizes` int(11) DEFAULT NULL,
  `num` varchar(5) DEFAULT NULL,
  `messageid` varchar(64) DEFAULT NULL,
  `channelid` varchar(20) DEFAULT NULL,
  `send_time` datetime DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `res_content` varchar(4000) DEFAULT NULL,
  `sn` varchar(1000) DEFAULT NULL,
  `otype` varchar(2) DEFAULT NULL,
  `price` varchar(20) DEFAULT NULL,
  `uid` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 0,
  `create_time` datetime DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `noreport_record_sp` (`sp_id`,`status`,`create_time`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `noreport_task` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `taskid` varchar(255) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `phones` text DEFAULT NULL,
  `sp_id` varchar(64) DEFAULT NULL,
  `starttime` varchar(32) DEFAULT NULL,
  `endtime` varchar(32) DEFAULT NULL,
  `res_result` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `timeout` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `num` bigint(20) DEFAULT NULL,
  `channelid` varchar(64) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `price_record` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `spid` int(11) DEFAULT NULL,
  `channelid` int(11) DEFAULT NULL,
  `stat_time` date DEFAULT NULL,
  `income` bigint(20) DEFAULT 0,
  `cost` bigint(20) DEFAULT 0,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `short_url_black_ip` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `ip` varchar(50) NOT NULL,
  `createtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`),
  KEY `idx_short_url_black_ip` (`ip`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `short_url_visit` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SPID` varchar(20) DEFAULT NULL,
  `TASKID` varchar(20) DEFAULT NULL,
  `MDN` varchar(21) DEFAULT NULL,
  `SHORTURL` varchar(20) DEFAULT NULL,
  `LONGURL` varchar(1000) DEFAULT NULL,
  `IP` varchar(50) DEFAULT NULL,
  `UA` varchar(500) DEFAULT NULL,
  `MDNTYPE` varchar(1) DEFAULT NULL,
  `IPREGION` varchar(20) DEFAULT NULL,
  `MDNPROVINCE` varchar(20) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `short_url_visit_intercept` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SPID` varchar(20) DEFAULT NULL,
  `TASKID` varchar(20) DEFAULT NULL,
  `MDN` varchar(21) DEFAULT NULL,
  `SHORTURL` varchar(20) DEFAULT NULL,
  `LONGURL` varchar(1000) DEFAULT NULL,
  `IP` varchar(50) DEFAULT NULL,
  `UA` varchar(500) DEFAULT NULL,
  `MDNTYPE` varchar(1) DEFAULT NULL,
  `IPREGION` varchar(20) DEFAULT NULL,
  `MDNPROVINCE` varchar(20) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sign_remote` (
  `channelid` varchar(64) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `remote_signid` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `local_signid` varchar(255) DEFAULT NULL,
  `reason` text DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_api_audit_task` (
  `id` varchar(32) NOT NULL,
  `sp_id` varchar(20) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `total` int(11) DEFAULT 0,
  `allnumber` int(11) DEFAULT 0,
  `unicomnumber` int(11) DEFAULT 0,
  `mobilenumber` int(11) DEFAULT 0,
  `telecomnumber` int(11) DEFAULT 0,
  `task_type` int(11) DEFAULT 0,
  `send_type` int(11) DEFAULT 0,
  `unicommdns` mediumtext DEFAULT NULL,
  `mobilemdns` mediumtext DEFAULT NULL,
  `telcommdns` mediumtext DEFAULT NULL,
  `intermdns` mediumtext DEFAULT NULL,
  `extendaccessnum` varchar(20) DEFAULT NULL,
  `sn` varchar(1000) DEFAULT NULL,
  `msgfmt` varchar(10) DEFAULT NULL,
  `ltcontent` text DEFAULT NULL,
  `dxcontent` text DEFAULT NULL,
  `changeflag` int(11) DEFAULT 0,
  `operator` varchar(50) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `createid` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 0,
  `otype` varchar(2) DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `auditid` varchar(50) DEFAULT NULL,
  `change_channel` varchar(20) DEFAULT NULL,
  `cron_time` datetime DEFAULT NULL,
  KEY `sms_api_audit_task_id` (`id`,`otype`),
  KEY `sms_api_audit_task_status` (`status`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_api_audit_task_cron` (
  `id` varchar(32) NOT NULL,
  `sp_id` varchar(20) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `total` int(11) DEFAULT 0,
  `allnumber` int(11) DEFAULT 0,
  `unicomnumber` int(11) DEFAULT 0,
  `mobilenumber` int(11) DEFAULT 0,
  `telecomnumber` int(11) DEFAULT 0,
  `task_type` int(11) DEFAULT 0,
  `send_type` int(11) DEFAULT 0,
  `unicommdns` mediumtext DEFAULT NULL,
  `mobilemdns` mediumtext DEFAULT NULL,
  `telcommdns` mediumtext DEFAULT NULL,
  `intermdns` mediumtext DEFAULT NULL,
  `extendaccessnum` varchar(20) DEFAULT NULL,
  `sn` varchar(1000) DEFAULT NULL,
  `msgfmt` varchar(10) DEFAULT NULL,
  `ltcontent` text DEFAULT NULL,
  `dxcontent` text DEFAULT NULL,
  `changeflag` int(11) DEFAULT 0,
  `operator` varchar(50) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `createid` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 0,
  `otype` varchar(2) DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `auditid` varchar(50) DEFAULT NULL,
  `change_channel` varchar(20) DEFAULT NULL,
  `cron_time` datetime DEFAULT NULL,
  `msg_type` int(11) DEFAULT 0,
  KEY `sms_api_audit_task_id` (`id`,`otype`),
  KEY `sms_api_audit_task_status` (`status`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_api_sn_new` (
  `TASKID` varchar(255) DEFAULT NULL,
  `SPID` varchar(255) DEFAULT NULL,
  `MDN` varchar(255) DEFAULT NULL,
  `SN` varchar(255) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_arrive` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(20) DEFAULT NULL,
  `TASKID` varchar(20) DEFAULT NULL,
  `MDN` varchar(21) DEFAULT NULL,
  `CALLMDN` varchar(21) DEFAULT NULL,
  `SIZES` varchar(5) DEFAULT NULL,
  `NUM` varchar(5) DEFAULT NULL,
  `MESSAGEID` varchar(50) DEFAULT NULL,
  `RESULT` varchar(2) DEFAULT NULL,
  `STAT_DESC` varchar(60) DEFAULT NULL,
  `ARRIVE_TIME` varchar(30) DEFAULT NULL,
  `CHANNELID` varchar(10) DEFAULT NULL,
  `OTYPE` varchar(2) DEFAULT NULL,
  `PROVINCE` varchar(10) DEFAULT NULL,
  `STATUS` int(11) DEFAULT 0,
  `CREATE_TIME` datetime DEFAULT NULL,
  `SOURCE` varchar(50) DEFAULT NULL,
  `SIGN` varchar(100) DEFAULT NULL,
  `SN` varchar(1000) DEFAULT NULL,
  `CITY` varchar(50) DEFAULT NULL,
  `res_content` varchar(4000) DEFAULT NULL,
  `UID` varchar(11) DEFAULT '0',
  PRIMARY KEY (`ID`),
  KEY `SMS_ARRIVE_TASKID` (`TASKID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_arrive_api` (
  `SP_ID` varchar(64) DEFAULT NULL,
  `TASKID` varchar(255) DEFAULT NULL,
  `MDN` varchar(255) DEFAULT NULL,
  `CALLMDN` varchar(255) DEFAULT NULL,
  `SIZES` bigint(20) DEFAULT NULL,
  `NUM` bigint(20) DEFAULT NULL,
  `MESSAGEID` varchar(255) DEFAULT NULL,
  `RESULT` varchar(255) DEFAULT NULL,
  `STAT_DESC` varchar(255) DEFAULT NULL,
  `ARRIVE_TIME` varchar(32) DEFAULT NULL,
  `CHANNELID` varchar(255) DEFAULT NULL,
  `SN` varchar(255) DEFAULT NULL,
  `CREATE_TIME` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_arrive_long_fail` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(64) DEFAULT NULL,
  `TASKID` varchar(255) DEFAULT NULL,
  `MDN` varchar(255) DEFAULT NULL,
  `CALLMDN` varchar(255) DEFAULT NULL,
  `SIZES` bigint(20) DEFAULT NULL,
  `NUM` bigint(20) DEFAULT NULL,
  `MESSAGEID` varchar(255) DEFAULT NULL,
  `RESULT` varchar(255) DEFAULT NULL,
  `STAT_DESC` varchar(255) DEFAULT NULL,
  `ARRIVE_TIME` varchar(32) DEFAULT NULL,
  `CHANNELID` varchar(255) DEFAULT NULL,
  `OTYPE` varchar(255) DEFAULT NULL,
  `PROVINCE` varchar(255) DEFAULT NULL,
  `STATUS` int(11) DEFAULT NULL,
  `CREATE_TIME` datetime DEFAULT NULL,
  `SOURCE` varchar(255) DEFAULT NULL,
  `SIGN` varchar(255) DEFAULT NULL,
  `SN` varchar(255) DEFAULT NULL,
  `CITY` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_arrive_long_sms` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(64) DEFAULT NULL,
  `TASKID` varchar(255) DEFAULT NULL,
  `MDN` varchar(255) DEFAULT NULL,
  `CALLMDN` varchar(255) DEFAULT NULL,
  `SIZES` bigint(20) DEFAULT NULL,
  `NUM` bigint(20) DEFAULT NULL,
  `MESSAGEID` varchar(255) DEFAULT NULL,
  `RESULT` varchar(255) DEFAULT NULL,
  `STAT_DESC` varchar(255) DEFAULT NULL,
  `ARRIVE_TIME` varchar(32) DEFAULT NULL,
  `CHANNELID` varchar(255) DEFAULT NULL,
  `OTYPE` varchar(255) DEFAULT NULL,
  `PROVINCE` varchar(255) DEFAULT NULL,
  `STATUS` int(11) DEFAULT NULL,
  `CREATE_TIME` datetime DEFAULT NULL,
  `SOURCE` varchar(255) DEFAULT NULL,
  `SIGN` varchar(255) DEFAULT NULL,
  `SN` varchar(255) DEFAULT NULL,
  `UID` varchar(255) DEFAULT NULL,
  `CONTENT` text DEFAULT NULL,
  `CITY` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_arrive_resend` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(64) DEFAULT NULL,
  `TASKID` varchar(255) DEFAULT NULL,
  `MDN` varchar(255) DEFAULT NULL,
  `CALLMDN` varchar(255) DEFAULT NULL,
  `SIZES` bigint(20) DEFAULT NULL,
  `NUM` bigint(20) DEFAULT NULL,
  `MESSAGEID` varchar(255) DEFAULT NULL,
  `RESULT` varchar(255) DEFAULT NULL,
  `STAT_DESC` varchar(255) DEFAULT NULL,
  `ARRIVE_TIME` varchar(32) DEFAULT NULL,
  `CHANNELID` varchar(255) DEFAULT NULL,
  `OTYPE` varchar(255) DEFAULT NULL,
  `PROVINCE` varchar(255) DEFAULT NULL,
  `STATUS` int(11) DEFAULT NULL,
  `CREATE_TIME` datetime DEFAULT NULL,
  `SOURCE` varchar(255) DEFAULT NULL,
  `SIGN` varchar(255) DEFAULT NULL,
  `RESEND_CHANNELID` bigint(20) DEFAULT NULL,
  `RES_CONTENT` text DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_arrive_socket` (
  `SPID` varchar(255) DEFAULT NULL,
  `STAT` varchar(255) DEFAULT NULL,
  `MDN` varchar(255) DEFAULT NULL,
  `CALLMDN` varchar(255) DEFAULT NULL,
  `SN` varchar(255) DEFAULT NULL,
  `TYPE` varchar(255) DEFAULT NULL,
  `RESULT` varchar(255) DEFAULT NULL,
  `ARRIVE_TIME` varchar(32) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_arrive_timeout` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(20) DEFAULT NULL,
  `TASKID` varchar(20) DEFAULT NULL,
  `MDN` varchar(21) DEFAULT NULL,
  `CALLMDN` varchar(21) DEFAULT NULL,
  `SIZES` varchar(5) DEFAULT NULL,
  `NUM` varchar(5) DEFAULT NULL,
  `MESSAGEID` varchar(50) DEFAULT NULL,
  `RESULT` varchar(2) DEFAULT NULL,
  `STAT_DESC` varchar(60) DEFAULT NULL,
  `ARRIVE_TIME` varchar(30) DEFAULT NULL,
  `CHANNELID` varchar(10) DEFAULT NULL,
  `STATUS` int(11) DEFAULT 0,
  `CREATE_TIME` datetime DEFAULT NULL,
  PRIMARY KEY (`ID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_arrive_timeout_record` (
  `SP_ID` varchar(64) DEFAULT NULL,
  `TASKID` varchar(255) DEFAULT NULL,
  `MDN` varchar(255) DEFAULT NULL,
  `CALLMDN` varchar(255) DEFAULT NULL,
  `SIZES` bigint(20) DEFAULT NULL,
  `NUM` bigint(20) DEFAULT NULL,
  `MESSAGEID` varchar(255) DEFAULT NULL,
  `RESULT` varchar(255) DEFAULT NULL,
  `STAT_DESC` varchar(255) DEFAULT NULL,
  `ARRIVE_TIME` varchar(32) DEFAULT NULL,
  `CHANNELID` varchar(255) DEFAULT NULL,
  `OTYPE` varchar(255) DEFAULT NULL,
  `PROVINCE` varchar(255) DEFAULT NULL,
  `STATUS` int(11) DEFAULT NULL,
  `CREATE_TIME` datetime DEFAULT NULL,
  `SOURCE` varchar(255) DEFAULT NULL,
  `SIGN` varchar(255) DEFAULT NULL,
  `SN` varchar(255) DEFAULT NULL,
  `res_content` text DEFAULT NULL,
  `UID` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_audit_batchid` (
  `batchid` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_audit_content_modify` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `src_content` text DEFAULT NULL,
  `mobile_content` text DEFAULT NULL,
  `unicom_content` text DEFAULT NULL,
  `telcom_content` text DEFAULT NULL,
  `content_type` varchar(32) DEFAULT NULL,
  `spids` text DEFAULT NULL,
  `task_id` varchar(64) DEFAULT NULL,
  `template_content` text DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `source_type` varchar(255) DEFAULT NULL,
  `remark` text DEFAULT NULL,
  `donetime` datetime DEFAULT NULL,
  `donenum` bigint(20) DEFAULT NULL,
  `limitsize` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_black_object` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `MDN` varchar(20) DEFAULT NULL,
  `SPID` varchar(20) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  `DESCPTION` varchar(200) DEFAULT NULL,
  `GRADE` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_blackphone_speed` (
  `monitor_time` varchar(32) DEFAULT NULL,
  `table_name` varchar(255) DEFAULT NULL,
  `create_time` varchar(32) DEFAULT NULL,
  `call_speed` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_change_channel_task` (
  `task_id` bigint(20) NOT NULL,
  `mobile_pa_id` int(11) DEFAULT NULL,
  `unicom_pa_id` int(11) DEFAULT NULL,
  `telcom_pa_id` int(11) DEFAULT NULL,
  `mobile_callmdn` varchar(255) DEFAULT NULL,
  `unicom_callmdn` varchar(255) DEFAULT NULL,
  `telcom_callmdn` varchar(255) DEFAULT NULL,
  `sp_id` varchar(64) DEFAULT NULL,
  PRIMARY KEY (`task_id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_channel_group` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `channels` varchar(255) DEFAULT NULL,
  `weight` varchar(255) DEFAULT NULL,
  `modifyTime` varchar(32) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_channel_report_speed` (
  `monitortime` varchar(32) DEFAULT NULL,
  `speed` bigint(20) DEFAULT NULL,
  `type` bigint(20) DEFAULT NULL,
  `createtime` varchar(32) DEFAULT NULL,
  `channelid` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_channel_sign_chatbot` (
  `chatbot` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_channel_speed_monitor` (
  `CHANNELID` bigint(20) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  `TYPE` bigint(20) DEFAULT NULL,
  `SPEED` bigint(20) DEFAULT NULL,
  `MONITORTIME` varchar(32) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_charge_record` (
  `sp_id` int(11) DEFAULT NULL,
  `chargenum` bigint(20) DEFAULT NULL,
  `chargeopeartor` varchar(255) DEFAULT NULL,
  `productid` int(11) DEFAULT NULL,
  `descption` varchar(255) DEFAULT NULL,
  `amount` decimal(18,4) DEFAULT NULL,
  `price` decimal(18,4) DEFAULT NULL,
  `type` int(11) DEFAULT NULL,
  `chargeafternum` bigint(20) DEFAULT NULL,
  `charge_time` varchar(32) DEFAULT NULL,
  `pay_time` varchar(32) DEFAULT NULL,
  `pay_type` int(11) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_cmpp_speed` (
  `CREATETIME` datetime DEFAULT NULL,
  `SPID` bigint(20) DEFAULT NULL,
  `MONITORTIME` varchar(32) DEFAULT NULL,
  `SPEED` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_deduct_arrive` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(20) DEFAULT NULL,
  `taskid` varchar(32) DEFAULT NULL,
  `mdn` varchar(21) DEFAULT NULL,
  `callmdn` varchar(21) DEFAULT NULL,
  `sizes` int(11) DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `send_time` datetime DEFAULT NULL,
  `channelid` varchar(20) DEFAULT NULL,
  `otype` varchar(2) DEFAULT NULL,
  `province` varchar(20) DEFAULT NULL,
  `res_content` varchar(4000) DEFAULT NULL,
  `status` int(11) DEFAULT 0,
  `create_time` datetime DEFAULT NULL,
  `price` varchar(20) DEFAULT NULL,
  `source` varchar(50) DEFAULT NULL,
  `sn` varchar(1000) DEFAULT NULL,
  `uid` varchar(20) DEFAULT NULL,
  `process_state` varchar(2) DEFAULT NULL,
  `RES_RESULT` varchar(500) DEFAULT NULL,
  `RES_DESC` varchar(500) DEFAULT NULL,
  `RESULT` varchar(500) DEFAULT NULL,
  `STAT_DESC` varchar(500) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_enterprise` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `full_name` varchar(255) DEFAULT NULL,
  `is_sign` int(11) DEFAULT NULL,
  `contract_end_time` date DEFAULT NULL,
  `customer` varchar(255) DEFAULT NULL,
  `alarmMdn` varchar(255) DEFAULT NULL,
  `alarmEmail` varchar(255) DEFAULT NULL,
  `state` int(11) DEFAULT NULL,
  `invoice_code` varchar(255) DEFAULT NULL,
  `company_user` varchar(255) DEFAULT NULL,
  `company_id_card` varchar(255) DEFAULT NULL,
  `company_user_2` varchar(255) DEFAULT NULL,
  `company_id_card_2` varchar(255) DEFAULT NULL,
  `company_id_card_type_2` varchar(255) DEFAULT NULL,
  `sms_use` varchar(255) DEFAULT NULL,
  `sms_type` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_err_code` (
  `reason` text DEFAULT NULL,
  `process_mode` varchar(255) DEFAULT NULL,
  `supplier` varchar(255) DEFAULT NULL,
  `errcode` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_errcode_summary` (
  `SPID` bigint(20) DEFAULT NULL,
  `STAT_TIME` date DEFAULT NULL,
  `ERRCODE` varchar(255) DEFAULT NULL,
  `SIGN` varchar(255) DEFAULT NULL,
  `CHANNELID` bigint(20) DEFAULT NULL,
  `ALLNUMBER` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_fail_again_send` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `status` int(11) DEFAULT NULL,
  `number` bigint(20) DEFAULT NULL,
  `taskid` varchar(255) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `newchannel` varchar(255) DEFAULT NULL,
  `spid` varchar(64) DEFAULT NULL,
  `starttime` datetime DEFAULT NULL,
  `endtime` datetime DEFAULT NULL,
  `errorcode` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `oldchannel` varchar(255) DEFAULT NULL,
  `againType` varchar(255) DEFAULT NULL,
  `length` varchar(255) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `extendNum` varchar(32) DEFAULT NULL,
  `sms_type` varchar(255) DEFAULT NULL,
  `sp_id` varchar(64) DEFAULT NULL,
  `mdn` varchar(255) DEFAULT NULL,
  `sizes` bigint(20) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `channelid` varchar(64) DEFAULT NULL,
  `service_id` varchar(64) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_http_bill_speed` (
  `monitor_time` varchar(32) DEFAULT NULL,
  `sp_id` varchar(64) DEFAULT NULL,
  `create_time` varchar(32) DEFAULT NULL,
  `http_speed` bigint(20) DEFAULT NULL,
  `bill_speed` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_noreport_config` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(20) NOT NULL,
  `is_inter` int(11) DEFAULT 0,
  `report_status` varchar(2) DEFAULT NULL,
  `channelid` varchar(20) DEFAULT NULL,
  `is_within_time` varchar(2) DEFAULT NULL,
  `percentage` varchar(5) DEFAULT NULL,
  `white_mdn` varchar(2) DEFAULT NULL,
  `white_city` varchar(2) DEFAULT NULL,
  `mdn_lib` varchar(200) DEFAULT NULL,
  `null_mdn_lib` varchar(200) DEFAULT NULL,
  `is_unicom` varchar(2) DEFAULT NULL,
  `is_mobile` varchar(2) DEFAULT NULL,
  `is_telecom` varchar(2) DEFAULT NULL,
  `oneday` varchar(10) DEFAULT NULL,
  `threeday` varchar(10) DEFAULT NULL,
  `nday` varchar(10) DEFAULT NULL,
  `ntimes` varchar(10) DEFAULT NULL,
  `delay_time` varchar(10) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_null_mobile_check_api` (
  `type` varchar(255) DEFAULT NULL,
  `config` text DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_null_mobile_check_summary` (
  `spId` varchar(64) DEFAULT NULL,
  `count` bigint(20) DEFAULT NULL,
  `createTime` varchar(32) DEFAULT NULL,
  `monitorTime` varchar(32) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_phonepool` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `city` varchar(50) DEFAULT NULL,
  `gid` bigint(20) DEFAULT NULL,
  `phone` varchar(21) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `updatetime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_phonepool_group` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `name` varchar(100) DEFAULT NULL,
  `city` varchar(50) DEFAULT NULL,
  `data_type` int(11) DEFAULT NULL,
  `taskid` varchar(50) DEFAULT NULL,
  `isused` int(11) DEFAULT 0,
  `createtime` datetime DEFAULT NULL,
  `channel_id` varchar(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_phonepool_task` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `filepath` varchar(500) DEFAULT NULL,
  `groups` int(11) DEFAULT NULL,
  `parsernum` int(11) DEFAULT NULL,
  `existnum` int(11) DEFAULT NULL,
  `total` int(11) DEFAULT NULL,
  `city` varchar(50) DEFAULT NULL,
  `remark` varchar(100) DEFAULT NULL,
  `channel_id` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 0,
  `createtime` datetime DEFAULT NULL,
  `finishtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_province_group` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `group_id` varchar(20) NOT NULL,
  `province` varchar(20) DEFAULT NULL,
  `unicomchannel` varchar(20) DEFAULT NULL,
  `mobilechannel` varchar(20) DEFAULT NULL,
  `telecomchannel` varchar(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_province_sign` (
  `create_time` varchar(32) DEFAULT NULL,
  `stat_time` varchar(32) DEFAULT NULL,
  `sp_id` varchar(64) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `submit_succ` bigint(20) DEFAULT NULL,
  `submit_fail` bigint(20) DEFAULT NULL,
  `arrive_succ` bigint(20) DEFAULT NULL,
  `arrive_fail` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_replace_sign_group` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `group_id` varchar(20) NOT NULL,
  `old_channel` varchar(20) DEFAULT NULL,
  `new_channel` varchar(20) DEFAULT NULL,
  `old_sign` varchar(100) DEFAULT NULL,
  `new_sign` varchar(100) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_reply_record` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(20) DEFAULT NULL,
  `TASK_ID` varchar(20) DEFAULT NULL,
  `MOBILE` varchar(20) DEFAULT NULL,
  `CALLMDN` varchar(21) DEFAULT NULL,
  `SUBPORT` varchar(20) DEFAULT NULL,
  `CHANNELID` varchar(10) DEFAULT NULL,
  `CONTENT` varchar(4000) DEFAULT NULL,
  `RES_CONTENT` varchar(4000) DEFAULT NULL,
  `SN` varchar(1000) DEFAULT NULL,
  `REGION` varchar(50) DEFAULT NULL,
  `REPLY_TIME` varchar(25) DEFAULT NULL,
  `CREATE_TIME` datetime DEFAULT NULL,
  PRIMARY KEY (`ID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_reply_request` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(20) DEFAULT NULL,
  `regex` varchar(500) NOT NULL,
  `content` varchar(1000) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_reply_transfer` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(20) DEFAULT NULL,
  `channel_id` varchar(10) DEFAULT NULL,
  `contain` varchar(1000) DEFAULT NULL,
  `day_limit` int(11) DEFAULT 0,
  `target_sp_id` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_reply_word` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(20) DEFAULT NULL,
  `regex` varchar(500) NOT NULL,
  `word` varchar(200) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_rereport_task` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `taskid` varchar(255) DEFAULT NULL,
  `res_content` text DEFAULT NULL,
  `mdn` varchar(255) DEFAULT NULL,
  `sp_id` varchar(64) DEFAULT NULL,
  `starttime` datetime DEFAULT NULL,
  `endtime` datetime DEFAULT NULL,
  `stat_desc` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `source` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `allnumber` bigint(20) DEFAULT NULL,
  `result` varchar(255) DEFAULT NULL,
  `time_type` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_resend_errcode_summary` (
  `SPID` varchar(64) DEFAULT NULL,
  `STAT_TIME` date DEFAULT NULL,
  `ERRCODE` varchar(255) DEFAULT NULL,
  `SIGN` varchar(255) DEFAULT NULL,
  `CHANNELID` varchar(64) DEFAULT NULL,
  `ALLNUMBER` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_return_code_resend` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `channelid` varchar(20) NOT NULL,
  `back_code` varchar(60) NOT NULL,
  `return_type` varchar(2) NOT NULL,
  `sp_id` varchar(20) DEFAULT NULL,
  `resend_pa` varchar(20) DEFAULT NULL,
  `is_triple` varchar(2) DEFAULT NULL,
  `unicom_pa` varchar(20) DEFAULT NULL,
  `mobile_pa` varchar(20) DEFAULT NULL,
  `telecom_pa` varchar(20) DEFAULT NULL,
  `is_group` varchar(2) DEFAULT NULL,
  `resend_time` varchar(10) DEFAULT NULL,
  `sp_white` varchar(2) DEFAULT NULL,
  `shunt_white` varchar(2) DEFAULT NULL,
  `null_error_code` varchar(500) DEFAULT NULL,
  `rounting_number_flag` varchar(2) DEFAULT NULL,
  `rount_interface` varchar(20) DEFAULT NULL,
  `is_provincial_group` varchar(2) DEFAULT NULL,
  `pro_group_id` varchar(20) DEFAULT NULL,
  `is_sign_group` varchar(2) DEFAULT NULL,
  `pro_sign_id` varchar(20) DEFAULT NULL,
  `replace_sign_group_id` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_routing_number_management` (
  `mdn` varchar(255) DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `new_otype` varchar(255) DEFAULT NULL,
  `type` varchar(255) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_send_audit_task` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` varchar(64) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  PRIMARY KEY (`ID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_send_channel_info` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `status` int(11) DEFAULT 1,
  `spid` varchar(20) DEFAULT NULL,
  `accessnumber` varchar(21) DEFAULT NULL,
  `mobile_prefix` varchar(64) DEFAULT NULL,
  `telecom_prefix` varchar(64) DEFAULT NULL,
  `unicom_prefix` varchar(64) DEFAULT NULL,
  `queue_size_status` varchar(2) DEFAULT '0',
  `is_real_phone` varchar(2) DEFAULT '0',
  `max_expand` varchar(10) DEFAULT NULL,
  `sign_template_limit` varchar(2) DEFAULT NULL,
  `attract_limit` varchar(2) DEFAULT NULL,
  `is_support_mobile` int(11) DEFAULT NULL,
  `is_support_telecom` int(11) DEFAULT NULL,
  `is_support_unicom` int(11) DEFAULT NULL,
  `mmsContentFormat` varchar(255) DEFAULT NULL,
  `protocol_type` int(11) DEFAULT NULL,
  `access_province` varchar(255) DEFAULT NULL,
  `access_city` varchar(255) DEFAULT NULL,
  `access_company` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_send_task` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` int(11) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `UNICOMNUMBER` int(11) DEFAULT 0,
  `MOBILENUMBER` int(11) DEFAULT 0,
  `TELECOMNUMBER` int(11) DEFAULT 0,
  `INTERNUMBER` int(11) DEFAULT 0,
  `TASK_TYPE` varchar(10) DEFAULT NULL,
  `STATUS` int(11) DEFAULT 0,
  `SUB_PORT` varchar(20) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  `SUBMIT_SUCC` int(11) DEFAULT NULL,
  `SUBMIT_FAIL` int(11) DEFAULT NULL,
  `ARRIVE_SUCC` int(11) DEFAULT NULL,
  `ARRIVE_FAIL` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sign_bypass` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sign` varchar(100) DEFAULT NULL,
  `mobilechannel` varchar(10) DEFAULT NULL,
  `mobile_suffix` varchar(20) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  `reporting_status` int(11) DEFAULT NULL,
  `sign_flag` int(11) DEFAULT NULL,
  `extend_type` int(11) DEFAULT NULL,
  `domain` varchar(500) DEFAULT NULL,
  `phones` varchar(500) DEFAULT NULL,
  `sms_template` text DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sign_bypass_bak` (
  `sign` varchar(255) DEFAULT NULL,
  `mobilechannel` varchar(255) DEFAULT NULL,
  `mobile_suffix` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `reporting_status` int(11) DEFAULT NULL,
  `sign_flag` int(11) DEFAULT NULL,
  `extend_type` varchar(255) DEFAULT NULL,
  `domain` varchar(255) DEFAULT NULL,
  `phones` text DEFAULT NULL,
  `sms_template` text DEFAULT NULL,
  `data_status` int(11) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sign_group` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `group_id` varchar(20) NOT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `unicomchannel` varchar(20) DEFAULT NULL,
  `mobilechannel` varchar(20) DEFAULT NULL,
  `telecomchannel` varchar(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_socket_sn` (
  `sn` varchar(255) DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `callmdn` varchar(255) DEFAULT NULL,
  `taskid` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_alarm_info` (
  `alarmnumber` bigint(20) DEFAULT NULL,
  `email` varchar(255) DEFAULT NULL,
  `mdn` varchar(255) DEFAULT NULL,
  `spid` varchar(64) DEFAULT NULL,
  `scan_time` int(11) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_channel_summary` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `STAT_TIME` varchar(20) DEFAULT NULL,
  `CHANNELID` int(11) DEFAULT NULL,
  `SPID` int(11) DEFAULT NULL,
  `SUBMIT_TOTAL` bigint(20) DEFAULT 0,
  `SUBMIT_SUCC` bigint(20) DEFAULT 0,
  `SUBMIT_FAIL` bigint(20) DEFAULT 0,
  `ARRIVE_TOTAL` bigint(20) DEFAULT 0,
  `ARRIVE_SUCC` bigint(20) DEFAULT 0,
  `ARRIVE_FAIL` bigint(20) DEFAULT 0,
  PRIMARY KEY (`ID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_charge` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` int(11) NOT NULL,
  `max_num` bigint(20) DEFAULT NULL,
  `use_num` bigint(20) DEFAULT NULL,
  `leftover_num` bigint(20) DEFAULT 0,
  `mms_leftover_num` bigint(20) DEFAULT 0,
  `effect_month` varchar(10) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_delay_ratio` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SPID` varchar(64) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  `CHANNELID` varchar(64) DEFAULT NULL,
  `ten_less` bigint(20) DEFAULT NULL,
  `ten_to_twenty` bigint(20) DEFAULT NULL,
  `twenty_to_thirty` bigint(20) DEFAULT NULL,
  `thirty_to_sisty` bigint(20) DEFAULT NULL,
  `sisty_more` bigint(20) DEFAULT NULL,
  `all_number` bigint(20) DEFAULT NULL,
  `five_less` bigint(20) DEFAULT NULL,
  `submit_fail` bigint(20) DEFAULT NULL,
  `arrive_fail` bigint(20) DEFAULT NULL,
  `arrive_succ` bigint(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_get_report` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `STAT_TIME` date DEFAULT NULL,
  `SPID` int(11) DEFAULT NULL,
  `REPORT_NUM` bigint(20) DEFAULT 0,
  `CREATE_TIME` datetime DEFAULT NULL,
  PRIMARY KEY (`ID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_info` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `sp_name` varchar(100) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  `mobile_suffix` varchar(20) DEFAULT NULL,
  `unicom_suffix` varchar(20) DEFAULT NULL,
  `telecom_suffix` varchar(20) DEFAULT NULL,
  `mobile_channel_id` int(11) DEFAULT NULL,
  `unicom_channel_id` int(11) DEFAULT NULL,
  `telecom_channel_id` int(11) DEFAULT NULL,
  `mobile_group` varchar(50) DEFAULT NULL,
  `unicom_group` varchar(50) DEFAULT NULL,
  `telecom_group` varchar(50) DEFAULT NULL,
  `task_sub_port` int(11) DEFAULT 0,
  `mms_mobile_suffix` varchar(20) DEFAULT NULL,
  `mms_unicom_suffix` varchar(20) DEFAULT NULL,
  `mms_telecom_suffix` varchar(20) DEFAULT NULL,
  `is_api_billing` int(11) DEFAULT NULL,
  `eid` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_loss_alarm` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `scan_time` int(11) DEFAULT NULL,
  `morning_start` varchar(2) DEFAULT NULL,
  `morning_end` varchar(2) DEFAULT NULL,
  `evening_start` varchar(2) DEFAULT NULL,
  `evening_end` varchar(2) DEFAULT NULL,
  `morning_max_count` int(11) DEFAULT NULL,
  `evening_max_count` int(11) DEFAULT NULL,
  `alarm_type` varchar(20) DEFAULT NULL,
  `exclude_spid` varchar(1000) DEFAULT NULL,
  `mdn` varchar(500) DEFAULT NULL,
  `gross_margin` decimal(10,2) DEFAULT NULL,
  `gross_profit` decimal(16,5) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_money` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `spid` int(11) NOT NULL,
  `money` decimal(16,4) DEFAULT 0.0000,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_province_summary` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `spid` varchar(20) DEFAULT NULL,
  `channelid` varchar(10) DEFAULT NULL,
  `otype` varchar(2) DEFAULT NULL,
  `province` varchar(10) DEFAULT NULL,
  `stat_time` date DEFAULT NULL,
  `submit_succ` int(11) DEFAULT 0,
  `submit_fail` int(11) DEFAULT 0,
  `arrive_succ` int(11) DEFAULT 0,
  `arrive_fail` int(11) DEFAULT 0,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_pushreport_summary` (
  `SPID` bigint(20) DEFAULT NULL,
  `STAT_TIME` date DEFAULT NULL,
  `SUCCNUM` bigint(20) DEFAULT NULL,
  `FAILNUM` bigint(20) DEFAULT NULL,
  `RESPSUCC` bigint(20) DEFAULT NULL,
  `RESPFAIL` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_return_fee` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `RETURNTIME` date DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `BILLING_MODE` bigint(20) DEFAULT NULL,
  `SP_ID` bigint(20) DEFAULT NULL,
  `ALLNUMBER` bigint(20) DEFAULT NULL,
  `MONEY` bigint(20) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  `realtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_return_fee_sub_account` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` bigint(20) DEFAULT NULL,
  `USER_ID` bigint(20) DEFAULT NULL,
  `ALLNUMBER` bigint(20) DEFAULT NULL,
  `MONEY` bigint(20) DEFAULT NULL,
  `RETURNTIME` date DEFAULT NULL,
  `BILLING_MODE` bigint(20) DEFAULT NULL,
  `STATUS` int(11) DEFAULT NULL,
  `CREATETIME` datetime DEFAULT NULL,
  `realtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_send_num` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `STAT_TIME` date DEFAULT NULL,
  `PA_ID` int(11) DEFAULT NULL,
  `SPID` int(11) DEFAULT NULL,
  `SUBMIT_TOTAL` bigint(20) DEFAULT 0,
  `SUBMIT_SUCC` bigint(20) DEFAULT 0,
  `SUBMIT_FAIL` bigint(20) DEFAULT 0,
  `ARRIVE_TOTAL` bigint(20) DEFAULT 0,
  `ARRIVE_SUCC` bigint(20) DEFAULT 0,
  `ARRIVE_FAIL` bigint(20) DEFAULT 0,
  `CREATE_TIME` datetime DEFAULT NULL,
  PRIMARY KEY (`ID`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_special_config` (
  `sp_id` varchar(64) DEFAULT NULL,
  `unknown` varchar(255) DEFAULT NULL,
  `arrive` varchar(255) DEFAULT NULL,
  `deduct_city` varchar(255) DEFAULT NULL,
  `deduct_mdn` varchar(255) DEFAULT NULL,
  `is_valid_mdn` int(11) DEFAULT NULL,
  `deduct_flag` int(11) DEFAULT NULL,
  `mobile` varchar(255) DEFAULT NULL,
  `unicom` varchar(255) DEFAULT NULL,
  `telecom` varchar(255) DEFAULT NULL,
  `delay_second` bigint(20) DEFAULT NULL,
  `start_num` bigint(20) DEFAULT NULL,
  `start_cycle` bigint(20) DEFAULT NULL,
  `succ_channel` varchar(255) DEFAULT NULL,
  `succ_percent` bigint(20) DEFAULT NULL,
  `null_mdn_flag` int(11) DEFAULT NULL,
  `long_sms_success` varchar(255) DEFAULT NULL,
  `nday` varchar(255) DEFAULT NULL,
  `ntimes` varchar(255) DEFAULT NULL,
  `keyword` varchar(255) DEFAULT NULL,
  `no_keyword` varchar(255) DEFAULT NULL,
  `is_null_mdn` int(11) DEFAULT NULL,
  `deduct_black` varchar(255) DEFAULT NULL,
  `special_template_group_id` varchar(64) DEFAULT NULL,
  `s_t_arrive` varchar(255) DEFAULT NULL,
  `check_null_interface` varchar(255) DEFAULT NULL,
  `fail_channel` varchar(255) DEFAULT NULL,
  `is_buffer` int(11) DEFAULT NULL,
  `real_channel_flag` int(11) DEFAULT NULL,
  `real_channel_days` varchar(255) DEFAULT NULL,
  `deduct_limit` bigint(20) DEFAULT NULL,
  `deduct_limit_num` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_summary` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `SPID` bigint(20) DEFAULT NULL,
  `STAT_TIME` date DEFAULT NULL,
  `TOTAL` bigint(20) DEFAULT NULL,
  `ALLNUMBER` bigint(20) DEFAULT NULL,
  `SUCC` bigint(20) DEFAULT NULL,
  `FAIL` bigint(20) DEFAULT NULL,
  `ARRIVE_SUCC` bigint(20) DEFAULT NULL,
  `ARRIVE_FAIL` bigint(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_user_charge` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `charge_key` varchar(100) NOT NULL,
  `sp_id` bigint(20) DEFAULT NULL,
  `type` varchar(10) DEFAULT NULL,
  `send_num` bigint(20) DEFAULT 0,
  `updatetime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `sms_sp_user_charge_key` (`charge_key`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_user_info` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` bigint(20) DEFAULT NULL,
  `inter_money` decimal(18,4) DEFAULT NULL,
  `sms_money` decimal(18,4) DEFAULT NULL,
  `mms_money` decimal(18,4) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sp_user_summary` (
  `SPID` bigint(20) DEFAULT NULL,
  `STAT_TIME` date DEFAULT NULL,
  `UID` bigint(20) DEFAULT NULL,
  `TOTAL` bigint(20) DEFAULT NULL,
  `ALLNUMBER` bigint(20) DEFAULT NULL,
  `SUCC` bigint(20) DEFAULT NULL,
  `FAIL` bigint(20) DEFAULT NULL,
  `ARRIVE_SUCC` bigint(20) DEFAULT NULL,
  `ARRIVE_FAIL` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_sub_port_no_match` (
  `port` varchar(64) DEFAULT NULL,
  `sub_port` varchar(64) DEFAULT NULL,
  `extend` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `channel_id` varchar(64) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  UNIQUE KEY `uk_sub_port_no_match` (`port`,`sub_port`,`sign`,`channel_id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_submit` (
  `ID` bigint(20) NOT NULL AUTO_INCREMENT,
  `SP_ID` varchar(20) DEFAULT NULL,
  `TASKID` varchar(20) DEFAULT NULL,
  `MDN` varchar(21) DEFAULT NULL,
  `CALLMDN` varchar(21) DEFAULT NULL,
  `SIZES` varchar(5) DEFAULT NULL,
  `NUM` varchar(5) DEFAULT NULL,
  `MESSAGEID` varchar(50) DEFAULT NULL,
  `RES_RESULT` varchar(10) DEFAULT NULL,
  `RES_DESC` varchar(60) DEFAULT NULL,
  `RES_CONTENT` varchar(4000) DEFAULT NULL,
  `SEND_TIME` varchar(25) DEFAULT NULL,
  `CHANNELID` varchar(10) DEFAULT NULL,
  `SN` varchar(1000) DEFAULT NULL,
  `SIGN` varchar(100) DEFAULT NULL,
  `OTYPE` varchar(2) DEFAULT NULL,
  `PROVINCE` varchar(10) DEFAULT NULL,
  `STAT_DESC` varchar(20) DEFAULT NULL,
  `CITY` varchar(50) DEFAULT NULL,
  `STATUS` int(11) DEFAULT 0,
  `CREATE_TIME` datetime DEFAULT NULL,
  `UID` varchar(11) DEFAULT '0',
  `ARRIVE_TIME` varchar(20) DEFAULT NULL,
  `REPORT_RESULT` varchar(2) DEFAULT NULL,
  PRIMARY KEY (`ID`),
  KEY `SMS_SUBMIT_MDN` (`MDN`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_submit_noreport` (
  `sid` bigint(20) NOT NULL AUTO_INCREMENT,
  `taskid` varchar(32) DEFAULT NULL,
  `mdn` varchar(21) DEFAULT NULL,
  `sp_id` varchar(20) DEFAULT NULL,
  `channelid` varchar(20) DEFAULT NULL,
  `callmdn` varchar(21) DEFAULT NULL,
  `send_time` datetime DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `sizes` int(11) DEFAULT NULL,
  `num` int(11) DEFAULT NULL,
  `messageid` varchar(64) DEFAULT NULL,
  `sn` varchar(1000) DEFAULT NULL,
  `res_content` varchar(4000) DEFAULT NULL,
  `province` varchar(20) DEFAULT NULL,
  `otype` varchar(2) DEFAULT NULL,
  `price` varchar(20) DEFAULT NULL,
  `uid` varchar(20) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  PRIMARY KEY (`sid`),
  KEY `sms_submit_noreport_sp` (`sp_id`),
  KEY `sms_submit_noreport_task` (`taskid`,`mdn`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_system_config` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `config_key` varchar(128) NOT NULL,
  `value` text DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_task_summary` (
  `taskId` varchar(255) DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `channelId` varchar(64) DEFAULT NULL,
  `statTime` varchar(32) DEFAULT NULL,
  `succ` bigint(20) DEFAULT NULL,
  `fail` bigint(20) DEFAULT NULL,
  `arriveSucc` bigint(20) DEFAULT NULL,
  `arriveFail` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sms_text_length_summary` (
  `sp_id` varchar(64) DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `otype` varchar(10) DEFAULT NULL,
  `channel_id` varchar(64) DEFAULT NULL,
  `length` int(11) DEFAULT NULL,
  `summary_date` date DEFAULT NULL,
  `send_count` bigint(20) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_auto_switch_config` (
  `id` int(11) NOT NULL AUTO_INCREMENT,
  `sp_id` bigint(20) DEFAULT NULL,
  `old_channel_id` varchar(20) DEFAULT NULL,
  `yd_channel_id` varchar(20) DEFAULT NULL,
  `lt_channel_id` varchar(20) DEFAULT NULL,
  `dx_channel_id` varchar(20) DEFAULT NULL,
  `submit_succ_rate` int(11) DEFAULT NULL,
  `submit_succ_rate_time` int(11) DEFAULT NULL,
  `arrive_succ_rate` int(11) DEFAULT NULL,
  `arrive_succ_rate_time` int(11) DEFAULT NULL,
  `receipt_rate` int(11) DEFAULT NULL,
  `receipt_rate_time` int(11) DEFAULT NULL,
  `delay_time` int(11) DEFAULT NULL,
  `trigger_cycle` int(11) DEFAULT NULL,
  `min_num` varchar(20) DEFAULT NULL,
  `alarm_type` varchar(20) DEFAULT NULL,
  `alarm_content` varchar(1000) DEFAULT NULL,
  `phone` varchar(500) DEFAULT NULL,
  `email` varchar(500) DEFAULT NULL,
  `over_flag` int(11) DEFAULT 0,
  `alarm_flag` int(11) DEFAULT 1,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_auto_switch_record` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` bigint(20) DEFAULT NULL,
  `sp_name` varchar(100) DEFAULT NULL,
  `new_channel` varchar(20) DEFAULT NULL,
  `old_channel` varchar(20) DEFAULT NULL,
  `operators` int(11) DEFAULT NULL,
  `submit_success_rate` varchar(10) DEFAULT NULL,
  `arrive_succ_rate` varchar(10) DEFAULT NULL,
  `receipt_rate` varchar(10) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `fault_time` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_fault_summary` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_id` bigint(20) DEFAULT NULL,
  `channel_id` varchar(20) DEFAULT NULL,
  `submit_count` varchar(20) DEFAULT NULL,
  `submit_success` varchar(20) DEFAULT NULL,
  `submit_fail` varchar(20) DEFAULT NULL,
  `submit_rate` varchar(10) DEFAULT NULL,
  `arrive_count` varchar(20) DEFAULT NULL,
  `arrive_success` varchar(20) DEFAULT NULL,
  `arrive_fail` varchar(20) DEFAULT NULL,
  `arrive_rate` varchar(10) DEFAULT NULL,
  `receipt_rate` varchar(10) DEFAULT NULL,
  `fault_id` int(11) DEFAULT NULL,
  `record_id` varchar(200) DEFAULT NULL,
  `alarm_msg` varchar(2000) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL,
  `end_time` datetime DEFAULT NULL,
  `alarm_type` varchar(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_history_price` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `sp_price` decimal(18,4) DEFAULT NULL,
  `createtime` varchar(32) DEFAULT NULL,
  `effecttime` varchar(32) DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `user` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `old_price` decimal(18,4) DEFAULT NULL,
  `spid` varchar(64) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_sign_details` (
  `port_sp_name` varchar(255) DEFAULT NULL,
  `port_sp_code` varchar(255) DEFAULT NULL,
  `legal_person` varchar(255) DEFAULT NULL,
  `card_type` varchar(255) DEFAULT NULL,
  `card` varchar(255) DEFAULT NULL,
  `handledby` varchar(255) DEFAULT NULL,
  `handledbyCard` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_sign_extend` (
  `spid` varchar(255) DEFAULT NULL,
  `channelid` varchar(255) DEFAULT NULL,
  `callmdn` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `extendnum` varchar(32) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `content` text DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `sp_sign_extend_export` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `channelid` varchar(255) DEFAULT NULL,
  `callmdn` varchar(255) DEFAULT NULL,
  `spid` varchar(255) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `extendnum` varchar(32) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  `content` text DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `special_template` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `group_id` varchar(64) DEFAULT NULL,
  `content` text DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `template_local` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `spid` int(11) DEFAULT NULL,
  `name` varchar(100) DEFAULT NULL,
  `sign` varchar(100) DEFAULT NULL,
  `content` text DEFAULT NULL,
  `status` int(11) DEFAULT 0,
  `createtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `template_remote` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `local_template` varchar(32) DEFAULT NULL,
  `channelid` varchar(20) DEFAULT NULL,
  `remote_templateid` varchar(100) DEFAULT NULL,
  `status` int(11) DEFAULT 1,
  `reason` varchar(500) DEFAULT NULL,
  `createtime` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `transfer_interface_summary` (
  `spid` varchar(64) DEFAULT NULL,
  `interface_count` bigint(20) DEFAULT NULL,
  `interface_type` varchar(255) DEFAULT NULL,
  `create_time` datetime DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `upload_file_config` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `channelId` varchar(64) DEFAULT NULL,
  `otype` int(11) DEFAULT NULL,
  `smsPort` varchar(255) DEFAULT NULL,
  `account` varchar(255) DEFAULT NULL,
  `password` varchar(255) DEFAULT NULL,
  `phone` varchar(255) DEFAULT NULL,
  `province` varchar(255) DEFAULT NULL,
  `city` varchar(255) DEFAULT NULL,
  `agencyName` varchar(255) DEFAULT NULL,
  `agencyCertType` int(11) DEFAULT NULL,
  `agencyCertId` varchar(255) DEFAULT NULL,
  `locationServerRoom` varchar(255) DEFAULT NULL,
  `locationServerRoom2` varchar(255) DEFAULT NULL,
  `authDuration` int(11) DEFAULT NULL,
  `telecomSpId` varchar(255) DEFAULT NULL,
  `createTime` varchar(32) DEFAULT NULL,
  `uploadCompany` varchar(255) DEFAULT NULL,
  `reportCount` int(11) DEFAULT NULL,
  `noReportCount` int(11) DEFAULT NULL,
  `failReportCount` int(11) DEFAULT NULL,
  `noDataCount` int(11) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `upload_file_data` (
  `channelId` varchar(64) DEFAULT NULL,
  `otype` varchar(255) DEFAULT NULL,
  `subSmsPort` varchar(255) DEFAULT NULL,
  `smsPort` varchar(255) DEFAULT NULL,
  `provinceName` varchar(255) DEFAULT NULL,
  `cityName` varchar(255) DEFAULT NULL,
  `companyName` varchar(255) DEFAULT NULL,
  `companyNum` varchar(255) DEFAULT NULL,
  `registName` varchar(255) DEFAULT NULL,
  `legalCertType` varchar(255) DEFAULT NULL,
  `legalCertId` varchar(255) DEFAULT NULL,
  `agencyName` varchar(255) DEFAULT NULL,
  `agencyCertType` varchar(255) DEFAULT NULL,
  `agencyCertId` varchar(255) DEFAULT NULL,
  `subSmsPortUsage` varchar(255) DEFAULT NULL,
  `portType` varchar(255) DEFAULT NULL,
  `usageCategory` varchar(255) DEFAULT NULL,
  `signatureSource` varchar(255) DEFAULT NULL,
  `smsSignature` varchar(255) DEFAULT NULL,
  `locationServerRoom` varchar(255) DEFAULT NULL,
  `status` int(11) DEFAULT NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `upload_sign_acc` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `channel_id` varchar(64) DEFAULT NULL,
  `upload_sum` bigint(20) DEFAULT NULL,
  `no_upload_sum` bigint(20) DEFAULT NULL,
  `fail_upload_sum` bigint(20) DEFAULT NULL,
  `no_data_sum` bigint(20) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `upload_sign_status` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `acc_id` varchar(64) DEFAULT NULL,
  `sign` varchar(255) DEFAULT NULL,
  `port` varchar(255) DEFAULT NULL,
  `sub_port` varchar(255) DEFAULT NULL,
  `domain` varchar(255) DEFAULT NULL,
  `phones` text DEFAULT NULL,
  `sms_templates` text DEFAULT NULL,
  `is_sync` int(11) DEFAULT NULL,
  `status` int(11) DEFAULT NULL,
  `file_batch_id` varchar(64) DEFAULT NULL,
  `channel` varchar(255) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `yuexin_report` (
  `id` bigint(20) NOT NULL AUTO_INCREMENT,
  `task_id` varchar(50) DEFAULT NULL,
  `sp_id` varchar(20) DEFAULT NULL,
  `mdn` varchar(21) DEFAULT NULL,
  `tpl_id` varchar(50) DEFAULT NULL,
  `result` int(11) DEFAULT NULL,
  `stat_desc` varchar(200) DEFAULT NULL,
  `create_time` varchar(30) DEFAULT NULL,
  `parse_time` varchar(30) DEFAULT NULL,
  `factory_type` varchar(20) DEFAULT NULL,
  `factory_tpl_id` varchar(100) DEFAULT NULL,
  `aim_url` varchar(1000) DEFAULT NULL,
  `msg_id` varchar(100) DEFAULT NULL,
  `msg_type` varchar(2) DEFAULT NULL,
  `chatbot_id` varchar(100) DEFAULT NULL,
  `channel_id` varchar(20) DEFAULT NULL,
  `custom_id` varchar(100) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
