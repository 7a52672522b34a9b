/*
 * Applies operator audit results to the local CSP tables. A JSON body enters through transMsg on
 * the shared singleton and is routed by its type field to one of two handlers: one for the
 * csp_nosign_customer table, keyed by cspEcNo, and one for csp_chatbot, keyed by accessTagNo. Each
 * handler maps the audit and operation codes to a status string and writes it for the operator
 * passed in as apiType. When a modification audit is rejected, the handler first restores the row
 * from its history table in its own transaction, then writes the rejection status. No field holds
 * per-call state, so calls share only the logger and whatever DbUtil hands out.
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eager singleton with no mutable fields; each method obtains its own connection from DbUtil and
 * releases it before returning.
 */
public class TelecomUnicomCspAudit {
	
	private static final Logger logger = LoggerFactory.getLogger(TelecomUnicomCspAudit.class);
	/**
	 * Value of the body's type field that selects the customer handler; fastjson's getString
	 * renders a numeric 1 as "1", so either JSON form matches.
	 */
	private static final String msg_type_1 = "1";//非直签客户信息订单
   	
	/**
	 * Type value that selects the chatbot handler; a type other than these two is dropped in
	 * transMsg without any log line.
	 */
	private static final String msg_type_2 = "2";//chatbot 订单
    
    /**
     * Private so the only instance is the one created when the class loads.
     */
    private TelecomUnicomCspAudit() {
    }   
   
    private static final TelecomUnicomCspAudit instance = new TelecomUnicomCspAudit();   
   
    /**
     * Returns the same instance on every call; it holds no state, so all callers get identical
     * behavior.
     */
    public static TelecomUnicomCspAudit getInstance() {   
        return instance;
    }
    
    
    /**将订单状态转换成系统状态.
     * @param body {"auditNo":"客户的cspEcNo或chatbot的accessTagNo",
     *              "auditStatus":"审核状态（1-通过、其他-不通过）",
     *              "type":"节点类型（1-非直签客户信息审核、2-chatbot审核）",
     *              "opType":"审核类型（1-审批新增、2-审批修改、3-审批停用）",
     *              "description":"描述",
     *              "cspId": "CSP的ID"
     *             }
     * @param oType 运营商
     */
    public void transMsg(String body, String oType) {
    	// Bodies rejected by StringUtil.isNullOrEmpty are logged and ignored before any parsing
    	// happens.
    	if(StringUtil.isNullOrEmpty(body)) {
    		logger.info("TelecomUnicomCspAudit body is null!");
    		return;
    	}
    	
    	logger.info("TelecomUnicomCspAudit body:"+body);
    	// Malformed JSON makes fastjson throw here, and that exception leaves transMsg uncaught,
    	// since only the handlers catch their own database errors; missing keys simply read as
    	// null below.
    	JSONObject jsonBody        = JSONObject.parseObject(body);
    	String auditNo    = jsonBody.getString("auditNo");
        String auditStatus  = jsonBody.getString("auditStatus");
        String type         = jsonBody.getString("type");//1-非直签客户信息，2-chatbot
        String opType   	= jsonBody.getString("opType");//运营商审核类型  1-审批新增 2-审批修改 3-审批停用
        String description  = jsonBody.getString("description");
        String cspId        = jsonBody.getString("cspId");
    	 // The constant is compared first, so a null type matches neither branch. Example: type
    	 // "2", auditStatus "1" and opType "1" go to transChatbot and store status 50.
    	 if (msg_type_1.equals(type)) {
    		 transCustomer(auditNo,auditStatus,opType,description,oType);
         } else if (msg_type_2.equals(type)) {
        	 transChatbot(auditNo,auditStatus,opType,description,oType);
         }
	}
   
