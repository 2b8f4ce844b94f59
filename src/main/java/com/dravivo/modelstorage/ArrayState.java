package com.dravivo.modelstorage;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * While inside an array 
 */
class ArrayState extends ModelBuilderState {
	
	private String arrayName;
	private ModelElement container;
	private List<Object> array;
	
	/**
	 * Children of the array are attached to the array's container, not to the array itself.
	 */
	public ArrayState(ModelBuilder builder, String arrayName, ModelElement container) {
		super(builder);
		
		this.arrayName = arrayName;
		this.container = container;
		
		this.array = Lists.newArrayList();
	}

	@Override
	public void gotPrimitive(String key, Object value) {
		// The key is ignored; array items are positional, so only the value is kept.
		array.add(value);
	}

	@Override
	public void objectStart(String elementType) {		
		// goto child state
		getBuilder().enterInitObjectState(elementType, container);
	}
	
	@Override
	public void processElement(String childPropertyName, ModelElement obj) {
		// called by child state after it has initialized 
		array.add(obj);
	}	

	/**
	 * Hands the collected items, in read order, back to the builder under arrayName.
	 */
	@Override
	public void arrayDone() {
		// notify container that we're done with reading the array
		getBuilder().leaveArrayState(arrayName, array);		
	}

}
