/*
 * Exchanges a third-party login token with the server and turns the asynchronous reply into either
 * a finished login or a failure report. The app id, channel and uid are fixed at construction. The
 * token is read only when an exchange starts, so setToken must be called before it for the token
 * to appear in the stat event and in the error report. Each exchange starts a StatEvent before
 * posting and finishes it only when the reply succeeds with code 100. On failure it notifies
 * finishListener through UnionLoginManager and reports the error under the "login" or
 * "multi_login" subject. exchangeLogin can also hand a phone number and account list to
 * resultListener.
 */
package cn.m4399.operate.account.login;

import cn.m4399.operate.Logger;
import cn.m4399.operate.OnEventListener;
import cn.m4399.operate.OnListResult;
import cn.m4399.operate.ReportPayload;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.CheckItem;
import cn.m4399.operate.ErrorReportRequest;
import cn.m4399.operate.StatEvent;
import cn.m4399.operate.support.network.ApiRequest;
import cn.m4399.operate.result.Result;

import java.util.Map;

import org.json.JSONObject;

public class TokenExchanger {
    /**
     * LOGIN serves as both the stat action and the error subject for exchangeLogin, while
     * MULTI_LOGIN is used only as an error subject.
     */
    private static final String LOGIN = "login";
    private static final String MULTI_LOGIN = "multi_login";
    private final String appId;
    private final String uid;
    private final String channel;
    private String token;

    public TokenExchanger(String appId, String channel, String uid) {
        this.appId = appId;
        this.channel = channel;
        this.uid = uid;
    }

    /**
     * The stat event is filtered by app id, uid and the token as it is at this moment. Callers
     * call finish on it only on the success path.
     */
    private StatEvent newLoginRequest() {
        return new StatEvent().setFilter(appId, uid, token).setAction(LOGIN).start();
    }

    /**
     * The listener hears the failure first, with the result's own code and message. Then a
     * one-element error report carries the subject, the whole result, and the app id, channel, uid
     * and token.
     */
    private void reportLoginFailure(
            OnEventListener finishListener, Result<LoginUser> result, String subject) {
        UnionLoginManager.notifyLoginFinished(finishListener, result.getCode(), result.getMessage());
        ErrorReportRequest.reportErrors(new JSONObject[]{new ReportPayload().putSubject(subject)
                .putResult(result).putThirdPartyInfo(appId, channel, uid, token).build()});
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void exchangeMultiLogin(String url,
                                   Map<String, String> parameters,
                                   final OnEventListener finishListener) {
        final StatEvent uploader = newLoginRequest();
        ApiRequest.post().setUrl(url)
                .addBodyParams(parameters)
                .executeAsyncTyped(LoginUser.class, new ResponseCallback<LoginUser>() {
                    @Override
                    public void onResult(Result<LoginUser> result) {
                        Logger.verbose("****** 4.1 Login-Exchange token: %s", result);
                        Logger.debug("====== 4.1 Login-Exchange token: %s", result.isSuccess());
                        // Both checks must pass. For example, a reply with isSuccess true but code
                        // 101 is still reported as a multi_login failure.
                        if (!result.isSuccess() || result.getCode() != 100) {
                            reportLoginFailure(finishListener, result, MULTI_LOGIN);
                            return;
                        }
                        LoginUser loginUser = result.getData();
                        uploader.finish();
                        // 0L marks success for the listener, which also gets the server message
                        // and a CheckItem built from the returned user.
                        finishListener.onEvent(0L,
                                result.getMessage(),
                                CheckItem.from(loginUser));
                    }
                });
    }

    /**
     * @param url             the request url
     * @param parameters      the form parameters
     * @param finishListener  notified when the login finishes
     * @param resultListener receives the phone and the account list to choose from
     */
    public void exchangeLogin(String url,
                              Map<String, String> parameters,
                              final OnEventListener finishListener,
                              final OnListResult resultListener) {
        final StatEvent uploader = newLoginRequest();
        ApiRequest.post().setUrl(url)
                .addBodyParams(parameters)
                .executeAsyncTyped(LoginUser.class, new ResponseCallback<LoginUser>() {
                    @Override
                    public void onResult(Result<LoginUser> result) {
                        Logger.verbose("****** 4.0 Login-Exchange token: %s", result);
                        Logger.debug("====== 4.0 Login-Exchange token: %s", result.isSuccess());
                        if (result.isSuccess()) {
                            LoginUser loginUser = result.getData();
                            // Code 100 is the only outcome that counts as a completed login.
                            if (result.getCode() == 100) {
                                uploader.finish();
                                finishListener.onEvent(0L,
                                        result.getMessage(),
                                        CheckItem.from(loginUser));
                                return;
                            }
                            // A successful reply with any other code carries a phone number and
                            // accounts to choose from. With a NoopNegotiationCallback nobody
                            // chooses, so control falls through to the failure report.
                            if (!(resultListener instanceof NoopNegotiationCallback)) {
                                resultListener.onResult(loginUser.phone, loginUser.accounts);
                                return;
                            }
                        }
                        // This is reached when the reply failed, or when it succeeded with code
                        // other than 100 and there was no real negotiation listener.
                        reportLoginFailure(finishListener, result, LOGIN);
                    }
                });
    }
}
