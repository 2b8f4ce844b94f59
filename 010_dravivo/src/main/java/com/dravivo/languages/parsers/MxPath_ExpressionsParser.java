/*
 * Parses the expression sublanguage into Expr trees by recursive descent over a token stream,
 * working together with a parent MxPathParser. Precedence runs from expr (if-expression or
 * or-chain) through and, equality, relational, additive and multiplicative levels down to
 * unaryExpr. Operands are obtained through the parent's primaryExprHook, literals through its
 * literalExprHook and function names through its functionCallNameHook, so the two parsers call
 * back and forth into each other. Each rule records its start and stop tokens and the node it
 * built. Syntax errors are collected in recognitionExceptions instead of escaping, after which the
 * rule resynchronises and returns whatever it had built so far. Every variable reference that
 * parses fully is also indexed by its token range in variableExpressionsByRange.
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

/**
 * Runs on the inherited input stream and RecognizerSharedState; the follow stack (state._fsp) and
 * the error-recovery flag live in that state, and every rule below pushes and pops the follow
 * stack in matched pairs.
 */
public class MxPath_ExpressionsParser extends MxParser {
    /**
     * Token type numbers must agree with the parent's vocabulary, because getTokenNames returns
     * the parent's names array indexed by these values. Several rules test contiguous ranges
     * instead of single types (EQ..NE is 15..16, LT..GE is 17..20, PLUS..MINUS is 21..22,
     * MULT..MOD is 23..25), so any renumbering has to keep each of those groups adjacent and in
     * the same span.
     */
    public static final int HYPHEN_IDENTIFIER = 40;
    public static final int LT = 17;
    public static final int MOD = 25;
    public static final int FLOAT = 8;
    public static final int AND = 14;
    public static final int EOF = -1;
    public static final int LPAREN = 26;
    public static final int IF = 10;
    public static final int AT = 31;
    public static final int RPAREN = 27;
    public static final int BOOLEAN = 5;
    public static final int LETTER_OR_UNDERSCORE = 32;
    public static final int THEN = 11;
    public static final int COMMA = 28;
    public static final int PATH_SEPARATOR = 30;
    public static final int IDENTIFIER = 34;
    public static final int PLUS = 21;
    public static final int DIGIT = 6;
    public static final int XAS_TOKEN = 37;
    public static final int EQ = 15;
    public static final int DOT = 29;
    public static final int NE = 16;
    public static final int DOUBLE_QUOTED_STRING = 39;
    public static final int INTEGER = 7;
    public static final int T__42 = 42;
    public static final int T__43 = 43;
    public static final int GE = 20;
    public static final int T__41 = 41;
    public static final int T__44 = 44;
    public static final int ELSE = 12;
    public static final int WHITESPACE = 38;
    public static final int MINUS = 22;
    public static final int MULT = 23;
    public static final int EMPTY = 4;
    public static final int VARIABLE = 36;
    public static final int OR = 13;
    public static final int LETTER_OR_DIGIT_OR_UNDERSCORE = 33;
    public static final int CONSTANT = 35;
    public static final int GT = 18;
    public static final int DIV = 24;
    public static final int LE = 19;
    public static final int STRING = 9;

	/**
	 * Builds a new RecognizerSharedState for this parser; use the three-argument constructor to
	 * pass in a state object held elsewhere.
	 */
	public MxPath_ExpressionsParser(TokenStream input, MxPathParser parent) {
		this(input, new RecognizerSharedState(), parent);
	}

	public MxPath_ExpressionsParser(TokenStream input,
			RecognizerSharedState state, MxPathParser parent) {
		super(input, state);
		// Both parent references are set to the same object; the rules below make their hook calls
		// through gMxPath.
		this.gMxPath = parent;
		this.gParent = gMxPath;
	}

	@Override
	public String[] getTokenNames() {
		// Reuses the parent's names so that error text produced for this parser's exceptions
		// refers to the same token vocabulary as the parent grammar.
		return MxPathParser.tokenNames;
	}

	@Override
	public String getGrammarFileName() {
		return "ExpressionsParser.g";
	}


	/** Variable expressions by the token range they were parsed from. */
	public Map<Range, VariableExpr> variableExpressionsByRange = new HashMap<Range, VariableExpr>();
	
	/**
	 * Filled by reportError in the order errors are detected; nothing in this class clears it, so
	 * running several parses on one instance accumulates their errors.
	 */
	public List<RecognitionException> recognitionExceptions = new ArrayList<RecognitionException>();
	/**
	 * Target of the hook calls in unaryExpr, primaryExpr and functionCall; it has to be set before
	 * those rules run, or the hook call throws a NullPointerException.
	 */
	public MxPathParser gMxPath;
	public MxPathParser gParent;
	/**
	 * Handed unchanged to every ConstantExpr that constantExpr builds.
	 */
	LocalComponent component;

    /**
     * Collects the exception and does nothing else. It does not consult state.errorRecovery, so
     * each exception caught by a rule's catch block is recorded, including ones raised while the
     * parser is still recovering from an earlier error.
     */
    @Override
    public void reportError(RecognitionException e) {
        recognitionExceptions.add(e);
    }

    /**
     * Returns the live list itself, so a caller that modifies it changes what later calls see.
     */
    @Override
    public List<RecognitionException> getRecognitionExceptions() {
        return recognitionExceptions;
    }



