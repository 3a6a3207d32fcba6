/*
 * Packs many small functions behind one Transformer: the kind byte fixed at construction picks the
 * branch that apply runs, and each branch casts the input to the type it needs. Some branches are
 * pure mappings (message status copies, integer offsets, list keys, styles restored from saved
 * lists). Others build animation specs. A few have side effects: storing a UI hint, launching
 * folder and upload tasks, or querying installed activities. Branches 14 and 15 build new
 * instances with kinds 3 to 6 to supply slide offsets, and any exception from a branch, checked
 * ones included, leaves apply unchanged through sneakyThrow.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from kind, so the same instance can be applied any number of times; only the
 * side effects of branches 8 and 10 differ from call to call.
 */
public final class SwitchFunction implements Transformer {
    /**
     * Selects the branch in apply: 0 to 28 each have a case, and every other value, including
     * negative bytes, falls to the default branch.
     */
    public final byte kind;

    public SwitchFunction(byte b) {
        this.kind = b;
    }

    /**
     * A wrong input type for the chosen kind fails with ClassCastException at the branch's first
     * cast, which is rethrown by the catch below.
     */
    @Override // unnamed.Transformer
    public final Object apply(Object it) {
        try {
            switch (kind) {
                case 0:
                    // Cases 0 and 2 both return a copy of the message marked Failed, and case 1 a
                    // copy marked Paused; the zero and null arguments go with the mask the copy
                    // helper reads.
                    return Message.copy$default((Message) it, 0L, 0L, TransferStatus.Failed, 0L, null, 959);
                case 1:
                    return Message.copy$default((Message) it, 0L, 0L, TransferStatus.Paused, 0L, null, 959);
                case 2:
                    return Message.copy$default((Message) it, 0L, 0L, TransferStatus.Failed, 0L, null, 959);
                case 3:
                    // Identity for Integer input; branches 14 and 15 use kinds 3 to 6 as offset
                    // functions.
                    return (Integer) it;
                case 4:
                    // Java division truncates toward zero, so 10 gives 3 and 7 gives 2.
                    return Integer.valueOf(((Integer) it).intValue() / 3);
                case 5:
                    // Negation happens before division, so 10 gives -10 / 3 = -3.
                    return Integer.valueOf((-((Integer) it).intValue()) / 3);
                case 6:
                    return Integer.valueOf(-((Integer) it).intValue());
                case 7:
                    // Each item type gets its own one-letter key prefix, as for messages with "t"
                    // in case 11 and entries with "e" in case 12.
                    return Strings.prefixed("c", ((ClipItem) it).text);
                case 8:
                    List uris = (List) it;
                    StateCell stateCell = ClipSyncManager.state;
                    // The path is read once, so every URI in this batch is uploaded to the same
                    // folder even if the state changes while the loop runs.
                    final String currentPath = ((UiState2) stateCell.getValue()).currentPath;
                    // An empty path stops the batch: no URI is read or uploaded, and only the hint
                    // text is written into the UI state.
                    if (currentPath.length() == 0) {
                        // Retry until the hint is stored without losing a concurrent state update.
                        Object value;
                        while (!stateCell.compareAndSet(value = stateCell.getValue(),
                                UiState2.copy$default((UiState2) value, null, false, false, false, null, 0.0, false, false, null, false,
                                null, null, null, null, null, null, false, "Open a folder on the PC first", false,
                                null, null, null, null, 8257535))) {}
                    } else {
                        Iterator uriIterator = uris.iterator();
                        while (uriIterator.hasNext()) {
                            final Uri uri = (Uri) uriIterator.next();
                            Context context = ClipSyncManager.appContext;
                            // An unset context fails the whole call here, before the current URI
                            // and any later one are handled.
                            if (context == null) {
                                Comparisons.throwUninitialized("app");
                                throw null;
                            }
                            final ContentResolver contentResolver = context.getContentResolver();
                            // Holders keep the defaults "file" and -1 when the provider returns no
                            // row, a null name or a null size.
                            final StateSlot stateSlot = new StateSlot();
                            stateSlot.value = "file";
                            LongSlot sizeSlot = new LongSlot();
                            sizeSlot.value = -1L;
                            // The projection order fixes the indices read below: 0 is the display
                            // name, 1 the size.
                            Cursor query = contentResolver.query(uri, new String[]{"_display_name", "_size"}, null, null, null);
                            if (query != null) {
                                try {
                                    if (query.moveToFirst()) {
                                        String string = query.getString(0);
                                        if (string != null) {
                                            stateSlot.value = string;
                                        }
                                        if (!query.isNull(1)) {
                                            sizeSlot.value = query.getLong(1);
                                        }
                                    }
                                } catch (Throwable th) {
                                    // On failure the cursor is closed together with the original
                                    // throwable, and that throwable still propagates.
                                    try {
                                        throw th;
                                    } finally {
                                        CloseUtils.closeFinally(query, th);
                                    }
                                }
                            }
                            // Normal path: the cursor is closed here once its row has been read.
                            if (query != null) {
                                query.close();
                            }
                            // Message id such as "u" followed by the current nanosecond clock; it
                            // is passed both to the new message and to the upload task.
                            final String prefixed = Strings.prefixed("u", Long.valueOf(System.nanoTime()));
                            // Ten hex characters sent as the uid parameter of the upload query.
                            final String randomHex = ClipSyncManager.randomHex(10);
                            String type = contentResolver.getType(uri);
                            if (type == null) {
                                // Providers may report no type, so the MIME type is then derived
                                // from the display name.
                                type = MediaDownloadSink.getMimeType((String) stateSlot.value);
                            }
                            // URLEncoder turns spaces into '+', so path "my docs" and name "a
                            // b.txt" give "dir=my+docs&name=a+b.txt&uid=" followed by the hex id.
                            StringBuilder queryBuilder = Strings.concat("dir=", URLEncoder.encode(currentPath, "UTF-8"), "&name=", URLEncoder.encode((String) stateSlot.value, "UTF-8"), "&uid=");
                            queryBuilder.append(randomHex);
                            final String uploadQuery = queryBuilder.toString();
                            // The message is listed before the upload starts and may carry size -1
                            // when the provider gave none.
                            ClipSyncManager.addMessage(new Message(prefixed, (String) stateSlot.value, true, type, sizeSlot.value));
                            // The task is launched on the shared scope and not awaited, so all
                            // URIs are queued without waiting for earlier uploads; the holders
                            // give it the resolved name and size.
                            MiscUtils.launch(ClipSyncManager.scope, null, new ResumableUploadTask(sizeSlot, uploadQuery, contentResolver, uri, prefixed, currentPath, stateSlot, null), 3);
                        }
                    }
                    // Branch 8 always returns Unit whether it uploaded or only stored the hint.
                    return UnitValue.INSTANCE;
                case 9:
                    // A 300 ms fade in paired with a 200 ms fade out.
                    EnterSpec fadeEnter = Transitions.fadeIn(MiscUtils.tween(300, 0, null, 6), 0.0f, 2);
                    ExitSpec fadeExit = Transitions.fadeOut(MiscUtils.tween(200, 0, null, 6), 0.0f, 2);
                    return new TransitionPair(fadeEnter, fadeExit);
                case 10:
                    String name = (String) it;
                    // The input string and the command byte form the command, and the task gets
                    // "Folder created" as its text; the branch returns at once without waiting for
                    // the task.
                    PathCommand mkdirCommand = new PathCommand(name, (byte) 1);
                    MiscUtils.launch(ClipSyncManager.scope, null, new CommandTask(mkdirCommand, "Folder created", null, (byte) 2), 3);
                    return UnitValue.INSTANCE;
                case 11:
                    // A message with id 5 yields the key "t5".
                    return "t" + ((Message) it).id;
                case 12:
                    return "e".concat(((ListEntry) it).label);
                case 13:
                    return "f".concat(((PcInfo) it).host);
                case 14:
                    // The slide in uses kind 3 (offset unchanged) and the slide out kind 6 (offset
                    // negated), each combined with a fade through plus.
                    EnterSpec slideEnter = Transitions.slideIn(new SwitchFunction((byte) 3)).plus(Transitions.fadeIn(null, 0.0f, 3));
                    ExitSpec slideExit = Transitions.slideOut(new SwitchFunction((byte) 6)).plus(Transitions.fadeOut(null, 0.0f, 3));
                    return new TransitionPair(slideEnter, slideExit);
                case 15:
                    // Kind 4 makes the enter slide cover a third of the offset, and kind 5 makes
                    // the exit slide go a third in the opposite direction: an offset of 300 gives
                    // 100 on enter and -100 on exit.
                    SwitchFunction enterOffsetFunction = new SwitchFunction((byte) 4);
                    OriginValue origin = Transitions.defaultOrigin;
                    SpringConfig enterSpring = MiscUtils.spring(0.0f, 400.0f, new PackedOffset(4294967297L), 1);
                    SlideOffset enterOffset = new SlideOffset(enterOffsetFunction, (byte) 1);
                    Object enterNone = EnterSpec.NONE;
                    SlideSpec enterSlide = new SlideSpec(enterOffset, enterSpring);
                    TransitionParts enterParts = new TransitionParts(null, enterSlide, null, null, null, null, 125);
                    // Both halves use the same spring call and are each combined with a default
                    // fade.
                    EnterSpec springEnter = new EnterSpec(enterParts).plus(Transitions.fadeIn(null, 0.0f, 3));
                    SwitchFunction exitOffsetFunction = new SwitchFunction((byte) 5);
                    SpringConfig exitSpring = MiscUtils.spring(0.0f, 400.0f, new PackedOffset(4294967297L), 1);
                    SlideOffset exitOffset = new SlideOffset(exitOffsetFunction, (byte) 2);
                    Object exitNone = ExitSpec.NONE;
                    SlideSpec exitSlide = new SlideSpec(exitOffset, exitSpring);
                    TransitionParts exitParts = new TransitionParts(null, exitSlide, null, null, null, null, 125);
                    ExitSpec springExit = new ExitSpec(exitParts).plus(Transitions.fadeOut(null, 0.0f, 3));
                    return new TransitionPair(springEnter, springExit);
                case 16:
                    // Cases 16 and 23 are no-op callbacks that only return Unit.
                    return UnitValue.INSTANCE;
                case 17:
                    HostView hostView = (HostView) it;
                    // Updates only while the view is attached; a detached view is left alone.
                    if (hostView.isAttachedToWindow()) {
                        hostView.update();
                    }
                    return UnitValue.INSTANCE;
                case 18:
                    Context hostContext = (Context) it;
                    // Lists every activity that accepts PROCESS_TEXT for plain text, with no extra
                    // query flags.
                    List<ResolveInfo> queryIntentActivities = hostContext.getPackageManager().queryIntentActivities(new Intent().setAction("android.intent.action.PROCESS_TEXT").setType("text/plain"), 0);
                    ArrayList processors = new ArrayList(queryIntentActivities.size());
                    // Keep this app's own activities and foreign ones it is allowed to start.
                    for (ResolveInfo info : queryIntentActivities) {
                        // Activities of this app's own package are added without the export and
                        // permission checks.
                        if (!hostContext.getPackageName().equals(info.activityInfo.packageName)) {
                            ActivityInfo activityInfo = info.activityInfo;
                            if (!activityInfo.exported) {
                                continue;
                            } else {
                                String permission = activityInfo.permission;
                                // A result other than 0 (PackageManager.PERMISSION_GRANTED) means
                                // this app lacks the activity's permission, so the activity is
                                // skipped.
                                if (permission != null && hostContext.checkSelfPermission(permission) != 0) {
                                    continue;
                                }
                            }
                        }
                        processors.add(info);
                    }
                    return processors;
                case 19:
                    KeyframeConfig keyframes = (KeyframeConfig) it;
                    // A 6000 ms cycle in four 1500 ms quarters: each quarter moves 90 degrees in
                    // its first 300 ms and then holds, e.g. 90 is reached at 300 and held until
                    // 1500, then 180 at 1800.
                    keyframes.durationMillis = 6000;
                    // The custom cubic easing is attached only to the keyframe at 300 ms; the
                    // other keyframes keep the default easing.
                    keyframes.at(Float.valueOf(90.0f), 300).easing = new CubicEasing(0.05f, 0.7f, 0.1f, 1.0f);
                    keyframes.at(Float.valueOf(90.0f), 1500);
                    keyframes.at(Float.valueOf(180.0f), 1800);
                    keyframes.at(Float.valueOf(180.0f), 3000);
                    keyframes.at(Float.valueOf(270.0f), 3300);
                    keyframes.at(Float.valueOf(270.0f), 4500);
                    keyframes.at(Float.valueOf(360.0f), 4800);
                    keyframes.at(Float.valueOf(360.0f), 6000);
                    return UnitValue.INSTANCE;
                case 20:
                    SemanticsSink semantics = (SemanticsSink) it;
                    SemanticsValue primaryValue = SemanticsValue.PRIMARY;
                    PropertyRef[] properties = SemanticsProperties.properties;
                    SemanticsKey primaryKey = SemanticsKeys.primaryKey;
                    PropertyRef property = SemanticsProperties.properties[3];
                    // Fails with NullPointerException if the key is null, before anything is set
                    // on the sink.
                    primaryKey.getClass();
                    semantics.set(primaryKey, primaryValue);
                    return UnitValue.INSTANCE;
                case 21:
                    SelectionValue selected = (SelectionValue) it;
                    ConfigValue configValue = ConfigDefaults.defaultValue;
                    // Only the selection's value is used; it is converted and returned.
                    return ValueConversions.convert(selected.value);
                case 22:
                    // Each call returns a new state object, so callers never share one.
                    return new ContentScopeState();
                case 23:
                    return UnitValue.INSTANCE;
                case 24:
                    Map map = (Map) it;
                    // Wraps the given map; no entries are copied or checked here.
                    return new MappedValues(map);
                case 25:
                    // Rebuild a span style from its saved list form.
                    ColorConverter colorConverter = ColorConverter.INSTANCE;
                    List list = (List) it;
                    // Index 0 holds the color; Boolean.FALSE or null in a slot marks a value as
                    // absent.
                    Object colorRaw = list.get(0);
                    Boolean absent = Boolean.FALSE;
                    Comparisons.areEqual(colorRaw, absent);
                    ColorValue color;
                    if (colorRaw != null) {
                        color = (ColorValue) colorConverter.apply(colorRaw);
                    } else {
                        color = null;
                    }
                    // Color is required: a null entry leaves color null and this check throws
                    // NullPointerException.
                    color.getClass();
                    long colorPacked = color.packed;
                    Object fontSizeRaw = list.get(1);
                    Transformer textUnitRestore = StyleSavers.textUnitSaver.restoreFunction;
                    Comparisons.areEqual(fontSizeRaw, absent);
                    TextUnitValue fontSize;
                    if (fontSizeRaw != null) {
                        fontSize = (TextUnitValue) textUnitRestore.apply(fontSizeRaw);
                    } else {
                        fontSize = null;
                    }
                    // Font size is required in the same way as color, through the shared text unit
                    // restorer.
                    fontSize.getClass();
                    long fontSizePacked = fontSize.packed;
                    Object fontWeightRaw = list.get(2);
                    FontWeightValue defaultWeight = FontWeightValue.DEFAULT;
                    SaverSpec fontWeightSaver = StyleSavers.fontWeightSaver;
                    // Optional fields such as weight come back as null when their slot holds FALSE
                    // or null, and are otherwise restored by their own saver.
                    FontWeightValue fontWeight = !Comparisons.areEqual(fontWeightRaw, absent) && fontWeightRaw != null ? (FontWeightValue) ((Transformer) fontWeightSaver.restore).apply(fontWeightRaw) : null;
                    Object fontStyleRaw = list.get(3);
                    SaverSpec fontStyleSaver = StyleSavers.fontStyleSaver;
                    FontStyleValue fontStyle = !Comparisons.areEqual(fontStyleRaw, absent) && fontStyleRaw != null ? (FontStyleValue) ((Transformer) fontStyleSaver.restore).apply(fontStyleRaw) : null;
                    Object fontSynthesisRaw = list.get(4);
                    SaverSpec fontSynthesisSaver = StyleSavers.fontSynthesisSaver;
                    FontSynthesisValue fontSynthesis = !Comparisons.areEqual(fontSynthesisRaw, absent) && fontSynthesisRaw != null ? (FontSynthesisValue) ((Transformer) fontSynthesisSaver.restore).apply(fontSynthesisRaw) : null;
                    // Index 6 is taken as a plain string; index 5 is not read, and null is passed
                    // in its place below.
                    Object featureSettingsRaw = list.get(6);
                    String featureSettings = featureSettingsRaw != null ? (String) featureSettingsRaw : null;
                    Object letterSpacingRaw = list.get(7);
                    Comparisons.areEqual(letterSpacingRaw, absent);
                    TextUnitValue letterSpacing;
                    if (letterSpacingRaw != null) {
                        letterSpacing = (TextUnitValue) textUnitRestore.apply(letterSpacingRaw);
                    } else {
                        letterSpacing = null;
                    }
                    // Letter spacing is required and reuses the text unit restorer from index 1.
                    letterSpacing.getClass();
                    long letterSpacingPacked = letterSpacing.packed;
                    Object baselineShiftRaw = list.get(8);
                    SaverSpec baselineShiftSaver = StyleSavers.baselineShiftSaver;
                    BaselineShiftValue baselineShift = !Comparisons.areEqual(baselineShiftRaw, absent) && baselineShiftRaw != null ? (BaselineShiftValue) ((Transformer) baselineShiftSaver.restore).apply(baselineShiftRaw) : null;
                    Object transformRaw = list.get(9);
                    SaverSpec transformSaver = StyleSavers.transformSaver;
                    GeometricTransform transform = !Comparisons.areEqual(transformRaw, absent) && transformRaw != null ? (GeometricTransform) ((Transformer) transformSaver.restore).apply(transformRaw) : null;
                    Object localeListRaw = list.get(10);
                    LocaleListValue defaultLocales = LocaleListValue.DEFAULT;
                    SaverSpec localeListSaver = StyleSavers.localeListSaver;
                    LocaleListValue localeList = !Comparisons.areEqual(localeListRaw, absent) && localeListRaw != null ? (LocaleListValue) ((Transformer) localeListSaver.restore).apply(localeListRaw) : null;
                    Object backgroundRaw = list.get(11);
                    Comparisons.areEqual(backgroundRaw, absent);
                    ColorValue background;
                    if (backgroundRaw != null) {
                        background = (ColorValue) colorConverter.apply(backgroundRaw);
                    } else {
                        background = null;
                    }
                    // Background is required and reuses the color converter from index 0.
                    background.getClass();
                    long backgroundPacked = background.packed;
                    Object decorationRaw = list.get(12);
                    SaverSpec decorationSaver = StyleSavers.decorationSaver;
                    DecorationValue decoration = !Comparisons.areEqual(decorationRaw, absent) && decorationRaw != null ? (DecorationValue) ((Transformer) decorationSaver.restore).apply(decorationRaw) : null;
                    Object shadowRaw = list.get(13);
                    SaverSpec shadowSaver = StyleSavers.shadowSaver;
                    ShadowValue shadow = !Comparisons.areEqual(shadowRaw, absent) && shadowRaw != null ? (ShadowValue) ((Transformer) shadowSaver.restore).apply(shadowRaw) : null;
                    // Color, font size, letter spacing and background go in as packed longs, and
                    // the remaining fields as objects or null.
                    return new SpanStyleData(colorPacked, fontSizePacked, fontWeight, fontStyle, fontSynthesis, null, featureSettings, letterSpacingPacked, baselineShift, transform, localeList, backgroundPacked, decoration, shadow, 49184);
                case 26:
                    List list2 = (List) it;
                    Object annotationsRaw = list2.get(1);
                    SaverSpec annotationsSaver = StyleSavers.annotationsSaver;
                    // Index 1 holds the annotations, which become null when marked FALSE or null.
                    List annotations = !Comparisons.areEqual(annotationsRaw, Boolean.FALSE) && annotationsRaw != null ? (List) ((Transformer) annotationsSaver.restore).apply(annotationsRaw) : null;
                    Object textRaw = list2.get(0);
                    String text;
                    if (textRaw != null) {
                        text = (String) textRaw;
                    } else {
                        text = null;
                    }
                    // The text at index 0 is required; a null entry throws NullPointerException
                    // here.
                    text.getClass();
                    return new AnnotatedText(annotations, text);
                case 27:
                    List list3 = (List) it;
                    Object firstRaw = list3.get(0);
                    Transformer spanStyleRestore = (Transformer) StyleSavers.spanStyleSaver.restore;
                    Boolean missing = Boolean.FALSE;
                    // Four optional span styles are read from indices 0 to 3, each restored by the
                    // span style saver that case 25 implements, or null when absent.
                    SpanStyleData first = !Comparisons.areEqual(firstRaw, missing) && firstRaw != null ? (SpanStyleData) spanStyleRestore.apply(firstRaw) : null;
                    Object secondRaw = list3.get(1);
                    SpanStyleData second = !Comparisons.areEqual(secondRaw, missing) && secondRaw != null ? (SpanStyleData) spanStyleRestore.apply(secondRaw) : null;
                    Object thirdRaw = list3.get(2);
                    SpanStyleData third = !Comparisons.areEqual(thirdRaw, missing) && thirdRaw != null ? (SpanStyleData) spanStyleRestore.apply(thirdRaw) : null;
                    Object fourthRaw = list3.get(3);
                    SpanStyleData fourth = !Comparisons.areEqual(fourthRaw, missing) && fourthRaw != null ? (SpanStyleData) spanStyleRestore.apply(fourthRaw) : null;
                    return new LinkStyles(first, second, third, fourth);
                case 28:
                    // The int is passed unchanged to the decoration.
                    return new DecorationValue(((Integer) it).intValue());
                default:
                    List list4 = (List) it;
                    // Number covers Float, Double and Integer entries alike; the list needs at
                    // least two elements.
                    float floatValue = ((Number) list4.get(0)).floatValue();
                    return new GeometricTransform(floatValue, ((Number) list4.get(1)).floatValue());
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged rather than wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (such as from URLEncoder) without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so this line throws the original throwable itself; the
        // RuntimeException return type only lets callers write throw, and the method never returns
        // normally.
        throw (T) thrown;
    }
}
