package com.dravivo;

import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Top level interface that flags an object as being an expression. It has a name, an alias, a type and an optional operator.
 */
public interface Expression {
	
	/**
	 * Shared immutable empty set for expressions that reference no members; adding to it throws.
	 */
	static final Set<AssociationReference> EMPTY_MEMBERS = Collections.unmodifiableSet(new HashSet<AssociationReference>(0));
	
	public enum Operator {
		ADDITION, SUBTRACTION, MULTIPLICATION, DIVISION, MODULO, EXPONENTIATION, BITAND, BITOR;
		
		/**
		 * Returns null for any symbol not listed. Upper-casing with a fixed locale keeps matching
		 * the same on any default locale. A null symbol throws NullPointerException.
		 */
		public static Operator fromSymbol(String sym) {
			Operator result = null;
			sym = sym.toUpperCase(Locale.ENGLISH);
			if (sym.equals("+")) result = ADDITION;
			else if (sym.equals("-")) result = SUBTRACTION;
			else if (sym.equals("*")) result = MULTIPLICATION;
			else if (sym.equals("/")) result = DIVISION;
			else if (sym.equals("%")) result = MODULO;
			else if (sym.equals("^")) result = EXPONENTIATION;
			else if (sym.equals("&")) result = BITAND;
			else if (sym.equals("|")) result = BITOR;
			return result;
		}
		
		/**
		 * Inverse of fromSymbol: each constant prints as the symbol that parses back to it.
		 */
		public String toString() {
			String symbol = "";
			if (this == ADDITION) symbol = "+";
			else if (this == SUBTRACTION) symbol = "-";
			else if (this == MULTIPLICATION) symbol = "*";
			else if (this == DIVISION) symbol = "/";
			else if (this == MODULO) symbol = "%";
			else if (this == EXPONENTIATION) symbol = "^";
			else if (this == BITAND) symbol = "&";
			else if (this == BITOR) symbol = "|";
			
			return symbol;
		}
	};
	
	/**
	 * @return the internal name for this {@linkplain Expression}.
	 *
	 * @see #setAlias(String alias)
	 * @see #getAlias()
	 */
	String getName(); 
	
	/** 
	 * @return the primitive type of the data represented by this object. 
	 */
	IMetaPrimitive.PrimitiveType getPrimitiveType();
	
	/**
	 * @return the user-set name of this expression, or null if none was set.  
	 */
	String getAlias();
	
	/**
	 * @param alias the name to set for this expression.
	 */
	void setAlias(String alias);
	
	/**
	 * Null when the expression carries no operator.
	 */
	Expression.Operator getOperator();
	
	void setOperator(Expression.Operator operator);
	
	/**
	 * @return a copy of this Expression.
	 */
	Expression copy();
	
	/**
	 * Returns a unique set of associations from all members in this expression. 
	 * May return null if the set could not be determined.
	 * @return set of {@linkplain AssociationReference}'s, or null
	 */
	Set<AssociationReference> getMembers();
}
