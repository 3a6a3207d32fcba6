/*
 * Lazily splits a CharSequence into String pieces. Mode 0 splits at any character accepted by a
 * character set; other modes split at each occurrence of a literal string. hasNext finds the next
 * piece, caches it in current and sets state to 1, so repeated hasNext calls do not advance. next
 * hands the piece out and sets state back to 2 to request a new search. searchPos is where the
 * next piece starts and becomes -1 once the input is used up, which ends iteration with state 3.
 */
package unnamed;

import java.util.Iterator;

public final class StringSplitIterator implements Iterator {
    public final byte mode;
    /**
     * In mode 0 its h, an rr, tests each character; otherwise it is cast to z90 and its h is the
     * separator text.
     */
    public final yl2 matcher;
    public int state;
    public int searchPos;
    public final sr options;
    public int limit;
    public final CharSequence input;
    public String current;

    public StringSplitIterator(yl2 matcher, oe1 source, CharSequence input, byte mode) {
        this.mode = mode;
        this.matcher = matcher;
        this.state = 2;
        this.searchPos = 0;
        this.options = (sr) source.h;
        this.limit = Integer.MAX_VALUE;
        this.input = input;
    }

    @Override
    public final boolean hasNext() {
        y11.u(this.state != 4);
        int v = CommonUtils.ordinal(this.state);
        if (v == 0) {
            return true;
        }
        if (v == 2) {
            return false;
        }

        this.state = 4;
        int start = this.searchPos;
        String result;

        while (true) {
            int sepStart = this.searchPos;
            if (sepStart == -1) {
                this.state = 3;
                result = null;
                break;
            }
            byte mode = this.mode;
            yl2 m = this.matcher;
            CharSequence section = this.input;

            // Finds the start of the next separator at or after sepStart, or -1.
            search:
            switch (mode) {
                case 0:
                    {
                        // For example, "a," with ',' in the set yields "a" and then an empty
                        // trailing piece, since the search from position 2 finds nothing.
                        rr charSet = (rr) ((ld1) m).h;
                        int length = section.length();
                        y11.q(sepStart, length);
                        for (; sepStart < length; sepStart++) {
                            if (charSet.a(section.charAt(sepStart))) {
                                break search;
                            }
                        }
                        sepStart = -1;
                        break;
                    }
                default:
                    {
                        String sep = ((z90) m).h;
                        int sepLen = sep.length();
                        int endParam = section.length() - sepLen;
                        candidates:
                        while (sepStart <= endParam) {
                            for (int i = 0; i < sepLen; i++) {
                                if (section.charAt(i + sepStart) != sep.charAt(i)) {
                                    sepStart++;
                                    continue candidates;
                                }
                            }
                            break search;
                        }
                        sepStart = -1;
                        break;
                    }
            }

            int end;
            int next;
            if (sepStart == -1) {
                end = section.length();
                this.searchPos = -1;
                next = -1;
            } else {
                end = sepStart;
                switch (mode) {
                    case 0:
                        next = sepStart + 1;
                        break;
                    default:
                        next = ((z90) m).h.length() + sepStart;
                        break;
                }
                this.searchPos = next;
            }

            // This happens only for an empty separator found where the piece began. Stepping one
            // position forward prevents an endless run of empty pieces, so "abc" split by ""
            // yields "a", "b" and "c" and then stops.
            if (next == start) {
                next++;
                this.searchPos = next;
                if (next > section.length()) {
                    this.searchPos = -1;
                }
                continue;
            }

            sr options = this.options;
            if (start < end) {
                section.charAt(start);
                options.getClass();
                section.charAt(end - 1);
                options.getClass();
            }

            int limit = this.limit;
            // At limit 1 this piece takes all remaining input and ends the search. The constructor
            // starts limit at Integer.MAX_VALUE.
            if (limit == 1) {
                end = section.length();
                this.searchPos = -1;
                if (end > start) {
                    section.charAt(end - 1);
                    options.getClass();
                }
            } else {
                this.limit = limit - 1;
            }

            result = section.subSequence(start, end).toString();
            break;
        }

        this.current = result;
        if (this.state != 3) {
            this.state = 1;
            return true;
        }
        return false;
    }

    @Override
    public final Object next() {
        // Calling hasNext here lets next work without a preceding hasNext and avoids skipping a
        // piece already cached.
        if (hasNext()) {
            this.state = 2;
            String result = this.current;
            this.current = null;
            return result;
        }
        Failures.noSuchElement();
        return null;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
