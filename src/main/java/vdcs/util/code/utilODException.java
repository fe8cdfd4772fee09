/*
 * Declares a checked exception type with no members of its own.
 */
package vdcs.util.code;

/**
 * The serial warning is suppressed because no serialVersionUID is declared.
 */
@SuppressWarnings("serial")
public class utilODException extends Exception{
}
