/*
 * Holds login screen appearance options and callbacks, which are filled only through the nested
 * builder. Callers chain setters on LoginUiConfigBuilder, each of which returns the builder, and
 * then call build(). build() passes the builder to the private constructor, which copies every
 * builder field into the new config. The config exposes values through getters only, so later
 * builder calls do not change an instance already built. Several builder setters zero or clear a
 * partner field, so for each such pair the later call decides the result. Two getters derive their
 * text from loginType instead of returning the stored value unchanged.
 */
package cn.m4399.operate;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.regex.Pattern;

/**
 * Stores the values copied from the builder. Most getters return a field as it is, but
 * getLoginButtonText and getTermsNotCheckedTip recompute their text from loginType on each call
 * and write it back into the field.
 */
public class LoginUiConfig {
    private int statusBarColor;
    private boolean statusBarLightMode;
    private View customView;
    private int customViewRes;
    private int dialogStyleRes;
    private String dialogStyleName;
    private int dialogGravity;
    private int dialogWidth;
    private int buttonColor;
    private String backButtonBackground;
    private int contentWidth;
    private int contentHeight;
    private ImageView.ScaleType logoScaleType;
    private int agreementTextSize;
    private boolean agreementUnderline;
    private int agreementColor;
    private int privacyMarginTop;
    private int dialogMarginTop;
    private int dialogMarginBottom;
    private String loginButtonText;
    private int checkBoxHeight;
    private boolean checkBoxVisible;
    private int checkBoxWidth;
    private String loginButtonBackground;
    private int buttonWidth;
    private int buttonHeight;
    private int agreementMarginTop;
    private int agreementMarginBottom;
    private int loginButtonAlpha;
    private int loginButtonMarginLeft;
    private String termsNotCheckedTip;
    private boolean termsTipEnabled;
    private TaskCallback clickHandler;
    private JsonResultListener loginCallback;
    private ActionHandler pageListener;
    private AgreementListener agreementListener;
    private String checkImageName;
    private String uncheckImageName;
    private int checkImageWidth;
    private int checkImageHeight;
    private boolean checkBoxChecked;
    private String agreementTemplate;
    /**
     * Final, so it can only be assigned in the constructor and stays fixed after construction,
     * unlike every other field here.
     */
    private final boolean agreementRequired;
    private OperateCallback dialogCallback;
    private int titleTextSize;
    private boolean titleBold;
    private int titleColor;
    private int highlightColor;
    private boolean titleUnderline;
    private int sloganMarginTop;
    private int sloganMarginBottom;
    private int logoMarginLeft;
    private int logoMarginRight;
    private boolean privacyTextVisible;
    private int privacyTextSize;
    private int customViewMarginTop;
    private int customViewMarginBottom;
    private int customViewWidth;
    private int customViewHeight;
    private int backButtonMarginLeft;
    private int privacyLinkColor;
    /**
     * Selects the built-in text that getLoginButtonText and getTermsNotCheckedTip return. The
     * values 1 and 2 each pick their own string. Any other value, including the builder default 0,
     * falls back to the stored or simplified default text.
     */
    private int loginType;
    private boolean cancelable;
    private boolean autoFinishEnabled;
    private String sloganText;
    private String privacyLabelStart;
    private String privacyLabelEnd;
    private String privacySuffix;
    private String privacyPrefix;
    private String termsPrefix;
    private String termsName2;
    private String termsName3;
    private String termsName4;

