/*
 * Looks up which carriers each send channel supports and fetches recently failed numbers from
 * arrival records. One overload of getSupportBychannelId reads carrier flags and number prefixes
 * for given ids from sms_send_channel_info and returns one map per row. The other reads every
 * channel in sms_send_channel_info and mms_send_channel_info into a map keyed by id. pullArriveMdn
 * finds numbers in sms_arrive from the given channels whose status matches the given codes within
 * the last three days. Every method opens and closes its own DbUtil connection and logs SQL errors
 * instead of throwing them.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.ChannelAccessBO;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class ChannelSendInfoDao extends BaseDAO {

    @Override
    public void init() throws SQLException {

    }


    /**
     * Returns one map per matching row, with the fixed keys channelId, isSupportMobile,
     * isSupportTelecom, isSupportUnicom, mobilePrefix, telecomPrefix and unicomPrefix. Ids with no
     * row are simply absent, and a failure partway through returns the rows read so far.
     */
    public List<Map<String, String>> getSupportBychannelId(String[] channelIds) {
        List<Map<String, String>> list = new LinkedList<>();

        Connection conn = null;
        PreparedStatement selectStatement = null;
        // Quoted id list, used only in the log line.
        String ids = "";
        // one bind marker per channel id
        String idMarks = "";
        for(String channelId : channelIds){
            // For ids 3 and 7 the loop ends with ids as '3','7', and idMarks as ?,?, each with a
            // trailing comma.
            ids += "'"+channelId+"',";
            idMarks += "?,";
        }
        // Cutting the trailing comma assumes at least one id. An empty array makes substring(0,
        // -1) throw StringIndexOutOfBoundsException here, outside the try, so the exception
        // reaches the caller; a null array throws NullPointerException in the loop above.
        ids = ids.substring(0,ids.length()-1);
        idMarks = idMarks.substring(0,idMarks.length()-1);
        try {
            conn = DbUtil.getConnection();
            String sql = "select id,is_support_mobile,is_support_telecom,is_support_unicom,mobile_prefix,telecom_prefix,unicom_prefix from sms_send_channel_info where id in ("+idMarks+")";
            String selectSqlCode = String.format(sql, StringUtils.join(channelIds, ",")) ;
            logger.info("sql:" + selectSqlCode + ",params(channelId:" + ids +")");
            selectStatement = conn.prepareStatement(selectSqlCode);
            // JDBC parameter indexes start at 1, so array element i binds to marker i + 1, in
            // array order.
            for (int i = 0; i < channelIds.length; i++) {
                selectStatement.setString(i + 1, channelIds[i]);
            }
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                Map<String, String> res = new HashMap<String, String>();
                // The id is read as an int and turned into text, so a NULL id would appear as "0".
                res.put("channelId", String.valueOf(rs.getInt("id")));
                res.put("isSupportMobile", rs.getString("is_support_mobile"));
                res.put("isSupportTelecom", rs.getString("is_support_telecom"));
                res.put("isSupportUnicom", rs.getString("is_support_unicom"));
                res.put("mobilePrefix", rs.getString("mobile_prefix"));
                res.put("telecomPrefix", rs.getString("telecom_prefix"));
                res.put("unicomPrefix", rs.getString("unicom_prefix"));
                list.add(res);
            }
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e.getMessage(), e);
        } finally {
            try {
                if (selectStatement != null)
                    selectStatement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException e) {
                e.printStackTrace();
                logger.error(e.getMessage(), e);
            }
        }
        return list;

    }

    /**
     * Returns up to limit distinct numbers, ordered by latest arrival with the newest first.
     * Returns null for a null or empty channelIds, and an empty list when nothing matches or the
     * query fails.
     */
    public List<String> pullArriveMdn(String[] channelIds, String[] errorCodes, Integer limit) {
        if (channelIds == null || channelIds.length == 0) {
            return null;
        }
        String ids = "";
        String idMarks = "";
        for (String channelId : channelIds) {
            ids += "'" + channelId + "',";
            idMarks += "?,";
        }
        ids = ids.substring(0, ids.length() - 1);
        idMarks = idMarks.substring(0, idMarks.length() - 1);

        // errorCodes must also be non-null and non-empty. A null array fails in this loop, and an
        // empty one fails at the substring below; both happen before the try, so the exception
        // reaches the caller.
        String codes = "";
        String codeMarks = "";
        for (String code : errorCodes) {
            codes += "'" + code + "',";
            codeMarks += "?,";
        }
        codes = codes.substring(0, codes.length() - 1);
        codeMarks = codeMarks.substring(0, codeMarks.length() - 1);
        // The window starts three calendar days before now, in the JVM time zone: a call at 14:30
        // looks back to 14:30 three days earlier. The database compares the formatted string
        // against CREATE_TIME.
        FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, -3);

        String startTime = fastDateFormat.format(calendar.getTime());
        List<String> mdnSet = new LinkedList<>();
        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            // GROUP BY mdn with MAX(CREATE_TIME) yields each number once with its latest arrival,
            // and the descending order and limit apply to that. limit is written into the SQL text
            // rather than bound as a parameter.
            String sql = "select mdn,MAX(CREATE_TIME) CREATE_TIME from sms_arrive where CREATE_TIME > ? and CHANNELID in (" + idMarks + ") and STAT_DESC in (" + codeMarks + ") GROUP BY mdn  order by CREATE_TIME desc limit " + limit;
            logger.info("pull arrive mdn sql:" + sql + ",params(channelId:" + ids + ",errorCodes:" + codes + ",limit:" + limit + ")");
            selectStatement = conn.prepareStatement(sql);
            // The bind order must follow the marker order in the SQL: start time, then ids, then
            // codes. With two ids and three codes these fill indexes 1, 2–3 and 4–6.
            int index = 1;
            selectStatement.setString(index++, startTime);
            for (String channelId : channelIds) {
                selectStatement.setString(index++, channelId);
            }
            for (String code : errorCodes) {
                selectStatement.setString(index++, code);
            }
            ResultSet resultSet = selectStatement.executeQuery();
            while (resultSet.next()) {
                // Column 1 is mdn; the CREATE_TIME column is used only for ordering.
                String mdn = resultSet.getString(1);
                mdnSet.add(mdn);
            }
        } catch (Exception e) {
            logger.error("pull arrive mdn exception:" + e.getMessage(), e);
        } finally {
            if (selectStatement != null){
                try {
                    selectStatement.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null){
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return mdnSet;
    }

    /**
     * Loads every sms and mms channel into a map keyed by the id as text. Returns null if the
     * query or the closing fails, and an empty map when both tables are empty.
     */
    public Map<String, ChannelAccessBO> getSupportBychannelId() {
        Map<String, ChannelAccessBO> res = new HashMap<>();

        Connection conn = null;
        PreparedStatement selectStatement = null;
        try {
            conn = DbUtil.getConnection();
            String selectSqlCode = "select id,is_support_mobile,is_support_telecom,is_support_unicom,mobile_prefix,telecom_prefix," +
                    "unicom_prefix from sms_send_channel_info  UNION ALL " +
                    "select id,is_support_mobile,is_support_telecom,is_support_unicom,mobile_prefix,telecom_prefix," +
                    "unicom_prefix from mms_send_channel_info;";
            selectStatement = conn.prepareStatement(selectSqlCode);
            ResultSet rs = selectStatement.executeQuery();
            while (rs.next()) {
                // UNION ALL keeps rows with the same id from both tables, and put keeps the last
                // one read. With no ORDER BY the database sets the read order, so it also decides
                // which table's row ends up in the map.
                String id = String.valueOf(rs.getInt("id"));

                ChannelAccessBO channelAccessBO = ChannelAccessBO.ChannelAccessBOBuilder.aChannelAccessBO()
                        .withChannelId(id)
                        .withIsSupportMobile(rs.getString("is_support_mobile"))
                        .withIsSupportUnicom(rs.getString("is_support_unicom"))
                        .withIsSupportTelecom(rs.getString("is_support_telecom"))
                        .withMobilePrefix(rs.getString("mobile_prefix"))
                        .withUnicomPrefix(rs.getString("unicom_prefix"))
                        .withTelecomPrefix(rs.getString("telecom_prefix"))
                        .build();
                res.put(id, channelAccessBO);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Returning null rather than a partial map signals to callers that the load failed.
            res = null;
        } finally {
            try {
                if (selectStatement != null) {
                    selectStatement.close();
                }
                if (conn != null){
                    conn.close();
                }
            } catch (SQLException e) {
                logger.error(e.getMessage(), e);
                // A return inside finally replaces the normal result, so a failure while closing
                // yields null even after a successful read.
                return null;
            }
        }
        return res;
    }
}
