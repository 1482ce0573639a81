// Stand-in for Firebase Cloud Messaging's token delivery: Google's servers and Play services are not
// rebuilt. The manifest lists this registrar with Firebase's own, so the real FirebaseMessaging hands
// out tokens issued here: one random token per installation, kept in this app's preferences until it
// is deleted, when the next request issues a new one and tells the listeners. Push messages are not
// delivered here; whoever stands in for the server hands them to the messaging service.
package standin.firebase

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class TokenStandInRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.builder(FirebaseInstanceIdInternal::class.java)
            .add(Dependency.required(Context::class.java))
            .factory { TokenStandIn(it.get(Context::class.java)) }
            .build()
    )
}

private class TokenStandIn(context: Context) : FirebaseInstanceIdInternal {
    private val prefs = context.getSharedPreferences("fcm_token_stand_in", Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<FirebaseInstanceIdInternal.NewTokenListener>()

    override fun getId(): String = stored("id") { UUID.randomUUID().toString() }

    override fun getToken(): String {
        var issued = false
        val token = stored("token") { issued = true; "${getId()}:${UUID.randomUUID()}" }
        if (issued) listeners.forEach { it.onNewToken(token) }
        return token
    }

    override fun getTokenTask(): Task<String> = Tasks.forResult(getToken())

    override fun deleteToken(senderId: String, scope: String) {
        prefs.edit().remove("token").commit()
    }

    override fun addNewTokenListener(listener: FirebaseInstanceIdInternal.NewTokenListener) {
        listeners += listener
    }

    @Synchronized
    private fun stored(key: String, issue: () -> String): String =
        prefs.getString(key, null) ?: issue().also { prefs.edit().putString(key, it).commit() }
}
