package cn.com.talrolor.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Properties;

import org.logicalcobwebs.proxool.ProxoolFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBC connections from one Proxool pool on the MySQL database named by the db_* settings.
 * configure() registers the pool once; getConnection() registers it on first use too, for starts
 * that never call configure(). A connection's close() hands it back to the pool.
 */
public class DbUtil {
	private static Logger log = LoggerFactory.getLogger(DbUtil.class);
	private static final String ALIAS = "sms";
	private static boolean configured = false;

	public static synchronized void configure() {
		if (configured) {
			return;
		}
		try {
			Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
			Properties p = new Properties();
			p.setProperty("user", SystemMessage.getString("db_user"));
			p.setProperty("password", SystemMessage.getString("db_password"));
			p.setProperty("proxool.minimum-connection-count", SystemMessage.getString("db_min_conn", "2"));
			// RedisMain's hundred-odd threads ask for their first connection together: as many may be built at once.
			String max = SystemMessage.getString("db_max_conn", "200");
			p.setProperty("proxool.maximum-connection-count", max);
			p.setProperty("proxool.simultaneous-build-throttle", max);
			p.setProperty("proxool.house-keeping-test-sql", "SELECT 1");
			ProxoolFacade.registerConnectionPool("proxool." + ALIAS + ":" + SystemMessage.getString("db_driver")
					+ ":" + SystemMessage.getString("db_url"), p);
			// The starts shut the pool down themselves; RedisMain's hook still lets threads use it.
			ProxoolFacade.disableShutdownHook();
			configured = true;
		} catch (Exception e) {
			log.error("configure db pool error", e);
		}
	}

	public static Connection getConnection() {
		configure();
		try {
			return DriverManager.getConnection("proxool." + ALIAS);
		} catch (Exception e) {
			log.error("get jdbc connection error", e);
			return null;
		}
	}

	/** Closes the statement, then hands the connection back with autocommit restored; either may be null. */
	public static void closeDbConnection(Connection conn, Statement stmt) {
		try {
			if (stmt != null) {
				stmt.close();
			}
		} catch (Exception e) {
			log.error("close statement error", e);
		}
		try {
			if (conn != null) {
				if (!conn.getAutoCommit()) {
					conn.setAutoCommit(true);
				}
				conn.close();
			}
		} catch (Exception e) {
			log.error("close connection error", e);
		}
	}
}
