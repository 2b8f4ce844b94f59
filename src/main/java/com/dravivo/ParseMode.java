/*
 * Selects the pass of the model parse: STRUCTURE first creates and caches elements, and CONTENTS
 * reuses them and checks fields.
 */
package com.dravivo;

public enum ParseMode {

    STRUCTURE,
    CONTENTS;

}
