/*
 * Holds process-wide SDK state in static fields: the application context, the Options passed to
 * init, product info and a lazily created thread pool. An Options must be built with a Context
 * before init, because its constructor is where appContext is first set. init then hands that
 * context to network setup and the download handler. init stores the options, then sets up
 * logging, network hosts and, when enabled, crash upload. Until init has run, getOptions returns a
 * new default Options on each call.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.m4399.operate.support.network.ContentType;
import cn.m4399.operate.support.network.ImageRequestBuilder;
import cn.m4399.operate.support.network.NetworkBootstrap;
import cn.m4399.operate.support.network.RequestHeaders;

public class OperateSdk2 {

    /**
     * Bounds for the pool size that calcThreadCount derives from the CPU count.
     */
    private static final int MAX_THREADS = 12;
    private static final int MIN_THREADS = 5;
    private static final int LOG_LEVEL = 3;
    /**
     * Set only by the first Options built while it is still null; used for inflation, file
     * directories and network setup.
     */
    @SuppressLint("StaticFieldLeak")
    static Context appContext;
    private static ExecutorService executor;
    private static Options options;
    private static ProductInfo productInfo;

    public static int getLogLevel() {
        // Before init this reads a fresh default Options, so the level is 0.
        return getOptions().logLevel;
    }

    public static LayoutInflater getInflater() {
        return LayoutInflater.from(appContext);
    }

    /**
     * 网络请求
     */
    public static ImageRequestBuilder getNetworkHelper() {
        return ImageRequestBuilder.getInstance();
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Synchronized so concurrent first calls create a single pool; it is sized once and never
     * rebuilt.
     */
    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(calcThreadCount());
        }
        return executor;
    }

    public static Options getOptions() {
        // Not cached: each call before init returns a new Options, so settings made on it are
        // lost.
        return null == options ? new Options(null) : options;
    }

    public static void setProductInfo(ProductInfo info) {
        productInfo = info;
    }

    @NonNull
    public static ProductInfo getProductInfo() {
        // Falls back to an implementation returning empty strings until setProductInfo supplies
        // one, so callers never get null.
        if (productInfo == null) {
            productInfo = new ProductInfo() {
                @Override
                public String name() {
                    return "";
                }

                @Override
                public String getSdkId() {
                    return "";
                }

                @Override
                public String getSdkKey() {
                    return "";
                }
            };
        }
        return productInfo;
    }

    public static String getVersion() {
        return "1.1.0+37";
    }

    public interface ProductInfo {
        String name();

        String getSdkId();

        String getSdkKey();
    }

    /**
     * Configures the logger.
     */
    public static void log(final String tag, final String level) {
        Logger.init(tag, level);
    }

    public static boolean isDebug() {
        // The comparison ignores case, so "Debug" and "DEBUG" also count; it reads the stored
        // options directly, so init must have run first.
        return "debug".equalsIgnoreCase(options.sdkBuildType);
    }

    /**
     * Inflates a layout with the application context.
     */
    public static View inflateLayout(int pageLayout) {
        // Inflating with a null root means the layout params of the layout's root element are not
        // applied.
        return LayoutInflater.from(appContext).inflate(pageLayout, null);
    }

    /**
     * Init M4399 operation application. Only the first call with a context takes effect.
     */
    public static void init(Options options) {
        // A call is skipped only when both options and a context already exist; without a context,
        // init runs again and replaces the options.
        if (OperateSdk2.options != null && appContext != null) {
            return;
        }

        Logger.verbose("%s", options);
        // Stored before network setup because that step reads getOptions() for the main directory
        // and the domain change listener.
        OperateSdk2.options = options;

        Logger.setDebug(options.debuggable);

        // Global configuration:
        // network
        if (null != options.hostTable) {
            // A host table selects the configured network setup with hosts and main directory;
            // without one, the default setup is used.
            NetworkBootstrap.initializeWithConfig(appContext, options.hostTable, options.hosts,
                    getOptions().getMainDir(), getOptions().certVerifier);
        } else {
            NetworkBootstrap.initialize(appContext);
        }

        DownloadHandler.register(appContext);

        // crash:
        if (options.uploadCrash) {
            // Crash upload stays off unless setUploadCrash(true) was called.
            CrashHandler2.install();
        }
    }

    private static int calcThreadCount() {
        // Four threads per core, clamped to 5..12: one core gives 4, raised to 5; two cores give
        // 8; four cores give 16, cut to 12.
        int threadCount = Runtime.getRuntime().availableProcessors() * 4;
        if (threadCount < MIN_THREADS) {
            threadCount = MIN_THREADS;
        } else if (threadCount > MAX_THREADS) {
            threadCount = MAX_THREADS;
        }
        return threadCount;
    }

    /**
     * Mutable name, id and state holder with chained setters; each field starts as an empty string
     * rather than null.
     */
    public static class ItemInfo {
        public String name = "";
        public String id = "";
        public String state = "";

        public ItemInfo setId(String id) {
            this.id = id;
            return this;
        }

        @Override
        @NonNull
        public String toString() {
            return "She{" +
                    "name='" + name + '\'' +
                    ", id='" + id + '\'' +
                    ", state='" + state + '\'' +
                    '}';
        }

        public ItemInfo setState(String state) {
            this.state = state;
            return this;
        }

        public ItemInfo setName(String storeName) {
            this.name = storeName;
            return this;
        }
    }

    /**
     * 平台配置信息
     */
    public static class Options {

        /**
         * Filled by addInterceptor in call order; duplicates are kept.
         */
        public final List<ContentType> interceptors;
        public String appId;
        public int logLevel;
        public String authority;
        public String sdkName;
        public String sdkVersion;
        public String sdkBuildType;
        public String sdkTag;
        /**
         * When left unset, getMainDir works it out on first call and caches it.
         */
        private String mainDir;
        public int threadCount;
        public boolean uploadCrash;
        public int connectTimeout;
        public int cacheSize;
        public boolean ignoreSslError;
        public boolean testMode;
        public boolean debuggable;
        public int retryCount;
        public int buildCode;
        public String[][] hostTable;
        public String[] hosts;
        /**
         * Passed to network setup together with the host table and hosts.
         */
        public DomainRecovery.DomainChangeListener certVerifier;

        /**
         * Defaults are crash upload off, SSL errors shown to the user and an empty authority. Unset
         * numbers stay 0.
         */
        public Options(Context context) {
            this.uploadCrash = false;
            this.ignoreSslError = false;
            this.authority = "";
            this.interceptors = new ArrayList<>();

            // Only the first context wins: later Options keep the original one, and a null context
            // leaves it unset.
            if (appContext == null) {
                OperateSdk2.appContext = context;
            }
        }

        /**
         * SDK version
         *
         * @param sdkVersion SDK 版本号
         */
        public Options setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Options setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Options setLogLevel(int level) {
            this.logLevel = level;
            return this;
        }

        public Options setTestMode(boolean enabled) {
            this.testMode = enabled;
            return this;
        }

        /**
         * Adds an interceptor to the list.
         *
         * @param interceptor the interceptor to add.
         */
        public Options addInterceptor(ContentType interceptor) {
            this.interceptors.add(interceptor);
            return this;
        }

        /**
         * Host configuration for the network.
         *
         * @param hostTable    the host table.
         * @param hosts        the hosts.
         * @param certVerifier the domain change listener.
         */
        public Options setHosts(String[][] hostTable, String[] hosts,
                                DomainRecovery.DomainChangeListener certVerifier) {
            // The arrays are stored as given, not copied.
            this.hostTable = hostTable;
            this.hosts = hosts;
            this.certVerifier = certVerifier;
            return this;
        }

        public String getMainDir() {
            // Prefers the app's external files directory and falls back to internal storage when
            // that is unavailable, then creates an sdkName subfolder, so root R and name N give
            // R/N. If the folder cannot be created, the value stays unset and the next call tries
            // again.
            if (TextUtils.isEmpty(mainDir)) {
                File root = appContext.getExternalFilesDir(null);
                if (null == root) {
                    root = appContext.getFilesDir();
                }
                if (FileUtils.makeDirs(root, new String[]{sdkName})) {
                    mainDir = root.getAbsolutePath() + File.separator + sdkName;
                }
            }
            return mainDir;
        }

        public Options setSdkName(String name) {
            this.sdkName = name;
            return this;
        }

        public Options setThreadCount(int count) {
            this.threadCount = count;
            return this;
        }

        public Options setMainDir(String mainDir) {
            this.mainDir = mainDir;
            return this;
        }

        public Options setIgnoreSslError(boolean ignore) {
            this.ignoreSslError = ignore;
            return this;
        }

        public Options setRetryCount(int count) {
            this.retryCount = count;
            return this;
        }

        public Options setAuthority(String authority) {
            this.authority = authority;
            return this;
        }

        /**
         * Build type; "debug" makes {@link OperateSdk2#isDebug()} return true.
         */
        public Options setSdkBuildType(String sdkBuildType) {
            this.sdkBuildType = sdkBuildType;
            return this;
        }

        /**
         * @param sdkTag SDK 的 TAG
         */
        public Options setSdkTag(String sdkTag) {
            this.sdkTag = sdkTag;
            return this;
        }

        public Options setDebuggable(boolean enabled) {
            this.debuggable = enabled;
            return this;
        }

        public String getUserAgent() {
            return RequestHeaders.getUserAgent();
        }

        public Options setBuildCode(int buildCode) {
            this.buildCode = buildCode;
            return this;
        }

        /**
         * Whether to collect crash messages and upload. The default is
         * <code>false</code>.
         *
         * @param uploadCrash 是否需要收集
         */
        public Options setUploadCrash(boolean uploadCrash) {
            this.uploadCrash = uploadCrash;
            return this;
        }

        public Options setCacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Options setConnectTimeout(int timeout) {
            this.connectTimeout = timeout;
            return this;
        }

        @Override
        @NonNull
        public String toString() {
            // Includes the user agent, so printing an Options also calls RequestHeaders.
            return "Options{" +
                    "appContext=" + appContext +
                    ", appId='" + appId + '\'' +
                    ", authority='" + authority + '\'' +
                    ", sdkName='" + sdkName + '\'' +
                    ", sdkVersion='" + sdkVersion + '\'' +
                    ", sdkBuildType='" + sdkBuildType + '\'' +
                    ", mainDir='" + mainDir + '\'' +
                    ", userAgent='" + getUserAgent() + '\'' +
                    ", uploadCrash=" + this.uploadCrash +
                    ", ignoreSslError=" + this.ignoreSslError +
                    ", debuggable=" + this.debuggable +
                    '}';
        }
    }
}
