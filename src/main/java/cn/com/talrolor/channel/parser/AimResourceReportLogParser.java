/*
 * Handles review results for AIM materials. Each JSON message updates one row of
 * aim_resource_report and caches the material id and file URL in Redis for a short time. Once
 * every material of the template on that channel has passed, it builds a template message for the
 * channel. parseMsg de-duplicates and updates, and checkResourceStatus checks the whole group.
 * createMessage reads aim_template_local and sends the message either to MQ or to a Redis list,
 * depending on mq_type. Each of the three methods opens and closes its own database connection.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.channel.parser.handler.SendToMQHandler;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AimResourceReportLogParser extends LogParser{

    private final Logger logger = LoggerFactory.getLogger(AimResourceReportLogParser.class);

    private static String mq_type = SystemMessage.getString("mq_type");

    /**
     * Set in the static block only when mq_type is mq or rocket. createMessage uses it only under
     * the same condition, so it is always set when used.
     */
    private static SendToMQHandler sendToMQHandler = null;

    static {
        if ("mq".equals(mq_type) || "rocket".equals(mq_type)) {
            sendToMQHandler = SendToMQHandler.getInstance();
        }
    }

    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        for (String msg : msgs){
            parseMsg(msg);
        }
    }

    @Override
    public void parseMsg(String msg) {
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            if (StringUtil.isNullOrEmpty(msg)){
                logger.error("aim_resource_report msg object is null" + msg);
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(msg);
            // getInteger returns an Integer that is unboxed to int here. A missing status
            // therefore throws, and the catch only logs the message.
            int status = jsonObject.getInteger("status");
            String template = jsonObject.getString("template");
            String channelId = jsonObject.getString("channelId");
            String md5 = jsonObject.getString("md5");
            String multimediaId = jsonObject.getString("multimediaId");


            // 去重，同一素材的审核结果只处理一次
            String key = channelId+ "_" + template + "_" + multimediaId;
            long num = JedisUtil.incr(key);

            // 86400 seconds is one day, and every repeat refreshes the expiry.
            JedisUtil.expire(key,86400);
            if (num > 1){
                logger.info("阅信素材审核重复推送消息："+msg);
                return;
            }

            String fodderId = jsonObject.getString("fodderId");
            String fileUrl = jsonObject.getString("fileUrl");
            String reason = jsonObject.getString("reason");

            // status is always bind parameter 1. The optional columns follow in the order they are
            // appended, and setValues is filled in that same order so the bind loop below lines up
            // with the placeholders.
            String sql = "update aim_resource_report set status=?,result_time = now() ";
            List<String> setValues = new ArrayList<String>();

            if (!StringUtil.isNullOrEmpty(multimediaId)){
                sql += " ,report_id = ? ";
                setValues.add(multimediaId);
            }

            if (!StringUtil.isNullOrEmpty(fodderId)){
                sql += " ,resource_id = ? ";
                setValues.add(fodderId);
            }

            if (!StringUtil.isNullOrEmpty(fileUrl)){
                sql += " ,resource_url = ? ";
                setValues.add(fileUrl);
            }

            if (!StringUtil.isNullOrEmpty(reason)){
                sql += " ,reason = ? ";
                setValues.add(reason);
            }

            sql += " where local_id=? and channel_id=? and original_id=?";
            connection = DbUtil.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setInt(1, status);
            // Example: with only fodderId and reason present, the parameters are 1 status, 2
            // fodderId, 3 reason, 4 template (local_id), 5 channelId (channel_id), 6 md5
            // (original_id).
            int index = 2;
            for (String value : setValues) {
                preparedStatement.setString(index++, value);
            }
            preparedStatement.setString(index++, template);
            preparedStatement.setString(index++, channelId);
            preparedStatement.setString(index, md5);
            int i = preparedStatement.executeUpdate();
            logger.info("aim_resource_report msg:" +msg+",sql:"+sql+",执行结果："+i);

            // template + "_" + channelId + "_" + md5 -> fodderId
            String key2 = template+ "_" + channelId + "_" + md5;
            // Both cache entries live for 300 seconds. They are written whatever the update count
            // was.
            JedisUtil.set(key2,fodderId);
            JedisUtil.expire(key2,300);

            //原始图片url "url_" + template + "_" + channelId + "_" + md5
            String key3 = "url_"+template+ "_" + channelId + "_" + md5;
            JedisUtil.set(key3,fileUrl);
            JedisUtil.expire(key3,300);

            //判断整组素材是否全部通过审核
            checkResourceStatus(template, channelId);
        } catch (Exception e) {
            logger.error("aim_resource_report 消息处理异常,msg:"+msg, e);
        }finally {
            DbUtil.closeDbConnection(connection,preparedStatement);
        }

    }

    /**
     * Calls createMessage when every aim_resource_report row for this template and channel has
     * status 1.
     */
    private void checkResourceStatus(String template,String channelId){
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            //如果有一个没通过的，则不生成报备模板消息
            String sql = "select local_id,channel_id,status from aim_resource_report where local_id=? and channel_id = ? ";
            connection = DbUtil.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            // template must be numeric. Otherwise Long.valueOf throws NumberFormatException, the
            // catch logs it, and no message is created.
            preparedStatement.setLong(1, Long.valueOf(template));
            preparedStatement.setString(2, channelId);
            ResultSet rs = preparedStatement.executeQuery();
            // flag starts true and is cleared by the first row whose status is not 1. If the query
            // returns no rows, it stays true and createMessage is still called.
            boolean flag = true;
            while (rs.next()){
                int status = rs.getInt(3);
                if (status != 1){
                    flag = false;
                    break;
                }
            }
            logger.info("sql:"+sql+","+template+","+channelId);
            if (flag){
                logger.info("channelId:"+channelId+",template:"+template+",素材审核全部通过，开始生成报备模板消息");
                createMessage(template,channelId);
            }
        } catch (Exception e) {
            logger.error("AimResourceReportLogParser checkResourceStatus 方法异常,template:"+template+",channelId:"+channelId+",e:"+e.getMessage(),e);
        }finally {
            DbUtil.closeDbConnection(connection,preparedStatement);
        }
    }

    /**
     * Builds the template message from the aim_template_local row whose id is template and
     * delivers it to the channel. Nothing is sent when no row matches.
     */
    private void createMessage(String template,String channelId){
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            String sql = "select id,content,spid,`name`,relText from aim_template_local where id=?";
            connection = DbUtil.getConnection();
            preparedStatement = connection.prepareStatement(sql);
            preparedStatement.setLong(1, Long.valueOf(template));
            ResultSet rs = preparedStatement.executeQuery();
            if (rs.next()){
                JSONObject jsonObject = new JSONObject();
                String local_template = rs.getString(1);
                String content = rs.getString(2);
                int spId = rs.getInt(3);
                String name = rs.getString(4);
                String relText = rs.getString(5);

                jsonObject.put("opType", "template");
                jsonObject.put("content", content);
                jsonObject.put("spId", spId);
                jsonObject.put("name", name);
                jsonObject.put("channelId",channelId);
                jsonObject.put("relText",relText);

                jsonObject.put("local_template",local_template);
                JSONObject jsonObject1 = new JSONObject();
                // The payload is wrapped as {"body": {...}}. It holds opType template; the row's
                // content, spid, name and relText; channelId; and local_template, the row id read
                // as a string.
                jsonObject1.put("body",jsonObject);
                String str = jsonObject1.toJSONString();

                String key = "aim_channel_notify_"+channelId;
                long begin = System.currentTimeMillis();
                // Uses the same mq_type test as the static block, so sendToMQHandler is non-null
                // in this branch. Otherwise the message is pushed onto the Redis list
                // aim_channel_notify_<channelId>, the same name passed to send3 as its key.
                if ("mq".equals(mq_type) || "rocket".equals(mq_type)) {
                    //发送mq
                    boolean result = sendToMQHandler.send3(str,key,"","");
                    long end = System.currentTimeMillis() -begin;
                    logger.info(key+","+str+","+result +"("+ end +"ms)");
                } else {
                    //推送给通道
                    long mq_size = JedisUtil.lpush(key, new String[] { str });
                    long end = System.currentTimeMillis() - begin;
                    logger.info(key + "," + str + ",len:" + mq_size  + "(" + end +"ms)");
                }
                logger.info("channelId:"+channelId+",template:"+template+",素材审核全部通过，生成报备模板消息："+str);
            }
        } catch (Exception e) {
            logger.error("AimResourceReportLogParser createMessage 方法异常,template:"+template+",channelId:"+channelId+",e:"+e.getMessage(),e);
        }finally {
            DbUtil.closeDbConnection(connection,preparedStatement);
        }

    }
}
