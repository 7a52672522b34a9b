/*
 * Inserts one mms_channel_chatbot_template row per JSON upload message, with createtime taken from
 * the database clock and status fixed at 2. Content and subject are kept only for txt items, and
 * the thumbnail only for image, video, audio and media items. Fields a type does not use are
 * stored as empty strings.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 彩信模板文件上传信息入库解析类
 */
public class CspMmsUploadFileToDbParser extends LogParser {
    private static final Logger logger = LoggerFactory.getLogger(CspMmsUploadFileToDbParser.class);
    private static String txt = "txt";
    private static String mms = "mms";
    private static String image = "image";
    private static String video = "video";
    private static String audio = "audio";
    private static String media = "media";
    @Override
    public void parseMsg(String msg) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        try {
            if (msg != null && (!"".equals(msg)) && (!"null".equals(msg))) {
                JSONObject obj = JSONObject.parseObject(msg);
                String tid = obj.getString("tid");
                String type = obj.getString("type");
                String thumbnail = "";
                String content = "";
                String subject  = "";
                // A missing type makes this call throw a null pointer error, which is logged, and
                // no row is inserted.
                if(type.equals(txt)){
                    content = obj.getString("content");
                    subject = obj.getString("subject");
                }
                //图片、视频、音频类型才有缩略图
                if(type.equals(image) || type.equals(video) ||type.equals(audio) || type.equals(media)){
                    thumbnail = obj.getString("thumbnail");
                }
                String file = obj.getString("file");
                String tmpId = obj.getString("tmpId");
                String index= obj.getString("index");
                // Backticks quote column names such as index, and the eight placeholders match the
                // setString order below; createtime and status are filled in by the SQL itself.
                String sql = "insert into mms_channel_chatbot_template (`template_id`,`file_path`,`content`,`subject`,`thumbnail_path`,`type`,`tid`,`createtime`,`status`,`index`) value " +
                        "(?,?,?,?,?,?,?,now(),2,?)";
                conn = DbUtil.getConnection();
                preparedStatement = conn.prepareStatement(sql);
                preparedStatement.setString(1, tmpId);
                preparedStatement.setString(2, file);
                preparedStatement.setString(3, content);
                preparedStatement.setString(4, subject);
                preparedStatement.setString(5, thumbnail);
                preparedStatement.setString(6, type);
                preparedStatement.setString(7, tid);
                preparedStatement.setString(8, index);
                // Any insert error, such as a duplicate key, is only logged, and the message is
                // not kept for retry.
                preparedStatement.executeUpdate();
                logger.info("mms_channel_chatbot_template sql:" + sql + ",data:" + msg);
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, preparedStatement);
        }
    }

    @Override
    public void parseMsg(String msg, long duration) {
        // The duration is ignored.
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        // A null list is ignored, and one failing message does not stop the rest.
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                String msg = msgs.get(i);
                parseMsg(msg);
            }
        }
    }
}
