/**
* A wake-up signal between threads. A signal sent while nobody waits is kept for the next wait.
*/
public class TEvent
 {
  private boolean signalled = false;

  public synchronized void signal()
   {
    signalled = true;
    notifyAll();
   }

  /**
  * Wait until signalled or the time is up, and use the signal up.
  *
  * @param ms longest time to wait, in milliseconds
  */
  public synchronized void waitFor(long ms)
   {
    // The deadline is fixed once, so wake-ups without a signal only wait out the time that is
    // left, never a full ms again.
    long end = System.currentTimeMillis() + ms;
    long left = ms;
    while (!signalled && left > 0)
     {
      try
       {
        wait(left);
       }
      catch (InterruptedException e)
       {
        break;
       }
      left = end - System.currentTimeMillis();
     }
    // Cleared even on timeout or interrupt, so a signal that came late is not kept for the next
    // wait.
    signalled = false;
   }
 }
