/*
 * Caches channel configuration from the database in static maps, which other code reads through
 * static getters without going to the database itself. process() rebuilds every map through the
 * private read methods and replaces each static field with the new map, rather than editing the
 * old one in place. run() waits 60 seconds before each reload, so the caches stay empty until the
 * first cycle ends unless process() is called directly. Each read method falls back to an empty
 * map when its DAO returns null or throws, so a failed read empties that cache until a later cycle
 * succeeds.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ChannelErrcodeAlarmDao;
import cn.com.talrolor.channel.dao.ReturnCodeResendDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.entry.AlarmChannelErrcode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @类名称: ChannelBackCodeHandler
 * @类描述: 通道错误码和返回码获取逻辑
 */
public class ChannelBackCodeHandler extends HookThread {
    private static Logger log = LoggerFactory.getLogger(ChannelBackCodeHandler.class);
    /**
     * SMS return-code configuration as returned by the DAO; each reload swaps in a new map, so a
     * reference obtained from getBackCodeMap() keeps showing the snapshot it was taken from.
     */
    private static Map<String, Map<String, String>> backCodeMap = new ConcurrentHashMap<String, Map<String, String>>();
    private static Map<String, Map<String, String>> mmsBackCodeMap = new ConcurrentHashMap<String, Map<String, String>>();
    /**
     * Created on the first getInstance() call.
     */
    private static ChannelBackCodeHandler instance = null;
    private static Map<String, String> channelAccessMap = new ConcurrentHashMap<String, String>();

    private static Map<String, Map<String, String>> channelInfoMap = new ConcurrentHashMap<String, Map<String, String>>();
    private static Map<String, String> mmsChannelAccessMap = new ConcurrentHashMap<String, String>();
    private static Map<String, String> channelMaxExtendMap = new ConcurrentHashMap<String, String>();
    private static Map<String, List<Map<String, String>>> proGroupIdMap = new ConcurrentHashMap<String, List<Map<String, String>>>();
    private static Map<String, Map<String, String>> proSignIdMap = new ConcurrentHashMap<String, Map<String, String>>();
    private static Map<String, Map<String, String>> replaceSignIdMap = new ConcurrentHashMap<String, Map<String, String>>();

    //通道错误码配置
    private static Map<String,Map<String,AlarmChannelErrcode>> errCodeMap = new HashMap<String,Map<String,AlarmChannelErrcode>>();
    /**
     * Per-instance DAO, which is why the error-code reload needs an instance and process() is not
     * static.
     */
    private ChannelErrcodeAlarmDao channelErrAlarmDao = new ChannelErrcodeAlarmDao();

    /**
     * Lazily creates the single handler; the null check and assignment are not synchronized.
     */
    public static ChannelBackCodeHandler getInstance() {
        if (instance == null) {
            instance = new ChannelBackCodeHandler();
        }
        return instance;
    }

