// Stands in for androidx.fragment.app.FragmentActivity: an Activity whose fragment manager holds androidx Fragments.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager(), this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragments are not brought back after a restart: the activity builds its pages again.
        outState.remove("android:fragments");
    }
}
