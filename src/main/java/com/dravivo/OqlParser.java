/*
 * Reads the tokens of OqlLexer by recursive descent and builds the query tree. parseQuery calls
 * query, which calls select for each UNION part. select goes down through source, join, condition
 * and expression, and each level calls the next tighter one: OR, AND, NOT, predicate, then + and
 * -, then *, : and %, then unary and primary. Methods look ahead with LA and LT and move only
 * through consume, so each one starts at its first token and returns just past its last. Keywords
 * are ID tokens compared by text, and errors are thrown as OqlSyntaxException at the token where
 * the parse stopped; predicate alone goes back, by mark and rewind.
 */
package com.dravivo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;
import org.antlr.runtime.TokenStream;

/**
 * Parses the tokens of an OQL query into the query tree that the connection bus maps and renders.
 * <p>
 * The OQL read here:
 *
 * <pre>
 * query     : select (UNION [ALL] select)* [ORDER BY order (',' order)*] [LIMIT n] [OFFSET n]
 * select    : SELECT [DISTINCT] item (',' item)* FROM source (',' source)* join*
 *             [WHERE condition] [GROUP BY expr (',' expr)* [HAVING condition]]
 * item      : '*' | expr [[AS] alias]
 * source    : path [[AS] alias] | '(' query ')' [AS] alias
 * join      : [INNER | LEFT [OUTER] | RIGHT [OUTER] | FULL [OUTER]] JOIN path [[AS] alias] [ON condition]
 * condition : OR, AND and NOT over comparisons (=, !=, &lt;&gt;, &lt;, &lt;=, &gt;, &gt;=, [NOT] LIKE, [NOT] IN,
 *             IS [NOT] NULL, [NOT] BETWEEN a AND b, EXISTS (query))
 * expr      : + and - over *, : (divide) and %, over literals, $parameters, paths
 *             (o/Module.Assoc/Module.Entity/Attr, Module.Entity, o.ID), (query), CASE, CAST(e AS type),
 *             COUNT/SUM/AVG/MIN/MAX([DISTINCT] e), DATEPART(part, e), DATEDIFF(part, e, e), ROUND,
 *             COALESCE, LENGTH, LEFT, RANGEBEGIN, RANGEEND and other functions by name
 * </pre>
 *
 * Keywords are matched without regard to case. Paths and table names go into the tree as written
 * (SelectColumn, TableName in FROM and in a Join); the mapping resolves them against the model.
 * Parameters become ObjectValue named without the '$'.
 */
public class OqlParser extends Parser
{
	private List<RecognitionException> parseErrors;

	public OqlParser(TokenStream input)
	{
		super(input);
	}

	@Override
	public String[] getTokenNames()
	{
		// Lexer and parser share the type numbers, so the lexer's table of names serves here.
		return OqlLexer.TOKEN_NAMES;
	}

	@Override
	public String getGrammarFileName()
	{
		return "Oql";
	}

	/**
	 * @return the errors collected while parsing, or null when there were none (errors that stop
	 *         the parse are thrown)
	 */
	public List<RecognitionException> getParseErrors()
	{
		return parseErrors;
	}

	/**
	 * Parses one query, which must take all of the text.
	 */
	public QueryExpression parseQuery() throws RecognitionException
	{
		// Without this check, text after a complete query, such as one ')' too many, would be left
		// unread and the query would seem valid.
		QueryExpression query = query();
		if (input.LA(1) != Token.EOF)
		{
			throw error("unexpected text after the query");
		}
		return query;
	}

	/* Queries */

