/*
 * Wraps a child media source behind a MaskedTimeline that stands in until the child reports a
 * timeline. Until then createPeriod stores the newest period as pendingPeriod and starts child
 * preparation if onPrepare deferred it; onTimelineChanged later resolves a start position for that
 * period, installs the real timeline, publishes it with refreshTimeline and only then creates the
 * period's child period. Period ids are translated in both directions between a placeholder period
 * uid and the real uid. prepareStarted, timelineReceived and hasTimeline track this handshake, and
 * releaseSource resets the first two.
 */
package unnamed;

import android.util.Pair;

public final class TimelineMaskingSource extends WrappingSourceBase {
    /**
     * Replaced with a new instance on each change; once hasTimeline is set, each new instance
     * inherits the previous window and period uids.
     */
    public MaskedTimeline maskedTimeline;
    public MaskedPeriod pendingPeriod;
    public boolean prepareStarted;
    public boolean timelineReceived;
    public boolean hasTimeline;
    public final TimelineWindow window;
    public final TimelinePeriod period;
    public final boolean lazyPrepare;

    public TimelineMaskingSource(MediaSourceBase source, boolean lazy) {
        super(source);
        boolean useLazy = false;
        // Lazy preparation needs both the caller's request and the child's support; otherwise
        // onPrepare prepares the child immediately.
        if (lazy && source.canPrepareLazily()) {
            useLazy = true;
        }
        this.lazyPrepare = useLazy;
        this.window = new TimelineWindow();
        this.period = new TimelinePeriod();
        MediaTimeline initialTimeline = source.getInitialTimeline();
        // A child-supplied initial timeline counts as known, so it is masked with null uids
        // instead of placeholders.
        if (initialTimeline != null) {
            this.maskedTimeline = new MaskedTimeline(initialTimeline, null, null);
            this.hasTimeline = true;
            return;
        }
        MediaItemInfo item = source.getMediaItem();
        Object windowUid = TimelineWindow.DEFAULT_UID;
        Object periodUid = MaskedTimeline.PLACEHOLDER_UID;
        this.maskedTimeline = new MaskedTimeline(new StubTimeline(item), windowUid, periodUid);
    }

    @Override
    public final void onPrepare() {
        if (!this.lazyPrepare) {
            this.prepareStarted = true;
            prepareChild();
        }
    }

    @Override
    public final MaskedPeriod createPeriod(PeriodId id, BufferAllocator allocator, long position) {
        MaskedPeriod maskedPeriod = new MaskedPeriod(id, allocator, position);
        Checks.checkState(maskedPeriod.source == null);
        maskedPeriod.source = this.child;
        if (this.timelineReceived) {
            // Swap the placeholder uid for the real one once it is known.
            Object uid = id.periodUid;
            Object realUid = this.maskedTimeline.periodUid;
            // Only a placeholder uid is swapped, and only when a real uid exists: PLACEHOLDER_UID
            // becomes realUid, any other uid passes through.
            if (!(realUid == null || !uid.equals(MaskedTimeline.PLACEHOLDER_UID))) {
                uid = realUid;
            }
            maskedPeriod.createPeriod(id.withPeriodUid(uid));
        } else {
            // Each deferred call overwrites the previous pending period; preparation starts here
            // when lazy mode made onPrepare skip it.
            this.pendingPeriod = maskedPeriod;
            if (!this.prepareStarted) {
                this.prepareStarted = true;
                prepareChild();
            }
        }
        return maskedPeriod;
    }

    public final boolean updatePreparePosition(long position) {
        MaskedPeriod pending = this.pendingPeriod;
        // Returns false, leaving preparePosition unchanged, when the pending period's uid is not
        // in the current timeline.
        int index = this.maskedTimeline.indexOfPeriod(pending.id.periodUid);
        if (index == -1) {
            return false;
        }
        MaskedTimeline timeline = this.maskedTimeline;
        TimelinePeriod period = this.period;
        timeline.getPeriod(index, period, false);
        long duration = period.duration;
        // Positions at or past the end are clamped to duration - 1, floored at 0: duration 5000
        // turns 7000 into 4999, and duration 0 gives 0. A duration of -9223372036854775807 is
        // never clamped.
        if (duration != -9223372036854775807L && position >= duration) {
            position = Math.max(0L, duration - 1);
        }
        pending.preparePosition = position;
        return true;
    }

    @Override
    public final void releasePeriod(PeriodHandle handle) {
        MaskedPeriod maskedPeriod = (MaskedPeriod) handle;
        if (maskedPeriod.childPeriod != null) {
            MediaSourceBase source = maskedPeriod.source;
            source.getClass();
            source.releasePeriod(maskedPeriod.childPeriod);
        }
        // Clearing the reference keeps onTimelineChanged from creating a child period for a
        // released period.
        if (handle == this.pendingPeriod) {
            this.pendingPeriod = null;
        }
    }

