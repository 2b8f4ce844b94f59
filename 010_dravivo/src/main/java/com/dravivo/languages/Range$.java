/*
 * Factory and extractor for Range values: apply builds a Range from start and end, and the Object
 * overload unboxes both arguments to int for generic two-argument callers. unapply splits a Range
 * back into its (start, end) pair and returns None for null.
 */
package com.dravivo.languages;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.Tuple2$mcII$sp;
import scala.runtime.AbstractFunction2;
import scala.runtime.BoxesRunTime;

@SuppressWarnings("serial")
public final class Range$ extends AbstractFunction2<Object, Object, Range> implements Serializable {
	public static Range$ MODULE$;

	static {
		new Range$();
	}
	
	public final String toString() {
		return "Range";
	}
	
	public Range apply(int start, int end) {
		return new Range(start, end);
	}
	
	public Option<Tuple2<Object, Object>> unapply(Range range) {
		if (range == null) {
			return (Option)None$.MODULE$;
		} else {
			return new Some<Tuple2<Object, Object>>(new Tuple2$mcII$sp(range.start(), range.end()));
		}
	}
	
	/**
	 * Makes deserialization yield the existing MODULE$ instead of a second instance.
	 */
	private Object readResolve() {
		return Range$.MODULE$;
	}
	
	private Range$() {
		MODULE$ = this;
	}
	
	public Object apply(Object v1, Object v2) {
		return apply(BoxesRunTime.unboxToInt(v1), BoxesRunTime.unboxToInt(v2));
	}
}