    /**将订单状态转换成系统状态.
     * @param auditNo
     * @param auditStatus
     * @param opType
     * @param description
     * @param oType
     */
    private void transCustomer(String auditNo,String auditStatus,String opType,String description,String oType) {
    	// Every branch in both if-chains assigns this, so the empty start value never reaches the
    	// update.
    	String status = "";

    	// Only the exact string "1" counts as approval; any other value, including null, takes the
    	// rejection branch. Example: auditStatus "1" with opType "3" yields 60, while auditStatus
    	// "0" with opType "3" yields 30.
    	if ("1".equals(auditStatus)) {// 审核通过
    		if ("1".equals(opType)) {// 新增审核
    			status = "30";// 审核通过
    		} else if ("2".equals(opType)) {// 修改审核
    			status = "30";// 审核通过
    		} else {// 停用审核
    			// Reached for opType "3" and for any other or missing opType, since this is a
    			// plain else.
    			status = "60";// 停用审核通过
    		}
    	} else {
			if ("1".equals(opType)) {// 新增审核
				status = "11";// 审核不通过
			} else if ("2".equals(opType)) {// 修改审核
				status = "12";// 审批修改不通过
				//数据回滚
				try {
					logger.info("非直签客户修改审核不通过，进行数据回滚。");
					// The history restore runs before the status update below, and its own UPDATE
					// copies the history row's status, so writing 12 afterwards leaves 12 as the
					// final value. It commits on its own connection, so a failure there is only
					// logged and the status update still runs.
					rollBackCustomer(auditNo,description);
				} catch (SQLException e) {
					logger.error("rollBackCustomer failed: auditNo={}", auditNo,e);
				}
			} else {// 停用审核
				// Any opType that is neither "1" nor "2", not just "3", lands here and sets 30.
				status = "30";// 审批停用不通过改为审核通过
			}
		}
    	
    	// Matches on both apiType (the operator passed to transMsg) and cspEcNo, so the same
    	// customer number under another operator is left untouched.
    	String updateSql = "update csp_nosign_customer set status = ? where apiType=? and cspEcNo = ?";
        // 声明变量：数据库连接、预编译语句
        Connection conn     = null;
        PreparedStatement stmt   = null;
        
        try {
        	conn = DbUtil.getConnection();
        	stmt = conn.prepareStatement(updateSql);
        	
        	stmt.setString(1, status);
        	
            stmt.setString(2, oType);
            stmt.setString(3, auditNo);
        	
        	// The affected row count is not checked, so a cspEcNo with no row for this operator
        	// finishes without an error.
        	stmt.executeUpdate();
        	logger.info("TelecomUnicomCspAudit sql:"+stmt);
		} catch (Exception e) {
			logger.error("TelecomUnicomCspAudit transCustomer error!"+e.getMessage(),e);
			// The finally block still runs after this return, so the connection and statement are
			// released on both paths.
			return;
		}finally {
			//释放资源
			DbUtil.closeDbConnection(conn, stmt);
		}
    }
    
