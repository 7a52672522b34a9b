/*
 * Keeps a routing-phone record per mobile number in a MongoDB collection, driven by JSON messages.
 * processLine reads the "mode" field. For "add" it sets the number's old type, new type, source,
 * change time and changed flag in the document matched by mdn. When the account-migration flag
 * "am" is "1" and the type really changed, it also inserts a row into a MySQL table through
 * toMysql. "del" deletes the documents matching the mdn, and any other mode does nothing.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.MongoDBManager;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoutingPhoneParser extends LogParser {

    private final Logger logger = LoggerFactory.getLogger(RoutingPhoneParser.class);
    private final static String ADD = "add";
    private final static String DEL = "del";
    private final static String TABLE_NAME = "routingPhone";
    private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");

    /**
     * The two-argument form ignores its message entirely; only parseMsg(String) and parseMsgs
     * reach processLine.
     */
    @Override
    public void parseMsg(String msg, long diff) {
    }

    @Override
    public void parseMsg(String msg) {
        if (msg != null && msg.length() > 0) {
            processLine(msg);
        }
    }

    /**
     * 路由号码处理
     *
     * @param msg
     */
    public void processLine(String msg) {
       /*
        一个号码一条记录
Key:mdn
Field:otype,new_otype,from,t,v
v=0 号码类型未变化 v=1 号码类型变化
t为变更时间yyyyMMddHHmmss
       */
        logger.info("RoutingPhoneParser process line:" + msg);
        try {
            JSONObject json = JSONObject.parseObject(msg);
            // A missing "mode" makes this line throw, and the outer catch only logs the line, so
            // nothing is written.
            String mode = json.get("mode").toString();
            String am = json.getString("am"); //是否大账号迁移
            //如果是添加记录
            if (ADD.equals(mode)) {
                String mdn = json.getString("mdn");
                String oldType = json.getString("oldType");
                String newType = json.getString("newType");
                // v is "0" when the types match and "1" otherwise; for example, oldType "A" and
                // newType "B" give "1". A null oldType throws here and the outer catch skips the
                // whole message.
                String v = oldType.equals(newType) ? "0" : "1";
                // An absent "from" is stored as "0".
                String from = json.getString("from") == null ? "0" : json.getString("from");
                DBObject dbObj = new BasicDBObject();
                dbObj.put("mdn", mdn);
                dbObj.put("otype", oldType);
                dbObj.put("new_otype", newType);
                dbObj.put("from", from);
                // The change time is the processing time on this host, formatted as
                // yyyyMMddHHmmss, not a time taken from the message.
                dbObj.put("t", REPORT_FORMAT.format(new Date()));
                dbObj.put("v", v);
                DBObject dbObj3 = new BasicDBObject();
                // Wrapping the fields in $set overwrites only these six fields in the document
                // matched by the mdn filter built below.
                dbObj3.put("$set", dbObj);
                // The Mongo write has its own try, so a Mongo failure is logged and the MySQL step
                // below still runs.
                try {
                    DBObject dbObj2 = new BasicDBObject();
                    dbObj2.put("mdn", mdn);
                    MongoDBManager.getInstance().updateBatch(TABLE_NAME, dbObj3, dbObj2);
                } catch (Exception ex) {
                    logger.info("RoutingPhoneParser to mongo error!" + ex.getMessage(), ex);
                }
                //存入mysql 
                if (!StringUtil.isNullOrEmpty(am) && "1".equals(am) && !oldType.equals(newType)) {
                    toMysql(mdn, oldType, newType, from);
                }
            } else if (DEL.equals(mode)) { //如果是删除记录
                DBObject dbObj = new BasicDBObject();
                dbObj.put("mdn", json.getString("mdn"));
                MongoDBManager.getInstance().delete(TABLE_NAME, dbObj);
            }
        } catch (Exception e) {
            logger.error("RoutingPhoneParser parse line exception:{}", e.getMessage(), e);
        }
    }


    /**
     * Inserts one row per call, with the "from" value going into the type column and createtime
     * set by the database's now(). Errors are logged and not rethrown, so the caller cannot tell
     * whether the insert happened. The finally block closes the statement before the connection.
     */
    private void toMysql(String mdn, String oldType, String newType, String from) {
        Connection conn = null;
        PreparedStatement stmt = null;
        String sql = "insert into sms_routing_number_management (`mdn`,`otype`,`new_otype`,`type`,`createtime`) value(?,?,?,?,now() )";
        try {
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, mdn);
            stmt.setString(2, oldType);
            stmt.setString(3, newType);
            stmt.setString(4, from);
            stmt.executeUpdate();
        } catch (Exception e) {
            logger.error("RoutingPhoneParser toMysql error!" + e.getMessage(), e);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }

                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        logger.debug("RoutingPhoneParser list msg:{}", msgs);
        for (String msg : msgs) {
            // Null or empty strings are skipped, the same check that parseMsg applies.
            if (msg != null && msg.length() > 0) {
                processLine(msg);
            }
        }
    }


}