    // $ANTLR start "expr"
    // expr returns [Expr result] : ( ifExpr | orExpr );
    public final Expr expr() throws RecognitionException {
        // Stays null if the lookahead matches no alternative or the chosen sub-rule leaves no
        // result.
        Expr result = null;

        orExpr_return orExpr4 = null;

        ifExpr_return ifExpr5 = null;


        try {
            // ( ifExpr | orExpr )
            int alt1 = 2;
            // LA(1) peeks at the type of the next token without consuming it; one token is enough
            // to choose between the two alternatives.
            int LA1_0 = input.LA(1);

            // IF can only start an if-expression, so it is tested first; orExpr's own start set
            // does not contain IF.
            if ((LA1_0 == IF)) {
                alt1 = 1;
            } else if (((LA1_0 >= EMPTY && LA1_0 <= BOOLEAN)
                    || (LA1_0 >= INTEGER && LA1_0 <= STRING) || LA1_0 == MINUS
                    || LA1_0 == LPAREN || (LA1_0 >= IDENTIFIER && LA1_0 <= XAS_TOKEN)
                    || (LA1_0 >= DOUBLE_QUOTED_STRING && LA1_0 <= HYPHEN_IDENTIFIER) || LA1_0 == 44)) {
                // The ranges accept EMPTY, BOOLEAN, INTEGER, FLOAT, STRING, MINUS, LPAREN,
                // IDENTIFIER, CONSTANT, VARIABLE, XAS_TOKEN, DOUBLE_QUOTED_STRING,
                // HYPHEN_IDENTIFIER and type 44. DIGIT (6) and WHITESPACE (38) fall in the gaps
                // and are rejected.
                alt1 = 2;
            } else {
                NoViableAltException nvae = new NoViableAltException("", 1, 0,
                        input);

                // Thrown only to be caught a few lines below in this same method, which records it
                // and leaves result null.
                throw nvae;
            }
            switch (alt1) {
            case 1:
                // ifExpr
                pushFollow(FOLLOW_ifExpr_in_expr43);
                ifExpr5 = ifExpr();

                state._fsp--;

                // ifExpr always returns a scope object, but its result is null when parsing failed
                // before the IfExpr was built.
                result = ifExpr5 == null ? null : ifExpr5.result;

                break;
            case 2:
                // orExpr
                pushFollow(FOLLOW_orExpr_in_expr50);
                orExpr4 = orExpr();

                state._fsp--;

                result = orExpr4 == null ? null : orExpr4.result;

                break;

            }
        }

        catch (RecognitionException e) {
            // Record first, then let recover consume tokens to resynchronise; the method then
            // returns whatever result holds, possibly null.
            reportError(e);
            recover(input, e);
        }

        return result;
    }

    // $ANTLR end "expr"

