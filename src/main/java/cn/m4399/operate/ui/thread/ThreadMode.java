package cn.m4399.operate.ui.thread;

/**
 * Modes that tell on which thread an event handler method is invoked.
 */
public enum ThreadMode {
  POSTING,
  MAIN,
  MAIN_ORDERED,
  BACKGROUND,
  ASYNC
}
