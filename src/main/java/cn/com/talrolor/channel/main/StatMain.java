/*
 * Starts the statistics process: configures the database, starts the phone pool task unless
 * server_type is slave, and registers a shutdown hook that closes the task.
 */
package cn.com.talrolor.channel.main;

import cn.com.talrolor.channel.parser.handler.SmsPhonePoolTaskHandle;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

/**
 * 统计任务
 */
public class StatMain {

    public static void main(String[] args) {
        DbUtil.configure();
        String server_type = SystemMessage.getString("server_type");
        SmsPhonePoolTaskHandle smsPhonePoolTaskHandle = new SmsPhonePoolTaskHandle();
        // Any value other than slave, including a missing setting, starts the task.
        if (!("slave".equals(server_type))) {
            // 非slave节点启动号码池任务
            smsPhonePoolTaskHandle.start();
        }
        // The hook calls close() even on slave nodes, where start() was never called.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                smsPhonePoolTaskHandle.close();
            }
        });
    }

}
