/*
 * Builds the phone side of a PC link screen from functions that draw through the rp0 composer they
 * receive. showPcLinkScreen reads PcLinkClient.uiState, controls the back action, the
 * local-network permission and discovery, and adds the offer, notice and transient-message
 * overlays. showPcLinkPanel and showDiscoveryPanel lay out the linked and unlinked views over the
 * gradient from createGradientBrush. The panel keeps nullable holders whose values open the image
 * viewer, media preview, name dialogs, file list or a confirmation dialog. Each function runs in
 * one order: open a group with X, work out per-parameter changed bits, then either draw or call R
 * to skip, and finally give the scope from r() an object holding the arguments.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

/**
 * Only static members; each show function takes the composer and the caller's changed bits as its
 * last two parameters, and the two extension sets are read by showFileIcon to choose what a tile
 * shows.
 */
public abstract class PcLinkUiKt {
    /**
     * Entries are lower case and have no dot. showFileIcon lowercases the extension with
     * Locale.ROOT before calling contains, so an upper-case extension still matches one of these.
     */
    public static final Set IMAGE_EXTENSIONS = h41.C(new String[]{"jpg", "jpeg", "png", "gif", "webp"});
    /**
     * Checked only after IMAGE_EXTENSIONS, and only for files that are neither selected nor
     * directories. An extension in both sets would therefore get a thumbnail, and audio and video
     * extensions share one icon.
     */
    public static final Set PLAYABLE_EXTENSIONS = h41.C(new String[]{"mp4", "mkv", "webm", "mov", "m4v", "avi", "3gp",
            "mp3", "m4a", "aac", "wav", "flac", "ogg", "opus"});

