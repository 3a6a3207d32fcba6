/*
 * Acts as the listener for incoming transfers and owns one UI state value. openSink creates a
 * pending MediaStore row, records its Uri by transfer id in pendingUploads and returns a detached
 * file descriptor. onEvent then updates the transfer list on start, progress, pause, completion or
 * failure, and on completion clears the pending flag or on failure deletes the row. Every state
 * change re-reads _ui, builds a UiState.copy and retries until _ui.h accepts it. Session work runs
 * as jobs launched on scope through b01.C, and app must be set before any path that reads it.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import beam.EventListener;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receives Beam transfers into the phone's MediaStore and keeps the transfer state shown by the UI.
 */
public final class MediaDownloadSink implements EventListener {
    /**
     * Every reader checks this field; when it is unset the path calls c01.j0 with "app" and then
     * throws null, which raises a NullPointerException.
     */
    public static Context app;

    /**
     * Replaced only through the read, copy and retry-on-h loops below, never mutated in place, so
     * concurrent callbacks each apply to a fresh value.
     */
    public static final vm2 _ui;
    public static final s42 ui;
    public static final g00 scope;
    public static String currentLabel;
    /**
     * Maps a transfer id, or "" when the id is null, to an rs1 of the MediaStore Uri and relative
     * path. openSink adds entries, and upload_done or upload_failed removes them.
     */
    public static final ConcurrentHashMap pendingUploads;
    public static final MediaDownloadSink INSTANCE = new MediaDownloadSink();

    static {
        _ui = b01.d(new UiState(false, false, null, null, false, 0, 0, re0.g, re0.g, null));

        s42 stateStore = new s42(_ui);
        ui = stateStore;
        ip2 job = y11.c();
        z50 mainDispatcher = j90.a;

        g00 uiScope = k6.d(oc1.O(job, b50.i));
        scope = uiScope;
        pendingUploads = new ConcurrentHashMap<>();
    }

    /**
     * Clears part of the UI state, forgets currentLabel, stops the SESSION notification channel
     * and launches ResetJob on scope; app must be set or this throws after the state is already
     * cleared.
     */
    public static void reset() {
        Object o;
        do {
            o = _ui.getValue();
        } while (!_ui.h(o, UiState.copy((UiState) o, false, false, null, null, false, 0, 0, null, null, null, 960)));

        currentLabel = null;

        NotificationChannels notificationChannels = NotificationChannels.SESSION;
        Context ctx = app;
        if (ctx == null) {
            c01.j0("app");
            throw null;
        }
        notificationChannels.stop(ctx);

        ResetJob resetJob = new ResetJob(2, null, (byte) 1);
        b01.C(scope, null, resetJob, 3);
    }

    /**
     * The lookup key is whatever rn2.Z returns for the '.' delimiter, lowercased with Locale.ROOT
     * so the device locale does not change it; an extension MimeTypeMap does not know falls back
     * to application/octet-stream.
     */
    public static String getMimeType(String filename) {
        String afterDot = rn2.Z(filename, '.', "");
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = afterDot.toLowerCase(Locale.ROOT);

        String result = mimeTypeMap.getMimeTypeFromExtension(extension);
        if (result == null) {
            result = "application/octet-stream";
        }

        return result;
    }

    /**
     * Keeps every listed permission for which oc1.n returns non-zero, then drops
     * ACCESS_LOCAL_NETWORK below SDK 37. For example, on SDK 34 with neither permission granted,
     * only POST_NOTIFICATIONS is returned.
     */
    public static String[] getMissingPermissions(Context ctx) {
        String[] permissions = new String[]{
                "android.permission.POST_NOTIFICATIONS",
                "android.permission.ACCESS_LOCAL_NETWORK"
        };
        Iterable permissionList = c01.L(permissions);

        ArrayList notGranted = new ArrayList();
        for (Object permission : permissionList) {
            if (oc1.n(ctx, (String) permission) != 0) {
                notGranted.add(permission);
            }
        }

        ArrayList filtered = new ArrayList();
        for (Object element : notGranted) {
            if (c01.f((String) element, "android.permission.ACCESS_LOCAL_NETWORK")) {
                if (Build.VERSION.SDK_INT < 37) {
                    continue;
                }
            }
            filtered.add(element);
        }

        String[] result = (String[]) filtered.toArray(new String[0]);
        return result;
    }

