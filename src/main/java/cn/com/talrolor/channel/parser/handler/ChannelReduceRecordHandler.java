/*
 * Waits a set number of minutes, then raises one alarm for the given tasks when rows come back for
 * them. After the sleep it calls updateCheck and then getIsSuccess on the task IDs. It groups the
 * returned rows by task ID, writes one mdn,channelId file per task and stores that file's path as
 * the task status through the DAO. It then puts the task IDs into the alarm template and pushes
 * the message as JSON onto the Redis list alarm_log. The fields must be set, through the
 * constructor or the setters, before start(); when no rows come back nothing is written or sent.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ChannelReduceRecordDAO;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelReduceRecordHandler extends Thread{
    private static Logger logger = LoggerFactory.getLogger(ChannelReduceRecordHandler.class);
    private ChannelReduceRecordDAO recordDao = new ChannelReduceRecordDAO();
    /**
     * Alarm files go under the configured sync_file_path in reduce/alarm; the trailing separator
     * lets a file name be appended directly.
     */
    private static final String ALARM_FILE_PREFIX =
            SystemMessage.getString("sync_file_path") + File.separator + "reduce"+ File.separator+"alarm"+File.separator;
    /**
     * Minutes to wait before checking; null becomes 60 when the thread runs.
     */
    private Integer delayTime;
    /**
     * Template text in which every occurrence of {tid} is replaced by the comma-joined task IDs.
     */
    private String alarmContent;
    private String alarmType;
    private List<String> taskids;
    private String email;
    private String phone;

    public Integer getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(Integer delayTime) {
        this.delayTime = delayTime;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public List<String> getTaskids() {
        return taskids;
    }

    public void setTaskids(List<String> taskids) {
        this.taskids = taskids;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public static String getRedisMsgTopic() {
        return REDIS_MSG_TOPIC;
    }

    public static final String REDIS_MSG_TOPIC = "alarm_log";

    public ChannelReduceRecordHandler(Integer delayTime, String alarmContent, String alarmType,
                                      List<String> taskids, String email, String phone) {
        this.delayTime = delayTime;
        this.alarmContent = alarmContent;
        this.alarmType = alarmType;
        this.taskids = taskids;
        this.email = email;
        this.phone = phone;
    }

    public void run(){
        logger.info("ChannelReduceRecordHandler启动,delayTime="+delayTime);
        if(delayTime==null){
            delayTime = 60;
        }
        try {
            // Minutes become milliseconds, so 60 gives 60*60*1000 = 3,600,000. The product is
            // computed in int, so it is exact only up to 35,791 minutes. If the sleep is
            // interrupted, the check runs at once.
            Thread.sleep(delayTime*60*1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // updateCheck runs on the task IDs before getIsSuccess reads their rows.
        recordDao.updateCheck(taskids);
        List<Map<String,String>> res = recordDao.getIsSuccess(taskids);
        Map<String,List<Map<String,String>>> map = new HashMap<String,List<Map<String,String>>>();
        if(res!=null&&res.size()>0){
            List<String> tids = new ArrayList<String>();
            for(Map<String,String> stat:res){
                // Rows use the lowercase keys mdn, channelid and taskid; each becomes a smaller
                // map keyed mdn and channelId, which writeMdnFile reads.
                Map<String,String> item = new HashMap<String,String>();
                item.put("mdn",stat.get("mdn"));
                item.put("channelId",stat.get("channelid"));
                // The first row for a task starts its list and later rows for the same task are
                // appended, so a task with three rows yields one list of three entries.
                if(!map.containsKey(stat.get("taskid"))){
                    List<Map<String,String>> mdns = new ArrayList<Map<String,String>>();
                    mdns.add(item);
                    tids.add(stat.get("taskid"));
                    map.put(stat.get("taskid"),mdns);
                }else{
                    map.get(stat.get("taskid")).add(item);
                }
            }
            if(map!=null){
                List<String> taskIdList = new LinkedList<String>();
                for(Map.Entry<String,List<Map<String,String>>> entry:map.entrySet()){
                    String taskId = entry.getKey();
                    String fileName = writeMdnFile(taskId,entry.getValue());
                    // Status is the prefix file: plus the full path. It is recorded even when
                    // writing the file failed, since writeMdnFile returns the path either way.
                    recordDao.updateStatus(taskId,"file:"+fileName);
                    taskIdList.add(taskId);
                }
                // Task IDs follow HashMap iteration order, so for tasks 7 and 9 the {tid} text may
                // become 7,9 or 9,7. Only one alarm is sent, covering all tasks.
                String content = alarmContent.replace("{tid}", StringUtils.join(taskIdList,","));
                logger.info("===>有成功号码");
                Map<String,String> msg = getMsgContent(content);
                sendAlarmMsg(msg);
            }
        }else{
            logger.info("===>全为空号");
        }
    }

    public String writeMdnFile(String taskId,List<Map<String,String>> list){
        // Creates the alarm folder and any missing parents on first use.
        File alarmFileFolder = new File(ALARM_FILE_PREFIX);
        if(!alarmFileFolder.exists()){
            alarmFileFolder.mkdirs();
        }
        String fileName = ALARM_FILE_PREFIX+"reduce_"+taskId+".txt";
        BufferedWriter writer = null;
        try {
            // FileWriter without append truncates an existing file, so rerunning a task replaces
            // its earlier list. An entry with mdn A and channelId B writes the line A,B.
            writer = new BufferedWriter(new FileWriter(fileName));
            for(Map<String,String> item:list){
                writer.write(item.get("mdn") + "," + item.get("channelId"));
                writer.newLine();
            }
            writer.flush();
        } catch (IOException e) {
            // Write errors are logged, not thrown, and the caller still gets the path.
            logger.error("扣量告警文件生成异常:" + e.getMessage(), e);
        }finally {
            if(writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return fileName;
    }
    public Map<String,String> getMsgContent(String content){
        Map<String,String> msg = new HashMap<String,String>();
        // msgType and alarmType are fixed at 1; the handler's own alarmType field goes into
        // alarmObjectType instead.
        msg.put("msgType","1");
        msg.put("alarmType","1");
        msg.put("alarmEmail",email);
        msg.put("alarmMdn",phone);
        msg.put("alarmObjectType",alarmType);
        msg.put("alarmContent",content);
        return msg;
    }
    private void sendAlarmMsg(Map<String,String> msg){
        // The map is serialised to JSON with fastjson and pushed onto the alarm_log list.
        JedisUtil.lpush(0,REDIS_MSG_TOPIC,JSONObject.toJSONString(msg));
        logger.info("扣量检测告警内容:"+msg);
    }
}
