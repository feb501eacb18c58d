/*
 * Lets models with an optional end-time string be read and updated the same way.
 */
package app.interview.model;

import org.jetbrains.annotations.Nullable;

public interface HasEndTime {
  @Nullable
  String getEndTime();
  void setEndTime(@Nullable String endTime);
}
