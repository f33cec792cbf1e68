// Stand-in of the pi plug-in host: a platform SDK held by a plug-in.
package com.pi.plugin.interfaces.base;

public interface ISdkInstance {
    String getName();

    Object getSDKInstance();
}
