// Stand-in for China Telecom's one-key login SDK: layouts, view ids and transitions of the auth page.
package cn.com.chinatelecom.account.sdk;

public class AuthPageConfig {
    int authLayoutId;
    int[] authViewIds = new int[9];
    int dialogLayoutId;
    int[] dialogViewIds = new int[3];
    int webviewLayoutId;
    int[] webviewViewIds = new int[3];
    int enterAnim, exitAnim, finishEnterAnim, finishExitAnim;

    public static class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int id) {
            config.authLayoutId = id;
            return this;
        }

        /** Ids in order: return, phone, brand, login button, loading, login text, other way, checkbox, privacy text. */
        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton, int loading,
                                              int loginText, int otherWay, int checkBox, int privacyText) {
            config.authViewIds = new int[]{navReturn, phone, brand, loginButton, loading, loginText, otherWay,
                    checkBox, privacyText};
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int id) {
            config.dialogLayoutId = id;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacy, int cancel, int confirm) {
            config.dialogViewIds = new int[]{privacy, cancel, confirm};
            return this;
        }

        public Builder setWebviewActivityLayoutId(int id) {
            config.webviewLayoutId = id;
            return this;
        }

        public Builder setWebviewActivityViewIds(int navReturn, int progressBar, int webView) {
            config.webviewViewIds = new int[]{navReturn, progressBar, webView};
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            config.enterAnim = enterAnim;
            config.exitAnim = exitAnim;
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            config.finishEnterAnim = enterAnim;
            config.finishExitAnim = exitAnim;
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
