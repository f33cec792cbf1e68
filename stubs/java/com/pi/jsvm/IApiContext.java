// Stand-in of the pi plug-in host: what the host's script VM hands to a manager.
package com.pi.jsvm;

import android.app.Activity;

public interface IApiContext {
    Activity getActivity();
}
