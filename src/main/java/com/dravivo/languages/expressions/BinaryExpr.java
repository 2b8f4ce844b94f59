/*
 * Evaluates a two-operand expression node by evaluating its child expressions and choosing
 * behaviour from the operator string. "and" and "or" evaluate operands lazily. Every other
 * operator evaluates both sides first, then hands them to the arithmetic/comparison helper or the
 * equality helper. The arithmetic helper branches on the runtime types of the operands (Dates,
 * Strings, mixed String concatenation, or numbers as long or BigDecimal). Division rounds with the
 * decimal MathContext taken from the project's model settings through the component.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.component.LocalComponent;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BinaryExpr extends Expr
{
	/**
	 * Held only so getMathContext can reach the project's decimal MathContext when dividing.
	 */
	private final LocalComponent component;
	/**
	 * Matched literally in every switch; ":" and "div" are two spellings of the same division.
	 */
	private final String operator;
	private final Expr lhs;
	private final Expr rhs;

	public BinaryExpr(LocalComponent component, String operator, Expr lhs, Expr rhs)
	{
		// -1 for line and position marks a node built without a source location.
		this(component, -1, -1, operator, lhs, rhs);
	}
	
	public BinaryExpr(LocalComponent component, int startLine, int startPosition, String operator, Expr lhs, Expr rhs)
	{
		super(startLine, startPosition);
		
		this.component = component;
		this.operator = operator;
		this.lhs = lhs;
		this.rhs = rhs;
	}
	
	public String getOperator() {
		return operator;
	}

	public Expr getLHS() {
		return lhs;
	}

	public Expr getRHS() {
		return rhs;
	}

	@Override
	public Object evaluateExpression(IContext context, Map<String, Object> existingObjects) throws Exception
	{
		Object result = null;

		switch (operator)
		{
		// Java && and || short-circuit here, so rhs is never evaluated once lhs decides the
		// result. Both results are cast to boolean, so each must be a Boolean.
		case "and":
			result = (boolean)lhs.evaluate(context, existingObjects) && (boolean)rhs.evaluate(context, existingObjects);
			break;
		case "or":
			result = (boolean)lhs.evaluate(context, existingObjects) || (boolean)rhs.evaluate(context, existingObjects);
			break;
		default:
			// Both operands are evaluated, left before right, before the operator is inspected
			// again.
			Object leftValue = lhs.evaluate(context, existingObjects);
			Object rightValue = rhs.evaluate(context, existingObjects);
			
			switch (operator)
			{
			case "mod":
			case "+":
			case "-":
			case "*":
			case ":":
			case "div":
			case ">":
			case ">=":
			case "<":
			case "<=":
				result = evaluateArithmeticOrComparisonExpression(context, leftValue, rightValue);
				break;
			case "=":
				result = evaluateEqualityExpression(leftValue, rightValue);
				break;
			case "!=":
				result = evaluateInequalityExpression(leftValue, rightValue);
				break;
			// An operator not listed here leaves result null instead of throwing.
			default:
				break;
			}
		}

		return result;
	}

	private Object evaluateArithmeticOrComparisonExpression(IContext context, Object leftValue, Object rightValue) throws MicroflowException
	{
		Object result = null;
		// Two Dates support only ordering, compared as epoch milliseconds; arithmetic on them
		// throws.
		if (leftValue instanceof Date && rightValue instanceof Date)
		{
			Date leftDate = (Date)leftValue;
			Date rightDate = (Date)rightValue;

			switch (operator)
			{
			case ">":
				result = leftDate.getTime() > rightDate.getTime();
				break;
			case ">=":
				result = leftDate.getTime() >= rightDate.getTime();
				break;
			case "<":
				result = leftDate.getTime() < rightDate.getTime();
				break;
			case "<=":
				result = leftDate.getTime() <= rightDate.getTime();
				break;
			default:
				throw new MicroflowException(context, "Operator " + operator + " not supported in expression [" + leftValue + " " + operator + " " + rightValue + "]");
			}
		}
		else if (leftValue instanceof String && rightValue instanceof String)
		{
			String leftString = (String)leftValue;
			String rightString = (String)rightValue;

			switch (operator)
			{
			case ">":
				result = leftString.compareTo(rightString) > 0;
				break;
			case ">=":
				result = leftString.compareTo(rightString) >= 0;
				break;
			case "<":
				result = leftString.compareTo(rightString) < 0;
				break;
			case "<=":
				result = leftString.compareTo(rightString) <= 0;
				break;
			case "+":
				result = leftString + rightString;
				break;
			default:
				throw new MicroflowException(context, "Operator " + operator + " not supported in expression [" + leftValue + " " + operator + " " + rightValue + "]");
			}
		}
		else if (leftValue instanceof String || rightValue instanceof String)
		{
			if (operator.equals("+"))
			{
				result = (String.valueOf(leftValue) + String.valueOf(rightValue));
			}
			else
			{
				throw new MicroflowException(context, "Operator " + operator + " not supported in expressions [" + leftValue + " " + operator + " " + rightValue + "]");
			}
		}
		else
		{
			// The result of getMaxPrimitiveType picks the numeric path. None is reported as an
			// IllegalArgumentException, not a MicroflowException. Any other kind leaves result
			// null.
			PrimitiveType maxPrimitiveType = getMaxPrimitiveType(leftValue, rightValue);
			if (maxPrimitiveType == PrimitiveType.None)
			{
				throw new IllegalArgumentException("Left and right hand side of binary expression should not be empty");
			}
			else if (maxPrimitiveType == PrimitiveType.Long)
			{
				// Both sides are cast to Number and narrowed to long.
				Long leftLong = ((Number)leftValue).longValue();
				Long rightLong = ((Number)rightValue).longValue();

				switch (operator)
				{
				// Java % keeps the sign of the dividend: -7 mod 3 gives -1.
				case "mod":
					result = leftLong % rightLong;
					break;
				case "+":
					result = leftLong + rightLong;
					break;
				case "-":
					result = leftLong - rightLong;
					break;
				case "*":
					result = leftLong * rightLong;
					break;
				case ":":
				case "div":
					// Division yields a BigDecimal even for two whole numbers, so 7 div 2 gives
					// 3.5 rather than 3.
					result = new BigDecimal(leftLong).divide(new BigDecimal(rightLong), getMathContext());
					break;
				case ">":
					result = leftLong > rightLong;
					break;
				case ">=":
					result = leftLong >= rightLong;
					break;
				case "<":
					result = leftLong < rightLong;
					break;
				case "<=":
					result = leftLong <= rightLong;
					break;
				default:
					throw new MicroflowException(context, "Operator " + operator + " not supported in expression [" + leftValue + " " + operator + " " + rightValue + "]");
				}
			}
			else if (maxPrimitiveType == PrimitiveType.Decimal)
			{
				// Both sides, including a whole-number side, go through FunctionCall.toBigDecimal,
				// so one decimal operand decides the result type.
				BigDecimal leftDecimal = FunctionCall.toBigDecimal(leftValue);
				BigDecimal rightDecimal = FunctionCall.toBigDecimal(rightValue);
				result = evaluateArithmeticOrComparisonDecimalExpression(context, leftDecimal, rightDecimal);
			}
		}
		
		return result;
	}
	
	/**
	 * Same operator set as the long path, but with BigDecimal semantics. remainder keeps the
	 * dividend's sign, and compareTo ignores scale, so 2.0 >= 2.00 is true.
	 */
	private Object evaluateArithmeticOrComparisonDecimalExpression(IContext context, BigDecimal leftDecimal, BigDecimal rightDecimal)
	{
		Object result;
		switch (operator)
		{
		case "mod":
			result = leftDecimal.remainder(rightDecimal);
			break;
		case "+":
			result = leftDecimal.add(rightDecimal);
			break;
		case "-":
			result = leftDecimal.subtract(rightDecimal);
			break;
		case "*":
			result = leftDecimal.multiply(rightDecimal);
			break;
		case ":":
		case "div":
			// The divide rounds to the MathContext precision, so 1 : 3 yields as many digits of
			// 0.333… as that precision allows.
			result = leftDecimal.divide(rightDecimal, getMathContext());
			break;
		case ">":
			result = leftDecimal.compareTo(rightDecimal) > 0;
			break;
		case "<":
			result = leftDecimal.compareTo(rightDecimal) < 0;
			break;
		case ">=":
			result = leftDecimal.compareTo(rightDecimal) >= 0;
			break;
		case "<=":
			result = leftDecimal.compareTo(rightDecimal) <= 0;
			break;
		default:
			throw new MicroflowException(context, "Operator " + operator + " not supported in expression [" + leftDecimal + " " + operator + " " + rightDecimal + "]");
		}
		return result;
	}

	/**
	 * The null rules come first. Both null is equal. Null against a List is equal only when the
	 * list is empty. Null against anything else is unequal.
	 */
	private Object evaluateEqualityExpression(Object leftValue, Object rightValue)
	{
		Boolean result;
		if (leftValue == null && rightValue == null)
		{
			result = true;
		}
		else if (leftValue instanceof List && rightValue == null)
		{
			result = ((List<?>)leftValue).size() == 0;
		}
		else if (leftValue == null && rightValue instanceof List)
		{
			result = ((List<?>)rightValue).size() == 0;
		}
		else if (leftValue != null && rightValue != null)
		{
			// An enumeration value equals a String when the String matches its identifier, and two
			// enumeration values are equal when their identifiers match.
			if (leftValue instanceof IMetaEnumValue && rightValue instanceof String)
			{
				result = ((IMetaEnumValue)leftValue).getIdentifier().equals(rightValue);
			}
			else if (leftValue instanceof String && rightValue instanceof IMetaEnumValue)
			{
				result = leftValue.equals(((IMetaEnumValue)rightValue).getIdentifier());
			}
			else if (leftValue instanceof IMetaEnumValue && rightValue instanceof IMetaEnumValue)
			{
				result = ((IMetaEnumValue)leftValue).getIdentifier().equals(((IMetaEnumValue)rightValue).getIdentifier());
			}
			else
			{
				// Numbers are compared by value, not by equals. Integer 2 = Long 2 goes through
				// the long path and is true. 2 = 2.0 goes through the decimal compareTo and is
				// true, where equals would report false.
				PrimitiveType maxPrimitiveType = getMaxPrimitiveType(leftValue, rightValue);
				if (maxPrimitiveType == PrimitiveType.Long)
				{
					result = ((Number)leftValue).longValue() == ((Number)rightValue).longValue();
				}
				else if (maxPrimitiveType == PrimitiveType.Decimal)
				{
					BigDecimal leftDecimal = FunctionCall.toBigDecimal(leftValue);
					BigDecimal rightDecimal = FunctionCall.toBigDecimal(rightValue);
					result = leftDecimal.compareTo(rightDecimal) == 0;
				}
				else if (leftValue instanceof IDravivoIdentifier && rightValue instanceof IDravivoObject)
				{
					result = leftValue.equals(((IDravivoObject)rightValue).getId());
				}
				else if (leftValue instanceof IDravivoObject && rightValue instanceof IDravivoIdentifier)
				{
					result = ((IDravivoObject)leftValue).getId().equals(rightValue);
				}
				else if (leftValue instanceof IDravivoObject && rightValue instanceof IDravivoObject)
				{
					result = ((IDravivoObject)leftValue).getId().equals(((IDravivoObject)rightValue).getId());
				}
				else if (leftValue instanceof Date && rightValue instanceof Date)
				{
					result = ((Date)leftValue).getTime() == ((Date)rightValue).getTime();
				}
				else
				{
					result = leftValue.equals(rightValue);
				}
			}
		}
		else
		{
			result = false;
		}

		return result;
	}
	
	/**
	 * Plain negation of equality, so null != an empty list is false.
	 */
	private Object evaluateInequalityExpression(Object leftValue, Object rightValue)
	{
		return ! (boolean) evaluateEqualityExpression(leftValue, rightValue);
	}

	/**
	 * Mixes super.hashCode with lhs, operator and rhs, the same fields equals compares, so equal
	 * nodes hash equally.
	 */
	@Override
	public int hashCode()
	{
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
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		BinaryExpr other = (BinaryExpr)obj;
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
	
	/**
	 * Read on every call, so a division always uses the MathContext currently in the settings.
	 */
	private MathContext getMathContext() {
		return component.projectStore().getProjectSettings().getModelSettings().getDecimalMathContext();
	}

	@Override
	public String toString() 
	{
		// Nested operands print through their own toString with no parentheses added.
		return String.format("%s %s %s", lhs, operator, rhs);
	}
}
