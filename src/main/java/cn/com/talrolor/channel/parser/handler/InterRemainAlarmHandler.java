/*
 * Watches one account's remaining balance against a configured threshold on its own thread. When
 * the balance is lower, it sends the configured SMS and email alarms and records each one in the
 * alarm log table. The run loop polls the DAO every scanTime minutes and uses a Redis counter per
 * account to allow at most one alarm round per hour. It then hands off to sendAlarmMessage, which
 * calls insertAlarmLog after each successful send. The running flag starts false, so
 * setRunning(true) must be called before start, or run returns at once; clearing the flag ends the
 * loop after the current sleep.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.RemainAlarmDAO;
import cn.com.talrolor.entry.InterRemainConfigEntity;
import cn.com.talrolor.entry.InterSpBanlanceEntity;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InterRemainAlarmHandler extends Thread {
	private final Logger logger = LoggerFactory.getLogger(InterRemainAlarmHandler.class);

	/**
	 * 告警模式：短信--手机号
	 */
	private static final int ALARM_TYPE_SMS = 1;
	/**
	 * 告警模式：邮箱
	 */
	private static final int ALARM_TYPE_EMAIL = 2;
	/**
	 * 剩余量提醒配置
	 */
	private volatile InterRemainConfigEntity config;

	public InterRemainAlarmHandler(InterRemainConfigEntity config) {
		this.config = config;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public InterRemainConfigEntity getConfig() {
		return config;
	}

	/**
	 * The field is volatile, so the running loop picks up the new config on its next pass,
	 * including its scan interval, threshold and recipients.
	 */
	public void setConfig(InterRemainConfigEntity config) {
		this.config = config;
	}

	private volatile boolean running = false;

	public static final long TIME_UNIT = 60 * 1000L;
	private final RemainAlarmDAO remainAlarmDao = new RemainAlarmDAO();

	private final String smsContent = SystemMessage.getString("alarmInterContent");

	private final String smtpServer = SystemMessage.getString("smtpServer");
	
	private final String name1 = SystemMessage.getString("name1");

	private final String password1 = SystemMessage.getString("passwd1");

	private final String title = SystemMessage.getString("title");

	@Override
	public void run() {
		logger.info("[interRemain] =====>>> start to monitor thread,spId:" + config.getSpId());

		// 不段循环检查用户剩余量
		while (running) {
			Integer scanTime = config.getScanTime();
			// 如果scanTime为空或者小于 0，则默认5分钟扫描一次
			int scanInterval = 5;
			// A null, zero or negative scanTime falls back to 5 minutes. For example, scanTime 10
			// gives a sleep of 10 * 60000 = 600000 ms.
			if (scanTime != null && scanTime > 0) {
				scanInterval = scanTime;
			}

			// 根据用户ID查询当前用户剩余量信息
			InterSpBanlanceEntity interSpBanlanceEntity = remainAlarmDao.queryInterSpBalance(config.getSpId());
			if (interSpBanlanceEntity != null && interSpBanlanceEntity.getBalance() != null) {
				/* 剩余量 */
				BigDecimal balance = interSpBanlanceEntity.getBalance();
				BigDecimal configBalance = config.getNumber();
				logger.info("[interRemain] balance: {}, configBalance: {}", balance, configBalance);

				if (balance.compareTo(configBalance) < 0) {
					String spId = interSpBanlanceEntity.getSpId();
					String spName = interSpBanlanceEntity.getSpName();

					// alarmInter_spId
					String alarmTipsKey = "alarmInter_" + spId;
					// The first increment creates the key with value 1, which is the only case
					// that sends the alarm and arms the one-hour expiry. With a 5-minute scan and
					// the balance staying low, the next eleven scans see 2 to 12 and only log. The
					// first scan after the key expires starts over at 1.
					Long val = JedisUtil.incr(alarmTipsKey);
					// 发送message
					if (val == 1) {
						// 设置1小时间隔，即每小时最多发一条提醒消息
						JedisUtil.expire(alarmTipsKey, 1 * 60 * 60);
						// 国际余额提醒
						sendAlarmMessage(spId, spName, balance, configBalance);
					}

					if (val > 1) {
						logger.info(
								"[interRemain] spId: {}, spName: {}, balance: {}, configBalance: {}, alarmTipsKey: {}国际余额提醒超过一小时一次,不提醒",
								spId, spName, balance, configBalance, alarmTipsKey);
					}
				}
			}

			try {
				Thread.sleep(scanInterval * TIME_UNIT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 发送提醒消息
	 */
	private void sendAlarmMessage(String spId, String spName, BigDecimal balance, BigDecimal configBalance) {
		String mobiles = config.getMdn();
		String emails = config.getEmail();

		// {1} takes the account name, with null becoming empty, and {2} takes the threshold rather
		// than the current balance. The same text goes out by both SMS and email.
		String sendSmsContent = smsContent.replace("{1}", StringUtils.defaultString(spName)).replace("{2}", configBalance.toString());

		if (StringUtils.isNotEmpty(mobiles)) {
			// 短信告警
			String[] mdnArr = mobiles.split(",");
			for (String mdn : mdnArr) {
				// Each recipient has its own try, so a failing send is logged and the loop moves
				// on. A log row is written only when the send returns without throwing.
				try {
					AlarmUtil.sendSms(sendSmsContent, mdn);

					// 记录告警日志
					boolean alarmState = insertAlarmLog(ALARM_TYPE_SMS, sendSmsContent, mdn);
					logger.info("[interRemain] send sms success, spId:{}, mobile: {}, content: {}, alarm log state:{}",
							spId, mdn, sendSmsContent, alarmState);
				} catch (Exception e) {
					logger.error("[interRemain] send sms error, spId:{}, mobile: {}, content: {}", spId, mdn,
							sendSmsContent);
				}
			}
		}

		if (StringUtils.isNotEmpty(emails)) {
			// 邮件告警
			String[] emailArr = config.getEmail().split(",");
			for (String email : emailArr) {

				try {
					AlarmUtil.sendEmail(sendSmsContent, smtpServer, name1, password1, email, title);

					// 记录告警日志
					boolean alarmState = insertAlarmLog(ALARM_TYPE_EMAIL, sendSmsContent, email);
					logger.info("[interRemain] send email success, spId:{}, email: {}, content: {}, alarm log state:{}",
							spId, email, sendSmsContent, alarmState);
				} catch (Exception e) {
					logger.error("[interRemain] send email error, spId:{}, email: {}, content: {}", spId, email,
							sendSmsContent);
				}
			}
		}
	}

	private boolean insertAlarmLog(int alarmType, String alarmContent, String alarmObject) {
		Connection conn = null;
		PreparedStatement ps = null;
		// ALARM_TYPE is fixed in the statement, while the first parameter fills ALARM_OBJECT_TYPE
		// with 1 for SMS or 2 for email.
		String sql = "INSERT INTO ALARM_LOG(ALARM_TYPE, ALARM_OBJECT_TYPE, ALARM_CONTENT, ALARM_OBJECT, ALARM_TIME) VALUES(5, ?, ?, ?,sysdate())";
		try {
			conn = DbUtil.getConnection();
			if (conn == null) {
				logger.error("[interRemain] insertAlarmLog error: conn is null");
				return false;
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1, alarmType);
			ps.setString(2, alarmContent);
			ps.setString(3, alarmObject);
			int result = ps.executeUpdate();
			if (result > 0) {
				return true;
			}

		} catch (Exception e) {
			logger.error("[interRemain] insertAlarmLog error:" + sql, e);
		} finally {
			try {
				if (ps != null)
					ps.close();
				if (conn != null)
					conn.close();
			} catch (Exception e) {
				logger.error("[interRemain] insertAlarmLog error:" + sql, e);
			}
		}

		// False covers a null connection, zero rows inserted and any exception. In every case the
		// statement is closed before the connection.
		return false;
	}

}
