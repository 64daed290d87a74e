/*
 * Turns one link string into an RtLinkImpl. The text is split on whitespace into a role section, a
 * work item section and a trailing message. The work item section is then read either as an
 * http(s) URL or in the default form project/id:revision. Both readers build an
 * RtObjectReferenceImpl, and it is kept only if its id matches workItemIdPattern. Otherwise, as
 * with URL errors, a parse error is logged through the context at the link's position and null is
 * returned. A project id that is not given falls back to the context's project.
 */
package com.siemens.polarion.rt.parsers;

import com.polarion.core.util.ObjectUtils;
import com.polarion.core.util.StringUtils;
import com.siemens.polarion.rt.parsers.api.RtParsingContext;
import com.siemens.polarion.rt.parsers.api.model.RtObjectReference;
import com.siemens.polarion.rt.parsers.api.model.RtObjectType;
import com.siemens.polarion.rt.parsers.api.model.RtPosition;
import com.siemens.polarion.rt.parsers.model.RtLinkImpl;
import com.siemens.polarion.rt.parsers.model.RtObjectReferenceImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parses polarion work item links (single link from whole text)
 */
public class RtSingleLinkParser
{
	// @formatter:off

	/**
	 * Url format
	 */
	private static final String httpProtocolPrefix = "http://";
	private static final String httpsProtocolPrefix = "https://";

	/**
	 * Whitespaces in the end separate message part of text in format [work item link] [message]
	 */
	private static final Pattern whitespaces = Pattern.compile( "\\s+" );

	/**
	 * Needed for separating individual parameters of url query
	 */
	private static final Pattern queryParamsSeparator = Pattern.compile( "&" );

	/**
	 * Pattern for single work item id (without project id)
	 */
	private static final Pattern workItemIdPattern = Pattern.compile( "[\\w\\.\\-@]+-[\\d]+" );

	/**
	 * Separators used in default form of link [<role>.][project/]<work item id>:<revision>
	 */
	private static final RtSeparatorFinder rolePrefixFinder = RtSeparatorFinder.byContent( "." );
	/**
	 * Matches a run of one or more whitespace characters, so "a  \tb" is split only once, between
	 * a and b.
	 */
	private static final RtSeparatorFinder whitespaceFinder = RtSeparatorFinder.byPattern( whitespaces );
	private static final RtSeparatorFinder projectSuffixFinder = RtSeparatorFinder.byContent( "/" );
	/**
	 * These two are applied only to the URL path: the project id is the text between the end of
	 * "project/" and the start of "/workitem".
	 */
	private static final RtSeparatorFinder urlProjectPrefixFinder = RtSeparatorFinder.byContent( "project/" );
	private static final RtSeparatorFinder urlWiSuffixFinder = RtSeparatorFinder.byContent( "/workitem" );
	private static final RtSeparatorFinder revisionPrefixFinder = RtSeparatorFinder.byContent( ":" );

	// @formatter:on

	private static final RtLinkPartFinder roleFinder = new RtLinkPartFinder( rolePrefixFinder, null );
	private static final RtLinkPartFinder projectFinder = new RtLinkPartFinder( null, projectSuffixFinder );
	private static final RtLinkPartFinder revisionFinder = new RtLinkPartFinder( revisionPrefixFinder, null );

	@NotNull
	private final String text;

	@NotNull
	private final RtPosition position;

	@NotNull
	private final RtParsingContext context;

	//==============================================================================================================

	/**
	 * @param text string containing link, e.g. [role.][project/]<work item id>[:revision]
	 */
	public RtSingleLinkParser( @NotNull String text, @NotNull RtPosition position, @NotNull RtParsingContext context )
	{
		this.text = text;
		this.position = position;
		this.context = context;
	}

	//==============================================================================================================