	private QueryExpression query() throws RecognitionException
	{
		// The first SELECT is read before it is known whether UNION follows; if it does, that
		// SELECT becomes the first part of a new union query, and the ORDER BY, LIMIT and OFFSET
		// read below belong to the union.
		QueryExpression query = select();
		if (isKeyword("UNION"))
		{
			QueryExpression union = new QueryExpression();
			union.setUnion(true);
			union.addSubQuery(query);
			while (acceptKeyword("UNION"))
			{
				// ALL marks the part after it: in "A UNION ALL B UNION C" only B is unionAll, and
				// the first part never is.
				boolean all = acceptKeyword("ALL");
				QueryExpression part = select();
				part.setUnionAll(all);
				union.addSubQuery(part);
			}
			query = union;
		}
		if (acceptKeyword("ORDER"))
		{
			expectKeyword("BY");
			OrderBy orderBy = new OrderBy();
			do
			{
				// An item without ASC or DESC gets no direction set here.
				OrderItem item = new OrderItem(expression());
				if (acceptKeyword("DESC"))
					item.setDirection(OrderItem.SortDirection.DESCENDING);
				else if (acceptKeyword("ASC"))
					item.setDirection(OrderItem.SortDirection.ASCENDING);
				orderBy.addItem(item);
			}
			while (accept(OqlLexer.COMMA));
			query.setOrderBy(orderBy);
		}
		if (acceptKeyword("LIMIT"))
			query.setLimit(Long.parseLong(expect(OqlLexer.INT).getText()));
		if (acceptKeyword("OFFSET"))
			query.setOffset(Long.parseLong(expect(OqlLexer.INT).getText()));
		return query;
	}

	private QueryExpression select() throws RecognitionException
	{
		QueryExpression query = new QueryExpression();
		expectKeyword("SELECT");
		if (acceptKeyword("DISTINCT"))
			query.setDistinct(true);

		ExpressionList columns = new ExpressionList();
		// The do loops read an item before checking for a comma, so the column list and the FROM
		// list each need at least one entry.
		do
		{
			columns.add(selectItem());
		}
		while (accept(OqlLexer.COMMA));
		query.setColumns(columns);

		expectKeyword("FROM");
		SelectItemList from = new SelectItemList();
		do
		{
			from.addItems(source());
		}
		while (accept(OqlLexer.COMMA));
		query.setFrom(from);

		Join join;
		// join returns null without consuming anything when the next tokens do not open a join,
		// which ends the loop.
		while ((join = join()) != null)
		{
			query.addJoin(join);
		}

		if (acceptKeyword("WHERE"))
			query.setWhere(asCompound(condition()));

		// HAVING is only looked for after GROUP BY; a HAVING without it is not read here.
		if (acceptKeyword("GROUP"))
		{
			expectKeyword("BY");
			ExpressionList groupBy = new ExpressionList();
			do
			{
				groupBy.add(expression());
			}
			while (accept(OqlLexer.COMMA));
			query.setGroupBy(groupBy);
			if (acceptKeyword("HAVING"))
				query.setHaving(asCompound(condition()));
		}
		return query;
	}

	private Expression selectItem() throws RecognitionException
	{
		if (accept(OqlLexer.STAR))
			return new SelectColumn("*");
		Expression expression = expression();
		String alias = alias();
		if (alias != null)
		{
			// A TRUE or FALSE item with an alias becomes an ObjectValue holding the boolean, and
			// NULL becomes a NullLiteral made with the alias, as in "SELECT NULL AS x"; the alias
			// is then set on that new value.
			if (expression instanceof BooleanLiteral)
				expression = ObjectValue.ofValue(((BooleanLiteral) expression).getValue());
			else if (expression instanceof NullLiteral)
				expression = new NullLiteral(alias);
			expression.setAlias(alias);
		}
		return expression;
	}

	private NamedItem source() throws RecognitionException
	{
		if (input.LA(1) == OqlLexer.LPAREN)
		{
			consume();
			SubQuery subQuery = new SubQuery(query());
			expect(OqlLexer.RPAREN);
			String alias = alias();
			// A subquery in FROM needs its alias, as in "(SELECT ...) s" or "... AS s".
			if (alias == null)
				throw error("a subquery in FROM needs an alias");
			subQuery.setAlias(alias);
			return subQuery;
		}
		String path = path();
		// The path is kept as written: "Sales.Order o" gives TableName("Sales.Order", "o"), and
		// the alias is null when none follows.
		return new TableName(path, alias());
	}

