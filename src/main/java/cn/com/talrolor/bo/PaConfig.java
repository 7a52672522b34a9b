/*
 * Carries one message channel's settings as a mutable bean. It holds connection endpoints and
 * credentials, carrier support flags and number prefixes, billing and template data, plus
 * extension fields for paging and display. Every instance field is a reference or wrapper type
 * with a plain getter/setter pair that stores and returns values without checks, so any of them
 * may be null. Instances can be serialized, and compareTo orders them by objectSize, largest
 * first, by parsing that String on each call. toString builds a bracketed field=value text over a
 * subset of the fields.
 */
package cn.com.talrolor.bo;

import cn.hutool.db.Page;

import java.io.Serializable;

/**
 * @title	运营商通道信息对象
 * @package cn.com.talrolor.bo
 */
public class PaConfig implements Serializable, Comparable<PaConfig>
{

	/**
	 * Pinned so Java serialization still matches streams whose field set differs from this class.
	 * Fields missing from a stream come back null, and changing this number makes existing streams
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Integer rather than int, so a new instance starts with id null, and unboxing getId() into an
	 * int before it is set throws NullPointerException; the same holds for every Integer and Long
	 * field below.
	 */
	private Integer id;				//通道ID
	private Integer carrier;		//运营商
	private String name;			//中文名称
	private String loginname;		//账号
	private String password;		//密码
	private String accessnumber;	//端口
	private String ip;				//IP
	private String port;			//PORT
	private String service_id;		//企业代码
	private String carrier_sp_id;	//企业代码
	private String systemid;		//账号
	private String fee_type;		//计费类型
	private String fee_code;		//计费代码
	private String price;			//价格
	private String version;			//节点
	private String carrier_speed;	//运营商最大流速
	private Integer socket_conn;	//socket数量
	private String src_note_id;		//归属地
	private String local_listen_port;//本地监听通道
	private String carrier_sp_sign;	//签名  长度+通道名称
	private Integer status;			//通道状态
	/**
	 * Serializing an instance while page holds a value succeeds only if that Page object is itself
	 * serializable. toString prints it through Page's own toString.
	 */
	private Page page;				//分页对象	拓展
	/**
	 * Held as a String, but compareTo parses it with Long.valueOf. Any instance that is sorted
	 * must therefore carry decimal integer text here; null or non-numeric text makes the
	 * comparison throw NumberFormatException.
	 */
	private String objectSize;      //通道请求客户数   拓展
	private String http_response;	//http 接收回执地址   拓展
	private String access_key;		//http 接收回执key 加密拓展
	private Integer queryTime;		//余额查询间隔  拓展
	private Integer pingTime;		//ping时间	拓展
	private String autoChange;		//自动切换
	private String channel_name; 	//通道名称  仅仅拓展
	private String pm_id; 			//通道合作商
	private String is_support_unicom; 	//是否支持联通
	private String is_support_mobile; 	//是否支持移动
	private String is_support_telecom;	//是否支持电信
	private String is_support_international;	//是否支持国际
	private String mobile_prefix;		//移动号段
	private String unicom_prefix;		//联通号段
	private String telecom_prefix;		//电信号段
	private String is_mobile_extend; 	//是否支持移动扩展
	private String is_unicom_extend; 	//是否支持联通扩展
	private String is_telecom_extend;    //是否支持电信扩展
	private String ch_desc;				//通道描述
	/**
	 * Plain String: nothing here restricts it to Y or N, so readers compare text, for example
	 * "Y".equals(getIscollect()), which also tolerates null.
	 */
	private String iscollect;			//是否支持定向	Y：支持；N 不支持
	private String pa_url;				//通道地址
	/**
	 * The codes are not validated here; any Integer, including null, is stored as given, and
	 * batchsize is kept independently of it.
	 */
	private Integer protocol_type;		//协议类型		0:cmpp；1http; 2 ismg
	private Integer batchsize;				//cmpp 批量提交条数
	
