/*
 * Stores sign-extension records parsed from a message, taking the sign from the text between 【 and
 * 】 in CONTENT. Before inserting, it builds the key spid_channelid_sign_stat_desc, increments it
 * in Redis with a repeat_cache_time expiry and skips the message if the count is above 1. The
 * first occurrence is inserted into two tables through SmsSubmitDAO.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.dao.SmsSubmitDAO;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignExtendLogParser extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(SignExtendLogParser.class);
	/**
	 * Minutes; multiplied by 60 for expire, so the default 60 gives 3600.
	 */
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time", 60);

	@Override
	public void parseMsg(String msg) {		
		
		Map record = parse(msg);
		
		String content = (String) record.get("CONTENT");
		String sign = "";
		// Without a 【 in the content, the sign stays "" and the key has an empty segment, e.g.
		// "sp_ch__desc".
		if(content!=null&&content.contains("【")) {
			sign = ReplaceSignUtil.getContainsSign(content);
			sign = sign.replace("【", "").replace("】", "");
			record.put("SIGN", sign);
		}
		
		String spid = (String) record.get("SPID");
		String channelid = (String) record.get("CHANNELID");
		String stat_desc = (String) record.get("STAT_DESC");
		
		StringBuilder sb = new StringBuilder();
		sb.append(spid).append("_").append(channelid).append("_")
		  .append(sign).append("_").append(stat_desc);
		String msgId = sb.toString();
		
		// The expiry is reset on every occurrence, so a key that keeps recurring stays alive and
		// keeps its duplicates suppressed.
		Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);
		JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId, repeat_cache_time*60);
		logger.info(msgId+",flag:"+flag);
		if(flag>1) {
			logger.info(msgId+" is repeat");
			return;
		}
		SmsSubmitDAO submitDbHandler = new SmsSubmitDAO();

		long begin = System.currentTimeMillis();

		try {
			Integer signResult = 0;
			Integer exportResult = 0;
			signResult = submitDbHandler.insertSignExend(record);
			exportResult = submitDbHandler.insertSignExendExport(record);
			logger.debug("插入签名扩展结果:"+signResult+",导出表结果"+exportResult);
			// A null insert result clears the dedup key and requeues the raw message on
			// sign_extend; an exception is only logged.
			if(signResult==null||exportResult==null) {
				JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId, 0);
				JedisUtil.lpush(0, "sign_extend", msg);
			}
			
		} catch (Exception e) {
			logger.error(msg + ",插入签名扩展结果,重新放入:" + e.getMessage(), e);
		}
		


	}

	@Override
	public void parseMsg(String msg, long diff) {
		
	}

	@Override
	public void parseMsgs(List<String> msgs) {
		
	}

}
