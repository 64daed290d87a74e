/*
 * Holds a moment in milliseconds and renders a TIME segment with that moment, the time elapsed
 * since it, and the elapsed milliseconds. RtBenchmark calls renderWithCurrent when it has a start
 * and renderEmptyTime when it has none. Both go through renderTime, which writes the same field
 * labels either way.
 */
package com.siemens.polarion.rt.benchmarks;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtBenchmarkTime
{
    private static final String TIME_FORMAT = "HH:mm:ss.SSS";
    private static final String DATE_FORMAT = "dd.MM.yyyy";
    /**
     * Blank widths match the filled fields: the quoted date "dd.MM.yyyy HH:mm:ss.SSS" is 23
     * characters plus two quotes (25), and the quoted duration is 12 plus two (14), so blank and
     * filled lines stay aligned.
     */
    private static final String START_TIME_WHITESPACES = RtBenchmark.adjustStringToMinimalLength( "", 25 );
    private static final String DURATION_WHITESPACES = RtBenchmark.adjustStringToMinimalLength( "", 14 );
    private static final String DURATION_MS_WHITESPACES = RtBenchmark.adjustStringToMinimalLength( "", 12 );
    private static final String QUOTE = "\"";
    private long timeInMillis;

    public RtBenchmarkTime()
    {
        this.timeInMillis = generateCurrentTimeMillis();
    }

    public RtBenchmarkTime( long timeInMillis )
    {
        this.timeInMillis = timeInMillis;
    }

    private long generateCurrentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    public static @NotNull StringBuilder renderEmptyTime( final @NotNull StringBuilder sb )
    {
        return renderTime( sb, null );
    }

    public @NotNull StringBuilder renderWithCurrent( final @NotNull StringBuilder sb )
    {
        return renderTime( sb, this );
    }

    @Override
    public @NotNull String toString()
    {
        final StringBuilder sb = new StringBuilder();
        renderTime( sb, this );

        return sb.toString();
    }

    private static @NotNull StringBuilder renderTime( final @NotNull StringBuilder sb, final @Nullable RtBenchmarkTime bmTime )
    {
        // DURATION and DURATION_MS each read the clock on their own, so the two values come from
        // separate moments and can differ slightly.
        if( bmTime != null )
        {
            sb.append( ";TIME" );
            sb.append( ";START_TIME:" );
            quoteText( sb, bmTime.getDateAsString() );
            sb.append( ";DURATION:" );
            quoteText( sb, bmTime.renderDurationUpToNow() );
            sb.append( ";DURATION_MS:" ).append(
                    RtBenchmark.adjustStringToMinimalLength( bmTime.renderDurationUpToNowMs(), 12 ) );
        }
        else
        {
            sb.append( ";TIME" );
            sb.append( ";START_TIME:" ).append( START_TIME_WHITESPACES );
            sb.append( ";DURATION:" ).append( DURATION_WHITESPACES );
            sb.append( ";DURATION_MS:" ).append( DURATION_MS_WHITESPACES );
        }

        return sb;
    }

    private static @NotNull StringBuilder quoteText( final @NotNull StringBuilder sb, final @NotNull String text )
    {
        return sb.append( QUOTE ).append( text ).append( QUOTE );
    }

    /**
     * Formats the elapsed milliseconds as a time of day in UTC, so 3723004 ms reads
     * "01:02:03.004".
     */
    public @NotNull String renderDurationUpToNow()
    {
        final DateFormat formatter = new SimpleDateFormat( TIME_FORMAT, Locale.getDefault() );
        formatter.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return formatter.format( getDurationUpToNow() );
    }

    private @NotNull String renderDurationUpToNowMs()
    {
        return String.valueOf( getDurationUpToNow() );
    }

    /**
     * The absolute value keeps the duration positive if the stored time lies after the current
     * clock reading.
     */
    public long getDurationUpToNow()
    {
        return Math.abs( generateCurrentTimeMillis() - timeInMillis );
    }

    /**
     * No time zone is set here, so the start moment is shown in the default zone, while durations
     * are formatted in UTC.
     */
    private @NotNull String getDateAsString()
    {
        final SimpleDateFormat sdfDate = new SimpleDateFormat( DATE_FORMAT + " " + TIME_FORMAT, Locale.getDefault() );
        return sdfDate.format( timeInMillis );
    }

    public long getTimeInMillis()
    {
        return timeInMillis;
    }
}
