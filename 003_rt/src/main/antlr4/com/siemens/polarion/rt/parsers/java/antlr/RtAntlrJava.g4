/*
 * Java SE 8 grammar for the RT Java parser, written after the syntax of chapter 19 of the Java
 * Language Specification (Java SE 8 edition), whose rule names it keeps where the parser's code
 * uses them. Departures from the chapter:
 * - left recursion is removed: primaries are a start followed by accesses (field, method, array,
 *   method reference, qualified instance creation), and the binary operator levels use ANTLR's
 *   direct left recursion;
 * - alternatives that are ambiguous or need long look-ahead are merged: type variables into class
 *   types, enum constant names into constant expressions, the if-then forms into one rule (so no
 *   StatementNoShortIf), statement expressions into expression, and the assignment's left-hand
 *   side into conditionalExpression;
 * - '<<', '>>' and '>>>' are no tokens: the shift operators are matched as single '<' and '>'
 *   tokens, so that nested type arguments ("List<List<String>>") parse;
 * - methodVariableDeclaratorId names method, constructor and lambda parameters; fields and local
 *   variables keep variableDeclaratorId;
 * - annotationTypeElementDeclaration takes an optional formalParameterList between its
 *   parentheses, and packageName is a flat "Identifier ('.' Identifier)*".
 * Every literal of the parser rules is a lexer rule's, so token types follow the order of the lexer
 * rules; RtJavaCommentsProcessor reads the comments on channel 2.
 */
grammar RtAntlrJava;

// ============================== Productions from §3 (Lexical Structure) ==============================

literal
    : IntegerLiteral
    | FloatingPointLiteral
    | BooleanLiteral
    | CharacterLiteral
    | StringLiteral
    | NullLiteral
    ;

// ============================== Productions from §4 (Types, Values, and Variables) ==============================

primitiveType
    : annotation* numericType
    | annotation* 'boolean'
    ;

numericType
    : integralType
    | floatingPointType
    ;

integralType
    : 'byte'
    | 'short'
    | 'int'
    | 'long'
    | 'char'
    ;

floatingPointType
    : 'float'
    | 'double'
    ;

// ClassOrInterfaceType and TypeVariable have the same form; both are classOrInterfaceType here.
referenceType
    : classOrInterfaceType dims?
    | primitiveType dims
    ;

classOrInterfaceType
    : classType
    ;

classType
    : annotation* Identifier typeArguments? ('.' annotation* Identifier typeArguments?)*
    ;

interfaceType
    : classType
    ;

arrayType
    : primitiveType dims
    | classOrInterfaceType dims
    ;

dims
    : annotation* '[' ']' (annotation* '[' ']')*
    ;

typeParameter
    : typeParameterModifier* Identifier typeBound?
    ;

typeParameterModifier
    : annotation
    ;

typeBound
    : 'extends' classOrInterfaceType additionalBound*
    ;

additionalBound
    : '&' interfaceType
    ;

typeArguments
    : '<' typeArgumentList '>'
    ;

typeArgumentList
    : typeArgument (',' typeArgument)*
    ;

typeArgument
    : referenceType
    | wildcard
    ;

wildcard
    : annotation* '?' wildcardBounds?
    ;

wildcardBounds
    : 'extends' referenceType
    | 'super' referenceType
    ;

// ============================== Productions from §6 (Names) ==============================

// Used by the package declaration only, so that entering it sees the file's whole package name.
packageName
    : Identifier ('.' Identifier)*
    ;

typeName
    : Identifier ('.' Identifier)*
    ;

packageOrTypeName
    : Identifier ('.' Identifier)*
    ;

expressionName
    : Identifier ('.' Identifier)*
    ;

methodName
    : Identifier
    ;

// ============================== Productions from §7 (Packages) ==============================

compilationUnit
    : packageDeclaration? importDeclaration* typeDeclaration* EOF
    ;

packageDeclaration
    : packageModifier* 'package' packageName ';'
    ;

packageModifier
    : annotation
    ;

importDeclaration
    : singleTypeImportDeclaration
    | typeImportOnDemandDeclaration
    | singleStaticImportDeclaration
    | staticImportOnDemandDeclaration
    ;

singleTypeImportDeclaration
    : 'import' typeName ';'
    ;

typeImportOnDemandDeclaration
    : 'import' packageOrTypeName '.' '*' ';'
    ;

