/*
 * Runs one pass per thread start: it reads every row of upload_file_config, loads an RSA public
 * key into the static pubKey field, then handles each config row in turn. For each row it first
 * copies matching signature-extension rows into upload_file_data, then uploads batches when otype
 * is 2. getPubKey must run before any getToken call, because getToken encrypts the account and
 * password with pubKey. Each database step opens its own DbUtil connection and passes it to
 * DbUtil.closeDbConnection in a finally block. Request bodies are serialized by fastjson with
 * sorted fields and null values kept.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.entry.SignExtendUploadConfigEntity;
import cn.com.talrolor.entry.SignExtendUploadDataEntity;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.HttpUtil;
import cn.com.talrolor.util.MD5Util;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain Thread with no loop: run makes a single pass over the config rows and then ends.
 */
public class SignExtendUploadThread extends Thread {

	private static Logger logger = LoggerFactory.getLogger(SignExtendUploadThread.class);


	/**
	 * Static, so it is shared by every instance of this thread. Written only by getPubKey and read
	 * by getToken; it keeps its previous value if getPubKey fails before the assignment.
	 */
	private static String pubKey = "";

	/**
	 * These endpoints are read from SystemMessage once, when the class loads, with built-in
	 * defaults; changing the configuration needs a class reload to take effect.
	 */
	private static final String LOGIN_API = SystemMessage.getString("login_api", "https://gec.10010.com/generalCenter/loginByPassword");

	private static final String PUB_KEY_API = SystemMessage.getString("PUB_KEY_API", "https://gec.10010.com/sso/pubKey");

	private static final String REFRESH_TOKEN_API = SystemMessage.getString("REFRESH_TOKEN_API", "https://gec.10010.com/generalCenter/refreshToken");

	private static final String UPLOAD_API = SystemMessage.getString("UPLOAD_API", "https://gec.10010.com/generalCenter/upload");

	@Override
	public void run() {

		//1.获取上报取通道配置数据
		List<SignExtendUploadConfigEntity> list = getChannelInfo();
		//2:获取公钥
		getPubKey();
		// If getChannelInfo failed the list is empty and nothing runs; for each config, summary
		// runs before upload, so a row inserted in this pass can be picked up by the upload that
		// follows.
		for (SignExtendUploadConfigEntity signExtendUploadConfigEntity : list) {
			//数据统计
			dataSummary(signExtendUploadConfigEntity);
			//数据上报
			dataUpload(signExtendUploadConfigEntity);
		}

	}


