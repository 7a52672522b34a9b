/*
 * Holds the SQL and bind order for adding per-channel, per-SP submit and arrive counts to an
 * existing summary row. It also offers two static lookups that read the channel list, weights and
 * modify time of an active SMS or MMS channel group. init copies the static UPDATE text and bind
 * definitions into the inherited insertSql and defines fields. Each lookup opens its own DbUtil
 * connection and closes it before returning.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SmsSpChannelDAO extends BaseDAO{
	protected static Log logger = LogFactory.getLog(SmsSpChannelDAO.class);
	
	/**
	 * Order matches the placeholders of the statement below: six counter increments, then
	 * STAT_TIME, CHANNELID and SPID for the WHERE clause.
	 */
	private static final BindDefine[] bindDefines = new BindDefine[] {
		new BindDefine("SUBMIT_TOTAL", 5,10),
		new BindDefine("SUBMIT_SUCC", 5,10),
		new BindDefine("SUBMIT_FAIL", 5,10),
		new BindDefine("ARRIVE_TOTAL", 5,10),
		new BindDefine("ARRIVE_SUCC", 5,10),
		new BindDefine("ARRIVE_FAIL", 5,10),
		new BindDefine("STAT_TIME", 1,20),
		new BindDefine("CHANNELID", 5,10),
		new BindDefine("SPID", 5,10),
	};

	/**
	 * Adds the given counts to a row already keyed by STAT_TIME, CHANNELID and SPID; no row is
	 * created when none matches. The last five counters go through COALESCE, so a NULL column
	 * counts as 0.
	 */
	private static final String insertSqlCode = "UPDATE SMS_SP_CHANNEL_SUMMARY SET " +
			"SUBMIT_TOTAL=SUBMIT_TOTAL+?, SUBMIT_SUCC=COALESCE(SUBMIT_SUCC,0)+?, SUBMIT_FAIL=COALESCE(SUBMIT_FAIL,0)+?, " +
			"ARRIVE_TOTAL=COALESCE(ARRIVE_TOTAL,0)+?, ARRIVE_SUCC=COALESCE(ARRIVE_SUCC,0)+?, ARRIVE_FAIL=COALESCE(ARRIVE_FAIL,0)+? " +
			"WHERE STAT_TIME=? AND CHANNELID=? AND SPID=?";
	
	
	
	@Override
	public void init()throws SQLException {
		//初始化insert sql code
		//初始化define,必须按照字段顺贯性
		this.insertSql = SmsSpChannelDAO.insertSqlCode;
		this.defines = bindDefines;
	}
	
	/**
	 * 从数据库中加载通道组分发的通道id和权重值
	 * @return
	 */
	public static Map<String,String> getGroupChannelsAndWeightFromDB(int groupId){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		// The map stays empty when the group has no row with status '1' or when the query throws,
		// so callers must check for missing keys. Otherwise it holds channels, weight and
		// modifyTime as raw strings, any of which may be null.
		Map<String,String> map = new HashMap<String,String>();
		try {
			String sql = "SELECT channels,weight,modifyTime from sms_channel_group where id =? AND `status` = '1'  LIMIT 1";
			conn = DbUtil.getConnection(); //连接到数据库
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setInt(1, groupId);
			ResultSet rs = selectStatement.executeQuery();
			if(rs.next()){
				map.put("channels", rs.getString(1));
				map.put("weight", rs.getString(2));
				map.put("modifyTime", rs.getString(3));
			}
		}
		catch (Exception e) {
				e.printStackTrace();
		}
		finally{
				try {
					if(selectStatement != null)
						selectStatement.close();
					if(conn != null)
						conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e.getMessage(),e);
				}
		}
		return map;
	}
	
	
	/**
	 * 从数据库中加载通道组分发的通道id和权重值
	 * @return
	 */
	public static Map<String,String> getMmsGroupChannelsAndWeightFromDB(int groupId){
		Connection conn = null;
		PreparedStatement selectStatement = null;
		// Same lookup and empty-map rules as the SMS version, but reads mms_channel_group.
		Map<String,String> map = new HashMap<String,String>();
		try {
			String sql = "SELECT channels,weight,modifyTime from mms_channel_group where id =? AND `status` = '1'  LIMIT 1";
			conn = DbUtil.getConnection(); //连接到数据库
			selectStatement = conn.prepareStatement(sql);
			selectStatement.setInt(1, groupId);
			ResultSet rs = selectStatement.executeQuery();
			if(rs.next()){
				map.put("channels", rs.getString(1));
				map.put("weight", rs.getString(2));
				map.put("modifyTime", rs.getString(3));
			}
		}
		catch (Exception e) {
				e.printStackTrace();
		}
		finally{
				try {
					if(selectStatement != null)
						selectStatement.close();
					if(conn != null)
						conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e.getMessage(),e);
				}
		}
		return map;
	}

	
	
}