	/**
	 * @return the next join, or null when no join follows
	 */
	private Join join() throws RecognitionException
	{
		JoinSpec.JoinType type;
		if (acceptKeyword("JOIN"))
			type = JoinSpec.JoinType.INNER;
		else if (isKeyword("INNER") && isKeyword(2, "JOIN"))
		{
			consume();
			consume();
			type = JoinSpec.JoinType.INNER;
		}
		else if (isKeyword("LEFT") || isKeyword("RIGHT") || isKeyword("FULL"))
		{
			// The kind is read before anything is consumed, and the lookahead of up to three
			// tokens checks for JOIN or OUTER JOIN first, so a LEFT, RIGHT or FULL that opens no
			// join returns null with the stream untouched.
			String kind = input.LT(1).getText().toUpperCase(Locale.ENGLISH);
			if (!isKeyword(2, "JOIN") && !(isKeyword(2, "OUTER") && isKeyword(3, "JOIN")))
				return null;
			consume();
			acceptKeyword("OUTER");
			expectKeyword("JOIN");
			type = "LEFT".equals(kind) ? JoinSpec.JoinType.LEFT_OUTER
				: "RIGHT".equals(kind) ? JoinSpec.JoinType.RIGHT_OUTER : JoinSpec.JoinType.FULL_OUTER;
		}
		else
			return null;

		Join join = new Join(type);
		String path = path();
		// A joined table is a path, never a subquery; ON is optional, and a join without it gets
		// no condition.
		join.setFrom(new TableName(path, alias()));
		if (acceptKeyword("ON"))
			join.setOn(asCompound(condition()));
		return join;
	}

	/**
	 * @return the alias after an optional AS, or null when none follows
	 */
	private String alias() throws RecognitionException
	{
		// After AS any name is taken, reserved or not, so "x AS From" gives the alias From;
		// without AS a reserved word ends the item, so in "a WHERE ..." WHERE is not read as an
		// alias.
		if (acceptKeyword("AS"))
			return name(expectName());
		if ((input.LA(1) == OqlLexer.ID && !isReserved(input.LT(1).getText())) || input.LA(1) == OqlLexer.QUOTED_ID)
		{
			Token token = input.LT(1);
			consume();
			return name(token);
		}
		return null;
	}

	/**
	 * Reads a path such as "o/Module.Assoc/Module.Entity/Attr", "Module.Entity", "o.ID" or "o/*".
	 */
	private String path() throws RecognitionException
	{
		StringBuilder path = new StringBuilder();
		// A reserved word cannot start a path; a double-quoted name is never reserved, so
		// "\"Left\"" can name a table.
		if (input.LA(1) == OqlLexer.ID && isReserved(input.LT(1).getText()))
			throw error("a name is expected");
		Token first = expectName();
		path.append(name(first));
		while (input.LA(1) == OqlLexer.DOT || input.LA(1) == OqlLexer.SLASH)
		{
			path.append(input.LT(1).getText());
			consume();
			if (input.LA(1) == OqlLexer.STAR)
			{
				consume();
				path.append('*');
				break;
			}
			Token next = expectName();
			path.append(name(next));
		}
		return path.toString();
	}

	/* Conditions */

	private ConditionExpression condition() throws RecognitionException
	{
		// A single AND-level condition is returned as it is; only a real OR builds a compound, and
		// "a = 1 OR b = 2 OR c = 3" gives one OR with three members, not nested ones.
		ConditionExpression left = andCondition();
		if (!isKeyword("OR"))
			return left;
		CompoundCondition or = new CompoundCondition(CompoundCondition.BooleanOperator.OR);
		or.add(left);
		while (acceptKeyword("OR"))
			or.add(andCondition());
		return or;
	}

	private ConditionExpression andCondition() throws RecognitionException
	{
		// AND binds tighter than OR, so "a AND b OR c" gives OR(AND(a, b), c).
		ConditionExpression left = notCondition();
		if (!isKeyword("AND"))
			return left;
		CompoundCondition and = new CompoundCondition(CompoundCondition.BooleanOperator.AND);
		and.add(left);
		while (acceptKeyword("AND"))
			and.add(notCondition());
		return and;
	}

	private ConditionExpression notCondition() throws RecognitionException
	{
		if (acceptKeyword("NOT"))
		{
			// NOT flips the negated flag of the condition that follows instead of wrapping it, so
			// "NOT NOT x" gives x with its flag as it was.
			ConditionExpression condition = notCondition();
			condition.setNegated(!condition.isNegated());
			return condition;
		}
		return predicate();
	}

