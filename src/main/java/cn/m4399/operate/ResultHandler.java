package cn.m4399.operate;

/**
 * Handler of the {@link BaseEvent}.
 */
public interface ResultHandler {

    /**
     * Receives one event per call; what happens is up to each implementation.
     */
    void handle(BaseEvent event);
}
