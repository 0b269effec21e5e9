package io.callevan.callcenter

/**
 * Ignores its argument and always returns null.
 */
private object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
