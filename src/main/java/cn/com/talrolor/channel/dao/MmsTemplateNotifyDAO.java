package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MMS channel templates: template_remote links a local template (template_local) to the id the
 * channel gave it.
 */
public class MmsTemplateNotifyDAO {

	protected static Logger logger = LoggerFactory.getLogger(MmsTemplateNotifyDAO.class);

	/**
	 * "remoteTemplateId__sign" of the local template on the channel, or null.
	 */
	public static String getMmsChannelTidAndSign(String channelid, String localTid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select r.remote_templateid,l.sign from template_remote r join template_local l on l.id=r.local_template"
					+ " where r.channelid=? and r.local_template=? limit 1");
			stmt.setString(1, channelid);
			stmt.setString(2, localTid);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1) + "__" + rs.getString(2);
			}
		} catch (Exception e) {
			logger.error("getMmsChannelTidAndSign_" + channelid + "_" + localTid + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return null;
	}

	/**
	 * The channel's template id of the local template, or null.
	 */
	public static String getMmsChannelTidDB(String channelId, String localTid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select remote_templateid from template_remote where channelid=? and local_template=? limit 1");
			stmt.setString(1, channelId);
			stmt.setString(2, localTid);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("getMmsChannelTidDB_" + channelId + "_" + localTid + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return null;
	}

	/**
	 * Channel audit notice, as TemplateNotifyDAO.update does for channel_template: desc "material"
	 * with stat "0" stores tid as the channel's template id, other material stats mark the link
	 * failed (reason tid); otherwise stat/desc become status/reason of the template tid.
	 */
	public boolean update(Map record) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			String tid = (String) record.get("tid");
			String stat = (String) record.get("stat");
			String desc = (String) record.get("desc");
			String channelid = (String) record.get("channelid");
			String localTemplate = (String) record.get("local_template");
			logger.info("tid:" + tid + ",stat:" + stat + ",desc:" + desc + ",channelid:" + channelid);
			if ("material".equals(desc)) {
				conn = DbUtil.getConnection();
				if ("0".equals(stat)) {
					stmt = conn.prepareStatement("update template_remote set remote_templateid=? where channelid=? and local_template=?");
				} else {
					stmt = conn.prepareStatement("update template_remote set status=0,reason=? where channelid=? and local_template=?");
				}
				stmt.setString(1, tid);
				stmt.setString(2, channelid);
				stmt.setString(3, localTemplate);
				stmt.execute();
			} else if (tid != null && channelid != null) {
				conn = DbUtil.getConnection();
				stmt = conn.prepareStatement("update template_remote set status=?,reason=? where channelid=? and remote_templateid=?");
				stmt.setString(1, stat);
				stmt.setString(2, desc);
				stmt.setString(3, channelid);
				stmt.setString(4, tid);
				stmt.execute();
			}
			return true;
		} catch (Exception e) {
			logger.error("update_" + record + "_" + e.getMessage(), e);
			return false;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}
