/*
 * Splits characters into tokens for the expression parser. mTokens looks ahead to see whether the
 * input begins with the keyword empty not followed by an identifier character. If it does, this
 * lexer emits an EMPTY token itself; otherwise it hands the whole token to a delegate lexer that
 * shares the same character stream and recognizer state. The token type constants line up with
 * MxExpressionsParser, and recognition errors are kept in a list.
 */
package com.dravivo.languages.parsers;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;

public class MxExpressionsLexer extends Lexer {
	/**
	 * Token type numbers; each must equal the matching constant in MxExpressionsParser and the
	 * index of its name in that class's tokenNames, e.g. EMPTY is 13 in both and tokenNames[13] is
	 * "EMPTY".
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
	public static final int ELSE = 12;
	public static final int EMPTY = 13;
	public static final int EQ = 14;
	public static final int FLOAT = 15;
	public static final int GE = 16;
	public static final int GT = 17;
	public static final int IDENTIFIER = 18;
	public static final int IF = 19;
	public static final int INTEGER = 20;
	public static final int LE = 21;
	public static final int LETTER_OR_DIGIT_OR_UNDERSCORE = 22;
	public static final int LETTER_OR_UNDERSCORE = 23;
	public static final int LPAREN = 24;
	public static final int LT = 25;
	public static final int MINUS = 26;
	public static final int MOD = 27;
	public static final int MULT = 28;
	public static final int NE = 29;
	public static final int OR = 30;
	public static final int PATH_SEPARATOR = 31;
	public static final int PLUS = 32;
	public static final int RPAREN = 33;
	public static final int STRING = 34;
	public static final int THEN = 35;
	public static final int VARIABLE = 36;
	public static final int WHITESPACE = 37;
	public static final int XAS_TOKEN = 38;
	/**
	 * Tokens has no entry in the parser's tokenNames, which ends at index 38.
	 */
	public static final int Tokens = 39;
		
	/** List to keep track of all recognition errors in the code that is being parsed. */
	public List<RecognitionException> recognitionExceptions = new ArrayList<RecognitionException>();
	
	@Override
	public void reportError(RecognitionException e) {
		// Errors are collected rather than given the runtime's default report; the list is never
		// cleared here, so it grows for as long as this instance is reused.
		recognitionExceptions.add(e);
	}

	public List<RecognitionException> getRecognitionExceptions() {
		// Returns the live list, not a copy.
		return recognitionExceptions;
	}

	
    
    // delegates
	public Lexer[] getDelegates() {
		// Only the constructors that take input create the delegate, so after the no-argument
		// constructor this array holds null.
		return new Lexer[] { gExpressionsLexer };
	}

	public MxExpressions_ExpressionsLexer gExpressionsLexer;

    public MxExpressionsLexer() {
    }

	public MxExpressionsLexer(CharStream input) {
		this(input, new RecognizerSharedState());
	}

	public MxExpressionsLexer(CharStream input, RecognizerSharedState state) {
		super(input, state);
		// The delegate gets the same input and state objects, so characters it consumes and the
		// token type it records are what this lexer's token loop sees.
		gExpressionsLexer = new MxExpressions_ExpressionsLexer(input, state, this);
	}
	
	public String getGrammarFileName() {
		return "C:\\source\\runtime\\mxruntime\\src\\com\\mendix\\languages\\parsers\\MxExpressions.g";
	}

    // $ANTLR start "EMPTY"
    public final void mEMPTY() throws RecognitionException {
        int _type = EMPTY;
        int _channel = DEFAULT_TOKEN_CHANNEL;
        // 'empty'
        {
        // Consumes the five characters or throws at the first one that differs.
        match("empty"); 

        }

        // Storing type and channel in the shared state is how the runtime learns which token to
        // emit for the consumed text.
        state.type = _type;
        state.channel = _channel;
    }
    // $ANTLR end "EMPTY"

    public void mTokens() throws RecognitionException {
        // ( EMPTY | gExpressionsLexer.Tokens )
        int alt1=2;
        // Up to six characters of lookahead decide the rule; nothing is consumed until the chosen
        // rule runs.
        int LA1_0 = input.LA(1);

        if ( (LA1_0=='e') ) {
            int LA1_1 = input.LA(2);

            if ( (LA1_1=='m') ) {
                int LA1_2 = input.LA(3);

                if ( (LA1_2=='p') ) {
                    int LA1_3 = input.LA(4);

                    if ( (LA1_3=='t') ) {
                        int LA1_4 = input.LA(5);

                        if ( (LA1_4=='y') ) {
                            int LA1_5 = input.LA(6);

                            // A letter, digit or underscore right after "empty" means a longer
                            // word such as "emptyList", which goes to the delegate; anything else
                            // makes it the keyword, e.g. "empty)" gives alt1=1.
                            if ( ((LA1_5 >= '0' && LA1_5 <= '9')||(LA1_5 >= 'A' && LA1_5 <= 'Z')||LA1_5=='_'||(LA1_5 >= 'a' && LA1_5 <= 'z')) ) {
                                alt1=2;
                            }
                            else {
                                alt1=1;
                            }
                        }
                        else {
                            // Diverging from e-m-p-t-y earlier, as in "emp" or "end", also goes to
                            // the delegate.
                            alt1=2;
                        }
                    }
                    else {
                        alt1=2;
                    }
                }
                else {
                    alt1=2;
                }
            }
            else {
                alt1=2;
            }
        }
        else if ( (LA1_0=='\t'||LA1_0=='\n'||LA1_0=='\r'||LA1_0==' '||LA1_0=='!'||LA1_0=='$'||(LA1_0 >= '\'' && LA1_0 <= ':')||(LA1_0 >= '<' && LA1_0 <= '>')||(LA1_0 >= '@' && LA1_0 <= '[')||LA1_0=='_'||(LA1_0 >= 'a' && LA1_0 <= 'd')||(LA1_0 >= 'f' && LA1_0 <= 'z')) ) {
            alt1=2;
        }
        else {
            // Any first character outside the accepted sets, such as '#' or '{', fails at decision
            // 1 with nothing consumed.
            NoViableAltException nvae =
                new NoViableAltException("", 1, 0, input);

            throw nvae;
        }
        switch (alt1) {
            case 1 :
                // EMPTY
                {
                mEMPTY(); 

                }
                break;
            case 2 :
                // gExpressionsLexer.Tokens
                {
                gExpressionsLexer.mTokens();  

                }
                break;

        }

    }


 

}
