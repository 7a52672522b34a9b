/*
 * Enforces per-number send-frequency quotas kept as Redis counters through JedisUtil. Each check
 * decrements a counter, and a result below zero means the quota is used up: the key is deleted and
 * "1" is returned. sendLimit returns "0" when a send is allowed, and null when no limit is
 * configured or on error. globalSendLimit returns null both when a send is allowed and on error.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.JedisUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelLimitParser {
	
	private static final Logger log = LoggerFactory.getLogger(ChannelLimitParser.class);

    private static final Integer DEFAULT_DB_INDEX = 2;



	/**
	 * json must hold TASKID and MDN, and map holds the limit settings. A non-empty limitname
	 * replaces paId in the key, so channels with the same limitname share one counter.
	 */
	public static String sendLimit(Map json, String paId,Map map) {
		String result = "0";
		String taskid = (String)json.get("TASKID");
		String mdn = (String)json.get("MDN");
		try {
			// 通道频次
			log.info("通道频次发送限制|"+map+"|"+paId);
			String oneday = (String) map.get("oneday");
			String threeday = (String) map.get("threeday");
			String nday = (String) map.get("nday");
			String ntimes = (String) map.get("ntimes");
			String limitname = (String) map.get("limitname");
			String cacheKey = paId;
			
			if(limitname!=null && !"".equals(limitname))
				cacheKey=limitname;
				
			// No limit applies when oneday and threeday are both empty and the nday and ntimes
			// pair is incomplete. Only emptiness is tested here, and the numbers themselves are
			// not read.
			if ((oneday == null || "".equals(oneday)) && (threeday == null || "".equals(threeday))
					&& ((nday == null || "".equals(nday)) || (ntimes == null || "".equals(ntimes)))) {
				return null;
			} else {
				// Characters 2 to 5 of taskid form the day part. For example, taskid "240315..."
				// gives "0315" and the key "e_"+cacheKey+"_0315"+mdn. A taskid shorter than 6
				// characters throws, which is caught and yields null.
				String day=taskid.substring(2, 6);
				String key="e_" + cacheKey + "_"+day+ mdn;
				long val=JedisUtil.incrBy( key, -1L);
				if(val< 0){	
					log.info("通道号码频次扣减失败："+key+",taskid:"+taskid +",mdn:"+mdn+",limitNum:"+val);
					JedisUtil.del(new String[]{key});
					result = "1";
				}else{
					log.info("通道号码频次扣减："+key+",taskid:"+taskid +",mdn:"+mdn+",limitNum:"+val);
				} 
			}
			return result;
		}catch (Exception e) {
			log.error(mdn+",taskid:"+taskid +",sendLimit|e:"+e.getMessage(),e);
			return null;
		}
	}

	public static String globalSendLimit(Map json){
		String field = (String)json.get("MDN");
		String taskid = (String)json.get("TASKID");

		// "20" plus the first six characters of taskid: "240315..." gives "20240315" and the key
		// "gl_20240315_"+mdn. This runs outside the try, so a null or short taskid throws to the
		// caller.
		String time="20"+taskid.substring(0,6);
		String key="gl_"+time+"_"+field;
		try{
			log.info("全局频次发送限制返回|"+taskid+"|"+key);
			// Global counters live in Redis database index 2, apart from the per-channel counters
			// used by sendLimit.
			long val=JedisUtil.incrBy(DEFAULT_DB_INDEX.intValue(),key,-1L);
	        if(val<0){
	        	log.info("globalSendLimit|全局频次扣减失败："+taskid+",mdn:"+key+",sendnum:"+val);
				JedisUtil.del(DEFAULT_DB_INDEX.intValue(), new String[]{key});
	        	return "1";
	        }else{
	        	log.info("globalSendLimit|全局频次扣减："+taskid+",mdn:"+key+",sendnum:"+val);
	        }
		}catch(Exception e){
			log.error(key+",taskid:"+taskid+",globalSendLimit|e:"+e.getMessage(),e);
		}
        // Both an allowed send and a caught error return null here, so a caller cannot tell them
        // apart.
        return null;
    }
	

}