    /**
     * Called only from build(). It copies each builder field one to one, so a field added to the
     * builder must also be copied here. Otherwise the config keeps the Java default or the
     * initializer value for it.
     */
    private LoginUiConfig(LoginUiConfigBuilder builder) {
        statusBarColor = builder.statusBarColor;
        statusBarLightMode = builder.statusBarLightMode;
        customView = builder.customView;
        customViewRes = builder.customViewRes;
        dialogStyleRes = builder.dialogStyleRes;
        dialogStyleName = builder.dialogStyleName;
        dialogGravity = builder.dialogGravity;
        dialogWidth = builder.dialogWidth;
        buttonColor = builder.buttonColor;
        backButtonBackground = builder.backButtonBackground;
        contentWidth = builder.contentWidth;
        contentHeight = builder.contentHeight;
        logoScaleType = builder.logoScaleType;
        agreementTextSize = builder.agreementTextSize;
        agreementUnderline = builder.agreementUnderline;
        agreementColor = builder.agreementColor;
        privacyMarginTop = builder.privacyMarginTop;
        dialogMarginTop = builder.dialogMarginTop;
        dialogMarginBottom = builder.dialogMarginBottom;
        loginButtonText = builder.loginButtonText;
        // This assignment overrides the useDefaultLoginText initializer declared further down.
        // Java runs field initializers before the constructor body, wherever they appear in the
        // class.
        useDefaultLoginText = builder.useDefaultLoginText;
        checkBoxHeight = builder.checkBoxHeight;
        checkBoxVisible = builder.checkBoxVisible;
        checkBoxWidth = builder.checkBoxWidth;
        loginButtonBackground = builder.loginButtonBackground;
        buttonWidth = builder.buttonWidth;
        buttonHeight = builder.buttonHeight;
        agreementMarginTop = builder.agreementMarginTop;
        agreementMarginBottom = builder.agreementMarginBottom;
        loginButtonAlpha = builder.loginButtonAlpha;
        loginButtonMarginLeft = builder.loginButtonMarginLeft;
        checkImageName = builder.checkImageName;
        uncheckImageName = builder.uncheckImageName;
        checkImageWidth = builder.checkImageWidth;
        checkImageHeight = builder.checkImageHeight;
        checkBoxChecked = builder.checkBoxChecked;
        agreementTemplate = builder.agreementTemplate;
        termsPrefix = builder.termsPrefix;
        termsName2 = builder.termsName2;
        termsName3 = builder.termsName3;
        termsName4 = builder.termsName4;
        // termsName5 to termsName8 also have null initializers below. Those run first, so the
        // builder values assigned here are the ones the getters return.
        termsName5 = builder.termsName5;
        termsName6 = builder.termsName6;
        termsName7 = builder.termsName7;
        termsName8 = builder.termsName8;
        titleTextSize = builder.titleTextSize;
        titleBold = builder.titleBold;
        titleColor = builder.titleColor;
        highlightColor = builder.highlightColor;
        titleUnderline = builder.titleUnderline;
        sloganMarginTop = builder.sloganMarginTop;
        sloganMarginBottom = builder.sloganMarginBottom;
        logoMarginLeft = builder.logoMarginLeft;
        logoMarginRight = builder.logoMarginRight;
        privacyTextVisible = builder.privacyTextVisible;
        privacyTextSize = builder.privacyTextSize;
        privacyLabelStart = builder.privacyLabelStart;
        privacyLabelEnd = builder.privacyLabelEnd;
        privacySuffix = builder.privacySuffix;
        privacyPrefix = builder.privacyPrefix;
        customViewMarginTop = builder.customViewMarginTop;
        customViewMarginBottom = builder.customViewMarginBottom;
        customViewWidth = builder.customViewWidth;
        customViewHeight = builder.customViewHeight;
        backButtonMarginLeft = builder.backButtonMarginLeft;
        privacyLinkColor = builder.privacyLinkColor;
        loginType = builder.loginType;
        cancelable = builder.cancelable;
        autoFinishEnabled = builder.autoFinishEnabled;
        sloganText = builder.sloganText;
        // Assigned in the constructor because the field is final. The builder's agreementRequired
        // is public, so it may have been set directly rather than through setAgreementRequired.
        agreementRequired = builder.agreementRequired;
        dialogCallback = builder.dialogCallback;
        clickHandler = builder.clickHandler;
        loginCallback = builder.loginCallback;
        pageListener = builder.pageListener;
        agreementListener = builder.agreementListener;
        // If setTermsNotCheckedTip was never called, termsTipEnabled is false and
        // termsNotCheckedTip is null, so getTermsNotCheckedTip returns null.
        termsTipEnabled = builder.termsTipEnabled;
        termsNotCheckedTip = builder.termsNotCheckedTip;
    }

    public int getHighlightColor() {
        return this.highlightColor;
    }

    /**
     * setAgreementTemplate accepts a template only if it contains this exact marker. The builder's
     * default template already contains it.
     */
    public static final String TERMS_MARKER = "$$运营商条款$$";

    /**
     * These initializers run before the constructor, which then replaces all five values with the
     * builder's. Their defaults therefore never survive construction.
     */
    private boolean useDefaultLoginText = true;
    private String termsName5 = null;
    private String termsName6 = null;
    private String termsName7 = null;
    private String termsName8 = null;

    public int getLoginType() {
        return this.loginType;
    }

    public View getCustomView() {
        return this.customView;
    }

    public int getCustomViewWidth() {
        return this.customViewWidth;
    }

    public int getCustomViewMarginTop() {
        return this.customViewMarginTop;
    }

