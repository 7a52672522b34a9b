/*
 * Wraps the database from MongoBlackConnection.getDB() with generic create, read, update and
 * delete helpers keyed by collection name. It also adds lookups for task batch numbers, the latest
 * eno per user, and status-report ids used to detect repeats. The DB handle is a static field
 * fetched once when the class loads, and every helper reaches it through getCollection. The
 * higher-level methods build a BasicDBObject query and hand it to findOne, findOneSort, update or
 * insert. MongoException from the insert helpers is printed and then rethrown.
 */
package cn.com.talrolor.util;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBBlackManager {
    /**
     * Belongs to the shared instance; addSnId locks on it because SimpleDateFormat keeps mutable
     * state while formatting, and it yields 14-digit strings in yyyyMMddHHmmss form.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
    /**
     * Static fields initialize in textual order, so db is set before instance is created below.
     */
    private static DB db = MongoBlackConnection.getDB();
    private static Logger logger = LoggerFactory.getLogger(MongoDBBlackManager.class);

    /**
     * *******描述:******************* <br>
     * 单例模式<br>
     * 
     */
    private final static MongoDBBlackManager instance = new MongoDBBlackManager();

    /**
     * Returns the instance built at class initialization; all of its helpers work on the same
     * static db.
     */
    public static MongoDBBlackManager getInstance() {
        return instance;
    }

    /**
     * Static, so it can be used without the instance; the name is passed unchanged to
     * DB.getCollection.
     */
    public static DBCollection getCollection( String collection ) {
        return db.getCollection( collection );
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param map DBObject
     */
    public void insert(String collection, DBObject map) throws MongoException {
        try {
            // Exceptions other than MongoException propagate unchanged; a MongoException is
            // printed and then rethrown to the caller.
            getCollection(collection).insert(map);
        } catch (MongoException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param list DBObject列表
     */
    public void insertBatch(String collection, List<DBObject> list) {
        try {
            if (null == list || list.isEmpty()) {
                return;
            }
            // Copies the elements in order into a new ArrayList and stores them with one driver
            // call; a null or empty list returns before any database access.
            List<DBObject> listDB = new ArrayList<DBObject>();
            for (int i = 0; i < list.size(); i++) {
                listDB.add(list.get(i));
            }
            getCollection(collection).insert(listDB);
        } catch ( MongoException e ) {
            // Failures are printed and rethrown, so the caller learns that the batch was not
            // stored.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param map DBObject
     */
    public void delete(String collection, DBObject map) {
        // Removes every document matching map; in MongoDB an empty query document matches the
        // whole collection.
        getCollection( collection ).remove( map );

    }
    
    /**
     * 
     * @param collection 集合名称
     */
    public void deleteAll(String collection) {
        // Loads the whole collection into memory, then removes each document using the full
        // document as its query, so n documents cost n + 1 round trips.
        List<DBObject> rs = this.findAll(collection);
        if (null == rs || rs.isEmpty()) {
            return;
        }
        for (int i = 0; i < rs.size(); i++) {
            getCollection(collection).remove(rs.get(i));
        }
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param list DBObject列表
     */
    public void deleteBatch(String collection, List<DBObject> list) {
        if (null == list || list.isEmpty()) {
            return;
        }
        // One remove per element, each used as its own query; if a call throws, the removals
        // already done stay in effect.
        for (int i = 0; i < list.size(); i++) {
            getCollection( collection ).remove( list.get( i ) );
        }
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param map DBObject
     * @return 查询结果总数
     */
    public long getCount(String collection, DBObject map) {
        // Counts only documents matching map; the one-argument overload below counts through an
        // unfiltered cursor.
        return getCollection( collection ).getCount( map );
    }

    
    /**
     * 
     * @param collection 集合名称
     * @return
     */
    public long getCount(String collection) {
        // Counts every document in the collection.
        return getCollection( collection ).find().count();
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param map 更新之后的值
     * @param map1 更新之前的值
     */
    public void update(String collection, DBObject map, DBObject map1) {
        DBObject setDoc = map;
        DBObject whereDoc = map1;
        // map1 is the query and map the update document; upsert is true, so a miss inserts a new
        // document, and multi is false, so at most one document changes.
        getCollection( collection ).update( whereDoc, setDoc, true, false );
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param _id id
     * @return
     */
    public DBObject findById(String collection, String _id) {
        DBObject query = new BasicDBObject();
        // new ObjectId throws IllegalArgumentException unless _id is a valid 24-character hex
        // string.
        query.put( "_id", new ObjectId( _id ) );
        return getCollection( collection ).findOne( query );
    }

    public List<DBObject> findAll(String collection) {
        // Materializes every document of the collection in one list.
        return getCollection( collection ).find().toArray();
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param map 条件
     * @return 单个DBobject
     */
    public DBObject findOne(String collection, DBObject map) {
        DBCollection coll = getCollection( collection );
        return coll.findOne( map );
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param map 条件
     * @param fields
     * @param orderBy
     * @return 单个DBobject
     */
    public DBObject findOneSort(String collection, DBObject map, DBObject fields, DBObject orderBy) {
        DBCollection coll = getCollection( collection );
        // fields limits the returned keys and orderBy decides which match comes first; the first
        // document in that order is returned, or null when nothing matches.
        return coll.findOne( map, fields, orderBy );
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param map 条件
     * @return DBobject列表
     */
    public List<DBObject> find(String collection, DBObject map) throws Exception {

        DBCollection coll = getCollection( collection );

        // With no limit, toArray loads every matching document into memory.
        DBCursor cursor = coll.find( map );
        if ( cursor != null ) {
            return cursor.toArray();
        }
        return null;
    }
    
    /**
     * 
     * @param collection 集合名称
     * @param map 条件
     * @param limit 最多返回条数
     * @return DBobject列表
     */
    public List<DBObject> find(String collection, DBObject map, int limit) throws Exception {

        DBCollection coll = getCollection( collection );

        // MongoDB treats limit(0) as no limit, so passing 0 returns all matches.
        DBCursor cursor = coll.find( map ).limit( limit );
        if ( cursor != null ) {
            return cursor.toArray();
        }
        return null;
    }
    
    /**
     * *******描述:根据mdn,taskId,spId查询task_sn表记录，获取任务的批次号*******************<br>
     *@param taskId
     *@param mdn
     *@param spId
     *@return
     */
    public DBObject getTaskSn(String taskId,String mdn,String spId) {
        // All three of taskid, mdn and spid must match; findOne returns null when no record
        // exists.
        DBObject report_json = new BasicDBObject();
        report_json.put("taskid", taskId);
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);
        DBObject task = this.findOne("sms_socket_task_sn", report_json);
        return task;
    }
    
    /**
     * *******描述:根据mdn,spId查找最新获取的eno*******************<br>
     * @param mdn
     * @param spId
     * @param accessNo 根据接入码前缀查询
     * @return
     */
    public DBObject getHttpTaskEno(String mdn, String spId, String accessNo) {
        DBObject report_json = new BasicDBObject();
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);
        // Anchored prefix match: accessNo "1065" matches eno "10651234" in any letter case;
        // accessNo is placed into the regex exactly as given.
        Pattern pattern = Pattern.compile("^" + accessNo + ".*$", Pattern.CASE_INSENSITIVE);//忽略大小写
        report_json.put("eno", pattern);

        //查询指定通道下某个用户最近上行的一条eno
        DBObject filed = new BasicDBObject();//要查询的字段
        // The projection returns only eno plus _id, which MongoDB includes unless it is excluded.
        filed.put("eno", 1);//１：指定字段

        DBObject order = new BasicDBObject();
        // Sorting time descending makes findOneSort return the newest matching row.
        order.put("time", -1);// -1从大到小排序
        DBObject eno = this.findOneSort("sms_http_task_eno", report_json, filed, order);
        return eno;
    }
    
    /**
     * *******描述:根据mdn,spId查找最新获取的eno*******************<br>
     * @param mdn
     * @param spId
     * @return
     */
    public DBObject getHttpTaskEno(String mdn, String spId) {
        // Same lookup as the three-argument overload without the eno prefix filter, so the newest
        // eno of any prefix is returned.
        DBObject report_json = new BasicDBObject();
        report_json.put("mdn", mdn);
        report_json.put("spid", spId);

        //查询指定通道下某个用户最近上行的一条eno
        DBObject filed = new BasicDBObject();//要查询的字段
        filed.put("eno", 1);//１：指定字段

        DBObject order = new BasicDBObject();
        order.put("time", -1);// -1从大到小排序
        DBObject eno = this.findOneSort("sms_http_task_eno", report_json, filed, order);
        return eno;
    }

    /**
     * *******描述:更新批次号*******************<br>
     *@param taskId
     *@param num
     */
    public void updateTaskSn(String taskId,int num) {
        // Filters on taskid alone, unlike getTaskSn, and $set changes only num; because update
        // upserts, an unknown taskId creates a document holding taskid and num.
        DBObject whereFields=new BasicDBObject();
        whereFields.put("taskid", taskId);
        DBObject setFields=new BasicDBObject();
        DBObject object=new BasicDBObject();
        object.put("num", num);
        setFields.put("$set", object);
        this.update("sms_socket_task_sn", setFields, whereFields);
    }
    
    /**
     * *******描述:记录SnID,用于判断重复状态报告*******************<br>
     *@param snId
     */
    public void addSnId(String snId) {
        DBObject sn_json = new BasicDBObject();
        sn_json.put("snId", snId);
        // Formatting under the lock keeps concurrent addSnId calls from sharing SimpleDateFormat
        // state mid-format.
        synchronized (sdf) {
            sn_json.put("time", sdf.format(new Date()));
        }
        // insert rethrows MongoException, so a failed record reaches the caller.
        this.insert("cmpp_report_repeat", sn_json);
    }
    
    /**
     * *******描述:获取Mongodb中的SnID的记录,判断重复状态报告*******************<br>
     *@param snId
     *@return
     */
    public DBObject getSnId(String snId) {
        DBObject sn_json = new BasicDBObject();
        sn_json.put("snId", snId);
        // A non-null result means this snId was stored before, so the report is a repeat; null
        // means it has not been seen.
        DBObject snRecord = this.findOne("cmpp_report_repeat", sn_json);
        return snRecord;
    }

}
