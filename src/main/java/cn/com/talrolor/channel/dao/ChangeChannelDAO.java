/*
 * Writes one channel-switch task row into sms_change_channel_task from a JSON model, using REPLACE
 * INTO so an existing row with the same key is replaced. It opens its own connection instead of
 * using the inherited insert cycle, and init() is empty.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ChangeChannelDAO extends BaseDAO{

	/**
	 * Hides BaseDAO's logger, so methods here log through commons-logging.
	 */
	protected static Log logger = LogFactory.getLog(ChangeChannelDAO.class);

	@Override
	public void init() throws SQLException {
		
	}

	/**
	 * Returns the update count, or 0 when no connection is available or any step fails; errors are
	 * logged, not thrown.
	 */
	public int changeChannel(JSONObject model) {
        Connection conn = null;
        PreparedStatement stmt = null;
        String task_sql = null;
        int result = 0;
        model.getString("operateType");
        task_sql = "replace into sms_change_channel_task (task_id, mobile_pa_id, unicom_pa_id, telcom_pa_id, mobile_callmdn, unicom_callmdn, telcom_callmdn, sp_id) values (?, ?, ?, ?, ?, ?, ?, ?)";
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                logger.error("AuditTaskThread changeChannel error: conn is null");
            }else {
                stmt = conn.prepareStatement(task_sql);
                stmt.setLong(1, model.getLongValue("taskid"));
                // A missing operator id binds SQL NULL; the telecom id comes from the key
                // telecom_pa_id.
                if (model.getInteger("mobile_pa_id") == null) {
                    stmt.setNull(2, Types.INTEGER);
                }else {
                    stmt.setInt(2, model.getInteger("mobile_pa_id"));
                }
                if (model.getInteger("unicom_pa_id") == null) {
                    stmt.setNull(3, Types.INTEGER);
                } else {
                    stmt.setInt(3, model.getInteger("unicom_pa_id"));
                }
                if (model.getInteger("telecom_pa_id") == null) {
                    stmt.setNull(4, Types.INTEGER);
                } else {
                    stmt.setInt(4, model.getInteger("telecom_pa_id"));
				}
                
                // A null or empty call number binds SQL NULL.
                if (model.getString("mobile_callmdn") == null || "".equals(model.getString("mobile_callmdn")) ){
                    stmt.setNull(5, Types.INTEGER);
                } else {
                    stmt.setString(5, model.getString("mobile_callmdn"));
                }
                if (model.getString("unicom_callmdn") == null || "".equals(model.getString("unicom_callmdn"))) {
                    stmt.setNull(6, Types.INTEGER);
                } else {
                    stmt.setString(6, model.getString("unicom_callmdn"));
                }
                if (model.getString("telecom_callmdn") == null || "".equals(model.getString("telecom_callmdn"))) {
                    stmt.setNull(7, Types.INTEGER);
                } else {
                    stmt.setString(7, model.getString("telecom_callmdn"));
                }
                // spid is unboxed into setInt, so a model without it fails here and the method
                // returns 0.
                stmt.setInt(8, model.getInteger("spid"));
                logger.info("AuditTaskThread sql:" + task_sql);
			result = stmt.executeUpdate();
		}
        } catch (Exception e) {
            logger.error("AuditTaskThread error:" + model + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return result;
    }
	
}
