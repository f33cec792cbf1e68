package cn.m4399.operate.assist;

/**
 * The ball's start edge, set from OperateConfig's pop window position when the ball is built.
 */
class BallPosition {
    static class Setting {
        static int gravity;
    }
}
