package com.dravivo.integration;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.InputStream;
import java.util.List;

/**
 * Deals with integrating external data with a Dravivo entity.
 *
 * The three methods of this class handle most common use-cases when importing or
 * exporting data to Dravivo entities.
 * To use this class on entities you need to specify four attributes:
 * <ul>
 * <li>Content (String) : this attribute will be used as the actual external data content. This
 * data content should be readable and writeable by other external Systems.
 * The syntax of this data should be defined within the formatter
 * <li>Format (String) : this attribute should always contain the same value. This is used to identify
 * the formatter which should be used when transforming the content to the
 * Dravivo entity or the other way around.
 * <li>FileID (String) : this attribute should contain the fileid when it was received through a HTTP POST
 * handler. Setting this attribute makes the system still remember the corresponding
 * file that was uploaded.
 * <li>hasContents (Boolean) : this attribute indicates whether objects contain any attachments.
 * </ul>
 *
 * Available formatters:
 * <ul>
 * <li>EXCEL_SIMPLE : should be used in combination with two files with extensions .xls and .xlsx
 * Works with the most simple row layout, this is comma-separated values.
 * </ul>
 *
 * Formatter Arguments:
 * Formatter should be used in combination with the Arguments attribute to retrieve the desired
 * layout of the data content. The syntax for arguments is described with the formatter.
 * In case of the EXCEL_SIMPLE formatter the following argument names are used as a syntax.
 *
 * {columnArgumentName}_{entityAttributeName}_{variableType}+value
 *
 * columnArgumentName : this is the column name (A,B,C,D) or realization in the first row of
 *    the excel Sheet
 * entityAttributeName : is the attribute name of the according entity attribute
 * variableType : boolean, integer, dateTimeString, autoNumber, currency, enumeration
 * it is possible to set the header row name, this is done by adding to the columnArgumentName the
 * realization +value. Be aware that these header row names should be unique. Beware for the head
 * row name error, when the system might find an column with the column name (A,B,C,D) which could
 * lead to a dysfunctional case. It is not advised to name header fields like this.
 *
 * Examples for Arguments Attribute
 * Name_Age_integer,Career_Career_enumeration,Payment_Payment_autoNumber+Amount_CurrencyUnit,
 * Description_SalaryInfo_dateTimeString,Ignore_IgnoreAttr_autoNumber
 *
 * Be aware: these questions marks suggest a newline
 * B_Name_autoNumber+your Name_IBAN,
 * B_IBAN,
 * C_AmountPaidMonthly_autoNumber+AmountPaidMonthly_Amount_CurrencyUnit
 *
 * You can write comments in the arguments as following:
 * A_AttributeName_attributeType_enumCaption=1=Caption1,2=Caption2,3=Caption3
 */

public interface Integration {

	/**
	 * Imports the given stream of data and parses it into objects.
	 *
	 * @param ctx the context to use
	 * @param inputStream The stream to read from.
	 * @param string The format name for parsing.
	 * @param mo The template object to use
	 * @param maxResults the maximum number of objects to return
	 * @param useCallback boolean indication whether a callback microflow should be
	 *			activated with the objects to be imported
	 *
	 * @return a list of IDravivoObject instances for the imported objects
	 */
	List<IDravivoObject> importStream(IContext ctx, InputStream inputStream, String string, IDravivoObject mo,
			int maxResults, boolean useCallback);

	/**
	 * Like importStream, but without max results/object limitation
	 */
	default List<IDravivoObject> importStream(IContext ctx, InputStream inputStream, String string, IDravivoObject mo,
			boolean useCallback) {
		// Passes -1 as maxResults to mean no limit on the number of imported objects.
		return this.importStream(ctx, inputStream, string, mo, -1, useCallback);
	}


	/**
	 * Exports the given object to a data stream of the given format.
	 *
	 * @param ctx
	 * @param string
	 * @param mo
	 * @param generateHeader
	 *
	 * @return a stream containing the generated content with the object formatted in the given format.
	 */
	InputStream exportStream(IContext ctx, String string, IDravivoObject mo, boolean generateHeader);

}