// TypeName '.' Identifier, written out: typeName followed by '.' Identifier would let every other
// use of typeName look ahead as if it could end an import.
singleStaticImportDeclaration
    : 'import' 'static' Identifier ('.' Identifier)* '.' Identifier ';'
    ;

staticImportOnDemandDeclaration
    : 'import' 'static' typeName '.' '*' ';'
    ;

typeDeclaration
    : classDeclaration
    | interfaceDeclaration
    | ';'
    ;

// ============================== Productions from §8 (Classes) ==============================

classDeclaration
    : normalClassDeclaration
    | enumDeclaration
    ;

normalClassDeclaration
    : classModifier* 'class' Identifier typeParameters? superclass? superinterfaces? classBody
    ;

classModifier
    : annotation
    | 'public'
    | 'protected'
    | 'private'
    | 'abstract'
    | 'static'
    | 'final'
    | 'strictfp'
    ;

typeParameters
    : '<' typeParameterList '>'
    ;

typeParameterList
    : typeParameter (',' typeParameter)*
    ;

superclass
    : 'extends' classType
    ;

superinterfaces
    : 'implements' interfaceTypeList
    ;

interfaceTypeList
    : interfaceType (',' interfaceType)*
    ;

classBody
    : '{' classBodyDeclaration* '}'
    ;

classBodyDeclaration
    : classMemberDeclaration
    | instanceInitializer
    | staticInitializer
    | constructorDeclaration
    ;

classMemberDeclaration
    : fieldDeclaration
    | methodDeclaration
    | classDeclaration
    | interfaceDeclaration
    | ';'
    ;

fieldDeclaration
    : fieldModifier* unannType variableDeclaratorList ';'
    ;

fieldModifier
    : annotation
    | 'public'
    | 'protected'
    | 'private'
    | 'static'
    | 'final'
    | 'transient'
    | 'volatile'
    ;

variableDeclaratorList
    : variableDeclarator (',' variableDeclarator)*
    ;

variableDeclarator
    : variableDeclaratorId ('=' variableInitializer)?
    ;

variableDeclaratorId
    : Identifier dims?
    ;

// Names a parameter of a method, constructor or lambda.
methodVariableDeclaratorId
    : Identifier dims?
    ;

variableInitializer
    : expression
    | arrayInitializer
    ;

unannType
    : unannPrimitiveType
    | unannReferenceType
    ;

unannPrimitiveType
    : numericType
    | 'boolean'
    ;

unannReferenceType
    : unannClassOrInterfaceType dims?
    | unannArrayType
    ;

unannClassOrInterfaceType
    : unannClassType
    ;

unannClassType
    : Identifier typeArguments? ('.' annotation* Identifier typeArguments?)*
    ;

unannArrayType
    : unannPrimitiveType dims
    ;

methodDeclaration
    : methodModifier* methodHeader methodBody
    ;

methodModifier
    : annotation
    | 'public'
    | 'protected'
    | 'private'
    | 'abstract'
    | 'static'
    | 'final'
    | 'synchronized'
    | 'native'
    | 'strictfp'
    ;

methodHeader
    : result methodDeclarator throws_?
    | typeParameters annotation* result methodDeclarator throws_?
    ;

result
    : unannType
    | 'void'
    ;

methodDeclarator
    : Identifier '(' formalParameterList? ')' dims?
    ;

formalParameterList
    : formalParameters ',' lastFormalParameter
    | lastFormalParameter
    | receiverParameter
    ;

formalParameters
    : formalParameter (',' formalParameter)*
    | receiverParameter (',' formalParameter)*
    ;

formalParameter
    : variableModifier* unannType methodVariableDeclaratorId
    ;

variableModifier
    : annotation
    | 'final'
    ;

lastFormalParameter
    : variableModifier* unannType annotation* '...' methodVariableDeclaratorId
    | formalParameter
    ;

receiverParameter
    : annotation* unannType (Identifier '.')? 'this'
    ;

throws_
    : 'throws' exceptionTypeList
    ;

exceptionTypeList
    : exceptionType (',' exceptionType)*
    ;

exceptionType
    : classType
    ;

methodBody
    : block
    | ';'
    ;

instanceInitializer
    : block
    ;

staticInitializer
    : 'static' block
    ;

constructorDeclaration
    : constructorModifier* constructorDeclarator throws_? constructorBody
    ;

