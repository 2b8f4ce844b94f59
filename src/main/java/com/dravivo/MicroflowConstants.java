/*
 * String constants shared by the microflow engine classes: the first group names activity kinds
 * and the second names attribute keys. Interface fields are implicitly public, static and final,
 * so each one is a compile-time constant that callers can use in switch labels and that is inlined
 * into their class files, which means changing a value requires recompiling those callers.
 */
package com.dravivo;

/**
 *         Constants that are used in the Microflow Engine classes
 */
public interface MicroflowConstants {

    // Activity IDs
	public static final String javaAction = "JavaAction";
	/**
	 * Each activity value mostly repeats its constant's name in upper camel case.
	 */
	public static final String subMicroflow = "SubMicroflow";
	public static final String downloadFile = "DownloadFile";
	public static final String sendTextMessage = "SendTextMessage";
	public static final String showForm = "ShowForm"; 
	public static final String closeForm = "CloseForm"; 
	public static final String addValidationFeedback = "AddValidationFeedback"; 
	public static final String callWebservice = "CallWebservice"; 
	/**
	 * The value spells "XML" in capitals, unlike the constant's name, and string comparison is
	 * case sensitive.
	 */
	public static final String importXml = "ImportXML";
	public static final String aggregate = "Aggregate";
	public static final String aggregateUsingDatabase = "AggregateUsingDatabase";
	public static final String listOperation = "ListOperation";
	public static final String changeList = "ChangeList";
	public static final String create = "Create";
	public static final String createAndChange = "CreateAndChange";
	public static final String change = "Change";
	public static final String commit = "Commit";
	public static final String delete = "Delete";
	public static final String retrieveFromCache = "RetrieveFromCache";
	public static final String retrieveByXPath = "RetrieveByXPath";
	public static final String cast = "Cast";
	public static final String rollback = "Rollback";
	public static final String createVariable = "CreateVariable";
	public static final String changeVariable = "ChangeVariable";
	public static final String gateway = "Gateway";
	public static final String nestedLoopedMicroflow = "NestedLoopedMicroflow";
	public static final String iterableElementVariableName = "IterableElementVariableName";
	public static final String logMessage = "LogMessage";
	
	
	// Attribute Keys
	public static final String actionNameKey = "actionName";
	/**
	 * Attribute key values mostly repeat the constant name without its "Key" suffix.
	 */
	public static final String javaActionParametersKey = "javaActionParameters";
	public static final String parameterMappingKey = "parameterMapping";
	public static final String returnTypeKey = "returnType";
	public static final String wsdlTargetNamespaceKey = "wsdlTargetNamespace";
	/**
	 * Holds the same string as wsdlTargetNamespaceKey, so both constants address one and the same
	 * key.
	 */
	public static final String wsdlTargetNamespaceAltKey = "wsdlTargetNamespace";
	public static final String resultHandlingKey = "resultHandling";
	public static final String wsdlFileNameKey = "wsdlFileName";
	public static final String parameterVariableNameKey = "parameterVariableName";
	public static final String returnValueMappingKey = "returnValueMapping";
	public static final String useHttpAuthenticationKey = "useHttpAuthentication";
	public static final String mappingIdentifierKey = "mappingIdentifier";
	public static final String aggregateFunctionKey = "aggregateFunction";
	public static final String attributeNameKey = "attributeName";
	public static final String objectTypeKey = "objectType";
	public static final String xpathConstraintKey = "xpathConstraint";
	/**
	 * The value ends in "Actiontype" with a lowercase t, unlike the constant's name; lookups must
	 * use the exact string.
	 */
	public static final String changeListActionTypeKey = "changeListActiontype";
	public static final String expressionKey = "expression";
	public static final String listOperationTypeKey = "listOperationType";
	public static final String commitTypeKey = "commitType";
	public static final String changesKey = "changes";
	public static final String refreshInClientKey = "refreshInClient";
	public static final String fromCacheKey = "fromCache";
	public static final String metaObjectKey = "metaObject";
	public static final String sortKey = "sort";
	public static final String singleObjectKey = "singleObject";
	public static final String associationNameKey = "associationName";
	public static final String limitExpressionKey = "limitExpression";
	public static final String offsetExpressionKey = "offsetExpression";
	public static final String dataTypeKey = "dataType";
	public static final String variableNameKey = "variableName";
	public static final String initialValueKey = "initialValue";
	public static final String exclusiveSplitTypeKey = "exclusiveSplitType";
	public static final String ruleExpressionKey = "ruleExpression";
	public static final String microflowStructureKey = "microflowStructure";
	public static final String levelKey = "level";
	public static final String nodeKey = "node";
	/**
	 * Holds an attribute key even though its name lacks the Key suffix.
	 */
	public static final String includeLatestStackTrace = "includeLatestStackTrace";
	
	/**
	 * The only value here that begins with "$", which keeps it apart from every other key.
	 */
	public static final String gatewayOutputKey = "$gatewayOutput";
	
	/**
	 * Set apart from the attribute keys above; each of these values repeats its constant name
	 * minus the Key suffix.
	 */
	public static final String currentUserKey = "currentUser";
	public static final String latestErrorKey = "latestError";
	public static final String latestSoapFaultKey = "latestSoapFault";

}
