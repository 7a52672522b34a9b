package cn.com.talrolor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.com.talrolor.channel.parser.IPArea;

import org.junit.Test;

/** Carrier, number-segment area and IP area rules, with the shipped settings and sample data. */
public class NumberAndIpAreaRulesTest {

	@Test
	public void carrierFromShippedRegexes() {
		MdnRegexUtil util = MdnRegexUtil.getInstance();
		assertEquals(1, util.isValid("13012345678"));  // Unicom 130
		assertEquals(1, util.isValid("17091234567"));  // Unicom virtual 1709
		assertEquals(2, util.isValid("13812345678"));  // Mobile 138
		assertEquals(2, util.isValid("13481234567"));  // Mobile 1348
		assertEquals(3, util.isValid("13491234567"));  // Telecom 1349
		assertEquals(3, util.isValid("19912345678"));  // Telecom 199
		assertEquals(0, util.isValid("19212345678"));  // broadcast network: none of the three
		assertEquals(0, util.isValid("1381234567"));   // too short
		assertEquals(0, util.isValid("8613812345678")); // 86 prefix is not stripped
	}

	@Test
	public void provinceAndCityFromPrefixAfterInit() {
		MdnProvinceUtil.init();
		assertEquals("内蒙古", MdnProvinceUtil.getMdnProvince("1334710"));
		assertEquals("呼和浩特", MdnProvinceUtil.getMdnCity("1334710"));
		assertNull(MdnProvinceUtil.getMdnProvince("1999999"));
		assertNull(MdnProvinceUtil.getMdnCity("1999999"));
	}

	@Test
	public void ipAreaFromRanges() {
		IPArea area = IPAreaValidUtil.getIprea("114.114.114.114");
		assertEquals("江苏", area.getProvince());
		assertEquals("南京", area.getCity());
		assertEquals("浙江", IPAreaValidUtil.getIprea("223.5.255.255").getProvince()); // range end
		assertNull(IPAreaValidUtil.getIprea("223.6.0.0"));  // just past it
		assertNull(IPAreaValidUtil.getIprea("10.0.0.1"));
	}
}
