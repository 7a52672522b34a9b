/*
 * Builds, for a send request, records showing each message as submitted but failed on delivery.
 * For each number and each message part, it queues a submit record marked sent (RESULT=0) and a
 * report record marked failed (RESULT=1) that carries the given fail code. Both records are single
 * lines of tab-separated KEY=value fields taken from the request JSON. putQue picks the transport
 * from mq_type: SendToMQHandler for "mq" or "rocket", otherwise a Redis LPUSH through JedisUtil.
 * Callers use one eagerly created instance through getInstance.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.channel.parser.handler.SendToMQHandler;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成带明确错误码的提交和回执记录入库
 */
public class CreateFailRecordCustomerByOldChannelUtil {

    private final Logger logger = LoggerFactory.getLogger(CreateFailRecordCustomerByOldChannelUtil.class);

    /**
     * Both formatters are shared by all threads; FastDateFormat and DateTimeFormatter are
     * thread-safe. REPORT_FORMAT gives 14 digits with no separators, and SUBMIT_FORMAT gives a
     * dashed date with a colon-separated time.
     */
    private static final FastDateFormat SUBMIT_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private static final DateTimeFormatter REPORT_FORMAT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /**
     * Read once at class initialization. Any value other than "mq" or "rocket", including the
     * default "redis", selects the Redis branch of putQue.
     */
    private static String mq_type = SystemMessage.getString("mq_type", "redis");

    private static final CreateFailRecordCustomerByOldChannelUtil INSTANCE = new CreateFailRecordCustomerByOldChannelUtil();

    private CreateFailRecordCustomerByOldChannelUtil(){}

    public static CreateFailRecordCustomerByOldChannelUtil getInstance(){

        return INSTANCE;
    }


    /**
     * json must hold an integer "size": getInteger returns null when it is absent, and unboxing
     * then throws NullPointerException, as does a null mdns. Example: mdns "a,b" with size 2 gives
     * 4 submit and 4 report records and 8 queue writes. An empty mdns still splits to one empty
     * number and produces records with an empty MDN.
     */
    public void createSuccessSubmitAndFailReportRecord(JSONObject json, String mdns, String failDesc, String failCode){
        String[] mdnArray = mdns.split(",");
        String taskId = json.getString("taskId");
        int size = json.getInteger("size");

        for(String mdn:mdnArray){
                // 根据mdn生成两条记录
                String uuid = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                // The id and report time are fixed per number, so every part of one number shares
                // MESSAGEID and ARRIVE_TIME, and each submit record is linked to its report by
                // that id. Parts differ only by NUM, from 0 to size-1.
                LocalDateTime now = LocalDateTime.now();
                String reportTime = now.format(REPORT_FORMAT);
                // A size of 0 or less writes nothing for that number, but the closing log line is
                // still written.
                for(int i=0;i<size;i++){

                    // 生成提交记录
                    String submitRecord = createSubmitRecord(json, size, mdn,i, failDesc, uuid);
                    // 生成回执记录
                    String reportRecord = createReportRecord(json, size, mdn,i, failCode, uuid, reportTime);

                    // 提交记录插入队列
                    this.putQue(submitRecord, "sms_submit_yx", taskId);
                    // 回执记录插入队列
                    this.putQue(reportRecord, "sms_report_yx", taskId);

                }



        }

        logger.info("taskId:" + taskId + "create record end,fail desc:" + failDesc+",fail code:"+failCode);

    }

    /**
     * The outcome of each write is only logged, as send3's boolean or the list length returned by
     * lpush; nothing is retried here.
     */
    private void putQue(String record , String queuename, String taskId){
        long begin = System.currentTimeMillis();
        if ("mq".equals(mq_type) || "rocket".equals(mq_type)) {
            boolean result = SendToMQHandler.getInstance().send3(record,queuename,"",taskId);
            long end = System.currentTimeMillis() - begin;
            logger.info(queuename + "," + record+","+result+ "(" + end +"ms)");
        } else {
            long mq_size = JedisUtil.lpush(queuename, new String[]{record});
            long end = System.currentTimeMillis() - begin;
            logger.info(queuename + "," + record + ",len:" + mq_size + "(" + end +"ms)");
        }
    }