	/**
	 * <p>
	 * Note: It is still possible that some invalid links could be parsed.
	 * Anyway, caption of locator prefixes cannot contain invalid symbols (whitespaces) and dots, so valid link
	 * cannot contain extra dots or whitespaces in it's url part.
	 * </p>
	 * 
	 * @return RtLinkImpl made from this.text.
	 */
	@Nullable
	public RtLinkImpl parse()
	{
		RtLinkImpl link = null;

		// The second search starts at the end of the first whitespace run. E.g. in "verifies
		// TST/TST-42:7 checks login" the runs are at 8..9 and 21..22, giving role section
		// "verifies", work item section "TST/TST-42:7" and message "checks login".
		final RtLinkToken beforeWiWhitespace = whitespaceFinder.find( text, 0 );
		final RtLinkToken afterWiWhitespace = whitespaceFinder.find( text, beforeWiWhitespace.getEnd() );

		// If a token position is negative, positionOrStart and positionOrDefault turn it into 0 or
		// the text length, so these substrings stay in range.
		final String roleSection = text.substring( 0, positionOrStart( beforeWiWhitespace.getStart() ) );
		final String wiSection = text.substring(
			positionOrStart( beforeWiWhitespace.getEnd() ),
			positionOrDefault( afterWiWhitespace.getStart(), text.length() ) );
		// The message is everything after the second whitespace run, trimmed; if no second run is
		// found, the message is empty.
		final String message = afterWiWhitespace.isDefined() ? text.substring(
			afterWiWhitespace.getEnd(),
			text.length() ).trim() : "";

		final RtLinkPart rolePart = roleFinder.find( roleSection, 0 );

		RtObjectReferenceImpl objectReference;
		//========== Form http(s)://some.polarion.host/polarion/#/project/projectId/workitem?id=TST-10000&revision=0 ==========
		if ( wiSectionHasUrlFormat( wiSection ) )
		{
			objectReference = parseUrlFormatObjectReference( wiSection );
		}
		//========== Default form (role.)?project/workItemId:revision, role and revision are optional ==========
		else
		{
			objectReference = parseDefaultFormObjectReference( wiSection );
		}

		// Only a reference whose id passes isValidObjectReference becomes a link; the role and
		// message are attached after it is built.
		if ( isValidObjectReference( objectReference ) )
		{
			link = new RtLinkImpl( position, ObjectUtils.notNull( objectReference ) );
			link.setRole( rolePart.getElement().getContent() );
			link.appendMessage( message );
		}
		return link;
	}

	private boolean isValidObjectReference( @Nullable RtObjectReferenceImpl reference )
	{
		if ( reference == null )
		{
			return false;
		}
		String wiId = reference.getObjectId();
		// matches() requires the whole id to fit, e.g. "TST-42" and "my.proj-7" pass while "TST",
		// "TST-" and "TST-42a" fail and are logged.
		if ( wiId.isEmpty() == false && workItemIdPattern.matcher( wiId ).matches() )
		{
			return true;
		}
		logWarning( "Work item id does not match pattern " + workItemIdPattern );
		return false;
	}

	@Nullable
	private RtObjectReferenceImpl parseDefaultFormObjectReference( @NotNull String section )
	{
		final RtLinkPart projectPart = projectFinder.find( section, 0 );
		// The revision search starts at the project part's end, so only text after the project
		// part can be taken as the revision.
		final RtLinkPart revisionPart = revisionFinder.find( section, projectPart.end() );
		final int wiPartStart = positionOrStart( projectPart.end() );
		final int wiPartEnd = positionOrDefault( revisionPart.start(), section.length() );
		// The id is the trimmed text between the project part's end (or 0) and the revision part's
		// start (or the section end); e.g. in "TST/TST-42:7" with bounds 4 and 10 the id is
		// "TST-42".
		final String wiId = section.substring( wiPartStart, wiPartEnd ).trim();
		final String projectId = getDefinedOrDefaultProjectId( projectPart.getElement().getContent() );

		return new RtObjectReferenceImpl(
			RtObjectType.WORK_ITEM,
			projectId,
			wiId,
			revisionPart.getElement().getContent() );
	}

