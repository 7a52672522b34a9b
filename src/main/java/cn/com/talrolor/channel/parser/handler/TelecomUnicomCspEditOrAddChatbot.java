/*
 * Applies a chatbot add, edit or delete message to the csp_chatbot table, with the message given
 * as a JSON body. transMsg reads the fields and builds a service type label from the first
 * category code. It also joins the IP whitelist into one comma string and keeps up to five
 * accredit values. Then it looks up the agent id by cspId and the non-signed customer id by
 * cspEcNo, and runs one insert, update or delete keyed on accessTagNo. The only shared state is
 * the static industry map, which nothing changes after class load, so calls need no particular
 * order.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 保存联通机器人数据
 */
public class TelecomUnicomCspEditOrAddChatbot {

    private static final Logger logger = LoggerFactory.getLogger(TelecomUnicomCspEditOrAddChatbot.class);

    private static final String msg_type_1= "1"; //新增
    private static final String msg_type_2= "2"; //修改
    private static final String msg_type_3= "3"; //删除


    // 行业代码映射表
    private static final Map<String, String> INDUSTRY_MAP = new HashMap<>();

    static {
        // 初始化行业映射（0-21项）
        INDUSTRY_MAP.put("0", "其他行业");
        // Keys are decimal strings because the lookup key comes from category.getString(0): a JSON
        // number 10 becomes "10" and matches, but "010" or " 10" falls through to the
        // unknown-industry default.
        INDUSTRY_MAP.put("1", "农、林、牧、渔业");
        INDUSTRY_MAP.put("2", "采矿业");
        INDUSTRY_MAP.put("3", "制造业");
        INDUSTRY_MAP.put("4", "电力、燃气及水的生产和供应业");
        INDUSTRY_MAP.put("5", "建筑业");
        INDUSTRY_MAP.put("6", "交通运输、仓储和邮政业");
        INDUSTRY_MAP.put("7", "信息传输、软件和信息技术服务业");
        INDUSTRY_MAP.put("8", "批发和零售业");
        INDUSTRY_MAP.put("9", "住宿和餐饮业");
        INDUSTRY_MAP.put("10", "金融业");
        INDUSTRY_MAP.put("11", "房地产业");
        INDUSTRY_MAP.put("12", "租赁和商务服务业");
        INDUSTRY_MAP.put("13", "科学研究和技术服务业");
        INDUSTRY_MAP.put("14", "水利、环境和公共设施管理业");
        INDUSTRY_MAP.put("15", "居民服务、修理和其他服务业");
        INDUSTRY_MAP.put("16", "教育");
        INDUSTRY_MAP.put("17", "卫生、社会保障和社会福利业");
        INDUSTRY_MAP.put("18", "文化、体育和娱乐业");
        INDUSTRY_MAP.put("19", "公共管理和社会组织");
        INDUSTRY_MAP.put("20", "国际组织");
        INDUSTRY_MAP.put("21", "国防");
    }

    /**
     * Eager singleton created at class load; the private constructor means getInstance is the only
     * way to reach transMsg.
     */
    private static final TelecomUnicomCspEditOrAddChatbot instance = new TelecomUnicomCspEditOrAddChatbot();
    private TelecomUnicomCspEditOrAddChatbot(){}
    public static TelecomUnicomCspEditOrAddChatbot getInstance() {
        return instance;
    }

