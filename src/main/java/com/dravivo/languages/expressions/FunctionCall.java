package com.dravivo.languages.expressions;

import com.dravivo.model.settings.ModelModelSettings;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * The numeric functions of the expression language that FunctionCallExpr does not evaluate
 * itself: abs, ceil, floor, max, min, pow, round, floatsEqual, currenciesEqual, parseFloat and
 * formatFloat. Whole numbers are Long, floats Double and decimals BigDecimal; decimal results
 * use the model's decimal MathContext. Also the number helpers Expr and BinaryExpr use.
 */
public final class FunctionCall {

	private FunctionCall() {
	}

	/**
	 * Evaluates the named function on already evaluated arguments; an unknown name throws.
	 */
	public static Object apply(String functionName, ModelModelSettings settings, IContext context, List<Object> parameters) throws ParseException {
		MathContext mathContext = settings.getDecimalMathContext();
		switch (functionName) {
		case "max":
			return evaluateMax(parameters);
		case "min":
			return evaluateMin(parameters);
		case "abs":
			return evaluateAbs(parameters.get(0));
		case "floor":
			return toBigDecimal(parameters.get(0)).setScale(0, RoundingMode.FLOOR).longValue();
		case "ceil":
			return toBigDecimal(parameters.get(0)).setScale(0, RoundingMode.CEILING).longValue();
		case "round":
			return evaluateRound(parameters, mathContext);
		case "pow":
			return evaluatePow(parameters.get(0), parameters.get(1), mathContext);
		case "floatsEqual":
		case "currenciesEqual":
			return evaluateDoublesEqual(parameters);
		case "parseFloat":
			return evaluateParseFloat(parameters);
		case "formatFloat":
			// String.valueOf turns a null format into the text "null" rather than passing null on.
			return new DecimalFormat(String.valueOf(parameters.get(1))).format(((Number) parameters.get(0)).doubleValue());
		default:
			throw new DravivoRuntimeException("Unknown function '" + functionName + "'");
		}
	}

