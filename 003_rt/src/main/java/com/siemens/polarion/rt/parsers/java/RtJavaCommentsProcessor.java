/*
 * Extracts traceability elements from a parsed Java file. The inner listener, walked over the
 * ANTLR tree, records the package name and calls the inherited enterLinkableContext and
 * exitLinkableContext for each declaration kind that may carry links. initElementBuilder seeds a
 * builder for such a context with three values: the line of the rule's first token, an element
 * type chosen from the rule's class or its first child, and an id. The id is the owner name, a dot
 * and the rendered declaration. Comment text is taken only from block and line comment tokens on
 * lexer channel 2.
 */
package com.siemens.polarion.rt.parsers.java;

import com.polarion.core.util.ObjectUtils;
import com.siemens.polarion.rt.parsers.AbstractRtAntlrCommentsProcessor;
import com.siemens.polarion.rt.parsers.api.RtElementBuilder;
import com.siemens.polarion.rt.parsers.api.RtParsingContext;
import com.siemens.polarion.rt.parsers.api.model.RtLink;
import com.siemens.polarion.rt.parsers.java.antlr.RtAntlrJavaBaseListener;
import com.siemens.polarion.rt.parsers.java.antlr.RtAntlrJavaParser;
import com.siemens.polarion.rt.parsers.model.RtLineNumberPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single use class used for parsing comments of java file, getting info about code elements in format, which is used in
 * traceability system.
 */
public class RtJavaCommentsProcessor extends AbstractRtAntlrCommentsProcessor
{
	/**
	 * Name of package in which parsed element belongs to. Can be empty.
	 */
	@NotNull
	private String packageName = "";

	public RtJavaCommentsProcessor( @NotNull BufferedTokenStream tokens, @NotNull ParseTree tree,
		@NotNull RtParsingContext context )
	{
		super( tokens, tree, context );
	}

	//==============================================================================================================

	@Override
	@Nullable
	protected ParseTreeListener createTreeListener()
	{
		// The listener is an inner class and writes this processor's packageName when the walk
		// reaches the package declaration, so the ids built later depend on that state.
		return new RtAntlrJavaListener();
	}

	/**
	 * This channel number must match the generated lexer; another channel after regenerating the
	 * grammar breaks extraction without any error.
	 */
	@Override
	protected int getCommentsChannel()
	{
		// lexer channel carrying the comment tokens
		return 2;
	}

	@Override
	@Nullable
	protected String getCommentText( @NotNull Token token )
	{
		// token types of the lexer's comment rules; a block comment's closing "*/" is left out, so
		// it does not end up in the message of a link on the comment's last line
		if ( ( token.getType() == RtAntlrJavaParser.COMMENT ) || ( token.getType() == RtAntlrJavaParser.LINE_COMMENT ) )
		{
			return token.getType() == RtAntlrJavaParser.COMMENT ? token.getText().substring( 0, token.getText().length() - 2 ) : token.getText();
		}
		return null;
	}

	@NotNull
	@Override
	protected RtElementBuilder initElementBuilder( @NotNull ParserRuleContext ctx, @NotNull List<RtLink> links )
	{
		// The type is stored by its enum constant's name, e.g. "METHOD", and the given links are
		// added to the new builder.
		return context.create().element() //
			.position( getElementLineNumber( ctx ) ) //
			.type( getElementType( ctx ).name() ) //
			.id( getElementId( ctx ) ) //
			.addLinks( links );
	}

	//==============================================================================================================

	@NotNull
	private RtJavaElementType getElementType( @NotNull ParserRuleContext rule )
	{
		// Enum constants, constructors and static initializers are recognised by the rule itself,
		// while member and type declaration rules are classified by their first child.
		if ( rule instanceof RtAntlrJavaParser.EnumConstantContext )
		{
			return RtJavaElementType.FIELD;
		}

		if ( rule instanceof RtAntlrJavaParser.ConstructorDeclarationContext )
		{
			return RtJavaElementType.CONSTRUCTOR;
		}

		if ( rule instanceof RtAntlrJavaParser.StaticInitializerContext )
		{
			return RtJavaElementType.STATIC_BLOCK;
		}

		final ParseTree child = rule.getChild( 0 );

		if ( ( child instanceof RtAntlrJavaParser.FieldDeclarationContext ) //
			|| ( child instanceof RtAntlrJavaParser.ConstantDeclarationContext ) )
		{
			return RtJavaElementType.FIELD;
		}

		if ( ( child instanceof RtAntlrJavaParser.MethodDeclarationContext ) //
			|| ( child instanceof RtAntlrJavaParser.InterfaceMethodDeclarationContext ) //
			|| ( child instanceof RtAntlrJavaParser.AnnotationTypeElementDeclarationContext ) )
		{
			return RtJavaElementType.METHOD;
		}

		if ( child instanceof RtAntlrJavaParser.ClassDeclarationContext )
		{
			// An enum declaration reaches this point as the first child of a class declaration and
			// is reported as ENUM rather than CLASS.
			if ( child.getChild( 0 ) instanceof RtAntlrJavaParser.EnumDeclarationContext )
			{
				return RtJavaElementType.ENUM;
			}

			return RtJavaElementType.CLASS;
		}

		if ( child instanceof RtAntlrJavaParser.InterfaceDeclarationContext )
		{
			return RtJavaElementType.INTERFACE;
		}

		// Any other shape, such as a member rule whose first child is none of the kinds above, is
		// reported as UNKNOWN.
		return RtJavaElementType.UNKNOWN;
	}

