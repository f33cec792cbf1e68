// Stand-in of the pi plug-in host: an init plug-in, run by priority (lower first).
package com.pi.plugin.interfaces.base;

public interface IInitPlugin {
    int getPriority();

    void run();
}
