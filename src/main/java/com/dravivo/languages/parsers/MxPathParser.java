/*
 * Parses MxPath token streams into expression trees. mxPathQuery returns an MxPathQuery: either a
 * plain absolute path, or an aggregate function name wrapping an absolute path in parentheses.
 * mxPathConstraint returns an MxPathConstraint built from one or more bracketed predicates. A path
 * is a dotted chain of identifiers, followed by optional predicates and an optional sub-path after
 * a separator; the sub-path is parsed recursively. Predicate bodies are handed to the delegate
 * MxPath_ExpressionsParser, which shares this parser's token stream and RecognizerSharedState. The
 * component stored by mxPathQuery is passed to every predicate parse. mxPathConstraint does not
 * set that component, so it uses whatever an earlier mxPathQuery on the same instance stored, or
 * null.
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

/**
 * Every rule method catches RecognitionException, records it through reportError, calls recover
 * and returns whatever it had built so far, often null. Callers must inspect
 * getRecognitionExceptions rather than expect a parse failure to be thrown.
 */
@SuppressWarnings("all")
public class MxPathParser extends MxParser
{
	/**
	 * Token type constants double as indices into tokenNames; for example AND=4 is tokenNames[4]
	 * and RPAREN=35 is tokenNames[35].
	 */
	public static final int EOF=-1;
	public static final int T__41=41;
	public static final int T__42=42;
	public static final int T__43=43;
	public static final int T__44=44;
	public static final int AND=4;
	public static final int AT=5;
	public static final int BOOLEAN=6;
	public static final int COMMA=7;
	public static final int CONSTANT=8;
	public static final int DIGIT=9;
	public static final int DIV=10;
	public static final int DOT=11;
	public static final int DOUBLE_QUOTED_STRING=12;
	public static final int ELSE=13;
	public static final int EMPTY=14;
	public static final int EQ=15;
	public static final int FLOAT=16;
	public static final int GE=17;
	public static final int GT=18;
	public static final int HYPHEN_IDENTIFIER=19;
	public static final int IDENTIFIER=20;
	public static final int IF=21;
	public static final int INTEGER=22;
	public static final int LE=23;
	public static final int LETTER_OR_DIGIT_OR_UNDERSCORE=24;
	public static final int LETTER_OR_UNDERSCORE=25;
	public static final int LPAREN=26;
	public static final int LT=27;
	public static final int MINUS=28;
	public static final int MOD=29;
	public static final int MULT=30;
	public static final int NE=31;
	public static final int OR=32;
	public static final int PATH_SEPARATOR=33;
	public static final int PLUS=34;
	public static final int RPAREN=35;
	public static final int STRING=36;
	public static final int THEN=37;
	public static final int VARIABLE=38;
	public static final int WHITESPACE=39;
	public static final int XAS_TOKEN=40;

	/**
	 * Entries 0 to 3 are the runtime's reserved names, so each entry's position equals its token
	 * type.
	 */
	public static final String[] tokenNames = new String[] {
			"<invalid>", "<EOR>", "<DOWN>", "<UP>", "AND", "AT", "BOOLEAN", "COMMA", "CONSTANT", "DIGIT", "DIV", "DOT", "DOUBLE_QUOTED_STRING", "ELSE", "EMPTY", "EQ", "FLOAT", "GE", "GT", "HYPHEN_IDENTIFIER", "IDENTIFIER", "IF", "INTEGER", "LE", "LETTER_OR_DIGIT_OR_UNDERSCORE", "LETTER_OR_UNDERSCORE", "LPAREN", "LT", "MINUS", "MOD", "MULT", "NE", "OR", "PATH_SEPARATOR", "PLUS", "RPAREN", "STRING", "THEN", "VARIABLE", "WHITESPACE", "XAS_TOKEN", "'//'", "'@ID'", "'['", "']'"
	};

	public String[] getTokenNames() { return tokenNames; }

	public String getGrammarFileName() { return "C:\\source\\runtime\\mxruntime\\src\\com\\mendix\\languages\\parsers\\MxPath.g"; }


	// Collects errors instead of printing them
	public void reportError(RecognitionException e) {
		// Entries accumulate across every rule invoked on this instance and nothing in this class
		// removes them, so a reused instance still reports errors from earlier parses.
		recognitionExceptions.add(e);
	}

