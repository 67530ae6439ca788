/*
 * Unchecked exception thrown by option getters that parsing does not support.
 */
package com.melvetia.codebraces.jsptools.extractor.jasper;

public class NotImplementedException extends RuntimeException {
}