	private ConditionExpression predicate() throws RecognitionException
	{
		// EXISTS takes only a parenthesised subquery; the result is a comparison with no left side
		// and the subquery on the right.
		if (acceptKeyword("EXISTS"))
		{
			expect(OqlLexer.LPAREN);
			SubQuery subQuery = new SubQuery(query());
			expect(OqlLexer.RPAREN);
			ComparisonCondition exists = new ComparisonCondition(ComparisonCondition.ComparisonOperator.EXIST);
			exists.setRight(subQuery);
			return exists;
		}
		// A '(' followed by SELECT is a subquery, which primary reads through expression; any
		// other '(' may open either a condition or an expression.
		if (input.LA(1) == OqlLexer.LPAREN && !isKeyword(2, "SELECT"))
		{
			// "(" opens either a nested condition or an expression; the condition is tried first
			int mark = input.mark();
			try
			{
				consume();
				ConditionExpression nested = condition();
				expect(OqlLexer.RPAREN);
				if (!startsComparison())
				{
					// release drops the mark without moving back, since the tokens read are kept.
					input.release(mark);
					return nested;
				}
			}
			catch (RecognitionException e)
			{
				// not a condition: read it again as an expression
			}
			// Reached both when the condition did not parse and when an operator follows its ')';
			// the expression is then read again from the '('.
			input.rewind(mark);
		}
		return comparison(expression());
	}

	/**
	 * Lists the tokens that continue an expression or start a comparison after a ')'; an operator
	 * added to expression, term or comparison must also be added here, or a parenthesised start
	 * before it is kept as a whole condition.
	 */
	private boolean startsComparison()
	{
		int type = input.LA(1);
		return (type >= OqlLexer.EQ && type <= OqlLexer.GE) || type == OqlLexer.PLUS || type == OqlLexer.MINUS
			|| type == OqlLexer.STAR || type == OqlLexer.COLON || type == OqlLexer.PERCENT
			|| isKeyword("LIKE") || isKeyword("IN") || isKeyword("IS") || isKeyword("BETWEEN")
			|| (isKeyword("NOT") && (isKeyword(2, "LIKE") || isKeyword(2, "IN") || isKeyword(2, "BETWEEN")));
	}

	private ConditionExpression comparison(Expression left) throws RecognitionException
	{
		ComparisonCondition comparison = new ComparisonCondition();
		comparison.setLeft(left);
		int type = input.LA(1);
		if (type >= OqlLexer.EQ && type <= OqlLexer.GE)
		{
			String symbol = input.LT(1).getText();
			consume();
			// The lexer gives "<>" as an NE token with that text; it is turned into "!=" so that
			// both spellings reach parse as the same symbol.
			comparison.setOperator(ComparisonCondition.ComparisonOperator.parse("<>".equals(symbol) ? "!=" : symbol));
			comparison.setRight(expression());
			return comparison;
		}
		if (acceptKeyword("IS"))
		{
			boolean negated = acceptKeyword("NOT");
			// IS takes only [NOT] NULL; "x IS TRUE" fails at expectKeyword.
			expectKeyword("NULL");
			comparison.setOperator(ComparisonCondition.ComparisonOperator.IS);
			comparison.setRight(NullLiteral.getInstance());
			comparison.setNegated(negated);
			return comparison;
		}
		boolean negated = false;
		// NOT is consumed here only when LIKE, IN or BETWEEN follows; otherwise it is left in the
		// stream.
		if (isKeyword("NOT") && (isKeyword(2, "LIKE") || isKeyword(2, "IN") || isKeyword(2, "BETWEEN")))
		{
			consume();
			negated = true;
		}
		if (acceptKeyword("LIKE"))
		{
			comparison.setOperator(ComparisonCondition.ComparisonOperator.LIKE);
			comparison.setRight(expression());
		}
		else if (acceptKeyword("IN"))
		{
			comparison.setOperator(ComparisonCondition.ComparisonOperator.IN);
			comparison.setRight(inList());
		}
		else if (acceptKeyword("BETWEEN"))
		{
			comparison.setOperator(ComparisonCondition.ComparisonOperator.BETWEEN);
			// Both bounds must be literals or parameters. The AND between them is read by
			// expectKeyword, so in "x BETWEEN 1 AND 5 AND y = 2" the first AND closes the range
			// and the second joins y = 2.
			ListValue<Literal> range = new ListValue<Literal>(2);
			range.add(literalOperand());
			expectKeyword("AND");
			range.add(literalOperand());
			comparison.setRight(range);
		}
		else
		{
			// a lone boolean expression is true when it equals TRUE
			comparison.setOperator(ComparisonCondition.ComparisonOperator.EQUAL);
			comparison.setRight(BooleanLiteral.getTrue());
		}
		// negated is true only after NOT LIKE, NOT IN or NOT BETWEEN; a NOT before a whole
		// condition is handled by notCondition instead.
		comparison.setNegated(negated);
		return comparison;
	}

