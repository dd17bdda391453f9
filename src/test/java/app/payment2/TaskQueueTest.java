/*
 * Runs three loaders through a TaskQueue with a display that writes down each call, and checks the
 * order of those calls.
 */
package app.payment2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TaskQueueTest {

    /** A progress display that writes down what it is told. */
    static final class Log implements ProgressDisplay, Screen {
        final StringBuffer text = new StringBuffer();

        public void showResult(Named task) { text.append("show "); }
        public void finish() { text.append("finish "); }
        /**
         * setBusy, setMax and setProgress leave no mark, so the log holds only the calls the
         * assertion checks.
         */
        public void setBusy(boolean busy) { }
        public void showMessage(String message) { text.append(message).append(' '); }
        public void setMax(int max) { }
        public void setProgress(int progress) { }
        public void advance() { text.append("step "); }
        public void setStepCount(int count) { text.append(count).append(" steps "); }
    }

    @Test
    public void loadersRunInOrderThenTheCallbackThenTheDisplayCloses() throws Exception {
        final Log log = new Log();
        TaskQueue queue = new TaskQueue(new Runnable() {
            public void run() {
                log.text.append("loaded ");
            }
        });
        for (int i = 1; i <= 3; i++) {
            final int n = i;
            queue.add(new PaymentCallback() {
                public void onResult(ProgressDisplay progress) {
                    progress.showMessage("loader" + n);
                }
            });
        }
        queue.start(log);
        // Waits at most 50 times 20 ms, one second, while the queue reports running.
        for (int i = 0; i < 50 && queue.running; i++) {
            Thread.sleep(20);
        }
        // Reads as: one show, the step count 3, each loader's message followed by a step, then the
        // callback, then finish.
        assertEquals("show 3 steps loader1 step loader2 step loader3 loaded finish ", log.text.toString());
    }
}
