/*
 * Lists the editor overlays: one edits a Method and the other a Schedule, each flagged when it is
 * newly created.
 */
package com.dralevia.readysendgo.ui

import com.dralevia.readysendgo.data.Method
import com.dralevia.readysendgo.data.Schedule

// Editor screens shown as overlays.
internal sealed class Overlay {
    class EditMethod(val method: Method, val isNew: Boolean) : Overlay()
    class EditMessage(val schedule: Schedule, val isNew: Boolean) : Overlay()
}
