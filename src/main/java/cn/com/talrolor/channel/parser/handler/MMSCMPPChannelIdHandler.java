/*
 * Caches each MMS CMPP channel id with its content format, loaded from the channel table, for
 * lookup by other code through the shared instance. run reloads the whole map every minute while
 * the inherited stop flag is false, sleeping before each load. Until process is called directly or
 * the first minute passes, the map is the empty one set at construction. Each reload builds a
 * fresh map and swaps the volatile reference, so readers see either the old map or the new map
 * whole.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MMSCMPPChannelIdHandler extends HookThread {
	private static Logger log = LoggerFactory.getLogger(MMSCMPPChannelIdHandler.class);
	// 通道ID:彩信内容格式
	private volatile Map<String, String> channels = new ConcurrentHashMap<String, String>();
	private static MMSCMPPChannelIdHandler mmscmppChannelId = new MMSCMPPChannelIdHandler();

	public static MMSCMPPChannelIdHandler gechannelIdHandler() {
		return mmscmppChannelId;
	}

	public void process() {
		try {
			this.read();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void run() {
		while (!stop) {
			try {
				Thread.sleep(1 * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			this.process();
		}
	}

	private void read() {
		try {
			Map<String, String> mmscmppChannel = MMSCMPPChannelIdHandler.getMMSCMPPChannel();
			// A null result means the query failed, so the previous map is kept. An empty map,
			// from a table with no matching rows, does replace it.
			if (mmscmppChannel != null) {
				this.channels = mmscmppChannel;
				log.info("MMSCMPPchannel info size:" + this.channels.size());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static Map<String, String> getMMSCMPPChannel() {

		Connection conn = null;
		PreparedStatement selectStatement = null;
		Map<String, String> channelIds = new HashMap<String, String>();
		try {
			conn = DbUtil.getConnection();
			// 从数据库中加载信息
			selectStatement = conn.prepareStatement(
					"select id,mmsContentFormat from sms_send_channel_info where status=1 and protocol_type = 20");
			ResultSet rs = selectStatement.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				String mmsContentFormat = rs.getString(2);
				// A repeated id keeps the format from the last row read.
				channelIds.put(id, mmsContentFormat);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error(e.getMessage(), e);
			}
		}

		return channelIds;
	}

	public String getChannels(String channel) {
		// Null is returned both for an unknown channel and for a channel whose stored format is
		// null.
		if (this.channels != null && this.channels.containsKey(channel)) {
			return this.channels.get(channel);
		}
		return null;
	}

	public Map<String, String> getChannels() {
		return channels;
	}

	public void setChannels(Map<String, String> channels) {
		this.channels = channels;
	}

}