    public static class ifExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "ifExpr"
    // ifExpr returns [Expr result] : IF c= orExpr THEN t= expr ELSE e= expr ;
    public final ifExpr_return ifExpr() throws RecognitionException {
        // start is taken before any token is consumed, so it is the IF token, and the node is
        // positioned at its line and column.
        ifExpr_return retval = new ifExpr_return();
        retval.start = input.LT(1);

        // The condition is an orExpr, not a full expr, so an if-expression used as a condition has
        // to be parenthesised. Both branches are full exprs, so "if a then b else if c then d else
        // e" nests the second IfExpr inside the else branch.
        orExpr_return c = null;

        Expr t = null;

        Expr e = null;

        try {
            // IF c= orExpr THEN t= expr ELSE e= expr
            {
                // The ELSE branch is required: a missing THEN or ELSE makes match throw, and then
                // no IfExpr is built at all.
                match(input, IF, FOLLOW_IF_in_ifExpr75);
                pushFollow(FOLLOW_orExpr_in_ifExpr81);
                c = orExpr();

                state._fsp--;

                match(input, THEN, FOLLOW_THEN_in_ifExpr83);
                pushFollow(FOLLOW_expr_in_ifExpr89);
                t = expr();

                state._fsp--;

                match(input, ELSE, FOLLOW_ELSE_in_ifExpr91);
                pushFollow(FOLLOW_expr_in_ifExpr97);
                e = expr();

                state._fsp--;

                // t and e are null when their expr call hit an error, and the condition is passed
                // as null when orExpr left no result, so an IfExpr can carry null parts after a
                // recovered error.
                retval.result = new IfExpr(retval.start.getLine(),
                        retval.start.getCharPositionInLine(), c == null ? null
                                : c.result, t, e);

            }

            // LT(-1) is the last token consumed, which makes start..stop the inclusive token span
            // of the whole rule.
            retval.stop = input.LT(-1);

        }

        catch (RecognitionException re) {
            // When match throws partway through, retval.result stays null and retval.stop is never
            // set.
            reportError(re);
            recover(input, re);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "ifExpr"

    public static class orExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "orExpr"
    // orExpr returns [Expr result] : lhs= andExpr ( OR rhs= andExpr )* ;
    public final orExpr_return orExpr() throws RecognitionException {
        orExpr_return retval = new orExpr_return();
        retval.start = input.LT(1);

        andExpr_return lhs = null;

        andExpr_return rhs = null;

        try {
            // lhs= andExpr ( OR rhs= andExpr )*
            {
                pushFollow(FOLLOW_andExpr_in_orExpr119);
                lhs = andExpr();

                state._fsp--;

                // The chain starts as the first operand alone; with no OR following, this operand
                // is returned without any wrapping node.
                retval.result = lhs == null ? null : lhs.result;
                // ( OR rhs= andExpr )*
                loop2: do {
                    int alt2 = 2;
                    int LA2_0 = input.LA(1);

                    // Only an OR token continues the loop; any other token ends the chain and is
                    // left for the caller.
                    if (LA2_0 == OR) {
                        alt2 = 1;
                    }

                    switch (alt2) {
                    case 1:
                        // OR rhs= andExpr
                        {
                            match(input, OR, FOLLOW_OR_in_orExpr127);
                            pushFollow(FOLLOW_andExpr_in_orExpr133);
                            rhs = andExpr();

                            state._fsp--;

                            // The operator is always the fixed string "or", whatever the token
                            // text was. Every node in the chain takes the line and column of the
                            // chain's first token, so nested BinaryExprs share one position.
                            retval.result = new BinaryExpr(retval.start
                                    .getLine(), retval.start
                                    .getCharPositionInLine(), "or",
                                    retval.result, rhs == null ? null
                                            : rhs.result);

                        }
                        break;

                    default:
                        break loop2;
                    }
                } while (true);

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            // A failed right operand does not abort the chain: andExpr catches its own error, and
            // its null result becomes the right child of the BinaryExpr.
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "orExpr"

    public static class andExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "andExpr"
    // andExpr returns [Expr result] : lhs= equalityExpr ( AND rhs= equalityExpr
    // )* ;
    public final andExpr_return andExpr() throws RecognitionException {
        andExpr_return retval = new andExpr_return();
        retval.start = input.LT(1);

        equalityExpr_return lhs = null;

        equalityExpr_return rhs = null;

        try {
            // lhs= equalityExpr ( AND rhs= equalityExpr )*
            {
                pushFollow(FOLLOW_equalityExpr_in_andExpr157);
                lhs = equalityExpr();

                state._fsp--;

                // Without an AND following, the equality operand passes through unchanged.
                retval.result = lhs == null ? null : lhs.result;
                // ( AND rhs= equalityExpr )*
                loop3: do {
                    int alt3 = 2;
                    int LA3_0 = input.LA(1);

                    // Only AND extends the chain; the operator string in the node is the fixed
                    // text "and".
                    if (LA3_0 == AND) {
                        alt3 = 1;
                    }

                    switch (alt3) {
                    case 1:
                        // AND rhs= equalityExpr
                        {
                            match(input, AND, FOLLOW_AND_in_andExpr164);
                            pushFollow(FOLLOW_equalityExpr_in_andExpr170);
                            rhs = equalityExpr();

                            state._fsp--;

                            // The new node takes the accumulated left side and the new right
                            // operand; its position is the first token of the whole and-chain.
                            retval.result = new BinaryExpr(retval.start
                                    .getLine(), retval.start
                                    .getCharPositionInLine(), "and",
                                    retval.result, rhs == null ? null
                                            : rhs.result);

                        }
                        break;

                    default:
                        break loop3;
                    }
                } while (true);

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "andExpr"

    /**
     * Parses a single equality expression and returns its result.
     */
    // $ANTLR start "equalityExprHook"
    public final Expr equalityExprHook() throws RecognitionException {

        Expr root = null;

        equalityExpr_return equalityExpr6 = null;


        try {
            // equalityExpr
            {
                pushFollow(FOLLOW_equalityExpr_in_equalityExprHook190);
                // Calls the same equalityExpr used inside and-chains, so AND and OR tokens that
                // follow are not consumed here.
                equalityExpr6 = equalityExpr();

                state._fsp--;

                root = equalityExpr6 == null ? null : equalityExpr6.result;

            }

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return root;
    }

    // $ANTLR end "equalityExprHook"

    public static class equalityExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "equalityExpr"
    // equalityExpr returns [Expr result] : lhs= relationalExpr ( ( EQ | NE ) rhs=
    // relationalExpr )? ;
    public final equalityExpr_return equalityExpr() throws RecognitionException {
        equalityExpr_return retval = new equalityExpr_return();
        retval.start = input.LT(1);

        Token set7 = null;
        relationalExpr_return lhs = null;

        relationalExpr_return rhs = null;

        try {
            // lhs= relationalExpr ( ( EQ | NE ) rhs= relationalExpr )?
            {
                pushFollow(FOLLOW_relationalExpr_in_equalityExpr211);
                lhs = relationalExpr();

                state._fsp--;

                // With no EQ or NE following, the relational operand is returned as it is.
                retval.result = (lhs == null ? null : lhs.result);
                // ( ( EQ | NE ) rhs= relationalExpr )?
                int alt4 = 2;
                int LA4_0 = input.LA(1);

                // EQ is 15 and NE is 16, so this range test accepts exactly those two types.
                if (((LA4_0 >= EQ && LA4_0 <= NE))) {
                    alt4 = 1;
                }
                switch (alt4) {
                case 1:
                    // ( EQ | NE ) rhs= relationalExpr
                    {
                        // The operator token is kept before it is consumed so its text can label
                        // the BinaryExpr.
                        set7 = (Token) input.LT(1);
                        if ((input.LA(1) >= EQ && input.LA(1) <= NE)) {
                            // Consuming a token from the expected set clears the recovery flag,
                            // just as a successful match does, so that errors after this point
                            // count as new errors.
                            input.consume();
                            state.errorRecovery = false;
                        } else {
                            MismatchedSetException mse = new MismatchedSetException(
                                    null, input);
                            throw mse;
                        }

                        pushFollow(FOLLOW_relationalExpr_in_equalityExpr234);
                        rhs = relationalExpr();

                        state._fsp--;

                        // Position comes from the left operand's first token. A failed right side
                        // yields a BinaryExpr whose right child is null.
                        retval.result = new BinaryExpr(retval.start.getLine(),
                                retval.start.getCharPositionInLine(),
                                (set7 != null ? set7.getText() : null),
                                retval.result, (rhs == null ? null : rhs.result));

                    }
                    break;

                }

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "equalityExpr"

    public static class relationalExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "relationalExpr"
    // relationalExpr returns [Expr result] : lhs= additiveExpr ( ( GT
    // | LT | GE | LE ) rhs= additiveExpr )? ;
    public final relationalExpr_return relationalExpr()
            throws RecognitionException {
        relationalExpr_return retval = new relationalExpr_return();
        retval.start = input.LT(1);

        Token set9 = null;
        additiveExpr_return lhs = null;

        additiveExpr_return rhs = null;

        try {
            // lhs= additiveExpr ( ( GT | LT | GE | LE ) rhs= additiveExpr )?
            {
                pushFollow(FOLLOW_additiveExpr_in_relationalExpr261);
                lhs = additiveExpr();

                state._fsp--;

                // Without a comparison operator the additive result passes through unchanged,
                // which is the usual path for plain arithmetic.
                retval.result = (lhs == null ? null : lhs.result);
                // ( ( GT | LT | GE | LE ) rhs= additiveExpr )?
                int alt6 = 2;
                int LA6_0 = input.LA(1);

                // LT..GE is 17..20, covering LT, GT, LE and GE; each node is labelled with the
                // operator's token text.
                if (((LA6_0 >= LT && LA6_0 <= GE))) {
                    alt6 = 1;
                }
                switch (alt6) {
                case 1:
                    // ( GT | LT | GE | LE ) rhs= additiveExpr
                    {
                        // The operator token is kept so that its text can label the BinaryExpr
                        // after the token has been consumed.
                        set9 = (Token) input.LT(1);
                        if ((input.LA(1) >= LT && input.LA(1) <= GE)) {
                            input.consume();
                            state.errorRecovery = false;
                        } else {
                            MismatchedSetException mse = new MismatchedSetException(
                                    null, input);
                            throw mse;
                        }

                        pushFollow(FOLLOW_additiveExpr_in_relationalExpr293);
                        rhs = additiveExpr();

                        state._fsp--;

                        // The right operand may be null after a recovered error; the node is still
                        // built so the left side is not lost.
                        retval.result = new BinaryExpr(retval.start.getLine(),
                                retval.start.getCharPositionInLine(),
                                (set9 != null ? set9.getText() : null),
                                retval.result, rhs == null ? null : rhs.result);

                    }
                    break;

                }

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "relationalExpr"

    public static class additiveExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "additiveExpr"
    // additiveExpr returns [Expr result] : Q= multiplicativeExpr ( ( PLUS
    // | MINUS ) rhs= multiplicativeExpr )* ;
    public final additiveExpr_return additiveExpr() throws RecognitionException {
        additiveExpr_return retval = new additiveExpr_return();
        retval.start = input.LT(1);

        Token set10 = null;
        multiplicativeExpr_return q = null;

        multiplicativeExpr_return rhs = null;

        try {
            // Q= multiplicativeExpr ( ( PLUS | MINUS ) rhs=
            // multiplicativeExpr )*
            {
                pushFollow(FOLLOW_multiplicativeExpr_in_additiveExpr318);
                q = multiplicativeExpr();

                state._fsp--;

                // q holds the first operand; without a following PLUS or MINUS it is returned
                // unchanged.
                retval.result = (q == null ? null : q.result);
                // ( ( PLUS | MINUS ) rhs= multiplicativeExpr )*
                loop7: do {
                    int alt7 = 2;
                    int LA7_0 = input.LA(1);

                    // PLUS is 21 and MINUS is 22, so this range is exactly those two. A MINUS here
                    // is read as binary subtraction; a leading minus is handled in unaryExpr
                    // instead.
                    if (((LA7_0 >= PLUS && LA7_0 <= MINUS))) {
                        alt7 = 1;
                    }

                    switch (alt7) {
                    case 1:
                        // ( PLUS | MINUS ) rhs= multiplicativeExpr
                        {
                            set10 = (Token) input.LT(1);
                            if ((input.LA(1) >= PLUS && input.LA(1) <= MINUS)) {
                                input.consume();
                                state.errorRecovery = false;
                            } else {
                                MismatchedSetException mse = new MismatchedSetException(
                                        null, input);
                                throw mse;
                            }

                            pushFollow(FOLLOW_multiplicativeExpr_in_additiveExpr342);
                            rhs = multiplicativeExpr();

                            state._fsp--;

                            // Each pass wraps everything parsed so far as the left child, which is
                            // what makes the fold left-associative; all nodes share the position
                            // of the chain's first token.
                            retval.result = new BinaryExpr(retval.start
                                    .getLine(), retval.start
                                    .getCharPositionInLine(), (set10 != null ? set10
                                    .getText() : null), retval.result,
                                    (rhs == null ? null : rhs.result));

                        }
                        break;

                    default:
                        break loop7;
                    }
                } while (true);

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "additiveExpr"

    public static class multiplicativeExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "multiplicativeExpr"
    // multiplicativeExpr returns [Expr result] : Q= unaryExpr ( ( MULT
    // | DIV | MOD ) rhs= unaryExpr )* ;
    public final multiplicativeExpr_return multiplicativeExpr()
            throws RecognitionException {
        multiplicativeExpr_return retval = new multiplicativeExpr_return();
        retval.start = input.LT(1);

        Token set11 = null;
        unaryExpr_return q = null;

        unaryExpr_return rhs = null;

        try {
            // Q= unaryExpr ( ( MULT | DIV | MOD ) rhs= unaryExpr )*
            {
                pushFollow(FOLLOW_unaryExpr_in_multiplicativeExpr368);
                q = unaryExpr();

                state._fsp--;

                // A single unary operand with no operator after it is returned unchanged.
                retval.result = (q == null ? null : q.result);
                // ( ( MULT | DIV | MOD ) rhs= unaryExpr )*
                loop8: do {
                    int alt8 = 2;
                    int LA8_0 = input.LA(1);

                    // MULT..MOD is 23..25, covering MULT, DIV and MOD; the node's operator string
                    // is the consumed token's text.
                    if (((LA8_0 >= MULT && LA8_0 <= MOD))) {
                        alt8 = 1;
                    }

                    switch (alt8) {
                    case 1:
                        // ( MULT | DIV | MOD ) rhs= unaryExpr
                        {
                            // The operator token is kept so that its text survives the consume
                            // that follows.
                            set11 = (Token) input.LT(1);
                            if ((input.LA(1) >= MULT && input.LA(1) <= MOD)) {
                                input.consume();
                                state.errorRecovery = false;
                            } else {
                                MismatchedSetException mse = new MismatchedSetException(
                                        null, input);
                                throw mse;
                            }

                            pushFollow(FOLLOW_unaryExpr_in_multiplicativeExpr396);
                            rhs = unaryExpr();

                            state._fsp--;

                            // The accumulated left side and the new right operand form the next
                            // node; a null right operand is kept as a null child.
                            retval.result = new BinaryExpr(retval.start
                                    .getLine(), retval.start
                                    .getCharPositionInLine(), (set11 != null ? set11
                                    .getText() : null), retval.result,
                                    (rhs == null ? null : rhs.result));

                        }
                        break;

                    default:
                        break loop8;
                    }
                } while (true);

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "multiplicativeExpr"

    public static class unaryExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "unaryExpr"
    // unaryExpr returns [Expr result] : ( MINUS )? primaryExprHook ;
    public final unaryExpr_return unaryExpr() throws RecognitionException {
        unaryExpr_return retval = new unaryExpr_return();
        retval.start = input.LT(1);

        // Remembers that a minus was consumed, so the operand can be wrapped once it has been
        // parsed.
        boolean x = false;
        MxPathParser.primaryExprHook_return primaryExprHook12 = null;


        try {
            // ( MINUS )? primaryExprHook
            {
                // ( MINUS )?
                int alt9 = 2;
                int LA9_0 = input.LA(1);

                if ((LA9_0 == MINUS)) {
                    alt9 = 1;
                }
                switch (alt9) {
                case 1:
                    // MINUS
                    {
                        match(input, MINUS, FOLLOW_MINUS_in_unaryExpr423);
                        x = true;

                    }
                    break;

                }

                pushFollow(FOLLOW_primaryExprHook_in_unaryExpr428);
                // The operand comes from the parent parser, so what counts as a primary is decided
                // there; this parser only contributes the optional sign and the follow-stack
                // bookkeeping.
                primaryExprHook12 = gMxPath.primaryExprHook();

                state._fsp--;

                retval.result = primaryExprHook12 == null ? null : primaryExprHook12.result;
                // The wrap happens even if the operand came back null, giving a UnaryExpr with a
                // null child after a recovered error.
                if (x)
                    retval.result = new UnaryExpr(
                                    retval.start.getLine(),
                                    retval.start.getCharPositionInLine(),
                                    retval.result);

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "unaryExpr"

    // $ANTLR start "primaryExpr"
    // primaryExpr returns [Expr result] : ( LPAREN expr RPAREN |
    // literalExprHook | xasTokenExpr | functionCall | variableReference |
    // constantExpr );
    public final Expr primaryExpr() throws RecognitionException {
        Expr result = null;

        Expr expr13 = null;

        MxPathParser.literalExprHook_return literalExprHook14 = null;

        xasTokenExpr_return xasTokenExpr15 = null;

        functionCall_return functionCall16 = null;

        variableReference_return variableReference17 = null;

        constantExpr_return constantExpr18 = null;


        try {
            // ( LPAREN expr RPAREN | literalExprHook | xasTokenExpr |
            // functionCall | variableReference | constantExpr )
            int alt10 = 6;
            switch (input.LA(1)) {
            case LPAREN: {
                alt10 = 1;
            }
                break;
            case BOOLEAN: {
                // A BOOLEAN token is ambiguous: when the next token is LPAREN it is taken as a
                // function name, otherwise it is a literal. The literal case is accepted only
                // before EOF, a token in THEN..MOD (11..25), RPAREN or COMMA (27..28), or type 43;
                // any other next token throws.
                int LA10_2 = input.LA(2);

                if ((LA10_2 == EOF || (LA10_2 >= THEN && LA10_2 <= MOD)
                        || (LA10_2 >= RPAREN && LA10_2 <= COMMA) || LA10_2 == 43)) {
                    alt10 = 2;
                } else if ((LA10_2 == LPAREN)) {
                    alt10 = 4;
                } else {
                    NoViableAltException nvae = new NoViableAltException("", 9,
                            2, input);

                    throw nvae;
                }
            }
                break;
            case EMPTY:
            case INTEGER:
            case FLOAT:
            case STRING:
            // These tokens are always literals and go to the parent's literalExprHook;
            // DOUBLE_QUOTED_STRING is sent there as well.
            case DOUBLE_QUOTED_STRING: {
                alt10 = 2;
            }
                break;
            case IDENTIFIER:
            case HYPHEN_IDENTIFIER: {
                alt10 = 4;
            }
                break;
            case VARIABLE: {
                alt10 = 5;
            }
                break;
            case CONSTANT: {
                alt10 = 6;
            }
                break;
            case XAS_TOKEN: {
                alt10 = 3;
            }
                break;
            default:
                // Any token that cannot start an operand ends up here; the catch below records it
                // and result stays null.
                NoViableAltException nvae = new NoViableAltException("", 9, 0,
                        input);

                throw nvae;
            }

            switch (alt10) {
            case 1:
                // LPAREN expr RPAREN
                {
                    // A parenthesised expression may be a full expr, so if-expressions and
                    // or-chains can be nested inside operators by wrapping them in parentheses.
                    match(input, LPAREN, FOLLOW_LPAREN_in_primaryExpr462);
                    pushFollow(FOLLOW_expr_in_primaryExpr464);
                    expr13 = expr();

                    state._fsp--;

                    match(input, RPAREN, FOLLOW_RPAREN_in_primaryExpr466);
                    // The inner tree is returned as it is, with no node for the parentheses; they
                    // only affect grouping.
                    result = expr13;

                }
                break;
            case 2:
                // literalExprHook
                {
                    pushFollow(FOLLOW_literalExprHook_in_primaryExpr473);
                    // Literal construction is delegated to the parent, so this parser does not
                    // build LiteralExpr nodes itself on this path.
                    literalExprHook14 = gMxPath.literalExprHook();

                    state._fsp--;

                    result = literalExprHook14 == null ? null : literalExprHook14.result;

                }
                break;
            case 3:
                // xasTokenExpr
                {
                    pushFollow(FOLLOW_xasTokenExpr_in_primaryExpr480);
                    xasTokenExpr15 = xasTokenExpr();

                    state._fsp--;

                    result = xasTokenExpr15 == null ? null : xasTokenExpr15.result;

                }
                break;
            case 4:
                // functionCall
                {
                    pushFollow(FOLLOW_functionCall_in_primaryExpr486);
                    // functionCall returns a FunctionCallExpr, which is stored here as a plain
                    // Expr.
                    functionCall16 = functionCall();

                    state._fsp--;

                    result = functionCall16 == null ? null : functionCall16.result;

                }
                break;
            case 5:
                // variableReference
                {
                    pushFollow(FOLLOW_variableReference_in_primaryExpr493);
                    variableReference17 = variableReference();

                    state._fsp--;

                    // The VariableExpr was already entered in variableExpressionsByRange inside
                    // variableReference, provided that rule completed without error.
                    result = variableReference17 == null ? null
                            : variableReference17.result;

                }
                break;
            case 6:
                // constantExpr
                {
                    pushFollow(FOLLOW_constantExpr_in_primaryExpr500);
                    constantExpr18 = constantExpr();

                    state._fsp--;

                    result = constantExpr18 == null ? null : constantExpr18.result;

                }
                break;

            }
        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return result;
    }

    // $ANTLR end "primaryExpr"

    public static class literalExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "literalExpr"
    // literalExpr returns [Expr result] : ( BOOLEAN | EMPTY | INTEGER | FLOAT |
    // STRING );
    public final literalExpr_return literalExpr() throws RecognitionException {
        literalExpr_return retval = new literalExpr_return();
        retval.start = input.LT(1);

        Token BOOLEAN19 = null;
        Token INTEGER21 = null;
        Token FLOAT22 = null;
        Token STRING23 = null;

        try {
            // ( BOOLEAN | EMPTY | INTEGER | FLOAT | STRING )
            int alt11 = 5;
            // One token of lookahead picks the literal kind; any other type raises
            // NoViableAltException, which the catch below records.
            switch (input.LA(1)) {
            case BOOLEAN: {
                alt11 = 1;
            }
                break;
            case EMPTY: {
                alt11 = 2;
            }
                break;
            case INTEGER: {
                alt11 = 3;
            }
                break;
            case FLOAT: {
                alt11 = 4;
            }
                break;
            case STRING: {
                alt11 = 5;
            }
                break;
            default:
                NoViableAltException nvae = new NoViableAltException("", 10, 0,
                        input);

                throw nvae;
            }

            switch (alt11) {
            case 1:
                // BOOLEAN
                {
                    BOOLEAN19 = (Token) match(input, BOOLEAN, FOLLOW_BOOLEAN_in_literalExpr534);
                    retval.result = new LiteralExpr(retval.start.getLine(),
                            retval.start.getCharPositionInLine(),
                            Boolean.parseBoolean((BOOLEAN19 != null ? BOOLEAN19.getText() : null)));

                }
                break;
            case 2:
                // EMPTY
                {
                    match(input, EMPTY, FOLLOW_EMPTY_in_literalExpr541);
                    // EMPTY carries no value, so the literal is built with null.
                    retval.result = new LiteralExpr(retval.start.getLine(),
                            retval.start.getCharPositionInLine(), null);

                }
                break;
            case 3:
                // INTEGER
                {
                    INTEGER21 = (Token) match(input, INTEGER, FOLLOW_INTEGER_in_literalExpr548);
                    retval.result = new LiteralExpr(retval.start.getLine(),
                            retval.start.getCharPositionInLine(),
                            Long.parseLong((INTEGER21 != null ? INTEGER21.getText() : null)));

                }
                break;
            case 4:
                // FLOAT
                {
                    FLOAT22 = (Token) match(input, FLOAT, FOLLOW_FLOAT_in_literalExpr555);
                    retval.result = new LiteralExpr(retval.start.getLine(),
                            retval.start.getCharPositionInLine(),
                            Double.parseDouble((FLOAT22 != null ? FLOAT22.getText() : null)));

                }
                break;
            case 5:
                // STRING
                {
                    STRING23 = (Token) match(input, STRING, FOLLOW_STRING_in_literalExpr562);
                    // Drops the first and last characters, which are the enclosing quotes, then
                    // turns each doubled quote into a single one: the token 'it''s' becomes it's.
                    // The slice requires the token text to be at least two characters long.
                    retval.result = new LiteralExpr(retval.start.getLine(),
                            retval.start.getCharPositionInLine(),
                            (STRING23 != null ? STRING23.getText() : null)
                                    .substring(1, (STRING23 != null ? STRING23
                                            .getText() : null).length() - 1)
                                    .replaceAll("''", "'"));

                }
                break;

            }
            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "literalExpr"

    public static class constantExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "constantExpr"
    // constantExpr returns [Expr result] : CONSTANT ;
    public final constantExpr_return constantExpr() throws RecognitionException {
        constantExpr_return retval = new constantExpr_return();
        retval.start = input.LT(1);

        Token CONSTANT24 = null;

        try {
            // CONSTANT
            {
                CONSTANT24 = (Token) match(input, CONSTANT, FOLLOW_CONSTANT_in_constantExpr581);
                retval.result = new ConstantExpr(component,
                        retval.start.getLine(), retval.start
                                .getCharPositionInLine(),
                        (CONSTANT24 != null ? CONSTANT24.getText() : null));

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "constantExpr"

    public static class xasTokenExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "xasTokenExpr"
    // xasTokenExpr returns [Expr result] : XAS_TOKEN ;
    public final xasTokenExpr_return xasTokenExpr() throws RecognitionException {
        xasTokenExpr_return retval = new xasTokenExpr_return();
        retval.start = input.LT(1);

        Token XAS_TOKEN25 = null;

        try {
            // XAS_TOKEN
            {
                XAS_TOKEN25 = (Token) match(input, XAS_TOKEN, FOLLOW_XAS_TOKEN_in_xasTokenExpr599);
                retval.result = new XasTokenExpr(retval.start.getLine(),
                        retval.start.getCharPositionInLine(),
                        (XAS_TOKEN25 != null ? XAS_TOKEN25.getText() : null));

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "xasTokenExpr"

    public static class functionCall_return extends ParserRuleReturnScope {
        public FunctionCallExpr result;
    };

    // $ANTLR start "functionCall"
    // functionCall returns [FunctionCallExpr result] : functionCallNameHook
    // LPAREN ( expr ( COMMA expr )* )? RPAREN ;
    public final functionCall_return functionCall() throws RecognitionException {
        functionCall_return retval = new functionCall_return();
        retval.start = input.LT(1);

        Expr expr26 = null;

        Expr expr27 = null;


        String functionCallNameHook28 = null;
        try {
            // functionCallNameHook LPAREN ( expr ( COMMA expr )* )? RPAREN
            {
                pushFollow(FOLLOW_functionCallNameHook_in_functionCall620);
                functionCallNameHook28 = gMxPath.functionCallNameHook();

                state._fsp--;

                // Creating the node here, before any argument is parsed, means addParameter below
                // always has a non-null target.
                retval.result = new FunctionCallExpr(
                        retval.start.getLine(),
                        retval.start.getCharPositionInLine(),
                        functionCallNameHook28);
                match(input, LPAREN, FOLLOW_LPAREN_in_functionCall626);
                // ( expr ( COMMA expr )* )?
                int alt13 = 2;
                int LA13_0 = input.LA(1);

                // The argument start set is wider than expr's because INTEGER..IF (7..10) includes
                // IF, so an if-expression can be passed directly as an argument. Any other token
                // skips the argument list and goes straight to the RPAREN match.
                if (((LA13_0 >= EMPTY && LA13_0 <= BOOLEAN)
                        || (LA13_0 >= INTEGER && LA13_0 <= IF)
                        || LA13_0 == MINUS || LA13_0 == LPAREN
                        || (LA13_0 >= IDENTIFIER && LA13_0 <= XAS_TOKEN)
                        || (LA13_0 >= DOUBLE_QUOTED_STRING && LA13_0 <= HYPHEN_IDENTIFIER) || LA13_0 == 44)) {
                    alt13 = 1;
                }
                switch (alt13) {
                case 1:
                    // expr ( COMMA expr )*
                    {
                        pushFollow(FOLLOW_expr_in_functionCall639);
                        expr27 = expr();

                        state._fsp--;

                        // expr returns null after a recovered error, and that null is passed to
                        // addParameter as it is, so the argument count still reflects the
                        // argument's position.
                        retval.result.addParameter(expr27);
                        // ( COMMA expr )*
                        loop12: do {
                            int alt12 = 2;
                            int LA12_0 = input.LA(1);

                            // Each COMMA must be followed by another argument; a trailing comma
                            // makes the following expr fail.
                            if ((LA12_0 == COMMA)) {
                                alt12 = 1;
                            }

                            switch (alt12) {
                            case 1:
                                // COMMA expr
                                {
                                    match(input, COMMA, FOLLOW_COMMA_in_functionCall655);
                                    pushFollow(FOLLOW_expr_in_functionCall661);
                                    expr26 = expr();

                                    state._fsp--;

                                    retval.result
                                            .addParameter(expr26);

                                }
                                break;

                            default:
                                break loop12;
                            }
                        } while (true);

                    }
                    break;

                }

                // Failing to find ')' records an error but keeps the arguments collected so far on
                // the returned node.
                match(input, RPAREN, FOLLOW_RPAREN_in_functionCall682);

            }

            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "functionCall"

    // $ANTLR start "functionCallName"
    // functionCallName returns [String result] : IDENTIFIER ;
    public final String functionCallName() throws RecognitionException {

        String result = null;

        Token IDENTIFIER29 = null;

        try {
            // IDENTIFIER
            {
                IDENTIFIER29 = (Token) match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_functionCallName715);
                result = (IDENTIFIER29 != null ? IDENTIFIER29.getText() : null);

            }

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return result;
    }

    // $ANTLR end "functionCallName"

    public static class variableReference_return extends ParserRuleReturnScope {
        public VariableExpr result;
    };

    // $ANTLR start "variableReference"
    // variableReference returns [VariableExpr result] : VARIABLE (
    // PATH_SEPARATOR member )? ;
    public final variableReference_return variableReference()
            throws RecognitionException {
        variableReference_return retval = new variableReference_return();
        retval.start = input.LT(1);

        Token VARIABLE30 = null;
        member_return member31 = null;


        try {
            // VARIABLE ( PATH_SEPARATOR member )?
            {
                VARIABLE30 = (Token) match(input, VARIABLE, FOLLOW_VARIABLE_in_variableReference737);
                retval.result = new VariableExpr(retval.start.getLine(),
                        retval.start.getCharPositionInLine(),
                        (VARIABLE30 != null ? VARIABLE30.getText() : null));
                // ( PATH_SEPARATOR member )?
                int alt14 = 2;
                int LA14_0 = input.LA(1);

                // Only PATH_SEPARATOR introduces a member; without it the VariableExpr has no
                // member set.
                if ((LA14_0 == PATH_SEPARATOR)) {
                    alt14 = 1;
                }
                switch (alt14) {
                case 1:
                    // PATH_SEPARATOR member
                    {
                        match(input, PATH_SEPARATOR,
                                FOLLOW_PATH_SEPARATOR_in_variableReference745);
                        pushFollow(FOLLOW_member_in_variableReference747);
                        member31 = member();

                        state._fsp--;

                        // member always returns a scope, but if it failed its stop may be unset;
                        // the text is taken from the stream between the recorded start and stop
                        // tokens.
                        retval.result
                                .setMember(
                                        member31 == null ? null : input.toString(member31.start, member31.stop));

                    }
                    break;

                }
            }

            retval.stop = input.LT(-1);

            // Token indices make the key inclusive at both ends: a VARIABLE at index 4 followed by
            // a separator and a one-identifier member gives Range(4, 6). This step runs only if no
            // exception was thrown above, so references that failed to parse are not indexed.
            // Putting a key equal to an existing one replaces the earlier entry.
            int start = retval.start.getTokenIndex();
            int stop = retval.stop.getTokenIndex();
            variableExpressionsByRange.put(new Range(start, stop), retval.result);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "variableReference"

    public static class member_return extends ParserRuleReturnScope {
    };

    // $ANTLR start "member"
    // member : IDENTIFIER ( DOT IDENTIFIER )? ;
    public final member_return member() throws RecognitionException {
        member_return retval = new member_return();
        retval.start = input.LT(1);

        try {
            // IDENTIFIER ( DOT IDENTIFIER )?
            {
                match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_member764);
                // ( DOT IDENTIFIER )?
                int alt15 = 2;
                int LA15_0 = input.LA(1);

                if ((LA15_0 == DOT)) {
                    alt15 = 1;
                }
                switch (alt15) {
                case 1:
                    // DOT IDENTIFIER
                    {
                        match(input, DOT, FOLLOW_DOT_in_member767);
                        match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_member769);

                    }
                    break;

                }

            }

            // stop must be set for variableReference's text extraction to cover the dotted suffix.
            retval.stop = input.LT(-1);

        }

        catch (RecognitionException e) {
            reportError(e);
            recover(input, e);
        }
        finally {
            // do for sure before leaving
        }
        return retval;
    }

    // $ANTLR end "member"

    public static final BitSet FOLLOW_ifExpr_in_expr43 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_orExpr_in_expr50 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_IF_in_ifExpr75 = new BitSet(
            new long[] { 19499222827952L });
    public static final BitSet FOLLOW_orExpr_in_ifExpr81 = new BitSet(
            new long[] { 2048L });
    public static final BitSet FOLLOW_THEN_in_ifExpr83 = new BitSet(
            new long[] { 19499222828976L });
    public static final BitSet FOLLOW_expr_in_ifExpr89 = new BitSet(
            new long[] { 4096L });
    public static final BitSet FOLLOW_ELSE_in_ifExpr91 = new BitSet(
            new long[] { 19499222828976L });
    public static final BitSet FOLLOW_expr_in_ifExpr97 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_andExpr_in_orExpr119 = new BitSet(
            new long[] { 8194L });
    public static final BitSet FOLLOW_OR_in_orExpr127 = new BitSet(
            new long[] { 19499222827952L });
    public static final BitSet FOLLOW_andExpr_in_orExpr133 = new BitSet(
            new long[] { 8194L });
    public static final BitSet FOLLOW_equalityExpr_in_andExpr157 = new BitSet(
            new long[] { 16386L });
    public static final BitSet FOLLOW_AND_in_andExpr164 = new BitSet(
            new long[] { 19499222827952L });
    public static final BitSet FOLLOW_equalityExpr_in_andExpr170 = new BitSet(
            new long[] { 16386L });
    public static final BitSet FOLLOW_equalityExpr_in_equalityExprHook190 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_relationalExpr_in_equalityExpr211 = new BitSet(
            new long[] { 98306L });
    public static final BitSet FOLLOW_set_in_equalityExpr222 = new BitSet(
            new long[] { 19499222827952L });
    public static final BitSet FOLLOW_relationalExpr_in_equalityExpr234 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_additiveExpr_in_relationalExpr261 = new BitSet(
            new long[] { 1966082L });
    public static final BitSet FOLLOW_set_in_relationalExpr273 = new BitSet(
            new long[] { 19499222827952L });
    public static final BitSet FOLLOW_additiveExpr_in_relationalExpr293 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr318 = new BitSet(
            new long[] { 6291458L });
    public static final BitSet FOLLOW_set_in_additiveExpr330 = new BitSet(
            new long[] { 19499222827952L });
    public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr342 = new BitSet(
            new long[] { 6291458L });
    public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr368 = new BitSet(
            new long[] { 58720258L });
    public static final BitSet FOLLOW_set_in_multiplicativeExpr380 = new BitSet(
            new long[] { 19499222827952L });
    public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr396 = new BitSet(
            new long[] { 58720258L });
    public static final BitSet FOLLOW_MINUS_in_unaryExpr423 = new BitSet(
            new long[] { 19499222827952L });
    public static final BitSet FOLLOW_primaryExprHook_in_unaryExpr428 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_LPAREN_in_primaryExpr462 = new BitSet(
            new long[] { 19499222828976L });
    public static final BitSet FOLLOW_expr_in_primaryExpr464 = new BitSet(
            new long[] { 134217728L });
    public static final BitSet FOLLOW_RPAREN_in_primaryExpr466 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_literalExprHook_in_primaryExpr473 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_xasTokenExpr_in_primaryExpr480 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_functionCall_in_primaryExpr486 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_variableReference_in_primaryExpr493 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_constantExpr_in_primaryExpr500 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_BOOLEAN_in_literalExpr534 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_EMPTY_in_literalExpr541 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_INTEGER_in_literalExpr548 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_FLOAT_in_literalExpr555 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_STRING_in_literalExpr562 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_CONSTANT_in_constantExpr581 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_XAS_TOKEN_in_xasTokenExpr599 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_functionCallNameHook_in_functionCall620 = new BitSet(
            new long[] { 67108864L });
    /**
     * The set pushed after LPAREN in a function call differs from the other operand-start sets
     * because the argument list may be empty, so RPAREN can also come next.
     */
    public static final BitSet FOLLOW_LPAREN_in_functionCall626 = new BitSet(
            new long[] { 19499357046704L });
    public static final BitSet FOLLOW_expr_in_functionCall639 = new BitSet(
            new long[] { 402653184L });
    public static final BitSet FOLLOW_COMMA_in_functionCall655 = new BitSet(
            new long[] { 19499222828976L });
    public static final BitSet FOLLOW_expr_in_functionCall661 = new BitSet(
            new long[] { 402653184L });
    public static final BitSet FOLLOW_RPAREN_in_functionCall682 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_IDENTIFIER_in_functionCallName715 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_VARIABLE_in_variableReference737 = new BitSet(
            new long[] { 1073741826L });
    /**
     * After PATH_SEPARATOR only a member can come next, so this set is narrower than the ones that
     * follow operators.
     */
    public static final BitSet FOLLOW_PATH_SEPARATOR_in_variableReference745 = new BitSet(
            new long[] { 17179869184L });
    public static final BitSet FOLLOW_member_in_variableReference747 = new BitSet(
            new long[] { 2L });
    public static final BitSet FOLLOW_IDENTIFIER_in_member764 = new BitSet(
            new long[] { 536870914L });
    public static final BitSet FOLLOW_DOT_in_member767 = new BitSet(
            new long[] { 17179869184L });
    public static final BitSet FOLLOW_IDENTIFIER_in_member769 = new BitSet(
            new long[] { 2L });
}
