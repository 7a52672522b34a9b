/*
 * Applies a chatbot audit message to the csp_chatbot table. transChatbotAuditMsg parses the JSON
 * body and picks the audit text. It then writes that text, the auditor name and the database's
 * now() to the row whose chatbotId matches. The single instance is created eagerly and shared.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatbotAuditHandler {

    private static final Logger logger = LoggerFactory.getLogger(ChatbotAuditHandler.class);

    private ChatbotAuditHandler(){}

    private static final ChatbotAuditHandler chatbotAuditHandler = new ChatbotAuditHandler();

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat();

    public static ChatbotAuditHandler getInstance(){
        return chatbotAuditHandler;
    }

    public void transChatbotAuditMsg(String body){
        logger.info("transChatbotAuditMsg body:" + body);
        // A null or empty body is logged and ignored. A body that is not valid JSON makes
        // parseObject throw to the caller, because parsing happens before the try.
        if(StringUtil.isNullOrEmpty(body)){
            logger.info("msg body is null");
            return;
        }
        JSONObject jsonObject = JSONObject.parseObject(body);
        String chatbotId = jsonObject.getString("chatbotId");
        String messageId = jsonObject.getString("messageId");
        String customerNum = jsonObject.getString("customerNum");
        String authType = jsonObject.getString("authType");
        String authStatus = jsonObject.getString("authStatus");
        String comment = jsonObject.getString("comment");
        String authPerson = jsonObject.getString("authPerson");
        String authDate = dateFormat.format(new Date());

        String verifyStatus = jsonObject.getString("verifyStatus");
        String verifyReason = jsonObject.getString("verifyReason");
        String reportResult = jsonObject.getString("reportResult");
        String reportReason = jsonObject.getString("reportReason");
        // Audit text priority is verifyReason when verifyStatus is 1, otherwise reportReason when
        // reportResult is 1, otherwise the comment field. When both statuses are 1, verifyReason
        // wins.
        if("1".equals(verifyStatus)){
            comment = verifyReason;
        }else if("1".equals(reportResult)){
            comment = reportReason;
        }
        String sql = "update csp_chatbot set auditer_msg = ?, auditer = ?,auditer_date = now() where chatbotId = ?";
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            logger.info("transChatbotAuditMsg sql:"+sql+",auditer_msg:"+comment+",auditer:"+authPerson+",chatbotId:"+chatbotId);
            conn = DbUtil.getConnection();
            ps = conn.prepareStatement(sql);
            ps.setString(1, comment);
            ps.setString(2, authPerson);
            ps.setString(3, chatbotId);
            // The update count is not checked, so an unknown chatbotId changes no row and raises
            // no error. Database errors are logged, not rethrown.
            ps.executeUpdate();
        } catch (Exception e) {
            logger.error("transChatbotAuditMsg 修改审核状态异常！" + e.getMessage(), e);
        }finally {
            DbUtil.closeDbConnection(conn,ps);
        }
    }


}
