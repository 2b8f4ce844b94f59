/*
 * Evaluates one binary operator node of the expression tree by evaluating its two operand subtrees
 * and dispatching on the operator string. "and" and "or" use Java short-circuiting. Every other
 * operator evaluates both sides first. Ordering and arithmetic then go to a helper that picks
 * date, string, long or BigDecimal handling from the operand types, while "=" and "!=" go to an
 * equality helper. Divisions round with the decimal MathContext taken from the project settings.
 */
package com.dravivo.languages.expressions;

import com.dravivo.core.action.Context;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BinaryExpr extends Expr {

	private final LocalComponent component;
	private final String operator;
	private final Expr lhs;
	private final Expr rhs;

	/**
	 * Operators counted as math by containsMathExpr. Comparisons and equality are excluded, and
	 * ":" and "div" both mean division.
	 */
	private static Set<String> mathOperators = new HashSet<>();
	
	static
	{
		mathOperators.add("+");
		mathOperators.add("-");
		mathOperators.add("*");
		mathOperators.add(":");
		mathOperators.add("div");
		mathOperators.add("mod");
	}
	
	/**
	 * Builds a node with no source range, passing -1 as both start and end.
	 */
	public BinaryExpr(LocalComponent component, String operator, Expr lhs, Expr rhs) {
		this(component, -1, -1, operator, lhs, rhs);
	}

	public BinaryExpr(LocalComponent component, int startPos, int endPos, String operator, Expr lhs, Expr rhs) {
		super(startPos, endPos);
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
	public boolean containsMathExpr() {
		// True if this operator is math or either subtree holds one. So "=" between two
		// ConstantExpr leaves reports false, while a "+" anywhere below reports true.
		return mathOperators.contains(operator) || lhs.containsMathExpr() || rhs.containsMathExpr();
	}

	@Override
	public Object evaluateExpression(Context context, Map<String, Object> values) throws Exception {
		Object result = null;
		switch (operator) {
		case "and":
			// The && skips the right operand when the left one is false. Each side is cast to
			// Boolean, so a non-Boolean value throws ClassCastException.
			result = ((Boolean) lhs.evaluate(context, values)).booleanValue() && ((Boolean) rhs.evaluate(context, values)).booleanValue();
			break;
		case "or":
			result = ((Boolean) lhs.evaluate(context, values)).booleanValue() || ((Boolean) rhs.evaluate(context, values)).booleanValue();
			break;
		default:
			// All other operators evaluate both operands, left first, before dispatching.
			Object leftValue = lhs.evaluate(context, values);
			Object rightValue = rhs.evaluate(context, values);
			
			switch (operator) {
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
			default:
			}
		}
		return result;
	}
		
	/**
	 * Tries the operand types in this order: both Dates, both Strings, one String, then numbers.
	 * An operator that the chosen branch lacks raises MicroflowException.
	 */
	private Object evaluateArithmeticOrComparisonExpression(Context context, Object left, Object right) throws MicroflowException {
		Object result = null; 
		
		// Dates support only ordering, compared on their millisecond values; "+" or "-" between
		// two dates throws.
		if (left instanceof Date && right instanceof Date) {
			Date leftDate = (Date)left;
			Date rightDate = (Date)right;
			
			switch (operator)
			{
			case ">" :
				result = leftDate.getTime() > rightDate.getTime();
				break;
			case ">=" :
				result = leftDate.getTime() >= rightDate.getTime();
				break;
			case "<" :
				result = leftDate.getTime() < rightDate.getTime();
				break;
			case "<=" :
				result = leftDate.getTime() <= rightDate.getTime();
				break;
			default:
				throw new MicroflowException(context, "Operator " + operator + " not supported in expression [" + left + " " + operator + " " + right + "]");	
			}
		} else if (left instanceof String && right instanceof String) {
			String leftString = (String)left;
			String rightString = (String)right;
			
			switch (operator)
			{
			case ">" : 
			{
				// compareTo orders by UTF-16 code units, so "B" < "a" is true since 'B' is 66 and
				// 'a' is 97.
				result = leftString.compareTo(rightString) > 0;
				break;
			}
			case ">=" : 
			{
				result = leftString.compareTo(rightString) >= 0;
				break;
			}
			case "<" : 
			{
				result = leftString.compareTo(rightString) < 0;
				break;
			}
			case "<=" : 
			{
				result = leftString.compareTo(rightString) <= 0;
				break;
			}
			case "+" :
			{
				String resultString = leftString + rightString;
				result = resultString;
				break;
			}
			default: 
				throw new MicroflowException(context, "Operator " + operator + " not supported in expression [" + left + " " + operator + " " + right + "]");	
			}
		} else if (left instanceof String || right instanceof String) {
			// With one String operand only "+" works, and it converts the other side with
			// String.valueOf. So "n=" + 5 gives "n=5", and a null side becomes "null".
			if (operator.equals("+")) {
				String resultString = String.valueOf(left) + String.valueOf(right);
				return resultString;
			} else {
				throw new MicroflowException(context, "Operator " + operator + " not supported in expressions [" + left + " " + operator + " " + right + "]");	
			}
		} else {
			// evaluate on non-decimal basis if possible
			PrimitiveType maxPrimitiveType = getMaxPrimitiveType(left, right);
			if (maxPrimitiveType == PrimitiveType.None) {
				throw new IllegalArgumentException("Left and right hand side of binary expression should not be empty");
			} else if (maxPrimitiveType == PrimitiveType.Long)
			{
				// compute on Long basis
				Long leftLong = ((Number) left).longValue();
				Long rightLong = ((Number) right).longValue();
				
				switch (operator)
				{
				case ">" :
					result = leftLong > rightLong;
					break;
				case ">=" :
					result = leftLong >= rightLong;
					break;
				case "<" :
					result = leftLong < rightLong;
					break;
				case "<=" :
					result = leftLong <= rightLong;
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
				case ":" :
				case "div" :
					// Division leaves the long domain and returns a BigDecimal rounded to the
					// project MathContext, so 7 div 2 gives 3.5, not 3. A zero divisor throws
					// ArithmeticException.
					result = new BigDecimal(leftLong).divide(new BigDecimal(rightLong), getMathContext());
					break;
				case "mod" :
					// The remainder keeps the left operand's sign: 7 mod 2 is 1, and -7 mod 2 is
					// -1.
					result = leftLong % rightLong;
					break;
				default:
					throw new MicroflowException(context, "Operator " + operator + " not supported in expression [" + left + " " + operator + " " + right + "]");	
				}
			} else if (maxPrimitiveType == PrimitiveType.Decimal) // decimal but not a long
			{
				result = evaluateArithmeticOrComparisonDecimalExpression(context, FunctionCall.toBigDecimal(left), FunctionCall.toBigDecimal(right));
			}
		}
		return result;
	}

	/**
	 * Arithmetic returns BigDecimal and ordering returns Boolean via compareTo, so 2.0 and 2.00
	 * order as equal. Only division is rounded by the MathContext.
	 */
	private Object evaluateArithmeticOrComparisonDecimalExpression(IContext context, BigDecimal left, BigDecimal right) {
		Object result;
		switch (operator) {
		case "*":
			result = left.multiply(right);
			break;
		case ":":
		case "div":
			result = left.divide(right, getMathContext());
			break;
		case "mod":
			result = left.remainder(right);
			break;
		case "+":
			result = left.add(right);
			break;
		case "-":
			result = left.subtract(right);
			break;
		case ">" :
			result = left.compareTo(right) > 0;
			break;
		case "<" :
			result = left.compareTo(right) < 0;
			break;
		case ">=" :
			result = left.compareTo(right) >= 0;
			break;
		case "<=" :
			result = left.compareTo(right) <= 0;
			break;
		default:
			throw new MicroflowException(context, "Operator " + operator + " not supported in expression [" + left + " " + operator + " " + right + "]");	
		}
		return result;
	}

	/**
	 * Checks in this order: nulls and lists, enumeration values, numbers, objects and identifiers,
	 * dates, then Object.equals. A null equals null or an empty List, so null = an empty list is
	 * true; null equals nothing else.
	 */
	private Object evaluateEqualityExpression(Object left, Object right) {
		Boolean equal;
		if (left == null && right == null) {
			equal = true;
		} else if (left instanceof List && right == null) {
			equal = ((List<?>) left).size() == 0;
		} else if (left == null && right instanceof List) {
			equal = ((List<?>) right).size() == 0;
		} else if (left == null || right == null) {
			equal = false;
		} else if (left instanceof IMetaEnumValue && right instanceof String) {
			// An enumeration value matches a String equal to its identifier, in either order. Two
			// enumeration values match by identifier.
			equal = (((IMetaEnumValue) left).getIdentifier().equals((String) right));
		} else if (left instanceof String && right instanceof IMetaEnumValue) {
			equal = (((String) left).equals(((IMetaEnumValue) right).getIdentifier()));
		} else if (left instanceof IMetaEnumValue && right instanceof IMetaEnumValue) {
			String leftEnumValue = ((IMetaEnumValue) left).getIdentifier();
			String rightEnumValue = ((IMetaEnumValue) right).getIdentifier();
			equal = (leftEnumValue.equals(rightEnumValue));
		} else {
			PrimitiveType maxPrimitiveType = getMaxPrimitiveType(left, right);
			if (maxPrimitiveType == PrimitiveType.Long) {
				equal = ((Number) left).longValue() == ((Number) right).longValue();
			} else if (maxPrimitiveType == PrimitiveType.Decimal) {
				// compareTo ignores scale, so 1.0 = 1.00 is true, where BigDecimal.equals would
				// say false.
				equal = FunctionCall.toBigDecimal(left).compareTo(FunctionCall.toBigDecimal(right)) == 0;
			} else if (left instanceof IDravivoIdentifier && right instanceof IDravivoObject) {
				// Objects match identifiers, or other objects, by comparing getId() values rather
				// than references.
				Object id = ((IDravivoObject) right).getId();
				equal = left.equals(id);
			} else if (left instanceof IDravivoObject && right instanceof IDravivoIdentifier) {
				Object id = ((IDravivoObject) left).getId();
				equal = id.equals(right);
			} else if (left instanceof IDravivoObject && right instanceof IDravivoObject) {
				Object leftId = ((IDravivoObject) left).getId();
				Object rightId = ((IDravivoObject) right).getId();
				equal = leftId.equals(rightId);
			} else if (left instanceof Date && right instanceof Date) {
				equal = ((Date) left).getTime() == ((Date) right).getTime();
			} else {
				equal = left.equals(right);
			}
		}
		return equal;
	}

	private Object evaluateInequalityExpression(Object left, Object right) {
		// Negates equality, so "!=" inherits every special case of "=", including null versus an
		// empty list.
		return !(boolean) evaluateEqualityExpression(left, right);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Hashes the same fields that equals compares, so equal nodes hash alike.
		int result = super.hashCode();
		result = prime * result + ((lhs == null) ? 0 : lhs.hashCode());
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		result = prime * result + ((rhs == null) ? 0 : rhs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!super.equals(other))
			return false;
		if (getClass() != other.getClass())
			return false;
		BinaryExpr expr = (BinaryExpr) other;
		if (lhs == null) {
			if (expr.lhs != null)
				return false;
		} else if (!lhs.equals(expr.lhs))
			return false;
		if (operator == null) {
			if (expr.operator != null)
				return false;
		} else if (!operator.equals(expr.operator))
			return false;
		if (rhs == null) {
			if (expr.rhs != null)
				return false;
		} else if (!rhs.equals(expr.rhs))
			return false;
		return true;
	}

	private MathContext getMathContext() {
		return component.projectStore().getProjectSettings().getModelSettings().getDecimalMathContext();
	}

	@Override
	public String toString() {
		// Prints "lhs operator rhs" with single spaces and no parentheses.
		return String.format("%s %s %s", lhs, operator, rhs);
	}
	
}
