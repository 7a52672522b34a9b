/*
 * Reads and writes SP billing data over JDBC, with one DbUtil connection per call. Each method
 * opens a connection and returns a neutral value (an empty map, null, 0 or nothing) when none is
 * available. Otherwise it binds its parameters into a prepared statement, logs and swallows any
 * exception, and releases the connection and statement in finally. The sms_sp_charge methods work
 * on rows keyed by sp_id: querySpChargeCount counts them, insertSpCharge creates one with the
 * starting leftover, and updateSpCharge adds to it.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.ChargeEntity;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncBalanceDAO {
	
	private final Logger logger = LoggerFactory.getLogger(SyncBalanceDAO.class);
	
	
	/**
	 * Returns the first sp_history_price row matching both id and spId as a map from column name
	 * to string value. A missing row gives an empty HashMap. A missing connection or any exception
	 * gives Collections.emptyMap(), which rejects puts, so callers should only read the result.
	 */
	public Map<String, String> getUpdatePriceRecord(String id, String spId) {
		
		Connection connection = null;
		PreparedStatement  preparedStatement = null;

		String sql = "select sp_price, createtime, effecttime, otype, user, status, province, old_price from sp_history_price where id = ? and spid = ? limit 1";

		try {
			connection = DbUtil.getConnection();
			
			if (Objects.isNull(connection)) {
				logger.error("getUpdatePriceRecord get connection is null, id:"+ id);
				return Collections.emptyMap();
			}
			
			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, id);
			preparedStatement.setString(2, spId);

			final ResultSet resultSet = preparedStatement.executeQuery();
			Map<String, String> map = new HashMap<>();
			// A SQL NULL column is stored as a null value under its key rather than leaving the
			// key out.
			if (resultSet.next()) {
				map.put("sp_price", resultSet.getString("sp_price"));
				map.put("createtime", resultSet.getString("createtime"));
				map.put("effecttime", resultSet.getString("effecttime"));
				map.put("otype", resultSet.getString("otype"));
				map.put("user", resultSet.getString("user"));
				map.put("status", resultSet.getString("status"));
				map.put("province", resultSet.getString("province"));
				map.put("old_price", resultSet.getString("old_price"));
			}
			
			return map;
		} catch (Exception e) {
			logger.error("getUpdatePriceRecord exception,id:" + id + ",sql:" + sql, e);
		} finally {
			// Runs on every exit, including the early return for a null connection.
			DbUtil.closeDbConnection(connection, preparedStatement);
		}
		
		return Collections.emptyMap();
	}


    /**
	 * @note 查询sp的is_api_billing标识
	 * @param spId
	 * @return null:查询异常或无记录 否则为is_api_billing的值
	 * */
	public Integer validSpIsPreFee(String spId) {
		Connection connection = null;
		PreparedStatement  preparedStatement = null;
		String sql = "select is_api_billing from sms_sp_info where id = ?";

		try {
			connection = DbUtil.getConnection();

			if (Objects.isNull(connection)) {
				logger.error("validSpIsPreFee get connection is null, spId:"+ spId);
				return null;
			}

			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setString(1, spId);

			final ResultSet resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {

				// getInt yields 0 for a SQL NULL is_api_billing, so a null column and a stored 0
				// both come back as 0. Only a missing row or a failure gives null.
				return resultSet.getInt("is_api_billing");
			}

		} catch (Exception e) {
			logger.error("validSpIsPreFee exception,spId:" + spId + ",sql:" + sql, e);
		} finally {
			DbUtil.closeDbConnection(connection, preparedStatement);
		}

		return null;
	}

	/**
	 * A result of 0 means either no matching rows or a failure (no connection, a non-numeric spId,
	 * or an SQL error), and the caller cannot tell these apart.
	 */
	public int querySpChargeCount(ChargeEntity chargeEntity) {
		Connection connection = null;
		PreparedStatement  preparedStatement = null;
		String sql = " select count(1) from sms_sp_charge where sp_id = ?";

		try {
			connection = DbUtil.getConnection();

			if (Objects.isNull(connection)) {
				logger.error("querySpChargeCount get connection is null, spId:"+ chargeEntity.getSpId());
				return 0;
			}

			preparedStatement = connection.prepareStatement(sql);
			// The SP id is held as a string but bound as an int. A value such as "12a" throws
			// NumberFormatException inside the try, ends in the catch, and the method returns 0.
			preparedStatement.setInt(1, Integer.parseInt(chargeEntity.getSpId()));

			final ResultSet resultSet = preparedStatement.executeQuery();

			if (resultSet.next()) {

				return resultSet.getInt(1);
			}

		} catch (Exception e) {
			logger.error("query sp charge count exception:" + sql + ",spId:" + chargeEntity.getSpId());
		} finally {
			DbUtil.closeDbConnection(connection, preparedStatement);
		}

		return 0;
	}


	/**
	 * Creates the sms_sp_charge row with max_num and use_num at 0 and leftover_num set to the
	 * balance after the charge. Failures are only logged, so the caller gets no signal whether the
	 * row was written.
	 */
	public void insertSpCharge(ChargeEntity chargeEntity) {
		Connection connection = null;
		PreparedStatement  preparedStatement = null;
		String sql = "insert into sms_sp_charge (sp_id,max_num,use_num,leftover_num,effect_month) values (?,?,?,?,?)";

		try {
			connection = DbUtil.getConnection();

			if (Objects.isNull(connection)) {
				logger.error("insertSpCharge get connection is null, spId:"+ chargeEntity.getSpId());
				return;
			}

			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setInt(1, Integer.parseInt(chargeEntity.getSpId()));
			preparedStatement.setInt(2, 0);
			preparedStatement.setInt(3, 0);
			preparedStatement.setLong(4, chargeEntity.getChargeAfterNum());
			preparedStatement.setString(5, chargeEntity.getEffectTime());

			final int state = preparedStatement.executeUpdate();

			if (state > 0) {
				logger.info("insert sp charge success,spId:" + chargeEntity.getSpId());
			}

		} catch (Exception e) {
			logger.error("query sp charge count exception:" + sql + ",spId:" + chargeEntity.getSpId());
		} finally {
			DbUtil.closeDbConnection(connection, preparedStatement);
		}
	}

	/**
	 * Adds getChargeNum to leftover_num inside the SQL itself, so the read and the add happen in
	 * one statement. For example, a leftover of 100 and a charge of 50 leaves 150, and a negative
	 * charge lowers it. If no row exists for the SP, no rows change and nothing is logged.
	 */
	public void updateSpCharge(ChargeEntity chargeEntity) {
		Connection connection = null;
		PreparedStatement  preparedStatement = null;
		String sql = " update sms_sp_charge c set c.leftover_num = c.leftover_num + ? where c.sp_id = ?";

		try {
			connection = DbUtil.getConnection();

			if (Objects.isNull(connection)) {
				logger.error("updateSpCharge get connection is null, spId:"+ chargeEntity.getSpId());
				return;
			}

			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setLong(1, chargeEntity.getChargeNum());
			preparedStatement.setInt(2, Integer.parseInt(chargeEntity.getSpId()));

			final int state = preparedStatement.executeUpdate();

			if (state > 0) {
				logger.info("update sp charge success,spId:" + chargeEntity.getSpId());
			}

		} catch (Exception e) {
			logger.error("updateSpCharge exception:" + sql + ",spId:" + chargeEntity.getSpId(), e);
		} finally {
			DbUtil.closeDbConnection(connection, preparedStatement);
		}
	}


    /**
     * Appends one sms_charge_record row. Both charge_time and pay_time take getCreateTime, and
     * productid and pay_type are fixed at 1 and 2 rather than taken from the entity.
     */
    public void insertChargeRecord(ChargeEntity chargeEntity) {
		Connection connection = null;
		PreparedStatement  preparedStatement = null;
		String sql = " insert into sms_charge_record(sp_id,chargenum,chargeopeartor,productid,descption,amount,price,type,chargeafternum,charge_time,pay_time,pay_type) value (?,?,?,?,?,?,?,?,?,?,?,?)";

		try {
			connection = DbUtil.getConnection();

			if (Objects.isNull(connection)) {
				logger.error("insertChargeRecord get connection is null, spId:"+ chargeEntity.getSpId());
				return;
			}

			preparedStatement = connection.prepareStatement(sql);
			preparedStatement.setInt(1, Integer.parseInt(chargeEntity.getSpId()));
			preparedStatement.setLong(2, chargeEntity.getChargeNum());
			preparedStatement.setString(3, chargeEntity.getOperator());
			preparedStatement.setInt(4, 1);
			preparedStatement.setString(5, chargeEntity.getDescription());
			preparedStatement.setFloat(6, chargeEntity.getAmount());
			preparedStatement.setBigDecimal(7, chargeEntity.getPrice());
			preparedStatement.setInt(8, chargeEntity.getType());
			preparedStatement.setLong(9, chargeEntity.getChargeAfterNum());
			preparedStatement.setString(10, chargeEntity.getCreateTime());
			preparedStatement.setString(11, chargeEntity.getCreateTime());
			preparedStatement.setInt(12, 2);

			final int state = preparedStatement.executeUpdate();

			if (state > 0) {
				logger.info("insert sp charge record success,spId:" + chargeEntity.getSpId());
			}

		} catch (Exception e) {
			logger.error("insert sp charge record exception:" + sql + ",spId:" + chargeEntity.getSpId());
		} finally {
			DbUtil.closeDbConnection(connection, preparedStatement);
		}
	}

}
