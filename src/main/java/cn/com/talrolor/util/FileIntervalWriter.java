/*
 * Appends text records to files named directory + prefix + the current time in a date format +
 * suffix. Each synchronized writeRecord call first runs init, which opens, keeps or rolls the
 * writer to the file for the current time period. It then runs process, which writes one line and
 * flushes. The writer, the file and datePostfix are state shared between calls; close resets the
 * writer so that init reopens.
 */
package cn.com.talrolor.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*******
 * 按时间格式分文件写入记录，时间格式变化时切换到新文件。
 */
public class FileIntervalWriter {
	protected static final Logger log = LoggerFactory.getLogger(FileIntervalWriter.class);
	private String destDir = null;// 文件存放目录
	/**
	 * The format's finest field sets how often files roll: "yyyyMMddHHmm" gives one file per
	 * minute.
	 */
	private FastDateFormat DATE_FORMAT = null; // 文件名中的时间格式，默认 "yyyyMMddHHmm"
	private BufferedWriter writer;
	private String datePostfix;
	private File file = null;
	private String prefix = "";//文件名前缀
	private String suffix = "";//文件名后缀

	public FileIntervalWriter() {
		DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
		destDir = System.getProperty("user.home") + File.separator + "fail_file";
		File path = new File(destDir);
		if (!path.exists()) {
			path.mkdirs();
		}
		this.prefix = "tmp_" ;
		this.suffix = ".txt" ;//默认生成  tmp_201502021015.txt
	}

	/****
	 * 
	 * @param dir		文件写入路径目录  必填
	 * @param prefix	文件名前缀	必填
	 * @param suffix	文件名后缀	必填
	 * @param format	文件名中的时间格式  必填
	 */
	public FileIntervalWriter(String dir, String prefix, String suffix, String format) {
		// This constructor does not create the directory; init creates parent directories on the
		// first write.
		DATE_FORMAT = FastDateFormat.getInstance(format);
		destDir = dir;
		this.prefix = prefix ;
		this.suffix = suffix ;
	}

	public FileIntervalWriter(String dir, String prefix) {
		DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
		destDir = dir;
		this.prefix = prefix ;
		InetAddress addr;
		try {
			addr = InetAddress.getLocalHost();
			// The suffix becomes "_" plus the host name with no extension. If the lookup fails it
			// stays "".
			this.suffix = "_"+addr.getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	public synchronized void writeRecord(String s) {
		// init must come first so that process writes to the file for the current period.
		init();
		process(s);
	}

	public synchronized void writeRecord(Map<String, String> map) {
		init();
		process(map);
	}

	private void init() {

		Date date = new Date();
		String datefix = DATE_FORMAT.format(date);
		// Same period with an open writer: a reopen happens only if the file has vanished from
		// disk. Changed prefix, suffix or directory take effect only then, or at the next period.
		if (file != null && datePostfix != null && writer != null && datefix.equals(datePostfix)) {
			String filename = destDir + File.separator + prefix + datePostfix + suffix;
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if (!file.exists()) {
				close();
				try {
					file = new File(filename);
					writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
					log.debug("New File " + filename);
				} catch (IOException e) {
					log.error("New File Error : " + filename);
					e.printStackTrace();
					// close has already set writer to null, so process skips this record.
					return;
				}
			}
		} else {
			// This is the first call or a new period: close the old writer, remember the new time
			// text and open the new file.
			close();
			datePostfix = datefix;
			String filename = destDir + File.separator + prefix + datefix + suffix;
			log.debug("New Next File : " + filename);
			file = new File(filename);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			try {
				// Append mode lets a restart within the same period continue the existing file
				// instead of truncating it.
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
			} catch (IOException e) {
				log.error("New File Error : " + filename);
				e.printStackTrace();
				return;
			}
		}

		
	}

	private void process(Map<String, String> map) {

		StringBuffer buffer = new StringBuffer();
		// Writes one line of tab-separated KEY=value pairs with keys uppercased, in map iteration
		// order, with null values shown empty. For example, {id=7, msg=null} becomes "ID=7\tMSG=".
		if (map != null && writer != null) {

			Iterator<String> it = map.keySet().iterator();
			String key = null;
			String value = null;
			int n = 0;
			while (it.hasNext()) {
				key = it.next();
				value = map.get(key);
				if (value == null)
					value = "";
				if (n > 0)
					buffer.append("\t");
				buffer.append(key.toUpperCase()).append("=").append(value);
				n++;
			}
			buffer.append("\n");
			try {
				writer.write(buffer.toString());
				// Flushing after every record puts each line on disk right away rather than
				// holding it in the buffer.
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private void process(String s) {
		
		StringBuffer buffer = new StringBuffer();
		// A null string, or no open writer, writes nothing.
		if (s != null && writer != null) {
			buffer.append(s);
			buffer.append("\n");
			try {
				writer.write(buffer.toString());
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private void close() {
		try {
			if (writer != null)
				writer.close();

			log.debug("writer is closed.");
		} catch (Exception e) {
			log.warn("Failed to closed writer", e);
		}
		// Setting writer to null makes init's null check force a fresh open on the next write.
		writer = null;
	}

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
		File path = new File(destDir);
		if (!path.exists()) {
			path.mkdirs();
		}
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}
}
