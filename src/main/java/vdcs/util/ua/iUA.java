/*
 * Abstract base that gives subclasses a public rc string and a numeric id.
 */
package vdcs.util.ua;

public abstract class iUA {
	public String rc = "";
	public long id = 0;
}
