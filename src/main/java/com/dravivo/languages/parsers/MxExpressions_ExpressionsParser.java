/*
 * Parses a token stream into a tree of Expr nodes using operator-precedence rules: expr picks an
 * if-expression or an or-chain, and each level calls the next tighter one (or, and, equality,
 * relational, additive, multiplicative, unary) until a primary operand is reached. Primary
 * operands cover parenthesized expressions, literals, constants, XAS tokens, function calls and
 * variable references, with the unary level obtaining its operand through the MxExpressionsParser
 * passed at construction. The component given to expr is kept in a field and handed to every
 * BinaryExpr, ConstantExpr and FunctionCallExpr built afterwards, so expr must be the entry call.
 * Each rule catches its own RecognitionException, records it in recognitionExceptions,
 * resynchronizes and returns whatever partial result it has, which may be null. Successfully
 * parsed variable references are also recorded by their token range in variableExpressionsByRange.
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

/**
 * Recursive-descent parser built on the ANTLR 3 runtime through MxParser; it holds no token types
 * of its own beyond the constants below and relies on the MxExpressionsParser it receives for the
 * primary-operand step and the token-name table.
 */
public class MxExpressions_ExpressionsParser extends MxParser {
    /**
     * Token type codes compared against input.LA(1) in every decision; EOF is the runtime's
     * end-of-input type. Several checks below rely on adjacent values as range tests: GE and GT
     * (16 and 17), MOD and MULT (27 and 28), IDENTIFIER and IF (18 and 19), so renumbering any of
     * them changes which tokens those checks accept.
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
     * Object that unaryExpr calls for primaryExprHook; the tokens it consumes must come from this
     * parser's input for positions and follow sets to stay in step.
     */
    public MxExpressionsParser gMxExpressions;
    /**
     * Set to the same object as gMxExpressions by the constructor; no rule in this class reads it.
     */
    public MxExpressionsParser gParent;

    /**
     * Reports that this parser composes no further parsers of its own.
     */
    public MxParser[] getDelegates() {
        return new MxParser[] {};
    }

    public MxExpressions_ExpressionsParser(
        TokenStream input,
        MxExpressionsParser gMxExpressions) {
        // Starts with a fresh RecognizerSharedState, so the follow stack, error-recovery flag and
        // backtracking state are not shared with any other recognizer unless the three-argument
        // constructor is used.
        this(input, new RecognizerSharedState(), gMxExpressions);
    }

    public MxExpressions_ExpressionsParser(TokenStream input,
        RecognizerSharedState state, MxExpressionsParser gMxExpressions) {
        // Input and shared state go to MxParser; every match, consume and pushFollow below works
        // on these two objects.
        super(input, state);

        this.gMxExpressions = gMxExpressions;
        gParent = gMxExpressions;
    }

    /**
     * Token names come from MxExpressionsParser's table, so the numeric constants above must index
     * that table consistently for error messages to name the right tokens.
     */
    public String[] getTokenNames() {
        return MxExpressionsParser.tokenNames;
    }

    public String getGrammarFileName() {
        return "ExpressionsParser.g";
    }


      /**
       * Filled only by variableReference, keyed by the token index of the VARIABLE token and of
       * the last token of the reference. An entry is added only when the whole reference parsed
       * without an exception; nothing in this class clears the map, so parsing several expressions
       * with one instance accumulates entries.
       */
      public Map<Range, VariableExpr> variableExpressionsByRange = new HashMap<>();
      /**
       * Every RecognitionException caught by a rule is appended here, including follow-on errors
       * reported after recovery; callers read it instead of relying on exceptions escaping the
       * parse.
       */
      public List<RecognitionException> recognitionExceptions = new ArrayList<>();
      /**
       * Set by expr on each call and read by ifExpr, the binary-operator rules, primaryExpr,
       * constantExpr and functionCall; it is null until expr has run once on this instance.
       */
      LocalComponent component;
      
      @Override
      public void reportError(RecognitionException e) {
        recognitionExceptions.add(e);
      }

      @Override
      public List<RecognitionException> getRecognitionExceptions() {
        return recognitionExceptions;
      }
      

