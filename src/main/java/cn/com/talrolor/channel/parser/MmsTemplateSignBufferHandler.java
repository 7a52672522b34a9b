/*
 * Keeps an in-memory map from template id to sign. run reloads it from template_local every
 * minute, and callers read it through getTemplateSignMap on the instance from getInstance.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MmsTemplateSignBufferHandler extends HookThread {
    private static final Logger log = LoggerFactory.getLogger(MmsTemplateSignBufferHandler.class);

    /**
     * volatile and replaced whole on each reload, so a reader sees either the previous map or the
     * new one, never a map still being filled.
     */
    private static volatile Map<String, String> templateSignMap = new HashMap<>();

    private static MmsTemplateSignBufferHandler instance = null;

    /**
     * Creates the instance on the first call and returns that instance afterwards; the map stays
     * empty until run has loaded it.
     */
    public static MmsTemplateSignBufferHandler getInstance() {

        if (instance == null) {
            instance = new MmsTemplateSignBufferHandler();

        }
        return instance;

    }

    @Override
    public void run() {
        while (true) {
            try {
                Map<String, String> map = loadData();
                // loadData never returns null. After a failed query it returns the rows read so
                // far, possibly none, and that map still replaces the cache.
                if (map != null) {
                    templateSignMap = map;
                }
                // The one-minute sleep sets the refresh period; an interrupt only cuts one sleep
                // short, and the loop goes on.
                Thread.sleep(60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private static Map<String, String> loadData() {
        Map<String, String> result = new HashMap<>();

        Connection conn = null;
        PreparedStatement stmt = null;
        // Only rows with status 1 and a non-null sign are read; rows whose id or sign is empty are
        // skipped below.
        String sql = "select id,sign from template_local where status = 1 and sign is not null ";
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(sql);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {

                String template = rs.getString(1);
                String sign = rs.getString(2);

                if (!StringUtil.isNullOrEmpty(sign) && !StringUtil.isNullOrEmpty(template)) {
                    // A repeated id keeps the sign of the last row read.
                    result.put(template, sign);
                }
            }
            log.info("sql:" + sql + ",success ,size:" + result.size());
        } catch (Exception e) {
            log.error("sql:" + sql + ",error!" + e.getMessage(), e);
            return result;
        } finally {
            DbUtil.closeDbConnection(conn, stmt);
        }
        return result;
    }

    public Map<String, String> getTemplateSignMap() {
        return templateSignMap;
    }
}