    //处理消息：新增、修改或删除机器人
    public void transMsg(String body, String oType){
        // Returns before parsing JSON or opening a connection, so an empty message touches no
        // table.
        if(StringUtil.isNullOrEmpty(body)){
            logger.info("TelecomUnicomCspEditOrAddChatbot body is null!");
            return;
        }

        logger.info("TelecomUnicomCspEditOrAddChatbot body:"+ body);
        JSONObject jsonBody = JSONObject.parseObject(body);
        // Chooses the action below: "1" inserts, "2" updates by accessTagNo, "3" deletes by
        // accessTagNo, and the insert branch is the only one that also stores oType.
        String type = jsonBody.getString("type");
        String accessTagNo = jsonBody.getString("accessTagNo");
        String cspId = jsonBody.getString("cspId");
        String cspEcNo = jsonBody.getString("cspEcNo");
        String chatbotId = jsonBody.getString("chatbotId");
        String serviceName = jsonBody.getString("serviceName");
        String serviceIcon = jsonBody.getString("serviceIcon");
        String serviceDescription = jsonBody.getString("serviceDescription");
        String smsNumber = jsonBody.getString("SMSNumber");
        // The JSON key is read as "SMSNumber" with that exact case; a lowercase key would leave
        // smsNumber null.
        String autograph = jsonBody.getString("autograph");

        JSONArray category = jsonBody.getJSONArray("category");
        // Only the first category element counts; a missing or empty array gives a null code and
        // later elements are ignored.
        String serviceCode = (category != null && !category.isEmpty()) ? category.getString(0) : null; // 获取索引0的类型值
        String serviceCodeName = INDUSTRY_MAP.getOrDefault(serviceCode, "未知行业"); // 默认值为"未知行业"
        // Example: category ["10"] gives "10_金融业", ["99"] gives "99_未知行业", and no category stores
        // null rather than a label.
        String serviceType = serviceCode == null ? null : serviceCode + "_" + serviceCodeName;

        String provider = jsonBody.getString("provider");
        // getInteger and getDouble return null for absent keys, which is why these are boxed types
        // and are bound later with setObject.
        Integer showProvider = jsonBody.getInteger("showProvider");
        String TCPage = jsonBody.getString("TCPage");
        String emailAddress = jsonBody.getString("emailAddress");
        String serviceWebsite = jsonBody.getString("serviceWebsite");
        String callBackNumber = jsonBody.getString("callBackNumber");
        String address = jsonBody.getString("address");
        Double longitude = jsonBody.getDouble("longitude");
        Double latitude = jsonBody.getDouble("latitude");

        JSONArray ipWhiteList = jsonBody.getJSONArray("ipWhiteList");
        String ipWhiteListStr = getIpWhiteListStr(ipWhiteList);

        JSONArray accredit = jsonBody.getJSONArray("accredit");
        // 初始化5个元素的数组，默认值为null
        String[] accreditArr = new String[5];
        // Example: ["a", " ", null, "b", "c", "d"] yields a, null, null, b, c; the sixth value is
        // dropped, and with no accredit array all five stay null.
        if (accredit != null) {
            // 只取数组的前5个元素，不足5个则剩余为null
            for (int i = 0; i < 5; i++) {
                if (i < accredit.size()) {
                    Object val = accredit.get(i);
                    // 元素为null或空白则为null，否则取去空格后的字符串值
                    accreditArr[i] = val != null ?
                            (val.toString().trim().isEmpty() ? null : val.toString().trim()) :
                            null;
                }
            }
        }

        // 最终赋值给accredit1~accredit5
        String accredit1 = accreditArr[0];
        String accredit2 = accreditArr[1];
        String accredit3 = accreditArr[2];
        String accredit4 = accreditArr[3];
        String accredit5 = accreditArr[4];

        // Both statements list the same 24 data columns in the same order, then accessTagNo, so
        // the insert and update branches bind identical indexes 1 to 25; the insert also stores
        // oType as apiType (26), which the audit and state updates match on. Any column
        // change must be made in both statements and in both binding blocks.
        String insertSql = "insert into csp_chatbot " +
                "(agent_id, nosign_customer_id, chatbotId, name, logo, serviceDescription, smsNumber, " +
                "sign, service_type, provider, showProvider, terms_service_url, chatbot_email, " +
                "chatbot_official_website, service_phone, office_address, longitude, latitude, " +
                "ipWhiteList, accredit1, accredit2, accredit3, accredit4, accredit5, accessTagNo, apiType) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        String updateSql = "update csp_chatbot set " +
                "agent_id=?, nosign_customer_id=?, chatbotId=?, name=?, logo=?, serviceDescription=?, smsNumber=?, " +
                "sign=?, service_type=?, provider=?, showProvider=?, terms_service_url=?, chatbot_email=?, " +
                "chatbot_official_website=?, service_phone=?, office_address=?, longitude=?, latitude=?, " +
                "ipWhiteList=?, accredit1=?, accredit2=?, accredit3=?, accredit4=?, accredit5=? " +
                "where accessTagNo=?";

        String deleteSql = "delete from csp_chatbot where accessTagNo = ?";

        // Declared outside the try so the finally block can close whatever was opened before a
        // failure.
        Connection conn = null;
        PreparedStatement stmt = null;
        Integer agentId = null;
        Integer nosignCustomerId = null;

        // 声明资源变量（用于finally关闭）
        PreparedStatement queryStmt1 = null;
        PreparedStatement queryStmt2 = null;
        ResultSet rs1 = null;
        ResultSet rs2 = null;

        try {
            // The same connection serves both id lookups and the final write.
            conn = DbUtil.getConnection();

            // 通过cspId查询agent_id
            logger.info("通过cspCode查询代理商id");
            String querySql1 = "select id from csp_agent where csp_code = ?";
            queryStmt1 = conn.prepareStatement(querySql1);
            queryStmt1.setString(1, cspId);
            rs1 = queryStmt1.executeQuery();
            // Takes only the first row returned; no matching csp_code leaves agentId null, and a
            // non-null value proves a row was found.
            if (rs1.next()) {
                agentId = rs1.getInt("id");
            }

            // 通过cspEcNo查询nosign_customer_id
            logger.info("通过cspEcNo查询非直签客户Id");
            String querySql2 = "select id from csp_nosign_customer where cspEcNo = ?";
            queryStmt2 = conn.prepareStatement(querySql2);
            queryStmt2.setString(1, cspEcNo);
            rs2 = queryStmt2.executeQuery();
            if (rs2.next()) {
                nosignCustomerId = rs2.getInt("id");
            }


            // 校验关联ID：修改/新增时必须有有效的agentId和nosignCustomerId
            if (("2".equals(type) || "1".equals(type)) && (agentId == null || nosignCustomerId == null)) {
                logger.error("agentId或nosignCustomerId查询结果为null，cspId:" + cspId + ", cspEcNo:" + cspEcNo);
                return;
            }

            // 根据类型执行不同SQL
            if ("3".equals(type)) {
                // Delete binds only accessTagNo and needs no lookup results.
                stmt = conn.prepareStatement(deleteSql);
                stmt.setString(1, accessTagNo);
            } else if ("2".equals(type)) {
                stmt = conn.prepareStatement(updateSql);
                // setInt unboxes agentId and nosignCustomerId, which the check above has already
                // required to be non-null for type "2".
                stmt.setInt(1, agentId);
                stmt.setInt(2, nosignCustomerId);
                stmt.setString(3, chatbotId);
                stmt.setString(4, serviceName);
                stmt.setString(5, serviceIcon);
                stmt.setString(6, serviceDescription);
                stmt.setString(7, smsNumber);
                stmt.setString(8, autograph);
                stmt.setString(9, serviceType);
                stmt.setString(10, provider);
                stmt.setObject(11, showProvider); // 可为null
                stmt.setString(12, TCPage);
                stmt.setString(13, emailAddress);
                stmt.setString(14, serviceWebsite);
                stmt.setString(15, callBackNumber);
                stmt.setString(16, address);
                stmt.setObject(17, longitude); // 可为null
                stmt.setObject(18, latitude); // 可为null
                stmt.setString(19, ipWhiteListStr);
                stmt.setString(20, accredit1);
                stmt.setString(21, accredit2);
                stmt.setString(22, accredit3);
                stmt.setString(23, accredit4);
                stmt.setString(24, accredit5);
                stmt.setString(25, accessTagNo);
            } else if ("1".equals(type)) {
                stmt = conn.prepareStatement(insertSql);
                // Same bindings as the update branch; the ids were checked for type "1" as well.
                stmt.setInt(1, agentId);
                stmt.setInt(2, nosignCustomerId);
                stmt.setString(3, chatbotId);
                stmt.setString(4, serviceName);
                stmt.setString(5, serviceIcon);
                stmt.setString(6, serviceDescription);
                stmt.setString(7, smsNumber);
                stmt.setString(8, autograph);
                stmt.setString(9, serviceType);
                stmt.setString(10, provider);
                stmt.setObject(11, showProvider); // 可为null
                stmt.setString(12, TCPage);
                stmt.setString(13, emailAddress);
                stmt.setString(14, serviceWebsite);
                stmt.setString(15, callBackNumber);
                stmt.setString(16, address);
                stmt.setObject(17, longitude); // 可为null
                stmt.setObject(18, latitude); // 可为null
                stmt.setString(19, ipWhiteListStr);
                stmt.setString(20, accredit1);
                stmt.setString(21, accredit2);
                stmt.setString(22, accredit3);
                stmt.setString(23, accredit4);
                stmt.setString(24, accredit5);
                stmt.setString(25, accessTagNo);
                // oType comes from the caller, not the JSON body, and is the 26th column only in
                // insert.
                stmt.setString(26, oType);
            }

            // Runs whichever statement the type chose; the row count is not read, so an update or
            // delete that matches no accessTagNo passes silently.
            stmt.executeUpdate();
            // Logs the statement object after it runs; what that text shows depends on the JDBC
            // driver's toString.
            logger.info("TelecomUnicomCspEditOrAddChatbot sql:" + stmt);

        } catch (Exception e) {
            // Database and binding failures end here: they are logged with the stack trace and not
            // passed to the caller.
            logger.error("TelecomUnicomCspEditOrAddChatbot error!" + e.getMessage(), e);
        } finally {
            // 关闭所有资源
            try {
                // Each result set is closed in its own try, so a failure on rs1 still lets rs2 and
                // the statements be closed.
                if (rs1 != null) rs1.close();
            } catch (SQLException e) {
                logger.error("关闭rs1失败", e);
            }
            try {
                if (rs2 != null) rs2.close();
            } catch (SQLException e) {
                logger.error("关闭rs2失败", e);
            }
            // Query statements are passed with a null connection; the connection is handed over
            // only once, together with the write statement, as the last step.
            DbUtil.closeDbConnection(null, queryStmt1);
            DbUtil.closeDbConnection(null, queryStmt2);
            DbUtil.closeDbConnection(conn, stmt);
        }
    }

    /**
     * 处理IP白名单数组，返回拼接后的字符串（逗号分隔）
     */
    private String getIpWhiteListStr(JSONArray ipWhiteList) {
        // Returns an empty string rather than null, so the ipWhiteList column gets "" when the
        // list is absent or empty.
        if (ipWhiteList == null || ipWhiteList.isEmpty()) {
            return ""; // 空数组返回空字符串
        }

        // 过滤空元素并拼接
        List<String> validIpList = new ArrayList<>();
        // Keeps the input order and keeps duplicates; non-string elements are turned into text
        // with toString before trimming.
        for (int i = 0; i < ipWhiteList.size(); i++) {
            Object ipObj = ipWhiteList.get(i);
            if (ipObj == null) {
                continue; // 跳过null元素
            }
            String ip = ipObj.toString().trim();
            if (!ip.isEmpty()) {
                validIpList.add(ip);
            }
        }

        // 逗号分隔拼接
        return String.join(",", validIpList);
    }
}
