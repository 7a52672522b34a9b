/*
 * Takes JSON fee-deduction records, drops repeats by counting each record's UUID in Redis, and
 * adds the deducted amount to Redis hashes grouped by time slice. parseMsgs hands each string to
 * parseMsg, which checks the UUID counter and then calls spRemainSummary. If that fails, the
 * counter key is deleted so a later delivery is not dropped as a repeat, and the raw line goes to
 * the failure file. spRemainSummary queues all its Redis writes on one pipeline and sends them
 * with sync, adding day and month fields only when the SP's cached settings give positive limits.
 * The duration argument is ignored.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.parser.handler.SpInfoHandler;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

/**
 * SP计费完成与余额统计
 */
public class CheckSpFeeLogParser extends LogParser {
	/**
	 * 统计日志记录对象
	 */
	private static Logger logger = LoggerFactory.getLogger(CheckSpFeeLogParser.class);

	/**
	 * 扣费统计失败存储文件
	 */
	private static String checkfee_fail_path = SystemMessage.getString("checkfee_fail_path");

	//失败文件缓存对象
	private FileIntervalWriter FileIntervalWriter = new FileIntervalWriter(checkfee_fail_path, "checkfee_fail_");

	//用户短信ID判重时长（分钟）
	private static Integer repeat_cache_time = SystemMessage.getInteger("repeat_cache_time",60);

