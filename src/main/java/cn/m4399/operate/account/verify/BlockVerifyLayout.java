/*
 * Builds the slide-verification panel from an inflated layout. It holds a BlockContainer showing
 * the puzzle, a BlockSeekBar the user drags, and a loading view with a refresh control and a
 * countdown. Seek bar progress goes straight to container.moveTo, so both use the container's
 * pixel scale. On release, the piece offset is normalised and handed to the OnVerifyListener.
 * Callers switch between showLoading, showCaptcha, reset and showSuccess, and ask for a new
 * captcha through onRefresh.
 */
package cn.m4399.operate.account.verify;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.ResourceHelper2;
import cn.m4399.operate.ResponseCallback;
import cn.m4399.operate.result.Result;

public class BlockVerifyLayout extends RelativeLayout
        implements View.OnClickListener, BlockSeekBar.OnSeekListener {
    private final BlockSeekBar seekBar;
    private final BlockContainer container;
    private final View loadingContainer;
    private final LoadingView refreshButton;
    private final TextView countdownText;
    private final int initialProgress;
    private OnVerifyListener listener;
    /**
     * Counts down three seconds in one-second ticks, showing whole seconds left, then swaps the
     * countdown text for the refresh button.
     */
    private final CountDownTimer countdownTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millis) {
            String text = String.valueOf(millis / 1000);
            countdownText.setText(text);
        }

        @Override
        public void onFinish() {
            countdownText.setVisibility(GONE);
            refreshButton.setVisibility(VISIBLE);
        }
    };

    public BlockVerifyLayout(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public BlockVerifyLayout(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);

        View view = LayoutInflater.from(getContext()).inflate(
                ResourceHelper2.getLayoutId("m4399_ope_verify_block_layout"), this);
        seekBar = (BlockSeekBar) view.findViewById(
                ResourceHelper2.getViewId("m4399_seek_captcha_bar"));
        container = (BlockContainer) view.findViewById(
                ResourceHelper2.getViewId("m4399_seek_captcha_view"));
        loadingContainer = view.findViewById(
                ResourceHelper2.getViewId("m4399_seek_captcha_loading_view"));
        refreshButton = (LoadingView) view.findViewById(
                ResourceHelper2.getViewId("m4399_seek_captcha_refresh_progress"));
        countdownText = (TextView) view.findViewById(
                ResourceHelper2.getViewId("m4399_seek_captcha_refresh_countdown"));
        refreshButton.setOnClickListener(this);
        // The title text is set whenever the tips callback arrives, independent of the rest of
        // setup.
        VerifyTipsLoader.loadTips("sdk_captcha_captcha", new ResponseCallback<String>() {
            @Override
            public void onResult(Result<String> result) {
                TextView text = (TextView) view.findViewById(
                        ResourceHelper2.getViewId("m4399_seek_captcha_title"));
                text.setText(result.getData());
            }
        });

        // One twelfth of the container width serves as the container's minimum offset and as the
        // basis of the seek bar's rest position, which sits 19 dp left of it. setMax uses the
        // container width minus that margin, so seek values line up with moveTo's range: width 600
        // gives margin 50 and max 550.
        int margin = container.getW() / 12;
        container.setMinOffset(margin);
        initialProgress = margin - ResourceHelper2.dpToPx(19.0f);

        this.seekBar.setMax(container.getW() - margin);
        this.seekBar.setProgress(initialProgress);
        this.seekBar.setListener(this);
    }

    public void showLoading() {
        loadingContainer.setVisibility(VISIBLE);
        container.setVisibility(INVISIBLE);
        // The thumb goes to 0 with touch off while no captcha is shown; showCaptcha restores the
        // rest position and touch.
        seekBar.resetProgress(0);
        seekBar.setTouchable(false);
    }

    public void showCaptcha(BlockCaptcha captcha) {
        loadingContainer.setVisibility(INVISIBLE);
        container.setVisibility(VISIBLE);

        // Both images are scaled to the container height, and the slice gets 6 dp rounded corners
        // before setBlocks, which recycles the previous pair.
        captcha.sliceImage = BitmapUtils.scaleBitmap(captcha.sliceImage, container.getH());
        captcha.sliceImage = BitmapUtils.roundCorners(captcha.sliceImage,
                ResourceHelper2.dpToPx(6f));
        captcha.pieceImage = BitmapUtils.scaleBitmap(captcha.pieceImage, container.getH());
        container.setBlocks(captcha);

        seekBar.setProgress(initialProgress);
        seekBar.setTouchable(true);
    }

    public void reset(boolean animate) {
        if (!animate) {
            seekBar.resetProgress(initialProgress);
        } else {
            seekBar.animateTo(initialProgress);
        }
        // onRefresh(false) is sent only after the piece has slid back to offset zero.
        container.animateReset(new BlockContainer.OnFinishListener() {
            @Override
            public void onFinish() {
                if (null != listener) {
                    listener.onRefresh(false);
                }
            }
        });
    }

    public void showSuccess() {
        seekBar.showSuccess();
    }

    @Override
    public void onDragStop() {
        // The offset is rescaled to a 544-unit width: offset 300 in a 600-pixel container gives
        // 272.
        int width = container.getOffset() * 544 / container.getW();
        if (null != listener) {
            listener.onSlideComplete(width);
        }
    }

    @Override
    public void onDragStart() {

    }

    @Override
    public void onProgress(int progress) {
        container.moveTo(progress);
    }

    @Override
    public void onClick(View view) {
        // A refresh tap asks the listener for a new captcha with true, which tells it apart from
        // the false sent after reset.
        if (view.getId() == ResourceHelper2.getViewId("m4399_seek_captcha_refresh_progress")) {
            if (null != listener) {
                listener.onRefresh(true);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is cancelled so its onFinish cannot change views after detach.
        countdownTimer.cancel();
        super.onDetachedFromWindow();
    }

    public void setListener(OnVerifyListener listener) {
        this.listener = listener;
    }

    public void showRefresh() {
        // Cancelling here keeps a running countdown's onFinish from firing later.
        countdownTimer.cancel();
        countdownText.setVisibility(GONE);
        refreshButton.setVisibility(VISIBLE);
    }

    public void startCountdown() {
        countdownText.setVisibility(VISIBLE);
        refreshButton.setVisibility(GONE);
        countdownTimer.start();
    }

    public void startLoading() {
        refreshButton.startLoading();
    }

    public void stopLoading() {
        refreshButton.stopLoading();
    }


    public interface OnVerifyListener {
        void onSlideComplete(int time);

        void onRefresh(boolean client);
    }
}