    public int getBackButtonMarginLeft() {
        return this.backButtonMarginLeft;
    }

    public String getUncheckImageName() {
        return this.uncheckImageName;
    }

    public AgreementListener getAgreementListener() {
        return this.agreementListener;
    }

    public ActionHandler getPageListener() {
        return this.pageListener;
    }

    public String getTermsName7() {
        return this.termsName7;
    }

    public String getTermsName2() {
        return this.termsName2;
    }

    public int getCheckBoxWidth() {
        return this.checkBoxWidth;
    }

    public int getButtonColor() {
        return this.buttonColor;
    }

    public int getAgreementMarginTop() {
        return this.agreementMarginTop;
    }

    public int getCheckImageHeight() {
        return this.checkImageHeight;
    }

    public int getAgreementColor() {
        return this.agreementColor;
    }

    public boolean getAutoFinishEnabled() {
        return this.autoFinishEnabled;
    }

    public int getLogoMarginRight() {
        return this.logoMarginRight;
    }

    public int getSloganMarginTop() {
        return this.sloganMarginTop;
    }

    public boolean getStatusBarLightMode() {
        return this.statusBarLightMode;
    }

    public int getPrivacyMarginTop() {
        return this.privacyMarginTop;
    }

    public int getDialogStyleRes() {
        return this.dialogStyleRes;
    }

    public int getButtonWidth() {
        return this.buttonWidth;
    }

    public int getAgreementTextSize() {
        return this.agreementTextSize;
    }

    public boolean getAgreementUnderline() {
        return this.agreementUnderline;
    }

    public String getBackButtonBackground() {
        return this.backButtonBackground;
    }

    public String getPrivacyLabelStart() {
        return this.privacyLabelStart;
    }

    public OperateCallback getDialogCallback() {
        return this.dialogCallback;
    }

    public ImageView.ScaleType getLogoScaleType() {
        return this.logoScaleType;
    }