	/**
	 * Width in seconds of each time slice that totals are grouped under; defaults to 30. A
	 * configured 0 makes the slice division throw, so every record fails.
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
		
		// Any exception lands in the catch below and the raw line goes to the failure file,
		// including a JSON parse error or a null record from empty content.
		try {
			long startTime = System.currentTimeMillis();
			//转换待解析的数据为JSON
			JSONObject record = JSONObject.parseObject(content);
			// A UUID that is not a JSON string makes this cast throw, which sends the line to the
			// failure file.
			String uuid = (String)record.get("UUID");	
			
			// The literal text "null" counts as a missing UUID, so such lines are only logged and
			// never counted.
			if(uuid != null && (!"".equals(uuid)) && (!"null".equals(uuid))){
				StringBuilder sb = new StringBuilder();
				sb.append("cfee_").append(uuid);
				// The prefix keeps these counter keys apart from other dedup keys, e.g. UUID abc
				// becomes cfee_abc.
				String msgId = sb.toString();
				//对于消息相同的去重
				Long flag = JedisUtil.incr(REDIS_MSGID_DATABASE_NUM_, msgId);
				//索引计数，缓存判重时长
				JedisUtil.expire(REDIS_MSGID_DATABASE_NUM_, msgId, (repeat_cache_time * 60));
				// The counter is 1 only on the first sighting within the window. The expire above
				// runs on every sighting, so each repeat restarts the window of
				// repeat_cache_time*60 seconds (60 minutes gives 3600 s).
				if(flag > 1){
					logger.info(msgId+" is repeat");
					//记录重复
					return;
				}
				//开始统计处理，并获取统计结果
				int result = spRemainSummary(record);
				// Deleting the key before writing the failure file lets the same UUID be counted
				// again later instead of being dropped as a repeat.
				if(result != 0){
					//统计失败，则移除已判重消息ID，并写入到统计失败文件里面
					JedisUtil.del(REDIS_MSGID_DATABASE_NUM_, msgId);
					FileIntervalWriter.writeRecord(content);
					return;
				}

				// The elapsed time covers JSON parsing, the dedup calls and the pipelined Redis
				// writes.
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
		// A null list is ignored. Each line is handled on its own, and parseMsg catches its own
		// exceptions, so one bad line does not stop the rest.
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
		// Stays 0 unless any step throws, then becomes 1; parseMsg relies on this to roll back the
		// dedup key.
		int result = 0;
		Jedis jedis=null;
		Pipeline pipeline=null;
		try {
			// The borrowed connection is returned in the finally block on every path.
			jedis=JedisUtil.getJedis();
			pipeline = jedis.pipelined();

			// pnow below rounds the current epoch second down to a multiple of the interval; with
			// 30, second 1700000017 becomes 1700000010.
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
			String return_feekey = "spcutfee_"+pnow;
			// Records the slice number as a field of the flag hash, alongside the spcutfee_<pnow>
			// key that holds the totals.
			pipeline.hset("sp_deduct_fee_flag", String.valueOf(pnow), "0");
			String acctType = record.getString("acctType");
			// Main-account field, e.g. operateType "1" and spId 88 give "operate_1_88".
			String field = "operate_"+operateType+"_"+spId;
			// Cached SP settings keyed by spId text. A null here skips the day and month totals.
			Map<String, String> spInfo= SpInfoHandler.getInstance().getSpIdMap().get(String.valueOf(spId));
			//子账户，有userId字段，字段不一样
			if(StringUtils.isNotBlank(acctType) && acctType.equals("sub")){
				String userId = record.getString("userId");
				// Sub-account field, e.g. "operate_1_88_u7"; the lookup key joins spId and userId
				// with no separator, "88u7".
				field = "operate_"+operateType+"_"+spId+"_"+userId;
				spInfo= SpInfoHandler.getInstance().getSpIdAndUserIdMap().get(String.valueOf(spId)+userId);
				logger.info("进入子账户！field:"+field);
			}
			//第一次主账户计费统计
			
			pipeline.hincrBy(return_feekey,field,allnumber);
			// Commands are only queued at this point, so this log line does not confirm the write.
			logger.info("key: "+return_feekey+",field:"+field+",allnumber:"+allnumber+"("+(System.currentTimeMillis() - startTime)+"ms)");
			//判断后面统计是否需要进行(主账户)
			if(spInfo!=null){
				String day_max_send = spInfo.get("day_max_send");
				// A non-numeric limit makes Long.valueOf throw, which marks the whole record as
				// failed.
				if(day_max_send!=null && !"".equals(day_max_send) && Long.valueOf(day_max_send)>0){

					//需要进行日统计
					String daySendKey = (String) record.get("daySendKey");
					if(daySendKey!=null && !"".equals(daySendKey)){
						// Comma-separated day field, e.g. operateType 1, daySendKey d1 and spId 88
						// give "day,1,d1,88".
						String dayfield = "day,"+operateType+","+daySendKey+","+spId;
						pipeline.hincrBy(return_feekey,dayfield,allnumber);
						logger.info("key: "+return_feekey+",field:"+dayfield+",allnumber:"+allnumber+"("+(System.currentTimeMillis() - startTime)+"ms)");
					}
				}
				String month_max_send = spInfo.get("month_max_send");
				if(month_max_send!=null && !"".equals(month_max_send) && Long.valueOf(month_max_send)>0){

					//需要进行月统计
					String monthSendKey = (String) record.get("monthSendKey");
					if(monthSendKey!=null && !"".equals(monthSendKey)){
						// Month field built the same way as the day field, e.g. "month,1,m1,88".
						String monfield = "month,"+operateType+","+monthSendKey+","+spId;
						pipeline.hincrBy(return_feekey,monfield,allnumber);
						logger.info("key: "+return_feekey+",field:"+monfield+",allnumber:"+allnumber+"("+(System.currentTimeMillis() - startTime)+"ms)");
					}
				}
			}
			// Sends every queued HSET and HINCRBY; a Redis error raised here also yields result 1.
			pipeline.sync();
		}catch(Exception e){
			logger.warn("statSmsData error: "+e.getMessage(),e);
			result = 1;
		} finally {
			// The pipeline is closed before the connection is returned, and a close error is only
			// logged.
			if(pipeline!=null) {
				try {
					pipeline.close();
				} catch (IOException e) {
					logger.warn("pipeline close error: " + e.getMessage(), e);
				}

			}
			if(jedis!=null) {
				JedisUtil.closeJedis(jedis);
			}
		}
		return result;
	}
	
}
