/*
 * Groups small holders used around the watcher. PositionParams pairs an activity with a width and
 * height set through chained setters, Options copies its fixed fields from an OptionsBuilder at
 * build time, and Action and Callback are single-method hooks. createWatcher only wraps the
 * activity in a fresh PositionParams whose width and height start at zero.
 */
package cn.m4399.operate.assist;

import android.app.Activity;

class ActivityWatcherFactory {
    static PositionParams createWatcher(Activity activity) {
        return new PositionParams(activity);
    }

    interface Action {
        void perform();
    }

    interface Callback {
        void onComplete();
    }

    static class Options {
        final String title;
        final String message;
        final boolean cancelable;
        final boolean showClose;

        /**
         * The builder does not set these; they start at zero and must be assigned on the Options
         * instance after build().
         */
        float progress;
        float startAngle;
        float maxWidth;

        String[] icons;

        Options(OptionsBuilder builder) {
            title = builder.message;
            message = builder.title;
            cancelable = builder.cancelable;
            showClose = builder.showClose;
        }
    }

    /**
     * Strings default to empty and flags to false, so build() works even when no setter is called.
     * Each setter returns the builder for chaining.
     */
    static class OptionsBuilder {
        String title = "";
        String message = "";

        boolean cancelable = false;
        boolean showClose = false;

        OptionsBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        OptionsBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        Options build() {
            return new Options(this);
        }

        OptionsBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        OptionsBuilder setShowClose(boolean showClose) {
            this.showClose = showClose;
            return this;
        }
    }

    static class PositionParams {
        final Activity activity;
        int width = 0;
        int height = 0;

        PositionParams(Activity activity) {
            this.activity = activity;
        }

        PositionParams setHeight(int height) {
            this.height = height;
            return this;
        }

        PositionParams setWidth(int width) {
            this.width = width;
            return this;
        }
    }
}
