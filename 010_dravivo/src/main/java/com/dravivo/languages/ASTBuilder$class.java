/*
 * Static helpers that take an ASTBuilder and turn the RecognitionExceptions collected by ANTLR
 * recognizers into one DravivoRuntimeException. The public processRecognitionExceptions walks the
 * recognizers in list order and passes each one's errors to processIfAny. processIfAny does
 * nothing for an empty list; otherwise it calls the private overload, which builds the message and
 * throws. That throw ends the walk, so only the first recognizer with errors is reported and later
 * ones are never inspected.
 */
package com.dravivo.languages;

import com.dravivo.languages.parsers.IExceptionRecognizer;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

import org.antlr.runtime.BaseRecognizer;
import org.antlr.runtime.RecognitionException;

import scala.Predef$;
import scala.Serializable;
import scala.collection.JavaConversions$;
import scala.collection.Seq;
import scala.runtime.BoxedUnit;

public abstract class ASTBuilder$class {
	public static void processRecognitionExceptions(final ASTBuilder builder, final String inputString, final scala.collection.immutable.List<IExceptionRecognizer> recognizerList) {
		recognizerList.foreach(new scala.runtime.AbstractFunction1<IExceptionRecognizer, BoxedUnit>() { public BoxedUnit apply(IExceptionRecognizer p) {
			// Each recognizer's java.util list of errors becomes an immutable Scala list, so
			// processIfAny can test its size and iterate it.
			processIfAny(builder, p, JavaConversions$.MODULE$.asScalaBuffer(p.getRecognitionExceptions()).toList(), inputString);
			return BoxedUnit.UNIT;
		}});
	}
	
	/**
	 * Never returns normally: it always ends by throwing a DravivoRuntimeException whose message
	 * lists every collected error.
	 */
	private static void processRecognitionExceptions(final ASTBuilder builder, String inputString, final BaseRecognizer recognizer,	scala.collection.immutable.List<RecognitionException> list) {
		// The header quotes the whole input, e.g. input "a +" gives "Input 'a +' could not be
		// parsed"; each error then appends one line to this same builder.
		final scala.collection.mutable.StringBuilder sb = new scala.collection.mutable.StringBuilder(
			new scala.collection.immutable.StringOps(Predef$.MODULE$.augmentString("Input '%s' could not be parsed")).format((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{inputString}))
		);
		
		// Function object that appends one line per exception to sb$1, taking the text after the
		// position prefix from formatMessage and the recognizer's token names.
		@SuppressWarnings("serial")
		final class ErrorLineAppender extends scala.runtime.AbstractFunction1<RecognitionException, scala.collection.mutable.StringBuilder> implements Serializable {
			private final ASTBuilder $outer;
			private final BaseRecognizer recognizer$1;
			private final scala.collection.mutable.StringBuilder sb$1;
			
			public final scala.collection.mutable.StringBuilder apply(final RecognitionException ex) {
				return sb$1.$plus$plus$eq(new scala.collection.immutable.StringOps(Predef$.MODULE$.augmentString("\nError on line %s character %s: %s")).format((Seq) Predef$.MODULE$.genericWrapArray(new Object[]{ex.line, ex.charPositionInLine, ASTBuilder$class.formatMessage($outer, ex, this.recognizer$1.getTokenNames(), this.recognizer$1)})));
			}
			
			public ErrorLineAppender(final ASTBuilder builder, final BaseRecognizer recognizer$1, final scala.collection.mutable.StringBuilder sb$1) {
				this.$outer = builder;
				this.recognizer$1 = recognizer$1;
				this.sb$1 = sb$1;
			}
		}
		list.foreach(new ErrorLineAppender(builder, recognizer, sb));
		throw new DravivoRuntimeException(sb.toString());
	}

	public static final void processIfAny(ASTBuilder  astBuilder, IExceptionRecognizer parser, scala.collection.immutable.List<RecognitionException> list, String inputString) {
		if (list.size() > 0) {
			// The cast requires each IExceptionRecognizer passed here to also be an ANTLR
			// BaseRecognizer, or a ClassCastException is thrown in place of the parse error.
			processRecognitionExceptions(astBuilder, inputString, (BaseRecognizer)parser, list);
		}
	}

	/**
	 * Supplies the text of each error line by deferring to ANTLR's BaseRecognizer.getErrorMessage
	 * with the given token-name table.
	 */
	public static final String formatMessage(ASTBuilder  astBuilder, RecognitionException ex, String[] arrayOfString, BaseRecognizer parser) {
		return parser.getErrorMessage(ex, arrayOfString);
	}

	// Trait initializer; ASTBuilder has no state to set up.
	public static void $init$(ASTBuilder builder) {
	}
}
