/*
 * Shows a modal bottom sheet where the user picks which outgoing caller ID to call a contact from.
 * A LaunchedEffect keyed on a retry counter loads the numbers, moves the last-used one to the top
 * and dials automatically when exactly one exists. Tapping a row runs the same dial routine in a
 * remembered coroutine scope. A shared connecting flag, checked by dial, the sheet state and the
 * dismiss lambda, blocks a second dial and keeps the sheet open while a call is starting.
 */
package io.callevan.callcenter

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.callevan.callcenter.ui.CallcenterBlue
import io.callevan.callcenter.ui.CallcenterOutline
import io.callevan.callcenter.ui.CallcenterSecondaryText
import io.callevan.callcenter.ui.CallcenterSurface
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

@Composable
fun CallerIdSheet(
    target: ContactItem,
    lastUsedSid: String,
    load: suspend () -> List<CallerId>,
    onSelect: suspend (CallerId) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var numbers by remember { mutableStateOf<List<CallerId>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var connecting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var attempt by remember { mutableIntStateOf(0) }
    var autoSelectSingle by remember { mutableStateOf(true) }
    // Only a move to Hidden is refused, and only while connecting, so a swipe down or a scrim tap
    // cannot close the sheet mid-dial; every other state change is accepted.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value ->
            value != SheetValue.Hidden || !connecting
        },
    )

    // The early return stops a second dial while one is running. Clearing autoSelectSingle means a
    // later reload never dials on its own again, even if this call failed.
    suspend fun dial(id: CallerId) {
        if (connecting) return
        connecting = true
        autoSelectSingle = false
        try {
            onSelect(id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = userFacingError(e.message, "Unable to start call")
        } finally {
            // Runs on success and on failure, so the list or error returns and Cancel works again.
            connecting = false
        }
    }

    // Because the effect is keyed on attempt, each Try again tap cancels any running load and
    // starts a new one, after clearing the previous error.
    LaunchedEffect(attempt) {
        loading = true
        error = ""
        try {
            val result = load()
            // A Boolean sort puts false before true, so the entry whose sid matches lastUsedSid
            // comes first. The sort is stable, so the rest keep their loaded order: A, B, C with
            // last-used B becomes B, A, C.
            numbers = result.sortedBy { it.sid != lastUsedSid }
            loading = false
            // The auto-dial runs inside this effect, so a dial failure reaches error through
            // dial's own handler and not through the load message below.
            if (numbers.size == 1 && autoSelectSingle) {
                dial(numbers.single())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any load failure gets this fixed message, and finally clears loading so the error
            // and Try again button can show.
            error = "Unable to load outgoing numbers. Please try again."
        } finally {
            loading = false
        }
    }

    // Remembered per onDismiss so the Cancel button and the sheet's dismiss request share one
    // lambda, and both ignore requests while connecting.
    val dismiss = remember(onDismiss) {
        {
            if (!connecting) onDismiss()
        }
    }

    ModalBottomSheet(
        onDismissRequest = dismiss,
        sheetState = sheetState,
        containerColor = CallcenterSurface,
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text(
                "Call from",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = target.name.ifBlank { target.phone },
                style = MaterialTheme.typography.bodyLarge,
            )
            // The phone is shown as a second line only when a distinct name was used as the title;
            // otherwise the title already shows the phone.
            if (target.name.isNotBlank() && target.name != target.phone) {
                Text(
                    text = target.phone,
                    color = CallcenterSecondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(16.dp))

            // Progress takes precedence over error, empty and list states, and its label says
            // which of the two operations is running.
            if (loading || connecting) {
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = CallcenterBlue,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(if (connecting) "Connecting..." else "Loading numbers...")
                }
            } else if (error.isNotBlank()) {
                Text(error, color = MaterialTheme.colorScheme.error)
            } else if (numbers.isEmpty()) {
                Text("No outgoing numbers available. Contact your administrator.")
            } else {
                // The weight with fill=false lets the list shrink to its items but caps it at the
                // space left, so the button row below stays on screen.
                LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
                    // Rows are keyed by sid, so sids must be unique, because LazyColumn rejects
                    // duplicate keys. Each tap launches dial in the composable's scope.
                    items(numbers, key = { it.sid }) { id ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(role = Role.Button) { scope.launch { dial(id) } }
                                .heightIn(min = 64.dp)
                                .padding(vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = id.friendlyName.ifBlank { id.phoneNumber },
                                    fontWeight = FontWeight.Medium,
                                )
                                if (id.friendlyName.isNotBlank() && id.friendlyName != id.phoneNumber) {
                                    Text(id.phoneNumber, color = CallcenterSecondaryText)
                                }
                                // Marks the same entry that the sort moved to the top.
                                if (id.sid == lastUsedSid) {
                                    Text(
                                        "Last used",
                                        color = CallcenterBlue,
                                        style = MaterialTheme.typography.labelMedium,
                                    )
                                }
                            }
                            Spacer(Modifier.width(16.dp))
                            Icon(
                                Icons.Default.Call,
                                contentDescription = "Call from ${id.phoneNumber}",
                                tint = CallcenterBlue,
                            )
                        }
                        HorizontalDivider(color = CallcenterOutline)
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel is disabled while connecting, matching the guard in dismiss and the
                // sheet's confirmValueChange.
                TextButton(onClick = dismiss, enabled = !connecting) { Text("Cancel") }
                // Try again appears only when idle and there is an error or no numbers.
                // Incrementing attempt restarts the load, and a dial error also offers it.
                if (!loading && !connecting && (error.isNotBlank() || numbers.isEmpty())) {
                    TextButton(onClick = { attempt++ }) { Text("Try again") }
                }
            }
        }
    }
}