	/**
	 * Widens a number to BigDecimal: Long and Integer exactly, Double through its decimal text so
	 * 0.1 stays 0.1. Anything else, null included, throws.
	 */
	public static BigDecimal toBigDecimal(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		} else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		} else if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		throw new DravivoRuntimeException("Value '" + value + "' is not a number");
	}

	/**
	 * The widest type among the values, ranked Long < Decimal < String: whole numbers count as
	 * Long, BigDecimal and floats as Decimal, other types are ignored. None when a value is null or
	 * no value has one of these types.
	 */
	static Expr.PrimitiveType getMaxPrimitiveType(List<Object> values) {
		Expr.PrimitiveType type = null;
		for (Object value : values) {
			Expr.PrimitiveType valueType = null;
			if (value == null) {
				return Expr.PrimitiveType.None;
			} else if (isWhole(value)) {
				valueType = Expr.PrimitiveType.Long;
			} else if (value instanceof Number) {
				valueType = Expr.PrimitiveType.Decimal;
			} else if (value instanceof String) {
				valueType = Expr.PrimitiveType.String;
			}
			if (valueType != null && (type == null || valueType.compareTo(type) > 0)) {
				type = valueType;
			}
		}
		return type == null ? Expr.PrimitiveType.None : type;
	}

	private static boolean isWhole(Object value) {
		return value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte;
	}

	private static boolean anyDecimal(List<Object> values) {
		for (Object value : values) {
			if (value instanceof BigDecimal) {
				return true;
			}
		}
		return false;
	}

	private static boolean allWhole(List<Object> values) {
		for (Object value : values) {
			if (!isWhole(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Dates give the latest date; otherwise a decimal argument makes the result a BigDecimal,
	 * whole numbers only give a Long, and any float gives a Double.
	 */
	@SuppressWarnings("unchecked")
	private static Object evaluateMax(List<Object> parameters) {
		if (parameters.get(0) instanceof Date) {
			Date max = null;
			for (Date item : (List<Date>) (List<?>) parameters) {
				if (max == null || item.after(max)) {
					max = item;
				}
			}
			return max;
		} else if (anyDecimal(parameters)) {
			BigDecimal max = toBigDecimal(parameters.get(0));
			for (Object item : parameters) {
				max = max.max(toBigDecimal(item));
			}
			return max;
		} else if (allWhole(parameters)) {
			long max = ((Number) parameters.get(0)).longValue();
			for (Object item : parameters) {
				max = Math.max(max, ((Number) item).longValue());
			}
			return max;
		} else {
			double max = ((Number) parameters.get(0)).doubleValue();
			for (Object item : parameters) {
				max = Math.max(max, ((Number) item).doubleValue());
			}
			return max;
		}
	}

	@SuppressWarnings("unchecked")
	private static Object evaluateMin(List<Object> parameters) {
		if (parameters.get(0) instanceof Date) {
			Date min = null;
			for (Date item : (List<Date>) (List<?>) parameters) {
				if (min == null || item.before(min)) {
					min = item;
				}
			}
			return min;
		} else if (anyDecimal(parameters)) {
			BigDecimal min = toBigDecimal(parameters.get(0));
			for (Object item : parameters) {
				min = min.min(toBigDecimal(item));
			}
			return min;
		} else if (allWhole(parameters)) {
			long min = ((Number) parameters.get(0)).longValue();
			for (Object item : parameters) {
				min = Math.min(min, ((Number) item).longValue());
			}
			return min;
		} else {
			double min = ((Number) parameters.get(0)).doubleValue();
			for (Object item : parameters) {
				min = Math.min(min, ((Number) item).doubleValue());
			}
			return min;
		}
	}

	private static Object evaluateAbs(Object value) {
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).abs();
		} else if (isWhole(value)) {
			return Math.abs(((Number) value).longValue());
		}
		return Math.abs(((Number) value).doubleValue());
	}

	/**
	 * Without digits, or with zero digits, the result is a Long rounded half up (2.5 gives 3).
	 * With digits a decimal is rounded with the model's rounding mode and stays a BigDecimal; a
	 * float is rounded half even and stays a Double.
	 */
	private static Object evaluateRound(List<Object> parameters, MathContext mathContext) {
		Object value = parameters.get(0);
		int digits = parameters.size() > 1 ? ((Number) parameters.get(1)).intValue() : 0;
		if (digits == 0) {
			return toBigDecimal(value).setScale(0, RoundingMode.HALF_UP).longValue();
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).setScale(digits, mathContext.getRoundingMode());
		}
		return toBigDecimal(value).setScale(digits, RoundingMode.HALF_EVEN).doubleValue();
	}

	/**
	 * A decimal base with a whole exponent is computed exactly within the model's MathContext;
	 * everything else is computed as doubles, so pow(2, 3) gives 8.0.
	 */
	private static Object evaluatePow(Object base, Object exponent, MathContext mathContext) {
		if (base instanceof BigDecimal && isWhole(exponent)) {
			return ((BigDecimal) base).pow(((Number) exponent).intValue(), mathContext);
		}
		return Math.pow(((Number) base).doubleValue(), ((Number) exponent).doubleValue());
	}

	/**
	 * Values are equal when they match after scaling by 10^decimals and rounding; with 2 decimals,
	 * 1.004 and 1.001 both become 100 and compare equal.
	 */
	private static Object evaluateDoublesEqual(List<Object> parameters) {
		double value1 = ((Number) parameters.get(0)).doubleValue();
		double value2 = ((Number) parameters.get(1)).doubleValue();
		double decimals = ((Number) parameters.get(2)).longValue();
		double cutoff = Math.pow(10, decimals);
		return Math.round(value1 * cutoff) == Math.round(value2 * cutoff);
	}

	/**
	 * parseFloat(text), parseFloat(text, default) which gives the default when the text is not a
	 * number, or parseFloat(text, pattern) with a DecimalFormat pattern.
	 */
	private static Object evaluateParseFloat(List<Object> parameters) throws ParseException {
		String value = String.valueOf(parameters.get(0));
		if (parameters.size() == 1) {
			return Double.parseDouble(value);
		}
		Object second = parameters.get(1);
		if (second instanceof String) {
			return new DecimalFormat((String) second).parse(value).doubleValue();
		}
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return second;
		}
	}
}
