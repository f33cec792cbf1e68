/*
 * A process-wide singleton that runs SDK init, login and the search for a usable provider. init
 * stores the app config, which isInitialized checks, and asks LoginDispatcher to start with a
 * fetched ClientConfig. login validates its arguments, fetches the current config, and hands off
 * to the provider the dispatcher yields, keeping the listener for later completion.
 * notifyLoginFinished reports the end, clears that listener and resets the config for most codes.
 * fetchLoginResult rewinds the provider index, and negotiateService tries providers one after
 * another until one succeeds or none remain.
 */
package cn.m4399.operate.account.login;

import android.annotation.SuppressLint;
import android.app.Activity;

import cn.m4399.operate.AppCheck;
import cn.m4399.operate.OperateConfigBuilder;
import cn.m4399.operate.CarrierAuthProvider;
import cn.m4399.operate.CheckItem;
import cn.m4399.operate.DeviceInfo;
import cn.m4399.operate.InitCallback;
import cn.m4399.operate.LoginOptions;
import cn.m4399.operate.Logger;
import cn.m4399.operate.Md5Util2;
import cn.m4399.operate.OnEventListener;
import cn.m4399.operate.OnListResult;
import cn.m4399.operate.OperateSdk2;
import cn.m4399.operate.PreLoginInfo;
import cn.m4399.operate.PreLoginStatus2;
import cn.m4399.operate.QuickLoginHelper;
import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.TitledMessage;
import cn.m4399.operate.result.Result;
import cn.m4399.operate.support.network.ContentType;

import java.util.Locale;

public class UnionLoginManager {
  private static final String LOGIN_TYPE_UNION = "login_union";
  /**
   * Upper-case MD5 hex of the construction time in milliseconds; fixed for the singleton's
   * lifetime.
   */
  private final String requestId;
  private final ConfigManager negotiator;
  private final QuickLoginHelper accountCache;
  /**
   * Set only by init; while null, isInitialized is false, and getAppId/getAppKey read its message
   * and title.
   */
  private TitledMessage config;
  final LoginDispatcher serviceProvider;
  /**
   * Set when a provider accepts a login, and cleared by notifyLoginFinished or clearLoginListener.
   */
  OnEventListener loginListener;

  /**
   * Private so that the only instance is the one built by InstanceHolder.
   */
  private UnionLoginManager() {
    this.requestId = Md5Util2.md5Hex(String.valueOf(System.currentTimeMillis())).toUpperCase();
    this.negotiator = new ConfigManager();
    this.serviceProvider = new LoginDispatcher();
    this.accountCache = new QuickLoginHelper();
  }

  /**
   * Recursive: with providers A and B, a failure of A advances the index and retries with B. If B
   * also fails, hasNextMinor is false, so B's code and reason reach the callback.
   */
  final void negotiateService(final ClientConfig clientConfig, final InitCallback callback) {
    serviceProvider.startLogin(clientConfig, new LoginDispatcher.LoginCallback() {
      final void handleFailure(long code, String reason) {
        if (clientConfig.hasNextMinor()) {
          // Retry with the next provider while one remains.
          Logger.error("/=/=/=/======== WARING: retry more p3rd....");
          clientConfig.advanceIndex();
          negotiateService(clientConfig, callback);
        } else {
          callback.onResult(code, reason);
        }
      }

      @Override
      public void onResult(long code, String desc, CarrierAuthProvider provider) {
        Logger.debug("====== 2.0 Login-%s canSupport? %s, %s", provider == null ? "None" : provider.getToken(), code, desc);
        if (code == 0L && provider != null) {
          Logger.verbose("////// %s available", provider.getToken());
          // A provider the dispatcher accepts still has to confirm through notifyResult; a
          // non-zero code there also moves on to the next provider.
          provider.notifyResult(new InitCallback() {
            @Override
            public void onResult(long code, String desc) {
              if (code == 0L) {
                callback.onResult(code, desc);
              } else {
                handleFailure(code, desc);
              }
            }
          });
        } else {
          Logger.verbose("////// cannot support service, has next p3rd? %s", clientConfig.hasNextMinor());
          handleFailure(code, desc);
        }
      }
    });
  }

