/*
 * Turns parse errors recorded by ANTLR recognizers into one DravivoRuntimeException. Recognizers
 * are checked in list order; the first with a non-empty recognition-exception list causes a throw,
 * and since the throw leaves the foreach, later recognizers are not examined. The message starts
 * with the input name and gets one line per exception with its line number, character position and
 * ANTLR's error text.
 */
package com.dravivo.languages;

import com.dravivo.languages.parsers.IExceptionRecognizer;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.RecognitionException;

import scala.Predef$;
import scala.Serializable;
import scala.collection.JavaConversions$;
import scala.collection.immutable.List;
import scala.collection.immutable.StringOps;
import scala.runtime.AbstractFunction1;
import scala.runtime.BoxedUnit;

/**
 * Static implementations of the methods of the ASTBuilder trait.
 */
public abstract class ASTBuilder$class {

    /**
     * Returns normally only when no recognizer holds any recognition exceptions; name is used only
     * in the error message.
     */
    public static void processRecognitionExceptions(final ASTBuilder astBuilder, final String name, final List<IExceptionRecognizer> recognizers) {
        recognizers.foreach(new AbstractFunction1<IExceptionRecognizer, BoxedUnit>() {
            @Override
            public BoxedUnit apply(IExceptionRecognizer recognizer) {
                // The recognizer's Java list is converted to an immutable Scala list so the Scala
                // foreach in the appender can walk it.
                ASTBuilder$class.processIfPresent(astBuilder, recognizer, JavaConversions$.MODULE$.asScalaBuffer(recognizer.getRecognitionExceptions()).toList(), name);
                return BoxedUnit.UNIT;
            }
        });
    }

    /**
     * Always throws. All exceptions of one recognizer are gathered into a single
     * DravivoRuntimeException message, headed by the input name.
     */
    private static void processRecognitionExceptions(ASTBuilder astBuilder, String name, BaseRecognizer br, List<RecognitionException> exceptions) {
        StringBuilder sb = new StringBuilder((new StringOps(Predef$.MODULE$.augmentString("Input '%s' could not be parsed"))).format(Predef$.MODULE$.genericWrapArray(new Object[] { name })));

        ExceptionLineAppender exceptionLineAppender = new ExceptionLineAppender(astBuilder, br, sb);
        exceptions.foreach(exceptionLineAppender);
        throw new DravivoRuntimeException(sb.toString());
    }

    public static void $init$(final ASTBuilder builder) {
    }

    private static void processIfPresent(ASTBuilder astBuilder, IExceptionRecognizer recognizer, List<RecognitionException> exceptionList, String name) {
        // Empty lists are skipped so a recognizer without errors never throws.
        if(exceptionList.size() > 0) {
            // Each recognizer must also be a BaseRecognizer, since the cast supplies token names
            // and ANTLR's message formatting.
            processRecognitionExceptions(astBuilder, name, (BaseRecognizer) recognizer, exceptionList);
        }
    }

    private static String errorMessage(ASTBuilder astBuilder, RecognitionException re, String[] tokenNames, BaseRecognizer br) {
        return br.getErrorMessage(re, tokenNames);
    }

    /**
     * Every call appends one line to the shared StringBuilder, so applying it over the exceptions
     * builds the message in order.
     */
    private static class ExceptionLineAppender extends AbstractFunction1<RecognitionException, StringBuilder> implements Serializable {

        private final BaseRecognizer baseRecognizer;
        private final StringBuilder sb;
        private final ASTBuilder astBuilder;

        public ExceptionLineAppender(ASTBuilder astBuilder, BaseRecognizer baseRecognizer, StringBuilder stringBuilder) {
            this.astBuilder = astBuilder;
            this.baseRecognizer = baseRecognizer;
            sb = stringBuilder;
        }

        @Override
        public StringBuilder apply(RecognitionException re) {
            return sb.append((new StringOps(Predef$.MODULE$.augmentString("\nError on line %s character %s: %s"))).format(
                    Predef$.MODULE$.genericWrapArray(
                            new Object[] { Integer.valueOf(re.line), Integer.valueOf(re.charPositionInLine), errorMessage(astBuilder, re, baseRecognizer.getTokenNames(), baseRecognizer) }))
            );
        }
    }
}
