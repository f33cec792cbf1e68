/*
 * Holds one single-thread executor created when the class first loads; calling the empty init
 * forces that load.
 */
package app.net.tls;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorHolder {
    private static ExecutorService executor;

    static {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 空方法；调用时触发类的静态初始化
     */
    public static void init() {}
}
