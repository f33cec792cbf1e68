// Stand-in of the pi plug-in host: a platform's special calls, made by name from the game.
package com.pi.plugin.interfaces;

import com.pi.util.PiCallback;

public interface ISpecialCall {
    String getName();

    void call(PiCallback<Object> cb, String methodName, String param);

    void showToolbar(PiCallback<Object> cb);

    void hideToolbar(PiCallback<Object> cb);

    void getChannelType(PiCallback<Object> cb);

    void verifyRealName(PiCallback<Object> cb);
}
