/*
 * Moves per-SP MMS counters from Redis into the database every REDIS_SUMMARY_INTERVAL seconds.
 * stat takes time buckets in epoch seconds from the hash sp_mms_sum_flag. Once a bucket is at
 * least one interval old, stat turns each field of sp_mms_sum_<bucket> into a record and inserts
 * or updates it through MmsSpSummaryDAO. Written records are appended to the success file, and
 * failures are pushed onto RESTAT_MQ. restat then retries those records and sends the ones that
 * keep failing to the failure file.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.MmsSpSummaryDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MmsSpSummaryThread extends HookThread {

	private static Logger logger = LoggerFactory.getLogger(MmsSpSummaryThread.class);

	/**
	 * Serves both as the pause between passes and as the bucket width used when judging whether a
	 * bucket is complete.
	 */
	private static Integer REDIS_SUMMARY_INTERVAL = SystemMessage.getInteger("redis.summary.interval", 30); //单位为秒

	/**
	 * Producer is stat (lpush) and consumer is restat (rpop), which gives first-failed,
	 * first-retried order.
	 */
	private static String RESTAT_MQ = "sp_mms_sum_retry";

	private static String spSum_fail_path = SystemMessage.getString("fail_path", "/data/flume/fail") + File.separator
			+ "spmmssum";
	private FileIntervalWriter writer = new FileIntervalWriter(spSum_fail_path, "spmmssum_fail_");

	private static String spSum_succ_path = SystemMessage.getString("summary_path", "/data/sms/mms_summary")
			+ File.separator + "spmmssum";
	private FileIntervalWriter writer_succ = new FileIntervalWriter(spSum_succ_path, "spmmssum_succ_", ".txt",
			"yyyyMMdd");

	public void run() {
		while (!stop) {
			try {
				stat();
				restat();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(REDIS_SUMMARY_INTERVAL * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		logger.info("MmsSpSummaryThread  is stop");

		// Set once the loop has ended, so the inherited flag reports that no pass is still in
		// progress.
		down = true;
	}

	private void stat() {
		try {
			logger.debug("execute job start===========");
			String key = "sp_mms_sum_flag";

			Map<String, String> map = JedisUtil.hgetAll(key);
			//SP统计入库
			MmsSpSummaryDAO mmsSpSummaryDAO = new MmsSpSummaryDAO();
			if (map != null && map.size() > 0) {
				logger.info(key + ",map size:" + map.size());

				Iterator it = map.keySet().iterator();
				while (it.hasNext()) {
					String pnow = (String) it.next();
					logger.info(pnow);

					try {
						// Bucket names that are not numbers are removed from the flag hash instead
						// of being processed.
						Long.valueOf(pnow);
					} catch (NumberFormatException e) {
						JedisUtil.hdel(key, pnow);
						continue;
					}

					// Current epoch seconds rounded down to the bucket width. Example with
					// interval 30 at 95 s: the boundary is 90, so bucket "60" is old enough and
					// bucket "90" waits for the next pass.
					long pnow_1 = System.currentTimeMillis() / 1000 / REDIS_SUMMARY_INTERVAL * REDIS_SUMMARY_INTERVAL;

					if (pnow_1 - Integer.valueOf(pnow) < REDIS_SUMMARY_INTERVAL) {
						logger.info("now:" + pnow_1 + ",pnow" + pnow + ",duration less:" + REDIS_SUMMARY_INTERVAL);
						continue;
					}

					String field = "sp_mms_sum_" + pnow;
					Map<String, String> spSum_map = JedisUtil.hgetAll(field);
					if (spSum_map != null && spSum_map.size() > 0) {
						logger.info(field + ",spSum_map size:" + spSum_map.size());
						Map record_map = new HashMap<>();
						Iterator iter = spSum_map.keySet().iterator();
						while (iter.hasNext()) {
							long start = System.currentTimeMillis();
							String k = (String) iter.next();
							String v = spSum_map.get(k);
							logger.info("key:" + k + ",value:" + v);

							// Field layout is type_spId_statTime; parts past the third are
							// ignored, and fields with fewer parts are skipped but still removed
							// when the hash is deleted.
							String[] ss = k.split("_");
							if (ss != null && ss.length >= 3) {
								String type = ss[0];
								String spId = ss[1];
								String stat_time = ss[2];

								Map record = new HashMap();
								record.put("SPID", spId);
								record.put("STAT_TIME", stat_time);

								// Each field carries one counter, so one bucket can produce
								// several records for the same SP and time, each holding a
								// different column. Unknown types give a record with no counter.
								if ("ss".equals(type)) {
									record.put("SUCC", v);
								} else if ("sf".equals(type)) {
									record.put("FAIL", v);
								} else if ("as".equals(type)) {
									record.put("ARRIVE_SUCC", v);
								} else if ("af".equals(type)) {
									record.put("ARRIVE_FAIL", v);
								} else if ("total".equals(type)) {
									record.put("TOTAL", v);
								} else if ("allnumber".equals(type)) {
									record.put("ALLNUMBER", v);
								}
								// The code inserts when checkRepeat returns true and updates when
								// it returns false; a false result from either call sends the
								// record to the retry list.
								boolean repeat_b = mmsSpSummaryDAO.checkRepeat(record);
								boolean b = true;
								if (repeat_b) {
									b = mmsSpSummaryDAO.insert(record);
								} else {
									b = mmsSpSummaryDAO.update(record);
								}
								String json = new JSONObject(record).toJSONString();
								if (!b) {
									logger.info(json + " not update,put reUpdate mq");
									JedisUtil.lpush(RESTAT_MQ, json);
								} else {
									writer_succ.writeRecord(json);
								}
								long duration = System.currentTimeMillis() - start;
								logger.info(b + ":process line " + record + " (" + duration + "ms)");
							}
						}
					}
					// Both deletions follow even when records failed, since those wait on the
					// retry list. An exception earlier in the bucket skips them, so the whole
					// bucket is processed again next pass.
					JedisUtil.del(field);
					JedisUtil.hdel(key, pnow);
				}
			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
		logger.debug("execute job end=============");
	}

	private void restat() {
		try {
			// Only this many records are popped, so records re-queued in this pass are not retried
			// again until the next one.
			Long len = JedisUtil.llen(RESTAT_MQ);
			if (len != null && len > 0) {
				logger.info("restat size:" + len);

				MmsSpSummaryDAO mmsSpSummaryDAO = new MmsSpSummaryDAO();
				for (int i = 0; i < len; i++) {
					String json = JedisUtil.rpop(RESTAT_MQ);
					JSONObject record = JSON.parseObject(json);

					boolean repeat_b = mmsSpSummaryDAO.checkRepeat(record);
					boolean b = true;
					if (repeat_b) {
						b = mmsSpSummaryDAO.insert(record);
					} else {
						b = mmsSpSummaryDAO.update(record);
					}

					if (!b) {
						logger.info("record:" + record + " not update");
						Integer retry = record.getInteger("retry");
						if (retry == null) {
							record.put("retry", 1);
						} else {

							record.put("retry", retry + 1);
						}

						// The retry field climbs from 1 to 6 across re-queues. The failure that
						// reads 6 stores 7 and writes the record to the failure file, which makes
						// seven restat attempts after the first failure in stat.
						if (retry == null || retry <= 5) {
							JedisUtil.lpush(RESTAT_MQ, record.toJSONString());
						} else {
							logger.info(record.toJSONString());

							String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();//生成UUID
							// Each record in the failure file gets a fresh lowercase 32-character
							// hex id.
							record.put("UUID", uuid);
							writer.writeRecord(record.toJSONString());
						}

					} else {
						// The popped string is written as is, including any retry count it has
						// picked up.
						writer_succ.writeRecord(json);
					}
				}

			}
		} catch (Exception e) {
			logger.warn(e.getMessage());
		}
	}

}
