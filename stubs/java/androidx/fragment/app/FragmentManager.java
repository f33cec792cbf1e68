// Stands in for androidx.fragment.app.FragmentManager: the platform android.app.FragmentManager seen through its androidx Fragments.
package androidx.fragment.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Only beginTransaction and getFragments exist, unlike androidx, which also has findFragmentByTag,
 * popBackStack and more.
 */
public class FragmentManager {
    final android.app.FragmentManager manager;
    final Context context;

    FragmentManager(android.app.FragmentManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction(), context);
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment f : manager.getFragments()) {
            if (f instanceof Fragment.Host) {
                fragments.add(((Fragment.Host) f).owner);
            }
        }
        return fragments;
    }
}