    public int getCustomViewHeight() {
        return this.customViewHeight;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public int getCheckImageWidth() {
        return this.checkImageWidth;
    }

    public int getDialogMarginTop() {
        return this.dialogMarginTop;
    }

    public int getPrivacyTextSize() {
        return this.privacyTextSize;
    }

    public int getCheckBoxHeight() {
        return this.checkBoxHeight;
    }

    public String getTermsName3() {
        return this.termsName3;
    }

    public int getDialogMarginBottom() {
        return this.dialogMarginBottom;
    }

    public int getTitleTextSize() {
        return this.titleTextSize;
    }

    public boolean getCancelable() {
        return this.cancelable;
    }

    public String getDialogStyleName() {
        return this.dialogStyleName;
    }

    public String getCheckImageName() {
        return this.checkImageName;
    }

    public boolean getCheckBoxVisible() {
        return this.checkBoxVisible;
    }

    /**
     * 未自定义登录按钮文字时，按登录类型（1 繁体，2 英文）取默认文字
     */
    public String getLoginButtonText() {
        // Recomputed on every call and stored back into the field. When a custom text was accepted
        // by the builder, useDefaultLoginText is false and that text is returned untouched.
        if (this.useDefaultLoginText) {
            // Only loginType 1 and 2 replace the text. Any other value assigns the field to
            // itself, so loginType 0 returns the builder default text.
            this.loginButtonText = this.loginType == 1 ? "本機號碼登錄" : this.loginType == 2 ? "Login" : this.loginButtonText;
        }
        return this.loginButtonText;
    }

    public String getTermsName4() {
        return this.termsName4;
    }

    public boolean getTitleBold() {
        return this.titleBold;
    }

    public TaskCallback getClickHandler() {
        return this.clickHandler;
    }

    public String getPrivacySuffix() {
        return this.privacySuffix;
    }

    public String getPrivacyLabelEnd() {
        return this.privacyLabelEnd;
    }

    public int getPrivacyLinkColor() {
        return this.privacyLinkColor;
    }

    public boolean getTitleUnderline() {
        return this.titleUnderline;
    }

    public int getStatusBarColor() {
        return this.statusBarColor;
    }

    public int getContentWidth() {
        return this.contentWidth;
    }

    public int getSloganMarginBottom() {
        return this.sloganMarginBottom;
    }

    public int getAgreementMarginBottom() {
        return this.agreementMarginBottom;
    }

    public int getCustomViewRes() {
        return this.customViewRes;
    }

    public int getDialogWidth() {
        return this.dialogWidth;
    }

    public int getLogoMarginLeft() {
        return this.logoMarginLeft;
    }

    public JsonResultListener getLoginCallback() {
        return this.loginCallback;
    }

    public String getAgreementTemplate() {
        return this.agreementTemplate;
    }

    public String getTermsName5() {
        return this.termsName5;
    }

    public String getTermsPrefix() {
        return this.termsPrefix;
    }

    public boolean getAgreementRequired() {
        return this.agreementRequired;
    }

    public String getPrivacyPrefix() {
        return this.privacyPrefix;
    }

    public String getLoginButtonBackground() {
        return this.loginButtonBackground;
    }

    public String getSloganText() {
        return this.sloganText;
    }

    public int getButtonHeight() {
        return this.buttonHeight;
    }

    public int getDialogGravity() {
        return this.dialogGravity;
    }

    public int getCustomViewMarginBottom() {
        return this.customViewMarginBottom;
    }

    public int getLoginButtonAlpha() {
        return this.loginButtonAlpha;
    }

    public String getTermsName6() {
        return this.termsName6;
    }

    public int getLoginButtonMarginLeft() {
        return this.loginButtonMarginLeft;
    }

    public boolean getPrivacyTextVisible() {
        return this.privacyTextVisible;
    }

    public String getTermsName8() {
        return this.termsName8;
    }

    public boolean getCheckBoxChecked() {
        return this.checkBoxChecked;
    }

    public int getTitleColor() {
        return this.titleColor;
    }

    public String getTermsNotCheckedTip() {
        // termsTipEnabled is true only when the builder received a null, empty or
        // over-100-character tip. In that case a localized default is chosen on each call and
        // written back; otherwise the custom tip is returned as given.
        if (this.termsTipEnabled) {
            // loginType 1 and 2 get their own texts. Every other value gets the same simplified
            // default that the builder already stored, so loginType 0 returns it unchanged.
            this.termsNotCheckedTip = this.loginType == 1 ? "請勾選同意服務條款" : (this.loginType) == 2 ? "Please check to agree to the terms of service" :
                    "请勾选同意服务条款";
        }
        return this.termsNotCheckedTip;
    }


    /**
     * Collects options with preset defaults. Every setter returns this for chaining. build() may
     * be called more than once, and each call creates a separate config from the current values.
     */
    public static class LoginUiConfigBuilder {
        private int statusBarColor = 0;
        private boolean statusBarLightMode = false;
        private View customView = null;
        /**
         * -1 marks that no layout resource is chosen. setCustomView resets it to this value, and
         * dialogStyleRes also starts at -1.
         */
        private int customViewRes = -1;
        private int dialogStyleRes = -1;
        private String dialogStyleName;
        private int dialogGravity = Gravity.CENTER;
        /**
         * Size defaults use ViewGroup.LayoutParams constants (MATCH_PARENT is -1, WRAP_CONTENT is
         * -2). The matching setters accept either one of these constants or a plain size value.
         */
        private int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        /**
         * Colors are ARGB ints whose alpha byte is 0xff, which makes them fully opaque.
         */
        private int buttonColor = 0xff0086d0;
        private String backButtonBackground = "return_bg";
        /**
         * contentWidth and contentHeight have no setter in this builder, so every config carries
         * WRAP_CONTENT for both.
         */
        private int contentWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int contentHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        private ImageView.ScaleType logoScaleType = ImageView.ScaleType.CENTER;
        private int agreementTextSize = 18;
        private boolean agreementUnderline = false;
        private int agreementColor = 0xff0086d0;
        private int privacyMarginTop = 0;
        /**
         * By default the top margin is 184 and the bottom margin is 0. setDialogMarginTop and
         * setDialogMarginBottom each zero the other, so only the last one called keeps a non-zero
         * value.
         */
        private int dialogMarginTop = 184;
        private int dialogMarginBottom = 0;
        /**
         * Shown only when loginType is neither 1 nor 2 and no custom text was accepted; see
         * getLoginButtonText.
         */
        private String loginButtonText = "本机号码一键登录";
        private boolean useDefaultLoginText = true;
        private int checkBoxHeight = 15;
        /**
         * Written by the isChecked argument of setLoginButtonTextAndCheckBox. The box's initial
         * checked state is the separate checkBoxChecked field.
         */
        private boolean checkBoxVisible = false;
        private int checkBoxWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        private String loginButtonBackground = "umcsdk_login_btn_bg";
        private int buttonWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        private int buttonHeight = 36;
        private int agreementMarginTop = 46;
        private int agreementMarginBottom = 46;
        /**
         * Defaults to 254. setLoginButtonMarginLeft resets this to 0, and setLoginButtonAlpha
         * resets the margin to 0, so of the two only the later call keeps its value.
         */
        private int loginButtonAlpha = 254;
        private int loginButtonMarginLeft = 0;
        private String checkImageName = "umcsdk_check_image";
        private String uncheckImageName = "umcsdk_uncheck_image";
        private int checkImageWidth = 9;
        private int checkImageHeight = 9;
        private boolean checkBoxChecked = false;
        /**
         * The default template contains TERMS_MARKER. termsPrefix and the term names stay null
         * until setAgreementTemplate replaces all nine values at once.
         */
        private String agreementTemplate = "登录即同意$$运营商条款$$并使用本机号码登录";
        private String termsPrefix = null;
        private String termsName2 = null;
        private String termsName3 = null;
        private String termsName4 = null;
        private String termsName5 = null;
        private String termsName6 = null;
        private String termsName7 = null;
        private String termsName8 = null;
        private int titleTextSize = 10;
        private boolean titleBold = false;
        private int titleColor = 0xff666666;
        private int highlightColor = 0xff0bbe06;
        private boolean titleUnderline = false;
        private int sloganMarginTop = 52;
        private int sloganMarginBottom = 52;
        private int logoMarginLeft = 0;
        private int logoMarginRight = 30;
        private int backButtonMarginLeft = 0;
        private boolean privacyTextVisible = true;
        /**
         * privacyTextSize defaults to 0. The customView margin and size fields below have no
         * initializer, so they start at 0.
         */
        private int privacyTextSize = 0;
        private int privacyLinkColor = 0xffffffff;
        private int customViewMarginTop;
        private int customViewMarginBottom;
        private int customViewWidth;
        private int customViewHeight;
        /**
         * 0 is neither 1 nor 2, so by default both text getters keep their fallback texts.
         */
        private int loginType = 0;
        private boolean cancelable = true;
        private boolean autoFinishEnabled = true;
        private String sloganText;
        private String termsNotCheckedTip;
        /**
         * Starts as false, with a null tip. Only setTermsNotCheckedTip writes these two fields.
         */
        private boolean termsTipEnabled;
        private TaskCallback clickHandler;
        private JsonResultListener loginCallback;
        private ActionHandler pageListener;
        private String privacyLabelStart;
        private String privacyLabelEnd;
        private String privacySuffix;
        private String privacyPrefix;
        private AgreementListener agreementListener;
        private OperateCallback dialogCallback;
        /**
         * Public, so callers can assign it directly as well as through setAgreementRequired. It
         * defaults to false.
         */
        public boolean agreementRequired;

        public LoginUiConfigBuilder setLoginType(int loginType) {
            this.loginType = loginType;
            return this;
        }

        /**
         * Both margins start at 0 and are stored as given, with no range check.
         */
        public LoginUiConfigBuilder setCustomViewMargin(int marginTop, int marginBottom) {
            this.customViewMarginTop = marginTop;
            this.customViewMarginBottom = marginBottom;
            return this;
        }

        /**
         * Writes titleColor and highlightColor just as setTitleColors does. Whichever of the two
         * setters runs last decides both colors.
         */
        public LoginUiConfigBuilder setTitleStyle(int textSizeDp, int textColor, int highLightedColor, boolean
                underline, boolean bold) {
            this.titleTextSize = textSizeDp;
            this.titleColor = textColor;
            this.highlightColor = highLightedColor;
            this.titleUnderline = underline;
            this.titleBold = bold;
            return this;
        }

        /**
         * Stores the resource id and the name together without checking either. The defaults are
         * -1 and null.
         */
        public LoginUiConfigBuilder setDialogStyle(int styleRes, String styleName) {
            this.dialogStyleRes = styleRes;
            this.dialogStyleName = styleName;
            return this;
        }

        public LoginUiConfigBuilder setAgreementTextSize(int textSizeSp, boolean underLine) {
            // A size of 8 or less is ignored together with the underline flag. For example, (8,
            // true) leaves 18 and false in place, while (9, true) stores both values.
            if (textSizeSp > 8) {
                this.agreementTextSize = textSizeSp;
                this.agreementUnderline = underLine;
            }
            return this;
        }

        /**
         * 设置自定义 View，并清除 {@link #setCustomViewRes(int)} 设置的布局资源。
         */
        public LoginUiConfigBuilder setCustomView(View view) {
            // Together with setCustomViewRes, this keeps at most one of the View and the layout
            // resource set. The later call wins.
            this.customView = view;
            this.customViewRes = -1;
            return this;
        }

        public LoginUiConfigBuilder setDialogCallback(OperateCallback dialogCallback) {
            this.dialogCallback = dialogCallback;
            return this;
        }

        /**
         * 页面监听
         */
        public LoginUiConfigBuilder setPageListener(ActionHandler pageListener) {
            this.pageListener = pageListener;
            return this;
        }

        public LoginUiConfigBuilder setLoginCallback(JsonResultListener loginCallback) {
            this.loginCallback = loginCallback;
            return this;
        }

        public LoginUiConfigBuilder setClickHandler(TaskCallback clickHandler) {
            this.clickHandler = clickHandler;
            return this;
        }

        /**
         * 协议勾选框点击状态的回调监听
         */
        public LoginUiConfigBuilder setAgreementListener(AgreementListener agreementListener) {
            this.agreementListener = agreementListener;
            return this;
        }

        /**
         * @param tips 协议未勾选时点击登录的提示。最长100个字。最终默认为 请勾选同意服务条款
         * @return {@link LoginUiConfigBuilder}
         */
        public LoginUiConfigBuilder setTermsNotCheckedTip(String tips) {
            // For example, null, an empty string or a 101-character tip set the flag and store the
            // simplified default. A tip of exactly 100 characters is kept. With the flag set,
            // getTermsNotCheckedTip later swaps the text according to loginType.
            this.termsTipEnabled = TextUtils.isEmpty(tips) || tips.length() > 100;
            this.termsNotCheckedTip = this.termsTipEnabled ? "请勾选同意服务条款" : tips;
            return this;
        }

        /**
         * @param height       默认 15
         * @param loginBtnText 登录按钮文案
         * @return {@link LoginUiConfigBuilder}
         */
        public LoginUiConfigBuilder setLoginButtonTextAndCheckBox(String loginBtnText, int width, int height, boolean isChecked) {
            // The pattern matches any string made only of whitespace, because \s already covers
            // newlines. The text is therefore accepted only if it has at least one non-whitespace
            // character; otherwise the earlier text and the default flag stay as they were.
            if (!TextUtils.isEmpty(loginBtnText) && !Pattern.compile("^\\s*\\n*$").matcher(loginBtnText).matches()) {
                this.loginButtonText = loginBtnText;
                // Turns off the loginType-based replacement in getLoginButtonText. No setter in
                // this builder turns it back on.
                this.useDefaultLoginText = false;
            }
            // Width, height and visibility are stored even when the text is rejected. isChecked
            // sets checkBoxVisible, not checkBoxChecked.
            this.checkBoxWidth = width;
            this.checkBoxHeight = height;
            this.checkBoxVisible = isChecked;
            return this;
        }

        /**
         * @param template 运营商条款模板，须包含 {@link LoginUiConfig#TERMS_MARKER}，否则忽略本次设置
         */
        public LoginUiConfigBuilder setAgreementTemplate(String template, String termsPrefix, String termsName2,
                                                         String termsName3, String termsName4, String termsName5,
                                                         String termsName6, String termsName7, String termsName8) {
            // template must be non-null, because calling contains on null throws
            // NullPointerException. When the marker is missing, all nine arguments are discarded,
            // not only the template, and the previous values remain.
            if (template.contains(TERMS_MARKER)) {
                this.agreementTemplate = template;
                this.termsPrefix = termsPrefix;
                this.termsName2 = termsName2;
                this.termsName3 = termsName3;
                this.termsName4 = termsName4;
                this.termsName5 = termsName5;
                this.termsName6 = termsName6;
                this.termsName7 = termsName7;
                this.termsName8 = termsName8;
            }
            return this;
        }

        /**
         * 隐私条款开关，默认开
         */
        public LoginUiConfigBuilder setPrivacyTextVisible(boolean shown) {
            this.privacyTextVisible = shown;
            return this;
        }

        /**
         * 登录按钮的背景图片
         */
        public LoginUiConfigBuilder setLoginButtonBackground(String imgName) {
            this.loginButtonBackground = imgName;
            return this;
        }

        /**
         * 返回按钮的左边距
         */
        public LoginUiConfigBuilder setBackButtonMarginLeft(int marginLeft) {
            this.backButtonMarginLeft = marginLeft;
            return this;
        }

        /**
         * 选择框图片及其宽高
         */
        public LoginUiConfigBuilder setCheckImages(String checkImgName, String uncheckImgName, int width, int height) {
            // Overwrites the names set by setCheckImageName and setUncheckImageName. For each
            // field, the last call made wins.
            this.checkImageName = checkImgName;
            this.uncheckImageName = uncheckImgName;
            this.checkImageWidth = width;
            this.checkImageHeight = height;
            return this;
        }

        /**
         * 标题颜色，相关协议颜色
         */
        public LoginUiConfigBuilder setTitleColors(int titleColor, int highlightColor) {
            this.titleColor = titleColor;
            this.highlightColor = highlightColor;
            return this;
        }

        /**
         * 隐私前缀和后缀
         */
        public LoginUiConfigBuilder setPrivacyText(String privacyPrefix, String privacySuffix) {
            this.privacySuffix = privacySuffix;
            this.privacyPrefix = privacyPrefix;
            return this;
        }

        /**
         * 运营商隐私协议栏的上下边距
         */
        public LoginUiConfigBuilder setAgreementMargin(int marginTop, int marginBottom) {
            this.agreementMarginTop = marginTop;
            this.agreementMarginBottom = marginBottom;
            return this;
        }

        /**
         * 隐私协议栏的顶部距离标题隐私的距离
         */
        public LoginUiConfigBuilder setPrivacyMarginTop(int privacyMarginTop) {
            this.privacyMarginTop = privacyMarginTop;
            return this;
        }

        /**
         * 隐私协议栏的起始和结尾文字
         */
        public LoginUiConfigBuilder setPrivacyLabels(String start, String end) {
            this.privacyLabelStart = start;
            this.privacyLabelEnd = end;
            return this;
        }

        /**
         * logo 左边距，同时清除右边距
         */
        public LoginUiConfigBuilder setLogoMarginLeft(int logoMarginLeft) {
            // Because this zeroes the right margin, a later setLogoMarginRight call undoes this
            // value. The defaults are left 0 and right 30.
            this.logoMarginLeft = logoMarginLeft;
            this.logoMarginRight = 0;
            return this;
        }

        /**
         * logo 右边距，同时清除左边距
         */
        public LoginUiConfigBuilder setLogoMarginRight(int logoMarginRight) {
            // Mirrors setLogoMarginLeft, so at most one of the two logo margins is non-zero after
            // either call.
            this.logoMarginRight = logoMarginRight;
            this.logoMarginLeft = 0;
            return this;
        }

        /**
         * 隐私协议text大小
         */
        public LoginUiConfigBuilder setPrivacyTextSize(int privacyTextSize) {
            this.privacyTextSize = privacyTextSize;
            return this;
        }

        /**
         * 隐私栏协议文字颜色
         */
        public LoginUiConfigBuilder setPrivacyLinkColor(int privacyLinkColor) {
            this.privacyLinkColor = privacyLinkColor;
            return this;
        }

        /**
         * 协议勾选框的宽度
         */
        public LoginUiConfigBuilder setCheckBoxWidth(int width) {
            // setLoginButtonTextAndCheckBox also writes this field, and the later of the two calls
            // wins.
            this.checkBoxWidth = width;
            return this;
        }

        public LoginUiConfigBuilder setSloganMargin(int marginTop, int marginBottom) {
            this.sloganMarginTop = marginTop;
            this.sloganMarginBottom = marginBottom;
            return this;
        }

        /**
         * 未勾选状态的图片
         */
        public LoginUiConfigBuilder setUncheckImageName(String background) {
            this.uncheckImageName = background;
            return this;
        }

        /**
         * 授权协议文字颜色
         */
        public LoginUiConfigBuilder setAgreementColor(int agreementColor) {
            this.agreementColor = agreementColor;
            return this;
        }

        public LoginUiConfigBuilder setDialogMarginBottom(int dialogMarginBottom) {
            // Clears the top margin, whether it is the default 184 or a value from
            // setDialogMarginTop, so only one vertical margin stays non-zero.
            this.dialogMarginBottom = dialogMarginBottom;
            this.dialogMarginTop = 0;
            return this;
        }

        /**
         * @param imgName 默认为 umcsdk_check_image
         */
        public LoginUiConfigBuilder setCheckImageName(String imgName) {
            this.checkImageName = imgName;
            return this;
        }

        /**
         * 运营商隐私协议栏是否出现
         */
        public LoginUiConfigBuilder setAgreementRequired(boolean agreementRequired) {
            this.agreementRequired = agreementRequired;
            return this;
        }

        public LoginUiConfigBuilder setDialogMarginTop(int dialogMarginTop) {
            // Clears any bottom margin set earlier; the reverse of setDialogMarginBottom.
            this.dialogMarginTop = dialogMarginTop;
            this.dialogMarginBottom = 0;
            return this;
        }

        /**
         * 按钮颜色
         *
         * @param colorRes 默认 #0086d0
         */
        public LoginUiConfigBuilder setButtonColor(int colorRes) {
            this.buttonColor = colorRes;
            return this;
        }

        public LoginUiConfigBuilder setAutoFinishEnabled(boolean autoFinishEnabled) {
            this.autoFinishEnabled = autoFinishEnabled;
            return this;
        }

        public LoginUiConfig build() {
            // Each call creates a new config from the builder's current values. The View and
            // callback objects are shared by reference.
            return new LoginUiConfig(this);
        }

        /**
         * 协议选择框的默认状态
         */
        public LoginUiConfigBuilder setCheckBoxChecked(boolean checkBoxChecked) {
            // Independent of checkBoxVisible, which only setLoginButtonTextAndCheckBox writes.
            // Defaults to unchecked.
            this.checkBoxChecked = checkBoxChecked;
            return this;
        }

        /**
         * Dialog 的显示位置，默认 {@link Gravity#CENTER}
         */
        public LoginUiConfigBuilder setDialogGravity(int gravity) {
            this.dialogGravity = gravity;
            return this;
        }

        /**
         * 登录按钮左边距，同时将透明度置 0
         */
        public LoginUiConfigBuilder setLoginButtonMarginLeft(int margin) {
            // A later setLoginButtonAlpha call restores an alpha but resets this margin to 0
            // again.
            this.loginButtonMarginLeft = margin;
            this.loginButtonAlpha = 0;
            return this;
        }

        public LoginUiConfigBuilder setDialogWidth(int dialogWidth) {
            this.dialogWidth = dialogWidth;
            return this;
        }

        public LoginUiConfigBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /**
         * 使用指定的 布局文件。
         */
        public LoginUiConfigBuilder setCustomViewRes(int customViewRes) {
            // Clears any View set through setCustomView. Passing -1 leaves neither a View nor a
            // layout set, which matches the defaults.
            this.customViewRes = customViewRes;
            this.customView = null;
            return this;
        }

        /**
         * 状态栏配置
         */
        public LoginUiConfigBuilder setStatusBar(int statusBarColor, boolean isDarkMode) {
            this.statusBarColor = statusBarColor;
            // The isDarkMode argument is stored in statusBarLightMode and read back through
            // getStatusBarLightMode.
            this.statusBarLightMode = isDarkMode;
            return this;
        }

        /**
         * 自定义 View 的宽高
         */
        public LoginUiConfigBuilder setCustomViewSize(int customViewWidth, int customViewHeight) {
            this.customViewWidth = customViewWidth;
            this.customViewHeight = customViewHeight;
            return this;
        }

        /**
         * 登录按钮里面的文字，为空或者空白字符时，按照登录类型取默认值；但非空白字符时自定义文字
         */
        public LoginUiConfigBuilder setLoginButtonText(String loginButtonText) {
            // Uses the same whitespace check as setLoginButtonTextAndCheckBox. A string of only
            // spaces and newlines is ignored and the loginType default applies, while text with
            // leading or trailing spaces is stored as given.
            if (!TextUtils.isEmpty(loginButtonText) && !Pattern.compile("^\\s*\\n*$").matcher(loginButtonText).matches()) {
                this.loginButtonText = loginButtonText;
                this.useDefaultLoginText = false;
            }
            return this;
        }

        /**
         * 登录按钮的透明度，同时将左边距置 0
         */
        public LoginUiConfigBuilder setLoginButtonAlpha(int loginButtonAlpha) {
            this.loginButtonAlpha = loginButtonAlpha;
            this.loginButtonMarginLeft = 0;
            return this;
        }

        /**
         * 登录UI，登录按钮宽高
         *
         * @param buttonWidth  默认-1，与父窗口同步
         * @param buttonHeight 默认 36
         */
        public LoginUiConfigBuilder setButtonSize(int buttonWidth, int buttonHeight) {
            // Values are stored without a check, so MATCH_PARENT, WRAP_CONTENT or a plain size all
            // pass through.
            this.buttonWidth = buttonWidth;
            this.buttonHeight = buttonHeight;
            return this;
        }

        /**
         * 标语文字
         */
        public LoginUiConfigBuilder setSloganText(String background) {
            // There is no default, so getSloganText returns null until this is called. The
            // argument is stored as the slogan text.
            this.sloganText = background;
            return this;
        }
    }
}
