/**
 * Holds public constant int tables: four layout values, a per-index width table, two icon sizes,
 * two offsets and four RGB colour values.
 */
public final class MetricTables {

  public static final int[] layoutMetrics = { 32, 7, 176, 8 };

  public static final int[] charWidths = { 10, 17, 10, 10, 10, 10, 9, 0, 8, 4,
    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 10, 8, 8, 0, 0, 0, 0,
    0, 4, 8, 9, 0, 10, 0, 4, 0, 0, 8, 8, 4, 8, 4, 8, 9, 6, 9, 9, 9, 9, 9, 9,
    9, 9, 4, 4, 8, 7, 8, 8, 0, 9, 9, 9, 9, 9, 9, 9, 9, 4, 9, 9, 8, 10, 9, 9,
    9, 10, 9, 9, 8, 9, 9, 10, 9, 8, 9, 6, 8, 6, 0, 10, 0, 9, 9, 9, 9, 9, 7, 9,
    9, 4, 6, 9, 6, 10, 9, 9, 9, 9, 7, 9, 8, 9, 9, 10, 9, 9, 9, 0, 0, 0, 0, 0,
    9, 9, 6, 10, 9, 9, 9, 9, 6, 10, 9, 9, 8, 4, 0, 0, 9, 9, 6, 9, 9, 9, 9, 6,
    9, 9, 0, 0, 0, 0, 0, 0, 9, 9, 8, 9, 9, 9, 9, 8, 9, 9, 0, 0, 0, 0, 0, 0,
    9, 9, 9, 9, 9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0 };

  public static final int[] iconSizes = { 12, 3 };

  public static final int[] offsetsC = { 22, -40 };

  public static final int[] palette = { 0x6598FF, 0xAFC4FE, 0x7AA1F2, 0x95AC69 };

}
