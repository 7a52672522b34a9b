package cn.com.talrolor.util;

import cn.com.talrolor.channel.parser.handler.MMSReturnCodeReSendHandler;
import cn.com.talrolor.channel.summary.SpMmsReturnFeeThread;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MMS counterparts of the SMS helpers used when failed messages are sent again.
 */
public class MmsFailAgainUtil {
	private static final Logger logger = LoggerFactory.getLogger(MmsFailAgainUtil.class);

	private static final FastDateFormat fdf_day = FastDateFormat.getInstance("yyyyMMdd");
	private static final FastDateFormat fdf_month = FastDateFormat.getInstance("yyyyMM");
	private static final String CHARGE_LEFTOVER_MMS = "CHARGE_LEFTOVER_MMS_";
	private static final String OPERATOR_DAY_SEND_MMS = "OPERATOR_DAY_SEND_MMS_";
	private static final String OPERATOR_MONTH_SEND_MMS = "OPERATOR_MONTH_SEND_MMS_";

	/**
	 * MMS copy of SpChargeHandler.validDayMonthChargeOperate: deducts allnumber from the Redis
	 * balance CHARGE_LEFTOVER_MMS_<spId>, adds it back when the check fails, and on success books
	 * the deduction and the day/month usage (keys from dateStr, yyyy-MM-dd) through
	 * SpMmsReturnFeeThread. A day or month limit of "0" means no limit.
	 * @return 0 passed, 1 balance too low or not set up, 2 day limit, 3 month limit, 4 both, -1 error
	 */
	public static int chargeValidMms(String spId, int allnumber, String userId, String dayLimit, String monthLimit, String dateStr) {
		try {
			String chargeKey = CHARGE_LEFTOVER_MMS + spId;
			Date date = DateUtils.parseDate(dateStr, new String[]{"yyyy-MM-dd"});
			String daySendKey = OPERATOR_DAY_SEND_MMS + spId + "_" + userId + "_" + fdf_day.format(date);
			String monthSendKey = OPERATOR_MONTH_SEND_MMS + spId + "_" + userId + "_" + fdf_month.format(date);

			String remainStr = JedisUtil.get(chargeKey);
			if (StringUtils.isBlank(remainStr)) {
				logger.info("企业[{}]未进行企业彩信发送条数初始化设置", spId);
				return 1;
			}
			int chargeFlag = 1;
			int daySendFlag = 1;
			int monthSendFlag = 1;
			long nowRemain = JedisUtil.incrBy(chargeKey, -allnumber);
			if (nowRemain >= 0) {
				chargeFlag = 0;
				if (Long.valueOf(dayLimit) == 0) {
					daySendFlag = 0;
				}
				if (Long.valueOf(monthLimit) == 0) {
					monthSendFlag = 0;
				}
			} else {
				logger.info("企业[{}]彩信余额不足", spId);
			}
			if (chargeFlag == 0 && daySendFlag == 0 && monthSendFlag == 0) {
				logger.info("chargeKey:" + chargeKey + ",remain:" + remainStr + ",deduct:" + allnumber + ",nowRemain:" + nowRemain);
				JSONObject json = new JSONObject();
				json.put("spId", Long.valueOf(spId));
				json.put("userId", "");
				json.put("allnumber", (long) allnumber);
				SpMmsReturnFeeThread.updateSpFee(json);
				json.put("daySendKey", daySendKey);
				SpMmsReturnFeeThread.updateSpDayUserd(json);
				json.remove("daySendKey");
				json.put("monthSendKey", monthSendKey);
				SpMmsReturnFeeThread.updateSpMonthUserd(json);
				return 0;
			}
			nowRemain = JedisUtil.incrBy(chargeKey, allnumber);
			logger.info("deduct fail chargeKey:" + chargeKey + ",remain:" + remainStr + ",addcharge:" + allnumber + ",nowRemain:" + nowRemain);
			if (chargeFlag == 1) {
				return 1;
			} else if (daySendFlag == 1 && monthSendFlag == 0) {
				return 2;
			} else if (daySendFlag == 0 && monthSendFlag == 1) {
				return 3;
			}
			return 4;
		} catch (Exception e) {
			logger.error(spId + "," + allnumber + ",dateStr:" + dateStr + "_" + e.getMessage(), e);
			return -1;
		}
	}

	/**
	 * protocol_type of the MMS channel as text ("4" http, "20" cmpp); null when the channel is
	 * unknown or has none.
	 */
	public static String getMmsChannelType(String channelId) {
		Connection conn = null;
		PreparedStatement ps = null;
		try {
			conn = DbUtil.getConnection();
			ps = conn.prepareStatement("select protocol_type from mms_send_channel_info where id = ?");
			ps.setString(1, channelId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString(1);
			}
		} catch (Exception e) {
			logger.error("getMmsChannelType_" + channelId + "_" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
		return null;
	}

	public static String getMmsChannelTid(String channelId, String localTid) {
		return MMSReturnCodeReSendHandler.getMmsChannelTid(channelId, localTid);
	}
}
