/*
 * Builds an Expr tree from a token stream by recursive descent over a fixed precedence ladder:
 * conditional, or, and, equality, relational, additive, multiplicative, unary, then primary terms
 * such as parenthesized expressions, literals, constants, function calls and variable references.
 * Some steps go to the companion MxPathParser held in gMxPath through its primary, literal and
 * function-name hooks, so the two parsers call into each other. The LocalComponent stored by expr
 * is read by every rule that builds BinaryExpr, ConstantExpr or FunctionCallExpr nodes. Errors do
 * not stop the parse: each rule catches its own RecognitionException, records it in
 * recognitionExceptions, resynchronizes and returns whatever partial result it had. Variable
 * references are also indexed by their token range in variableExpressionsByRange as they are
 * parsed.
 */
package com.dravivo.languages.parsers;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.Range;
import com.dravivo.languages.expressions.BinaryExpr;
import com.dravivo.languages.expressions.ConstantExpr;
import com.dravivo.languages.expressions.Expr;
import com.dravivo.languages.expressions.FunctionCallExpr;
import com.dravivo.languages.expressions.IfExpr;
import com.dravivo.languages.expressions.LiteralExpr;
import com.dravivo.languages.expressions.UnaryExpr;
import com.dravivo.languages.expressions.VariableExpr;
import com.dravivo.languages.expressions.XasTokenExpr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

public class MxPath_ExpressionsParser extends MxParser {
    /**
     * Token type numbers; getTokenNames looks names up by these, and the range checks below rely
     * on their order, e.g. HYPHEN_IDENTIFIER..IDENTIFIER is 19..20 and GE..GT is 17..18.
     */
    public static final int EOF = -1;
    public static final int T__41 = 41;
    public static final int T__42 = 42;
    public static final int T__43 = 43;
    public static final int T__44 = 44;
    public static final int AND = 4;
    public static final int AT = 5;
    public static final int BOOLEAN = 6;
    public static final int COMMA = 7;
    public static final int CONSTANT = 8;
    public static final int DIGIT = 9;
    public static final int DIV = 10;
    public static final int DOT = 11;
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
     * Companion parser that supplies primaryExprHook, literalExprHook and functionCallNameHook;
     * unaryExpr, primaryExpr and functionCall call it without a null check, so it must be set
     * before parsing.
     */
    public MxPathParser gMxPath;
    /**
     * The constructor sets this to the same parser object as gMxPath.
     */
    public MxPathParser gParent;

    /**
     * Returns an empty array, so this parser reports no delegate parsers of its own.
     */
    public MxParser[] getDelegates() {
        return new MxParser[0];
    }

    public MxPath_ExpressionsParser(TokenStream input, MxPathParser gMxPath) {
        // Starts with a fresh RecognizerSharedState; use the three-argument form to share the
        // follow stack and error-recovery flag with another recognizer.
        this(input, new RecognizerSharedState(), gMxPath);
    }
    public MxPath_ExpressionsParser(TokenStream input, RecognizerSharedState state, MxPathParser gMxPath) {
        super(input, state);
        this.gMxPath = gMxPath;
        gParent = gMxPath;
    }

    /**
     * Names are read from the companion's table by token type index, so the constants above and
     * that array need the same numbering.
     */
    public String[] getTokenNames() { return MxPathParser.tokenNames; }
    public String getGrammarFileName() { return "ExpressionsParser.g"; }

    /**
     * Filled by variableReference with one entry per successfully parsed reference, keyed by its
     * first and last token index; entries from earlier parses stay, since nothing here clears the
     * map.
     */
    public Map<Range, VariableExpr> variableExpressionsByRange = new HashMap<>();
    /**
     * Receives every error passed to reportError instead of having it printed; like the map above,
     * it is only appended to here.
     */
    public List<RecognitionException> recognitionExceptions = new ArrayList<>();

    /**
     * Set by expr and read by the rules that build BinaryExpr, ConstantExpr and FunctionCallExpr;
     * entering through equalityExprHook leaves whatever value the last expr call stored, or null.
     */
    LocalComponent component;

    public void reportError(RecognitionException e) {
        // Overrides the runtime's reporting so that errors are kept for getRecognitionExceptions
        // and the caller decides what to do with them after the parse.
        recognitionExceptions.add(e);
    }

    @Override
    public List<RecognitionException> getRecognitionExceptions() {
        return recognitionExceptions;
    }


