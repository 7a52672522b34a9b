/*
 * Repeatedly asks RemainAlarmDAO.AlertMail for the configured spId, sends a remaining-balance
 * alarm through AlarmUtil for each returned row by SMS, email and WeChat, then sleeps for the scan
 * interval. The loop runs until setRuning(false) is called. config is reread on every pass, so
 * setConfig takes effect on the next cycle.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.dao.RemainAlarmDAO;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 企业预警余额查询短信告警
 */
public class SpRemainAlarmHandler extends Thread{
	private Logger logger = LoggerFactory.getLogger(SpRemainAlarmHandler.class);
	/** 60000 毫秒，即一分钟 */
	public final static int TIME_UNIT = 1000 * 60;
	public static final String REDIS_MSG_TOPIC = "alarm_log";

	/** 通道成功率状态：低 */
	public static final String CHANNEL_SUCC_RATE_STATUS_LOW = "1";
	/** 通道成功率状态：正常 */
	public static final String CHANNEL_SUCC_RATE_STATUS_NORMAL = "0";

	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
	private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	//告警提示信息
	private static String content1 = SystemMessage.getString("alrmcontent");
	// 邮件服务器地址
	private static String smtpServer = SystemMessage.getString("smtpServer");
	// 邮件服务器上的账号
	private static String name1 = SystemMessage.getString("name1");
	// 邮件服务器上的密码
	private static String password1 = SystemMessage.getString("passwd1");
	//服务器邮件地址
	private static String meMail1 = SystemMessage.getString("meMail1");
	//邮件标题
	private static String title = SystemMessage.getString("title");

	private Map<String, String> config = null; //管理规则
	private Map<String, Integer> countMap = new HashMap<String, Integer>();
	private List<Map<String, String>> msgList = new ArrayList<Map<String, String>>();
	public Map<String, String> getConfig() {
		return config;
	}

	public void setConfig(Map<String, String> config) {
		this.config = config;
	}

	/**
	 * Volatile so a stop request from another thread is seen; the loop only rechecks it after the
	 * current sleep ends.
	 */
	private volatile boolean runing = true;


	public boolean isRuning() {
		return runing;
	}

	public void setRuning(boolean runing) {
		this.runing = runing;
	}

	public SpRemainAlarmHandler(Map<String, String> config) {
		this.config = config;
	}
	private RemainAlarmDAO dao=new RemainAlarmDAO();

	@Override
	public void run() {
		while (runing){
			//定时检测配置文件中余额小于预警阈值的企业id提取出来然后查询企业信息
			String scanTime= config.get("scan_time");
			// Minutes between scans: a missing, empty or "0" scan_time keeps 5, while "10" gives a
			// sleep of 10 × 60000 = 600000 ms.
			int  i_scanTime =5;
			if(scanTime!=null&&!"".equals(scanTime)&&!"0".equals(scanTime)){
				i_scanTime= Integer.parseInt(scanTime);
			}
			//企业id
			String spId=config.get("spId");
			//根据id在企业信息表中进行查询企业名称、邮箱、预警阈值、企业余额、告警方式
			List<Map<String, String>> list=null;
			try {
			 list =	dao.AlertMail(spId);
			} catch (Exception e) {
				// A failed query leaves list null, so this pass sends nothing but still sleeps
				// before the next try.
				logger.error("query SpRemainAlarmHandler sql exception:"+e.getMessage(),e);
			}
			//如果查出来企业余额小于预警值说明该企业需要告警
			if (list!=null&&list.size()>0){
				for (int i=0;i<list.size();i++){
					Map<String, String> map=list.get(i);
					String spName=map.get("spName");
					String leftNumber=map.get("leftNumber");
					String toMail=map.get("email");
					String mobile=map.get("mdn");//手机号码为空查询增加非空判断
					// alrmcontent is a template where {1} becomes the name and {2} the remaining
					// count, with null turned into an empty string; e.g. "{1} has {2} left" with A
					// and 30 gives "A has 30 left".
					String content=content1.replace("{1}",StringUtils.defaultString(spName)).replace("{2}", StringUtils.defaultString(leftNumber));
					logger.info("企业名称:"+spName+" 企业ID:"+spId+" 剩余条数:"+leftNumber);
					if (StringUtils.isNotBlank(mobile)){
						AlarmUtil.sendSms(content,mobile);
					}
					// Email needs a non-blank address plus non-null spId and leftNumber, while SMS
					// needs only a non-blank number.
					if(StringUtils.isNotBlank(toMail)&&spId!=null&&leftNumber!=null){
						AlarmUtil.sendEmail(content,smtpServer,name1,password1,toMail,title);
					}
					// WeChat is sent for every row whatever its contact fields; a failure here is
					// logged and the loop moves on to the next row.
					try{
                        //发送告警消息
                        AlarmUtil.sendWeChatMessage(content, "5", sdf2.format(new Date()));
                    }catch(Exception e){
				        logger.error("企业微信告警失败！", e);
                    }

				}
			}
			try {
				Thread.sleep(i_scanTime* TIME_UNIT);//定时检测
			} catch (InterruptedException e) {
				logger.error("SpRemainAlarmHandler sleep exception:"+e.getMessage(),e);
			}
		}
	}
}
