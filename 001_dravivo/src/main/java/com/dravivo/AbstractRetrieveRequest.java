/*
 * Holds the settings that retrieval requests share: the schema, the result type, a count flag,
 * security flags, an access-rights bit mask, a rights-only flag and a query timeout, all behind
 * plain accessors. Access rights are added with a bitwise OR rather than replaced. copyRequest
 * moves one request's settings onto another through the interface methods.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public abstract class AbstractRetrieveRequest implements IGetRequest
{
	private IRetrievalSchema retrievalSchema;
	private ResultType resultType;
	private boolean retrieveCount;
	private boolean securityDisabled;
	/**
	 * Bit mask built up by setAccessRightsToRetrieve; it stays 0 until some right is added.
	 */
	private int accessRights;
	private boolean doNotRestrictResults;
	private boolean retrieveOnlyRights;
	private int queryTimeout;

	@Override
	public IRetrievalSchema getRetrievalSchema()
	{
		return retrievalSchema;
	}

	@Override
	public void setRetrievalSchema(IRetrievalSchema aRetrievalSchema)
	{
		this.retrievalSchema = aRetrievalSchema;
	}

	@Override
	public ResultType getResultType()
	{
		return resultType;
	}

	@Override
	public void setResultType(ResultType aResultType)
	{
		this.resultType = aResultType;
	}

	@Override
	public void setRetrieveCount(boolean flag)
	{
		this.retrieveCount = flag;
	}

	@Override
	public boolean shouldRetrieveCount()
	{
		return this.retrieveCount;
	}

	@Override
	public boolean isSecurityDisabled()
	{
		return securityDisabled;
	}

	@Override
	public void setSecurityDisabled(boolean obj)
	{
		securityDisabled = obj;
	}

	@Override
	public boolean mustRetrieveAccessRight(int right)
	{
		// True only when every bit of right is set in the mask. E.g. mask 5 with right 4 gives
		// true, while right 6 gives 5 & 6 = 4 and so false; a right of 0 always yields true.
		return (accessRights & right) == right;
	}

	@Override
	public boolean mustRetrieveAllAccessRights()
	{
		// An empty mask, where nothing was requested, and a mask with all four low bits set (15)
		// both count as retrieving every right.
		return accessRights == 0 || accessRights == 15;
	}

	@Override
	public void setAccessRightsToRetrieve(int ... rights)
	{
		// Each argument is ORed into the existing mask, so earlier rights are kept and cannot be
		// cleared here; a null array leaves the mask unchanged.
		if (rights != null)
		{
			for (int right : rights)
				this.accessRights |= right;
		}
	}

	@Override
	public int getAccessRightsToRetrieve()
	{
		return accessRights;
	}

	/**
	 * Works only through IGetRequest getters and setters, so source and target may be any
	 * implementations.
	 */
	public static void copyRequest(IGetRequest r, IGetRequest result)
	{
		result.setRetrievalSchema(r.getRetrievalSchema());
		result.setResultType(r.getResultType());
		result.setRetrieveCount(r.shouldRetrieveCount());
		result.setSecurityDisabled(r.isSecurityDisabled());
		// Because setting accumulates, copying onto a request that already has rights combines the two
		// masks. This copy does not include the do-not-restrict-by-security flag.
		result.setAccessRightsToRetrieve(r.getAccessRightsToRetrieve());
		result.setRetrieveOnlyRights(r.mustRetrieveOnlyRights());
		result.setQueryTimeout(r.getQueryTimeout());
	}

	@Override
	public boolean doNotRestrictResultsBySecurity()
	{
		return this.doNotRestrictResults;
	}

	@Override
	public void setDoNotRestrictResultsBySecurity(boolean doNotRestrict)
	{
		this.doNotRestrictResults = doNotRestrict;
	}

	@Override
	public final boolean mustRetrieveOnlyRights()
	{
		return this.retrieveOnlyRights;
	}

	@Override
	public final void setRetrieveOnlyRights(boolean obj)
	{
		this.retrieveOnlyRights = obj;
	}

	@Override
	public int getQueryTimeout()
	{
		return this.queryTimeout;
	}

	@Override
	public void setQueryTimeout(int value)
	{
		this.queryTimeout = value;
	}

	public RetrieveRequest createRetrieval(IContext context) throws ConnectionBusException
	{
		// The base implementation always throws UnsupportedOperationException, so a caller needs a
		// type that overrides it.
		throw new UnsupportedOperationException();
	}
}
