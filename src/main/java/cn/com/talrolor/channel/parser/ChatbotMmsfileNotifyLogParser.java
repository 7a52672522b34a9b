/*
 * Updates a cached multimedia-file record in Redis from an authentication notification and appends
 * the result to an hourly text file. It maps tid to an md5 key and the md5 key to a JSON record.
 * authstatus "0" sets status 1 and copies file size, URL and expiry from the XML body, and any
 * other value sets status 2. The record is written back with an expiry at the next 1 a.m. and
 * appended as one JSON line. Any exception is logged and the message dropped, but a failed file
 * write comes after the Redis update, so that update stays.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatbotMmsfileNotifyLogParser  extends LogParser {
    private final Logger logger = LoggerFactory.getLogger(ChatbotMmsfileNotifyLogParser.class);
    private static DateTimeFormatter targetFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Hour-level pattern, so all records handled within the same clock hour go to one file named
     * by its yyyyMMddHH stamp plus ".txt".
     */
    public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHH");
    private static String csp_file_path = SystemMessage.getString("csp_file_path", "/data/public_send/sync_file/csp_file")+File.separator+"mmsInfo"+ File.separator;
    /**
     * Redis database index read from csp_mms_info_db, defaulting to 10.
     */
    private static int redis_db = SystemMessage.getInteger("csp_mms_info_db",10);


    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

    @Override
    public void parseMsgs(List<String> msgs) {
        for (String msg :msgs){
            parseMsg(msg);
        }
    }

    @Override
    public void parseMsg(String msg) {

        try {
            System.currentTimeMillis();
            if (StringUtil.isNullOrEmpty(msg)) {
                logger.error("mmsfile_notify msg object is null"+msg);
                return;
            }
            JSONObject jsonBody = JSONObject.parseObject(msg);
            String tid = jsonBody.getString("tid");
            String authstatus = jsonBody.getString("authstatus");
            String body = jsonBody.getString("body");
            //查询Redis
            String md5 = JedisUtil.get(redis_db, tid);
            // The record is found in two steps: tid gives the md5, which is the key of the stored
            // JSON record.
            String info = JedisUtil.get(redis_db, md5);
            JSONObject jsonObject = JSONObject.parseObject(info);
            if (authstatus.equals("0")){
                jsonObject.put("status","1");
                //解析xml，获取彩信文件信息
                SAXReader reader = new SAXReader();
                // 不解析外部实体
                reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Document document = reader.read(new StringReader(body));
                Element root = document.getRootElement();
                List<Element> elements = root.elements();
                // Each child element overwrites size, fileUrl and until, so with several files the
                // last element's values are kept.
                for (Element element : elements) {
                    element.attributeValue("type");
                    //size
                    String size = element.element("file-size").getTextTrim();
                    //file-url
                    String fileUrl = element.element("data").attributeValue("url");
                    //until
                    String until = element.element("data").attributeValue("until");
                    // until must be an ISO zoned date-time; formatting keeps its own offset's
                    // local time and drops the zone, with no conversion to the server zone.
                    ZonedDateTime zonedDateTime = ZonedDateTime.parse(until, DateTimeFormatter.ISO_ZONED_DATE_TIME);
                    until = zonedDateTime.format(targetFormatter);
                    jsonObject.put("size",size);
                    jsonObject.put("fileUrl",fileUrl);
                    jsonObject.put("until",until);
                }
            }else{
                jsonObject.put("status","2");
            }
            JedisUtil.set(redis_db,md5,jsonObject.toJSONString());
            long second = getS();
            // The record expires at the next 1 a.m. local time, counted from now.
            JedisUtil.expire(redis_db,md5,(int)second);
            String path = csp_file_path + fast.format(new Date())+ ".txt";
            writeFile(path, jsonObject.toJSONString());
            logger.info("data:"+jsonObject.toJSONString()+",to path:"+path);

        } catch (Exception ex) {
            logger.error("mmsfile_notify,msg"+msg,ex);
        }
    }

    /**
     * 参数
     * filePath 文件路径 <br>
     * content 消息 <br>
     */
    private void writeFile(String filePath,String content) {

        File file = new File(filePath);
        File parentDir = file.getParentFile();
        // Missing parent directories are created on the first write into a new location.
        if (parentDir != null && !parentDir.exists()) {
            boolean dirsCreated = parentDir.mkdirs();
            if (dirsCreated) {
                System.out.println("目录创建成功！");
            } else {
                System.out.println("目录已存在或创建失败！");
            }
        }

        // Append mode with one JSON object per line. IO errors are rethrown unchecked so the caller
        // logs the failure; the Redis update already made stays.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filePath, true))) {
            writer.write(content);
            writer.newLine(); // 换行
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 距下一个凌晨1点的秒数
     */
    private Long getS() {
        LocalDateTime now = LocalDateTime.now();
        // Today's 01:00:00.0; if now is later, the target moves to tomorrow. For example at
        // 14:00:00 the target is tomorrow's 01:00, giving 11 h = 39600 seconds, and at 00:30:00 it
        // is 1800 seconds.
        LocalDateTime midnight1am = now.withHour(1).withMinute(0).withSecond(0).withNano(0);

        if (now.isAfter(midnight1am)) {
            midnight1am = midnight1am.plusDays(1);
        }
        // getSeconds drops the fractional part, so the result is whole seconds rounded down.
        return Duration.between(now, midnight1am).getSeconds();
    }
}