	// $ANTLR start "expr"
	public final Expr expr(LocalComponent component) throws RecognitionException {
		Expr result = null;

		ifExpr_return ifExpr2 = null;
		orExpr_return o = null;

		// Stored before descending; the nested calls from ifExpr, primaryExpr and functionCall
		// pass this same field back in, so it stays constant for one parse.
		this.component = component;
		try {
			int alt1;
			// One token of lookahead decides: IF starts a conditional, and any token that can
			// begin a term, including a leading MINUS, goes to orExpr. Anything else raises a
			// no-viable-alternative error, which is caught below and leaves result null.
			int LA1_0 = input.LA(1);
			if ( (LA1_0==IF) ) {
				alt1=1;
			}
			else if ( (LA1_0==BOOLEAN||LA1_0==CONSTANT||LA1_0==DOUBLE_QUOTED_STRING||LA1_0==EMPTY||LA1_0==FLOAT||(LA1_0 >= HYPHEN_IDENTIFIER && LA1_0 <= IDENTIFIER)||LA1_0==INTEGER||LA1_0==LPAREN||LA1_0==MINUS||LA1_0==STRING||LA1_0==VARIABLE||LA1_0==XAS_TOKEN||LA1_0==T__42) ) {
				alt1=2;
			}
			else {
				throw new NoViableAltException("", 1, 0, input);
			}

			switch (alt1) {
				case 1 :
					{
					// pushFollow records which tokens may follow this sub-rule so that recovery
					// inside it can resynchronize; the _fsp decrement after the call pops it
					// again, and each sub-rule call in this class keeps that pairing.
					pushFollow(FOLLOW_ifExpr_in_expr49);
					ifExpr2=ifExpr();
					state._fsp--;

					result = (ifExpr2 != null ? ifExpr2.result : null);
					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_orExpr_in_expr56);
					o=orExpr();
					state._fsp--;

					result = (o != null ? o.result : null);
					}
					break;

			}
		}
		catch (RecognitionException ex) {
			// The error is stored, then recover skips tokens, and the method returns null or any
			// result set before the failure.
			reportError(ex);
			recover(input,ex);
		}
		return result;
	}
	// $ANTLR end "expr"


    public static class ifExpr_return extends ParserRuleReturnScope {
        /**
         * Holds the IfExpr built by ifExpr, or null if recognition failed before it was built.
         */
        public Expr result;
    };


	// $ANTLR start "ifExpr"
	public final ifExpr_return ifExpr() throws RecognitionException {
        ifExpr_return retval = new ifExpr_return();
		// The IF token supplies the line and column stored on the IfExpr.
		retval.start = input.LT(1);

		orExpr_return cond =null;
		Expr t =null;
		Expr f =null;

		try {
			{
			match(input,IF,FOLLOW_IF_in_ifExpr81);

			pushFollow(FOLLOW_orExpr_in_ifExpr87);
			// The condition is an orExpr, not expr, so a conditional used as a condition needs
			// parentheses; both branches below use expr and may themselves be conditionals.
			cond=orExpr();
			state._fsp--;

			match(input,THEN,FOLLOW_THEN_in_ifExpr89);

			pushFollow(FOLLOW_expr_in_ifExpr95);
			// ELSE is required after this branch; a conditional without an else branch is a
			// recognition error.
			t=expr(component);
			state._fsp--;

			match(input,ELSE,FOLLOW_ELSE_in_ifExpr98);

			pushFollow(FOLLOW_expr_in_ifExpr104);
			// The else branch is a full expr, so it extends as far as it can: in "if a then b else
			// c or d" it is "c or d".
			f=expr(component);
			state._fsp--;

			// A part that failed to parse is passed on as null.
			retval.result = new IfExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), (cond != null ? cond.result : null), t, f);
			}

			// LT(-1) is the last consumed token, marking where this rule ended.
			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "ifExpr"


    public static class orExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "orExpr"
	public final orExpr_return orExpr() throws RecognitionException {
        orExpr_return retval = new orExpr_return();
		retval.start = input.LT(1);

		andExpr_return a =null;
		andExpr_return a2 =null;

		try {
			{
			pushFollow(FOLLOW_andExpr_in_orExpr127);
			a=andExpr();
			state._fsp--;

			// Folds left: "a or b or c" gives or(or(a, b), c), and every node is positioned at the
			// first token of a, not at its operator.
			retval.result = (a != null ? a.result : null);
			loop2:
			while (true) {
				int alt2=2;
				int LA2_0 = input.LA(1);
				if ( (LA2_0==OR) ) {
					alt2=1;
				}

				switch (alt2) {
				case 1 :
					{
					match(input,OR,FOLLOW_OR_in_orExpr135);

					pushFollow(FOLLOW_andExpr_in_orExpr141);
					a2=andExpr();
					state._fsp--;

					// A right operand that failed to parse is passed as null, still wrapped in a
					// new node.
					retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), "or", retval.result, (a2 != null ? a2.result : null));
					}
					break;

				default :
					break loop2;
				}
			}

			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "orExpr"


    public static class andExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "andExpr"
	public final andExpr_return andExpr() throws RecognitionException {
        andExpr_return retval = new andExpr_return();
		retval.start = input.LT(1);

		equalityExpr_return eq =null;
		equalityExpr_return eq2 =null;

		try {
			{
			pushFollow(FOLLOW_equalityExpr_in_andExpr165);
			eq=equalityExpr();
			state._fsp--;

			// Same left fold as orExpr with "and"; it binds tighter because orExpr calls this rule
			// for each operand.
			retval.result = (eq != null ? eq.result : null);
			loop3:
			while (true) {
				int alt3=2;
				int LA3_0 = input.LA(1);
				if ( (LA3_0==AND) ) {
					alt3=1;
				}

				switch (alt3) {
				case 1 :
					{
					match(input,AND,FOLLOW_AND_in_andExpr172);

					pushFollow(FOLLOW_equalityExpr_in_andExpr178);
					eq2=equalityExpr();
					state._fsp--;

					retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), "and", retval.result, (eq2 != null ? eq2.result : null));
					}
					break;

				default :
					break loop3;
				}
			}

			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "andExpr"


	// $ANTLR start "equalityExprHook"
	public final Expr equalityExprHook() throws RecognitionException {
		// Parses an equality-level expression only, without and, or or if, and returns the tree
		// directly rather than a return scope; it does not set component.
		Expr result = null;

		equalityExpr_return eq =null;

		try {
			{
			pushFollow(FOLLOW_equalityExpr_in_equalityExprHook198);
			eq=equalityExpr();
			state._fsp--;

			result = (eq != null ? eq.result : null);
			}

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input, e);
		}
		return result;
	}
	// $ANTLR end "equalityExprHook"


    public static class equalityExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "equalityExpr"
	public final equalityExpr_return equalityExpr() throws RecognitionException {
        equalityExpr_return retval = new equalityExpr_return();
		retval.start = input.LT(1);

		Token op=null;
		relationalExpr_return r =null;
		relationalExpr_return r2 =null;

		try {
			{
			pushFollow(FOLLOW_relationalExpr_in_equalityExpr219);
			r=relationalExpr();
			state._fsp--;

			retval.result = (r != null ? r.result : null);
			// At most one EQ or NE is taken: in "a = b = c" the second "=" is not consumed here
			// and is left for the calling rule.
			int alt4=2;
			int LA4_0 = input.LA(1);
			if ( (LA4_0==EQ||LA4_0==NE) ) {
				alt4=1;
			}
			switch (alt4) {
				case 1 :
					{
					op=input.LT(1);
					// Repeats the lookahead test as a set match, throwing MismatchedSetException
					// if the current token is neither operator.
					if ( input.LA(1)!=EQ && input.LA(1)!=NE ) {
						throw new MismatchedSetException(null, input);
					}
					input.consume();
					// Cleared here just as match() clears it on success, so the recognizer leaves
					// error-recovery mode once the operator is consumed.
					state.errorRecovery=false;

					pushFollow(FOLLOW_relationalExpr_in_equalityExpr242);
					r2=relationalExpr();
					state._fsp--;

					// The operator is passed as its token text, so the node holds whatever text
					// the lexer matched for EQ or NE.
					retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), op!=null? op.getText():null, retval.result, (r2 != null ? r2.result : null));
					}
					break;

			}

			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "equalityExpr"


    public static class relationalExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "relationalExpr"
	public final relationalExpr_return relationalExpr() throws RecognitionException {
        relationalExpr_return retval = new relationalExpr_return();
		retval.start = input.LT(1);

		Token op=null;
		additiveExpr_return a =null;
		additiveExpr_return a2 =null;

		try {
			{
			pushFollow(FOLLOW_additiveExpr_in_relationalExpr269);
			a=additiveExpr();
			state._fsp--;

			retval.result = (a != null ? a.result : null);
			int alt6=2;
			int LA6_0 = input.LA(1);
			// GE, GT, LE and LT form one optional comparison that does not chain, like
			// equalityExpr; "a < b < c" leaves the second "<" for the caller.
			if ( ((LA6_0 >= GE && LA6_0 <= GT)||LA6_0==LE||LA6_0==LT) ) {
				alt6=1;
			}
			switch (alt6) {
				case 1 :
					{
					op=input.LT(1);
					if ( !((input.LA(1) >= GE && input.LA(1) <= GT)||input.LA(1)==LE||input.LA(1)==LT) ) {
						throw new MismatchedSetException(null, input);
					}
					input.consume();
					state.errorRecovery=false;

					pushFollow(FOLLOW_additiveExpr_in_relationalExpr301);
					a2=additiveExpr();
					state._fsp--;

					retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), op!=null? op.getText():null, retval.result, (a2 != null ? a2.result : null));
					}
					break;

			}

			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "relationalExpr"


    public static class additiveExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "additiveExpr"
	public final additiveExpr_return additiveExpr() throws RecognitionException {
        additiveExpr_return retval = new additiveExpr_return();
		retval.start = input.LT(1);

		Token op=null;
		multiplicativeExpr_return m =null;
		multiplicativeExpr_return m2 =null;

		try {
			{
			pushFollow(FOLLOW_multiplicativeExpr_in_additiveExpr326);
			m=multiplicativeExpr();
			state._fsp--;

			retval.result = (m != null ? m.result : null);
			// Loops over PLUS and MINUS, folding left: "a - b + c" gives +(-(a, b), c), which
			// keeps subtraction left-to-right.
			loop8:
			while (true) {
				int alt8=2;
				int LA8_0 = input.LA(1);
				if ( (LA8_0==MINUS||LA8_0==PLUS) ) {
					alt8=1;
				}

				switch (alt8) {
				case 1 :
					{
					op=input.LT(1);
					if ( input.LA(1)!=MINUS && input.LA(1)!=PLUS ) {
						throw new MismatchedSetException(null, input);
					}
					input.consume();
					state.errorRecovery=false;

					pushFollow(FOLLOW_multiplicativeExpr_in_additiveExpr350);
					m2=multiplicativeExpr();
					state._fsp--;

					retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), op!=null? op.getText():null, retval.result, (m2 != null ? m2.result : null));
					}
					break;

				default :
					break loop8;
				}
			}

			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "additiveExpr"


    public static class multiplicativeExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "multiplicativeExpr"
	public final multiplicativeExpr_return multiplicativeExpr() throws RecognitionException {
        multiplicativeExpr_return retval = new multiplicativeExpr_return();
		retval.start = input.LT(1);

		Token op=null;
		unaryExpr_return u =null;
		unaryExpr_return u2 =null;

		try {
			{
			pushFollow(FOLLOW_unaryExpr_in_multiplicativeExpr376);
			u=unaryExpr();
			state._fsp--;

			retval.result = (u != null ? u.result : null);
			loop10:
			while (true) {
				int alt10=2;
				int LA10_0 = input.LA(1);
				// MOD..MULT is 29..30, so DIV, MOD and MULT are the operators here; operands come
				// from unaryExpr, so "-a * b" is (-a) * b.
				if ( (LA10_0==DIV||(LA10_0 >= MOD && LA10_0 <= MULT)) ) {
					alt10=1;
				}

				switch (alt10) {
				case 1 :
					{
					op=input.LT(1);
					if ( input.LA(1)!=DIV && (input.LA(1) < MOD || input.LA(1) > MULT) ) {
						throw new MismatchedSetException(null, input);
					}
					input.consume();
					state.errorRecovery=false;

					pushFollow(FOLLOW_unaryExpr_in_multiplicativeExpr404);
					u2=unaryExpr();
					state._fsp--;

					retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), op != null? op.getText():null, retval.result, (u2 != null ? u2.result : null));
					}
					break;

				default :
					break loop10;
				}
			}

			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "multiplicativeExpr"


    public static class unaryExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "unaryExpr"
	public final unaryExpr_return unaryExpr() throws RecognitionException {
        unaryExpr_return retval = new unaryExpr_return();
		retval.start = input.LT(1);

		MxPathParser.primaryExprHook_return primaryExprHook5 =null;

		// Records whether a MINUS was matched so the primary term can be wrapped after it is
		// parsed.
		boolean isNegate = false;

		try {
			// optional leading minus
			int alt12=2;
			int LA12_0 = input.LA(1);
			if ( (LA12_0==MINUS) ) {
				alt12=1;
			}
			switch (alt12) {
				case 1 :
					{
					match(input,MINUS,FOLLOW_MINUS_in_unaryExpr431);
					isNegate = true;
					}
					break;

			}

			pushFollow(FOLLOW_primaryExprHook_in_unaryExpr436);
			// Primary terms come from the companion's hook, so which tokens form a primary term is
			// decided there.
			primaryExprHook5=gMxPath.primaryExprHook();
			state._fsp--;

			retval.result = (primaryExprHook5 != null ? primaryExprHook5.result : null);

			// The UnaryExpr is positioned at the MINUS token, because retval.start was read before
			// it was matched; only one minus is consumed in this rule.
			if (isNegate){
				retval.result = new UnaryExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), retval.result);
			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "unaryExpr"


	// $ANTLR start "primaryExpr"
	public final Expr primaryExpr() throws RecognitionException {
		// Returns the node directly; the alternative is chosen from the first token, and only
		// BOOLEAN needs a second token.
		Expr result = null;

		Expr expr7 =null;
		MxPathParser.literalExprHook_return literalExprHook9 =null;
		xasTokenExpr_return xasTokenExpr10 =null;
		functionCall_return functionCall11 =null;
		variableReference_return variableReference12 =null;
		constantExpr_return constantExpr13 =null;

		try {
			int alt14;
			switch ( input.LA(1) ) {
			case LPAREN:
				{
				alt14=1;
				}
				break;
			// These literal tokens, DOUBLE_QUOTED_STRING among them, are handed to the companion's
			// literal hook rather than to literalExpr below.
			case STRING:
			case EMPTY:
			case INTEGER:
			case FLOAT:
			case DOUBLE_QUOTED_STRING:
				{
				alt14=2;
				}
				break;
			case XAS_TOKEN:
				{
				alt14=3;
				}
				break;
			case BOOLEAN:
				{
				// a boolean keyword followed by '(' is a function call, otherwise a literal
				int LA14_4 = input.LA(2);
				if ( (LA14_4==LPAREN) ) {
					alt14=4;
				}
				else if ( (LA14_4==EOF||LA14_4==AND||LA14_4==COMMA||LA14_4==DIV||LA14_4==ELSE||LA14_4==EQ||(LA14_4 >= GE && LA14_4 <= GT)||LA14_4==LE||(LA14_4 >= LT && LA14_4 <= OR)||(LA14_4 >= PLUS && LA14_4 <= RPAREN)||LA14_4==THEN||LA14_4==T__44) ) {
					// The accepted second tokens are those that can follow a term: EOF, AND,
					// COMMA, DIV, ELSE, EQ, GE, GT, LE, THEN, T__44, LT..OR (27..32, covering LT,
					// MINUS, MOD, MULT, NE, OR) and PLUS..RPAREN (34..35).
					alt14=2;
				}

				else {
					// The error is built after one token is consumed so that it points at the
					// unexpected second token; finally rewinds, so the stream is unchanged when
					// the exception reaches the catch below.
					int nvaeMark = input.mark();
					try {
						input.consume();
						NoViableAltException nvae =
							new NoViableAltException("", 9, 2, input);
						throw nvae;
					} finally {
						input.rewind(nvaeMark);
					}
				}

				}
				break;
			case IDENTIFIER:
			case HYPHEN_IDENTIFIER:
				{
				// Identifiers always take the function-call path, which then requires "(" after
				// the name.
				alt14=4;
				}
				break;
			case VARIABLE:
				{
				alt14=5;
				}
				break;
			case CONSTANT:
				{
				alt14=6;
				}
				break;
			default:
				throw new NoViableAltException("", 9, 0, input);
			}
			switch (alt14) {
				case 1 :
					{
					match(input,LPAREN,FOLLOW_LPAREN_in_primaryExpr470);

					pushFollow(FOLLOW_expr_in_primaryExpr472);
					// Parentheses restart at full expr, so conditionals are allowed inside them;
					// no node is created for the parentheses themselves.
					expr7=expr(component);
					state._fsp--;

					match(input,RPAREN,FOLLOW_RPAREN_in_primaryExpr475);

					result = expr7;
					}
					break;
				case 2 :
					{
					pushFollow(FOLLOW_literalExprHook_in_primaryExpr482);
					literalExprHook9=gMxPath.literalExprHook();
					state._fsp--;

					result = (literalExprHook9 != null ? literalExprHook9.result : null);
					}
					break;
				case 3 :
					{
					pushFollow(FOLLOW_xasTokenExpr_in_primaryExpr489);
					xasTokenExpr10=xasTokenExpr();
					state._fsp--;

					result = (xasTokenExpr10 != null ? xasTokenExpr10.result : null);
					}
					break;
				case 4 :
					{
					pushFollow(FOLLOW_functionCall_in_primaryExpr495);
					functionCall11=functionCall();
					state._fsp--;

					result = (functionCall11 != null ? functionCall11.result : null);
					}
					break;
				case 5 :
					{
					pushFollow(FOLLOW_variableReference_in_primaryExpr502);
					variableReference12=variableReference();
					state._fsp--;

					result = (variableReference12 != null ? variableReference12.result : null);
					}
					break;
				case 6 :
					{
					pushFollow(FOLLOW_constantExpr_in_primaryExpr509);
					constantExpr13=constantExpr();
					state._fsp--;

					result = (constantExpr13 != null ? constantExpr13.result : null);
					}
					break;

			}
		}

		catch (RecognitionException e) {
			reportError(e);
			recover(input, e);
		}
		return result;
	}
	// $ANTLR end "primaryExpr"


    public static class literalExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "literalExpr"
	public final literalExpr_return literalExpr() throws RecognitionException {
        literalExpr_return retval = new literalExpr_return();
		retval.start = input.LT(1);

		Token t=null;

		try {
			int alt15;
			switch ( input.LA(1) ) {
			case BOOLEAN:
				{
				alt15=1;
				}
				break;
			case EMPTY:
				{
				alt15=2;
				}
				break;
			case INTEGER:
				{
				alt15=3;
				}
				break;
			case FLOAT:
				{
				alt15=4;
				}
				break;
			case STRING:
				{
				alt15=5;
				}
				break;
			default:
				throw new NoViableAltException("", 10, 0, input);
			}
			switch (alt15) {
				case 1 :
					{
					t=(Token)match(input,BOOLEAN,FOLLOW_BOOLEAN_in_literalExpr543);
					// Boolean.parseBoolean yields true only for text equal to "true" ignoring
					// case; any other text becomes false.
					retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), Boolean.parseBoolean(t!=null? t.getText():null));
					}
					break;
				case 2 :
					{
					match(input,EMPTY,FOLLOW_EMPTY_in_literalExpr550);
					// EMPTY is represented by a literal whose value is null.
					retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), null);
					}
					break;
				case 3 :
					{
					t=(Token)match(input,INTEGER,FOLLOW_INTEGER_in_literalExpr557);
					// Text outside the long range makes Long.parseLong throw
					// NumberFormatException, which is not a RecognitionException and so is not
					// caught below.
					retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), Long.parseLong(t!=null? t.getText():null));
					}
					break;
				case 4 :
					{
					t=(Token)match(input,FLOAT,FOLLOW_FLOAT_in_literalExpr564);
					// BigDecimal keeps the decimal text exactly, so "0.1" stays 0.1 instead of the
					// nearest binary double.
					retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), new BigDecimal(t!=null? t.getText():null));
					}
					break;
				case 5 :
					{
					// Example: token text 'it''s' loses its first and last characters to give
					// it''s, then the replacement turns it into it's.
					t=(Token)match(input,STRING,FOLLOW_STRING_in_literalExpr571);
					// strip the surrounding quotes and unescape doubled single quotes
					retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(),
							(t!=null? t.getText():null).substring(1, (t!=null? t.getText():null).length() - 1).replaceAll("''", "'"));
					}
					break;

			}
			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "literalExpr"


    public static class constantExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "constantExpr"
	public final constantExpr_return constantExpr() throws RecognitionException {
        constantExpr_return retval = new constantExpr_return();
		retval.start = input.LT(1);

		Token t=null;

		try {
			{
			// The token text is passed unchanged, together with the component stored by expr.
			t=(Token)match(input,CONSTANT,FOLLOW_CONSTANT_in_constantExpr590);

					retval.result = new ConstantExpr(
									component,
									retval.start.getLine(),
									retval.start.getCharPositionInLine(),
									t!=null? t.getText():null);
			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "constantExpr"


    public static class xasTokenExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };


	// $ANTLR start "xasTokenExpr"
	public final xasTokenExpr_return xasTokenExpr() throws RecognitionException {
        xasTokenExpr_return retval = new xasTokenExpr_return();
		retval.start = input.LT(1);

		Token t=null;

		try {
			{
			// The whole token text is kept as it is; no characters are stripped here.
			t=(Token)match(input,XAS_TOKEN,FOLLOW_XAS_TOKEN_in_xasTokenExpr608);

			retval.result = new XasTokenExpr(
									retval.start.getLine(),
									retval.start.getCharPositionInLine(),
									t!=null? t.getText():null);
			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "xasTokenExpr"


    public static class functionCall_return extends ParserRuleReturnScope {
        public FunctionCallExpr result;
    };


	// $ANTLR start "functionCall"
	public final functionCall_return functionCall() throws RecognitionException {
        functionCall_return retval = new functionCall_return();
		retval.start = input.LT(1);

		String n = null;
		Expr expr21 =null;
		Expr expr23 =null;

		try {
			{
			pushFollow(FOLLOW_functionCallNameHook_in_functionCall629);
			// The function name comes from the companion hook, which decides which tokens may form
			// a name.
			n=gMxPath.functionCallNameHook();
			state._fsp--;

					// The node is created before "(" is matched, so parameters can be appended in
					// source order as they are parsed.
					retval.result = new FunctionCallExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(),n);

			match(input,LPAREN,FOLLOW_LPAREN_in_functionCall635);

			// optional comma separated parameter list
			int alt17=2;
			int LA17_0 = input.LA(1);
			// Start set for a first parameter; HYPHEN_IDENTIFIER..INTEGER is 19..22 and so
			// includes IF, letting a parameter be a conditional. Any other token, such as RPAREN
			// in "f()", leaves the parameter list empty.
			if ( (LA17_0==BOOLEAN||LA17_0==CONSTANT||LA17_0==DOUBLE_QUOTED_STRING||LA17_0==EMPTY||LA17_0==FLOAT||(LA17_0 >= HYPHEN_IDENTIFIER && LA17_0 <= INTEGER)||LA17_0==LPAREN||LA17_0==MINUS||LA17_0==STRING||LA17_0==VARIABLE||LA17_0==XAS_TOKEN||LA17_0==T__42) ) {
				alt17=1;
			}
			switch (alt17) {
				case 1 :
					{
					pushFollow(FOLLOW_expr_in_functionCall648);
					expr21=expr(component);
					state._fsp--;

					// A parameter that failed to parse is passed as null.
					retval.result.addParameter(expr21);
					loop16:
					while (true) {
						int alt16=2;
						int LA16_0 = input.LA(1);
						if ( (LA16_0==COMMA) ) {
							alt16=1;
						}

						switch (alt16) {
						case 1 :
							{
							match(input,COMMA,FOLLOW_COMMA_in_functionCall665);

							pushFollow(FOLLOW_expr_in_functionCall671);
							expr23=expr(component);
							state._fsp--;

							// For "f(a, b, c)" the parameters are added as a, then b, then c; the
							// loop ends at the first token that is not COMMA.
							retval.result.addParameter(expr23);
							}
							break;

						default :
							break loop16;
						}
					}

					}
					break;

			}

			// The closing parenthesis is required; when it is missing, the error is recorded and
			// the node built so far is still returned.
			match(input,RPAREN,FOLLOW_RPAREN_in_functionCall693);
			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "functionCall"


	// $ANTLR start "functionCallName"
	public final String functionCallName() throws RecognitionException {
		String result = null;

		Token tok=null;

		try {
			{
			// Accepts only a plain IDENTIFIER; after a recognition error it returns null.
			tok=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_functionCallName726);

			 result = tok!=null? tok.getText():null;
			}

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input, e);
		}
		return result;
	}
	// $ANTLR end "functionCallName"


    public static class variableReference_return extends ParserRuleReturnScope {
        public VariableExpr result;
    };


	// $ANTLR start "variableReference"
	public final variableReference_return variableReference() throws RecognitionException {
        variableReference_return retval = new variableReference_return();
		retval.start = input.LT(1);

		Token VARIABLE24=null;
		ParserRuleReturnScope member26 =null;

		try {
			{
			VARIABLE24=(Token)match(input,VARIABLE,FOLLOW_VARIABLE_in_variableReference748);

					// The node is built from the VARIABLE token text before any member part is
					// seen.
					retval.result = new VariableExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), VARIABLE24!=null? VARIABLE24.getText():null);

			int alt18=2;
			int LA18_0 = input.LA(1);
			// A PATH_SEPARATOR introduces an optional member part; without one the reference is
			// the variable alone.
			if ( (LA18_0==PATH_SEPARATOR) ) {
				alt18=1;
			}
			switch (alt18) {
				case 1 :
					{
					match(input,PATH_SEPARATOR,FOLLOW_PATH_SEPARATOR_in_variableReference756);

					pushFollow(FOLLOW_member_in_variableReference758);
					member26=member();
					state._fsp--;

					// The member is stored as the source text from its first to its last token,
					// e.g. "a.b" for IDENTIFIER DOT IDENTIFIER.
					retval.result.setMember(member26!=null? input.toString(member26.start,member26.stop):null);
					}
					break;

			}

			retval.stop = input.LT(-1);

					// remember the variable expression by the token range it covers
					int start = retval.start.getTokenIndex();
					// stop is the last consumed token: for VARIABLE, PATH_SEPARATOR and IDENTIFIER
					// at indexes 4, 5 and 6 the key is Range(4, 6), and a bare variable at index 4
					// gives Range(4, 4).
					int stop = retval.stop.getTokenIndex();

					// This is reached only when no exception was thrown, so a reference that
					// failed to parse is not indexed.
					variableExpressionsByRange.put(new Range(start, stop), retval.result);
			}
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "variableReference"


    public static class member_return extends ParserRuleReturnScope {
    };


	// $ANTLR start "member"
	public final member_return member() throws RecognitionException {
        // Has no result field; the caller reads its start and stop tokens to get the member text.
        member_return retval = new member_return();
		retval.start = input.LT(1);

		try {
			{
			match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_member775);

			int alt19=2;
			int LA19_0 = input.LA(1);
			// At most one DOT part is taken, so a member is one or two identifiers; a following
			// ".c" is left unconsumed.
			if ( (LA19_0==DOT) ) {
				alt19=1;
			}
			switch (alt19) {
				case 1 :
					{
					match(input,DOT,FOLLOW_DOT_in_member778);

					match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_member780);
					}
					break;

			}

			}

			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input,ex);
		}
		return retval;
	}
	// $ANTLR end "member"


	public static final BitSet FOLLOW_ifExpr_in_expr49 = new BitSet(new long[]{2L});
	/**
	 * Follow sets handed to pushFollow and match, one for each sub-rule or token reference above;
	 * recovery uses them to choose which tokens to skip to, so they must match the token type
	 * constants.
	 */
	public static final BitSet FOLLOW_orExpr_in_expr56 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_IF_in_ifExpr81 = new BitSet(new long[]{5841496920384L});
	public static final BitSet FOLLOW_orExpr_in_ifExpr87 = new BitSet(new long[]{137438953472L});
	public static final BitSet FOLLOW_THEN_in_ifExpr89 = new BitSet(new long[]{5841499017536L});
	public static final BitSet FOLLOW_expr_in_ifExpr95 = new BitSet(new long[]{8192L});
	public static final BitSet FOLLOW_ELSE_in_ifExpr98 = new BitSet(new long[]{5841499017536L});
	public static final BitSet FOLLOW_expr_in_ifExpr104 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_andExpr_in_orExpr127 = new BitSet(new long[]{4294967298L});
	public static final BitSet FOLLOW_OR_in_orExpr135 = new BitSet(new long[]{5841496920384L});
	public static final BitSet FOLLOW_andExpr_in_orExpr141 = new BitSet(new long[]{4294967298L});
	public static final BitSet FOLLOW_equalityExpr_in_andExpr165 = new BitSet(new long[]{18L});
	public static final BitSet FOLLOW_AND_in_andExpr172 = new BitSet(new long[]{5841496920384L});
	public static final BitSet FOLLOW_equalityExpr_in_andExpr178 = new BitSet(new long[]{18L});
	public static final BitSet FOLLOW_equalityExpr_in_equalityExprHook198 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_relationalExpr_in_equalityExpr219 = new BitSet(new long[]{2147516418L});
	public static final BitSet FOLLOW_set_in_equalityExpr230 = new BitSet(new long[]{5841496920384L});
	public static final BitSet FOLLOW_relationalExpr_in_equalityExpr242 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_additiveExpr_in_relationalExpr269 = new BitSet(new long[]{142999554L});
	public static final BitSet FOLLOW_set_in_relationalExpr281 = new BitSet(new long[]{5841496920384L});
	public static final BitSet FOLLOW_additiveExpr_in_relationalExpr301 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr326 = new BitSet(new long[]{17448304642L});
	public static final BitSet FOLLOW_set_in_additiveExpr338 = new BitSet(new long[]{5841496920384L});
	public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr350 = new BitSet(new long[]{17448304642L});
	public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr376 = new BitSet(new long[]{1610613762L});
	public static final BitSet FOLLOW_set_in_multiplicativeExpr388 = new BitSet(new long[]{5841496920384L});
	public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr404 = new BitSet(new long[]{1610613762L});
	public static final BitSet FOLLOW_MINUS_in_unaryExpr431 = new BitSet(new long[]{5841228484928L});
	public static final BitSet FOLLOW_primaryExprHook_in_unaryExpr436 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_LPAREN_in_primaryExpr470 = new BitSet(new long[]{5841499017536L});
	public static final BitSet FOLLOW_expr_in_primaryExpr472 = new BitSet(new long[]{34359738368L});
	public static final BitSet FOLLOW_RPAREN_in_primaryExpr475 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_literalExprHook_in_primaryExpr482 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_xasTokenExpr_in_primaryExpr489 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_functionCall_in_primaryExpr495 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_variableReference_in_primaryExpr502 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_constantExpr_in_primaryExpr509 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_BOOLEAN_in_literalExpr543 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_EMPTY_in_literalExpr550 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_INTEGER_in_literalExpr557 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_FLOAT_in_literalExpr564 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_STRING_in_literalExpr571 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_CONSTANT_in_constantExpr590 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_XAS_TOKEN_in_xasTokenExpr608 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_functionCallNameHook_in_functionCall629 = new BitSet(new long[]{67108864L});
	public static final BitSet FOLLOW_LPAREN_in_functionCall635 = new BitSet(new long[]{5875858755904L});
	public static final BitSet FOLLOW_expr_in_functionCall648 = new BitSet(new long[]{34359738496L});
	public static final BitSet FOLLOW_COMMA_in_functionCall665 = new BitSet(new long[]{5841499017536L});
	public static final BitSet FOLLOW_expr_in_functionCall671 = new BitSet(new long[]{34359738496L});
	public static final BitSet FOLLOW_RPAREN_in_functionCall693 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_IDENTIFIER_in_functionCallName726 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_VARIABLE_in_variableReference748 = new BitSet(new long[]{8589934594L});
	public static final BitSet FOLLOW_PATH_SEPARATOR_in_variableReference756 = new BitSet(new long[]{1048576L});
	public static final BitSet FOLLOW_member_in_variableReference758 = new BitSet(new long[]{2L});
	public static final BitSet FOLLOW_IDENTIFIER_in_member775 = new BitSet(new long[]{2050L});
	public static final BitSet FOLLOW_DOT_in_member778 = new BitSet(new long[]{1048576L});
	public static final BitSet FOLLOW_IDENTIFIER_in_member780 = new BitSet(new long[]{2L});
}
