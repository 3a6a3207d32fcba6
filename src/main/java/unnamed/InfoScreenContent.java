/*
 * Builds the clip item's info row as UI nodes: a rounded icon box, a weighted text column and an
 * icon button. The icon box shows a computer or phone icon, tinted by the item's fromPc flag. The
 * column holds the title and a subtitle naming the source and a formatted timestamp. invoke
 * receives the composer and a change mask, and either emits the whole tree or skips to the group
 * end. Every layout node follows the same sequence: build its policy, key hash, current locals and
 * materialized modifier, start a reusable node, create or reuse it, then set those four values.
 * Children are emitted before endNode closes the node, so the order of calls defines the nesting.
 */
package unnamed;

import java.util.Set;

public final class InfoScreenContent implements TwoArgFunction {
    public final ClipItem info;
    public final ClipColors theme;

    public InfoScreenContent(ClipItem info, ClipColors theme) {
        this.info = info;
        this.theme = theme;
    }

    // Row with the source icon, the title/subtitle column and an action button.
    @Override
    public final Object invoke(Object p0, Object p1) {
        UiComposer composer = (UiComposer) p0;
        int changed = ((Number) p1).intValue();
        // The second argument is true unless the low two bits of the mask equal 2; for example,
        // changed = 2 gives false and changed = 3 gives true.
        if (composer.shouldExecute(changed & 1, (changed & 3) != 2)) {
            ModifierRoot modifier = ModifierRoot.INSTANCE;
            UiModifier rowModifier = UiHelpers.padding(modifier, 14.0F);
            LayoutAlignment centerVertically = LayoutConstants.centerVertically;
            // Lays out children horizontally from the start edge, vertically centered.
            RowPolicy rowPolicy = RowLayouts.rowPolicy(LayoutUtils.start, centerVertically, composer, 48);
            // The key hash is read before the node is started, so it belongs to the composer's
            // position for this row.
            int rowKeyHash = Long.hashCode(composer.compoundKeyHash);
            LocalMap rowLocals = composer.currentLocalMap();
            UiModifier rowMaterialized = ModifierMaterializer.materialize(composer, rowModifier);
            composer.startReusableNode();
            boolean inserting = composer.inserting;
            NodeFactory layoutNode = NodeFactories.layoutNode;
            // When the composer is inserting, a fresh layout node is created; otherwise the node
            // already at this position is reused, and the setters below update it.
            if (inserting) {
                composer.createNode(layoutNode);
            } else {
                composer.useNode();
            }
            NodeSetter setMeasurePolicy = LayoutConstants.setMeasurePolicy;
            NodeUpdater.set(setMeasurePolicy, composer, rowPolicy);
            NodeSetter setLocalMap = LayoutConstants.setLocalMap;
            NodeUpdater.set(setLocalMap, composer, rowLocals);
            // Boxes the key hash, because the generic setter takes an object value.
            Integer rowKey = rowKeyHash;
            NodeSetter setKeyHash = LayoutConstants.setKeyHash;
            NodeUpdater.set(setKeyHash, composer, rowKey);
            NodeUpdater.reconcileKey(composer);
            NodeSetter setModifier = LayoutConstants.setModifier;
            NodeUpdater.set(setModifier, composer, rowMaterialized);
            // A 38 by 38 box with corners rounded to 12; the background below is applied after the
            // clip, so it fills the rounded shape.
            UiModifier iconBoxShape = LayoutUtils.clip(SizeModifiers.size(modifier, 38.0F), RoundedShapes.corners(12.0F));
            ClipItem info = this.info;
            boolean fromPc = info.fromPc;
            ClipColors theme = this.theme;
            UiModifier iconBoxModifier = Backgrounds.background(iconBoxShape, fromPc ? theme.pcBackground : theme.phoneBackground, UiHelpers.rectangleShape);
            BoxPolicy boxPolicy = BoxLayouts.boxPolicy(LayoutConstants.center, false);
            int boxKeyHash = Long.hashCode(composer.compoundKeyHash);
            LocalMap boxLocals = composer.currentLocalMap();
            UiModifier boxMaterialized = ModifierMaterializer.materialize(composer, iconBoxModifier);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(layoutNode);
            } else {
                composer.useNode();
            }
            NodeUpdater.set(setMeasurePolicy, composer, boxPolicy);
            NodeUpdater.set(setLocalMap, composer, boxLocals);
            // Applies the same key hash step that the row performs inline with set and
            // reconcileKey.
            ComposeUtils.setKeyHash(boxKeyHash, composer, setKeyHash, composer);
            NodeUpdater.set(setModifier, composer, boxMaterialized);
            // Draws a 20 by 20 icon centered in the 38-wide box; the same fromPc flag picks both
            // the icon and the box background.
            IconComposables.icon(fromPc ? ComputerIcon.image : PhoneIcon.image, null, SizeModifiers.size(modifier, 20.0F), 0L, composer, 432, 8);
            // Closes the icon box, so the spacer and column become siblings of it inside the row.
            composer.endNode(true);
            Spacers.spacer(composer, SizeModifiers.width(12.0F));
            // Weight 1 with fill makes the column take all the row width left after the icon box,
            // spacer and button.
            WeightModifier weight = new WeightModifier(1.0F, true);
            ColumnPolicy columnPolicy = ColumnLayouts.columnPolicy(LayoutConstants.start, composer, 0);
            int columnKeyHash = Long.hashCode(composer.compoundKeyHash);
            LocalMap columnLocals = composer.currentLocalMap();
            UiModifier columnMaterialized = ModifierMaterializer.materialize(composer, weight);
            composer.startReusableNode();
            if (composer.inserting) {
                composer.createNode(layoutNode);
            } else {
                composer.useNode();
            }
            NodeUpdater.set(setMeasurePolicy, composer, columnPolicy);
            NodeUpdater.set(setLocalMap, composer, columnLocals);
            ComposeUtils.setKeyHash(columnKeyHash, composer, setKeyHash, composer);
            NodeUpdater.set(setModifier, composer, columnMaterialized);
            String title = info.title;
            LocalKey themeLocal = ThemeLocals.theme;
            // The title uses the body style from the theme read through the composition local.
            TextComposables.text(title, null, 0L, 0L, null, null, 0L, null, 0L, 2, false, 4, 0, ((ThemeValues) composer.consume(themeLocal)).typography.bodyStyle, composer, 0, 24960, 110590);
            Set imageExtensions = PcLinkUiKt.imageExtensions;
            String source;
            if (fromPc) {
                source = "From PC";
            } else {
                String sourceName = info.sourceName;
                // An empty sourceName falls back to the phone itself, giving "From this phone"; a
                // name such as "Tablet" gives "From Tablet".
                source = "From " + String.valueOf(sourceName.length() == 0 ? "this phone" : sourceName);
            }
            // Joins the parts with a middle dot, for example "From PC · " followed by the
            // formatted timestamp.
            String subtitle = ComposeUtils.concat(source, " \u00b7 ", PcLinkUiKt.formatTimestamp(info));
            TextStyleSpec captionStyle = ((ThemeValues) composer.consume(themeLocal)).typography.captionStyle;
            long secondaryText = theme.secondaryText;
            // The caption is padded 4 on top and drawn in the theme's secondary text color.
            TextComposables.text(subtitle, UiHelpers.paddingWithDefaults(modifier, 0.0F, 4.0F, 0.0F, 0.0F, 13), secondaryText, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, captionStyle, composer, 48,
                    0, 131064);
            // Closes the column, so the button is the row's last child.
            composer.endNode(true);
            // The remembered action is rebuilt only when info differs from the previous
            // composition or nothing has been stored yet, so recompositions with the same item
            // reuse one callback instance.
            boolean infoChanged = composer.changed(info);
            Object action = composer.rememberedValue();
            if (infoChanged || action == ComposerMarkers.EMPTY) {
                action = new ClipItemAction(info, (byte) 1);
                composer.updateRememberedValue(action);
            }
            ButtonComposables.iconButton(1572864, (Callback) action, ComposableLambdas.buttonContent, composer, null, null, null, false);
            // Closes the outer row node started at the first startReusableNode call.
            composer.endNode(true);
        } else {
            composer.skipToGroupEnd();
        }
        return UnitValue.INSTANCE;
    }
}
