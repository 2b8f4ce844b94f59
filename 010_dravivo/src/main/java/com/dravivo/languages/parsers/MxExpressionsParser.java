/*
 * Parses a token stream into an MxExpression tree, with mxExpression as the entry point.
 * mxExpression records the caller's LocalComponent, parses one full expression and then requires
 * end of input. Almost every grammar rule is forwarded to the MxExpressions_ExpressionsParser
 * delegate, which shares this parser's token stream and recognizer state. Only primaryExprHook and
 * enumerationValue are parsed here, the hook choosing between the delegate's primaryExpr and a
 * dotted enumeration value. Errors in these locally parsed rules are added to
 * recognitionExceptions and followed by resynchronization instead of being thrown.
 */
package com.dravivo.languages.parsers;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.expressions.EnumerationValueExpr;
import com.dravivo.languages.expressions.Expr;
import com.dravivo.languages.expressions.FunctionCallExpr;
import com.dravivo.languages.mxexpressions.MxExpression;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class MxExpressionsParser extends MxParser
{
	/**
	 * Indexed by token type, so index 4 is "EMPTY" for EMPTY = 4 and index 38 is "WHITESPACE". The
	 * first four entries are ANTLR's reserved types.
	 */
	public static final String[] tokenNames = { "<invalid>", "<EOR>", "<DOWN>", "<UP>", "EMPTY", "BOOLEAN", "DIGIT", "INTEGER", "FLOAT", "STRING", "IF",
			"THEN", "ELSE", "OR", "AND", "EQ", "NE", "LT", "GT", "LE", "GE", "PLUS", "MINUS", "MULT", "DIV", "MOD", "LPAREN", "RPAREN", "COMMA", "DOT",
			"PATH_SEPARATOR", "AT", "LETTER_OR_UNDERSCORE", "LETTER_OR_DIGIT_OR_UNDERSCORE", "IDENTIFIER", "CONSTANT", "VARIABLE", "XAS_TOKEN",
			"WHITESPACE" };
	/**
	 * These must keep the lexer's values, because the lookahead tests below compare the lexer's
	 * emitted token types against them.
	 */
	public static final int INTEGER = 7;
	public static final int GE = 20;
	public static final int LT = 17;
	public static final int MOD = 25;
	public static final int ELSE = 12;
	public static final int WHITESPACE = 38;
	public static final int FLOAT = 8;
	public static final int MULT = 23;
	public static final int MINUS = 22;
	public static final int AND = 14;
	public static final int EOF = -1;
	public static final int LPAREN = 26;
	public static final int IF = 10;
	public static final int EMPTY = 4;
	public static final int AT = 31;
	public static final int RPAREN = 27;
	public static final int LETTER_OR_UNDERSCORE = 32;
	public static final int BOOLEAN = 5;
	public static final int THEN = 11;
	public static final int VARIABLE = 36;
	public static final int COMMA = 28;
	public static final int IDENTIFIER = 34;
	public static final int PATH_SEPARATOR = 30;
	public static final int OR = 13;
	public static final int CONSTANT = 35;
	public static final int LETTER_OR_DIGIT_OR_UNDERSCORE = 33;
	public static final int GT = 18;
	public static final int PLUS = 21;
	public static final int XAS_TOKEN = 37;
	public static final int DIGIT = 6;
	public static final int DIV = 24;
	public static final int EQ = 15;
	public static final int DOT = 29;
	public static final int LE = 19;
	public static final int STRING = 9;
	public static final int NE = 16;

	/**
	 * Receives almost every rule call; it is built with the same input and state, so it shares the
	 * follow-set stack this class pushes and pops.
	 */
	public MxExpressions_ExpressionsParser gExpressionsParser;

	public MxExpressionsParser(final TokenStream input)
	{
		this(input, new RecognizerSharedState());
	}

	public MxExpressionsParser(final TokenStream input, final RecognizerSharedState state)
	{
		super(input, state);
		gExpressionsParser = new MxExpressions_ExpressionsParser(input, state, this);

	}

	@Override
	public String[] getTokenNames()
	{
		return tokenNames;
	}

	@Override
	public String getGrammarFileName()
	{
		return "C:\\source\\platform-4-cbd\\runtime\\mxruntime\\src\\com\\dravivo\\languages\\parsers\\MxExpressions.g";
	}

	/**
	 * Appended to by reportError; nothing in this class clears it, so a reused parser keeps the
	 * errors of earlier inputs.
	 */
	public List<RecognitionException> recognitionExceptions = new ArrayList<RecognitionException>();

	@Override
	public void reportError(final RecognitionException e)
	{
		recognitionExceptions.add(e);
	}

	@Override
	public List<RecognitionException> getRecognitionExceptions()
	{
		return recognitionExceptions;
	}

	/**
	 * Set by mxExpression and read by enumerationValue when it builds an EnumerationValueExpr, so
	 * that rule gets the component of the most recent mxExpression call rather than a parameter.
	 */
	LocalComponent component;

	/**
	 * Returns null when the expression itself fails to parse. Because result is built before the
	 * EOF match, tokens left over after a valid expression still yield an MxExpression, with the
	 * mismatch recorded in recognitionExceptions.
	 */
	public final MxExpression mxExpression(final LocalComponent component, final String Session) throws RecognitionException
	{
		MxExpression result = null;
		final Expr e = null;

		this.component = component;
		try
		{
			{
				// Pushes the follow set used for recovery inside expr. The state._fsp-- after the
				// call pops it, and the two must stay paired or later recovery reads the wrong
				// set.
				pushFollow(FOLLOW_expr_in_mxExpression89);
				final Expr e1 = expr(component);

				state._fsp--;

				result = new MxExpression(e1, Session);
				match(input, EOF, FOLLOW_EOF_in_mxExpression95);
			}

		}
		catch (final RecognitionException ex)
		{
			reportError(ex);
			recover(input, ex);
		}
		return result;
	}

	/**
	 * This and the similar methods below forward to the delegate. Those whose delegate rule
	 * returns a scope object unwrap its result field, while member and variableReference return
	 * the whole scope.
	 */
	public MxExpressions_ExpressionsParser.member_return member() throws RecognitionException
	{
		{
			return gExpressionsParser.member();
		}
	}

	public Expr xasTokenExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.xasTokenExpr().result;
		}
	}

	public FunctionCallExpr functionCall() throws RecognitionException
	{
		{
			return gExpressionsParser.functionCall().result;
		}
	}

	public Expr andExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.andExpr().result;
		}
	}

	public Expr equalityExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.equalityExpr().result;
		}
	}

	public Expr literalExprHook() throws RecognitionException
	{
		{
			return gExpressionsParser.literalExprHook();
		}
	}

	public Expr ifExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.ifExpr().result;
		}
	}

	public Expr orExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.orExpr().result;
		}
	}

	public Expr expr(final LocalComponent component) throws RecognitionException
	{
		{
			return gExpressionsParser.expr(component);
		}
	}

	public Expr additiveExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.additiveExpr().result;
		}
	}

	public Expr constantExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.constantExpr().result;
		}
	}

	public String functionCallNameHook() throws RecognitionException
	{
		{
			return gExpressionsParser.functionCallNameHook();
		}
	}

	public Expr multiplicativeExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.multiplicativeExpr().result;
		}
	}

	/**
	 * Decides with one or two tokens of lookahead. EMPTY, BOOLEAN, INTEGER, FLOAT, STRING, LPAREN,
	 * CONSTANT, VARIABLE or XAS_TOKEN go straight to the delegate's primaryExpr, as does
	 * IDENTIFIER followed by LPAREN.
	 */
	public final Expr primaryExprHook() throws RecognitionException
	{
		Expr result = null;
		final Expr pe = null;

		final enumerationValue_return ev = null;

		try
		{
			{
				// an IDENTIFIER followed by DOT starts an enumeration value
				int alt80 = 2;
				final int LA80_0 = input.LA(1);

				// The range tests rest on the token numbering: INTEGER..STRING covers types 7 to 9
				// and CONSTANT..XAS_TOKEN covers 35 to 37.
				if (LA80_0 == EMPTY || LA80_0 == BOOLEAN || LA80_0 >= INTEGER && LA80_0 <= STRING || LA80_0 == LPAREN || LA80_0 >= CONSTANT && LA80_0 <= XAS_TOKEN)
				{
					alt80 = 1;
				}
				else if (LA80_0 == IDENTIFIER)
				{
					final int LA80_2 = input.LA(2);

					if (LA80_2 == DOT)
					{
						alt80 = 2;
					}
					else if (LA80_2 == LPAREN)
					{
						alt80 = 1;
					}
					else
					{
						// An IDENTIFIER followed by anything else, e.g. IDENTIFIER COMMA, fails
						// here. The exception is caught below, reported and recovered from, and
						// the method returns null.
						final NoViableAltException nvae = new NoViableAltException("", 1, 2, input);

						throw nvae;
					}
				}
				else
				{
					final NoViableAltException nvae = new NoViableAltException("", 1, 0, input);

					throw nvae;
				}
				switch (alt80)
				{
					case 1:
					{
						pushFollow(FOLLOW_primaryExpr_in_primaryExprHook110);
						final Expr primaryExpr1 = primaryExpr();

						state._fsp--;

						result = primaryExpr1;
					}
						break;
					case 2:
					{
						pushFollow(FOLLOW_enumerationValue_in_primaryExprHook118);
						final enumerationValue_return enumerationValue2 = enumerationValue();

						state._fsp--;

						result = enumerationValue2 != null ? enumerationValue2.result : null;
					}
						break;

				}

			}

		}
		catch (final RecognitionException ex)
		{
			reportError(ex);
			recover(input, ex);
		}
		return result;
	}

	public static class enumerationValue_return extends ParserRuleReturnScope
	{
		public Expr result;
	}

	/**
	 * Requires three IDENTIFIERs joined by two DOTs and concatenates their text unchanged, so the
	 * tokens a . b . c give the name "a.b.c". The expression is positioned at the first token's
	 * line and column.
	 */
	public final enumerationValue_return enumerationValue() throws RecognitionException
	{
		enumerationValue_return retval = new enumerationValue_return();
		retval.start = input.LT(1);

		Token IDENTIFIER3 = null;
		Token DOT4 = null;
		Token IDENTIFIER5 = null;
		Token DOT6 = null;
		Token IDENTIFIER7 = null;

		try
		{
			{
				IDENTIFIER3 = (Token) match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_enumerationValue137);
				DOT4 = (Token) match(input, DOT, FOLLOW_DOT_in_enumerationValue142);
				IDENTIFIER5 = (Token) match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_enumerationValue147);
				DOT6 = (Token) match(input, DOT, FOLLOW_DOT_in_enumerationValue152);
				IDENTIFIER7 = (Token) match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_enumerationValue158);

				retval.result = new EnumerationValueExpr(component,
						((Token) retval.start).getLine(),
						((Token) retval.start).getCharPositionInLine(),
						(IDENTIFIER3 != null ? IDENTIFIER3.getText() : null) + (DOT4 != null ? DOT4.getText() : null) + (IDENTIFIER5 != null ? IDENTIFIER5.getText() : null) + (DOT6 != null ? DOT6.getText() : null) + (IDENTIFIER7 != null ? IDENTIFIER7.getText() : null));

			}

			// Records the last consumed token, so start and stop together span the whole dotted
			// name.
			retval.stop = input.LT(-1);

		}
		catch (final RecognitionException ex)
		{
			reportError(ex);
			recover(input, ex);
		}
		return retval;
	}

	public Expr unaryExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.unaryExpr().result;
		}
	}

	public Expr literalExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.literalExpr().result;
		}
	}

	public String functionCallName() throws RecognitionException
	{
		{
			return gExpressionsParser.functionCallName();
		}
	}

	public Expr relationalExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.relationalExpr().result;
		}
	}

	public MxExpressions_ExpressionsParser.variableReference_return variableReference() throws RecognitionException
	{
		{
			return gExpressionsParser.variableReference();
		}
	}

	public Expr primaryExpr() throws RecognitionException
	{
		{
			return gExpressionsParser.primaryExpr();
		}
	}

	public Expr equalityExprHook() throws RecognitionException
	{
		{
			return gExpressionsParser.equalityExprHook();
		}
	}

	/**
	 * Follow sets, one per rule or token reference above, that error recovery uses to decide which
	 * tokens may follow the failing element; they must stay in step with the parsing code above.
	 */
	public static final BitSet FOLLOW_expr_in_mxExpression89 = new BitSet(new long[] { 0x0000000000000000L });
	public static final BitSet FOLLOW_EOF_in_mxExpression95 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_primaryExpr_in_primaryExprHook110 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_enumerationValue_in_primaryExprHook118 = new BitSet(new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_IDENTIFIER_in_enumerationValue137 = new BitSet(new long[] { 0x0000000020000000L });
	public static final BitSet FOLLOW_DOT_in_enumerationValue142 = new BitSet(new long[] { 0x0000000400000000L });
	public static final BitSet FOLLOW_IDENTIFIER_in_enumerationValue147 = new BitSet(new long[] { 0x0000000020000000L });
	public static final BitSet FOLLOW_DOT_in_enumerationValue152 = new BitSet(new long[] { 0x0000000400000000L });
	public static final BitSet FOLLOW_IDENTIFIER_in_enumerationValue158 = new BitSet(new long[] { 0x0000000000000002L });
}
