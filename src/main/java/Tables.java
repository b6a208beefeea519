/**
 * Holds five public constant integer arrays and no code; nothing here reads them, so their meaning
 * lies only with the code that indexes them. final fixes each array reference, but Java still lets
 * any caller overwrite the elements.
 */
public final class Tables
{
  public static final int[] offsets = { 24, 5, 129, 6 };

  public static final int[] lengths = { 8, 15, 8, 8, 8, 8, 7, 0, 6, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7, 7, 8, 8, 0, 0, 0, 0, 0, 3, 6, 8, 0, 8, 0, 3, 0, 0, 5, 7, 3, 5, 3, 6, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 3, 6, 5, 6, 7, 0, 7, 7, 7, 7, 7, 7, 7, 7, 3, 7, 7, 7, 8, 7, 7, 7, 8, 7, 7, 7, 7, 7, 8, 7, 7, 7, 5, 6, 5, 0, 7, 0, 7, 7, 7, 7, 7, 6, 7, 7, 3, 5, 7, 5, 7, 7, 7, 7, 7, 6, 7, 6, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 7, 7, 5, 8, 7, 7, 7, 7, 5, 8, 7, 7, 7, 3, 0, 0, 7, 7, 5, 7, 7, 7, 7, 5, 7, 7, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0 };

  public static final int[] limits = { 10, 2 };

  public static final int[] adjust = new int[] { 17, -28 };

  public static final int[] colors = { 6658303, 11519230, 8036850, 9809001 };
}
