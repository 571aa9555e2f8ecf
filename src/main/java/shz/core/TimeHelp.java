/*
 * Holds the system default zone's offset, computed once at class load from the offset in effect at
 * that moment, so a later daylight-saving switch does not change it.
 */
package shz.core;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;

/** 时间辅助类 */
public final class TimeHelp {

  private TimeHelp() {
    throw new IllegalStateException();
  }

  /** 系统默认时区的偏移 */
  public static final ZoneOffset ZONE_OFFSET = ZoneId.systemDefault().getRules().getOffset(Instant.now());
}
