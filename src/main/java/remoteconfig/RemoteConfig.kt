package remoteconfig

import account.AccountInfo
import android.content.Context
import kotlinx.serialization.json.Json
import remote.RemoteConfigSource

/** The payment domain's remote config (AppComponent.getRemoteConfig), read with the graph's Json; nothing calls a member of it. */
class RemoteConfig(val source: RemoteConfigSource, val accountInfo: AccountInfo, val context: Context, val json: Json)
