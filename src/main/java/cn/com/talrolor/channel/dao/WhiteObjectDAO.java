/*
 * Looks up per-enterprise whitelist settings in the map held by WhiteObjectHandler, using keys of
 * the form "white_object_" plus the spid.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.WhiteObjectHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//个性化白名单配置
public class WhiteObjectDAO {
	private static Logger log = LoggerFactory.getLogger(WhiteObjectDAO.class);
	private static String WHITE_OBJECT_PREFIX = "white_object_";
	private static WhiteObjectHandler whiteObjectHandler = WhiteObjectHandler.getInstance();
	
    /**
     * Spid "0" holds the settings shared by all enterprises.
     */
    public static Map<String, String> getCommonWhiteObject() {
    	return getWhiteObjectBySpid("0");
    }
    /**
     * 根据spid获取个性化配置
     */
    public static Map<String, String> getWhiteObjectBySpid(String spid) {
    	log.debug("企业" + spid + " 获取白名单信息");
    	Map<String, String> resultMap = (Map) whiteObjectHandler.getWhiteObjectMap().get(WHITE_OBJECT_PREFIX + spid);
    	if(resultMap == null) {
    		// A missing entry yields a new empty map that is not stored back, so callers never get
    		// null, but any change they make to it is lost.
    		resultMap = new HashMap<>();
    	}
    	return resultMap;
    }
}
