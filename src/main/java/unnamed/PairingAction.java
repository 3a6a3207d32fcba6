/*
 * Runs one of three suspendable jobs chosen by the variant byte: handing two ClipboardTask objects
 * to b01.C, pairing through Beam.lanPair, or posting clipboard text through BeamClient.request.
 * invoke calls p to build a fresh copy bound to the scope and then runs r on that copy. The
 * pairing and posting jobs publish their outcome by swapping a new UiState into BeamClient.state.
 */
package unnamed;

import android.os.Build;

import beam.Beam;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PairingAction extends sp2 implements BiTransformer {
   public final Object first;
   public final Object second;
   /**
    * Variant 0 takes a ClipboardSource and a ClipboardPayload, 1 takes a PairingInfo and a code
    * string, and any other value takes a String and a Callback; p and r cast first and second to
    * these types.
    */
   public final byte variant;
   /**
    * Set by p on each new copy and read back by r as the n10 scope; null until p runs.
    */
   public Object scope;

   public PairingAction(Object first, Object second, h00 continuation, byte variant) {
      super(2, continuation);
      this.variant = variant;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object invoke(Object coroutineScope, Object continuation) {
      byte variant = this.variant;
      g03 unit = g03.a;
      n10 scope = (n10) coroutineScope;
      h00 continuation2 = (h00) continuation;

      switch (variant) {
         case 0:
            // Only variant 0 returns what r produces; the other variants run r and then return the
            // unit value.
            return ((PairingAction) this.p(continuation2, scope)).r(unit);
         case 1:
            PairingAction pairingAction1 = (PairingAction) this.p(continuation2, scope);
            pairingAction1.r(unit);
            return unit;
         default:
            PairingAction pairingAction = (PairingAction) this.p(continuation2, scope);
            pairingAction.r(unit);
            return unit;
      }
   }

   @Override
   public final h00 p(h00 continuation, Object object) {
      byte variant = this.variant;
      Object second = this.second;
      Object first = this.first;
      PairingAction action;
      switch (variant) {
         case 0:
            action = new PairingAction((ClipboardSource) first, (ClipboardPayload) second, continuation, (byte) 0);
            break;
         case 1:
            action = new PairingAction((PairingInfo) first, (String) second, continuation, (byte) 1);
            break;
         default:
            action = new PairingAction((String) first, (Callback) second, continuation, (byte) 2);
      }

      action.scope = object;
      return action;
   }

   @Override
   public final Object r(Object obj) {
      byte variant = this.variant;
      g03 unit = g03.a;
      Object second = this.second;
      Object first = this.first;
      n10 scope = (n10) this.scope;
      switch (variant) {
         case 0: {
            h31.B(obj);
            ClipboardSource source = (ClipboardSource) first;
            ClipboardPayload payload = (ClipboardPayload) second;
            // Both tasks get the same source and payload, variant 1 first and then variant 2,
            // through the same scope; the second call's value becomes r's result.
            b01.C(scope, null, new ClipboardTask(source, payload, null, (byte) 1), 1);
            return b01.C(scope, null, new ClipboardTask(source, payload, null, (byte) 2), 1);
         }
         case 1: {
            h31.B(obj);
            PairingInfo info = (PairingInfo) first;
            String code = (String) second;
            Object result;
            try {
               String host = info.host;
               String fingerprint = info.fingerprint;
               long port = info.port;
               // The code is sent with the PC's host, port and fingerprint, this device's id and
               // the model name from Build.MODEL.
               String response = Beam.lanPair(host, port, fingerprint, (String) BeamClient.deviceId.getValue(), Build.MODEL, code);
               JSONObject object = new JSONObject(response);
               // pcId, pcName and fp fall back to the PairingInfo values when absent, but a
               // missing token makes getString throw a JSONException, which the catch turns into a
               // k92 like any other error.
               String pcId = object.optString("pcId", info.pcId);
               String pcName = object.optString("pcName", info.pcName);
               String token = object.getString("token");
               String pcHost = info.host;
               int pcPort = info.port;
               String pcFingerprint = object.optString("fp", fingerprint);
               ArrayList nics = BeamClient.parseNics(object.optJSONArray("nics"));
               result = new PairedPc(pcId, pcName, token, pcHost, pcPort, pcFingerprint, nics);
            } catch (Throwable e) {
               result = new k92(e);
            }
            // Any result that is not a k92 counts as success; the failure branch below runs only
            // when l92.a yields a Throwable for the result.
            if (!(result instanceof k92)) {
               PairedPc pc = (PairedPc) result;
               // The in-progress flag is cleared and savePairing called before the UI state
               // changes; onPaired runs only after the new status is in place.
               BeamClient.pairingInProgress = false;
               BeamClient.savePairing(pc);
               vm2 state = BeamClient.state;
               Object current;
               UiState uiState;
               String status;
               // retry until the state update wins
               do {
                  Object value;
                  current = value = state.getValue();
                  uiState = (UiState) value;
                  StringBuilder builder = new StringBuilder("Linked to ");
                  String name = pc.pcName;
                  builder.append(name);
                  // The status is "Linked to " followed by the PC name, taken from the response or
                  // from the PairingInfo fallback.
                  status = "Linked to ".concat(name);
               } while (!state.h(current,
                     UiState.copy(uiState, null, false, false, false, null, 0.0, false, false, null, false, null, null,
                     null, "", null, re0.g, false, null, false, null, null, null, status, 2051839)));
               BeamClient.onPaired();
            }
            Throwable error = l92.a(result);
            if (error != null) {
               vm2 state = BeamClient.state;
               Object current;
               UiState uiState;
               String message;
               do {
                  Object value;
                  current = value = state.getValue();
                  uiState = (UiState) value;
                  message = error.getMessage();
                  // A Throwable without a message still shows the fixed text "Pairing failed".
                  if (message == null) {
                     message = "Pairing failed";
                  }
               } while (!state.h(current,
                     UiState.copy(uiState, null, false, false, false, null, 0.0, false, false, null, false, null, null,
                     null, null, null, null, false, message, false, null, null, null, null, 6156287)));
            }
            return unit;
         }
         default: {
            h31.B(obj);
            String text = (String) first;
            Object result;
            try {
               // The text is encoded with the ur.a charset and the bytes become the body of a POST
               // to /api/clips; a throw at either step becomes a k92.
               byte[] bytes = text.getBytes(ur.a);
               result = BeamClient.request("POST", "/api/clips", bytes);
            } catch (Throwable e) {
               result = new k92(e);
            }
            Callback callback = (Callback) second;
            if (!(result instanceof k92)) {
               String response = (String) result;
               try {
                  // A failing refresh is swallowed, so the status update and the callback still
                  // run after a successful post.
                  BeamClient.refresh(false);
               } catch (Throwable e) {
               }
               vm2 state = BeamClient.state;
               Object value;
               while (!state.h(value = state.getValue(),
                     UiState.copy((UiState) value, null, false, false, false, null, 0.0, false, false, null, false,
                     null, null, null, null, null, null, false, null, false, null, null, null,
                     "On your PC\u2019s clipboard", 4194303))) {
               }
               // The callback runs only on success, and only after the new status has been swapped
               // in.
               callback.call();
            }
            Throwable error = l92.a(result);
            if (error != null) {
               vm2 state = BeamClient.state;
               Object value;
               while (!state.h(value = state.getValue(),
                     UiState.copy((UiState) value, null, false, false, false, null, 0.0, false, false, null, false,
                     null, null, null, null, null, null, false, error.getMessage(), false, null, null, null,
                     null, 8257535))) {
               }
            }
            return unit;
         }
      }
   }
}
