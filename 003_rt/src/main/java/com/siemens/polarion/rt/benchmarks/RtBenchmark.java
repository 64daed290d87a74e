/*
 * Turns benchmark events into single debug log lines. Each line begins with a padded
 * ACTION/WHAT/NAME title. It then continues with either a TIME segment built by RtBenchmarkTime or
 * a SUMMARY segment built by RtBenchmarkSummary. Callers time a sequence of steps by keeping the
 * RtBenchmarkTime returned from log and passing it back as the start of the next log call. When
 * debug logging is off, all text building is skipped, but the returned times are still created.
 */
package com.siemens.polarion.rt.benchmarks;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RtBenchmark
{
    /**
     * Labels shown in the ACTION column; each is at most 21 characters, so all fit the
     * 23-character padding without widening the column.
     */
    public enum Actions
    {
        COLLECTING("Collecting"),
        COLLECTING_BRANCH_SVN("Collecting branch svn"),
        COLLECTING_BRANCH_GIT("Collecting branch git"),
        PARSING("Parsing"),
        COLLECTING_FILES_SVN("Collecting files svn"),
        COLLECTING_FILES_GIT("Collecting files git"),
        REQUEST_LINKS("Requesting links");

        @NotNull
        private final String name;

        Actions( final @NotNull String name )
        {
            this.name = name;
        }

        @NotNull
        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Labels shown in the WHAT column; the longest, "file cumulated info", has 19 characters,
     * below the 25-character padding.
     */
    public enum What
    {
        STARTED("started"),
        INITIALIZED("initialized"),
        All_BRANCHES_DONE("all branches done"),
        CLEANUP("clean up"),
        OVERVIEW("overview"),
        LAST_REVISION_LOADED("last revision loaded"),
        HEAD_REVISION_PROCESSED("head revision processed"),
        LAST_REVISION_PROCESSED("last revision processed"),
        CHANGED_COLLECTED("changes collected"),
        LAST_REVISION_SAVED("last revision saved"),
        FILE_PARSED("file parsed"),
        FILE_COLLECTED("file collected"),
        FILE_LOADED("file loaded"),
        FILE_CUMULATED_INFO("file cumulated info");

        @NotNull
        private final String name;

        What( final @NotNull String name )
        {
            this.name = name;
        }

        @NotNull
        @Override
        public String toString()
        {
            return name;
        }
    }

    private static final Logger log = Logger.getLogger( RtBenchmark.class );

    /**
     * Logs the time elapsed since startTime, then creates the returned time after rendering, so
     * the next step's measurement starts after the logging work. This method and createTime both
     * lock on RtBenchmark.class, so concurrent callers run them one at a time.
     */
    public static synchronized @NotNull RtBenchmarkTime log( final @NotNull Actions action, final @NotNull What what, final @NotNull String name, final @Nullable RtBenchmarkTime startTime )
    {
        renderTimelog( action, what, name, startTime );

        return RtBenchmark.createTime();
    }

    /**
     * Stamps the current moment and logs it as the start, so the line shows the present time with
     * a duration near zero; the same time is returned for timing the following step.
     */
    public static @NotNull RtBenchmarkTime logActual( final @NotNull Actions action, final @NotNull What what, final @NotNull String info )
    {
        final RtBenchmarkTime newTime = RtBenchmark.createTime();
        log( action, what, info, newTime );
        return newTime;
    }

    /**
     * Passing null renders the TIME segment with blank columns in place of a start time and
     * durations.
     */
    public static void log( final @NotNull Actions action, final @NotNull What what, final @NotNull String name )
    {
        RtBenchmark.log( action, what, name, null );
    }

    public static void logSummary( final @NotNull Actions action, final @NotNull What what, final @NotNull String name, final @NotNull RtBenchmarkSummary summary )
    {
        renderSummarylog( action, what, name, summary );
    }

    private static void renderTimelog( final @NotNull Actions action,
                                       final @NotNull What what,
                                       final @NotNull String name,
                                       final @Nullable RtBenchmarkTime startTime )
    {
        // Checked before any StringBuilder or date formatting, so disabled debug output costs only
        // this test.
        if( !log.isDebugEnabled() )
        {
            return;
        }

        final StringBuilder sb = new StringBuilder();
        renderTitle( sb, action.toString(), what.toString(), name );
        processTime( sb, startTime );

        log( sb.toString() );
    }

    private static void renderSummarylog( final @NotNull Actions action,
                                          final @NotNull What what,
                                          final @NotNull String name,
                                          final @NotNull RtBenchmarkSummary summary )
    {
        if( !log.isDebugEnabled() )
        {
            return;
        }

        final StringBuilder sb = new StringBuilder();
        renderTitle( sb, action.toString(), what.toString(), name );
        renderCumulative( sb, summary );

        log( sb.toString() );
    }

    private static void log( final @NotNull String text )
    {
        log.debug( text );
    }

    /**
     * Padding keeps the columns aligned across lines; a value longer than its width is appended
     * whole, not cut.
     */
    private static void renderTitle( final @NotNull StringBuilder sb, final @NotNull String action, final @NotNull String what, final @NotNull String name )
    {
        sb.append( "ACTION:" );
        sb.append( adjustStringToMinimalLength( action, 23 ) );
        sb.append( ";WHAT:" );
        sb.append( adjustStringToMinimalLength( what, 25 ) );
        sb.append( ";NAME:" );
        sb.append( adjustStringToMinimalLength( name, 35 ) );
    }

    private static void processTime( final @NotNull StringBuilder sb, final @Nullable RtBenchmarkTime startTime )
    {
        // the render methods append to sb themselves
        if( startTime == null )
        {
            RtBenchmarkTime.renderEmptyTime( sb );
        }
        else
        {
            startTime.renderWithCurrent( sb );
        }
    }

    private static void renderCumulative( final @NotNull StringBuilder sb, final @NotNull RtBenchmarkSummary bmCumulative )
    {
        sb.append( bmCumulative.render() );
    }

    /**
     * Builds a format such as "%1$-23s", which left-aligns the string and pads it with trailing
     * spaces; for example "Parsing" (7 characters) at width 23 gets 16 spaces.
     */
    public static @NotNull String adjustStringToMinimalLength( final @NotNull String string, int minimalLength )
    {
        return String.format( "%1$-" + minimalLength + "s", string );
    }

    /**
     * Returns exactly length spaces, since the empty string is padded to the full width.
     */
    public static @NotNull String createBlankString( int length )
    {
        return adjustStringToMinimalLength( "", length );
    }

    /**
     * Adds the time elapsed since bmTime, read at this call, to the summary under the given info
     * text.
     */
    public static void addToCumulated( final @NotNull RtBenchmarkSummary bmCumulative,
                                       final @NotNull RtBenchmarkTime bmTime,
                                       final @NotNull String info )
    {
        bmCumulative.add( bmTime.getDurationUpToNow(), info );
    }

    public static synchronized @NotNull RtBenchmarkTime createTime()
    {
        return new RtBenchmarkTime();
    }
}
