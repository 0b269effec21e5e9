/*
 * A shared no-argument action that does nothing when invoked.
 */
package io.callevan.callcenter

internal object NoopAction : Function0<Unit> {
    override fun invoke() {
    }
}
