/*
 * Every second, without end, calls exec on each alarm auto-switch handler held by
 * SpSmsAlarmAutoSwitchParser, except on a server whose server_type is "slave".
 */
package cn.com.talrolor.channel.parser.handler;

import cn.com.talrolor.channel.parser.SpSmsAlarmAutoSwitchParser;
import cn.com.talrolor.util.SystemMessage;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoSwitchStartHandler extends Thread{

	/**
	 * Read once when the thread object is built; a missing setting is not "slave", so the handlers
	 * still run.
	 */
	private final String serverType = SystemMessage.getString("server_type");

	private static final String SLAVE="slave";

	private final Logger logger = LoggerFactory.getLogger(AutoSwitchStartHandler.class);


	@Override
	public void run() {
		logger.info("AutoSwitchStartHandler startService.......");
		while (true){
			startService();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	private void startService(){
		if (!SLAVE.equals(serverType)){
			Map<String, SpSmsAlarmAutoSwitchHandler> switchHandlerMap = SpSmsAlarmAutoSwitchParser.getSwitchHandlerMap();
			if (switchHandlerMap != null){
				// Handlers run one after another on this thread, so a slow exec delays the rest
				// and the next round.
				for (String key : switchHandlerMap.keySet()) {
					SpSmsAlarmAutoSwitchHandler spSmsAlarmAutoSwitchHandler = switchHandlerMap.get(key);
					spSmsAlarmAutoSwitchHandler.exec();
				}
			}
		}
	}
	


}