  /**
   * With a null listener nothing is cleared or reset; only a log line is written. Otherwise the
   * singleton's stored listener is cleared, even if it differs from the one passed in.
   */
  public static void notifyLoginFinished(OnEventListener listener, long code, String desc) {
    if (listener != null) {
      listener.onEvent(code, desc, null);
      UnionLoginManager manager = getInstance();
      manager.clearLoginListener();

      if (code != 80200L && code != 80201L) {
        // Drop the prefetched config, except for codes 80200 and 80201.
        manager.negotiator.resetConfig();
      }
    } else {
      Logger.verbose("OnLoginFinishedListener invalid, maybe disposed, error code: %s", code);
    }
  }

  private ContentType buildUserAgentRequest() {
    final String version = "2.9.0".replace("-SNAPSHOT", "");
    // Example: version 2.9.0 with a 1080x1920 screen gives
    // "OneKeyLoginSDK/2.9.0(<model>;1080x1920;100)".
    final String userAgent =
        String.format(
            Locale.getDefault(),
            "OneKeyLoginSDK/%s(%s;%dx%d;%d)",
            version,
            DeviceInfo.MODEL,
            ResourceIds.getScreenWidth(),
            ResourceIds.getScreenHeight(),
            100
        );
    return new ContentType(0, userAgent);
  }

  /**
   * Hard-coded to match the version and the trailing 100 used in the user agent.
   */
  public static String getSdkVersion() {
    return "2.9.0+100";
  }

  /**
   * The holder class is initialised on the first call, and the JVM makes that initialisation
   * thread-safe.
   */
  public static UnionLoginManager getInstance() {
    return UnionLoginManager.InstanceHolder.INSTANCE;
  }

  /**
   * Checks run in order: listener, negotiation callback, activity, init state, privacy config. The
   * first failure wins. A null listener can only be logged; every later failure reports codes 4,
   * 1, 80103 or 5 through notifyLoginFinished.
   */
  private boolean checkLoginArgs(
      Activity activity,
      OnEventListener listener,
      OnListResult negotiationCallback,
      OperateConfigBuilder authConfig
  ) {
    if (listener == null) {
      Logger.error("OnLoginFinishedListener invalid, error code: %s", 2);
      return false;
    } else if (negotiationCallback == null) {
      notifyLoginFinished(listener, 4L, ResourceIds.getString(ResourceIds.getStringId("m4399_login_error_invalid_negotiation")));
      return false;
    } else if (!AppCheck.isActivityAlive(activity)) {
      notifyLoginFinished(listener, 1L, "'activity invalid: null or is finishing");
      return false;
    } else if (!isInitialized()) {
      notifyLoginFinished(listener, 80103L, activity.getString(ResourceIds.getStringId("m4399_login_error_not_init")));
      return false;
    }

    // A non-zero string resource id marks a problem in the privacy link setup; 0 means none.
    final int errTextId = authConfig.buildPrivacyLink().getErrorMessageId();
    if (errTextId != 0) {
      notifyLoginFinished(listener, 5L, activity.getString(errTextId));
      return false;
    }

    Logger.error("====== 2.0 Login-Check args: OK ======");
    return true;
  }

  public ContentType getUserAgentRequest() {
    return buildUserAgentRequest();
  }

  public void login(
      final Activity activity,
      final OnEventListener listener,
      final OnListResult negotiationCallback,
      final OperateConfigBuilder authConfig
  ) {
    if (checkLoginArgs(activity, listener, negotiationCallback, authConfig)) {
      // Login uses requestCurrentConfig, while init uses requestConfig.
      negotiator.requestCurrentConfig(new ResponseCallback<ClientConfig>() {
        @Override
        public void onResult(final Result<ClientConfig> result) {
          if (result.isSuccess()) {
            serviceProvider.startLogin(result.getData(), new LoginDispatcher.LoginCallback() {
              @Override
              public void onResult(long code, String desc, CarrierAuthProvider provider) {
                if (code == 0L && provider != null) {
                  // The listener is stored only once a provider is chosen, so submitNegotiation
                  // and getLoginListener can reach it during the provider's login.
                  UnionLoginManager.this.loginListener = listener;
                  final ClientConfig clientConfig = result.getData();
                  provider.login(activity, clientConfig, authConfig, listener, negotiationCallback);
                } else {
                  // This failure goes straight to the listener, not through notifyLoginFinished,
                  // so the stored listener and config are left unchanged.
                  listener.onEvent(code, desc, null);
                }
              }
            });
          } else {
            notifyLoginFinished(listener, result.getCode(), result.getMessage());
          }
        }
      });
    }
  }

