/*
 * Sends alarm notices through four routes. Two are chat-robot webhooks whose targets come from
 * database config. The third is an HTTP SMS gateway configured through SystemMessage, and the
 * fourth is SMTP mail with a caller-supplied server and credentials. The webhook senders turn a
 * numeric type string into a label with alarmTypeCoverMessage and format it with a time and body
 * as markdown. They post it as JSON through HttpClientUtil and judge the reply by its errcode
 * field. Failures inside each sender's try block are logged, not thrown.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.channel.dao.SystemConfigDAO;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmUtil {
    private static final Logger logger = LoggerFactory.getLogger(AlarmUtil.class);
    /**
     * One DAO instance is shared by every static call in this class.
     */
    private final static SystemConfigDAO systemConfigDAO = new SystemConfigDAO();


    /**
     * Posts a markdown message to the URL stored under wx_webhook; a blank config value logs an
     * error and returns without sending.
     */
    public static void sendWeChatMessage(String content, String type,String alarmTime) {
        String webHookConfig = systemConfigDAO.getSystemConfig("wx_webhook");
        if(StringUtils.isBlank(webHookConfig)){
            logger.error("数据库中企业微信webhook地址配置为空无法推送告警,content:{},type:{}",content,type);
            return;
        }
        // A blank type maps to 0, which gets the default other-type label. A non-numeric type
        // throws NumberFormatException here, before the try block, so it reaches the caller.
        Integer alarmType = StringUtils.isBlank(type)?0:Integer.parseInt(type);
        JSONObject obj = new JSONObject();
        obj.put("msgtype", "markdown");
        JSONObject text = new JSONObject();
        text.put("content", getWxFullContent(content,alarmType,alarmTime));
        obj.put("markdown", text);
        obj.put("mentioned_list","@all");
        try {
            String response = HttpClientUtil.postJson(webHookConfig,obj.toJSONString(),null);
            // A blank reply is treated as a failure; otherwise errcode 0 means accepted, and any
            // other value is logged together with the full reply.
            if(StringUtils.isNotBlank(response)){
                JSONObject resObj = JSONObject.parseObject(response);
                Integer code = resObj.getInteger("errcode");
                if(code != 0){
                    logger.error("发送企业微信告警接口返回失败,content:{},type:{},response:{}",content,type,response);
                }else{
                    logger.info("发送企业微信告警信息成功,content:{},type:{}",content,type);
                }
            }else{
                logger.error("发送企业微信告警接口返回为空,content:{},type:{}",content,type);
            }
        }catch (Exception e){
            logger.error("发送企业微信告警信息异常,content:{},type:{},error:{}",content,type,e.getMessage(),e);
        }
    }

    /**
     * Builds a level-2 markdown heading followed by three quote lines for the type label, time and
     * body. alarmTime and content are concatenated as given, so a null prints as "null".
     */
    private static String getWxFullContent(String content, Integer alarmType,String alarmTime) {
        String appendStr = "## 短信平台告警 \n" +
                " > 告警类型: "+alarmTypeCoverMessage(alarmType)+
                " \n > 告警时间: "+alarmTime+
                " \n > 告警内容: "+content;
        return appendStr;
    }

    /**
     * Carries the same three fields as the other webhook text, but uses a level-3 heading and list
     * items; it is posted as markdown.text.
     */
    private static String getDingTalkContent(String content, Integer alarmType,String alarmTime) {
        String appendStr = "### 短信平台告警 \n" +
                " - 告警类型: "+alarmTypeCoverMessage(alarmType)+
                " \n - 告警时间: "+alarmTime+
                " \n  - 告警内容: "+content;
        return appendStr;
    }

    /**
     * @param content 告警内容
     * @param type 告警类型
     */
    public static void sendDingDingMessage(String content, String type,String alarmTime) {
        // This config holds a JSON object, not a URL. Its robotUrl and robotSecret are both
        // required, and a blank config, unparsable JSON or a blank field logs an error and returns
        // without sending.
        String dingTalkWebhook = systemConfigDAO.getSystemConfig("ding_talk_webhook");
        if(StringUtils.isBlank(dingTalkWebhook)){
            logger.error("数据库中钉钉webhook地址配置为空无法推送告警,content:{},type:{}",content,type);
            return;
        }
        JSONObject paramObj = null;
        try {
            paramObj = JSONObject.parseObject(dingTalkWebhook);
        }catch (Exception e){
            logger.error("钉钉告警推送参数配置JSON解析异常:"+e.getMessage());
        }
        if(paramObj == null){
            logger.error("钉钉告警推送参数配置paramObj为空无法推送告警,content:{},type:{}",content,type);
            return;
        }
        String webHookUrl = paramObj.getString("robotUrl");
        String pushSecret = paramObj.getString("robotSecret");
        if(StringUtils.isBlank(webHookUrl) || StringUtils.isBlank(pushSecret)){
            logger.error("钉钉告警推送paramObj地址配置或推送密钥为空无法推送告警,content:{},type:{}",content,type);
            return;
        }
        Integer alarmType = StringUtils.isBlank(type)?0:Integer.parseInt(type);
        try {
            // 1.生成签名
            long timestamp = System.currentTimeMillis();
            // The signature input is the millisecond timestamp, a newline and the secret. It is
            // HMAC-SHA256 keyed with the same secret, then Base64- and URL-encoded; for example,
            // timestamp 1000 with secret s signs the text "1000\ns".
            String stringToSign = timestamp + "\n" + pushSecret;
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pushSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signData = mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
            String sign = URLEncoder.encode(new String(Base64.encodeBase64(signData)), "UTF-8");
            // Joins with &, so robotUrl must already contain a query string, and the timestamp
            // sent is the same one that was signed.
            String fullRequestUrl = webHookUrl+"&timestamp="+timestamp+"&sign="+sign;
            //2.构造请求参数
            JSONObject obj = new JSONObject();
            obj.put("msgtype", "markdown");
            JSONObject markdown = new JSONObject();
            markdown.put("title","消息告警");
            markdown.put("text",getDingTalkContent(content,alarmType,alarmTime));
            obj.put("markdown", markdown);
            obj.put("at",new JSONObject().fluentPut("isAtAll",true));
            String response = HttpClientUtil.postJson(fullRequestUrl,obj.toJSONString(),null);
            if(StringUtils.isNotBlank(response)){
                JSONObject resObj = JSONObject.parseObject(response);
                Integer code = resObj.getInteger("errcode");
                if(code != 0){
                    logger.error("发送钉钉告警接口返回失败,content:{},type:{},response:{}",content,type,response);
                }else{
                    logger.info("发送钉钉告警信息成功,content:{},type:{}",content,type);
                }
            }else{
                logger.error("发送钉钉告警接口返回为空,content:{},type:{}",content,type);
            }
        }catch (Exception e){
            logger.error("发送钉钉告警信息异常,content:{},type:{},error:{}",content,type,e.getMessage(),e);
        }

    }





    /**
     * Maps codes 1-5 and 10-19 to fixed labels, while 0, 6-9 and any other value fall to the
     * default label. The switch unboxes the Integer, so a null argument throws
     * NullPointerException; both callers here pass at least 0.
     */
    public static String alarmTypeCoverMessage(Integer type){
        String message = "";
        switch (type){
            case 1:
                message = "状态报告成功率告警";
                break;
            case 2:
                message = "通道积压告警";
                break;
            case 3:
                message = "通道网络成功率告警";
                break;
            case 4:
                message = "到达延迟分钟级率告警";
                break;
            case 5:
                message = "通道余额告警";
                break;
            case 10:
                message = "黑名单告警";
                break;
            case 11:
                message = "合同到期告警";
                break;
            case 12:
                message = "积压监控告警";
                break;
            case 13:
                message = "亏损告警";
                break;
            case 14:
                message = "提交差额告警";
                break;
            case 15:
                message = "回执推送告警";
                break;
            case 16:
                message = "虚拟发送告警";
                break;
            case 17:
                message = "企业配置告警";
                break;
            case 18:
                message = "模板审核告警";
                break;
            case 19:
                message = "通道未知率告警";
                break;
            default:
                message = "其他类型告警";
        }
        return message;
    }



    /**
     * Sends msg to mdns through an HTTP gateway whose URL, account code, login name and password
     * come from SystemMessage; mdns is passed unchanged as UserNumber.
     */
    public static void sendSms(String msg, String mdns){
        String info = null;
        try {
            String url = SystemMessage.getString("send_sms_url");
            Map<String, String> params =new HashMap<String, String>();
            params.put("SpCode", SystemMessage.getString("send_sms_spcode"));
            params.put("LoginName", SystemMessage.getString("send_sms_name"));
            params.put("Password", SystemMessage.getString("send_sms_password"));
            params.put("MessageContent", msg);
            params.put("UserNumber", mdns);
            // The serial number is a fixed prefix plus the current millisecond time, so two sends
            // within the same millisecond share a serial number.
            params.put("SerialNumber", "1000000"+System.currentTimeMillis());
            params.put("f", "1");
            HttpUtil.getInstance();
            info = HttpUtil.getHttpData(url,params);
            // 日志中不输出密码
            Map<String, String> logParams = new HashMap<String, String>(params);
            logParams.remove("Password");
            logger.info(logParams+info);
        } catch (Exception e) {
            logger.error("发送短信异常,msg:{},mdns:{},error:{}",msg,mdns,e.getMessage(),e);
        }
    }
    
    public static void main(String[] args) {
    }

    /**
     * Sends one HTML mail over SMTP with implicit SSL on port 465, limited to TLSv1.2, and logs in
     * as send_mail with passwd. Any failure, including a rejected login or a malformed address, is
     * logged with msg and not thrown.
     */
    public static void sendEmail(String msg,
                                 String host,
                                 final String send_mail,
                                 final String passwd,
                                 String receive_mail,
                                 String subject){
        try {
            Properties prop = new Properties();
            prop.setProperty("mail.smtp.host", host);
            prop.setProperty("mail.smtp.port", "465");
            prop.setProperty("mail.smtp.auth", "true");
            prop.setProperty("mail.smtp.ssl.enable", "true");
            prop.setProperty("mail.smtp.ssl.protocols", "TLSv1.2");

            //2.建立邮箱会话，传入连接信息
            Session session = Session.getInstance(prop, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    // JavaMail calls this when the session must authenticate; the parameters are
                    // final so that this anonymous class can capture them.
                    return new PasswordAuthentication(send_mail, passwd);
                }
            });
            // Session的debug默认false,只显示JavaMail最少信息,设置为true可以显示更多log信息
            session.setDebug(true);
            //3.编写邮件
            //注意，参数是session，而不是prop
            Message message = createSimpleMail(session,msg,send_mail,receive_mail,subject);
            //4.拿到transport对象来发送邮件
            Transport.send(message);
        } catch (Exception e) {
            logger.error("send mail error:msg="+msg+"_"+e.getMessage(), e);
        }
    }





    /**
     * Builds a message with a single direct recipient. Because the body type is HTML, markup in
     * msg is rendered rather than shown as text, and a malformed sender or recipient address
     * throws here.
     */
    private static MimeMessage createSimpleMail(Session session,
                                                String msg,
                                                String send_mail,
                                                String receive_mail,
                                                String subject) throws Exception {
            // 创建邮件消息
            MimeMessage message = new MimeMessage(session);
            // 设置发件人
            message.setFrom(new InternetAddress(send_mail));
            // 设置收件人
            // RecipientType.TO(直接发送，不抄送)
            // RecipientType.CC(抄送)
            // RecipientType.BCC(密送)
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(receive_mail));
            // 设置邮件主题
            message.setSubject(subject);
            // 创建文本内容,第二个参数设置纯文本或html的内容
            message.setContent(msg,"text/html;charset=UTF-8");
            return message;
    }
}