    // $ANTLR start "expr"
    // expr[LocalComponent component] returns [Expr result] : ( ifExpr | orExpr );
    public final Expr expr(LocalComponent component)
        throws RecognitionException {
        Expr result = null;

        ifExpr_return ifExpr1 = null;

        orExpr_return orExpr2 = null;

         // Stored before any parsing so all rules reached below, which take no parameters, build
         // nodes against this component.
         this.component = component; 
        try {
            // ( ifExpr | orExpr )
            int alt1 = 2;
            // Single-token lookahead decides the alternative: IF selects ifExpr; any token that
            // can start a primary operand, or MINUS for a negated one, selects orExpr.
            int LA1_0 = input.LA(1);

            if ((LA1_0 == IF)) {
                alt1 = 1;
            } else if (((LA1_0 == BOOLEAN) || (LA1_0 == CONSTANT)
                    || (LA1_0 == EMPTY) || (LA1_0 == FLOAT)
                    || (LA1_0 == IDENTIFIER) || (LA1_0 == INTEGER)
                    || (LA1_0 == LPAREN) || (LA1_0 == MINUS)
                    || (LA1_0 == STRING) || (LA1_0 == VARIABLE)
                    || (LA1_0 == XAS_TOKEN))) {
                alt1 = 2;
            } else {
                // Any other first token, including EOF on empty input, fails here; the catch below
                // records it and result stays null.
                NoViableAltException nvae = new NoViableAltException("", 1, 0,
                    input);

                throw nvae;

            }

            switch (alt1) {
            case 1:
                // ifExpr
            {
            	// Each sub-rule call is bracketed by pushFollow and state._fsp-- so that recover
            	// knows which tokens may legally come next; leaving out the pop would make later
            	// recovery use the wrong follow set.
            	pushFollow(FOLLOW_ifExpr_in_expr49);
                ifExpr1 = ifExpr();
                state._fsp--;


                // The sub-rule always returns a scope object here, but its result can still be
                // null if it recovered from an error before building a node.
                result = (ifExpr1 != null ? ifExpr1.result : null);

            }

                break;
            case 2:
                // orExpr
            {
            	pushFollow(FOLLOW_orExpr_in_expr56);
                orExpr2 = orExpr();
                state._fsp--;


                result = (orExpr2 != null ? orExpr2.result : null);

            }

                break;

            }

        } catch (RecognitionException e) {

        	    // Records the error and lets the runtime skip tokens to a resynchronization point;
        	    // the method then returns result as it stood, typically null.
        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return result;
    }

    /**
     * Return scope for ifExpr: start and stop give the token span, result the built node.
     */
    public static class ifExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "ifExpr"
    // ifExpr returns [Expr result] : IF cond= orExpr THEN trueValue= expr[component] ELSE falseValue= expr[component] ;
    public final ifExpr_return ifExpr()
        throws RecognitionException {
        ifExpr_return retval = new ifExpr_return();
        // The first token of the rule is captured before matching so the node can report its line
        // and column.
        retval.start = input.LT(1);

        orExpr_return cond = null;

        Expr trueValue = null;

        Expr falseValue = null;

        try {
            // ( IF cond= orExpr THEN trueValue= expr[component] ELSE falseValue= expr[component] )
            // IF cond= orExpr THEN trueValue= expr[component] ELSE falseValue= expr[component]
            {
            	// match consumes the token or throws; since expr already saw IF, this only fails
            	// when ifExpr is called directly.
            	match(input, IF, FOLLOW_IF_in_ifExpr81);

            	pushFollow(FOLLOW_orExpr_in_ifExpr87);
                // The condition goes through orExpr rather than expr, so the IF alternative of
                // expr is not tried for the condition itself.
                cond = orExpr();
                state._fsp--;


                match(input, THEN, FOLLOW_THEN_in_ifExpr89);

            	pushFollow(FOLLOW_expr_in_ifExpr95);
                // Branches go through expr, so a branch may itself be an if-expression: "if a then
                // if b then 1 else 2 else 3" nests the inner one as the true branch.
                trueValue = expr(component);
                state._fsp--;


                // There is no optional else; a missing ELSE throws here, the error is recorded and
                // retval.result is left null.
                match(input, ELSE, FOLLOW_ELSE_in_ifExpr98);

            	pushFollow(FOLLOW_expr_in_ifExpr104);
                falseValue = expr(component);
                state._fsp--;


                // The condition is unwrapped with a null check, so a recovered failure in orExpr
                // still yields an IfExpr with a null condition; the branches may likewise be null.
                retval.result = new IfExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), (cond != null ? cond.result : null), trueValue, falseValue);

            }

            // LT(-1) is the last consumed token, closing the span that started at retval.start.
            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class orExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "orExpr"
    // orExpr returns [Expr result] : left= andExpr ( OR right= andExpr )* ;
    public final orExpr_return orExpr()
        throws RecognitionException {
        orExpr_return retval = new orExpr_return();
        retval.start = input.LT(1);

        andExpr_return left = null;

        andExpr_return right = null;

        try {
            // (left= andExpr ( OR right= andExpr )* )
            // left= andExpr ( OR right= andExpr )*
            {
            	pushFollow(FOLLOW_andExpr_in_orExpr127);
                left = andExpr();
                state._fsp--;


                // Seeded with the first operand so that "a" alone returns a's node and each OR
                // adds one level above it.
                retval.result = (left != null ? left.result : null);

                // ( OR right= andExpr )*
                loop2:
                do {
                    int alt2 = 2;
                    int LA2_0 = input.LA(1);

                    // The loop continues only while the next token is OR; anything else ends the
                    // chain and is left for the caller.
                    if ((LA2_0 == OR)) {
                        alt2 = 1;
                    }


                    switch (alt2) {
                    case 1:
                        // OR right= andExpr
                    {
                    	match(input, OR, FOLLOW_OR_in_orExpr135);

                    	pushFollow(FOLLOW_andExpr_in_orExpr141);
                        right = andExpr();
                        state._fsp--;


                        // The operator is passed as the fixed string "or", whatever the token text
                        // was. For "a or b or c" the second pass builds or(or(a, b), c), and both
                        // nodes carry the position of a, the chain's first token.
                        retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), "or", retval.result, (right != null ? right.result : null));

                    }
                        break;

                    default:
                        break loop2;
                    }
                } while (true);


            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class andExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "andExpr"
    // andExpr returns [Expr result] : left= equalityExpr ( AND right= equalityExpr )* ;
    public final andExpr_return andExpr()
        throws RecognitionException {
        andExpr_return retval = new andExpr_return();
        retval.start = input.LT(1);

        equalityExpr_return left = null;

        equalityExpr_return right = null;

        try {
            // (left= equalityExpr ( AND right= equalityExpr )* )
            // left= equalityExpr ( AND right= equalityExpr )*
            {
            	pushFollow(FOLLOW_equalityExpr_in_andExpr165);
                left = equalityExpr();
                state._fsp--;


                retval.result = (left != null ? left.result : null);

                // ( AND right= equalityExpr )*
                loop3:
                do {
                    int alt3 = 2;
                    int LA3_0 = input.LA(1);

                    if ((LA3_0 == AND)) {
                        alt3 = 1;
                    }


                    switch (alt3) {
                    case 1:
                        // AND right= equalityExpr
                    {
                    	match(input, AND, FOLLOW_AND_in_andExpr172);

                    	pushFollow(FOLLOW_equalityExpr_in_andExpr178);
                        right = equalityExpr();
                        state._fsp--;


                        // The operator string is fixed as "and"; each new node wraps the previous
                        // result as its left side and takes the position of the chain's first
                        // token.
                        retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), "and", retval.result, (right != null ? right.result : null));

                    }
                        break;

                    default:
                        break loop3;
                    }
                } while (true);


            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }


    // $ANTLR start "equalityExprHook"
    // equalityExprHook returns [Expr result] : equalityExpr ;
    public final Expr equalityExprHook()
        throws RecognitionException {
        Expr result = null;

        equalityExpr_return equalityExpr3 = null;


        try {
            // ( equalityExpr )
            // equalityExpr
            {
            	pushFollow(FOLLOW_equalityExpr_in_equalityExprHook198);
                equalityExpr3 = equalityExpr();
                state._fsp--;


                result = (equalityExpr3 != null ? equalityExpr3.result : null);

            }

        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return result;
    }

    public static class equalityExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "equalityExpr"
    // equalityExpr returns [Expr result] : left= relationalExpr ( ( EQ | NE ) right= relationalExpr )? ;
    public final equalityExpr_return equalityExpr()
        throws RecognitionException {
        equalityExpr_return retval = new equalityExpr_return();
        retval.start = input.LT(1);

        Token s = null;
        relationalExpr_return left = null;

        relationalExpr_return right = null;


        try {
            // (left= relationalExpr ( ( EQ | NE ) right= relationalExpr )? )
            // left= relationalExpr ( ( EQ | NE ) right= relationalExpr )?
            {
            	pushFollow(FOLLOW_relationalExpr_in_equalityExpr219);
                left = relationalExpr();
                state._fsp--;


                retval.result = (left != null ? left.result : null);

                // ( ( EQ | NE ) right= relationalExpr )?
                int alt4 = 2;
                int LA4_0 = input.LA(1);

                // A second EQ or NE after the right operand, as in "a = b = c", is not consumed
                // here and stays in the stream for whatever rule resumes after this one.
                if (((LA4_0 == EQ) || (LA4_0 == NE))) {
                    alt4 = 1;
                }
                switch (alt4) {
                    case 1:
                        // ( EQ | NE ) right= relationalExpr
                    {
                    	// The operator token is kept before consume so its text can label the node
                    	// below.
                    	s = (Token)input.LT(1);


                    	if ((input.LA(1) == EQ) || (input.LA(1) == NE)) {
                    	    input.consume();
                    	    // Marks that a token matched normally, so later errors are reported as
                    	    // fresh errors rather than treated as part of an ongoing recovery.
                    	    state.errorRecovery = false;
                    	}
                    	else {
                    	    MismatchedSetException mse = new MismatchedSetException(null,input);
                    	    throw mse;
                    	}


                    	pushFollow(FOLLOW_relationalExpr_in_equalityExpr242);
                        right = relationalExpr();
                        state._fsp--;


                        // The node's operator is the operator token's own text, so it carries
                        // whatever spelling the lexer produced for EQ or NE.
                        retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), (s != null ? s.getText() : null), retval.result, (right != null ? right.result : null));

                    }
                        break;

                }


            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class relationalExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "relationalExpr"
    // relationalExpr returns [Expr result] : left= additiveExpr ( ( LT | LE | GT | GE ) right= additiveExpr )? ;
    public final relationalExpr_return relationalExpr()
        throws RecognitionException {
        relationalExpr_return retval = new relationalExpr_return();
        retval.start = input.LT(1);

        Token s = null;
        additiveExpr_return left = null;

        additiveExpr_return right = null;


        try {
            // (left= additiveExpr ( ( LT | LE | GT | GE ) right= additiveExpr )? )
            // left= additiveExpr ( ( LT | LE | GT | GE ) right= additiveExpr )?
            {
            	pushFollow(FOLLOW_additiveExpr_in_relationalExpr269);
                left = additiveExpr();
                state._fsp--;


                retval.result = (left != null ? left.result : null);

                // ( ( LT | LE | GT | GE ) right= additiveExpr )?
                int alt5 = 2;
                int LA5_0 = input.LA(1);

                // GE and GT are tested as a range because their codes are adjacent; LE and LT are
                // checked one by one since other token types lie between them.
                if ((((LA5_0 >= GE) && (LA5_0 <= GT)) || (LA5_0 == LE) || (LA5_0 == LT))) {
                    alt5 = 1;
                }
                switch (alt5) {
                    case 1:
                        // ( LT | LE | GT | GE ) right= additiveExpr
                    {
                    	s = (Token)input.LT(1);


                    	if ((input.LA(1) >= GE) && (input.LA(1) <= GT) || (input.LA(1) == LE) || (input.LA(1) == LT)) {
                    	    input.consume();
                    	    state.errorRecovery = false;
                    	}
                    	else {
                    	    MismatchedSetException mse = new MismatchedSetException(null,input);
                    	    throw mse;
                    	}


                    	pushFollow(FOLLOW_additiveExpr_in_relationalExpr301);
                        right = additiveExpr();
                        state._fsp--;


                        // As in equalityExpr, the label is the matched token's text, and the node
                        // is placed at the first token of the left operand.
                        retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), (s != null ? s.getText() : null), retval.result, (right != null ? right.result : null));

                    }
                        break;

                }


            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class additiveExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "additiveExpr"
    // additiveExpr returns [Expr result] : left= multiplicativeExpr ( ( PLUS | MINUS ) right= multiplicativeExpr )* ;
    public final additiveExpr_return additiveExpr()
        throws RecognitionException {
        additiveExpr_return retval = new additiveExpr_return();
        retval.start = input.LT(1);

        Token s = null;
        multiplicativeExpr_return left = null;

        multiplicativeExpr_return right = null;


        try {
            // (left= multiplicativeExpr ( ( PLUS | MINUS ) right= multiplicativeExpr )* )
            // left= multiplicativeExpr ( ( PLUS | MINUS ) right= multiplicativeExpr )*
            {
            	pushFollow(FOLLOW_multiplicativeExpr_in_additiveExpr326);
                left = multiplicativeExpr();
                state._fsp--;


                retval.result = (left != null ? left.result : null);

                // ( ( PLUS | MINUS ) right= multiplicativeExpr )*
                loop6:
                do {
                    int alt6 = 2;
                    int LA6_0 = input.LA(1);

                    if (((LA6_0 == MINUS) || (LA6_0 == PLUS))) {
                        alt6 = 1;
                    }


                    switch (alt6) {
                    case 1:
                        // ( PLUS | MINUS ) right= multiplicativeExpr
                    {
                    	s = (Token)input.LT(1);


                    	if ((input.LA(1) == MINUS) || (input.LA(1) == PLUS)) {
                    	    input.consume();
                    	    state.errorRecovery = false;
                    	}
                    	else {
                    	    MismatchedSetException mse = new MismatchedSetException(null,input);
                    	    throw mse;
                    	}


                    	pushFollow(FOLLOW_multiplicativeExpr_in_additiveExpr350);
                        right = multiplicativeExpr();
                        state._fsp--;


                        // Trace for "1 - 2 - 3": the first pass builds -(1, 2), the second builds
                        // -(-(1, 2), 3), which evaluates as (1 - 2) - 3 = -4 rather than 1 - (2 -
                        // 3) = 2.
                        retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), (s != null ? s.getText() : null), retval.result, (right != null ? right.result : null));

                    }
                        break;

                    default:
                        break loop6;
                    }
                } while (true);


            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class multiplicativeExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "multiplicativeExpr"
    // multiplicativeExpr returns [Expr result] : left= unaryExpr ( ( MULT | DIV | MOD ) right= unaryExpr )* ;
    public final multiplicativeExpr_return multiplicativeExpr()
        throws RecognitionException {
        multiplicativeExpr_return retval = new multiplicativeExpr_return();
        retval.start = input.LT(1);

        Token s = null;
        unaryExpr_return left = null;

        unaryExpr_return right = null;


        try {
            // (left= unaryExpr ( ( MULT | DIV | MOD ) right= unaryExpr )* )
            // left= unaryExpr ( ( MULT | DIV | MOD ) right= unaryExpr )*
            {
            	pushFollow(FOLLOW_unaryExpr_in_multiplicativeExpr376);
                left = unaryExpr();
                state._fsp--;


                retval.result = (left != null ? left.result : null);

                // ( ( MULT | DIV | MOD ) right= unaryExpr )*
                loop7:
                do {
                    int alt7 = 2;
                    int LA7_0 = input.LA(1);

                    // MOD and MULT have adjacent codes, so one range test covers both; DIV is
                    // checked on its own.
                    if (((LA7_0 == DIV) || ((LA7_0 >= MOD) && (LA7_0 <= MULT)))) {
                        alt7 = 1;
                    }


                    switch (alt7) {
                    case 1:
                        // ( MULT | DIV | MOD ) right= unaryExpr
                    {
                    	s = (Token)input.LT(1);


                    	if ((input.LA(1) == DIV) || ((input.LA(1) >= MOD) && (input.LA(1) <= MULT))) {
                    	    input.consume();
                    	    state.errorRecovery = false;
                    	}
                    	else {
                    	    MismatchedSetException mse = new MismatchedSetException(null,input);
                    	    throw mse;
                    	}


                    	pushFollow(FOLLOW_unaryExpr_in_multiplicativeExpr404);
                        right = unaryExpr();
                        state._fsp--;


                        // Positions come from this rule's own start token: in "x + y * z" the
                        // multiplication node is placed at y and the addition node at x.
                        retval.result = new BinaryExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), (s != null ? s.getText() : null), retval.result, (right != null ? right.result : null));

                    }
                        break;

                    default:
                        break loop7;
                    }
                } while (true);


            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class unaryExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "unaryExpr"
    // unaryExpr returns [Expr result] : (c= MINUS )? hookedPrimaryExpr= primaryExprHook ;
    public final unaryExpr_return unaryExpr()
        throws RecognitionException {
        unaryExpr_return retval = new unaryExpr_return();
        retval.start = input.LT(1);

        Token c = null;
        Expr hookedPrimaryExpr = null;


        try {
            // ( (c= MINUS )? hookedPrimaryExpr= primaryExprHook )
            // (c= MINUS )? hookedPrimaryExpr= primaryExprHook
            {
            	// (c= MINUS )?
                int alt8 = 2;
                int LA8_0 = input.LA(1);

                if ((LA8_0 == MINUS)) {
                    alt8 = 1;
                }
                switch (alt8) {
                    case 1:
                        // c= MINUS
                    {
                    	// Only one MINUS is consumed here; the token is kept in c solely to signal
                    	// that negation is needed.
                    	c = (Token)match(input, MINUS, FOLLOW_MINUS_in_unaryExpr431);

                    }
                        break;

                }


                pushFollow(FOLLOW_primaryExprHook_in_unaryExpr436);
                // The operand is parsed by the MxExpressionsParser given at construction rather
                // than by this class's primaryExpr, so that object decides which primary forms are
                // accepted at this point.
                hookedPrimaryExpr = gMxExpressions.primaryExprHook();
                state._fsp--;


                retval.result = hookedPrimaryExpr;

                				// Without a minus the operand node is returned as is; with one it
                				// is wrapped in a UnaryExpr positioned at the MINUS token, and
                				// that wrapper carries no operator text.
                				if (c != null) {
                				  retval.result = new UnaryExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), retval.result);
                				}
                			

            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }


    // $ANTLR start "primaryExpr"
    // primaryExpr returns [Expr result] : ( LPAREN e= expr[component] RPAREN | l= literalExprHook | x= xasTokenExpr | f= functionCall | v= variableReference | c= constantExpr );
    public final Expr primaryExpr()
        throws RecognitionException {
        Expr result = null;

        Expr e = null;

        Expr l = null;

        xasTokenExpr_return x = null;

        functionCall_return f = null;

        variableReference_return v = null;

        constantExpr_return c = null;


        try {
            // ( LPAREN e= expr[component] RPAREN | l= literalExprHook | x= xasTokenExpr | f= functionCall | v= variableReference | c= constantExpr )
            int alt9 = 6;
            // The choice is made from one token of lookahead, and each token type leads to exactly
            // one alternative; IDENTIFIER always means a function call, so an identifier without a
            // following LPAREN fails inside functionCall.
            switch (input.LA(1)) {
            case LPAREN: {
                alt9 = 1;
            }
                break;
            case BOOLEAN:
            case EMPTY:
            case FLOAT:
            case INTEGER:
            case STRING: {
                alt9 = 2;
            }
                break;
            case XAS_TOKEN: {
                alt9 = 3;
            }
                break;
            case IDENTIFIER: {
                alt9 = 4;
            }
                break;
            case VARIABLE: {
                alt9 = 5;
            }
                break;
            case CONSTANT: {
                alt9 = 6;
            }
                break;
            default:
                NoViableAltException nvae = new NoViableAltException("", 9, 0,
                    input);

                throw nvae;

            }

            switch (alt9) {
            case 1:
                // LPAREN e= expr[component] RPAREN
            {
            	match(input, LPAREN, FOLLOW_LPAREN_in_primaryExpr470);

            	pushFollow(FOLLOW_expr_in_primaryExpr472);
                // The inner expression is parsed with the current component, so parentheses can
                // hold any expression, including an if-expression.
                e = expr(component);
                state._fsp--;


                match(input, RPAREN, FOLLOW_RPAREN_in_primaryExpr475);


                // Parentheses create no node of their own; "(a + b) * c" yields a multiplication
                // whose left side is the addition node directly.
                result = e;

            }

                break;
            case 2:
                // l= literalExprHook
            {
            	pushFollow(FOLLOW_literalExprHook_in_primaryExpr482);
                l = literalExprHook();
                state._fsp--;


                result = l;

            }

                break;
            case 3:
                // x= xasTokenExpr
            {
            	pushFollow(FOLLOW_xasTokenExpr_in_primaryExpr489);
                x = xasTokenExpr();
                state._fsp--;


                result = (x != null ? x.result : null);

            }

                break;
            case 4:
                // f= functionCall
            {
            	pushFollow(FOLLOW_functionCall_in_primaryExpr495);
                f = functionCall();
                state._fsp--;


                result = (f != null ? f.result : null);

            }

                break;
            case 5:
                // v= variableReference
            {
            	pushFollow(FOLLOW_variableReference_in_primaryExpr502);
                v = variableReference();
                state._fsp--;


                result = (v != null ? v.result : null);

            }

                break;
            case 6:
                // c= constantExpr
            {
            	pushFollow(FOLLOW_constantExpr_in_primaryExpr509);
                c = constantExpr();
                state._fsp--;


                result = (c != null ? c.result : null);

            }

                break;

            }

        } catch (RecognitionException e2) {

        	    // The catch variable is named e2 because e already holds the parenthesized
        	    // sub-expression in this method.
        	    reportError(e2);
        	    recover(input,e2);

        } finally {
        }
        return result;
    }


    // $ANTLR start "literalExprHook"
    // literalExprHook returns [Expr result] : literalExpr ;
    public final Expr literalExprHook()
        throws RecognitionException {
        Expr result = null;

        literalExpr_return literalExpr4 = null;


        try {
            // ( literalExpr )
            // literalExpr
            {
            	pushFollow(FOLLOW_literalExpr_in_literalExprHook526);
                literalExpr4 = literalExpr();
                state._fsp--;


                result = (literalExpr4 != null ? literalExpr4.result : null);

            }

        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return result;
    }

    public static class literalExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "literalExpr"
    // literalExpr returns [Expr result] : ( BOOLEAN | EMPTY | INTEGER | FLOAT | STRING );
    public final literalExpr_return literalExpr()
        throws RecognitionException {
        literalExpr_return retval = new literalExpr_return();
        retval.start = input.LT(1);

        Token BOOLEAN5 = null;
        Token INTEGER6 = null;
        Token FLOAT7 = null;
        Token STRING8 = null;

        try {
            // ( BOOLEAN | EMPTY | INTEGER | FLOAT | STRING )
            int alt10 = 5;
            switch (input.LA(1)) {
            case BOOLEAN: {
                alt10 = 1;
            }
                break;
            case EMPTY: {
                alt10 = 2;
            }
                break;
            case INTEGER: {
                alt10 = 3;
            }
                break;
            case FLOAT: {
                alt10 = 4;
            }
                break;
            case STRING: {
                alt10 = 5;
            }
                break;
            default:
                NoViableAltException nvae = new NoViableAltException("", 10, 0,
                    input);

                throw nvae;

            }

            switch (alt10) {
            case 1:
                // BOOLEAN
            {
            	BOOLEAN5 = (Token)match(input, BOOLEAN, FOLLOW_BOOLEAN_in_literalExpr543);


                // Boolean.parseBoolean returns true only for the text "true" in any letter case;
                // any other BOOLEAN token text becomes false.
                retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), Boolean.parseBoolean((BOOLEAN5 != null ? BOOLEAN5.getText() : null)));

            }

                break;
            case 2:
                // EMPTY
            {
            	match(input, EMPTY, FOLLOW_EMPTY_in_literalExpr550);

                // EMPTY is represented as a literal whose value is null, and its token text is not
                // read.
                retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), null);

            }

                break;
            case 3:
                // INTEGER
            {
            	INTEGER6 = (Token)match(input, INTEGER, FOLLOW_INTEGER_in_literalExpr557);


                // Long.parseLong throws NumberFormatException for digits beyond the long range.
                // That exception is turned into a RecognitionException, so the catch below reports
                // it like other errors.
                try {
                    retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), Long.parseLong((INTEGER6 != null ? INTEGER6.getText() : null)));
                } catch (NumberFormatException nfe) {
                    // retval.result is left null when this is thrown, so the enclosing expression
                    // receives a null operand after the error is recorded.
                    throw new RecognitionException(input);
                }

            }

                break;
            case 4:
                // FLOAT
            {
            	FLOAT7 = (Token)match(input, FLOAT, FOLLOW_FLOAT_in_literalExpr564);


                // BigDecimal keeps the exact decimal digits and scale of the token text, so "0.10"
                // stays 0.10 with scale 2 instead of becoming a binary double.
                retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), new java.math.BigDecimal((FLOAT7 != null ? FLOAT7.getText() : null)));

            }

                break;
            case 5:
                // STRING
            {
            	STRING8 = (Token)match(input, STRING, FOLLOW_STRING_in_literalExpr571);


                // The first and last characters of the token are dropped and each doubled single
                // quote becomes one, so the token text 'it''s' becomes the value it's.
                retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), (STRING8 != null ? STRING8.getText() : null).substring(1, (STRING8 != null ? STRING8.getText() : null).length() - 1).replaceAll("''","'"));

            }

                break;

            }
            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class constantExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "constantExpr"
    // constantExpr returns [Expr result] : CONSTANT ;
    public final constantExpr_return constantExpr()
        throws RecognitionException {
        constantExpr_return retval = new constantExpr_return();
        retval.start = input.LT(1);

        Token CONSTANT9 = null;

        try {
            // ( CONSTANT )
            // CONSTANT
            {
            	CONSTANT9 = (Token)match(input, CONSTANT, FOLLOW_CONSTANT_in_constantExpr590);


                // The component field set by expr is passed so the node is tied to the same
                // component as the rest of the tree.
                retval.result = new ConstantExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), (CONSTANT9 != null ? CONSTANT9.getText() : null));

            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class xasTokenExpr_return extends ParserRuleReturnScope {
        public Expr result;
    };

    // $ANTLR start "xasTokenExpr"
    // xasTokenExpr returns [Expr result] : XAS_TOKEN ;
    public final xasTokenExpr_return xasTokenExpr()
        throws RecognitionException {
        xasTokenExpr_return retval = new xasTokenExpr_return();
        retval.start = input.LT(1);

        Token XAS_TOKEN10 = null;

        try {
            // ( XAS_TOKEN )
            // XAS_TOKEN
            {
            	XAS_TOKEN10 = (Token)match(input, XAS_TOKEN, FOLLOW_XAS_TOKEN_in_xasTokenExpr608);


                retval.result = new XasTokenExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), (XAS_TOKEN10 != null ? XAS_TOKEN10.getText() : null));

            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    public static class functionCall_return extends ParserRuleReturnScope {
        public FunctionCallExpr result;
    };

    // $ANTLR start "functionCall"
    // functionCall returns [FunctionCallExpr result] : functionCallNameHook LPAREN (p= expr[component] ( COMMA p= expr[component] )* )? RPAREN ;
    public final functionCall_return functionCall()
        throws RecognitionException {
        functionCall_return retval = new functionCall_return();
        retval.start = input.LT(1);

        String functionCallNameHook11 = null;

        Expr p = null;


        try {
            // ( functionCallNameHook LPAREN (p= expr[component] ( COMMA p= expr[component] )* )? RPAREN )
            // functionCallNameHook LPAREN (p= expr[component] ( COMMA p= expr[component] )* )? RPAREN
            {
            	pushFollow(FOLLOW_functionCallNameHook_in_functionCall629);
                functionCallNameHook11 = functionCallNameHook();
                state._fsp--;


                // The node is created as soon as the name is read so arguments can be appended as
                // they are parsed; if a later step fails, the caller still gets this partly filled
                // node.
                retval.result = new FunctionCallExpr(component, retval.start.getLine(), retval.start.getCharPositionInLine(), functionCallNameHook11);

                match(input, LPAREN, FOLLOW_LPAREN_in_functionCall635);
                // (p= expr[component] ( COMMA p= expr[component] )* )?
                int alt12 = 2;
                int LA12_0 = input.LA(1);

                // The first argument is attempted only if the next token can start an expression;
                // IDENTIFIER and IF are covered by one range test because their codes are
                // adjacent.
                if (((LA12_0 == BOOLEAN) || (LA12_0 == CONSTANT)
                        || (LA12_0 == EMPTY) || (LA12_0 == FLOAT)
                        || ((LA12_0 >= IDENTIFIER) && (LA12_0 <= IF))
                        || (LA12_0 == INTEGER) || (LA12_0 == LPAREN)
                        || (LA12_0 == MINUS) || (LA12_0 == STRING)
                        || (LA12_0 == VARIABLE) || (LA12_0 == XAS_TOKEN))) {
                    alt12 = 1;
                }
                switch (alt12) {
                    case 1:
                        // p= expr[component] ( COMMA p= expr[component] )*
                    {
                    	pushFollow(FOLLOW_expr_in_functionCall648);
                        p = expr(component);
                        state._fsp--;


                        // Arguments are added in source order, so "f(a, b)" receives a then b; an
                        // argument whose expr call recovered from an error is added as null.
                        retval.result.addParameter(p);

                        // ( COMMA p= expr[component] )*
                        loop11:
                        do {
                            int alt11 = 2;
                            int LA11_0 = input.LA(1);

                            if ((LA11_0 == COMMA)) {
                                alt11 = 1;
                            }


                            switch (alt11) {
                            case 1:
                                // COMMA p= expr[component]
                            {
                            	// Each COMMA must be followed by another expression; the loop
                            	// stops at the first token that is not a COMMA.
                            	match(input, COMMA, FOLLOW_COMMA_in_functionCall665);

                            	pushFollow(FOLLOW_expr_in_functionCall671);
                                p = expr(component);
                                state._fsp--;


                                retval.result.addParameter(p);

                            }
                                break;

                            default:
                                break loop11;
                            }
                        } while (true);


                    }
                        break;

                }


                // A missing RPAREN throws here; retval.result is already set, so the caller
                // receives the call node built so far alongside the recorded error.
                match(input, RPAREN, FOLLOW_RPAREN_in_functionCall693);

            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }


    // $ANTLR start "functionCallNameHook"
    // functionCallNameHook returns [String result] : functionCallName ;
    public final String functionCallNameHook()
        throws RecognitionException {
        String result = null;

        String functionCallName12 = null;


        try {
            // ( functionCallName )
            // functionCallName
            {
            	pushFollow(FOLLOW_functionCallName_in_functionCallNameHook709);
                functionCallName12 = functionCallName();
                state._fsp--;


                result = functionCallName12;

            }

        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return result;
    }


    // $ANTLR start "functionCallName"
    // functionCallName returns [String result] : IDENTIFIER ;
    public final String functionCallName()
        throws RecognitionException {
        String result = null;

        Token IDENTIFIER13 = null;

        try {
            // ( IDENTIFIER )
            // IDENTIFIER
            {
            	IDENTIFIER13 = (Token)match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_functionCallName726);


                result = (IDENTIFIER13 != null ? IDENTIFIER13.getText() : null);

            }

        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return result;
    }

    public static class variableReference_return extends ParserRuleReturnScope {
        public VariableExpr result;
    };

    // $ANTLR start "variableReference"
    // variableReference returns [VariableExpr result] : VARIABLE ( PATH_SEPARATOR m= member )? ;
    public final variableReference_return variableReference()
        throws RecognitionException {
        variableReference_return retval = new variableReference_return();
        retval.start = input.LT(1);

        Token VARIABLE14 = null;
        member_return m = null;


        try {
            // ( VARIABLE ( PATH_SEPARATOR m= member )? )
            // VARIABLE ( PATH_SEPARATOR m= member )?
            {
            	VARIABLE14 = (Token)match(input, VARIABLE, FOLLOW_VARIABLE_in_variableReference748);


                // The node is built from the variable token's text before the optional member is
                // examined, so a reference without a path has no member set.
                retval.result = new VariableExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), (VARIABLE14 != null ? VARIABLE14.getText() : null));

                // ( PATH_SEPARATOR m= member )?
                int alt13 = 2;
                int LA13_0 = input.LA(1);

                if ((LA13_0 == PATH_SEPARATOR)) {
                    alt13 = 1;
                }
                switch (alt13) {
                    case 1:
                        // PATH_SEPARATOR m= member
                    {
                    	match(input, PATH_SEPARATOR, FOLLOW_PATH_SEPARATOR_in_variableReference756);

                    	pushFollow(FOLLOW_member_in_variableReference758);
                        m = member();
                        state._fsp--;


                        // The member is taken as the text of the tokens from the member's first to
                        // last token, so a member written as an identifier, a dot and another
                        // identifier is stored as that whole span.
                        retval.result.setMember((m != null ? input.toString(m.start, m.stop) : null));

                    }
                        break;

                }


            }

            retval.stop = input.LT(-1);


            // These are token-stream indices, not character offsets: the range runs from the
            // VARIABLE token to the last token of the member, or to the VARIABLE itself when there
            // is none.
            int start = retval.start.getTokenIndex();
            int stop = retval.stop.getTokenIndex();
            // This runs only when nothing above threw, so a failed reference is reported but never
            // added to the map.
            variableExpressionsByRange.put(new Range(start, stop), retval.result);

        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }

    /**
     * Carries only the start and stop tokens; variableReference reads the member's text from that
     * span.
     */
    public static class member_return extends ParserRuleReturnScope {
    };

    // $ANTLR start "member"
    // member : IDENTIFIER ( DOT IDENTIFIER )? ;
    public final member_return member()
        throws RecognitionException {
        member_return retval = new member_return();
        retval.start = input.LT(1);


        try {
            // ( IDENTIFIER ( DOT IDENTIFIER )? )
            // IDENTIFIER ( DOT IDENTIFIER )?
            {
            	match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_member775);

                // ( DOT IDENTIFIER )?
                int alt14 = 2;
                int LA14_0 = input.LA(1);

                if ((LA14_0 == DOT)) {
                    alt14 = 1;
                }
                switch (alt14) {
                    case 1:
                        // DOT IDENTIFIER
                    {
                    	match(input, DOT, FOLLOW_DOT_in_member778);

                    	match(input, IDENTIFIER, FOLLOW_IDENTIFIER_in_member780);

                    }
                        break;

                }


            }

            retval.stop = input.LT(-1);


        } catch (RecognitionException e) {

        	    reportError(e);
        	    recover(input,e);

        } finally {
        }
        return retval;
    }


    /**
     * Follow sets, one for each point where a token or sub-rule is matched, named after that
     * element and its rule; pushFollow and match hand them to the runtime so recover knows where
     * it may resume. Sets for the two operands of a looping rule hold the same value because both
     * positions are followed by the same loop.
     */
    public static final BitSet FOLLOW_ifExpr_in_expr49 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_orExpr_in_expr56 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_IF_in_ifExpr81 = new BitSet(new long[] {
        360862490944L});
    public static final BitSet FOLLOW_orExpr_in_ifExpr87 = new BitSet(
        new long[] {34359738368L});
    public static final BitSet FOLLOW_THEN_in_ifExpr89 = new BitSet(
        new long[] {360863015232L});
    public static final BitSet FOLLOW_expr_in_ifExpr95 = new BitSet(
        new long[] {4096L});
    public static final BitSet FOLLOW_ELSE_in_ifExpr98 = new BitSet(
        new long[] {360863015232L});
    public static final BitSet FOLLOW_expr_in_ifExpr104 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_andExpr_in_orExpr127 = new BitSet(
        new long[] {1073741826L});
    public static final BitSet FOLLOW_OR_in_orExpr135 = new BitSet(new long[] {
        360862490944L});
    public static final BitSet FOLLOW_andExpr_in_orExpr141 = new BitSet(
        new long[] {1073741826L});
    public static final BitSet FOLLOW_equalityExpr_in_andExpr165 = new BitSet(
        new long[] {18L});
    public static final BitSet FOLLOW_AND_in_andExpr172 = new BitSet(
        new long[] {360862490944L});
    public static final BitSet FOLLOW_equalityExpr_in_andExpr178 = new BitSet(
        new long[] {18L});
    public static final BitSet FOLLOW_equalityExpr_in_equalityExprHook198 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_relationalExpr_in_equalityExpr219 = new BitSet(
        new long[] {536887298L});
    public static final BitSet FOLLOW_set_in_equalityExpr230 = new BitSet(
        new long[] {360862490944L});
    public static final BitSet FOLLOW_relationalExpr_in_equalityExpr242 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_additiveExpr_in_relationalExpr269 = new BitSet(
        new long[] {35848194L});
    public static final BitSet FOLLOW_set_in_relationalExpr281 = new BitSet(
        new long[] {360862490944L});
    public static final BitSet FOLLOW_additiveExpr_in_relationalExpr301 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr326 = new BitSet(
        new long[] {4362076162L});
    public static final BitSet FOLLOW_set_in_additiveExpr338 = new BitSet(
        new long[] {360862490944L});
    public static final BitSet FOLLOW_multiplicativeExpr_in_additiveExpr350 = new BitSet(
        new long[] {4362076162L});
    public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr376 = new BitSet(
        new long[] {402654210L});
    public static final BitSet FOLLOW_set_in_multiplicativeExpr388 = new BitSet(
        new long[] {360862490944L});
    public static final BitSet FOLLOW_unaryExpr_in_multiplicativeExpr404 = new BitSet(
        new long[] {402654210L});
    public static final BitSet FOLLOW_MINUS_in_unaryExpr431 = new BitSet(
        new long[] {360795382080L});
    public static final BitSet FOLLOW_primaryExprHook_in_unaryExpr436 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_LPAREN_in_primaryExpr470 = new BitSet(
        new long[] {360863015232L});
    public static final BitSet FOLLOW_expr_in_primaryExpr472 = new BitSet(
        new long[] {8589934592L});
    public static final BitSet FOLLOW_RPAREN_in_primaryExpr475 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_literalExprHook_in_primaryExpr482 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_xasTokenExpr_in_primaryExpr489 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_functionCall_in_primaryExpr495 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_variableReference_in_primaryExpr502 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_constantExpr_in_primaryExpr509 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_literalExpr_in_literalExprHook526 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_BOOLEAN_in_literalExpr543 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_EMPTY_in_literalExpr550 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_INTEGER_in_literalExpr557 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_FLOAT_in_literalExpr564 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_STRING_in_literalExpr571 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_CONSTANT_in_constantExpr590 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_XAS_TOKEN_in_xasTokenExpr608 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_functionCallNameHook_in_functionCall629 = new BitSet(
        new long[] {16777216L});
    public static final BitSet FOLLOW_LPAREN_in_functionCall635 = new BitSet(
        new long[] {369452949824L});
    public static final BitSet FOLLOW_expr_in_functionCall648 = new BitSet(
        new long[] {8589934720L});
    public static final BitSet FOLLOW_COMMA_in_functionCall665 = new BitSet(
        new long[] {360863015232L});
    public static final BitSet FOLLOW_expr_in_functionCall671 = new BitSet(
        new long[] {8589934720L});
    public static final BitSet FOLLOW_RPAREN_in_functionCall693 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_functionCallName_in_functionCallNameHook709 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_IDENTIFIER_in_functionCallName726 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_VARIABLE_in_variableReference748 = new BitSet(
        new long[] {2147483650L});
    public static final BitSet FOLLOW_PATH_SEPARATOR_in_variableReference756 = new BitSet(
        new long[] {262144L});
    public static final BitSet FOLLOW_member_in_variableReference758 = new BitSet(
        new long[] {2L});
    public static final BitSet FOLLOW_IDENTIFIER_in_member775 = new BitSet(
        new long[] {2050L});
    public static final BitSet FOLLOW_DOT_in_member778 = new BitSet(
        new long[] {262144L});
    public static final BitSet FOLLOW_IDENTIFIER_in_member780 = new BitSet(
        new long[] {2L});
}
