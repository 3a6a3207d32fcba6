/*
 * A sink in two forms chosen by the variant byte. Variant 0 wraps another TimeoutSink and brackets
 * each close, flush and write with calls on an rk2: h() before and i() after, with k(...) building
 * the exception thrown when i() returns true. Variant 1 writes segments straight into an
 * OutputStream and calls throwIfReached on a Deadline before each chunk. Checked exceptions leave
 * the overrides that don't declare them through rethrow.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class TimeoutSink implements cj2 {
   public final byte variant;
   /**
    * Variant 0: the wrapped TimeoutSink; variant 1: the Deadline.
    */
   public final Object delegate;
   /**
    * Variant 0: the rk2; variant 1: the OutputStream.
    */
   public final Object target;

   public TimeoutSink(Object target, Object delegate, byte variant) {
      this.variant = variant;
      this.target = target;
      this.delegate = delegate;
   }

   @Override
   public final Deadline a() {
      // Variant 0 returns the rk2 itself, so it must also be a Deadline; any other variant returns
      // the stored Deadline.
      switch (variant) {
         case 0:
            return (rk2) this.target;
         default:
            return (Deadline) this.delegate;
      }
   }

   @Override
   public final void close() {
      try {
         byte variant = this.variant;
         Object target = this.target;
         switch (variant) {
            case 0: {
               rk2 timeout = (rk2) target;
               TimeoutSink sink = (TimeoutSink) this.delegate;
               timeout.h();
               try {
                  try {
                     // lets the IOException handler below compile
                     if (false) {
                        throw (IOException) null;
                     }
                     sink.close();
                  } catch (IOException e) {
                     // An IOException is replaced by k(e) only when i() returns true; every
                     // throwable, including one thrown here, then passes the outer handler, which
                     // calls i() again before letting it go.
                     throw timeout.i() ? timeout.k(e) : e;
                  }
               } catch (Throwable e) {
                  timeout.i();
                  throw e;
               }
               // A delegate call that returns normally still fails with k(null) when i() returns
               // true.
               if (timeout.i()) {
                  throw timeout.k(null);
               }
               return;
            }
            default:
               ((OutputStream) target).close();
               return;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public final void flush() {
      try {
         byte variant = this.variant;
         Object target = this.target;
         switch (variant) {
            case 0: {
               rk2 timeout = (rk2) target;
               TimeoutSink sink = (TimeoutSink) this.delegate;
               timeout.h();
               try {
                  try {
                     // lets the IOException handler below compile
                     if (false) {
                        throw (IOException) null;
                     }
                     sink.flush();
                  } catch (IOException e) {
                     throw timeout.i() ? timeout.k(e) : e;
                  }
               } catch (Throwable e) {
                  timeout.i();
                  throw e;
               }
               if (timeout.i()) {
                  throw timeout.k(null);
               }
               return;
            }
            default:
               ((OutputStream) target).flush();
               return;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public final void l(zn source, long byteCount) {
      try {
         byte variant = this.variant;
         Object target = this.target;
         Object delegate = this.delegate;
         switch (variant) {
            case 0:
               ly.o(source.h, 0L, byteCount);
               while (byteCount > 0L) {
                  ze2 segment = source.g;
                  long toCopy = 0L;
                  while (true) {
                     // write at most 64 KiB per timed call
                     if (toCopy < 65536L) {
                        // The chunk grows one segment (c − b bytes) at a time along f links until
                        // it reaches 65536 or covers byteCount; e.g. 100000 bytes in 8192-byte
                        // segments go out as 65536, then 34464.
                        toCopy += (long) (segment.c - segment.b);
                        if (toCopy < byteCount) {
                           segment = segment.f;
                           continue;
                        }
                        toCopy = byteCount;
                     }
                     rk2 timeout = (rk2) target;
                     TimeoutSink sink = (TimeoutSink) delegate;
                     timeout.h();
                     try {
                        try {
                           // lets the IOException handler below compile
                           if (false) {
                              throw (IOException) null;
                           }
                           sink.l(source, toCopy);
                        } catch (IOException e) {
                           throw timeout.i() ? timeout.k(e) : e;
                        }
                     } catch (Throwable e) {
                        timeout.i();
                        throw e;
                     }
                     if (timeout.i()) {
                        throw timeout.k(null);
                     }
                     // byteCount drops only after the timed write returns and i() has returned
                     // false.
                     byteCount -= toCopy;
                     break;
                  }
               }
               return;
            default:
               ly.o(source.h, 0L, byteCount);
               while (byteCount > 0L) {
                  ((Deadline) delegate).throwIfReached();
                  ze2 head = source.g;
                  // Each pass writes at most the head segment's readable bytes c − b; e.g.
                  // byteCount 10000 with 8192 bytes in the head writes 8192, then the remaining
                  // 1808 from the next head.
                  int toCopy = (int) Math.min(byteCount, head.c - head.b);
                  ((OutputStream) target).write(head.a, head.b, toCopy);
                  int pos = head.b += toCopy;
                  long copied = toCopy;
                  byteCount -= copied;
                  source.h -= copied;
                  // Once b reaches c the head is spent: source.g moves to head.a() and the old
                  // head is passed to cf2.a.
                  if (pos == head.c) {
                     source.g = head.a();
                     cf2.a(head);
                  }
               }
               return;
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   @Override
   public final String toString() {
      switch (this.variant) {
         case 0:
            return "AsyncTimeout.sink(" + this.delegate + ")";
         default:
            return "sink(" + this.target + ")";
      }
   }

   // rethrows checked exceptions that the overridden methods do not declare
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked generic cast lets the original throwable leave unchanged, so the method
      // never returns; its return type only lets callers write throw rethrow(...).
      throw (T) thrown;
   }
}
