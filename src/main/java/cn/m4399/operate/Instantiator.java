/*
 * Creates objects through reflection: it takes the first constructor in the declared-constructor
 * array, makes it accessible so private ones also work, and calls it with no arguments.
 */
package cn.m4399.operate;

import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Instantiator {
    public static <T> T newInstance(String className, Class<? extends T> type) {
        try {
            if (TextUtils.isEmpty(className)) return null;
            // That constructor must take no parameters; a listed reflection failure is printed and
            // yields null, as does an empty class name.
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            // type.cast throws ClassCastException if the named class is not a subtype of type, and
            // that exception is not caught here.
            return type.cast(constructor.newInstance());
        } catch (ClassNotFoundException | IllegalAccessException |
                InstantiationException | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static <T> T newInstance(Class<? extends T> type) {
        if (null == type) {
            return null;
        }

        try {
            Constructor<?> constructor = type.getDeclaredConstructors()[0];
            constructor.setAccessible(true);
            return type.cast(constructor.newInstance());
        } catch (InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            e.printStackTrace();
        }

        return null;
    }
}