	private Integer template_id;		//模板ID
	private String template_parameter;	//模板参数
	private String spid;				//服务商端ID
	/**
	 * Because null and 0 mean the same state, a reader testing for the unconnected case has to
	 * accept both, as in value == null || value == 0.
	 */
	private Integer connect_status;		//默认状态： null/0表示非连接状态，1：表示单，2：表示已经认证
	/**
	 * Value 3 combines the effects of 1 and 2; nothing in this class limits the field to 0 through
	 * 3.
	 */
	private Integer turn_on_runcation;	//默认0 。1：表示接入层上行截断发送；2：表示对应的长短信也发给客户；3：两者都有
	
	private String errorStatus;			//web状态处理接口上报错误的umnumber，状态
	private String max_expand;
	private String cooperateCompany;//合作公司
	
	private String templateCode; 		//模板code
	/**
	 * Stored as the raw comma-separated text, for example "1,3,5". This class does no splitting or
	 * count check on it.
	 */
	private String channelTemplatevar;	//通道模板变量参数 ,格式 n,m,k
	private String createtime;			//通道模板创建时间
	private String templateVar;			//模板变量
	private String templateName;		//模板内容
	private String templateDefaultVar;	//启用模板（比较） 若要记录上行需要看模板的变量是否有上行的参数，若有则上行的接口用模板接收
	/**
	 * Held as text although the codes are numbers, so a check compares strings such as
	 * "1".equals(value) rather than numbers.
	 */
	private String templateDefaultVar_template_type;//模板类型1：验证码，2：通知，3：推广，4：国际
	private Integer signflag;			//模板禁签标记： 1：表示禁签，0：表示不禁签
	private Integer is_only_expand;		//是否只负责下发扩展号段，0：否，1：是
	private String fee_terminal_id;			//计费用户号码
	private Integer fee_usertype;			//计费用户号码类型
	private String conn_speed;			//通道提交速度
	private Integer overspeed_resend;	//是否超速重发  0：否；1：是
	private String server_id;			//服务代码
	private String businessManager;//业务经理
	private String managerId;//业务经理工号
	private String businessName;//业务名称
	private Integer isDisplay;//是否显示[0:不显示,1:显示]
	private String desc;//通道描述
	private Integer interPriceGroup;//国际价格分组
	private String province;//省份
	private String provinceNetPrice;//地域默认通道价格 
	private String autoExtend;//自动扩展
	private Integer queryChannelNetworkType;//通道查询网络类型
	private Integer supplier_id; //供应商ID
	private String supplier_name;//供应商名称
	private Integer pro_group_price_id; //通道价格分组管理ID
	private String mmsContentFormat;//彩印通道格式
	private String mms;
	private String access_province;//编号前缀省份
	private String access_city;//编号前缀城市
	private String access_company;//编号前缀公司
	private Integer windowSize;
	private String windowSizeFlag;
	private String sign_port;
	private String col;
	private String sort;
	private String updateTime;
	private Integer useExtendType;// 1:严格进行拓展 添加到通道属性管理。扩展号段以上级的指定参数为准
	/**
	 * Both file counts stay null until set, and neither is included in toString.
	 */
	private Long hyFileCount;//会员扩展号段文件数量  
	private Long yxFileCount;//营销扩展号段文件数量
	private Integer attractLimit; // 导流限制
	private Integer linkProperties; // 链接属性
	private Integer signTemplateLimit;//配置模板到签名的限制
	private Integer signChannelEnable;//配置签名到通道的限制
	private String autoTestPhone;//自动化测试节点
	
	/**
	 * Setters in this class keep exactly the reference they are given, and getters hand back the
	 * stored value, null when it was never set; no range, format or consistency check happens
	 * anywhere.
	 */
	public Long getHyFileCount() {
		return hyFileCount;
	}

	public void setHyFileCount(Long hyFileCount) {
		this.hyFileCount = hyFileCount;
	}

	public Long getYxFileCount() {
		return yxFileCount;
	}