constructorModifier
    : annotation
    | 'public'
    | 'protected'
    | 'private'
    ;

constructorDeclarator
    : typeParameters? simpleTypeName '(' formalParameterList? ')'
    ;

simpleTypeName
    : Identifier
    ;

constructorBody
    : '{' explicitConstructorInvocation? blockStatements? '}'
    ;

explicitConstructorInvocation
    : typeArguments? 'this' '(' argumentList? ')' ';'
    | typeArguments? 'super' '(' argumentList? ')' ';'
    | expressionName '.' typeArguments? 'super' '(' argumentList? ')' ';'
    | primary '.' typeArguments? 'super' '(' argumentList? ')' ';'
    ;

enumDeclaration
    : classModifier* 'enum' Identifier superinterfaces? enumBody
    ;

enumBody
    : '{' enumConstantList? ','? enumBodyDeclarations? '}'
    ;

enumConstantList
    : enumConstant (',' enumConstant)*
    ;

enumConstant
    : enumConstantModifier* Identifier ('(' argumentList? ')')? classBody?
    ;

enumConstantModifier
    : annotation
    ;

enumBodyDeclarations
    : ';' classBodyDeclaration*
    ;

// ============================== Productions from §9 (Interfaces) ==============================

interfaceDeclaration
    : normalInterfaceDeclaration
    | annotationTypeDeclaration
    ;

normalInterfaceDeclaration
    : interfaceModifier* 'interface' Identifier typeParameters? extendsInterfaces? interfaceBody
    ;

interfaceModifier
    : annotation
    | 'public'
    | 'protected'
    | 'private'
    | 'abstract'
    | 'static'
    | 'strictfp'
    ;

extendsInterfaces
    : 'extends' interfaceTypeList
    ;

interfaceBody
    : '{' interfaceMemberDeclaration* '}'
    ;

interfaceMemberDeclaration
    : constantDeclaration
    | interfaceMethodDeclaration
    | classDeclaration
    | interfaceDeclaration
    | ';'
    ;

constantDeclaration
    : constantModifier* unannType variableDeclaratorList ';'
    ;

constantModifier
    : annotation
    | 'public'
    | 'static'
    | 'final'
    ;

interfaceMethodDeclaration
    : interfaceMethodModifier* methodHeader methodBody
    ;

interfaceMethodModifier
    : annotation
    | 'public'
    | 'abstract'
    | 'default'
    | 'static'
    | 'strictfp'
    ;

annotationTypeDeclaration
    : interfaceModifier* '@' 'interface' Identifier annotationTypeBody
    ;

annotationTypeBody
    : '{' annotationTypeMemberDeclaration* '}'
    ;

annotationTypeMemberDeclaration
    : annotationTypeElementDeclaration
    | constantDeclaration
    | classDeclaration
    | interfaceDeclaration
    | ';'
    ;

annotationTypeElementDeclaration
    : annotationTypeElementModifier* unannType Identifier '(' formalParameterList? ')' dims? defaultValue? ';'
    ;

annotationTypeElementModifier
    : annotation
    | 'public'
    | 'abstract'
    ;

defaultValue
    : 'default' elementValue
    ;

annotation
    : normalAnnotation
    | markerAnnotation
    | singleElementAnnotation
    ;

normalAnnotation
    : '@' typeName '(' elementValuePairList? ')'
    ;

elementValuePairList
    : elementValuePair (',' elementValuePair)*
    ;

elementValuePair
    : Identifier '=' elementValue
    ;

elementValue
    : conditionalExpression
    | elementValueArrayInitializer
    | annotation
    ;

elementValueArrayInitializer
    : '{' elementValueList? ','? '}'
    ;

elementValueList
    : elementValue (',' elementValue)*
    ;

markerAnnotation
    : '@' typeName
    ;

singleElementAnnotation
    : '@' typeName '(' elementValue ')'
    ;

// ============================== Productions from §10 (Arrays) ==============================

arrayInitializer
    : '{' variableInitializerList? ','? '}'
    ;

variableInitializerList
    : variableInitializer (',' variableInitializer)*
    ;

// ============================== Productions from §14 (Blocks and Statements) ==============================

block
    : '{' blockStatements? '}'
    ;

blockStatements
    : blockStatement+
    ;

blockStatement
    : localVariableDeclarationStatement
    | classDeclaration
    | statement
    ;

