/*
 * Gives the tests one way to run parameterised SQL through DbUtil's connections, to reach Redis
 * through JedisUtil, to save and put back a file, and to poll for an effect that happens on
 * another thread. update and rows both bind their arguments through prepare, and both return the
 * connection and statement to DbUtil in finally, even when the statement fails. Any SQL failure is
 * rethrown unchecked with the SQL text as its message, so a failing test names the statement that
 * broke. read and restore are used as a pair around a test that rewrites a file.
 */
package cn.com.talrolor;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

/** Shared test helpers over the program's own pools: SQL on MariaDB, Redis access, waiting for an effect. */
public class TestSupport {

	/**
	 * Returns the affected-row count; the callers shown use it for cleanup deletes and ignore it,
	 * so matching zero rows is not an error.
	 */
	public static int update(String sql, Object... args) {
		Connection conn = DbUtil.getConnection();
		PreparedStatement ps = null;
		try {
			ps = prepare(conn, sql, args);
			return ps.executeUpdate();
		} catch (Exception e) {
			throw new RuntimeException(sql, e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}

	/**
	 * Reads the whole result into memory as one LinkedHashMap per row, so columns keep their
	 * select order; an empty result gives an empty list.
	 */
	public static List<Map<String, Object>> rows(String sql, Object... args) {
		Connection conn = DbUtil.getConnection();
		PreparedStatement ps = null;
		try {
			ps = prepare(conn, sql, args);
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				// JDBC numbers columns from 1, so the loop runs from 1 to the column count
				// inclusive.
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// The column label is used as the key, so an alias such as d in a select
					// becomes the key callers look up.
					row.put(md.getColumnLabel(i), rs.getObject(i));
				}
				rows.add(row);
			}
			return rows;
		} catch (Exception e) {
			throw new RuntimeException(sql, e);
		} finally {
			DbUtil.closeDbConnection(conn, ps);
		}
	}

	/**
	 * Binds args in order to the ? placeholders; JDBC parameter indexes start at 1, so args[0]
	 * goes to index 1.
	 */
	private static PreparedStatement prepare(Connection conn, String sql, Object... args) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			ps.setObject(i + 1, args[i]);
		}
		return ps;
	}

	/**
	 * Each call hands out a Jedis that the caller must close, which every caller here does with
	 * try-with-resources.
	 */
	public static Jedis redis() {
		return JedisUtil.getJedis();
	}

	/** A task id as the program makes them: today's yyMMddHHmm, then 8 random digits (counters take the day from it). */
	public static String taskId() {
		// nextInt excludes its upper bound, so the suffix is always eight digits from 10000000 to
		// 99999998, giving an 18-character id such as 2401011000 followed by 12345678.
		return new SimpleDateFormat("yyMMddHHmm").format(new Date()) + ThreadLocalRandom.current().nextInt(10000000, 99999999);
	}

	/** The file's content, or null when there is no file: what {@link #restore} puts back after a test rewrote it. */
	public static byte[] read(File file) {
		try {
			return file.exists() ? Files.readAllBytes(file.toPath()) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Undoes a rewrite with what read returned: null means the file did not exist before, so it is
	 * deleted, with no error if it is already gone; otherwise the old bytes overwrite it.
	 */
	public static void restore(File file, byte[] old) {
		try {
			if (old == null) {
				Files.deleteIfExists(file.toPath());
			} else {
				Files.write(file.toPath(), old);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Polls cond every 100 ms until it holds or millis have passed, so 15000 allows about 150
	 * checks; the check after the loop still evaluates the condition once when millis is 0, and an
	 * interrupt during the sleep ends the wait with false.
	 */
	public static boolean await(BooleanSupplier cond, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return cond.getAsBoolean();
	}
}
