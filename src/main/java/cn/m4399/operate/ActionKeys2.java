/*
 * Holds only string constants used as action keys. Each value is the lower-case spelling of its
 * constant name, and the interface declares no methods, so it serves purely as a shared namespace
 * for event tags in the fused-verification flow.
 */
package cn.m4399.operate;

public interface ActionKeys2 {
    /**
     * 融合验证结束
     */
    String ACTION_TX_FV_END = "action_tx_fv_end";
    /**
     * 融合验证开始
     */
    String ACTION_TX_FV_START = "action_tx_fv_start";

    /**
     * 登录结果，用于融合验证的登录验证报告
     */
    String ACTION_TX_LOGIN = "action_tx_login";

    /**
     * 成功获取并解析和融合相关的业务参数
     */
    String ACTION_FV_FETCH_END = "action_fv_fetch_end";
    /**
     * 向账号中心请求开始获取和融合相关的业务参数
     */
    String ACTION_FV_FETCH_START = "action_fv_fetch_start";

    String ACTION_FV_CHECK_END = "action_fv_check_end";
    /**
     * 调用积木验证组件 校验融合验证token
     */
    String ACTION_FV_CHECK_START = "action_fv_check_start";

    String ACTION_FV_NEW_ORDER = "action_fv_new_order";
    /**
     * 积木验证组件调起校验页面
     */
    String ACTION_TX_OPEN_CAMERA = "action_tx_open_camera";

    /**
     * 初始化积木验证组件
     */
    String ACTION_TX_INIT = "action_tx_init";

}
