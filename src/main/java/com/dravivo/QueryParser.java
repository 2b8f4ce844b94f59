/*
 * Static entry points turn XPath or OQL text into a QueryExpression and, when trace logging is
 * enabled on the retrieve logger, log the text with its parsed result. XPath compilation is
 * delegated to XPathParser. OQL runs through a lexer, a token stream and an ANTLR parser. Both
 * errors the parser collects and errors it throws become a ConnectionBusRuntimeException carrying
 * the query text with each error's line, character position and message.
 */
package com.dravivo;

import com.dravivo.connectionbus.ConnectionBusRuntimeException;
import com.dravivo.core.component.ICore;
import com.dravivo.logging.ILogNode;

import java.util.List;

import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.apache.commons.lang3.SystemUtils;

/**
 * Utility class to parse XPath and OQL queries.
 */
public class QueryParser
{

	/**
	 * Parses a query in the XPath language
	 * 
	 * @param core
	 * @param xpathQuery
	 */
	public static QueryExpression parseXPath(ICore core, String xpathQuery)
	{
		QueryExpression result = XPathParser.compile(core, xpathQuery);

		ILogNode logger = core.getLogger("ConnectionBus_Retrieve");
		// The check skips building the formatted message when tracing is off.
		if (logger.isTraceEnabled())
		{
			logger.trace(String.format("Parsed XPath text query '%s' to %s", xpathQuery, result));
		}

		return result;
	}

	/**
	 * Parses a query in the OQL language
	 * 
	 * @param core
	 * @param text
	 */
	public static QueryExpression parseOql(ICore core, String text)
	{
		// Throws ConnectionBusRuntimeException on any parse error, so callers never receive a
		// partly parsed query.
		QueryExpression oqlSelect = parseOqlText(text);

		ILogNode logger = core.getLogger("ConnectionBus_Retrieve");
		if (logger.isTraceEnabled())
		{
			logger.trace(String.format("Parsed OQL text query '%s' to %s", text, oqlSelect));
		}

		return oqlSelect;
	}

	private static QueryExpression parseOqlText(String text)
	{
		OqlCharStream charStream = new OqlCharStream(text);
		OqlLexer lexer = new OqlLexer(charStream);

		CommonTokenStream tokens = new CommonTokenStream(lexer);
		OqlParser parser = new OqlParser(tokens);

		QueryExpression oqlSelect = null;
		try
		{
			// The parser can recover and return a result while recording errors, so the list is
			// checked after a normal return.
			oqlSelect = parser.parseQuery();
			// Any non-null list aborts, even one that is empty.
			if (parser.getParseErrors() != null)
			{
				final List<?> parseErrors = parser.getParseErrors();
				final StringBuilder builder = new StringBuilder();
				builder.append("OQL query cannot be parsed: " + text);
				for (final Object error : parseErrors)
				{
					builder.append(SystemUtils.LINE_SEPARATOR);
					builder.append("Error on line ").append(((RecognitionException) error).line);
					builder.append(" character ")
						.append(((RecognitionException) error).charPositionInLine);
					builder.append(": ");
					builder.append(
						parser.getErrorMessage(((RecognitionException) error), parser.getTokenNames()));
				}
				// Each collected error adds its own line to the message, so all recovered errors
				// are reported at once.
				throw new ConnectionBusRuntimeException(builder.toString());
			}

		}
		catch (RecognitionException e)
		{
			final StringBuilder builder = new StringBuilder();
			builder.append("OQL query cannot be parsed: " + text);
			builder.append(SystemUtils.LINE_SEPARATOR);
			builder.append("Error on line ").append(e.line);
			builder.append(" character ").append(e.charPositionInLine);
			builder.append(": ");
			builder.append(parser.getErrorMessage(e, parser.getTokenNames()));
			throw new ConnectionBusRuntimeException(builder.toString());
		}
		return oqlSelect;
	}
}
