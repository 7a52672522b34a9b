/*
 * Runs as a background thread that reloads two caches from the database once a minute, so other
 * code can read per-enterprise settings without querying. Each cycle, run calls process, which
 * goes through getSpSpectalConfigJsons to getSpSpecialConfigList, and then calls processApiConfig,
 * which uses getApiConfig. The first cache, spSpectalMapJson, maps "spspecial_" plus an enterprise
 * id to a JSON string of that enterprise's settings, and is updated entry by entry. The second,
 * apiConfigMap, maps a check-API type to its parsed JSON config, and is replaced as a whole map.
 * Both are static, so every instance and caller shares the same data.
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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扣量特殊通道设置
 */
public class DeductSqlHandler extends HookThread {

    private static Logger log = LoggerFactory
            .getLogger(DeductSqlHandler.class);

    /**
     * Keyed "spspecial_<sp_id>" with the settings serialized as a JSON string; entries are added,
     * overwritten and removed in place while readers may be iterating, which ConcurrentHashMap
     * allows.
     */
    private static Map<String, String> spSpectalMapJson = new ConcurrentHashMap<String, String>();

    /**
     * Volatile because processApiConfig swaps in a newly built map rather than editing this one,
     * so readers on other threads see the new reference as soon as it is assigned.
     */
    private static volatile Map<String,com.alibaba.fastjson.JSONObject> apiConfigMap = new ConcurrentHashMap<>();


    private static DeductSqlHandler instance = null;

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static DeductSqlHandler getInstance() {
        if (instance == null) {
            instance = new DeductSqlHandler();
        }
        return instance;
    }

    /**
     * Returns the live shared map, not a copy, so callers see each refresh as it happens.
     */
    public static Map<String, String> getSpSpectalMapJson() {
        return spSpectalMapJson;
    }

    public Map<String, com.alibaba.fastjson.JSONObject> getApiConfigMap() {
        return apiConfigMap;
    }

    /**
     * Each failing step is caught and logged on its own, so an error in one load does not skip the
     * other load or stop the loop. The inherited stop flag is checked only at the start of a
     * cycle, so a stop request takes effect after the current sleep ends.
     */
    @Override
    public void run() {
        log.info("========getSpSpectalConfigJsons start========");
        // 如果没有停止
        while (!stop) {
            try {
                process();
            } catch (Exception e) {
                log.error("getSpSpectalConfigJsons_" + e.getMessage(), e);
            }

            try {
                processApiConfig();
            }catch (Exception e) {
                log.error("get api param config error!"+e.getMessage(),e);
            }

            try {
                // Waits 60,000 ms between refreshes; an interrupt only ends the wait early, and
                // the loop goes on.
                Thread.sleep(1000 * 60);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        log.info("========getSpSpectalConfigJsons stop========");
    }

    /**
     * A null result means the load failed, so the previous map stays in use instead of being
     * replaced by nothing; an empty map, by contrast, does replace it.
     */
    private void processApiConfig(){
        Map<String, JSONObject> map = getApiConfig();
        if(map != null){
            apiConfigMap = map;
        }
    }
    /**
     * Builds a new type-to-config map from rows whose config is non-empty, or returns null if
     * anything throws, including a config string that fastjson cannot parse. A bad row therefore
     * discards the whole load. If two rows share a type, the later row overwrites the earlier one.
     */
    private Map<String, JSONObject> getApiConfig() {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            Map<String, JSONObject> listMap = new HashMap<String, JSONObject>();
            String sql = "SELECT `type`,`config` from sms_null_mobile_check_api where config != '' and config is not null";
            stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();
            while (resultSet.next()) {
                String type = resultSet.getString(1);
                String config = resultSet.getString(2);
                JSONObject jsonObject = JSONObject.parseObject(config);
                listMap.put(type, jsonObject);
            }
            log.info("========getApiConfig map size:" + listMap.size());
            return listMap;
        } catch (Exception e) {
            log.error("getApiConfig error!" + e.getMessage(), e);
            return null;
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                log.error("getApiConfig close connection error!" + e.getMessage(), e);
            }
        }
    }
    /**
     * Entry point for the settings reload; run calls it on every cycle.
     */
    public void process() {
        getSpSpectalConfigJsons();
    }