localVariableDeclarationStatement
    : localVariableDeclaration ';'
    ;

localVariableDeclaration
    : variableModifier* unannType variableDeclaratorList
    ;

statement
    : statementWithoutTrailingSubstatement
    | labeledStatement
    | ifThenElseStatement
    | whileStatement
    | forStatement
    ;

statementWithoutTrailingSubstatement
    : block
    | emptyStatement
    | expressionStatement
    | assertStatement
    | switchStatement
    | doStatement
    | breakStatement
    | continueStatement
    | returnStatement
    | synchronizedStatement
    | throwStatement
    | tryStatement
    ;

emptyStatement
    : ';'
    ;

labeledStatement
    : Identifier ':' statement
    ;

expressionStatement
    : statementExpression ';'
    ;

// Assignments, increments, decrements, method invocations and instance creations.
statementExpression
    : expression
    ;

// IfThenStatement and IfThenElseStatement; an 'else' belongs to the nearest 'if'.
ifThenElseStatement
    : 'if' '(' expression ')' statement ('else' statement)?
    ;

assertStatement
    : 'assert' expression (':' expression)? ';'
    ;

switchStatement
    : 'switch' '(' expression ')' switchBlock
    ;

switchBlock
    : '{' switchBlockStatementGroup* switchLabel* '}'
    ;

switchBlockStatementGroup
    : switchLabels blockStatements
    ;

switchLabels
    : switchLabel+
    ;

// An enum constant's name is a constant expression's form here.
switchLabel
    : 'case' constantExpression ':'
    | 'default' ':'
    ;

whileStatement
    : 'while' '(' expression ')' statement
    ;

doStatement
    : 'do' statement 'while' '(' expression ')' ';'
    ;

forStatement
    : basicForStatement
    | enhancedForStatement
    ;

basicForStatement
    : 'for' '(' forInit? ';' expression? ';' forUpdate? ')' statement
    ;

forInit
    : localVariableDeclaration
    | statementExpressionList
    ;

forUpdate
    : statementExpressionList
    ;

statementExpressionList
    : statementExpression (',' statementExpression)*
    ;

enhancedForStatement
    : 'for' '(' variableModifier* unannType variableDeclaratorId ':' expression ')' statement
    ;

breakStatement
    : 'break' Identifier? ';'
    ;

continueStatement
    : 'continue' Identifier? ';'
    ;

returnStatement
    : 'return' expression? ';'
    ;

throwStatement
    : 'throw' expression ';'
    ;

synchronizedStatement
    : 'synchronized' '(' expression ')' block
    ;

tryStatement
    : 'try' block (catches finally_? | finally_)
    | tryWithResourcesStatement
    ;

catches
    : catchClause+
    ;

catchClause
    : 'catch' '(' catchFormalParameter ')' block
    ;

catchFormalParameter
    : variableModifier* catchType variableDeclaratorId
    ;

catchType
    : unannClassType ('|' classType)*
    ;

finally_
    : 'finally' block
    ;

tryWithResourcesStatement
    : 'try' resourceSpecification block catches? finally_?
    ;

resourceSpecification
    : '(' resourceList ';'? ')'
    ;

resourceList
    : resource (';' resource)*
    ;

resource
    : variableModifier* unannType variableDeclaratorId '=' expression
    ;

// ============================== Productions from §15 (Expressions) ==============================

// A primary is a start followed by any number of accesses; "a.b(c)[d].e" is the start "a" and
// the accesses ".b(c)", "[d]" and ".e".
primary
    : primaryNoNewArray primaryAccess*
    | arrayCreationExpression memberAccess*
    ;

primaryNoNewArray
    : literal
    | classLiteral
    | 'this'
    | typeName '.' 'this'
    | '(' expression ')'
    | unqualifiedClassInstanceCreationExpression
    | methodInvocation
    | fieldAccess
    | methodReference
    | Identifier
    ;

primaryAccess
    : memberAccess
    | arrayAccess
    ;

memberAccess
    : '.' typeArguments? Identifier '(' argumentList? ')'
    | '.' Identifier
    | '.' unqualifiedClassInstanceCreationExpression
    | '::' typeArguments? Identifier
    ;

arrayAccess
    : '[' expression ']'
    ;

classLiteral
    : typeName ('[' ']')* '.' 'class'
    | numericType ('[' ']')* '.' 'class'
    | 'boolean' ('[' ']')* '.' 'class'
    | 'void' '.' 'class'
    ;

