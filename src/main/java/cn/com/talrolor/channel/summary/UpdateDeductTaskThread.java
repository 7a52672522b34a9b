/*
 * Drains the Redis list "deduct_sms_record" in database 0 and hands each message, parsed as a JSON
 * object, to SmsDeductArriveDAO.update. After each drain it sleeps 10 seconds and starts again
 * until stop is set, then sets down.
 */
package cn.com.talrolor.channel.summary;

import cn.com.talrolor.channel.dao.SmsDeductArriveDAO;
import cn.com.talrolor.channel.main.HookThread;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateDeductTaskThread extends HookThread {

    private static Logger logger = LoggerFactory.getLogger(UpdateDeductTaskThread.class);


    @Override
    public void run() {
        while (!stop) {
            try {
                String topic = "deduct_sms_record";
                Long len = JedisUtil.llen(0,topic);
                // The length is read again after every pop, and stop is checked between messages,
                // so shutdown does not wait for the list to empty; a null pop ends the drain
                // early.
                while (!stop && len > 0) {
                    String msgs = JedisUtil.rpop(0,topic);
                    if (msgs != null) {
                        logger.info(topic + ",msg:" + msgs + ",len:" + len);
                        update(msgs);
                        len=JedisUtil.llen(0,topic);
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        logger.info("UpdateDeductTaskThread  is stop");
        down = true;
    }

    /**
     * The message has already been popped from the list, so a parse or update failure is logged
     * and the message is not retried.
     */
    private void update(String msg) {
        try {
            JSONObject obj = JSONObject.parseObject(msg);
            SmsDeductArriveDAO smsDeductArriveDAO = new SmsDeductArriveDAO();
            smsDeductArriveDAO.update(obj);
        } catch (Exception e) {
            logger.warn(msg + "_" + e.getMessage(),e);
        }

    }
}
