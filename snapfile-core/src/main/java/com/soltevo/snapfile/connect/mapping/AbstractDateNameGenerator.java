/*
 * Builds connection names in the form identifier_timestamp_count. The timestamp is GMT time
 * formatted as yyyyMMddHHmmssSS. The count is a per-source counter kept in this instance's map.
 * Subclasses reuse the date string and the counter, and can override the identifier.
 */
package com.soltevo.snapfile.connect.mapping;

import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

abstract class AbstractDateNameGenerator<T extends StorageComponent> implements NameGenerator<T> {

  /**
   * Map of generated name counters keyed by source component
   */
  private Map<T, Integer> nameGenerationCountMap = new HashMap<>();

  @Override
  public String generateConnectedName(ConnectMappings mappings, T sourceComponent, Snapshot snapshot) {
    // For example, a source whose absolute identifier is "lun1" gets "lun1_<timestamp>_0" on its
    // first call and "lun1_<timestamp>_1" on the next.
    return String.format("%s_%s_%d", getIdentifier(sourceComponent), getCurrentDateString(),
        getAndIncrementConnectionCount(sourceComponent));
  }

  /**
   * Returns the stored count and stores count + 1, so the first call for a source returns 0.
   * Sources are matched by their equals and hashCode.
   */
  protected int getAndIncrementConnectionCount(T sourceComponent) {
    Integer count = nameGenerationCountMap.get(sourceComponent);
    if (count == null) {
      count = 0;
    }

    nameGenerationCountMap.put(sourceComponent, count + 1);

    return count;
  }

  protected String getCurrentDateString() {
    // In SimpleDateFormat "SS" is milliseconds with at least two digits: 5 ms gives "05" but 123
    // ms gives "123", so the string is 16 or 17 digits long.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSS");
    return removeInvalidChars(
        formatter.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime()));
  }

  /**
   * Removes characters that are invalid for filer names.
   * 
   * @param generatedName a generated name
   * @return the name with invalid characters removed
   */
  protected String removeInvalidChars(final String generatedName) {
    return generatedName.replaceAll("[\\+\\:\\/\\-]", "");
  }

  protected String getIdentifier(T sourceComponent) {
    return sourceComponent.getAbsoluteIdentifier();
  }

}
