/*
 * Builds a per-day SMS summary by signature and province. Four query methods count successful and
 * failed submits from sms_submit and arrivals from sms_arrive, grouped by stat day, sp_id, sign
 * and province. Each query returns BOs with only its own count filled in. checkExists, insert and
 * update then work on sms_province_sign rows keyed by those same four columns, so a queried row
 * can be checked and then inserted or updated. Every public method opens its own connection from
 * DbUtil and releases it through close in finally. Errors are logged and turned into sentinel
 * returns rather than thrown.
 */
package cn.com.talrolor.channel.dao;

import cn.com.talrolor.bo.ProvinceSignBO;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 各省份签名数据层
 */
public class ProvinceSignDao {
    private final Logger logger = LoggerFactory.getLogger(ProvinceSignDao.class);

    /**
     * 查询昨日统计的条数
     * @param lastTime 统计时间
     * @return Integer
     */
    public Integer queryYesterdayTotalCount(String lastTime) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return -1;
            }
            // Matches create_time by exact equality, so lastTime must have the same form as the
            // value insert writes, a "yyyy-MM-dd HH:mm:ss" string.
            String sql = "select count(*) from sms_province_sign where create_time = ?";
            // Only for the log: every '?' is replaced textually with lastTime. The statement
            // itself still binds lastTime as a parameter.
            logger.info("查询昨日省份签名总数量SQL:" + sql.replace("?", lastTime));
            ps = conn.prepareStatement(sql);
            ps.setString(1, lastTime);
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
            return 0;
        } catch (Exception e) {
            logger.error("查询昨日省份签名汇总总数失败:" + e.getMessage(), e);
        } finally {
            close(conn, ps);
        }
        return -1;
    }

    /**
     * 查询提交成功的数据
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return List
     */
    public List<ProvinceSignBO> queryYesterdaySubmitSuccess(String startDate, String endDate) {
        Connection conn = null;
        PreparedStatement ps = null;
        List<ProvinceSignBO> result = new LinkedList<>();
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return Collections.emptyList();
            }
            // stat_time comes from taskid, not from CREATE_TIME. The first six characters are read
            // as a two-digit-year date, prefixed with "20" and formatted as yyyy-MM-dd. A row
            // created inside the window can therefore fall under a different stat day, and one
            // call may return several days. Both window bounds are inclusive.
            String sql = "SELECT date_format( concat( '20', LEFT ( taskid, 6 )), '%Y-%m-%d' ) stat_time, " +
                    "sp_id, sign, province, count(*) submit_succ " +
                    "FROM sms_submit  WHERE CREATE_TIME >= ? AND CREATE_TIME <= ? AND RES_RESULT = 0 " +
                    "group by stat_time,sp_id,sign,province";
            logger.info("查询昨日提交成功的SQL:" + sql + ",param:" + startDate + "," + endDate);
            ps = conn.prepareStatement(sql);
            ps.setString(1, startDate);
            ps.setString(2, endDate);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                ProvinceSignBO bo = new ProvinceSignBO();
                bo.setStatTime(resultSet.getString("stat_time"));
                bo.setSpId(resultSet.getInt("sp_id"));
                bo.setSign(resultSet.getString("sign"));
                bo.setProvince(resultSet.getString("province"));
                // Only submitSuccess is set, so the other three counts stay as the BO leaves them
                // by default. insert turns null counts into 0.
                bo.setSubmitSuccess(resultSet.getLong("submit_succ"));
                result.add(bo);
            }
            return result;
        } catch (Exception e) {
            logger.error("查询昨日省份签名提交成功数据失败:" + e.getMessage(), e);
        } finally {
            close(conn, ps);
        }
        return Collections.emptyList();
    }

    /**
     * 查询提交失败的数据
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return List
     */
    public List<ProvinceSignBO> queryYesterdaySubmitFail(String startDate, String endDate) {
        Connection conn = null;
        PreparedStatement ps = null;
        List<ProvinceSignBO> result = new LinkedList<>();
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return Collections.emptyList();
            }
            String sql = "SELECT date_format( concat( '20', LEFT ( taskid, 6 )), '%Y-%m-%d' ) stat_time, " +
                    "sp_id, sign, province, count(*) success_fail " +
                    "FROM sms_submit  WHERE CREATE_TIME >= ? AND CREATE_TIME <= ? AND RES_RESULT != 0 " +
                    "group by stat_time,sp_id,sign,province";
            logger.info("查询昨日省份签名提交失败数据sql:" + sql + ",params:" + startDate + "," + endDate);
            ps = conn.prepareStatement(sql);
            ps.setString(1, startDate);
            ps.setString(2, endDate);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                ProvinceSignBO bo = new ProvinceSignBO();
                bo.setStatTime(resultSet.getString("stat_time"));
                bo.setSpId(resultSet.getInt("sp_id"));
                bo.setSign(resultSet.getString("sign"));
                bo.setProvince(resultSet.getString("province"));
                bo.setSubmitFail(resultSet.getLong("success_fail"));
                result.add(bo);
            }
            return result;
        } catch (Exception e) {
            logger.error("查询昨日省份签名提交失败数据失败:" + e.getMessage(), e);
        } finally {
            close(conn, ps);
        }
        return Collections.emptyList();
    }

    /**
     * 查询到达成功的数据
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return List
     */
    public List<ProvinceSignBO> queryYesterdayArriveSuccess(String startDate, String endDate) {
        Connection conn = null;
        PreparedStatement ps = null;
        List<ProvinceSignBO> result = new LinkedList<>();
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return Collections.emptyList();
            }
            String sql = "SELECT date_format( concat( '20', LEFT ( taskid, 6 )), '%Y-%m-%d' ) stat_time, " +
                    "sp_id, sign, province, count(*) arrive_succ " +
                    "FROM sms_arrive  WHERE CREATE_TIME >= ? AND CREATE_TIME <= ? AND RESULT = 0 " +
                    "group by stat_time,sp_id,sign,province";
            logger.info("查询昨日省份签名到达成功数据sql:" + sql + ",params:" + startDate + "," + endDate);
            ps = conn.prepareStatement(sql);
            ps.setString(1, startDate);
            ps.setString(2, endDate);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                ProvinceSignBO bo = new ProvinceSignBO();
                bo.setStatTime(resultSet.getString("stat_time"));
                bo.setSpId(resultSet.getInt("sp_id"));
                bo.setSign(resultSet.getString("sign"));
                bo.setProvince(resultSet.getString("province"));
                bo.setArriveSuccess(resultSet.getLong("arrive_succ"));
                result.add(bo);
            }
            return result;
        } catch (Exception e) {
            logger.error("查询昨日省份签名到达成功数据失败:" + e.getMessage(), e);
        } finally {
            close(conn, ps);
        }
        return Collections.emptyList();
    }

    /**
     * 查询到达失败的数据
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @return List
     */
    public List<ProvinceSignBO> queryYesterdayArriveFail(String startDate, String endDate) {
        Connection conn = null;
        PreparedStatement ps = null;
        List<ProvinceSignBO> result = new LinkedList<>();
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return Collections.emptyList();
            }
            String sql = "SELECT date_format( concat( '20', LEFT ( taskid, 6 )), '%Y-%m-%d' ) stat_time, " +
                    "sp_id, sign, province, count(*) arrive_fail " +
                    "FROM sms_arrive  WHERE CREATE_TIME >= ? AND CREATE_TIME <= ? AND RESULT != 0 " +
                    "group by stat_time,sp_id,sign,province";
            logger.info("查询昨日省份签名到达失败数据sql:" + sql + ",params:" + startDate + "," + endDate);
            ps = conn.prepareStatement(sql);
            ps.setString(1, startDate);
            ps.setString(2, endDate);
            ResultSet resultSet = ps.executeQuery();
            while (resultSet.next()) {
                ProvinceSignBO bo = new ProvinceSignBO();
                bo.setStatTime(resultSet.getString("stat_time"));
                bo.setSpId(resultSet.getInt("sp_id"));
                bo.setSign(resultSet.getString("sign"));
                bo.setProvince(resultSet.getString("province"));
                bo.setArriveFail(resultSet.getLong("arrive_fail"));
                result.add(bo);
            }
            return result;
        } catch (Exception e) {
            logger.error("查询昨日省份签名到达失败数据失败:" + e.getMessage(), e);
        } finally {
            close(conn, ps);
        }
        return Collections.emptyList();
    }

    /**
     * 查询数据是否已经存在
     * @param provinceSignBO 数据
     * @return Integer
     */
    public Integer checkExists(ProvinceSignBO provinceSignBO) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return null;
            }
            String sql = "SELECT count(*) FROM sms_province_sign WHERE stat_time = ? " +
                    "AND sp_id = ? AND sign = ? AND province = ?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, provinceSignBO.getStatTime());
            // getSpId is bound with setInt, so a null spId fails here and the catch returns null.
            ps.setInt(2, provinceSignBO.getSpId());
            ps.setString(3, provinceSignBO.getSign());
            ps.setString(4, provinceSignBO.getProvince());
            ResultSet resultSet = ps.executeQuery();
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
        } catch (Exception e) {
            logger.error("查询省份签名是否存在失败:" + e.getMessage(), e);
        } finally {
            close(conn, ps);
        }
        return null;
    }

    /**
     * 关闭Connection和PreparedStatement
     * @param conn Connection
     * @param ps PreparedStatement
     */
    private void close(Connection conn, PreparedStatement ps) {
        if (ps != null) {
            try {
                ps.close();
            } catch (Exception e) {
                logger.error("关闭PreparedStatement失败:" + e.getMessage(), e);
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (Exception e) {
                logger.error("关闭Connection失败:" + e.getMessage(), e);
            }
        }
    }

    /**
     * 插入数据
     * @param bo 省份签名数据
     * @return Integer
     */
    public Integer insert(ProvinceSignBO bo) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return 0;
            }
            // create_time is taken from the local clock at insert time, at second precision. This
            // is the value queryYesterdayTotalCount compares against.
            String now = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            String sql = "INSERT INTO sms_province_sign (stat_time, sp_id, sign, province, submit_succ, " +
                    "submit_fail, arrive_succ, arrive_fail, create_time) VALUES (?,?,?,?,?,?,?,?,?)";
            ps = conn.prepareStatement(sql);
            ps.setString(1, bo.getStatTime());
            ps.setInt(2, bo.getSpId());
            ps.setString(3, bo.getSign());
            ps.setString(4, bo.getProvince());
            // Each query method fills just one of the four counts, so a missing count is written
            // as 0 rather than NULL.
            ps.setLong(5, bo.getSubmitSuccess() == null ? 0 : bo.getSubmitSuccess());
            ps.setLong(6, bo.getSubmitFail() == null ? 0 : bo.getSubmitFail());
            ps.setLong(7, bo.getArriveSuccess() == null ? 0 : bo.getArriveSuccess());
            ps.setLong(8, bo.getArriveFail() == null ? 0 : bo.getArriveFail());
            ps.setString(9, now);
            return ps.executeUpdate();
        } catch (Exception e) {
            logger.error("插入省份签名数据失败,本次数据:" + bo, e);
        } finally {
            close(conn, ps);
        }
        return 0;
    }

    /**
     * 更新属性
     * @param bo 数据
     */
    public void update(ProvinceSignBO bo) {
        Connection conn = null;
        PreparedStatement ps = null;
        try {
            conn = DbUtil.getConnection();
            if (conn == null) {
                return;
            }
            String sql = "UPDATE sms_province_sign SET submit_succ = ?, submit_fail = ?, " +
                    "arrive_succ = ?, arrive_fail = ? WHERE stat_time = ? AND sp_id = ? AND sign = ? AND province = ?";
            ps = conn.prepareStatement(sql);
            // Unlike insert, counts are unboxed directly, so all four must be non-null. A null
            // raises a NullPointerException that the catch logs, and nothing is written.
            ps.setLong(1, bo.getSubmitSuccess());
            ps.setLong(2, bo.getSubmitFail());
            ps.setLong(3, bo.getArriveSuccess());
            ps.setLong(4, bo.getArriveFail());
            ps.setString(5, bo.getStatTime());
            ps.setInt(6, bo.getSpId());
            ps.setString(7, bo.getSign());
            ps.setString(8, bo.getProvince());
            int res = ps.executeUpdate();
            // Anything other than exactly one affected row is logged, whether 0 because the key is
            // absent or more than one because several rows share the key. No exception is raised
            // either way.
            if (res != 1) {
                logger.error("更新省份签名到达数据失败:" + bo);
            }
        } catch (Exception e) {
            logger.error("更新省份签名数据失败:" + e.getMessage(), e);
        } finally {
            close(conn, ps);
        }
    }
}
