/*
 * Turns characters into tokens for the expression language by splitting the work with a delegate
 * lexer. mTokens looks ahead up to six characters and handles only the standalone keyword "empty"
 * itself. It passes every other accepted starting character to the MxExpressions_ExpressionsLexer
 * built in the two-argument constructor. Both lexers share one CharStream and one
 * RecognizerSharedState, so whichever one matches sets the token type and channel in that shared
 * state. Recognition errors are collected in a list for callers to inspect, not printed.
 */
package com.dravivo.languages.parsers;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;

public class MxExpressionsLexer extends Lexer
{
	/**
	 * Token type numbers that equal the same-named constants in MxExpressionsParser and the
	 * positions in its tokenNames array, e.g. EMPTY = 4 and tokenNames[4] is "EMPTY", so the two
	 * classes must change together.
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
	public static final int Tokens = 39;
	public static final int EOF = -1;
	public static final int LPAREN = 26;
	public static final int IF = 10;
	public static final int EMPTY = 4;
	public static final int AT = 31;
	public static final int RPAREN = 27;
	public static final int BOOLEAN = 5;
	public static final int LETTER_OR_UNDERSCORE = 32;
	public static final int THEN = 11;
	public static final int VARIABLE = 36;
	public static final int COMMA = 28;
	public static final int PATH_SEPARATOR = 30;
	public static final int IDENTIFIER = 34;
	public static final int OR = 13;
	public static final int LETTER_OR_DIGIT_OR_UNDERSCORE = 33;
	public static final int CONSTANT = 35;
	public static final int GT = 18;
	public static final int PLUS = 21;
	public static final int DIGIT = 6;
	public static final int XAS_TOKEN = 37;
	public static final int EQ = 15;
	public static final int DIV = 24;
	public static final int DOT = 29;
	public static final int LE = 19;
	public static final int STRING = 9;
	public static final int NE = 16;

	/**
	 * Filled by reportError, and nothing in this class clears it, so a reused lexer keeps the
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

	public MxExpressions_ExpressionsLexer gExpressionsLexer;

	public MxExpressionsLexer()
	{
	}

	public MxExpressionsLexer(final CharStream input)
	{
		this(input, new RecognizerSharedState());
	}

	public MxExpressionsLexer(final CharStream input, final RecognizerSharedState state)
	{
		super(input, state);

		// The delegate gets the same input and state, so it consumes from the same position and
		// writes its token type into the state this lexer emits from.
		gExpressionsLexer = new MxExpressions_ExpressionsLexer(input, state, this);
	}

	@Override
	public String getGrammarFileName()
	{
		return "C:\\source\\platform-4-cbd\\runtime\\mxruntime\\src\\com\\dravivo\\languages\\parsers\\MxExpressions.g";
	}

	/**
	 * Consumes the five characters of "empty" and marks the pending token as EMPTY on the default
	 * channel; mTokens calls it only after lookahead has confirmed all five characters.
	 */
	public final void mEMPTY() throws RecognitionException
	{
		final int _type = EMPTY;
		final int _channel = Token.DEFAULT_CHANNEL;
		{
			match("empty");

		}

		state.type = _type;
		state.channel = _channel;
	}

	@Override
	public void mTokens() throws RecognitionException
	{
		// 'empty' is only the EMPTY keyword when no identifier character follows; all else goes to the delegate lexer
		int alt1 = 2;
		final int LA1_0 = input.LA(1);

		if (LA1_0 == 'e')
		{
			final int LA1_1 = input.LA(2);

			if (LA1_1 == 'm')
			{
				final int LA1_2 = input.LA(3);

				if (LA1_2 == 'p')
				{
					final int LA1_3 = input.LA(4);

					if (LA1_3 == 't')
					{
						final int LA1_4 = input.LA(5);

						if (LA1_4 == 'y')
						{
							final int LA1_5 = input.LA(6);

							// A sixth character that can continue an identifier (ASCII digit,
							// letter or underscore) hands the word to the delegate, as with
							// "empty_x" or "empty1". Anything else, such as a space, ')' or end of
							// input, makes it the EMPTY keyword.
							if (LA1_5 >= '0' && LA1_5 <= '9' || LA1_5 >= 'A' && LA1_5 <= 'Z' || LA1_5 == '_' || LA1_5 >= 'a' && LA1_5 <= 'z')
							{
								alt1 = 2;
							}
							else
							{
								alt1 = 1;
							}
						}
						else
						{
							alt1 = 2;
						}
					}
					else
					{
						alt1 = 2;
					}
				}
				else
				{
					alt1 = 2;
				}
			}
			else
			{
				alt1 = 2;
			}
		}
		else if (LA1_0 >= '\t' && LA1_0 <= '\n' || LA1_0 == '\r' || LA1_0 >= ' ' && LA1_0 <= '!' || LA1_0 == '$' || LA1_0 >= '\'' && LA1_0 <= ':' || LA1_0 >= '<' && LA1_0 <= '>' || LA1_0 >= '@' && LA1_0 <= '[' || LA1_0 == '_' || LA1_0 >= 'a'
				&& LA1_0 <= 'd' || LA1_0 >= 'f' && LA1_0 <= 'z')
		{
			alt1 = 2;
		}
		else
		{
			final NoViableAltException nvae = new NoViableAltException("", 1, 0, input);

			throw nvae;
		}
		switch (alt1)
		{
			case 1:
			{
				mEMPTY();

			}
				break;
			case 2:
			{
				gExpressionsLexer.mTokens();

			}
				break;

		}

	}

}
