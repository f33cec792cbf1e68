/*
 * Keeps, for each group of interchangeable hosts, the host that requests should currently use, and
 * moves to the next host in the group after repeated failures. init builds one DomainCycle per
 * group and a map from each host to its position, and resumes any host saved in a properties file
 * of restore times. resolveUrl rewrites a url's host to its group's active host, while
 * reportHttpError and reportOk count failures against that host and switch on the third. Once a
 * group has left its first host, it goes back in one of two ways: without a check api, the next
 * resolveUrl after the restore time resets it; with one, a main-thread check resets it on success
 * and extends the time on failure. The shared lock guards loading and removing records.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.support.network.NetworkResponse;

/**
 * Utility that is used to rotate domain for resources of sdk when fail to load resource.
 */
public class DomainRecovery {
    /**
     * Name of the file in init's config dir that maps each host switched to onto the epoch
     * millisecond at which its group should go back to the first host.
     */
    static final String RECORD_FILE_NAME = "recovery_record.properties";
    /**
     * System property holding a scheme and authority, e.g. "http://127.0.0.1:8080", that
     * replaces those of every url resolved here.
     */
    public static final String SERVER_PROPERTY = "cn.m4399.operate.server";
    /**
     * reportHttpError counts only codes at or above this, so 404 or 500 count and 302 does not.
     */
    private static final int HTTP_ERROR_CODE = 400;
    /**
     * reportOk counts only codes strictly below this, so -13 counts and -12 itself does not.
     */
    private static final int RECOVERY_ERROR_CODE = -12;
    /**
     * One cycle per row of init's domain arrays, in the same order; DomainIndex.group indexes into
     * this array.
     */
    DomainCycle[] cycles;
    RecoveryRecord records;
    /**
     * Fair lock, so waiting threads acquire it in arrival order; taken while records are loaded
     * and removed.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Restore checks from scheduleRestore are posted here, so they start on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps every host named in init to its group and position; a host listed twice keeps the
     * position put last.
     */
    private final Map<String, DomainIndex> indexes = new ConcurrentHashMap<>();
    private DomainChangeListener listener;

    /**
     * Shared path of both report methods. It drops the report unless init has run, the network is
     * up, a host can be extracted and errChecker accepts the code, and it ignores hosts not
     * registered in init. Otherwise it counts a failure against the host only if it is its group's
     * active host, switches on the third count and tells the listener the old and new hosts.
     */
    private void reportDomain(String reportedUrl, int errorCode, Predicate<Integer> errChecker) {
        if (isNotReady()) {
            logDebug("[%s] Domain Recovery not ready\n", DomainRecovery.class.getSimpleName());
            return;
        }

        if (!DeviceInfo.isNetworkAvailable()) {
            logDebug("[%s] No available net work\n",
                    DomainRecovery.class.getSimpleName());

            return;
        }

        final String domain = extractHost(reportedUrl);
        if (domain == null || !errChecker.test(errorCode)) {
            return;
        }

        final DomainIndex index = findIndex(domain);
        if (index != null) {
            // Whether reported domain is using now, if not, return directly.
            DomainCycle cycle = cycles[index.group];
            // Late reports about a host the group already left are dropped; otherwise they could
            // mark the old host broken and switch the current host away.
            if (cycle.usingIndex != index.index) {
                logDebug("[%s] domain '%s' not using now, so ignore reporting\n",
                        DomainRecovery.class.getSimpleName(),
                        reportedUrl);

                return;
            }

            final DomainStatus status = cycle.domainAt(index.index);
            status.markBroken();
            logDebug("[%s] report url: %s(%s), %d\n",
                    DomainRecovery.class.getSimpleName(), reportedUrl, domain, errorCode);
            // The third counted report makes this true; switchDomain zeroes the old host's count,
            // so a later return to it starts again from 0.
            if (status.isBroken()) {
                final DomainStatus newOne = cycle.switchDomain();
                // Notify the listener of the switched domain.
                listener.onDomainChanged(domain, newOne.domain);
            }
        }
    }

    private void logDebug(String format, Object... args) {
        Logger.verbose(format, args);
    }

    /**
     * True until init has set both cycles and records; resolveUrl and reportDomain check this
     * first.
     */
    private boolean isNotReady() {
        return cycles == null || records == null;
    }

