/*
 * Splits a duration in milliseconds into hours, minutes, seconds and milliseconds in the
 * constructor, and toString prints them as HH:MM:SS,mmm.
 */
package fr.quanenix.finances.cp.dsc.utils;

public class SimpleIntervalParser {
  long hours = 0;
  long minutes = 0;
  long seconds = 0;
  long milliseconds = 0;
  
  public SimpleIntervalParser(long interval) {
    // Example: 3723004 gives 3723 s and 4 ms, then 1 h, 2 min and 3 s, printed 01:02:03,004; hours
    // are not wrapped at 24.
    long timeInSeconds = interval / 1000;
    milliseconds = interval - (1000 * timeInSeconds);
    hours = timeInSeconds / (3600);
    timeInSeconds = timeInSeconds - (hours * 3600);
    minutes = timeInSeconds / 60;
    timeInSeconds = timeInSeconds - (minutes * 60);
    seconds = timeInSeconds;
  }
  
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append(getTwodigits(hours)).append(":");
    result.append(getTwodigits(minutes)).append(":");
    result.append(getTwodigits(seconds)).append(",").append(String.format("%03d", milliseconds));
    return result.toString();
  }
  private String getTwodigits(long value) {
    return ((value < 10) ? "0" : "") + value;
  }
}