	/**
	 * 获取上报配置通道数据
	 */
	private List<SignExtendUploadConfigEntity> getChannelInfo() {
		// Any exception is logged and the rows read so far are returned, so the caller may get a
		// partial list.
		Connection connection = DbUtil.getConnection();
		List<SignExtendUploadConfigEntity> result = new ArrayList<>();
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = connection.prepareStatement("select *from upload_file_config");
			ResultSet rs = preparedStatement.executeQuery();
			while (rs.next()) {
				SignExtendUploadConfigEntity su = new SignExtendUploadConfigEntity();
				// rs.getInt returns 0 for a SQL NULL, so a config with no otype gets 0 and returns
				// early from dataUpload.
				su.setId(rs.getInt("id"));
				su.setChannelId(rs.getString("channelId"));
				su.setOtype(rs.getInt("otype"));
				su.setSmsPort(rs.getString("smsPort"));
				su.setAccount(rs.getString("account"));
				su.setPassword(rs.getString("password"));
				su.setPhone(rs.getString("phone"));
				su.setProvince(rs.getString("province"));
				su.setCity(rs.getString("city"));
				su.setAgencyName(rs.getString("agencyName"));
				su.setAgencyCertType(rs.getInt("agencyCertType"));
				su.setAgencyCertId(rs.getString("agencyCertId"));
				su.setLocationServerRoom(rs.getString("locationServerRoom"));
				su.setLocationServerRoom2(rs.getString("locationServerRoom2"));
				su.setAuthDuration(rs.getInt("authDuration"));
				su.setTelecomSpId(rs.getString("telecomSpId"));
				su.setCreateTime(rs.getString("createTime"));
				su.setUploadCompany(rs.getString("uploadCompany"));
				su.setReportCount(rs.getInt("reportCount"));
				su.setNoReportCount(rs.getInt("noReportCount"));
				su.setFailReportCount(rs.getInt("failReportCount"));
				su.setNoDataCount(rs.getInt("noDataCount"));
				result.add(su);
			}
		} catch (Exception e) {
			logger.error("查询上报取通道配置异常！" + e.getMessage(), e);
		} finally {
			// Runs on success and on failure, so the statement and connection reach
			// closeDbConnection on every path.
			DbUtil.closeDbConnection(connection, preparedStatement);
		}
		return result;
	}



	private void dataUpload(SignExtendUploadConfigEntity signExtendUploadConfigEntity) {
		Integer otype = signExtendUploadConfigEntity.getOtype();
		// Only configs with otype 2 upload; any other value returns before a connection is opened
		// or a token requested.
		if (otype != 2){
			return;
		}
		String sql = "";
		Connection conn = DbUtil.getConnection();
		PreparedStatement preparedStatement = null;
		try {
			preparedStatement = conn.prepareStatement("sql");
			ResultSet rs = preparedStatement.executeQuery();
			List<SignExtendUploadDataEntity> list = new ArrayList<>();
			while (rs.next()) {
				SignExtendUploadDataEntity data = new SignExtendUploadDataEntity();

				list.add(data);
			}
			// token
			String token = getToken(signExtendUploadConfigEntity.getAccount(), signExtendUploadConfigEntity.getPassword(), signExtendUploadConfigEntity.getSmsPort(), signExtendUploadConfigEntity.getProvince());
			// Buffer for the current batch; it is cleared after each send, so it never holds more
			// than 10 entries.
			List<Map<String, String>> uploadData = new ArrayList<>();
			for (SignExtendUploadDataEntity entity : list) {
				Map<String, String> map = new LinkedHashMap<>();
				uploadData.add(map);
				// A batch is sent when it reaches 10 entries or when the current entity is the
				// list's last element, compared by reference. Example: 23 rows go out as batches
				// of 10, 10 and 3. An empty list sends nothing.
				if (uploadData.size()==10 || entity == list.get(list.size() - 1)){
					Map<String, Object> param = new HashMap<>();
					param.put("agencyPhone", signExtendUploadConfigEntity.getAccount());
					// The checksum uses the same serializer features as upload, so the hashed text
					// and the data field in the body are serialized the same way.
					String str = JSON.toJSONString(uploadData, SerializerFeature.SortField, SerializerFeature.WriteMapNullValue);
					String md5 = MD5Util.getMD5(str, "UTF-8");
					param.put("total", uploadData.size());
					param.put("md5", md5);
					param.put("data", uploadData);
					Map<String, String> heard = new HashMap<>();
					heard.put("Content-Type", "application/json;charset=UTF-8");
					// The single token fetched before the loop is reused for every batch; an empty
					// token from a failed login is still sent.
					heard.put("token", token);
					//上报数据
					upload(param, heard);
					uploadData.clear();
				}
			}
		} catch (Exception e) {
			// An exception in any batch ends the loop, so the remaining batches for this config
			// are not sent.
			e.printStackTrace();
		}finally {
			DbUtil.closeDbConnection(conn,preparedStatement);
		}

	}

	private void dataSummary(SignExtendUploadConfigEntity signExtendUploadConfigEntity) {
		String channelId = signExtendUploadConfigEntity.getChannelId();
		int otype = signExtendUploadConfigEntity.getOtype();
		String sql = null;
		Connection connection = DbUtil.getConnection();
		PreparedStatement preparedStatement = null;
		 // The SQL joins the export rows with sp info, enterprise, channel and sign-detail tables.
		 // Each IFNULL prefers the sign-detail column and falls back to the enterprise column, and
		 // card_type falls back to a fixed ID type. LEFT(callmdn, 20) keeps at most 20 characters
		 // of the extended port. Only channelid is bound as a parameter.
		 sql = "SELECT se.id,se.spid,LEFT(se.callmdn, 20) callmdnext,se.sign,se.sign app_name,sc.mobile_prefix callmdn,sc.access_province,sc.access_city," +
				"IFNULL(sd.port_sp_name,sep.full_name) AS port_sp_name,IFNULL(sd.port_sp_code,sep.invoice_code) AS port_sp_code,IFNULL(sd.legal_person,sep.company_user) AS legal_person," +
				"IFNULL(sd.card_type,'居民身份证') AS card_type,IFNULL(sd.card,sep.company_id_card) AS card,IFNULL(sd.handledby,sep.company_user_2) AS company_user_2," +
				"IFNULL(sd.handledbyCard,sep.company_id_card_2) AS company_id_card_2,sc.access_company,sep.company_id_card_type_2,sep.sms_use,sep.sms_type " +
				"FROM sp_sign_extend_export se LEFT JOIN sms_sp_info sp ON se.spid = sp.id LEFT JOIN sms_enterprise sep ON sp.eid = sep.id LEFT JOIN sms_send_channel_info sc ON se.channelid = sc.id " +
				"LEFT JOIN sp_sign_details sd ON se.sign=sd.sign COLLATE utf8mb4_general_ci " +
				"where se.channelid=?" +" and se.createtime >= '"+ 1 +"' and se.createtime <'"+2+"'";
			List<SignExtendUploadDataEntity> data = new ArrayList<>();
			PreparedStatement ps1 = null;
			try {
				preparedStatement = connection.prepareStatement(sql);
				preparedStatement.setString(1, channelId);
				ResultSet rs = preparedStatement.executeQuery();
				while (rs.next()){
					SignExtendUploadDataEntity su = new SignExtendUploadDataEntity();
					su.setChannelId(channelId);
					su.setOtype(otype);
					// The aliases cross over: smsPort takes the channel's mobile_prefix (aliased
					// callmdn), while subSmsPort takes the truncated export callmdn (aliased
					// callmdnext).
					su.setSmsPort(rs.getString("callmdn"));
					su.setSubSmsPort(rs.getString("callmdnext"));
					su.setProvinceName(rs.getString("access_province"));
					su.setCityName(rs.getString("access_city"));
					su.setCompanyName(rs.getString("port_sp_name"));
					su.setCompanyNum(rs.getString("port_sp_code"));
					su.setRegistName(rs.getString("legal_person"));
					su.setLegalCertId(rs.getString("card"));
					su.setLegalCertType(rs.getString("card_type"));
					su.setAgencyName(rs.getString("company_user_2"));
					su.setAgencyCertType(rs.getString("company_id_card_type_2"));
					su.setAgencyCertId(rs.getString("company_id_card_2"));
					su.setSubSmsPortUsage(rs.getString("sms_use"));
					su.setPortType(rs.getString("sms_type"));
					su.setSmsSignature(rs.getString("sign"));
					data.add(su);
				}
				// Returning here skips building an INSERT with an empty VALUES list, which would
				// not be valid SQL; the finally block still closes the connection.
				if (data.isEmpty()) {
					return;
				}
				StringBuilder insertSql = new StringBuilder();
				insertSql.append("insert into upload_file_data (channelId,otype,subSmsPort,smsPort,provinceName,cityName,companyName,companyNum,registName,legalCertType,legalCertId,agencyName,agencyCertType,agencyCertId,subSmsPortUsage,portType,usageCategory,signatureSource,smsSignature,locationServerRoom,status) values ");
				// Builds one multi-row INSERT, with a comma before every tuple except the first.
				// Each tuple has 20 placeholders plus a literal 0 for status, matching the 21
				// listed columns; for example, 3 rows need 60 bound parameters.
				int i = 0;
				for (SignExtendUploadDataEntity s:data) {
					if (i++ > 0) {
						insertSql.append(",");
					}
					insertSql.append("(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"+0+")");
				}
				ps1 = connection.prepareStatement(insertSql.toString());
				// index runs on across rows, so row n (counting from 0) fills parameters 20n+1 to
				// 20n+20. The setObject order must match the column list exactly.
				int index = 1;
				for (SignExtendUploadDataEntity s:data) {
					ps1.setObject(index++, s.getChannelId());
					ps1.setObject(index++, s.getOtype());
					ps1.setObject(index++, s.getSubSmsPort());
					ps1.setObject(index++, s.getSmsPort());
					ps1.setObject(index++, s.getProvinceName());
					ps1.setObject(index++, s.getCityName());
					ps1.setObject(index++, s.getCompanyName());
					ps1.setObject(index++, s.getCompanyNum());
					ps1.setObject(index++, s.getRegistName());
					ps1.setObject(index++, s.getLegalCertType());
					ps1.setObject(index++, s.getLegalCertId());
					ps1.setObject(index++, s.getAgencyName());
					ps1.setObject(index++, s.getAgencyCertType());
					ps1.setObject(index++, s.getAgencyCertId());
					ps1.setObject(index++, s.getSubSmsPortUsage());
					ps1.setObject(index++, s.getPortType());
					ps1.setObject(index++, s.getUsageCategory());
					ps1.setObject(index++, s.getSignatureSource());
					ps1.setObject(index++, s.getSmsSignature());
					ps1.setObject(index++, s.getLocationServerRoom());
				}
				ps1.executeUpdate();
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				// ps1 is closed here because closeDbConnection receives only the select statement.
				if (ps1 != null) {
					try {
						ps1.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				DbUtil.closeDbConnection(connection, preparedStatement);
			}
	}

	/**
	 * Posts the batch as JSON with the given headers. Returns "reLogin" when resultMsg equals the
	 * not-logged-in message and null otherwise.
	 */
	private String upload(Map<String, Object> param, Map<String, String> heard) throws Exception {
		String httpResult = HttpUtil.postHttpJsonDataHeader(UPLOAD_API, JSON.toJSONString(param, SerializerFeature.SortField, SerializerFeature.WriteMapNullValue), "UTF-8", heard);
		JSONObject jsonObject = JSONObject.parseObject(httpResult);
		if (jsonObject.get("resultMsg") != null && jsonObject.get("resultMsg").equals("未获取到登录信息")){
			return "reLogin";
		}
		jsonObject.getString("code");
		return null;
	}

	/**
	 * Returns resultObject from the login response. It returns the empty string on an empty
	 * response, on a resultCode other than "0", or on any exception. Account and password are
	 * RSA-encrypted with pubKey, and sign is the MD5 of the account and password with a fixed
	 * suffix. All five fields travel URL-encoded in the query string of a POST with an empty body.
	 */
	private String getToken(String account, String password, String smsPort, String province) {
		String token = "";

		try {
			Map<String, String> param = new HashMap<String, String>();
			String sign = MD5Util.getMD5(account + password + "SIGN_SALT_PLACEHOLDER");
			param.put("username", encryptByPublicKey(pubKey, account));
			param.put("password", encryptByPublicKey(pubKey, password));
			param.put("sign", sign);
			param.put("provinceCode", province);
			param.put("smsPort", smsPort);
			String url = LOGIN_API + transParam(param);
			logger.info("requst url :" + url);
			String result = HttpUtil.postHttpJsonData(url, "", "utf-8");
			if (StringUtil.isNullOrEmpty(result)) {
				logger.info(LOGIN_API + ",获取token失败！param:" + param.toString());
				return token;
			}
			JSONObject resultMap = JSONObject.parseObject(result);
			String resultCode = resultMap.getString("resultCode");
			// A missing resultCode makes equals throw, and the catch then returns the empty token.
			if (!resultCode.equals("0")) {
				logger.info(LOGIN_API + ",zqweqwe！param:" + param.toString() + ",result:" + result);
				return token;
			}
			token = resultMap.getString("resultObject");
		} catch (Exception e) {
			logger.error(LOGIN_API + ",获取token异常！" + e.getMessage(), e);
			return token;
		}

		return token;

	}

	/**
	 * The checks for an empty result and an empty resultCode only log and do not return. Parsing
	 * then goes ahead, and any exception it raises is logged by the catch, leaving pubKey
	 * unchanged.
	 */
	private void getPubKey() {
		try {
			String result = HttpUtil.postHttpJsonData(PUB_KEY_API, "", "utf-8");
			if (StringUtil.isNullOrEmpty(result)) {
				logger.info(PUB_KEY_API + "，获取公钥结果为空");
			}

			JSONObject jsonObject = JSONObject.parseObject(result);
			String resultCode = jsonObject.getString("resultCode");
			if (StringUtil.isNullOrEmpty(resultCode)) {
				logger.info(PUB_KEY_API + "，获取公钥失败，resultCode：" + resultCode);
			}
			pubKey = jsonObject.getString("resultObject");
			logger.info("公钥:" + pubKey);
		} catch (Exception e) {
			logger.error(PUB_KEY_API + "，获取公钥异常！" + e.getMessage(), e);
		}
	}

	/**
	 * Joins the entries as key=value pairs, encoding only the values. It then drops the trailing
	 * '&' and prefixes '?'. Example: {a="x y"} gives "?a=x+y". An empty map gives "", and a null
	 * value is appended as the text "null". Pair order follows HashMap iteration.
	 */
	private String transParam(Map<String, String> param) {
		String url = "";

		for (Map.Entry<String, String> item : param.entrySet()) {
			String key = item.getKey();
			String value = item.getValue();
			url += key + "=" + urlEncode(value) + "&";
		}
		if (!StringUtil.isNullOrEmpty(url)) {
			url = url.substring(0, url.length() - 1);
			url = "?" + url;
		}
		return url;
	}

	/**
	 * Null passes through as null. UTF-8 is a charset every Java platform must support, so the
	 * fallback that returns the raw value is not expected to run.
	 */
	private static String urlEncode(String value) {
		try {
			return value == null ? null : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * 公钥加密
	 */
	public static String encryptByPublicKey(String publicKeyText, String text) {
		// Decodes the Base64 X.509 key text and encrypts the text's bytes with the provider's
		// default "RSA" transformation. It returns the ciphertext as Base64. getBytes uses the
		// platform default charset. On any failure, including a malformed key, it logs and returns
		// null, which transParam then sends as "null".
		try {
			X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyText));
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);
			Cipher cipher = Cipher.getInstance("RSA");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] result = cipher.doFinal(text.getBytes());
			return Base64.getEncoder().encodeToString(result);
		} catch (Exception e) {
			logger.error("encryptByPublicKey 加密异常！" + e);
		}
		return null;
	}
}
