/*
 * Handles JSON balance-deduction records the same way as the fee parser, with three differences.
 * Repeats are counted under "cmoney_" plus the UUID in the REDIS_MSGID_DATABASE_NUM_SUBMIT
 * database. Each record adds one HINCRBY to spcutmoney_<slice>. The writes go through separate
 * JedisUtil calls, not a pipeline. A failed record has its dedup key deleted and its raw line
 * written to the checkmoney failure file.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SP计费完成与余额统计
 */
public class CheckSpMoneyLogParser extends LogParser {
	/**
	 * 统计日志记录对象
	 */
	private static Logger logger = LoggerFactory.getLogger(CheckSpMoneyLogParser.class);

	/**
	 * 扣费统计失败存储文件
	 */
	private static String checkfee_fail_path = SystemMessage.getString("checkmoney_fail_path");

	//失败文件缓存对象
	private FileIntervalWriter FileIntervalWriter = new FileIntervalWriter(checkfee_fail_path, "checkmoney_fail_");

	//用户短信ID判重时长（分钟）
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time",60);

	/**
	 * Slice width in seconds, defaulting to 30; pnow is rounded down to a multiple of it.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval",30);

	
	/**
	 * 开始解析日志内容
	 * @param content
	 */
	@Override
	public void parseMsg(String content) {
		//统计次数与时长处理
		parseMsg(content, 0L);
	}

	/**
	 * 统计次数与时长处理
	 * @param content
	 * @param duration
	 */
	@Override
	public void parseMsg(String content, long duration) {
		
		try {
			long startTime = System.currentTimeMillis();
			//转换待解析的数据为JSON
			JSONObject record = JSONObject.parseObject(content);
			String uuid = (String)record.get("UUID");	
			
			// An empty UUID, or the literal text "null", is only logged.
			if(uuid != null && (!"".equals(uuid)) && (!"null".equals(uuid))){
				StringBuilder sb = new StringBuilder();
				sb.append("cmoney_").append(uuid);
				String msgId = sb.toString();
				//对于消息相同的去重
				Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);
				//索引计数，首次出现时缓存判重时长
				if(flag == 1){
				// The TTL is set only on the first sighting, so the window runs from the first
				// delivery and repeats do not extend it; 60 minutes gives 3600 s.
				JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId, (repeat_cache_time * 60));
				}
				// Any count above 1 within the window is a repeat and is skipped.
				if(flag > 1){
					logger.info(msgId+" is repeat");
					//记录重复
					return;
				}
				//开始统计处理，并获取统计结果
				int result = spRemainSummary(record);
				// Deleting the key lets a later delivery of the same UUID be counted again.
				if(result != 0){
					//统计失败，则移除已判重消息ID，并写入到统计失败文件里面
					JedisUtil.del(REDIS_MSGID_DATABASE_NUM_SUBMIT, msgId);
					FileIntervalWriter.writeRecord(content);
					return;
				}

				long endTime = (System.currentTimeMillis() - startTime);
				logger.info("result:" + result + ",process line "+content+" ("+endTime+"ms)");
			} else {
				logger.warn("process line "+content+" "+"uuid in null");
			}
		} catch (Exception e) {
			logger.error(content+"_"+e.getMessage(), e);
			//写入到统计失败文件里面
			FileIntervalWriter.writeRecord(content);
		}
		
	}

	/**
	 * 批量一次性解析日志消息
	 * @param msgs
	 */
	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs != null){
			//统计单条日志数据处理
			for(int i = 0; i < msgs.size(); i++){
				String content = msgs.get(i);
				parseMsg(content);
			}
		}
	}

	
	/**
	 * 扣费统计日志，记录sp扣费情况。
	 * @param record
	 * @return 0-成功，1-失败
	 */
	private int spRemainSummary(JSONObject record) {
		// Returns 0 on success and 1 if any Redis call or field read throws.
		int result = 0;
		try {
			long startTime = System.currentTimeMillis();
			//SP账户ID
			Long spId = record.getLong("spId");
			//时间切片
			long pnow = (((System.currentTimeMillis() / 1000) / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL));
			//操作类型
			String operateType = (String) record.get("operateType");
			//扣费量
			Long allnumber = record.getLong("allnumber");
			//SP统计
			String return_feekey = "spcutmoney_"+pnow;
			// The flag and the increment are separate calls, so the flag stays set when the
			// increment throws after it.
			JedisUtil.hset("sp_deduct_money_flag", String.valueOf(pnow), "0");
			// There is no sub-account branch here: the field is always
			// operate_<operateType>_<spId>, e.g. "operate_2_88".
			String field = "operate_"+operateType+"_"+spId;
			JedisUtil.hincby(return_feekey,field,allnumber);
			logger.info("key: "+return_feekey+",field:"+field+",allnumber:"+allnumber+"("+(System.currentTimeMillis() - startTime)+"ms)");
			
		}catch(Exception e){
			// Only the exception text is logged, without a stack trace.
			logger.warn("statSmsData error: "+e);
			result = 1;
		}
		return result;
	}
	
}
