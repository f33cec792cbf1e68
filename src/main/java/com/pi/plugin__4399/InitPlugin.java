/*
 * Init plugin for this platform with priority 0, whose run does nothing.
 */
package com.pi.plugin__4399;

import com.pi.plugin.interfaces.base.IInitPlugin;

public class InitPlugin implements IInitPlugin {

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public void run() {
    }
}
