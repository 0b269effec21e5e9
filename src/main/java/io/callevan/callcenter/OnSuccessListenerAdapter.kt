/*
 * Wraps a Kotlin function as a Play services OnSuccessListener, forwarding each result unchanged.
 */
package io.callevan.callcenter

import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessListenerAdapter(private val function: Function1<Any?, Unit>) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
