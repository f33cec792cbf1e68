/*
 * Makes an HTML page draw behind the status bar and can turn its host activity translucent on one
 * Android release. onViewCreated applies immersive mode and setOrientation reapplies it, both only
 * when shouldMakeTranslucent returns true. makeTranslucent is not called here; subclasses invoke
 * it themselves.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.ActivityOptions;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.m4399.operate.StatusBarHelper;
import cn.m4399.operate.ui.base.HtmlFragment;

import java.lang.reflect.Method;

public class BaseTranslucentPage extends HtmlFragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (shouldMakeTranslucent()) {
            StatusBarHelper.applyImmersive(getActivity());
        }
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        if (shouldMakeTranslucent()) {
            // Reapply status bar if needed.
            StatusBarHelper.applyImmersiveIfEnabled(getActivity());
        }
    }

    /**
     * Hook for subclasses; true by default, so immersive mode is applied on view creation and
     * reapplied on each orientation change.
     */
    protected boolean shouldMakeTranslucent() {
        return true;
    }

    protected void makeTranslucent(Activity activity) {
        // Only on Android 8.0: turn the activity translucent through hidden Activity methods
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            return;
        }
        // Any failure in the reflective steps below is caught and printed, but the window and
        // decor backgrounds cleared first stay cleared.
        try {
            activity.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            activity.getWindow().getDecorView().setBackground(null);
            Method getActivityOptions = Activity.class.getDeclaredMethod("getActivityOptions");
            getActivityOptions.setAccessible(true);
            // The activity's current ActivityOptions are read here and passed back unchanged to
            // the conversion call.
            Object options = getActivityOptions.invoke(activity);

            Class<?>[] classes= Activity.class.getDeclaredClasses();
            Class<?> translucentConversionListenerClazz = null;
            // Keeps the last nested class whose simple name contains the listener name; if none
            // matches, the variable stays null and is passed as the listener parameter type.
            for (Class clazz : classes) {
                if(clazz.getSimpleName().contains("TranslucentConversionListener")) {
                    translucentConversionListenerClazz = clazz;
                }
            }
            Method convertToTranslucent = Activity.class.getDeclaredMethod("convertToTranslucent",
                    translucentConversionListenerClazz, ActivityOptions.class);
            convertToTranslucent.setAccessible(true);
            // A null listener is passed, so no listener object is supplied to the conversion.
            convertToTranslucent.invoke(activity, null, options);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
