/*
 * Polls ModifyAuditTaskDAO every five seconds on its own thread for content-modification tasks and
 * applies each one to stored messages. Each task is set to status 2 before work and to 3 after,
 * and gets a remark plus an updated-row count. Type "0" rewrites one message's content. Type "1"
 * matches stored messages by a template and replaces text in them, either in one bulk call or page
 * by page. Changes that would alter the getLen piece count are refused.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.ModifyAuditTaskDAO;
import cn.com.talrolor.util.ReplaceSignUtil;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModifyAuditTaskHandler extends Thread {
	private Logger logger =LoggerFactory.getLogger(ModifyAuditTaskHandler.class);
	/**
	 * Volatile so that a setRuning(false) from another thread ends the loop after the current pass
	 * and its sleep.
	 */
	private volatile boolean runing = true;
	public boolean isRuning() {
		return runing;
	}

	public void setRuning(boolean runing) {
		this.runing = runing;
	}

	@Override
	public void run() {
			while(runing){
			logger.info("ModifyAuditTaskHandler start");	
			// One try covers the whole batch, so an exception leaves the current task at status 2
			// and skips the rest of the batch for this pass.
			try{
					List<Map<String, String>> reReportTask = ModifyAuditTaskDAO.getModifyTask();
					if(null != reReportTask && reReportTask.size()>0){
						logger.info("ModifyAuditTaskHandler size:"+reReportTask.size());
						
						for(int i = 0 ; i < reReportTask.size();i++){
							Map<String, String> map = reReportTask.get(i);
							String id = map.get("id");
							
							ModifyAuditTaskDAO.updateAuditTaskStatus(map.get("id"),2);
							if(map !=null){
								String content_type = map.get("content_type");
								String src_content = map.get("src_content");
								String mobile_content = map.get("mobile_content");
								String remark = map.get("remark")==null?"":map.get("remark");
								String otype = map.get("otype");
								String spids = map.get("spids");
								String limitsize = map.get("limitsize");
								
								if(src_content ==null || "".equals(src_content) || mobile_content==null || "".equals(mobile_content)){
									ModifyAuditTaskDAO.updateAuditTaskRemark(id,"短信内容不能为空", 0);
								}else{
									if("0".equals(content_type)){
										int old_len = getLen(src_content);
										int new_len = getLen(mobile_content);
										if(old_len!=new_len){
											ModifyAuditTaskDAO.updateAuditTaskRemark(id, "原始内容计费条数："+old_len+"修改内容计费条数："+new_len+",计费条数不一致，无法修改", 0);
										}else{
											String oldSign = ReplaceSignUtil.getContainsSign(src_content);
											String newSign = ReplaceSignUtil.getContainsSign(mobile_content);
											int result = 0 ;
											// The overload that takes a sign is used only when the
											// old content has a sign and the new content's sign
											// differs or is null.
											if(oldSign!=null&&!oldSign.equals(newSign)){
												result = ModifyAuditTaskDAO.updateAuditTaskContent(map,  mobile_content,newSign,otype,limitsize);
											}else{
												result = ModifyAuditTaskDAO.updateAuditTaskContent(map,  mobile_content, otype, limitsize);
											}
											ModifyAuditTaskDAO.updateAuditTaskRemark(id, remark, result);
										}
									}else if("1".equals(content_type)){
										String template_content = map.get("template_content");
										if(null == template_content || "".equals(template_content)){
											ModifyAuditTaskDAO.updateAuditTaskRemark(id,"短信模板不能为空", 0);
										}else{
											String lastId = null;
											// Each {x} becomes %, which gives the pattern that
											// both DAO lookups match against.
											String res_content = template_content.replace("{x}", "%");
											logger.info("ModifyAuditTaskHandler res_content:"+res_content+",template_content:"+template_content);
											int errNum = 0 ;
											int succNum = 0 ;
											// A replacement no longer than the source goes to one
											// bulk DAO call with no per-message length check, so
											// errNum stays 0.
											if( (src_content!=null && mobile_content!=null) && src_content.length() >= mobile_content.length()){
												String newSign = null;
												if(mobile_content.startsWith("【") && mobile_content.endsWith("】")){
													newSign = mobile_content;
												}
												succNum = ModifyAuditTaskDAO.updateAuditSmsFromDB(spids,res_content,otype,limitsize,src_content,mobile_content,newSign);
											}else{
												List<Map<String, String>> list = ModifyAuditTaskDAO.listAuditSmsFromDB(spids,res_content,otype,lastId);//取出需要修改的短信
												int n = 0 ;
												int maxnum  = 0;
												// An empty limit means effectively unbounded, while
												// a non-numeric one throws and ends the batch
												// through the outer catch.
												if(limitsize==null || "".equals(limitsize)){
													limitsize = "99999999";
												}
												maxnum = Integer.valueOf(limitsize);
												// Pages through matches using lastId, the id of the
												// last message seen, as the cursor. The loop stops
												// on an empty page or once n reaches maxnum; for
												// example, limit "5" stops after the fifth message,
												// whatever its outcome.
												while(list!=null && list.size()>0){
													for(int j=0 ;j<list.size();j++){
														Map<String, String> auditsms = list.get(j);
														String taskid = auditsms.get("id");
														lastId = taskid;
														n++;
														String db_content = auditsms.get("content");
														String new_content = db_content.replace(src_content, mobile_content);
														int old_len = getLen(db_content);
														int new_len = getLen(new_content);
														
														// Messages whose piece count would change are
														// counted and left as they are.
														if(old_len!=new_len){
															errNum++;
														}else{
															String oldSign = ReplaceSignUtil.getContainsSign(db_content);
															String newSign = ReplaceSignUtil.getContainsSign(new_content);
															logger.info("ModifyAuditTaskHandler old_content:"+db_content+",new_content:"+new_content);
															if(oldSign!=null&&!oldSign.equals(newSign)){
																succNum += ModifyAuditTaskDAO.updateAuditTaskContent(taskid,new_content,otype,newSign,null);
															}else{
																succNum += ModifyAuditTaskDAO.updateAuditTaskContent(taskid,new_content,otype,null,null);
															}
														}
														if(n>=maxnum){
															break;
														}
													}
													if(n>=maxnum){
														break;
													}
										
													list = ModifyAuditTaskDAO.listAuditSmsFromDB(spids,res_content,otype,lastId);
												}
											}
											// The task's own remark is kept only when no message
											// was skipped.
											if(errNum==0){
												ModifyAuditTaskDAO.updateAuditTaskRemark(id, remark, succNum);
											}else{
												ModifyAuditTaskDAO.updateAuditTaskRemark(id, "计费条数不一致数量:"+errNum, succNum);
											}
												
										}
										
									}
								}
							}
							ModifyAuditTaskDAO.updateAuditTaskStatus(map.get("id"),3);
							logger.info("ModifyAuditTaskHandler updateAuditTask:"+Thread.currentThread().getName()+",finished map:"+ map);
						}
						logger.info("ModifyAuditTaskHandler finish");	
					}
			}catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
			// An interrupt is only printed, so the loop keeps polling until runing is false.
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Content of up to 70 characters is one piece, and longer content counts 67 characters per
	 * piece. For example, 71 characters gives 70/67+1 = 2, 134 gives 2, and 135 gives 3.
	 */
	private int getLen(String content){
		int length = 1;
		if(content.length() <= 70){
			length = 1;
		}else{
			length = (content.length() - 1) / 67 + 1;
		}
		return length;
	}
}
