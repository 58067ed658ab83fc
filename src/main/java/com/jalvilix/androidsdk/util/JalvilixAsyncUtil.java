package com.jalvilix.androidsdk.util;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Runs a download on a thread of its own, so a caller on the main thread only waits for it up to a
 * time limit.
 */
public class JalvilixAsyncUtil {

    /**
     * Gets the text at the URL, or null on failure or when it takes longer than timeoutMs.
     */
    public static String asyncWget(final String url, final int timeoutMs) {
        FutureTask<String> task = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() {
                return JalvilixNetwork.wgetText(url, 1, timeoutMs, timeoutMs);
            }
        });
        Thread thread = new Thread(task, "JalvilixAsyncUtil");
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            task.cancel(true);
            AnvtLog.d("JalvilixAsyncUtil", "asyncWget " + url + " gave no answer: " + e);
            return null;
        }
    }
}
