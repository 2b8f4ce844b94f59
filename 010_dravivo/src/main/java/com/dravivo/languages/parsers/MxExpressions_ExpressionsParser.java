/*
 * Turns a token stream into an Expr tree by recursive descent on the ANTLR 3 runtime, with one
 * method per grammar rule. Calls run from expr through the or, and, equality, relational,
 * additive, multiplicative and unary levels down to operands such as literals, constants, function
 * calls and variable references. Deeper methods bind tighter, so call depth sets precedence, and
 * repeated operators fold to the left into BinaryExpr nodes. expr stores the LocalComponent that
 * constantExpr later reads, so parsing must start through expr. Each rule catches its own
 * RecognitionException, records it in recognitionExceptions and returns whatever partial tree it
 * had built, and each variable reference is also indexed by its token range.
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

public class MxExpressions_ExpressionsParser extends MxParser {
    /**
     * Token type codes that the token stream's lexer must share. Several rules compare LA(1)
     * against ranges of these values: EMPTY..BOOLEAN, INTEGER..STRING, EQ..NE, LT..GE,
     * PLUS..MINUS, MULT..MOD and IDENTIFIER..XAS_TOKEN. Renumbering any constant therefore
     * silently changes which tokens a rule accepts, not just its name.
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
    /**
     * EOF is -1, the ANTLR end-of-input type, so it falls outside every range test below and ends
     * every optional loop.
     */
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

    // expr : ifExpr | orExpr
    public final Expr expr(LocalComponent component) throws RecognitionException {

        // Entry rule: it picks ifExpr or orExpr from one token of lookahead and returns the built
        // tree. It returns null when that token starts neither alternative or when the chosen
        // sub-rule had nothing to return, because the error is caught here rather than thrown to
        // the caller.
        Expr e = null;

        ifExpr_return ifCall = null;

        orExpr_return f = null;

        // Set before any sub-rule runs because constantExpr builds ConstantExpr nodes from this
        // field. Nested expr calls from ifExpr, primaryExpr and functionCall pass this.component
        // back in, so the value stays the same for one whole parse.
        this.component = component;

        try {
            // Defaults to orExpr, and only an IF token selects ifExpr. The else-if set lists every
            // token that can open an operand, plus a leading MINUS. DIGIT, code 6, lies between
            // the two low ranges and is left out on purpose. For example, STRING (9) or LPAREN
            // picks alternative 2, while an RPAREN or an operator at the start fails.
            int alternative = 2;

            int lookahead = this.input.LA(1);

            if (lookahead == IF) {
                alternative = 1;
            }
            else if ((lookahead >= EMPTY && lookahead <= BOOLEAN) || (lookahead >= INTEGER && lookahead <= STRING)
                    || lookahead == MINUS || lookahead == LPAREN || (lookahead >= IDENTIFIER && lookahead <= XAS_TOKEN)) {
                alternative = 2;
            }
            else {
                // Thrown inside the try, so the catch below records it and recovers, and expr
                // returns null instead of propagating the exception.
                final NoViableAltException nvae = new NoViableAltException("", 1, 0, this.input);
                throw nvae;
            }

            switch (alternative) {
                case 1:
                    {
                        // pushFollow records the tokens that may legally follow this call so that
                        // recover can resynchronise after an error. Every push is paired with the
                        // _fsp decrement right after the call, and a missing decrement would leave
                        // stale follow sets for later recovery.
                        this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_ifExpr_in_expr49);
                        ifCall = ifExpr();
                        this.state._fsp--;

                        // The null guard keeps a null result when the sub-rule returned nothing,
                        // instead of throwing a NullPointerException here.
                        e = ifCall != null ? ifCall.result : null;
                    }
                    break;
                case 2:
                    {
                        this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_orExpr_in_expr56);
                        f = orExpr();
                        this.state._fsp--;

                        e = f != null ? f.result : null;
                    }
                    break;

            }

        }
        catch (final RecognitionException rex) {
            // reportError is overridden below to store the exception rather than print it. recover
            // then skips input tokens using the follow sets so that parsing can continue; the
            // caller still receives whatever e held, often null.
            reportError(rex);
            recover(this.input, rex);
        }
        return e;
    }

    /**
     * Return scope for ifExpr. Its inherited start and stop fields mark the first and last tokens
     * of the match, and result carries the built IfExpr.
     */
    public static class ifExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // ifExpr : IF orExpr THEN expr ELSE expr
    public final ifExpr_return ifExpr() throws RecognitionException {
        final ifExpr_return retval = new ifExpr_return();
        // Captured before any token is consumed so that the IfExpr's line and column point at the
        // IF keyword itself.
        retval.start = this.input.LT(1);

        Expr ifExpr_if = null;

        Expr ifExpr_then = null;

        Expr ifExpr_else = null;

        orExpr_return conditionReturn = null;

        try {
            {
                this.match(this.input, IF, MxExpressions_ExpressionsParser.FOLLOW_IF_in_ifExpr81);
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_orExpr_in_ifExpr87);
                // The condition is an orExpr, not a full expr, so an if-expression used as a
                // condition must be wrapped in parentheses, which primaryExpr handles. The then
                // and else branches take expr and can be if-expressions directly: "if a then b
                // else if c then d else e" nests the second if as the else branch.
                conditionReturn = orExpr();
                this.state._fsp--;

                ifExpr_if = conditionReturn != null ? conditionReturn.result : null;
                this.match(this.input, THEN, MxExpressions_ExpressionsParser.FOLLOW_THEN_in_ifExpr89);
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_expr_in_ifExpr95);
                // Recursing into expr with the stored component keeps the field unchanged while
                // allowing a full expression, including another if, in this branch.
                ifExpr_then = expr(this.component);
                this.state._fsp--;

                this.match(this.input, ELSE, MxExpressions_ExpressionsParser.FOLLOW_ELSE_in_ifExpr98);
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_expr_in_ifExpr104);
                ifExpr_else = expr(this.component);
                this.state._fsp--;

                // If a match in this rule throws, for instance when THEN is missing, this line is
                // skipped and result stays null. A sub-rule that fails recovers inside itself
                // instead, so the IfExpr can still be built with a null condition or branch.
                retval.result = new IfExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), ifExpr_if,
                        ifExpr_then, ifExpr_else);
            }

            // LT(-1) is the last token consumed, which becomes the rule's stop token and, with
            // start, bounds the text of the match.
            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class orExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // orExpr : andExpr ( OR andExpr )*
    public final orExpr_return orExpr() throws RecognitionException {
        // Lowest-precedence binary level: it parses one andExpr and then keeps consuming "OR
        // andExpr" pairs for as long as the next token is OR.
        final orExpr_return retval = new orExpr_return();
        retval.start = this.input.LT(1);

        andExpr_return a = null;

        andExpr_return b = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_andExpr_in_orExpr127);
                a = andExpr();
                this.state._fsp--;

                // The first operand becomes the running result, and each further "or" wraps it as
                // the left child. So "a or b or c" builds or(or(a, b), c), which is
                // left-associative.
                retval.result = a != null ? a.result : null;
                loop:
                while (true) {
                    int alternative = 2;

                    final int lookahead = this.input.LA(1);

                    // Any token other than OR ends the chain and is left unconsumed for the
                    // caller, for example THEN inside ifExpr or RPAREN inside a parenthesised
                    // group.
                    if (lookahead == OR) {
                        alternative = 1;
                    }

                    switch (alternative) {
                        case 1:
                            {
                                this.match(this.input, OR, MxExpressions_ExpressionsParser.FOLLOW_OR_in_orExpr135);
                                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_andExpr_in_orExpr141);
                                b = andExpr();
                                this.state._fsp--;

                                // Every node in the chain takes the line and column of the chain's
                                // first token (retval.start), not of the OR token. In "a or b or
                                // c" both nodes report the position of a. The operator name is the
                                // fixed string "or", whatever the token's own text is.
                                retval.result = new BinaryExpr(retval.start.getLine(),
                                        retval.start.getCharPositionInLine(), "or", retval.result, b != null
                                                ? b.result
                                                : null);
                            }
                            break;

                        default:
                            break loop;
                    }
                }

            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class andExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // andExpr : equalityExpr ( AND equalityExpr )*
    public final andExpr_return andExpr() throws RecognitionException {
        final andExpr_return retval = new andExpr_return();
        retval.start = this.input.LT(1);

        equalityExpr_return a = null;

        equalityExpr_return b = null;

        try {
            {
                // Calling equalityExpr for each operand makes "and" bind tighter than "or": "a or
                // b and c" reaches this rule with b and c together, giving or(a, and(b, c)).
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_equalityExpr_in_andExpr165);
                a = equalityExpr();
                this.state._fsp--;

                retval.result = a != null ? a.result : null;
                loop:
                while (true) {
                    int alternative = 2;

                    final int lookahead = this.input.LA(1);

                    if (lookahead == AND) {
                        alternative = 1;
                    }

                    switch (alternative) {
                        case 1:
                            {
                                this.match(this.input, AND, MxExpressions_ExpressionsParser.FOLLOW_AND_in_andExpr172);
                                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_equalityExpr_in_andExpr178);
                                b = equalityExpr();
                                this.state._fsp--;

                                // Folds left like orExpr, with the fixed operator name "and" and
                                // the position of the chain's first operand. Thus "a and b and c"
                                // becomes and(and(a, b), c).
                                retval.result = new BinaryExpr(retval.start.getLine(),
                                        retval.start.getCharPositionInLine(), "and", retval.result, b != null
                                                ? b.result
                                                : null);
                            }
                            break;

                        default:
                            break loop;
                    }
                }

            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    // equalityExprHook : equalityExpr
    public final Expr equalityExprHook() throws RecognitionException {
        // Runs equalityExpr and hands back the plain Expr instead of its return scope, for callers
        // that need only the tree. It keeps its own error catch, so a failure yields null.
        Expr result = null;

        equalityExpr_return a = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_equalityExpr_in_equalityExprHook198);
                a = equalityExpr();
                this.state._fsp--;

                result = a != null ? a.result : null;
            }

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return result;
    }

    public static class equalityExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // equalityExpr : relationalExpr ( ( EQ | NE ) relationalExpr )?
    public final equalityExpr_return equalityExpr() throws RecognitionException {
        final equalityExpr_return retval = new equalityExpr_return();
        retval.start = this.input.LT(1);

        Token operator = null;
        relationalExpr_return a = null;

        relationalExpr_return b = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_relationalExpr_in_equalityExpr219);
                a = relationalExpr();
                this.state._fsp--;

                // The left operand stands alone as the result unless a comparison operator
                // follows, so a plain "x + 1" passes through unchanged.
                retval.result = a != null ? a.result : null;

                int alternative = 2;
                final int lookahead = this.input.LA(1);

                // EQ and NE are the adjacent codes 15 and 16, so this range test accepts exactly
                // those two. The rule is optional rather than a loop, so at most one equality
                // comparison is consumed per level. In "a = b = c" the second operator is left for
                // the caller to deal with.
                if ((lookahead >= EQ && lookahead <= NE)) {
                    alternative = 1;
                }
                switch (alternative) {
                    case 1:
                        {
                            // The operator token is saved before consume moves past it, because
                            // its text becomes the BinaryExpr operator name.
                            operator = this.input.LT(1);

                            // This repeats the same set test on the same lookahead, so after the
                            // check above it always passes. Clearing errorRecovery marks that a
                            // token matched normally, which re-enables error reporting after an
                            // earlier recovery.
                            if ((this.input.LA(1) >= EQ && this.input.LA(1) <= NE)) {
                                this.input.consume();
                                this.state.errorRecovery = false;
                            }
                            else {
                                final MismatchedSetException mse = new MismatchedSetException(null, this.input);
                                throw mse;
                            }

                            this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_relationalExpr_in_equalityExpr242);
                            b = relationalExpr();
                            this.state._fsp--;

                            // Built only when an operator was found, with the comparison's first
                            // token as its position. For example, "a + 1 = b" gives a node whose
                            // operator is the EQ token's text, with left +(a, 1) and right b.
                            retval.result = new BinaryExpr(retval.start.getLine(),
                                    retval.start.getCharPositionInLine(), operator != null ? operator.getText() : null,
                                    retval.result, b != null ? b.result : null);
                        }
                        break;

                }

            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class relationalExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // relationalExpr : additiveExpr ( ( LT | GT | LE | GE ) additiveExpr )?
    public final relationalExpr_return relationalExpr() throws RecognitionException {
        final relationalExpr_return retval = new relationalExpr_return();
        retval.start = this.input.LT(1);

        Token operator = null;
        additiveExpr_return a = null;

        additiveExpr_return b = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_additiveExpr_in_relationalExpr269);
                a = additiveExpr();
                this.state._fsp--;

                retval.result = a != null ? a.result : null;

                int alternative = 2;
                final int lookahead = this.input.LA(1);

                // LT through GE are the codes 17 to 20, covering LT, GT, LE and GE. As in
                // equalityExpr, at most one comparison is taken, so "x + 1 < 5" becomes a single
                // node over +(x, 1) and 5.
                if ((lookahead >= LT && lookahead <= GE)) {
                    alternative = 1;
                }
                switch (alternative) {
                    case 1:
                        {
                            operator = this.input.LT(1);

                            if ((this.input.LA(1) >= LT && this.input.LA(1) <= GE)) {
                                this.input.consume();
                                this.state.errorRecovery = false;
                            }
                            else {
                                final MismatchedSetException mse = new MismatchedSetException(null, this.input);
                                throw mse;
                            }

                            this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_additiveExpr_in_relationalExpr301);
                            b = additiveExpr();
                            this.state._fsp--;

                            retval.result = new BinaryExpr(retval.start.getLine(),
                                    retval.start.getCharPositionInLine(), operator != null ? operator.getText() : null,
                                    retval.result, b != null ? b.result : null);
                        }
                        break;

                }

            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class additiveExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // additiveExpr : multiplicativeExpr ( ( PLUS | MINUS ) multiplicativeExpr )*
    public final additiveExpr_return additiveExpr() throws RecognitionException {
        final additiveExpr_return retval = new additiveExpr_return();
        retval.start = this.input.LT(1);

        Token operator = null;
        multiplicativeExpr_return a = null;

        multiplicativeExpr_return b = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_multiplicativeExpr_in_additiveExpr326);
                a = multiplicativeExpr();
                this.state._fsp--;

                // Additive operands fold to the left, so "a - b - c" becomes -(-(a, b), c) and
                // never -(a, -(b, c)). This ordering is what makes subtraction chains evaluate
                // from the left.
                retval.result = a != null ? a.result : null;
                loop:
                while (true) {
                    int alternative = 2;

                    final int lookahead = this.input.LA(1);

                    // PLUS and MINUS are the adjacent codes 21 and 22. A MINUS met here, after an
                    // operand, is a binary minus; a MINUS at the start of an operand is taken by
                    // unaryExpr instead. So "a - -b" becomes -(a, neg(b)).
                    if ((lookahead >= PLUS && lookahead <= MINUS)) {
                        alternative = 1;
                    }

                    switch (alternative) {
                        case 1:
                            {
                                // The operator token's own text becomes the node's operator name,
                                // unlike orExpr and andExpr, which use fixed names.
                                operator = this.input.LT(1);

                                if ((this.input.LA(1) >= PLUS && this.input.LA(1) <= MINUS)) {
                                    this.input.consume();
                                    this.state.errorRecovery = false;
                                }
                                else {
                                    final MismatchedSetException mse = new MismatchedSetException(null, this.input);
                                    throw mse;
                                }

                                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_multiplicativeExpr_in_additiveExpr350);
                                b = multiplicativeExpr();
                                this.state._fsp--;

                                retval.result = new BinaryExpr(retval.start.getLine(),
                                        retval.start.getCharPositionInLine(), operator != null ? operator.getText() : null,
                                        retval.result, b != null ? b.result : null);
                            }
                            break;

                        default:
                            break loop;
                    }
                }

            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class multiplicativeExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // multiplicativeExpr : unaryExpr ( ( MULT | DIV | MOD ) unaryExpr )*
    public final multiplicativeExpr_return multiplicativeExpr() throws RecognitionException {
        final multiplicativeExpr_return retval = new multiplicativeExpr_return();
        retval.start = this.input.LT(1);

        Token operator = null;
        unaryExpr_return a = null;

        unaryExpr_return b = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_unaryExpr_in_multiplicativeExpr376);
                a = unaryExpr();
                this.state._fsp--;

                // Calling multiplicativeExpr for each operand is what gives * its precedence over
                // +. Trace for "1 + 2 * 3": this level reads 1, sees PLUS, then multiplicativeExpr
                // consumes 2 * 3 as *(2, 3), so the result is +(1, *(2, 3)).
                retval.result = a != null ? a.result : null;
                loop:
                while (true) {
                    int alternative = 2;

                    final int lookahead = this.input.LA(1);

                    // MULT, DIV and MOD are the consecutive codes 23 to 25, all handled by this
                    // one loop with left folding: "8 / 4 / 2" becomes /(/(8, 4), 2).
                    if ((lookahead >= MULT && lookahead <= MOD)) {
                        alternative = 1;
                    }

                    switch (alternative) {
                        case 1:
                            {
                                operator = this.input.LT(1);

                                if ((this.input.LA(1) >= MULT && this.input.LA(1) <= MOD)) {
                                    this.input.consume();
                                    this.state.errorRecovery = false;
                                }
                                else {
                                    final MismatchedSetException mse = new MismatchedSetException(null, this.input);
                                    throw mse;
                                }

                                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_unaryExpr_in_multiplicativeExpr404);
                                b = unaryExpr();
                                this.state._fsp--;

                                retval.result = new BinaryExpr(retval.start.getLine(),
                                        retval.start.getCharPositionInLine(), operator != null ? operator.getText() : null,
                                        retval.result, b != null ? b.result : null);
                            }
                            break;

                        default:
                            break loop;
                    }
                }

            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class unaryExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // unaryExpr : ( MINUS )? primaryExprHook
    public final unaryExpr_return unaryExpr() throws RecognitionException {
        final unaryExpr_return retval = new unaryExpr_return();
        retval.start = this.input.LT(1);

        // Records whether a leading minus was consumed, so the operand can be wrapped only after
        // it has been parsed.
        boolean negated = false;

        try {
            {
                int alternative = 2;

                final int lookahead = this.input.LA(1);

                // At most one MINUS is matched here. Because this rule sits below
                // multiplicativeExpr, negation binds tightest: "-a * b" becomes *(neg(a), b).
                if (lookahead == MINUS) {
                    alternative = 1;
                }
                switch (alternative) {
                    case 1:
                        {
                            this.match(this.input, MINUS, MxExpressions_ExpressionsParser.FOLLOW_MINUS_in_unaryExpr431);
                            negated = true;
                        }
                        break;

                }

                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_primaryExprHook_in_unaryExpr436);
                // The operand is parsed through primaryExprHook on the parent parser passed to the
                // constructor, not through primaryExpr in this class. Its result is a plain Expr,
                // so no return scope is unwrapped here.
                final Expr primary = gMxExpressions.primaryExprHook();
                this.state._fsp--;

                retval.result = primary;
                // The UnaryExpr takes the position of the MINUS token, since retval.start was read
                // before the minus was consumed. The operand is wrapped even when it is null after
                // an error.
                if (negated) {
                    retval.result = new UnaryExpr(retval.start.getLine(), retval.start.getCharPositionInLine(),
                            retval.result);
                }
            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    // primaryExpr : LPAREN expr RPAREN | literalExprHook | xasTokenExpr | functionCall | variableReference | constantExpr
    public final Expr primaryExpr() throws RecognitionException {
        Expr result = null;

        Expr e = null;

        Expr literal = null;

        xasTokenExpr_return xasTokenReturn = null;

        functionCall_return functionCallReturn = null;

        variableReference_return variableReferenceReturn = null;

        constantExpr_return constantReturn = null;

        try {
            // The initial 6 is always overwritten by a case or replaced by the exception in
            // default. The switch maps each possible first token to exactly one operand kind, so
            // no further lookahead is needed.
            int alternative = 6;
            switch (this.input.LA(1)) {
                case LPAREN:
                    {
                        alternative = 1;
                    }
                    break;
                case EMPTY:
                case BOOLEAN:
                case INTEGER:
                case FLOAT:
                case STRING:
                    {
                        alternative = 2;
                    }
                    break;
                case XAS_TOKEN:
                    {
                        alternative = 3;
                    }
                    break;
                // An IDENTIFIER always starts a function call in this rule, so it must be followed
                // by LPAREN. An identifier on its own fails at that match inside functionCall.
                case IDENTIFIER:
                    {
                        alternative = 4;
                    }
                    break;
                case VARIABLE:
                    {
                        alternative = 5;
                    }
                    break;
                case CONSTANT:
                    {
                        alternative = 6;
                    }
                    break;
                default:
                    // Reached for any token that cannot open an operand, such as an operator or a
                    // closing parenthesis. The catch below records it and the method returns null.
                    final NoViableAltException nvae = new NoViableAltException("", 9, 0, this.input);
                    throw nvae;
            }

            switch (alternative) {
                case 1:
                    {
                        {
                            this.match(this.input, LPAREN,
                                    MxExpressions_ExpressionsParser.FOLLOW_LPAREN_in_primaryExpr470);
                            this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_expr_in_primaryExpr472);
                            // A parenthesised group re-enters the full expr rule, so any
                            // expression, including an if-expression, may appear inside.
                            e = expr(this.component);
                            this.state._fsp--;

                            this.match(this.input, RPAREN,
                                    MxExpressions_ExpressionsParser.FOLLOW_RPAREN_in_primaryExpr475);
                            // No node stands for the parentheses themselves; they only change
                            // grouping. "(1 + 2) * 3" yields *(+(1, 2), 3) directly.
                            result = e;
                        }
                    }
                    break;
                case 2:
                    {
                        this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_literalExprHook_in_primaryExpr482);
                        literal = literalExprHook();
                        this.state._fsp--;

                        result = literal;
                    }
                    break;
                case 3:
                    {
                        this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_xasTokenExpr_in_primaryExpr489);
                        xasTokenReturn = xasTokenExpr();
                        this.state._fsp--;

                        result = xasTokenReturn != null ? xasTokenReturn.result : null;
                    }
                    break;
                case 4:
                    {
                        this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_functionCall_in_primaryExpr495);
                        functionCallReturn = functionCall();
                        this.state._fsp--;

                        result = functionCallReturn != null ? functionCallReturn.result : null;
                    }
                    break;
                case 5:
                    {
                        this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_variableReference_in_primaryExpr502);
                        variableReferenceReturn = variableReference();
                        this.state._fsp--;

                        result = variableReferenceReturn != null ? variableReferenceReturn.result : null;
                    }
                    break;
                case 6:
                    {
                        this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_constantExpr_in_primaryExpr509);
                        constantReturn = constantExpr();
                        this.state._fsp--;

                        result = constantReturn != null ? constantReturn.result : null;
                    }
                    break;

            }

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return result;
    }

    // literalExprHook : literalExpr
    public final Expr literalExprHook() throws RecognitionException {
        // Runs literalExpr and returns the plain Expr instead of its return scope; a failure
        // inside yields null.
        Expr result = null;

        literalExpr_return a = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_literalExpr_in_literalExprHook526);
                a = literalExpr();
                this.state._fsp--;

                result = a != null ? a.result : null;
            }

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return result;
    }

    public static class literalExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // literalExpr : BOOLEAN | EMPTY | INTEGER | FLOAT | STRING
    public final literalExpr_return literalExpr() throws RecognitionException {
        final literalExpr_return retval = new literalExpr_return();
        retval.start = this.input.LT(1);

        Token booleanToken = null;

        try {
            // One token decides the literal kind. Each case matches exactly that token type and
            // converts its text into the Java value stored in the LiteralExpr.
            int alternative = 5;
            switch (this.input.LA(1)) {
                case BOOLEAN:
                    {
                        alternative = 1;
                    }
                    break;
                case EMPTY:
                    {
                        alternative = 2;
                    }
                    break;
                case INTEGER:
                    {
                        alternative = 3;
                    }
                    break;
                case FLOAT:
                    {
                        alternative = 4;
                    }
                    break;
                case STRING:
                    {
                        alternative = 5;
                    }
                    break;
                default:
                    final NoViableAltException nvae = new NoViableAltException("", 10, 0, this.input);
                    throw nvae;
            }

            switch (alternative) {
                case 1:
                    {
                        {
                            // Boolean.parseBoolean gives true only for the text "true", ignoring
                            // case; any other text gives false.
                            booleanToken = (Token)this.match(this.input, BOOLEAN,
                                    MxExpressions_ExpressionsParser.FOLLOW_BOOLEAN_in_literalExpr543);
                            retval.result = new LiteralExpr(retval.start.getLine(),
                                    retval.start.getCharPositionInLine(), Boolean.parseBoolean(booleanToken != null
                                            ? booleanToken.getText()
                                            : null));
                        }
                    }
                    break;
                case 2:
                    {
                        {
                            this.match(this.input, EMPTY, MxExpressions_ExpressionsParser.FOLLOW_EMPTY_in_literalExpr550);
                            // An EMPTY token becomes a literal whose value is null, so later code
                            // sees null as this literal's value.
                            retval.result = new LiteralExpr(retval.start.getLine(),
                                    retval.start.getCharPositionInLine(), null);
                        }
                    }
                    break;
                case 3:
                    {
                        {
                            final Token integerToken = (Token)this.match(this.input, INTEGER,
                                    MxExpressions_ExpressionsParser.FOLLOW_INTEGER_in_literalExpr557);
                            // Long.parseLong throws NumberFormatException for values beyond the
                            // long range, for example 9223372036854775808; that exception is
                            // turned into a RecognitionException and reported like other errors.
                            try {
                                retval.result = new LiteralExpr(retval.start.getLine(),
                                        retval.start.getCharPositionInLine(), Long.parseLong(integerToken != null
                                                ? integerToken.getText()
                                                : null));
                            }
                            catch (final NumberFormatException nfe) {
                                // Thrown inside this method's try, so the catch at the end records
                                // it and recovers, and result stays null. Where the sign reaches
                                // the parser as a separate MINUS token, unaryExpr wraps the
                                // positive literal, so "-5" becomes neg(5).
                                throw new RecognitionException(this.input);
                            }
                        }
                    }
                    break;
                case 4:
                    {
                        {
                            final Token floatToken = (Token)this.match(this.input, FLOAT,
                                    MxExpressions_ExpressionsParser.FOLLOW_FLOAT_in_literalExpr564);
                            // The value is stored as a double, so a FLOAT literal keeps its
                            // fractional part, and an INTEGER literal is stored separately as a
                            // long.
                            retval.result = new LiteralExpr(retval.start.getLine(),
                                    retval.start.getCharPositionInLine(), Double.parseDouble(floatToken != null
                                            ? floatToken.getText()
                                            : null));
                        }
                    }
                    break;
                case 5:
                    {
                        {
                            // strip the surrounding quotes and unescape doubled single quotes
                            final Token stringToken = (Token)this.match(this.input, STRING,
                                    MxExpressions_ExpressionsParser.FOLLOW_STRING_in_literalExpr571);
                            // Worked example: the token text 'it''s' loses its first and last
                            // characters, giving it''s. The replaceAll call then turns each
                            // doubled quote into one, giving it's.
                            retval.result = new LiteralExpr(
                                    retval.start.getLine(),
                                    retval.start.getCharPositionInLine(),
                                    (stringToken != null ? stringToken.getText() : null).substring(1, (stringToken != null
                                            ? stringToken.getText()
                                            : null).length() - 1).replaceAll("''", "'"));
                        }
                    }
                    break;

            }
            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class constantExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // constantExpr : CONSTANT
    public final constantExpr_return constantExpr() throws RecognitionException {
        final constantExpr_return retval = new constantExpr_return();
        retval.start = this.input.LT(1);

        Token constantToken = null;

        try {
            {
                constantToken = (Token)this.match(this.input, CONSTANT,
                        MxExpressions_ExpressionsParser.FOLLOW_CONSTANT_in_constantExpr590);
                // Uses the component stored by expr, so constantExpr depends on expr having run
                // first in this parser. The CONSTANT token's text is passed unchanged, and
                // resolving it is left to ConstantExpr.
                retval.result = new ConstantExpr(this.component, retval.start.getLine(),
                        retval.start.getCharPositionInLine(), constantToken != null ? constantToken.getText() : null);
            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class xasTokenExpr_return extends ParserRuleReturnScope {
        public Expr result;
    }

    // xasTokenExpr : XAS_TOKEN
    public final xasTokenExpr_return xasTokenExpr() throws RecognitionException {
        final xasTokenExpr_return retval = new xasTokenExpr_return();
        retval.start = this.input.LT(1);

        Token xasToken = null;

        try {
            {
                xasToken = (Token)this.match(this.input, XAS_TOKEN,
                        MxExpressions_ExpressionsParser.FOLLOW_XAS_TOKEN_in_xasTokenExpr608);
                // Wraps the XAS_TOKEN token's full text, unchanged, with the token's line and
                // column.
                retval.result = new XasTokenExpr(retval.start.getLine(), retval.start.getCharPositionInLine(),
                        xasToken != null ? xasToken.getText() : null);
            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class functionCall_return extends ParserRuleReturnScope {
        public FunctionCallExpr result;
    }

    // functionCall : functionCallNameHook LPAREN ( expr ( COMMA expr )* )? RPAREN
    public final functionCall_return functionCall() throws RecognitionException {
        final functionCall_return retval = new functionCall_return();
        retval.start = this.input.LT(1);

        String name = null;

        Expr e = null;

        Expr f = null;

        String hookName = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_functionCallNameHook_in_functionCall629);
                hookName = functionCallNameHook();
                this.state._fsp--;

                name = hookName;
                // The call node is created right after the name and before LPAREN is matched. A
                // failure later in this rule therefore still returns a node carrying the name and
                // any parameters added so far.
                retval.result = new FunctionCallExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), name);

                this.match(this.input, LPAREN, MxExpressions_ExpressionsParser.FOLLOW_LPAREN_in_functionCall635);
                int alternative = 2;

                final int lookahead = this.input.LA(1);

                // This is the start set of expr, with IF included through the range INTEGER..IF (7
                // to 10), so an argument may be an if-expression. Any other token, normally
                // RPAREN, means an empty argument list: "f()" skips straight to the closing
                // parenthesis.
                if (((lookahead >= EMPTY && lookahead <= BOOLEAN) || (lookahead >= INTEGER && lookahead <= IF) || lookahead == MINUS || lookahead == LPAREN || (lookahead >= IDENTIFIER && lookahead <= XAS_TOKEN))) {
                    alternative = 1;
                }
                switch (alternative) {
                    case 1:
                        {
                            this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_expr_in_functionCall648);
                            e = expr(this.component);
                            this.state._fsp--;

                            // Parameters are appended in source order. For "max(a, b + 1)", a is
                            // added here and +(b, 1) in the loop, giving two parameters. A failed
                            // argument is added as null.
                            retval.result.addParameter(e);
                            loop:
                            while (true) {
                                int parameterAlternative = 2;

                                final int parameterLookahead = this.input.LA(1);

                                // Each COMMA introduces one more full expr argument, and any other
                                // token ends the loop, leaving RPAREN to the final match.
                                if (parameterLookahead == COMMA) {
                                    parameterAlternative = 1;
                                }

                                switch (parameterAlternative) {
                                    case 1:
                                        {
                                            this.match(this.input, COMMA,
                                                    MxExpressions_ExpressionsParser.FOLLOW_COMMA_in_functionCall665);
                                            this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_expr_in_functionCall671);
                                            f = expr(this.component);
                                            this.state._fsp--;

                                            retval.result.addParameter(f);
                                        }
                                        break;

                                    default:
                                        break loop;
                                }
                            }

                        }
                        break;

                }

                // If the closing parenthesis is missing, this match throws. The catch records it,
                // and the partly filled call node is still returned.
                this.match(this.input, RPAREN, MxExpressions_ExpressionsParser.FOLLOW_RPAREN_in_functionCall693);
            }

            retval.stop = this.input.LT(-1);

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    // functionCallNameHook : functionCallName
    public final String functionCallNameHook() throws RecognitionException {
        String result = null;

        String callName = null;

        try {
            {
                this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_functionCallName_in_functionCallNameHook709);
                // The name comes through the hook so the name rule has its own error catch; if it
                // fails, the name is null and the call node is still created.
                callName = functionCallName();
                this.state._fsp--;

                result = callName;
            }

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return result;
    }

    // functionCallName : IDENTIFIER
    public final String functionCallName() throws RecognitionException {
        String result = null;

        Token identifierToken = null;

        try {
            {
                identifierToken = (Token)this.match(this.input, IDENTIFIER,
                        MxExpressions_ExpressionsParser.FOLLOW_IDENTIFIER_in_functionCallName726);
                // The function name is the IDENTIFIER token's raw text, null when the match threw.
                result = identifierToken != null ? identifierToken.getText() : null;
            }

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return result;
    }

    public static class variableReference_return extends ParserRuleReturnScope {
        public VariableExpr result;
    }

    // variableReference : VARIABLE ( PATH_SEPARATOR member )?
    public final variableReference_return variableReference() throws RecognitionException {
        final variableReference_return retval = new variableReference_return();
        retval.start = this.input.LT(1);

        Token variableToken = null;
        member_return memberReturn = null;

        try {
            {
                variableToken = (Token)this.match(this.input, VARIABLE,
                        MxExpressions_ExpressionsParser.FOLLOW_VARIABLE_in_variableReference748);
                // The node is built from the VARIABLE token's text before any path is read, so a
                // reference without a path is already complete here.
                retval.result = new VariableExpr(retval.start.getLine(), retval.start.getCharPositionInLine(),
                        variableToken != null ? variableToken.getText() : null);
                int alternative = 2;

                final int lookahead = this.input.LA(1);

                // PATH_SEPARATOR is optional. Without it the reference is just the variable, and
                // the range recorded below covers a single token.
                if (lookahead == PATH_SEPARATOR) {
                    alternative = 1;
                }
                switch (alternative) {
                    case 1:
                        {
                            this.match(this.input, PATH_SEPARATOR,
                                    MxExpressions_ExpressionsParser.FOLLOW_PATH_SEPARATOR_in_variableReference756);
                            this.pushFollow(MxExpressions_ExpressionsParser.FOLLOW_member_in_variableReference758);
                            memberReturn = member();
                            this.state._fsp--;

                            // The member is stored as the text of every token from the member's
                            // first token to its last, taken from the stream, not rebuilt from
                            // parts. A member of two identifiers joined by a dot is stored as one
                            // string.
                            retval.result.setMember(memberReturn != null ? this.input.toString(memberReturn.start, memberReturn.stop)
                                    : null);
                        }
                        break;

                }

                // The stop token must be set before the range is built, because its index is the
                // upper bound of the key.
                retval.stop = this.input.LT(-1);

                // remember which token range this variable expression covers
                final int startIndex = retval.start.getTokenIndex();
                final int stopIndex = retval.stop.getTokenIndex();
                // The key holds token indices, not character offsets. A bare variable at token
                // index 4 is stored under Range(4, 4); with a path and member it spans from the
                // VARIABLE token to the member's last token. If a match here throws, the catch
                // skips this step and nothing is recorded.
                variableExpressionsByRange.put(new Range(startIndex, stopIndex), retval.result);
            }

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    public static class member_return extends ParserRuleReturnScope {
    }

    // member : IDENTIFIER ( DOT IDENTIFIER )?
    public final member_return member() throws RecognitionException {
        // Member produces no value of its own. Only the inherited start and stop tokens are used,
        // so the caller can slice the member's text from the stream.
        final member_return retval = new member_return();
        retval.start = this.input.LT(1);

        try {
            {
                this.match(this.input, IDENTIFIER, MxExpressions_ExpressionsParser.FOLLOW_IDENTIFIER_in_member775);
                int alternative = 2;

                final int lookahead = this.input.LA(1);

                // At most one DOT and a second IDENTIFIER are taken, so a member has one or two
                // identifiers, and a further dot is left for the caller.
                if (lookahead == DOT) {
                    alternative = 1;
                }
                switch (alternative) {
                    case 1:
                        {
                            this.match(this.input, DOT, MxExpressions_ExpressionsParser.FOLLOW_DOT_in_member778);
                            this.match(this.input, IDENTIFIER, MxExpressions_ExpressionsParser.FOLLOW_IDENTIFIER_in_member780);
                        }
                        break;

                }
                retval.stop = this.input.LT(-1);

            }

        }
        catch (final RecognitionException rex) {
            reportError(rex);
            recover(this.input, rex);
        }
        return retval;
    }

    /**
     * The parent parser on which unaryExpr calls primaryExprHook; the constructor sets it to the
     * same object as gParent.
     */
    public MxExpressionsParser gMxExpressions;

    /**
     * Holds the same parent as gMxExpressions, kept under a second field name.
     */
    public MxExpressionsParser gParent;

    public MxExpressions_ExpressionsParser(TokenStream input, MxExpressionsParser parent) {
        // Creates a fresh RecognizerSharedState, so this parser keeps its own follow stack and
        // error flags.
        this(input, new RecognizerSharedState(), parent);
    }

    public MxExpressions_ExpressionsParser(TokenStream input, RecognizerSharedState state, MxExpressionsParser parent) {
        // Lets the caller supply the shared state, for example to share follow-stack and error
        // state with another parser working on the same input.
        super(input, state);
        gMxExpressions = parent;
        gParent = parent;

    }

    @Override
    public String[] getTokenNames() {
        // Error messages look token names up in the parent parser's table, so the codes above must
        // index into that array.
        return MxExpressionsParser.tokenNames;
    }

    @Override
    public String getGrammarFileName() {
        return "ExpressionsParser.g";
    }

    /**
     * Filled by variableReference with one entry per parsed variable. Nothing in this class
     * removes entries, so the map grows across every parse made with this instance.
     */
    public Map<Range, VariableExpr> variableExpressionsByRange = new HashMap<>();

    /**
     * Collects every error reported by any rule, in the order in which they occurred. Reading it
     * after a parse is the way to learn that parsing failed, since the rules themselves return
     * partial trees rather than throwing.
     */
    public List<RecognitionException> recognitionExceptions = new ArrayList<>();
    /**
     * Package-private. It is written by expr and read by constantExpr when building ConstantExpr
     * nodes.
     */
    LocalComponent component;

    @Override
    public void reportError(RecognitionException e) {
        // Replaces the default error display by adding the exception to the list. recover still
        // runs in each rule's catch after this call.
        recognitionExceptions.add(e);
    }

    @Override
    public List<RecognitionException> getRecognitionExceptions() {
        // Returns the live list held by this parser, so entries added by later parses show up in
        // the same list.
        return recognitionExceptions;
    }

    /**
     * Follow sets for error recovery. Each one is passed to pushFollow or match at the point its
     * name gives, as FOLLOW_element_in_rule, and recover consults it to decide where parsing may
     * resume. The bits are indexed by the token codes above, so they must change together with
     * those codes.
     */
    public static final BitSet FOLLOW_ifExpr_in_expr49 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_orExpr_in_expr56 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_IF_in_ifExpr81 = new BitSet(new long[] { 0x0000003C044003B0L });
    public static final BitSet FOLLOW_orExpr_in_ifExpr87 = new BitSet(new long[] { 0x0000000000000800L });
    public static final BitSet FOLLOW_THEN_in_ifExpr89 = new BitSet(new long[] { 0x0000003C044007B0L });
    public static final BitSet FOLLOW_expr_in_ifExpr95 = new BitSet(new long[] { 0x0000000000001000L });
    public static final BitSet FOLLOW_ELSE_in_ifExpr98 = new BitSet(new long[] { 0x0000003C044007B0L });
    public static final BitSet FOLLOW_expr_in_ifExpr104 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_andExpr_in_orExpr127 = new BitSet(new long[] { 0x0000000000002002L });
    public static final BitSet FOLLOW_OR_in_orExpr135 = new BitSet(new long[] { 0x0000003C044003B0L });
    public static final BitSet FOLLOW_andExpr_in_orExpr141 = new BitSet(new long[] { 0x0000000000002002L });
    public static final BitSet FOLLOW_equalityExpr_in_andExpr165 = new BitSet(new long[] { 0x0000000000004002L });
    public static final BitSet FOLLOW_AND_in_andExpr172 = new BitSet(new long[] { 0x0000003C044003B0L });
    public static final BitSet FOLLOW_equalityExpr_in_andExpr178 = new BitSet(new long[] { 0x0000000000004002L });
    public static final BitSet FOLLOW_equalityExpr_in_equalityExprHook198 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_relationalExpr_in_equalityExpr219 = new BitSet(
            new long[] { 0x0000000000018002L });
    public static final BitSet FOLLOW_set_in_equalityExpr230 = new BitSet(new long[] { 0x0000003C044003B0L });
    public static final BitSet FOLLOW_relationalExpr_in_equalityExpr242 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_additiveExpr_in_relationalExpr269 = new BitSet(
            new long[] { 0x00000000001E0002L });
    public static final BitSet FOLLOW_set_in_relationalExpr281 = new BitSet(new long[] { 0x0000003C044003B0L });
    public static final BitSet FOLLOW_additiveExpr_in_relationalExpr301 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr326 = new BitSet(
            new long[] { 0x0000000000600002L });
    public static final BitSet FOLLOW_set_in_additiveExpr338 = new BitSet(new long[] { 0x0000003C044003B0L });
    public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr350 = new BitSet(
            new long[] { 0x0000000000600002L });
    public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr376 = new BitSet(
            new long[] { 0x0000000003800002L });
    public static final BitSet FOLLOW_set_in_multiplicativeExpr388 = new BitSet(new long[] { 0x0000003C044003B0L });
    public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr404 = new BitSet(
            new long[] { 0x0000000003800002L });
    public static final BitSet FOLLOW_MINUS_in_unaryExpr431 = new BitSet(new long[] { 0x0000003C044003B0L });
    public static final BitSet FOLLOW_primaryExprHook_in_unaryExpr436 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_LPAREN_in_primaryExpr470 = new BitSet(new long[] { 0x0000003C044007B0L });
    public static final BitSet FOLLOW_expr_in_primaryExpr472 = new BitSet(new long[] { 0x0000000008000000L });
    public static final BitSet FOLLOW_RPAREN_in_primaryExpr475 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_literalExprHook_in_primaryExpr482 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_xasTokenExpr_in_primaryExpr489 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_functionCall_in_primaryExpr495 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_variableReference_in_primaryExpr502 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_constantExpr_in_primaryExpr509 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_literalExpr_in_literalExprHook526 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_BOOLEAN_in_literalExpr543 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_EMPTY_in_literalExpr550 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_INTEGER_in_literalExpr557 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_FLOAT_in_literalExpr564 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_STRING_in_literalExpr571 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_CONSTANT_in_constantExpr590 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_XAS_TOKEN_in_xasTokenExpr608 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_functionCallNameHook_in_functionCall629 = new BitSet(
            new long[] { 0x0000000004000000L });
    /**
     * Used when LPAREN is matched in functionCall; it is the only follow set here that also has to
     * allow an immediate RPAREN for an empty argument list.
     */
    public static final BitSet FOLLOW_LPAREN_in_functionCall635 = new BitSet(new long[] { 0x0000003C0C4007B0L });
    public static final BitSet FOLLOW_expr_in_functionCall648 = new BitSet(new long[] { 0x0000000018000000L });
    public static final BitSet FOLLOW_COMMA_in_functionCall665 = new BitSet(new long[] { 0x0000003C044007B0L });
    public static final BitSet FOLLOW_expr_in_functionCall671 = new BitSet(new long[] { 0x0000000018000000L });
    public static final BitSet FOLLOW_RPAREN_in_functionCall693 = new BitSet(new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_functionCallName_in_functionCallNameHook709 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_IDENTIFIER_in_functionCallName726 = new BitSet(
            new long[] { 0x0000000000000002L });
    /**
     * Used after the VARIABLE token in variableReference, where either a path separator or the end
     * of the reference may follow.
     */
    public static final BitSet FOLLOW_VARIABLE_in_variableReference748 = new BitSet(
            new long[] { 0x0000000040000002L });
    public static final BitSet FOLLOW_PATH_SEPARATOR_in_variableReference756 = new BitSet(
            new long[] { 0x0000000400000000L });
    public static final BitSet FOLLOW_member_in_variableReference758 = new BitSet(
            new long[] { 0x0000000000000002L });
    public static final BitSet FOLLOW_IDENTIFIER_in_member775 = new BitSet(new long[] { 0x0000000020000002L });
    public static final BitSet FOLLOW_DOT_in_member778 = new BitSet(new long[] { 0x0000000400000000L });
    public static final BitSet FOLLOW_IDENTIFIER_in_member780 = new BitSet(new long[] { 0x0000000000000002L });
}
