/*
 * A background thread that, about once an hour, reloads a key=value config from a "reduce" folder
 * under the sync path and, when historyTestFlag is "1", looks for phone numbers that appear both
 * in recent daily History files and in recent hourly Ready files. Matching numbers are written to
 * a comma-separated alarm file, the file path is stored through ChannelReduceAlarmDAO, and an
 * alarm message is pushed onto a Redis list. The comparison runs at most once per historyInterval
 * hours, gated by the Redis key history_test_last_time. State is shared through the static
 * LOCAL_CONFIG map and lastModify, so each pass depends on what earlier passes loaded.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ChannelReduceAlarmDAO;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelHistoryReduceHandler extends Thread {

  /**
   * Redis list key that createRecord pushes alarm messages onto.
   */
  public static final String REDIS_MSG_TOPIC = "alarm_log";

  /**
   * Root of all config, input and alarm files; it ends with a separator so file names can be
   * appended directly.
   */
  private static final String filePath = SystemMessage.getString("sync_file_path") + File.separator + "reduce" + File.separator;
  private static final String historyConfig = filePath + "history_config";
  private static final String historyConfigDone = filePath + "history_config.done";


  private static final Logger logger = LoggerFactory.getLogger(ChannelHistoryReduceHandler.class);

  private static final FastDateFormat FAST_DATE_FORMAT_DAY =
      FastDateFormat.getInstance("yyyyMMdd");
  private static final FastDateFormat FAST_DATE_FORMAT_HOUR =
      FastDateFormat.getInstance("yyyyMMddHH");
  private static final FastDateFormat FAST_DATE_FORMAT_FULL =
      FastDateFormat.getInstance("yyyyMMddHHmmss");
  /**
   * Used only to parse the hour string back to a Date; SimpleDateFormat keeps mutable state, so
   * concurrent calls on this shared instance must be avoided.
   */
  private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHH");
  private static final FastDateFormat FAST_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

  /**
   * Modification time of the done marker at the last reload; starting at 0 makes the first
   * existing marker trigger a load.
   */
  private static long lastModify = 0L;



  /**
   * Reloads add or overwrite entries but never remove them, so a key deleted from the file keeps
   * its old value.
   */
  private static final Map<String, String> LOCAL_CONFIG = new HashMap<String, String>();


  @SuppressWarnings({"rawtypes","unchecked"})
  private static void readFile() {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(historyConfig));
      String line = null;
      while ((line = reader.readLine()) != null) {
        String[] arr = line.split("=");
        LOCAL_CONFIG.put(arr[0], arr[1]);
      }
    } catch (Exception e) {
      logger.error("reading history config Error:" + e.getMessage(), e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

    }
  }

  @SuppressWarnings({"rawtypes","unchecked"})
  private static void processLocalFile() {
    try {
    	String historyTestLastTime = JedisUtil.get("history_test_last_time");
        if(historyTestLastTime == null){
      	  	//第一次执行，将检测时间记录到redis
      	  	startService();
      	  // Formatting to yyyyMMddHH and parsing back drops minutes and seconds, e.g. 14:37:12
      	  // becomes 14:00:00, so stored times are always on the hour.
      	  Date currentFullHourDate = SIMPLE_DATE_FORMAT.parse(FAST_DATE_FORMAT_HOUR.format(new Date()));
      	  JedisUtil.set("history_test_last_time", String.valueOf(currentFullHourDate.getTime()));
        }else{
          //判断上次检测时间
          String historyInterval = LOCAL_CONFIG.get("historyInterval");

          Date currentFullHourDate = SIMPLE_DATE_FORMAT.parse(FAST_DATE_FORMAT_HOUR.format(new Date()));
          if (historyInterval != null && historyInterval.length() > 0) {
            // A non-numeric interval throws here and is caught below, so that pass is skipped.
            int hours = Integer.parseInt(historyInterval);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(Long.parseLong(historyTestLastTime)));
            calendar.add(Calendar.HOUR, hours);
            long currentTimestamp = currentFullHourDate.getTime();
            long lastTimestamp = calendar.getTime().getTime();
            logger.info("last timestamp:" + lastTimestamp + ",current timestamp:" + currentTimestamp);
            // Runs the comparison once the current full hour reaches the last check plus
            // historyInterval hours. For example, last check 10:00 with interval 3 runs at 13:00.
            // The stored check time is overwritten only when the comparison runs.
            if (currentTimestamp >= lastTimestamp) {
              // Any exception escaping startService skips the timestamp update below, so the
              // comparison is retried on the next hourly pass.
              startService();
              //记录本次检测时间
              JedisUtil.set("history_test_last_time", String.valueOf(currentFullHourDate.getTime()));
            }
          }
        }
      } catch (Exception e) {
        logger.error("processLocalFile exception:" + e.getMessage(), e);
    }


  }

  /**
   * Collects history numbers first, then Ready files only if there is history, then builds one
   * alarm record per number found in both; Ready files are queued for deletion as they are read.
   */
  private static void startService() {
    
	//1.从history文件读取失败号码
    
	logger.info("---- 执行扣量检测历史记录比对,配置文件:" + LOCAL_CONFIG + " ------");
    Map<String, JSONObject> historyMdnMap = new HashMap<String, JSONObject>();
    List<Map<String, JSONObject>> readyMdnList = new LinkedList<Map<String, JSONObject>>();
    List<String> deleteFiles = new LinkedList<String>();
    //读取history文件
    String historyDay = LOCAL_CONFIG.get("historyDay");
    //mdn->chnl
    logger.info("开始读取直连通道文件");
    // The window starts historyDay days before now and steps a day while still before now; with 3
    // it visits 3, 2 and 1 days back, and the last step equals now exactly, so today's file is not
    // read; 0 reads nothing.
    if (historyDay != null && historyDay.length() > 0) {
      int day = Integer.parseInt(historyDay);
      Date currentDate = new Date();
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(currentDate);
      //相差天数
      calendar.add(Calendar.DATE, -day);
      logger.info("当前:" + FAST_DATE_FORMAT.format(currentDate) + ",前移的时间:" + FAST_DATE_FORMAT.format(calendar.getTime()));
      while (currentDate.after(calendar.getTime())) {
        logger.info("history:判断日期:" + FAST_DATE_FORMAT_FULL.format(calendar.getTime()) + ",文件是否存在");

        //文件名 History_YYYYMMDD_channelId.txt
        String historyChannelIds = LOCAL_CONFIG.get("historyChannelIds");
        if (historyChannelIds != null && historyChannelIds.length() > 0) {
          String[] historyChannelList = historyChannelIds.split(",");
          for (String id : historyChannelList) {
            // Path pattern: channelReduceError/History_yyyyMMdd_channelId.txt.
            String dayFile = filePath + "channelReduceError" + File.separator + "History_" + FAST_DATE_FORMAT_DAY.format(calendar.getTime()) + "_" + id +  ".txt";
            logger.info("读取文件:" + dayFile);
            if (new File(dayFile).exists()) {
              Map<String, JSONObject> historyMap = readFileToAppendList(dayFile);
              logger.info("history map:"+historyMap);
              if (historyMap != null) {
                logger.info("读取文件:" + dayFile + ",size:" + historyMap.size());
                //合并所有MAP 组成一个汇总的map
                historyMdnMap.putAll(historyMap);
              }
            }
          }
        }
        calendar.add(Calendar.DATE, 1);
      }
    }



    logger.info("开始读取待测通道文件");
    //判断是否有需要比对的历史数据
    if (historyMdnMap.size() > 0) {
      //读取待测通道文件
      String historyInterval = LOCAL_CONFIG.get("historyInterval");
      //mdn->chnl
      if (historyInterval != null && historyInterval.length() > 0) {
        int interval = Integer.parseInt(historyInterval);
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        //时间前移
        calendar.add(Calendar.HOUR, -interval);
        logger.info("当前:" + FAST_DATE_FORMAT.format(currentDate) + ",前移的时间:" + FAST_DATE_FORMAT.format(calendar.getTime()));
        //当前时间晚于检测时间
        while (currentDate.after(calendar.getTime())) {
          logger.info("ready:判断日期:" + FAST_DATE_FORMAT_FULL.format(calendar.getTime()) + ",文件是否存在");

          //文件名 Ready_YYYYMMDDHH_channelId.txt
          String readyChannelIds = LOCAL_CONFIG.get("readyChannelIds");
          if (readyChannelIds != null && readyChannelIds.length() > 0) {
            String[] readyChannelIdList = readyChannelIds.split(",");
            for (String id : readyChannelIdList) {
              // Path pattern: channelReadySuccess/Ready_yyyyMMddHH_channelId.txt.
              String hourFile = filePath + "channelReadySuccess" + File.separator + "Ready_" + FAST_DATE_FORMAT_HOUR.format(calendar.getTime()) + "_" + id + ".txt";
              logger.info("读取文件:" + hourFile);
              if (new File(hourFile).exists()) {
                Map<String, JSONObject> map = readFileToMap(hourFile);


                logger.info("readyMap:"+map);
                if (map != null && map.size() > 0) {
                  logger.info("读取本件:"+hourFile+",size:"+map.size());
                  readyMdnList.add(map);
                }
                // The file is queued for deletion even when it parsed to null or an empty map.
                deleteFiles.add(hourFile);
              }
            }
          }
          calendar.add(Calendar.HOUR, 1);
        }
      }
    }


    //进行历史和当前的比对
    logger.info("------ 执行历史数据和待测数据比对 ---------");
    // When no Ready map was collected, createTextRecord is not called, so Ready files that parsed
    // to nothing stay in place.
    if(historyMdnMap.size()>0&&readyMdnList.size()>0) {
      //收集历史和待测数据中重复的mdn
      List<JSONObject> alarmRecord = new LinkedList<JSONObject>();
      for (Map.Entry<String, JSONObject> entry : historyMdnMap.entrySet()) {
        for (Map<String, JSONObject> readyMap : readyMdnList) {
            // A number found in several Ready maps yields one record per map.
            if (readyMap.containsKey(entry.getKey())) {
                JSONObject readyData = readyMap.get(entry.getKey());
                JSONObject historyData = entry.getValue();
                JSONObject result = new JSONObject();
                result.put("mdn", entry.getKey());
                result.put("historyChannelId", historyData.get("channelId"));
                result.put("readyChannelId", readyData.get("channelId"));
                result.put("taskId", readyData.get("taskId"));
                result.put("historyArriveTime", historyData.get("createTime"));
                result.put("readyArriveTime", readyData.get("sendTime"));
                alarmRecord.add(result);
                logger.warn(entry.getKey() + ",判断历史扣量告警:" + result.toJSONString());
              }


            }
          }
      // Called even with an empty record list, in which case it only deletes the queued Ready
      // files.
      createTextRecord(alarmRecord, deleteFiles, LOCAL_CONFIG);
    }
  }

  /**
   * 推送告警消息到redis队列
   *
   * @param content 告警内容
   * @param historyConfig 告警配置
   */
  private static void createRecord(String content, Map<String, String> historyConfig) {
    // msgType and alarmType are fixed at "1"; the alarm object type comes from the config key
    // alarmType.
    Map<String, String> msg = new HashMap<String, String>();
    msg.put("msgType", "1");
    msg.put("alarmType", "1");
    msg.put("alarmEmail", historyConfig.get("email"));
    msg.put("alarmMdn", historyConfig.get("phone"));
    msg.put("alarmObjectType", historyConfig.get("alarmType"));
    msg.put("alarmContent", content);
    JedisUtil.lpush(0, REDIS_MSG_TOPIC, new String[]{JSONObject.toJSONString(msg)});
    logger.info("扣量检测告警内容:" + msg);
  }

  /**
   * 生成告警记录文件并入库,然后推送告警消息
   *
   * @param list 告警记录
   * @param deleteFiles 处理完后要删除的文件
   * @param historyConfig 告警配置
   */
  private static void createTextRecord(List<JSONObject> list, List<String> deleteFiles, Map<String, String> historyConfig) {
    // Deleting here keeps the same Ready files from being compared again on the next run.
    if (list.size() == 0) {
      logger.error("生成告警记录文件失败,list为空");
      deleteFiles(deleteFiles);
      return;
    }


    BufferedWriter bufferedWriter = null;
    try {

      String alarmFolder = filePath + "alarm" + File.separator;
      if (!new File(alarmFolder).exists()) {
        new File(alarmFolder).mkdirs();
      }
      // Names have second resolution; a second call within the same second truncates and rewrites
      // the same file.
      String alarmFile = alarmFolder + "alarm_" + FAST_DATE_FORMAT_FULL.format(new Date()) + ".txt";
      bufferedWriter = new BufferedWriter(new FileWriter(alarmFile));
      // Column order matches the append order below: number, Ready channel, History channel, task,
      // History time, Ready time.
      bufferedWriter.write("手机号,检测通道ID,获取失败号码通道ID,任务ID,失败号码通道回执时间,检测通道回执时间");
      bufferedWriter.newLine();
      for (JSONObject json : list) {
        StringBuilder builder = new StringBuilder();
        // Values are not quoted, so a comma inside a value shifts the columns after it.
        builder.append(json.getString("mdn")).append(",").append(json.getString("readyChannelId")).append(",").append(json.getString("historyChannelId")).append(",").append(json.getString("taskId")).append(",").append(json.getString("historyArriveTime")).append(",").append(json.getString("readyArriveTime"));
        bufferedWriter.write(builder.toString());
        bufferedWriter.newLine();
      }
      // Flushing ensures the rows are on disk before the path is handed to the DAO, since the
      // writer is closed only in finally.
      bufferedWriter.flush();
      //把告警文件记录入库
      ChannelReduceAlarmDAO alarmDao = new ChannelReduceAlarmDAO();
      Long recordId = alarmDao.insertReduceHistoryAlarmRecord(alarmFile);
      // With no record id no message is sent, but the Ready files are still deleted.
      if (recordId != null) {
        //把含tid的告警内容推送出去
        String content = LOCAL_CONFIG.get("historyAlarmContent");
        if (content != null) {
          // The {tid} placeholder in the configured text is replaced by the stored record id.
          content = content.replace("{tid}", recordId.toString());
        } else {
          //需要重新组建content
          content = String.format("扣量历史检测产生告警,本次任务ID:%s,请在管理平台的监控管理>通道扣量检测菜单中,ID输入框输入本次任务ID查询详情", recordId);
        }
        createRecord(content, historyConfig);
      }
      // An IOException above jumps past this line, leaving the Ready files for the next run.
      deleteFiles(deleteFiles);
    } catch (IOException e) {
      logger.error("生成告警记录文本异常:" + e.getMessage(), e);
    } finally {
      if (bufferedWriter != null) {
        try {
          bufferedWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }


  }

  /**
   * The result of delete is ignored, so a file that cannot be removed is silently kept.
   */
  private static void deleteFiles(List<String> deleteFiles) {
    //删除已处理的文件
    for (String path : deleteFiles) {
      File file = new File(path);
      if (file.exists()) {
        file.delete();
      }
    }
  }

  /**
   * Each line is "mdn,channelId,createTime"; a line with fewer than three fields makes the whole
   * file return null, and a repeated number keeps its last line.
   */
  private static Map<String, JSONObject> readFileToAppendList(String path) {
    Map<String, JSONObject> map = new HashMap<String, JSONObject>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(path));
      String line = null;
      while ((line = reader.readLine()) != null) {
        String[] arr = line.split(",");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("channelId", arr[1]);
        jsonObject.put("createTime", arr[2]);
        map.put(arr[0], jsonObject);
      }
    } catch (Exception e) {
      logger.error("读取文件:" + path + "异常:" + e.getMessage(), e);
      return null;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return map;
  }


  /**
   * Each line must be a JSON object with an "mdn" field; a missing field or bad JSON discards the
   * whole file by returning null.
   */
  private static Map<String, JSONObject> readFileToMap(String path) {
    Map<String, JSONObject> map = new HashMap<String, JSONObject>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(path));
      String line = null;
      while ((line = reader.readLine()) != null) {
        JSONObject jsonObject = JSONObject.parseObject(line);
        map.put(jsonObject.get("mdn").toString(), jsonObject);
      }


    } catch (Exception e) {
      logger.error("读取文件:" + path + "异常:" + e.getMessage(), e);
      return null;
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return map;
  }

  @Override
  public void run() {
    // Processes first, then sleeps an hour; an interrupt is only printed and the loop keeps
    // running.
    while (true) {
      process();
	  try {
		  //1小时检测一次 
		  Thread.sleep(1000 * 60 * 60);
	  } catch (InterruptedException e) {
		e.printStackTrace();
	  }
    }
  }

  public void process() {
	  
	try {
		File doneFile = new File(historyConfigDone);
		if (doneFile.exists()) {
		  long doneLastModify = doneFile.lastModified();
		  // Reloads only when the marker is strictly newer than the last one seen.
		  if (doneLastModify > lastModify) {
			logger.info("sp_file_done new modify time: " + FAST_DATE_FORMAT_FULL.format(new Date(doneLastModify)) + ",lastmodify " + FAST_DATE_FORMAT_FULL.format(new Date(lastModify)));
		    readFile();
		    lastModify = doneLastModify;
		  }
	    } else {
		  // Without a marker the config is re-read on every pass.
		  readFile();
		  logger.info("sp_file_done no exists");
	    }
		// The comparison runs only when some config is loaded and historyTestFlag equals "1".
		if(LOCAL_CONFIG.size() > 0 && "1".equals(LOCAL_CONFIG.get("historyTestFlag"))){
			processLocalFile();
		}
	} catch (Exception e) {
		e.printStackTrace();
	}
	  
  }
}
