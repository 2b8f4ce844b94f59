package com.dravivo.systemwideinterfaces.core.meta;

import java.util.List;
import java.util.UUID;

/*
 * Definition of an index for performance purpose, index on attributes or/and built-in system attributes 
 */
public interface IMetaObjectIndex {

	/*
	 * @return List of attributes with its ordering scheme (ascending or descending)  
	 */
	public List<? extends IMetaPrimitive> getAttributes();
	
	/**
	 * @return the model guid of this meta object index
	 */
	public UUID getModelGUID();
}
