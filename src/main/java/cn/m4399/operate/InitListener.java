package cn.m4399.operate;

/**
 * 初始化结果通知接口
 */
public interface InitListener {

    /**
     * Called when the init task finished
     */
    void onInitFinished();
}
