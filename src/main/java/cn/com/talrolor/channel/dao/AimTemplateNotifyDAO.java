/*
 * Applies template audit notifications to kp_template_remote, and on approval also marks the
 * linked aim_template_local rows. Each notification is a Map with tid, stat, desc, channelid and,
 * for material, local_template. When desc is "material", the row is found by channel and local_id:
 * stat "0" stores tid as its remote_id, and any other stat sets audit 2 with tid as the reason.
 * Otherwise tid is split into factory and template id, and the row with that channel and remote_id
 * gets stat, desc and factory_info. Stat "1" then runs updateLocalTemplateSucc. Each method opens
 * and closes its own connection.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimTemplateNotifyDAO extends BaseDAO {

	protected static Logger logger = LoggerFactory.getLogger(AimTemplateNotifyDAO.class);

	/**
	 * An empty define list is handed to the base class by init.
	 */
	private static final BindDefine[] this_defines = {
	};

	/**
	 * FastDateFormat is thread-safe, so a shared static instance works across calls.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");

	private static final String insertSqlCode = " ";

	@Override
	public void init() throws SQLException {
		// String.format ignores arguments that have no matching specifier, so insertSql is set to
		// insertSqlCode exactly as written.
		insertSql = String.format(insertSqlCode, fdf.format(new Date()));
		defines = this_defines;
	}

	public boolean update(Map record) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		String tid;
		String stat;
		String desc;
		String channelid;
		try {
			tid = (String) record.get("tid");
			stat = (String) record.get("stat");
			desc = (String) record.get("desc");
			channelid = (String) record.get("channelid");
			logger.info("tid:" + tid + ",stat:" + stat + ",desc:" + desc+",channelid："+channelid);
			// Calling equals on the constant means a null desc falls through to the else branch
			// instead of throwing.
			if ("material".equals(desc)) {
				if ("0".equals(stat)) {
					// local_template is read only in the material branches, where it selects the
					// row by local_id.
					String local_template = (String) record.get("local_template");
					conn = DbUtil.getConnection();
					StringBuffer sb = new StringBuffer();
					sb.append("UPDATE kp_template_remote set remote_id =?");
					sb.append(" where channel_id=?");
					sb.append(" and local_id=?");
					String updateSqlCode = sb.toString();
					logger.info("sql:" + updateSqlCode);
					selectStatement = conn.prepareStatement(updateSqlCode);
					selectStatement.setString(1, tid);
					selectStatement.setString(2, channelid);
					selectStatement.setString(3, local_template);
					selectStatement.execute();
					b = true;
				} else {
					String local_template = (String) record.get("local_template");
					conn = DbUtil.getConnection();
					StringBuffer sb = new StringBuffer();
					// The reason column receives tid, not desc.
					sb.append("UPDATE kp_template_remote set audit=2,reason =?");
					sb.append(" where channel_id=?");
					sb.append(" and local_id=?");
					String updateSqlCode = sb.toString();
					logger.info("sql:" + updateSqlCode);
					selectStatement = conn.prepareStatement(updateSqlCode);
					selectStatement.setString(1, tid);
					selectStatement.setString(2, channelid);
					selectStatement.setString(3, local_template);
					selectStatement.execute();
					b = true;
				}
			} else {
				// tid is either "factory:templateId" or a bare template id
				String[] group2 = tid.split(":");
				String factory = "";
				String tempId = "";
				// "F:123" gives factory "F" and tempId "123". "123" gives factory "" and tempId
				// "123". For "a:b:c" only the first two parts are used. A null tid throws inside
				// the try, so the method returns false.
				if (group2.length >= 2) {
					factory = group2[0];
					tempId = group2[1];
				} else {
					tempId = tid;
				}
				conn = DbUtil.getConnection();
				// A null desc is stored as an empty reason instead of NULL.
				if (desc == null) {
					desc = "";
				}

				StringBuffer sb = new StringBuffer();
				sb.append("UPDATE kp_template_remote set audit =?,reason =?,factory_info=?");
				sb.append(" where channel_id=?");
				sb.append(" and remote_id=?");
				String updateSqlCode = sb.toString();
				logger.info("sql:" + updateSqlCode);
				selectStatement = conn.prepareStatement(updateSqlCode);
				selectStatement.setString(1, stat);
				selectStatement.setString(2, desc);
				selectStatement.setString(3, factory);
				selectStatement.setString(4, channelid);
				selectStatement.setString(5, tempId);
				selectStatement.execute();
				// Apart from the local update below, the result is true whenever no exception occurs,
				// even if no row matched, because execute()'s update count is not checked.
				b = true;
				// Only stat "1" propagates approval to the local template. That call uses its own
				// connection while this one is still open, and its result becomes the result here.
				if ("1".equals(stat)) {
					b = updateLocalTemplateSucc(tempId,channelid,factory);
				}
			}
		} catch (Exception e) {
			b = false;
			logger.error(e.getMessage(), e);
		}  finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return b;
	}
	
	/**
	 * Returns true without touching the database when either id is null. It returns false only
	 * when an exception is thrown.
	 */
	public boolean updateLocalTemplateSucc(String remote_templateid,String channelid,String factory) {
		boolean b = true;
		Connection conn = null;
		PreparedStatement selectStatement = null;
		
		try {
			logger.info("updateAimLocalTemplateSucc rtid:" + remote_templateid + ",stat:succ"+",channelid："+channelid);
			if (remote_templateid != null && channelid != null) {
				conn = DbUtil.getConnection();
				StringBuffer sb = new StringBuffer();
				// The subquery maps the remote id back to local ids through kp_template_remote, so
				// every local template linked to that remote id on this channel gets status 2 and
				// the database's now() as modifyTime.
				sb.append("UPDATE aim_template_local set status=2,modifyTime=now(),factoryInfo=?"
						+ ",mobile_channel=?,unicom_channel=?,telecom_channel=?");
				sb.append(" where id in (select local_id from kp_template_remote where channel_id=?");
				sb.append(" and remote_id=?)");
				String updateSqlCode = sb.toString();
				logger.info("sql:" + updateSqlCode);
				selectStatement = conn.prepareStatement(updateSqlCode);
				selectStatement.setString(1, factory);
				// The channel id fills all three carrier columns and the subquery's channel_id,
				// which is why it is bound four times.
				selectStatement.setString(2, channelid);
				selectStatement.setString(3, channelid);
				selectStatement.setString(4, channelid);
				selectStatement.setString(5, channelid);
				selectStatement.setString(6, remote_templateid);
				selectStatement.execute();
				b = true;
			}
		} catch (Exception e) {
			b = false;
			logger.error(e.getMessage(), e);
		}  finally {
			// Close failures are logged and do not change b.
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}

				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return b;
	}


}
