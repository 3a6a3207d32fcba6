package app.beam.share

import com.sun.net.httpserver.HttpServer
import hub.Hub
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class AccountTest {
    private val hub: HttpServer = Hub.start(53580, "приглашение")
    private val app = App()
    private val peer = TestPeer("Мой ноутбук")

    @After fun close() { peer.close(); app.close(); hub.stop(0) }

    private fun account(vararg args: Pair<String, Any>) = JSONObject(mapOf("login" to "Anna", "password" to "секрет", *args))

    @Test fun registerWithTheInviteSignsIn() {
        assertTrue(app.state().getBoolean("hubReady"))
        assertEquals(JSONObject.NULL, app.state().get("account"))
        val wrong = app.call("account.register", account("invite" to "не то"))
        assertEquals(Reply(false, "\"Неверный ключ регистрации\"").value, wrong.value)
        assertTrue(app.call("account.register", account("invite" to "приглашение")).ok)
        assertEquals("anna", app.state().getString("account"))
        assertEquals("\"Такой логин уже занят\"", app.call("account.register", account("invite" to "приглашение")).value)
    }

    @Test fun anotherDeviceOfTheAccountIsTrustedAfterLogin() {
        assertTrue(app.call("account.register", account("invite" to "приглашение")).ok)
        app.call("account.logout")
        assertEquals(JSONObject.NULL, app.state().get("account"))
        val wrong = app.call("account.login", account("password" to "не тот"))
        assertFalse(wrong.ok)
        assertEquals("\"Неверный логин или пароль\"", wrong.value)
        // The other device publishes itself through the project's own client.
        val other = HubClient("http://127.0.0.1:53580")
        other.token = other.login("anna", "секрет", "laptop").first
        other.raw("PUT", "/v1/sync/devices/${peer.me.id}", JSONObject().put("updated", System.currentTimeMillis())
            .put("blob", JSONObject().put("id", peer.me.id).put("name", peer.me.name).toString()))
        assertTrue(app.call("account.login", account()).ok)
        app.until { app.state().getInt("accountDevices") == 1 }
        // Its offer is taken without asking.
        app.until { app.engine.port != 0 }
        peer.send(app.engine.port, mapOf("a.txt" to "x".toByteArray()))
        app.until { app.state().list("history").size == 1 }
        app.call("account.logout")
        assertEquals(0, app.state().getInt("accountDevices"))
        // The hub forgot the session.
        app.until { JSONObject.NULL == app.state().get("account") }
    }

    @Test fun anUnreachableHubGivesTheConnectionNotice() {
        hub.stop(0)
        assertEquals("\"Нет связи с сервером\"", app.call("account.login", account()).value)
        // The device sync's write reports status 0 instead of throwing on its thread.
        assertEquals(0, HubClient("http://127.0.0.1:53580").raw("PUT", "/v1/sync/devices/x", JSONObject()).first)
    }
}
