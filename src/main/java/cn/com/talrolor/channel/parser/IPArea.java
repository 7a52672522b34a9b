package cn.com.talrolor.channel.parser;

import java.io.Serializable;

/**
 * Area of an IP address. Serializable because it is cached in Redis (ip_&lt;ip&gt;), and pushed as
 * JSON to the visit_ip list.
 */
public class IPArea implements Serializable {
	private static final long serialVersionUID = 1L;

	private String ip;
	private String province;
	private String city;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}
}