    /**
     * Find the index related with a specified domain.
     *
     * @param domain The target domain.
     * @return When target is found, the {@link DomainIndex} related to it is found. Otherwise, null
     * is returned.
     */
    DomainIndex findIndex(String domain) {
        return indexes.get(domain);
    }

    /**
     * Call this method to report http transfer error of the url.
     *
     * @param reportedUrl The url to be reported.
     * @param errorCode   The error code when http transferring.
     */
    public void reportHttpError(String reportedUrl, int errorCode) {
        reportDomain(reportedUrl, errorCode, new Predicate<Integer>() {
            @Override
            public boolean test(Integer code) {
                return code >= HTTP_ERROR_CODE;
            }
        });
    }

    /**
     * Init the {@link DomainRecovery}.
     *
     * @param domainArrays Domain arrays to initialize recovery. The main domain is at index 0..
     * @param apiArrays    Check api for every domain group.
     * @param configDir    Where should the {@link DomainRecovery} store the temp data.
     * @param listener     A listener to handle domain changes.
     */
    public void init(String[][] domainArrays, String[] apiArrays,
                     String configDir, @NonNull DomainChangeListener listener) {
        this.listener = listener;
        // The record file is created first; RecoveryRecord loads properties only when the file is
        // readable, and otherwise every record write is skipped.
        final File file = new File(configDir, RECORD_FILE_NAME);
        FileUtils.createFile(file);
        this.records = new RecoveryRecord(file.getAbsolutePath());
        int domainArraysLen = domainArrays.length;
        cycles = new DomainCycle[domainArraysLen];
        // Loading prunes expired entries from the file, so cycles resume only hosts whose restore
        // time is still ahead.
        final Map<String, Long> records = this.records.loadValidRecords();

        for (int i = 0; i < domainArraysLen; i++) {
            String[] strings = domainArrays[i];
            String tmp = null;
            // A group with no check api entry gets null, which scheduleRestore treats as empty, so
            // such a group returns to its first host only through isRestoreDue in resolveUrl.
            if (apiArrays.length > i) {
                tmp = apiArrays[i];
            }

            cycles[i] = new DomainCycle(strings, tmp, records);

            for (int j = 0; j < strings.length; j++) {
                indexes.put(strings[j], new DomainIndex(i, j));
            }
        }

        logDebug("[%s] domain registered: %s\n",
                DomainRecovery.class.getSimpleName(), indexes);
    }

    /**
     * Call this method to retrieve the most valuable url that should be get and replace referenced
     * url with this method.
     *
     * @param originalUrl The url to be requested.
     * @return The best url that can do that you want.
     */
    public String resolveUrl(String originalUrl) {
        // The one setting that points every url at a server of the operator's on this machine.
        String server = System.getProperty(SERVER_PROPERTY);
        if (!TextUtils.isEmpty(server) && originalUrl != null && originalUrl.startsWith("http")) {
            return originalUrl.replaceFirst("^https?://[^/?#]*", server);
        }
        if (isNotReady()) {
            logDebug("[%s] Domain Recovery not ready\n", DomainRecovery.class.getSimpleName());

            return originalUrl;
        }

        // A string without an http prefix but with a dot is used whole as the host.
        String domain = extractHost(originalUrl);
        if (domain == null) {
            logDebug("[%s] unable to get host in url '%s'\n",
                    DomainRecovery.class.getSimpleName(), originalUrl);

            return originalUrl;
        }

        DomainIndex index = findIndex(domain);
        if (index != null) {
            DomainCycle cycle = cycles[index.group];
            final DomainStatus previous = cycle.currentDomain();

            // the following actions may change the value of cycle.usingIndex.
            if (cycle.isRestoreDue()) {
                records.removeRecord(previous.domain);

                logDebug("[%s] restore domain directly: %s(%s)\n",
                        DomainRecovery.class.getSimpleName(), previous.domain, originalUrl);
            }

            // Read again after the possible reset, because the active host may now be the first
            // one.
            final String latest = cycle.currentDomain().domain;
            if (!latest.equals(domain)) {
                final String newUrl = originalUrl.replace(domain, latest);
                logDebug("[%s] lookup url '%s', and get '%s'\n",
                        DomainRecovery.class.getSimpleName(), originalUrl, newUrl);

                return newUrl;
            }
        }

        return originalUrl;
    }

