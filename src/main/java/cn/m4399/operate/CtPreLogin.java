/*
 * Wraps the CtAuth pre-login request and keeps the latest parsed status in preLoginState.
 * requestPreLogin2 is the single path to the SDK: it times the call with a StatEvent, replaces
 * preLoginState from the raw response, then passes the raw string to its listener.
 * preLoginIfNeeded reuses a still-available state. startPreLogin records the account and phone for
 * statistics before requesting. resetPreLogin clears the state and requests again, only logging
 * the outcome.
 */
package cn.m4399.operate;

import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.sdk.CtAuth;
import cn.com.chinatelecom.account.sdk.ResultListener;
import cn.m4399.operate.account.login.Carrier;
import cn.m4399.operate.result.Result;

import org.json.JSONObject;

/**
 *
 * 天翼登录服务的预取号
 */
class CtPreLogin {

    // 天翼预登录信息
    private CtPreLoginStatus preLoginState = new CtPreLoginStatus();
    /**
     * Fixed settings passed to every pre-login request.
     */
    private final CtSetting ctSetting = new CtSetting(5000, 5000, 10000);
    /**
     * Set by startPreLogin and used in the stat filter and error reports; null until then.
     */
    private String accountId;
    private String phoneNumber;

    private boolean isPreLoggedIn() {
        return preLoginState.isAvailable();
    }

    /**
     * Service type is always 2 and the phone string empty; only code and operator come from the
     * current status.
     */
    public PreLoginStatus2 getPreLoginState() {
        if (preLoginState != null) {
            return new PreLoginStatus2(preLoginState.code, preLoginState.operatorType, 2, "");
        }

        return new PreLoginStatus2(80104L, PreLoginStatus2.OPERATOR_UNKNOWN, PreLoginStatus2.OPERATOR_UNKNOWN, "");
    }

    /**
     *
     * Request to update CT auth pre login related info.
     *
     * @param listener callback
     */
    void requestPreLogin2(final ResultListener listener) {

        final StatEvent statEvent = new StatEvent()
                .setFilter("tianyi", phoneNumber, accountId)
                .setAction("pre_login")
                .start();
        // The operator is read before the asynchronous request, so the error report describes the
        // SIM at request time.
        final String operator = Carrier.getSimOperator();
        CtAuth.getInstance().requestPreLogin(ctSetting, new ResultListener() {
            @Override
            public void onResult(String data) {
                // State is replaced before the listener runs, so listeners see the fresh status
                // through preLoginState.
                preLoginState = CtPreLoginStatus.parse(data);
                // An available result finishes the timed stat event; any other result sends an
                // error report containing the raw SDK response instead.
                if (preLoginState.isAvailable()) {
                    statEvent.finish();
                } else {
                    ErrorReportRequest.reportErrors(new JSONObject[]{
                            new ReportPayload()
                                    .putSubject("pre_login")
                                    .putJson("p3rdErr", (Object) data)
                                    .putThirdPartyInfo("tianyi", "4.5.9",
                                            operator, accountId)
                                    .build()
                    });
                }

                listener.onResult(data);
            }
        });
    }

    /**
     *
     * If current state is not logged in, execute a new pre login and then execute callback, otherwise
     * execute the callback immediately with current state.
     *
     * @param cb callback
     */
    void preLoginIfNeeded(final ResponseCallback<CtPreLoginStatus> cb) {
        if (isPreLoggedIn()) {
            Logger.printLong("====== 2.1.0 Ct SDK use current preLogin state");

            // This branch calls back synchronously, before the method returns, while the other
            // branch calls back when the SDK responds.
            cb.onResult(new Result<CtPreLoginStatus>(Result.SUCCESS));
        } else {
            requestPreLogin2(new ResultListener() {
                @Override
                public void onResult(String data) {
                    Logger.debug("====== 2.1.1 Ct SDK preLogin: %s", isPreLoggedIn());
                    Logger.verbose("****** 2.1.1 Ct SDK preLogin: %s", data);

                    // Availability becomes the success flag, carried with the status code and the
                    // status error message.
                    cb.onResult(new Result<CtPreLoginStatus>(preLoginState.code, isPreLoggedIn(),
                            preLoginState.getErrorMessage()));
                }
            });
        }
    }

    /**
     * Execute a new pre login and then execute callback.
     *
     * @param cb callback
     */
    void startPreLogin(String accountId, String phoneNumber, final InitCallback cb) {
        // Stored before the request so the stat filter and any error report include them.
        this.accountId = accountId;
        this.phoneNumber = phoneNumber;

        requestPreLogin2(new ResultListener() {
            @Override
            public void onResult(String data) {
                Logger.debug("====== 1.2 Pre-Login Ct SDK: %s", isPreLoggedIn());
                Logger.verbose("****** 1.2 Pre-Login Ct SDK: %s", data);

                cb.onResult(preLoginState.code, preLoginState.getErrorMessage());
            }
        });
    }

    /**
     * Reset the preLoginState and request a new pre login.
     */
    void resetPreLogin() {
        // Replaces the state before requesting; the callback only logs, and no caller is notified.
        preLoginState = new CtPreLoginStatus();
        requestPreLogin2(new ResultListener() {
            @Override
            public void onResult(String data) {
                Logger.debug("====== 3.4: reset Ct SDK pre-login status: %s",
                        preLoginState.isAvailable());
                Logger.verbose("====== 3.4: reset Ct SDK pre-login status: %s",
                        preLoginState);
            }
        });
    }
}
