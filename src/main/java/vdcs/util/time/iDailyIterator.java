package vdcs.util.time;

import java.util.Date;

/**
 * Yields successive occurrences of a time of day; each call to next() moves forward.
 */
public interface iDailyIterator {

    /**
     * @return a {@link java.util.Date} object representing the date and time of the next occurrence
     */
    public Date next();
}