unqualifiedClassInstanceCreationExpression
    : 'new' typeArguments? classOrInterfaceTypeToInstantiate '(' argumentList? ')' classBody?
    ;

classOrInterfaceTypeToInstantiate
    : annotation* Identifier ('.' annotation* Identifier)* typeArgumentsOrDiamond?
    ;

typeArgumentsOrDiamond
    : typeArguments
    | '<' '>'
    ;

// The forms that start a primary; those on a primary are accesses.
fieldAccess
    : 'super' '.' Identifier
    | typeName '.' 'super' '.' Identifier
    ;

methodInvocation
    : methodName '(' argumentList? ')'
    | 'super' '.' typeArguments? Identifier '(' argumentList? ')'
    | typeName '.' 'super' '.' typeArguments? Identifier '(' argumentList? ')'
    ;

argumentList
    : expression (',' expression)*
    ;

methodReference
    : referenceType '::' typeArguments? Identifier
    | 'super' '::' typeArguments? Identifier
    | typeName '.' 'super' '::' typeArguments? Identifier
    | classType '::' typeArguments? 'new'
    | arrayType '::' 'new'
    ;

arrayCreationExpression
    : 'new' primitiveType dimExprs dims?
    | 'new' classOrInterfaceType dimExprs dims?
    | 'new' primitiveType dims arrayInitializer
    | 'new' classOrInterfaceType dims arrayInitializer
    ;

dimExprs
    : dimExpr+
    ;

dimExpr
    : annotation* '[' expression ']'
    ;

constantExpression
    : expression
    ;

expression
    : lambdaExpression
    | assignmentExpression
    ;

lambdaExpression
    : lambdaParameters '->' lambdaBody
    ;

lambdaParameters
    : Identifier
    | '(' formalParameterList? ')'
    | '(' inferredFormalParameterList ')'
    ;

inferredFormalParameterList
    : Identifier (',' Identifier)*
    ;

lambdaBody
    : expression
    | block
    ;

// Assignment: the left-hand side (a name, field access or array access) is read as a
// conditional expression, so that choosing this form needs no look-ahead past it.
assignmentExpression
    : conditionalExpression (assignmentOperator expression)?
    ;

assignmentOperator
    : '='
    | '*='
    | '/='
    | '%='
    | '+='
    | '-='
    | '<<='
    | '>>='
    | '>>>='
    | '&='
    | '^='
    | '|='
    ;

conditionalExpression
    : conditionalOrExpression ('?' expression ':' (conditionalExpression | lambdaExpression))?
    ;

conditionalOrExpression
    : conditionalAndExpression
    | conditionalOrExpression '||' conditionalAndExpression
    ;

conditionalAndExpression
    : inclusiveOrExpression
    | conditionalAndExpression '&&' inclusiveOrExpression
    ;

inclusiveOrExpression
    : exclusiveOrExpression
    | inclusiveOrExpression '|' exclusiveOrExpression
    ;

exclusiveOrExpression
    : andExpression
    | exclusiveOrExpression '^' andExpression
    ;

andExpression
    : equalityExpression
    | andExpression '&' equalityExpression
    ;

equalityExpression
    : relationalExpression
    | equalityExpression '==' relationalExpression
    | equalityExpression '!=' relationalExpression
    ;

relationalExpression
    : shiftExpression
    | relationalExpression '<' shiftExpression
    | relationalExpression '>' shiftExpression
    | relationalExpression '<=' shiftExpression
    | relationalExpression '>=' shiftExpression
    | relationalExpression 'instanceof' referenceType
    ;

// '<<', '>>' and '>>>' as runs of single '<' and '>' tokens.
shiftExpression
    : additiveExpression
    | shiftExpression '<' '<' additiveExpression
    | shiftExpression '>' '>' additiveExpression
    | shiftExpression '>' '>' '>' additiveExpression
    ;

additiveExpression
    : multiplicativeExpression
    | additiveExpression '+' multiplicativeExpression
    | additiveExpression '-' multiplicativeExpression
    ;

multiplicativeExpression
    : unaryExpression
    | multiplicativeExpression '*' unaryExpression
    | multiplicativeExpression '/' unaryExpression
    | multiplicativeExpression '%' unaryExpression
    ;

