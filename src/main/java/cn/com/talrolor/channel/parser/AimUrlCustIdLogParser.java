/*
 * Stores the aimUrl and custId pair from each JSON message as a new aim_url_custId row, with the
 * database's now() as create_time. Each message borrows its own DbUtil connection and closes it in
 * finally. Every failure is logged per message, so the rest of a batch still runs.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimUrlCustIdLogParser extends LogParser {

    private final Logger logger = LoggerFactory.getLogger(AimUrlCustIdLogParser.class);

    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        // The list itself is not null-checked, so a null list throws here, while null or empty
        // elements are tolerated by parseMsg.
        for (String msg : msgs) {
            parseMsg(msg);
        }
    }

    @Override
    public void parseMsg(String msg) {
        try {
            if (StringUtil.isNullOrEmpty(msg)){
                logger.error("aim_url_custId msg object is null"+msg);
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(msg);
            // getString returns null for an absent key, and that null is bound as the parameter
            // value.
            String aimUrl = jsonObject.getString("aimUrl");
            String custId = jsonObject.getString("custId");
            String sql="insert into aim_url_custId (aim_url,cust_id,create_time) value(?,?,now())";
            Connection connection = null;
            PreparedStatement ps = null;
            try {
                connection = DbUtil.getConnection();
                if (connection == null) {
                    logger.error("阅信短链查询custId异常,connection is null");
                    // Returning here still runs the finally block, which then receives a null
                    // connection and a null statement.
                    return;
                }
                ps=connection.prepareStatement(sql);
                ps.setString(1,aimUrl);
                ps.setString(2,custId);
                // executeUpdate returns the inserted row count, which is logged for tracing.
                int i = ps.executeUpdate();
                logger.info("aim_url_custId sql:"+sql+",执行结果："+i);
            }catch (Exception e){
                logger.error("阅信短链查询custid异常,msg:"+msg,e);
            }finally {
                DbUtil.closeDbConnection(connection, ps);
            }
        }catch (Exception e){
            logger.error("aim_url_custId 消息处理异常,msg"+msg,e);
        }

    }
}
