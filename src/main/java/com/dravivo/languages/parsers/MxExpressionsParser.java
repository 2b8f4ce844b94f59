/*
 * Parses a token stream into an MxExpression. mxExpression stores the component, parses one
 * expression and then requires end of input. Almost every grammar rule is forwarded to a delegate
 * parser built in the constructor over the same token stream and shared state, so both move one
 * cursor and one follow stack. This class keeps only the choice between an ordinary primary
 * expression and a dotted enumeration value, plus the enumeration value rule itself. Each rule
 * catches its recognition errors, adds them to recognitionExceptions, recovers and returns
 * whatever result it has, which may be null.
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

public class MxExpressionsParser extends MxParser {
	/**
	 * Indexed by token type: entry 4 is "AND" because AND is 4, and the first four entries cover
	 * the runtime's reserved types below 4.
	 */
	public static final String[] tokenNames = new String[] { "<invalid>",
			"<EOR>", "<DOWN>", "<UP>", "AND", "AT", "BOOLEAN", "COMMA",
			"CONSTANT", "DIGIT", "DIV", "DOT", "ELSE", "EMPTY", "EQ", "FLOAT",
			"GE", "GT", "IDENTIFIER", "IF", "INTEGER", "LE",
			"LETTER_OR_DIGIT_OR_UNDERSCORE", "LETTER_OR_UNDERSCORE", "LPAREN",
			"LT", "MINUS", "MOD", "MULT", "NE", "OR", "PATH_SEPARATOR",
			"PLUS", "RPAREN", "STRING", "THEN", "VARIABLE", "WHITESPACE",
			"XAS_TOKEN" };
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

	// delegates
	public MxParser[] getDelegates() {
		return new MxParser[] { gExpressionsParser };
	}

	public MxExpressions_ExpressionsParser gExpressionsParser;

	public MxExpressionsParser(TokenStream input) {
		this(input, new RecognizerSharedState());
	}

	public MxExpressionsParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
		// The delegate shares this parser's token stream and recognizer state, including the
		// follow stack, and receives this parser as its third argument.
		gExpressionsParser = new MxExpressions_ExpressionsParser(input, state,
				this);
	}

	public String[] getTokenNames() {
		return MxExpressionsParser.tokenNames;
	}

	public String getGrammarFileName() {
		return "C:\\source\\runtime\\mxruntime\\src\\com\\mendix\\languages\\parsers\\MxExpressions.g";
	}

	/**
	 * List to keep track of all recognition errors in the code that is being
	 * parsed.
	 */
	public List<RecognitionException> recognitionExceptions = new ArrayList<RecognitionException>();
	/**
	 * Set by mxExpression and read by enumerationValue; it stays null if enumerationValue runs
	 * without a prior mxExpression call.
	 */
	LocalComponent component;

	@Override
	public void reportError(RecognitionException e) {
		// Errors caught by every rule in this class end up here, followed by recover, so parsing
		// continues instead of stopping.
		recognitionExceptions.add(e);
	}

	public List<RecognitionException> getRecognitionExceptions() {
		// Returns the live list, not a copy.
		return recognitionExceptions;
	}

	// $ANTLR start "mxExpression"
	// mxExpression : expr[component] EOF ;
	public final MxExpression mxExpression(LocalComponent component,
			String originalExpression) throws RecognitionException {
		MxExpression result = null;
		Expr expr = null;
		// Stored before expr runs so enumeration values parsed anywhere inside see the same
		// component.
		this.component = component;
		try {
			{
			// The pushed follow set guides recovery inside expr and must be popped by the _fsp
			// decrement right after the call.
			pushFollow(FOLLOW_expr_in_mxExpression89);
			expr = expr(component);
			state._fsp--;

			// The result is built before EOF is checked, so extra tokens after a complete
			// expression still return this MxExpression, with the mismatch recorded as an error.
			result = new MxExpression(expr, originalExpression);
			match(input, EOF, FOLLOW_EOF_in_mxExpression95);

			}

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		// Stays null only when the exception came out of expr before the result was built.
		return result;
	}

	// $ANTLR end "mxExpression"

	// $ANTLR start "primaryExprHook"
	// primaryExprHook returns [Expr expr] : ( primaryExpr | enumerationValue );
	public final Expr primaryExprHook() throws RecognitionException {
		Expr expr = null;
		Expr primaryExpr = null;
		enumerationValue_return enumerationValue = null;
		try {
			{
			// ( primaryExpr | enumerationValue )

			int alt2 = 2;
			// One token of lookahead settles every case except IDENTIFIER, which needs the second
			// token.
			switch (input.LA(1)) {
			case BOOLEAN:
			case INTEGER:
			case STRING:
			case FLOAT:
			case VARIABLE:
			case EMPTY:
			case XAS_TOKEN:
			case LPAREN:
			case CONSTANT: {
				alt2 = 1;
			}
				break;
			case IDENTIFIER: {
				// IDENTIFIER LPAREN stays with primaryExpr; IDENTIFIER DOT starts an enumeration
				// value such as A.B.C.
				switch (input.LA(2)) {
				case LPAREN: {
					alt2 = 1;
				}
					break;
				case DOT: {
					alt2 = 2;
				}
					break;
				default: {

					// The identifier is consumed so the exception refers to the second token, and
					// the finally rewinds to the mark so the stream is unmoved when the catch
					// below reports and recovers.
					int nvaeMark = input.mark();
					try {
						input.consume();
						NoViableAltException nvae = new NoViableAltException(
								"", 1, 2, input);
						throw nvae;

					} finally {
						input.rewind(nvaeMark);
					}

				}
				}

			}
				break;
			default: {

				// Any other first token fails at decision state 0, and expr stays null.
				NoViableAltException nvae = new NoViableAltException("", 1, 0,
						input);
				throw nvae;

			}
			}
			switch (alt2) {
			case 1:
				// primaryExpr
			{
				pushFollow(FOLLOW_primaryExpr_in_primaryExprHook110);
				primaryExpr = primaryExpr();
				// Pops the set pushed just before the call so the follow stack stays balanced.
				state._fsp--;
				expr = primaryExpr;
			}
				break;
			case 2:
				// enumerationValue
			{
				pushFollow(FOLLOW_enumerationValue_in_primaryExprHook118);
				enumerationValue = enumerationValue();
				state._fsp--;
				// enumerationValue always returns an object here, but its result is null if its
				// own matching failed.
				expr = (enumerationValue != null ? enumerationValue.result
						: null);
			}
				break;

			}

		}

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return expr;
	}

	// $ANTLR end "primaryExprHook"

	public static class enumerationValue_return extends ParserRuleReturnScope {
		/**
		 * Holds the built node; the start and stop tokens are fields of the runtime return scope.
		 */
		public Expr result;
	}

	// $ANTLR start "enumerationValue"
	// enumerationValue returns [Expr result] : IDENTIFIER DOT IDENTIFIER DOT IDENTIFIER ;
	public final MxExpressionsParser.enumerationValue_return enumerationValue()
			throws RecognitionException {
		MxExpressionsParser.enumerationValue_return retval = new MxExpressionsParser.enumerationValue_return();
		// Taken before matching so the node's line and column are those of the first identifier.
		retval.start = input.LT(1);

		Token IDENTIFIER1 = null;
		Token DOT2 = null;
		Token IDENTIFIER3 = null;
		Token DOT4 = null;
		Token IDENTIFIER5 = null;

		Object IDENTIFIER1_tree = null;
		Object DOT2_tree = null;
		Object IDENTIFIER3_tree = null;
		Object DOT4_tree = null;
		Object IDENTIFIER5_tree = null;

		try {
			{
			// The five tokens must match in order; on the first failure the catch records the
			// error, result stays null and stop is not set.
			IDENTIFIER1 = (Token) match(input, IDENTIFIER,
					FOLLOW_IDENTIFIER_in_enumerationValue137);
			DOT2 = (Token) match(input, DOT, FOLLOW_DOT_in_enumerationValue142);
			IDENTIFIER3 = (Token) match(input, IDENTIFIER,
					FOLLOW_IDENTIFIER_in_enumerationValue147);
			DOT4 = (Token) match(input, DOT, FOLLOW_DOT_in_enumerationValue152);
			IDENTIFIER5 = (Token) match(input, IDENTIFIER,
					FOLLOW_IDENTIFIER_in_enumerationValue158);
			// The node's name joins the five token texts, so Sales, ., Status, ., Open give
			// "Sales.Status.Open", and it uses the component stored by mxExpression.
			retval.result = new EnumerationValueExpr(component,
					retval.start.getLine(), retval.start.getCharPositionInLine(),
					(IDENTIFIER1 != null ? IDENTIFIER1.getText() : null)
							+ (DOT2 != null ? DOT2.getText() : null)
							+ (IDENTIFIER3 != null ? IDENTIFIER3.getText() : null)
							+ (DOT4 != null ? DOT4.getText() : null)
							+ (IDENTIFIER5 != null ? IDENTIFIER5.getText() : null));

			}

			// LT(-1) is the last consumed token, the third identifier.
			retval.stop = input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return retval;
	}

	// $ANTLR end "enumerationValue"

	// $ANTLR start "xasTokenExpr"
	public Expr xasTokenExpr() throws RecognitionException {
		// This and the forwarders below call the delegate over the shared stream and state, and
		// most return only the result field of its return object.
		return gExpressionsParser.xasTokenExpr().result;
	}

	// $ANTLR end "xasTokenExpr"

	// $ANTLR start "constantExpr"
	public Expr constantExpr() throws RecognitionException {
		return gExpressionsParser.constantExpr().result;
	}

	// $ANTLR end "constantExpr"

	// $ANTLR start "unaryExpr"
	public Expr unaryExpr() throws RecognitionException {
		return gExpressionsParser.unaryExpr().result;
	}

	// $ANTLR end "unaryExpr"

	// $ANTLR start "literalExpr"
	public Expr literalExpr() throws RecognitionException {
		return gExpressionsParser.literalExpr().result;
	}

	// $ANTLR end "literalExpr"

	// $ANTLR start "additiveExpr"
	public Expr additiveExpr() throws RecognitionException {
		return gExpressionsParser.additiveExpr().result;
	}

	// $ANTLR end "additiveExpr"

	// $ANTLR start "multiplicativeExpr"
	public Expr multiplicativeExpr() throws RecognitionException {
		return gExpressionsParser.multiplicativeExpr().result;
	}

	// $ANTLR end "multiplicativeExpr"

	// $ANTLR start "functionCall"
	public FunctionCallExpr functionCall() throws RecognitionException {
		return gExpressionsParser.functionCall().result;
	}

	// $ANTLR end "functionCall"

	// $ANTLR start "expr"
	public Expr expr(LocalComponent parentComponent)
			throws RecognitionException {
		// The only forwarder with an argument; mxExpression passes its component through here.
		return gExpressionsParser.expr(parentComponent);

	}

	// $ANTLR end "expr"

	// $ANTLR start "relationalExpr"
	public Expr relationalExpr() throws RecognitionException {
		return gExpressionsParser.relationalExpr().result;
	}

	// $ANTLR end "relationalExpr"

	// $ANTLR start "equalityExprHook"
	public Expr equalityExprHook() throws RecognitionException {
		// Passes the delegate's value through unchanged, with no return object to unwrap.
		return gExpressionsParser.equalityExprHook();
	}

	// $ANTLR end "equalityExprHook"

	// $ANTLR start "variableReference"
	public MxExpressions_ExpressionsParser.variableReference_return variableReference()
			throws RecognitionException {
		// Returns the delegate's whole return object, not a single result, so callers also get its
		// other fields.
		return gExpressionsParser.variableReference();
	}

	// $ANTLR end "variableReference"

	// $ANTLR start "ifExpr"
	public Expr ifExpr() throws RecognitionException {
		return gExpressionsParser.ifExpr().result;
	}

	// $ANTLR end "ifExpr"

	// $ANTLR start "functionCallName"
	public String functionCallName() throws RecognitionException {
		return gExpressionsParser.functionCallName();
	}

	// $ANTLR end "functionCallName"

	// $ANTLR start "literalExprHook"
	public Expr literalExprHook() throws RecognitionException {
		return gExpressionsParser.literalExprHook();
	}

	// $ANTLR end "literalExprHook"

	// $ANTLR start "andExpr"
	public Expr andExpr() throws RecognitionException {
		return gExpressionsParser.andExpr().result;
	}

	// $ANTLR end "andExpr"

	// $ANTLR start "primaryExpr"
	public Expr primaryExpr() throws RecognitionException {
		// primaryExprHook's first alternative ends up here, so IDENTIFIER LPAREN and the literal
		// tokens are parsed by the delegate.
		return gExpressionsParser.primaryExpr();
	}

	// $ANTLR end "primaryExpr"

	// $ANTLR start "member"
	public MxExpressions_ExpressionsParser.member_return member()
			throws RecognitionException {
		// Like variableReference, hands back the delegate's full return object.
		return gExpressionsParser.member();
	}

	// $ANTLR end "member"

	// $ANTLR start "functionCallNameHook"
	public String functionCallNameHook() throws RecognitionException {
		return gExpressionsParser.functionCallNameHook();
	}

	// $ANTLR end "functionCallNameHook"

	// $ANTLR start "orExpr"
	public Expr orExpr() throws RecognitionException {
		return gExpressionsParser.orExpr().result;
	}

	// $ANTLR end "orExpr"

	// $ANTLR start "equalityExpr"
	public Expr equalityExpr() throws RecognitionException {
		return gExpressionsParser.equalityExpr().result;
	}

	// $ANTLR end "equalityExpr"

	// Delegated rules

	// CHECKSTYLE:OFF

	public static final BitSet FOLLOW_expr_in_mxExpression89 = new BitSet(
			new long[] { 0x0000000000000000L });
	/**
	 * Each follow set belongs to one rule call or token match and is given to pushFollow or match;
	 * the runtime consults them during recovery to decide which tokens to skip, and each bit
	 * position is a token type.
	 */
	public static final BitSet FOLLOW_EOF_in_mxExpression95 = new BitSet(
			new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_primaryExpr_in_primaryExprHook110 = new BitSet(
			new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_enumerationValue_in_primaryExprHook118 = new BitSet(
			new long[] { 0x0000000000000002L });
	public static final BitSet FOLLOW_IDENTIFIER_in_enumerationValue137 = new BitSet(
			new long[] { 0x0000000000000800L });
	public static final BitSet FOLLOW_DOT_in_enumerationValue142 = new BitSet(
			new long[] { 0x0000000000040000L });
	public static final BitSet FOLLOW_IDENTIFIER_in_enumerationValue147 = new BitSet(
			new long[] { 0x0000000000000800L });
	public static final BitSet FOLLOW_DOT_in_enumerationValue152 = new BitSet(
			new long[] { 0x0000000000040000L });
	public static final BitSet FOLLOW_IDENTIFIER_in_enumerationValue158 = new BitSet(
			new long[] { 0x0000000000000002L });

}
