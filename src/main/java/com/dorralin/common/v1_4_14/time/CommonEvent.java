package com.dorralin.common.v1_4_14.time;

import java.io.Serializable;
import java.util.Objects;

/**
 * A recurring event: a day of week (Calendar numbering, 1 = Sunday), an hour of day and a minute of
 * hour. A negative value means the field is absent.
 */
public class CommonEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int dayOfWeek;
    private final int hourOfDay;
    private final int minuteOfHour;

    public CommonEvent(int dayOfWeek, int hourOfDay, int minuteOfHour) {
        this.dayOfWeek = dayOfWeek;
        this.hourOfDay = hourOfDay;
        this.minuteOfHour = minuteOfHour;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public int getHourOfDay() {
        return hourOfDay;
    }

    public int getMinuteOfHour() {
        return minuteOfHour;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CommonEvent)) {
            return false;
        }
        CommonEvent other = (CommonEvent) o;
        return dayOfWeek == other.dayOfWeek && hourOfDay == other.hourOfDay && minuteOfHour == other.minuteOfHour;
    }

    @Override
    public int hashCode() {
        return Objects.hash(dayOfWeek, hourOfDay, minuteOfHour);
    }

    @Override
    public String toString() {
        return "CommonEvent[dayOfWeek=" + dayOfWeek + ", hourOfDay=" + hourOfDay + ", minuteOfHour=" + minuteOfHour + "]";
    }
}