	/**
	 * This is the same list object that getRecognitionExceptions returns, so additions made by
	 * reportError are visible through either.
	 */
	public List<RecognitionException> recognitionExceptions = new ArrayList<RecognitionException>();



	public MxParser[] getDelegates() {
		// The expressions parser is the only delegate.
		return new MxParser[] {gExpressionsParser};
	}

	// delegates
	public MxPath_ExpressionsParser gExpressionsParser;


	public MxPathParser(TokenStream input) {
		// Each parser built this way gets fresh recognizer state, so follow-stack depth and the
		// error-recovery flag start clean.
		this(input, new RecognizerSharedState());
	}
	public MxPathParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
		// The delegate receives the same input and state objects plus this parser. Rules it runs
		// therefore consume from the same stream and push onto the same follow stack as the rules
		// here.
		gExpressionsParser = new MxPath_ExpressionsParser(input, state, this);
	}

	@Override
	public List<RecognitionException> getRecognitionExceptions() {
		return recognitionExceptions;
	}

	/**
	 * Set only by mxPathQuery; predicate reads it when it calls expr.
	 */
	LocalComponent component;


	// $ANTLR start "mxPathQuery"
	// mxPathQuery [LocalComponent component, String text] returns [MxPathQuery result] : ( agg= aggregateFunction LPAREN p= absolutePath RPAREN EOF | p= absolutePath EOF );
	public final MxPathQuery mxPathQuery(LocalComponent component, String text) throws RecognitionException {
		MxPathQuery result = null;
		AggregateFunction agg =null;
		PathExpr p =null;
		this.component = component;

		try {
			// ( agg= aggregateFunction LPAREN p= absolutePath RPAREN EOF | p= absolutePath EOF )
			int alt1=2;
			// A single token of lookahead picks the form. IDENTIFIER starts the aggregate form, as
			// in IDENTIFIER '(' '//' IDENTIFIER ')'. Token 41 ('//') starts a plain path.
			int LA1_0 = input.LA(1);
			if ( (LA1_0==IDENTIFIER) ) {
				alt1=1;
			}
			else if ( (LA1_0==41) ) {
				alt1=2;
			}

			else {
				// Any other first token, including EOF on empty input, lands in the catch below,
				// so the method returns null.
				throw new NoViableAltException("", 1, 0, input);
			}

			switch (alt1) {
			case 1 :
				// agg= aggregateFunction LPAREN p= absolutePath RPAREN EOF
			{
				// pushFollow records which tokens may follow the sub-rule, for use in error
				// recovery. The matching state._fsp-- after the call pops that entry, so every
				// push must be paired with a pop.
				pushFollow(FOLLOW_aggregateFunction_in_mxPathQuery86);
				agg=aggregateFunction();
				state._fsp--;
				match(input,LPAREN,FOLLOW_LPAREN_in_mxPathQuery88);
				pushFollow(FOLLOW_absolutePath_in_mxPathQuery94);
				p=absolutePath();
				state._fsp--;
				match(input,RPAREN,FOLLOW_RPAREN_in_mxPathQuery96);
				match(input,EOF,FOLLOW_EOF_in_mxPathQuery98);
				// For tokens IDENTIFIER("count") '(' '//' IDENTIFIER ')' EOF, agg is COUNT and p
				// is the path built from the second identifier.
				result = new MxPathQuery(agg, p);
			}
			break;
			case 2 :
				// p= absolutePath EOF
			{
				pushFollow(FOLLOW_absolutePath_in_mxPathQuery110);
				p=absolutePath();
				state._fsp--;
				// Requiring EOF makes any trailing token after the path an error, instead of
				// silently ignoring it.
				match(input,EOF,FOLLOW_EOF_in_mxPathQuery112);
				result = new MxPathQuery(p);
			}
			break;

			}
		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input,e);
		}
		// Null whenever recognition failed before the query object was built.
		return result;
	}
	// $ANTLR end "mxPathQuery"


	// $ANTLR start "mxPathConstraint"
	// mxPathConstraint [String text] returns [MxPathConstraint result] : ( predicate ) + EOF ;
	public final MxPathConstraint mxPathConstraint(String text) throws RecognitionException {
		MxPathConstraint result = null;
		Expr predicate4 =null;

		try {
			// ( predicate ) + EOF
			{
				// The constraint is created before the loop, so predicates are added in source
				// order. Even if no predicate parses, the method returns an empty constraint
				// rather than null.
				result = new MxPathConstraint();
				// ( predicate ) +
				int cnt2=0;
				loop2:
				do {
					int alt2=2;
					int LA2_0 = input.LA(1);
					// Token 43 is '[', the only token that can start a predicate.
					if ( (LA2_0==43) ) {
						alt2=1;
					}

					switch (alt2) {
					case 1 :
						// predicate
					{
						pushFollow(FOLLOW_predicate_in_mxPathConstraint145);
						predicate4=predicate();
						state._fsp--;
						result.addExpression(predicate4);
					}
					break;

					default :
						// With zero predicates the first token is not '[', so EarlyExitException
						// is thrown. The catch records it and the empty constraint created above
						// is returned.
						if ( cnt2 >= 1 ) break loop2;
						EarlyExitException eee = new EarlyExitException(2, input);
						throw eee;
					}
					cnt2++;
				} while (true);

				match(input,EOF,FOLLOW_EOF_in_mxPathConstraint157);
			}

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input,e);
		}
		return result;
	}
	// $ANTLR end "mxPathConstraint"


	// $ANTLR start "aggregateFunction"
	// aggregateFunction returns [AggregateFunction result] : IDENTIFIER ;
	public final AggregateFunction aggregateFunction() throws RecognitionException {
		AggregateFunction result = null;
		Token IDENTIFIER5=null;

		try {
			// IDENTIFIER
			{
				IDENTIFIER5=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_aggregateFunction176);
				// Matching ignores case, so "COUNT" and "Count" both yield COUNT. An unknown name
				// throws DravivoRuntimeException; that is not a RecognitionException, so it
				// escapes the catch below and propagates out of mxPathQuery.
				if((IDENTIFIER5!=null?IDENTIFIER5.getText():null).equalsIgnoreCase("count")) return AggregateFunction.COUNT;
				else if((IDENTIFIER5!=null?IDENTIFIER5.getText():null).equalsIgnoreCase("avg")) return AggregateFunction.AVG;
				else if((IDENTIFIER5!=null?IDENTIFIER5.getText():null).equalsIgnoreCase("min")) return AggregateFunction.MIN;
				else if((IDENTIFIER5!=null?IDENTIFIER5.getText():null).equalsIgnoreCase("max")) return AggregateFunction.MAX;
				else if((IDENTIFIER5!=null?IDENTIFIER5.getText():null).equalsIgnoreCase("sum")) return AggregateFunction.SUM;
				else throw new DravivoRuntimeException("Unsupported aggregate function '"+(IDENTIFIER5!=null?IDENTIFIER5.getText():null)+"'");
			}

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input,e);
		}
		return result;
	}
	// $ANTLR end "aggregateFunction"


	// $ANTLR start "absolutePath"
	// absolutePath returns [PathExpr result] : '//' p= path ;
	public final PathExpr absolutePath() throws RecognitionException {
		PathExpr result = null;
		MxPathParser.path_return p =null;

		try {
			// '//' p= path
			{
				// Token 41 is the leading '//' that every absolute path requires.
				match(input,41,FOLLOW_41_in_absolutePath196);
				pushFollow(FOLLOW_path_in_absolutePath198);
				p=path();
				state._fsp--;
				// Null if path failed before it created its PathExpr.
				result = p!=null?((MxPathParser.path_return)p).result:null;

			}

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input,e);
		}
		return result;
	}
	// $ANTLR end "absolutePath"


	public static class path_return extends ParserRuleReturnScope {
		public PathExpr result;
	};


	// $ANTLR start "path"
	// path returns [PathExpr result] : i= identifier ( DOT i= identifier ) * ( predicate )* ( PATH_SEPARATOR subPath= path )? ;
	public final MxPathParser.path_return path() throws RecognitionException {
		MxPathParser.path_return retval = new MxPathParser.path_return();
		// The first token is remembered so the PathExpr can carry its line and column.
		retval.start = input.LT(1);

		String i =null;
		MxPathParser.path_return subPath =null;
		Expr predicate6 =null;

		try {
			// i= identifier ( DOT i= identifier ) * ( predicate )* ( PATH_SEPARATOR subPath= path )?
			{
				pushFollow(FOLLOW_identifier_in_path227);
				i=identifier();
				state._fsp--;
				// The dotted name is accumulated as text. Tokens IDENTIFIER("A") DOT
				// IDENTIFIER("B") DOT IDENTIFIER("C") produce "A.B.C".
				String identifiers = i;
				// ( DOT i= identifier ) *
				loop3:
				do {
					int alt3=2;
					int LA3_0 = input.LA(1);
					if ( (LA3_0==DOT) ) {
						alt3=1;
					}

					switch (alt3) {
					case 1 :
						// DOT i= identifier
					{
						match(input,DOT,FOLLOW_DOT_in_path237);
						pushFollow(FOLLOW_identifier_in_path243);
						i=identifier();
						state._fsp--;
						identifiers += "." + i;
					}
					break;

					default :
						break loop3;
					}
				} while (true);

				// The PathExpr is created only after the whole dotted name is read and before the
				// predicates, so every predicate that follows attaches to this step. Its position
				// is that of the first identifier.
				retval.result =  (new PathExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), identifiers));
				// ( predicate )*
				loop4:
				do {
					int alt4=2;
					int LA4_0 = input.LA(1);
					// Each '[' starts another predicate. Predicates are appended in order and zero
					// of them is allowed.
					if ( (LA4_0==43) ) {
						alt4=1;
					}

					switch (alt4) {
					case 1 :
						// predicate
					{
						pushFollow(FOLLOW_predicate_in_path261);
						predicate6=predicate();
						state._fsp--;
						retval.result.addExpression(predicate6);
					}
					break;

					default :
						break loop4;
					}
				} while (true);

				// ( PATH_SEPARATOR subPath= path )?
				int alt5=2;
				int LA5_0 = input.LA(1);
				// A PATH_SEPARATOR makes the rest of the input a nested sub-path. A chain A sep B
				// sep C therefore yields A, whose sub-path is B, whose sub-path is C.
				if ( (LA5_0==PATH_SEPARATOR) ) {
					alt5=1;
				}
				switch (alt5) {
				case 1 :
					// PATH_SEPARATOR subPath= path
				{
					match(input,PATH_SEPARATOR,FOLLOW_PATH_SEPARATOR_in_path280);
					pushFollow(FOLLOW_path_in_path286);
					subPath=path();
					state._fsp--;
					// If the nested path fails, the sub-path is set to that call's partial result,
					// which may be null.
					retval.result.setSubpath(subPath!=null?((MxPathParser.path_return)subPath).result:null);

				}
				break;
				}

				// LT(-1) is the last token consumed, marking where this path ends.
				retval.stop = input.LT(-1);

			}

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input,e);
		}
		return retval;
	}
	// $ANTLR end "path"


	// $ANTLR start "identifier"
	// identifier returns [String result] : IDENTIFIER ;
	public final String identifier() throws RecognitionException {
		String result = null;
		Token IDENTIFIER7=null;

		try {
			// IDENTIFIER
			{
				IDENTIFIER7=(Token)match(input,IDENTIFIER,FOLLOW_IDENTIFIER_in_identifier312);
				// Returns null if the match failed and recover ran instead.
				result = (IDENTIFIER7!=null?IDENTIFIER7.getText():null);
			}

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input,e);
		}
		return result;
	}
	// $ANTLR end "identifier"


	// $ANTLR start "predicate"
	// predicate returns [Expr result] : '[' e= expr[component] ']' ;
	public final Expr predicate() throws RecognitionException {
		Expr result = null;
		Expr e =null;

		try {
			// '[' e= expr[component] ']'
			{
				// Tokens 43 and 44 are '[' and ']'; the expression between them is parsed by the
				// delegate.
				match(input,43,FOLLOW_43_in_predicate332);
				pushFollow(FOLLOW_expr_in_predicate337);
				// The component field is forwarded here, so its value at this moment determines
				// the context of every predicate expression.
				e=expr(component);
				state._fsp--;
				match(input,44,FOLLOW_44_in_predicate342);
				result = e;

			}

		}
		catch (RecognitionException e2) {
			reportError(e2);
			recover(input,e2);
		}
		return result;
	}
	// $ANTLR end "predicate"


	public static class primaryExprHook_return extends ParserRuleReturnScope {
		public Expr result;
	};


	// $ANTLR start "primaryExprHook"
	// primaryExprHook returns [Expr result] : (p= path | e= primaryExpr | '@ID' );
	public final MxPathParser.primaryExprHook_return primaryExprHook() throws RecognitionException {
		MxPathParser.primaryExprHook_return retval = new MxPathParser.primaryExprHook_return();
		retval.start = input.LT(1);

		MxPathParser.path_return p =null;
		Expr e =null;

		try {
			// (p= path | e= primaryExpr | '@ID' )
			int alt6=3;
			// The first token decides the branch. Literal, variable, constant, parenthesis and
			// hyphen-identifier tokens go to primaryExpr; IDENTIFIER needs a second token of
			// lookahead; 42 ('@ID') is the identity reference.
			switch (input.LA(1)) {
			case DOUBLE_QUOTED_STRING:
			case INTEGER:
			case FLOAT:
			case CONSTANT:
			case VARIABLE:
			case XAS_TOKEN:
			case LPAREN:
			case EMPTY:
			case STRING:
			case BOOLEAN:
			case HYPHEN_IDENTIFIER:
				{
					alt6=2;
				}
				break;
			case IDENTIFIER:
			{
				// an identifier followed by '(' is a function call, otherwise it starts a path
				int LA6_2 = input.LA(2);
				// The accepted second tokens are those that can follow a path operand. LT..RPAREN
				// covers types 27 to 35 and so excludes LPAREN (26), which the next branch
				// handles. DIV..DOT admits DOT, so IDENTIFIER DOT starts a dotted path.
				if ( (LA6_2==EOF||LA6_2==AND||LA6_2==COMMA||(LA6_2>=DIV && LA6_2<=DOT)||LA6_2==ELSE||LA6_2==EQ||(LA6_2>=GE && LA6_2<=GT)||LA6_2==LE||(LA6_2>=LT && LA6_2<=RPAREN)||LA6_2==THEN||(LA6_2>=43 && LA6_2<=44)) ) {
					alt6=1;
				}
				else if ( (LA6_2==LPAREN) ) {
					alt6=2;
				}

				else {
					// The stream is marked and one token consumed so the exception reports the
					// position of the unexpected second token. The finally block rewinds to the
					// mark before the throw reaches the catch, leaving the stream where this rule
					// began.
					int nvaeMark = input.mark();
					try {
						input.consume();
						NoViableAltException nvae =
								new NoViableAltException("", 6, 1, input);
						throw nvae;
					} finally {
						input.rewind(nvaeMark);
					}
				}

			}
			break;
			case 42:
			{
				alt6=3;
			}
			break;
			default:
				NoViableAltException nvae =
						new NoViableAltException("", 6, 0, input);
				// No alternative starts with this token; the catch records the error and
				// retval.result stays null.
				throw nvae;
			}
			switch (alt6) {
			case 1 :
				// p= path
			{
				pushFollow(FOLLOW_path_in_primaryExprHook361);
				p=path();
				state._fsp--;
				retval.result = p!=null?((MxPathParser.path_return)p).result:null;
			}
			break;
			case 2 :
				// e= primaryExpr
			{
				pushFollow(FOLLOW_primaryExpr_in_primaryExprHook368);
				e=primaryExpr();
				state._fsp--;
				retval.result = e;
			}
			break;
			case 3 :
				// '@ID'
			{
				match(input,42,FOLLOW_42_in_primaryExprHook375);
				// '@ID' becomes a PathExpr named "ID", positioned at the '@ID' token.
				retval.result = (new PathExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), "ID"));
			}
			break;

			}
			retval.stop = input.LT(-1);

		}
		catch (RecognitionException e2) {
			reportError(e2);
			recover(input,e2);
		}
		return retval;
	}
	// $ANTLR end "primaryExprHook"


	public static class literalExprHook_return extends ParserRuleReturnScope {
		public Expr result;
	};


	// $ANTLR start "literalExprHook"
	// literalExprHook returns [Expr result] : ( literalExpr | DOUBLE_QUOTED_STRING );
	public final MxPathParser.literalExprHook_return literalExprHook() throws RecognitionException {
		MxPathParser.literalExprHook_return retval = new MxPathParser.literalExprHook_return();
		retval.start = input.LT(1);

		Token DOUBLE_QUOTED_STRING8=null;
		Expr literalExpr9 =null;

		try {
			// ( literalExpr | DOUBLE_QUOTED_STRING )
			int alt7=2;
			int LA7_0 = input.LA(1);
			// These five token types are the literals the delegate's literalExpr handles.
			// DOUBLE_QUOTED_STRING is handled here instead.
			if ( (LA7_0==BOOLEAN||LA7_0==INTEGER||LA7_0==STRING||LA7_0==EMPTY||LA7_0==FLOAT) ) {
				alt7=1;
			}
			else if ( (LA7_0==DOUBLE_QUOTED_STRING) ) {
				alt7=2;
			}

			else {
				NoViableAltException nvae =
						new NoViableAltException("", 7, 0, input);
				throw nvae;
			}

			switch (alt7) {
			case 1 :
				// literalExpr
			{
				pushFollow(FOLLOW_literalExpr_in_literalExprHook392);
				literalExpr9=literalExpr();
				state._fsp--;
				retval.result = literalExpr9;
			}
			break;
			case 2 :
				// DOUBLE_QUOTED_STRING: strip the quotes and unescape doubled quotes
			{
				DOUBLE_QUOTED_STRING8=(Token)match(input,DOUBLE_QUOTED_STRING,FOLLOW_DOUBLE_QUOTED_STRING_in_literalExprHook399);
				// A token text of "a""b" becomes a""b after the substring drops the first and last
				// character, and then a"b after replaceAll. The regex is just two quote
				// characters.
				retval.result = (new LiteralExpr(retval.start.getLine(), retval.start.getCharPositionInLine(), (DOUBLE_QUOTED_STRING8!=null?DOUBLE_QUOTED_STRING8.getText():null).substring(1, (DOUBLE_QUOTED_STRING8!=null?DOUBLE_QUOTED_STRING8.getText():null).length()-1).replaceAll("\"\"", "\"")));
			}
			break;

			}
			retval.stop = input.LT(-1);

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input,e);
		}
		return retval;
	}
	// $ANTLR end "literalExprHook"



	// $ANTLR start "functionCallNameHook"
	// functionCallNameHook returns [String result] : ( BOOLEAN | IDENTIFIER | HYPHEN_IDENTIFIER );
	public final String functionCallNameHook() throws RecognitionException {
		String result = null;
		Token set10=null;

		try {
			// ( BOOLEAN | IDENTIFIER | HYPHEN_IDENTIFIER )
			{
				// The token is captured before the check so its text can be returned after it is
				// consumed.
				set10=input.LT(1);
				// BOOLEAN or types 19 to 20, which are HYPHEN_IDENTIFIER and IDENTIFIER. A match
				// is consumed directly and errorRecovery is cleared, as a successful single-token
				// match would do.
				if ( input.LA(1)==BOOLEAN||(input.LA(1)>=HYPHEN_IDENTIFIER && input.LA(1)<=IDENTIFIER) ) {
					input.consume();
					state.errorRecovery=false;
				}
				else {
					MismatchedSetException mse = new MismatchedSetException(null,input);
					throw mse;
				}
				// The name is the raw token text, so a BOOLEAN token used as a function name keeps
				// its spelling.
				result = (set10!=null?set10.getText():null);
			}

		}
		catch (RecognitionException e) {
			reportError(e);
			recover(input,e);
		}
		return result;
	}
	// $ANTLR end "functionCallNameHook"


	public Expr relationalExpr() throws RecognitionException {
		// These methods forward to the shared delegate and unwrap .result where the delegate
		// returns a rule scope. primaryExpr, expr, equalityExprHook and functionCallName already
		// return plain values. variableReference and member pass the whole scope through.
		return gExpressionsParser.relationalExpr().result;
	}
	public Expr primaryExpr() throws RecognitionException {
		return gExpressionsParser.primaryExpr();
	}
	public Expr expr(LocalComponent component) throws RecognitionException {
		return gExpressionsParser.expr(component);
	}
	public Expr orExpr() throws RecognitionException {
		return gExpressionsParser.orExpr().result;
	}
	public Expr additiveExpr() throws RecognitionException {
		return gExpressionsParser.additiveExpr().result;
	}
	public Expr ifExpr() throws RecognitionException {
		return gExpressionsParser.ifExpr().result;
	}
	public Expr equalityExpr() throws RecognitionException {
		return gExpressionsParser.equalityExpr().result;
	}
	public Expr multiplicativeExpr() throws RecognitionException {
		return gExpressionsParser.multiplicativeExpr().result;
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
	public FunctionCallExpr functionCall() throws RecognitionException {
		return gExpressionsParser.functionCall().result;
	}
	public Expr unaryExpr() throws RecognitionException {
		return gExpressionsParser.unaryExpr().result;
	}
	public MxPath_ExpressionsParser.member_return member() throws RecognitionException {
		return gExpressionsParser.member();
	}
	public Expr equalityExprHook() throws RecognitionException {
		return gExpressionsParser.equalityExprHook();
	}
	public Expr andExpr() throws RecognitionException {
		return gExpressionsParser.andExpr().result;
	}
	public String functionCallName() throws RecognitionException {
		return gExpressionsParser.functionCallName();
	}



	/**
	 * Each BitSet lists the token types that may follow the named element. They are passed to
	 * pushFollow and match, and consulted only when recovering from a recognition error.
	 */
	public static final BitSet FOLLOW_aggregateFunction_in_mxPathQuery86 = new BitSet(new long[]{0x0000000004000000L});
	public static final BitSet FOLLOW_LPAREN_in_mxPathQuery88 = new BitSet(new long[]{0x0000020000000000L});
	public static final BitSet FOLLOW_absolutePath_in_mxPathQuery94 = new BitSet(new long[]{0x0000000800000000L});
	public static final BitSet FOLLOW_RPAREN_in_mxPathQuery96 = new BitSet(new long[]{0x0000000000000000L});
	public static final BitSet FOLLOW_EOF_in_mxPathQuery98 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_absolutePath_in_mxPathQuery110 = new BitSet(new long[]{0x0000000000000000L});
	public static final BitSet FOLLOW_EOF_in_mxPathQuery112 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_predicate_in_mxPathConstraint145 = new BitSet(new long[]{0x0000080000000000L});
	public static final BitSet FOLLOW_EOF_in_mxPathConstraint157 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_IDENTIFIER_in_aggregateFunction176 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_41_in_absolutePath196 = new BitSet(new long[]{0x0000000000100000L});
	public static final BitSet FOLLOW_path_in_absolutePath198 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_identifier_in_path227 = new BitSet(new long[]{0x0000080200000802L});
	public static final BitSet FOLLOW_DOT_in_path237 = new BitSet(new long[]{0x0000000000100000L});
	public static final BitSet FOLLOW_identifier_in_path243 = new BitSet(new long[]{0x0000080200000802L});
	public static final BitSet FOLLOW_predicate_in_path261 = new BitSet(new long[]{0x0000080200000002L});
	public static final BitSet FOLLOW_PATH_SEPARATOR_in_path280 = new BitSet(new long[]{0x0000000000100000L});
	public static final BitSet FOLLOW_path_in_path286 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_IDENTIFIER_in_identifier312 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_43_in_predicate332 = new BitSet(new long[]{0x0000055014795140L});
	public static final BitSet FOLLOW_expr_in_predicate337 = new BitSet(new long[]{0x0000100000000000L});
	public static final BitSet FOLLOW_44_in_predicate342 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_path_in_primaryExprHook361 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_primaryExpr_in_primaryExprHook368 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_42_in_primaryExprHook375 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_literalExpr_in_literalExprHook392 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_DOUBLE_QUOTED_STRING_in_literalExprHook399 = new BitSet(new long[]{0x0000000000000002L});
	public static final BitSet FOLLOW_set_in_functionCallNameHook420 = new BitSet(new long[]{0x0000000000000002L});

}
