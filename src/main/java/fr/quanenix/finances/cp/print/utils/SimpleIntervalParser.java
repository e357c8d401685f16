/*
 * Splits a millisecond duration into hours, minutes, seconds and milliseconds once, in the
 * constructor. toString formats the parts as "hh:mm:ss,mmm", and the getters return them as
 * stored.
 */
package fr.quanenix.finances.cp.print.utils;

public class SimpleIntervalParser {
	
	

	long hours = 0;
	long minutes = 0;
	long seconds = 0;
	long milliseconds = 0;
	
	
	/**
	 * interval is in milliseconds. Example: 3723456 gives 1 h, 2 min, 3 s, 456 ms. Hours are not
	 * capped at 24.
	 */
	public SimpleIntervalParser(long interval){
		long timeInSeconds = interval / 1000;
		// This keeps the remainder after whole seconds. Java division truncates toward zero, so
		// -1500 gives -1 s and -500 ms.
		milliseconds = interval - (timeInSeconds * 1000);
		hours = timeInSeconds / 3600;
		timeInSeconds = timeInSeconds - (hours * 3600);
		minutes = timeInSeconds / 60;
		timeInSeconds = timeInSeconds - (minutes * 60);
		seconds = timeInSeconds;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		
		// Two digits is only a minimum, so 100 hours prints as "100".
		result.append(getTwodigits(hours)).append(":");
		result.append(getTwodigits(minutes)).append(":");
		result.append(getTwodigits(seconds)).append(",").append(String.format("%03d", milliseconds));
		
		return result.toString();
	}

	private String getTwodigits (long value){		
		return (value < 10 ? "0" : "") + value;
	}
	
	public long getHours() {
		return hours;
	}

	public long getMinutes() {
		return minutes;
	}

	public long getSeconds() {
		return seconds;
	}

	public long getMilliseconds() {
		return milliseconds;
	}
}
