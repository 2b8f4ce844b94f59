/*
 * Lexes the shared expression tokens for MxPathLexer. mTokens decides from one character which
 * rule runs. That rule consumes from input and records the token type in state, and for whitespace
 * also the hidden channel. A keyword is found by lexing an identifier and then checking its
 * complete text. Recognition errors handed to reportError go into recognitionExceptions, where
 * they can be read once lexing is done.
 */
package com.dravivo.languages.parsers;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

/**
 * Delegate lexer of MxPathLexer for the tokens of the shared expressions grammar: keywords,
 * operators, literals, variables ($name), constants (@Module.Name), system tokens ([%Name%]),
 * identifiers and whitespace (hidden). It shares input and state with MxPathLexer, which calls
 * mTokens for every token it does not recognize itself. Token types are those of MxPathLexer.
 */
public class MxPath_ExpressionsLexer extends Lexer {
	/**
	 * LA yields this at end of input; each scanning loop here checks for it so it cannot run past
	 * the text.
	 */
	public static final int EOF = -1;
	public static final int AND = 4;
	public static final int AT = 5;
	public static final int BOOLEAN = 6;
	public static final int COMMA = 7;
	public static final int CONSTANT = 8;
	public static final int DIGIT = 9;
	public static final int DIV = 10;
	public static final int DOT = 11;
	/**
	 * The numbers differ from the same names in MxExpressions_ExpressionsLexer, for example ELSE
	 * is 13 here and 12 there. No rule in this class assigns DOUBLE_QUOTED_STRING or
	 * HYPHEN_IDENTIFIER.
	 */
	public static final int DOUBLE_QUOTED_STRING = 12;
	public static final int ELSE = 13;
	public static final int EMPTY = 14;
	public static final int EQ = 15;
	public static final int FLOAT = 16;
	public static final int GE = 17;
	public static final int GT = 18;
	public static final int HYPHEN_IDENTIFIER = 19;
	public static final int IDENTIFIER = 20;
	public static final int IF = 21;
	public static final int INTEGER = 22;
	public static final int LE = 23;
	public static final int LETTER_OR_DIGIT_OR_UNDERSCORE = 24;
	public static final int LETTER_OR_UNDERSCORE = 25;
	public static final int LPAREN = 26;
	public static final int LT = 27;
	public static final int MINUS = 28;
	public static final int MOD = 29;
	public static final int MULT = 30;
	public static final int NE = 31;
	public static final int OR = 32;
	public static final int PATH_SEPARATOR = 33;
	public static final int PLUS = 34;
	public static final int RPAREN = 35;
	public static final int STRING = 36;
	public static final int THEN = 37;
	public static final int VARIABLE = 38;
	public static final int WHITESPACE = 39;
	public static final int XAS_TOKEN = 40;
	/**
	 * Both fields hold the parent lexer given to the constructor.
	 */
	public MxPathLexer gMxPath;
	public MxPathLexer gParent;

	/** Errors are collected instead of printed. */
	public List<RecognitionException> recognitionExceptions = new ArrayList<RecognitionException>();

	@Override
	public void reportError(RecognitionException e) {
		recognitionExceptions.add(e);
	}

	public List<RecognitionException> getRecognitionExceptions() {
		return recognitionExceptions;
	}

	public MxPath_ExpressionsLexer() {
	}

	/**
	 * Passing a new RecognizerSharedState gives this delegate state of its own; sharing the
	 * parent's state needs the three-argument constructor.
	 */
	public MxPath_ExpressionsLexer(CharStream input, MxPathLexer gMxPath) {
		this(input, new RecognizerSharedState(), gMxPath);
	}

	public MxPath_ExpressionsLexer(CharStream input, RecognizerSharedState state, MxPathLexer gMxPath) {
		super(input, state);
		this.gMxPath = gMxPath;
		gParent = gMxPath;
	}

	public String getGrammarFileName() {
		return "ExpressionsLexer.g";
	}

	// IDENTIFIER : LETTER_OR_UNDERSCORE LETTER_OR_DIGIT_OR_UNDERSCORE* ;
	public final void mIDENTIFIER() throws RecognitionException {
		int _type = IDENTIFIER;
		int _channel = DEFAULT_TOKEN_CHANNEL;
		if (!isLetterOrUnderscore(input.LA(1))) {
			MismatchedSetException mse = new MismatchedSetException(null, input);
			recover(mse);
			throw mse;
		}
		input.consume();
		while (isLetterOrDigitOrUnderscore(input.LA(1))) {
			input.consume();
		}
		// A non-letter first character, such as a digit, raises a MismatchedSetException.
		// Otherwise the rule leaves IDENTIFIER on the default channel. The rules that build on it
		// replace the type afterwards, so their assignment has to follow the call.
		state.type = _type;
		state.channel = _channel;
	}

	/**
	 * An identifier whose whole text is a keyword becomes that keyword: and, or, if, then, else,
	 * div, mod, true, false (BOOLEAN) and empty. Keywords are lower case; "And" is an identifier.
	 */
	private void mIdentifierOrKeyword() throws RecognitionException {
		mIDENTIFIER();
		// The substring covers everything consumed for this token, so only an exact word matches:
		// "oracle" stays an IDENTIFIER and "or" becomes OR.
		String text = input.substring(state.tokenStartCharIndex, getCharIndex() - 1);
		if ("and".equals(text)) {
			state.type = AND;
		} else if ("or".equals(text)) {
			state.type = OR;
		} else if ("if".equals(text)) {
			state.type = IF;
		} else if ("then".equals(text)) {
			state.type = THEN;
		} else if ("else".equals(text)) {
			state.type = ELSE;
		} else if ("div".equals(text)) {
			state.type = DIV;
		} else if ("mod".equals(text)) {
			state.type = MOD;
		} else if ("true".equals(text) || "false".equals(text)) {
			state.type = BOOLEAN;
		} else if ("empty".equals(text)) {
			state.type = EMPTY;
		}
	}

