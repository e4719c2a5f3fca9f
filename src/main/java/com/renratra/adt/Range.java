package com.renratra.adt;

/**
 * A span of positions from start, included, to end, excluded.
 */
public class Range
{
   private final int start;
   private final int end;

   /**
    * Bounds are stored as given. A span with start equal to end is empty.
    */
   public Range(int start, int end)
   {
      this.start = start;
      this.end = end;
   }

   public int getStart()
   {
      return start;
   }

   public int getEnd()
   {
      return end;
   }
}
