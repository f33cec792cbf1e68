// Stand-in of the pi plug-in host: an ad plug-in of one ad type.
package com.pi.plugin.interfaces;

import com.pi.util.PiCallback;

public interface IAdPlugin {
    String getName();

    int getPriority();

    void setPriority(int priority);

    void load(PiCallback<Object> cb);

    void show(PiCallback<Object> cb);

    void onClose(PiCallback<Boolean> cb);

    void offClose();

    void destroy();
}
