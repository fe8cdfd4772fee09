/*
 * Declares an empty public class with no fields or methods.
 */
package vdcs.util.code;

public class utilMatcher{
}
