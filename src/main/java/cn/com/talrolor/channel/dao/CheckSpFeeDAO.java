/*
 * Applies SP charging to the database. updateCharge moves the allnumber count in or out of a
 * balance column of sms_sp_charge. The sms_sp_user_charge methods keep usage rows keyed by the
 * model's daySendKey or monthSendKey. Every write reads the same model fields (allnumber, spId,
 * operateType), and isReturn flips the sign so that a return raises the balance and lowers the
 * usage. getSpUserCharge shows whether a usage row exists, since updateSpUserCharge changes
 * nothing on a missing key and insertSpUserCharge creates one.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SP main-account balance (sms_sp_charge) and the day/month usage rows (sms_sp_user_charge).
 * An operateType other than "returnAmount" (normally blank) deducts allnumber from the balance
 * and adds it to the usage; "returnAmount" does the reverse.
 */
public class CheckSpFeeDAO {

	protected static Logger logger = LoggerFactory.getLogger(CheckSpFeeDAO.class);

	/**
	 * 短信主账户余额
	 */
	public int updateSpCharge(JSONObject model) {
		return updateCharge("leftover_num", model);
	}

	/**
	 * 彩信主账户余额
	 */
	public int updateSpChargeMms(JSONObject model) {
		return updateCharge("mms_leftover_num", model);
	}

	private int updateCharge(String column, JSONObject model) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// column is one of the two fixed names passed by the public methods, and only the operator
		// changes per call. Example: allnumber 100 with a blank operateType runs
		// leftover_num=IFNULL(leftover_num,0)-100.
		String sql = "update sms_sp_charge set " + column + "=IFNULL(" + column + ",0)" + (isReturn(model) ? "+" : "-") + "? where sp_id=?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			// getLongValue gives 0 for a missing key, so a model without allnumber leaves the
			// balance unchanged.
			stmt.setLong(1, model.getLongValue("allnumber"));
			stmt.setLong(2, model.getLongValue("spId"));
			return stmt.executeUpdate();
		} catch (Exception e) {
			logger.error("CheckSpFeeDAO|updateCharge|" + model + "_" + e.getMessage(), e);
			return 0;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	/**
	 * Current usage stored under key, or null when there is no row yet.
	 */
	public String getSpUserCharge(String key) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement("select send_num from sms_sp_user_charge where charge_key=?");
			stmt.setString(1, key);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				// Returns send_num as text, so null means either no row or a null send_num.
				return rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("CheckSpFeeDAO|getSpUserCharge|" + key + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return null;
	}

	/**
	 * type "day" updates the row of daySendKey, "month" the row of monthSendKey.
	 */
	public int updateSpUserCharge(JSONObject model, String type) {
		Connection conn = null;
		PreparedStatement stmt = null;
		// Usage moves opposite to the balance: a normal charge adds allnumber and a return
		// subtracts it. Returns 0 when the key has no row yet.
		String sql = "update sms_sp_user_charge set send_num=IFNULL(send_num,0)" + (isReturn(model) ? "-" : "+") + "?,updatetime=now() where charge_key=?";
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setLong(1, model.getLongValue("allnumber"));
			// Example: type "day" reads the model's daySendKey; any other type reads
			// "<type>SendKey", which is null when absent.
			stmt.setString(2, model.getString(type + "SendKey"));
			return stmt.executeUpdate();
		} catch (Exception e) {
			logger.error("CheckSpFeeDAO|updateSpUserCharge|" + model + "_" + e.getMessage(), e);
			return 0;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	public int insertSpUserCharge(JSONObject model, String type) {
		Connection conn = null;
		PreparedStatement stmt = null;
		String sql = "insert into sms_sp_user_charge(charge_key,sp_id,type,send_num,updatetime) values(?,?,?,?,now())";
		long allnumber = model.getLongValue("allnumber");
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, model.getString(type + "SendKey"));
			stmt.setLong(2, model.getLongValue("spId"));
			stmt.setString(3, type);
			// A return written as the first usage row starts it negative; for example, allnumber
			// 20 with operateType returnAmount stores -20.
			stmt.setLong(4, isReturn(model) ? -allnumber : allnumber);
			return stmt.executeUpdate();
		} catch (Exception e) {
			logger.error("CheckSpFeeDAO|insertSpUserCharge|" + model + "_" + e.getMessage(), e);
			return 0;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
	}

	private static boolean isReturn(JSONObject model) {
		return "returnAmount".equals(model.getString("operateType"));
	}
}