  public void login(Activity activity, OnEventListener listener, OperateConfigBuilder authConfig) {
    login(activity, listener, new NoopNegotiationCallback(), authConfig);
  }

  /**
   * Passes the app key from the negotiation result to the active provider as its token. With no
   * provider, it reports 100002 to the stored listener, which is only logged if that listener is
   * null.
   */
  public void submitNegotiation(PreLoginInfo info) {
    Logger.debug("======= Account Negotiation: %s", info);
    if (serviceProvider.getCurrentImpl() == null) {
      notifyLoginFinished(loginListener, 100002L, ResourceIds.getString(ResourceIds.getStringId("m4399_login_error_object_dead")));
    } else {
      serviceProvider.getCurrentImpl().setToken(info.getAppKey());
    }
  }

  public void init(LoginOptions options, TitledMessage config, final InitCallback callback) {
    // isInitialized depends on this assignment and the app context, not on whether the request
    // below succeeds.
    this.config = config;
    Logger.logError("====== 1.0 Init SDK: %s, %s, %s", getSdkVersion(), options.getDescription(), config.getTitle());
    negotiator.requestConfig(new ResponseCallback<ClientConfig>() {
      @Override
      public void onResult(final Result<ClientConfig> result) {
        Logger.logError("====== 1.1 Init SDK: %s", result);
        if (result.isSuccess()) {
          final ClientConfig clientConfig = result.getData();
          serviceProvider.startLogin(clientConfig, new LoginDispatcher.LoginCallback() {
            @Override
            public void onResult(long code, String desc, CarrierAuthProvider provider) {
              if (clientConfig.hasNextMinor()) {
                // Another provider remains, so init counts as successful.
                callback.onResult(0L, "success");
              } else {
                callback.onResult(code, desc);
              }
            }
          });
        } else {
          callback.onResult(result.getCode(), result.getMessage());
        }
      }
    });
  }

  public void fetchLoginResult(final InitCallback callback) {
    // A null callback has nowhere to report, so the error is only logged.
    if (callback == null) {
      Logger.error("OnResultListener invalid, error code: %s", 2);
      return;
    }

    if (!isInitialized()) {
      callback.onResult(80103L, ResourceIds.getString(ResourceIds.getStringId("m4399_login_error_not_init")));
      return;
    }

    negotiator.requestCurrentConfig(new ResponseCallback<ClientConfig>() {
      @Override
      public void onResult(Result<ClientConfig> result) {
        if (result.isSuccess()) {
          final ClientConfig clientConfig = result.getData();
          // Rewinding the index makes every call start the provider search from the first entry.
          clientConfig.resetIndex();
          negotiateService(clientConfig, callback);
        } else {
          callback.onResult(result.getCode(), result.getMessage());
        }
      }
    });
  }

  public PreLoginStatus2 getLoginStatus() {
    // With no active provider, it reports a status with code 80103.
    return serviceProvider.getCurrentImpl() != null ? serviceProvider.getCurrentImpl().getSdkConfig() :
        new PreLoginStatus2(80103L, "UN",
            3, "");
  }

  public String getRequestId() {
    return requestId;
  }

  public boolean isInitialized() {
    return config != null && OperateSdk2.getAppContext() != null;
  }

  public String getAppId() {
    return config.getMessage();
  }

  public String getAppKey() {
    return config.getTitle();
  }

  public synchronized void clearLoginListener() {
    loginListener = null;
  }

  public QuickLoginHelper getSessionCache() {
    return accountCache;
  }

  public CarrierAuthProvider getService() {
    return serviceProvider.getCurrentImpl();
  }

  public OnEventListener getLoginListener() {
    OnEventListener listener = loginListener;
    // Never returns null; without a stored listener, a placeholder only logs.
    return listener != null ? listener : new OnEventListener() {
      @Override
      public void onEvent(long code, String desc, CheckItem data) {
        Logger.wtf("Why OnLoginFinishedListener is null?");
      }
    };
  }

  private static final class InstanceHolder {
    /**
     * Silences Android lint's static-field-leak warning for this static singleton.
     */
    @SuppressLint("StaticFieldLeak")
    private static final UnionLoginManager INSTANCE = new UnionLoginManager();
  }
}
