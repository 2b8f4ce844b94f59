/*
 * Turns OQL text into tokens, one per call of mTokens, which ANTLR's Lexer makes for each token it
 * needs. mTokens looks at the next character, and up to two more through LA, to pick a branch. It
 * then consumes the token's characters and sets state.type, and for whitespace and comments also
 * the hidden channel. The int constants are the token types the parser reads as OqlLexer.ID and so
 * on, and TOKEN_NAMES holds their names, indexed by type. consumeWord and consumeDigits are loops
 * shared by several branches.
 */
package com.dravivo;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.Lexer;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Splits OQL text into tokens for the {@link OqlParser}.
 * <p>
 * Words (keywords as well as names) are all of type ID; the parser tells keywords by their text,
 * so a name such as "Order" in "Sales.Order" needs no quoting. '/' separates the steps of a path
 * and ':' divides. A character that starts no token gives an INVALID token, which the parser
 * reports with its line and position.
 */
public class OqlLexer extends Lexer
{
	/**
	 * Types start at 4 because ANTLR keeps 0 to 3 for its own tokens; TOKEN_NAMES is in the same
	 * order, so TOKEN_NAMES[type] names each type: TOKEN_NAMES[12] is "'/'".
	 */
	public static final int ID = 4;
	public static final int QUOTED_ID = 5;
	public static final int INT = 6;
	public static final int FLOAT = 7;
	public static final int STRING = 8;
	public static final int PARAM = 9;
	public static final int COMMA = 10;
	public static final int DOT = 11;
	public static final int SLASH = 12;
	public static final int LPAREN = 13;
	public static final int RPAREN = 14;
	public static final int STAR = 15;
	public static final int PLUS = 16;
	public static final int MINUS = 17;
	public static final int COLON = 18;
	public static final int PERCENT = 19;
	public static final int EQ = 20;
	public static final int NE = 21;
	public static final int LT = 22;
	public static final int LE = 23;
	public static final int GT = 24;
	public static final int GE = 25;
	/**
	 * WS covers comments as well as whitespace; both go on the hidden channel, so a stream reading
	 * the default channel passes them by.
	 */
	public static final int WS = 26;
	/**
	 * INVALID marks an unknown character, a lone '!', or a string or quoted name with no closing
	 * quote.
	 */
	public static final int INVALID = 27;

	/** Token names by type, as ANTLR's error messages use them. */
	public static final String[] TOKEN_NAMES = new String[] {
		"<invalid>", "<EOR>", "<DOWN>", "<UP>",
		"ID", "QUOTED_ID", "INT", "FLOAT", "STRING", "PARAM", "','", "'.'", "'/'", "'('", "')'",
		"'*'", "'+'", "'-'", "':'", "'%'", "'='", "'!='", "'<'", "'<='", "'>'", "'>='", "WS", "INVALID"
	};

	public OqlLexer(CharStream input)
	{
		super(input);
	}