    /**
     * Draws a clickable row for a ClipItem. c30.m gets the modifier and onClick, and the row
     * content is a dl1 built from the clip and the current theme colors.
     */
    public static final void showInfoRow(ClipItem clip, yg1 modifier, io0 onClick, rp0 composer, int changed) {
        composer.X(2117991884);
        // Each parameter owns a group of bits. The clip gets 4 when f reports a new value,
        // otherwise 2, and the modifier gets 32 or 16. onClick gets no computed bits here, so its
        // 128 or 256 must already be present in changed.
        int dirty = (composer.f(clip) ? 4 : 2) | changed | (composer.f(modifier) ? 32 : 16);
        // Mask 0x93 keeps bit 1 and the low bits of the three parameter groups. 146 is 2 + 16 +
        // 128, every parameter unchanged. Only in that case is the second argument false, letting
        // O choose the branch that calls R and draws nothing.
        if (composer.O(dirty & 1, (dirty & 0x93) != 146)) {
            st colors = ((lc1) composer.j(nc1.a)).a;
            // dirty >> 3 & 0xe moves the modifier's bits down into the first parameter group that
            // c30.m reads. For example, a changed modifier (32) becomes 32 >> 3 = 4, while the
            // clip's 4 or 2 shifts to 0 and is dropped.
            c30.m(modifier, onClick, ly.J(129134185, new dl1(clip, colors, (byte) 20), composer), composer,
                    dirty >> 3 & 0xe | 0x1b0, 0);
        } else {
            composer.R();
        }
        // r() may return null, in which case nothing is stored. Otherwise scope.d gets a kw1
        // holding the original arguments and the caller's changed value, not the computed dirty
        // bits.
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new kw1(clip, modifier, onClick, changed, (byte) 10);
        }
    }

    /**
     * Shows the file list as an overlay. up1.e receives onClose and a p80, and the aw1 content
     * receives the colors, state, onClose and a path holder that persists across passes.
     */
    public static final void showFileList(UiState2 state, io0 onClose, rp0 composer, int changed) {
        composer.X(1675915717);
        // Only state's bits are computed. Mask 0x13 with 18 means state is unchanged (2) and
        // onClose's group reports 16 from changed.
        int dirty = (composer.f(state) ? 4 : 2) | changed;
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            st colors = ((lc1) composer.j(nc1.a)).a;
            // The path holder starts as g41.z of an empty string. It is created only while the
            // slot still holds the yw.a sentinel, so later passes reuse the same holder and
            // whatever the content stored in it.
            Object cachedPath = composer.L();
            le empty = yw.a;
            if (cachedPath == empty) {
                cachedPath = g41.z("");
                composer.f0(cachedPath);
            }
            ak1 path = (ak1) cachedPath;
            Object cachedEffect = composer.L();
            if (cachedEffect == empty) {
                // The ra effect object is built once and given to cz2.i with the static g03.a key.
                // Changes to state or onClose therefore do not replace it.
                cachedEffect = new ra(2, null, (byte) 2);
                composer.f0(cachedEffect);
            }
            cz2.i((yo0) cachedEffect, composer, g03.a);
            up1.e(onClose, new p80(3), ly.J(-388229668, new aw1(colors, state, onClose, path, (byte) 0), composer),
                    composer, 438);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new jv1(state, onClose, changed, (byte) 1);
        }
    }

    /**
     * Draws one file tile: a rounded surface that answers clicks and long presses, and a dropdown
     * with two actions. Whether the dropdown is open lives in the menuOpen holder, which the
     * long-press handler, the dropdown and its dismiss callback share.
     */
    public static final void showFileTile(FileEntry file, boolean selected, yg1 modifier, io0 onClick,
            io0 firstMenuAction, io0 secondMenuAction, rp0 composer, int changed) {
        composer.X(-1832679552);
        // Six parameter groups: file 2/4, selected 16/32, modifier 128/256, onClick 1024/2048, and
        // the two menu actions 8192/16384 and 65536/131072. f compares data, g the boolean and h
        // the callbacks.
        int dirty = changed | (composer.f(file) ? 4 : 2) | (composer.g(selected) ? 32 : 16)
                | (composer.f(modifier) ? 256 : 128) | (composer.h(onClick) ? 2048 : 1024)
                | (composer.h(firstMenuAction) ? 16384 : 8192) | (composer.h(secondMenuAction) ? 131072 : 65536);
        // 0x12493 keeps bit 1 plus the low bit of each group. 74898 = 2 + 16 + 128 + 1024 + 8192 +
        // 65536, all six parameters unchanged, and only then can O send control to R.
        if (composer.O(dirty & 1, (0x12493 & dirty) != 74898)) {
            st colors = ((lc1) composer.j(nc1.a)).a;
            ur0 haptics = (ur0) composer.j(tx.g);
            // menuOpen starts false and is made only on the first pass. Keeping it in the composer
            // slot preserves an open menu across later passes of this tile.
            Object cachedMenuOpen = composer.L();
            le empty = yw.a;
            if (cachedMenuOpen == empty) {
                cachedMenuOpen = g41.z(Boolean.FALSE);
                composer.f0(cachedMenuOpen);
            }
            ak1 menuOpen = (ak1) cachedMenuOpen;
            // Opens a layout node. Z starts it; when T is set, k with o31.Y inserts a new node,
            // otherwise i0 reuses the current one. The four g31.y calls then store the measure
            // policy, the locals, the composer hash and the materialized modifier. The matching
            // p(true) near the end closes the node.
            ad1 measurePolicy = tm.c(z2.i, false);
            int hashCode = Long.hashCode(composer.U);
            gx1 locals = composer.l();
            yg1 materialized = up1.M(composer, modifier);
            rw.b.getClass();
            composer.Z();
            if (composer.T) {
                composer.k(o31.Y);
            } else {
                composer.i0();
            }
            g31.y(z2.E, composer, measurePolicy);
            g31.y(z2.D, composer, locals);
            Integer integer = hashCode;
            g31.y(z2.F, composer, integer);
            g31.u(composer);
            g31.y(z2.C, composer, materialized);
            za2 shape = ab2.a(20.0F);
            long background = colors.G;
            yg1 clipped = hj.o(hj2.a, ab2.a(20.0F));
            // The v90 long-press handler captures selected, haptics and menuOpen. It is rebuilt
            // when selected's bits read 32 (changed) or h reports a new haptics object; otherwise
            // the cached handler is reused.
            boolean longPressChanged = (dirty & 0x70) == 32 | composer.h(haptics);
            Object cachedLongPress = composer.L();
            if (longPressChanged || cachedLongPress == empty) {
                cachedLongPress = new v90(selected, haptics, menuOpen, (byte) 1);
                composer.f0(cachedLongPress);
            }
            // k6.s receives the clipped modifier, the long-press handler and onClick. The same
            // 20-unit shape from ab2.a is used for the clip and for the surface, so both outlines
            // agree.
            pp2.a(k6.s(clipped, (io0) cachedLongPress, onClick), shape, background, 0L, 0.0F, 0.0F,
                    ly.J(1340684927, new qw1(file, selected, colors), composer), composer, 12582912, 120);
            // The dropdown's expanded flag is read from menuOpen on every pass, so it follows
            // whatever the long-press handler or the ma dismiss callback last wrote there.
            boolean expanded = (Boolean) menuOpen.getValue();
            Object cachedDismiss = composer.L();
            if (cachedDismiss == empty) {
                cachedDismiss = new ma(menuOpen, (byte) 22);
                composer.f0(cachedDismiss);
            }
            // h51 gets the file, both menu actions and menuOpen, so the menu content can run
            // either action and also reach the open flag.
            k6.e(expanded, (io0) cachedDismiss, null, null, null, null, 0L, 0.0F,
                    ly.J(-326414155, new h51(file, firstMenuAction, secondMenuAction, menuOpen, (byte) 4), composer),
                    composer, 48);
            composer.p(true);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new qc(file, selected, modifier, onClick, firstMenuAction, secondMenuAction, changed);
        }
    }

    public static final void showErrorBanner(String message, rp0 composer, int changed) {
        composer.X(696618159);
        // Only the message group is computed. Mask 3 with 2 means an unchanged message and bit 1
        // clear, which sends control to R.
        int dirty = changed | (composer.f(message) ? 4 : 2);
        if (composer.O(dirty & 1, (dirty & 3) != 2)) {
            fd0 theme = nc1.a;
            st colors = ((lc1) composer.j(theme)).a;
            yg1 bannerModifier = k6.C(ly.k(hj.o(hj2.a, ab2.a(18.0F)), colors.y, k6.f), 14.0F);
            el vertical = z2.s;
            // Opens a row node with the same Z, insert-or-reuse and four-setter sequence as the
            // other functions. The matching p(true) closes it after the clear button.
            gb2 rowPolicy = fb2.a(hj.f, vertical, composer, 48);
            int hashCode = Long.hashCode(composer.U);
            gx1 locals = composer.l();
            yg1 materialized = up1.M(composer, bannerModifier);
            rw.b.getClass();
            composer.Z();
            if (composer.T) {
                composer.k(o31.Y);
            } else {
                composer.i0();
            }
            g31.y(z2.E, composer, rowPolicy);
            g31.y(z2.D, composer, locals);
            Integer integer = hashCode;
            g31.y(z2.F, composer, integer);
            g31.u(composer);
            g31.y(z2.C, composer, materialized);
            rv0 errorIcon = sk.g;
            long iconTint = colors.z;
            // The error icon is 20 units square and tinted colors.z, the same color the text uses
            // below. A 10-unit spacer from y11.b separates the icon from the text.
            ku0.a(errorIcon, null, hj2.f(vg1.b, 20.0F), iconTint, composer, 432, 0);
            y11.b(composer, hj2.j(10.0F));
            long textColor = colors.z;
            av2 style = ((lc1) composer.j(theme)).b.k;
            // dirty & 0xe forwards the message's own changed bits as the text's first group. The
            // i41 built with 1.0F and true is passed as the text's modifier.
            hu2.b(message, new i41(1.0F, true), textColor, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, style,
                    composer, dirty & 0xe, 0, 131064);
            PcLinkClient client = PcLinkClient.INSTANCE;
            Object cachedClear = composer.L();
            if (cachedClear == yw.a) {
                // A w5 bound to PcLinkClient.INSTANCE and its clearError method is created once
                // and reused; the two strings name that target method and its descriptor. The
                // object is cast through jp0 to io0 so oc1.e can take it as its click callback.
                w5 clearError = new w5(0, client, PcLinkClient.class, "clearError", "clearError()V", 0, (byte) 10);
                composer.f0(clearError);
                cachedClear = clearError;
            }
            oc1.e(1572864, (io0) (jp0) cachedClear, ly.J(-1375909711, new t(colors, (byte) 17), composer), composer,
                    null, null, null, false);
            composer.p(true);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new tv1(message, changed);
        }
    }

    /**
     * Shows an image file in a viewer dialog with zoom and pan. Scale and offset live in holders
     * that the transform callback updates and the yv1 content reads.
     */
    public static final void showImageViewer(FileEntry file, io0 onClose, rp0 composer, int changed) {
        composer.X(1103152764);
        int dirty = (composer.f(file) ? 4 : 2) | changed;
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            Object cachedScale = composer.L();
            le empty = yw.a;
            if (cachedScale == empty) {
                // Scale starts at 1.0 and offset at lo1(0L). Both holders are created only on the
                // first pass and then persist, so their values carry over from one pass to the
                // next.
                cachedScale = new bt1(1.0F);
                composer.f0(cachedScale);
            }
            bt1 scale = (bt1) cachedScale;
            Object cachedOffset = composer.L();
            if (cachedOffset == empty) {
                cachedOffset = g41.z(new lo1(0L));
                composer.f0(cachedOffset);
            }
            ak1 offset = (ak1) cachedOffset;
            Object cachedTransform = composer.L();
            if (cachedTransform == empty) {
                // ew1 ties the transform callback to the scale and offset holders. It is built
                // only once because those holders never change identity.
                cachedTransform = new ew1(scale, offset, (byte) 6);
                composer.f0(cachedTransform);
            }
            zo0 onTransform = (zo0) cachedTransform;
            // g41.D wraps the z51 around the callback and returns latestTransform. The p8 listener
            // reads through latestTransform rather than capturing onTransform, so the y60
            // transform state can be built a single time and never rebuilt.
            Object cachedUpdated = composer.L();
            if (cachedUpdated == empty) {
                cachedUpdated = new z51(onTransform, (byte) 1);
                composer.f0(cachedUpdated);
            }
            ak1 latestTransform = g41.D((ap0) cachedUpdated, composer);
            Object cachedTransformState = composer.L();
            if (cachedTransformState == empty) {
                p8 listener = new p8(latestTransform, (byte) 1);
                cachedTransformState = new y60(listener);
                composer.f0(cachedTransformState);
            }
            y60 transformState = (y60) cachedTransformState;
            // up1.e gets onClose for dismissal and a p80 built with 4071, false and false. The yv1
            // content receives the file, the transform state, onClose and both holders so it can
            // read and apply them.
            up1.e(onClose, new p80(4071, false, false),
                    ly.J(-662277691, new yv1(file, transformState, onClose, scale, offset, (byte) 0), composer),
                    composer, 438);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new zv1(file, onClose, changed, (byte) 0);
        }
    }

    /**
     * Shows the about dialog with the app version and a list of notices. Both values are computed
     * on the first pass from the Context and cached in the composer, so the package lookup and the
     * asset read are not repeated.
     */
    public static final void showAboutDialog(io0 onDismiss, rp0 composer, int changed) {
        composer.X(-112904010);
        // This function has no computed bits at all. Whether it draws depends only on the caller's
        // changed value, where 2 in mask 3 means onDismiss is unchanged.
        if (composer.O(changed & 1, (changed & 3) != 2)) {
            Context context = (Context) composer.j(l6.b);
            st colors = ((lc1) composer.j(nc1.a)).a;
            Object cachedVersion = composer.L();
            Object fallback = "";
            le empty = yw.a;
            if (cachedVersion == empty) {
                Object versionName;
                try {
                    // Any Throwable from the package lookup is wrapped in a k92. The next lines
                    // turn either a k92 or a null versionName into an empty string, so version is
                    // never null.
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Throwable e) {
                    versionName = new k92(e);
                }
                cachedVersion = (String) (versionName instanceof k92 ? null : versionName);
                if (cachedVersion == null) {
                    cachedVersion = "";
                }
                composer.f0(cachedVersion);
            }
            String version = (String) cachedVersion;
            Object cachedNotices = composer.L();
            if (cachedNotices == empty) {
                Object text;
                // The labelled blocks route every outcome. A successful read and close exits read
                // with text set. A failure to open, read or close exits failed with its throwable,
                // and text then becomes a k92.
                read: {
                    Throwable failure;
                    failed: {
                        BufferedReader reader;
                        try {
                            InputStream stream = context.getAssets().open("notices.txt");
                            Charset charset = ur.a;
                            InputStreamReader streamReader = new InputStreamReader(stream, charset);
                            reader = new BufferedReader(streamReader, 8192);
                        } catch (Throwable e) {
                            failure = e;
                            break failed;
                        }
                        try {
                            // t31.s reads the whole reader. If it throws, ly.q receives the reader
                            // and the error, and whatever comes out of that call is stored as the
                            // failure, so every read error ends on the fallback path.
                            text = t31.s(reader);
                        } catch (Throwable e) {
                            try {
                                throw e;
                            } catch (Throwable rethrown) {
                                try {
                                    ly.q(reader, e);
                                    throw rethrown;
                                } catch (Throwable closeFailure) {
                                    failure = closeFailure;
                                    break failed;
                                }
                            }
                        }
                        // close runs only after a successful read. If close throws, the text just
                        // read is lost, because text is overwritten with the k92 below.
                        try {
                            reader.close();
                            break read;
                        } catch (Throwable e) {
                            failure = e;
                        }
                    }
                    text = new k92(failure);
                }
                // A k92 marks a failure, so content falls back to the empty fallback string and
                // the notices are split from that. A missing notices.txt still yields a list
                // rather than an exception.
                CharSequence content = (CharSequence) (!(text instanceof k92) ? text : fallback);
                // Notices are separated by blank lines
                String[] delimiters = {"\n\n"};
                String delimiter = delimiters[0];
                if (delimiter.length() <= 0) {
                    List delimiterList = Arrays.asList(delimiters);
                    y70 ranges = new y70(content, new a31(delimiterList, (byte) 1));
                    dh2 rangeSequence = new dh2(ranges);
                    ArrayList parts = new ArrayList<>(ht.o0(rangeSequence));
                    Iterator iterator = rangeSequence.iterator();
                    while (true) {
                        x70 rangeIterator = (x70) iterator;
                        if (!rangeIterator.hasNext()) {
                            break;
                        }
                        ez0 range = (gz0) rangeIterator.next();
                        parts.add(content.subSequence(range.g, range.h + 1).toString());
                    }
                    cachedNotices = parts;
                } else {
                    // The delimiter is two characters long, so control always comes here. rn2.W
                    // receives the content and the blank-line delimiter, and its result is cached
                    // as the notices list.
                    cachedNotices = rn2.W(content, delimiter);
                }
                composer.f0(cachedNotices);
            }
            List notices = (List) cachedNotices;
            // bw1 receives the colors, notices, onDismiss and version. The dialog is wrapped by
            // the same up1.e and p80(3) pairing that showFileList uses.
            up1.e(onDismiss, new p80(3), ly.J(-504241203, new bw1(colors, notices, onDismiss, version), composer),
                    composer, 438);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new dw1(onDismiss, changed);
        }
    }

    /**
     * Draws the panel shown while a PC is linked: a status line, the visible files and actions
     * inside m41.a, and then at most one of each overlay, chosen by six holders.
     */
    public static final void showPcLinkPanel(UiState2 state, ks1 insets, rp0 composer, int changed) {
        composer.X(1288167738);
        int dirty = (composer.f(state) ? 4 : 2) | changed | (composer.f(insets) ? 32 : 16);
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            st colors = ((lc1) composer.j(nc1.a)).a;
            LinkedPc pc = state.pc;
            // With no linked pc nothing is drawn. Because the usual tail that sets scope.d is
            // skipped by return, an nv1 tagged 1 is stored here first, whenever r() returns a
            // scope.
            if (pc == null) {
                v52 earlyScope = composer.r();
                if (earlyScope != null) {
                    earlyScope.d = new nv1(state, insets, changed, (byte) 1);
                    return;
                }
                return;
            }
            // Four nullable holders pick a FileEntry for the image viewer, the media player,
            // renaming and confirmation. Two Boolean holders open the new-folder dialog and the
            // file list. Each starts null or false and persists across passes.
            Object cachedImage = composer.L();
            le empty = yw.a;
            if (cachedImage == empty) {
                cachedImage = g41.z(null);
                composer.f0(cachedImage);
            }
            ak1 imageToView = (ak1) cachedImage;
            Object cachedMedia = composer.L();
            if (cachedMedia == empty) {
                cachedMedia = g41.z(null);
                composer.f0(cachedMedia);
            }
            ak1 mediaToPlay = (ak1) cachedMedia;
            Object cachedRename = composer.L();
            if (cachedRename == empty) {
                cachedRename = g41.z(null);
                composer.f0(cachedRename);
            }
            ak1 fileToRename = (ak1) cachedRename;
            Object cachedConfirm = composer.L();
            if (cachedConfirm == empty) {
                cachedConfirm = g41.z(null);
                composer.f0(cachedConfirm);
            }
            ak1 fileToConfirm = (ak1) cachedConfirm;
            Object cachedNewFolder = composer.L();
            if (cachedNewFolder == empty) {
                cachedNewFolder = g41.z(Boolean.FALSE);
                composer.f0(cachedNewFolder);
            }
            ak1 creatingFolder = (ak1) cachedNewFolder;
            Object cachedFileList = composer.L();
            if (cachedFileList == empty) {
                cachedFileList = g41.z(Boolean.FALSE);
                composer.f0(cachedFileList);
            }
            ak1 showingFileList = (ak1) cachedFileList;
            y2 contract = new y2((byte) 0);
            Object cachedResult = composer.L();
            if (cachedResult == empty) {
                cachedResult = new su1((byte) 8);
                composer.f0(cachedResult);
            }
            // f83.J pairs the y2 contract with an su1 result callback that is built once. It
            // returns the launcher that the content lambda receives.
            sb1 launcher = f83.J(contract, (ko0) cachedResult, composer);
            String status;
            // The order of checks matters. Revoked access wins even when connected. Without a
            // connection, a null lastFailure reads as still connecting, while any recorded failure
            // reads as unreachable.
            if (state.accessRevoked) {
                status = "The PC turned off access for this phone";
            } else if (state.connected) {
                String route = state.route;
                // Route strings other than usb and wifi fall back to linking. For example, route
                // wifi gives Wi-Fi and an empty route gives linking.
                String routeLabel = route.equals("usb") ? "USB cable" : route.equals("wifi") ? "Wi-Fi" : "linking";
                double latency = state.latencyMs;
                String latencyLabel;
                // Latency is shown only when positive. The cast truncates toward zero, and a
                // result below 1 is raised to 1, so 0.4 ms is passed as 1 and 37.9 as 37.
                if (latency > 0.0) {
                    int millis = (int) latency;
                    latencyLabel = zi0.i(millis < 1 ? 1 : millis, " \u00b7 ", " ms");
                } else {
                    latencyLabel = "";
                }
                // zi0.m receives the prefix, the route label and the latency label. With zero or
                // negative latency the third piece is an empty string.
                status = zi0.m("Connected \u00b7 ", routeLabel, latencyLabel);
            } else if (state.lastFailure == null) {
                status = "Connecting\u2026";
            } else {
                status = "Not on the PC\u2019s Wi-Fi or cable, or the PC is asleep";
            }
            boolean showHidden = state.showHidden;
            List files = state.files;
            // With showHidden off, a new list keeps only entries whose hidden flag is false. With
            // it on, state.files is used unchanged.
            if (!showHidden) {
                ArrayList visible = new ArrayList<>();
                Iterator iterator = files.iterator();
                while (iterator.hasNext()) {
                    Object entry = iterator.next();
                    if (!((FileEntry) entry).hidden) {
                        visible.add(entry);
                    }
                }
                files = visible;
            }
            yg1 background = ly.j(hj2.b, createGradientBrush(colors));
            // The padding adds fixed margins to the insets. An inset d() of 24 gives a top of 36,
            // and a c() of 16 gives a bottom of 44; the sides are 18 each.
            float top = insets.d() + 12.0F + 0.0F;
            float bottom = insets.c() + 28.0F + 0.0F;
            ms1 padding = new ms1(18.0F, top, 18.0F, bottom);
            me spacing = new me(10.0F, new mc0((byte) 6));
            // The vv1 content captures pc, status, state, files, the launcher, the colors and all
            // six holders. It is rebuilt when any of the first six reports a change, with state
            // checked through stateBits == 4. The holders never change identity, so they don't
            // affect the cache.
            boolean keysChanged = composer.f(pc) | composer.f(status);
            int stateBits = dirty & 0xe;
            boolean contentChanged = keysChanged | stateBits == 4 | composer.f(colors) | composer.h(launcher)
                    | composer.h(files);
            Object cachedContent = composer.L();
            if (contentChanged || cachedContent == empty) {
                cachedContent = new vv1(state, files, pc, status, showingFileList, launcher, colors, creatingFolder,
                        imageToView, mediaToPlay, fileToRename, fileToConfirm);
                composer.f0(cachedContent);
            }
            m41.a(24576, 1002, null, spacing, null, null, null, (ko0) cachedContent, composer, null, background,
                    padding, false);
            // Each overlay sits in its own group. W takes a different key for the shown and the
            // hidden branch, and p(false) closes whichever opened, so opening one overlay doesn't
            // shift the slots of the others.
            FileEntry image = (FileEntry) imageToView.getValue();
            if (image == null) {
                composer.W(276887230);
            } else {
                composer.W(276887231);
                Object cachedClose = composer.L();
                if (cachedClose == empty) {
                    cachedClose = new ma(imageToView, (byte) 11);
                    composer.f0(cachedClose);
                }
                // The ma close callback is built once around the holder, and 48 is passed as the
                // changed bits, so showImageViewer computes only the file's bits.
                showImageViewer(image, (io0) cachedClose, composer, 48);
            }
            composer.p(false);
            FileEntry media = (FileEntry) mediaToPlay.getValue();
            if (media == null) {
                composer.W(276940798);
            } else {
                composer.W(276940799);
                Object cachedClose = composer.L();
                if (cachedClose == empty) {
                    cachedClose = new ma(mediaToPlay, (byte) 12);
                    composer.f0(cachedClose);
                }
                showMediaPreview(media, (io0) cachedClose, composer, 48);
            }
            composer.p(false);
            FileEntry renameTarget = (FileEntry) fileToRename.getValue();
            if (renameTarget == null) {
                composer.W(276998055);
            } else {
                composer.W(276998056);
                String currentName = renameTarget.name;
                // l51 captures renameTarget, so it is rebuilt whenever f reports a different
                // target. The dismiss ma needs only the holder and is built once.
                boolean targetChanged = composer.f(renameTarget);
                Object cachedConfirmRename = composer.L();
                if (targetChanged || cachedConfirmRename == empty) {
                    cachedConfirmRename = new l51(renameTarget, (byte) 8);
                    composer.f0(cachedConfirmRename);
                }
                ko0 onRename = (ko0) cachedConfirmRename;
                Object cachedDismiss = composer.L();
                if (cachedDismiss == empty) {
                    cachedDismiss = new ma(fileToRename, (byte) 13);
                    composer.f0(cachedDismiss);
                }
                // 3078 carries the title and onDismiss groups (0x6 and 0xC00). 0x30 and 0x180 are
                // clear, so showNameDialog still compares initial and onConfirm itself.
                showNameDialog("Rename", currentName, onRename, (io0) cachedDismiss, composer, 3078);
            }
            composer.p(false);
            if ((Boolean) creatingFolder.getValue()) {
                composer.W(978770453);
                Object cachedCreate = composer.L();
                if (cachedCreate == empty) {
                    cachedCreate = new su1((byte) 10);
                    composer.f0(cachedCreate);
                }
                ko0 onCreate = (ko0) cachedCreate;
                Object cachedDismiss = composer.L();
                if (cachedDismiss == empty) {
                    cachedDismiss = new ma(creatingFolder, (byte) 14);
                    composer.f0(cachedDismiss);
                }
                // 3510 also sets 0x30 and 0x180, so showNameDialog compares neither the initial
                // text nor the su1 create callback. The field starts as New folder, the same text
                // as the title.
                showNameDialog("New folder", "New folder", onCreate, (io0) cachedDismiss, composer, 3510);
            } else {
                composer.W(277200424);
            }
            composer.p(false);
            if ((Boolean) showingFileList.getValue()) {
                composer.W(978773920);
                Object cachedClose = composer.L();
                if (cachedClose == empty) {
                    cachedClose = new ma(showingFileList, (byte) 15);
                    composer.f0(cachedClose);
                }
                // The file list receives the panel's own bits for state plus 0x30 for the
                // once-built onClose.
                showFileList(state, (io0) cachedClose, composer, stateBits | 0x30);
            } else {
                composer.W(277256968);
            }
            composer.p(false);
            FileEntry confirmTarget = (FileEntry) fileToConfirm.getValue();
            if (confirmTarget == null) {
                composer.W(277286758);
                composer.p(false);
            } else {
                composer.W(277286759);
                Object cachedDismiss = composer.L();
                if (cachedDismiss == empty) {
                    cachedDismiss = new ma(fileToConfirm, (byte) 23);
                    composer.f0(cachedDismiss);
                }
                // The confirmation dialog's dismiss callback ma is built once around
                // fileToConfirm. One dl1 gets the target and the holder, the x6 gets only the
                // holder, and a second dl1 gets the target and pc; c01.w fills the slot between
                // them.
                k6.a((io0) cachedDismiss, ly.J(905780421, new dl1(confirmTarget, fileToConfirm, (byte) 21), composer),
                        null, ly.J(1244067971, new x6(fileToConfirm, (byte) 1), composer), null, c01.w,
                        ly.J(1751499296, new dl1(confirmTarget, pc, (byte) 16), composer), null, 0L, 0L, 0L, 0L, null,
                        composer, 1772598, 16276);
                composer.p(false);
            }
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new nv1(state, insets, changed, (byte) 0);
        }
    }

    /**
     * Plays a file from the PC. PcLinkClient.streamUrl gives a URL that feeds a player built once
     * per file. The player is passed with a jw1 to cz2.f, and the viewer content gets the player,
     * file and onClose.
     */
    public static final void showMediaPreview(FileEntry file, io0 onClose, rp0 composer, int changed) {
        composer.X(404231908);
        int dirty = (composer.f(file) ? 4 : 2) | changed;
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            Context context = (Context) composer.j(l6.b);
            int fileBits = dirty & 0xe;
            // fileBits == 4 means f saw a different file. Both the URL and the player are then
            // rebuilt; otherwise the cached ones are reused across passes.
            int fileChanged = fileBits == 4 ? 1 : 0;
            Object cachedUrl = composer.L();
            le empty = yw.a;
            if (fileChanged != 0 || cachedUrl == empty) {
                cachedUrl = PcLinkClient.streamUrl(file.path);
                composer.f0(cachedUrl);
            }
            String url = (String) cachedUrl;
            int fileChangedAgain = fileBits == 4 ? 1 : 0;
            Object cachedPlayer = composer.L();
            if (fileChangedAgain != 0 || cachedPlayer == empty) {
                // y11.u is called with the negated l flag of the new builder before the flag is
                // set and the player is built from it.
                ah0 builder = new ah0(context);
                y11.u(!builder.l);
                builder.l = true;
                ph0 player = new ph0(builder);
                // A null URL leaves the player without a media item. The C, S and P(1, true) calls
                // after this block still run, and the player is still cached.
                if (url != null) {
                    // Builds the media item for the URL and sets it as the only item
                    j9 clipping = new j9();
                    List noStreamKeys = Collections.EMPTY_LIST;
                    r72 noSubtitles = r72.k;
                    fe1 liveConfig = new fe1();
                    ie1 requestMetadata = ie1.a;
                    // The he1 local configuration is built only for a non-null Uri and is
                    // otherwise passed as null into the single ke1.
                    Uri uri = Uri.parse(url);
                    he1 localConfig = uri != null
                            ? new he1(uri, null, null, noStreamKeys, noSubtitles, -9223372036854775807L)
                            : null;
                    r72 items = gw0.n(new ke1("", new ee1(clipping), localConfig, new ge1(liveConfig), ne1.C,
                            requestMetadata));
                    player.S();
                    ArrayList sources = new ArrayList<>();
                    // Each media item becomes a source through player.r.c, in list order. gw0.n
                    // builds this list from the single ke1 above.
                    for (int index = 0; index < items.j; index++) {
                        ke1 item = (ke1) items.get(index);
                        sources.add(player.r.c(item));
                    }
                    player.S();
                    player.n(player.m0);
                    player.j();
                    // The existing holders are cleared and refilled. Each new kf1 wraps one source
                    // with player.q, and its two fields are copied into an nh0 at the same index,
                    // so the two lists keep matching order.
                    player.J++;
                    ArrayList holders = player.p;
                    holders.clear();
                    ArrayList newHolders = new ArrayList<>();
                    for (int index = 0; index < sources.size(); index++) {
                        kf1 holder = new kf1((bk) sources.get(index), player.q);
                        newHolders.add(holder);
                        holders.add(index, new nh0(holder.b, holder.a));
                    }
                    li2 shuffleOrder = player.P;
                    int size = newHolders.size();
                    // A new shuffle order of the new size is seeded from the current order's
                    // random source and then stored back on the player before the u02 timeline is
                    // built from it.
                    player.P = new li2(new Random(shuffleOrder.a.nextLong())).a(size);
                    u02 timeline = new u02(holders, player.P);
                    boolean timelineEmpty = timeline.p();
                    int windowCount = timeline.d;
                    if (!timelineEmpty && -1 >= windowCount) {
                        throw new bt();
                    }
                    // The next step picks the playback state. A state of 1 stays 1 and an empty
                    // timeline gives 4. Otherwise a first window inside the count gives 2, one at
                    // or past the count gives 4, and -1 keeps info.e. With one source, firstWindow
                    // 0 and windowCount 1, this gives 2.
                    int firstWindow = timeline.a(player.I);
                    bz1 info = player.z(player.m0, timeline,
                            player.A(timeline, firstWindow, -9223372036854775807L));
                    int playbackState = info.e;
                    if (playbackState == 1) {
                        playbackState = 1;
                    } else if (!timeline.p()) {
                        if (firstWindow != -1) {
                            if (firstWindow < windowCount) {
                                playbackState = 2;
                            } else {
                                playbackState = 4;
                            }
                        }
                    } else {
                        playbackState = 4;
                    }
                    bz1 newInfo = ph0.y(info, playbackState);
                    long startPosition = z03.D(-9223372036854775807L);
                    li2 order = player.P;
                    // Message 17 carries the new holders, the order, the first window and the
                    // start position to player.l.m. Q then publishes newInfo; its third argument
                    // is true only when the two b.a values differ and the old timeline is not
                    // empty.
                    player.l.m.c(17, new uh0(newHolders, order, firstWindow, startPosition)).b();
                    player.Q(newInfo, 0, !player.m0.b.a.equals(newInfo.b.a) && !player.m0.a.p(), 4,
                            player.k(newInfo), -1, false);
                }
                player.C();
                player.S();
                player.P(1, true);
                composer.f0(player);
                cachedPlayer = player;
            }
            ExoPlayer exoPlayer = (ExoPlayer) cachedPlayer;
            // The jw1 captures the player and is rebuilt only when h reports a different player,
            // so each new player gets its own jw1 in cz2.f.
            boolean playerChanged = composer.h(exoPlayer);
            Object cachedRelease = composer.L();
            if (playerChanged || cachedRelease == empty) {
                cachedRelease = new jw1(exoPlayer, (byte) 0);
                composer.f0(cachedRelease);
            }
            cz2.f(exoPlayer, (ko0) cachedRelease, composer);
            up1.e(onClose, new p80(4071, false, false),
                    ly.J(-1361198547, new kw1(exoPlayer, file, onClose, (byte) 0), composer), composer, 438);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new zv1(file, onClose, changed, (byte) 1);
        }
    }

    /**
     * Draws a settings button and its dropdown. The dropdown content gets the menu, about and
     * confirmation holders, and those holders decide whether the about dialog or the confirmation
     * dialog shows below.
     */
    public static final void showSettingsMenu(UiState2 state, rp0 composer, int changed) {
        composer.X(1708194054);
        int dirty = changed | (composer.f(state) ? 4 : 2);
        if (composer.O(dirty & 1, (dirty & 3) != 2)) {
            // Three Boolean holders, all false at first and created once: the dropdown's open
            // flag, the confirmation flag and the about flag.
            Object cachedMenuOpen = composer.L();
            le empty = yw.a;
            if (cachedMenuOpen == empty) {
                cachedMenuOpen = g41.z(Boolean.FALSE);
                composer.f0(cachedMenuOpen);
            }
            ak1 menuOpen = (ak1) cachedMenuOpen;
            Object cachedConfirm = composer.L();
            if (cachedConfirm == empty) {
                cachedConfirm = g41.z(Boolean.FALSE);
                composer.f0(cachedConfirm);
            }
            ak1 showingConfirm = (ak1) cachedConfirm;
            Object cachedAbout = composer.L();
            if (cachedAbout == empty) {
                cachedAbout = g41.z(Boolean.FALSE);
                composer.f0(cachedAbout);
            }
            ak1 showingAbout = (ak1) cachedAbout;
            // Opens a box node around the button and its dropdown. The matching p(true) closes it
            // before the dialogs are added, so the dialogs sit outside the box.
            ad1 measurePolicy = tm.c(z2.i, false);
            int hashCode = Long.hashCode(composer.U);
            gx1 locals = composer.l();
            yg1 materialized = up1.M(composer, vg1.b);
            rw.b.getClass();
            composer.Z();
            if (composer.T) {
                composer.k(o31.Y);
            } else {
                composer.i0();
            }
            g31.y(z2.E, composer, measurePolicy);
            g31.y(z2.D, composer, locals);
            Integer integer = hashCode;
            g31.y(z2.F, composer, integer);
            g31.u(composer);
            g31.y(z2.C, composer, materialized);
            // The button's ma callback (tag 24) and the dropdown's ma dismiss callback (tag 25)
            // are separate objects built around the same menuOpen holder.
            Object cachedOpen = composer.L();
            if (cachedOpen == empty) {
                cachedOpen = new ma(menuOpen, (byte) 24);
                composer.f0(cachedOpen);
            }
            oc1.e(1572870, (io0) cachedOpen, c01.x, composer, null, null, null, false);
            boolean expanded = (Boolean) menuOpen.getValue();
            Object cachedDismiss = composer.L();
            if (cachedDismiss == empty) {
                cachedDismiss = new ma(menuOpen, (byte) 25);
                composer.f0(cachedDismiss);
            }
            k6.e(expanded, (io0) cachedDismiss, null, null, null, null, 0L, 0.0F,
                    ly.J(-1340540815, new h51(state, menuOpen, showingAbout, showingConfirm), composer), composer, 48);
            composer.p(true);
            // Each dialog has its own group key for the shown and hidden branches, followed by a
            // p(false), so one dialog opening doesn't move the slots of the other.
            if ((Boolean) showingAbout.getValue()) {
                composer.W(897014121);
                Object cachedClose = composer.L();
                if (cachedClose == empty) {
                    cachedClose = new ma(showingAbout, (byte) 26);
                    composer.f0(cachedClose);
                }
                showAboutDialog((io0) cachedClose, composer, 6);
            } else {
                composer.W(2037667612);
            }
            composer.p(false);
            if ((Boolean) showingConfirm.getValue()) {
                composer.W(897016223);
                Object cachedClose = composer.L();
                if (cachedClose == empty) {
                    cachedClose = new ma(showingConfirm, (byte) 27);
                    composer.f0(cachedClose);
                }
                // The confirmation dialog's three lambdas each get showingConfirm or state. The
                // dv1 tagged 2 receives state, and the c01.H slot fills the remaining content
                // position.
                k6.a((io0) cachedClose, ly.J(1665511056, new x6(showingConfirm, (byte) 3), composer), null,
                        ly.J(670817358, new x6(showingConfirm, (byte) 4), composer), null,
                        ly.J(-323876340, new dv1(state, (byte) 2), composer), c01.H, null, 0L, 0L, 0L, 0L, null,
                        composer, 1772598, 16276);
                composer.p(false);
            } else {
                composer.W(2038122940);
                composer.p(false);
            }
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new dv1(state, changed);
        }
    }

    /**
     * Writes value into the given holder; it works for any Boolean holder, whatever the parameter
     * is called.
     */
    public static final void setToggleValue(ak1 paused, boolean value) {
        paused.setValue(value);
    }

    /**
     * A text-entry dialog. The text holder starts as initial, the confirm lambda gets onConfirm,
     * onDismiss and the text holder, and the dismiss button gets onDismiss.
     */
    public static final void showNameDialog(String title, String initial, ko0 onConfirm, io0 onDismiss,
            rp0 composer, int changed) {
        composer.X(1416177792);
        int dirty;
        // Bits for initial and onConfirm are computed only when the caller left those groups
        // empty. Title and onDismiss are never compared here, so callers must put their bits into
        // changed.
        if ((changed & 0x30) == 0) {
            dirty = (composer.f(initial) ? 32 : 16) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0x180) == 0) {
            dirty |= composer.h(onConfirm) ? 256 : 128;
        }
        // 0x493 keeps bit 1 and the low bit of four groups. 1170 = 2 + 16 + 128 + 1024, all four
        // unchanged.
        if (composer.O(dirty & 1, (dirty & 0x493) != 1170)) {
            Object cachedText = composer.L();
            // The holder is seeded only while the slot still holds the sentinel. A later change of
            // initial does not replace what the holder already contains.
            if (cachedText == yw.a) {
                cachedText = g41.z(initial);
                composer.f0(cachedText);
            }
            ak1 text = (ak1) cachedText;
            k6.a(onDismiss, ly.J(-359777992, new kw1(onConfirm, onDismiss, text), composer), null,
                    ly.J(1029516022, new dw1(onDismiss), composer), null,
                    ly.J(-1876157260, new tv1(title, (byte) 2), composer),
                    ly.J(-1181510253, new x6(text, (byte) 2), composer), null, 0L, 0L, 0L, 0L, null, composer, 1772598,
                    16276);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new hw1(title, initial, onConfirm, onDismiss, changed);
        }
    }

    /**
     * Draws the view shown while no PC is linked: a status line, the q00 content inside m41.a over
     * the gradient, and an about dialog controlled by its own holder.
     */
    public static final void showDiscoveryPanel(UiState2 state, ks1 insets, boolean switchingToCable, io0 onConnect,
            rp0 composer, int changed) {
        composer.X(-1308095088);
        // Four computed groups: state 2/4, insets 16/32, switchingToCable 128/256 and onConnect
        // 1024/2048. Mask 0x493 with 1170 means all four are unchanged.
        int dirty = changed | (composer.f(state) ? 4 : 2) | (composer.f(insets) ? 32 : 16)
                | (composer.g(switchingToCable) ? 256 : 128) | (composer.h(onConnect) ? 2048 : 1024);
        if (composer.O(dirty & 1, (dirty & 0x493) != 1170)) {
            st colors = ((lc1) composer.j(nc1.a)).a;
            Object cachedAbout = composer.L();
            le empty = yw.a;
            if (cachedAbout == empty) {
                cachedAbout = g41.z(Boolean.FALSE);
                composer.f0(cachedAbout);
            }
            ak1 showingAbout = (ak1) cachedAbout;
            List found = state.foundPcs;
            String status;
            decided: {
                noneOverUsb: {
                    // The labelled blocks pick the status. Any found PC with overUsb gives the
                    // cable message even if others are on Wi-Fi. Otherwise a non-empty list means
                    // Wi-Fi, then searching means still looking, and the last case is Not linked.
                    if (!found.isEmpty()) {
                        Iterator iterator = found.iterator();
                        do {
                            if (!iterator.hasNext()) {
                                break noneOverUsb;
                            }
                        } while (!((FoundPc) iterator.next()).overUsb);
                        status = "Found over the USB cable";
                        break decided;
                    }
                }
                if (!state.foundPcs.isEmpty()) {
                    status = "Found on your Wi-Fi";
                } else if (state.searching) {
                    status = "Looking for your PC\u2026";
                } else {
                    status = "Not linked";
                }
            }
            yg1 background = ly.j(hj2.b, createGradientBrush(colors));
            float top = insets.d() + 12.0F + 0.0F;
            float bottom = insets.c() + 28.0F + 0.0F;
            ms1 padding = new ms1(18.0F, top, 18.0F, bottom);
            me spacing = new me(10.0F, new mc0((byte) 6));
            // The content is rebuilt when status, state, colors, switchingToCable (0x380 == 256)
            // or onConnect (0x1c00 == 2048) changes. insets is read only for the padding outside
            // the lambda, and showingAbout never changes identity.
            boolean contentChanged = composer.f(status) | (dirty & 0xe) == 4 | composer.f(colors)
                    | (dirty & 0x380) == 256 | (dirty & 0x1c00) == 2048;
            Object cachedContent = composer.L();
            if (contentChanged || cachedContent == empty) {
                cachedContent = new q00(switchingToCable, state, status, colors, onConnect, showingAbout);
                composer.f0(cachedContent);
            }
            m41.a(24576, 1002, null, spacing, null, null, null, (ko0) cachedContent, composer, null, background,
                    padding, false);
            // The about dialog gets a once-built ma close callback and 6 as its changed bits, so
            // showAboutDialog compares nothing itself.
            if ((Boolean) showingAbout.getValue()) {
                composer.W(1346192403);
                Object cachedClose = composer.L();
                if (cachedClose == empty) {
                    cachedClose = new ma(showingAbout, (byte) 16);
                    composer.f0(cachedClose);
                }
                showAboutDialog((io0) cachedClose, composer, 6);
            } else {
                composer.W(-1217674830);
            }
            composer.p(false);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new qf1(state, insets, switchingToCable, onConnect, changed);
        }
    }

    /**
     * Draws the PC status card. It animates a pulse value and a connection progress, and the iv1
     * content combines them with state, haptics and onClick.
     */
    public static final void showPcStatusCard(UiState2 state, io0 onClick, rp0 composer, int changed) {
        composer.X(-875725749);
        int dirty = (composer.f(state) ? 4 : 2) | changed;
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            st colors = ((lc1) composer.j(nc1.a)).a;
            ur0 haptics = (ur0) composer.j(tx.g);
            // b01.h runs pulse from 0 to 1 under the transition labelled pc, with the 3000 spec
            // wrapped in ox0. onProgress moves toward 1 while connected and toward 0 otherwise,
            // using a 500 spec under the label on.
            rx0 transition = b01.H("pc", composer, 0);
            zy2 pulseSpec = b01.U(3000, 0, jd0.b, 2);
            px0 pulse = b01.h(transition, 0.0F, 1.0F, new ox0(pulseSpec), composer, 29112, 0);
            ub onProgress = vb.a(state.connected ? 1.0F : 0.0F, b01.U(500, 0, null, 6), "on", composer, 3120, 20);
            za2 shape = ab2.a(34.0F);
            long background = colors.I;
            // The surface uses a 34-unit rounded shape and colors.I. The 2.0F values go in the two
            // elevation-position arguments, and iv1 gets every animated value plus onClick.
            pp2.a(hj2.a, shape, background, 0L, 2.0F, 2.0F,
                    ly.J(162211430, new iv1(onProgress, colors, state, pulse, haptics, onClick), composer), composer,
                    12804102, 72);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new jv1(state, onClick, changed, (byte) 0);
        }
    }

    /**
     * The top-level screen. It reads the shared UiState2, drives the back action, the permission
     * check, the permission request and discovery, switches between linked and unlinked content,
     * and adds the message, offer and notice overlays.
     */
    public static final void showPcLinkScreen(ks1 insets, rp0 composer, int changed) {
        composer.X(1091922854);
        int dirty = changed | (composer.f(insets) ? 4 : 2);
        if (composer.O(dirty & 1, (dirty & 3) != 2)) {
            ak1 uiState = cz2.t(PcLinkClient.uiState, composer);
            Context context = (Context) composer.j(l6.b);
            // The back action is enabled only with a linked pc and a non-empty currentPath. At the
            // root folder, or while unlinked, c30.a receives false.
            boolean canGoUp = ((UiState2) uiState.getValue()).pc != null
                    && ((UiState2) uiState.getValue()).currentPath.length() > 0;
            Object cachedBack = composer.L();
            le empty = yw.a;
            if (cachedBack == empty) {
                cachedBack = new r91((byte) 16);
                composer.f0(cachedBack);
            }
            c30.a(canGoUp, (io0) cachedBack, composer, 48);
            // networkAllowed starts false exactly when the array from xk.d contains the
            // ACCESS_LOCAL_NETWORK string, and true for any other array, an empty one included. It
            // is computed once.
            Object cachedPermission = composer.L();
            if (cachedPermission == empty) {
                String[] permissions = xk.d(context);
                int length = permissions.length;
                int index = 0;
                boolean granted;
                while (true) {
                    if (index >= length) {
                        granted = true;
                        break;
                    }
                    if (c01.f(permissions[index], "android.permission.ACCESS_LOCAL_NETWORK")) {
                        granted = false;
                        break;
                    }
                    index++;
                }
                cachedPermission = g41.z(granted);
                composer.f0(cachedPermission);
            }
            ak1 networkAllowed = (ak1) cachedPermission;
            y2 contract = new y2((byte) 3);
            Object cachedResult = composer.L();
            if (cachedResult == empty) {
                // The na result callback is built once around networkAllowed. The o20 request
                // effect captures the launcher and the holder, is rebuilt only when h reports a
                // new launcher, and runs under the constant g03.a key.
                cachedResult = new na(networkAllowed, (byte) 3);
                composer.f0(cachedResult);
            }
            sb1 permissionLauncher = f83.J(contract, (ko0) cachedResult, composer);
            boolean launcherChanged = composer.h(permissionLauncher);
            Object cachedRequest = composer.L();
            if (launcherChanged || cachedRequest == empty) {
                cachedRequest = new o20(permissionLauncher, networkAllowed, null, (byte) 3);
                composer.f0(cachedRequest);
            }
            yo0 requestEffect = (yo0) cachedRequest;
            g03 unit = g03.a;
            cz2.i(requestEffect, composer, unit);
            // The vu1 discovery effect is called only while unlinked and allowed. Otherwise the
            // other group key is taken and the effect is not called on that pass.
            if (((UiState2) uiState.getValue()).pc == null && (Boolean) networkAllowed.getValue()) {
                composer.W(1365867098);
                Object cachedDiscovery = composer.L();
                if (cachedDiscovery == empty) {
                    cachedDiscovery = new vu1(2, null, (byte) 1);
                    composer.f0(cachedDiscovery);
                }
                cz2.i((yo0) cachedDiscovery, composer, unit);
            } else {
                composer.W(-607742948);
            }
            composer.p(false);
            kj0 fillMax = hj2.b;
            ad1 measurePolicy = tm.c(z2.i, false);
            int hashCode = Long.hashCode(composer.U);
            gx1 locals = composer.l();
            yg1 materialized = up1.M(composer, fillMax);
            rw.b.getClass();
            composer.Z();
            if (composer.T) {
                composer.k(o31.Y);
            } else {
                composer.i0();
            }
            g31.y(z2.E, composer, measurePolicy);
            g31.y(z2.D, composer, locals);
            Integer integer = hashCode;
            g31.y(z2.F, composer, integer);
            g31.u(composer);
            g31.y(z2.C, composer, materialized);
            // cz2.b switches its content on whether a pc is linked, under the label pc, with the
            // su1 tagged 9 as its spec. wv1 receives the insets, the permission launcher, the
            // state holder and networkAllowed.
            Boolean linked = ((UiState2) uiState.getValue()).pc != null;
            Object cachedTransition = composer.L();
            if (cachedTransition == empty) {
                cachedTransition = new su1((byte) 9);
                composer.f0(cachedTransition);
            }
            cz2.b(linked, null, (ko0) cachedTransition, null, "pc", null,
                    ly.J(1652950511, new wv1(insets, permissionLauncher, uiState, networkAllowed), composer), composer,
                    1597824, 42);
            // The message is drawn after the switching content, inside the same box node, at the
            // z2.p alignment. k6.F lifts it by the bottom inset plus 18.
            showTransientMessage(((UiState2) uiState.getValue()).flashMessage,
                    k6.F(c01.e(z2.p), 0.0F, 0.0F, 0.0F, insets.c() + 18.0F + 0.0F, 7), composer, 0);
            composer.p(true);
            // With no offer, the hidden group opens and closes at once. With an offer, dismissal
            // goes to PcLinkClient.dismissOffer through a once-built w5, and the four xv1 variants
            // 0 to 3 fill the confirm button, icon, title and text; c01.d fills the dismiss slot.
            FoundPc offer = ((UiState2) uiState.getValue()).offer;
            sm2 stateRef;
            if (offer == null) {
                composer.W(-607280305);
                composer.p(false);
                stateRef = uiState;
            } else {
                composer.W(-607280304);
                PcLinkClient client = PcLinkClient.INSTANCE;
                Object cachedDismiss = composer.L();
                if (cachedDismiss == empty) {
                    cachedDismiss = new w5(0, client, PcLinkClient.class, "dismissOffer", "dismissOffer()V", 0,
                            (byte) 11);
                    composer.f0(cachedDismiss);
                }
                io0 onDismiss = (io0) (jp0) cachedDismiss;
                xv confirmButton = ly.J(-375876402, new xv1(offer, (byte) 0), composer);
                xv dismissButton = c01.d;
                xv icon = ly.J(-1896526997, new xv1(offer, (byte) 1), composer);
                xv title = ly.J(459901002, new xv1(offer, (byte) 2), composer);
                xv text = ly.J(-1478638295, new xv1(offer, (byte) 3), composer);
                stateRef = uiState;
                k6.a(onDismiss, confirmButton, null, dismissButton, icon, title, text, null, 0L, 0L, 0L, 0L, null,
                        composer, 1797168, 16260);
                composer.p(false);
            }
            // notice.g and notice.h are cast to Strings for the title and text. The close callback
            // is an r91 tagged 17, built once, and c01.e fills the confirm slot.
            rs1 notice = ((UiState2) stateRef.getValue()).notice;
            if (notice == null) {
                composer.W(-606611511);
                composer.p(false);
            } else {
                composer.W(-606611510);
                String noticeTitle = (String) notice.g;
                String noticeText = (String) notice.h;
                Object cachedClose = composer.L();
                if (cachedClose == empty) {
                    cachedClose = new r91((byte) 17);
                    composer.f0(cachedClose);
                }
                k6.a((io0) cachedClose, c01.e, null, null, null,
                        ly.J(-1638123788, new tv1(noticeTitle, (byte) 1), composer),
                        ly.J(1208836661, new tv1(noticeText, (byte) 0), composer), null, 0L, 0L, 0L, 0L, null,
                        composer, 1769526, 16284);
                composer.p(false);
            }
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new uv1(insets, changed, (byte) 0);
        }
    }

    /**
     * Draws one transfer row with an animated progress value. Once the transfer has a saved Uri,
     * the row also becomes clickable.
     */
    public static final void showTransferItem(Message transfer, yg1 modifier, rp0 composer, int changed) {
        composer.X(1447196499);
        int dirty = (composer.f(transfer) ? 4 : 2) | changed | (composer.f(modifier) ? 32 : 16);
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            st colors = ((lc1) composer.j(nc1.a)).a;
            Context context = (Context) composer.j(l6.b);
            long total = transfer.total;
            // A zero or negative total gives 0 instead of dividing; 512 of 2048 gives 0.25. vb.a
            // animates toward this fraction with a 200 spec under the label p.
            float fraction = total > 0L ? (float) transfer.transferred / total : 0.0F;
            io0 onClick = null;
            ub progress = vb.a(fraction, b01.U(200, 0, null, 6), "p", composer, 3120, 20);
            Uri uri = transfer.savedUri;
            // onClick stays null until savedUri is set. The xi callback is then rebuilt when the
            // context, the Uri or the transfer changes.
            if (uri == null) {
                composer.W(549482806);
            } else {
                composer.W(549482807);
                boolean keysChanged = composer.h(context) | composer.h(uri) | (dirty & 0xe) == 4;
                Object cachedOpen = composer.L();
                if (keysChanged || cachedOpen == yw.a) {
                    cachedOpen = new xi(context, uri, transfer, (byte) 9);
                    composer.f0(cachedOpen);
                }
                onClick = (io0) cachedOpen;
            }
            composer.p(false);
            // dirty >> 3 & 0xe moves the modifier's bits into the first group for c30.m, as in
            // showInfoRow, and pw1 gets the fraction both raw and animated.
            c30.m(modifier, onClick, ly.J(274661142, new pw1(colors, transfer, progress, fraction), composer),
                    composer, dirty >> 3 & 0xe | 0x180, 0);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new dl1((byte) 19, changed, transfer, modifier);
        }
    }

    /**
     * A column with a 58-unit button above its label. The whole column goes through a layer block
     * that depends on enabled.
     */
    public static final void showSectionHeader(rv0 icon, String label, boolean enabled, io0 onClick, rp0 composer,
            int changed) {
        composer.X(357076164);
        // Only enabled and onClick are compared here, and enabled only when the caller left 0x180
        // empty. icon and label rely entirely on changed.
        int dirty = ((changed & 0x180) == 0 ? (composer.g(enabled) ? 256 : 128) | changed : changed)
                | (composer.h(onClick) ? 2048 : 1024);
        if (composer.O(dirty & 1, (dirty & 0x493) != 1170)) {
            fd0 theme = nc1.a;
            st colors = ((lc1) composer.j(theme)).a;
            dl alignment = z2.v;
            int enabledBits = dirty & 0x380;
            int enabledChanged = enabledBits == 256 ? 1 : 0;
            Object cachedLayer = composer.L();
            // The rv1 layer block captures enabled and is rebuilt when enabled's bits read 256.
            // c01.D applies it to the base modifier of the column.
            if (enabledChanged != 0 || cachedLayer == yw.a) {
                cachedLayer = new rv1(enabled);
                composer.f0(cachedLayer);
            }
            ko0 layerBlock = (ko0) cachedLayer;
            vg1 base = vg1.b;
            yg1 layered = c01.D(base, layerBlock);
            cu columnPolicy = au.a(alignment, composer, 48);
            int hashCode = Long.hashCode(composer.U);
            gx1 locals = composer.l();
            yg1 materialized = up1.M(composer, layered);
            rw.b.getClass();
            composer.Z();
            if (composer.T) {
                composer.k(o31.Y);
            } else {
                composer.i0();
            }
            g31.y(z2.E, composer, columnPolicy);
            g31.y(z2.D, composer, locals);
            Integer integer = hashCode;
            g31.y(z2.F, composer, integer);
            g31.u(composer);
            g31.y(z2.C, composer, materialized);
            za2 shape = ab2.a;
            ms1 padding = new ms1(0.0F, 0.0F, 0.0F, 0.0F);
            // dirty >> 9 & 0xe moves onClick's bits (1024 or 2048) into the first group, for
            // example 2048 >> 9 = 4. enabledBits forwards enabled's bits in the same position, and
            // ew1 gets the icon and label for the button content.
            up1.g(onClick, hj2.f(base, 58.0F), enabled, shape, null, null, padding,
                    ly.J(624105100, new ew1(icon, label, (byte) 5), composer), composer,
                    dirty >> 9 & 0xe | 0x30c00030 | enabledBits, 368);
            y11.b(composer, hj2.c(base, 6.0F));
            av2 style = ((lc1) composer.j(theme)).b.n;
            // The label sits 6 units under the button, in colors.s with the theme's n style. Its 6
            // marks the label as needing no comparison.
            hu2.b(label, null, colors.s, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, style, composer, 6, 0, 131066);
            composer.p(true);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new sv1(icon, label, enabled, onClick, changed);
        }
    }

    /**
     * Draws an info card. lw1 receives highlighted, the colors, the action, the number, the title
     * and the body, and c30.m gets a null modifier and click.
     */
    public static final void showInfoCard(int number, String title, String body, boolean highlighted, rs1 action,
            rp0 composer, int changed) {
        composer.X(1069723541);
        int dirty;
        // body, highlighted and action are compared only when their groups in changed are empty.
        // number and title are never compared here.
        if ((changed & 0x180) == 0) {
            dirty = (composer.f(body) ? 256 : 128) | changed;
        } else {
            dirty = changed;
        }
        if ((changed & 0xc00) == 0) {
            dirty |= composer.g(highlighted) ? 2048 : 1024;
        }
        if ((changed & 0x6000) == 0) {
            dirty |= composer.f(action) ? 16384 : 8192;
        }
        // 0x2493 keeps bit 1 and five groups. 9362 = 2 + 16 + 128 + 1024 + 8192, all five
        // parameters unchanged.
        if (composer.O(dirty & 1, (dirty & 0x2493) != 9362)) {
            st colors = ((lc1) composer.j(nc1.a)).a;
            c30.m(null, null, ly.J(-455322984, new lw1(highlighted, colors, action, number, title, body), composer),
                    composer, 384, 3);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new nw1(number, title, body, highlighted, action, changed);
        }
    }

    /**
     * Draws the square icon of a file tile. It shows a check, a folder, a thumbnail, a media icon
     * or a short text label, depending on the file.
     */
    public static final void showFileIcon(FileEntry file, boolean selected, rp0 composer, int changed) {
        composer.X(-1313874749);
        int dirty = changed | (composer.f(file) ? 4 : 2) | (composer.g(selected) ? 32 : 16);
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            fd0 theme = nc1.a;
            st colors = ((lc1) composer.j(theme)).a;
            String name = file.name;
            boolean isDir = file.isDirectory;
            // rn2.Z receives the name, a dot and an empty fallback. Lowercasing with Locale.ROOT
            // keeps the result the same whatever the device language.
            String afterDot = rn2.Z(name, '.', "");
            Locale locale = Locale.ROOT;
            String extension = afterDot.toLowerCase(locale);
            vg1 base = vg1.b;
            // A 46-unit rounded tile, colored colors.c for directories and colors.h for other
            // files.
            yg1 tile = ly.k(hj.o(hj2.f(base, 46.0F), ab2.a(14.0F)), isDir ? colors.c : colors.h, k6.f);
            ad1 measurePolicy = tm.c(z2.m, false);
            int hashCode = Long.hashCode(composer.U);
            gx1 locals = composer.l();
            yg1 materialized = up1.M(composer, tile);
            rw.b.getClass();
            composer.Z();
            if (composer.T) {
                composer.k(o31.Y);
            } else {
                composer.i0();
            }
            g31.y(z2.E, composer, measurePolicy);
            g31.y(z2.D, composer, locals);
            Integer integer = hashCode;
            g31.y(z2.F, composer, integer);
            g31.u(composer);
            g31.y(z2.C, composer, materialized);
            // The checks run in order. Selected shows a check even on folders and images, then
            // folders, then image thumbnails, then media, and anything else gets a text label.
            if (selected) {
                composer.W(1340448013);
                rv0 checkIcon = ou1.l;
                long tint = colors.d;
                ku0.a(checkIcon, null, hj2.f(base, 22.0F), tint, composer, 438, 0);
                composer.p(false);
            } else if (isDir) {
                composer.W(1340557226);
                rv0 folderIcon = sk.e;
                long tint = colors.d;
                ku0.a(folderIcon, null, hj2.f(base, 22.0F), tint, composer, 432, 0);
                composer.p(false);
            } else if (PcLinkUiKt.IMAGE_EXTENSIONS.contains(extension)) {
                composer.W(1340682621);
                gv0 request = new gv0((Context) composer.j(l6.b));
                // The thumbnail URL asks PcLinkClient for size 160. The request is built on the
                // current Context and drawn to fill the tile through r21.a.
                request.c = PcLinkClient.thumbnailUrl(file.path, 160);
                lv0.a(request);
                r21.a(request.a(), null, hj2.b, tz.a, composer, 1573296);
                composer.p(false);
            } else if (PcLinkUiKt.PLAYABLE_EXTENSIONS.contains(extension)) {
                composer.W(1340968844);
                rv0 mediaIcon = ou1.k;
                long tint = colors.i;
                ku0.a(mediaIcon, null, hj2.f(base, 24.0F), tint, composer, 438, 0);
                composer.p(false);
            } else {
                composer.W(1341080041);
                // rn2.d0 receives the extension and 4 before upper-casing. An empty result shows
                // FILE instead of a blank tile.
                String upper = rn2.d0(extension, 4).toUpperCase(locale);
                String label = upper.length() == 0 ? "FILE" : upper;
                long tint = colors.i;
                av2 style = ((lc1) composer.j(theme)).b.n;
                hu2.b(label, null, tint, 0L, on0.l, null, 0L, null, 0L, 0, false, 0, 0, style, composer, 1572864, 0,
                        131002);
                composer.p(false);
            }
            composer.p(true);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new u6(file, selected, changed, (byte) 3);
        }
    }

    /**
     * A row with an icon box, a title and a value that changes under a transition. The busy flag
     * is passed into the value's content.
     */
    public static final void showStatusRow(String title, String value, boolean busy, rp0 composer, int changed) {
        composer.X(1941605051);
        // title is compared only when the caller left group one empty. value and busy are always
        // compared.
        int dirty = ((changed & 6) == 0 ? changed | (composer.f(title) ? 4 : 2) : changed)
                | (composer.f(value) ? 32 : 16) | (composer.g(busy) ? 256 : 128);
        if (composer.O(dirty & 1, (dirty & 0x93) != 146)) {
            fd0 theme = nc1.a;
            st colors = ((lc1) composer.j(theme)).a;
            yg1 rowModifier = k6.E(hj2.a, 0.0F, 8.0F, 1);
            el vertical = z2.s;
            gb2 rowPolicy = fb2.a(hj.f, vertical, composer, 48);
            int hashCode = Long.hashCode(composer.U);
            gx1 locals = composer.l();
            yg1 materialized = up1.M(composer, rowModifier);
            rw.b.getClass();
            composer.Z();
            // The node factory and setters are kept in locals because three nested nodes use them:
            // the row, the icon box and the text column. The first p(true) closes the box, and the
            // last two close the column and then the row.
            boolean inserting = composer.T;
            c3 nodeFactory = o31.Y;
            if (inserting) {
                composer.k(nodeFactory);
            } else {
                composer.i0();
            }
            bw setMeasurePolicy = z2.E;
            g31.y(setMeasurePolicy, composer, rowPolicy);
            bw setLocals = z2.D;
            g31.y(setLocals, composer, locals);
            Integer integer = hashCode;
            bw setHash = z2.F;
            g31.y(setHash, composer, integer);
            g31.u(composer);
            bw setModifier = z2.C;
            g31.y(setModifier, composer, materialized);
            vg1 base = vg1.b;
            yg1 iconBox = ly.k(hj.o(hj2.f(base, 46.0F), ab2.a(15.0F)), colors.a, k6.f);
            ad1 boxPolicy = tm.c(z2.m, false);
            int boxHash = Long.hashCode(composer.U);
            gx1 boxLocals = composer.l();
            yg1 boxMaterialized = up1.M(composer, iconBox);
            composer.Z();
            if (composer.T) {
                composer.k(nodeFactory);
            } else {
                composer.i0();
            }
            g31.y(setMeasurePolicy, composer, boxPolicy);
            g31.y(setLocals, composer, boxLocals);
            // zi0.r stores the box's composer hash with the same setter that the row used through
            // g31.y and g31.u.
            zi0.r(boxHash, composer, setHash, composer);
            g31.y(setModifier, composer, boxMaterialized);
            rv0 icon = ou1.a;
            long tint = colors.b;
            ku0.a(icon, null, hj2.f(base, 24.0F), tint, composer, 438, 0);
            composer.p(true);
            y11.b(composer, hj2.j(14.0F));
            cu columnPolicy = au.a(z2.u, composer, 0);
            int columnHash = Long.hashCode(composer.U);
            gx1 columnLocals = composer.l();
            yg1 columnMaterialized = up1.M(composer, base);
            composer.Z();
            if (composer.T) {
                composer.k(nodeFactory);
            } else {
                composer.i0();
            }
            g31.y(setMeasurePolicy, composer, columnPolicy);
            g31.y(setLocals, composer, columnLocals);
            zi0.r(columnHash, composer, setHash, composer);
            g31.y(setModifier, composer, columnMaterialized);
            av2 titleStyle = ((lc1) composer.j(theme)).b.e;
            // title keeps its own bits from dirty & 0xe, and 0x180000 is added for the fixed on0.l
            // argument.
            hu2.b(title, null, 0L, 0L, on0.l, null, 0L, null, 0L, 0, false, 0, 0, titleStyle, composer,
                    dirty & 0xe | 0x180000, 0, 131006);
            Object cachedTransition = composer.L();
            if (cachedTransition == yw.a) {
                cachedTransition = new su1((byte) 14);
                composer.f0(cachedTransition);
            }
            // value changes run through cz2.b under the label st, with an su1 tagged 14 as its
            // spec. value's bits move into group one through dirty >> 3 & 0xe, and mw1 gets busy
            // and the colors.
            cz2.b(value, null, (ko0) cachedTransition, null, "st", null,
                    ly.J(-1633224513, new mw1(busy, colors), composer), composer, dirty >> 3 & 0xe | 0x186180, 42);
            composer.p(true);
            composer.p(true);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new u9(title, value, busy, changed, (byte) 1);
        }
    }

    /**
     * Shows a message that slides in and out. The i effect fills the shown holder, and visibility
     * follows that holder rather than the message parameter.
     */
    public static final void showTransientMessage(String message, yg1 modifier, rp0 composer, int changed) {
        composer.X(-1485298981);
        int dirty = (composer.f(message) ? 4 : 2) | changed | (composer.f(modifier) ? 32 : 16);
        boolean visible = false;
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            Object cachedShown = composer.L();
            le empty = yw.a;
            if (cachedShown == empty) {
                cachedShown = g41.z(null);
                composer.f0(cachedShown);
            }
            ak1 shown = (ak1) cachedShown;
            // The i effect captures message and shown and is rebuilt when message changes. It is
            // keyed on message in cz2.i, so each new message gives the effect a new key.
            int messageChanged = (dirty & 0xe) == 4 ? 1 : 0;
            Object cachedEffect = composer.L();
            if (messageChanged != 0 || cachedEffect == empty) {
                cachedEffect = new i(message, shown, null, (byte) 19);
                composer.f0(cachedEffect);
            }
            cz2.i((yo0) cachedEffect, composer, message);
            // visible is true only while shown holds a non-null string. A null message therefore
            // doesn't hide the banner by itself until shown changes.
            if ((String) shown.getValue() != null) {
                visible = true;
            }
            Object cachedEnterOffset = composer.L();
            if (cachedEnterOffset == empty) {
                cachedEnterOffset = new su1((byte) 3);
                composer.f0(cachedEnterOffset);
            }
            // The enter and exit specs both start from an su1 tagged 3, built in separate slots.
            // They are combined with mf0.c and mf0.d respectively.
            sf0 enter = mf0.h((ko0) cachedEnterOffset).a(mf0.c(null, 0.0F, 3));
            Object cachedExitOffset = composer.L();
            if (cachedExitOffset == empty) {
                cachedExitOffset = new su1((byte) 3);
                composer.f0(cachedExitOffset);
            }
            // f83.c receives visible, the modifier with its bits from dirty & 0x70, both specs and
            // a gw1 reading shown.
            f83.c(visible, modifier, enter, mf0.i((ko0) cachedExitOffset).a(mf0.d(null, 0.0F, 3)), null,
                    ly.J(-1924780797, new gw1(shown, (byte) 2), composer), composer, dirty & 0x70 | 0x30d80, 16);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new dl1((byte) 17, changed, message, modifier);
        }
    }

    /**
     * Draws the USB card. Its title, body and optional action label come from the tethering, route
     * and plugged flags.
     */
    public static final void showUsbCard(UiState2 state, boolean switchingToCable, rp0 composer, int changed) {
        composer.X(308830566);
        int dirty = (composer.f(state) ? 4 : 2) | changed;
        if (composer.O(dirty & 1, (dirty & 0x13) != 18)) {
            ny2 texts;
            // Four cases in order: tethering over the usb route; tethering on any other route,
            // whose body depends on switchingToCable; plugged without tethering, with a Turn on
            // action; and nothing plugged, with a Settings action. The first two have a null
            // action.
            if (state.usbTethering && state.route.equals("usb")) {
                texts = new ny2("Linked by USB cable", "Fastest route. Files move at full cable speed.", null);
            } else if (state.usbTethering) {
                texts = new ny2("USB cable ready",
                        switchingToCable ? "Switching to the cable\u2026" : "Your PC should show up above in a moment.",
                        null);
            } else if (state.usbPlugged) {
                texts = new ny2("Plugged into a PC?",
                        "Turn on USB tethering to link over the cable. Up to 10\u00d7 faster than Wi-Fi.", "Turn on");
            } else {
                texts = new ny2("Plug in a USB cable",
                        "Connect this phone to the PC, then turn on USB tethering. Works with no Wi-Fi at all.",
                        "Settings");
            }
            String title = (String) texts.g;
            String body = (String) texts.h;
            String action = (String) texts.i;
            st colors = ((lc1) composer.j(nc1.a)).a;
            // yv1 gets state, the colors and the three texts, so the card content can show the
            // action only when it is non-null.
            c30.m(null, null, ly.J(-793497367, new yv1(state, colors, action, title, body, (byte) 2), composer),
                    composer, 384, 3);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new u6(state, switchingToCable, changed, (byte) 4);
        }
    }

    /**
     * Draws a bar over a file preview with a close button, the file name and one action button.
     * The action is built around the file.
     */
    public static final void showFileThumbnail(FileEntry file, io0 onClose, yg1 modifier, rp0 composer, int changed) {
        composer.X(-480231407);
        // Three groups are compared: file 2/4, onClose 16/32 and modifier 128/256. 0x93 with 146
        // means all three are unchanged.
        int dirty = changed | (composer.f(file) ? 4 : 2) | (composer.h(onClose) ? 32 : 16)
                | (composer.f(modifier) ? 256 : 128);
        if (composer.O(dirty & 1, (dirty & 0x93) != 146)) {
            // The bar's modifier starts from the caller's modifier combined with hj2.a. It then
            // adds a background from nt.b with 0.45, k6.R with k6.h, and 8 units through k6.C.
            yg1 barModifier = k6.C(k6.R(ly.k(modifier.c(hj2.a), nt.b(0.45F, -72057594037927936L), k6.f), k6.h),
                    8.0F);
            el vertical = z2.s;
            gb2 rowPolicy = fb2.a(hj.f, vertical, composer, 48);
            int hashCode = Long.hashCode(composer.U);
            gx1 locals = composer.l();
            yg1 materialized = up1.M(composer, barModifier);
            rw.b.getClass();
            composer.Z();
            if (composer.T) {
                composer.k(o31.Y);
            } else {
                composer.i0();
            }
            g31.y(z2.E, composer, rowPolicy);
            g31.y(z2.D, composer, locals);
            Integer integer = hashCode;
            g31.y(z2.F, composer, integer);
            g31.u(composer);
            g31.y(z2.C, composer, materialized);
            // onClose's bits move into group one with dirty >> 3 & 0xe. c01.X is the button
            // content.
            oc1.e(dirty >> 3 & 0xe | 0x180000, onClose, c01.X, composer, null, null, null, false);
            // The name is drawn with the theme's i style and takes the i41 modifier between the
            // two buttons.
            hu2.b(file.name, new i41(1.0F, true), -4294967296L, 0L, null, null, 0L, null, 0L, 2, false, 1, 0,
                    ((lc1) composer.j(nc1.a)).b.i, composer, 384, 24960, 110584);
            int fileChanged = (dirty & 0xe) == 4 ? 1 : 0;
            Object cachedAction = composer.L();
            // pu1 captures the file and is rebuilt only when the file's bits read 4. The second
            // button's content is c01.Y.
            if (fileChanged != 0 || cachedAction == yw.a) {
                cachedAction = new pu1(file, (byte) 1);
                composer.f0(cachedAction);
            }
            oc1.e(1572864, (io0) cachedAction, c01.Y, composer, null, null, null, false);
            composer.p(true);
        } else {
            composer.R();
        }
        v52 scope = composer.r();
        if (scope != null) {
            scope.d = new kw1(file, onClose, modifier, changed);
        }
    }

    /**
     * Formats the time of a clip. Today's clips show only the time, and older ones show a medium
     * date, a comma and the time.
     */
    public static final String formatTimestamp(ClipItem clip) {
        // Date takes clip.time as milliseconds since the epoch. Formatting uses the default locale
        // and time zone.
        Date date = new Date(clip.time);
        // Style 3 is DateFormat.SHORT, and equal short date strings mean the same calendar day, so
        // only the short time is returned. For yesterday, style 2 (MEDIUM) adds the date before a
        // comma and the time.
        boolean today = c01.f(DateFormat.getDateInstance(3).format(date),
                DateFormat.getDateInstance(3).format(new Date()));
        String time = DateFormat.getTimeInstance(3).format(date);
        if (today) {
            return time;
        }
        return DateFormat.getDateInstance(2).format(date) + ", " + time;
    }

    /**
     * Returns a two-stop brush used as the background of both panels, built from two colors of the
     * given theme.
     */
    public static final l81 createGradientBrush(st colors) {
        rs1[] stops = new rs1[2];
        Float start = 0.0F;
        // Stop 0 uses nt.b with 0.55 and colors.c, and stop 0.45 uses colors.p unchanged. le.w
        // gets the stops in increasing order, so from 0.45 onward the brush holds colors.p.
        long startColor = nt.b(0.55F, colors.c);
        nt startValue = new nt(startColor);
        stops[0] = new rs1(start, startValue);
        Float end = 0.45F;
        long endColor = colors.p;
        nt endValue = new nt(endColor);
        stops[1] = new rs1(end, endValue);
        return le.w(stops);
    }
}
