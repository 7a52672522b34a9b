package cn.com.talrolor.channel.parser;

import cn.com.talrolor.bo.ChargeEntity;
import cn.com.talrolor.channel.dao.SyncBalanceDAO;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a job that drains the sync_balance Redis list 3 seconds after start and then 30 seconds
 * after each pass ends. For each JSON message it rescales a prepaid SP's remaining count under
 * CHARGE_LEFTOVER_<spId> after a price change, using the old and new price from the change record.
 * A successful adjustment inserts or updates a per-SP charge row and adds a charge history record.
 * run only schedules the job and returns, and close shuts the shared executor down.
 */
public class SyncBalanceParser extends Thread {
    private final Logger logger = LoggerFactory.getLogger(SyncBalanceParser.class);
    private static final SyncBalanceDAO SYNC_BALANCE_DAO = new SyncBalanceDAO();
    private static final String CHARGE_LEFTOVER = "CHARGE_LEFTOVER_";
    private static final String QUEUE_NAME = "sync_balance";
    private static final int LOOP_DELAY_SECONDS = 30;
    /**
     * Static and single-threaded, so all instances share it and messages are handled one after
     * another; once close runs, nothing can be scheduled on it again.
     */
    private static final ScheduledExecutorService EXECUTORS = Executors.newScheduledThreadPool(1);
    private static final DateTimeFormatter EFFECT_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM");
    private static final DateTimeFormatter CREATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    
    @Override
    public void run() {
        logger.info("sync balance thread start...");
        EXECUTORS.scheduleWithFixedDelay(() -> {
            try {
                String msg = JedisUtil.rpop(QUEUE_NAME);
                // Pops until the list yields a blank value; a Redis exception ends this pass, and
                // the next pass starts after the delay.
                while (StringUtils.isNotBlank(msg)) {
                    consumption(msg);
                    msg = JedisUtil.rpop(QUEUE_NAME);
                }
            } catch (Exception e) {
                logger.error("sync balance thread exception:" + e.getMessage(), e);
            }
        }, 3,LOOP_DELAY_SECONDS, TimeUnit.SECONDS);
    }
    
    public void close() {
        try {
            EXECUTORS.shutdown();
        } catch (Exception e) {
            logger.error("sync balance thread close exception:" + e.getMessage(), e);
        }
        logger.info("sync balance thread close...");
    }
    
    public void consumption(String msg) {
        logger.info("get sync balance msg:" + msg);
        if (StringUtils.isBlank(msg)) {
            logger.warn("sync balance msg is blank");
            return;
        }
        try {
            JSONObject message = JSONObject.parseObject(msg);
            String id = message.getString("id");
            String spId = message.getString("spId");
            
            Integer state = SYNC_BALANCE_DAO.validSpIsPreFee(spId);
            if (state == null) {
                logger.error("查询sp是否是预付费失败，消息：" + msg);
                return;
            }
            // Only state 0 counts as prepaid; any other value stops processing.
            if (state != 0) {
                logger.error("sp不是预付费，消息：" + msg + ",is_api_billing value:" + state);
                return;
            }
            Map<String, String> updatePriceRecord = SYNC_BALANCE_DAO.getUpdatePriceRecord(id, spId);
            if (updatePriceRecord.isEmpty()) {
                logger.error("查询sp价格修改记录失败，消息：" + msg);
                return;
            }
            String spPrice = updatePriceRecord.get("sp_price");
            String oldPrice = updatePriceRecord.get("old_price");
            String balance = JedisUtil.get(CHARGE_LEFTOVER + spId);
            if (StringUtils.isBlank(balance)) {
                logger.error("查询sp余额失败，消息：" + msg);
                return;
            }
            logger.info("spId:" + spId + ",spPrice:" + spPrice + ",oldPrice:" + oldPrice + ",balance:" + balance);
            // The count is rescaled so its money value stays the same: oldPrice 50, spPrice 40,
            // balance 1000 gives 50000 / 40 = 1250, so value is +250. A price rise gives a
            // negative value.
            BigDecimal oldBalance = new BigDecimal(oldPrice).multiply(new BigDecimal(balance));
            logger.info("spId:" + spId + " ==> 旧金额：" + oldBalance);
            BigDecimal newBalance = oldBalance.divide(new BigDecimal(spPrice), 0, RoundingMode.HALF_UP);
            logger.info("spId:" + spId + " ==> 新余额：" + newBalance);
            
            // Adding the difference with incrBy, instead of writing newBalance, keeps any change
            // made to the counter after it was read.
            long value = newBalance.longValue() - Long.parseLong(balance);
            Long lessValue = JedisUtil.incrBy(CHARGE_LEFTOVER + spId, value);
            logger.info("spId:" + spId + " ==> 计算后的余额：" + lessValue);
            if (lessValue != null) {
               createSyncRecordInDB(lessValue, spId, value, spPrice);
            }else {
                logger.error("spId:" + spId + " ==> " +  "更新余额失败，消息：" + msg + ",spPrice:" + spPrice + ",oldPrice:" + oldPrice +
                        ",balance:" + balance + ",value:" + value);
            }
        } catch (Exception e) {
           logger.error("sync balance parse msg exception,msg:" + msg, e);
        }
    }
    
    private void createSyncRecordInDB(Long lessValue, String spId, long value, String spPrice) {
        ChargeEntity chargeEntity = new ChargeEntity();
        chargeEntity.setSpId(spId);
        // At this point only spId is set on the entity; a count of 0 inserts a charge row, and any
        // other count updates it.
        int count = SYNC_BALANCE_DAO.querySpChargeCount(chargeEntity);
        chargeEntity.setChargeNum(value);
        chargeEntity.setChargeAfterNum(lessValue);
        chargeEntity.setEffectTime(EFFECT_TIME_FORMATTER.format(LocalDate.now()));
        if (count == 0) {
            SYNC_BALANCE_DAO.insertSpCharge(chargeEntity);
        } else {
            SYNC_BALANCE_DAO.updateSpCharge(chargeEntity);
        }
        String chargeDesc = value > 0 ? "单价调整,赠送条数" : "单价调整,扣除条数";
        chargeEntity.setDescription(chargeDesc);
        chargeEntity.setOperator("system");
        // For example, spPrice 400 gives 0.0400, and a value of 250 gives an amount of 250 ×
        // 0.0400 = 10.00.
        BigDecimal priceDouble = new BigDecimal(spPrice).divide(new BigDecimal(10000), 4, RoundingMode.HALF_UP);
        chargeEntity.setPrice(priceDouble);
        BigDecimal df = BigDecimal.valueOf(Math.abs(value))
                                  .multiply(priceDouble);
        float rate2 = df.setScale(2,RoundingMode.HALF_UP).floatValue();
        chargeEntity.setAmount(rate2);
        // A value of 0 is recorded as type 2 with the deduction description.
        chargeEntity.setType(value > 0 ? 1 : 2);
        chargeEntity.setCreateTime(CREATE_TIME_FORMATTER.format(LocalDateTime.now()));
        SYNC_BALANCE_DAO.insertChargeRecord(chargeEntity);
    }
    
}