	//==============================================================================================================

	@Nullable
	private RtObjectReferenceImpl parseUrlFormatObjectReference( @NotNull String section )
	{
		try
		{
			section = section.replace("/#/","/redirect/");
			final URL wiUrl = new URL( section );
			final String path = wiUrl.getPath();
			final RtLinkToken projectPrefix = urlProjectPrefixFinder.find( path, 0 );
			final RtLinkToken wiSuffix = urlWiSuffixFinder.find( path, projectPrefix.getEnd() );

			String projectId = null;
			// Both markers must be found, and "/workitem" is searched only after "project/"; for
			// the path above projectId is "TST".
			if ( projectPrefix.isDefined() && wiSuffix.isDefined() )
			{
				projectId = path.substring( projectPrefix.getEnd(), wiSuffix.getStart() );
			}
			else
			{
				logMalformedUrlWarning();
				return null;
			}

			final Map<String, String> parameters = queryToMap( wiUrl.getQuery() );

			// A missing id becomes an empty string, which isValidObjectReference then rejects; a
			// missing revision stays null.
			final String id = StringUtils.getEmptyIfNull( parameters.get( "id" ) );
			final String revision = parameters.get( "revision" );

			return new RtObjectReferenceImpl( RtObjectType.WORK_ITEM, projectId, id, revision );
		}
		catch ( MalformedURLException e )
		{
			logMalformedUrlWarning();
			return null;
		}
	}

	//==============================================================================================================

	private boolean wiSectionHasUrlFormat( @NotNull String section )
	{
		if ( section.startsWith( httpProtocolPrefix ) || section.startsWith( httpsProtocolPrefix ) )
		{
			return true;
		}
		return false;
	}

	private void logWarning( String message )
	{
		// Every warning carries the whole link text and is reported at the link's position,
		// attributed to this class.
		context.logParseError(
			position,
			"Link " + text + " is malformed. " + message,
			RtSingleLinkParser.class );
	}

	private void logMalformedUrlWarning()
	{
		logWarning( "Workitem url is malformed. Expected format is http://polarion.server/polarion/#/project/someProject/workitem?id=TST-10001" );
	}

	@NotNull
	private String getDefinedOrDefaultProjectId( @Nullable String definedProjectId )
	{
		// Only null falls back to the context's project; an empty id that is given is kept as it
		// is.
		return ( definedProjectId == null ) ? context.getProjectId() : definedProjectId;
	}

	//==============================================================================================================

	@NotNull
	private Map<String, String> queryToMap( @Nullable String query )
	{
		final Map<String, String> parameters = new HashMap<>();
		// URL without query part has no parameters
		if ( query == null )
		{
			return parameters;
		}
		// Each "&"-separated parameter is cut at its first "=", so "id=A=B" yields the value
		// "A=B". Values are not URL-decoded, and a repeated key keeps its last value.
		Stream.of( queryParamsSeparator.split( query ) ).forEach( param ->
		{
			final int equalsPosition = param.indexOf( '=' );
			if ( equalsPosition >= 0 )
			{
				parameters.put( param.substring( 0, equalsPosition ), param.substring( equalsPosition + 1, param.length() ) );
			}
			else
			{
				parameters.put( "param", null );
			}
		} );
		return parameters;
	}

	//==============================================================================================================

	/**
	 * @param position int
	 * @param defaultPosition int
	 * @return position if it's a honest position in string (position >= 0), defaultPosition otherwise
	 */
	public static int positionOrDefault( int position, int defaultPosition )
	{
		// E.g. positionOrDefault(-1, 12) returns 12 and positionOrDefault(3, 12) returns 3.
		return ( position < 0 ) ? defaultPosition : position;
	}

	/**
	 * @param position int
	 * @return position if it's a honest position in string (position >= 0), 0 otherwise
	 */
	public static int positionOrStart( int position )
	{
		return ( position < 0 ) ? 0 : position;
	}
}
