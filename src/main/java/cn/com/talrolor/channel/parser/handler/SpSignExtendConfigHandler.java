/*
 * Keeps an in-memory table of SP sign extension settings in step with a JSON-lines file under the
 * sync directory, checking once a minute on a background thread. run calls process, which compares
 * the companion .done file's modification time with the last one seen to decide whether readFile
 * must reparse the data file. readFile builds a fresh map and swaps it into the volatile field, so
 * callers of getSpSignExtendMap see either the old table or the new one whole.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.bo.SpSignExtendEntity;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSignExtendConfigHandler extends HookThread {
	private final Logger logger = LoggerFactory.getLogger(SpSignExtendConfigHandler.class);
	private final String	BasePath			= SystemMessage.getString("sync_file_path") + File.separator
			+ "sp_sign_extend" + File.separator;
	private final String	spSignExtendFile	= BasePath + "sp_sign_extend";
	private final String	spSignExtendDone	= BasePath + "sp_sign_extend.done";

	/**
	 * Replaced as a whole, never edited, by readFile; volatile makes the new reference visible to
	 * reader threads at once.
	 */
	private volatile Map<String, SpSignExtendEntity>	spSignExtendMap	= new ConcurrentHashMap<String, SpSignExtendEntity>();
	
	public Map<String, SpSignExtendEntity> getSpSignExtendMap() {
		return spSignExtendMap;
	}

	/**
	 * Modification time of the .done file at the last reload; starting at 0 means any existing
	 * .done file triggers the first read.
	 */
	private long lastModify = 0L;
	
	private static volatile SpSignExtendConfigHandler signExtendConfigHandler;

	
	private SpSignExtendConfigHandler(){
		
	}
	/**
	 * Double-checked locking; the volatile static field stops another thread from seeing a partly
	 * built instance.
	 */
	public static SpSignExtendConfigHandler getInstance(){
		if(signExtendConfigHandler == null){
				synchronized (SpSignExtendConfigHandler.class) {
					if (signExtendConfigHandler == null) {
						signExtendConfigHandler = new SpSignExtendConfigHandler();
					}
				}
		}
		return signExtendConfigHandler;
	}
	@Override
	public void run() {
		logger.info("SpSignExtendConfigHandler start");
		while (!this.stop) {
			process();
			try {
				sleep(1000 * 60);
			} catch (InterruptedException e) {
				logger.error("InterruptedException: " + e.getMessage());
			}
		}
		logger.info("SpSignExtendConfigHandler stop");
	}
	
	private void process(){
		
		try {
			File done_file = new File(spSignExtendDone);
			if (done_file.exists()) {
				long doneLastModify = done_file.lastModified();
				if (doneLastModify > lastModify) {
					readFile();
					// Set only after readFile returns, and readFile catches its own errors, so a
					// failed parse still marks this .done time as handled.
					this.lastModify = doneLastModify;
				}
			}else{
				// Without a .done file the data file is reread every cycle and lastModify stays as
				// it was.
				readFile();
			}
		} catch (Exception e) {
			logger.error("process sp sign extend error:"+ e.getMessage(), e);
		}
	}
	
	/**
	 * 读取文件
	 */
	private void readFile() {
		long start = System.currentTimeMillis();
		BufferedReader br = null;
		
		File file = new File(spSignExtendFile);
		if(!file .exists()){
			logger.info("sp sign extend file not exist");
			return;
		}
		try {
			br = new BufferedReader(new FileReader(spSignExtendFile));
			String line = "";
			Map<String,SpSignExtendEntity> resultMap = new ConcurrentHashMap<String,SpSignExtendEntity>();
			while ((line = br.readLine()) != null) {
				String spId ="";
				String sign ="";
				String spSignExtend ="";
				Integer fixedExtend ;
				JSONObject obj = JSONObject.parseObject(line);
				spId = obj.getString("sp_id");
				sign = obj.getString("sign");
				spSignExtend = obj.getString("sp_sign_extend");
				
				fixedExtend =obj.getInteger("fixed_extend");
				
				SpSignExtendEntity spSignExtendEntity = new SpSignExtendEntity(spId,sign,spSignExtend,fixedExtend);
				// Key is sp_id and sign joined with no separator, e.g. "100" + "abc" gives
				// "100abc"; a later line with the same key replaces the earlier one.
				String key = spId+sign;
				resultMap.put(key, spSignExtendEntity);
			}
			// Reached only if every line parsed; any exception leaves the previous map in place.
			spSignExtendMap = resultMap;
		} catch (Exception e) {
			logger.error("read sync file error:"+ e.getMessage(), e);
		} finally{
			long end = System.currentTimeMillis();
			// Logs the size of the current map, which after a failed read is still the old one.
			logger.info("sync config success:"+spSignExtendMap.size()+"条,cost:"+(end-start)+"ms");
			if(br!=null){
				try {
					br.close();
				} catch (Exception e) {
					logger.error("close BufferedReader error:"+e.getMessage(),e);
				}
			}
		}
	}
	
	
	
	
}
