// Stands in for androidx.fragment.app.FragmentTransaction: a platform android.app.FragmentTransaction on androidx Fragments.
package androidx.fragment.app;

import android.content.Context;

public class FragmentTransaction {
    public static final int TRANSIT_NONE = android.app.FragmentTransaction.TRANSIT_NONE;

    private final android.app.FragmentTransaction transaction;
    private final Context context;

    FragmentTransaction(android.app.FragmentTransaction transaction, Context context) {
        this.transaction = transaction;
        this.context = context;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        transaction.add(containerViewId, fragment.host);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        transaction.replace(containerViewId, fragment.host);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        transaction.addToBackStack(name);
        return this;
    }

    public FragmentTransaction setTransition(int transit) {
        transaction.setTransition(transit);
        return this;
    }

    /** The platform manager plays only animator resources; view animations are left out. */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        for (int id : new int[]{enter, exit, popEnter, popExit}) {
            // A single non-zero id that is not an animator, such as an anim resource, drops all
            // four animations; androidx would play anim resources too.
            if (id != 0 && !"animator".equals(context.getResources().getResourceTypeName(id))) {
                return this;
            }
        }
        transaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    public int commit() {
        return transaction.commit();
    }
}
