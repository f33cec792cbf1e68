package cn.m4399.operate.component;

import cn.m4399.operate.ui.base.AbsActivity;

/**
 * Container of Operate SDK.
 */
public class OperateActivity extends AbsActivity {
}
