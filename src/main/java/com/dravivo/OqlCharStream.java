package com.dravivo;

import org.antlr.runtime.ANTLRStringStream;

/**
 * The characters of one OQL query text, read by the {@link OqlLexer}. Keywords are matched without
 * regard to case by the parser, so the text is kept as given.
 */
public class OqlCharStream extends ANTLRStringStream
{
	public OqlCharStream(String text)
	{
		super(text);
	}
}
