/*
 * Serializable holder for a playback start time, passed as the "PlayBackDate" intent extra to
 * LiveView, which formats it into its title. The setters store values as given with no range
 * checks. Fields that are never set stay 0.
 */
package com.tordetec.nguard.liveviewer;

import java.io.Serializable;

/**
 * 재생(PlayBack) 시작 날짜와 시간
 */
public class PlayBackDate implements Serializable {
	private static final long serialVersionUID = 1L;
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;
	
	public void setYear(int year){ this.year = year; }
	public int getYear(){ return year; }
	public void setMonth(int month){ this.month = month; }
	public int getMonth(){ return month; }
	public void setDay(int day){ this.day = day; }
	public int getDay(){ return day; }
	public void setHour(int hour){ this.hour = hour; }
	public int getHour(){ return hour; }
	public void setMinute(int minute){ this.minute = minute; }
	public int getMinute(){ return minute; }
}
