/*
 * Restores the app's saved pairing and starts its background watchers once per process. onCreate
 * hands the application context to MediaDownloadSink and ClipSyncManager, then wipes stored data
 * if the prefs hold "remote" or "ip". It then loads the "paired" JSON into ClipSyncManager.state
 * and refreshes network state. Last, it registers a network callback and a receiver for power and
 * tethering broadcasts, and starts polling when a device is paired. The context must be stored in
 * ClipSyncManager.appContext before getPrefs and the later steps run.
 */
package app.beam.share;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

import unnamed.AndroidHelpers;
import unnamed.ClipSyncManager;
import unnamed.Comparisons;
import unnamed.DefaultNetworkCallback;
import unnamed.Failure;
import unnamed.FileIo;
import unnamed.FileTreeIterator;
import unnamed.FileTreeWalker;
import unnamed.MediaDownloadSink;
import unnamed.MutableStateFlow;
import unnamed.PairedDevice;
import unnamed.StateChangeReceiver;
import unnamed.Strings;
import unnamed.UiState2;

public final class BeamApp extends Application {
    @Override
    public final void onCreate() {
        super.onCreate();
        Context applicationContext = getApplicationContext();
        MediaDownloadSink.appContext = applicationContext;
        // This first callback is registered as soon as the context is known, before
        // ClipSyncManager is set up; a second one follows further down.
        applicationContext.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new DefaultNetworkCallback((byte) 0));
        ClipSyncManager clipSyncManager = ClipSyncManager.INSTANCE;
        MutableStateFlow state = ClipSyncManager.state;
        ClipSyncManager.appContext = getApplicationContext();
        // Either key alone triggers the reset: all six keys are removed in one batched apply, then
        // every file under the files directory is deleted. When neither key is present, nothing is
        // touched.
        if (ClipSyncManager.getPrefs().contains("remote") || ClipSyncManager.getPrefs().contains("ip")) {
            ClipSyncManager.getPrefs().edit().remove("remote").remove("ip").remove("port").remove("token").remove("name").remove("nics").apply();
            try {
                Context context = ClipSyncManager.appContext;
                // onCreate cannot go on without the context, so a null here ends it with an
                // exception.
                if (context == null) {
                    Comparisons.uninitialized("app");
                    throw null;
                }
                File dir = FileIo.requireDir(context.getFilesDir());
                FileTreeIterator iterator = new FileTreeIterator(new FileTreeWalker(dir));
                // Delete every file of the walk, keeping on after a failed delete
                boolean deleted = true;
                while (iterator.hasNext()) {
                    File file = (File) iterator.next();
                    deleted = (file.delete() || !file.exists()) && deleted;
                }
            } catch (Throwable unused) {
            }
        }
        Object current;
        UiState2 uiState;
        PairedDevice pairedDevice;
        // Compare-and-set loop: the state is read, a new value is built from it, and the whole
        // step repeats if another thread changed the state in between, so no concurrent update is
        // overwritten.
        do {
            current = state.getValue();
            uiState = (UiState2) current;
            String paired = ClipSyncManager.getPrefs().getString("paired", null);
            if (paired != null) {
                Object parsed;
                try {
                    JSONObject json = new JSONObject(paired);
                    String pcId = json.optString("pcId");
                    String pcName = json.optString("pcName", "PC");
                    // Only "token" is required, because getString throws when it is missing; every
                    // other field falls back to a default. Example: {"token":"t"} gives pcName
                    // "PC", lanPort 7071 and empty strings for pcId, lanIp and fp.
                    String token = json.getString("token");
                    String lanIp = json.optString("lanIp");
                    int lanPort = json.optInt("lanPort", 7071);
                    String fingerprint = json.optString("fp");
                    parsed = new PairedDevice(pcId, pcName, token, lanIp, lanPort, fingerprint, ClipSyncManager.parseNics(json.optJSONArray("nics")));
                } catch (Throwable th) {
                    parsed = new Failure(th);
                }
                // Malformed or incomplete JSON leaves the app unpaired instead of crashing
                // startup.
                if (parsed instanceof Failure) {
                    parsed = null;
                }
                pairedDevice = (PairedDevice) parsed;
            } else {
                pairedDevice = null;
            }
        } while (!state.compareAndSet(current,
                UiState2.copy(uiState, pairedDevice, false, false, false, null, 0.0, false, false, null, false, null, null, null, null, null,
                null, false, null, false, null, null, null, null, 8388606)));
        clipSyncManager.refreshNetworkState(true);
        Context app = ClipSyncManager.appContext;
        if (app != null) {
            app.getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new DefaultNetworkCallback((byte) 1));
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
            intentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
            intentFilter.addAction("android.net.conn.TETHER_STATE_CHANGED");
            // A null context here also ends onCreate with an exception, so the code after this
            // block runs only when registration succeeded.
            final Context context = ClipSyncManager.appContext;
            if (context != null) {
                StateChangeReceiver stateChangeReceiver = new StateChangeReceiver();
                // From API 33 the receiver is registered as not exported. Before that, the
                // broadcasts must carry a permission named after the app package or, if that is
                // not granted, after the op package; if neither is granted, a RuntimeException
                // stops startup.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(stateChangeReceiver, intentFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    String packageName = context.getApplicationContext().getPackageName();
                    if (AndroidHelpers.checkPermission(context, packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION") != PackageManager.PERMISSION_GRANTED) {
                        packageName = context.getOpPackageName();
                        if (AndroidHelpers.checkPermission(context, packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION") != PackageManager.PERMISSION_GRANTED) {
                            throw new RuntimeException(Strings.concat("Permission ", packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", " is required by your application to receive broadcasts, please add it to your manifest"));
                        }
                    }
                    context.registerReceiver(stateChangeReceiver, intentFilter, packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
                }
                // This reads the state just written by the loop above, so polling starts only when
                // a saved pairing parsed.
                if (((UiState2) state.getValue()).paired != null) {
                    ClipSyncManager.startPolling();
                }
                return;
            }
            Comparisons.uninitialized("app");
            throw null;
        }
        Comparisons.uninitialized("app");
        throw null;
    }
}