unaryExpression
    : preIncrementExpression
    | preDecrementExpression
    | '+' unaryExpression
    | '-' unaryExpression
    | unaryExpressionNotPlusMinus
    ;

preIncrementExpression
    : '++' unaryExpression
    ;

preDecrementExpression
    : '--' unaryExpression
    ;

unaryExpressionNotPlusMinus
    : postfixExpression
    | '~' unaryExpression
    | '!' unaryExpression
    | castExpression
    ;

// Primary, ExpressionName, PostIncrementExpression and PostDecrementExpression.
postfixExpression
    : primary ('++' | '--')*
    ;

castExpression
    : '(' primitiveType ')' unaryExpression
    | '(' referenceType additionalBound* ')' unaryExpressionNotPlusMinus
    | '(' referenceType additionalBound* ')' lambdaExpression
    ;

// ============================== Lexer: §3.9 keywords (token types 1-50) ==============================

ABSTRACT : 'abstract' ;
ASSERT : 'assert' ;
BOOLEAN : 'boolean' ;
BREAK : 'break' ;
BYTE : 'byte' ;
CASE : 'case' ;
CATCH : 'catch' ;
CHAR : 'char' ;
CLASS : 'class' ;
CONST : 'const' ;
CONTINUE : 'continue' ;
DEFAULT : 'default' ;
DO : 'do' ;
DOUBLE : 'double' ;
ELSE : 'else' ;
ENUM : 'enum' ;
EXTENDS : 'extends' ;
FINAL : 'final' ;
FINALLY : 'finally' ;
FLOAT : 'float' ;
FOR : 'for' ;
GOTO : 'goto' ;
IF : 'if' ;
IMPLEMENTS : 'implements' ;
IMPORT : 'import' ;
INSTANCEOF : 'instanceof' ;
INT : 'int' ;
INTERFACE : 'interface' ;
LONG : 'long' ;
NATIVE : 'native' ;
NEW : 'new' ;
PACKAGE : 'package' ;
PRIVATE : 'private' ;
PROTECTED : 'protected' ;
PUBLIC : 'public' ;
RETURN : 'return' ;
SHORT : 'short' ;
STATIC : 'static' ;
STRICTFP : 'strictfp' ;
SUPER : 'super' ;
SWITCH : 'switch' ;
SYNCHRONIZED : 'synchronized' ;
THIS : 'this' ;
THROW : 'throw' ;
THROWS : 'throws' ;
TRANSIENT : 'transient' ;
TRY : 'try' ;
VOID : 'void' ;
VOLATILE : 'volatile' ;
WHILE : 'while' ;

// ============================== Lexer: §3.10 literals (51-56) ==============================

IntegerLiteral
    : DecimalNumeral IntegerTypeSuffix?
    | HexNumeral IntegerTypeSuffix?
    | OctalNumeral IntegerTypeSuffix?
    | BinaryNumeral IntegerTypeSuffix?
    ;

fragment IntegerTypeSuffix : [lL] ;

fragment DecimalNumeral
    : '0'
    | NonZeroDigit Digits?
    | NonZeroDigit Underscores Digits
    ;

fragment NonZeroDigit : [1-9] ;

fragment Digits : Digit | Digit DigitOrUnderscore* Digit ;

fragment Digit : [0-9] ;

fragment DigitOrUnderscore : Digit | '_' ;

fragment Underscores : '_'+ ;

fragment HexNumeral : '0' [xX] HexDigits ;

fragment HexDigits : HexDigit | HexDigit HexDigitOrUnderscore* HexDigit ;

fragment HexDigit : [0-9a-fA-F] ;

fragment HexDigitOrUnderscore : HexDigit | '_' ;

fragment OctalNumeral : '0' Underscores? OctalDigits ;

fragment OctalDigits : OctalDigit | OctalDigit OctalDigitOrUnderscore* OctalDigit ;

fragment OctalDigit : [0-7] ;

fragment OctalDigitOrUnderscore : OctalDigit | '_' ;

fragment BinaryNumeral : '0' [bB] BinaryDigits ;

fragment BinaryDigits : BinaryDigit | BinaryDigit BinaryDigitOrUnderscore* BinaryDigit ;

fragment BinaryDigit : [01] ;

fragment BinaryDigitOrUnderscore : BinaryDigit | '_' ;

FloatingPointLiteral
    : DecimalFloatingPointLiteral
    | HexadecimalFloatingPointLiteral
    ;

