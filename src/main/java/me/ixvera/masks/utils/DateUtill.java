/*
 * Turns a duration in milliseconds into a short Chinese text showing its two largest units, or
 * into a fixed phrase once it reaches 30 days.
 */
package me.ixvera.masks.utils;

/**
 * 日期显示帮助类
 * 
 */
public class DateUtill {

    /**
     * 格式化日期 返回 多少天/多少小时/多少分/多少秒
     * 
     * @param timeLong 传入时间毫秒数
     * @return 日期字符串
     */
    public static String formatDate(long timeLong) {
        int time = (int) (timeLong / 1000);// 秒
        String timeStr = null;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int month = 0;
        second = time % 60;
        minute = time / 60 % 60;
        hour = (time % 86400) / 3600;
        day = time / 86400;
        // 2592000 seconds is 30 days. For example, 90061000 ms gives 90061 s: month 0, day 1, hour
        // 1, minute 1 and second 1, so the result is "1天1小时".
        month = time / 2592000;
        if (month > 0) {
            timeStr = "很久以";
        } else if (day > 0) {
            timeStr = day + "天" + hour + "小时";
        } else if (hour > 0) {
            timeStr = hour + "小时" + minute + "分";
        } else if (minute > 0) {
            timeStr = minute + "分" + second + "秒";
        } else {
            timeStr = second + "秒";
        }
        return timeStr;
    }
}
