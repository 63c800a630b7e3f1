/*
 * Tracks how many requests are in progress, with the interceptor counting them up and down. It
 * reports that count as a rounded-up percentage of the configured maximum number of request
 * threads.
 */
package sw.programme.endecloudfileserver.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class FileService {
    public static final int MAX_ALLOWED_WATER_LEVEL = 65;

    private final static int DEFAULT_THREAD_MAX = 200;

    @Value("${server.tomcat.threads.max}")
    private String threadsMaxValue;

    private volatile int requestCount = 0;
    private int tomcatThreadsMax = 0;

    public synchronized void increaseRequestCount() {
        requestCount++;
    }

    public synchronized void decreaseRequestCount() {
        requestCount--;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public int getWaterLevel() {
        // The thread maximum is read on the first call and falls back to 200 when the property is
        // empty. For example, 130 requests with 200 threads gives 65, which is exactly
        // MAX_ALLOWED_WATER_LEVEL.
        if (tomcatThreadsMax == 0) {
            if (threadsMaxValue == null || threadsMaxValue.isEmpty()) {
                tomcatThreadsMax = DEFAULT_THREAD_MAX;
            } else {
                tomcatThreadsMax = Integer.parseInt(threadsMaxValue);
            }
        }

        // Percentage of busy request threads, rounded up
        return (int) Math.ceil((requestCount * 1d) / (tomcatThreadsMax * 1d) * 100d);
    }
}
