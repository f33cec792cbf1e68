// Stands in for androidx.fragment.app.FragmentActivity: an Activity whose fragment manager holds androidx Fragments.
package androidx.fragment.app;

import android.app.Activity;
import android.os.Bundle;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager(), this);
    }

    /** As androidx: back pops the fragment back stack before it leaves the activity. */
    @Override
    public void onBackPressed() {
        if (!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Fragments are not brought back after a restart: the activity builds its pages again.
        outState.remove("android:fragments");
    }
}
