/*
 * Takes a JSON chatbot-sync message and writes it as one row of csp_chatbot_info. The handler is a
 * single shared instance with no mutable state. transCSPSyncChatbotMsg returns early on an empty
 * body or a missing chatbotId. Otherwise it reads each field as a string and runs a MySQL INSERT
 * ... ON DUPLICATE KEY UPDATE, so a repeated chatbot replaces the stored values instead of adding
 * a second row. Database errors are logged and not returned to the caller.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSPSyncChatbotHandler {
	private static final Logger logger = LoggerFactory.getLogger(CSPSyncChatbotHandler.class);

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat();


	/**
	 * The private constructor and static field make getInstance hand out the same object on every
	 * call.
	 */
	private CSPSyncChatbotHandler() {}
	private static final CSPSyncChatbotHandler chatbotCancelHandler = new CSPSyncChatbotHandler();

	public static CSPSyncChatbotHandler getInstance() {
		return chatbotCancelHandler;
	}
	/**
	 * Parses body, extracts the chatbot fields by key and upserts them in one prepared statement
	 * on a connection it opens and closes itself. The method returns nothing, so a caller cannot
	 * tell whether the row was written.
	 */
	public void transCSPSyncChatbotMsg(String body) {
		logger.info("transCSPSyncChatbotMsg received");
		if (StringUtil.isNullOrEmpty(body)) {
			logger.info("CSPSyncChatbot msg body is null ,body:" + body);
			return;
		}

		// Parsing happens before the try block, so malformed JSON throws to the caller rather than
		// reaching the error log below.
		JSONObject jsonObject = JSONObject.parseObject(body);
		String chatbotId = jsonObject.getString("chatbotId");
		// chatbotId is the one required field; every other key may be absent.
		if(StringUtil.isNullOrEmpty(chatbotId)){
			logger.info("CSPSyncChatbot msg chatbotId is null");
			return;
		}
		// fastjson getString returns null for a missing key, so absent fields are bound as SQL
		// NULL and, on the update path, overwrite whatever was stored in those columns.
		String customerNum = jsonObject.getString("customerNum");
		String agentCustomerNum = jsonObject.getString("agentCustomerNum");
		String cspId = jsonObject.getString("cspId");
		String serviceCode = jsonObject.getString("serviceCode");
		String opType = jsonObject.getString("opType");
		String name = jsonObject.getString("name");
		String logo = jsonObject.getString("logo");
		String sms = jsonObject.getString("sms");
		String isAuth = jsonObject.getString("isAuth");
		String authName = jsonObject.getString("authName");
		String authExpires = jsonObject.getString("authExpires");
		String authOrg = jsonObject.getString("authOrg");
		String callback = jsonObject.getString("callback");
		String email = jsonObject.getString("email");
		String website = jsonObject.getString("website");
		String tcPage = jsonObject.getString("tcPage");
		String address = jsonObject.getString("address");
		String colour = jsonObject.getString("colour");
		String backgroundImage = jsonObject.getString("backgroundImage");
		String category = jsonObject.getString("category");
		String provider = jsonObject.getString("provider");
		String description = jsonObject.getString("description");
		String menu = jsonObject.getString("menu");
		String status = jsonObject.getString("status");
		String officeCode = jsonObject.getString("officeCode");
		String provinceCode = jsonObject.getString("provinceCode");
		String cityCode = jsonObject.getString("cityCode");
		String lon = jsonObject.getString("lon");
		String lat = jsonObject.getString("lat");
		String version = jsonObject.getString("version");
		String genericCssTemplate = jsonObject.getString("genericCssTemplate");
		String autograph = jsonObject.getString("autograph");
		String attachment = jsonObject.getString("attachment");
		String concurrent = jsonObject.getString("concurrent");
		// Both "status" and "State" are read; the keys differ only in case and go to separate
		// columns.
		String State = jsonObject.getString("State");
		String amount = jsonObject.getString("amount");
		String mAmount = jsonObject.getString("mAmount");
		String serviceRange = jsonObject.getString("serviceRange");
		String filesizeLimit = jsonObject.getString("filesizeLimit");
		String cspToken = jsonObject.getString("cspToken");
		String actualIssueIndustry = jsonObject.getString("actualIssueIndustry");
		String createTime = jsonObject.getString("createTime");
		String opTime = jsonObject.getString("opTime");
		String eTag = jsonObject.getString("eTag");
		String messageId = jsonObject.getString("messageId");
		String businessCspId = jsonObject.getString("businessCspId");
		String devAppId = jsonObject.getString("devAppId");
		String devToken = jsonObject.getString("devToken");
		String replySendConcurrent = jsonObject.getString("replySendConcurrent");
		String groupSendConcurrent = jsonObject.getString("groupSendConcurrent");
		String sendMode = jsonObject.getString("sendMode");
		String needDirectActivate = jsonObject.getString("needDirectActivate");
		String portServiceType = jsonObject.getString("portServiceType");
		String adMarketTndustryType = jsonObject.getString("adMarketTndustryType");
		String menuConfigAuth = jsonObject.getString("menuConfigAuth");
		String customerName = jsonObject.getString("customerName");
		String contractFile = jsonObject.getString("contractFile");
		String remarkText = jsonObject.getString("remarkText");
		String creditCode = jsonObject.getString("creditCode");
		String representativeName = jsonObject.getString("representativeName");
		String representativeCertificateType = jsonObject.getString("representativeCertificateType");
		String representativeCertificateNumber = jsonObject.getString("representativeCertificateNumber");
		String representativeTel = jsonObject.getString("representativeTel");
		String agentName = jsonObject.getString("agentName");
		String agentCertificateType = jsonObject.getString("agentCertificateType");
		String agentCertificateNumber = jsonObject.getString("agentCertificateNumber");
		String agentTel = jsonObject.getString("agentTel");
		String institutionLicenceType = jsonObject.getString("institutionLicenceType");
		String verifyStatus = jsonObject.getString("verifyStatus");
		String verifyReason = jsonObject.getString("verifyReason");
		String reportResult = jsonObject.getString("reportResult");
		String reportReason = jsonObject.getString("reportReason");

		// The column list and the VALUES placeholders are matched by position. The UPDATE part
		// assigns every column except chatbotId, which stays as stored when a duplicate key
		// triggers the update path. name and State are quoted with backticks in the column list.
		String sql = "INSERT INTO csp_chatbot_info (chatbotId,customerNum,agentCustomerNum,cspId,serviceCode,opType,`name`,logo,sms,isAuth,authName,authExpires,authOrg," +
				"callback,email,website,tcPage,address,colour,backgroundImage,category,provider,description,menu,status,officeCode,provinceCode,cityCode,lon,lat,version," +
				"genericCssTemplate,autograph,attachment,concurrent,`State`,amount,mAmount,serviceRange,filesizeLimit,cspToken,actualIssueIndustry,createTime,opTime,eTag,messageId,businessCspId,devAppId,devToken," +
				"replySendConcurrent,groupSendConcurrent,sendMode,needDirectActivate,portServiceType,adMarketTndustryType,menuConfigAuth,customerName,contractFile,remarkText,creditCode," +
				"representativeName,representativeCertificateType,representativeCertificateNumber,representativeTel,agentName,agentCertificateType,agentCertificateNumber,agentTel,institutionLicenceType," +
				"verifyStatus,verifyReason,reportResult,reportReason" +
				") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
				"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
				"?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," +
				"?,?,?,?,?" +
				") ON DUPLICATE KEY UPDATE " +
				"customerNum = VALUES(customerNum)," +
				"agentCustomerNum = VALUES(agentCustomerNum)," +
				"cspId = VALUES(cspId)," +
				"serviceCode = VALUES(serviceCode)," +
				"opType = VALUES(opType)," +
				"`name` = VALUES(name)," +
				"logo = VALUES(logo)," +
				"sms = VALUES(sms)," +
				"isAuth = VALUES(isAuth)," +
				"authName = VALUES(authName)," +
				"authExpires = VALUES(authExpires)," +
				"authOrg = VALUES(authOrg)," +
				"callback = VALUES(callback)," +
				"email = VALUES(email)," +
				"website = VALUES(website)," +
				"tcPage = VALUES(tcPage)," +
				"address = VALUES(address)," +
				"colour = VALUES(colour)," +
				"backgroundImage = VALUES(backgroundImage)," +
				"category = VALUES(category)," +
				"provider = VALUES(provider)," +
				"description = VALUES(description)," +
				"menu = VALUES(menu)," +
				"status = VALUES(status)," +
				"officeCode = VALUES(officeCode)," +
				"provinceCode = VALUES(provinceCode)," +
				"cityCode = VALUES(cityCode)," +
				"lon = VALUES(lon)," +
				"lat = VALUES(lat)," +
				"version = VALUES(version)," +
				"genericCssTemplate = VALUES(genericCssTemplate)," +
				"autograph = VALUES(autograph)," +
				"attachment = VALUES(attachment)," +
				"concurrent = VALUES(concurrent)," +
				"`State` = VALUES(State)," +
				"amount = VALUES(amount)," +
				"mAmount = VALUES(mAmount)," +
				"serviceRange = VALUES(serviceRange)," +
				"filesizeLimit = VALUES(filesizeLimit)," +
				"cspToken = VALUES(cspToken)," +
				"actualIssueIndustry = VALUES(actualIssueIndustry)," +
				"createTime = VALUES(createTime)," +
				"opTime = VALUES(opTime)," +
				"eTag = VALUES(eTag)," +
				"messageId = VALUES(messageId)," +
				"businessCspId = VALUES(businessCspId)," +
				"devAppId = VALUES(devAppId)," +
				"devToken = VALUES(devToken)," +
				"replySendConcurrent = VALUES(replySendConcurrent)," +
				"groupSendConcurrent = VALUES(groupSendConcurrent)," +
				"sendMode = VALUES(sendMode)," +
				"needDirectActivate = VALUES(needDirectActivate)," +
				"portServiceType = VALUES(portServiceType)," +
				"adMarketTndustryType = VALUES(adMarketTndustryType)," +
				"menuConfigAuth = VALUES(menuConfigAuth)," +
				"customerName = VALUES(customerName)," +
				"contractFile = VALUES(contractFile)," +
				"remarkText = VALUES(remarkText)," +
				"creditCode = VALUES(creditCode)," +
				"representativeName = VALUES(representativeName)," +
				"representativeCertificateType = VALUES(representativeCertificateType)," +
				"representativeCertificateNumber = VALUES(representativeCertificateNumber)," +
				"representativeTel = VALUES(representativeTel)," +
				"agentName = VALUES(agentName)," +
				"agentCertificateType = VALUES(agentCertificateType)," +
				"agentCertificateNumber = VALUES(agentCertificateNumber)," +
				"agentTel = VALUES(agentTel)," +
				"institutionLicenceType = VALUES(institutionLicenceType)," +
				"verifyStatus = VALUES(verifyStatus)," +
				"verifyReason = VALUES(verifyReason)," +
				"reportResult = VALUES(reportResult)," +
				"reportReason = VALUES(reportReason)";


		Connection conn = null;
		PreparedStatement ps = null;
		try {
			logger.info("CSPSyncProductHandler sql:" + sql);
			// Each message takes its own connection and statement, so no JDBC state is shared
			// between calls.
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement(sql);

			// Indexes follow the column order of the INSERT list, from chatbotId at 1 to
			// reportReason at 73. Adding a column means adding it to the column list, a
			// placeholder, the UPDATE clause and a setString at the matching position.
			ps.setString(1, chatbotId);
			ps.setString(2, customerNum);
			ps.setString(3, agentCustomerNum);
			ps.setString(4, cspId);
			ps.setString(5, serviceCode);
			ps.setString(6, opType);
			// Bound to the backtick-quoted `name` column.
			ps.setString(7, name);
			ps.setString(8, logo);
			ps.setString(9, sms);
			ps.setString(10, isAuth);
			ps.setString(11, authName);
			ps.setString(12, authExpires);
			ps.setString(13, authOrg);
			ps.setString(14, callback);
			ps.setString(15, email);
			ps.setString(16, website);
			ps.setString(17, tcPage);
			ps.setString(18, address);
			ps.setString(19, colour);
			ps.setString(20, backgroundImage);
			ps.setString(21, category);
			ps.setString(22, provider);
			ps.setString(23, description);
			ps.setString(24, menu);
			ps.setString(25, status);
			ps.setString(26, officeCode);
			ps.setString(27, provinceCode);
			ps.setString(28, cityCode);
			ps.setString(29, lon);
			ps.setString(30, lat);
			ps.setString(31, version);
			ps.setString(32, genericCssTemplate);
			ps.setString(33, autograph);
			ps.setString(34, attachment);
			ps.setString(35, concurrent);
			ps.setString(36, State);
			ps.setString(37, amount);
			ps.setString(38, mAmount);
			ps.setString(39, serviceRange);
			ps.setString(40, filesizeLimit);
			ps.setString(41, cspToken);
			ps.setString(42, actualIssueIndustry);
			ps.setString(42, actualIssueIndustry);
			// Time values such as createTime and opTime are passed through as received strings,
			// with no parsing or conversion.
			ps.setString(43, createTime);
			ps.setString(44, opTime);
			ps.setString(45, eTag);
			ps.setString(46, messageId);
			ps.setString(47, businessCspId);
			ps.setString(48, devAppId);
			ps.setString(49, devToken);
			ps.setString(50, replySendConcurrent);
			ps.setString(51, groupSendConcurrent);
			ps.setString(51, groupSendConcurrent);
			ps.setString(52, sendMode);
			ps.setString(53, needDirectActivate);
			ps.setString(54, portServiceType);
			ps.setString(55, adMarketTndustryType);
			ps.setString(56, menuConfigAuth);
			ps.setString(57, customerName);
			ps.setString(58, contractFile);
			ps.setString(59, remarkText);
			ps.setString(60, creditCode);
			ps.setString(61, representativeName);
			ps.setString(62, representativeCertificateType);
			ps.setString(63, representativeCertificateNumber);
			ps.setString(64, representativeTel);
			ps.setString(65, agentName);
			ps.setString(66, agentCertificateType);
			ps.setString(67, agentCertificateNumber);
			ps.setString(68, agentTel);
			ps.setString(69, institutionLicenceType);
			// The verification and report-result fields fill the last four positions, 70 to 73.
			ps.setString(70, verifyStatus);
			ps.setString(71, verifyReason);
			ps.setString(72, reportResult);
			ps.setString(73, reportReason);
			// A single executeUpdate covers both the insert and the update path, so no separate
			// existence check is needed.
			ps.executeUpdate();
			logger.info("sql executed, chatbotId:" + chatbotId);
		}catch (Exception e) {
			logger.error("CSPSyncChatbotHandler 异常！"+ e.getMessage(), e);
		}finally {
			// Runs on both the success and the failure path, so the connection and statement are
			// released even after an error.
			DbUtil.closeDbConnection(conn, ps);
		}
	}

}
