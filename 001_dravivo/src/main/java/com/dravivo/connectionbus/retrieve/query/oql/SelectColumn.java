/*
 * Defines the contract for anything that can appear in a select list: alias and unique name,
 * primitive type, an arithmetic or bitwise operator, and the columns to check for security. The
 * nested enum turns operator symbols into constants and back.
 */
package com.dravivo.connectionbus.retrieve.query.oql;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public interface SelectColumn {
	
	/**
	 * Location.setAccessToAll assigns this exact instance to mean access to everything. This is
	 * different from a null result, which getSecurityColumnNames documents as having no columns to
	 * check.
	 */
	public static final Set<SelectColumnInfo> EMPTY_SET = Collections.unmodifiableSet(new HashSet<SelectColumnInfo>(0));
	
	public static enum OperatorType
	{
		ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION, MODULO, EXPONENTIATION, BITAND, BITOR;

		/**
		 * Matches exactly one symbol and returns null for anything else, e.g. "%" gives MODULO and
		 * "x" gives null. Upper-casing with the English locale leaves these symbols unchanged.
		 */
		public static OperatorType parse(String str)
		{
			OperatorType ret = null;
			str = str.toUpperCase(Locale.ENGLISH);
			if (str.equals("+"))
			{
				ret = ADDITION;
			}
			else if (str.equals("-"))
			{
				ret = SUBTRACTION;
			}
			else if (str.equals("*"))
			{
				ret = MULTIPLICATION;
			}
			else if (str.equals("/"))
			{
				ret = DIVISION;
			}
			else if (str.equals("%"))
			{
				ret = MODULO;
			}
			else if (str.equals("^"))
			{
				ret = EXPONENTIATION;
			}
			else if (str.equals("&"))
			{
				ret = BITAND;
			}
			else if (str.equals("|"))
			{
				ret = BITOR;
			}
			return ret;
		}
		
		/**
		 * Gives back the symbol that parse accepts, so parse(op.toString()) returns op for every
		 * constant.
		 */
		public String toString() {
			String ret = "";
			if (this == ADDITION)
			{
				ret = "+";
			}
			else if (this == SUBTRACTION)
			{
				ret = "-";
			} else if (this == MULTIPLICATION)
			{
				ret = "*";
			}
			else if (this == DIVISION)
			{
				ret = "/";
			}
			else if (this == MODULO)
			{
				ret = "%";
			}
			else if (this == EXPONENTIATION)
			{
				ret = "^";
			}
			else if (this == BITAND)
			{
				ret = "&";
			}
			else if (this == BITOR)
			{
				ret = "|";
			}			return ret;
		}
	};
	
	SelectColumn clone();
	
	String getAlias();
	
	String getUniqueName();

	void setAlias(String alias);

	IMetaPrimitive.PrimitiveType getPrimitiveType();

	/**
	 * SelectColumnGroup.toString prints this operator in front of the group's parentheses.
	 */
	OperatorType getOperatorType();
	void setOperatorType(OperatorType operatorType);

	/**
	 * 
	 * Returns the columns that need to be checked for security for this column.
	 * @return null if there are no column names that may (must) be checked for security.
	 */
	Set<SelectColumnInfo> getSecurityColumnNames();}
