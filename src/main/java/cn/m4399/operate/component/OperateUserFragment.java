/*
 * Fragment base with final shortcuts to the SdkCore singleton and its user model, read afresh on
 * every call.
 */
package cn.m4399.operate.component;

import cn.m4399.operate.provider.SdkCore;
import cn.m4399.operate.provider.UserModel;

public abstract class OperateUserFragment extends OperateBaseFragment {
    protected final UserModel getUserModel() {
        return getProvider().getUser();
    }

    protected final SdkCore getProvider() {
        return SdkCore.getInstance();
    }
}
