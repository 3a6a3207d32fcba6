/*
 * Immutable snapshot of a period's position, content position and window bounds plus four state
 * flags, checked for consistency on construction. The with methods return the same instance when
 * nothing changes, and otherwise a copy with just the new values, which runs the checks again.
 */
package unnamed;

public final class TimelineWindow {
   public final Period id;
   public final long positionUs;
   public final long contentPositionUs;
   public final long windowStartUs;
   public final long windowEndUs;
   public final boolean isLoading;
   public final boolean isSeekable;
   public final boolean isTrailing;
   public final boolean isCached;

   public TimelineWindow(Period id, long positionUs, long contentPositionUs, long windowStartUs, long windowEndUs, boolean isLoading, boolean isSeekable, boolean isTrailing, boolean isCached) {
      // Cached and trailing each require seekable, and loading excludes the other three flags;
      // e.g. loading together with seekable fails the third check.
      Checks.checkArgument(!isCached || isSeekable);
      Checks.checkArgument(!isTrailing || isSeekable);
      Checks.checkArgument(!isLoading || !isSeekable && !isTrailing && !isCached);
      this.id = id;
      this.positionUs = positionUs;
      this.contentPositionUs = contentPositionUs;
      this.windowStartUs = windowStartUs;
      this.windowEndUs = windowEndUs;
      this.isLoading = isLoading;
      this.isSeekable = isSeekable;
      this.isTrailing = isTrailing;
      this.isCached = isCached;
   }

   public final TimelineWindow withWindowStartUs(long windowStartUs) {
      if (windowStartUs == this.windowStartUs) {
         return this;
      }

      return new TimelineWindow(this.id, this.positionUs, this.contentPositionUs, windowStartUs, this.windowEndUs, this.isLoading, this.isSeekable, this.isTrailing, this.isCached);
   }

   /**
    * Both positions must match for the instance to be reused.
    */
   public final TimelineWindow withPositionUs(long positionUs, long contentPositionUs) {
      if (positionUs == this.positionUs && contentPositionUs == this.contentPositionUs) {
         return this;
      }

      return new TimelineWindow(this.id, positionUs, contentPositionUs, this.windowStartUs, this.windowEndUs, this.isLoading, this.isSeekable, this.isTrailing, this.isCached);
   }

   @Override
   public final boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (o != null && TimelineWindow.class == o.getClass()) {
         TimelineWindow other = (TimelineWindow) o;
         // id is compared last through its own equals, so equals, like hashCode, needs this
         // object's id to be non-null.
         return this.positionUs == other.positionUs && this.contentPositionUs == other.contentPositionUs && this.windowStartUs == other.windowStartUs && this.windowEndUs == other.windowEndUs && this.isLoading == other.isLoading && this.isSeekable == other.isSeekable && this.isTrailing == other.isTrailing && this.isCached == other.isCached && this.id.equals(other.id);
      } else {
         return false;
      }
   }

   @Override
   public final int hashCode() {
      // 527 is 17 × 31, seeding the usual 17-then-31 chain; longs are cut to their low 32 bits and
      // each flag adds 1 or 0.
      return ((((((((this.id.hashCode() + 527) * 31 + (int) this.positionUs) * 31 + (int) this.contentPositionUs) * 31 + (int) this.windowStartUs) * 31 + (int) this.windowEndUs) * 31 + (this.isLoading ? 1 : 0)) * 31 + (this.isSeekable ? 1 : 0)) * 31 + (this.isTrailing ? 1 : 0)) * 31 + (this.isCached ? 1 : 0);
   }
}