	private Expression inList() throws RecognitionException
	{
		// "IN $ids" takes the whole list from one parameter without parentheses; otherwise the
		// parentheses hold a subquery or at least one value, as in "IN (1, -2, $p)".
		if (input.LA(1) == OqlLexer.PARAM)
			return parameter();
		expect(OqlLexer.LPAREN);
		Expression result;
		if (isKeyword("SELECT"))
		{
			result = new SubQuery(query());
		}
		else
		{
			ListValue<Literal> list = new ListValue<Literal>();
			do
			{
				list.add(literalOperand());
			}
			while (accept(OqlLexer.COMMA));
			result = list;
		}
		expect(OqlLexer.RPAREN);
		return result;
	}

	/**
	 * An operand that must be a value: a literal or a parameter, with an optional sign.
	 */
	private Literal literalOperand() throws RecognitionException
	{
		Token start = input.LT(1);
		Expression value = unary();
		// The error names the first token of the operand, since unary may already have read past
		// it, as with the sign of "-x".
		if (!(value instanceof Literal))
			throw error(start, "a value or parameter is expected");
		return (Literal) value;
	}

	/* Expressions */

	private Expression expression() throws RecognitionException
	{
		// A single term is returned as it is; otherwise all terms go into one flat
		// CompositeExpression, each after the first carrying its own operator: "a - b + c" gives
		// a, b with SUBTRACTION and c with ADDITION, in that order.
		Expression first = term();
		if (input.LA(1) != OqlLexer.PLUS && input.LA(1) != OqlLexer.MINUS)
			return first;
		CompositeExpression sum = new CompositeExpression();
		sum.addExpression(first);
		while (input.LA(1) == OqlLexer.PLUS || input.LA(1) == OqlLexer.MINUS)
		{
			Expression.Operator operator = input.LA(1) == OqlLexer.PLUS ? Expression.Operator.ADDITION
				: Expression.Operator.SUBTRACTION;
			consume();
			sum.addExpression(withOperator(term(), operator));
		}
		return sum;
	}

	private Expression term() throws RecognitionException
	{
		// Built like expression one level tighter; ':' divides, since '/' separates path steps, so
		// "a * b : c" gives a, b with MULTIPLICATION and c with DIVISION.
		Expression first = unary();
		if (!isTermOperator())
			return first;
		CompositeExpression product = new CompositeExpression();
		product.addExpression(first);
		while (isTermOperator())
		{
			int type = input.LA(1);
			consume();
			Expression.Operator operator = type == OqlLexer.STAR ? Expression.Operator.MULTIPLICATION
				: type == OqlLexer.COLON ? Expression.Operator.DIVISION : Expression.Operator.MODULO;
			product.addExpression(withOperator(unary(), operator));
		}
		return product;
	}

	private boolean isTermOperator()
	{
		int type = input.LA(1);
		return type == OqlLexer.STAR || type == OqlLexer.COLON || type == OqlLexer.PERCENT;
	}

	/**
	 * Puts the operator on an operand; an operand that carries a sign of its own is wrapped first.
	 */
	private Expression withOperator(Expression operand, Expression.Operator operator)
	{
		// An operand that already has an operator, such as the -b of "a * -b", is wrapped in its
		// own CompositeExpression and the wrapper takes the new operator, so the SUBTRACTION of b
		// is kept; boolean literals are always wrapped.
		if (operand.getOperator() != null || operand instanceof BooleanLiteral)
			operand = new CompositeExpression().addExpression(operand);
		operand.setOperator(operator);
		return operand;
	}

