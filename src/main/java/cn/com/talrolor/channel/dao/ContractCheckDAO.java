/*
 * Reads the enterprises whose state is 0, is_sign is 1 and contract end time lies in the future,
 * and returns one ContractBO per row. Any failure, including a null connection, yields an empty
 * list rather than an exception. Callers therefore cannot tell an error from no matching rows.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.ContractBO;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractCheckDAO extends BaseDAO {

    private final Logger logger = LoggerFactory.getLogger(ContractCheckDAO.class);

    public void init() throws SQLException {
    }

    public List<ContractBO> getContractList() {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            // closeJdbcConnection in the finally block still runs for this early return and for
            // the normal return below.
            if (null == conn) {
                logger.error("get jdbc connection error");
                return Collections.emptyList();
            }
            String sql = "select id, full_name, is_sign, contract_end_time, customer, " +
                    "alarmMdn, alarmEmail from sms_enterprise where state = 0 and is_sign = 1 " +
                    "and contract_end_time is not null and contract_end_time > now()";
            ps = conn.prepareStatement(sql);
            ResultSet resultSet = ps.executeQuery();
            List<ContractBO> result = new ArrayList<>();
            while (resultSet.next()) {
                ContractBO contractBO = new ContractBO();
                // Columns are read by position, so the select list order must stay in step:
                // customer goes to customerId, alarmMdn to customerPhone and alarmEmail to
                // customerMail.
                contractBO.setId(resultSet.getInt(1));
                contractBO.setFullName(resultSet.getString(2));
                contractBO.setIsSign(resultSet.getInt(3));
                contractBO.setContractEndTime(resultSet.getString(4));
                contractBO.setCustomerId(resultSet.getString(5));
                contractBO.setCustomerPhone(resultSet.getString(6));
                contractBO.setCustomerMail(resultSet.getString(7));
                result.add(contractBO);
            }
            return result;
        } catch (Exception e) {
            logger.error("get contract list error:" + e.getLocalizedMessage(), e);
        } finally {
            closeJdbcConnection(conn, ps);
        }
        // Reached only after an exception. Collections.emptyList is immutable, so callers cannot
        // add to either empty result.
        return Collections.emptyList();
    }
}
