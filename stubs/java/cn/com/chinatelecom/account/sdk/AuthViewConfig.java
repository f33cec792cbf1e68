// Stand-in for China Telecom's one-key login SDK: logo, privacy text and click listeners of the auth page.
package cn.com.chinatelecom.account.sdk;

import android.text.Spanned;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class AuthViewConfig {
    int logoViewId;
    int logoRes;
    int privacyTextViewId;
    CharSequence privacyText;
    int webviewNavId;
    int webviewTitleId;
    List<Integer> clickIds = new ArrayList<>();
    OnViewClickListener clickListener;

    public static class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        /**
         * Width, height and marginTop are ignored in this stub, which only sets the image; the
         * real SDK also sizes and places the logo.
         */
        public Builder setLogoView(int viewId, int imageRes, int width, int height, boolean hidden, int marginTop) {
            config.logoViewId = viewId;
            config.logoRes = hidden ? 0 : imageRes;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, Spanned text) {
            config.privacyTextViewId = viewId;
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleId) {
            config.webviewNavId = navLayoutId;
            config.webviewTitleId = titleId;
            return this;
        }

        public Builder setViewClickListener(List<Integer> ids, OnViewClickListener listener) {
            config.clickIds = new ArrayList<>(ids);
            config.clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}
