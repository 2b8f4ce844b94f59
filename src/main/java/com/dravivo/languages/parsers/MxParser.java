/*
 * Base class for the expression parsers: an ANTLR runtime parser that also implements
 * IExceptionRecognizer, with constructors passing stream and optional shared state through.
 */
package com.dravivo.languages.parsers;

import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognizerSharedState;
import org.antlr.runtime.TokenStream;

public abstract class MxParser extends Parser implements IExceptionRecognizer {

	public MxParser(TokenStream input) {
		super(input);
	}

	public MxParser(TokenStream input, RecognizerSharedState state) {
		super(input, state);
	}

}
