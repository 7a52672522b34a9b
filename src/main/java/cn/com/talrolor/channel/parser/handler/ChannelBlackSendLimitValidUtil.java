/*
 * Decides whether a mobile number may be sent through a channel, returning 0 to allow and 1 to
 * block. The sender's sp_type from SpInfoHandler picks the member settings (1, hy* keys) or the
 * marketing settings (2, yx* keys) from the channel config. Unknown senders, blank types and other
 * types are allowed. Allow and deny sp_id lists then decide whether the region checks apply at
 * all. If they do, the number's province and city, looked up from its first seven digits, are
 * tested against the allowed and forbidden region strings.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.MdnProvinceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通道发送限制条件工具类
 *
 */
public class ChannelBlackSendLimitValidUtil {

	private final Logger logger=LoggerFactory.getLogger(ChannelBlackSendLimitValidUtil.class);
	private final static ChannelBlackSendLimitValidUtil instance = new ChannelBlackSendLimitValidUtil(); 
	private ChannelBlackSendLimitValidUtil(){}
	
	public static ChannelBlackSendLimitValidUtil getInstance(){
		return instance;
	}
	
	/**
	 * 判断传入的手机号是否符合通道的发送限制条件(包括sp_id,省份,城市等)
	 * @param mdn 手机号码
	 * @param thisChannelConfig 指定通道配置
	 * @param spId 接入商id
	 * @param taskId 任务id
	 * @return 如果符合通道发送限制条件,则返回0;如果不符合则返回1
	 */
	public int validChannelMdnRegion(String mdn,Map<String,String> thisChannelConfig,String spId,String taskId){
		Map<String,Map<String,String>> spInfoMap = SpInfoHandler.getInstance().getSpIdMap();
		//从接入商id对应表中获取对应的接入商信息
		Map<String,String> thisSpInfo = spInfoMap.get(spId);
		if(thisSpInfo ==null || thisSpInfo.isEmpty() ){
			//如果接入商对应表中没有,则认为符合发送限制条件
			logger.debug("spId:"+spId+" not found in spInfoMap");
			return 0;
		}
		String spType = thisSpInfo.get("sp_type");
		if(StringUtils.isBlank(spType)){
		//接入商id信息中没有接入商类别,则认为符合发送限制条件
			logger.debug("spId:"+spId+" sp_type is null");
			return 0;
		}
		String sendProvince = "";
		String sendCity = "";
		String unSendProvince = "";
		String unSendCity = "";
		String allowSpId = "";
		String denySpId = "";
		//sp_type为1时使用会员类(hy)配置
		if("1".equals(spType))
		{
			// thisChannelConfig must be non-null once sp_type is 1 or 2; a missing key just leaves
			// that setting null, which the blank checks below treat as unset.
			sendProvince = thisChannelConfig.get("hySendProvince");
			sendCity = thisChannelConfig.get("hySendCity");
			unSendProvince = thisChannelConfig.get("hyUnsendProvince");
			unSendCity = thisChannelConfig.get("hyUnsendCity");
			allowSpId = thisChannelConfig.get("hySpId");
			denySpId = thisChannelConfig.get("hyNoSpId");
		}else if("2".equals(spType)) {
			//sp_type为2时使用营销类(yx)配置
			sendProvince = thisChannelConfig.get("yxSendProvince");
			sendCity = thisChannelConfig.get("yxSendCity");
			unSendProvince = thisChannelConfig.get("yxUnsendProvince");
			unSendCity = thisChannelConfig.get("yxUnsendCity");
			allowSpId = thisChannelConfig.get("yxSpId");
			denySpId = thisChannelConfig.get("yxNoSpId");
		}else {
			logger.debug("spId:"+spId+" sp_type:"+spType+" not in (1,2)");
			return 0;
		}
		List<String> sendProvinceList = new ArrayList<String>();
		List<String> sendCityList = new ArrayList<String>();
		//获取允许sp_id数组
		List<String> allowSpIdList = StringUtils.isBlank(allowSpId)?Collections.emptyList():Arrays.asList(allowSpId.split(","));
		//获取禁止sp_id数组
		List<String> denySpIdList = StringUtils.isBlank(denySpId)?Collections.emptyList():Arrays.asList(denySpId.split(","));
		logger.debug("mdn:"+mdn+",spId:"+spId+",allowSpIdList:"+allowSpIdList+",denySpIdList:"+denySpIdList+",taskId:"+taskId);
		//判断当前SP_ID是否需要校验地域限制
		boolean checkThisSp = false;
		// Example with allow "A,B" and deny "B": spId A is checked. spId B is set true, then false
		// by the deny list, then true again below because it is in both lists. spId C is not
		// checked and returns 0. With an empty allow list every sp_id is checked unless it is
		// denied.
		if(allowSpIdList.isEmpty()){
		//没有允许sp_id限制,都需要校验
			checkThisSp = true;
		}else{
			if(allowSpIdList.contains(spId)){
				checkThisSp = true;
			}
		}
		if(denySpIdList.contains(spId)){
			checkThisSp = false;
		}
		if(allowSpIdList.contains(spId) && denySpIdList.contains(spId)){
			//黑白名单同时存在时,优先取白名单
			checkThisSp = true;
		}
		if(!checkThisSp){
		//当前SP_ID不需要校验,则认为符合发送限制条件
			return 0;
		}
		boolean isPass = true;
		// mdn must be at least seven characters long, or substring throws. That prefix is the
		// lookup key for both the province and the city.
		String mdnProvince = MdnProvinceUtil.getMdnProvince(mdn.substring(0,7));
		String mdnCity = MdnProvinceUtil.getMdnCity(mdn.substring(0, 7));
		logger.debug("mdn:"+mdn+",mdnProvince:"+mdnProvince+",mdnCity:"+mdnCity+",taskId:"+taskId);
		// This applies only when some allowed region is set. StringUtils.contains is a substring
		// test on the raw setting, so sendProvince "A,B" accepts province "A". A match on either
		// province or city is enough, while an unknown province or city blocks the number.
		if((StringUtils.isNotBlank(sendProvince) || StringUtils.isNotBlank(sendCity))
				//如果该手机号无省份或者城市信息,则拦截
				&& (mdnProvince==null || mdnCity==null
				//如果该手机号的省/市信息不在允许发送的通道省/市信息范围内,则拦截
				|| !(StringUtils.contains(sendProvince, mdnProvince) || StringUtils.contains(sendCity, mdnCity)))){
			logger.info(mdn+"号码属地:"+mdnProvince+","+mdnCity+",不在可发送省份/地市中,拦截:("+sendProvince+"||"+sendCity+"),taskId:"+taskId);
			isPass = false;
		}
		// The three region checks are independent. Each one that matches logs and sets isPass to
		// false, and a blank forbidden setting or an unknown region skips that check.
		if(StringUtils.isNotBlank(unSendProvince) && StringUtils.isNotBlank(mdnProvince) && unSendProvince.contains(mdnProvince)){
			logger.info(mdn+"号码属地:"+mdnProvince+",被不可发送省份拦截:"+unSendProvince+",taskId:"+taskId);
			isPass = false;
		
		}
		if(StringUtils.isNotBlank(unSendCity) && StringUtils.isNotBlank(mdnCity) && unSendCity.contains(mdnCity)){
			logger.info(mdn+"号码属地:"+mdnCity+",被不可发送地市拦截:"+unSendCity+",taskId:"+taskId);
			isPass = false;
		
		}
		return isPass?0:1;
	}
	
}
