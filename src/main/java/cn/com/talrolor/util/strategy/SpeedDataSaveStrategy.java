/*
 * Saves one speed message; dbNumber is passed to the Redis counter calls.
 */
package cn.com.talrolor.util.strategy;

public interface SpeedDataSaveStrategy {

    public boolean saveSpeedData(String msg, int dbNumber);
}
