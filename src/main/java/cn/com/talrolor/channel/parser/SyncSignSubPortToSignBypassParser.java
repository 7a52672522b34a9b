/*
 * Syncs reported sub-ports from upload_sign_status into the sms_sign_bypass table, for one file
 * batch or one account named in a JSON message. parseMsg picks the query by message type, and
 * selectSubPortData reads unsynced rows with status 3 together with their account's channel.
 * transExistSubPort then runs a fixed sequence: read the bypass rows already holding each channel
 * and suffix, copy them to sms_sign_bypass_bak, delete them, insert the new rows, mark the
 * inserted source rows synced, and update sms_sub_port_no_match. Each step opens and closes its
 * own connection and logs failures instead of rethrowing, so a failed step does not stop the next
 * one. subPortStatusSummary separately writes per-account status counts into upload_sign_acc.
 */
package cn.com.talrolor.channel.parser;

import cn.com.talrolor.bo.SignByPassBO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将报备审核状态表中的子端口同步到sms_sign_bypass固签表
 *
 */
public class SyncSignSubPortToSignBypassParser extends LogParser {

    private static final Logger logger = LoggerFactory.getLogger(SyncSignSubPortToSignBypassParser.class);

    /**
     * Expects JSON with "type" and "id". The id is bound as file_batch_id for "file" or acc_id for
     * "acc". Only rows with is_sync = 0 and status = 3 are read, so rows synced before are
     * skipped. A row whose insert failed keeps is_sync = 0 and is read again on a later message.
     */
    @Override
    public void parseMsg(String msg) {

        if(StringUtil.isNullOrEmpty(msg)) {
            logger.error("SyncSignSubPortToSignBypassParser msg is null");
            return;
        }

        logger.info("SyncSignSubPortToSignBypassParser msg:" + msg);

        JSONObject jsonObject = JSONObject.parseObject(msg);
        String type = jsonObject.getString("type");
        String id = jsonObject.getString("id");
        String sql = "";
        // The two queries differ only in their filter column. Because of the left join, channel_id
        // comes back null when the row's acc_id has no upload_sign_acc row.
        if("file".equals(type)) {
            sql = "select a.id,a.sign,a.port,a.sub_port,a.domain,a.phones,a.sms_templates,b.channel_id from " +
                    " (select id,acc_id,sign,port,sub_port,domain,phones,sms_templates from upload_sign_status where is_sync = 0 and status = 3 and file_batch_id = ?)a " +
                    "left join upload_sign_acc b on a.acc_id = b.id";
        } else if("acc".equals(type)) {
            sql = "select a.id,a.sign,a.port,a.sub_port,a.domain,a.phones,a.sms_templates,b.channel_id from " +
                    " (select id,acc_id,sign,port,sub_port,domain,phones,sms_templates from upload_sign_status where is_sync = 0 and status = 3 and acc_id = ?)a " +
                    "left join upload_sign_acc b on a.acc_id = b.id";
        }
        //查询文件批次Id或账号Id下已报备的子端口
        List<Map<String,String>> list = selectSubPortData(sql,id);
        // selectSubPortData returns an empty list, never null, even when its query throws, so this
        // check also ends the run after a database error.
        if(list.size() <= 0) {
            logger.info("SyncSignSubPortToSignBypassParser 暂无已报备子端口数据需要同步，结束执行！");
            return;
        }

        transExistSubPort(list);
    }

    /**
     * The diff value is ignored.
     */
    @Override
    public void parseMsg(String msg, long diff) {
        parseMsg(msg);
    }

    /**
     * Each message runs the whole sync on its own, one after another.
     */
    @Override
    public void parseMsgs(List<String> msgs) {
        for (String msg : msgs) {
            parseMsg(msg);
        }
    }

