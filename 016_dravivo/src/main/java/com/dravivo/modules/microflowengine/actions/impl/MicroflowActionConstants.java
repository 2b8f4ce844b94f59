/*
 * Shared string keys for the microflow engine: the names of the action types, the parameter keys
 * that each kind of action reads, and the variable names the engine places in a microflow's scope.
 * Fields of an interface are implicitly public static final, so these are compile-time constants,
 * and the engine classes import them statically.
 */
package com.dravivo.modules.microflowengine.actions.impl;

public interface MicroflowActionConstants {
	
	/**
	 * Action type identifiers. Each value is the name by which one kind of microflow activity is
	 * selected.
	 */
	String JAVA_ACTION = "JavaAction";
	String SUB_MICROFLOW = "SubMicroflow";
	String DOWNLOAD_FILE = "DownloadFile";
	String SEND_TEXT_MESSAGE = "SendTextMessage";
	String SHOW_FORM = "ShowForm";
	String CLOSE_FORM = "CloseForm";
	String ADD_VALIDATION_FEEDBACK = "AddValidationFeedback";
	String CALL_WEBSERVICE = "CallWebservice";
	String IMPORT_XML = "ImportXML";
	String AGGREGATE = "Aggregate";
	String AGGREGATE_DATABASE = "AggregateUsingDatabase";
	String LIST_OPERATION = "ListOperation";
	String CHANGE_LIST = "ChangeList";
	String CREATE = "Create";
	String CREATE_AND_CHANGE = "CreateAndChange";
	String CHANGE = "Change";
	String COMMIT = "Commit";
	String DELETE = "Delete";
	String RETRIEVE_FROM_CACHE = "RetrieveFromCache";
	String RETRIEVE_BY_XPATH = "RetrieveByXPath";
	String CAST = "Cast";
	String ROLLBACK = "Rollback";
	String CREATE_OR_CHANGE_VARIABLE = "CreateOrChangeVariable";
	String GATEWAY = "Gateway";
	String NESTED_LOOPED_MICROFLOW = "NestedLoopedMicroflow";
	String ITERABLE_ELEMENT_VARIABLE_NAME = "IterableElementVariableName";
	String LOG_MESSAGE = "LogMessage";
	
	/*** Microflow action parameters ***/

	String ACTION_NAME = "actionName";
	
	// Java actions
	String JAVA_ACTION_PARAMETERS = "javaActionParameters";
	
	// Sub microflows
	String PARAMETER_MAPPING = "parameterMapping";
	
	// Web service actions
	String RETURN_TYPE = "returnType";
	String SOAP_REQUEST_INFO = "wsdlTargetNamespace";
	String WSDL_TARGET_NAMESPACE = "wsdlTargetNamespace";
	String RESULT_HANDLING = "resultHandling";
	String WSDL_FILE_NAME = "wsdlFileName";
	
	// Import XML actions
	String PARAMETER_VARIABLE_NAME = "parameterVariableName";
	String RETURN_VALUE_MAPPING = "returnValueMapping";
	String USE_HTTP_AUTHENTICATION = "useHttpAuthentication";
	String MAPPING_IDENTIFIER = "mappingIdentifier";
	
	// Aggregate actions
	String AGGREGATE_FUNCTION = "aggregateFunction";
	String ATTRIBUTE_NAME = "attributeName";
	String OBJECT_TYPE = "objectType";
	String XPATH_CONSTRAINT = "xpathConstraint";
	
	// List operations
	String CHANGE_LIST_ACTIONTYPE = "changeListActiontype";
	String EXPRESSION = "expression";
	String LIST_OPERATION_TYPE = "listOperationType";
	
	// Commit
	String COMMIT_TYPE = "commitType";
	String CHANGES = "changes";
	String REFRESH_IN_CLIENT = "refreshInClient";
	
	// Retrieval
	String FROM_CACHE = "fromCache";
	String META_OBJECT = "metaObject";
	String SORT = "sort";
	String SINGLE_OBJECT = "singleObject";
	String ASSOCIATION_NAME = "associationName";
	String LIMIT_EXPRESSION = "limitExpression";
	String OFFSET_EXPRESSION = "offsetExpression";
	
	// Create variable
	String DATA_TYPE = "dataType";
	String VARIABLE_NAME = "variableName";
	String INITIAL_VALUE = "initialValue";
	
	// Gateway
	String EXCLUSIVE_SPLIT_TYPE = "exclusiveSplitType";
	String RULE_EXPRESSION = "ruleExpression";
	String MICROFLOW_STRUCTURE_NAME = "microflowStructure";
	
	// Log message
	String LEVEL = "level";
	String NODE = "node";
	String INCLUDE_LATEST_STACKTRACE = "includeLatestStackTrace";

	/*** End of microflow action parameters ***/

	// Other
	String GATEWAY_OUTPUT_VARIABLE_NAME = "$gatewayOutput";
	/**
	 * The microflow constructor fills this variable with the session's object, but only when the
	 * context has a session.
	 */
	String CURRENT_SESSION_VARIABLE_NAME = "currentSession";
	String CURRENT_USER_VARIABLE_NAME = "currentUser";
	String LATEST_ERROR = "latestError";
	String LATEST_SOAP_FAULT = "latestSoapFault";
}
