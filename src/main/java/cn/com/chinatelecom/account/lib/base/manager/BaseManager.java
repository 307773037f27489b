/*
 * Hands every subclass's work to one static cached thread pool, which reuses idle threads and
 * starts new ones when all are busy.
 */
package cn.com.chinatelecom.account.lib.base.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a manager's work off the main thread.
 */
public class BaseManager {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
