/*
 * Inserts one aim_url_custId row per JSON message, carrying aimUrl, custId, spId, tplId, remoteId
 * and type, with the database's now() as create_time. Each message opens its own DbUtil connection
 * and closes it in finally. Errors are logged and swallowed per message, so a batch continues past
 * bad input.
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

public class AipAimUrlCustIdLogParser extends LogParser {

    private final Logger logger = LoggerFactory.getLogger(AipAimUrlCustIdLogParser.class);

    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        // A null list throws here, whereas null or empty messages are only logged by parseMsg.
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
            String aimUrl = jsonObject.getString("aimUrl");
            String custId = jsonObject.getString("custId");
            String tplId = jsonObject.getString("tplId");
            String spId = jsonObject.getString("spId");
            String type = jsonObject.getString("type");
            String remoteId = jsonObject.getString("remoteId");
            // now() fills create_time without a placeholder, so the third ? is spId. Bind indexes
            // 3 to 6 therefore follow spId, tplId, remoteId, type, which is not the order the
            // fields are read above. type is backquoted so it is taken as a column name.
            String sql="insert into aim_url_custId (aim_url,cust_id,create_time,spId,tplId,remoteId,`type`) value(?,?,now(),?,?,?,?)";
            Connection connection = null;
            PreparedStatement ps = null;
            try {
                connection = DbUtil.getConnection();
                if (connection == null) {
                    logger.error("阅信短链查询custId异常,connection is null");
                    // The finally block still runs after this return, with both the connection and
                    // the statement null.
                    return;
                }
                ps=connection.prepareStatement(sql);
                ps.setString(1,aimUrl);
                ps.setString(2,custId);
                // Index 3 must stay spId and index 4 tplId to match the column list, even though
                // tplId is read first.
                ps.setString(3,spId);
                ps.setString(4,tplId);
                ps.setString(5,remoteId);
                ps.setString(6,type);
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