    /**
     * Each load runs in sequence, and every read method catches its own exceptions, so one failing
     * table does not stop the tables after it from reloading.
     */
    public void process() {
        try {
            backCodeMap = readDB();
            mmsBackCodeMap = readMMSDB();
            channelAccessMap = readDB1();
            channelInfoMap = readDB6();
            mmsChannelAccessMap = readDB4();
            channelMaxExtendMap = readDB2();
            proGroupIdMap = readDB3();
            proSignIdMap = readDB5();
            replaceSignIdMap = readDB7();
            errCodeMap = initChannelErrAlarmConfig();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        // stop is checked only once per cycle, so after it is set the thread may still sleep up to
        // a minute and run one more reload before it exits and sets down.
        while (!stop) {
            try {
                // An interrupt only logs a trace; the reload still runs and the loop continues.
                Thread.sleep(60000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            process();
        }
        log.info("SpInfoHandler is stop");
        down = true;
    }

    /**
     * 读取短信通道返回码关联关系配置表
     *
     * @return
     */
    private static Map<String, Map<String, String>> readDB() {
        // Starts as an empty map so callers never get null; when the DAO returns a map, that map
        // is used as is, whatever its implementation.
        Map<String, Map<String, String>> map = new ConcurrentHashMap<String, Map<String, String>>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, Map<String, String>> mapTmp = returnCodeResendDAO.getReturnCodeConfig();
            if(mapTmp!=null){
                map = mapTmp;
            }
            log.info("channel backcode size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e.getMessage());

        }
        return map;
    }

    /**
     * 读取彩信通道返回码关联关系配置表
     *
     * @return
     */
    private static Map<String, Map<String, String>> readMMSDB() {
        // Same fallback as readDB(), but for the MMS return-code configuration.
        Map<String, Map<String, String>> map = new ConcurrentHashMap<String, Map<String, String>>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, Map<String, String>> mapTmp = returnCodeResendDAO.getMMSReturnCodeConfig();
            if(mapTmp!=null){
                map = mapTmp;
            }
            // Logs the full map contents, not only its size, so the log line grows with the
            // configuration.
            log.info("mms channel backcode size:" + map.toString());
        } catch (Exception e) {
            e.printStackTrace();
            log.info(e.getMessage());

        }
        return map;
    }

    /**
     * 读取通道接入号
     *
     * @return
     */
    private static Map<String, String> readDB1() {
        // Access numbers keyed by channel id, as looked up by getChannelAccesNum(); empty on null
        // or failure.
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, String> mapTmp = returnCodeResendDAO.getChannelAccessNum();
            if(mapTmp!=null){
                map = mapTmp;
            }
            log.info("channel backcode size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Per-channel detail rows keyed by channel id, read by getChannelInfo().
     */
    private static Map<String, Map<String, String>> readDB6() {
        Map<String, Map<String, String>> map = new ConcurrentHashMap<String, Map<String, String>>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, Map<String, String>> mapTmp = returnCodeResendDAO.getChannelInfo();
            if(mapTmp!=null){
                map = mapTmp;
            }
            log.info("channel info size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 读取彩信通道接入号
     *
     * @return
     */
    private static Map<String, String> readDB4() {
        // MMS access numbers keyed by channel id, read by getMmsChannelAccesNum().
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, String> mapTmp = returnCodeResendDAO.getMmsChannelAccessNum();
            if(mapTmp!=null){
                map = mapTmp;
            }
            log.info("mms channelAccess backcode size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 读取产品组配置
     *
     * @return
     */
    private static Map<String, List<Map<String, String>>> readDB3() {
        // Each product-group id maps to a list of row maps, so one group can have several entries.
        Map<String, List<Map<String, String>>> map = new ConcurrentHashMap<String, List<Map<String, String>>>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, List<Map<String, String>>> mapTmp = returnCodeResendDAO.getProGroupIdConfig();
            if(mapTmp!=null){
                map = mapTmp;
            }
            log.info("ProGroupId backcode size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Product sign configuration keyed by sign id, read by getProSignIdMap().
     */
    private static Map<String, Map<String, String>> readDB5() {
        Map<String, Map<String, String>> map = new ConcurrentHashMap<String, Map<String, String>>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, Map<String, String>> mapTmp = returnCodeResendDAO.getProSignIdConfig();
            if(mapTmp!=null){
                map = mapTmp;
            }
            log.info("proSignId backcode size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Replacement sign configuration keyed by sign id, read by getReplaceSignIdMap().
     */
    private static Map<String, Map<String, String>> readDB7() {
        Map<String, Map<String, String>> map = new ConcurrentHashMap<String, Map<String, String>>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, Map<String, String>> mapTmp = returnCodeResendDAO.getReplaceSignIdConfig();
            if(mapTmp!=null){
                map = mapTmp;
            }
            log.info("replaceSignId backcode size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 读取通道最大扩展配置
     *
     * @return
     */
    private static Map<String, String> readDB2() {
        // Maximum extension value per channel id, read by getChannelMaxexpand().
        Map<String, String> map = new ConcurrentHashMap<String, String>();
        try {

            ReturnCodeResendDAO returnCodeResendDAO = new ReturnCodeResendDAO();
            Map<String, String> mapTmp = returnCodeResendDAO.getChannelMaxexpand();
            if(mapTmp!=null){
                map = mapTmp;
            }
            log.info("channel maxextnd size:" + map.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 初始化通道错误码告警配置(加载本地缓存)
     */
	private Map<String,Map<String,AlarmChannelErrcode>> initChannelErrAlarmConfig(){
		// Builds channel id string to (error code to config row); for example, a row with channel
		// 12 and errcode "E1;E2" gives "12" -> {"E1": row, "E2": row}.
		Map<String,Map<String,AlarmChannelErrcode>> map = new HashMap<String,Map<String,AlarmChannelErrcode>>();
		try{
			List<AlarmChannelErrcode> channelErrList = channelErrAlarmDao.getAlarmChannelErrConfig();
			
			// A null list leaves the result empty; an exception partway through returns only the
			// channels built so far.
			if(channelErrList != null){
				for(AlarmChannelErrcode errcode : channelErrList){
					Map<String,AlarmChannelErrcode> codeTime = new HashMap<String,AlarmChannelErrcode>();
					// String.valueOf on a null Integer yields the key "null".
					Integer channelid = errcode.getChannelId();
					// split(";") keeps empty codes between separators, so "E1;;E2" also maps the
					// empty string, while trailing separators are dropped.
					String[] errList = errcode.getErrcode().split(";");
					for(String code : errList){
						codeTime.put(code, errcode);
					}
					// A second row with the same channel id replaces that channel's whole inner
					// map instead of merging codes.
					map.put(String.valueOf(channelid), codeTime);
				}
			}
		}catch(Exception e){
			log.error("更新通道错误码告警数据报错！",e);
		}
		
		return map;
	}
    
    //字段的get方法
    //短信返回码map
    public static Map<String, Map<String, String>> getBackCodeMap() {
        return backCodeMap;
    }

    //彩信返回码map getMmsBackCodeMap
    public static Map<String, Map<String, String>> getMmsBackCodeMap() {
        return mmsBackCodeMap;
    }
    /**
     * 获取通道错误码告警配置
     *
     * @return
     */
	public static Map<String, Map<String, AlarmChannelErrcode>> getErrCodeMap() {
		// Returns the current plain HashMap snapshot; a later reload replaces it rather than
		// changing it.
		return errCodeMap;
	}
    public static String getChannelAccesNum(String channelId) {
        // Returns null for an unknown channel id, and for every id before the first load.
        return channelAccessMap.get(channelId);
    }
    public static Map<String,String> getChannelInfo(String channelId) {
        return channelInfoMap.get(channelId);
    }

    public static String getMmsChannelAccesNum(String channelId) {
        return mmsChannelAccessMap.get(channelId);
    }

    public static String getChannelMaxexpand(String channelId) {
        return channelMaxExtendMap.get(channelId);
    }

    public static List<Map<String, String>> getProGroupIdMap(String proGroupId) {
        return proGroupIdMap.get(proGroupId);
    }
    public static Map<String, String> getProSignIdMap(String proSignId) {
        return proSignIdMap.get(proSignId);
    }
    public static Map<String, String> getReplaceSignIdMap(String proSignId) {
        return replaceSignIdMap.get(proSignId);
    }

}