	@Override
	public void mTokens() throws RecognitionException
	{
		// LA(1) is the next character, not yet consumed; every branch below consumes at least one
		// character, so each call moves on.
		int c = input.LA(1);
		if (Character.isWhitespace(c))
		{
			while (input.LA(1) != CharStream.EOF && Character.isWhitespace(input.LA(1)))
				input.consume();
			state.type = WS;
			state.channel = Token.HIDDEN_CHANNEL;
		}
		else if (c == '-' && input.LA(2) == '-')
		{
			// line comment
			while (input.LA(1) != CharStream.EOF && input.LA(1) != '\n')
				input.consume();
			// A comment runs up to but not including the newline, which the next call reads as
			// whitespace; so "5--3" is the number 5 followed by a comment, not 5 minus -3.
			state.type = WS;
			state.channel = Token.HIDDEN_CHANNEL;
		}
		else if (Character.isLetter(c) || c == '_')
		{
			// After its first character a word may hold letters, digits and '_', so "Order2" and
			// "_x" are one ID each.
			consumeWord();
			state.type = ID;
		}
		else if (Character.isDigit(c))
		{
			// Worked case: "12.5e-3" reads 12, then '.' with a digit after it makes FLOAT 12.5,
			// then 'e', the sign and 3 are taken as its exponent; "3.x" stays INT 3, then DOT and
			// ID x.
			state.type = INT;
			consumeDigits();
			if (input.LA(1) == '.' && Character.isDigit(input.LA(2)))
			{
				input.consume();
				consumeDigits();
				state.type = FLOAT;
			}
			// The exponent is taken only when a digit follows the 'e' or its sign, so "2e" is INT
			// 2 followed by the ID "e", and "3e2" is FLOAT even without a fraction.
			if ((input.LA(1) == 'e' || input.LA(1) == 'E')
				&& (Character.isDigit(input.LA(2))
					|| ((input.LA(2) == '+' || input.LA(2) == '-') && Character.isDigit(input.LA(3)))))
			{
				input.consume();
				if (input.LA(1) == '+' || input.LA(1) == '-')
					input.consume();
				consumeDigits();
				state.type = FLOAT;
			}
		}
		else if (c == '\'')
		{
			// '' inside the string stands for one quote
			input.consume();
			// The token text keeps its outer quotes and doubled quotes, which the parser strips:
			// in 'it''s' the first inner quote is followed by another, so both are consumed and
			// the loop goes on to s and the closing quote.
			while (true)
			{
				int d = input.LA(1);
				if (d == CharStream.EOF)
				{
					// Reaching the end of input without a closing quote makes the whole rest of
					// the text one INVALID token.
					state.type = INVALID;
					return;
				}
				input.consume();
				if (d == '\'')
				{
					if (input.LA(1) == '\'')
						input.consume();
					else
						break;
				}
			}
			state.type = STRING;
		}
		else if (c == '"')
		{
			// A quoted name ends at the next double quote, with no escape for a quote inside it.
			input.consume();
			while (input.LA(1) != CharStream.EOF && input.LA(1) != '"')
				input.consume();
			if (input.LA(1) == CharStream.EOF)
			{
				state.type = INVALID;
				return;
			}
			input.consume();
			state.type = QUOTED_ID;
		}
		else if (c == '$')
		{
			// The token text keeps the '$'; the parser drops it when it names the parameter.
			input.consume();
			consumeWord();
			state.type = PARAM;
		}
		else
		{
			// The first character is consumed before the switch, so LA(1) inside it is the second
			// character of a two-character operator.
			input.consume();
			switch (c)
			{
				case ',': state.type = COMMA; break;
				case '.': state.type = DOT; break;
				case '/': state.type = SLASH; break;
				case '(': state.type = LPAREN; break;
				case ')': state.type = RPAREN; break;
				case '*': state.type = STAR; break;
				case '+': state.type = PLUS; break;
				case '-': state.type = MINUS; break;
				case ':': state.type = COLON; break;
				case '%': state.type = PERCENT; break;
				case '=': state.type = EQ; break;
				case '!':
					if (input.LA(1) == '=')
					{
						input.consume();
						state.type = NE;
					}
					else
						state.type = INVALID;
					break;
				// "<>" is a second spelling of NE; the parser turns its text into "!=".
				case '<':
					if (input.LA(1) == '=')
					{
						input.consume();
						state.type = LE;
					}
					else if (input.LA(1) == '>')
					{
						input.consume();
						state.type = NE;
					}
					else
						state.type = LT;
					break;
				case '>':
					if (input.LA(1) == '=')
					{
						input.consume();
						state.type = GE;
					}
					else
						state.type = GT;
					break;
				default:
					state.type = INVALID;
			}
		}
	}

	private void consumeWord()
	{
		while (input.LA(1) != CharStream.EOF
			&& (Character.isLetterOrDigit(input.LA(1)) || input.LA(1) == '_'))
			input.consume();
	}

	private void consumeDigits()
	{
		while (input.LA(1) != CharStream.EOF && Character.isDigit(input.LA(1)))
			input.consume();
	}

	@Override
	public String getGrammarFileName()
	{
		return "Oql";
	}
}