fragment DecimalFloatingPointLiteral
    : Digits '.' Digits? ExponentPart? FloatTypeSuffix?
    | '.' Digits ExponentPart? FloatTypeSuffix?
    | Digits ExponentPart FloatTypeSuffix?
    | Digits FloatTypeSuffix
    ;

fragment ExponentPart : [eE] SignedInteger ;

fragment SignedInteger : [+-]? Digits ;

fragment FloatTypeSuffix : [fFdD] ;

fragment HexadecimalFloatingPointLiteral : HexSignificand BinaryExponent FloatTypeSuffix? ;

fragment HexSignificand
    : HexNumeral '.'?
    | '0' [xX] HexDigits? '.' HexDigits
    ;

fragment BinaryExponent : [pP] SignedInteger ;

BooleanLiteral
    : 'true'
    | 'false'
    ;

CharacterLiteral
    : '\'' SingleCharacter '\''
    | '\'' EscapeSequence '\''
    ;

fragment SingleCharacter : ~['\\\r\n] ;

StringLiteral : '"' StringCharacter* '"' ;

fragment StringCharacter
    : ~["\\\r\n]
    | EscapeSequence
    ;

fragment EscapeSequence
    : '\\' [btnfr"'\\]
    | OctalEscape
    | UnicodeEscape
    ;

fragment OctalEscape
    : '\\' OctalDigit
    | '\\' OctalDigit OctalDigit
    | '\\' [0-3] OctalDigit OctalDigit
    ;

fragment UnicodeEscape : '\\' 'u'+ HexDigit HexDigit HexDigit HexDigit ;

NullLiteral : 'null' ;

// ============================== Lexer: §3.11 separators (57-65) ==============================

LPAREN : '(' ;
RPAREN : ')' ;
LBRACE : '{' ;
RBRACE : '}' ;
LBRACK : '[' ;
RBRACK : ']' ;
SEMI : ';' ;
COMMA : ',' ;
DOT : '.' ;

// ============================== Lexer: §3.12 operators (66-101) ==============================
// Without '<<', '>>' and '>>>' (see shiftExpression), with the separator '::'.

ASSIGN : '=' ;
GT : '>' ;
LT : '<' ;
BANG : '!' ;
TILDE : '~' ;
QUESTION : '?' ;
COLON : ':' ;
ARROW : '->' ;
EQUAL : '==' ;
LE : '<=' ;
GE : '>=' ;
NOTEQUAL : '!=' ;
AND : '&&' ;
OR : '||' ;
INC : '++' ;
DEC : '--' ;
ADD : '+' ;
SUB : '-' ;
MUL : '*' ;
DIV : '/' ;
BITAND : '&' ;
BITOR : '|' ;
CARET : '^' ;
MOD : '%' ;
ADD_ASSIGN : '+=' ;
SUB_ASSIGN : '-=' ;
MUL_ASSIGN : '*=' ;
DIV_ASSIGN : '/=' ;
AND_ASSIGN : '&=' ;
OR_ASSIGN : '|=' ;
XOR_ASSIGN : '^=' ;
MOD_ASSIGN : '%=' ;
LSHIFT_ASSIGN : '<<=' ;
RSHIFT_ASSIGN : '>>=' ;
URSHIFT_ASSIGN : '>>>=' ;
COLONCOLON : '::' ;

// ============================== Lexer: §3.8 identifiers (102) ==============================

Identifier : JavaLetter JavaLetterOrDigit* ;

// Letters (with '$' and '_', the currency symbols and connectors) and digits, as the JLS's
// Character.isJavaIdentifierStart and isJavaIdentifierPart take them.
fragment JavaLetter : [\p{L}\p{Nl}\p{Sc}\p{Pc}] ;

fragment JavaLetterOrDigit
    : JavaLetter
    | [\p{Nd}\p{Mn}\p{Mc}]
    ;

// ============================== Lexer: the rest (103-107) ==============================

AT : '@' ;
ELLIPSIS : '...' ;

// §3.6, with the byte order mark.
WS : [ \t\r\n\u000C\uFEFF]+ -> skip ;

// §3.7; read by RtJavaCommentsProcessor from channel 2.
COMMENT : '/*' .*? '*/' -> channel(2) ;
LINE_COMMENT : '//' ~[\r\n]* -> channel(2) ;
