// Stand-in of the pi plug-in host: the answer to a call from the game.
package com.pi.util;

public interface PiCallback<T> {
    void on(PiResult<T> result);
}
