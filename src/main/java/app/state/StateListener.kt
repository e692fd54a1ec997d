/*
 * What UpdateManager.listeners holds: a function that setState calls with each new state.
 */
package app.state

import app.update.UpdateState

typealias StateListener = (UpdateState) -> Unit
