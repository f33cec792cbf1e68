/*
 * Base fragment that, once the superclass has set up the new view, calls
 * StatusBarHelper.applyImmersive on the hosting activity.
 */
package cn.m4399.operate.component;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.ui.base.AbsFragment;

public abstract class OperateBaseFragment extends AbsFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        StatusBarHelper.applyImmersive(getActivity());
    }
}
