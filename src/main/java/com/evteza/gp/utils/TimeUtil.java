/*
 * Formats millisecond timestamps and durations into display strings, and classifies timestamps
 * against today, the past week, a month, working hours and sleeping hours. Most date strings come
 * from getSimpleDateFormat, which returns a fresh formatter fixed to the Asia/Shanghai zone.
 * getTruncateTimeToday, getCurrentDay, the Date getters and the Calendar checks use the device
 * default zone instead. Duration strings append unit labels read through XApp's base context, so
 * those methods need the application to exist. The download-time formatters are per-thread
 * instances held in ThreadLocal fields.
 */
package com.evteza.gp.utils;

import android.content.Context;

import com.evteza.gp.R;
import com.evteza.gp.XApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class TimeUtil {
	/**
	 * Fixed zone for every formatter built by getSimpleDateFormat, so those strings do not follow
	 * the device zone.
	 */
	public static final TimeZone TIMEZONE_SH = TimeZone.getTimeZone("Asia/Shanghai");

    /**
     * Picks the largest unit that fits and puts each unit label after its number. For example,
     * 3725000 ms is 3725 s, which is 62 minutes, so the hour branch gives 1 hour, (3725 % 3600) /
     * 60 = 2 minutes and 5 seconds.
     */
    public static String getLeftTime(long leftMilliseconds) {

        Context context = XApp.self().getBaseContext();
        // Zero or negative durations render as 0 seconds.
        if (leftMilliseconds <= 0) {
            return String.valueOf(0) + context.getResources().getString(R.string.second);
        }

        // A positive remainder under one second rounds up to 1 second, so a positive duration
        // never reads as 0.
        if (leftMilliseconds < 1000) {
            return String.valueOf(1) + context.getResources().getString(R.string.second);
        }

        // Integer division drops the sub-second part, e.g. 59999 ms reads as 59 seconds.
        int leftSeconds = (int)(leftMilliseconds / 1000);
        
        if (leftSeconds < 60) {
            return String.valueOf(leftSeconds) + context.getResources().getString(R.string.second);
        }
        
        int minutes = leftSeconds / 60;
        
        
        if (minutes < 60) {
            int seconds = leftSeconds % 60;
            return String.valueOf(minutes) + context.getResources().getString(R.string.minute)
                + String.valueOf(seconds) + context.getResources().getString(R.string.second);
        }
        
        // From here the duration is at least 3600 s; hours are not capped, so long durations keep
        // growing the hour count.
        int hours = leftSeconds / 3600;
        int leftMinutes = (leftSeconds % 3600) / 60;
        int seconds = leftSeconds % 60;
        return String.valueOf(hours) + context.getResources().getString(R.string.hour)
            + String.valueOf(leftMinutes) + context.getResources().getString(R.string.minute)
            + String.valueOf(seconds) + context.getResources().getString(R.string.second);
        
    }

    public static String getNowTime() {
        return getDateandSecondFromMillisecond(System.currentTimeMillis());
    }

    public static String getNowTimeMills() {
        return getDateandMillisecondFromMillisecond(System.currentTimeMillis());
    }
    
    /**
     * @param time
     * @return   yyyy-MM-dd HH:mm:ss
     */
    public static String getDateandSecondFromMillisecond(Long time) {
        // A null timestamp gives null instead of a string.
        if (time == null) {
            return null;
        }
        
        // Each call gets its own formatter, so changing its pattern here cannot affect other
        // callers.
        SimpleDateFormat dateFormat = getSimpleDateFormat();
        dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss");
        // DateFormat.format(Object) accepts the Long as milliseconds since the epoch.
        return dateFormat.format(time);
    }
    
    /**
     * @param time
     * @return   yyyy-MM-dd HH:mm:ss.SSS
     */
    public static String getDateandMillisecondFromMillisecond(Long time) {
        if (time == null) {
            return null;
        }
        
        SimpleDateFormat dateFormat = getSimpleDateFormat();
        dateFormat.applyPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return dateFormat.format(time);
    }
    
    public static String getDateFromMillisecond(Long time) {
        if (time == null) {
            return null;
        }
        
        SimpleDateFormat dateformat = getSimpleDateFormat();
        dateformat.applyPattern("yyyy-MM-dd");
        return dateformat.format(time);
    }
    
    public static String getDateFromMillisecondMD(Long time) {
        if (time == null) {
            return null;
        }
        
        SimpleDateFormat dateformat = getSimpleDateFormat();
        dateformat.applyPattern("MM-dd");
        return dateformat.format(time);
    }

    public static String getYearFromMillsecond(Long time) {
        if (time == null) {
            return null;
        }
        
        SimpleDateFormat dateformat = getSimpleDateFormat();
        dateformat.applyPattern("yyyy");
        return dateformat.format(time);
    }

    /**
     * Builds a new formatter in Asia/Shanghai; callers set their own pattern with applyPattern
     * before formatting.
     */
    public static final SimpleDateFormat getSimpleDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat();
        dateFormat.setTimeZone(TIMEZONE_SH);
        return dateFormat;
    }

    /**
     * 获取秒数应该显示的时间
     * 
     * @return 时分秒  (01:10:12)
     */
    public static String getHMSDataFromMillisecond(long time) {
        int hour, minute;
        long second;
        String str = "";

        // Splits whole seconds into hours, minutes and seconds. For example, 4212000 ms is 4212 s,
        // which gives hour 1, 612 s left, minute 10 and second 12, printed as 01:10:12.
        second = time/1000;
        hour = (int)(second/3600f);

        second = second - hour * 60 * 60;
        minute = (int)(second/60f);

        second = second - minute * 60;

        // Leading zero units are dropped: under an hour shows mm:ss, and under a minute shows the
        // bare seconds plus the second label, e.g. 45000 ms gives 45 followed by that label.
        if (hour > 0) {
            str = String.format("%02d:%02d:%02d", hour, minute, second);
        } else if (minute > 0) {
            str = String.format("%02d:%02d", minute, second);
        } else {
            str = second + XApp.self().getBaseContext().getResources().getString(R.string.second);
        }
        
        return str;
    }

    /**
     * Hour and minute in 24-hour form, in the Shanghai zone.
     */
    public static String getHMDataFromMillisecond(long timeMill) {
        // 时分
        SimpleDateFormat dateFormat = getSimpleDateFormat();
        dateFormat.applyPattern("HH:mm");
        return dateFormat.format(timeMill);
    }

    /**
     * 
     * @param 毫秒自1970年1月1日00:00:00.000以来的毫秒数
     * @return true 当前日期
     *  false 不是当前日期
     */
    public static boolean isInThisDay(long longTime) {

        // True only when the timestamp is after today's local midnight, which includes future
        // times.
        return getDayFromCurrent(longTime) == 0;
    }
    
    /**
     * 
     * @param longTime
     * @return true 一周内
     *         false 不是一周内
     */
    public static boolean isInThisWeek(long longTime) {
        // Requires a day count under 7. For example, a time 6.5 days before midnight gives
        // (int)6.5 + 1 = 7 and is excluded.
        return getDayFromCurrent(longTime) < 7;
    }
    
    /**
     * 
     * @param longTime
     * @return true 超过30天 
     *         false 不超过30天
     */
    public static boolean beforeAMonth(long longTime) {
        // A count above 30 means (int)(delta / day) is at least 30, so the time is at least 30
        // full days before today's local midnight.
        return getDayFromCurrent(longTime) > 30;
    }
    
    // 距今天零点的天数，今天及以后为0
    public static int getDayFromCurrent(long longTime){
        // One day in ms, 86400000, which still fits in an int.
        int DAY_WITH_TIME_MILLIS=1000*3600*24;
        long todayBeginMillis = getTruncateTimeToday();
        // Times after local midnight count as day 0; a time exactly at midnight falls through and
        // counts as 1.
        if (longTime - todayBeginMillis > 0) {
            return 0;
        }
        
        // Any time before midnight counts as at least 1. For example, 1 ms before gives 0 + 1 = 1,
        // and 36 hours before gives (int)1.5 + 1 = 2. The float division keeps the fraction until
        // the cast truncates it.
        return (int)(((float)(todayBeginMillis-longTime))/(DAY_WITH_TIME_MILLIS))+1;
    }
    
    /**
     * @return 当前日期  形如 20160808
     */
    public static String getCurrentDay() {
        // Uses the device default zone, unlike the Shanghai formatters above.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        return dateFormat.format(date);
    }
    
    /**
     * 自定义测试log路径
     * @return launche_time_log_20160808.txt
     */
    public static String getCurrentDayLogTest() {
        // Stamps the name with the local date, so each day gets a separate name.
        String LogTestName = "launche_time_log_" + getCurrentDay() + ".txt";
        return LogTestName;
    }
    
    /**
     * @return 0点时间的毫秒数
     */
    public static long getTruncateTimeToday() { 
        // Starts from the current instant in the default zone and clears the time fields, giving
        // that day's midnight in epoch ms.
        GregorianCalendar calendar = new GregorianCalendar(); 
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 0); 
        calendar.set(GregorianCalendar.MINUTE, 0); 
        calendar.set(GregorianCalendar.SECOND, 0); 
        calendar.set(GregorianCalendar.MILLISECOND, 0); 
        return calendar.getTime().getTime(); 
    }
    
    /**
     * @param days
     * @return 几天前的毫秒数
     */
    public static long getTimeBeforeDays(int days) {
    	// The 24L factor makes the product long before the multiplication grows. For example, 30
    	// days is 2592000000 ms, which is beyond int range.
    	long beforeTime = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
    	// Results before the epoch are clamped to 0.
    	if (beforeTime < 0) {
    		return 0;
    	} else {
    		return beforeTime;
    	}
    	
    }
    
    /**
     * SimpleDateFormat mutates internal state while formatting, so each thread gets its own
     * instance; these three formatters use the default zone.
     */
    private static ThreadLocal<SimpleDateFormat> todayTimeFormat = new ThreadLocal<SimpleDateFormat>() {

		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat("今天 HH:mm");
		}
    };
    
    private static ThreadLocal<SimpleDateFormat> currentYearTimeFormat = new ThreadLocal<SimpleDateFormat>() {
    	@Override
    	protected SimpleDateFormat initialValue() {

    		return new SimpleDateFormat("MM-dd HH:mm");
    	}
    	
    };
    
    private static ThreadLocal<SimpleDateFormat> otherYearTimeFormat = new ThreadLocal<SimpleDateFormat>() {
    	@Override
    	protected SimpleDateFormat initialValue() {

    		return new SimpleDateFormat("yy-MM-dd");
    	}
    	
    };
    
    /**
     * 
     * @param finishiedLong 下载完成时间系统毫秒数
     * @return         1分钟内，刚刚，30分钟内，xx分钟，今天显示时刻，同年内显示月日时刻，以前显示年月日
     */
    public static String getDownloadFinishDisplay(long finishiedLong) {
    	// Zero means no finish time and gives an empty string.
    	if (finishiedLong == 0) {
    		return "";
    	}
    	long nowLong = System.currentTimeMillis();
    	long deltaLong = nowLong - finishiedLong;
    	// Under a minute, including finish times in the future (negative delta), returns the first
    	// fixed literal.
    	if (deltaLong < 60 * 1000) {
    		return "刚刚";
    	}
    	
    	// Under 30 minutes shows whole elapsed minutes, e.g. 70 s gives 1 followed by the minute
    	// literal.
    	if (deltaLong < 30 * 60 * 1000) {
    		return deltaLong / (60 * 1000) + "分钟";
    	}
    	
    	Date nowDate = new Date(nowLong);
    	Date finishedDate = new Date(finishiedLong);
    	// A finish on the same local calendar day, compared through the Date getters, shows only
    	// the time with the prefix from todayTimeFormat.
    	if (nowDate.getYear() == finishedDate.getYear() && nowDate.getMonth() == finishedDate.getMonth()
    			&& nowDate.getDate() == finishedDate.getDate()) {
    		return todayTimeFormat.get().format(finishedDate);
    	}
    	
    	// Earlier days in the same year show month, day and time; other years show a
    	// two-digit-year date.
    	if (nowDate.getYear() == finishedDate.getYear()) {
    		return currentYearTimeFormat.get().format(finishedDate);
    	}
    	
    	return otherYearTimeFormat.get().format(finishedDate);

    }
    
    public static void main(String args[]) {
    	// The sample inputs exercise the tiers in turn: 3 s, 70 s, 15 hours, 35 days and 456 days
    	// before now.
    	System.out.println(getDownloadFinishDisplay(System.currentTimeMillis() - 3 * 1000));
    	System.out.println(getDownloadFinishDisplay(System.currentTimeMillis() - 70 * 1000));
    	System.out.println(getDownloadFinishDisplay(System.currentTimeMillis() - 3 * 18 * 1000 * 1000));
    	System.out.println(getDownloadFinishDisplay(System.currentTimeMillis() - 35L * 24 * 3600 * 1000));
    	System.out.println(getDownloadFinishDisplay(System.currentTimeMillis() - 456L  * 24 * 3600 * 1000));
    }
    
    public static boolean isWorkingTime() {
    	// Weekends never count. On weekdays the hour must be above 9 and below 18, so 9:30 is
    	// outside and 17:59 is inside.
    	Calendar calendar = Calendar.getInstance();
    	if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
    		return false;
    	}
    	if (calendar.get(Calendar.HOUR_OF_DAY) > 9 && calendar.get(Calendar.HOUR_OF_DAY) < 18) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isSleepingTime() {
    	Calendar calendar = Calendar.getInstance();

    	// Covers 23:00 through 08:59 local time.
    	return calendar.get(Calendar.HOUR_OF_DAY) < 9 || calendar.get(Calendar.HOUR_OF_DAY) >= 23;
    }
}