	private Expression unary() throws RecognitionException
	{
		// A plus sign is dropped, so "+ +3" is 3.
		if (accept(OqlLexer.PLUS))
			return unary();
		if (accept(OqlLexer.MINUS))
		{
			Expression operand = unary();
			// A minus before a number changes the number itself, so "-7" is LongValue -7 with no
			// operator; any other operand carries SUBTRACTION, wrapped first when it already has
			// an operator, as in "- -x".
			if (operand instanceof LongValue)
			{
				LongValue value = (LongValue) operand;
				value.setValue(-value.getValue());
				return value;
			}
			if (operand instanceof FloatValue)
			{
				FloatValue value = (FloatValue) operand;
				value.setValue(-value.getValue());
				return value;
			}
			if (operand.getOperator() != null || operand instanceof BooleanLiteral)
				operand = new CompositeExpression().addExpression(operand);
			operand.setOperator(Expression.Operator.SUBTRACTION);
			return operand;
		}
		return primary();
	}

	private Expression primary() throws RecognitionException
	{
		Token token = input.LT(1);
		switch (token.getType())
		{
			case OqlLexer.STRING:
			{
				consume();
				String text = token.getText();
				// The quotes kept by the lexer are removed and doubled quotes undone, so 'it''s'
				// becomes it's.
				return new StringLiteral(text.substring(1, text.length() - 1).replace("''", "'"));
			}
			case OqlLexer.INT:
				consume();
				try
				{
					// Digits beyond the range of long are reported as a syntax error at the
					// number.
					return new LongValue(Long.parseLong(token.getText()));
				}
				catch (NumberFormatException e)
				{
					throw error(token, "number out of range");
				}
			case OqlLexer.FLOAT:
				consume();
				return new FloatValue(Double.parseDouble(token.getText()));
			case OqlLexer.PARAM:
				return parameter();
			case OqlLexer.LPAREN:
			{
				consume();
				Expression result;
				if (isKeyword("SELECT"))
					result = new SubQuery(query());
				else
				{
					result = expression();
					// keeps the parentheses of a single operand that carries no operator
				}
				expect(OqlLexer.RPAREN);
				return result;
			}
			case OqlLexer.ID:
			{
				// NULL, TRUE, FALSE and CASE are matched in any case; any other word directly
				// followed by '(' is a function call, and otherwise it starts a path.
				String word = token.getText().toUpperCase(Locale.ENGLISH);
				if ("NULL".equals(word))
				{
					consume();
					return NullLiteral.getInstance();
				}
				if ("TRUE".equals(word) || "FALSE".equals(word))
				{
					consume();
					return BooleanLiteral.of("TRUE".equals(word));
				}
				if ("CASE".equals(word))
				{
					consume();
					return caseExpression();
				}
				if (input.LA(2) == OqlLexer.LPAREN)
					return function();
				return new SelectColumn(path());
			}
			case OqlLexer.QUOTED_ID:
				return new SelectColumn(path());
			default:
				throw error(token, "an expression is expected");
		}
	}

	private ObjectValue parameter() throws RecognitionException
	{
		Token token = expect(OqlLexer.PARAM);
		// The name is the token text after '$', so $Limit gives the parameter Limit.
		return new ObjectValue(token.getText().substring(1));
	}

	private Expression caseExpression() throws RecognitionException
	{
		CaseExpression result = new CaseExpression();
		// An operand before the first WHEN makes the simple form, whose WHEN values are
		// expressions; without one, each WHEN holds a condition.
		boolean simple = !isKeyword("WHEN");
		if (simple)
			result.setOperand(expression());
		do
		{
			expectKeyword("WHEN");
			Expression when = simple ? expression() : condition();
			expectKeyword("THEN");
			// The THEN value is read inside the call, after the THEN keyword; the loop needs at
			// least one WHEN, and END must close the expression.
			result.addWhenClause(when, expression());
		}
		while (isKeyword("WHEN"));
		if (acceptKeyword("ELSE"))
			result.setElseExpression(expression());
		expectKeyword("END");
		return result;
	}

