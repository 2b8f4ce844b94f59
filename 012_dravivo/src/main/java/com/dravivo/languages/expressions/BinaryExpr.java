/*
 * Evaluates a two-operand expression node. The operator string picks the path: "and" and "or"
 * evaluate the right operand only when needed, and every other operator evaluates both operands
 * first. Those values then go either to a routine for arithmetic and ordering or to the equality
 * routine. Mixed numbers are ranked through the shared primitive-type helper in Expr, so integer
 * operands stay long while any decimal operand moves the whole operation to BigDecimal. Division
 * always yields a BigDecimal rounded with the project's decimal MathContext. Equality and hashing
 * of the node cover the operator and both operand trees, but not the component or the source
 * position.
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

/** A binary expression like a + b */
public class BinaryExpr extends Expr {

	/**
	 * Used only to reach the project settings that supply the decimal MathContext for division.
	 */
	private final LocalComponent component;
	private final String operator;
	private final Expr lhs, rhs;

	public BinaryExpr(LocalComponent component, String operator, Expr lhs, Expr rhs) {
		// Position -1, -1 marks a node without a source location; Expr.evaluate attaches that
		// position to exceptions wrapped at this node.
		this(component, -1, -1, operator, lhs, rhs);
	}
	
	public BinaryExpr(LocalComponent component, int startLine, int startPosition, String operator, Expr lhs, Expr rhs) {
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
	public Object evaluateExpression(IContext context, Map<String, Object> executionMemory) throws Exception {
			
		Object result = null;
		
		//In case of boolean expression, first lhs must be evaluated
		switch (this.operator){
		case "and":
			// Java's && stops after a false left value, so the right side is not evaluated then. A
			// null or non-Boolean operand fails the cast or unboxing, and Expr.evaluate wraps that
			// failure into an ExpressionException.
			result = (Boolean)this.lhs.evaluate(context, executionMemory) && (Boolean)this.rhs.evaluate(context, executionMemory);
			break;
		case "or":
			// Here the right side runs only when the left value is false.
			result = (Boolean)this.lhs.evaluate(context, executionMemory) || (Boolean)this.rhs.evaluate(context, executionMemory);
			break;
		default:
			// Otherwise evaluate both now
			Object lhsValue = this.lhs.evaluate(context, executionMemory);
			Object rhsValue = this.rhs.evaluate(context, executionMemory);
			switch (this.operator){
			case "+":
			case "-":
			case "*":
			case "div":
			case ":":
			case "mod":
			case ">":
			case "<":
			case "<=":
			case ">=":
				// All ten arithmetic and ordering operators share one routine, which branches on
				// the operand types first and on the operator second.
				result = evaluateArithmeticOrComparisionExpression(context, lhsValue, rhsValue);
				break;
			case "=":
				result = evaluateEqualityExpression(lhsValue, rhsValue);			
				break;
			case "!=":
				result = evaluateInequalityExpression(lhsValue, rhsValue);			
				break;	
			}			
		}
			
		return result;
	}

	private Object evaluateArithmeticOrComparisionExpression(IContext context, Object lhsValue, Object rhsValue) throws MicroflowException {
		Object result = null;

		//Two dates can only be compared.
		if (lhsValue instanceof Date && rhsValue instanceof Date) {
			Date date1 = (Date) lhsValue;
			Date date2 = (Date) rhsValue;
			switch (this.operator){
			case ">":
				// Dates are compared as epoch milliseconds, so the time zone they were built in
				// does not change their order.
				result = date1.getTime() > date2.getTime();
				break;
			case ">=":
				result = date1.getTime() >= date2.getTime();
				break;
			case "<":
				result = date1.getTime() < date2.getTime();
				break;
			case "<=":
				result = date1.getTime() <= date2.getTime();
				break;
			default: 
				throw new MicroflowException(context, "Operator "+this.operator+" not supported in expression [" + lhsValue + " " + this.operator + " " + rhsValue + "]");
			}
		} else if (lhsValue instanceof String && rhsValue instanceof String) { 
			//Two strings can be compared or concatenated.
			String stringlhsValue = (String) lhsValue;
			String stringrhsValue = (String) rhsValue;
			switch (this.operator){
			case ">":
				// compareTo orders by UTF-16 code units, so the comparison is case-sensitive: "Z"
				// < "a" is true because uppercase letters come first.
				result = stringlhsValue.compareTo(stringrhsValue) > 0;
				break;
			case ">=":
				result = stringlhsValue.compareTo(stringrhsValue) >= 0;
				break;
			case "<":
				result = stringlhsValue.compareTo(stringrhsValue) < 0;
				break;
			case "<=":
				result = stringlhsValue.compareTo(stringrhsValue) <= 0;
				break;
			case "+":
				// Two strings joined with + are concatenated, so "ab" + "cd" gives "abcd"; minus,
				// times and the division operators on two strings throw.
				result = stringlhsValue + stringrhsValue;
				break;
			default: 
				throw new MicroflowException(context, "Operator "+this.operator+" not supported in expression [" + lhsValue + " " + this.operator + " " + rhsValue + "]");
			}
		} else {
			// Reached for any pair that is not two dates or two strings, such as a date with a
			// number. The ranking decides which of the three branches below runs.
			PrimitiveType maxPrimitiveType = this.getMaxPrimitiveType(lhsValue, rhsValue);

			// A null ranking means no common type was found; it is reported as a missing operand.
			if (maxPrimitiveType == null) {
				throw new MicroflowException(context, "Left or right hand side of binary expression should not be null");
			}  else if (maxPrimitiveType == PrimitiveType.Long) {
				// Both sides are read through Number.longValue, so Integer and Long operands mix
				// freely.
				Long longlhsValue = ((Number)lhsValue).longValue();
				Long longrhsValue = ((Number)rhsValue).longValue();
				switch (this.operator) {		
				case "+":
					result = longlhsValue + longrhsValue;
					break;
				case "-":
					result = longlhsValue - longrhsValue;
					break;
				case "*":
					result = longlhsValue * longrhsValue;
					break;
				case "div":
				case ":":
					// Division never truncates: 7 div 2 gives the BigDecimal 3.5, not 3, with
					// precision and rounding taken from the project MathContext. A zero divisor
					// makes BigDecimal.divide throw ArithmeticException.
					result = new BigDecimal(longlhsValue).divide(new BigDecimal(longrhsValue), this.getMathContext());
					break;
				case "mod":
					// Java's % gives the result the sign of the left operand, so -7 mod 3 gives
					// -1; mod by zero throws ArithmeticException.
					result = longlhsValue % longrhsValue;
					break;				
				case ">":
					result = longlhsValue > longrhsValue;
					break;
				case "<":
					result = longlhsValue < longrhsValue;
					break;
				case ">=":
					result = longlhsValue >= longrhsValue;
					break;
				case "<=":
					result = longlhsValue <= longrhsValue;
					break;
				default: 
					throw new MicroflowException(context, "Operator "+this.operator+" not supported in expression [" + lhsValue + " " + this.operator + " " + rhsValue + "]");
				}		
			} else if (maxPrimitiveType == PrimitiveType.Decimal) {
				// If either side is a decimal, both are converted with
				// FunctionCall.getAsBigDecimal, so 2 + 0.5 is computed as the BigDecimal 2.5.
				result = evaluateArithmeticOrComparisionDecimalExpression(
						context, 
						FunctionCall.getAsBigDecimal(lhsValue), 
						FunctionCall.getAsBigDecimal(rhsValue));
			} else if (maxPrimitiveType == PrimitiveType.String) { 
				//Mixed with a string, only concatenation is supported.
				if (this.operator.equals("+")){
					// String.valueOf turns the non-string side into text, so "n=" + 5 gives "n=5".
					result = String.valueOf(lhsValue) + String.valueOf(rhsValue);
				} else {
					throw new MicroflowException(context, "Operator "+this.operator+" not supported in expressions [" + lhsValue + " " + this.operator + " " + rhsValue + "]");
				}
			}
		}
		
		return result;
	}

	/**
	 * Mirrors the long branch on BigDecimal values. Add, subtract, multiply and remainder are
	 * exact; only division is rounded to the MathContext.
	 */
	private Object evaluateArithmeticOrComparisionDecimalExpression(IContext context, BigDecimal lhsDecimalValue, BigDecimal rhsDecimalValue) {
		Object result;
		switch (this.operator) {
		case "+":
			result = lhsDecimalValue.add(rhsDecimalValue);
			break;
		case "-":
			result = lhsDecimalValue.subtract(rhsDecimalValue);
			break;
		case "*":
			result = lhsDecimalValue.multiply(rhsDecimalValue);
			break;
		case "div":
		case ":":
			result = lhsDecimalValue.divide(rhsDecimalValue, this.getMathContext());
			break;
		case "mod":
			result = lhsDecimalValue.remainder(rhsDecimalValue);
			break;
		case ">":
			// compareTo ignores scale, so 2.0 and 2.00 are neither greater nor smaller than each
			// other.
			result = lhsDecimalValue.compareTo(rhsDecimalValue) > 0;
			break;
		case "<":
			result = lhsDecimalValue.compareTo(rhsDecimalValue) < 0;
			break;
		case ">=":
			result = lhsDecimalValue.compareTo(rhsDecimalValue) >= 0;
			break;
		case "<=":
			result = lhsDecimalValue.compareTo(rhsDecimalValue) <= 0;
			break;
		default: 
			throw new MicroflowException(context, "Operator "+this.operator+" not supported in expression [" + lhsDecimalValue + " " + this.operator + " " + rhsDecimalValue + "]");
		}
		return result;
	}

	/**
	 * Nulls are handled before any type check, so the later branches can dereference both values.
	 */
	private Object evaluateEqualityExpression(Object lhsValue, Object rhsValue) {
		Boolean result;
		if (lhsValue == null && rhsValue == null){
			result = true;
		} else if (lhsValue instanceof List && rhsValue == null) {
			// A list compared with null is equal only when it is empty: [] = null is true, while a
			// one-element list = null is false.
			result = ((List<?>)lhsValue).size() == 0;
		} else if (lhsValue == null && rhsValue instanceof List) {
			result = ((List<?>)rhsValue).size() == 0;
		} else if (lhsValue == null || rhsValue == null){ 
			result = false;
		} else {
			// Enumeration values are compared by identifier, so an enumeration value equals the
			// string of its identifier in either order.
			if (lhsValue instanceof IMetaEnumValue && rhsValue instanceof String) {
				result = ((IMetaEnumValue)lhsValue).getIdentifier().equals(rhsValue);
			} else if (lhsValue instanceof String && rhsValue instanceof IMetaEnumValue) {
				result = (lhsValue.equals(((IMetaEnumValue)rhsValue).getIdentifier()));
			} else if (lhsValue instanceof IMetaEnumValue && rhsValue instanceof IMetaEnumValue) {
				result = ((IMetaEnumValue)lhsValue).getIdentifier().equals(((IMetaEnumValue)rhsValue).getIdentifier());
			} else {

				PrimitiveType maxPrimitiveType = getMaxPrimitiveType(lhsValue, rhsValue);

				// Numbers use the same ranking as arithmetic. Long comparison makes an Integer 5
				// equal a Long 5, which Object.equals would not, and decimals compare by value, so
				// 1 equals 1.0. After that, identifiers and objects match by id, and dates match
				// by epoch milliseconds.
				if (maxPrimitiveType == PrimitiveType.Long) {
					//This is the case when at least one member is a long and the other member is long or integer
					result = ((Number)lhsValue).longValue() == ((Number)rhsValue).longValue();
				} else if (maxPrimitiveType == PrimitiveType.Decimal) {
					//This is the case if there is at least one decimal.
					result = FunctionCall.getAsBigDecimal(lhsValue).compareTo( FunctionCall.getAsBigDecimal(rhsValue)) == 0;
				} else if (lhsValue instanceof IDravivoIdentifier && rhsValue instanceof IDravivoObject) {
					//an id and an object
					result = lhsValue.equals(((IDravivoObject)rhsValue).getId());
				} else if (lhsValue instanceof IDravivoObject && rhsValue instanceof IDravivoIdentifier) {
					//an object and an id
					result = ((IDravivoObject)lhsValue).getId().equals(rhsValue); 
				} else if (lhsValue instanceof IDravivoObject && rhsValue instanceof IDravivoObject) {
					//two objects
					result = ((IDravivoObject)lhsValue).getId().equals(((IDravivoObject)rhsValue).getId());
				} else if (lhsValue instanceof Date && rhsValue instanceof Date) {
					//two dates
					result = ((Date)lhsValue).getTime() == ((Date)rhsValue).getTime();
				} else {
					// Every other pair, such as two strings or two Booleans, uses the left value's
					// equals.
					result = lhsValue.equals(rhsValue);
				}
			}
		}
		return result;
	}


	private Object evaluateInequalityExpression(Object lhsValue, Object rhsValue) {
		// Inequality is the exact negation of equality, including the null and list rules, so null
		// != [] is false.
		return !(Boolean) evaluateEqualityExpression(lhsValue, rhsValue); 
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from Expr's constant hash and mixes in lhs, operator and rhs. The component and
		// source position are left out, matching equals.
		int result = prime * super.hashCode() + ((lhs == null) ? 0 : lhs.hashCode());
		result = prime * result + ((operator == null) ? 0 : operator.hashCode());
		result = prime * result + ((rhs == null) ? 0 : rhs.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals returns false for null and for a different class, so from here on obj is a
		// non-null BinaryExpr.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Fields are compared with null-tolerant checks. Two nodes parsed at different positions,
		// but with the same operator and operands, are equal.
		BinaryExpr other = (BinaryExpr) obj;
		if (lhs == null) {
			if (other.lhs != null)
				return false;
		} else if (!lhs.equals(other.lhs))
			return false;
		if (operator == null) {
			if (other.operator != null)
				return false;
		} else if (!operator.equals(other.operator))
			return false;
		if (rhs == null) {
			if (other.rhs != null)
				return false;
		} else if (!rhs.equals(other.rhs))
			return false;
		return true;
	}

	private MathContext getMathContext() {
		// Read on every call, so a change to the project settings applies to the next division.
		return component.projectStore().getProjectSettings().getDecimalMathContext();
	}

	@Override
	public String toString() {
		// Operands print through their own toString, so nesting shows without parentheses: if
		// leaves print as a, b and c, then (a + b) * c prints as "a + b * c".
		return String.format("%s %s %s", lhs, operator, rhs);
	}

}
