/*
 * Formats the current time in the default time zone as a 17-digit timestamp string. A new
 * formatter per call avoids sharing a SimpleDateFormat across threads.
 */
package cn.m4399.operate;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
    /**
     * 当前时间
     *
     * @return 时间格式：yyyyMMddHHmmssSSS
     */
    public static String currentTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return dateFormat.format(date);
    }
}
