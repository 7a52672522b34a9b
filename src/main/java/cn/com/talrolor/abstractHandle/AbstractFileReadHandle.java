/*
 * Reads a UTF-8 text file line by line and collects each non-null result of the subclass's
 * parseLine. The subclass's deleteFile answer decides whether the file is removed afterwards, and
 * a missing file yields an empty list.
 */
package cn.com.talrolor.abstractHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象类读取文件，处理行
 */
public abstract class AbstractFileReadHandle<T> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractFileReadHandle.class);
	
	public <T> List<T> readTemplateFile( String fileName , Integer parsernum) throws Exception {
		LineNumberReader read = null;
		List phones = new ArrayList<>();
		int count = 1;
		logger.debug("read  phone file:" + fileName);
		File file = new File(fileName);
		try {
			if (file.exists()) {
				read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
				String line = null;
				while ((line = read.readLine()) != null) {
					if(parsernum == null) {
						if(parseLine(line)!=null){
							phones.add(parseLine(line));
						}
					}else {
						if(count>parsernum && parseLine(line)!=null) {
							phones.add(parseLine(line));
						}
					}
					count++;
				}
			}
			logger.info("report code size:" + phones.size());
		} finally {
			if (read != null) {
				read.close();
			}
			// Runs even when reading throws or the file is absent.
			if(deleteFile()) {
				file.delete();
			}
		}
		return phones;
	}
	/**
	 * 处理行数据
	 */
	protected abstract T parseLine(String lineMsg);

	/**
	 * 是否删除文件
	 */
	protected abstract Boolean deleteFile();
}