    /**
     * Returns the parsed host for strings starting with 'http', the input itself for other strings
     * containing a dot, and null for anything else. A null input or an unparsable url throws
     * inside the try, which is caught and yields null.
     */
    String extractHost(String originalUrl) {
        try {
            if (originalUrl.startsWith("http") || originalUrl.startsWith("https")) {
                URL url = new URL(originalUrl);
                return url.getHost();
            } else if (originalUrl.contains(".")) {
                return originalUrl;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Call this method to report network error of the url.
     *
     * @param reportedUrl The url to be reported.
     * @param code        The error code when http transferring. It counts only when the code is
     *                    less than RECOVERY_ERROR_CODE.
     */
    public void reportOk(String reportedUrl, int code) {
        reportDomain(reportedUrl, code, new Predicate<Integer>() {
            @Override
            public boolean test(Integer code) {
                return code < RECOVERY_ERROR_CODE;
            }
        });
    }

    /**
     * Domain changes listener.
     */
    public interface DomainChangeListener {

        /**
         * Will be called when new domain is valuable to use.
         *
         * @param host      The previous host that reported as broken.
         * @param newDomain The <u>new</u> domain that will be used. It may be in a list of  broken
         *                  domains, so don't request permanently.
         */
        void onDomainChanged(String host, String newDomain);
    }

    /**
     * Properties-file view of switched hosts, keyed by host, with the restore epoch ms stored as a
     * string. If the file was unreadable at construction, properties stays null: every method then
     * does nothing, and loadValidRecords returns an empty map. Each change rewrites the whole file
     * at once.
     */
    class RecoveryRecord {
        private final String path;
        Properties properties;

        public RecoveryRecord(String path) {
            this.path = path;
            final File file = new File(path);
            if (FileUtils.isReadable(file)) {
                properties = PropertiesStore.loadProperties(file);
            }
        }

        private boolean isLoaded() {
            return properties != null;
        }

        public Map<String, Long> loadValidRecords() {
            final Map<String, Long> records = new ConcurrentHashMap<>();
            if (!isLoaded()) {
                return records;
            }

            lock.lock();
            try {
                // Iterates over a snapshot array of the keys, because removeRecord deletes entries
                // during the loop.
                for (Object domainK : properties.keySet().toArray()) {
                    final String timestamp = (String) properties.get(domainK);
                    if (timestamp != null) {
                        try {
                            long timeValue = Long.parseLong(timestamp);
                            // A time already past deletes the entry from the file; for example, a
                            // value 1000 ms ago is removed, while one 1000 ms ahead is returned.
                            if (timeValue < System.currentTimeMillis()) {
                                // remove outdated domain.
                                removeRecord(domainK);
                            } else {
                                records.put((String) domainK, timeValue);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                lock.unlock();
            }

            return records;
        }

        /**
         * Takes the lock as well; because ReentrantLock is reentrant, loadValidRecords can call
         * this while already holding it.
         */
        public void removeRecord(Object domain) {
            if (isLoaded()) {
                lock.lock();
                try {
                    properties.remove(domain);
                    PropertiesStore.saveProperties(new File(path), properties);
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Overwrites any time already stored for the host, then saves the file.
         */
        void putRecord(String domain, long expiredMs) {
            if (isLoaded()) {
                properties.put(domain, String.valueOf(expiredMs));
                PropertiesStore.saveProperties(new File(path), properties);
            }
        }

        /**
         * Moves the record from the host being left to the host being entered, so only the new
         * host is resumed on the next init.
         */
        void replaceRecord(String oldDomain, String domain, long expiredMs) {
            if (isLoaded()) {
                properties.remove(oldDomain);
                properties.put(domain, String.valueOf(expiredMs));
                PropertiesStore.saveProperties(new File(path), properties);
            }
        }
    }

    /**
     * Position of a host: group is its row in cycles and index its place within that row.
     */
    static class DomainIndex {
        int group;
        int index;

        public DomainIndex(int i, int j) {
            this.group = i;
            this.index = j;
        }

        @NonNull
        @Override
        public String toString() {
            return "Index{i=" + group + ", j=" + index + "}";
        }
    }

    /**
     * Failure counter for one host; isBroken becomes true once breakCount reaches the fixed
     * threshold of 3.
     */
    static class DomainStatus {
        private static final int BROKEN_THRESHOLD = 3;
        final String domain;
        final int breakThreshold;
        int breakCount;

        DomainStatus(String domain) {
            this.domain = domain;
            breakThreshold = BROKEN_THRESHOLD;
            breakCount = 0;
        }

        void markBroken() {
            // Increments before printing, so the third call prints 3.
            System.out.printf("Domain broken: %s, %d\n", domain, ++breakCount);
        }

        @NonNull
        @Override
        public String toString() {
            return "[" + domain + "', bkThreshold=" + breakThreshold + ", bkCount=" + breakCount +
                    "]";
        }

        void reset() {
            this.breakCount = 0;
        }

        boolean isBroken() {
            return breakCount >= breakThreshold;
        }
    }

    /**
     * Rotation state of one host group: usingIndex is the active host (0 is the first host), and
     * restoreAt is the epoch ms at which to go back, with Long.MAX_VALUE meaning none. The
     * constructor uses the outer records and handler fields, so init must set records before
     * building cycles.
     */
    class DomainCycle {
        // Switch to main api every 3600s.
        static final long CYCLE_MS = 3600000L;
        private final DomainStatus[] domains;
        final String checkApi;
        int usingIndex = 0;
        long restoreAt = Long.MAX_VALUE;
        boolean checked = false;
        private Runnable restoreTask;

        /**
         * Starts on host 0 and moves to any later host that has a valid record; if several have
         * one, the last in the array wins.
         */
        public DomainCycle(String[] domains, String api, Map<String, Long> validRecordMap) {
            final int len = domains.length;
            this.domains = new DomainStatus[len];
            this.checkApi = api;

            for (int i = 0; i < len; i++) {
                final String domain = domains[i];
                this.domains[i] = new DomainStatus(domain);

                // The first host is never resumed from a record.
                if (i == 0) {
                    continue;
                }

                if (validRecordMap.containsKey(domain)) {
                    this.usingIndex = i;

                    Long timestamp = validRecordMap.get(domain);
                    if (timestamp != null) {
                        this.restoreAt = timestamp;

                        // The delay is the time left until the stored restore time, which
                        // loadValidRecords keeps only while it is still ahead.
                        scheduleRestore(timestamp - System.currentTimeMillis());
                    } else {
                        restoreAt = System.currentTimeMillis() + CYCLE_MS;

                        scheduleRestore(CYCLE_MS);

                        records.putRecord(domain, restoreAt);
                    }
                }
            }
        }

        /**
         * Returns to the first host and cancels any pending restore check; break counts are left
         * as they are.
         */
        final void reset() {
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        /**
         * Advances to the next host and wraps to 0 after the last; with 3 hosts, index 2 goes to
         * 0. The restore time is set one hour ahead, saved in place of the old host's record, and
         * a check is scheduled; when the wrap lands on 0, scheduleRestore does nothing.
         */
        DomainStatus switchDomain() {
            final DomainStatus previous = domains[usingIndex];
            previous.reset();
            usingIndex = (usingIndex + 1) % domains.length;
            final DomainStatus now = domains[usingIndex];
            restoreAt = System.currentTimeMillis() + CYCLE_MS;

            records.replaceRecord(previous.domain, now.domain, restoreAt);

            scheduleRestore(CYCLE_MS);

            logDebug("[%s] domain changed '%s' -> '%s'\n",
                    DomainRecovery.class.getSimpleName(), previous.domain, now.domain);

            return now;
        }

        DomainStatus domainAt(int y) {
            return domains[y];
        }

        /**
         * Posts a check of checkApi after scheduleMs on the main handler and cancels any pending
         * one first, so at most one check per cycle is queued. Does nothing without a check api or
         * while on the first host.
         */
        void scheduleRestore(long scheduleMs) {
            // Doesn't care the means of main domain, so never restore it.
            if (!TextUtils.isEmpty(checkApi) && usingIndex != 0) {
                logDebug("[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                        scheduleMs, checkApi, usingIndex);

                if (restoreTask != null) {
                    handler.removeCallbacks(restoreTask);
                }
                restoreTask = new Runnable() {
                    @Override
                    public void run() {
                        // Captured before the async request, so the log names the host that was
                        // active when the check began.
                        final String domain = currentDomain().domain;
                        logDebug("[DomainCycle] check primary domain use %s\n", checkApi);
                        // Check whether the primary is available.
                        ApiRequest.get().setUrl(checkApi).setNeedSign(false)
                                .executeAsync(new ResponseCallback<NetworkResponse>() {
                                    @Override
                                    public void onResult(Result<NetworkResponse> result) {
                                        // A successful check request sends the group back to its
                                        // first host.
                                        if (result.isSuccess()) {
                                            reset();

                                            logDebug(
                                                    "[DomainCycle] restored '%s'->'%s' after check",
                                                    domain, currentDomain().domain);
                                        } else {
                                            extendCycle();
                                        }
                                    }

                                    // Pushes restoreAt one hour ahead, saves it for the current
                                    // host and posts the next check, so failed checks repeat
                                    // hourly until one succeeds.
                                    void extendCycle() {
                                        final String domain = currentDomain().domain;
                                        // Extend cycle.
                                        restoreAt = System.currentTimeMillis() + CYCLE_MS;
                                        records.putRecord(domain, restoreAt);

                                        logDebug("[DomainCycle] extend domain %s to %s\n",
                                                domain, restoreAt);

                                        scheduleRestore(CYCLE_MS);
                                    }
                                });
                    }
                };
                handler.postDelayed(restoreTask, scheduleMs);
            }
        }

        /**
         * Only groups without a check api go back by time; groups with one wait for their check.
         * It resets as a side effect, which is why resolveUrl reads the previous host before
         * calling it.
         */
        boolean isRestoreDue() {
            if (restoreAt < System.currentTimeMillis() && TextUtils.isEmpty(checkApi)) {
                reset();
                return true;
            }

            return false;
        }

        DomainStatus currentDomain() {
            return domains[usingIndex];
        }

        /**
         * Variant of scheduleRestore that runs the check through a plain URLConnection on a new
         * single-thread scheduled executor instead of the main handler.
         */
        void scheduleCheck(long scheduleMs) {
            // Doesn't care the means of main domain, so never restore it.
            if (!TextUtils.isEmpty(checkApi) && usingIndex != 0) {
                logDebug("[DomainCycle java] restore domain automatically after %d(s), checkApi: %s, usingY: %d\n",
                        scheduleMs, checkApi, usingIndex);
                restoreTask = new Runnable() {
                    @Override
                    public void run() {
                        final String domain = currentDomain().domain;
                        logDebug("[DomainCycle java] check primary domain use %s\n", checkApi);
                        // Check whether the primary is available.
                        try {
                            URL realUrl = new URL(checkApi);
                            URLConnection connection = realUrl.openConnection();
                            connection.setRequestProperty("accept", "*/*");
                            connection.setRequestProperty("connection", "Keep-Alive");
                            connection.setRequestProperty("user-agent", "Mozilla/9.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            // 建立实际的连接
                            connection.connect();
                            InputStream inputStream = connection.getInputStream();
                            byte[] bytes = new byte[inputStream.available()];
                            // The first run only sets checked and extends the cycle. From the
                            // second run on, the group goes back to its first host when the read
                            // returns a count other than 0.
                            if (!checked) {
                                checked = true;
                            } else {
                                int result = inputStream.read(bytes);
                                if (result != 0) {
                                    reset();

                                    logDebug(
                                            "[DomainCycle java] restored '%s'->'%s' after check",
                                            domain, currentDomain().domain);
                                    return;
                                }
                            }

                            extendCycle();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    private void extendCycle() {
                        final String domain = currentDomain().domain;
                        // Extend cycle.
                        restoreAt = System.currentTimeMillis() + CYCLE_MS;
                        logDebug("[DomainCycle java] extend domain %s to %s\n", domain, restoreAt);
                        records.putRecord(domain, restoreAt);
                        // Schedules again through scheduleCheck, which creates another executor
                        // for the next run.
                        scheduleCheck(CYCLE_MS);
                    }
                };
                ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                service.schedule(restoreTask, scheduleMs, TimeUnit.MILLISECONDS);
            }
        }

        @NonNull
        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }
    }
}
