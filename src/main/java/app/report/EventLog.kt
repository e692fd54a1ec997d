/*
 * The event log as the update code names it: each entry goes to UpdateHelper.logEvent.
 */
package app.report

import app.update2.UpdateHelper

object EventLog {
    fun log(event: String, vararg extras: Pair<String, Any?>) = UpdateHelper.logEvent(event, *extras)
}
