/*
 * Singleton factory and extractor for SchemaInfo, shaped like a Scala case-class companion: apply
 * builds a record from an id and SQL text, and unapply splits one back into an (id, sql) pair.
 */
package com.dravivo;

import scala.None$;
import scala.Option;
import scala.Serializable;
import scala.Some;
import scala.Tuple2;
import scala.runtime.AbstractFunction2;
import scala.runtime.BoxesRunTime;

public final class CurrentSQLCommandCompanion extends
		AbstractFunction2<Object, String, SchemaInfo> implements Serializable {

	public static CurrentSQLCommandCompanion MODULE$;

	@Override
	public final String toString() {
		return "CurrentSQLCommand";
	}

	public SchemaInfo apply(int id, String sql) {
		return new SchemaInfo(id, sql);
	}

	/**
	 * A null record gives None; any other record gives Some of a pair with the id boxed as an
	 * Integer.
	 */
	public Option<Tuple2<Object, String>> unapply(SchemaInfo pe) {
		return (pe == null) ? (Option) None$.MODULE$
				: (Option) new Some(new Tuple2(BoxesRunTime.boxToInteger(pe.id()), pe.sql()));
	}

	/**
	 * Deserialization replaces any copy that is read with MODULE$, so only one shared instance
	 * exists.
	 */
	private Object readResolve() {
		return CurrentSQLCommandCompanion.MODULE$;
	}

	@Override
	public SchemaInfo apply(Object id, String sql) {
		return apply(BoxesRunTime.unboxToInt(id), sql);
	}

	static {
		new CurrentSQLCommandCompanion();
	}

	private CurrentSQLCommandCompanion() {
		CurrentSQLCommandCompanion.MODULE$ = this;
	}
}
