/*
 * Two-argument function that runs one branch picked by the mode byte. Modes 0 to 6 apply the
 * second argument to the view that ViewHolders.viewOf finds for a HostNode; modes 7 to 10 compute
 * a value from their two arguments; the rest take a UiComposer and an int of flags and either draw
 * one piece of content or skip their group. The setter and content branches return
 * UnitResult.INSTANCE.
 */
package unnamed;

import android.view.View;

public final class ViewSetterFunction implements BiTransformer {
    // Selects which of the bundled two-argument lambdas this instance runs.
    public final byte mode;

    /**
     * Values 0 to 28 select a numbered branch; any other byte, negative ones included, runs the
     * default branch.
     */
    public ViewSetterFunction(byte b) {
        mode = b;
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        UnitResult unit = UnitResult.INSTANCE;
        switch (this.mode) {
            case 0:
                {
                    HostNode node = (HostNode) obj;
                    LayoutDir direction = (LayoutDir) obj2;
                    // Arguments are cast before use here and in every later branch, so an argument
                    // of the wrong type fails with ClassCastException.
                    View view = ViewHolders.viewOf(node);
                    int layoutDirection = 0;
                    int ordinal = direction.ordinal();
                    // Ordinal 0 passes 0 and ordinal 1 passes 1 to View.setLayoutDirection, which
                    // Android reads as left-to-right and right-to-left; any other ordinal goes to
                    // Unreachable.raise.
                    if (ordinal != 0) {
                        if (ordinal != 1) {
                            Unreachable.raise();
                            return null;
                        }
                        layoutDirection = 1;
                    }
                    // The view is only touched after the ordinal has been mapped, so an unmapped
                    // direction returns before reaching it.
                    view.setLayoutDirection(layoutDirection);
                    return unit;
                }
            case 1:
                {
                    HostNode node = (HostNode) obj;
                    Transformer block = (Transformer) obj2;
                    // Modes 1 to 6 differ only in which setter on the host view receives the
                    // second argument.
                    ViewHolders.viewOf(node).setUpdateBlock(block);
                    return unit;
                }
            case 2:
                {
                    HostNode node = (HostNode) obj;
                    Transformer block = (Transformer) obj2;
                    ViewHolders.viewOf(node).setReleaseBlock(block);
                    return unit;
                }
            case 3:
                {
                    HostNode node = (HostNode) obj;
                    UiModifier modifier = (UiModifier) obj2;
                    ViewHolders.viewOf(node).setModifier(modifier);
                    return unit;
                }
            case 4:
                {
                    HostNode node = (HostNode) obj;
                    ScreenDensity density = (ScreenDensity) obj2;
                    ViewHolders.viewOf(node).setDensity(density);
                    return unit;
                }
            case 5:
                {
                    HostNode node = (HostNode) obj;
                    LifecycleHolder owner = (LifecycleHolder) obj2;
                    ViewHolders.viewOf(node).setLifecycleOwner(owner);
                    return unit;
                }
            case 6:
                {
                    HostNode node = (HostNode) obj;
                    SavedStateHolder owner = (SavedStateHolder) obj2;
                    ViewHolders.viewOf(node).setSavedStateRegistryOwner(owner);
                    return unit;
                }
            case 7:
                {
                    Timestamp first = (Timestamp) obj;
                    Timestamp second = (Timestamp) obj2;
                    // Returns FixedSpec.INSTANCE whatever the two timestamps hold.
                    return FixedSpec.INSTANCE;
                }
            case 8:
                {
                    EnterExitStage initial = (EnterExitStage) obj;
                    EnterExitStage target = (EnterExitStage) obj2;
                    // True only when both stages are PostExit; PostExit paired with another stage,
                    // or two equal stages other than PostExit, gives false.
                    return initial == target && target == EnterExitStage.PostExit;
                }
            case 9:
                {
                    String text = (String) obj;
                    ChainPart part = (ChainPart) obj2;
                    // getClass throws NullPointerException on a null text or part before any
                    // joining happens.
                    text.getClass();
                    part.getClass();
                    // Empty text yields just the part; otherwise ", " and the part are appended,
                    // so applying parts A then B starting from "" gives "A" and then "A, B".
                    return text.length() == 0 ? part.toString() : new StringBuilder(text).append(", ").append(part).toString();
                }
            case 10:
                {
                    StringBuilder builder = (StringBuilder) obj;
                    ModifierElement element = (ModifierElement) obj2;
                    // Separating only above length 1 lets a one-character prefix stand alone: "["
                    // with elements a then b becomes "[a" and then "[a, b". The same builder is
                    // mutated and returned.
                    if (builder.length() > 1) {
                        builder.append(", ");
                    }
                    return builder.append(element);
                }
            case 11:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    // shouldRender receives bit 0 of flags and whether the low two bits differ
                    // from 2: flags 2 gives (0, false), flags 3 gives (1, true), flags 0 gives (0,
                    // true). When it returns false skipGroup is called; every composer branch
                    // below follows this pattern.
                    if (!composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 12:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    // As in mode 11, a true result from shouldRender draws nothing here and the
                    // branch simply returns.
                    if (!composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 13:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    // From mode 13 on, a true shouldRender draws exactly one element and a false
                    // one skips the group.
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        CommonViews.renderPrimary(0, composer);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 14:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        // Same shape as mode 13, but drawing goes through
                        // CommonViews.renderSecondary.
                        CommonViews.renderSecondary(6, composer);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 15:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        // Every text branch calls TextLabel.render with only the string and the
                        // composer varying; the remaining arguments are the same literals each
                        // time.
                        TextLabel.render("Move to Recycle Bin?", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                                composer, 6, 0, 262142);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 16:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        // Icon branches pass an AppIcons value and a second argument that is a
                        // string here but null for REFRESH, USB and UNLINK; the trailing 54 and 12
                        // are identical in all of them.
                        IconView.render(AppIcons.MORE, "More", null, 0L, composer, 54, 12);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 17:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        TextLabel.render("Refresh", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6,
                                0, 262142);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 18:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        IconView.render(AppIcons.REFRESH, null, null, 0L, composer, 54, 12);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 19:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        // As in every content branch, flags are used only for the shouldRender
                        // decision and are not forwarded to the render call.
                        TextLabel.render("USB cable settings", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                                composer, 6, 0, 262142);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 20:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        IconView.render(AppIcons.USB, null, null, 0L, composer, 54, 12);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 21:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        TextLabel.render("Legal", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0,
                                262142);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 22:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        // Modes 22 and 27 are identical, both drawing AppIcons.CLOSE with "Close";
                        // the default branch draws the same icon with "Up".
                        IconView.render(AppIcons.CLOSE, "Close", null, 0L, composer, 54, 12);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 23:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        IconView.render(AppIcons.UNLINK, null, null, 0L, composer, 54, 12);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 24:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        TextLabel.render("Unlink this PC", null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                                composer, 6, 0, 262142);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 25:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    // Unlike the other content branches, this one keeps state in a composer slot
                    // between passes.
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        OfferViewModel model = OfferViewModel.INSTANCE;
                        // Remember the dismiss callback so it is only created once.
                        Object slot = composer.readSlot();
                        // A slot holding Slots.EMPTY gets a new FunctionRef for dismissOffer on
                        // OfferViewModel.INSTANCE, written back so later passes read the same
                        // object; any other stored object is reused as is.
                        if (slot == Slots.EMPTY) {
                            FunctionRef ref = new FunctionRef(0, model, OfferViewModel.class, "dismissOffer",
                                    "dismissOffer()V", 0, (byte) 3);
                            composer.writeSlot(ref);
                            slot = ref;
                        }
                        // The slot value is cast through CallableRef to Action, so a slot holding
                        // another type fails here with ClassCastException.
                        Buttons.render((Action) (CallableRef) slot, null, false, null, null, null,
                                Comparisons.DEFAULT_CONTENT, composer, 805306368, 510);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 26:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        TextLabel.render("This phone is removed from the PC too. To reconnect, add it again and click Allow on the PC.",
                                null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 6, 0, 262142);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 27:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        IconView.render(AppIcons.CLOSE, "Close", null, 0L, composer, 54, 12);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            case 28:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        // The text ends with the single ellipsis character U+2026, not three dots.
                        TextLabel.render("Write something for your PC\u2026", null, 0L, 0L, null, null, 0L, null, 0L, 0,
                                false, 0, 0, null, composer, 6, 0, 262142);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
            default:
                {
                    UiComposer composer = (UiComposer) obj;
                    int flags = (Integer) obj2;
                    // Any mode outside 0 to 28 reaches here and draws AppIcons.CLOSE with "Up"
                    // rather than "Close".
                    if (composer.shouldRender(flags & 1, (flags & 3) != 2)) {
                        IconView.render(AppIcons.CLOSE, "Up", null, 0L, composer, 54, 12);
                    } else {
                        composer.skipGroup();
                    }
                    return unit;
                }
        }
    }
}