    /**
     * Does nothing unless the state's running flag is set; otherwise it launches
     * BeamSessionContinuation with mode byte 0, where startUploads uses 1.
     */
    public static void refreshState() {
        if (!((UiState) _ui.getValue()).running) {
            return;
        }
        BeamSessionContinuation continuation = new BeamSessionContinuation(2, null, (byte) 0);
        b01.C(scope, null, continuation, 3);
    }

    /**
     * An empty list launches nothing; otherwise BatchUploadJob gets the list as passed.
     */
    public static void startBatch(List pairs) {
        if (pairs.isEmpty()) {
            return;
        }

        BatchUploadJob continuation = new BatchUploadJob(pairs, null, (byte)0);
        b01.C(scope, null, continuation, 3);
    }

    /**
     * Returns early while running or starting is set. Otherwise it copies the state with the
     * second flag set to true, then launches the session job with mode byte 1.
     */
    public static void startUploads() {
        if (((UiState) _ui.getValue()).running || ((UiState) _ui.getValue()).starting) {
            return;
        }
        Object previousState;
        do {
            previousState = _ui.getValue();
        } while (!_ui.h(previousState, UiState.copy((UiState) previousState, false, true, null, null, false, 0, 0, null, null, null, 509)));

        BeamSessionContinuation continuation = new BeamSessionContinuation(2, null, (byte) 1);
        b01.C(scope, null, continuation, 3);
    }

