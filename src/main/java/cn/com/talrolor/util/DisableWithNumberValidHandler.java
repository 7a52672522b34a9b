/*
 * Screens outgoing message content against configured patterns and a configured time window,
 * through one shared instance from getInstance. isAllowStrategyTime reads a JSON window with
 * "start" and "end" from the given map and checks the current time against it. valid turns content
 * to half-width and runs every pattern from SystemConfigRefreshUtil over it. It folds the hit keys
 * into the codes "1" and "2". loopKeyMap checks content against a template, either as a plain
 * substring or through SmsNoAuditNew for templates holding "&*&".
 */
package cn.com.talrolor.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName:  DisableWithNumberValidHandler   
 * @Description:内容敏感携带校验
 */
 
public class DisableWithNumberValidHandler {
	
	private final Logger logger = LoggerFactory.getLogger(DisableWithNumberValidHandler.class);
	
	/**
	 * volatile makes a thread that sees a non-null instance also see it fully constructed, which
	 * the unlocked first check in getInstance relies on.
	 */
	private static volatile DisableWithNumberValidHandler instance=null;
	
	private DisableWithNumberValidHandler(){
	}
	
	public static DisableWithNumberValidHandler getInstance() {
		if(instance==null){
			synchronized (DisableWithNumberValidHandler.class) {
				// The second check inside the lock keeps two threads that both passed the first
				// check from building two instances.
				if(instance==null){
					instance=new DisableWithNumberValidHandler();
				}
			}
		}
		return instance;
	}
	
	/*************
	 * 获取当前时间是否处于配置时段之内
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	private  boolean isCurrentTimeInRange(String startTime, String endTime) {
		// 将字符串格式的时间转换为LocalTime对象
		LocalTime start = LocalTime.parse(startTime);
		// LocalTime.parse takes ISO text such as "08:30" or "08:30:00" and throws on null or
		// malformed input, and isAllowStrategyTime does not catch this. Equal start and end fall
		// into the overnight branch, where every time of day counts as inside.
		LocalTime end = LocalTime.parse(endTime);
  
		// 获取当前时间
		LocalTime now = LocalTime.now();

		// 检查当前时间是否在时间范围内
		if (start.isBefore(end)) {
			// 若起始时间早于结束时间（不跨天）
			return !now.isBefore(start) && !now.isAfter(end);
		} else {
			// 若起始时间晚于结束时间（跨天），如22:00到02:00
			return !now.isBefore(start) || !now.isAfter(end);
		}
	}
	
	
    /**************** 是否处于禁止携带号码的配置时段
     * 
     * @param map
     * @return 未配置或配置解析失败返回true，否则返回当前时间是否在配置时段内
     */
	public boolean isAllowStrategyTime(Map<String,String> map) {
		String disableWithNumberTime = map.get("disableWithNumberTime");
		// A missing or blank setting returns true, the same result as being inside the window.
		if(StringUtils.isBlank(disableWithNumberTime)) {
			return true;
		}
		JSONObject obj = null;
        try {
        	obj = JSON.parseObject(disableWithNumberTime);
			 } catch (Exception e) {
				 logger.error("发送内容禁止携带号码的时间配置json解析失败:"+e.getMessage());
			 }
        // A parse failure, or JSON that yields no object, also returns true.
        if(obj == null) {
        	return true;
        }
        String start = obj.getString("start");
        String end = obj.getString("end");
       
		// With {"start":"22:00","end":"02:00"} this is true at 23:30 and 01:00, and false at
		// 12:00.
		return isCurrentTimeInRange(start, end);
	}
	
	
	public Set<String> valid(String taskid,String content) {
		// 匹配结果： 0 通过    1 短网址和域名  2  其他
		Set<String> rules = new HashSet<String>();
		//根据域名规则 进行匹配
		
		Map<String, Pattern> configMap = SystemConfigRefreshUtil.getInstance().getDomainPatternMap();
		// With no patterns loaded, the result is an empty set: no codes at all.
		if(configMap == null || configMap.isEmpty()) {
			return rules;
		}
		List<String> result = batchMatchIt(content,configMap,taskid);
		logger.info("[taskid:"+taskid+"匹配] match result:"+result);
		// 匹配结果
        if (result != null) {
        	if(result.size()>0) {
        		for(String rule:result) {
        			// Each hit adds a code, and the set drops repeats, so hits [domain, shorturl,
        			// tel] give {"1","2"}.
        			if(rule.equals("shorturl") || rule.equals("domain")) {
        				rules.add("1");
        			}else {
        				rules.add("2");
        			}
        			
        		}
        	}
        }
		return rules;
	}
	
	
	
