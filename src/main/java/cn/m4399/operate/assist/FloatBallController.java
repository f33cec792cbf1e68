package cn.m4399.operate.assist;

/**
 * To control the ball view.
 */
interface FloatBallController {

    /**
     * Show the ball view.
     */
    void show(ActivityWatcherFactory.Options watcherOptions);

    /**
     * Show the ball view.
     */
    void show(ActivityWatcherFactory.Options watcherOptions, ActivityWatcherFactory.Action action);

    /**
     * Show the ball view with the action for certain events.
     */
    void showWithCallback(ActivityWatcherFactory.Callback callback);

    /**
     * Hide the ball view.
     */
    void hide();

    /**
     * Set whether the ball is movable enabled.
     *
     * @param enabled
     *         Whether movable
     */
    void setEnabled(boolean enabled);

    /**
     * Reset the position of ball.
     */
    void resetPosition();

    /**
     * Recycle all resources.
     */
    void recycle();

    /**
     * Whether the floating ball is showing.
     *
     * @return {@code true} if the float ball is showing.
     */
    boolean isShowing();
}
