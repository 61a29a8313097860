/*
 * Helpers for regex replacement and group extraction, for size formatting and number parsing, and
 * for turning a past time into a relative Chinese label.
 */
package me.ixvera.masks.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 语句辅助工具类 提供一些方法，便于程序语句，解析处理
 * 
 */
public class LangUtil {
    /**
     * Replaces only the last match, because the loop keeps the bounds of the final find. ("a.b.c",
     * "\\.", "-") gives "a.b-c". When nothing matches or the last match is empty, str is returned
     * unchanged.
     */
    public static String relaceEnd(String str, String reg, String to) {
        Pattern pat = Pattern.compile(reg);
        Matcher mat = pat.matcher(str);
        int b = 0;
        int e = 0;
        while (mat.find()) {
            b = mat.start();
            e = mat.end();
        }
        if (b < 0 || e <= b) {
            return str;
        }
        return str.substring(0, b) + to + str.substring(e);
    }

    /**
     * Returns the given group of the first match only, or null when nothing matches.
     */
    public static String reg(String body, String reg, int group) {
        Pattern pat = Pattern.compile(reg);
        Matcher match = pat.matcher(body);
        if (match.find()) {
            return match.group(group);
        }
        return null;
    }

    /**
     * Sizes above 1 MiB are shown in megabytes, rounded half-up to two decimals; others are shown
     * as whole kilobytes, rounded down. 1572864 gives "1.50M", 2047 gives "1K", and exactly
     * 1048576 gives "1024K".
     */
    public static String fmtSize(long size) {
        String s;
        if (size > M) {
            float f = size * 1f / M;
            System.out.println(f);
            BigDecimal bd = new BigDecimal(f);
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            s = bd.toString() + "M";
        } else {
            s = size / K + "K";
        }
        return s;
    }

    static final int K = 1024;

    private static final long M = K * K;

    /**
     * Accepts one optional leading minus followed by at least one digit. It does not check the
     * range, so a long digit string still passes.
     */
    public static boolean isNum(String str) {
        return str != null && str.matches("[-]{0,1}\\d+");
    }

    /**
     * Handles only int, long and String. Numbers are parsed, and a bad string throws
     * NumberFormatException; a String comes back as is, and any other class gives null.
     */
    public static <E> E toObject(Class<E> cls, String s) {
        Object o = s;
        if (cls == int.class) {
            o = Integer.parseInt(s);
        } else if (cls == long.class) {
            o = Long.parseLong(s);
        } else if (cls == String.class) {
        } else {
            o = null;
        }
        return (E) o;
    }

    /** 将字符尝试转换为Int，没成功不抛出异常并返回默认值 */
    public static int tryToParseInt(String value, int defVal) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }

    /** 将字符尝试转换为Int，没成功不抛出异常并返回默认值，结果不超过max */
    public static int tryToParseInt(String value, int defVal, int max) {
        // Limits only from above: ("500", 10, 100) gives 100, ("x", 10, 100) gives 10, and
        // negative values pass through.
        int ret;
        try {
            ret = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            ret = defVal;
        }
        return ret <= max ? ret : max;
    }

    /** 
     * 根据时间显示显示格式
     */
    public static String fmtTime(SimpleDateFormat format, Date oldDate) {
        String time = null;
        Calendar oldCal = Calendar.getInstance();
        oldCal.setTime(oldDate);
        Calendar newCal = Calendar.getInstance();
        int minute = 0;
        int hour = 0;
        // Whole minutes between oldDate and now. For example, 150 minutes gives hour 2 and the
        // hours-ago text, and 49 hours or more gives whole days.
        minute = (int) ((newCal.getTimeInMillis() - oldCal.getTimeInMillis()) / 60000);
        hour = minute / 60;
        if (minute == 0) {
            time = "刚刚";
        } else if (minute > 0 && minute < 60) {
            time = minute + "分钟前";
        } else if (hour > 0 && hour < 48) {
            time = hour + "小时前";
        } else if (hour > 48) {
            time = (hour / 24) + "天";
        } else {
            // Reached for future dates and for exactly 48 hours, which neither hour branch takes.
            time = format.format(oldDate);
        }
        return time;
    }

    /** 转换时间显示格式 */
    public static String fmtTime(String t) {
        String time = t;
        // If parsing fails, the input string is returned unchanged.
        String pattern = "yyy-MM-dd HH:mm:ss";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        Date oldDate = null;
        try {
            oldDate = format.parse(t);
        } catch (ParseException e) {
            e.printStackTrace();
            return time;
        }
        Calendar oldCal = Calendar.getInstance();
        oldCal.setTime(oldDate);
        Calendar newCal = Calendar.getInstance();
        int minute = 0;
        int hour = 0;
        minute = (int) ((newCal.getTimeInMillis() - oldCal.getTimeInMillis()) / 60000);
        hour = minute / 60;
        System.out.println("minute:" + minute + "  hour:" + hour);
        if (minute == 0) {
            time = "刚刚";
        } else if (minute > 0 && minute < 60) {
            time = minute + "分钟前";
        } else if (hour > 0 && hour < 48) {
            time = hour + "小时前";
        } else if (hour > 48) {
            time = (hour / 24) + "天";
        }
        return time;
    }

}
