package app.tracking;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Waits on the latch for the time given at initialization. If the latch is not
 * counted down in time, or the wait is interrupted, the owner's timeout
 * callback is called.
 */
final class TimeoutWatcher extends Thread {
  private final WeakReference owner;
  private final long timeoutInMillis;

  final CountDownLatch latch;
  boolean timedOut;
  
  /**
   * The thread starts from the constructor, so the countdown begins at construction. Counting the
   * latch down before the timeout cancels the callback.
   */
  public TimeoutWatcher(Tracker tracker, long timeoutInMillis) {
    // A weak reference, so the tracker can be collected while waiting. If it is gone, nothing
    // fires and timedOut stays false.
    this.owner = new WeakReference(tracker);
    this.timeoutInMillis = timeoutInMillis;
    this.latch = new CountDownLatch(1);
    this.timedOut = false;
    
    this.start();
  }

  private final void fireTimeout() {
    Tracker tracker = (Tracker)owner.get();
    
    if (tracker != null) {
      tracker.onTimeout();
      timedOut = true;
    }
  }

  @Override
  public final void run() {
    
    try {
      boolean acquired = latch.await(timeoutInMillis, TimeUnit.MILLISECONDS); 
      
      if (!acquired) {
        fireTimeout();
      }
    }
    catch (InterruptedException e) {
      fireTimeout();
    }
  }
}
