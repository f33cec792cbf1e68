/*
 * Hosts a click captcha screen: a loading panel, a ClickVerifyView showing the image, a status
 * bar, and a refresh control that can be swapped for a countdown. The view's four picked points
 * and refresh taps are forwarded to a ClickVerifyCallback. The caller drives the visible state.
 * reset shows the loading panel, and showCaptcha swaps in the scaled, rounded image. showSuccess
 * or showVerifyFailed recolors the bar, and showCountdown hides the refresh control for three
 * seconds. The one countdown timer is shared by showCountdown, cancelCountdown and
 * onDetachedFromWindow.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceIds;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

import java.util.List;

/**
 * Verifier for click captcha (点选验证码).
 */
public class ClickVerifyLayout extends RelativeLayout
        implements View.OnClickListener, ClickVerifyView.ClickPointsListener {

    private static final String EMPTY_TEXT = "";
    private final View loadingPanel;
    private final LoadingView refreshProgress;
    private final ClickVerifyView clickCaptchaView;
    private final TextView countdownText;
    private final TextView captchaBar;
    /**
     * Null until setListener is called; point selections and refresh taps are dropped while it is
     * null.
     */
    private ClickVerifyCallback listener;

    /**
     * Runs three seconds with one-second ticks. Each tick shows whole seconds left by integer
     * division, so 2500 ms shows "2". On finish the refresh control takes the countdown text's
     * place again.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            countdownText.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            refreshProgress.setVisibility(VISIBLE);
        }
    };

    public ClickVerifyLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClickVerifyLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as root attaches the views to this layout, so container is this
        // layout and the lookups below search its children.
        View container = LayoutInflater.from(getContext())
                .inflate(ResourceIds.getLayoutId("m4399_ope_verify_click_layout"), this);
        loadingPanel = container.findViewById(ResourceIds.getId("m4399_click_captcha_loading_view"));
        refreshProgress = container.findViewById(ResourceIds.getId("m4399_seek_captcha_refresh_progress"));
        clickCaptchaView = container.findViewById(ResourceIds.getId("m4399_click_captcha_view"));
        countdownText = container.findViewById(ResourceIds.getId("m4399_seek_captcha_refresh_countdown"));
        captchaBar = container.findViewById(ResourceIds.getId("m4399_click_captcha_bar"));

        // Both the view's point selections and the refresh taps come back through this class's own
        // onPointsSelected and onClick.
        clickCaptchaView.setListener(this);
        refreshProgress.setOnClickListener(this);

        // The title text arrives asynchronously, and setText receives result.getData() without
        // checking whether the load succeeded.
        VerifyTipsLoader.loadTips("sdk_captcha_captcha", new ResponseCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                ((TextView) container.findViewById(ResourceIds.getId("m4399_seek_captcha_title"))).setText(result.getData());
            }
        });

        // Starts in the loading state, with the image hidden, until showCaptcha is called.
        reset();
    }

    public void showVerifyFailed() {
        captchaBar.setText(ResourceIds.getString("m4399_ope_verify_failed"));
        captchaBar.setTextColor(Color.WHITE);
        captchaBar.setBackgroundResource(ResourceIds.getDrawableId("m4399_ope_click_catpcha_text_bar_fail_bg"));
    }

    /**
     * The image is scaled to clickCaptchaView's current height, so this belongs after layout, when
     * that height is set.
     */
    public void showCaptcha(Bitmap image, String message) {
        loadingPanel.setVisibility(INVISIBLE);
        clickCaptchaView.setVisibility(VISIBLE);

        captchaBar.setText(message);
        captchaBar.setTextColor(getResources().getColor(ResourceIds.getColorId("m4399_ope_color_a3000000")));
        captchaBar.setBackgroundResource(ResourceIds.getDrawableId("m4399_ope_shape_r4_gray"));

        image = BitmapUtils.scaleBitmap(image, clickCaptchaView.getHeight());
        image = BitmapUtils.roundCorners(image, ResourceIds.dpToPx(5f));
        clickCaptchaView.setImageBitmap(image);
        // Removes marks from any earlier round, so numbering starts again at 1.
        clickCaptchaView.clearPoints();
    }

    @Override
    public void onPointsSelected(List<Pair<Integer, Integer>> points) {
        if (listener != null) {
            listener.onPointsSelected(points);
        }
    }

    public void stopLoading() {
        refreshProgress.stopLoading();
    }

    @Override
    public void onClick(View v) {
        // The id check limits this to the refresh control; a tap there requests a new captcha with
        // chooseTypeManually set to true.
        if (v.getId() == ResourceIds.getId("m4399_seek_captcha_refresh_progress") && listener != null) {
            listener.onRefresh(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops pending ticks from updating views that are no longer attached.
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(ClickVerifyCallback listener) {
        this.listener = listener;
    }

    public void showSuccess() {
        captchaBar.setText(ResourceIds.getString("m4399_ope_verify_success_text"));
        captchaBar.setTextColor(Color.WHITE);
        captchaBar.setBackgroundResource(ResourceIds.getDrawableId("m4399_ope_shape_r4_green"));
    }

    public void showCountdown() {
        // Hides the refresh control so it cannot be tapped again until the three seconds pass or
        // cancelCountdown runs.
        countdownText.setVisibility(VISIBLE);
        refreshProgress.setVisibility(GONE);
        countdownTimer.start();
    }

    /**
     * The bar's text color is left as it was; showCaptcha sets it again when the next image
     * arrives.
     */
    public void reset() {
        loadingPanel.setVisibility(VISIBLE);
        clickCaptchaView.setVisibility(INVISIBLE);
        captchaBar.setText(EMPTY_TEXT);
        captchaBar.setBackgroundResource(ResourceIds.getDrawableId("m4399_ope_shape_r4_gray"));
    }

    /**
     * Reaches at once the same end state that onFinish would reach after the full three seconds.
     */
    public void cancelCountdown() {
        countdownTimer.cancel();
        countdownText.setVisibility(GONE);
        refreshProgress.setVisibility(VISIBLE);
    }

    public void startLoading() {
        refreshProgress.startLoading();
    }

    /**
     * Receives the layout's outward events: the finished point set and refresh requests.
     */
    public interface ClickVerifyCallback {
        /**
         * @param points coordinate points
         */
        void onPointsSelected(List<Pair<Integer, Integer>> points);

        /**
         * Requests a new captcha; called when the refresh button is clicked.
         */
        void onRefresh(boolean chooseTypeManually);

    }

}