	private Expression function() throws RecognitionException
	{
		// The token is kept for the original spelling of names with no known type; the upper-cased
		// name is only for matching.
		Token nameToken = input.LT(1);
		String name = nameToken.getText().toUpperCase(Locale.ENGLISH);
		consume();
		expect(OqlLexer.LPAREN);
		Expression result;
		if ("COUNT".equals(name) || "SUM".equals(name) || "AVG".equals(name) || "MIN".equals(name)
			|| "MAX".equals(name))
		{
			// '*' becomes the column "*", as in COUNT(*); DISTINCT applies to the single operand,
			// as in COUNT(DISTINCT o.Customer).
			boolean distinct = acceptKeyword("DISTINCT");
			Expression operand = accept(OqlLexer.STAR) ? new SelectColumn("*") : expression();
			AggregateExpression aggregate = new AggregateExpression(AggregateExpression.AggregateType.fromString(name), operand);
			aggregate.setDistinct(distinct);
			result = aggregate;
		}
		else if ("CAST".equals(name))
		{
			FunctionExpression cast = new FunctionExpression(FunctionExpression.FunctionType.CAST);
			cast.addExpression(expression());
			expectKeyword("AS");
			// The type is one word: the name of an OqlDataType constant in any case, or DECIMAL.
			Token typeToken = expect(OqlLexer.ID);
			cast.setResultType(dataType(typeToken));
			result = cast;
		}
		else if ("DATEPART".equals(name) || "DATEDIFF".equals(name))
		{
			FunctionExpression dateFunction = new FunctionExpression(
				"DATEPART".equals(name) ? FunctionExpression.FunctionType.DATEPART : FunctionExpression.FunctionType.DATEDIFF);
			// The first argument is a bare word naming a DatePart, stored apart from the
			// expressions: DATEDIFF(DAY, a, b) gives DAY, then a and b.
			dateFunction.addArgument(datePart(expect(OqlLexer.ID)));
			expect(OqlLexer.COMMA);
			dateFunction.addExpression(expression());
			if ("DATEDIFF".equals(name))
			{
				expect(OqlLexer.COMMA);
				dateFunction.addExpression(expression());
			}
			result = dateFunction;
		}
		else
		{
			// A name outside functionType keeps its lower-cased name, and ", " is stored as text
			// between its arguments, so UPPER(x, y) gives "upper" with x, ", " and y; known types
			// get only their expressions.
			FunctionExpression.FunctionType type = functionType(name);
			FunctionExpression function = type != null ? new FunctionExpression(type)
				: new FunctionExpression(nameToken.getText().toLowerCase(Locale.ENGLISH));
			// A ')' straight after the '(' gives a call without arguments, as in NOW().
			if (input.LA(1) != OqlLexer.RPAREN)
			{
				boolean first = true;
				do
				{
					// a function without a known type is written name(args), with the
					// separators as text between its arguments
					if (!first && type == null)
						function.addArgument(", ");
					first = false;
					function.addExpression(expression());
				}
				while (accept(OqlLexer.COMMA));
			}
			result = function;
		}
		expect(OqlLexer.RPAREN);
		return result;
	}

	/**
	 * Only these six names map to a type; the aggregates, CAST, DATEPART and DATEDIFF are handled
	 * before this is called.
	 */
	private static FunctionExpression.FunctionType functionType(String name)
	{
		if ("ROUND".equals(name))
			return FunctionExpression.FunctionType.ROUND;
		if ("COALESCE".equals(name))
			return FunctionExpression.FunctionType.COALESCE;
		if ("LENGTH".equals(name))
			return FunctionExpression.FunctionType.LENGTH;
		if ("LEFT".equals(name))
			return FunctionExpression.FunctionType.LEFT;
		if ("RANGEBEGIN".equals(name))
			return FunctionExpression.FunctionType.RANGEBEGIN;
		if ("RANGEEND".equals(name))
			return FunctionExpression.FunctionType.RANGEEND;
		return null;
	}

	private OqlDataType dataType(Token token) throws RecognitionException
	{
		String name = token.getText().toUpperCase(Locale.ENGLISH);
		// DECIMAL is read as FLOAT; any other name must match an OqlDataType constant once
		// upper-cased.
		if ("DECIMAL".equals(name))
			return OqlDataType.FLOAT;
		try
		{
			return OqlDataType.valueOf(name);
		}
		catch (IllegalArgumentException e)
		{
			throw error(token, "unknown data type " + token.getText());
		}
	}

