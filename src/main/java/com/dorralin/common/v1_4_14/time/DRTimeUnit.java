package com.dorralin.common.v1_4_14.time;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;

/**
 * The unit of a time-series model's time step, as its stream names it ("DAY" in "[1,DAY]").
 * Steps are taken on the UTC calendar, so months and years have their calendar lengths.
 */
public enum DRTimeUnit {
    MILLISECOND(ChronoUnit.MILLIS, 1),
    SECOND(ChronoUnit.SECONDS, 1),
    MINUTE(ChronoUnit.MINUTES, 1),
    HOUR(ChronoUnit.HOURS, 1),
    DAY(ChronoUnit.DAYS, 1),
    WEEK(ChronoUnit.WEEKS, 1),
    MONTH(ChronoUnit.MONTHS, 1),
    QUARTER(ChronoUnit.MONTHS, 3),
    YEAR(ChronoUnit.YEARS, 1);

    private final ChronoUnit unit;
    private final int multiplier;

    DRTimeUnit(ChronoUnit unit, int multiplier) {
        this.unit = unit;
        this.multiplier = multiplier;
    }

    /** Any other name throws IllegalArgumentException. */
    public static DRTimeUnit getEnum(String value) {
        for (DRTimeUnit timeUnit : values()) {
            if (timeUnit.name().equals(value)) {
                return timeUnit;
            }
        }
        throw new IllegalArgumentException("Unknown time unit [" + value + "].");
    }

    /** The epoch-millisecond time count units of this kind after epochMillis. */
    public long add(long epochMillis, int count) {
        return Instant.ofEpochMilli(epochMillis).atOffset(ZoneOffset.UTC)
                .plus((long) count * multiplier, unit).toInstant().toEpochMilli();
    }
}
