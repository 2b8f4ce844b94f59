/*
 * Holds the settings of a get request in plain mutable fields behind the IGetRequest accessors,
 * with no checks on the values stored. copyRequestSettings moves these settings from one request
 * to another, as GetRequestRetriever does when it splits a large identifier request into batches.
 * A request can only be run by GetRequestRetriever through a subclass, because the base
 * createRequest throws.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusException;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IParameterMap;
import com.dravivo.systemwideinterfaces.connectionbus.requests.IRetrievalSchema;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ResultType;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;

public abstract class AbstractGetRequest implements IGetRequest {

	private IRetrievalSchema retrievalSchema;
	private ResultType resultType;
	private boolean retrieveCount;
	private IParameterMap parameters;
	private boolean securityDisabled;
	/**
	 * Bit mask of access rights. Each set call ORs its values in, so bits accumulate and this
	 * class never clears them; 0 means none was requested.
	 */
	private int accessRightsToRetrieve;
	private boolean doNotRestrictResultsBySecurity;
	private boolean retrieveOnlyRights;
	private int queryTimeout;

	@Override
	public IRetrievalSchema getRetrievalSchema() {
		return retrievalSchema;
	}

	@Override
	public void setRetrievalSchema(IRetrievalSchema schema) {
		retrievalSchema = schema;
	}

	@Override
	public ResultType getResultType() {
		return resultType;
	}

	@Override
	public void setResultType(ResultType resultType) {
		this.resultType = resultType;
	}

	@Override
	public void setRetrieveCount(boolean flag) {
		retrieveCount = flag;
	}

	@Override
	public boolean shouldRetrieveCount() {
		return retrieveCount;
	}

	public ParameterMapImpl createDefaultParameterMap() {
		return new ParameterMapImpl();
	}

	@Override
	public IParameterMap getParameters() {
		return parameters;
	}

	@Override
	public void setParameters(IParameterMap map) {
		parameters = map;
	}

	@Override
	public boolean isSecurityDisabled() {
		return securityDisabled;
	}

	@Override
	public void setSecurityDisabled(boolean disabled) {
		securityDisabled = disabled;
	}

	/**
	 * True only when every bit of right is in the mask. With mask 5 (bits 1 and 4), right 4 gives
	 * 5 & 4 = 4, so true, but right 6 gives 5 & 6 = 4, so false.
	 */
	@Override
	public boolean mustRetrieveAccessRight(int right) {
		return (accessRightsToRetrieve & right) == right;
	}

	/**
	 * A mask of 0, where no right was ever requested, counts as all rights, the same as the full
	 * mask.
	 */
	@Override
	public boolean mustRetrieveAllAccessRights() {
		// 15: all four access-right bits set
		return accessRightsToRetrieve == 0 || accessRightsToRetrieve == 15;
	}

	/**
	 * A null array leaves the mask unchanged. Setting 2 and then 4 yields 6, not 4, because
	 * earlier bits stay.
	 */
	@Override
	public void setAccessRightsToRetrieve(int... accessRightsToRetrieve) {
		if (accessRightsToRetrieve != null) {
			for (int right : accessRightsToRetrieve) {
				this.accessRightsToRetrieve |= right;
			}
		}
	}

	@Override
	public int getAccessRightsToRetrieve() {
		return accessRightsToRetrieve;
	}

	/**
	 * Copies each setting from source to target. The target shares the same schema and parameter
	 * map objects, and its access-right mask is OR-ed into whatever it already holds.
	 */
	public static void copyRequestSettings(IGetRequest source, IGetRequest target) {
		target.setRetrievalSchema(source.getRetrievalSchema());
		target.setResultType(source.getResultType());
		target.setRetrieveCount(source.shouldRetrieveCount());
		target.setParameters(source.getParameters());
		target.setSecurityDisabled(source.isSecurityDisabled());
		target.setAccessRightsToRetrieve(source.getAccessRightsToRetrieve());
		target.setRetrieveOnlyRights(source.mustRetrieveOnlyRights());
		target.setQueryTimeout(source.getQueryTimeout());
	}

	@Override
	public boolean doNotRestrictResultsBySecurity() {
		return this.doNotRestrictResultsBySecurity;
	}

	@Override
	public void setDoNotRestrictResultsBySecurity(boolean doNotRestrictResultsBySecurity) {
		this.doNotRestrictResultsBySecurity = doNotRestrictResultsBySecurity;
	}

	@Override
	public final boolean mustRetrieveOnlyRights() {
		return this.retrieveOnlyRights;
	}

	@Override
	public final void setRetrieveOnlyRights(boolean retrieveOnlyRights) {
		this.retrieveOnlyRights = retrieveOnlyRights;
	}

	@Override
	public int getQueryTimeout() {
		return this.queryTimeout;
	}

	@Override
	public void setQueryTimeout(int timeout) {
		this.queryTimeout = timeout;
	}

	/**
	 * Builds the DataGetRequest that GetRequestRetriever hands to its QueryMapper. This base
	 * version throws UnsupportedOperationException, so a request given to the retriever needs a
	 * subclass that overrides it.
	 */
	public DataGetRequest createRequest(IContext context) throws ConnectionBusException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Goes through createDefaultParameterMap, so a subclass overriding that method also changes
	 * the map type this returns.
	 */
	@Override
	public IParameterMap createParameterMap() {
		return createDefaultParameterMap();
	}

}