	private List<String> batchMatchIt(String odlContent,Map<String, Pattern> patternMap ,String taskid){
		List<String> rules = new ArrayList<>();
		//将内容转化为半角
		String content = toHalfWidth(odlContent);
		String newContent = content;
		
		newContent = newContent + "路幻"; // 在内容末尾追加固定字符，用于正则的边界匹配
		// 遍历所有Pattern
		for (Map.Entry<String, Pattern> entry : patternMap.entrySet()) {
			Matcher matcher = entry.getValue().matcher(newContent);
			// 逐个处理所有匹配结果
			while (matcher.find()) {
				String groupValue = matcher.group(0);
				logger.debug("match success,taskId:" + taskid + ",content:" + newContent + ",group:[ " + groupValue
						+ " ], pattern:" + entry.getKey());
				String hitType = entry.getKey();
				if("tel".equals(hitType)) {//收号库匹配型敏感词
					// A "tel" match counts only when checkValueIsTel returns non-blank text for
					// the matched value. Every other key counts on any match.
					String checkValue = TelPrefixCheckUtil.getInstance().checkValueIsTel(groupValue);
					if (StringUtils.isNotBlank(checkValue)) {
						rules.add(hitType);
					}
				}else {//非收号库型
					rules.add(hitType);
				}
			}
			
		}	
		return rules;
	}
	      
	private String toHalfWidth(String input) {
		StringBuilder out = new StringBuilder();
		for (char c : input.toCharArray()) {
			// Full-width ASCII U+FF01–U+FF5E shifts down by 0xFEE0 onto U+0021–U+007E. For
			// example, 'Ａ' (0xFF21) becomes 'A' (0x41), and the ideographic space U+3000 becomes a
			// plain space.
			if (c >= 0xFF01 && c <= 0xFF5E) {
				out.append((char) (c - 0xFEE0));
			} else if (c == 0x3000) {
				out.append((char) 0x0020);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}
	
	
	/*****
	 * 校验匹配
	 * 
	 * @param contentTemplate
	 * @param content
	 * @param spId
	 * @return
	 */
	public Boolean loopKeyMap(String contentTemplate,String content,String spId) {
		// 返回结果
		Boolean return_map = false;
		if (StringUtils.isBlank(contentTemplate)) {
			return return_map;
		}

		if (contentTemplate == null || "".equals(contentTemplate.trim())) {
			return return_map;
		}
		if (contentTemplate.contains("&*&")) {
			// Each "&*&" in the template becomes wildcard syntax for SmsNoAuditNew.matcheTemplate.
			// A non-empty result counts as a match, and a non-numeric spId throws
			// NumberFormatException.
			String template = contentTemplate.replace("&*&", "%%,%%{300}%%,%%");
			String tmpl = null;
			tmpl = SmsNoAuditNew.matcheTemplate(Long.valueOf(spId), content, template);
			if (tmpl != null && !"".equals(tmpl)) {
				// 匹配上直接return退出
				return_map = true;
				return return_map;
			}
		} else {
			// Without the marker, the template matches when it appears anywhere in content as an
			// exact substring.
			if (content.contains(contentTemplate)) {
				// 匹配上直接return退出
				return_map = true;
				return return_map;
			}
		}
		return return_map;
	}

	
}
