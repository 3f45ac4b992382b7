/*
 * Each edit bumps a shared counter and keeps its value as a ticket. A 600 ms delay on the
 * activity's handler follows, then a background thread calls usernameAvailable, and the reply is
 * posted back to the handler. The counter is a Ref.IntRef passed in from outside, so anything else
 * holding the same Ref that increments it also voids pending checks and their results.
 */
package app.orbital.messenger

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlin.jvm.internal.Ref

// Debounced server-side availability check while typing; results of stale
// queries are discarded by comparing against the latest sequence number.
class ChangeUsernameWatcher(val checkSeq: Ref.IntRef, val status: TextView, val activity: MainActivity) : TextWatcher {
    override fun afterTextChanged(editable: Editable?) {
        val text = editable?.toString() ?: ""
        // Trimming runs before prefix removal, so " @bob " becomes "bob" but "@ bob" becomes "
        // bob".
        val name = text.trim().removePrefix("@")
        // The counter moves even for empty input, so clearing the field also voids any check still
        // waiting or in flight.
        checkSeq.element++
        val seq = checkSeq.element
        if (name.isEmpty()) {
            status.text = ""
            return
        }
        status.text = Lang.t("ver_checking")
        status.setTextColor(Orb.muted())
        activity.handler.postDelayed({
            // If another keystroke came within the 600 ms, its ticket no longer matches and no
            // request is sent at all.
            if (seq == checkSeq.element) {
                Thread {
                    try {
                        val result = activity.api().usernameAvailable(name)
                        activity.handler.post {
                            // This is checked again here because typing can continue while the
                            // request runs on the background thread.
                            if (seq == checkSeq.element) {
                                when (result.optString("reason")) {
                                    "TAKEN" -> {
                                        status.text = Lang.t("ver_username_taken")
                                        status.setTextColor(Color.parseColor("#FF6B81"))
                                    }
                                    "SAME" -> {
                                        status.text = Lang.t("ver_username_same")
                                        status.setTextColor(Orb.muted())
                                    }
                                    "INVALID" -> {
                                        status.text = Lang.t("ver_username_invalid")
                                        status.setTextColor(Color.parseColor("#FF6B81"))
                                    }
                                    else -> if (result.optBoolean("available")) {
                                        status.text = "\u2713 " + Lang.t("ver_username_available")
                                        status.setTextColor(Color.parseColor("#2ECC71"))
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // A failed check shows its error instead of leaving the checking text.
                        activity.handler.post {
                            // The same ticket check keeps an old failure from overwriting the
                            // status of a newer query.
                            if (seq == checkSeq.element) {
                                status.text = e.message
                                status.setTextColor(Color.parseColor("#FF6B81"))
                            }
                        }
                    }
                }.start()
            }
        }, 600L)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
