/*
 * Runs one of seven small background jobs chosen by label, each as a suspend-style block: invoke
 * stores its first argument in a new instance through create, then runs that instance's
 * invokeSuspend with the unit value. Labels 0 and 1 bring up a Beam download sink and put its URL
 * and QR bitmap into the MediaDownloadSink UI state. Labels 2 to 4 talk to a paired PC through
 * ClipSyncManager for clipboard text, clip lists and network info. Labels 5 and 6 only test a
 * ServerStatus or RunPhase and return a Boolean. Shared state is updated with read, copy and
 * compare-and-set loops that retry until no other writer got in between.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import beam.Beam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class StateRefreshJob extends SuspendBlock implements BinaryFunction {
    /**
     * Holds the argument captured by create; its type depends on label.
     */
    public Object value;
    /**
     * Selects the job; any value other than 0 to 5 runs the RunPhase test.
     */
    public final byte label;

    public StateRefreshJob(final int n, final CoroutineCallback callback, byte label) {
        super(n, callback);
        this.label = label;
    }

    @Override
    public final Object invoke(final Object o, final Object o2) {
        final byte label = this.label;
        final UnitValue unit = UnitValue.INSTANCE;
        // Labels 0 to 4 always answer unit, whatever the job does, while 5 and 6 pass back the
        // Boolean from invokeSuspend.
        switch (label) {
            case 0: {
                final ScopeHandle scope = (ScopeHandle) o;
                ((StateRefreshJob) this.create((CoroutineCallback) o2, scope)).invokeSuspend(unit);
                return unit;
            }
            case 1: {
                final ScopeHandle scope = (ScopeHandle) o;
                ((StateRefreshJob) this.create((CoroutineCallback) o2, scope)).invokeSuspend(unit);
                return unit;
            }
            case 2: {
                final ScopeHandle scope = (ScopeHandle) o;
                ((StateRefreshJob) this.create((CoroutineCallback) o2, scope)).invokeSuspend(unit);
                return unit;
            }
            case 3: {
                final ScopeHandle scope = (ScopeHandle) o;
                ((StateRefreshJob) this.create((CoroutineCallback) o2, scope)).invokeSuspend(unit);
                return unit;
            }
            case 4: {
                final ScopeHandle scope = (ScopeHandle) o;
                ((StateRefreshJob) this.create((CoroutineCallback) o2, scope)).invokeSuspend(unit);
                return unit;
            }
            case 5: {
                final ServerStatus status = (ServerStatus) o;
                return ((StateRefreshJob) this.create((CoroutineCallback) o2, status)).invokeSuspend(unit);
            }
            default: {
                final RunPhase phase = (RunPhase) o;
                return ((StateRefreshJob) this.create((CoroutineCallback) o2, phase)).invokeSuspend(unit);
            }
        }
    }

    @Override
    public final CoroutineCallback create(final CoroutineCallback callback, final Object o) {
        // Each call builds a fresh instance with the same label, and the created instance holds
        // the argument, so one StateRefreshJob can create many. A label outside 0 to 5 becomes 6.
        switch (this.label) {
            case 0: {
                final StateRefreshJob stateRefreshJob = new StateRefreshJob(2, callback, (byte) 0);
                stateRefreshJob.value = o;
                return stateRefreshJob;
            }
            case 1: {
                final StateRefreshJob stateRefreshJob = new StateRefreshJob(2, callback, (byte) 1);
                stateRefreshJob.value = o;
                return stateRefreshJob;
            }
            case 2: {
                final StateRefreshJob stateRefreshJob = new StateRefreshJob(2, callback, (byte) 2);
                stateRefreshJob.value = o;
                return stateRefreshJob;
            }
            case 3: {
                final StateRefreshJob stateRefreshJob = new StateRefreshJob(2, callback, (byte) 3);
                stateRefreshJob.value = o;
                return stateRefreshJob;
            }
            case 4: {
                final StateRefreshJob stateRefreshJob = new StateRefreshJob(2, callback, (byte) 4);
                stateRefreshJob.value = o;
                return stateRefreshJob;
            }
            case 5: {
                final StateRefreshJob stateRefreshJob = new StateRefreshJob(2, callback, (byte) 5);
                stateRefreshJob.value = o;
                return stateRefreshJob;
            }
            default: {
                final StateRefreshJob stateRefreshJob = new StateRefreshJob(2, callback, (byte) 6);
                stateRefreshJob.value = o;
                return stateRefreshJob;
            }
        }
    }

    @Override
    public final Object invokeSuspend(final Object o) {
        final byte label = this.label;
        final UnitValue unit = UnitValue.INSTANCE;
        switch (label) {
            case 0: {
                // Restarts the sink only when the local address has changed
                final ScopeHandle scope = (ScopeHandle) this.value;
                ResultChecks.throwOnFailure(o);
                final MediaDownloadSink sink = MediaDownloadSink.INSTANCE;
                final String ip = MediaDownloadSink.getLocalIpAddress();
                // With no local address, nothing is started and currentIp is left as it was. Only
                // the UI state is rewritten, with its fifth copy argument true.
                if (ip == null) {
                    final StateHolder state = MediaDownloadSink._state;
                    Object current;
                    // In this compare-and-set loop, each pass rereads the current state and
                    // retries if another writer replaced it before the swap, so no concurrent
                    // update is lost.
                    while (!state.compareAndSet(current = state.getValue(),
                            UiState.copy((UiState) current, false, false, null, null, true, 0, 0, null, null, null, 1007))) {}
                }
                else if (!ip.equals(MediaDownloadSink.currentIp)) {
                    try {
                        // If start throws, currentIp is not updated and the catch below drops the
                        // error, so the next run with the same address tries again.
                        final String url = Beam.start(ip, 8080L, Build.MODEL, sink);
                        MediaDownloadSink.currentIp = ip;
                        final StateHolder state = MediaDownloadSink._state;
                        Object current;
                        UiState uiState;
                        Bitmap bitmap;
                        do {
                            current = state.getValue();
                            uiState = (UiState) current;
                            // The QR bytes are fetched and decoded inside the loop, so losing a
                            // compare-and-set race produces them again.
                            final byte[] bytes = Beam.qr(url, 900L);
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        } while (!state.compareAndSet(current,
                                UiState.copy(uiState, false, false, url, new ImageBitmapHolder(bitmap), false, 0, 0, null, null, null, 995)));
                    }
                    catch (final Throwable e) {}
                }
                else {
                    // With the same address as before, the running sink is left alone and only the
                    // state is rewritten, with the fifth copy argument false.
                    final StateHolder state = MediaDownloadSink._state;
                    Object current;
                    while (!state.compareAndSet(current = state.getValue(),
                            UiState.copy((UiState) current, false, false, null, null, false, 0, 0, null, null, null, 1007))) {}
                }
                return unit;
            }
            case 1: {
                final ScopeHandle scope = (ScopeHandle) this.value;
                ResultChecks.throwOnFailure(o);
                Object result;
                try {
                    final MediaDownloadSink sink = MediaDownloadSink.INSTANCE;
                    final String ip = MediaDownloadSink.getLocalIpAddress();
                    // The missing-address message is thrown so that it reaches the catch below and
                    // ends up in the UI state like any other start failure.
                    if (ip == null) {
                        throw new IllegalStateException("Connect to Wi-Fi or turn on your hotspot first");
                    }
                    final String url = Beam.start(ip, 8080L, Build.MODEL, sink);
                    MediaDownloadSink.currentIp = ip;
                    final StateHolder state = MediaDownloadSink._state;
                    Object current;
                    UiState uiState;
                    Bitmap bitmap;
                    do {
                        current = state.getValue();
                        uiState = (UiState) current;
                        final byte[] bytes = Beam.qr(url, 900L);
                        bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    } while (!state.compareAndSet(current,
                            UiState.copy(uiState, true, false, url, new ImageBitmapHolder(bitmap), false, 0, 0, null, null, null, 960)));
                    final ServiceLauncher launcher = ServiceLauncher.LAUNCHER;
                    final Context app = MediaDownloadSink.app;
                    // app must be set before this job runs. Otherwise an uninitialized-property
                    // error is thrown, and the catch turns it into a failure.
                    if (app == null) {
                        Checks.throwUninitialized("app");
                        throw null;
                    }
                    launcher.launch(app);
                    result = unit;
                }
                catch (final Throwable e) {
                    // Any throwable from start, QR decoding or the service launch becomes a
                    // Failure value instead of escaping.
                    result = new Failure(e);
                }
                final Throwable error = Results.exceptionOrNull(result);
                // A failure that comes after the success update, such as a launch error, still
                // writes this error state over it.
                if (error != null) {
                    final StateHolder state = MediaDownloadSink._state;
                    Object current;
                    UiState uiState;
                    String message;
                    do {
                        current = state.getValue();
                        uiState = (UiState) current;
                        message = error.getMessage();
                        // An exception without a message falls back to a fixed text.
                        if (message == null) {
                            message = "Couldn't start";
                        }
                    } while (!state.compareAndSet(current,
                            UiState.copy(uiState, false, false, null, null, false, 0, 0, null, null, message, 509)));
                }
                return unit;
            }
            case 2: {
                // Copies the PC clipboard text to the device clipboard
                final ScopeHandle scope = (ScopeHandle) this.value;
                ResultChecks.throwOnFailure(o);
                Object result;
                try {
                    final String body = ClipSyncManager.request("GET", "/api/clip", null);
                    // optString yields an empty string when the field is missing, which the status
                    // line below reports as an empty PC clipboard.
                    result = new JSONObject(body).optString("text");
                }
                catch (final Throwable e) {
                    result = new Failure(e);
                }
                if (!(result instanceof Failure)) {
                    final String text = (String) result;
                    final Context app = ClipSyncManager.app;
                    // Unlike the request, the clipboard write sits outside the try, so a missing
                    // app or a clipboard error escapes this job.
                    if (app == null) {
                        Checks.throwUninitialized("app");
                        throw null;
                    }
                    app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("From PC", text));
                    final StateHolder state = ClipSyncManager.state;
                    Object current;
                    SyncState syncState;
                    do {
                        current = state.getValue();
                        syncState = (SyncState) current;
                    } while (!state.compareAndSet(current,
                            SyncState.copy(syncState, null, false, false, false, null, 0.0, false, false, null, false, null, null,
                            null, null, null, null, false, null, false, null, null, null,
                            text.length() == 0 ? "PC clipboard is empty" : "Copied from PC", 4194303)));
                }
                final Throwable error = Results.exceptionOrNull(result);
                // Only request or JSON errors reach this point, and their message goes into the
                // state.
                if (error != null) {
                    final StateHolder state = ClipSyncManager.state;
                    Object current;
                    while (!state.compareAndSet(current = state.getValue(),
                            SyncState.copy((SyncState) current, null, false, false, false, null, 0.0, false, false, null, false,
                            null, null, null, null, null, null, false, error.getMessage(), false, null, null, null,
                            null, 8257535))) {}
                }
                return unit;
            }
            case 3: {
                final ScopeHandle scope = (ScopeHandle) this.value;
                ResultChecks.throwOnFailure(o);
                // Errors from fetching clips are dropped without any state change.
                try {
                    ClipSyncManager.fetchClips(true);
                }
                catch (final Throwable e) {}
                return unit;
            }
            case 4: {
                // Refreshes the stored pairing from the PC's reported network info
                final ScopeHandle scope = (ScopeHandle) this.value;
                ResultChecks.throwOnFailure(o);
                Object result;
                try {
                    final String body = ClipSyncManager.request("GET", "/api/info", null);
                    result = new JSONObject(body);
                }
                catch (final Throwable e) {
                    result = new Failure(e);
                }
                // A failed request or bad JSON leaves both the pairing and networkReady untouched.
                if (!(result instanceof Failure)) {
                    final JSONObject info = (JSONObject) result;
                    // Any successful reply marks the network ready, even when no device is paired.
                    ClipSyncManager.networkReady = true;
                    final PairedDevice device = ((SyncState) ClipSyncManager.state.getValue()).device;
                    if (device != null) {
                        final List nics = device.nics;
                        final String pcId = device.pcId;
                        final String fingerprint = device.fingerprint;
                        final ArrayList parsedNics = ClipSyncManager.parseNics(info.optJSONArray("nics"));
                        String fp = info.optString("fp");
                        // A blank fp or pcId in the reply falls back to the stored value, so only
                        // real changes count.
                        if (fp.length() == 0) {
                            fp = fingerprint;
                        }
                        String newPcId = info.optString("pcId");
                        if (newPcId.length() == 0) {
                            newPcId = pcId;
                        }
                        // The pairing is saved only when something differs. Example: with stored
                        // pcId Y, a reply pcId X and an empty fp, fp stays as stored but X differs
                        // from Y, so the pairing is saved.
                        if (!parsedNics.equals(nics) || !fp.equals(fingerprint) || !newPcId.equals(pcId)) {
                            // An empty parsed nic list keeps the stored one. An empty list still
                            // differs from a non-empty stored list, though, so it triggers a save
                            // with the old nics.
                            ClipSyncManager.savePairing(PairedDevice.copy(device, newPcId, null, 0, fp, parsedNics.isEmpty() ? nics : parsedNics, 30));
                        }
                    }
                }
                return unit;
            }
            case 5: {
                final ServerStatus status = (ServerStatus) this.value;
                ResultChecks.throwOnFailure(o);
                // True only for ShutDown.
                return status == ServerStatus.ShutDown;
            }
            default:
                ResultChecks.throwOnFailure(o);
                // True for every phase except START.
                return (RunPhase) this.value != RunPhase.START;
        }
    }
}
