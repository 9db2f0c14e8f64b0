/*
 * Reads date-format, start-date, time-step and periodicity parameters, then maps each input row to
 * a new output row that carries only column 0 of the input. Only the overload that takes an
 * IEnumerable works; the single-row transform throws. readCommonEvents parses groups of events
 * from the stream: a group count, then for each group a name and an event count, and for each
 * event a size that must be 3 followed by three ints.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;
import com.dorralin.common.v1_4_14.time.CommonEvent;
import com.dorralin.common.v1_4_14.tuple.Tuple;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public class HISTREG extends BaseTransformer {

  private static final long serialVersionUID = 1L;

  private String dateFormat;
  private long startDate;
  private int ttsPeriod;
  private Tuple<Integer, String> timeStep;
  private Tuple<Integer, String> periodicity;
  private Map<String, Set< CommonEvent>> commonEvents;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    // Tuple.create evaluates its arguments left to right, so each tuple's int is read before its
    // string, as the stream order requires.
    validatedSerialVersionUID(serialVersionUID, dis);
    dateFormat = dis.readString();
    startDate = dis.readLong();
    timeStep = Tuple.create( dis.readInt(), dis.readString());
    periodicity = Tuple.create(dis.readInt(), dis.readString());
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) {
    // Always throws, so callers must use the IEnumerable overload.
    throw new UnsupportedOperationException("Not Supported");
  }

  @Override
  public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> out) {
    return in.map(row -> {
      // Each row gets a fresh structure from the supplier; only index 0 is set, and every other
      // entry keeps whatever value the supplier gave it.
      BaseDataStructure result = out.get();
      result.d.set(0, row.d.get(0));
      return result;
    });
  }

  /**
   * Groups are stored by name with HashMap.put, so a repeated group name replaces the earlier
   * group's events.
   */
  static Map<String, Set<CommonEvent>> readCommonEvents(DRDataInputStream dis) throws IOException {
    Map<String, Set<CommonEvent>> results = new HashMap<>();
    int size = dis.readInt();
    for (int groupIndex = 0; groupIndex < size; groupIndex++) {
      String groupName = dis.readString();
      int eventsNumber = dis.readInt();
      Set<CommonEvent> events = new HashSet<>();
      for (int eventIndex = 0; eventIndex < eventsNumber; eventIndex++) {
        int commonEventParamsSize = dis.readInt();
        // Any size other than 3 throws and stops parsing partway through the stream.
        if (commonEventParamsSize != 3) {
          throw new UnsupportedOperationException("Common events used to be characterized by 3 values, while [" + commonEventParamsSize + "] were received.");
        }
        CommonEvent commonEvent = new CommonEvent(dis.readInt(), dis.readInt(), dis.readInt());
        events.add(commonEvent);
      }
      results.put(groupName, events);
    }
    return results;
  }
}
