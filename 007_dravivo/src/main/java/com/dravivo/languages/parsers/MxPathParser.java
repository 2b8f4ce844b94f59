/*
 * Parses MxPath text from an ANTLR token stream into query and constraint trees: mxPathQuery
 * accepts a '//'-rooted path, optionally wrapped in an aggregate call, and mxPathConstraint
 * accepts one or more bracketed predicates. Paths become recursive PathExpr chains. Dotted names
 * are joined into one string, predicates are attached in order, and each '/' segment becomes the
 * previous segment's subpath. Bracket contents are parsed by a MxPath_ExpressionsParser built over
 * the same input and the same RecognizerSharedState, so both parsers advance one token position
 * and one follow-set stack. Recognition errors are collected in a list rather than aborting the
 * parse, and a rule that fails returns whatever it had built, often null.
 */
package com.dravivo.languages.parsers;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.languages.expressions.AggregateFunction;
import com.dravivo.languages.expressions.Expr;
import com.dravivo.languages.expressions.FunctionCallExpr;
import com.dravivo.languages.expressions.LiteralExpr;
import com.dravivo.languages.mxpath.ast.MxPathConstraint;
import com.dravivo.languages.mxpath.ast.MxPathQuery;
import com.dravivo.languages.mxpath.ast.PathExpr;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

@SuppressWarnings("all")
public class MxPathParser extends MxParser {
	public static final String[] tokenNames = new String[] {
		"<invalid>", "<EOR>", "<DOWN>", "<UP>", "EMPTY", "BOOLEAN", "DIGIT",
		"INTEGER", "FLOAT", "STRING", "IF", "THEN", "ELSE", "OR", "AND", "EQ", "NE", "LT", "GT", "LE", "GE", "PLUS",
		"MINUS", "MULT", "DIV", "MOD", "LPAREN", "RPAREN", "COMMA", "DOT", "PATH_SEPARATOR", "AT",
		"LETTER_OR_UNDERSCORE", "LETTER_OR_DIGIT_OR_UNDERSCORE", "IDENTIFIER", "CONSTANT", "VARIABLE", "XAS_TOKEN",
		"WHITESPACE", "DOUBLE_QUOTED_STRING", "HYPHEN_IDENTIFIER", "'//'", "'['", "']'", "'@ID'"
	};
	/**
	 * ANTLR's end-of-input type; both entry rules match it last, so any trailing token is reported
	 * as an error.
	 */
	public static final int EOF=-1;
	/**
	 * These four constants equal the tokenNames indexes of the quoted literals; the rule bodies
	 * use the raw numbers 41 to 44 instead of these names.
	 */
	public static final int T__41=41;
	public static final int T__42=42;
	public static final int T__43=43;
	public static final int T__44=44;
	/**
	 * The numeric order of these types matters because decisions below test ranges:
	 * literalExprHook accepts EMPTY..BOOLEAN and INTEGER..STRING, and primaryExprHook accepts
	 * THEN..MOD and RPAREN..PATH_SEPARATOR, so renumbering would change what those rules accept.
	 */
	public static final int EMPTY=4;
	public static final int BOOLEAN=5;
	public static final int DIGIT=6;
	public static final int INTEGER=7;
	public static final int FLOAT=8;
	public static final int STRING=9;
	public static final int IF=10;
	public static final int THEN=11;
	public static final int ELSE=12;
	public static final int OR=13;
	public static final int AND=14;
	public static final int EQ=15;
	public static final int NE=16;
	public static final int LT=17;
	public static final int GT=18;
	public static final int LE=19;
	public static final int GE=20;
	public static final int PLUS=21;
	public static final int MINUS=22;
	public static final int MULT=23;
	public static final int DIV=24;
	public static final int MOD=25;
	public static final int LPAREN=26;
	public static final int RPAREN=27;
	public static final int COMMA=28;
	public static final int DOT=29;
	public static final int PATH_SEPARATOR=30;
	public static final int AT=31;
	public static final int LETTER_OR_UNDERSCORE=32;
	public static final int LETTER_OR_DIGIT_OR_UNDERSCORE=33;
	public static final int IDENTIFIER=34;
	public static final int CONSTANT=35;
	public static final int VARIABLE=36;
	public static final int XAS_TOKEN=37;
	public static final int WHITESPACE=38;
	public static final int DOUBLE_QUOTED_STRING=39;
	public static final int HYPHEN_IDENTIFIER=40;

