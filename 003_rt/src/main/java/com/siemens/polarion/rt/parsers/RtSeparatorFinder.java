/*
 * Locates the next separator in a text from a given start index and reports it as an RtLinkToken
 * holding the matched text, its start and its end. The separator is either a fixed substring or
 * the next regex match. The private constructor sets exactly one of content and pattern, and
 * find() picks its search from whichever is set.
 */
package com.siemens.polarion.rt.parsers;

import com.polarion.core.util.ObjectUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class RtSeparatorFinder
{
	@Nullable
	private final String content;

	@Nullable
	private final Pattern pattern;

	private RtSeparatorFinder( @Nullable String content, @Nullable Pattern pattern )
	{
		this.content = content;
		this.pattern = pattern;
	}

	@NotNull
	public static RtSeparatorFinder byContent( @NotNull String content )
	{
		return new RtSeparatorFinder( content, null );
	}

	@NotNull
	public static RtSeparatorFinder byPattern( @NotNull Pattern pattern )
	{
		return new RtSeparatorFinder( null, pattern );
	}

	@NotNull
	public RtLinkToken find( @NotNull String text, int start )
	{
		if ( content != null )
		{
			return findByContent( text, start );
		}
		return findByPattern( text, start );
	}

	@NotNull
	private RtLinkToken findByContent( @NotNull String text, int start )
	{
		final String separator = ObjectUtils.notNull( content );
		// A negative start is clamped to 0 by positionOrStart; e.g. searching "a.b" for "." from
		// -1 gives a token at 1 with end 2.
		final int tokenPosition = text.indexOf( separator, RtSingleLinkParser.positionOrStart( start ) );
		return ( tokenPosition == -1 )
			? RtLinkToken.undefined
			: new RtLinkToken( separator, tokenPosition, tokenPosition + separator.length() );
	}

	@NotNull
	private RtLinkToken findByPattern( @NotNull String text, int start )
	{
		final Matcher matcher = ObjectUtils.notNull( pattern ).matcher( text );
		// Matcher.find(int) resets the matcher and scans from that index, so the match may begin
		// anywhere at or after start.
		final boolean found = matcher.find( RtSingleLinkParser.positionOrStart( start ) );
		return found
			? new RtLinkToken( matcher.group(), matcher.start(), matcher.end() )
			: RtLinkToken.undefined;

	}

}
