package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SP main-account money balance (sms_sp_money). allnumber is in 1/10000 of a money unit, as for
 * the sub-account inter_money in SmsSpReturnFeeSubAccountDAO.updateSpCharge.
 */
public class CheckSpMoneyDAO {

	protected static Logger logger = LoggerFactory.getLogger(CheckSpMoneyDAO.class);

	/**
	 * "returnAmount" adds the amount back; any other operateType (normally blank) deducts it.
	 */
	public int updateSpCharge(JSONObject model) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String op = "returnAmount".equals(model.getString("operateType")) ? "+" : "-";
		String sql = "update sms_sp_money set money=IFNULL(money,0)" + op + "? where spid=?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			long money = model.getLongValue("allnumber");
			stmt.setBigDecimal(1, BigDecimal.valueOf(money, 4));
			stmt.setLong(2, model.getLongValue("spId"));
			return stmt.executeUpdate();
		} catch (Exception e) {
			logger.error("CheckSpMoneyDAO|updateSpCharge|" + model + "_" + e.getMessage(), e);
			return 0;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}
}
