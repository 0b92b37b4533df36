/*
 * Renders an issue as its message, followed by " (fix: hint)" only when a hint exists.
 */
package com.dralelia.mbseShepherd.features.signalflow

internal object IssueMessageText : (SignalFlowIssue) -> CharSequence {
    override fun invoke(issue: SignalFlowIssue): CharSequence =
        issue.message + (issue.hint?.let { " (fix: $it)" } ?: "")
}
