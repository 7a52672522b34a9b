package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 彩信模板文件审核结果入库解析类
 */
public class CspMmsUploadFileAuditToDbParser extends LogParser {
    private static final Logger logger = LoggerFactory.getLogger(CspMmsUploadFileAuditToDbParser.class);
    private static String txt = "txt";
    private static String mms = "mms";
    private static String video = "video";
    private static String audio = "audio";
    private static String media = "media";
    /**
     * Expiry output format; format prints the parsed value's own local time, so an offset in until
     * is dropped, not converted to the server zone.
     */
    private static DateTimeFormatter targetFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Redis database for the cached file info, defaulting to 10.
     */
    private static int redis_db = SystemMessage.getInteger("csp_mms_info_db", 10);

    @Override
    public void parseMsg(String msg) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;

        try {
            if (msg != null && (!"".equals(msg)) && (!"null".equals(msg))) {
                JSONObject obj = JSONObject.parseObject(msg);
                String tid = obj.getString("tid");
                String authstatus = obj.getString("authstatus");
                String body = obj.getString("body");
                //解析XML时不加载外部实体与外部DTD
                SAXReader reader = new SAXReader();
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = reader.read(new StringReader(body));
                Element root = document.getRootElement();
                // Each child must have file-size, content-type and a data element carrying url and
                // until. A missing one throws a null pointer error, and then no update runs for
                // the message.
                List<Element> elements = root.elements();
                // Only fixed column fragments are appended to the SQL; values go into params in
                // the same order as their placeholders.
                String sql = "update mms_channel_chatbot_template set ";
                List<String> params = new ArrayList<>();
                // Remains "" when no main-file element is present, and that empty value is then
                // passed to updateEndTime.
                String endTime = "";
                // Collects the file fields that buffer() later caches in Redis.
                JSONObject buffer = new JSONObject();
                for (Element element : elements) {
                    String type = element.attributeValue("type");
                    String size = element.element("file-size").getTextTrim();
                    String fileUrl = element.element("data").attributeValue("url");
                    String until = element.element("data").attributeValue("until");
                    // until must be an ISO zoned date-time; any other form throws and aborts the
                    // whole message.
                    ZonedDateTime zonedDateTime = ZonedDateTime.parse(until, DateTimeFormatter.ISO_ZONED_DATE_TIME);
                    until = zonedDateTime.format(targetFormatter);
                    String fileType = element.element("content-type").getTextTrim();
                    //如果类型为application，则需要到库里面拿
                    if (fileType.startsWith("application")) {
                        // Looked up by the full tid; an empty result keeps the original content
                        // type.
                        String newFileType = checkFileType(tid);
                        if (!StringUtil.isNullOrEmpty(newFileType)) {
                            fileType = newFileType;
                        }
                    }
                    // Every type other than "thumbnail" counts as the main file. With several main
                    // elements, buffer and endTime keep the last one.
                    if (type.equals("thumbnail")) {
                        buffer.put("up_thumbnail_path", fileUrl);
                        buffer.put("up_thumbnail_size", size);
                        buffer.put("up_thumbnail_type", fileType);
                        sql += "up_thumbnail_path=?,up_thumbnail_size=?,up_thumbnail_type=?,";
                        params.add(fileUrl);
                        params.add(size);
                        params.add(fileType);
                    } else {
                        buffer.put("up_file_path", fileUrl);
                        buffer.put("up_file_size", size);
                        buffer.put("up_file_type", fileType);
                        sql += "up_file_path=?,up_file_size=?,up_file_type=?,endtime=?,";
                        params.add(fileUrl);
                        params.add(size);
                        params.add(fileType);
                        params.add(until);
                        endTime = until;
                    }
                }
                // The SQL always ends with status and tid, so a body with no elements updates only
                // the status.
                sql += "status = ? where tid = ?";
                params.add(authstatus);
                params.add(tid);
                conn = DbUtil.getConnection();
                preparedStatement = conn.prepareStatement(sql);
                // JDBC parameters are 1-based, hence p + 1, and all are bound as strings.
                for (int p = 0; p < params.size(); p++) {
                    preparedStatement.setString(p + 1, params.get(p));
                }
                int i = preparedStatement.executeUpdate();
                logger.info("mms_channel_chatbot_template sql:" + sql + ",params:" + params);
                // Zero rows means no row has this tid. lpush returns the list length after the
                // push.
                if (i <= 0  ) {
                    long len = JedisUtil.lpush(0, "mms_cb_up_f_s", msg);
                    logger.info("topic:mms_cb_up_f_s,len:" + len+",data:"+msg);
                } else{
                    // Caching runs before the txt expiry update, and each helper catches its own
                    // errors.
                    buffer(tid,buffer);
                    updateEndTime(endTime,tid);
                }
            }
        } catch (Exception e) {
            logger.error(msg + "_" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, preparedStatement);
        }
    }

    /**
     * 更新txt的有效期
     * @param endTime
     * @param tid
     */
    private void updateEndTime(String endTime, String tid) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        try {
            // Takes the prefix before the first '-', e.g. "T9-2" gives "T9". The LIKE then matches
            // every txt row whose tid starts with T9 and resets its status to 0.
            String tmp = tid.split("-")[0];
            String sql = "update mms_channel_chatbot_template set endtime = ? , status = 0 where type = 'txt' and tid like ?";
            conn = DbUtil.getConnection();
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, endTime);
            preparedStatement.setString(2, tmp + "%");
            preparedStatement.executeUpdate();
            logger.info("update mms_channel_chatbot_template endTime sql:" + sql + ",endTime:" + endTime + ",tid:" + tmp);
        } catch (Exception e) {
            logger.error("update mms_channel_chatbot_template endTime error!"+ e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, preparedStatement);
        }
    }

    /**
     * 缓存数据
     * @param tid
     * @param buffer
     */
    private void buffer(String tid ,JSONObject buffer) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        try {
            String sql = "select `type` from mms_channel_chatbot_template where tid=?";
            conn = DbUtil.getConnection();
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, tid);
            // When no row matches, the cache is still written, just without a type field.
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                String type = resultSet.getString(1);
                buffer.put("type",type);
                logger.info("select mms_channel_chatbot_template type sql:" + sql + ",tid:" + tid+",type:"+type);
            }
            // Overwrites any earlier cached value for this tid, with no expiry set.
            JedisUtil.set(redis_db,tid,buffer.toJSONString());
            logger.info("topic:" + tid + ",data:" + buffer.toJSONString());

        } catch (Exception e) {
            logger.error("select mms_channel_chatbot_template type error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, preparedStatement);
        }
    }

    /**
     * 根据tid查询文件类型
     *
     * @return 文件类型，查不到时为空串
     */
    private String checkFileType(String tid) {
        Connection conn = null;
        PreparedStatement preparedStatement = null;
        // The empty string is returned for txt or mms rows, for a missing row and on any error.
        String result = "";
        try {
            String sql = "select file_path,`type` from mms_channel_chatbot_template where tid=?";
            conn = DbUtil.getConnection();
            preparedStatement = conn.prepareStatement(sql);
            preparedStatement.setString(1, tid);
            ResultSet resultSet = preparedStatement.executeQuery();
            if (resultSet.next()) {
                String filePath = resultSet.getString(1);
                String type = resultSet.getString(2);
                // A null type passes this test, giving a result that starts with "null/".
                if (!txt.equals(type) && !mms.equals(type)) {
                    String start = type;
                    String end = "";
                    // A dot at index 0 or no dot leaves the extension empty, e.g. "image/". Type
                    // video with path a/b.mp4 gives "video/mp4", and type media with x.mp3 gives
                    // "audio/mp3".
                    int i = filePath.lastIndexOf('.');
                    if (i > 0) {
                        end = filePath.substring(i + 1);
                    }
                    if (media.equals(type)) {
                        start = audio;
                    }
                    result = start + "/" + end;
                    logger.info("select mms_channel_chatbot_template type sql:" + sql + ",tid:" + tid + ",new type:" + result);
                }
            }
        } catch (Exception e) {
            logger.error("select mms_channel_chatbot_template type error!" + e.getMessage(), e);
        } finally {
            DbUtil.closeDbConnection(conn, preparedStatement);
        }
        return result;
    }

    @Override
    public void parseMsg(String msg, long duration) {
        // The duration is ignored.
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        // A null list is ignored, and each message is handled independently.
        if (msgs != null) {
            for (int i = 0; i < msgs.size(); i++) {
                String msg = msgs.get(i);
                parseMsg(msg);
            }
        }
    }
}
