/*
 * Applies a channel's MMS sign notices to the sign_remote table. A "signCrate" notice either
 * stores the remote sign id against the local sign or marks the local sign failed with a reason. A
 * "signCheck" notice sets status and reason by remote sign id. A signCheck with status "2" then
 * publishes the approved sign in two places: the mms_pass_sign hash through JedisUtil, and a new
 * channel_sign_id row. Each method opens and closes its own connection and logs errors instead of
 * throwing them.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MmsTemplateSignDAO  {
	
	protected static Logger logger = LoggerFactory.getLogger(MmsTemplateSignDAO.class);
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
	/**
	 * Returns false only on an exception, including a missing or non-numeric channelid, which
	 * Integer.parseInt rejects. Any type other than the two handled does no work and returns true.
	 */
	public boolean update(Map record) {
        boolean result = true;
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
			String type = (String) record.get("type");
			String tid = (String) record.get("tid");
			String stat = (String) record.get("stat");
			String desc = (String) record.get("desc");
			String reason = (String) record.get("reason");
			int channelid = Integer.parseInt((String)record.get("channelid"));
			logger.info("tid:"+tid+",stat:"+stat+",desc:"+desc+",channelid："+channelid);
			if("signCrate".equals(type)){
				String local_signid = (String) record.get("local_signid");//本地Id
		        conn = DbUtil.getConnection();
		        StringBuffer sb = new StringBuffer();
		        // Both statements take three parameters in the same positions; only the first
		        // differs between branches (remote id on success, otherwise the reason, or tid
		        // when the notice carries no reason).
		        if("success".equals(stat)){
		        	sb.append("UPDATE sign_remote set remote_signid =?");
			        sb.append(" where channelid=?");
			        sb.append(" and local_signid=?");
		        }else{
		        	sb.append("UPDATE sign_remote set status=0,reason =?");
			        sb.append(" where channelid=?");
			        sb.append(" and local_signid=?");
		        }
	       
		        String updateSqlCode = sb.toString();
		        logger.info("mmsSignsql:"+updateSqlCode);
		        stmt= conn.prepareStatement(updateSqlCode);
		        stmt.setString(1, "success".equals(stat) || reason == null ? tid : reason);
		        stmt.setInt(2, channelid);
		        stmt.setString(3, local_signid);
		        stmt.execute();
				result = true;
			}else if("signCheck".equals(type)){	
		        conn = DbUtil.getConnection();
		        StringBuffer sb = new StringBuffer();
		        sb.append("UPDATE sign_remote set status =?,reason=?");
		        sb.append(" where channelid=?");
		        sb.append(" and remote_signid=?");
		       
		        String updateSqlCode = sb.toString();
		        logger.info("mmsSignsql:"+updateSqlCode);
				stmt= conn.prepareStatement(updateSqlCode);
				stmt.setString(1, stat);
				stmt.setString(2, reason);
				stmt.setInt(3, channelid);
				stmt.setString(4, tid);
				stmt.execute();
				// status 2: the sign has passed
				if("2".equals(stat)){
					// Both follow-up calls re-read sign_remote filtered on status=2, so they
					// depend on the status update above having run first on this remote id.
					setSign(tid,channelid);
					signToDb(tid,channelid);
				}
				result = true;
			}
        } catch (Exception e) {
        	result = false;
            e.printStackTrace();
            logger.error(e.getMessage(),e);
        } finally {
        	try {
				if(stmt!=null){
					stmt.close();
				}
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage(),e);
			}
        }
        return result;
    }
	
	/**
	 * 彩信签名设置缓存
	 */
	public Map<String, String> setSign(String remote_signid, int channelid) {
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String, String> map = new LinkedHashMap<String, String>();
		try {
			conn = DbUtil.getConnection();

			String sql = "select channelid,sign,remote_signid from sign_remote where remote_signid=? and channelid=? and status=2 limit 1";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, remote_signid);
			stmt.setInt(2, channelid);

			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				String sign = rs.getString("sign");
				// The hash field joins sign and channel id, so sign "ABC" on channel 7 is stored
				// under "ABC_7" with the remote sign id as its value; a false result is only left
				// unlogged.
				boolean mms_pass_sign = JedisUtil.hset("mms_pass_sign", sign + "_" + channelid, remote_signid);
				if(mms_pass_sign){
					logger.info("彩信签名设置缓存mms_pass_sign："+sign + "_" + channelid+","+remote_signid);
				}
			}
		} catch (Exception e) {
			// Lookup or cache errors are logged and swallowed, so the caller still goes on to
			// signToDb.
			logger.error("", e);
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// The returned map is created empty and nothing in this method adds to it.
		return map;
	}
	
	/**
	 * Writes nothing when selectSign finds no approved sign, since it then returns "" or null, or
	 * the literal text "null".
	 */
	public void signToDb(String remoteSignId,int channelId){
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			//查询签名
			String sign = selectSign(remoteSignId,channelId);
			if(StringUtil.isNullOrEmpty(sign) || "null".equals(sign)) {
				logger.info("MmsTemplateSignDAO signToDb sign is null!");
				return;
			}
			// Ensures the stored sign is wrapped in 【】 brackets without doubling them: "X" becomes
			// "【X】", and "【X" gains only the closing bracket.
			if(!sign.startsWith("【")) {
				sign = "【"+sign;
			}
			if(!sign.endsWith("】")) {
				sign = sign+"】";
			}
			conn = DbUtil.getConnection();
			String sql = "insert into channel_sign_id (channelid,signid,sign,createtime) value(?,?,?,now())";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1,channelId);
			stmt.setString(2, remoteSignId);
			stmt.setString(3, sign);
			stmt.executeUpdate();
			logger.info("MmsTemplateSignDAO signToDb sql:"+stmt);
		}catch(Exception e) {
			logger.error("MmsTemplateSignDAO signToDb error!"+e.getMessage(),e);
		}finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
	/**
	 * Returns "" when no approved row exists or the query fails, and null when the row's sign
	 * column is NULL.
	 */
	public String selectSign(String remoteSignId,int channelId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String sign = "";
		try {
			conn = DbUtil.getConnection();
			String sql = "select sign from sign_remote where remote_signid=? and channelid=? and status=2 limit 1";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, remoteSignId);
			stmt.setInt(2, channelId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				sign = rs.getString("sign");
			}
			logger.info("MmsTemplateSignDAO selectSign sql:"+stmt+",sign:"+sign);
		} catch (Exception e) {
			logger.error("MmsTemplateSignDAO selectSign error!"+e.getMessage(),e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return sign;
	}
}