    /**
     * Field order is TASKID, MESSAGEID, SEQUENCENO, SIZES, MDN, NUM, RESULT and DESC, each
     * followed by a tab, then the optional fields.
     */
    private String createSubmitRecord(JSONObject sendRequest, int len, String mdn, int num, String failDesc, String uuid){

        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=");
        String taskId = sendRequest.getString("taskId");
        buffer.append(taskId);
        buffer.append("\t");
        buffer.append("MESSAGEID=");
        buffer.append(uuid);
        buffer.append("\t");
        buffer.append("SEQUENCENO=0");
        buffer.append("\t");
        buffer.append("SIZES=");
        buffer.append(len);
        buffer.append("\t");
        buffer.append("MDN=");
        buffer.append(mdn);
        buffer.append("\t");
        buffer.append("NUM=");
        buffer.append(num);
        buffer.append("\t");
        buffer.append("RESULT=0");
        buffer.append("\t");
        buffer.append("DESC="+"发送成功");
        buffer.append("\t");
        // A blank or missing callMdn falls back to the fixed value shown; CHANNELID below falls
        // back to 0 the same way.
        String callMdn = sendRequest.getString("callMdn");
        if (StringUtils.isNotBlank(callMdn)){
            buffer.append("CALLMDN=").append(callMdn);
        }else{
            buffer.append("CALLMDN=10699000");
        }
        buffer.append("\t");

        String channelId = sendRequest.getString("channelId");
        if (StringUtils.isNotBlank(channelId)){
            buffer.append("CHANNELID=").append(channelId);
        }else{
            buffer.append("CHANNELID=0");
        }
        buffer.append("\t");

        // DYNCKEY is written only when gid is non-empty, as compact JSON holding GID and, when
        // fcid is non-empty, FCID. For example, gid "g1" with no fcid gives DYNCKEY={"GID":"g1"}.
        String gid = sendRequest.getString("gid");
        if (!(gid == null || "".equals(gid))){
            JSONObject DYNCKEY = new JSONObject();
            String fcid = sendRequest.getString("fcid");

            if(!(fcid == null ||"".equals(fcid) )){
                DYNCKEY.put("FCID",fcid);
            }
            DYNCKEY.put("GID",gid);
            buffer.append("DYNCKEY=");
            buffer.append(DYNCKEY.toJSONString());
            buffer.append("\t");
        }

        String otype = sendRequest.getString("otype");
        if (!(otype == null || "".equals(otype))){
            buffer.append("OTYPE=");
            buffer.append(otype);
            buffer.append("\t");
        }

        String msgFmt = sendRequest.getString("msgFmt");
        if (!(msgFmt == null || "".equals(msgFmt))){
            buffer.append("MSGFMT=");
            buffer.append(msgFmt);
            buffer.append("\t");
        }

        buffer.append("CONTENT=");
        // Content is required: a missing value throws NullPointerException. Tabs become spaces and
        // each line-break character becomes \f, so the record stays one tab-separated line;
        // "a\r\nb" becomes "a\f\fb".
        String content = sendRequest.getString("content").replaceAll("\t"," ");
        content = content.replace("\r\n", "\f\f").replace("\n", "\f").replace("\r", "\f");
        buffer.append(content);
        buffer.append("\t");

        buffer.append("SPID=");
        String spId = sendRequest.getString("spId");
        buffer.append(spId);
        buffer.append("\t");
        buffer.append("SEND_TIME=");
        buffer.append(SUBMIT_FORMAT.format(new Date()));
        // From here on, fields put their tab before the key, because SEND_TIME was written without
        // a trailing one.
        String sn = sendRequest.getString("sn");
        if (!(sn == null || "".equals(sn))){
            buffer.append("\t");
            buffer.append("SN=");
            buffer.append(sn);
        }

        // Written even when absent: StringBuffer appends a null String as the text "null", so a
        // missing again_send gives AGAIN_SEND=null. SOURCE, SPID and TASKID behave the same way.
        String againSend = sendRequest.getString("again_send");
        buffer.append("\t");
        buffer.append("AGAIN_SEND=");
        buffer.append(againSend);



        String uid = sendRequest.getString("uid");
        if (!(uid == null || "".equals(uid))){
            buffer.append("\t");
            buffer.append("UID=");
            buffer.append(uid);
        }

        buffer.append("\t");
        String source = sendRequest.getString("source");
        buffer.append("SOURCE="+source);


        String price = sendRequest.getString("price");
        if (!(price == null || "".equals(price))){
            buffer.append("\t");
            buffer.append("PRICE=");
            buffer.append(price);
        }

        String cmppCall = sendRequest.getString("cmppCall");
        if (StringUtils.isNotBlank(cmppCall)){
            buffer.append("\t");
            buffer.append("CMPPCALL=");
            buffer.append(cmppCall);
        }

        String apiType = sendRequest.getString("apiType");
        if (StringUtils.isNotBlank(apiType)){
            buffer.append("\t");
            buffer.append("APITYPE=");
            buffer.append(apiType);
        }

        buffer.append("\t");
        // Always the last field, with no trailing tab.
        buffer.append("ARRIVETIMEOUT=1");


        return buffer.toString();
    }


