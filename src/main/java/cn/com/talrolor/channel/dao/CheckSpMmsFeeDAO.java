package cn.com.talrolor.channel.dao;

import com.alibaba.fastjson.JSONObject;

/**
 * MMS main-account balance; the usage rows are shared with CheckSpFeeDAO (MMS usage keys carry
 * their own OPERATOR_*_SEND_MMS_ prefix).
 */
public class CheckSpMmsFeeDAO extends CheckSpFeeDAO {

	@Override
	public int updateSpCharge(JSONObject model) {
		return updateSpChargeMms(model);
	}
}
