package cn.m4399.operate;

/**
 * Marks a class whose instances queue up in one EventQueueItem queue per class.
 */
public interface QueueOwner {
}
