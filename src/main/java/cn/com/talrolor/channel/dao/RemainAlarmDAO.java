/*
 * Reads SP balance-alarm data over JDBC, using the logger and closeJdbcConnection inherited from
 * BaseDAO. The two alarm-list queries are the same as in ReReportTaskDAO. The other two queries
 * read the alarm settings with status 0 into InterRemainConfigEntity objects and one SP's money
 * balance into an InterSpBanlanceEntity. Each method opens and closes its own connection. On
 * failure, or when DbUtil returns no connection, the config query returns an empty list and the
 * balance query returns null.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.entry.InterRemainConfigEntity;
import cn.com.talrolor.entry.InterSpBanlanceEntity;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemainAlarmDAO extends BaseDAO {

	/**
	 * Only SQLException is caught here, so a non-numeric spId makes Integer.valueOf throw out of
	 * the method.
	 */
	public List<Map<String,String>> AlertMail(String spId){
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();		
		String sql = "select ssi.id,ssi.sp_name,spc.leftover_num,saler.alarmnumber,saler.email,saler.mdn from sms_sp_charge spc, sms_sp_info ssi, sms_sp_alarm_info saler "
			+ "where ssi.status = 1 and ssi.id = saler.spid and ssi.id = spc.sp_id and saler.alarmnumber > spc.leftover_num and ssi.id = ?  ";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, Integer.valueOf(spId));
			ResultSet rs = stmt.executeQuery();	
			while(rs.next()){		
				Map<String, String> map = new HashMap<String, String>();
				String spName = rs.getString(2);
				map.put("spName", spName);	
				String leftNumber = String.valueOf(rs.getLong(3));
				map.put("leftNumber", leftNumber);					
				String alertNumber = rs.getString(4);
				map.put("alertNumber", alertNumber);
				String email = rs.getString(5);
				map.put("email", email);	
				String mdn = String.valueOf(rs.getString(6));
				map.put("mdn",mdn);	
				list.add(map);	
			}
		} catch (SQLException e) {
			logger.error("AlertMail", e);
		}finally{
			try {
				if(stmt != null){
					stmt.close();
					}
				if(conn != null){
					conn.close();
					}				
			} catch (SQLException e) {
				logger.error("AlertMail|SQLException", e);
			}
		}
		return list;
	}

	/**
	 * Lists every active SP with alarm settings, with no threshold filter, for the caller to
	 * compare.
	 */
	public List<Map<String,String>> AlertMailSpList(){
		PreparedStatement stmt = null;
		Connection conn = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();		
		String sql = "select ssi.id,ssi.sp_name,spc.leftover_num,saler.alarmnumber,saler.email,saler.mdn,scan_time from sms_sp_charge spc, sms_sp_info ssi, sms_sp_alarm_info saler "
			+ "where ssi.status = 1 and ssi.id = saler.spid and ssi.id = spc.sp_id  ";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();	
			while(rs.next()){		
				Map<String, String> map = new HashMap<String, String>();
				String spId = String.valueOf(rs.getLong(1));
				map.put("spId", spId);	
				String spName = rs.getString(2);
				map.put("spName", spName);	
				String leftNumber = String.valueOf(rs.getLong(3));
				map.put("leftNumber", leftNumber);					
				String alertNumber = rs.getString(4);
				map.put("alertNumber", alertNumber);
				String email = rs.getString(5);
				map.put("email", email);	
				String mdn = String.valueOf(rs.getString(6));
				map.put("mdn",mdn);	
				String scan_time = String.valueOf(rs.getString(7));
				map.put("scan_time",scan_time);	
				list.add(map);	
			}
		} catch (SQLException e) {
			logger.error("AlertMailSpList", e);
		}finally{
			try {
				if(stmt != null){
					stmt.close();
					}
				if(conn != null){
					conn.close();
					}				
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	@Override
	public void init() throws SQLException {

	}

	/**
	 * 查询国际运营商的余额配置信息
	 */
	public List<InterRemainConfigEntity> queryInterRemainConfig(){
		// Only settings rows with status 0 are read, and columns are read by name, so their order
		// in the query does not matter.
		final String sql = "select `name`, `email`, `mdn`, `spid`, `number`, `scan_time` from inter_sp_alarm_info where status = 0";
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = DbUtil.getConnection();
			// A null connection gives an empty list rather than an exception.
			if(null == conn){
				return Collections.emptyList();
			}
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			List<InterRemainConfigEntity> list = new ArrayList<>();
			while(rs.next()){
				InterRemainConfigEntity entity = new InterRemainConfigEntity();
				entity.setName(rs.getString("name"));
				entity.setEmail(rs.getString("email"));
				entity.setMdn(rs.getString("mdn"));
				entity.setSpId(rs.getString("spid"));
				entity.setNumber(rs.getBigDecimal("number"));
				// getInt turns a NULL scan_time into 0.
				entity.setScanTime(rs.getInt("scan_time"));
				list.add(entity);
			}
			// The finally block closes the connection and statement even after this return.
			return list;
		}catch(Exception e){
			logger.error("queryInterRemainConfig error:" + e.getMessage(), e);
		}finally {
			closeJdbcConnection(conn, stmt);
		}
		// Reached only after an exception. The list returned is immutable.
		return Collections.emptyList();
	}

	/**
	 * 根据SPID查询余额信息
	 */
	public InterSpBanlanceEntity queryInterSpBalance(String spId){
		// The WHERE test on b.status drops rows with no sms_sp_info match, so the left join keeps
		// only active SPs.
		final String sql = "select a.spid as spId, a.money as balance, b.sp_name as spName from sms_sp_money a "
				+ "left join sms_sp_info b on a.spid = b.id where spid = ? and b.status = 1";
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			conn = DbUtil.getConnection();
			if(null == conn){
				return null;
			}
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, spId);
			ResultSet rs = stmt.executeQuery();
			// No matching row gives null. If several rows match, only the first is used.
			if(!rs.next()){
				return null;
			}
			InterSpBanlanceEntity entity = new InterSpBanlanceEntity();
			entity.setSpId(rs.getString("spId"));
			entity.setSpName(rs.getString("spName"));
			entity.setBalance(rs.getBigDecimal("balance"));
			return entity;
		}catch(Exception e){
			logger.error("queryInterSpBalance error:" + e.getMessage(), e);
		}finally {
			closeJdbcConnection(conn, stmt);
		}
		// Reached only after an exception.
		return null;
	}

}
