/*
 * Creates remote MMS channel templates for local templates that lack one and announces each new
 * one on a Redis list. Once a minute while stop is unset, run calls
 * autoGenerateMmsChannelTemplate, which walks every SP/channel pair from the DAO and every local
 * template of that SP. For each template with no remote row on that channel it looks up the SP's
 * MMS suffixes and the channel config, inserts a remote row with status 1, then pushes a notify
 * message. The inserted row makes the count non-zero on later passes, so a template is handled
 * once per channel.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.AutoGenerateMmsChannelTemplateBO;
import cn.com.talrolor.bo.PaConfig;
import cn.com.talrolor.bo.SpInfo;
import cn.com.talrolor.bo.TemplateLocalBO;
import cn.com.talrolor.bo.VideoSms;
import cn.com.talrolor.channel.dao.AutoGenerateMmsChannelTemplateDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoGenerateMmsChannelTemplateHandler extends HookThread {
	
	private static Logger logger = LoggerFactory.getLogger(AutoGenerateMmsChannelTemplateHandler.class);
	private static final AutoGenerateMmsChannelTemplateDAO dao = new AutoGenerateMmsChannelTemplateDAO();
	
	
	@Override
    public void run(){
        // stop is checked only between passes, so a pass in progress runs to its end before the
        // thread exits.
        while (!stop) {
        	autoGenerateMmsChannelTemplate();
            try {
                Thread.sleep(60 * 1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
	


    public void autoGenerateMmsChannelTemplate(){
    	try {
            List<AutoGenerateMmsChannelTemplateBO> allAutoChannelSpId = dao.getAllAutoChannelSpId();
            logger.info("allAutoChannelSpId大小："+allAutoChannelSpId.size());
            if (!allAutoChannelSpId.isEmpty()){
                for (AutoGenerateMmsChannelTemplateBO mmsChannelTemplateBO:allAutoChannelSpId){
                    //查询是否有对应的视频模板，循环查看本地模版是否存在于远端
                    List<TemplateLocalBO> templateLocalBOList = dao.getLocalTemplateAllFieldsBySpid(mmsChannelTemplateBO);
                    if (!templateLocalBOList.isEmpty()){
                        logger.info("本地数据存在，共"+templateLocalBOList.size()+"个");
                        //总数据库中不存在本条数据，则新建
                        for (TemplateLocalBO templateLocalBO:templateLocalBOList){
                            String templateLocalBOId = templateLocalBO.getId();
                            logger.info("开始查找远端数据是否存在,本地模版id:"+templateLocalBOId);
                            // This conversion sits outside the per-template try, so a non-numeric
                            // channel id is caught by the outer catch and ends the whole pass,
                            // leaving the remaining SPs for the next minute.
                            Integer channelId = Integer.valueOf(mmsChannelTemplateBO.getChannelId());
                            int i = dao.countByLocalTemplateAndChannelId(templateLocalBOId,channelId);
                            if (i==0){
                                try {
                                    //不存在则进行插入操作
                                    VideoSms videoSms = new VideoSms();
                                    videoSms.setLocal_template(templateLocalBOId);
                                    videoSms.setChannelid(channelId);
                                    videoSms.setStatus(1);

                                    Integer spid = templateLocalBO.getSpid();
                                    String templateName = templateLocalBO.getName();
                                    SpInfo spSuffix = dao.getSpInfoMmsSuffixBy(spid);
                                    // A missing suffix or channel config skips only this template;
                                    // it still has no remote row, so it is tried again on the next
                                    // pass.
                                    if (spSuffix == null){
                                        logger.error("企业spid={}的彩信后缀配置不存在，跳过当前模板",spid);
                                        continue;
                                    }
                                    String mmsMobileSuffix = spSuffix.getMms_mobile_suffix();
                                    String mmsUnicomSuffix = spSuffix.getMms_unicom_suffix();
                                    String mmsTelecomSuffix = spSuffix.getMms_telecom_suffix();
                                    JSONObject content = JSONObject.parseObject(templateLocalBO.getContent());
                                    PaConfig paconfig = dao.getMmsChannelid(channelId);
                                    if (Objects.isNull(paconfig)){
                                        logger.error("通道ID={}的配置不存在，跳过当前模板",channelId);
                                        continue;
                                    }

                                    // The row is inserted before the Redis push; if the push then
                                    // fails, the row exists and later passes see a count of one,
                                    // so the message is not resent.
                                    int insertResult = dao.insertTemplateRemote(videoSms);
                                    // Any result other than exactly one inserted row skips the
                                    // notify message for this template.
                                    if (insertResult != 1){
                                        continue;
                                    }
                                    logger.info("插入远端表成功：本地模板ID={},通道ID={}",templateLocalBOId,channelId);

                                    String extNum = null;
                                    // Carrier flags are tested only for being non-null, in the
                                    // order mobile, unicom, telecom, and the first non-null flag
                                    // decides; if that carrier's suffix is null, extNum stays
                                    // null. Only when all three flags are null does the spid text
                                    // become the extension, e.g. spid 1001 gives "1001".
                                    if (paconfig.getIs_support_mobile() != null){
                                        if (mmsMobileSuffix != null){
                                            extNum = mmsMobileSuffix;
                                        }
                                    } else if (paconfig.getIs_support_unicom() != null){
                                        if (mmsUnicomSuffix != null){
                                            extNum = mmsUnicomSuffix;
                                        }
                                    } else if (paconfig.getIs_support_telecom() != null){
                                        if (mmsTelecomSuffix != null){
                                            extNum = mmsTelecomSuffix;
                                        }
                                    } else {
                                        extNum = spid.toString();
                                    }

                                    //推送redis消息
                                    String key = "mms_channel_notify_"+channelId;
                                    // The message is {"body":{spid, name, local_template,
                                    // channelid as text, content as a JSON object, extNum}},
                                    // pushed to the list "mms_channel_notify_" + channelId.
                                    JSONObject msg = new JSONObject();
                                    JSONObject body = new JSONObject();
                                    logger.info("local_template:"+templateLocalBOId+",spname:"+spSuffix.getSp_name()+",channelid:"+channelId+",content:"+content+",extNum:"+extNum+",spid:"+spid);
                                    msg.put("body",body);
                                    body.put("spid",spid);
                                    body.put("name",templateName);
                                    body.put("local_template",templateLocalBOId);
                                    body.put("channelid",channelId+"");
                                    body.put("content",content);
                                    body.put("extNum",extNum);

                                    JedisUtil.lpush(key,msg.toJSONString());
                                    logger.info("Redis消息推送成功：key={}, value={}", key, msg.toJSONString());

                                } catch (Exception e) {
                                    // Logged per template, so a failure here lets the loop go on
                                    // with the next template.
                                    logger.error("通道ID[{}]生成模板失败（本地模板ID={}）", channelId, templateLocalBOId, e);
                                }
                            }
                        }
                    }
                }
            }
    	}catch (Exception e) {
            logger.error("自动生成视频通道模版线程执行异常", e);
        }
    }
}
