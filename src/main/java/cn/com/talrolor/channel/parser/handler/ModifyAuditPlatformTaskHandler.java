/*
 * Polls the DAO about every five seconds for pending content-modification audit tasks and applies
 * each one to the database and to per-carrier send files on disk. run marks each task in progress
 * (state 2) and checks that billing segment counts match. It then takes a static or dynamic path.
 * Both paths rewrite files through replaceFIleContent, which hands each line to parse and rewrites
 * its COUNT field. Finally the remark and the done state (3) are written. The running flag is the
 * only state shared with other threads.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ModifyAuditPlatformTaskDAO;
import cn.com.talrolor.util.ReplaceSignUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModifyAuditPlatformTaskHandler extends Thread{
	Logger logger= LoggerFactory.getLogger(ModifyAuditPlatformTaskHandler.class);
	
	//处理任务类型：静态修改
	private static final String STATIC_AUDIT_TASK = "0";
	
	//处理任务类型：动态修改
	private static final String DYNAMIC_AUDIT_TASK = "1";
	
	/**
	 * Each match is one key=value field: the key runs up to '=' and cannot contain tab or '='; the
	 * value runs to the next tab, so "a=1\tcount=hi" yields a=1 and count=hi.
	 */
	private static final String PARSE_PATTEN_STRING = "([^=\t]+)=([^\t]*)";
    
    private static final Pattern PARSE_PATTEN = Pattern.compile(PARSE_PATTEN_STRING);
    
	/**
	 * Substituted for each {x} placeholder of a dynamic template, so a placeholder matches up to
	 * 60 characters of any kind except line terminators.
	 */
	private static final String DYNAMIC_PATTEN_STRING = ".{0,60}";
	
	private static final Pattern DYNAMIC_PATTEN = Pattern.compile(DYNAMIC_PATTEN_STRING);
	
	//联通
	private static final String LT_TASK_TYPE = "1";
	
	//移动
	private static final String YD_TASK_TYPE = "2";
	
	//电信
	private static final String DX_TASK_TYPE = "3";
	
	//全
	private static final String ALL_TASK_TYPE = "0";
	
	/**
	 * volatile so that setRunning(false) from another thread is seen by the polling loop, which
	 * then exits after its current pass and sleep.
	 */
	private volatile boolean running = true;
	
	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	ModifyAuditPlatformTaskDAO modifyAuditPlatformTaskDAO = new ModifyAuditPlatformTaskDAO();
	

	/**
	 * Treats null, empty and whitespace-only text alike as missing.
	 */
	private boolean isStringNull(String text){
		if(text == null || text.length() == 0 || "".equals(text.trim())){
			return true;
		}
		return false;
	}
	
	/**
	 * Billing segment count: up to 70 characters is one segment, longer text uses 67 per segment,
	 * e.g. 71 chars gives 70/67+1 = 2, 134 gives 2, 135 gives 134/67+1 = 3.
	 */
	private int getLen(String content) {
		if(content.length() <= 70) {
			return 1;
		}else {
			return (content.length() - 1) / 67 + 1;
		}
	}
	
	/**
	 * True only when the old sign exists and differs from the new one; a null old sign always
	 * yields false, a null new sign with a non-null old one yields true.
	 */
	private boolean isNewSign(String old, String sign) {
		return old != null && !old.equals(sign) ? true : false;
	}
	
	public void run() {
		logger.info("ModifyAuditPlatformTaskHandler Thead run....");
		
		// Any exception in a pass is logged and the loop continues with the next poll; an
		// interrupt during the sleep is printed and does not stop the loop.
		while(running){
			try{
				//取表中状态为待处理的数据
				List<Map<String,String>> modifyTaskList = modifyAuditPlatformTaskDAO.getModifyTaskList();
				logger.info("本次待修改任务{}条",modifyTaskList.size());
				for(Map<String,String> task:modifyTaskList){
					if(task.isEmpty()){
						continue;
					}
					String id = task.get("id");
					//修改状态为处理中
					modifyAuditPlatformTaskDAO.updateAuditTaskState(id, 2);
					
					//内容
					String srcContent = task.get("srcContent");
					String mobileContent = task.get("mobileContent");
					String unicomContent = task.get("unicomContent");
					String telcomContent = task.get("telcomContent");
					//spid
					String spId = task.get("spids");
					//任务ID
					String taskId = task.get("taskId");
					//处理任务类型：0静态修改，1动态修改
					String contentType = task.get("contentType");
					//修改类型
					String otype = task.get("otype");
					logger.info("task:" + task);
					//计费条数按该运营商实际写入的内容计算
					String otypeContent = LT_TASK_TYPE.equals(otype) ? unicomContent : DX_TASK_TYPE.equals(otype) ? telcomContent : mobileContent;
					
					// All four content variants are required, even when otype targets a single
					// carrier.
					if(isStringNull(srcContent) || isStringNull(mobileContent) || isStringNull(unicomContent) || isStringNull(telcomContent)){
						modifyAuditPlatformTaskDAO.updateAuditTaskRemark(id,"短信内容不能为空",0);
						continue;
					}
					//静态修改
					if(STATIC_AUDIT_TASK.equals(contentType)){
						//修改内容计费条数须与源内容一致
						int old_len = this.getLen(srcContent);
						int new_len = this.getLen(otypeContent);
						if(old_len != new_len){
							modifyAuditPlatformTaskDAO.updateAuditTaskRemark(id,"原始内容计费条数："+old_len+"修改内容计费条数："+new_len+",计费条数不一致，无法修改",0);
							continue;
						}
						
						int doneNum = 0;
						String oldSign = ReplaceSignUtil.getContainsSign(srcContent);
						String newSign = ReplaceSignUtil.getContainsSign(mobileContent);
						
						//修改签名
						if(isNewSign(oldSign, newSign)) {
							modifyAuditPlatformTaskDAO.updateAuditTaskContent(taskId, spId, mobileContent, newSign, srcContent, otype);
						}else {
							modifyAuditPlatformTaskDAO.updateAuditTaskContent(taskId, spId, mobileContent, oldSign, srcContent, otype);
						}
						// Code 0 rewrites all three carrier files ("1" unicom, "2" mobile, "3"
						// telcom) with the mobile text; a single code rewrites only its own file
						// with that carrier's text, and any other code rewrites nothing.
						if(ALL_TASK_TYPE.equals(otype)) {
							doneNum += replaceFIleContent(false,mobileContent,spId,taskId,"1");
							doneNum += replaceFIleContent(false,mobileContent,spId,taskId,"2");
							doneNum += replaceFIleContent(false,mobileContent,spId,taskId,"3");
						}else if(LT_TASK_TYPE.equals(otype)) {
							doneNum += replaceFIleContent(false,unicomContent,spId,taskId,"1");
						}else if(YD_TASK_TYPE.equals(otype)) {
							doneNum += replaceFIleContent(false,mobileContent,spId,taskId,"2");
						}else if(DX_TASK_TYPE.equals(otype)) {
							doneNum += replaceFIleContent(false,telcomContent,spId,taskId,"3");
						}
						
						// When the DAO allows it, the send task gets the text of the selected
						// carrier with the new sign; for code 0 newContent stays empty. Otherwise
						// it gets the unicom text with the old sign.
						if(modifyAuditPlatformTaskDAO.isCanModify(taskId, spId, otype)){
							String newContent = "";
							if(LT_TASK_TYPE.equals(otype)) {
								newContent = unicomContent;
							}else if(YD_TASK_TYPE.equals(otype)) {
								newContent = mobileContent;
							}else if(DX_TASK_TYPE.equals(otype)) {
								newContent = telcomContent;
							}
							int result = modifyAuditPlatformTaskDAO.updateTaskContent(spId, newContent, srcContent, newSign, taskId);
							logger.info("已更改send_task内容,taskId:{},newContent:{},result:{}",taskId,mobileContent,result);
						}else{
							int result = modifyAuditPlatformTaskDAO.updateTaskContent(spId, unicomContent, srcContent, oldSign, taskId);
							logger.info("已更改send_task内容2,taskId:{},newContent:{},result:{}",taskId,unicomContent,result);
						}
						
						// The remark is cleared and doneNum records how many file lines were
						// rewritten.
						modifyAuditPlatformTaskDAO.updateAuditTaskRemark(id,"",doneNum);
						modifyAuditPlatformTaskDAO.updateAuditTaskState(id, 3);
					}
					//动态修改处理
					if(DYNAMIC_AUDIT_TASK.equals(contentType)){
						//修改内容计费条数须与源内容一致
						int old_len = this.getLen(srcContent);
						int new_len = this.getLen(otypeContent);
						if(old_len != new_len){
							modifyAuditPlatformTaskDAO.updateAuditTaskRemark(id,"原始内容计费条数："+old_len+"修改内容计费条数："+new_len+",计费条数不一致，无法修改",0);
							continue;
						}
						
						String templateContent = task.get("templateContent");
						
						// A dynamic task without a template is skipped with no remark and stays in
						// state 2.
						if(isStringNull(templateContent)){
							continue;
						}
						//模板信息相关的任务内容
						String searchContent = templateContent.replace("{x}", "%");
						templateContent = templateContent.replace("{x}", DYNAMIC_PATTEN_STRING);
						List<Map<String,String>> sendAuditTasks = modifyAuditPlatformTaskDAO.querySendAuditTask(spId, searchContent);
						int doneNum = 0;
						if(sendAuditTasks.size() > 0){
							// Only the first matching send audit task is read; newContent built
							// from it is only logged.
							Map<String,String> sendAuditTask = sendAuditTasks.get(0);
							String sourceContent = sendAuditTask.get("content");
							//新建本次任务模板信息
							String newContent = sourceContent.replace(srcContent, mobileContent);
							//替换发送文件中的内容
							logger.info("taskId:{},newTemplate:{},sourceContent:{}, mobile content:{}, unicom content:{}, telcom content:{}",taskId,newContent,sourceContent,mobileContent,unicomContent,telcomContent);
							
							if(ALL_TASK_TYPE.equals(otype)) {
								doneNum += replaceFIleContent(true, mobileContent, spId, taskId,"1",srcContent,templateContent);
								doneNum += replaceFIleContent(true, mobileContent, spId, taskId,"2",srcContent,templateContent);
								doneNum += replaceFIleContent(true, mobileContent, spId, taskId,"3",srcContent,templateContent);
							}else if(LT_TASK_TYPE.equals(otype)) {
								doneNum += replaceFIleContent(true, unicomContent, spId, taskId,"1",srcContent,templateContent);
							}else if(YD_TASK_TYPE.equals(otype)) {
								doneNum += replaceFIleContent(true, mobileContent, spId, taskId,"2",srcContent,templateContent);
							}else if(DX_TASK_TYPE.equals(otype)) {
								doneNum += replaceFIleContent(true, telcomContent, spId, taskId,"3",srcContent,templateContent);
							}
							logger.info("处理了{}条", doneNum);
							// The database is updated only if at least one file line matched the
							// template; doneNum 0 still leads to the done state below.
							if(doneNum > 0){
								if(modifyAuditPlatformTaskDAO.isCanModify(taskId, spId, otype)){
									String newContentTemp = "";
									if(LT_TASK_TYPE.equals(otype)) {
										newContentTemp = unicomContent;
									}else if(YD_TASK_TYPE.equals(otype)) {
										newContentTemp = mobileContent;
									}else {
										newContentTemp = telcomContent;
									}
									//先获取原动态内容
									String oldDynamicContent = modifyAuditPlatformTaskDAO.getOldDynamicContent(taskId, spId);
									//替换内容为新内容
									String newDynamicContent = oldDynamicContent.replace(srcContent, newContentTemp);
									
									// The stored dynamic content has every occurrence of
									// srcContent replaced; an empty sign and the percent-form
									// search text are passed with it.
									modifyAuditPlatformTaskDAO.updateAuditTaskContent(taskId, spId, newDynamicContent, "", searchContent, otype);
									
									int result = modifyAuditPlatformTaskDAO.updateTaskContent(spId, newDynamicContent, srcContent,null, taskId);
									logger.info("已更改send_task内容,taskId:{},oldDynamicContent:{},newContent:{},result:{}",taskId,oldDynamicContent,newContentTemp,result);
								}else{
									//先获取原动态内容
									String oldDynamicContent = modifyAuditPlatformTaskDAO.getOldDynamicContent(taskId, spId);
									//替换内容为新内容
									String newDynamicContent = oldDynamicContent.replace(srcContent, unicomContent);
									
									modifyAuditPlatformTaskDAO.updateAuditTaskContent(taskId, spId, newDynamicContent, "", searchContent, otype);
									
									int result = modifyAuditPlatformTaskDAO.updateTaskContent(spId, newDynamicContent, srcContent,null, taskId);
									logger.info("已更改send_task内容2,taskId:{},oldDynamicContent:{},newContent:{},result:{}",taskId,oldDynamicContent,newDynamicContent,result);
								}
							}
						}
						
						modifyAuditPlatformTaskDAO.updateAuditTaskRemark(id,"",doneNum);
						modifyAuditPlatformTaskDAO.updateAuditTaskState(id, 3);
					}
				}
				logger.info("全部执行完成...........");
			}catch(Exception e){
				logger.error("ModifyAuditPlatformTaskHandler exception: {}",e.getMessage(),e);
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * params holds, in order: new content, spId, taskId, carrier code, and for dynamic tasks also
	 * the source content and the template regex.
	 */
	private int replaceFIleContent(Boolean isDynamic,String... params){
		
		String file_dir = SystemMessage.getString("sendObject_path","/data/sms");
		// Every line break style becomes a form feed, so the content stays on one line of the
		// line-based file, e.g. "a\r\nb" becomes "a\fb".
		String content = params[0].replace("\r\n", "\f").replace("\r", "\f").replace("\n", "\f");
		// Path shape: <sendObject_path, default
		// /data/sms>/sendObject/<spId>/task_<spId>_<taskId>_<code>.
		String fileName = file_dir+File.separator+"sendObject"+File.separator+params[1]+File.separator+"task_"+params[1]+"_"+params[2]+"_"+params[3];
		File target_file = new File(fileName);
		logger.info("待修改文件:{}",fileName);
		if(target_file.exists()){
			if(isDynamic) {
				return replaceDynamicContent(target_file,content,params[4],params[5]);
			}else {
				return replaceContent(target_file,content);
			}
		}
		// A missing file counts as zero rewritten lines.
		return 0;
	}
	
	/**
	 * 替换文件中每行的内容
	 * @param dataFile
	 * @param new_content
	 */
	private int replaceContent(File dataFile,String new_content){
		// Counts every line read, since each line is rewritten without a match test.
		int num = 0;
		LineNumberReader dataReader = null;
		BufferedWriter writer = null;
		try {
			dataReader = new LineNumberReader(new InputStreamReader(new FileInputStream(dataFile),"UTF-8"));
			
			// Output goes to a sibling .tmp file, which is copied over the original only after the
			// whole file has been written.
			File tmp_file = new File(dataFile.getParent()+File.separator+dataFile.getName()+".tmp");
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp_file), "UTF-8"));
			String line = null;
			while((line = dataReader.readLine()) != null){
				logger.info("process line "+line);
				//解析为键值对
                Properties record = parse(line);
                //通道内容
                String old_content = (String) record.get("COUNT");
                // All occurrences of the line's COUNT value are replaced, including any elsewhere
                // in the line. A line without a COUNT field makes old_content null and throws. The
                // catch then skips the copy, so the original file is left as it was.
                String new_line = line.replace(old_content, new_content);
                writer.write(new_line);
                writer.write("\n");
                writer.flush();
                num ++;
			}
			
			// Closing both streams before the copy ensures the temp file is complete; the finally
			// block closes them again.
			writer.close();
			dataReader.close();
			
			FileUtils.copyFile(tmp_file, dataFile);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(dataReader != null){
				try {
					dataReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return num;
	}
	
	/**
	 * Lines whose COUNT field matches the template are rewritten; the others are written to the
	 * temporary file unchanged. Returns the number of lines rewritten.
	 */
	private int replaceDynamicContent(File dataFile,String new_content,String sourceContent,String template){
		int num = 0;
		LineNumberReader dataReader = null;
		BufferedWriter writer = null;
		try {
			// Compiled once per file; a template that is not a valid regex throws here and is
			// caught below, leaving the file unchanged and returning 0.
			Pattern pattern = Pattern.compile(template);
			
			dataReader = new LineNumberReader(new InputStreamReader(new FileInputStream(dataFile),"UTF-8"));
			
			File tmp_file = new File(dataFile.getParent()+File.separator+dataFile.getName()+".tmp");
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmp_file), "UTF-8"));
			String line = null;
			while((line = dataReader.readLine()) != null){
				logger.debug("process line "+line);
				//解析为键值对
				Properties record = parse(line);
				//通道内容
				String old_content = (String) record.get("COUNT");
				// find accepts a match anywhere inside the COUNT value, not only a match of the
				// whole value.
				Matcher matcher = pattern.matcher(old_content);
				
				if(matcher.find()){
					// The whole line is searched for sourceContent, not just the COUNT field; a
					// matching line that lacks it is written unchanged but still counted.
					String new_line = line.replace(sourceContent, new_content);
					writer.write(new_line);
					writer.write("\n");
					num ++;
				}else{
					writer.write(line);
					writer.write("\n");
				}
				writer.flush();
			}
			
			writer.close();
			dataReader.close();
			
			FileUtils.copyFile(tmp_file, dataFile);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(dataReader != null){
				try {
					dataReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
		return num;
	}
	
	/**
     * 从一行语句中解析出键值对
     * @param line 某行的语句
     * @return
     */
    public Properties parse(String line) {
        // Fields are found left to right. Keys are upper-cased, so "count" and "COUNT" share one
        // entry and a later duplicate overwrites an earlier one. A line with no '=' yields an
        // empty result.
        Matcher m = PARSE_PATTEN.matcher(line);
        Properties result = new Properties();
        while (m.find()) {
            String key = m.group(1);
            String value = m.group(2);
            //key 转为大写
            result.put(key.toUpperCase(), value);
        }
        return result;
    }

}
