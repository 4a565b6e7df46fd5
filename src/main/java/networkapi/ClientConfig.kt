package networkapi

/** Settings a NetworkClient is made with; options are named strings ("disableSsl" = "true" turns off pinning). */
class ClientConfig(val options: Map<String, String>? = null)
