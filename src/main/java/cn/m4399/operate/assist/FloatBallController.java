package cn.m4399.operate.assist;

/**
 * To control the ball view.
 */
interface FloatBallController {

    /**
     * Show the ball view.
     */
    void showDialog(ActivityWatcherFactory.Options watcherOptions);

    /**
     * Show the ball view.
     */
    void showDialog(ActivityWatcherFactory.Options watcherOptions, ActivityWatcherFactory.Action action);

    /**
     * Show the ball view with the action for certain events.
     */
    void setCallback(ActivityWatcherFactory.Callback callback);

    /**
     * Hide the ball view.
     */
    void clearQueue();

    /**
     * Set whether the ball is movable enabled.
     *
     * @param enabled
     *         Whether movable
     */
    void setInterceptTouch(boolean enabled);

    /**
     * Reset the position of ball.
     */
    void start();

    /**
     * Recycle all resources.
     */
    void destroy();

    /**
     * Whether the floating ball is showing.
     *
     * @return {@code true} if the float ball is showing.
     */
    boolean isAttached();
}