    /**将订单状态转换成系统状态.
     * @param auditNo
     * @param auditStatus
     * @param opType
     * @param description
     * @param oType
     */
    private void transChatbot(String auditNo,String auditStatus,String opType,String description,String oType) {
        // Same shape as the customer handler, but with different codes and an explicit opType "3"
        // case. Example mapping: approval with opType 1 gives 50, 2 gives 30 and 3 gives 9999;
        // rejection with 1 gives 11, 2 gives 12 after a restore, and 3 gives 30.
        String status = "";
        if ("1".equals(auditStatus)) {// 审核通过
        	if ("1".equals(opType)) {// 新增审核
    			status = "50";// 审核通过
    		} else if ("2".equals(opType)) {// 修改审核
    			status = "30";// 审核通过
    		} else if ("3".equals(opType)) {// 停用审核
    			status = "9999";// 审核通过
    		} else {
    			// Approval with an opType outside 1 to 3, or with a null opType, falls back to 30.
    			status = "30";
    		}
        } else {
        	if ("1".equals(opType)) {// 新增审核
				status = "11";// 审核不通过
			} else if ("2".equals(opType)) {// 修改审核
				status = "12";// 审批修改不通过
				//数据回滚
				try {
					logger.info("chatbot修改审核不通过，进行数据回滚。");
					// As in the customer path, the restore commits first and this method's update
					// then overwrites status with 12; a restore failure is caught, so the status
					// write still happens.
					rollBackChatbot(auditNo,description);
				} catch (SQLException e) {
					logger.error("rollBackCustomer failed: auditNo={}", auditNo,e);
				}
			} else if ("3".equals(opType)) {// 停用审核
				status = "30";// 审批停用不通过改为审核通过
			} else {
				// Rejection with an unknown or null opType stores 50.
				status = "50";
			}
		}
        
        // Unlike the customer update, this one also stamps auditer_date with the time taken below.
        String updateSql = "update csp_chatbot set status = ? , auditer_date = ? where apiType=? and accessTagNo=?";
        // 声明变量：数据库连接、预编译语句
        Connection conn     = null;
        PreparedStatement stmt   = null;
        // One timestamp per call, taken before the connection is opened.
        Timestamp currentAuditTime = new Timestamp(System.currentTimeMillis());
        try {
        	conn = DbUtil.getConnection();
        	stmt = conn.prepareStatement(updateSql);
        	
        	stmt.setString(1, status);
        	stmt.setTimestamp(2, currentAuditTime);
            stmt.setString(3, oType);
            stmt.setString(4, auditNo);
        	
        	// As in transCustomer, the row count is not checked.
        	stmt.executeUpdate();
        	logger.info("TelecomUnicomCspAudit sql:"+stmt);
		} catch (Exception e) {
			logger.error("TelecomUnicomCspAudit transChatbot error!"+e.getMessage(),e);
			return;
		}finally {
			//释放资源
			DbUtil.closeDbConnection(conn, stmt);
		}
    }
    