    /**
     * Builds the failure report: RESULT=1 with failCode as DESC, the same MESSAGEID as the paired
     * submit record, and ARRIVE_TIME from the caller's reportTime. Optional fields follow the same
     * rule as in the submit record and are left out when empty.
     */
    private static String createReportRecord(JSONObject sendRequest,int len,String mdn,int num, String failCode, String uuid, String reportTime){

        StringBuffer buff = new StringBuffer();
        String spId = sendRequest.getString("spId");
        buff.append("SPID=");
        buff.append(spId);
        buff.append("\t");
        buff.append("MESSAGEID=");
        buff.append(uuid);
        buff.append("\t");
        buff.append("MDN=");
        buff.append(mdn);
        buff.append("\t");
        buff.append("NUM=");
        buff.append(num);
        buff.append("\t");
        buff.append("RESULT=1");
        buff.append("\t");
        String channelid = sendRequest.getString("channelId");
        String callMdn = sendRequest.getString("callMdn");
        buff.append("DESC=").append(failCode);
        buff.append("\t");
        buff.append("CHANNELID=").append(StringUtils.isNotBlank(channelid) ? channelid : "0");
        buff.append("\t");
        if (StringUtils.isNotBlank(callMdn)){
            buff.append("CALLMDN=").append(callMdn);
            buff.append("\t");
        }else{
            // Unlike in the submit record, the fallback calling number here gets subExtended
            // appended, and a missing subExtended counts as empty.
            String subExtended = sendRequest.getString("subExtended")==null?"":sendRequest.getString("subExtended");
            buff.append("CALLMDN=10699000"+subExtended);
            buff.append("\t");
        }
        buff.append("ARRIVE_TIME=");
        // SENDTIME is written as epoch milliseconds, a different format from the 14-digit
        // ARRIVE_TIME.
        long now = System.currentTimeMillis();
        buff.append(reportTime);
        buff.append("\t");
        String taskid = sendRequest.getString("taskId");
        buff.append("TASKID=");
        buff.append(taskid);
        buff.append("\t");
        buff.append("SIZES=");
        buff.append(len);
        buff.append("\t");
        buff.append("SENDTIME=");
        buff.append(now);


        String sn = sendRequest.getString("sn");
        if (!(sn == null || "".equals(sn))){
            buff.append("\t");
            buff.append("SN=");
            buff.append(sn);
        }
        buff.append("\t");
        String source = sendRequest.getString("source");
        buff.append("SOURCE="+source);

        String gid = sendRequest.getString("gid");
        if (!(gid == null || "".equals(gid))){
            buff.append("\t");
            JSONObject DYNCKEY = new JSONObject();
            String fcid = sendRequest.getString("fcid");
            if(!(fcid == null ||"".equals(fcid) )){
                DYNCKEY.put("FCID",fcid);
            }
            DYNCKEY.put("GID",gid);
            buff.append("DYNCKEY=");
            buff.append(DYNCKEY.toJSONString());
        }


        String uid = sendRequest.getString("uid");
        if (!(uid == null || "".equals(uid))){
            buff.append("\t");
            buff.append("UID=");
            buff.append(uid);
        }

        String price = sendRequest.getString("price");
        if (!(price == null || "".equals(price))){
            buff.append("\t");
            buff.append("PRICE=");
            buff.append(price);
        }


        String againSend = sendRequest.getString("again_send");
        buff.append("\t");
        buff.append("AGAIN_SEND=");
        buff.append(againSend);

        String otype = sendRequest.getString("otype");
        if (!(otype == null || "".equals(otype))){
            buff.append("\t");
            buff.append("OTYPE=");
            buff.append(otype);
        }

        String msgFmt = sendRequest.getString("msgFmt");
        if (!(msgFmt == null || "".equals(msgFmt))){
            buff.append("\t");
            buff.append("MSGFMT=");
            buff.append(msgFmt);
        }

        // Content is optional here, unlike in the submit record, and only tabs are replaced, with
        // spaces.
        String content = sendRequest.getString("content");
        if (!(content == null || "".equals(content))){
            buff.append("\t");
            buff.append("CONTENT=");
            content = content.replaceAll("\t"," ");
            buff.append(content);
        }

        String cmppCall = sendRequest.getString("cmppCall");
        if (StringUtils.isNotBlank(cmppCall)){
            buff.append("\t");
            buff.append("CMPPCALL=");
            buff.append(cmppCall);
        }

        String apiType = sendRequest.getString("apiType");
        if (StringUtils.isNotBlank(apiType)){
            buff.append("\t");
            buff.append("APITYPE=");
            buff.append(apiType);
        }





        // Ends the report with ARRIVETIMEOUT=1, matching the submit record's last field.
        buff.append("\t");
        buff.append("ARRIVETIMEOUT=1");

        return buff.toString();
    }

}
