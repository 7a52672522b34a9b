/*
 * Keeps an in-memory copy of the special_template table grouped by group id, refreshed from the
 * database every 120 seconds on its own thread until the inherited stop flag is set. A refresh
 * builds a new map and swaps the volatile reference only when the result is non-empty, so readers
 * see the old map or the complete new one, and a failed or empty query keeps the previous
 * contents.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeductTemplateSqlHandler2 extends HookThread {
	private Logger log = LoggerFactory.getLogger(DeductTemplateSqlHandler2.class);
	
    /**
     * Group id to (template id to content split on "&&"), e.g. content "a&&b" becomes ["a", "b"];
     * empty until the first successful refresh.
     */
    private volatile Map<String, Map<String, String[]>> specialTemplateMap = new HashMap<>();

    private static DeductTemplateSqlHandler2 instance = null;
	   
	private DeductTemplateSqlHandler2() {}
	
    /**
     * Creates the instance on the first call.
     */
    public static DeductTemplateSqlHandler2 getInstance() {
		if (instance == null) {
			instance = new DeductTemplateSqlHandler2();
		}
		return instance;
    }
    
    public  Map<String, Map<String, String[]>> getSpecialTemplateMap() {
		return specialTemplateMap;
	}

	@Override
	public void run() {
		while(!stop){
			try {
				this.syncSpecialTemplate();
				// Syncing comes before the sleep, so the cache fills as soon as the thread starts;
				// an interrupted sleep is logged and the loop continues.
				Thread.sleep(120000L);
			} catch (InterruptedException e) {
				log.error("DeductTemplateSqlHandler 线程执行异常！" + e.getMessage(), e);
			}
		}
	}
	/**
	 * 特殊模板
	 */
	private void syncSpecialTemplate() {
		Map<String, Map<String, String[]>> map = selectSpecialTemplate();
		if(map!=null && !map.isEmpty()){
			specialTemplateMap = map;
		}
	}
    /**
     * 查询特殊模板
     */
	private Map<String, Map<String, String[]>> selectSpecialTemplate(){
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "SELECT id AS tId,group_id AS groupId,content FROM special_template";
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			Map<String, Map<String, String[]>> map = new HashMap<>();
			if (resultSet != null) {
				while (resultSet.next()) { //遍历查询结果集
					// Rows with a null or empty id are skipped; a null content throws on split,
					// failing the whole refresh.
					if (resultSet.getString(1) != null && !"".equals(resultSet.getString(1))) {
						String tId = resultSet.getString(1);
						String groupId = resultSet.getString(2);
						String content = resultSet.getString(3);
						String[] wordKey = content.split("&&");
						
						Map<String, String[]> tmpMap = map.get(groupId);
						if(tmpMap == null){
							tmpMap = new HashMap<>();
							map.put(groupId, tmpMap);
						}
						tmpMap.put(tId, wordKey);
                    }
				}
			}
			log.info("DeductTemplateSqlHandler2 缓存更新。" + JSONObject.toJSONString(map));
			return map;
		} catch (Exception e) {
			log.error("sync SpecialTemplateList error！ " + e.getMessage(), e);
			// null tells syncSpecialTemplate to keep the current map.
			return null;
		}
		finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
}
