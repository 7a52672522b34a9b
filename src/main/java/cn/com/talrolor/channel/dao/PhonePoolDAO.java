/*
 * Loads the numbers of phone-pool groups whose data_type is 1 into a map from phone to city.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PhonePoolDAO extends BaseDAO {
	/**
	 * 获取号码池号码集
	 * @return
	 */
	public static Map<String,String> getPhonePool(){
		Connection conn = null;
		PreparedStatement stmt = null;
		Map<String,String> map = new HashMap<String,String>();
		try {
			conn = DbUtil.getConnection();
			String hql = "select sp.id,phone,sp.gid,sp.city from sms_phonepool sp,sms_phonepool_group spg where sp.gid=spg.id and spg.data_type=1 order by updatetime";
			stmt = conn.prepareStatement(hql);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				String phone = rs.getString(2);
				String city = rs.getString(4);
				// Rows arrive in updatetime order, so for a phone listed twice, the later row's
				// city overwrites the earlier one.
				map.put(phone, city);
			}
		} catch (Exception e) {
			// Any exception, not only SQLException, makes the method return null rather than a
			// partial map.
			e.printStackTrace();
			return null;
		}finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	
	@Override
	public void init() throws SQLException {

	}

}
