/*
 * Holds the shared logic for objects implementing Retriever: setting up their logger, connection
 * bus and scheme manager, and loading objects by identifier. $init$ sets those three from the
 * component, and the other methods read them through retriever.logger(), connectionBus() and
 * schemeManager(). retrieveFromDatabase builds an identifier request whose retrieval schema comes
 * from amount, offset and sort, sends it, and maps each row of the single returned table to an
 * object through RowMapper and buildObject. The three retrieveFromDatabase$default$ methods supply
 * the values used when amount, offset or sort are left out.
 */
package com.dravivo.core.action.user;

import com.dravivo.LogNodes;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import scala.MatchError;
import scala.Predef$;
import scala.Serializable;
import scala.Tuple2;
import scala.collection.JavaConversions$;
import scala.collection.immutable.List;
import scala.collection.immutable.List$;
import scala.collection.immutable.Map;
import scala.collection.mutable.Buffer;
import scala.collection.mutable.Buffer$;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;
import scala.runtime.BoxesRunTime;

public abstract class Retriever$class
{
	public static void $init$(Retriever retriever) {

		retriever.com$dravivo$core$action$user$Retriever$_setter_$logger_$eq(retriever.getComponent().core().getLogger(LogNodes.RETRIEVER));
		retriever.com$dravivo$core$action$user$Retriever$_setter_$connectionBus_$eq(retriever.getComponent().connectionBus());
		retriever.com$dravivo$core$action$user$Retriever$_setter_$schemeManager_$eq(retriever.getComponent().schemeManager());
	}

	/**
	 * Default for amount, the third parameter of retrieveFromDatabase; $default$4 gives the same
	 * -1 for offset, and $default$5 gives an empty sort map.
	 */
	public static long retrieveFromDatabase$default$3(Retriever retriever) {
		return -1;
	}

	public static long retrieveFromDatabase$default$4(Retriever retriever) {
		return -1;
	}

	public static Map retrieveFromDatabase$default$5(Retriever retriever) {
		 return (Map)Predef$.MODULE$.<Tuple2<String, String>>Map().empty();
	}

	public static List retrieveFromDatabase(final Retriever retriever, IContext context, List ids, long amount, long offset, Map sort) {
		try {
			// An empty id list returns an empty list without contacting the connection bus.
			if(ids.size() == 0)
				return List$.MODULE$.empty();

			final IIdentifierGetRequest request = retriever.connectionBus().createIdentifierRequest();
			request.setResultType(ResultType.ENTITY);
			request.setRetrievalSchema(createRetrievalSchema(retriever, amount, offset, sort));

			// Every identifier is added to the one request, so all ids are fetched in a single
			// retrieve call.
			ids.foreach(new AbstractFunction1<IDravivoIdentifier, Object>() {
							private static final long serialVersionUID = 0L;
							@Override
							public final Object apply(IDravivoIdentifier id) {
								request.addIdentifier(id);
								return BoxedUnit.UNIT;
							}
						});

			IDataSet resultSet = retriever.connectionBus().retrieve(context, request);

			List objects;
			// Objects are built only when exactly one table comes back; zero or several tables are
			// logged and give an empty list, not an error.
			switch(resultSet.getTables().size()) {
				case 1:
					objects = buildObjects(retriever, context, resultSet).toList();
					break;
				default:
					retriever.logger().debug("Objects could not be retrieved for security reasons.");
					objects = List$.MODULE$.empty();
			}

			return objects;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static Buffer buildObjects(final Retriever retriever, final IContext context, IDataSet resultSet) {
		// Rows are mapped in order, one object per row, into a Scala buffer that the caller turns
		// into an immutable list.
		IDataTable table = (IDataTable)resultSet.getTables().get(0);
		return (Buffer)JavaConversions$.MODULE$.asScalaBuffer(table.getRows())
				.map(new Retriever$class.RowMapper(retriever, context), Buffer$.MODULE$.canBuildFrom());
	}

	public static DravivoObject com$dravivo$core$action$user$Retriever$$buildObject(Retriever retriever, IContext context, IDataRow row) {
		try {
			DravivoObject retObject = retriever.schemeManager().getInstance(context, row);
			// Every object built from a row gets its initial state before it reaches the result.
			retObject.setInitialState();
			return retObject;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	private static IRetrievalSchema createRetrievalSchema(Retriever retriever, long amount, long offset, Map sort) {
		IRetrievalSchema retrievalSchema = retriever.connectionBus().createRetrievalSchema();
		retrievalSchema.setAmount(amount);
		retrievalSchema.setOffset(offset);


		// NonNullFilter drops null entries before SortExpressionAdder sees them; withFilter is
		// lazy and is applied while foreach runs, and expressions are added in the map's iteration
		// order.
		sort.withFilter(new Retriever$class.NonNullFilter(retriever)).foreach(new Retriever$class.SortExpressionAdder(retriever, retrievalSchema));
		return retrievalSchema;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
		// declared RuntimeException is never returned, which lets callers write "throw
		// sneakyThrow(...)" to end the branch.
		throw (T) thrown;
	}

	/**
	 * Carries the retriever and context so that each row passed to apply becomes an object through
	 * buildObject.
	 */
	private static final class RowMapper extends AbstractFunction1<IDataRow, DravivoObject> implements Serializable {
		public static final long serialVersionUID = 0L;
		private final Retriever retriever;
		private final IContext context;

		RowMapper(Retriever retriever, IContext context) {
			this.retriever = retriever;
			this.context = context;
		}

		@Override
		public final DravivoObject apply(IDataRow row) {
			return com$dravivo$core$action$user$Retriever$$buildObject(retriever, context, row);
		}
	}

	// lets only non-null sort entries through
	private static final class NonNullFilter extends AbstractFunction1<Tuple2<String, String>, Object> implements Serializable {
		public static final long serialVersionUID = 0L;

		NonNullFilter(Retriever retriever) {}

		@Override
		public final Object apply(Tuple2<String, String> entry) {
			return BoxesRunTime.boxToBoolean(entry != null);
		}
	}

	private static final class SortExpressionAdder extends AbstractFunction1<Tuple2<String, String>, ISortExpression> implements Serializable {
		public static final long serialVersionUID = 0L;
		private final IRetrievalSchema retrievalSchema;

		SortExpressionAdder(Retriever retriever, IRetrievalSchema retrievalSchema) {
			this.retrievalSchema = retrievalSchema;
		}

		@Override
		public final ISortExpression apply(Tuple2<String, String> entry) {
			if (entry != null) {
				String attribute = entry._1();
				String direction = entry._2();
				// Only the exact text "asc" gives ascending; any other direction, including "ASC",
				// gives descending. The returned expression goes back to foreach, which discards
				// it.
				return retrievalSchema.addSortExpression(attribute,
						"asc".equals(direction) ? ISortExpression.SortDirection.ASC
						: ISortExpression.SortDirection.DESC);
			}
			// A null pair throws scala.MatchError holding the null entry.
			throw new MatchError(entry);
		}
	}
}
