/*
 * Inserts records into a database table through one prepared INSERT whose SQL and parameter layout
 * a subclass supplies in init(). Every insert method follows the same cycle: open() takes a
 * connection, runs init() and prepares the statement; bind(Map) walks the defines array,
 * converting each string value by its declared type; the statement runs; and close() releases
 * statement and connection in a finally block. The connection and statement live in instance
 * fields, so one instance must not run two inserts at once.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;
import cn.com.talrolor.channel.parser.handler.SequeuesIdHandler;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.Tools;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDAO{
    protected static Logger logger = LoggerFactory.getLogger(BaseDAO.class);

    /**
     * Set by open() and released by close(); the emoji and retry steps run on this same
     * connection, so the charset change applies to the session that does the insert.
     */
    private Connection conn;
    protected String insertSql;

    private PreparedStatement insertStatement;
    /**
     * Parameter definitions in placeholder order: entry i is bound to placeholder i + 1, so the
     * array must match the question marks in insertSql.
     */
    protected BindDefine[] defines;

    /**
     * Must assign insertSql and defines; open() calls it after connecting and before preparing, so
     * both are read right after it returns.
     */
    public abstract void init() throws SQLException;

    /**
     * Exceptions are logged and never thrown, so this can run inside finally blocks.
     */
    public void close() {
        try {
            if (insertStatement != null) {
                insertStatement.close();
            }
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            logger.warn("Failed to close the insert statement.", e);
        }
    }

    public void open() throws SQLException {
        conn = DbUtil.getConnection();
        init();
        insertStatement = conn.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
    }

    /**
     * 处理数据
     */
    public boolean process(Map record) throws Exception {
    	// Returns true when the insert runs and false on any other failure. For the three SMS
    	// tables, a record whose content fields hold an emoji first switches the session to
    	// utf8mb4. Keys are checked in upper and lower case. An SQL error with state HY000 or an
    	// "Incorrect string value" message switches the session and retries once; any other SQL
    	// error yields false.
    	logger.debug("SubmitDbHandler processing....");
        PreparedStatement ps = null;
        try {
            open();
            bind(record);
            if (insertSql.contains("SMS_RESEND")||insertSql.contains("SMS_REPLY_RECORD")||insertSql.contains("SMS_SUBMIT")) {
            	logger.debug("set names utf8mb4...");
                if(Tools.containsEmoji(record.get("CONTENT"))||Tools.containsEmoji(record.get("RES_CONTENT"))||
                Tools.containsEmoji(record.get("content"))||Tools.containsEmoji(record.get("res_content"))){
                	ps = conn.prepareStatement("set names utf8mb4");
                	ps.execute();
				} 
			}
            insertStatement.execute();
            return true;
        } catch (java.sql.SQLException e) {
        	e.printStackTrace();
        	logger.error("Failed to process the record. record = " + record, e);
            if(e.getSQLState().equalsIgnoreCase("HY000")||e.getMessage().contains("Incorrect string value")){
            	logger.info("HY000:"+"####"+"set names utf8mb4...");
            	ps = conn.prepareStatement("set names utf8mb4");
            	ps.execute();
            	// The parameters bound before the failure are still on the statement, so the retry
            	// needs no second bind.
            	insertStatement.execute();
		    	return true;
			}else {
		    	return false;
			}
    	} catch (Exception e) {
    		logger.error("Failed=" + record+"_"+ e.getMessage(), e);
    		return false;
    	}finally {
        	close();
        	if(ps != null) {
        		ps.close();
        	}
        }
    }

    /**
     * Same flow and retry as process(Map), but uses executeUpdate and returns the first column of
     * the first generated-key row as an int. A non-retryable SQL error or any other exception is
     * logged and yields 0.
     */
    public Integer processGeneratedKeys(Map record) throws Exception {
        logger.debug("SubmitDbHandler processing....");
        PreparedStatement ps = null;
        ResultSet rst = null;
        try {
            open();
            bind(record);
            if (insertSql.contains("SMS_RESEND")||insertSql.contains("SMS_REPLY_RECORD")||insertSql.contains("SMS_SUBMIT")) {
            	logger.debug("set names utf8mb4...");
                if(Tools.containsEmoji(record.get("CONTENT"))||Tools.containsEmoji(record.get("RES_CONTENT"))||
                		Tools.containsEmoji(record.get("content"))||Tools.containsEmoji(record.get("res_content"))){
                	ps = conn.prepareStatement("set names utf8mb4");
                	ps.execute();
                } 
            }
            insertStatement.executeUpdate();
            rst = insertStatement.getGeneratedKeys();
            rst.next();
            return rst.getInt(1);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            logger.warn("Failed to process the record. record = " + record, e);
            if(e.getSQLState().equalsIgnoreCase("HY000")||e.getMessage().contains("Incorrect string value")){
            	logger.info("HY000:"+"####"+"set names utf8mb4...");
            	ps = conn.prepareStatement("set names utf8mb4");
            	ps.execute();
            	insertStatement.executeUpdate();
            	rst = insertStatement.getGeneratedKeys();
                rst.next();
                return rst.getInt(1);
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            logger.warn("Failed to process the record. record = " + record, e);
        } finally {
            if (rst != null) {
                rst.close();
            }
            if(ps != null){
            	ps.close();
            }
            close();
        }
        return 0;
    }

    /**
     * 处理数据
     */
    public int[] process(List<Map> records) throws Exception {
    	// Binds every record into one batch on a single connection and returns the per-statement
    	// update counts in list order. A null list returns null without connecting. Any exception
    	// is logged and also yields null, so a failed batch looks the same as null input.
    	logger.debug("SubmitDbHandler processing....");
        try {
            if (records == null) {
                return null;
            }

            open();
            for (int i = 0; i < records.size(); ++i) {
                Map record = records.get(i);
                bind(record);
                insertStatement.addBatch();
            }
            int[] results = insertStatement.executeBatch();
            return results;
        } catch (SQLException e) {
            logger.warn(e.getMessage(), e);
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
        } finally {
        	close();
        }
        return null;
    }

    private void bind(int paramIndex, String value, BindDefine define) throws SQLException, IllegalArgumentException {
        // Type code 0 binds a long, 2 a timestamp, and 1 or any other code a truncated string.
        switch (define.getType()) {
            case 0:
                bindInteger(insertStatement, paramIndex, value, define);
                break;
            case 1:
                bindString(insertStatement, paramIndex, value, define);
                break;
            case 2:
                bindTimeStamp(insertStatement, paramIndex, value, define);
                break;
            default:
                bindString(insertStatement, paramIndex, value, define);
        }
    }

    /**
     * 绑定处理
     */
    private void bind(Map record) throws SQLException, IllegalArgumentException {
        // A define keyed "ID" always gets SequeuesIdHandler.nextId() instead of the record's
        // value. Values are cast to String, so a non-string value fails the cast. Every failure is
        // logged with its index, key and value and rethrown, which leaves the later placeholders
        // unbound.
        int i = 0;
        while (i < defines.length) {
            BindDefine define = defines[i];
            String key = define.getKey();
            try {
                String value = (String) (record.get(key));
                if ("ID".equals(key)) {
                    value = SequeuesIdHandler.nextId();
                }
                bind(i + 1, value, define);
                ++i;
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to process NO." + i + " paramter. key = " + key + ", value = " + record.get(key) + ", define = " + define);
                throw e;
            } catch (SQLException e) {
                logger.warn("Failed to process NO." + i + " paramter. key = " + key + ", value = " + record.get(key) + ", define = " + define);
                throw e;
            } catch (Exception e) {
                logger.warn("Failed to process" + i + " paramter. key = " + key + ", value = " + record.get(key) + ", define = " + define);
                throw e;
            }
        }
    }

    /**
     * 绑定整形的定义
     */
    private void bindInteger(PreparedStatement st, int paramIndex, String value, BindDefine define) throws SQLException {
        // Null falls back to the define's default, and an empty string binds 0. A non-numeric
        // string throws NumberFormatException, which is an IllegalArgumentException.
        long longValue = 0;
        if (null == value) {
            value = define.getDefaultValue();
        }
        if (null != value && 0 != value.length()) {
            longValue = Long.parseLong(value);
        }

        int limit = BindDefine.INTEGER_LIMITS[define.getLength()];
        // Negative values are rejected; the upper bound INTEGER_LIMITS[length] applies only when
        // length is above zero.
        if (longValue < 0 || (define.getLength() > 0 && longValue >= limit)) {
            throw new IllegalArgumentException("Illegal Parameter. paramIndex = " + paramIndex + ", value = " + value + ", define = " + define + ", limit = " + limit);
        }
        st.setLong(paramIndex, longValue);
    }

    /**
     * 设置INSERT 的 字符串类型的参数 , 过滤逻辑
     */
    private void bindString(PreparedStatement st, int paramIndex, String value, BindDefine define) throws SQLException {
        // Unlike the integer and timestamp binders, an empty string also takes the default. A null
        // or empty result binds "" rather than SQL NULL, then is cut to the define's length in
        // UTF-8 bytes.
        String stringValue = "";
        if (null == value || "".equals(value)) {
            value = define.getDefaultValue();
        }
        if (null != value && 0 != value.length()) {
            stringValue = value;
        }
        stringValue = checkStringLength(stringValue, paramIndex, define);        
        st.setString(paramIndex, stringValue);
    }

    /**
     * 设置时间类型参数
     */
    private void bindTimeStamp(PreparedStatement st, int paramIndex, String value, BindDefine define) throws SQLException {
        // The value is read as milliseconds since the epoch; null takes the default, and an empty
        // value binds the epoch itself.
        long timeValue = 0;
        if (null == value) {
            value = define.getDefaultValue();
        }
        if (null != value && 0 != value.length()) {
            timeValue = Long.parseLong(value);
        }

        st.setTimestamp(paramIndex, new Timestamp(timeValue));
    }
    
    
    /**
	 * 确保截取字符串不乱码
	 */
	private static String checkStringLength(String stringValue, int paramIndex, BindDefine define) {
		// Cuts by UTF-8 byte count without splitting a character. Example: with length 4, "ab中"
		// encodes as 61 62 E4 B8 AD; data[4] and data[3] are continuation bytes (10xxxxxx), so len
		// steps back to 2 and "ab" is returned. On any exception the uncut string is returned.
		try {
			byte[] data = stringValue.getBytes("UTF-8");

			if (data.length <= define.getLength()) {
				return stringValue;
			}

			int len = define.getLength();

			// data[len] is in range because this point is reached only when data.length exceeds
			// len.
			while ((0x80 == (data[len] & 0xC0))) {
				--len;
			}

			String trimedValue = new String(data, 0, len,"UTF-8");

			if (logger.isDebugEnabled()) {
				logger.debug("Illegal Parameter. paramIndex = " + paramIndex + ", value = " + stringValue
						+ ", trimedValue = " + trimedValue + ", define = " + define);
			}
			return trimedValue;
		} catch (Exception ex) {
			logger.warn("Failed to do utf8SubString.", ex);
			return stringValue;
		}

	}
	
	
    /**
     * Closes the statement, then the connection, each in its own try, so a failure on one is
     * logged and the other is still closed; null arguments are skipped.
     */
    public void closeJdbcConnection(Connection connection,PreparedStatement statement) {
        if (statement != null) {
            try {
            	statement.close();
            } catch (SQLException e) {
                logger.warn(e.getMessage(), e);
            }
        }

        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn(e.getMessage(), e);
            }
        }

    }
	
}
