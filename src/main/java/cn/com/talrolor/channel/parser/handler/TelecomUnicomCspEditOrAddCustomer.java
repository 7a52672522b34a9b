/*
 * Applies customer add, edit and removal messages to the csp_nosign_customer table. transMsg
 * parses a JSON body and flattens its four sections (rcsRegisterInfo, rcsInfo,
 * rcsContractInformation, rcsLegalP) into local values. The body's own type field then picks an
 * insert, an update keyed by cspEcNo, or a status rewrite, and the values are bound by position
 * into one statement run on a connection from DbUtil. The class is reached through one eagerly
 * built instance, and main pushes a sample message onto a Redis list through JedisUtil.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TelecomUnicomCspEditOrAddCustomer {


    private static final Logger logger = LoggerFactory.getLogger(TelecomUnicomCspEditOrAddCustomer.class);
    private TelecomUnicomCspEditOrAddCustomer() {
    }

    /**
     * Created when the class loads; with the constructor private, this is the only instance
     * getInstance returns.
     */
    private static final TelecomUnicomCspEditOrAddCustomer instance = new TelecomUnicomCspEditOrAddCustomer();

    public static TelecomUnicomCspEditOrAddCustomer getInstance() {
        return instance;
    }
    
    /**
     * Values of the body's type field: "1" inserts, "2" updates by cspEcNo, "3" rewrites status by
     * cspEcNo; any other value matches none of the branches in transMsg.
     */
    private static final String msg_type_1 = "1";
    private static final String msg_type_2 = "2";
    private static final String msg_type_3 = "3";

    /**
     * Formats create_time on insert as a 14-digit yyyyMMddHHmmss string; the locale is fixed so
     * the output does not follow the JVM default.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

    /**
     * Builds a sample message: an outer type and oType wrapped around a body that holds all four
     * sections. It serializes the message, pushes it with lpush onto the telecom_unicom_csp_msg
     * list, then closes the Jedis pool. The body's type "1" is the value that sends transMsg down
     * the insert branch.
     */
    public static void main(String[] args) {
        // 生成测试消息并推送到Redis队列
        com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
        jsonObject.put("type", "1");
        jsonObject.put("oType", "telecom5G");
        
        com.alibaba.fastjson.JSONObject body = new com.alibaba.fastjson.JSONObject();
        body.put("type", "1");
        
        // rcsRegisterInfo部分
        com.alibaba.fastjson.JSONObject rcsRegisterInfo = new com.alibaba.fastjson.JSONObject();
        rcsRegisterInfo.put("ecName", "测试企业名称");
        rcsRegisterInfo.put("cspEcNo", "CSP20230001");
        rcsRegisterInfo.put("businessType", "1");
        rcsRegisterInfo.put("ecGrade", "3");
        body.put("rcsRegisterInfo", rcsRegisterInfo);
        
        // rcsInfo部分
        com.alibaba.fastjson.JSONObject rcsInfo = new com.alibaba.fastjson.JSONObject();
        rcsInfo.put("introduce", "这是一家测试企业，主要从事5G相关业务");
        rcsInfo.put("serviceIcon", "https://example.com/icon.png");
        rcsInfo.put("workPhone", "010-12345678");
        rcsInfo.put("businessLicense", "https://example.com/license.pdf");
        rcsInfo.put("businessAddress", "北京市海淀区测试路100号");
        rcsInfo.put("province", "北京市");
        rcsInfo.put("city", "北京市");
        rcsInfo.put("area", "海淀区");
        rcsInfo.put("operatorName", "张三");
        rcsInfo.put("operatorCard", "110101199001011234");
        rcsInfo.put("operatorPhone", "13800138000");
        rcsInfo.put("emailAddress", "zhangsan@example.com");
        
        com.alibaba.fastjson.JSONArray operatorIdentityPics = new com.alibaba.fastjson.JSONArray();
        operatorIdentityPics.add("https://example.com/idcard/front.jpg");
        operatorIdentityPics.add("https://example.com/idcard/back.jpg");
        rcsInfo.put("operatorIdentityPic", operatorIdentityPics);
        body.put("rcsInfo", rcsInfo);
        
        // rcsContractInformation部分
        com.alibaba.fastjson.JSONObject rcsContractInformation = new com.alibaba.fastjson.JSONObject();
        rcsContractInformation.put("contractNo", "CONTRACT20230001");
        rcsContractInformation.put("name", "5G服务合同");
        rcsContractInformation.put("effectiveDate", "20230101112132");
        rcsContractInformation.put("expiryDate", "20241231022356");
        // With the mapping in transMsg, this status of 1 becomes contract_auto_type 0.
        rcsContractInformation.put("status", 1);
        rcsContractInformation.put("renewalDate", "20241130002132");
        rcsContractInformation.put("accessory", "https://example.com/contract.pdf");
        body.put("rcsContractInformation", rcsContractInformation);
        
        // rcsLegalP部分
        com.alibaba.fastjson.JSONObject rcsLegalP = new com.alibaba.fastjson.JSONObject();
        rcsLegalP.put("legalName", "李四");
        rcsLegalP.put("legalIdentification", "110101198505056789");
        com.alibaba.fastjson.JSONArray identificationPics = new com.alibaba.fastjson.JSONArray();
        identificationPics.add("https://example.com/legal/idcard/front.jpg");
        identificationPics.add("https://example.com/legal/idcard/back.jpg");
        rcsLegalP.put("identificationPic", identificationPics);
        body.put("rcsLegalP", rcsLegalP);
        
        jsonObject.put("body", body);
        JedisUtil.lpush("telecom_unicom_csp_msg", new String[]{jsonObject.toJSONString()});
        JedisUtil.closePool();
    }

    /**
     * Reads only the body JSON; oType is written to apiType on insert and unused by the other
     * branches. A null or empty body is logged and ignored before parsing. If any of the four
     * section objects is missing, the field reads below throw before the try block, so that
     * exception reaches the caller.
     */
    public void transMsg(String body, String oType){
        if (StringUtil.isNullOrEmpty(body)){
            logger.info("TelecomUnicomCspEditOrAddCustomer body is null!");
            return;
        }
        logger.info("TelecomUnicomCspEditOrAddCustomer body:" + body);
        JSONObject jsonBody = JSONObject.parseObject(body);
        JSONObject rcsRegisterInfo = jsonBody.getJSONObject("rcsRegisterInfo");
        JSONObject rcsInfo = jsonBody.getJSONObject("rcsInfo");
        JSONObject rcsContractInformation = jsonBody.getJSONObject("rcsContractInformation");
        JSONObject rcsLegalP = jsonBody.getJSONObject("rcsLegalP");
        // The statement is chosen by this type inside the body, not by any field of an outer
        // message.
        String type = jsonBody.getString("type");
        String ecName = rcsRegisterInfo.getString("ecName");
        String cspEcNo = rcsRegisterInfo.getString("cspEcNo");
        String businessType = rcsRegisterInfo.getString("businessType");
        String ecGrade = rcsRegisterInfo.getString("ecGrade");
        String introduce = rcsInfo.getString("introduce");
        String serviceIcon = rcsInfo.getString("serviceIcon");
        String workPhone = rcsInfo.getString("workPhone");
        String businessLicense = rcsInfo.getString("businessLicense");
        String businessAddress = rcsInfo.getString("businessAddress");
        String province = rcsInfo.getString("province");
        String city = rcsInfo.getString("city");
        String area = rcsInfo.getString("area");
        String operatorName = rcsInfo.getString("operatorName");
        String operatorCard = rcsInfo.getString("operatorCard");
        String operatorPhone = rcsInfo.getString("operatorPhone");
        String emailAddress = rcsInfo.getString("emailAddress");
        // Index 0 is taken as the front picture and index 1 as the back. A missing or shorter
        // array leaves the matching value as an empty string rather than null; for example, a
        // one-element array gives a front URL and an empty back. Extra elements are ignored.
        JSONArray operatorIdentityPics = rcsInfo.getJSONArray("operatorIdentityPic");
        String operatorIdentityFrontPic = "";
        String operatorIdentityBackPic = "";
        if (operatorIdentityPics != null && operatorIdentityPics.size() > 0) {
            operatorIdentityFrontPic = operatorIdentityPics.getString(0);
        }
        if (operatorIdentityPics != null && operatorIdentityPics.size() > 1) {
            operatorIdentityBackPic = operatorIdentityPics.getString(1);
        }
        String contractNo = rcsContractInformation.getString("contractNo");
        String name = rcsContractInformation.getString("name");
        String effectiveDate = rcsContractInformation.getString("effectiveDate");
        String expiryDate = rcsContractInformation.getString("expiryDate");
        Integer status = rcsContractInformation.getInteger("status");
        // 合同状态0对应续约类型1，状态1对应续约类型0
        Integer contractAutoType = null;
        // An absent status or any value other than 0 or 1 leaves contractAutoType null.
        if (status != null && status == 0){
            contractAutoType = 1;
        } else if (status != null && status == 1){
            contractAutoType = 0;
        }
        String renewalDate = rcsContractInformation.getString("renewalDate");
        String accessory = rcsContractInformation.getString("accessory");
        String legalName = rcsLegalP.getString("legalName");
        String legalIdentification = rcsLegalP.getString("legalIdentification");
        // Same front and back split as the operator pictures above.
        JSONArray identificationPics = rcsLegalP.getJSONArray("identificationPic");
        String identificationFrontPic = "";
        String identificationBackPic = "";
        if (identificationPics != null && identificationPics.size() > 0) {
            identificationFrontPic = identificationPics.getString(0);
        }
        if (identificationPics != null && identificationPics.size() > 1) {
            identificationBackPic = identificationPics.getString(1);
        }
        // Binding is positional, so the indexes below must follow this column order.
        // operatorIdentityBackPic sits at 27, after identificationFrontPic, not next to its front
        // picture at 16. Each edit also clears hisId, and every row with the given cspEcNo is
        // changed.
        String updateSql = "update csp_nosign_customer set name=?,service_type=?,ecGrade=?,introduce=?, serviceIcon=?,workPhone=?,businessLicense=?,businessAddress=?,province=?,city=?,area=?,contact=?,operatorCard=?,contact_mobile=?,email=?,operatorIdentityFrontPic=?,contract_code=?,contract_name=?,contract_effective_date=?,contract_expiration_date=?,contract_auto_type=?,contract_renew_date=?,accessory=?,legalName=?,legalIdentification=?,identificationFrontPic=?,operatorIdentityBackPic=?,identificationBackPic=?,hisId=null where cspEcNo=?";
        // The first 29 columns match the update's order, so both branches share indexes 1 to 29;
        // four more come from constants, the oType argument and the current time, 33 in all.
        String insertSql = "INSERT INTO csp_nosign_customer (name, service_type, ecGrade, introduce, serviceIcon, workPhone, businessLicense, businessAddress, province, city, area, contact, operatorCard, contact_mobile, email, operatorIdentityFrontPic, contract_code, contract_name, contract_effective_date, contract_expiration_date, contract_auto_type, contract_renew_date, accessory, legalName, legalIdentification, identificationFrontPic, operatorIdentityBackPic, identificationBackPic, cspEcNo, agentId, apiType, create_time, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Removal only rewrites status for the matching cspEcNo, so the row stays in the table.
        String deleteSql = "update csp_nosign_customer set status = '999' where cspEcNo = ?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            // For a type other than 1, 2 or 3 no branch runs and stmt stays null. The
            // executeUpdate call below then throws, and the catch logs it.
            if (msg_type_3.equals(type)){
                stmt = conn.prepareStatement(deleteSql);
                stmt.setString(1, cspEcNo);
            }
            else if (msg_type_2.equals(type)) {
                stmt = conn.prepareStatement(updateSql);
                // ecName goes to name, operatorName to contact and operatorPhone to
                // contact_mobile; the contract's own name goes to contract_name at 18.
                stmt.setString(1,ecName);
                stmt.setString(2,businessType);
                stmt.setString(3, ecGrade);
                stmt.setString(4, introduce);
                stmt.setString(5, serviceIcon);
                stmt.setString(6, workPhone);
                stmt.setString(7, businessLicense);
                stmt.setString(8, businessAddress);
                stmt.setString(9, province);
                stmt.setString(10, city);
                stmt.setString(11, area);
                stmt.setString(12, operatorName);
                stmt.setString(13, operatorCard);
                stmt.setString(14, operatorPhone);
                stmt.setString(15, emailAddress);
                stmt.setString(16, operatorIdentityFrontPic);
                stmt.setString(17, contractNo);
                stmt.setString(18, name);
                stmt.setString(19, effectiveDate);
                stmt.setString(20, expiryDate);
                // setObject lets the Integer, or null, be passed as is, which setString cannot
                // take.
                stmt.setObject(21, contractAutoType);
                stmt.setString(22, renewalDate);
                stmt.setString(23, accessory);
                stmt.setString(24, legalName);
                stmt.setString(25, legalIdentification);
                stmt.setString(26, identificationFrontPic);
                stmt.setString(27, operatorIdentityBackPic);
                stmt.setString(28, identificationBackPic);
                // The WHERE key takes the last placeholder, after all 28 column values.
                stmt.setString(29, cspEcNo);
            }
            else if (msg_type_1.equals(type)){
                // INSERT
                stmt = conn.prepareStatement(insertSql);
                
                // 设置客户信息字段
                stmt.setString(1, ecName);
                stmt.setString(2, businessType);
                stmt.setString(3, ecGrade);
                stmt.setString(4, introduce);
                stmt.setString(5, serviceIcon);
                stmt.setString(6, workPhone);
                stmt.setString(7, businessLicense);
                stmt.setString(8, businessAddress);
                stmt.setString(9, province);
                stmt.setString(10, city);
                stmt.setString(11, area);
                stmt.setString(12, operatorName);
                stmt.setString(13, operatorCard);
                stmt.setString(14, operatorPhone);
                stmt.setString(15, emailAddress);
                stmt.setString(16, operatorIdentityFrontPic);
                stmt.setString(17, contractNo);
                stmt.setString(18, name);
                stmt.setString(19, effectiveDate);
                stmt.setString(20, expiryDate);
                stmt.setObject(21, contractAutoType);
                stmt.setString(22, renewalDate);
                stmt.setString(23, accessory);
                stmt.setString(24, legalName);
                stmt.setString(25, legalIdentification);
                stmt.setString(26, identificationFrontPic);
                stmt.setString(27, operatorIdentityBackPic);
                stmt.setString(28, identificationBackPic);
                stmt.setString(29, cspEcNo);
                // agentId here and status at 33 get the same fixed values on every insert.
                stmt.setString(30, "9999"); // agentId
                
                // 设置apiType从参数传入
                stmt.setString(31, oType);
                
                // 设置当前时间为create_time
                String currentTime = DATE_FORMAT.format(new Date());
                // Taken from DATE_FORMAT at insert time, the same 14-digit shape as the contract
                // dates in the sample message.
                stmt.setString(32, currentTime);
                
                // 设置status
                stmt.setString(33, "30");
            }
            // Runs whichever statement was prepared. Affected rows are not checked, so an edit or
            // removal for an unknown cspEcNo changes nothing and still logs the statement.
            stmt.executeUpdate();
            logger.info("TelecomUnicomCspEditOrAddCustomer sql:" + stmt);
        } catch (Exception e) {
            // Connection, SQL and binding failures all end here. The method returns normally, so
            // the caller cannot tell a failed write from a successful one.
            logger.error("TelecomUnicomCspEditOrAddCustomer error!" + e.getMessage(), e);
        }
        finally {
            // Runs on every path, including when getConnection failed and both are still null.
            DbUtil.closeDbConnection(conn, stmt);
        }
    }
}
