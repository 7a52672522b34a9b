/*
 * Runs a background loop that turns per-bucket return counts and amounts held in Redis into
 * records through SmsSpReturnFeeDelayDAO, or through SmsSpReturnFeeSubAccountDAO when an entry
 * carries a sub-account id. Each pass runs stat, statMoney and restat in that order, then sleeps
 * for redis.summary.interval seconds (30 by default). A flag hash lists time buckets by epoch
 * second; stat handles the count buckets and statMoney the amount buckets, and each deletes a
 * bucket once it has read it. Records whose write returns false go onto the Redis list
 * delay_rfee_retry, which restat drains in the same pass. A record that fails five retries is
 * written to a failure file for manual handling.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsSpReturnFeeDelayDAO;
import cn.com.talrolor.channel.dao.SmsSpReturnFeeSubAccountDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpReturnFeeDelayThread extends HookThread {
	private static Logger logger = LoggerFactory.getLogger(SpReturnFeeDelayThread.class);
	/*存入redis的时间区间 默认30s*/
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30);
	/**
	 * Formats a bucket's epoch second as a yyyyMMdd day for RETURNTIME, in the JVM default time
	 * zone; FastDateFormat is thread-safe, so one static instance is enough.
	 */
	private static FastDateFormat fdt = FastDateFormat.getInstance("yyyyMMdd");
	/**
	 * stat and statMoney push failed records at the left of this list and restat pops from the
	 * right, so queued records are retried oldest first.
	 */
	private static String RESTAT_MQ = "delay_rfee_retry";		//重复统计计费的mq
	/**
	 * Directory for records that used up their retries: the configured fail_path with a delay_rfee
	 * subdirectory.
	 */
	private static String refee_fail_path = SystemMessage.getString("fail_path","/data/flume/fail")+ File.separator +"delay_rfee";		//文件生成目录
	/**
	 * Receives each record that fails its fifth retry in restat; file names start with
	 * delay_rfee_fail_.
	 */
	private FileIntervalWriter writer = new FileIntervalWriter(refee_fail_path,"delay_rfee_fail_");		//定时生成返回计费对象
	@Override
	public void run() {
		// Running restat after the two stat steps lets failures queued in this pass be retried
		// straight away. The same interval sets both the sleep and the bucket width used below.
		while(!stop) {
			try {
				stat();
				statMoney();
				restat();
			}catch(Exception e) {
				e.printStackTrace();
			}
			try {
				// An interrupt only prints a trace; the loop keeps going until stop is set.
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			}catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("SpReturnFeeDelayThread  is stop");
		// Set only after the loop has ended, so down means the last pass has finished.
		down = true;
	}

	/**
	 * Turns count buckets into BILLING_MODE 1 records. Each flag field is a bucket's start second,
	 * and the hash delay_rfee_<second> maps spId or spId_userId to a count.
	 */
	private void stat() {
		try{
			//计数
			logger.debug("execute job start===========");
			String key="delay_sp_return_fee_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			SmsSpReturnFeeDelayDAO smsSpReturnFeeDelayDAO = new SmsSpReturnFeeDelayDAO();
			// The DAOs are built once per pass and shared by every entry in every bucket.
			SmsSpReturnFeeSubAccountDAO smsSpReturnFeeSubAccountDAO = new SmsSpReturnFeeSubAccountDAO(true);
			if(map!=null&&map.size()>0){
				logger.info(key+",map size:"+map.size());
				Iterator it = map.keySet().iterator();
				while(it.hasNext()){
					String pnow = (String)it.next();
					try{
						// Only checks that the field parses; a non-numeric field is removed from
						// the flag hash and skipped.
						Long.valueOf(pnow);//为了校验是否为数字
					}catch(NumberFormatException e){
						//删除历史数据
						JedisUtil.hdel(key, pnow);
						continue;
					}
					// Floors the current time to the bucket grid. With interval 30 and now at 1000
					// s, pnow_1 is 990: bucket 990 gives 0 and is skipped because it is still
					// filling, while bucket 960 gives 30 and is processed.
					long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;//自定义时间
					//30 秒统计执行一次
					if(pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL){
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field= "delay_rfee_" + pnow;
					//sp计费数量
					Map<String, String> sendtask_map = JedisUtil.hgetAll(field);
					Date date = new Date(Long.valueOf(pnow) * 1000);
					String returntime = fdt.format(date);
					if(sendtask_map!=null&&sendtask_map.size()>0){
						logger.info(field+",delay_rfee_map size:"+sendtask_map.size());
						Iterator iter = sendtask_map.keySet().iterator();
						while(iter.hasNext()){
							String fieldkey = (String)iter.next();
							String userid = "";
							String spId = fieldkey;
							// A key such as 12_34 gives spId 12 and userid 34; a key with no
							// underscore is a main-account entry with an empty userid.
							if(fieldkey.indexOf("_")!=-1){
								String [] strings = spId.split("_");
								spId = strings[0];
								userid =strings[1];
							}
							String number = sendtask_map.get(fieldkey);
							logger.info("delay_returnSpFee ,spId:"+spId+",number:"+number+",userid:"+userid);
							JSONObject json = new JSONObject();
							json.put("SP_ID", spId);
							json.put("ALLNUMBER", number);
							json.put("MONEY", "0");
							json.put("BILLING_MODE", "1");
							json.put("RETURNTIME", returntime);
							// b stays true unless the chosen DAO call returns false. A true repeat
							// check sends the record to process and a false one sends it to
							// update.
							boolean b = true;
							if(StringUtils.isNotBlank(userid)){
								json.put("USER_ID", userid);
								boolean repeat_b = smsSpReturnFeeSubAccountDAO.checkRepeatDelay(json);
								if(repeat_b){
									b = smsSpReturnFeeSubAccountDAO.process(json);
								}else{
									b = smsSpReturnFeeSubAccountDAO.update(json);
								}
							}else{
								boolean repeat_b = smsSpReturnFeeDelayDAO.checkRepeat(json);
								if(repeat_b){
									b = smsSpReturnFeeDelayDAO.process(json);
								}else{
									b = smsSpReturnFeeDelayDAO.update(json);
								}
							}
							// A failed record is queued rather than kept, because the bucket is
							// deleted below either way.
							if(!b){
								//未更新成功放入mq，稍后再执行
								logger.info(json+" not update,put reUpdate mq");
								JedisUtil.lpush(RESTAT_MQ, json.toJSONString());
							}
						}
					}
					// The bucket is deleted before its flag field. If an exception ends the pass
					// earlier, both stay in place and the bucket is read again in a later pass.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
		}
		logger.debug("execute job end=============");
	}
	
	/**
	 * Same flow as stat, for amount buckets: the flag hash is delay_sp_return_money_flag, the
	 * bucket hash is delay_rmoney_<second>, and each value goes to MONEY with ALLNUMBER 0 and
	 * BILLING_MODE 2.
	 */
	private void statMoney() {
		try{
			//计数
			logger.debug("execute job start===========");
			String key="delay_sp_return_money_flag";
			Map<String, String> map = JedisUtil.hgetAll(key);
			SmsSpReturnFeeDelayDAO smsSpReturnFeeDelayDAO = new SmsSpReturnFeeDelayDAO();
			SmsSpReturnFeeSubAccountDAO smsSpReturnFeeSubAccountDAO = new SmsSpReturnFeeSubAccountDAO(true);
			if(map!=null&&map.size()>0){
				logger.info(key+",map size:"+map.size());
				Iterator it = map.keySet().iterator();
				while(it.hasNext()){
					String pnow = (String)it.next();
					logger.info(pnow);
					try{
						Long.valueOf(pnow);//为了校验是否为数字
					}catch(NumberFormatException e){
						//删除历史数据
						JedisUtil.hdel(key, pnow);
						continue;
					}
					long pnow_1 = System.currentTimeMillis()/1000/REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;//自定义时间
					//30 秒统计执行一次
					if(pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL){
						logger.info("now:"+pnow_1+",pnow"+pnow+",duration less:"+REDIS_SUMMARY_INTERVAL);
						continue;
					}
					String field= "delay_rmoney_" + pnow;
					//sp计费金额
					Map<String, String> sendtask_map = JedisUtil.hgetAll(field);
					Date date = new Date(Long.valueOf(pnow) * 1000);
					String returntime = fdt.format(date);
					if(sendtask_map!=null&&sendtask_map.size()>0){
						logger.info(field+",delay_rmoney_map size:"+sendtask_map.size());
						Iterator iter = sendtask_map.keySet().iterator();
						while(iter.hasNext()){
							String fieldkey = (String)iter.next();
							String userid = "";
							String spId = fieldkey;
							if(fieldkey.indexOf("_")!=-1){
								String [] strings = spId.split("_");
								spId = strings[0];
								userid =strings[1];
							}
							String number = sendtask_map.get(fieldkey);
							logger.info("delay_returnSpMoney ,spId:"+spId+",number:"+number+",userid:"+userid);
							JSONObject json = new JSONObject();
							json.put("SP_ID", spId);
							json.put("ALLNUMBER", "0");
							json.put("MONEY", number);
							json.put("BILLING_MODE", "2");
							json.put("RETURNTIME", returntime);
							boolean b = true;
							if(StringUtils.isNotBlank(userid)){
								json.put("USER_ID", userid);
								boolean repeat_b = smsSpReturnFeeSubAccountDAO.checkRepeatDelay(json);
								if(repeat_b){
									b = smsSpReturnFeeSubAccountDAO.process(json);
								}else{
									b = smsSpReturnFeeSubAccountDAO.update(json);
								}
							}else{
								boolean repeat_b = smsSpReturnFeeDelayDAO.checkRepeat(json);
								if(repeat_b){
									b = smsSpReturnFeeDelayDAO.process(json);
								}else{
									b = smsSpReturnFeeDelayDAO.update(json);
								}
							}
							if(!b){
								//未更新成功放入mq，稍后再执行
								logger.info(json+" not update,put reUpdate mq");
								// This shares the retry list with stat; restat tells the two kinds
								// of record apart only by the fields each record carries.
								JedisUtil.lpush(RESTAT_MQ, json.toJSONString());
							}
						}
					}
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
				}
			}
		}catch(Exception e){
			logger.warn(e.getMessage());
		}
		logger.debug("execute job end=============");
	}
	
	
	/**
	 * Retries queued records once per pass. The list length is read first and exactly that many
	 * records are popped, so records re-pushed during this pass wait for the next pass.
	 */
	private void restat() {
		try {
			Long len = JedisUtil.llen(RESTAT_MQ);
			if(len != null && len > 0) {
				logger.info("restat size:"+len);
				SmsSpReturnFeeDelayDAO smsSpReturnFeeDelayDAO = new SmsSpReturnFeeDelayDAO();
				SmsSpReturnFeeSubAccountDAO smsSpReturnFeeSubAccountDAO = new SmsSpReturnFeeSubAccountDAO(true);
				for(int i = 0;i < len ;i++) {
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);
					String userid = record.getString("USER_ID");
					boolean b = true;
					// The presence of USER_ID in the stored JSON picks the sub-account DAO, the
					// same choice stat and statMoney made.
					if(StringUtils.isNotBlank(userid)){
						boolean repeat_b = smsSpReturnFeeSubAccountDAO.checkRepeatDelay(record);
						if(repeat_b){
							b = smsSpReturnFeeSubAccountDAO.process(record);
						}else{
							b = smsSpReturnFeeSubAccountDAO.update(record);
						}
					}else{
						boolean repeat_b = smsSpReturnFeeDelayDAO.checkRepeat(record);
						if(repeat_b){
							b = smsSpReturnFeeDelayDAO.process(record);
						}else{
							b = smsSpReturnFeeDelayDAO.update(record);
						}
					}
					if (!b) {
						logger.info("record:" + record + " not update");
						//放入mq
						Integer retry = record.getInteger("retry");
						if(retry == null) {
							record.put("retry", 1);
						}else {
							record.put("retry", retry + 1);
						}
						// 默认重试5次，5次之后生成文件，由人工处理
						if (record.getInteger("retry") < 5) {
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
						}else {
							logger.info(record.toJSONString());
							// Each written record is tagged with a random UUID in lowercase hex
							// without dashes.
							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}
}
