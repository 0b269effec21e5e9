package io.callevan.callcenter.update

/**
 * Install is forced if required is set, or if minimumSupportedVersionCode exceeds 5; a null
 * minimum alone never forces it.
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
    // 5 is the version code of this build
    val mustInstall: Boolean
        get() = required || (minimumSupportedVersionCode?.let { 5 < it } == true)
}
