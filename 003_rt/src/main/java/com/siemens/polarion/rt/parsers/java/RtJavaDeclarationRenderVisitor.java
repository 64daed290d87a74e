/*
 * Builds a short text label for a Java declaration node in the ANTLR parse tree. Type declarations
 * and enum constants give their identifier, and fields and constants give the name of their first
 * declarator. Static initializers give a fixed marker. Methods, constructors and annotation
 * elements give their name followed by parameter text in parentheses. That parameter text comes
 * from the default child traversal: visitTerminal returns each token's text, and aggregateResult
 * joins the non-null results with single spaces. Subtrees whose visit returns null, namely
 * variable declarator ids and type arguments, leave nothing in the joined text.
 */
package com.siemens.polarion.rt.parsers.java;

import com.siemens.polarion.rt.parsers.java.antlr.RtAntlrJavaBaseVisitor;
import com.siemens.polarion.rt.parsers.java.antlr.RtAntlrJavaParser;

import java.util.List;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Small visitor that collects declaration information for various Java declarations
 */
public class RtJavaDeclarationRenderVisitor extends RtAntlrJavaBaseVisitor<String>
{
	@Override
	public String visitNormalClassDeclaration(RtAntlrJavaParser.NormalClassDeclarationContext ctx)
	{
		return ctx.Identifier().getText();
	}

	@Override
	public String visitEnumDeclaration(RtAntlrJavaParser.EnumDeclarationContext ctx)
	{
		return ctx.Identifier().getText();
	}

	@Override
	public String visitNormalInterfaceDeclaration(RtAntlrJavaParser.NormalInterfaceDeclarationContext ctx)
	{
		return ctx.Identifier().getText();
	}

	@Override
	public String visitAnnotationTypeDeclaration(RtAntlrJavaParser.AnnotationTypeDeclarationContext ctx)
	{
		return ctx.Identifier().getText();
	}

	@Override
	public String visitMethodVariableDeclaratorId(RtAntlrJavaParser.MethodVariableDeclaratorIdContext ctx)
	{
		// Returning null removes this whole subtree from the joined parameter text, because
		// aggregateResult skips null results.
		return null;
	}

	@Override
	public String visitTypeArguments(RtAntlrJavaParser.TypeArgumentsContext ctx)
	{
		// Returning null keeps generic arguments out of the label in the same way.
		return null;
	}

	@Override
	public String visitEnumConstant(RtAntlrJavaParser.EnumConstantContext ctx)
	{
		return ctx.Identifier().getText();
	}

	@Override
	public String visitStaticInitializer(RtAntlrJavaParser.StaticInitializerContext ctx)
	{
		return "[static block]";
	}

	@Override
	public String visitFieldDeclaration(RtAntlrJavaParser.FieldDeclarationContext ctx)
	{
		// Only the first declarator names the label, so "int a, b;" renders as "a". An empty
		// declarator list renders as "".
		List<RtAntlrJavaParser.VariableDeclaratorContext> variablesList = ctx.variableDeclaratorList().variableDeclarator();
		if (!variablesList.isEmpty()) {
			return variablesList.get(0).variableDeclaratorId().Identifier().getText();
		}
		return "";
	}

	@Override
	public String visitConstantDeclaration(RtAntlrJavaParser.ConstantDeclarationContext ctx)
	{
		List<RtAntlrJavaParser.VariableDeclaratorContext> variablesList = ctx.variableDeclaratorList().variableDeclarator();
		if (!variablesList.isEmpty()) {
			return variablesList.get(0).variableDeclaratorId().Identifier().getText();
		}
		return "";
	}

	@Override
	public String visitAnnotationTypeElementDeclaration(RtAntlrJavaParser.AnnotationTypeElementDeclarationContext ctx)
	{
		RtAntlrJavaParser.FormalParameterListContext params = ctx.formalParameterList();
		// The parameter list is optional in the parse tree; when it is absent the label is the
		// name followed by "()".
		return ctx.Identifier().getText() + "(" + (params == null ? "" : params.accept(this)) + ")";
	}

	@Override
	public String visitConstructorDeclaration(RtAntlrJavaParser.ConstructorDeclarationContext ctx)
	{
		RtAntlrJavaParser.FormalParameterListContext parameterList = ctx.constructorDeclarator().formalParameterList();
		// A constructor without parameters has a null list and renders as "Name()". Otherwise the
		// list's tokens are joined by aggregateResult.
		String parametersStr = parameterList == null ? "" : parameterList.accept(this);
		return ctx.constructorDeclarator().simpleTypeName().Identifier().getText() + "(" + parametersStr + ")";
	}

	@Override
	public String visitMethodDeclaration(RtAntlrJavaParser.MethodDeclarationContext ctx)
	{
		RtAntlrJavaParser.FormalParameterListContext parameterList = ctx.methodHeader().methodDeclarator().formalParameterList();
		String parametersStr = parameterList == null ? "" : parameterList.accept(this);
		return ctx.methodHeader().methodDeclarator().Identifier().getText() + "(" + parametersStr + ")";
	}

	@Override
	public String visitInterfaceMethodDeclaration(RtAntlrJavaParser.InterfaceMethodDeclarationContext ctx)
	{
		RtAntlrJavaParser.FormalParameterListContext parameterList = ctx.methodHeader().methodDeclarator().formalParameterList();
		String parametersStr = parameterList == null ? "" : parameterList.accept(this);
		return ctx.methodHeader().methodDeclarator().Identifier().getText() + "(" + parametersStr + ")";
	}

	/**
	 * Every token reached by the default traversal contributes its raw text, including punctuation
	 * such as commas.
	 */
	@Override
	public String visitTerminal(TerminalNode node)
	{
		return node.getText();
	}

	@Override
	protected String aggregateResult(String aggregate, String nextResult)
	{
		// The default result starts as null, so the first non-null child becomes the aggregate
		// unchanged. For example, null plus "int" gives "int", and "int" plus "," gives "int ,".
		if (aggregate == null) {
			return nextResult;
		}
		if (nextResult == null) {
			return aggregate;
		}
		return aggregate + ' ' + nextResult;
	}
}
