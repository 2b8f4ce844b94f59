/*
 * Static helpers that give a Retriever its database lookup by identifiers, each taking the
 * retriever instance as first argument. $init$ stores a logger, connection bus and scheme manager
 * taken from the retriever's component through its setters. retrieveFromDatabase builds an entity
 * request with a schema from createRetrievalSchema, adds each id and sends it over the connection
 * bus. When one table comes back, it maps the rows to objects via buildObjects and buildObject.
 * The $default$ methods supply the values used when amount, offset or sort are left out.
 */
package com.dravivo.core.action.user;

import com.dravivo.ComponentNames;
import com.dravivo.core.objectmanagement.DravivoObject;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataSet;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IIdentifierGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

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
import scala.runtime.BoxesRunTime;

public abstract class Retriever$class {
  public static List retrieveFromDatabase (Retriever retriever, IContext context, List ids, long amount, long offset, Map sort) {
    // Any throwable from building or sending is rethrown unchanged through rethrow, without
    // wrapping.
    try {
      // An empty id list returns an empty list without creating or sending a request.
      if(ids.size() == 0) {
        return List$.MODULE$.empty();
      }

      IIdentifierGetRequest request = retriever.connectionBus().createIdentifierGetRequest();
      request.setResultType(ResultType.ENTITY);
      request.setRetrievalSchema(createRetrievalSchema(retriever, amount, offset, sort));

      // Every id is handed, one by one, to a closure built around this single request before the
      // request is sent.
      ids.foreach(new RetrieverAnonfunRetrieveFromDatabaseClosure(retriever, request));

      IDataSet dataSet = retriever.connectionBus().doRequest(context, request);

      List result;
      // Exactly one table yields objects, while zero or several tables are logged at debug level
      // and give an empty list rather than an error.
      switch(dataSet.getTables().size()) {
        case 1: result = buildObjects(retriever, context, dataSet).toList();
                break;
        default: retriever.logger().debug("Objects could not be retrieved for security reasons.");
                 result = List$.MODULE$.empty();
      }
      return result;
    } catch (Throwable e) { throw rethrow(e);
    }
  }
  
  /**
   * Default amount when none is given; the offset default below is the same -1.
   */
  public static long retrieveFromDatabase$default$3 (Retriever retriever) {
    return -1L;
  }
  
  public static long retrieveFromDatabase$default$4 (Retriever retriever) {
    return -1L;
  }
  
  /**
   * Leaving sort out means no sort expressions are added to the schema.
   */
  public static Map retrieveFromDatabase$default$5 (Retriever retriever) {
    return Predef$.MODULE$.Map().empty();
  }
  
  private static IRetrievalSchema createRetrievalSchema (Retriever retriever, long amount, long offset, Map sort) {
    final IRetrievalSchema schema = retriever.connectionBus().createRetrievalSchema();
    
    schema.setAmount(amount);
    schema.setOffset(offset);
    final class SortFunction extends AbstractFunction1<Tuple2<String, String>, ISortExpression> implements Serializable {
      public static final long serialVersionUID = 0L;
      private final IRetrievalSchema retrievalSchema;
      @Override
      public final ISortExpression apply (Tuple2<String, String> tuple) {
        if(tuple != null) {
          String attribute = tuple._1();
          String direction = tuple._2();
          // A null direction, or anything other than exactly "asc", sorts descending.
          return retrievalSchema.addSortExpression(attribute, "asc".equals(direction) ? ISortExpression.SortDirection.ASC : ISortExpression.SortDirection.DESC);
        }
        else {
          throw new MatchError(tuple);
        }
      }
      SortFunction (Retriever owner, IRetrievalSchema retrievalSchema) {
        super();
        this.retrievalSchema = retrievalSchema;
      }
    }
    ;
    final class NonNullFilter extends AbstractFunction1<Tuple2<String, String>, Object> implements Serializable {
      public static final long serialVersionUID = 0L;
      @Override
      public final Object apply (Tuple2<String, String> tuple) {
        return BoxesRunTime.boxToBoolean(tuple != null);
      }
      public NonNullFilter (Retriever owner) {
        super();
      }
    }
    ;
    // The filter skips null entries, so SortFunction only receives non-null pairs and its
    // MatchError branch is not reached from this call.
    sort.withFilter(new NonNullFilter(retriever)).foreach(new SortFunction(retriever, schema));
    
    return schema;
  }
  
  private static Buffer buildObjects (Retriever retriever, IContext context, IDataSet dataSet) {
    // Only the first table is read, and retrieveFromDatabase calls this only after checking that
    // there is exactly one.
    IDataTable table = (IDataTable) dataSet.getTables().get(0);
    final class RowToObjectMapper extends AbstractFunction1<IDataRow, DravivoObject> implements Serializable {
      public static final long serialVersionUID = 0L;
      private final Retriever owner;
      private final IContext rowContext;
      @Override
      public final DravivoObject apply (IDataRow row) {
        return Retriever$class.com$dravivo$core$action$user$Retriever$$buildObject(owner, rowContext, row);
      }
      public RowToObjectMapper (Retriever owner, IContext rowContext) {
        super();
        this.owner = owner;
        this.rowContext = rowContext;
      }
    }
    ;
    return (Buffer) JavaConversions$.MODULE$.asScalaBuffer(table.getRows()).map(new RowToObjectMapper(retriever, context), Buffer$.MODULE$.canBuildFrom());
  }
  
  public static DravivoObject com$dravivo$core$action$user$Retriever$$buildObject (Retriever retriever, IContext context, IDataRow row) {
    try {
      DravivoObject obj = retriever.schemeManager().getInstance(context, row);
      obj.setInitialState();
      return obj;
    } catch (Throwable e) { throw rethrow(e);
    }
  }
  
  public static void $init$ (Retriever retriever) {
    retriever.com$dravivo$core$action$user$Retriever$_setter_$logger_$eq(retriever.getComponent().core().getLogger(ComponentNames.CORE));
    retriever.com$dravivo$core$action$user$Retriever$_setter_$connectionBus_$eq(retriever.getComponent().connectionBus());
    retriever.com$dravivo$core$action$user$Retriever$_setter_$schemeManager_$eq(retriever.getComponent().schemeManager());
  }
  
  // Rethrows any throwable, checked or not, without declaring it
  private static <T extends Throwable> RuntimeException rethrow (Throwable throwable) throws T {
    // The unchecked cast to T lets a checked exception leave methods that do not declare it; the
    // RuntimeException return type is never produced and only lets callers write throw rethrow(e).
    throw (T) throwable;
  }
}
