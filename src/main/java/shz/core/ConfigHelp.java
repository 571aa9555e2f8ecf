/*
 * Treats a long as a set of 64 flag bits, where flag n is bit n. It extends this to larger flag
 * sets held in a map from block index to long, with flag n living in block n/64 at bit n%64. The
 * single-long forms return new values. The single-flag map forms change the map in place. The
 * multi-value and map-to-map forms return only the blocks that change and leave the input map
 * untouched.
 */
package shz.core;

import java.util.Arrays;
import java.util.Map;

/** 功能配置辅助类 */
public final class ConfigHelp {

  private ConfigHelp() {
    throw new IllegalStateException();
  }

  // single

  /** 配置是否存在指定的key */
  public static boolean has(long config, int value) {
    // Java masks a long shift count to its low six bits, so value 64 would test bit 0 again; value
    // must stay within 0..63.
    return (config & (1L << value)) != 0;
  }

  /** 添加指定key的配置 */
  public static long add(long config, int value) {
    return config | (1L << value);
  }

  /** 移除指定key的配置 */
  public static long remove(long config, int value) {
    // Clears the bit with an inverted mask; for example, config 0b1011 with value 1 gives 0b1001.
    return config & (~(1L << value));
  }

  // multi

  /** 配置是否存在指定的key */
  public static boolean has(long config, int... values) {
    // An empty values array yields true.
    for (int value : values) if (!has(config, value)) return false;
    return true;
  }

  /** 添加指定key的配置 */
  public static long add(long config, int... values) {
    for (int value : values) config = add(config, value);
    return config;
  }

  /** 移除指定key的配置 */
  public static long remove(long config, int... values) {
    for (int value : values) config = remove(config, value);
    return config;
  }

  // map single

  /** 配置是否存在指定的key */
  public static boolean has(Map<Integer, Long> configs, int value) {
    // Example: value 70 looks in block 1 at bit 6. A missing block means the flag is absent.
    Long config = configs.get(value / 64);
    return config != null && has(config, value % 64);
  }

  /** 添加指定key的配置,返回修改的块序列号 */
  public static int add(Map<Integer, Long> configs, int value) {
    int idx = value / 64;
    Long config = configs.get(idx);
    configs.put(idx, add(config == null ? 0 : config, value % 64));
    return idx;
  }

  /** 移除指定key的配置,返回修改的块序列号,不存在时返回-1 */
  public static int remove(Map<Integer, Long> configs, int value) {
    int idx = value / 64;
    Long config;
    // A missing block already has no flags, so nothing is stored and -1 is reported.
    if ((config = configs.get(idx)) == null) return -1;
    configs.put(idx, remove(config, value % 64));
    return idx;
  }

  // map multi

  /** 配置是否存在指定的key */
  public static boolean has(Map<Integer, Long> configs, int... values) {
    for (int value : values) if (!has(configs, value)) return false;
    return true;
  }

  // map maps

  /** 添加指定key的配置 */
  public static Map<Integer, Long> add(Map<Integer, Long> configs, int... values) {
    int count = (int) Arrays.stream(values).map(value -> value / 64).distinct().count();
    Map<Integer, Long> update = ToMap.get(count).build();
    for (int value : values) {
      int idx = value / 64;
      Long config;
      // Reads the block already updated in this call first, so several values in one block
      // accumulate instead of overwriting each other.
      if ((config = update.get(idx)) == null) config = configs.get(idx);
      update.put(idx, add(config == null ? 0 : config, value % 64));
    }
    return update;
  }

  /** 移除指定key的配置 */
  public static Map<Integer, Long> remove(Map<Integer, Long> configs, int... values) {
    int count = (int) Arrays.stream(values).map(value -> value / 64).distinct().count();
    Map<Integer, Long> update = ToMap.get(count).build();
    for (int value : values) {
      int idx = value / 64;
      Long config;
      // Blocks absent from both maps are skipped, so they never appear in the result.
      if ((config = update.get(idx)) != null || (config = configs.get(idx)) != null)
        update.put(idx, remove(config, value % 64));
    }
    return update;
  }

  // map other maps

  /** 配置是否存在指定的key */
  public static boolean has(Map<Integer, Long> configs, Map<Integer, Long> others) {
    // If others has more blocks than configs, it is treated as not contained, before any values
    // are checked.
    if (others.size() > configs.size()) return false;
    for (Map.Entry<Integer, Long> kv : others.entrySet()) {
      Long other;
      if ((other = kv.getValue()) == null) continue;
      Long config;
      if ((config = configs.get(kv.getKey())) == null) return false;
      // (other ^ config) & other keeps bits set in other but not in config. For example, other
      // 0b101 and config 0b100 leave 0b001, so the result is not contained.
      if (((other ^ config) & other) != 0) return false;
    }
    return true;
  }

  /** 添加指定key的配置 */
  public static Map<Integer, Long> add(
      Map<Integer, Long> configs, Map<Integer, Long> others) {
    Map<Integer, Long> update = ToMap.get(others.size(), 1).build();
    others.forEach(
        (idx, value) -> {
          if (value == null) return;
          Long config;
          if ((config = update.get(idx)) == null) config = configs.get(idx);
          update.put(idx, config == null ? value : (config | value));
        });
    return update;
  }

  /** 移除指定key的配置 */
  public static Map<Integer, Long> remove(
      Map<Integer, Long> configs, Map<Integer, Long> others) {
    Map<Integer, Long> update = ToMap.get(others.size(), 1).build();
    others.forEach(
        (idx, value) -> {
          if (value == null) return;
          Long config;
          // config ^ (config & value) clears value's bits; for example, 0b1110 with 0b0110 gives
          // 0b1000.
          if ((config = update.get(idx)) != null || (config = configs.get(idx)) != null)
            update.put(idx, config ^ (config & value));
        });
    return update;
  }
}
