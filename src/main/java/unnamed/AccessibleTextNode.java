/*
 * Turns a text offset into line-based ranges for accessibility traversal, using layoutResult for
 * line geometry and node for on-screen bounds. Both fields must be set before use. The two
 * line-bound methods return null when the text is empty, when the offset is outside their valid
 * side, or when the bounds lookup throws IllegalStateException. Otherwise they step one
 * node-height up or down from the current line, pick a line by vertical position, and use
 * findLineBoundary to fix the range's far end.
 */
package unnamed;

public final class AccessibleTextNode extends SegmentIterator {
    public static final ResolvedDirection rtlDirection = ResolvedDirection.Rtl;
    public static final ResolvedDirection ltrDirection = ResolvedDirection.Ltr;

    public SemanticsNodeRef node;
    public LayoutResult layoutResult;

    public static AccessibleTextNode lastInstance;

    @Override
    public final int[] getPreviousLineBounds(int offset) {
        if (text().length() <= 0) {
            return null;
        }

        if (offset >= text().length()) {
            return null;
        }
        FloatRect bounds;
        try {
            bounds = (node.boundsInRoot());
        } catch (IllegalStateException illegalStateException) {
            return null;
        }
        // The node's bounds height, rounded, serves as a vertical step in both methods. For
        // example, top 10.2 and bottom 110.6 give 100.
        int relativeLeftFromRoot = Math.round(bounds.bottom - bounds.top);

        if (offset <= 0) {
            offset = 0;
        }
        int currLine = layoutResult.paragraphs.lineForOffset(offset);
        float currLineLeft = layoutResult.paragraphs.lineTop(currLine) + relativeLeftFromRoot;
        float lastLineLeft = layoutResult.paragraphs.lineTop(layoutResult.paragraphs.lineCount - 1);
        int prevLine;
        // When current top plus one step is still above the last line's top, the line at that
        // height is taken. Otherwise lineCount is used. One is then subtracted, so running past
        // the end yields the last line (lineCount 10 gives 9).
        if (currLineLeft < lastLineLeft) {
            prevLine = layoutResult.paragraphs.lineForVertical(currLineLeft);
        } else {
            prevLine = layoutResult.paragraphs.lineCount;
        }
        int prevLineOffset = (--prevLine);

        // One past the boundary, so the range end is exclusive.
        int end = findLineBoundary(prevLineOffset, ltrDirection) + 1;
        return range(
                offset,
                end);
    }

    @Override
    public final int[] getNextLineBounds(int offset) {
        if (text().length() <= 0) {
            return null;
        }

        if (offset <= 0) {
            return null;
        }
        FloatRect bounds;
        try {
            bounds = (node.boundsInRoot());
        } catch (IllegalStateException illegalStateException) {
            return null;
        }
        int relativeLeftFromRoot = Math.round(bounds.bottom - bounds.top);
        if (text().length() <= offset) {
            offset = text().length();
        }
        int currLine = layoutResult.paragraphs.lineForOffset(offset);
        float currLineLeft = layoutResult.paragraphs.lineTop(currLine) - relativeLeftFromRoot;
        int nextLine = 0;
        // When stepping up by one height leaves a top at or above zero, nextLine stays 0, the
        // first line.
        if (currLineLeft > 0.0f) {
            nextLine = layoutResult.paragraphs.lineForVertical(currLineLeft);
        }

        // At the very end of the text, a vertical lookup that landed above the current line is
        // moved one line down.
        if (offset == text().length() && nextLine < currLine) {
            nextLine++;
        }

        int start = findLineBoundary(nextLine, rtlDirection);
        return range(
                start,
                offset);
    }

    // Line start when the paragraph runs against the given direction, otherwise the last offset of the line.
    public final int findLineBoundary(int queryOffset, ResolvedDirection direction) {
        int containingLine = layoutResult.lineStart(queryOffset);
        ResolvedDirection containingLineDirection = layoutResult.paragraphDirection(containingLine);
        int boundary;
        if (direction == containingLineDirection) {
            // lineEnd with false, minus one, gives the last offset inside the line. For example, a
            // lineEnd of 20 gives 19.
            boundary = layoutResult.paragraphs.lineEnd(queryOffset, false) - 1;
        } else {
            boundary = layoutResult.lineStart(queryOffset);
        }
        return boundary;
    }
}
