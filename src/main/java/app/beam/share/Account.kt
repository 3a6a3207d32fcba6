/*
 * The optional account on the hub. signIn registers (with an invite) or logs in, and keeps the
 * login and token in the preferences named by the second argument, so a restart stays signed in.
 * The hub's address and its optional certificate pin are the settings hub and hub_pin.
 */
package app.beam.share

import android.content.Context
import android.os.Build
import kotlin.concurrent.thread

class Account(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val address = context.getString(R.string.hub)
    private val pin = context.getString(R.string.hub_pin)

    /** Null while signed out. */
    val login: String? get() = prefs.getString("login", null)

    /** Whether a hub address is set. */
    val ready get() = address.isNotEmpty()

    /** A client with the session's token while signed in, null otherwise. */
    val hub: HubClient? get() = prefs.getString("token", null)?.let { HubClient(address, pin, it) }

    /** Throws VaultError with the hub's message on failure. */
    fun signIn(login: String, password: String, invite: String?) {
        val client = HubClient(address, pin)
        val (token, _) = if (invite != null) client.register(login, password, invite, Build.MODEL)
            else client.login(login, password, Build.MODEL)
        prefs.edit().putString("login", login.lowercase()).putString("token", token).apply()
    }

    /** Forgets the session at once; the hub hears about it in the background. */
    fun signOut() {
        val client = hub ?: return
        prefs.edit().remove("login").remove("token").apply()
        thread { client.raw("POST", "/v1/logout", null) }
    }
}
