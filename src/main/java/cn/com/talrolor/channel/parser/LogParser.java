/*
 * Base for topic parsers: subclasses supply handling for one message, one message with a diff, and
 * a list, while this class offers a shared line parser for JSON or tab-separated key=value text,
 * the toMsg formatters that write that tab form, and a per-instance fixed thread pool for batches.
 * parseMsgs with a latch hands each sublist to SendSmsThread, which calls the subclass's parseMsgs
 * on a pool thread and counts the latch down afterwards. isContains reads exclusion lists to
 * decide whether an sp id and channel pair is to be left out.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.parser.handler.XuniSendRuleConfigSyncHandler;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LogParser {
	
	/**
	 * Each match is one key=value pair: the key runs up to the first = or tab, and the value up to
	 * the next tab, so values may contain = but not tabs.
	 */
	protected static String parsePattern = "([^=\t]+)=([^\t]*)";
	protected static Pattern pattern = Pattern.compile(parsePattern);
	
	/**
	 * Pool size comes from the thread_size setting, 20 when unset; every LogParser instance builds
	 * its own pool of that size.
	 */
	public static int thread_size=SystemMessage.getInteger("thread_size", 20);
	// 一个固定线程池
	private ExecutorService threadPool = Executors.newFixedThreadPool(thread_size);
	private static Logger logger = LoggerFactory.getLogger(LogParser.class);
	
	//msgid保存的redis的库
	public static int REDIS_MSGID_DATABASE_NUM_ = 1;
	public static int REDIS_MSGID_DATABASE_NUM_SUBMIT = 7;
	public static int REDIS_MSGID_DATABASE_NUM_ARRIVE = 8;

	public abstract void parseMsg(String msg);
	public abstract void parseMsg(String msg, long diff);
	public abstract void parseMsgs(List<String> msgs);
	
	/**
	 * JSON text is returned as parsed, with keys untouched; other text is read as tab-separated
	 * pairs with keys trimmed and uppercased. For "spid= 10 \tcontent= hi " the result is
	 * SPID="10" and CONTENT=" hi ". A later duplicate key overwrites an earlier one, and text with
	 * no = yields an empty object.
	 */
	public static JSONObject parse(String line) {
		JSONObject result = new JSONObject();

		if (JSON.isValid(line)) {
			result = JSONObject.parseObject(line);
		}else{
			Matcher m = pattern.matcher(line);
			
			while (m.find()) {
				String key = m.group(1).trim();
				String value = "";
				
				// CONTENT keeps its surrounding whitespace, while every other value is trimmed.
				if("CONTENT".equals(key.toUpperCase())) {
					//不要删除content中的多余数据
					value = m.group(2);
				}else {
					value = m.group(2).trim();
				}
				
				result.put(key.toUpperCase(), value);
			}
		}
		
		return result;
	}
	
	/**
	 * Joins entries as key=value separated by tabs in the map's iteration order, e.g. {a=1, b=2}
	 * gives "a=1\tb=2". Values are not escaped, so a tab inside a value splits it when parse reads
	 * the text back.
	 */
	public String toMsg(Map obj){
		StringBuilder msg = new StringBuilder();

		for (Object key:obj.keySet()) {
			msg.append(key + "=" + obj.get(key) +"\t");
		}

		String sMsg = msg.toString();
		// Drops the trailing tab. An empty map gives an empty message.
		sMsg = sMsg.isEmpty() ? sMsg : sMsg.substring(0, sMsg.length() - 1);

		return sMsg;
	}

	/**
	 * isJson chooses JSON output or the same tab format as toMsg(Map); it is unboxed, so it must
	 * not be null.
	 */
	public String toMsg(Map obj, Boolean isJson){
		if(isJson){
			return JSON.toJSONString(obj);
		}else{
			StringBuilder msg = new StringBuilder();
			for (Object key:obj.keySet()) {
				msg.append(key + "=" + obj.get(key) +"\t");
			}
			String sMsg = msg.toString();
			sMsg = sMsg.isEmpty() ? sMsg : sMsg.substring(0, sMsg.length() - 1);
			return sMsg;
		}
	}
	
	/**
	 * Submits each sublist as one batch task and returns without waiting. The latch is counted
	 * down once per finished task, so a caller waiting on it needs a count of msgs.size().
	 */
	public void parseMsgs(List<List<String>> msgs, CountDownLatch cdl) {
		try {
			for (int i = 0; i < msgs.size(); i++) {
				List<String> msg = msgs.get(i);
				SendSmsThread st = new SendSmsThread(msg, cdl);
				threadPool.execute(st);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.warn("process line error: " + e);
		}
	}
	
	/**
	 * Runnable that feeds either one message or one list into this parser's abstract methods; the
	 * constructor used decides which.
	 */
	class SendSmsThread implements Runnable {
		private String msg;
		private CountDownLatch cdl;
		private boolean isBatch = false;
		private List<String> msgList;

		public SendSmsThread(String msg, CountDownLatch cdl) {
			this.msg = msg;
			this.cdl = cdl;
		}

		public SendSmsThread(List<String> msgList, CountDownLatch cdl) {
			isBatch = true;
			this.msgList = msgList;
			this.cdl = cdl;
		}

		@Override
		public void run() {
			try {
				if (isBatch) {
					parseMsgs(msgList);
				} else {
					parseMsg(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("process line error: " + e);
			} finally {
				// Counting down in finally releases a waiting caller even when parsing threw; a
				// null latch is allowed for callers that do not wait.
				if (cdl != null) {
					cdl.countDown();
				}
			}
		}

	}

	/**
	 * Returns true when spid is in either the no_insert_sp or the no_insert_psuh_sp list and
	 * channelid is in the no_insert_channel list; an empty channel list always gives false. Values
	 * from XuniSendRuleConfigSyncHandler win, and the SystemMessage settings are used only when
	 * those are blank. Lists are comma-separated and not trimmed, so with no_insert_sp "A,B" and
	 * no_insert_channel "c1", ("B","c1") is true but ("B","c2") is false.
	 */
	public static boolean isContains(String spid,String channelid){
		String no_insert_sp = SystemMessage.getString("no_insert_sp","");
		String no_insert_channel = SystemMessage.getString("no_insert_channel","");

		String noInsertSp = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("no_insert_sp");
		if(StringUtils.isBlank(noInsertSp)) {
			noInsertSp = no_insert_sp;
		}

		String noInsertChannel = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("no_insert_channel");
		if(StringUtils.isBlank(noInsertChannel)) {
			noInsertChannel = no_insert_channel;
		}

		List<String> channelList = new ArrayList<>();
		if(StringUtils.isNotBlank(noInsertChannel))
		 	channelList = Arrays.asList(noInsertChannel.split(","));
		logger.debug("channel:"+channelid+",spid="+spid+",no_insert_channel="+noInsertChannel);

		if(noInsertSp!=null && !"".equals(noInsertSp)){
			String ss[] = noInsertSp.split(",");
			for(int i=0;i < ss.length;i++){
				String sp = ss[i];
				if(sp!=null && sp.equals(spid) && CollectionUtils.isNotEmpty(channelList) && channelList.contains(channelid)){
					logger.debug(spid+",不需要入库，不需要推送,channelid:"+channelid);
					return  true;
				}
			}
		}

		// This second list leads to the same true result as the first; only the debug text
		// differs, so the return value does not say which list matched.
		String no_insert_psuh_sp = SystemMessage.getString("no_insert_psuh_sp","");

		String noInsertPsuhSp = XuniSendRuleConfigSyncHandler.getInstance().getXuniSendRuleMap("no_insert_psuh_sp");
		if(StringUtils.isBlank(noInsertPsuhSp)) {
			noInsertPsuhSp = no_insert_psuh_sp;
		}

		if(noInsertPsuhSp!=null && !"".equals(noInsertPsuhSp)){
			String ss[] = noInsertPsuhSp.split(",");
			for(int i=0;i < ss.length;i++){
				String sp = ss[i];
				if(sp!=null && sp.equals(spid) && CollectionUtils.isNotEmpty(channelList) && channelList.contains(channelid)){
					logger.debug(spid + ",不需要入库，需要推送,channelid:" + channelid);
					return  true;
				}
			}
		}
		return false;
	}
	
}
