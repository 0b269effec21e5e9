package io.callevan.callcenter.update

/**
 * Install is forced if required is set, or if minimumSupportedVersionCode exceeds this build's
 * version code; a null minimum alone never forces it.
 */
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val sha256: String,
    val size: Long?,
    val required: Boolean,
    val minimumSupportedVersionCode: Int?,
    val releaseNotes: List<String>,
) {
    val mustInstall: Boolean
        get() = required || (minimumSupportedVersionCode?.let { AppUpdateManager.VERSION_CODE < it } == true)
}
