package com.dravivo.languages

import com.dravivo.languages.parsers.IExceptionRecognizer
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

import org.antlr.runtime.BaseRecognizer
import org.antlr.runtime.RecognitionException

import scala.collection.JavaConversions._

/**
 * Turns the recognition errors that lexers and parsers collected into one exception.
 */
trait ASTBuilder {

  /**
   * Checks every recognizer in order and throws on the first one that reports any recognition
   * exceptions, so later recognizers are not examined after a failure.
   */
  def processRecognitionExceptions(inputString: String, recognizerList: List[IExceptionRecognizer]): Unit = {
    recognizerList.foreach(recognizer => processIfAny(recognizer, recognizer.getRecognitionExceptions.toList, inputString))
  }

  /**
   * Never returns normally: the message opens with the whole input, e.g. "Input 'a +' could not
   * be parsed", followed by one line per error in the order the recognizer recorded them.
   */
  private def processRecognitionExceptions(inputString: String, recognizer: BaseRecognizer, list: List[RecognitionException]): Unit = {
    val sb = new StringBuilder("Input '%s' could not be parsed".format(inputString))
    list.foreach { ex =>
      sb ++= "\nError on line %s character %s: %s".format(ex.line, ex.charPositionInLine,
        formatMessage(ex, recognizer.getTokenNames, recognizer))
    }
    throw new DravivoRuntimeException(sb.toString)
  }

  /**
   * An empty list means the parse succeeded and nothing is thrown. The recognizer must also be a
   * BaseRecognizer, or the cast fails.
   */
  final def processIfAny(recognizer: IExceptionRecognizer, list: List[RecognitionException], inputString: String): Unit = {
    if (list.size > 0) {
      processRecognitionExceptions(inputString, recognizer.asInstanceOf[BaseRecognizer], list)
    }
  }

  /**
   * Delegates to the recognizer so messages use its token names.
   */
  final def formatMessage(ex: RecognitionException, tokenNames: Array[String], recognizer: BaseRecognizer): String =
    recognizer.getErrorMessage(ex, tokenNames)
}
