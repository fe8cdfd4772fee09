/*
 * Exception that keeps an optional root cause and returns it from getCause. All three
 * printStackTrace overloads end in the PrintWriter one, which prints the cause with a "Caused by:
 * " prefix only when the static check found no getCause method on Throwable.
 */
package vdcs.util.mail.email;

import java.io.PrintStream;
import java.io.PrintWriter;

public class EmailException extends Exception
{
  static final long serialVersionUID = 5550674499282474616L;

  private final Throwable rootCause;
  private static final boolean JDK_SUPPORTS_NESTED;

  static {
    boolean flag = false;
    try {
      // Reflective probe run once at class load: if Throwable declares getCause, the runtime
      // prints causes itself, so the flag stays true and the manual cause printing is skipped.
      Throwable.class.getDeclaredMethod("getCause");
      flag = true;
    }
    catch (NoSuchMethodException ex)
    {
    }
    JDK_SUPPORTS_NESTED = flag;
  }

  public EmailException()
  {
    this.rootCause = null;
  }

  public EmailException(String msg)
  {
    super(msg);
    this.rootCause = null;
  }

  public EmailException(Throwable rootCause)
  {
    // A null cause gives a null message rather than failing on the dereference.
    super(rootCause == null ? null : rootCause.getMessage());
    this.rootCause = rootCause;
  }

  public EmailException(String msg, Throwable rootCause)
  {
    super(msg);
    this.rootCause = rootCause;
  }

  @Override
  public Throwable getCause()
  {
    return this.rootCause;
  }

  @Override
  public void printStackTrace()
  {
    printStackTrace(System.err);
  }

  @Override
  public void printStackTrace(PrintStream out)
  {
    // Locking the stream keeps this trace from interleaving with other threads' output; the writer
    // is flushed but not closed, so the stream stays usable.
    synchronized (out) {
      PrintWriter pw = new PrintWriter(out, false);
      printStackTrace(pw);

      pw.flush();
    }
  }

  @Override
  public void printStackTrace(PrintWriter out)
  {
    synchronized (out) {
      super.printStackTrace(out);
      if (this.rootCause != null){
        if (!JDK_SUPPORTS_NESTED) {
          out.print("Caused by: ");
          this.rootCause.printStackTrace(out);
        }
      }
    }
  }
}
