/*
 * Base class for the lexers: an ANTLR runtime lexer that also implements IExceptionRecognizer,
 * passing input and shared state straight through.
 */
package com.dravivo.languages.parsers;

import org.antlr.runtime.CharStream;
import org.antlr.runtime.RecognizerSharedState;

public abstract class Lexer extends org.antlr.runtime.Lexer implements IExceptionRecognizer {
  
    public Lexer() {
    }

    public Lexer(CharStream input, RecognizerSharedState state) {
        super(input, state);
    }

}
