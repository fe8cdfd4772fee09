package vdcs.util.time;

import java.util.Calendar;
import java.util.Date;

/**
 * 每日时间迭代器
 */
public class utilDailyIterator implements iDailyIterator {

    /**
     * Default time zone and locale; day steps follow local calendar days, so a DST day can be 23
     * or 25 hours long.
     */
    private final java.util.Calendar calendar = java.util.Calendar.getInstance();

    /**
     * 构造一个新的DailyIterator
     * @param hourOfDay 一天中的小时 (24小时制)
     * @param minute 小时后的分钟数
     * @param second 分钟后的秒数
     * @param startDate 开始日期
     */
    public utilDailyIterator(final int hourOfDay, final int minute, final int second, final Date startDate) {
        // The start date's day is kept, then its time of day is overwritten with the target time,
        // truncated to whole seconds.
        calendar.setTime(startDate);
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(java.util.Calendar.MINUTE, minute);
        calendar.set(java.util.Calendar.SECOND, second);
        calendar.set(java.util.Calendar.MILLISECOND, 0);

        // If the target time today is at or after the start, step back one day so the first next()
        // lands on today; otherwise the first next() gives tomorrow.
        if (!calendar.getTime().before(startDate)) {
            // 今天的时间大于起始日期的时间，因此回到昨天，以便为下一步调用next()检索到今天
            calendar.add(java.util.Calendar.DAY_OF_MONTH, -1);
        }
    }

    /**
     * 构造一个新的DailyIterator，从当前时间开始
     * @param hourOfDay 一天中的小时 (24小时制)
     * @param minute 小时后的分钟数
     * @param second 分钟后的秒数
     */
    public utilDailyIterator(final int hourOfDay, final int minute, final int second) {
        // Starts from the moment of construction, so a target time equal to now is still returned
        // first by next().
        this(hourOfDay, minute, second, new Date());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Date next() {
        // Each call advances the shared calendar by one day, so results depend on how many times
        // next() was called before.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }
}