    /**
     * 汇总各状态子端口数量
     */
    private void subPortStatusSummary() {
        Connection conn = null;
        PreparedStatement stmt = null;
        // Keyed by the first selected column (acc_id). Each inner map holds a count name
        // ("noUpload", "upload", "fail", "noData") and the count read for it.
        Map<Integer,Map<String,Integer>> map = new HashMap<>();
        try {
            String sql = "select acc_id,`status`,count(`status`) as num from upload_sign_status group by channel,`status`";
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(sql);

            ResultSet rs = stmt.executeQuery();
            while(rs.next()) {
                int id = rs.getInt(1);
                int status = rs.getInt(2);
                int num = rs.getInt(3);

                // A status other than 1, 3, 4 or 5 is stored under the empty key, which the update
                // phase never reads.
                String numType = "";
                if(status == 1) {
                    numType = "noUpload";
                } else if(status == 3) {
                    numType = "upload";
                } else if(status == 4) {
                    numType = "fail";
                } else if(status == 5) {
                    numType = "noData";
                }
                // Get-or-create, so several status rows for one account land in one inner map.
                Map<String,Integer> item = map.get(id);
                if(item == null) {
                    item = new HashMap<>();
                    map.put(id,item);
                }
                item.put(numType,num);
            }

            logger.info("subPortStatusSummary select, sql:" + sql + ",map:" + map.size());
        } catch (Exception e) {
            logger.error("subPortStatusSummary select error！" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(conn,stmt);
        }

        // An empty map means the select found nothing or failed, and then no account is updated.
        if(map.size() <= 0){
            return;
        }

        // This second phase reuses the conn and stmt variables after the first phase's finally has
        // closed them. One prepared update runs once per account.
        try {
            String sql = "update upload_sign_acc set upload_sum = ?,no_upload_sum=?,fail_upload_sum=?,no_data_sum=? where id = ?";
            conn = DbUtil.getConnection();
            stmt = conn.prepareStatement(sql);

            for(Map.Entry<Integer,Map<String,Integer>> entry : map.entrySet()) {
                int key = entry.getKey();
                Map<String,Integer> item = map.get(key);

                // Missing counts default to zero. For example, an account with only status 3 rows
                // counting 7 gets upload_sum 7 and 0 in the other three columns.
                int upload_sum = 0;
                int no_upload_sum = 0;
                int fail_upload_sum = 0;
                int no_data_sum = 0;

                if(item.get("upload") != null) {
                    upload_sum = item.get("upload");
                }
                if(item.get("noUpload") != null) {
                    no_upload_sum = item.get("noUpload");
                }
                if(item.get("fail") != null) {
                    fail_upload_sum = item.get("fail");
                }
                if(item.get("noData") != null) {
                    no_data_sum = item.get("noData");
                }

                stmt.setInt(1,upload_sum);
                stmt.setInt(2,no_upload_sum);
                stmt.setInt(3,fail_upload_sum);
                stmt.setInt(4,no_data_sum);
                stmt.setInt(5,key);

                stmt.executeUpdate();

                logger.info("subPortStatusSummary update sql:" + stmt);
            }

        } catch (Exception e) {
            logger.error("subPortStatusSummary update error！" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(conn,stmt);
        }
    }

    /**
     * 将存在的数据转入固签表
     * @param existList
     */
    private void transExistSubPort(List<Map<String,String>> existList) {

        // parseMsg already checks for an empty list, but this guard keeps the method safe to call
        // directly.
        if(existList.size() <= 0) {
            return;
        }

        logger.info("已报备子端口同步入固签表！");

        //先备份修改前的sms_sign_bypass固签表中的对应固签数据
        List<SignByPassBO> list = getByPassList(existList);
        insertByPassBak(list);

        //然后删除sms_sign_bypass固签表中的对应固签数据
        delByPass(list);

        //最后重新插入sms_sign_bypass固签表中
        List<String> ids = insertByPass(existList);

        //更新子端口同步状态
        updateSubPortStatus(ids);

        //更新子端口通道未匹配表
        updateSmsSubPortNoMatch(existList);

        logger.info("已报备子端口同步入固签表结束！");

    }

    /**
     * 更新子端口通道未匹配表
     * @param existList
     */
    private void updateSmsSubPortNoMatch(List<Map<String,String>> existList) {
        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            String sql = "update sms_sub_port_no_match set status = 1 where extend = ? and channel_id = ?";
            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement(sql);

            // A per-item try means one bad row only skips that row. For example, a null port or
            // subPort throws on replace.
            for (Map<String, String> item : existList) {
                try {
                    String port = item.get("port");
                    String subPort = item.get("subPort");
                    String channelId = item.get("channelId");
                    // Derives the suffix the same way as insertByPass, so extend matches the
                    // mobile_suffix that was inserted.
                    subPort = subPort.replace(port,"");

                    stmt.setString(1,subPort);
                    stmt.setString(2,channelId);
                    stmt.executeUpdate();
                    logger.info("item:" + item + " ,sql:" + stmt);
                } catch (Exception e) {
                    logger.error("updateSmsSubPortNoMatch error!sql:" + stmt +",item:" + item + "," + e.getMessage(),e);
                }
            }

        } catch (Exception e) {
            logger.error("updateSmsSubPortNoMatch error!" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(connection,stmt);
        }
    }

    /**
     * 将已报备的子端口数据插入固签表中
     * @param list
     */
    private List<String> insertByPass(List<Map<String,String>> list) {

        logger.info("开始同步已报备子端口信息入固签表,共" + list.size() + "条");

        Connection conn = null;
        PreparedStatement stmt = null;

        List<String> ids = new ArrayList<>();

        try {
            // status is bound as the int 1 and reporting_status as the string "1". createtime
            // comes from the database's now().
            String sql = "insert into sms_sign_bypass (`sign`,`createtime`,`mobile_suffix`,`mobilechannel`,`status`,`reporting_status`,`domain`,`phones`,`sms_template`) " +
                    "value(?,now(),?,?,?,?,?,?,?)";

            conn = DbUtil.getConnection();

            stmt = conn.prepareStatement(sql);

            for (Map<String, String> map : list) {
                try {
                    String id = map.get("id");
                    String sign = map.get("sign");
                    String port = map.get("port");
                    String subPort = map.get("subPort");
                    String channelId = map.get("channelId");
                    String domain = map.get("domain");
                    String phones = map.get("phones");
                    String smsTemplate = map.get("smsTemplate");

                    // Strips the main port to get the suffix. For example, port "10690001" and
                    // subPort "106900011234" give "1234". replace removes every occurrence of
                    // port, not only a leading one.
                    subPort = subPort.replace(port,"");
                    // The checks look for each bracket anywhere in the sign. "abc" becomes "【abc】"
                    // and "【abc" becomes "【abc】", while a sign already holding both brackets is
                    // left as it is.
                    if(!sign.contains("【")) {
                        sign = "【" + sign;
                    }
                    if(!sign.contains("】")) {
                        sign += "】";
                    }

                    stmt.setString(1,sign);
                    stmt.setString(2,subPort);
                    stmt.setString(3,channelId);
                    stmt.setInt(4,1);
                    stmt.setString(5,"1");
                    stmt.setString(6,domain);
                    stmt.setString(7,phones);
                    stmt.setString(8,smsTemplate);

                    stmt.executeUpdate();
                    // The id is added only after executeUpdate returns, so rows that threw are
                    // left out of the synced list.
                    ids.add(id);
                    logger.info("success! sql:" + stmt);
                } catch (Exception e) {
                    logger.error( "data:" + map + ",子端口信息入固签表 异常！" + e.getMessage(),e);
                }
            }
        } catch (Exception e) {
            logger.error("子端口信息入固签表异常！" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(conn,stmt);
        }

        return ids;
    }

    /**
     * 根据条件 删除 sms_sign_bypass固签表中的数据
     * @param list
     */
    private void delByPass(List<SignByPassBO> list) {
        Connection connection = null;
        PreparedStatement stmt = null;

        try {
            String sql = "delete from sms_sign_bypass where mobilechannel = ? and mobile_suffix = ?";

            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement(sql);

            // If several backed-up rows share one channel and suffix, the first delete removes
            // them all and the later ones affect zero rows.
            for (SignByPassBO item : list) {
                try {
                    stmt.setString(1,item.getMobilechannel());
                    stmt.setString(2,item.getMobileSuffix());

                    stmt.executeUpdate();

                    logger.info("item:" + item + " ,sql:" + stmt);
                } catch (Exception e) {
                    logger.error("delete error!sql:" + sql +",item:" + item + "," + e.getMessage(),e);
                }
            }

        } catch (Exception e) {
            logger.error("delByPass error!" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(connection,stmt);
        }
    }

    /**
     * 更新报备所导致修改前的数据备份到固签备份表
     * @param list
     */
    private void insertByPassBak(List<SignByPassBO> list) {

        Connection connection = null;
        PreparedStatement stmt = null;
        try {
            // data_status is fixed at 2 and create_time at now(). Every other column is copied
            // from the existing bypass row.
            String sql = "insert into sms_sign_bypass_bak(sign,mobilechannel,mobile_suffix,`status`,reporting_status,sign_flag," +
                    "extend_type,domain,phones,sms_template,data_status,create_time) value(?,?,?,?,?,?,?,?,?,?,2,now())";
            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement(sql);

            for (SignByPassBO item : list) {
                try {
                    stmt.setString(1,item.getSign());
                    stmt.setString(2,item.getMobilechannel());
                    stmt.setString(3,item.getMobileSuffix());
                    stmt.setInt(4,item.getStatus());
                    stmt.setInt(5,item.getReportingStatus());
                    stmt.setInt(6,item.getSignFlag());
                    stmt.setInt(7,item.getExtendType());
                    stmt.setString(8,item.getDomain());
                    stmt.setString(9,item.getPhones());
                    stmt.setString(10,item.getSmsTemplate());

                    stmt.executeUpdate();

                    logger.info("item:" + item + " ,sql:" + stmt);
                } catch (Exception e) {
                    logger.error("insert error!sql:" + sql +",item:" + item + "," + e.getMessage(),e);
                }
            }

        } catch (Exception e) {
            logger.error("insertByPassBak error!" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(connection,stmt);
        }
    }

    /**
     * 根据通道和子端口查询固签表的数据
     * @param list
     * @return
     */
    private List<SignByPassBO> getByPassList(List<Map<String,String>> list) {
        Connection connection = null;
        PreparedStatement stmt = null;

        List<SignByPassBO> byPassList = new ArrayList<>();

        try {
            String sql = "select sign,mobilechannel,mobile_suffix,status,reporting_status,sign_flag,extend_type,domain,phones,sms_template " +
                    "from sms_sign_bypass where mobilechannel = ? and mobile_suffix = ?";

            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement(sql);

            // Builds the lookup key with the same suffix derivation used for the insert, so it
            // finds the rows the insert would replace.
            for (Map<String, String> map : list) {
                try {
                    String port = map.get("port");
                    String subPort = map.get("subPort");
                    String channelId = map.get("channelId");
                    subPort = subPort.replace(port,"");

                    stmt.setString(1,channelId);
                    stmt.setString(2,subPort);

                    // Any number of rows, including none, can match one input item, and each match
                    // becomes its own BO.
                    ResultSet rs = stmt.executeQuery();
                    while(rs.next()) {
                        SignByPassBO signByPassBO = new SignByPassBO();
                        signByPassBO.setSign(rs.getString(1));
                        signByPassBO.setMobilechannel(rs.getString(2));
                        signByPassBO.setMobileSuffix(rs.getString(3));
                        signByPassBO.setStatus(rs.getInt(4));
                        signByPassBO.setReportingStatus(rs.getInt(5));
                        signByPassBO.setSignFlag(rs.getInt(6));
                        signByPassBO.setExtendType(rs.getInt(7));
                        signByPassBO.setDomain(rs.getString(8));
                        signByPassBO.setPhones(rs.getString(9));
                        signByPassBO.setSmsTemplate(rs.getString(10));

                        byPassList.add(signByPassBO);
                    }

                    logger.info("map:" + map + " ,sql:" + stmt);
                } catch (Exception e) {
                    logger.error("select error!sql:" + sql +",map:" + map + "," + e.getMessage(),e);
                }
            }

        } catch (Exception e) {
            logger.error("getByPassList error!" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(connection,stmt);
        }

        return byPassList;
    }

    /**
     * 更新接收到批次信息的子端口同步状态
     * @param ids id集合
     */
    private void updateSubPortStatus(List<String> ids) {

        // The guard also keeps size at 1 or more below.
        if(ids.size() <= 0) {
            return;
        }

        logger.info("开始更新子端口同步状态");

        Connection connection = null;
        PreparedStatement stmt = null;

        try {
            connection = DbUtil.getConnection();

            // Ceiling of the id count over 200. For example, 450 ids give 449 / 200 + 1 = 3
            // chunks: [0,200), [200,400) and [400,450). 200 ids give exactly 1 chunk.
            int size = (ids.size() - 1) / 200 + 1;

            for (int i = 0; i< size; i++) {
                List<String> tmpList ;
                // Every chunk but the last holds exactly 200 ids. The last one runs to the end of
                // the list.
                if(i < size - 1) {
                    tmpList = ids.subList(200 * i, 200 * (i + 1));
                } else {
                    tmpList = ids.subList(200 * i, ids.size());
                }

                StringBuilder builder = new StringBuilder();
                for (String s : tmpList) {
                    builder.append(s).append(",");
                }

                // Drops the trailing comma, so "5,8," becomes "5,8".
                String tmpStr = builder.toString();
                if(tmpStr.endsWith(",")) {
                    tmpStr = tmpStr.substring(0,tmpStr.length() - 1);
                }

                // The ids are written into the IN list as text. They come from the id column read
                // by selectSubPortData.
                String sql = "update upload_sign_status set is_sync = 1 where id in (" + tmpStr + ")";

                stmt = connection.prepareStatement(sql);
                stmt.executeUpdate();
                logger.info("updateSubPortStatus success sql:" + sql);

                // Each chunk's statement is closed before the next one is prepared. The finally
                // closes the connection and the last stmt.
                stmt.close();
            }

            logger.info("更新子端口同步状态结束！");
        } catch(Exception e) {
            logger.error("SyncSignSubPortToSignBypassParser updateSubPortStatus error!" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(connection,stmt);
        }
    }

    /**
     * 查询子端口
     * @param id 文件批次Id或账号Id
     * @return
     */
    private List<Map<String,String>> selectSubPortData(String sql ,String id) {

        logger.info("开始查询已报备未同步的子端口数据");

        // Starts empty, so the caller gets whatever rows were read before any exception.
        List<Map<String, String>> resultList = new ArrayList<>();

        Connection connection = null;
        PreparedStatement stmt = null;

        try {
            connection = DbUtil.getConnection();
            stmt = connection.prepareStatement(sql);
            // Both queries built in parseMsg have exactly one placeholder, which is bound here.
            stmt.setString(1,id);
            ResultSet rs = stmt.executeQuery();
            while(rs.next()) {
                // Map keys follow the select's column order: id, sign, port, sub_port, domain,
                // phones, sms_templates, channel_id.
                Map<String,String> map = new HashMap<>();
                map.put("id",rs.getString(1));
                map.put("sign",rs.getString(2));
                map.put("port",rs.getString(3));
                map.put("subPort",rs.getString(4));
                map.put("domain",rs.getString(5));
                map.put("phones",rs.getString(6));
                map.put("smsTemplate",rs.getString(7));
                map.put("channelId",rs.getString(8));
                resultList.add(map);
            }
            logger.info("sql:" + stmt + ",select success! size:" + resultList.size());
        } catch(Exception e) {
            logger.error("SyncSignSubPortToSignBypassParser selectSubPortData error!" + e.getMessage(),e);
        } finally {
            DbUtil.closeDbConnection(connection,stmt);
        }

        logger.info("查询已报备未同步的子端口数据结束！共" + resultList.size() + "条");

        return resultList;
    }
}
