/*
 * Throttles callers to a given number of calls per wall-clock second, blocking inside controlSpeed
 * once the count for the current second reaches the limit.
 */
package cn.com.talrolor.util;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeedControlUtil {
	private static final Logger log = LoggerFactory.getLogger(SpeedControlUtil.class);
	private AtomicInteger atmi = new AtomicInteger();
	private long lastsendsecond = 0;

	/**
	 * With speed 3, a first call at 10.100 s starts second 10 with count 1, a call at 10.200 s
	 * makes 2, and a call at 10.300 s makes 3 and sleeps 700 ms to the start of second 11. The
	 * next call then sees a new second and resets the count to 1.
	 */
	public synchronized void controlSpeed(int speed) {

		if (lastsendsecond > 0) {
			long currentsecond = System.currentTimeMillis();
			if (currentsecond / 1000 == lastsendsecond) {
				int currentspeed = atmi.incrementAndGet();

				if (currentspeed >= speed) {
					long sleep_time = (lastsendsecond + 1) * 1000 - currentsecond;
					if (sleep_time >= 1) {
						try {
							Thread.sleep(sleep_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					log.info("send sleep: " + sleep_time + ",currentspeed:" + currentspeed + ",maxspeed:" + speed);
				}
			} else {
				int currentspeed = atmi.get();
				log.info(",currentsecond:" + currentsecond + ",currentspeed:" + currentspeed + ",maxspeed:" + speed);
				lastsendsecond = currentsecond / 1000;
				atmi.set(1);
			}

		} else {
			lastsendsecond = System.currentTimeMillis() / 1000;
			atmi.set(1);
		}
	}

}
