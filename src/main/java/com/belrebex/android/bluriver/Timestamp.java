/*
 * Converts 64-bit tick counts into GMT calendar fields and a yyyy-MM-dd HH:mm:ss string. Each
 * instance keeps one calendar and one string builder, which set and toString reuse. Because set
 * returns this, it can be chained, and toString always reflects the last value set.
 */
package com.belrebex.android.bluriver;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

//1601년 기준 100ns 단위 타임스탬프를 GMT 달력 시각으로 변환하는 클래스
public class Timestamp
{
	/**
	 * Subtracting this many 100 ns ticks moves a value from the 1601 base to the 1970 base that
	 * Date uses. Dividing by 10000 then turns ticks into milliseconds, so this constant plus 10000
	 * becomes Date(1).
	 */
	private final long TIMESTAMP_SINCE1970 =116444736000000000L;
	private GregorianCalendar _cal;
	private StringBuilder _string;

	/**
	 * The calendar holds the current time until set is called.
	 */
	public Timestamp() {
		_cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		_string = new StringBuilder();
	}

	public Timestamp(long ltime) {
		_cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		_string = new StringBuilder();
		_cal.setTime( new Date(((ltime - TIMESTAMP_SINCE1970) / 10000)) );
	}

	/**
	 * Integer division drops sub-millisecond ticks, rounding toward zero.
	 */
	public Timestamp set(long ltime) {
		_cal.setTime( new Date(((ltime - TIMESTAMP_SINCE1970) / 10000)) );
		return this;
	}

	public int getYear() {
		return _cal.get(Calendar.YEAR);
	}

	public int getMonth() {
		// Calendar months count from 0, so adding 1 gives 1 to 12.
		return _cal.get(Calendar.MONTH) + 1;
	}

	public int getDay() {
		return _cal.get(Calendar.DAY_OF_MONTH);
	}
	
	public int getHour() {
		// HOUR_OF_DAY (0 to 23), as toString uses.
		return _cal.get(Calendar.HOUR_OF_DAY);
	}
	
	public int getMinute() {
		return _cal.get(Calendar.MINUTE);
	}
	
	public int getSecond() {
		return _cal.get(Calendar.SECOND);
	}
	
	public int getMilisecond() {
		return _cal.get(Calendar.MILLISECOND);
	}
	
	/**
	 * Fields below 10 get a leading zero, so month 3 prints as 03. Milliseconds are left out. The
	 * builder is cleared first because it is shared between calls.
	 */
	public String toString() {
		_string.setLength(0);
		_string.append(_cal.get(Calendar.YEAR));
		_string.append("-");
		if ((_cal.get(Calendar.MONTH)+1) < 10) _string.append("0");
		_string.append(_cal.get(Calendar.MONTH) + 1);
		_string.append("-");
		if (_cal.get(Calendar.DAY_OF_MONTH)<10) _string.append("0");
		_string.append(_cal.get(Calendar.DAY_OF_MONTH));
		_string.append(" ");
		if (_cal.get(Calendar.HOUR_OF_DAY)<10) _string.append("0");
		_string.append(_cal.get(Calendar.HOUR_OF_DAY));
		_string.append(":");
		if (_cal.get(Calendar.MINUTE)<10) _string.append("0");
		_string.append(_cal.get(Calendar.MINUTE));
		_string.append(":");
		if (_cal.get(Calendar.SECOND)<10) _string.append("0");
		_string.append(_cal.get(Calendar.SECOND));
		return _string.toString();
	}
}
