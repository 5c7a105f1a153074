package com.altatec.utils;

public class ThreadUtils {

  // @return true if the join was interrupted
  public static boolean join(Thread t) {
    boolean isInterrupted = false;
    try {
      // Catching InterruptedException leaves the calling thread's interrupt status cleared.
      t.join();
    } catch(InterruptedException e) {
      isInterrupted = true;
    }
    return isInterrupted;
  }

  public static boolean quit(Thread t) {
    // Interrupting only asks the thread to stop; join then waits with no timeout until it ends.
    t.interrupt();
    return join(t);
  }

	// @return true if sleep was interrupted
	public static boolean sleep(Thread t, long millis) {
		boolean isInterrupted = false;
		try {
			// Thread.sleep is static, so this pauses the calling thread whatever t is.
			t.sleep(millis);
		}
		catch (InterruptedException e) {
			isInterrupted = true;
		}
		return isInterrupted;
	}

	// @return true if sleep was interrupted
	public static boolean sleep(long millis) {
	  return sleep(Thread.currentThread(), millis);
	}
}