    @Override
    public final void releaseSource() {
        // After this reset, periods requested after the next prepare wait for a new timeline;
        // hasTimeline and maskedTimeline are kept.
        this.timelineReceived = false;
        this.prepareStarted = false;
        super.releaseSource();
    }

    @Override
    public final void updateMediaItem(MediaItemInfo item) {
        // With a known timeline only the item changes: an existing ItemUpdatedTimeline is
        // unwrapped first so wrappers do not stack, and the uids are kept.
        if (this.hasTimeline) {
            MaskedTimeline timeline = this.maskedTimeline;
            MediaTimeline inner = timeline.timeline;
            ItemUpdatedTimeline updated = new ItemUpdatedTimeline(
                    inner instanceof ItemUpdatedTimeline ? ((ItemUpdatedTimeline) inner).timeline : inner, item);
            this.maskedTimeline = new MaskedTimeline(updated, timeline.windowUid, timeline.periodUid);
        } else {
            this.maskedTimeline = new MaskedTimeline(new StubTimeline(item), TimelineWindow.DEFAULT_UID,
                    MaskedTimeline.PLACEHOLDER_UID);
        }
        this.child.updateMediaItem(item);
    }

    @Override
    public final PeriodId mapPeriodId(PeriodId id) {
        // Child periods carrying the real uid are reported under the placeholder uid.
        Object uid = id.periodUid;
        Object realUid = this.maskedTimeline.periodUid;
        // Inverse of the createPeriod rewrite: an id carrying realUid becomes PLACEHOLDER_UID;
        // other ids, or every id while realUid is null, keep their uid.
        return id.withPeriodUid((realUid != null && realUid.equals(uid)) ? MaskedTimeline.PLACEHOLDER_UID : uid);
    }

    @Override
    public final void onTimelineChanged(MediaTimeline timeline) {
        PeriodId periodId;
        // After the first timeline, updates keep the existing uids and only re-clamp a pending
        // position; no child period is created here.
        if (this.timelineReceived) {
            MaskedTimeline masked = this.maskedTimeline;
            this.maskedTimeline = new MaskedTimeline(timeline, masked.windowUid, masked.periodUid);
            MaskedPeriod pending = this.pendingPeriod;
            if (pending != null) {
                updatePreparePosition(pending.preparePosition);
            }
            periodId = null;
        } else if (timeline.isEmpty()) {
            if (this.hasTimeline) {
                MaskedTimeline masked = this.maskedTimeline;
                this.maskedTimeline = new MaskedTimeline(timeline, masked.windowUid, masked.periodUid);
            } else {
                Object windowUid = TimelineWindow.DEFAULT_UID;
                Object periodUid = MaskedTimeline.PLACEHOLDER_UID;
                this.maskedTimeline = new MaskedTimeline(timeline, windowUid, periodUid);
            }
            periodId = null;
        } else {
            TimelineWindow window = this.window;
            timeline.fillWindow(0, window);
            // Copied out first because window is reused below for the old masked timeline's window
            // 0, which overwrites these fields.
            long defaultPosition = window.defaultPosition;
            Object windowUid = window.uid;
            MaskedPeriod pending = this.pendingPeriod;
            TimelinePeriod period = this.period;
            long position;
            if (pending != null) {
                long requested = pending.requestedPosition;
                this.maskedTimeline.getPeriodByUid(pending.id.periodUid, period);
                // The request is shifted into window time on the old timeline; if it lands on the
                // old window's default it follows the new default instead, e.g. request 0 at
                // offset 0 with old default 0 becomes a new default of 3000.
                position = period.positionInWindow + requested;
                this.maskedTimeline.getWindow(0, window, 0L);
                if (position == window.defaultPosition) {
                    position = defaultPosition;
                }
            } else {
                position = defaultPosition;
            }
            Pair pair = timeline.getPeriodPosition(window, period, 0, position);
            Object periodUid = pair.first;
            long longValue = ((Long) pair.second).longValue();
            if (this.hasTimeline) {
                MaskedTimeline masked = this.maskedTimeline;
                this.maskedTimeline = new MaskedTimeline(timeline, masked.windowUid, masked.periodUid);
            } else {
                this.maskedTimeline = new MaskedTimeline(timeline, windowUid, periodUid);
            }
            MaskedPeriod pendingAfter = this.pendingPeriod;
            // When the pending uid is missing from the new timeline, no child period is created
            // now.
            if (pendingAfter == null || !updatePreparePosition(longValue)) {
                periodId = null;
            } else {
                PeriodId id = pendingAfter.id;
                Object uid = id.periodUid;
                Object realUid = this.maskedTimeline.periodUid;
                if (!(realUid == null || !uid.equals(MaskedTimeline.PLACEHOLDER_UID))) {
                    uid = realUid;
                }
                periodId = id.withPeriodUid(uid);
            }
        }
        this.hasTimeline = true;
        this.timelineReceived = true;
        refreshTimeline(this.maskedTimeline);
        if (periodId != null) {
            MaskedPeriod pending = this.pendingPeriod;
            pending.getClass();
            pending.createPeriod(periodId);
        }
    }
}
