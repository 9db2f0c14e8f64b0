/*
 * Decides whether a timestamp matches any of a set of recurring calendar events. The constructor
 * collects the values the events give for day of week, hour of day and minute of hour, skipping
 * negative ones. isValid then converts the timestamp with the calendar from TimeUtils. It accepts
 * the timestamp if any of the three fields falls in its set.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.time.CommonEvent;
import com.dorralin.common.v1_4_14.time.TimeUtils;
import com.dorralin.common.v1_4_14.util.DRLogger;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommonEventValidator implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DRLogger log = DRLogger.getInstance();
    /**
     * Null when the constructor received an empty list, which makes isValid accept every
     * timestamp.
     */
    private Map<CommonEventType, Set<Integer>> commonEventTypeValues;

    public CommonEventValidator(List<CommonEvent> commonEvents) {
        log.log("CommonEventValidator()");
        if (commonEvents.isEmpty()) {
            return;
        }

        commonEventTypeValues = new EnumMap<>(CommonEventType.class);
        for (CommonEventType commonEventType : CommonEventType.values()) {
            commonEventTypeValues.put(commonEventType, new HashSet<>());
        }

        for (CommonEvent commonEvent : commonEvents) {
            log.log("commonEvent: " + commonEvent);
            // A negative value means the event does not constrain that field. A field's set can
            // stay empty, and then that field matches nothing.
            if (commonEvent.getDayOfWeek() >= 0) {
                commonEventTypeValues.get(CommonEventType.DAY_OF_WEEK).add(commonEvent.getDayOfWeek());
            }
            if (commonEvent.getHourOfDay() >= 0) {
                commonEventTypeValues.get(CommonEventType.HOUR_OF_DAY).add(commonEvent.getHourOfDay());
            }
            if (commonEvent.getMinuteOfHour() >= 0) {
                commonEventTypeValues.get(CommonEventType.MINUTE_OF_HOUR).add(commonEvent.getMinuteOfHour());
            }
        }
    }

    public boolean isValid(Long timestamp) {
        boolean result = true;
        if (commonEventTypeValues != null) {
            result = false;

            // valid if any event type matches (OR logic)
            for (var eventTypeValues : commonEventTypeValues.entrySet()) {
                // Example: events give hour 9 and day of week 2. A timestamp at 09:30 then passes
                // through the hour set even when its day differs. Day-of-week values follow
                // Calendar's numbering, where Sunday is 1.
                int valueToCheck = eventTypeValues.getKey().getCalendarFieldValue(timestamp);

                if (eventTypeValues.getValue().contains(valueToCheck)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    private enum CommonEventType {
        DAY_OF_WEEK(Calendar.DAY_OF_WEEK),
        HOUR_OF_DAY(Calendar.HOUR_OF_DAY),
        MINUTE_OF_HOUR(Calendar.MINUTE);

        private final int calendarField;

        CommonEventType(int calendarField) {
            this.calendarField = calendarField;
        }

        /**
         * Fetches a calendar from TimeUtils on each call, so the zone and locale come from there.
         * A null timestamp fails on unboxing.
         */
        int getCalendarFieldValue(Long timestamp) {
            Calendar calendar = TimeUtils.getCalendar();
            calendar.setTimeInMillis(timestamp);
            return calendar.get(calendarField);
        }
    }
}
