package cn.m4399.operate;

/**
 * A request of the HTTP chain: its URL, how many hops (redirects and follow-ups) led to it, and how
 * often it was retried.
 */
public class HttpRequest {
    private static final int MAX_RETRIES = 2;
    private static final int MAX_HOPS = 5;

    final String url;
    final int hops;
    private int retryCount;

    public HttpRequest(String url, int hops) {
        this.url = url;
        this.hops = hops;
    }

    /**
     * Counts the retry when one is left.
     */
    public boolean shouldRetry() {
        if (retryCount >= MAX_RETRIES) {
            return false;
        }
        retryCount++;
        return true;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * False once the request lies too many redirects and follow-ups away from the first one.
     */
    public boolean canProceed() {
        return hops <= MAX_HOPS;
    }
}