    /**
     * Returns the raw descriptor of a new pending MediaStore file for the caller to write. When
     * the insert yields no Uri it returns 0 after reporting the failure.
     */
    @Override
    public long openSink(String id, String path, long size) {
        try {
            String relPath;
            // A null path stores the file under the name "file".
            String fileName = path != null ? path : "file";
            String mimeType = getMimeType(fileName);

            rs1 uriPair;
            // The MIME prefix picks the collection and top directory: image/ goes to Pictures,
            // video/ to Movies, audio/ to Music, and anything else to Downloads. For example,
            // "clip.mp4" resolved as video/mp4 is written under Movies/Beam.
            if (yn2.F(mimeType, "image/", false)) {
                Uri uri = MediaStore.Images.Media.getContentUri("external_primary");
                rs1 result = new rs1(uri, Environment.DIRECTORY_PICTURES);
                uriPair = result;
            } else if (yn2.F(mimeType, "video/", false)) {
                Uri uri = MediaStore.Video.Media.getContentUri("external_primary");
                rs1 result = new rs1(uri, Environment.DIRECTORY_MOVIES);
                uriPair = result;
            } else if (yn2.F(mimeType, "audio/", false)) {
                Uri uri = MediaStore.Audio.Media.getContentUri("external_primary");
                rs1 result = new rs1(uri, Environment.DIRECTORY_MUSIC);
                uriPair = result;
            } else {
                Uri uri = MediaStore.Downloads.getContentUri("external_primary");
                rs1 result = new rs1(uri, Environment.DIRECTORY_DOWNLOADS);
                uriPair = result;
            }

            Uri collection = (Uri)uriPair.g;
            String directory = (String)uriPair.h;

            Context ctx = app;
            if (ctx == null) {
                c01.j0("app");
                throw null;
            }
            ContentResolver resolver = ctx.getContentResolver();

            ContentValues values = new ContentValues();
            values.put("_display_name", fileName);
            values.put("mime_type", mimeType);

            relPath = directory + "/Beam";
            values.put("relative_path", relPath);
            // is_pending 1 keeps the row hidden from other apps until upload_done sets it back to
            // 0.
            values.put("is_pending", 1);

            Uri uri = resolver.insert(collection, values);
            if (uri == null) {
                Failures.report(CommonUtils.concat("Couldn't create ", fileName, " on the phone"));
            } else {
                ParcelFileDescriptor parcelFileDescriptor;
                // If opening fails or yields null, the just-inserted row is deleted before
                // rethrowing, so no orphan pending entry is left.
                try {
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw");
                    parcelFileDescriptor = pfd;
                    if (parcelFileDescriptor == null) {
                        String msg = "Couldn't open " + fileName;
                        throw new IOException(msg);
                    }
                } catch (Throwable e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // A null id is stored under "", the same key onEvent derives from a null id, so
                // the completion events still find this entry.
                String key = "";
                if (id != null) {
                    key = id;
                }
                Uri uriString = uri;
                String relPathString = directory + "/Beam";
                pendingUploads.put(key, new rs1(uriString, relPathString));
                // After detachFd the caller owns the descriptor and must close it; the
                // ParcelFileDescriptor no longer manages it.
                return parcelFileDescriptor.detachFd();
            }
            return 0L;
        } catch (Throwable thrown) {
            // openSink declares no checked exceptions, so anything thrown, such as the IOException
            // above, leaves through sneakyThrow unchanged.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void onEvent(String event, String id, String name, String detail, long done, long total) {
        // A null event is ignored, and null id or name become "". Switching on hashCode and then
        // confirming with equals handles hash collisions. Unknown events change nothing.
        boolean stateUpdate;
        String payload = id != null ? id : "";
        String rawName = name != null ? name : "";
        if (event == null) {
            return;
        }
        switch (event.hashCode()) {
            case -1345392476:
                if (!event.equals("upload_start")) {
                    break;
                }
                // Adds a Receiving entry with done 0, the reported total and the current nanoTime
                // as its start. gt.D0 combines it with the existing transfers, and the result goes
                // through gt.G0 with 60.
                Object currentAfterClient;
                do {
                    currentAfterClient = _ui.getValue();
                } while (!_ui.h(currentAfterClient, UiState.copy((UiState) currentAfterClient, false, false, null, null, false, 0, 0, null,
                        gt.G0(60,
                        gt.D0(c01.K(new TransferEntry(payload, rawName, getMimeType(rawName), 0L, total, TransferStatus.Receiving, System.nanoTime(), 0L, null, null)),
                        ((UiState) currentAfterClient).transfers)), null, 767)));
                break;
            case 2024740523:
                if (!event.equals("upload_progress")) {
                    break;
                }
                Object currentAfterUploadStart;
                ArrayList updated;
                do {
                    currentAfterUploadStart = _ui.getValue();
                    Iterable<TransferEntry> entries = ((UiState) currentAfterUploadStart).transfers;
                    updated = new ArrayList(ht.o0(entries));
                    for (TransferEntry entry : entries) {
                        TransferEntry newEntry;
                        if (entry.id.equals(payload)) {
                            // Average speed in bytes per second since the upload started.
                            double elapsed = (System.nanoTime() - entry.startNanos) / 1000000000.0;
                            // elapsed is in seconds. For example, 5,000,000 bytes done after 2.5 s
                            // gives 2,000,000 bytes per second. A non-positive elapsed time yields
                            // 0 instead of an infinite rate.
                            newEntry = TransferEntry.copy(entry, done, total, TransferStatus.Receiving, elapsed > 0.0 ? ((long)(done / elapsed)) : 0L, null, null, 839);
                        } else {
                            newEntry = entry;
                        }
                        updated.add(newEntry);
                    }
                } while (!_ui.h(currentAfterUploadStart, UiState.copy((UiState) currentAfterUploadStart, false, false, null, null, false, 0, 0, null, updated, null, 767)));
                break;
            case 1064527616:
                if (!event.equals("upload_done")) {
                    break;
                }
                // The entry is removed whatever follows. Success needs both an entry recorded by
                // openSink and an is_pending update that does not throw.
                rs1 pair = (rs1)pendingUploads.remove(payload);
                boolean success;
                if (pair != null) {
                    try {
                        Context ctx = app;
                        if (ctx == null) {
                            c01.j0("app");
                            throw null;
                        }
                        ContentResolver resolver = ctx.getContentResolver();
                        ContentValues values = new ContentValues();
                        android.content.ContentValues contentValues = values;
                        Integer value = 0;
                        contentValues.put("is_pending", value);
                        resolver.update((Uri)pair.g, contentValues, null, null);
                        success = true;
                    } catch (Throwable e) {
                        success = false;
                    }
                } else {
                    success = false;
                }
                Object currentAfterUploadFailed;
                ArrayList updatedDone;
                do {
                    currentAfterUploadFailed = _ui.getValue();
                    Iterable<TransferEntry> entries = ((UiState) currentAfterUploadFailed).transfers;
                    updatedDone = new ArrayList(ht.o0(entries));
                    for (TransferEntry entry : entries) {
                        TransferEntry newEntry;
                        if (entry.id.equals(payload)) {
                            Uri uri;
                            String relPath;
                            TransferStatus status;
                            // On success done is set to total and the Uri and relative path are
                            // kept for the UI. Otherwise, for example when openSink never recorded
                            // this id, the entry shows Failed with zeroed counts.
                            if (success) {
                                rs1 p2 = pair;
                                uri = (Uri)p2.g;
                                relPath = (String)p2.h;
                                status = TransferStatus.Done;
                                newEntry = TransferEntry.copy(entry, total, total, status, 0L, uri, relPath, 199);
                            } else {
                                newEntry = TransferEntry.copy(entry, 0L, 0L, TransferStatus.Failed, 0L, null, null, 991);
                            }
                        } else {
                            newEntry = entry;
                        }
                        updatedDone.add(newEntry);
                    }
                } while (!_ui.h(currentAfterUploadFailed, UiState.copy((UiState) currentAfterUploadFailed, false, false, null, null, false, 0, 0, null, updatedDone, null, 767)));
                break;
            case 853012539:
                if (!event.equals("upload_failed")) {
                    break;
                }
                rs1 pair2 = (rs1)pendingUploads.remove(payload);
                // The pending row is deleted, and any deletion error is swallowed so the UI entry
                // is still marked Failed below.
                if (pair2 != null) {
                    try {
                        Context ctx = app;
                        if (ctx == null) {
                            c01.j0("app");
                            throw null;
                        }
                        ctx.getContentResolver().delete((Uri)pair2.g, null, null);
                    } catch (Throwable ignored) {
                    }
                }
                Object current2;
                ArrayList updated2;
                do {
                    current2 = _ui.getValue();
                    Iterable<TransferEntry> entries2 = ((UiState) current2).transfers;
                    updated2 = new ArrayList(ht.o0(entries2));
                    for (TransferEntry entry : entries2) {
                        TransferEntry newEntry;
                        if (entry.id.equals(payload)) {
                            newEntry = TransferEntry.copy(entry, 0L, 0L, TransferStatus.Failed, 0L, null, null, 991);
                        } else {
                            newEntry = entry;
                        }
                        updated2.add(newEntry);
                    }
                } while (!_ui.h(current2, UiState.copy((UiState) current2, false, false, null, null, false, 0, 0, null, updated2, null, 767)));
                break;
            case 1427818632:
                if (!event.equals("download")) {
                    break;
                }
                // Adds one to the downloads counter per event; the retry loop keeps concurrent
                // increments from being lost.
                do {
                    Object current3 = _ui.getValue();
                    stateUpdate = _ui.h(current3, UiState.copy((UiState) current3, false, false, null, null, false, 0, ((UiState) current3).downloads + 1, null, null, null, 959));
                } while (!stateUpdate);
                break;
            case 1139668268:
                if (!event.equals("upload_paused")) {
                    break;
                }
                // Marks the matching entry Paused and passes its last reported done count.
                do {
                    Object current4 = _ui.getValue();
                    Iterable<TransferEntry> entries2 = ((UiState) current4).transfers;
                    ArrayList updated3 = new ArrayList(ht.o0(entries2));
                    for (TransferEntry entry : entries2) {
                        TransferEntry newEntry;
                        if (entry.id.equals(payload)) {
                            newEntry = TransferEntry.copy(entry, done, 0L, TransferStatus.Paused, 0L, null, null, 983);
                        } else {
                            newEntry = entry;
                        }
                        updated3.add(newEntry);
                    }
                    stateUpdate = _ui.h(current4, UiState.copy((UiState) current4, false, false, null, null, false, 0, 0, null, updated3, null, 767));
                } while (!stateUpdate);
                break;
            case -1357712437:
                if (!event.equals("client")) {
                    break;
                }
                // Stores done narrowed to int, so values beyond the int range wrap.
                do {
                    Object current5 = _ui.getValue();
                    stateUpdate = _ui.h(current5, UiState.copy((UiState) current5, false, false, null, null, false, (int)done, 0, null, null, null, 991));
                } while (!stateUpdate);
                break;
        }
    }

    /**
     * Returns a site-local IPv4 address of an active interface that is not loopback, cellular,
     * dummy or a tunnel, or null if there is none.
     */
    public static String getLocalIpAddress() {
        try {
            Iterable allInterfaces = null;
            Enumeration<NetworkInterface> enums = NetworkInterface.getNetworkInterfaces();
            if (enums != null) {
                allInterfaces = Collections.list(enums);
            }

            // A null enumeration from getNetworkInterfaces is treated as no interfaces.
            Iterable interfaces = allInterfaces != null ? allInterfaces : re0.g;

            List<NetworkInterface> filteredInterfaces = new ArrayList();
            for (Object element : interfaces) {
                NetworkInterface networkInterface = (NetworkInterface) element;
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    String name = networkInterface.getName();
                    if (!yn2.F(name, "rmnet", false)) {
                        if (!yn2.F(name, "dummy", false)) {
                            if (!yn2.F(name, "tun", false)) {
                                filteredInterfaces.add(networkInterface);
                            }
                        }
                    }
                }
            }

            List ipPairs = new ArrayList();
            for (NetworkInterface networkInterface : filteredInterfaces) {
                ArrayList<InetAddress> addresses = Collections.list(networkInterface.getInetAddresses());
                ArrayList ipv4Addresses = new ArrayList();
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address) {
                        ipv4Addresses.add(address);
                    }
                }
                ArrayList siteLocalAddresses = new ArrayList();
                for (Object address : ipv4Addresses) {
                    if (((Inet4Address) address).isSiteLocalAddress()) {
                        siteLocalAddresses.add(address);
                    }
                }
                ArrayList interfacePairs = new ArrayList(ht.o0(siteLocalAddresses));
                for (Object address : siteLocalAddresses) {
                    String interfaceName = networkInterface.getName();
                    String hostAddress = ((Inet4Address) address).getHostAddress();
                    interfacePairs.add(new rs1(interfaceName, hostAddress));
                }
                mt.q0(interfacePairs, ipPairs);
            }

            // The pairs are ordered with ModeComparator mode 7 before gt.w0 picks one; a null pick
            // returns null.
            rs1 bestMatch = (rs1) gt.w0(gt.F0(ipPairs, new ModeComparator((byte) 7)));

            if (bestMatch != null) {
                return (String)bestMatch.h;
            }
            return null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged and the method
        // never returns normally.
        throw (T) thrown;
    }
}
