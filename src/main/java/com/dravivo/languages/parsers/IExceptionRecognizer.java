package com.dravivo.languages.parsers;

import java.util.List;

import org.antlr.runtime.RecognitionException;

/**
 * A lexer or parser that collects its recognition errors instead of printing them, so the
 * AST builders can report them all at once after a parse.
 */
public interface IExceptionRecognizer {

	List<RecognitionException> getRecognitionExceptions();
}