	// delegates
	public MxPath_ExpressionsParser gExpressionsParser;


	/**
	 * Starts with fresh shared state, which is then handed to the expression delegate as well.
	 */
	public MxPathParser(TokenStream input) {
		this(input, new RecognizerSharedState());
	}
	/**
	 * The delegate receives the same input and state objects plus this parser, so follow-stack
	 * depth (_fsp) and the errorRecovery flag stay consistent across the two parsers.
	 */
	public MxPathParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
		gExpressionsParser = new MxPath_ExpressionsParser(input, state, this);
	}

	@Override
	public String[] getTokenNames() { return MxPathParser.tokenNames; }
	@Override
	public String getGrammarFileName() { return "C:\\source\\platform\\4-cbd2\\runtime\\mxruntime\\src\\com\\mendix\\languages\\parsers\\MxPath.g"; }




	/**
	 * Nothing here clears this list, so errors from successive parse calls on one instance pile
	 * up; callers must inspect it after parsing because the rules catch their
	 * RecognitionExceptions instead of rethrowing them.
	 */
	public List<RecognitionException> recognitionExceptions = new ArrayList<RecognitionException>();
	/**
	 * Assigned at the start of every mxPathQuery call; mxPathConstraint leaves it unchanged.
	 */
	LocalComponent component;

	/**
	 * Records the error instead of printing it; each rule's catch still calls recover() afterwards
	 * to resynchronise the input.
	 */
	@Override
	public void reportError(RecognitionException re) {
		recognitionExceptions.add(re);
	}

	@Override
	public List<RecognitionException> getRecognitionExceptions() {
		return recognitionExceptions;
	}


	// $ANTLR start "mxPathQuery"
	// aggregateFunction '(' absolutePath ')' EOF | absolutePath EOF
	public final MxPathQuery mxPathQuery(LocalComponent component, String documentName) throws RecognitionException {
		// Stays null unless both matches of the chosen alternative complete.
		MxPathQuery query = null;
		AggregateFunction f =null;

		this.component = component;
		try {
			// One token of lookahead picks the form: IDENTIFIER means an aggregate call, 41 ('//')
			// means a bare path, and any other token raises NoViableAltException, which the catch
			// turns into a null result.
			int alt1=2;
			int LA1_0 = input.LA(1);
			if ( (LA1_0==IDENTIFIER) ) {
				alt1=1;
			}
			else if ( (LA1_0==41) ) {
				alt1=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 1, 0, input);
				throw nvae;
			}

			switch (alt1) {
				case 1 :
					{
					// Example: "count(//A.B)" gives f = COUNT, then LPAREN, root = PathExpr "A.B",
					// RPAREN and EOF, producing MxPathQuery(COUNT, root).
					pushFollow(FOLLOW_aggregateFunction_in_mxPathQuery86);
					f=aggregateFunction();
					// Every pushFollow is paired with this decrement after the call returns;
					// skipping it would leave a stale follow set that recovery would later
					// consult.
					state._fsp--;
					match(input,LPAREN,FOLLOW_LPAREN_in_mxPathQuery88);
					pushFollow(FOLLOW_absolutePath_in_mxPathQuery94);
					PathExpr root = absolutePath();
					state._fsp--;
					match(input,RPAREN,FOLLOW_RPAREN_in_mxPathQuery96);
					match(input,EOF,FOLLOW_EOF_in_mxPathQuery98);
					query = new MxPathQuery(f, root);
					}
					break;
				case 2 :
					{
					// Example: "//A/B" yields MxPathQuery(root), where root is PathExpr "A" whose
					// subpath is PathExpr "B".
					pushFollow(FOLLOW_absolutePath_in_mxPathQuery110);
					PathExpr root = absolutePath();
					state._fsp--;
					match(input,EOF,FOLLOW_EOF_in_mxPathQuery112);
					query = new MxPathQuery(root);
					}
					break;

			}
		}

		catch (RecognitionException ex) {
			// Sub-rules catch their own errors, so only failures raised directly here (bad first
			// token, missing parenthesis, extra tokens before EOF) reach this catch. A
			// DravivoRuntimeException from aggregateFunction is not a RecognitionException and
			// propagates to the caller.
			reportError(ex);
			recover(input, ex);
		}
		return query;
	}
	// $ANTLR end "mxPathQuery"



	// $ANTLR start "mxPathConstraint"
	// ( predicate )+ EOF
	public final MxPathConstraint mxPathConstraint(String documentName) throws RecognitionException {
		MxPathConstraint constraint = null;

		try {
			// Created before the loop, so a constraint object is returned even when parsing fails,
			// holding only the predicates read before the error.
			constraint = new MxPathConstraint();

			// cnt2 counts predicates read. Example: "[a][b]" adds two expressions in source order,
			// while input with no leading '[' (42) raises EarlyExitException on the first pass.
			int cnt2=0;
			loop2:
			do {
				int alt2=2;
				int LA2_0 = input.LA(1);
				if ( (LA2_0==42) ) {
					alt2=1;
				}


				switch (alt2) {
					case 1 :
						{
							pushFollow(FOLLOW_predicate_in_mxPathConstraint145);
							Expr predicate = predicate();
							state._fsp--;
							constraint.addExpression(predicate);
						}
						break;

					default :
						if ( cnt2 >= 1 ) break loop2;
						EarlyExitException eee = new EarlyExitException(2, input);
						throw eee;
				}
				cnt2++;
			} while (true);

			// Once no further '[' follows, only end of input is accepted.
			match(input,EOF,FOLLOW_EOF_in_mxPathConstraint157);
		}

		catch (RecognitionException ex) {
			reportError(ex);
			recover(input, ex);
		}
		return constraint;
	}
	// $ANTLR end "mxPathConstraint"


	// $ANTLR start "aggregateFunction"
	// IDENTIFIER, one of count, avg, min, max or sum
	public final AggregateFunction aggregateFunction() throws RecognitionException {
		AggregateFunction op = null;
		Token IDENTIFIER2=null;

		try {
			// A non-IDENTIFIER token makes match throw; the catch below then returns null, since
			// op is never assigned.
			IDENTIFIER2=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_aggregateFunction176);

			// The name is compared without regard to case, so COUNT and Count both give
			// AggregateFunction.COUNT. A name outside the five ends the parse with
			// DravivoRuntimeException, which the RecognitionException catch below does not
			// intercept.
			if ((IDENTIFIER2!=null?IDENTIFIER2.getText():null).equalsIgnoreCase("count")) return AggregateFunction.COUNT;
			if ((IDENTIFIER2!=null?IDENTIFIER2.getText():null).equalsIgnoreCase("avg"))   return AggregateFunction.AVG;
			if ((IDENTIFIER2!=null?IDENTIFIER2.getText():null).equalsIgnoreCase("min"))   return AggregateFunction.MIN;
			if ((IDENTIFIER2!=null?IDENTIFIER2.getText():null).equalsIgnoreCase("max"))   return AggregateFunction.MAX;
			if ((IDENTIFIER2!=null?IDENTIFIER2.getText():null).equalsIgnoreCase("sum"))   return AggregateFunction.SUM;
			throw new DravivoRuntimeException("Unsupported aggregate function '" + (IDENTIFIER2!=null?IDENTIFIER2.getText():null) + "'");
		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input, e);

		}
		return op;
	}
	// $ANTLR end "aggregateFunction"



	// $ANTLR start "absolutePath"
	// '//' path
	public final PathExpr absolutePath() throws RecognitionException {
		PathExpr root = null;

		path_return path3 =null;


		try {
			// Token 41 is the literal '//' that must open every absolute path.
			match(input,41,FOLLOW_41_in_absolutePath196);

			pushFollow(FOLLOW_path_in_absolutePath198);
			path3=path();
			state._fsp--;

			// path() always returns a scope object, but its result can be null if the path rule
			// hit an error.
			root = (path3!=null?path3.result:null);
		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input, e);

		}
		return root;
	}
	// $ANTLR end "absolutePath"


	public static class path_return extends ParserRuleReturnScope {
		/**
		 * Head of the segment chain; further segments hang off it through setSubpath.
		 */
		public PathExpr result;
	};


	// $ANTLR start "path"
	// identifier ( DOT identifier )* ( predicate )* ( PATH_SEPARATOR path )?
	public final path_return path() throws RecognitionException {
		// The start token is captured before anything is consumed, so the PathExpr carries the
		// line and column of its first identifier.
		path_return retval = new path_return();
		retval.start = input.LT(1);
		String e =null;
		String e2 =null;
		path_return subpath =null;


		try {
			pushFollow(FOLLOW_identifier_in_path227);
			e=identifier();
			state._fsp--;
			// Dotted names accumulate into one string. Example: "A.B.C" gives "A", then "A.B",
			// then "A.B.C".
			String prefix = e;

			loop3:
			do {
				int alt3=2;
				int LA3_0 = input.LA(1);
				if ( (LA3_0==DOT) ) {
					alt3=1;
				}


				switch (alt3) {
					case 1 :
					{
						match(input,DOT,FOLLOW_DOT_in_path237);

						pushFollow(FOLLOW_identifier_in_path243);
						e2=identifier();
						state._fsp--;
						prefix = prefix + "." + e2;
					}
					break;

					default :
						break loop3;
				}
			} while (true);

			// Built after the dotted names and before the predicates, so the predicates attach to
			// this segment and not to any later subpath.
			retval.result = new PathExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), prefix);

			loop4:
			do {
				int alt4=2;
				int LA4_0 = input.LA(1);
				if ( (LA4_0==42) ) {
					alt4=1;
				}


				switch (alt4) {
					case 1 :
					{
						pushFollow(FOLLOW_predicate_in_path261);
						Expr predicate4=predicate();
						state._fsp--;
						// Predicates are added in the order they appear; "X[a][b]" attaches a,
						// then b.
						retval.result.addExpression(predicate4);
					}
					break;

					default :
						break loop4;
				}
			} while (true);


			int alt5=2;
			int LA5_0 = input.LA(1);
			// A '/' triggers a recursive call for the rest. Example: "A/B/C" builds A with subpath
			// B, and B with subpath C, with recursion depth equal to the number of segments.
			if ( (LA5_0==PATH_SEPARATOR) ) {
				alt5=1;
			}
			switch (alt5) {
				case 1 :
				{
					match(input,PATH_SEPARATOR,FOLLOW_PATH_SEPARATOR_in_path280);

					pushFollow(FOLLOW_path_in_path286);
					subpath=path();
					state._fsp--;

					retval.result.setSubpath((subpath!=null?subpath.result:null));
				}
				break;

			}

			// LT(-1) is the last token consumed, including any tokens consumed by nested subpaths.
			retval.stop = input.LT(-1);
		}
		catch (RecognitionException ex) {
			reportError(ex);
			recover(input, ex);

		}
		return retval;
	}
	// $ANTLR end "path"


	// $ANTLR start "identifier"
	// IDENTIFIER
	public final String identifier() throws RecognitionException {
		String name = null;
		Token IDENTIFIER7=null;

		try {
			// On mismatch the catch returns null. A null first name still flows into path's
			// prefix.
			IDENTIFIER7=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_identifier312);
			name = (IDENTIFIER7!=null?IDENTIFIER7.getText():null);
		}

		catch (RecognitionException ex) {
			reportError(ex);
			recover(input, ex);
		}
		return name;
	}
	// $ANTLR end "identifier"


	// $ANTLR start "predicate"
	// '[' expr ']'
	public final Expr predicate() throws RecognitionException {
		Expr result = null;

		Expr expr =null;


		try {
			// Tokens 42 and 43 are '[' and ']'; everything between them must form a single
			// expression parsed by the delegate.
			match(input,42,FOLLOW_42_in_predicate332);

			pushFollow(FOLLOW_expr_in_predicate337);
			expr =expr();
			state._fsp--;

			match(input,43,FOLLOW_43_in_predicate342);
			result = expr;
		}

		catch (RecognitionException ex) {
			reportError(ex);
			recover(input, ex);
		}
		return result;
	}
	// $ANTLR end "predicate"




	public Expr expr() throws RecognitionException {
		// Forwards to the delegate, which reads from the same token stream, so the position after
		// this call is just past the expression.
		return gExpressionsParser.expr();
	}


	public static class primaryExprHook_return extends ParserRuleReturnScope {
		public Expr result;
	};


	// $ANTLR start "primaryExprHook"
	// path | primaryExpr | '@ID'
	public final MxPathParser.primaryExprHook_return primaryExprHook() throws RecognitionException {
		MxPathParser.primaryExprHook_return retval = new MxPathParser.primaryExprHook_return();
		retval.start = input.LT(1);
		path_return p =null;

		Expr primaryExpr10 =null;


		try {
			int alt7=3;
			// Literal, parenthesis, constant, variable, XAS and hyphen tokens all go to
			// primaryExpr. Only IDENTIFIER needs a second token of lookahead, and '@ID' (44) has
			// its own alternative.
			switch ( input.LA(1) ) {
				case EMPTY:
				case BOOLEAN:
				case INTEGER:
				case FLOAT:
				case STRING:
				case LPAREN:
				case CONSTANT:
				case VARIABLE:
				case XAS_TOKEN:
				case DOUBLE_QUOTED_STRING:
				case HYPHEN_IDENTIFIER:
					{
					alt7=2;
				}
				break;
				case IDENTIFIER:
					{
						// an identifier followed by '(' is a function call, otherwise a path
						int LA7_2 = input.LA(2);
						// These ranges cover EOF, then/else, and/or, comparison and arithmetic
						// operators, ')', ',', '.', '/', '[' and ']'. Example: "Name = 1" has EQ
						// after the identifier, so it parses as a path. Any token after an
						// identifier that is neither in this set nor '(' raises
						// NoViableAltException.
						if ( (LA7_2==EOF||(LA7_2 >= THEN && LA7_2 <= MOD)||(LA7_2 >= RPAREN && LA7_2 <= PATH_SEPARATOR)||(LA7_2 >= 42 && LA7_2 <= 43)) ) {
							alt7=1;
						}
						else if ( (LA7_2==LPAREN) ) {
							alt7=2;
						}

						else {
							NoViableAltException nvae =
								new NoViableAltException("", 6, 1, input);
							throw nvae;
						}
					}
					break;
				// Token 44 is the literal '@ID'.
				case 44:
					{
						alt7=3;
					}
					break;
				default:
					NoViableAltException nvae =
						new NoViableAltException("", 6, 0, input);
					throw nvae;
			}
			switch (alt7) {
				case 1 :
					{
					pushFollow(FOLLOW_path_in_primaryExprHook361);
					p=path();
					state._fsp--;
					retval.result=(p!=null?p.result:null);
				}
				break;
				case 2 :
				{
					pushFollow(FOLLOW_primaryExpr_in_primaryExprHook368);
					primaryExpr10=primaryExpr();
					state._fsp--;
					retval.result=primaryExpr10;
				}
				break;
				case 3 :
				{
					match(input,44,FOLLOW_44_in_primaryExprHook375);
					// '@ID' becomes a one-segment PathExpr named "ID" at the token's position, so
					// it is handled like an ordinary member path.
					retval.result = new PathExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), "ID");
				}
				break;

			}
			retval.stop = input.LT(-1);
		}

		catch (RecognitionException ex) {
			reportError(ex);
			recover(input, ex);
		}
		return retval;
	}
	// $ANTLR end "primaryExprHook"


	public static class literalExprHook_return extends ParserRuleReturnScope {
		public Expr result;
	};


	// $ANTLR start "literalExprHook"
	// literalExpr | DOUBLE_QUOTED_STRING
	public final MxPathParser.literalExprHook_return literalExprHook() throws RecognitionException {
		MxPathParser.literalExprHook_return retval = new MxPathParser.literalExprHook_return();
		retval.start = input.LT(1);
		Token DOUBLE_QUOTED_STRING13=null;
		Expr literalExpr12 =null;


		try {
			int alt8=2;
			int LA8_0 = input.LA(1);
			// DIGIT (6) falls between the two ranges and is excluded, so only EMPTY, BOOLEAN,
			// INTEGER, FLOAT and STRING go to literalExpr.
			if ( ((LA8_0 >= EMPTY && LA8_0 <= BOOLEAN)||(LA8_0 >= INTEGER && LA8_0 <= STRING)) ) {
				alt8=1;
			}
			else if ( (LA8_0==DOUBLE_QUOTED_STRING) ) {
				alt8=2;
			}

			else {
				NoViableAltException nvae =
					new NoViableAltException("", 7, 0, input);
				throw nvae;
			}

			switch (alt8) {
				case 1 :
				{
					pushFollow(FOLLOW_literalExpr_in_literalExprHook392);
					literalExpr12=literalExpr();
					state._fsp--;
					retval.result=literalExpr12;
				}
				break;
				case 2 :
				{
					// Example: the token text "say ""hi""" loses its outer quotes to become say
					// ""hi"", and the replace then yields say "hi".
					DOUBLE_QUOTED_STRING13=(Token)match(input,DOUBLE_QUOTED_STRING,FOLLOW_DOUBLE_QUOTED_STRING_in_literalExprHook399);
					// strip the surrounding quotes and unescape doubled quotes
					retval.result = new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), (DOUBLE_QUOTED_STRING13!=null?DOUBLE_QUOTED_STRING13.getText():null).substring(1, (DOUBLE_QUOTED_STRING13!=null?DOUBLE_QUOTED_STRING13.getText():null).length()-1).replaceAll("\"\"", "\""));
				}
				break;

			}
			retval.stop = input.LT(-1);
		}

		catch (RecognitionException ex) {
			reportError(ex);
			recover(input, ex);
		}
		return retval;
	}
	// $ANTLR end "literalExprHook"


	// $ANTLR start "functionCallNameHook"
	// BOOLEAN | IDENTIFIER | HYPHEN_IDENTIFIER
	public final String functionCallNameHook() throws RecognitionException {
		String result = null;

		try {
			// The token is read before consume() so its text is still available after the input
			// advances.
			Token set14 = input.LT(1);
			// A function name may be a BOOLEAN, IDENTIFIER or HYPHEN_IDENTIFIER token, and the
			// name is that token's raw text.
			if ( input.LA(1)!=BOOLEAN && input.LA(1)!=IDENTIFIER && input.LA(1)!=HYPHEN_IDENTIFIER ) {
				throw new MismatchedSetException(null, input);
			}
			input.consume();
			// A successful match clears recovery mode, so later errors are reported again rather
			// than suppressed.
			state.errorRecovery=false;
			result = (set14!=null?set14.getText():null);
		}

		catch (RecognitionException ex) {
			reportError(ex);
			recover(input, ex);
		}
		return result;
	}
	// $ANTLR end "functionCallNameHook"


	public Expr ifExpr() throws RecognitionException {
		// These wrappers forward to the delegate. Most unwrap the returned scope's result, while
		// expr, primaryExpr, equalityExprHook and functionCallName return the delegate's value
		// directly, and variableReference and member return the whole scope.
		return gExpressionsParser.ifExpr().result;
	}


	public FunctionCallExpr functionCall() throws RecognitionException {
		return gExpressionsParser.functionCall().result;
	}


	public Expr orExpr() throws RecognitionException {
		return gExpressionsParser.orExpr().result;
	}


	public Expr andExpr() throws RecognitionException {
		return gExpressionsParser.andExpr().result;
	}


	public Expr equalityExpr() throws RecognitionException {
		return gExpressionsParser.equalityExpr().result;
	}


	public Expr relationalExpr() throws RecognitionException {
		return gExpressionsParser.relationalExpr().result;
	}


	public Expr additiveExpr() throws RecognitionException {
		return gExpressionsParser.additiveExpr().result;
	}


	public Expr multiplicativeExpr() throws RecognitionException {
		return gExpressionsParser.multiplicativeExpr().result;
	}


	public Expr unaryExpr() throws RecognitionException {
		return gExpressionsParser.unaryExpr().result;
	}


	public Expr primaryExpr() throws RecognitionException {
		return gExpressionsParser.primaryExpr();
	}


	public Expr literalExpr() throws RecognitionException {
		return gExpressionsParser.literalExpr().result;
	}


	public Expr constantExpr() throws RecognitionException {
		return gExpressionsParser.constantExpr().result;
	}


	public Expr xasTokenExpr() throws RecognitionException {
		return gExpressionsParser.xasTokenExpr().result;
	}


	public MxPath_ExpressionsParser.variableReference_return variableReference() throws RecognitionException {
		return gExpressionsParser.variableReference();
	}


	public Expr equalityExprHook() throws RecognitionException {
		return gExpressionsParser.equalityExprHook();
	}


	public String functionCallName() throws RecognitionException {
		return gExpressionsParser.functionCallName();
	}


	public MxPath_ExpressionsParser.member_return member() throws RecognitionException {
		return gExpressionsParser.member();
	}




	/**
	 * Follow sets named by rule and position; the matching pushFollow and match calls pass them so
	 * recover() knows which tokens may legitimately come next.
	 */
	public static final BitSet FOLLOW_aggregateFunction_in_mxPathQuery86 = new BitSet(new long[]{0x0000000004000000L});
	public static final BitSet FOLLOW_LPAREN_in_mxPathQuery88 = new BitSet(new long[]{0x0000020000000000L});
	public static final BitSet FOLLOW_absolutePath_in_mxPathQuery94 = new BitSet(new long[]{0x0000000008000000L});
	public static final BitSet FOLLOW_RPAREN_in_mxPathQuery96 = new BitSet(new long[]{0x0000000000000000L});
	public static final BitSet FOLLOW_EOF_in_mxPathQuery98 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_absolutePath_in_mxPathQuery110 = new BitSet(new long[]{0x0000000000000000L});
	public static final BitSet FOLLOW_EOF_in_mxPathQuery112 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_predicate_in_mxPathConstraint145 = new BitSet(new long[]{0x0000040000000000L});
	public static final BitSet FOLLOW_EOF_in_mxPathConstraint157 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_IDENTIFIER_in_aggregateFunction176 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_41_in_absolutePath196 = new BitSet(new long[]{0x0000000400000000L});
	public static final BitSet FOLLOW_path_in_absolutePath198 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_identifier_in_path227 = new BitSet(new long[]{0x0000040060000002L});
	public static final BitSet FOLLOW_DOT_in_path237 = new BitSet(new long[]{0x0000000400000000L});
	public static final BitSet FOLLOW_identifier_in_path243 = new BitSet(new long[]{0x0000040060000002L});
	public static final BitSet FOLLOW_predicate_in_path261 = new BitSet(new long[]{0x0000040040000002L});
	public static final BitSet FOLLOW_PATH_SEPARATOR_in_path280 = new BitSet(new long[]{0x0000000400000000L});
	public static final BitSet FOLLOW_path_in_path286 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_IDENTIFIER_in_identifier312 = new BitSet(new long[]{0x0000000000000002L});
	/**
	 * Follow set pushed after '[' so recovery can resynchronise on a token that may begin a
	 * predicate expression.
	 */
	public static final BitSet FOLLOW_42_in_predicate332 = new BitSet(new long[]{0x000011BC044007B0L});
	public static final BitSet FOLLOW_expr_in_predicate337 = new BitSet(new long[]{0x0000080000000000L});
	public static final BitSet FOLLOW_43_in_predicate342 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_path_in_primaryExprHook361 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_primaryExpr_in_primaryExprHook368 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_44_in_primaryExprHook375 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_literalExpr_in_literalExprHook392 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_DOUBLE_QUOTED_STRING_in_literalExprHook399 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_set_in_functionCallNameHook420 = new BitSet(new long[]{0x0000000000000002L});
}
