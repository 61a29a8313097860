/*
 * Turns a millisecond timestamp into a Chinese label, either by day relative to local midnight
 * today or as the elapsed time in the largest whole unit.
 */
package me.ixvera.masks.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {
	public static String formatTime(long time){
		long dayMillis = 24*3600*1000; 
		// 本地时区的今天零点
		long off = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		// Shifting now into local time, truncating to a whole day and shifting back gives local
		// midnight: at offset +8h, 03:00 local truncates to 00:00 local.
		long todaytime = ((System.currentTimeMillis() + off) / dayMillis) * dayMillis - off;
		Date d = new Date(time);
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		String s;
		// A negative gap means a time after today's midnight, shown with a morning or afternoon
		// prefix split at hour 12.
		if(todaytime - time < 0){
			s = sdf.format(d);
			String hh = s.substring(0, s.indexOf(":"));
			if(Integer.parseInt(hh) < 12){
				s = "上午 " + s;
			}else{
				s = "下午 " + s;
			}
		}
		else if((todaytime - time) < dayMillis){
			s = "昨天 " + sdf.format(d);
		}
		else if((todaytime - time) < 2 * dayMillis){
			s = "前天 " + sdf.format(d);
		}
		else{
			sdf = new SimpleDateFormat("MM-dd HH:mm");
			s = sdf.format(d);
		}
		return s;
	}

	public static String getShortTime(long time) {
		String shortstring = null;

		// 与现在时间相差秒数
		long now = Calendar.getInstance().getTimeInMillis();
		Date date = new Date(time);
		if (date != null) {
			long deltime = (now - date.getTime()) / 1000;
			if (deltime > 365 * 24 * 3600) {
				shortstring = (int) (deltime / (365 * 24 * 3600)) + " 年前";
			} else if (deltime > 24 * 3600) {
				shortstring = (int) (deltime / (24 * 3600)) + " 天前";
			} else if (deltime > 3600) {
				shortstring = (int) (deltime / 3600) + " 小时前";
			} else if (deltime > 60) {
				shortstring = (int) (deltime / 60) + " 分钟前";
			} else if (deltime > 1) {
				shortstring = deltime + " 秒前";
			} else {
				shortstring = "1 秒前";
			}
		}

		return shortstring;
	}

}
