/*
 * A wall-clock stopwatch: start records the current time and a timeout, and checkTimeout is true
 * once strictly more than that many milliseconds have passed. The constructor starts it with
 * timeout 0.
 */
package br.com.bravodex.pinpad.api.types;

public class TimeUtils {
	private long mTimeout = 0;
	private long mStart = 0;

	public TimeUtils() {
		mTimeout = 0;
		mStart = 0;
		start(0);
	}

	public static void msleep(long milisec) {
		try {
			Thread.sleep(milisec);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}		
	}
	
	public void start(long timeout) {
		mStart = System.currentTimeMillis();
		mTimeout = timeout;
	}
	
	public boolean checkTimeout() {
		long now = System.currentTimeMillis();
		
	   	if((now-mStart) > mTimeout) {
			return true;
		} 
		return false;
	}
	
	public long getElapsedTime() {
		long now = System.currentTimeMillis();
		return (now-mStart);
	}
}
