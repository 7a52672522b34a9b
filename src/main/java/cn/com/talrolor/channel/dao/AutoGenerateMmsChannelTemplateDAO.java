/*
 * Supplies the data for generating channel MMS templates. getAllAutoChannelSpId yields the enabled
 * SP and channel pairs and getLocalTemplateAllFieldsBySpid the SP's approved local templates.
 * getSpInfoMmsSuffixBy and getMmsChannelid return the SP's extension numbers and the channel's
 * carrier support. countByLocalTemplateAndChannelId tells whether a template_remote link exists,
 * and insertTemplateRemote adds one. Each method opens and closes its own DbUtil connection, logs
 * failures and returns a list, 0 or null instead of throwing.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.AutoGenerateMmsChannelTemplateBO;
import cn.com.talrolor.bo.PaConfig;
import cn.com.talrolor.bo.SpInfo;
import cn.com.talrolor.bo.TemplateLocalBO;
import cn.com.talrolor.bo.VideoSms;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Automatic MMS channel templates: the SP/channel pairs to serve (mms_auto_template_channel), the
 * SP's local templates and the template_remote links created for the channel.
 */
public class AutoGenerateMmsChannelTemplateDAO {

	protected static Logger logger = LoggerFactory.getLogger(AutoGenerateMmsChannelTemplateDAO.class);

	/**
	 * 开启自动生成通道模板的企业和通道
	 */
	public List<AutoGenerateMmsChannelTemplateBO> getAllAutoChannelSpId() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<AutoGenerateMmsChannelTemplateBO> list = new ArrayList<AutoGenerateMmsChannelTemplateBO>();
		try {
			conn = DbUtil.getConnection();
			// Only rows with status=1 are returned, and both ids are kept as strings, so integer
			// use later needs parsing.
			stmt = conn.prepareStatement("select sp_id,channelid from mms_auto_template_channel where status=1");
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				AutoGenerateMmsChannelTemplateBO bo = new AutoGenerateMmsChannelTemplateBO();
				bo.setSpId(rs.getString("sp_id"));
				bo.setChannelId(rs.getString("channelid"));
				list.add(bo);
			}
		} catch (Exception e) {
			// On error, the pairs read so far are returned.
			logger.error("getAllAutoChannelSpId_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * 企业审核通过(status 1)的本地模板
	 */
	public List<TemplateLocalBO> getLocalTemplateAllFieldsBySpid(AutoGenerateMmsChannelTemplateBO bo) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<TemplateLocalBO> list = new ArrayList<TemplateLocalBO>();
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select id,spid,name,content from template_local where spid=? and status=1");
			stmt.setString(1, bo.getSpId());
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				TemplateLocalBO local = new TemplateLocalBO();
				local.setId(rs.getString("id"));
				// getInt turns a NULL spid into 0 rather than null.
				local.setSpid(rs.getInt("spid"));
				local.setName(rs.getString("name"));
				local.setContent(rs.getString("content"));
				list.add(local);
			}
		} catch (Exception e) {
			logger.error("getLocalTemplateAllFieldsBySpid_" + bo.getSpId() + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * Returns the number of template_remote rows linking the template to the channel, so 0 means
	 * no link yet; insertTemplateRemote runs no such check itself. A null channelId fails the
	 * setInt unboxing inside the try and, like any SQL error, also returns 0, which a caller
	 * cannot tell apart from no link.
	 */
	public int countByLocalTemplateAndChannelId(String localTemplateId, Integer channelId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select count(*) from template_remote where local_template=? and channelid=?");
			stmt.setString(1, localTemplateId);
			stmt.setInt(2, channelId);
			ResultSet rs = stmt.executeQuery();
			// count(*) always yields one row, so the result of next() is not tested.
			rs.next();
			return rs.getInt(1);
		} catch (Exception e) {
			logger.error("countByLocalTemplateAndChannelId_" + localTemplateId + "_" + e.getMessage(), e);
			return 0;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	/**
	 * 企业彩信扩展号, null when the SP does not exist.
	 */
	public SpInfo getSpInfoMmsSuffixBy(Integer spid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select sp_name,mms_mobile_suffix,mms_unicom_suffix,mms_telecom_suffix from sms_sp_info where id=?");
			// A null spid fails unboxing inside the try, is logged, and gives null just as a
			// missing SP does.
			stmt.setInt(1, spid);
			ResultSet rs = stmt.executeQuery();
			// Only the first matching row is used.
			if (rs.next()) {
				SpInfo spInfo = new SpInfo();
				spInfo.setSp_name(rs.getString("sp_name"));
				spInfo.setMms_mobile_suffix(rs.getString("mms_mobile_suffix"));
				spInfo.setMms_unicom_suffix(rs.getString("mms_unicom_suffix"));
				spInfo.setMms_telecom_suffix(rs.getString("mms_telecom_suffix"));
				return spInfo;
			}
		} catch (Exception e) {
			logger.error("getSpInfoMmsSuffixBy_" + spid + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return null;
	}

	/**
	 * 彩信通道的运营商支持配置, null when the channel does not exist.
	 */
	public PaConfig getMmsChannelid(Integer channelId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select is_support_mobile,is_support_unicom,is_support_telecom from mms_send_channel_info where id=?");
			stmt.setInt(1, channelId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				PaConfig paConfig = new PaConfig();
				// The id comes from the argument; only the three support flags are read from the
				// row, as text.
				paConfig.setId(channelId);
				paConfig.setIs_support_mobile(rs.getString("is_support_mobile"));
				paConfig.setIs_support_unicom(rs.getString("is_support_unicom"));
				paConfig.setIs_support_telecom(rs.getString("is_support_telecom"));
				return paConfig;
			}
		} catch (Exception e) {
			logger.error("getMmsChannelid_" + channelId + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return null;
	}

	/**
	 * Links the local template to the channel; returns the rows inserted.
	 */
	public int insertTemplateRemote(VideoSms videoSms) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			// createtime is set by now() on the database, and status is whatever the caller put in
			// the VideoSms.
			stmt = conn.prepareStatement("insert into template_remote(local_template,channelid,status,createtime) values(?,?,?,now())");
			stmt.setString(1, videoSms.getLocal_template());
			stmt.setInt(2, videoSms.getChannelid());
			stmt.setInt(3, videoSms.getStatus());
			// Returns the insert count, normally 1; a 0 signals a logged failure, including a null
			// channel id.
			return stmt.executeUpdate();
		} catch (Exception e) {
			logger.error("insertTemplateRemote_" + videoSms.getLocal_template() + "_" + e.getMessage(), e);
			return 0;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}
