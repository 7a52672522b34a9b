/*
 * Maps a message topic name to a new parser instance for it. Topics are tested top to bottom by
 * exact match or by prefix, the first matching branch decides, and several topics share one parser
 * class. An unknown topic or null yields null, so callers must check the result.
 */
package cn.com.talrolor.channel.parser;

public class LogParserFactory {
	/**
	 * Every call builds a fresh parser, so repeated calls for one topic give separate instances,
	 * each with its own thread pool from LogParser.
	 */
	public static LogParser getLogParser(String topic) {
		if("sms_submit".equals(topic)) {
			return new SubmitLogParser();
		}else if("sms_submit_yx".equals(topic)){
			return new SubmitLogParser();
		}else if(topic!=null && topic.startsWith("submit_batch_")){
			return new SubmitNewInsertLogParser();
		}else if("sms_submit_as".equals(topic)){
			return new SubmitLogParser();
		}else if("sms_submit_yx_as".equals(topic)){
			return new SubmitLogParser();
		}else if("sms_submit_hl".equals(topic)){
			return new SubmitLogParser();
		}else if("sms_report".equals(topic)) {
			return new ArriveLogParser();
		}else if("sms_report_yx".equals(topic)) {
			return new ArriveLogParser();
		}else if("sms_report_hl".equals(topic)) {
			return new ArriveLogParser();
		}else if("alarm_log".equals(topic)) {
			return new AlarmLogParser();
		}else if("sms_reply".equals(topic)) {
			return new ReplyLogParser();
		}else if(topic!=null && topic.startsWith("insert_submit")){
			return new SubmitInsertLogParser();
		}else if(topic!=null && topic.startsWith("platform_arrive")){
			return new ArriveInsertLogParser();
		}else if(topic!=null && topic.startsWith("platform_arrive_yx")){
			return new ArriveInsertLogParser();
		}else if(topic!=null && topic.startsWith("platform_arrive_hl")){
			return new ArriveInsertLogParser();
		}else if(topic!=null && topic.startsWith("inter_platform_arrive")){
			return new InterArriveInsertLogParser();
		}else if(topic!=null && topic.startsWith("inter_platform_arrive_yx")){
			return new InterArriveInsertLogParser();
		}else if("inter_submit".equals(topic)){
			return new InterSubmitLogParser();
		}else if("inter_submit_yx".equals(topic)){
			return new InterSubmitLogParser();
		}else if("inter_report".equals(topic)) {
			return new InterArriveLogParser();
		}else if("inter_report_yx".equals(topic)) {
			return new InterArriveLogParser();
		}else if("api_arrive".equals(topic)) {
			return new ApiArriveLogParser();
		}else if("update_api_task".equals(topic)) {
			return new UpdateApiTaskLogParser();
		}else if("update_submit".equals(topic)) {
			return new UpdateSubmitLogParser();
		}else if("again_send".equals(topic)) {
			return new AgainSendLogParser();
		}else if("check_sp_fee".equals(topic)) {
			return new CheckSpFeeLogParser();
		}else if("sms_channel_speed".equals(topic)) {
			return new ChannelSpeedLogParser();
		}else if("again_sms_submit".equals(topic)) {
			return new SubmitNoReportLogParser();
		}else if("again_sms_report".equals(topic)) {
			return new NoReportLogParser();
		}else if("updateTaskStatus".equals(topic)) {
			return new UpdateTaskStatusLogParser();
		}else if("updateBlackPhone".equals(topic)) {
			return new UpdateBlackPhoneParser();
		}else if("deduct_sms".equals(topic)) {
			return new DeductSmsLogParser();
		}else if("deduct_sms_indb".equals(topic)) {
			return new DeductSmsLogParser();
		}else if(topic!=null && topic.startsWith("deduct_sms_mdn")) {
			return new NullDeductSmsLogParser();
		}else if(topic!=null && topic.startsWith("again_send_indb")){
			return new AgainSendArriveInsertLogParser();
		}else if("mms_audit_notify".equals(topic)) {
			return new MmsTemplateNotifyLogParser();
		}else if("mms_template_audit_sign".equals(topic)) {
			return new MmsTemplateSignLogParser();
		}
		else if("check_sp_money".equals(topic)) {
			return new CheckSpMoneyLogParser();
		}
		else if("routingPhone".equals(topic)) {
			return new RoutingPhoneParser();
		}
		else if("long_sms_fail".equals(topic)) {
			return new LongSmsFailLogParser();
		}
		else if("url_visit".equals(topic)) {
			return new ShortUrlVisitLogParser();
		}
		else if("sign_extend".equals(topic)) {
			return new SignExtendLogParser();
		}
		else if("audit_notify".equals(topic)) {
			return new TemplateNotifyLogParser();
		}else if("csp_msg".equals(topic)){
			return new CspMsgParser();
		}else if("telecom_unicom_csp_msg".equals(topic)){
			return new TelecomUnicomCspMsgParser();
		}
		else if("mms_cb_up_file".equals(topic)) {
            return new CspMmsUploadFileToDbParser();
        }
		else if("mms_cb_up_f_s".equals(topic)) {
            return new CspMmsUploadFileAuditToDbParser();
        }
		else if("mms_temp_notify_s".equals(topic)) {
            return new CspMmsTemplateNotifyParser();
        }
		else if("yuexin_report".equals(topic)) {
            return new YuexinReportLogParser();
        }
		else if("mmsfile_notify".equals(topic)){
			return new ChatbotMmsfileNotifyLogParser();
		}
		else if("chatbot_long_sms_resent".equals(topic)){
			return new ChatbotLongSmsResendLogParser();
		}else if("aim_resource_report".equals(topic)){
			return new AimResourceReportLogParser();
		}else if("aim_audit_notify".equals(topic)){
			return new AimTemplateNotifyLogParser();
		}else if("ip_rcs_report".equals(topic)){
			return new IpRcsRPTLogParser();
		}
		else if("stop_chatbot".equals(topic)){
			return new StopChatbotLogParser();
		}
		else if("api_aim_url_custId".equals(topic)){
			return new AipAimUrlCustIdLogParser();
		}
		else if("aim_url_custId".equals(topic)){
			return new AimUrlCustIdLogParser();
		}else if("sms_sub_port_no_match".equals(topic)){
			return new SmsSubPortNoMatchLogParser();
		}
		else if("sync_sub_port_to_bypass".equals(topic)){
			return new SyncSignSubPortToSignBypassParser();
		}
		else {
			// Reached for null and for any topic none of the branches above matched.
			return null;
		}
	}
	
	/**
	 * Gives the retry parser for the four base submit and report topics; any other topic,
	 * including the hl, as and inter variants, returns null.
	 */
	public static LogParser getAgainLogParser(String topic) {
		if("sms_submit".equals(topic)) {
			return new SubmitNoReportLogParser();
		}else if("sms_submit_yx".equals(topic)){
			return new SubmitNoReportLogParser();
		}else if("sms_report".equals(topic)) {
			return new NoReportLogParser();
		}else if("sms_report_yx".equals(topic)) {
			return new NoReportLogParser();
		}
		else {
			return null;
		}
	}

}
