package cn.com.talrolor.channel.main;

/**
 * Base of the long-running threads. A subclass loops until stop is set and sets down once its loop
 * has ended. close() only asks the thread to stop and returns at once, so it may also be called on a
 * thread that was never started.
 */
public class HookThread extends Thread {
	protected volatile boolean stop = false;
	protected volatile boolean down = false;

	public void close() {
		stop = true;
	}
}
