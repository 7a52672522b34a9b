/*
 * Turns each message into a fail-state record and appends it to the report_norpt file under
 * fail_path. parseMsgs and both parseMsg overloads end in the single-message path. That path uses
 * the inherited parse to get a field map, and putReport writes TASKID, MDN and NUM back out as one
 * tab-separated line through a shared writer.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.FileIntervalWriter;
import cn.com.talrolor.util.SystemMessage;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoReportLogParser extends LogParser{
	//这个类的作用就是 生成fail状态的记录，写入文件 fail_path/report_norpt
	private static Logger logger = LoggerFactory.getLogger(NoReportLogParser.class);
	/**
	 * The fail directory comes from SystemMessage, with "/data/flume/fail" used when no value is
	 * configured.
	 */
	private static String fail_path = SystemMessage.getString("fail_path","/data/flume/fail");
    /**
     * Every record this parser produces goes through this one writer, built from the report_norpt
     * path under fail_path.
     */
    private FileIntervalWriter writer_norpt = new FileIntervalWriter(fail_path + "/report_norpt","norpt_report_");
	
    /*  格式如下： 
    	TASKID=...	MDN=...	NUM=...
	 */
    public NoReportLogParser(){
    }
    
    /**
     * 解析单条消息并写入记录
     * @param msg message text
     */
    @Override
    public void parseMsg(String msg) {
    	// Any exception is caught here, so a bad message is only logged and the parseMsgs loop
    	// goes on to the next message.
    	try{
    		long begin = System.currentTimeMillis();
    		Map obj = parse(msg);  //本质上就是拿到 各个字段数值存入map
            putReport(obj);
            long duration = System.currentTimeMillis() - begin;
            logger.info("process line " + msg + " (" + duration + "ms)");
        } catch(Exception e){
        	e.printStackTrace();
            logger.error(msg + "_" + e.getMessage(), e);
        }
    }
    
    
    @Override
    public void parseMsg(String msg, long diff) {
    	// The diff value is not used; this behaves exactly like parseMsg(msg).
    	parseMsg(msg);
    }

	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs != null){
			for(int i=0; i < msgs.size(); i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}

    /**
     * A key missing from the map gives null, and StringBuffer writes it as the text "null". For
     * example, the line could be TASKID=7\tMDN=null\tNUM=3.
     */
    private void putReport(Map obj) {
        String taskId = (String)obj.get("TASKID");
        String mdn = (String) obj.get("MDN");
        String num = (String) obj.get("NUM");
        
        //row  --- 》 write file
        StringBuffer buffer = new StringBuffer();
        buffer.append("TASKID=");
        buffer.append(taskId);
        buffer.append("\t");

        buffer.append("MDN=");
        buffer.append(mdn);
        buffer.append("\t");
        
        buffer.append("NUM=");
        buffer.append(num);
        
        String msg = buffer.toString();
        writer_norpt.writeRecord(msg);
    }

}
