/*
 * Accumulates a count, a total and a maximum of millisecond durations and renders them as a
 * SUMMARY segment for a benchmark line. render reads the current totals without resetting them, so
 * more add calls can follow.
 */
package com.siemens.polarion.rt.benchmarks;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public class RtBenchmarkSummary
{
    private static final String TIME_FORMAT = "HH:mm:ss.SSS";
    private int count = 0;
    private long accumulatedTime = 0;
    private long longest = 0;
    private @NotNull String longestInfo = "";

    public void add( long time, final @NotNull String info )
    {
        // Negative inputs count by their magnitude, so the totals and the maximum stay
        // non-negative.
        time = Math.abs( time );

        // The strict comparison keeps the info of the first duration when later ones tie with the
        // longest.
        if( time > longest )
        {
            longest = time;
            longestInfo = info;
        }

        ++count;
        accumulatedTime += time;
    }

    public @NotNull String render()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append( ";SUMMARY" );
        sb.append( ";COUNT:" );
        sb.append( RtBenchmark.adjustStringToMinimalLength( String.valueOf( count ), 5 ) );
        sb.append( ";AVERAGE_TIME:" );
        // Quoted and padded to 12, the length of a formatted HH:mm:ss.SSS value.
        sb.append( "\"" + RtBenchmark.adjustStringToMinimalLength( renderAverageTime(), 12 ) + "\"" );
        sb.append( ";LONGEST:" );
        sb.append( "\"" + RtBenchmark.adjustStringToMinimalLength( durationFormatter().format( longest ), 12 ) + "\"" );
        sb.append( ";LONGEST_INFO:" );
        sb.append( RtBenchmark.adjustStringToMinimalLength( longestInfo, 30 ) );
        return sb.toString();
    }

    public @NotNull String renderAverageTime()
    {
        return durationFormatter().format( getAverageTime() );
    }

    public @NotNull DateFormat durationFormatter()
    {
        final DateFormat formatter = new SimpleDateFormat( TIME_FORMAT, Locale.getDefault() );
        // UTC removes any offset, so 90061 ms renders as "00:01:30.061" in every default time
        // zone.
        formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return formatter;
    }

    public long getAverageTime()
    {
        // Integer division truncates: durations 10, 20 and 25 average to 55 / 3 = 18; with no
        // durations the average is 0 rather than a division error.
        return count == 0 ? 0 : (accumulatedTime / count);
    }

    public int getCount()
    {
        return count;
    }

    public long getAccumulatedTime()
    {
        return accumulatedTime;
    }

    public long getLongest()
    {
        return longest;
    }

    public @NotNull String getLongestInfo()
    {
        return longestInfo;
    }
}
