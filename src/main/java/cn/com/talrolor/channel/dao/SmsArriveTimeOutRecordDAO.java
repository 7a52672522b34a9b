/*
 * Configures inserts into sms_arrive_timeout_record by giving the inherited BaseDAO fields an
 * insert statement and its 18 input bindings.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.channel.parser.handler.BindDefine;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * sms_arrive_timeout_record 表的DAO
 */
public class SmsArriveTimeOutRecordDAO extends BaseDAO {

    /**
     * The 18 entries pair in order with the 18 placeholders. DESC fills STAT_DESC, entry $17
     * FORMAT_SEND_TIME fills the res_content column, and UID comes last.
     */
    private static final BindDefine[] timeOutRecordDefines = new BindDefine[]{
            new BindDefine("SPID",     1, 20),          // $1
            new BindDefine("TASKID",   1, 20),
            new BindDefine("MDN",      3, 20),
            new BindDefine("CALLMDN",  1, 21),
            new BindDefine("SIZES",    0, 4, "1"),
            new BindDefine("NUM",      0, 4, "0"),
            new BindDefine("MESSAGEID",1, 50),
            new BindDefine("RESULT",   1, 1),
            new BindDefine("DESC",     1, 50),
            new BindDefine("ARRIVE_TIME",1, 30),       // $10
            new BindDefine("CHANNELID",1, 10),
            new BindDefine("OTYPE",    1, 2),
            new BindDefine("PROVINCE", 1, 10),
            new BindDefine("SOURCE",   1, 50),
            new BindDefine("SIGN",     1, 100),      // $15
            new BindDefine("SN",       1, 1000),
            new BindDefine("FORMAT_SEND_TIME",1, 50), // $17
            new BindDefine("UID", 1, 11, "0")
    };
    private static final String insertSqlCode = "INSERT INTO sms_arrive_timeout_record(SP_ID, TASKID, MDN, CALLMDN, SIZES, NUM, MESSAGEID, RESULT, STAT_DESC, " +
            "ARRIVE_TIME,CHANNELID,OTYPE,PROVINCE,STATUS,CREATE_TIME,SOURCE,SIGN,SN,res_content,UID) " +
            "VALUES(?,?, ?, ?, ?, ?, ?, ?, ?, ?, ?,?,?,0,sysdate(),?,?,?,?,?)";
    
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyyMM");
    
    /**
     * Assigns insertSql and defines; STATUS and CREATE_TIME come from the literal 0 and sysdate()
     * in the SQL, not from bindings.
     */
    @Override
    public void init() throws SQLException {
        insertSql =  String.format(insertSqlCode, fdf.format(new Date()));
        defines = timeOutRecordDefines;
    }
}
