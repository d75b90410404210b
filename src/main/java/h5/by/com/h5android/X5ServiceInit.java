/*
 * Hands an initialisation result from one thread to another through a shared singleton and a
 * blocking deque.
 */
package h5.by.com.h5android;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class X5ServiceInit {
    public static X5ServiceInit x5ServiceInit = new X5ServiceInit();
    private BlockingDeque<Boolean> x5result = new LinkedBlockingDeque<Boolean>();

    public void putState(Boolean result) {
        try {
            x5result.put(result);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Waits up to 3 seconds for the oldest queued result; it returns null on timeout and false if
     * interrupted.
     */
    public Boolean getState() {
        Boolean result = false;
        try {
            result = x5result.poll(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            result = false;
            e.printStackTrace();
        }
        return result;
    }
}
