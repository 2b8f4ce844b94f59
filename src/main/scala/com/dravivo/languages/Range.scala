package com.dravivo.languages

/**
 * Start and end character index of a piece of parsed input, such as a variable reference.
 */
case class Range(start: Int, end: Int)
