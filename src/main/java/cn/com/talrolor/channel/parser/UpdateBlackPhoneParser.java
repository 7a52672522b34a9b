/*
 * Applies blacklist insert and delete instructions to MongoDB, each given as a JSON message with
 * opt, type, mdn, spid and toMysql; inserts can also be written to the MySQL table
 * sms_black_object. parseMsg skips empty or "null" input and passes the text to processLine, which
 * strips commas from type and picks the target. With black_one_table set to "1", the target is the
 * shared "black" collection, with the type stored in field g. Otherwise it is the collection that
 * table_map gives for that type, or "b" plus the type. Failures are logged and never retried.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.MongoDBBlackManager;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateBlackPhoneParser extends LogParser{
	private static Logger logger = LoggerFactory.getLogger(UpdateBlackPhoneParser.class);
	/**
	 * Defaults to "0", which selects one Mongo collection per type; only the exact value "1"
	 * switches to the shared "black" collection.
	 */
	private static String black_one_table = SystemMessage.getString("black_one_table","0");

	/**
	 * Fourteen-digit timestamp stored in field t of shared-collection inserts; FastDateFormat is
	 * thread-safe, so one static instance serves all calls.
	 */
	private static FastDateFormat REPORT_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	@Override
	public void parseMsg(String msg) {
		try{
			String taskId = msg;
			// Despite the name, this holds the whole JSON message; the result of processLine is
			// not checked.
			if(taskId == null || "".equals(taskId) || "null".equals(taskId)){
				logger.warn("process line "+msg+" spid in null");
				return;
			}
			processLine(taskId);
	    }catch(Exception e){
	    	logger.error(msg+"_"+e.getMessage(), e);
	    }
	}
	
	@Override
	public void parseMsgs(List<String> msgs) {
		if(msgs != null){
			for(int i=0;i<msgs.size();i++){
				String msg = msgs.get(i);
				parseMsg(msg);
			}
		}
	}
	
	public int processLine(String msg) {
		int result;
		try {
			if(msg != null){
				JSONObject json = JSONObject.parseObject(msg);
				String opt = json.getString("opt");
				
				String type = json.getString("type");
				String toMysql = json.getString("toMysql");
				// A missing or empty type changes nothing and still counts as success.
				if(type == null || "".equals(type)){
					result = 0;
				}else{
					// For example, type "1,2" becomes "12" before it is used as a grade or a
					// collection suffix.
					type = type.replace(",", "");
					String table = getBlackTable(type);
					// getBlackTable returns null when no mapping exists or the type is not an
					// integer, so type "7" then falls back to collection "b7".
					if(table == null){
						table = "b"+type;
					}
					if("1".equals(black_one_table)){
						// Any opt other than "insert" or "del" leaves the data unchanged and still
						// returns 0.
						if("insert".equals(opt)){
							DBObject obj = new BasicDBObject();
							obj.put("m", json.getString("mdn"));
							obj.put("g", type);
							obj.put("s", json.getString("spid"));
							obj.put("t",REPORT_FORMAT.format(new Date()));
							// The MySQL row is written only when toMysql is "1" and checkMdn
							// counts no match. After an error checkMdn returns 1, so no row is written. A MySQL
							// failure is logged inside toMysql and does not stop the Mongo insert.
							if(!StringUtil.isNullOrEmpty(toMysql) && "1".equals(toMysql) && checkMdn(json.getString("mdn"), json.getString("spid"), type)<=0){
								toMysql(json.getString("mdn"), json.getString("spid"), type);
							}
							MongoDBBlackManager.getInstance().insert("black", obj);
							logger.info("insert msg:black:" + obj);
						}else if("del".equals(opt)){
							DBObject obj = new BasicDBObject();
							obj.put("m", json.getString("mdn"));
							obj.put("g", type);
							// With no spid, or with spid "0", the delete filter matches on mdn and
							// grade only, so it removes every spid's entry for that number.
							if(json.getString("spid")!=null && !"0".equals(json.getString("spid"))){
								obj.put("s", json.getString("spid"));
							}
							MongoDBBlackManager.getInstance().delete("black", obj);
							logger.info("del msg:black:" + obj);
						}						
					}else{
						if("insert".equals(opt)){
							DBObject obj = new BasicDBObject();
							obj.put("s", json.getString("spid"));
							obj.put("m", json.getString("mdn"));
							MongoDBBlackManager.getInstance().insert(table, obj);
							logger.info("insert msg:"+table+":" + obj);
						}else if("del".equals(opt)){
							DBObject obj = new BasicDBObject();
							obj.put("m", json.getString("mdn"));
							if(json.getString("spid")!=null && !"0".equals(json.getString("spid"))){
								obj.put("s", json.getString("spid"));
							}
							MongoDBBlackManager.getInstance().delete(table, obj);
							logger.info("del msg:"+table+":" + obj);
						}
						
					}
				}
				logger.info("process msg:" +msg);
				result = 0;
			}else{
				result = 0;
			}
		} catch (Exception e) {
			// The result is 1 only when an exception escapes the branches above; every other path
			// returns 0.
			e.printStackTrace();
			result = 1;
			logger.warn(msg+"_"+e,e);
		}
		return result;
	}
	
	/**
	 * Queries table_map for documents whose source equals the type as an Integer and returns the
	 * dist of the first one that has a non-empty dist. Returns null when nothing qualifies or on
	 * any exception, including the NumberFormatException a non-numeric type raises.
	 */
	public static  String getBlackTable(String type){
		try {
			DBObject obj = new BasicDBObject();
			obj.put("source", Integer.valueOf(type));
			List<DBObject> list = MongoDBBlackManager.getInstance().find("table_map", obj);
			if(list != null){
				for(int i=0;i<list.size();i++){
					DBObject o1 = list.get(i);
					String source = String.valueOf((Integer)o1.get("source"));
					String dist = (String)o1.get("dist");
					if(source != null && !"".equals(source) && dist !=null && !"".equals(dist)){
						logger.info("source:" + source + ",dist:" + dist);
						return dist;
					}
				}
				return null;
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	private void toMysql(String mdn,String spId,String grade){
		Connection conn = null;
		PreparedStatement stmt = null;
		try{
			String sql = "insert into sms_black_object (`mdn`,`SPID`,`CREATETIME`,`GRADE`) value(?,?,now(),?)";
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, mdn);
			// An empty spid is stored as "0"; a null spid is passed through unchanged.
			stmt.setString(2, "".equals(spId)?"0":spId);
			stmt.setString(3, grade);
			stmt.executeUpdate();

			logger.info("sql:" + stmt);
	    }catch(Exception e){
	    	logger.error("UpdateBlackPhoneParser toMysql error!"+e.getMessage(), e);
	    }finally{
	    	try {
		    	if(stmt != null){
		    		stmt.close();
		    	}
		    	if(conn != null){
		    		conn.close();
		    	}
	    	} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts sms_black_object rows for the mdn and grade, adding the spid condition only when spId
	 * is non-empty; without a spId, any existing row for that number and grade counts.
	 */
	private int checkMdn(String mdn,String spId,String grade){
		Connection conn = null;
		PreparedStatement stmt = null;
		int count = 0;
		try{
			String sql = "select count(1) from sms_black_object where mdn = ? and grade = ?";
			boolean withSpId = !StringUtil.isNullOrEmpty(spId);
			if(withSpId){
				sql+=" and spid = ?";
			}
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, mdn);
			stmt.setString(2, grade);
			if(withSpId){
				stmt.setString(3, spId);
			}
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				count = rs.getInt(1);
			}
			logger.info("sql:" + stmt + ",count:"+count);
	    }catch(Exception e){
	    	logger.error("UpdateBlackPhoneParser checkMdn error!"+e.getMessage(), e);
	    	count = 1;
	    }finally{
	    	try {
		    	if(stmt != null){
		    		stmt.close();
		    	}
		    	if(conn != null){
		    		conn.close();
		    	}
	    	} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return count;
	}
	/**
	 * The diff argument is ignored.
	 */
	@Override
	public void parseMsg(String msg, long diff) {
		parseMsg(msg);
	}
}