	public void setYxFileCount(Long yxFileCount) {
		this.yxFileCount = yxFileCount;
	}

	public Integer getUseExtendType() {
		return useExtendType;
	}

	public void setUseExtendType(Integer useExtendType) {
		this.useExtendType = useExtendType;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	/**
	 * The accessor keeps the field's underscore name, so JavaBeans introspection reports the
	 * property as templateDefaultVar_template_type.
	 */
	public String getTemplateDefaultVar_template_type() {
		return templateDefaultVar_template_type;
	}

	public void setTemplateDefaultVar_template_type(String templateDefaultVar_template_type) {
		this.templateDefaultVar_template_type = templateDefaultVar_template_type;
	}

	/**
	 * col and sort are free text with no check on content, and this class never reads either one
	 * itself.
	 */
	public String getCol() {
		return col;
	}
	
	public void setCol(String col) {
		this.col = col;
	}
	
	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getSign_port() {
		return sign_port;
	}

	public void setSign_port(String sign_port) {
		this.sign_port = sign_port;
	}

	public Integer getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(Integer windowSize) {
		this.windowSize = windowSize;
	}

	public String getWindowSizeFlag() {
		return windowSizeFlag;
	}

	public void setWindowSizeFlag(String windowSizeFlag) {
		this.windowSizeFlag = windowSizeFlag;
	}

	public String getMms() {
		return mms;
	}

	public void setMms(String mms) {
		this.mms = mms;
	}

	public String getMmsContentFormat() {
		return mmsContentFormat;
	}

	public void setMmsContentFormat(String mmsContentFormat) {
		this.mmsContentFormat = mmsContentFormat;
	}

	public String getAccess_province() {
		return access_province;
	}

	public void setAccess_province(String access_province) {
		this.access_province = access_province;
	}

	public String getAccess_city() {
		return access_city;
	}

	public void setAccess_city(String access_city) {
		this.access_city = access_city;
	}

	public String getAccess_company() {
		return access_company;
	}

	public void setAccess_company(String access_company) {
		this.access_company = access_company;
	}

	public Integer getPro_group_price_id() {
		return pro_group_price_id;
	}

	public void setPro_group_price_id(Integer pro_group_price_id) {
		this.pro_group_price_id = pro_group_price_id;
	}

	public Integer getSupplier_id() {
		return supplier_id;
	}

	public void setSupplier_id(Integer supplier_id) {
		this.supplier_id = supplier_id;
	}

	
	public String getSupplier_name() {
		return supplier_name;
	}

	public void setSupplier_name(String supplier_name) {
		this.supplier_name = supplier_name;
	}

	public String getAutoExtend() {
		return autoExtend;
	}

	public void setAutoExtend(String autoExtend) {
		this.autoExtend = autoExtend;
	}

	public Integer getQueryChannelNetworkType() {
		return queryChannelNetworkType;
	}

	public void setQueryChannelNetworkType(Integer queryChannelNetworkType) {
		this.queryChannelNetworkType = queryChannelNetworkType;
	}

	public String getBusinessName() {
		return businessName;
	}

	public void setBusinessName(String businessName) {
		this.businessName = businessName;
	}



	public String getManagerId() {
		return managerId;
	}

	public void setManagerId(String managerId) {
		this.managerId = managerId;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getProvinceNetPrice() {
		return provinceNetPrice;
	}

	public void setProvinceNetPrice(String provinceNetPrice) {
		this.provinceNetPrice = provinceNetPrice;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Integer getIsDisplay() {
		return isDisplay;
	}

	public void setIsDisplay(Integer isDisplay) {
		this.isDisplay = isDisplay;
	}

	public String getBusinessManager() {
		return businessManager;
	}

	public void setBusinessManager(String businessManager) {
		this.businessManager = businessManager;
	}

	public String getErrorStatus() {
		return errorStatus;
	}

	public void setErrorStatus(String errorStatus) {
		this.errorStatus = errorStatus;
	}

	public Integer getTurn_on_runcation() {
		return turn_on_runcation;
	}

	public void setTurn_on_runcation(Integer turn_on_runcation) {
		this.turn_on_runcation = turn_on_runcation;
	}

	public Integer getConnect_status() {
		return connect_status;
	}

	public void setConnect_status(Integer connect_status) {
		this.connect_status = connect_status;
	}

	/**
	 * compareTo reads the other instance's value through this getter and its own through the
	 * field, so both sides see the same stored String.
	 */
	public String getObjectSize() {
		return objectSize;
	}

	public void setObjectSize(String objectSize) {
		this.objectSize = objectSize;
	}

	public String getChannel_name() {
		return channel_name;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public String getPm_id() {
		return pm_id;
	}

	public void setPm_id(String pm_id) {
		this.pm_id = pm_id;
	}

	/**
	 * The support flags are Strings, so null, empty and any other text are all possible; nothing
	 * here maps them to booleans.
	 */
	public String getIs_support_unicom() {
		return is_support_unicom;
	}

	public void setIs_support_unicom(String is_support_unicom) {
		this.is_support_unicom = is_support_unicom;
	}

	public String getIs_support_mobile() {
		return is_support_mobile;
	}

	public void setIs_support_mobile(String is_support_mobile) {
		this.is_support_mobile = is_support_mobile;
	}

	public String getIs_support_telecom() {
		return is_support_telecom;
	}

	public void setIs_support_telecom(String is_support_telecom) {
		this.is_support_telecom = is_support_telecom;
	}

	/**
	 * Each carrier's prefixes are kept as one String, and this class does not split it into
	 * individual prefixes.
	 */
	public String getMobile_prefix() {
		return mobile_prefix;
	}

	public void setMobile_prefix(String mobile_prefix) {
		this.mobile_prefix = mobile_prefix;
	}

	public String getUnicom_prefix() {
		return unicom_prefix;
	}

	public void setUnicom_prefix(String unicom_prefix) {
		this.unicom_prefix = unicom_prefix;
	}

	public String getTelecom_prefix() {
		return telecom_prefix;
	}

	public void setTelecom_prefix(String telecom_prefix) {
		this.telecom_prefix = telecom_prefix;
	}

	public String getIs_mobile_extend() {
		return is_mobile_extend;
	}

	public void setIs_mobile_extend(String is_mobile_extend) {
		this.is_mobile_extend = is_mobile_extend;
	}

	public String getIs_unicom_extend() {
		return is_unicom_extend;
	}

	public void setIs_unicom_extend(String is_unicom_extend) {
		this.is_unicom_extend = is_unicom_extend;
	}

	public String getIs_telecom_extend() {
		return is_telecom_extend;
	}

	public void setIs_telecom_extend(String is_telecom_extend) {
		this.is_telecom_extend = is_telecom_extend;
	}

	public String getCh_desc() {
		return ch_desc;
	}

	public void setCh_desc(String ch_desc) {
		this.ch_desc = ch_desc;
	}

	public String getIscollect() {
		return iscollect;
	}

	public void setIscollect(String iscollect) {
		this.iscollect = iscollect;
	}

	public String getPa_url() {
		return pa_url;
	}

	public void setPa_url(String pa_url) {
		this.pa_url = pa_url;
	}

	public Integer getQueryTime() {
		return queryTime;
	}

	public void setQueryTime(Integer queryTime) {
		this.queryTime = queryTime;
	}

	public Integer getPingTime() {
		return pingTime;
	}

	public void setPingTime(Integer pingTime) {
		this.pingTime = pingTime;
	}

	public String getAutoChange() {
		return autoChange;
	}

	public void setAutoChange(String autoChange) {
		this.autoChange = autoChange;
	}

	/**
	 * Returns the boxed Integer. Compare two ids with equals, because == on Integer objects
	 * outside the cached range -128..127 compares references.
	 */
	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public Integer getCarrier()
	{
		return carrier;
	}

	public void setCarrier(Integer carrier)
	{
		this.carrier = carrier;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getLoginname()
	{
		return loginname;
	}

	public void setLoginname(String loginname)
	{
		this.loginname = loginname;
	}

	/**
	 * Returns the stored text unchanged; toString also writes this value.
	 */
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getAccessnumber()
	{
		return accessnumber;
	}

	public void setAccessnumber(String accessnumber)
	{
		this.accessnumber = accessnumber;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public String getPort()
	{
		return port;
	}

	public void setPort(String port)
	{
		this.port = port;
	}

	public String getService_id()
	{
		return service_id;
	}

	public void setService_id(String service_id)
	{
		this.service_id = service_id;
	}

	public String getCarrier_sp_id()
	{
		return carrier_sp_id;
	}

	public void setCarrier_sp_id(String carrier_sp_id)
	{
		this.carrier_sp_id = carrier_sp_id;
	}

	public String getSystemid()
	{
		return systemid;
	}

	public void setSystemid(String systemid)
	{
		this.systemid = systemid;
	}

	public String getFee_type()
	{
		return fee_type;
	}

	public void setFee_type(String fee_type)
	{
		this.fee_type = fee_type;
	}

	public String getFee_code()
	{
		return fee_code;
	}

	public void setFee_code(String fee_code)
	{
		this.fee_code = fee_code;
	}

	/**
	 * Price is text, so any arithmetic needs parsing by the caller, which fails on null or
	 * non-numeric values.
	 */
	public String getPrice()
	{
		return price;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public String getCarrier_speed()
	{
		return carrier_speed;
	}

	public void setCarrier_speed(String carrier_speed)
	{
		this.carrier_speed = carrier_speed;
	}

	public Integer getSocket_conn()
	{
		return socket_conn;
	}

	public void setSocket_conn(Integer socket_conn)
	{
		this.socket_conn = socket_conn;
	}

	public String getSrc_note_id()
	{
		return src_note_id;
	}

	public void setSrc_note_id(String src_note_id)
	{
		this.src_note_id = src_note_id;
	}

	public String getLocal_listen_port()
	{
		return local_listen_port;
	}

	public void setLocal_listen_port(String local_listen_port)
	{
		this.local_listen_port = local_listen_port;
	}

	public String getCarrier_sp_sign()
	{
		return carrier_sp_sign;
	}

	public void setCarrier_sp_sign(String carrier_sp_sign)
	{
		this.carrier_sp_sign = carrier_sp_sign;
	}

	/**
	 * Returns the same Page object that was set, so changes made through it are visible from this
	 * instance.
	 */
	public Page getPage()
	{
		return page;
	}

	public void setPage(Page page)
	{
		this.page = page;
	}

	public Integer getStatus()
	{
		return status;
	}

	public void setStatus(Integer status)
	{
		this.status = status;
	}

	public Integer getProtocol_type() {
		return protocol_type;
	}

	public void setProtocol_type(Integer protocol_type) {
		this.protocol_type = protocol_type;
	}

	public Integer getBatchsize() {
		return batchsize;
	}

	public void setBatchsize(Integer batchsize) {
		this.batchsize = batchsize;
	}

	public Integer getTemplate_id() {
		return template_id;
	}

	public void setTemplate_id(Integer template_id) {
		this.template_id = template_id;
	}

	public String getTemplate_parameter() {
		return template_parameter;
	}

	public void setTemplate_parameter(String template_parameter) {
		this.template_parameter = template_parameter;
	}

	public String getHttp_response() {
		return http_response;
	}

	public void setHttp_response(String http_response) {
		this.http_response = http_response;
	}

	public String getAccess_key()
	{
		return access_key;
	}

	public void setAccess_key(String access_key)
	{
		this.access_key = access_key;
	}

	public String getSpid()
	{
		return spid;
	}

	public void setSpid(String spid)
	{
		this.spid = spid;
	}

	@Override
	public String toString() {
		// StringBuilder.append writes a null reference as the text null, so unset fields print as
		// field=null instead of failing.
		StringBuilder bo = new StringBuilder();
		// Covers id through server_id in declaration order, but leaves out cooperateCompany,
		// templateDefaultVar_template_type and every field declared after server_id, such as
		// province or supplier_id. A new field appears here only if it is appended to this chain.
		// Values go in as held, password and access_key included.
		bo.append("PaConfig [id=").append(id).append(", carrier=").append(carrier).append(", name=").append(name).append(", loginname=")
				.append(loginname).append(", password=").append(password).append(", accessnumber=").append(accessnumber).append(", ip=").append(ip).append(", port=")
				.append(port).append(", service_id=").append(service_id).append(", carrier_sp_id=").append(carrier_sp_id).append(", systemid=")
				.append(systemid).append(", fee_type=").append(fee_type).append(", fee_code=").append(fee_code).append(", price=").append(price)
				.append(", version=").append(version).append(", carrier_speed=")
				.append(carrier_speed).append(", socket_conn=").append(socket_conn).append(", src_note_id=").append(src_note_id).append(", local_listen_port=")
				.append(local_listen_port).append(", carrier_sp_sign=").append(carrier_sp_sign).append(", status=")
				.append(status).append(", page=").append(page).append(", objectSize=").append(objectSize).append(", http_response=")
				.append(http_response).append(", access_key=").append(access_key).append(", queryTime=")
				.append(queryTime).append(", pingTime=").append(pingTime).append(", autoChange=").append(autoChange)
				.append(", channel_name=").append(channel_name).append(", pm_id=").append(pm_id).append(", is_support_unicom=").append(is_support_unicom)
				.append(", is_support_mobile=").append(is_support_mobile).append(", is_support_telecom=").append(is_support_telecom)
				.append(", is_support_international=").append(is_support_international).append(", mobile_prefix=").append(mobile_prefix)
				.append(", unicom_prefix=").append(unicom_prefix).append(", telecom_prefix=").append(telecom_prefix)
				.append(", is_mobile_extend=").append(is_mobile_extend).append(", is_unicom_extend=")
				.append(is_unicom_extend).append(", is_telecom_extend=").append(is_telecom_extend)
				.append(", ch_desc=").append(ch_desc).append(", iscollect=").append(iscollect).append(", pa_url=")
				.append(pa_url).append(", protocol_type=").append(protocol_type).append(", batchsize=").append(batchsize)
				.append(", template_id=").append(template_id).append(", template_parameter=").append(template_parameter)
				.append(", spid=").append(spid).append(", connect_status=").append(connect_status).append(", turn_on_runcation=")
				.append(turn_on_runcation).append(", errorStatus=").append(errorStatus).append(", max_expand=")
				.append(max_expand).append(", templateCode=").append(templateCode).append(", channelTemplatevar=")
				.append(channelTemplatevar).append(", createtime=").append(createtime).append(", templateVar=")
				.append(templateVar).append(", templateName=").append(templateName).append(", templateDefaultVar=")
				.append(templateDefaultVar).append(", signflag=").append(signflag).append(", is_only_expand=")
				.append(is_only_expand).append(", fee_terminal_id=").append(fee_terminal_id).append(", fee_usertype=")
				.append(fee_usertype).append(", conn_speed=").append(conn_speed).append(", overspeed_resend=")
				.append(overspeed_resend).append(", server_id=")
				.append(server_id).append("]");		
		return bo.toString();
	}

	public String getTemplateCode() {
		return templateCode;
	}

	public void setTemplateCode(String templateCode) {
		this.templateCode = templateCode;
	}

	public String getChannelTemplatevar() {
		return channelTemplatevar;
	}

	public void setChannelTemplatevar(String channelTemplatevar) {
		this.channelTemplatevar = channelTemplatevar;
	}

	public String getCreatetime() {
		return createtime;
	}

	public void setCreatetime(String createtime) {
		this.createtime = createtime;
	}

	public String getTemplateVar() {
		return templateVar;
	}

	public void setTemplateVar(String templateVar) {
		this.templateVar = templateVar;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateDefaultVar() {
		return templateDefaultVar;
	}

	public void setTemplateDefaultVar(String templateDefaultVar) {
		this.templateDefaultVar = templateDefaultVar;
	}

	public String getMax_expand() {
		return max_expand;
	}

	public void setMax_expand(String max_expand) {
		this.max_expand = max_expand;
	}

	/**
	 * Null when unset, which callers have to handle apart from 0.
	 */
	public Integer getSignflag() {
		return signflag;
	}

	public void setSignflag(Integer signflag) {
		this.signflag = signflag;
	}

	public Integer getIs_only_expand() {
		return is_only_expand;
	}

	public void setIs_only_expand(Integer is_only_expand) {
		this.is_only_expand = is_only_expand;
	}

	public String getFee_terminal_id() {
		return fee_terminal_id;
	}

	public void setFee_terminal_id(String fee_terminal_id) {
		this.fee_terminal_id = fee_terminal_id;
	}

	public Integer getFee_usertype() {
		return fee_usertype;
	}

	public void setFee_usertype(Integer fee_usertype) {
		this.fee_usertype = fee_usertype;
	}

	public String getConn_speed() {
		return conn_speed;
	}

	public void setConn_speed(String conn_speed) {
		this.conn_speed = conn_speed;
	}

	public Integer getOverspeed_resend() {
		return overspeed_resend;
	}

	public void setOverspeed_resend(Integer overspeed_resend) {
		this.overspeed_resend = overspeed_resend;
	}

	public String getIs_support_international() {
		return is_support_international;
	}

	public void setIs_support_international(String is_support_international) {
		this.is_support_international = is_support_international;
	}

	public String getServer_id() {
		return server_id;
	}

	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	/**
	 * Sorts larger objectSize first. With this instance at "5" and o at "12", 12 - 5 = 7 is
	 * positive, so this instance goes after o. Both Strings are parsed on every call, so null or
	 * non-numeric text on either side throws NumberFormatException. Equal sizes give 0 and keep
	 * their relative order under the stable Collections.sort.
	 */
	@Override
	public int compareTo(PaConfig o) {
		return (int) (Long.valueOf(o.getObjectSize()) - Long.valueOf(objectSize));
	}

	public Integer getInterPriceGroup() {
		return interPriceGroup;
	}

	public void setInterPriceGroup(Integer interPriceGroup) {
		this.interPriceGroup = interPriceGroup;
	}

	public String getCooperateCompany() {
		return cooperateCompany;
	}

	public void setCooperateCompany(String cooperateCompany) {
		this.cooperateCompany = cooperateCompany;
	}

	public Integer getAttractLimit() {
		return attractLimit;
	}

	public void setAttractLimit(Integer attractLimit) {
		this.attractLimit = attractLimit;
	}

	public Integer getLinkProperties() {
		return linkProperties;
	}

	public void setLinkProperties(Integer linkProperties) {
		this.linkProperties = linkProperties;
	}

	public String getAutoTestPhone() {
		return autoTestPhone;
	}

	public void setAutoTestPhone(String autoTestPhone) {
		this.autoTestPhone = autoTestPhone;
	}

	public Integer getSignTemplateLimit() {
		return signTemplateLimit;
	}

	public void setSignTemplateLimit(Integer signTemplateLimit) {
		this.signTemplateLimit = signTemplateLimit;
	}

	/**
	 * Neither signTemplateLimit nor signChannelEnable is read anywhere in this class, and neither
	 * appears in toString.
	 */
	public Integer getSignChannelEnable() {
		return signChannelEnable;
	}

	public void setSignChannelEnable(Integer signChannelEnable) {
		this.signChannelEnable = signChannelEnable;
	}
}
