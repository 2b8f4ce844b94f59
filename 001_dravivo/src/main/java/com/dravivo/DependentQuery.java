/*
 * Holds one node of a tree of queries: the main query, an optional count query and further
 * queries, the child dependents, and the request, schema, name and ids used with them. Execution
 * state is attached later as futures for the running queries and the finished result. The lists
 * are created on first add, so getQueries, getDependents and getFutures return null until then.
 * Equality looks only at the main query and the dependents.
 */
package com.dravivo;

import com.dravivo.connectionbus.retrieve.query.oql.SelectQuery;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;

import org.apache.commons.lang3.SystemUtils;

public class DependentQuery
{
  private SelectQuery query;
  private SelectQuery countQuery;
  /**
   * Null until addQuery is first called.
   */
  private List<SelectQuery> queries;
  /**
   * Child nodes; toString, equals and hashCode all recurse into them.
   */
  private List<DependentQuery> dependents;
  private boolean root;
  private String name;
  private IGetRequest request;
  private Future<DataSetImpl> future;
  private List<Future<DataSetImpl>> futures;
  private DataSetImpl result;
  private Set<UUID> ids;

  private IRetrievalSchema schema;

  public SelectQuery getQuery()
  {
    return this.query;
  }

  public void setQuery(SelectQuery query)
  {
    this.query = query;
  }

  public final SelectQuery getCountQuery()
  {
    return this.countQuery;
  }

  public final void setCountQuery(SelectQuery countQuery)
  {
    this.countQuery = countQuery;
  }

  public void addQuery(SelectQuery query)
  {
    if (this.queries == null)
    {
      this.queries = new ArrayList<SelectQuery>();
    }

    this.queries.add(query);
  }

  public List<SelectQuery> getQueries()
  {
    return this.queries;
  }

  public List<DependentQuery> getDependents()
  {
    return this.dependents;
  }

  /**
   * Appends the queries in argument order; a call with no arguments still creates the empty list.
   */
  public void addDependents(DependentQuery... queries)
  {
    if (this.dependents == null)
    {
      this.dependents = new ArrayList<DependentQuery>();
    }

    for (DependentQuery query : queries)
    {
      this.dependents.add(query);
    }
  }

  /**
   * Prints the query, then each dependent on its own line inside braces, recursively, so nested
   * levels appear as nested brace blocks.
   */
  public String toString()
  {
    StringBuilder builder = new StringBuilder();

    if (this.query != null)
    {
      builder.append(this.query);
    }

    if (this.dependents != null && this.dependents.size() > 0)
    {
      builder.append(SystemUtils.LINE_SEPARATOR);
      builder.append("Dependent queries:");
      builder.append(SystemUtils.LINE_SEPARATOR);
      builder.append('{');

      for (DependentQuery query : this.dependents)
      {
        builder.append(SystemUtils.LINE_SEPARATOR);
        builder.append(query.toString());
      }

      builder.append(SystemUtils.LINE_SEPARATOR);
      builder.append('}');
    }

    return builder.toString();
  }

  /**
   * Combines only dependents and query, matching equals; results, futures, ids and the other
   * fields are left out.
   */
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = prime * result + (this.dependents == null ? 0 : this.dependents.hashCode());
    result = prime * result + (this.query == null ? 0 : this.query.hashCode());
    return result;
  }

  /**
   * result starts true and any differing field sets it to false, so two nodes are equal when query
   * and dependents are each equal or both null.
   */
  public boolean equals(Object obj)
  {
    boolean result = true;

    if (this == obj)
    {
      result = true;
    }
    else if (obj == null)
    {
      result = false;
    }
    else if (getClass() != obj.getClass())
    {
      result = false;
    }
    else
    {
      DependentQuery other = (DependentQuery) obj;

      if (this.dependents == null)
      {
        if (other.dependents != null)
        {
          result = false;
        }
      }
      else if (!this.dependents.equals(other.dependents))
      {
        result = false;
      }

      if (this.query == null)
      {
        if (other.query != null)
        {
          result = false;
        }
      }
      else if (!this.query.equals(other.query))
      {
        result = false;
      }
    }

    return result;
  }

  public final boolean isRoot()
  {
    return this.root;
  }

  public final void setRoot(boolean root)
  {
    this.root = root;
  }

  public final IGetRequest getRequest()
  {
    return this.request;
  }

  public final void setRequest(IGetRequest request)
  {
    this.request = request;
  }

  public Future<DataSetImpl> getFuture()
  {
    return this.future;
  }

  public List<Future<DataSetImpl>> getFutures()
  {
    return this.futures;
  }

  /**
   * The first future goes into future and every later one is appended to futures, so the full set
   * is future plus futures.
   */
  public void addFuture(Future<DataSetImpl> future)
  {
    if (this.future == null)
    {
      this.future = future;
    }
    else
    {
      if (this.futures == null)
      {
        this.futures = new ArrayList<Future<DataSetImpl>>();
      }

      this.futures.add(future);
    }
  }

  public DataSetImpl getResult()
  {
    return this.result;
  }

  public void setResult(DataSetImpl result)
  {
    this.result = result;
  }

  public final Set<UUID> getIds()
  {
    return this.ids;
  }

  public final void setIds(Set<UUID> ids)
  {
    this.ids = ids;
  }

  public final String getName()
  {
    return this.name;
  }

  public final void setName(String name)
  {
    this.name = name;
  }

  public IRetrievalSchema getSchema()
  {
    return this.schema;
  }

  public void setSchema(IRetrievalSchema schema)
  {
    this.schema = schema;
  }
}