	// VARIABLE : '$' IDENTIFIER ;
	private void mVARIABLE() throws RecognitionException {
		// No space is allowed between '$' and the name; "$ x" fails because mIDENTIFIER sees a
		// space.
		match('$');
		mIDENTIFIER();
		state.type = VARIABLE;
	}

	// CONSTANT : '@' IDENTIFIER ( '.' IDENTIFIER )* ;
	private void mCONSTANT() throws RecognitionException {
		match('@');
		mIDENTIFIER();
		// The loop continues only when a letter or underscore follows the dot. So "@Mod.Name."
		// leaves the final dot as a separate DOT, and "@A.1" lexes as CONSTANT "@A", DOT, INTEGER.
		while (input.LA(1) == '.' && isLetterOrUnderscore(input.LA(2))) {
			match('.');
			mIDENTIFIER();
		}
		state.type = CONSTANT;
	}

	// STRING : '\'' ( ~'\'' | '\'\'' )* '\'' ;
	private void mSTRING() throws RecognitionException {
		match('\'');
		while (true) {
			int c = input.LA(1);
			// A doubled quote is an escaped quote and does not end the string, so 'a''b' is a
			// single STRING.
			if (c == '\'' && input.LA(2) == '\'') {
				match("''");
			} else if (c != '\'' && c != EOF) {
				input.consume();
			} else {
				break;
			}
		}
		// The closing quote is matched here. If the loop stopped at end of input instead, this
		// match fails and the unterminated string is reported.
		match('\'');
		state.type = STRING;
	}

	// XAS_TOKEN : '[%' ( ~'%' )* '%]' ;
	private void mXAS_TOKEN() throws RecognitionException {
		match("[%");
		// Scanning stops at the first '%', and "%]" must come next, so the name cannot contain
		// '%'. A '[' that is not followed by '%' fails in the opening match.
		while (input.LA(1) != '%' && input.LA(1) != EOF) {
			input.consume();
		}
		match("%]");
		state.type = XAS_TOKEN;
	}

	// INTEGER : DIGIT+ ;  FLOAT : DIGIT+ '.' DIGIT+ ;
	private void mNUMBER() throws RecognitionException {
		int _type = INTEGER;
		matchRange('0', '9');
		while (isDigit(input.LA(1))) {
			input.consume();
		}
		// The fraction is taken only when a digit follows the dot: "2.5" is a FLOAT, "2." is
		// INTEGER 2 and then DOT. A minus sign is its own MINUS token.
		if (input.LA(1) == '.' && isDigit(input.LA(2))) {
			match('.');
			while (isDigit(input.LA(1))) {
				input.consume();
			}
			_type = FLOAT;
		}
		state.type = _type;
	}

	// WHITESPACE : ( ' ' | '\t' | '\r' | '\n' )+ { $channel = HIDDEN; } ;
	private void mWHITESPACE() throws RecognitionException {
		while (isWhitespace(input.LA(1))) {
			input.consume();
		}
		state.type = WHITESPACE;
		state.channel = HIDDEN;
	}

	private void single(int type) {
		input.consume();
		state.type = type;
	}

	public void mTokens() throws RecognitionException {
		// Each token begins on the default channel; only whitespace is switched to HIDDEN.
		state.channel = DEFAULT_TOKEN_CHANNEL;
		int c = input.LA(1);
		if (isWhitespace(c)) {
			mWHITESPACE();
		} else if (isLetterOrUnderscore(c)) {
			mIdentifierOrKeyword();
		} else if (isDigit(c)) {
			mNUMBER();
		} else {
			switch (c) {
			case '$':
				mVARIABLE();
				break;
			case '@':
				mCONSTANT();
				break;
			case '\'':
				mSTRING();
				break;
			case '[':
				mXAS_TOKEN();
				break;
			case '(':
				single(LPAREN);
				break;
			case ')':
				single(RPAREN);
				break;
			case ',':
				single(COMMA);
				break;
			case '.':
				single(DOT);
				break;
			case '/':
				single(PATH_SEPARATOR);
				break;
			case '*':
				single(MULT);
				break;
			case '+':
				single(PLUS);
				break;
			case '-':
				single(MINUS);
				break;
			// The colon is another spelling of the div keyword and gets the same DIV type.
			case ':':
				single(DIV);
				break;
			case '=':
				single(EQ);
				break;
			case '!':
				// A lone '!' is not a token; only "!=" is accepted.
				match("!=");
				state.type = NE;
				break;
			case '<':
				// The second character picks the token: "<=" gives LE, and any other follower
				// leaves a single LT.
				if (input.LA(2) == '=') {
					match("<=");
					state.type = LE;
				} else {
					single(LT);
				}
				break;
			case '>':
				if (input.LA(2) == '=') {
					match(">=");
					state.type = GE;
				} else {
					single(GT);
				}
				break;
			default:
				// Any other character, end of input included, cannot start a token; the lexer
				// framework reports the exception and skips the character.
				throw new NoViableAltException("", 0, 0, input);
			}
		}
	}

	private static boolean isDigit(int c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Letters are ASCII only, so a character such as an accented letter cannot start an identifier
	 * and ends in the default branch of mTokens.
	 */
	private static boolean isLetterOrUnderscore(int c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_';
	}

	private static boolean isLetterOrDigitOrUnderscore(int c) {
		return isLetterOrUnderscore(c) || isDigit(c);
	}

	private static boolean isWhitespace(int c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}
}
