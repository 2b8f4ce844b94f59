/*
 * Evaluates a node of an expression tree that applies a binary operator to two operand subtrees,
 * using the same context and variable map for both. evaluateExpression routes by operator string:
 * "and" and "or" combine Booleans, arithmetic and ordering operators go to
 * evaluateArithmeticOrComparisionExpression, and "=" and "!=" go to the equality helpers. Those
 * helpers pick a branch from the runtime types of the two values, using the inherited
 * getMaxPrimitiveType for numbers, and do decimal math through BigDecimal. An operator string
 * matching no branch yields null.
 */
package com.dravivo.languages.expressions;

import com.dravivo.IdentifierCarrier;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BinaryExpr extends Expr
{
	/**
	 * Operator token as written, matched by exact, case-sensitive string comparison; ":" and "div"
	 * both divide.
	 */
	private final String operator;
	private final Expr lhs;
	private final Expr rhs;

	/**
	 * Builds the node with start and end set to -1 rather than positions taken from input text.
	 */
	public BinaryExpr(String operator, Expr lhs, Expr rhs)
	{
		this(-1, -1, operator, lhs, rhs);
	}
	
	public BinaryExpr(int start, int end, String operator, Expr lhs, Expr rhs)
	{
		super(start, end);

		this.operator = operator;
		this.lhs = lhs;
		this.rhs = rhs;
	}

	public String getOperator()
	{
		return operator;
	}

	public Expr getLHS()
	{
		return lhs;
	}

	public Expr getRHS()
	{
		return this.rhs;
	}

	@Override
	public Object evaluateExpression(IContext ctx, Map<String,Object> ma) throws Exception
	{
		Object result = null;

		// Java's && and || short-circuit, so the right operand is not evaluated when the left
		// decides the result, e.g. in "false and X" X is skipped.
		if (operator.equals("and"))
		{
			result = ((Boolean)lhs.evaluate(ctx, ma)) && ((Boolean)rhs.evaluate(ctx, ma));
		}
		else if (operator.equals("or"))
		{
			result = ((Boolean)lhs.evaluate(ctx, ma)) || ((Boolean)rhs.evaluate(ctx, ma));
		}
		else
		{
			// Both sides are evaluated, left first, before any type check, so their side effects
			// happen even if the operator then rejects the types.
			Object lValue = lhs.evaluate(ctx, ma);
			Object rValue = rhs.evaluate(ctx, ma);

			if (operator.equals("mod") || operator.equals("+") || operator.equals("-") || operator.equals("*") || operator.equals(":") || operator.equals("div") || operator.equals(">") || operator.equals(">=") || operator.equals("<") || operator.equals("<="))
			{
				result = evaluateArithmeticOrComparisionExpression(ctx, lValue, rValue);
			}
			else if (operator.equals("="))
			{
				result = evaluateEqualityExpression(lValue, rValue);
			}
			else if (operator.equals("!="))
			{
				result = evaluateInequalityExpression(lValue, rValue);
			}
		}

		return result;
	}

	private Object evaluateArithmeticOrComparisionExpression(IContext ctx, Object lValue, Object rValue) throws MicroflowException
	{
		Object result = null;

		// Two Dates support only ordering, compared by epoch milliseconds; arithmetic such as date
		// - date raises MicroflowException.
		if (lValue instanceof Date && rValue instanceof Date)
		{
			Date lDate = (Date)lValue;
			Date rDate = (Date)rValue;

			if (operator.equals(">"))
			{
				result = lDate.getTime() > rDate.getTime();
			}
			else if (operator.equals(">="))
			{
				result = lDate.getTime() >= rDate.getTime();
			}
			else if (operator.equals("<"))
			{
				result = lDate.getTime() < rDate.getTime();
			}
			else if (operator.equals("<="))
			{
				result = lDate.getTime() <= rDate.getTime();
			}
			else
			{
				throw new MicroflowException(ctx, "Operator " + operator + " not supported in expression [" + lValue + " " + operator + " " + rValue + "]");
			}
		}
		else if (lValue instanceof String && rValue instanceof String)
		{
			// Two Strings order by String.compareTo on UTF-16 code units, so "Z" < "a" is true;
			// "+" concatenates, e.g. "ab" + "cd" gives "abcd".
			String lString = (String)lValue;
			String rString = (String)rValue;

			if (operator.equals(">"))
			{
				result = lString.compareTo(rString) > 0;
			}
			else if (operator.equals(">="))
			{
				result = lString.compareTo(rString) >= 0;
			}
			else if (operator.equals("<"))
			{
				result = lString.compareTo(rString) < 0;
			}
			else if (operator.equals("<="))
			{
				result = lString.compareTo(rString) <= 0;
			}
			else if (operator.equals("+"))
			{
				result = lString + rString;
			}
			else
			{
				throw new MicroflowException(ctx, "Operator " + operator + " not supported in expression [" + lValue + " " + operator + " " + rValue + "]");
			}
		}
		else
		{
			// Every other pairing is classified by getMaxPrimitiveType; a null classification is
			// reported as a null operand.
			PrimitiveType primType = getMaxPrimitiveType(lValue, rValue);
			
			if (primType == null)
				throw new MicroflowException(ctx, "Left or right hand side of binary expression should not be null");
	
			if (primType == PrimitiveType.Long)
			{
				Long lLong = ((Number)lValue).longValue();
				Long rLong = ((Number)rValue).longValue();
	
				if (operator.equals("*"))
				{
					result = lLong * rLong;
				}
				else if (operator.equals(":") || operator.equals("div"))
				{
					// The quotient is taken in double, so 7 div 2 gives 3.5 rather than 3; a
					// nonzero value divided by zero gives infinity and becomes an
					// ArithmeticException.
					if (((Double.isInfinite((double)lLong / (double)rLong))))
						throw new ArithmeticException("Division by zero");
					result = (double)lLong / (double)rLong;
				}
				else if (operator.equals("mod"))
				{
					// Java's % keeps the dividend's sign, e.g. -7 mod 3 gives -1, and a zero
					// divisor throws ArithmeticException.
					result = lLong % rLong;
				}
				else if (operator.equals("+"))
				{
					result = lLong + rLong;
				}
				else if (operator.equals("-"))
				{
					result = lLong - rLong;
				}
				else if (operator.equals(">"))
				{
					result = lLong > rLong;
				}
				else if (operator.equals(">="))
				{
					result = lLong >= rLong;
				}
				else if (operator.equals("<"))
				{
					result = lLong < rLong;
				}
				else if (operator.equals("<="))
				{
					result = lLong <= rLong;
				}
				else
				{
					throw new MicroflowException(ctx, "Operator " + operator + " not supported in expression [" + lValue + " " + operator + " " + rValue + "]");
				}
			}
			else if (primType == PrimitiveType.Double)
			{
				Double lDouble = ((Number)lValue).doubleValue();
				Double rDouble = ((Number)rValue).doubleValue();
	
				if (operator.equals("*"))
				{
					// BigDecimal.valueOf takes each double's shortest decimal string, so results
					// follow decimal arithmetic: 0.1 + 0.2 gives 0.3, not the 0.30000000000000004
					// that plain double addition produces.
					result = BigDecimal.valueOf(lDouble).multiply(BigDecimal.valueOf(rDouble)).doubleValue();
				}
				else if (operator.equals(":") || operator.equals("div"))
				{
					if (((Double.isInfinite((double)lDouble / (double)rDouble))))
						throw new ArithmeticException("Division by zero");
					// DECIMAL128 limits the quotient to 34 significant digits; without a
					// MathContext, BigDecimal.divide throws for non-terminating results such as 1
					// div 3.
					result = BigDecimal.valueOf(lDouble).divide(BigDecimal.valueOf(rDouble), MathContext.DECIMAL128).doubleValue();
				}
				else if (operator.equals("mod"))
				{
					// remainder truncates toward zero like %, e.g. 5.5 mod 2 gives 1.5.
					result = BigDecimal.valueOf(lDouble).remainder(BigDecimal.valueOf(rDouble)).doubleValue();
				}
				else if (operator.equals("+"))
				{
					result = BigDecimal.valueOf(lDouble).add(BigDecimal.valueOf(rDouble)).doubleValue();
				}
				else if (operator.equals("-"))
				{
					result = BigDecimal.valueOf(lDouble).subtract(BigDecimal.valueOf(rDouble)).doubleValue();
				}
				else if (operator.equals(">"))
				{
					result = BigDecimal.valueOf(lDouble).compareTo(BigDecimal.valueOf(rDouble)) > 0;
				}
				else if (operator.equals("<"))
				{
					result = BigDecimal.valueOf(lDouble).compareTo(BigDecimal.valueOf(rDouble)) < 0;
				}
				else if (operator.equals(">="))
				{
					result = BigDecimal.valueOf(lDouble).compareTo(BigDecimal.valueOf(rDouble)) >= 0;
				}
				else if (operator.equals("<="))
				{
					result = BigDecimal.valueOf(lDouble).compareTo(BigDecimal.valueOf(rDouble)) <= 0;
				}
				else
				{
					throw new MicroflowException(ctx, "Operator " + operator + " not supported in expression [" + lValue + " " + operator + " " + rValue + "]");
				}
			}
			else if (primType == PrimitiveType.String)
			{
				// Only "+" is accepted here; both values are turned into text with String.valueOf
				// and joined.
				if (operator.equals("+"))
					result = String.valueOf(lValue) + String.valueOf(rValue);
				else 
					throw new MicroflowException(ctx, "Operator " + operator + " not supported in expressions [" + lValue + " " + operator + " " + rValue + "]");
			}
		}
		
		return result;
	}

	/**
	 * Null and list cases come first, so later branches never cast or dereference null; a null
	 * side equals an empty list, e.g. [] = null is true while [x] = null is false. An
	 * IdentifierCarrier equals a String on either side when its getIdentifier() matches that
	 * string.
	 */
	private Object evaluateEqualityExpression(Object lValue, Object rValue)
	{
		Object result = null;
		
		if (lValue == null && rValue == null)
			result = true;
		else if (lValue instanceof List && rValue == null)
			result = ((List<?>)lValue).size() == 0;
		else if (lValue == null && rValue instanceof List)
			result = ((List<?>)rValue).size() == 0;
		else if (lValue == null || rValue == null)
			result = false;
		else if (lValue instanceof IdentifierCarrier && rValue instanceof String)
			result = ((IdentifierCarrier)lValue).getIdentifier().equals(rValue);
		else if (lValue instanceof String && rValue instanceof IdentifierCarrier)
			result = lValue.equals(((IdentifierCarrier)rValue).getIdentifier());
		else if (lValue instanceof IdentifierCarrier && rValue instanceof IdentifierCarrier)
			result = ((IdentifierCarrier)lValue).getIdentifier().equals(((IdentifierCarrier)rValue).getIdentifier());
		else
		{
			PrimitiveType primType = getMaxPrimitiveType(lValue, rValue);
			
			// Comparing through longValue makes an Integer 5 equal a Long 5, which Object.equals
			// alone would reject.
			if (primType == PrimitiveType.Long)
			{
				Long lLong = ((Number)lValue).longValue();
				Long rLong = ((Number)rValue).longValue();
				result = (lLong.longValue() == rLong.longValue());
			}
			else if (primType == PrimitiveType.Double)
			{
				Double lDouble = ((Number)lValue).doubleValue();
				Double rDouble = ((Number)rValue).doubleValue();
				result = (BigDecimal.valueOf(lDouble).compareTo(BigDecimal.valueOf(rDouble)) == 0);
			}
			else if (lValue instanceof IDravivoIdentifier && rValue instanceof IDravivoObject)
			{
				// Objects match identifiers, or each other, by comparing getId() results rather
				// than the objects themselves.
				result = lValue.equals(((IDravivoObject)rValue).getId());
			}
			else if (lValue instanceof IDravivoObject && rValue instanceof IDravivoIdentifier)
			{
				result = ((IDravivoObject)lValue).getId().equals(rValue);
			}
			else if (lValue instanceof IDravivoObject && rValue instanceof IDravivoObject)
			{
				result = ((IDravivoObject)lValue).getId().equals(((IDravivoObject)rValue).getId());
			}
			else if (lValue instanceof Date && rValue instanceof Date)
			{
				// Dates are equal when their millisecond timestamps match, whatever Date subclass
				// each side is.
				result = (((Date)lValue).getTime() == ((Date)rValue).getTime());
			}
			else
			{
				result = lValue.equals(rValue);
			}
		}

		return result;
	}

	/**
	 * Mirrors evaluateEqualityExpression branch for branch with each result negated, e.g. two
	 * nulls give false and null != [] gives false.
	 */
	private Object evaluateInequalityExpression(Object lValue, Object rValue)
	{
		Object result = null;

		if (lValue == null && rValue == null)
			result = false;
		else if (lValue instanceof List && rValue == null)
			result = ((List<?>)lValue).size() != 0;
		else if (lValue == null && rValue instanceof List)
			result = ((List<?>)rValue).size() != 0;
		else if (lValue == null || rValue == null)
			result = true;
		else if (lValue instanceof IdentifierCarrier && rValue instanceof String)
			result = ! ((IdentifierCarrier) lValue).getIdentifier().equals(rValue);
		else if (lValue instanceof String && rValue instanceof IdentifierCarrier)
			result = ! lValue.equals(((IdentifierCarrier)rValue).getIdentifier());
		else if (lValue instanceof IdentifierCarrier && rValue instanceof IdentifierCarrier)
			result = ! ((IdentifierCarrier)lValue).getIdentifier().equals(((IdentifierCarrier)rValue).getIdentifier());
		else
		{
			PrimitiveType primType = getMaxPrimitiveType(lValue, rValue);

			if (primType == PrimitiveType.Long)
			{
				Long lLong = ((Number) lValue).longValue();
				Long rLong = ((Number) rValue).longValue();
				result = (lLong.longValue() != rLong.longValue());
			}
			else if (primType == PrimitiveType.Double)
			{
				Double lDouble = ((Number)lValue).doubleValue();
				Double rDouble = ((Number)rValue).doubleValue();
				result = (BigDecimal.valueOf(lDouble).compareTo(BigDecimal.valueOf(rDouble)) != 0);
			}
			else if (lValue instanceof IDravivoIdentifier && rValue instanceof IDravivoObject)
			{
				result = ! ((IDravivoIdentifier) lValue).equals(((IDravivoObject)rValue).getId());
			}
			else if (lValue instanceof IDravivoObject && rValue instanceof IDravivoIdentifier)
			{
				result = ! ((IDravivoObject)lValue).getId().equals(rValue);
			}
			else if (lValue instanceof IDravivoObject && rValue instanceof IDravivoObject)
			{
				result = ! ((IDravivoObject)lValue).getId().equals(((IDravivoObject)rValue).getId());
			}
			else if (lValue instanceof Date && rValue instanceof Date)
			{
				result = ((Date) lValue).getTime() != ((Date) rValue).getTime();
			}
			else
			{
				result = ! lValue.equals(rValue);
			}
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		// Mixes the superclass hash with lhs, operator and rhs, the same fields equals compares,
		// so equal nodes get equal hashes.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((lhs == null) ? 0 : lhs.hashCode());
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		result = prime * result + ((rhs == null) ? 0 : rhs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// super.equals is consulted first; the getClass check that follows means a subclass
		// instance never equals a plain BinaryExpr.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		BinaryExpr other = (BinaryExpr) obj;
		if (lhs == null)
		{
			if (other.lhs != null)
				return false;
		}
		else if (!lhs.equals(other.lhs))
			return false;
		if (operator == null)
		{
			if (other.operator != null)
				return false;
		}
		else if (!operator.equals(other.operator))
			return false;
		if (rhs == null)
		{
			if (other.rhs != null)
				return false;
		}
		else if (!rhs.equals(other.rhs))
			return false;
		return true;
	}
	
	@Override
	public String toString() 
	{
		// Operands print through their own toString without parentheses, so the tree for (1 + 2) *
		// 3 prints "1 + 2 * 3".
		return String.format("%s %s %s", lhs, operator, rhs);
	}
}
