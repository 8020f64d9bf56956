/*
 * Static helpers that format, parse and compare dates as strings, mostly in the "yyyy-MM-dd
 * HH:mm:ss" or "yyyy-MM-dd" patterns, plus a 14-digit timestamp built from the current calendar
 * fields. Each call creates its own SimpleDateFormat, so no formatter instance is shared between
 * threads.
 */
package com.app.share;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateUtil {
    //获取当前时间
    public static String currentDateTime(){
        Date date = new Date();
        // Formats in the device's default time zone and locale.
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(date);
    }
    //将时间字符串转成时间
    public static Date parseDateTime(String strDateTime){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ParsePosition pos = new ParsePosition(0);
        // Parsing through a ParsePosition returns null instead of throwing when the text does not
        // match, and any text after the matched part is ignored.
        return sdf.parse(strDateTime, pos);
    }
    //格式化日期
    public static String formatDate(Date date,String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        if (date != null) {
            return sdf.format(date);
        }
        return "";
    }
    //将日期字符串转成日期
    public static Date parseDate(String strDateTime){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        ParsePosition pos = new ParsePosition(0);
        return sdf.parse(strDateTime, pos);
    }
    //将s=2017-1-05 的日期字符串变成 2017-01-05
    public static String normalizeDate(String strDateTime){
        // SimpleDateFormat is lenient by default and accepts one-digit month and day fields, so
        // parsing and reformatting pads them to two digits. An out-of-range month such as 13 rolls
        // into the following year instead of failing.
        Date date = parseDate(strDateTime);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // 不是日期时返回空串
        return date != null ? sdf.format(date) : "";
    }
    //当前时间向后推若干天
    public static String dateTimeAfterDays(int days){
        Date date = new Date();
        GregorianCalendar gc=new GregorianCalendar();
        SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        gc.setTime(date);
        // Adds whole days. A negative count moves the date back.
        gc.add(Calendar.DATE, days);
        return sd.format(gc.getTime());
    }
    //比较两个日期的大小
    public static int compareDateTimes(String DateTime1, String DateTime2){
        // Returns 1 when the first value is later and 2 when it is earlier. It returns 0 when they
        // are equal or when either string fails to parse, because the exception is caught and
        // result keeps its initial 0.
        int result = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date dt1 = sdf.parse(DateTime1);
            Date dt2= sdf.parse(DateTime2);
            if (dt1.getTime() > dt2.getTime()) {
                result=1;
            }else if (dt1.getTime() < dt2.getTime()){
                result=2;
            }
        } catch (Exception exception) {
        }
        return result;

    }
    //取时间戳，采用年+月+日+时+分+秒（14位）
    public static String currentTimestamp()
    {
        String timestamp = "";
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. Each field under 10 gets a leading zero, so
        // month index 0 becomes "01", and the result has 14 characters when the year has four
        // digits.
        timestamp += calendar.get(Calendar.YEAR);
        if((calendar.get(Calendar.MONTH) + 1) > 9)
            timestamp += String.valueOf(calendar.get(Calendar.MONTH) + 1);
        else
            timestamp += "0" + String.valueOf(calendar.get(Calendar.MONTH) + 1);
        if(calendar.get(Calendar.DATE) > 9)
            timestamp += String.valueOf(calendar.get(Calendar.DATE));
        else
            timestamp += "0" + String.valueOf(calendar.get(Calendar.DATE));
        if(calendar.get(Calendar.HOUR_OF_DAY) > 9)
            timestamp += String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        else
            timestamp += "0" + String.valueOf(calendar.get(Calendar.HOUR_OF_DAY));
        if(calendar.get(Calendar.MINUTE) > 9)
            timestamp += String.valueOf(calendar.get(Calendar.MINUTE));
        else
            timestamp += "0" + String.valueOf(calendar.get(Calendar.MINUTE));
        if(calendar.get(Calendar.SECOND) > 9)
            timestamp += String.valueOf(calendar.get(Calendar.SECOND));
        else
            timestamp += "0" + String.valueOf(calendar.get(Calendar.SECOND));

        return timestamp;
    }
}