	private DatePart datePart(Token token) throws RecognitionException
	{
		try
		{
			return DatePart.valueOf(token.getText().toUpperCase(Locale.ENGLISH));
		}
		catch (IllegalArgumentException e)
		{
			throw error(token, "unknown date part " + token.getText());
		}
	}

	/* Tokens */

	private static final String[] RESERVED = { "SELECT", "DISTINCT", "FROM", "WHERE", "GROUP", "BY", "HAVING",
		"ORDER", "ASC", "DESC", "LIMIT", "OFFSET", "UNION", "ALL", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "OUTER",
		"ON", "AS", "AND", "OR", "NOT", "IN", "IS", "LIKE", "BETWEEN", "EXISTS", "CASE", "WHEN", "THEN", "ELSE",
		"END", "NULL", "TRUE", "FALSE" };

	/**
	 * Reserved words, in any case, cannot be bare aliases or start a path, and must be
	 * double-quoted to serve as names.
	 */
	private static boolean isReserved(String word)
	{
		for (String reserved : RESERVED)
		{
			if (reserved.equalsIgnoreCase(word))
				return true;
		}
		return false;
	}

	private static String name(Token nameToken)
	{
		String text = nameToken.getText();
		return nameToken.getType() == OqlLexer.QUOTED_ID ? text.substring(1, text.length() - 1) : text;
	}

	private boolean isKeyword(String keyword)
	{
		return isKeyword(1, keyword);
	}

	private boolean isKeyword(int k, String keyword)
	{
		Token token = input.LT(k);
		// Only ID tokens count as keywords, so a quoted "Select" never matches; k counts from 1,
		// the next token.
		return token != null && token.getType() == OqlLexer.ID && keyword.equalsIgnoreCase(token.getText());
	}

	private boolean acceptKeyword(String keyword)
	{
		if (isKeyword(keyword))
		{
			consume();
			return true;
		}
		return false;
	}

	private void expectKeyword(String keyword) throws RecognitionException
	{
		if (!acceptKeyword(keyword))
			throw error(keyword + " is expected");
	}

	private boolean accept(int type)
	{
		if (input.LA(1) == type)
		{
			consume();
			return true;
		}
		return false;
	}

	private Token expect(int type) throws RecognitionException
	{
		Token token = input.LT(1);
		if (token.getType() != type)
			throw new MismatchedTokenException(type, input);
		consume();
		return token;
	}

	private Token expectName() throws RecognitionException
	{
		Token token = input.LT(1);
		// Both plain and double-quoted names pass; callers strip the quotes with name().
		if (token.getType() != OqlLexer.ID && token.getType() != OqlLexer.QUOTED_ID)
			throw error(token, "a name is expected");
		consume();
		return token;
	}

	private void consume()
	{
		input.consume();
	}

	private static CompoundCondition asCompound(ConditionExpression condition)
	{
		if (condition instanceof CompoundCondition)
			return (CompoundCondition) condition;
		// Anything other than a compound becomes the only member of a new AND, so "WHERE x = 1" is
		// stored as AND(x = 1).
		return new CompoundCondition(CompoundCondition.BooleanOperator.AND).add(condition);
	}

	private RecognitionException error(String message)
	{
		// The error is placed at the next unread token, where the parse stopped.
		return error(input.LT(1), message);
	}

	private RecognitionException error(Token token, String message)
	{
		return new OqlSyntaxException(input, token, message);
	}

	/**
	 * A syntax error at a token, with a message that says what was expected there.
	 */
	public static class OqlSyntaxException extends RecognitionException
	{
		private static final long serialVersionUID = 1L;

		private final String description;

		public OqlSyntaxException(IntStream input, Token at, String description)
		{
			super(input);
			// token, line and charPositionInLine are fields of RecognitionException; they are
			// taken from the given token, not the stream, so an error can point at an earlier
			// token such as the start of a literalOperand.
			this.token = at;
			this.line = at.getLine();
			this.charPositionInLine = at.getCharPositionInLine();
			this.description = description;
		}

		@Override
		public String getMessage()
		{
			// At the end of input the message names "end of query" instead of token text, giving
			// for example "FROM is expected at end of query".
			String text = token.getType() == Token.EOF ? "end of query" : "'" + token.getText() + "'";
			return description + " at " + text;
		}
	}
}