	@NotNull
	private String getElementOwnerName( @NotNull ParserRuleContext node )
	{
		// The walk starts at the parent, so a type declaration is not named by its own identifier
		// here; the owner of a top-level class is just the package.
		ParserRuleContext parent = node.getParent();
		final List<String> classes = new ArrayList<>();

		// Names are collected from the innermost enclosing type outwards and then reversed; e.g.
		// method m in class Inner nested in Outer, in package com.a, gets the owner
		// "com.a.Outer.Inner".
		while ( parent != null )
		{
			if ( ( parent instanceof RtAntlrJavaParser.NormalClassDeclarationContext ) //
				|| ( parent instanceof RtAntlrJavaParser.NormalInterfaceDeclarationContext ) //
				|| ( parent instanceof RtAntlrJavaParser.AnnotationTypeDeclarationContext ) //
				|| ( parent instanceof RtAntlrJavaParser.EnumDeclarationContext ) )
			{
				// identifier token type of the parser
				final TerminalNode token = parent.getToken( RtAntlrJavaParser.Identifier, 0 );

				if ( token != null )
				{
					classes.add( token.getText() );
				}
			}
			parent = parent.getParent();
		}

		if ( !classes.isEmpty() )
		{
			Collections.reverse( classes );

			final String packagePart = packageName.isEmpty() ? "" : packageName + ".";
			return packagePart + String.join( ".", classes );
		}

		// With no enclosing type the owner is the package name, which stays empty when the file
		// declares no package.
		return packageName;
	}

	/**
	 * Gather code element name.
	 * 
	 * @param rule java element
	 * @return name of the element (probably with parameters, thrown exceptions, etc);
	 *         empty in the case of unknown element
	 */
	@NotNull
	private String getElementName( @NotNull ParserRuleContext rule )
	{
		final String renderedName = new RtJavaDeclarationRenderVisitor().visit( rule );
		// A null rendering becomes an empty name, so the id then ends with the dot.
		return renderedName == null ? "" : renderedName;
	}

	@NotNull
	private RtLineNumberPosition getElementLineNumber( @NotNull ParserRuleContext ctx )
	{
		// getStart() is the first token of the rule, so the line is where the declaration's text
		// begins.
		return new RtLineNumberPosition( ctx.getStart().getLine() );
	}

	@NotNull
	private String getElementId( @NotNull ParserRuleContext ctx )
	{
		// E.g. with an empty package and no enclosing type, the id starts with "." followed by the
		// name.
		return getElementOwnerName( ctx ) + "." + getElementName( ctx );
	}

	private class RtAntlrJavaListener extends RtAntlrJavaBaseListener
	{
		@Override
		public void enterPackageName( RtAntlrJavaParser.PackageNameContext ctx )
		{
			// getText() concatenates the tokens of the package name without whitespace, e.g.
			// "com.a".
			packageName = ctx.getText();
		}

		@Override
		public void enterTypeDeclaration( RtAntlrJavaParser.TypeDeclarationContext ctx )
		{
			// Each linkable rule kind has an enter override here and a matching exit override
			// below; adding a kind to only one side would leave the enter and exit calls
			// unbalanced.
			enterLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void enterConstructorDeclaration( RtAntlrJavaParser.ConstructorDeclarationContext ctx )
		{
			enterLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void enterClassMemberDeclaration( RtAntlrJavaParser.ClassMemberDeclarationContext ctx )
		{
			enterLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void enterStaticInitializer( RtAntlrJavaParser.StaticInitializerContext ctx )
		{
			enterLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void enterInterfaceMemberDeclaration( RtAntlrJavaParser.InterfaceMemberDeclarationContext ctx )
		{
			enterLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void enterEnumConstant( RtAntlrJavaParser.EnumConstantContext ctx )
		{
			enterLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void enterAnnotationTypeMemberDeclaration( RtAntlrJavaParser.AnnotationTypeMemberDeclarationContext ctx )
		{
			enterLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		//==============================================================================================================
		//============================================================ EXIT RULES ======================================
		//==============================================================================================================

		@Override
		public void exitTypeDeclaration( RtAntlrJavaParser.TypeDeclarationContext ctx )
		{
			// These exits mirror the enters above one to one, for the same seven rule kinds.
			exitLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void exitConstructorDeclaration( RtAntlrJavaParser.ConstructorDeclarationContext ctx )
		{
			exitLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void exitClassMemberDeclaration( RtAntlrJavaParser.ClassMemberDeclarationContext ctx )
		{
			exitLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void exitStaticInitializer( RtAntlrJavaParser.StaticInitializerContext ctx )
		{
			exitLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void exitInterfaceMemberDeclaration( RtAntlrJavaParser.InterfaceMemberDeclarationContext ctx )
		{
			exitLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void exitEnumConstant( RtAntlrJavaParser.EnumConstantContext ctx )
		{
			exitLinkableContext( ObjectUtils.notNull( ctx ) );
		}

		@Override
		public void exitAnnotationTypeMemberDeclaration( RtAntlrJavaParser.AnnotationTypeMemberDeclarationContext ctx )
		{
			exitLinkableContext( ObjectUtils.notNull( ctx ) );
		}
	}
}
