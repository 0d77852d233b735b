/*
 * STAND-IN: a small replacement for the old SwingWorker helper class, which no package registry
 * serves. It holds only what this project calls: start() runs construct() on a new thread.
 */
package swing_util;

public abstract class SwingWorker {

    public abstract Object construct();

    /**
     * Unlike the real class, no finished() call and no stored result.
     */
    public void start() {
        new Thread(new Runnable() {
            public void run() {
                construct();
            }
        }).start();
    }
}
