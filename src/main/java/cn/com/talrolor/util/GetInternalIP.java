/*
 * Finds this host's identity in two independent ways. getGInternalID returns the last line of a
 * file under the configured sync_file_path. getLocalHostLANAddress picks a network address,
 * preferring site-local ones. main just prints the chosen address.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*******
 * 获取当前内部IP
 */
public class GetInternalIP {
	
	private static final Logger logging = LoggerFactory.getLogger(GetInternalIP.class);
	/**
	 * Resolved once at class load from SystemMessage's "sync_file_path", with a default if unset.
	 */
	private static String file_path = SystemMessage.getString("sync_file_path", "/data/public_send/sync_file") + File.separator
			+ "getInternalId" + File.separator;
	private static String s_file = file_path + "getInternalID";
	
	public static void main(String[] args) {
		InetAddress localHostLANAddress = getLocalHostLANAddress();
		if(localHostLANAddress!=null){
			System.out.println(localHostLANAddress.getHostAddress());
		}
		
	}
	
	
	/****
	 * 获取本机internalID
	 * @return
	 */
	public static String getGInternalID() {

		String internalID = "";
		File file = new File(s_file);

		// A missing file returns the empty string.
		if (!file.exists()) {
			logging.info("getInternalID file exist");
			return internalID;
		}

		LineNumberReader read = null;
		try {
			read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			String line = null;
			// The loop keeps only the last line read, so an empty file also gives "".
			while ((line = read.readLine()) != null) {
				logging.info("getInternalID:" + line);
				internalID = line;
			}

		} catch (IOException e) {
			logging.error("获取本机唯一标识失败",e);
		} finally {
			try {
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				logging.error("关闭文件失败",e);
			}
		}
		return internalID;

	}

	public static InetAddress getLocalHostLANAddress() {
		try {
			InetAddress candidateAddress = null;
			// 遍历所有的网络接口
			for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces
					.hasMoreElements();) {
				NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
				// 在所有的接口下再遍历IP
				for (Enumeration inetAddrs = iface.getInetAddresses(); inetAddrs
						.hasMoreElements();) {
					InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
					// The first site-local, non-loopback address wins, such as 10.x, 172.16–31.x
					// or 192.168.x for IPv4. Otherwise the first other non-loopback address is
					// used, and as a last resort InetAddress.getLocalHost. Interface enumeration
					// order decides ties.
					if (!inetAddr.isLoopbackAddress()) {// 排除loopback类型地址
						if (inetAddr.isSiteLocalAddress()
								) {
							// 如果是site-local地址，就是它了
							return inetAddr;
						} else if (candidateAddress == null) {
							// site-local类型的地址未被发现，先记录候选地址
							candidateAddress = inetAddr;
						}
					}
				}
			}
			if (candidateAddress != null) {
				return candidateAddress;
			}
			// 如果没有发现 non-loopback地址.只能用最次选的方案
			InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();
			return jdkSuppliedAddress == null ? null : jdkSuppliedAddress;
		} catch (Exception e) {
			// Any failure is logged and gives null.
			logging.error("获取内网IP失败", e);
		}
		return null;
	}


}