    /**
     * 非直签客户信息审核不通过时，进行数据回滚
     * @param cspEcNo 非直签客户唯一编码
     */
    private void rollBackCustomer(String cspEcNo,String description) throws SQLException {
        // 数据库相关资源定义
        Connection conn = null;
        // Restores a csp_nosign_customer row from csp_nosign_customer_his in one transaction. It
        // reads the row's hisId, loads that history row, copies its columns back over the current
        // row, and commits only if exactly one row changed. Any failure rolls back and is rethrown
        // to transCustomer, which logs it.
        PreparedStatement queryHisIdStmt = null;
        PreparedStatement queryHisDataStmt = null;
        PreparedStatement updateCurrentStmt = null;
        ResultSet hisIdRs = null;
        ResultSet hisDataRs = null;

        try {
            // 1. 获取数据库连接，开启事务（确保数据一致性）
            conn = DbUtil.getConnection();
            // Autocommit is turned off so the reads and the update either commit together or roll
            // back together.
            conn.setAutoCommit(false);

            // 2. 根据cspEcNo查询当前表的hisId（核心关联）
            String queryHisIdSql = "SELECT hisId FROM csp_nosign_customer WHERE cspEcNo = ?";
            queryHisIdStmt = conn.prepareStatement(queryHisIdSql);
            queryHisIdStmt.setString(1, cspEcNo);
            hisIdRs = queryHisIdStmt.executeQuery();

            // Stays null when no current row matches cspEcNo. The lookup uses cspEcNo alone, not
            // apiType, and reads only the first row if several match.
            Long hisId = null;
            if (hisIdRs.next()) {
                // getLong returns 0 for a SQL NULL, so a row with an empty hisId fails the check
                // below the same way a missing row does.
                hisId = hisIdRs.getLong("hisId");
            }
            // 校验hisId是否有效
            if (hisId == null || hisId <= 0) {
                // Both a missing row and a hisId of 0 or less end here; the thrown SQLException
                // goes through the catch block, which rolls back and rethrows.
                logger.error("rollBackCustomer failed: 未找到cspEcNo={}对应的历史记录ID（hisId）", cspEcNo);
                throw new SQLException("无历史数据可回溯，cspEcNo=" + cspEcNo);
            }
            logger.info("rollBackCustomer: cspEcNo={} 对应的历史记录ID（hisId）={}", cspEcNo, hisId);

            // 3. 根据hisId查询历史表的完整数据（id=hisId）
            String queryHisDataSql = "SELECT agentId, service_type, name, customerNum, attachments, " +
                    "contact, contact_mobile, email, service_code, contract_scan, contract_code, " +
                    "contract_name, contract_effective_date, contract_expiration_date, contract_renew_date, " +
                    "contract_auto_type, credit_code, responsible_person, id_card_type, id_card, " +
                    "auditer, auditer_msg, auditer_date, remark, status, create_time, eTag, " +
                    "institutionLicenceType, apiType, ecGrade, operatorCard, introduce, serviceIcon, " +
                    "workPhone, businessLicense, businessAddress, serviceIconLocal, businessLicenseLocal, " +
                    "province, city, area, operatorIdentityFrontPic, operatorIdentityFrontPicLocal, " +
                    "operatorIdentityBackPic, operatorIdentityBackPicLocal, accessory, accessoryLocal, " +
                    "legalName, legalIdentification, identificationFrontPic, identificationFrontPicLocal, " +
                    "identificationBackPic, identificationBackPicLocal, cspEcNo " +
                    "FROM csp_nosign_customer_his WHERE id = ?";
            queryHisDataStmt = conn.prepareStatement(queryHisDataSql);
            queryHisDataStmt.setLong(1, hisId);
            hisDataRs = queryHisDataStmt.executeQuery();

            // The history row must exist; an id with no row in the history table aborts before any
            // write.
            if (!hisDataRs.next()) {
                logger.error("rollBackCustomer failed: hisId={} 对应的历史数据不存在（his表无记录）", hisId);
                throw new SQLException("历史数据丢失，hisId=" + hisId);
            }
            logger.info("rollBackCustomer: 成功查询到hisId={}的历史数据", hisId);

            // 4. 用历史数据更新当前表（根据cspEcNo定位，保留当前表的id）
            String updateCurrentSql = "UPDATE csp_nosign_customer SET " +
                    "agentId = ?, service_type = ?, name = ?, customerNum = ?, attachments = ?, " +
                    "contact = ?, contact_mobile = ?, email = ?, service_code = ?, contract_scan = ?, " +
                    "contract_code = ?, contract_name = ?, contract_effective_date = ?, " +
                    "contract_expiration_date = ?, contract_renew_date = ?, contract_auto_type = ?, " +
                    "credit_code = ?, responsible_person = ?, id_card_type = ?, id_card = ?, " +
                    "auditer = ?, auditer_msg = ?, auditer_date = ?, remark = ?, status = ?, " +
                    "create_time = ?, eTag = ?, institutionLicenceType = ?, apiType = ?, ecGrade = ?, " +
                    "operatorCard = ?, introduce = ?, serviceIcon = ?, workPhone = ?, businessLicense = ?, " +
                    "businessAddress = ?, serviceIconLocal = ?, businessLicenseLocal = ?, province = ?, " +
                    "city = ?, area = ?, operatorIdentityFrontPic = ?, operatorIdentityFrontPicLocal = ?, " +
                    "operatorIdentityBackPic = ?, operatorIdentityBackPicLocal = ?, accessory = ?, " +
                    "accessoryLocal = ?, legalName = ?, legalIdentification = ?, " +
                    "identificationFrontPic = ?, identificationFrontPicLocal = ?, " +
                    "identificationBackPic = ?, identificationBackPicLocal = ? " +
                    "WHERE cspEcNo = ?";
            
            // 53 SET placeholders plus the WHERE key give 54 parameters. The setter calls below
            // must follow this SQL's column order exactly, since paramIndex only counts upward.
            // The row's id and cspEcNo are not in the SET list, so they keep their current values.
            updateCurrentStmt = conn.prepareStatement(updateCurrentSql);

            // 映射历史数据到当前表参数
            int paramIndex = 1;
            // getInt returns 0 for a NULL column, so a NULL integer such as agentId,
            // contract_auto_type, id_card_type or ecGrade is written back as 0.
            updateCurrentStmt.setInt(paramIndex++, hisDataRs.getInt("agentId"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("service_type"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("name"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("customerNum"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("attachments"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("contact"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("contact_mobile"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("email"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("service_code"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("contract_scan"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("contract_code"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("contract_name"));
            updateCurrentStmt.setTimestamp(paramIndex++, hisDataRs.getTimestamp("contract_effective_date"));
            updateCurrentStmt.setTimestamp(paramIndex++, hisDataRs.getTimestamp("contract_expiration_date"));
            updateCurrentStmt.setTimestamp(paramIndex++, hisDataRs.getTimestamp("contract_renew_date"));
            updateCurrentStmt.setInt(paramIndex++, hisDataRs.getInt("contract_auto_type"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("credit_code"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("responsible_person"));
            updateCurrentStmt.setInt(paramIndex++, hisDataRs.getInt("id_card_type"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("id_card"));
            // The auditer fields are not taken from history. auditer gets this fixed label,
            // auditer_msg gets the description from the audit body, and auditer_date gets the time
            // below, in the SQL's order: message, then date.
            updateCurrentStmt.setString(paramIndex++, "运营商");//auditer
            updateCurrentStmt.setString(paramIndex++, description);//auditer_msg
            Timestamp nowTime = new Timestamp(System.currentTimeMillis());
            updateCurrentStmt.setTimestamp(paramIndex++, nowTime);//auditer_date
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("remark"));
            // The history status is restored here; transCustomer's own update, which runs after
            // this method returns, then writes 12 over it for the matching apiType.
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("status"));
            updateCurrentStmt.setTimestamp(paramIndex++, hisDataRs.getTimestamp("create_time"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("eTag"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("institutionLicenceType"));
            // apiType is restored from history as well, and the caller's status update filters on
            // it, so the restored value and the operator passed in must agree for the 12 to land.
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("apiType"));
            updateCurrentStmt.setInt(paramIndex++, hisDataRs.getInt("ecGrade"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("operatorCard"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("introduce"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("serviceIcon"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("workPhone"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("businessLicense"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("businessAddress"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("serviceIconLocal"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("businessLicenseLocal"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("province"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("city"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("area"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("operatorIdentityFrontPic"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("operatorIdentityFrontPicLocal"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("operatorIdentityBackPic"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("operatorIdentityBackPicLocal"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accessory"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accessoryLocal"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("legalName"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("legalIdentification"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("identificationFrontPic"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("identificationFrontPicLocal"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("identificationBackPic"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("identificationBackPicLocal"));
            // The final parameter, number 54, binds the WHERE key.
            updateCurrentStmt.setString(paramIndex++, cspEcNo);

            // 执行更新
            int affectedRows = updateCurrentStmt.executeUpdate();
            // Exactly one matched row is required. A count of 0 means cspEcNo no longer matches
            // any row. A count of 2 or more means one history row was copied onto several rows,
            // because the WHERE uses cspEcNo alone. Both cases throw and are rolled back.
            if (affectedRows != 1) {
                logger.error("rollBackCustomer failed: 更新当前表行数异常（预期1行，实际{}行），cspEcNo={}", affectedRows, cspEcNo);
                throw new SQLException("数据回溯失败，更新行数异常");
            }

            // 5. 提交事务
            conn.commit();
            logger.info("rollBackCustomer success: cspEcNo={} 已从hisId={}回溯历史数据", cspEcNo, hisId);

        } catch (Exception e) {
            // 异常时回滚事务
            if (conn != null) {
                try {
                    // Undoes any uncommitted change on this connection. A failure of the rollback
                    // itself is only logged, and the original exception is still rethrown.
                    conn.rollback();
                    logger.error("rollBackCustomer rolled back: 因异常回滚事务，cspEcNo={}", cspEcNo, e);
                } catch (SQLException rollbackE) {
                    logger.error("rollBackCustomer rollback failed: 事务回滚异常", rollbackE);
                }
            }
            // Rethrown so transCustomer sees the failure. The catch takes Exception, but only
            // SQLException or unchecked exceptions can arise in the try, so Java's precise rethrow
            // keeps the declared throws SQLException valid.
            throw e;
        } finally {
            // 资源释放
            if (hisIdRs != null) hisIdRs.close();
            // Result sets close before their statements, and the connection goes last; the
            // statements are closed here, so DbUtil is handed only the connection.
            if (hisDataRs != null) hisDataRs.close();
            if (queryHisIdStmt != null) queryHisIdStmt.close();
            if (queryHisDataStmt != null) queryHisDataStmt.close();
            if (updateCurrentStmt != null) updateCurrentStmt.close();
            if (conn != null) DbUtil.closeDbConnection(conn, null);
        }
    }
    
    
    /**
     * Chatbot修改审核不通过时，进行数据回滚（表：csp_chatbot 和 csp_chatbot_his）
     * @param accessTagNo 接入标签码
     */
    private void rollBackChatbot(String accessTagNo, String description) throws SQLException {
        // 数据库相关资源定义
        Connection conn = null;
        // Same restore sequence as rollBackCustomer, applied to csp_chatbot and csp_chatbot_his
        // with accessTagNo as the key; its catch block takes SQLException only.
        PreparedStatement queryHisIdStmt = null;
        PreparedStatement queryHisDataStmt = null;
        PreparedStatement updateCurrentStmt = null;
        ResultSet hisIdRs = null;
        ResultSet hisDataRs = null;

        try {
            // 1. 获取数据库连接，开启事务（确保数据一致性）
            conn = DbUtil.getConnection();
            // Same all-or-nothing transaction as the customer restore.
            conn.setAutoCommit(false);

            // 2. 根据accessTagNo查询当前表的hisId（核心关联）
            String queryHisIdSql = "SELECT hisId FROM csp_chatbot WHERE accessTagNo = ?";
            queryHisIdStmt = conn.prepareStatement(queryHisIdSql);
            queryHisIdStmt.setString(1, accessTagNo);
            hisIdRs = queryHisIdStmt.executeQuery();

            // The lookup uses accessTagNo alone. No matching row leaves hisId null, a NULL hisId
            // reads as 0, and both fail the check below.
            Long hisId = null;
            if (hisIdRs.next()) {
                hisId = hisIdRs.getLong("hisId");
            }
            // 校验hisId是否有效
            if (hisId == null || hisId <= 0) {
                logger.error("rollBackChatbot failed: 未找到accessTagNo={}对应的历史记录ID（hisId）", accessTagNo);
                throw new SQLException("Chatbot无历史数据可回溯，accessTagNo=" + accessTagNo);
            }
            logger.info("rollBackChatbot: accessTagNo={} 对应的历史记录ID（hisId）={}", accessTagNo, hisId);

            // 3. 根据hisId查询历史表的完整数据（id=hisId）
            String queryHisDataSql = "SELECT agent_id, nosign_customer_id, name, service_code, chatbotId, " +
                    "service_type, logo, background_image, sign, bubble_color, service_phone, " +
                    "actual_send_Industry, chatbot_email, chatbot_official_website, office_address, " +
                    "terms_service_url, longitude, latitude, entity_attachment, debug_phone, " +
                    "auditer, auditer_date, auditer_msg, welcome, remark, status, create_time, eTag, " +
                    "portServiceType, adMarketTndustryType, customerName, customerContractFile, " +
                    "customerAttachment, remarkText, creditCode, representativeName, " +
                    "representativeCertificateType, representativeCertificateNumber, representativeTel, " +
                    "agentName, agentCertificateType, agentCertificateNumber, agentTel, " +
                    "institutionLicenceType, provider, showProvider, ipWhiteList, accredit1, " +
                    "accreditLocal1, logoLocal, serviceDescription, smsNumber, apiType, " +
                    "accredit2, accreditLocal2, accredit3, accreditLocal3, accredit4, " +
                    "accreditLocal4, accredit5, accreditLocal5, accessTagNo, chatbotEditFlag, " +
                    "agreement, token, url, appId, appKey, isOnLineFlag " +
                    "FROM csp_chatbot_his WHERE id = ?";
            queryHisDataStmt = conn.prepareStatement(queryHisDataSql);
            queryHisDataStmt.setLong(1, hisId);
            hisDataRs = queryHisDataStmt.executeQuery();

            // A missing history row aborts before any write.
            if (!hisDataRs.next()) {
                logger.error("rollBackChatbot failed: hisId={} 对应的历史数据不存在（his表无记录）", hisId);
                throw new SQLException("Chatbot历史数据丢失，hisId=" + hisId);
            }
            logger.info("rollBackChatbot: 成功查询到hisId={}的历史数据", hisId);

            // 4. 用历史数据更新当前表（根据accessTagNo定位）
            String updateCurrentSql = "UPDATE csp_chatbot SET " +
                    "agent_id = ?, nosign_customer_id = ?, name = ?, service_code = ?, chatbotId = ?, " +
                    "service_type = ?, logo = ?, background_image = ?, sign = ?, bubble_color = ?, " +
                    "service_phone = ?, actual_send_Industry = ?, chatbot_email = ?, " +
                    "chatbot_official_website = ?, office_address = ?, terms_service_url = ?, " +
                    "longitude = ?, latitude = ?, entity_attachment = ?, debug_phone = ?, " +
                    "auditer = ?, auditer_date = ?, auditer_msg = ?, welcome = ?, remark = ?, " +
                    "status = ?, create_time = ?, eTag = ?, portServiceType = ?, adMarketTndustryType = ?, " +
                    "customerName = ?, customerContractFile = ?, customerAttachment = ?, remarkText = ?, " +
                    "creditCode = ?, representativeName = ?, representativeCertificateType = ?, " +
                    "representativeCertificateNumber = ?, representativeTel = ?, agentName = ?, " +
                    "agentCertificateType = ?, agentCertificateNumber = ?, agentTel = ?, " +
                    "institutionLicenceType = ?, provider = ?, showProvider = ?, ipWhiteList = ?, " +
                    "accredit1 = ?, accreditLocal1 = ?, logoLocal = ?, serviceDescription = ?, " +
                    "smsNumber = ?, apiType = ?, accredit2 = ?, accreditLocal2 = ?, " +
                    "accredit3 = ?, accreditLocal3 = ?, accredit4 = ?, accreditLocal4 = ?, " +
                    "accredit5 = ?, accreditLocal5 = ?, chatbotEditFlag = ?, agreement = ?, " +
                    "token = ?, url = ?, appId = ?, appKey = ?, isOnLineFlag = ? " +
                    "WHERE accessTagNo = ?";
            // 68 SET placeholders and the accessTagNo key make 69 parameters, bound in order by
            // the calls below. accessTagNo and the row id are not in the SET list and keep their
            // values.
            updateCurrentStmt = conn.prepareStatement(updateCurrentSql);

            // 映射历史数据到当前表参数
            int paramIndex = 1;
            // agent_id and nosign_customer_id are read with getInt, so a NULL in either is written
            // back as 0.
            updateCurrentStmt.setInt(paramIndex++, hisDataRs.getInt("agent_id"));
            updateCurrentStmt.setInt(paramIndex++, hisDataRs.getInt("nosign_customer_id"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("name"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("service_code"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("chatbotId"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("service_type"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("logo"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("background_image"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("sign"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("bubble_color"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("service_phone"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("actual_send_Industry"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("chatbot_email"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("chatbot_official_website"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("office_address"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("terms_service_url"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("longitude"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("latitude"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("entity_attachment"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("debug_phone"));
            // Here the SQL lists auditer_date before auditer_msg, so the timestamp is bound before
            // the description, the reverse of the customer restore; swapping these two calls would
            // put the description into the date column.
            updateCurrentStmt.setString(paramIndex++, "运营商");//auditer
            Timestamp nowTime = new Timestamp(System.currentTimeMillis());
            updateCurrentStmt.setTimestamp(paramIndex++, nowTime);//auditer_date
            updateCurrentStmt.setString(paramIndex++, description);//auditer_msg
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("welcome"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("remark"));
            // Unlike the string read in the customer restore, status is read as an integer here,
            // so a NULL becomes 0; transChatbot then overwrites it with 12.
            updateCurrentStmt.setInt(paramIndex++, hisDataRs.getInt("status"));
            updateCurrentStmt.setTimestamp(paramIndex++, hisDataRs.getTimestamp("create_time"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("eTag"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("portServiceType"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("adMarketTndustryType"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("customerName"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("customerContractFile"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("customerAttachment"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("remarkText"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("creditCode"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("representativeName"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("representativeCertificateType"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("representativeCertificateNumber"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("representativeTel"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("agentName"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("agentCertificateType"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("agentCertificateNumber"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("agentTel"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("institutionLicenceType"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("provider"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("showProvider"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("ipWhiteList"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accredit1"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accreditLocal1"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("logoLocal"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("serviceDescription"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("smsNumber"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("apiType"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accredit2"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accreditLocal2"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accredit3"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accreditLocal3"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accredit4"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accreditLocal4"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accredit5"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("accreditLocal5"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("chatbotEditFlag"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("agreement"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("token"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("url"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("appId"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("appKey"));
            updateCurrentStmt.setString(paramIndex++, hisDataRs.getString("isOnLineFlag"));
            // Parameter 69, the WHERE key.
            updateCurrentStmt.setString(paramIndex++, accessTagNo);

            // 执行更新
            int affectedRows = updateCurrentStmt.executeUpdate();
            // Exactly one row must change, as in the customer restore; several rows sharing an
            // accessTagNo also throw and are rolled back.
            if (affectedRows != 1) {
                logger.error("rollBackChatbot failed: 更新行数异常（预期1行，实际{}行），accessTagNo={}", affectedRows, accessTagNo);
                throw new SQLException("Chatbot数据回溯失败，更新行数异常");
            }

            // 5. 提交事务
            conn.commit();
            logger.info("rollBackChatbot success: accessTagNo={} 已从hisId={}回溯历史数据", accessTagNo, hisId);

        } catch (SQLException e) {
            // 异常时回滚事务
            if (conn != null) {
                try {
                    // Undoes any uncommitted change; a failed rollback is logged and the original
                    // exception still propagates.
                    conn.rollback();
                    logger.error("rollBackChatbot rolled back: 因异常回滚事务，accessTagNo={}", accessTagNo, e);
                } catch (SQLException rollbackE) {
                    logger.error("rollBackChatbot rollback failed: 事务回滚异常", rollbackE);
                }
            }
            // Rethrown to transChatbot, where it is caught and logged before the status update
            // runs.
            throw e;
        } finally {
            // 资源释放
            if (hisIdRs != null) hisIdRs.close();
            if (hisDataRs != null) hisDataRs.close();
            if (queryHisIdStmt != null) queryHisIdStmt.close();
            if (queryHisDataStmt != null) queryHisDataStmt.close();
            if (updateCurrentStmt != null) updateCurrentStmt.close();
            // The connection is released last, after its result sets and statements.
            if (conn != null) DbUtil.closeDbConnection(conn, null);
        }
    }
}
