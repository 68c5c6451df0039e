package com.quavobex.taole.other

/**
 * App configuration. The server's address is one setting: the system property "taole.host"
 * (default: the replacement server on this machine).
 */
object AppConfig {

    private const val DEFAULT_HOST_URL = "http://127.0.0.1:8080/"

    /** Base URL of the server, ending with "/". */
    fun getHostUrl(): String {
        val host = System.getProperty("taole.host") ?: DEFAULT_HOST_URL
        return if (host.endsWith("/")) host else "$host/"
    }

    fun getVersionName(): String = "1.0.0"

    fun getBuildType(): String = "release"

    fun isDebug(): Boolean = false

    fun isLogEnable(): Boolean = isDebug()

    fun getBuglyId(): String = ""
}