    /**
     * 加载企业特殊配置并同步到缓存，删除已失效的配置
     */
    public void getSpSpectalConfigJsons() {
        // Null means the query failed; both null and empty skip the whole block below, so on
        // failure or when no rows match, the cache keeps its old entries instead of being cleared.
        Map<String, Map<String, String>> listMap = this.getSpSpecialConfigList();
        if (listMap != null && !listMap.isEmpty()) {
            Iterator<String> it = listMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                Map<String, String> m = listMap.get(key);
                // The loader has already replaced each null column with "", so these values are
                // never null; the + "" only yields a String.
                String spid = m.get("sp_id") + "";
                String unknown = m.get("unknown") + "";
                String arrive = m.get("arrive") + "";
                String deduct_city = m.get("deduct_city") + "";
                String deduct_mdn = m.get("deduct_mdn") + "";
                String is_valid_mdn = m.get("is_valid_mdn") + "";
                String deduct_flag = m.get("deduct_flag") + "";
                String mobile = m.get("mobile") + "";
                String unicom = m.get("unicom") + "";
                String telecom = m.get("telecom") + "";
                String delay_second = m.get("delay_second") + "";
                String start_num = m.get("start_num") + "";
                String start_cycle = m.get("start_cycle") + "";
                String null_mdn_flag = m.get("null_mdn_flag") + "";
                String long_sms_success = m.get("long_sms_success") + "";
                String nday = m.get("nday") + "";
                String ntimes = m.get("ntimes") + "";
                String keyword = m.get("keyword") + "";
                String no_keyword = m.get("no_keyword") + "";
                String is_null_mdn = m.get("is_null_mdn") + "";
                String deduct_black = m.get("deduct_black") + "";
                String special_template_group_id = m.get("special_template_group_id") + "";
                String s_t_arrive = m.get("s_t_arrive") + "";
                String succ_channel = m.get("succ_channel") + "";
                String check_null_interface = m.get("check_null_interface") + ""; //是否验证空号
                String fail_channel = m.get("fail_channel")+""; //验证空号失败后备用通道
                String is_buffer = m.get("is_buffer")+"";
                String succ_percent = m.get("succ_percent")+""; //成功占比
                String real_channel_flag = m.get("real_channel_flag")+"";//真实通道组判断
                String real_channel_days = m.get("real_channel_days")+"";//有效天数判断
                String deduct_limit = m.get("deduct_limit")+"";
                String deduct_limit_num = m.get("deduct_limit_num")+"";
                // Rebuilds the same key the loader used for this row, so the key written below
                // matches a key of listMap and survives the removal pass.
                key = "spspecial_" + spid;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("unknown", unknown);
                jsonObject.put("arrive", arrive);
                jsonObject.put("deduct_city", deduct_city);
                jsonObject.put("deduct_mdn", deduct_mdn);
                jsonObject.put("is_valid_mdn", is_valid_mdn);
                jsonObject.put("deduct_flag", deduct_flag);
                jsonObject.put("mobile", mobile);
                jsonObject.put("unicom", unicom);
                jsonObject.put("telecom", telecom);
                jsonObject.put("delay_second", delay_second);
                jsonObject.put("start_num", start_num);
                jsonObject.put("start_cycle", start_cycle);
                jsonObject.put("null_mdn_flag", null_mdn_flag);
                jsonObject.put("long_sms_success", long_sms_success);
                jsonObject.put("nday", nday);
                jsonObject.put("ntimes", ntimes);
                jsonObject.put("keyword", keyword);
                jsonObject.put("no_keyword", no_keyword);
                jsonObject.put("is_null_mdn", is_null_mdn);
                jsonObject.put("deduct_black", deduct_black);
                jsonObject.put("special_template_group_id", special_template_group_id);
                jsonObject.put("s_t_arrive", s_t_arrive);
                jsonObject.put("succ_channel", succ_channel);
                jsonObject.put("check_null_interface", check_null_interface);
                jsonObject.put("fail_channel", fail_channel);
                jsonObject.put("is_buffer", is_buffer);
                jsonObject.put("succ_percent", succ_percent);
                jsonObject.put("real_channel_flag", real_channel_flag);
                jsonObject.put("real_channel_days", real_channel_days);
                jsonObject.put("deduct_limit", deduct_limit);
                jsonObject.put("deduct_limit_num", deduct_limit_num);

                // Overwrites any earlier entry for the same enterprise, so changed settings take
                // effect without a separate delete. The id itself goes only into the key, not into
                // the JSON.
                spSpectalMapJson.put("spspecial_" + spid, jsonObject.toJSONString());
                log.info("企业id：" + spid + ",放入json中,key=" + key + ",value=" + jsonObject.toString());

            }

            // Drops cached enterprises that no longer appear in the query result, for example rows
            // that were deleted or no longer have any of the four flags set. With cached keys
            // spspecial_1 and spspecial_2 and a result holding only sp_id 1, spspecial_2 is
            // removed. The removal goes through the iterator, which ConcurrentHashMap supports
            // while other threads read.
            if (spSpectalMapJson != null && spSpectalMapJson.size() > 0) {
                Iterator<String> it1 = spSpectalMapJson.keySet().iterator();
                while (it1.hasNext()) {
                    String key = it1.next();
                    if (!listMap.containsKey(key)) {
                        it1.remove();
                        log.info("删除key=" + key);
                    }
                }
            }
        }

    }


    /**
     * Returns a map keyed "spspecial_<sp_id>" holding each row's columns as strings, an empty map
     * when no rows match, or null on any exception. Only rows with deduct_flag, long_sms_success,
     * deduct_black or deduct_limit equal to 1 are loaded. A repeated sp_id keeps the last row
     * read.
     */
    public static Map<String, Map<String, String>> getSpSpecialConfigList() {
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            Map<String, Map<String, String>> listMap = new HashMap<String, Map<String, String>>();
            // ifnull sets a missing start_cycle to 2, so that field is never "" like the other
            // null columns. The column order here fixes the getString indexes below; a new column
            // must be added in both places at the same position.
            String sql = "SELECT sp_id,unknown,arrive,deduct_city,deduct_mdn,is_valid_mdn,deduct_flag,mobile,unicom," +
                    "telecom,delay_second,start_num,ifnull(start_cycle,2) start_cycle,null_mdn_flag," +
                    "long_sms_success,nday,ntimes,keyword,no_keyword," +
                    "is_null_mdn,deduct_black,special_template_group_id,s_t_arrive,succ_channel," +
                    "check_null_interface,fail_channel,is_buffer,succ_percent,real_channel_flag,real_channel_days," +
                    "deduct_limit,deduct_limit_num" +
                    " from sms_sp_special_config where deduct_flag=1" +
                    " or long_sms_success=1 or deduct_black=1" +
                    " or deduct_limit=1";
            stmt = conn.prepareStatement(sql);
            ResultSet resultSet = stmt.executeQuery();
            if (resultSet != null) {
                while (resultSet.next()) {
                    // A ConcurrentHashMap rejects null values, so every column below must be
                    // turned into "" before put, or a null column would throw and the whole load
                    // would return null.
                    Map<String, String> map = new ConcurrentHashMap<String, String>();

                    // Rows without an id cannot form a cache key, so they are left out rather than
                    // stored under "spspecial_null" or "spspecial_".
                    if (resultSet.getString(1) == null || "".equals(resultSet.getString(1))) {
                        continue;
                    }

                    map.put("sp_id", resultSet.getString(1));
                    map.put("unknown", (resultSet.getString(2) == null ? "" : resultSet.getString(2)));
                    map.put("arrive", (resultSet.getString(3) == null ? "" : resultSet.getString(3)));
                    map.put("deduct_city", (resultSet.getString(4) == null ? "" : resultSet.getString(4)));
                    map.put("deduct_mdn", (resultSet.getString(5) == null ? "" : resultSet.getString(5)));
                    map.put("is_valid_mdn", (resultSet.getString(6) == null ? "" : resultSet.getString(6)));
                    map.put("deduct_flag", (resultSet.getString(7) == null ? "" : resultSet.getString(7)));
                    map.put("mobile", (resultSet.getString(8) == null ? "" : resultSet.getString(8)));
                    map.put("unicom", (resultSet.getString(9) == null ? "" : resultSet.getString(9)));
                    map.put("telecom", (resultSet.getString(10) == null ? "" : resultSet.getString(10)));
                    map.put("delay_second", (resultSet.getString(11) == null ? "" : resultSet.getString(11)));
                    map.put("start_num", (resultSet.getString(12) == null ? "" : resultSet.getString(12)));
                    map.put("start_cycle", (resultSet.getString(13) == null ? "" : resultSet.getString(13)));
                    map.put("null_mdn_flag", (resultSet.getString(14) == null ? "" : resultSet.getString(14)));
                    map.put("long_sms_success", (resultSet.getString(15) == null ? "" : resultSet.getString(15)));
                    map.put("nday", (resultSet.getString(16) == null ? "" : resultSet.getString(16)));
                    map.put("ntimes", (resultSet.getString(17) == null ? "" : resultSet.getString(17)));
                    map.put("keyword", (resultSet.getString(18) == null ? "" : resultSet.getString(18)));
                    map.put("no_keyword", (resultSet.getString(19) == null ? "" : resultSet.getString(19)));
                    map.put("is_null_mdn", (resultSet.getString(20) == null ? "" : resultSet.getString(20)));
                    map.put("deduct_black", (resultSet.getString(21) == null ? "" : resultSet.getString(21)));
                    map.put("special_template_group_id", (resultSet.getString(22) == null ? "" : resultSet.getString(22)));
                    map.put("s_t_arrive", (resultSet.getString(23) == null ? "" : resultSet.getString(23)));
                    map.put("succ_channel", (resultSet.getString(24) == null ? "" : resultSet.getString(24)));
                    map.put("check_null_interface", (resultSet.getString(25) == null ? "" : resultSet.getString(25)));
                    map.put("fail_channel", (resultSet.getString(26) == null ? "" : resultSet.getString(26)));
                    map.put("is_buffer", (resultSet.getString(27) == null ? "" : resultSet.getString(27)));
                    map.put("succ_percent", (resultSet.getString(28) == null ? "" : resultSet.getString(28)));
                    map.put("real_channel_flag", (resultSet.getString(29) == null ? "" : resultSet.getString(29)));
                    map.put("real_channel_days", (resultSet.getString(30) == null ? "" : resultSet.getString(30)));
                    map.put("deduct_limit", (resultSet.getString(31) == null ? "" : resultSet.getString(31)));
                    map.put("deduct_limit_num", (resultSet.getString(32) == null ? "" : resultSet.getString(32)));
                    // Uses the same key format as the cache, so getSpSpectalConfigJsons can match
                    // result rows against cached keys directly.
                    listMap.put("spspecial_" + resultSet.getString(1), map);
                }
            }

            log.info("========getSpSpecialConfigList_listMap_size:" + listMap.size());

            return listMap;
        } catch (Exception e) {
            e.printStackTrace();
            log.error("getSpSpectalConfigJsons_" + e.getMessage(), e);
            return null;
        } finally {
            // Closing in finally releases the statement and connection on both the success and the
            // failure path; a close error is only logged and does not change what is returned.
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                log.error("getSpSpectalConfigJsons_" + e.getMessage(), e);
            }
        }

    }

}
