/*
 * Keeps an in-memory signature table, keyed by mobile channel id, that a background thread reloads
 * from a semicolon-separated sync file. Callers obtain the single started instance through
 * getInstance and read the table through getM_channelMap. fistProcess can fill the table from
 * ChannelBalanceDao. After that, each pass of run calls process, which rereads the file when the
 * ".done" marker is newer than the last accepted reload and the data file's size matches the
 * ".tmp" file. The table lives in a static volatile field, so each reload swaps in a whole new
 * map.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ChannelBalanceDao;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignChannelHandler extends HookThread{
    private static final Logger log = LoggerFactory.getLogger(SignChannelHandler.class);
    /**
     * All three files share one directory under the configured sync_file_path. The ".done" file's
     * timestamp signals a change, and the ".tmp" file is the size reference checked before a
     * reload.
     */
    private static String file_path = SystemMessage.getString("sync_file_path")+File.separator+"sign_channel"+File.separator;
    private static String channel_file = file_path+"sign_channel";
    private static String channel_file_done =file_path+"sign_channel.done";
    private static String s_file_tmp = file_path+"sign_channel.tmp";
    /**
     * Holds the ".done" timestamp of the last accepted reload. It starts at zero, so the first
     * ".done" file found triggers a reload.
     */
    private static long lastmodify = 0;
    private static SignChannelHandler instance;
    /**
     * Maps mobile channel id to signature words to a list of comma-joined entries. Readers see
     * whichever whole map was last assigned.
     */
    private static volatile Map<String,Map<String,List<String>>> m_channelMap = new ConcurrentHashMap<String,Map<String,List<String>>>();

    /**
     * 获取实例对象
     * @return 对象实例
     */
    public synchronized static SignChannelHandler getInstance() {
        if (instance == null) {
            instance = new SignChannelHandler();
            instance.start();
        }
        return instance;
    }

    /**
     * Replaces the table with the DAO's result but leaves lastmodify alone, so a newer ".done"
     * file still causes a reload from the file afterwards.
     */
    public void fistProcess() {
        m_channelMap = ChannelBalanceDao.getSignChannel();
        log.info("SignChannelHandler init done sign size:"+m_channelMap.size());
    }

    /**
     * 处理业务
     */
    public void process() {
        try {
            File done_file = new File(channel_file_done);
            if(done_file.exists()){
                long done_lastmodify = done_file.lastModified();
                if(done_lastmodify>lastmodify){
                    log.info("sp_file_done new modify time "+new Date(done_lastmodify)+",lastmodify "+new Date(lastmodify));
                    File file_tmp = new File(s_file_tmp);
                    File file = new File(channel_file);
                    // A reload happens only when the sizes match. If they differ, lastmodify is
                    // not advanced, so the same ".done" timestamp is tried again on the next pass.
                    boolean isSame = commFile(file, file_tmp);
                    if(isSame){
                        m_channelMap = readFile();
                        lastmodify = done_lastmodify;
                    }
                }
            }else{
                // With no ".done" marker, the file is reread on every pass and lastmodify is never
                // advanced.
                m_channelMap = readFile();
                log.info("sp_file_done no exists");
            }
        } catch (Exception e){
            log.error("readFile error: "+ e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        // stop comes from HookThread. Passes run 120 s apart, and an interrupt is only logged
        // before stop is checked again.
        while (!stop) {
            process();
            try {
                Thread.sleep(120000);
            } catch (InterruptedException e) {
                log.error("InterruptedException: "+ e.getMessage());
            }
        }
    }

    /**
     * Builds a fresh map and returns it. A missing file yields an empty map, and an exception
     * mid-read returns whatever lines were parsed before it.
     */
    private Map<String,Map<String,List<String>>> readFile(){
        LineNumberReader read = null;
        Map<String,Map<String,List<String>>>  m_channelMap = new ConcurrentHashMap<String,Map<String,List<String>>>();
        try{
            File file = new File(channel_file);
            int n = 0;
            if(file.exists()){
                read = new LineNumberReader(new InputStreamReader(
                        new FileInputStream(file),"utf-8"));
                String line = null;
                while((line=read.readLine())!=null){
                    n++;
                    // split without a limit drops trailing empty fields. A line of ten fields
                    // whose tenth is empty comes back as nine and is skipped as too short.
                    String[] record = line.split(";");
                    if(record==null||record.length<10){
                        log.info("length<10:"+line);
                        continue;
                    }
                    String unicomChannelId = record[0];
                    String mobileChannelId = record[1];
                    String telecomChannelId = record[2];
                    String user_suffix = record[3];
                    String mobileChannelSuffix = record[4];
                    if(mobileChannelSuffix==null){
                        mobileChannelSuffix = "";
                    }
                    String telecomChannelSuffix = record[5];
                    String unicomChannelSuffixFlag = record[6];
                    String mobileChannelSuffixFlag = record[7];
                    String telecomChannelSuffixFlag = record[8];
                    String words = record[9];
                    // Fields past the tenth are optional, and index 10 is not read. With 13
                    // fields, extendType is record[11], domain is record[12], and phones and
                    // smsTemplate stay "".
                    String extendType = "0";
                    String domain = "";
                    String phones = "";
                    String smsTemplate = "";
                    if(record.length>11){
                        extendType = record[11];
                    }
                    if(record.length>12){
                        domain = record[12];
                    }
                    if(record.length>13){
                        phones = record[13];
                    }
                    if(record.length>14){
                        smsTemplate = record[14];
                    }

                    // A line with an empty signature word contributes nothing.
                    if(words==null||"".equals(words)){
                        continue;
                    }
                    // Only the mobile channel id is used as a key. Each entry joins mobile suffix,
                    // mobile suffix flag, extendType, domain, phones, user suffix and template
                    // with commas, in that order.
                    if(mobileChannelId!=null&&!"".equals(mobileChannelId)){
                        Map<String,List<String>> signMap = m_channelMap.get(mobileChannelId);
                        if(signMap==null){
                            signMap=new HashMap<String,List<String>>();
                            List<String> signList = new ArrayList<String>();
                            signList.add(mobileChannelSuffix+","+mobileChannelSuffixFlag+","+extendType+","+domain+","+phones+","+user_suffix+","+smsTemplate);
                            m_channelMap.put(mobileChannelId, signMap);
                            signMap.put(words, signList);
                        }else{
                            // Lines repeating the same id and word append further entries to the
                            // same list, in file order.
                            List<String> signList = signMap.get(words);
                            if(signList==null){
                                signList = new ArrayList<String>();
                            }
                            signList.add(mobileChannelSuffix+","+mobileChannelSuffixFlag+","+extendType+","+domain+","+phones+","+user_suffix+","+smsTemplate);
                            signMap.put(words, signList);
                        }
                    }

                }
            }
            log.info(n+",mobile sign channel size:"+m_channelMap.size());
        } catch (Exception e) {
            log.info(e.getMessage(), e);
        }finally{
            try {
                if (read != null) {
                    read.close();
                }
            } catch (IOException e1) {
                log.info(e1.getMessage(), e1);
            }
        }

        return m_channelMap;
    }

    public Map<String, Map<String, List<String>>> getM_channelMap() {
        return m_channelMap;
    }

    /**
     * Returns true when both streams report the same available() byte count, and false otherwise
     * or if either file cannot be opened. Contents are not compared.
     */
    public static boolean commFile(File file1,File file2){
        FileInputStream fis1 = null;
        FileInputStream fis2 = null;
        try {
            fis1 = new FileInputStream(file1);
            fis2 = new FileInputStream(file2);
            int len1 = fis1.available();
            int len2 = fis2.available();
            log.info("file len:"+file1.length()+",file_tmp:"+file2.length());
            if(len1 != len2) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally{
            try {
                if (fis1 != null) {
                    fis1.close();
                }
                if (fis2 != null) {
                    fis2.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }
}
