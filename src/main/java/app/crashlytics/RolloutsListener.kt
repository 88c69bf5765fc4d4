/*
 * Passes rollout state changes into crash-report user metadata: each rollout assignment is copied
 * field by field into a RolloutAssignmentData, the whole list replaces the stored rollout state,
 * and then a log line is written.
 */
package app.crashlytics

import metadata.RolloutAssignmentData
import metadata.UserMetadata
import rollouts.RolloutsState
import rollouts.RolloutsStateListener

internal class RolloutsListener(private val userMetadata: UserMetadata) :
    RolloutsStateListener {
    override fun onRolloutsStateChanged(rolloutsState: RolloutsState) {
        userMetadata.updateRolloutsState(getRolloutAssignmentData(rolloutsState))
        CrashlyticsLogger.get().log("Updated Crashlytics Rollout State")
    }

    private fun getRolloutAssignmentData(rolloutsState: RolloutsState): List<RolloutAssignmentData> {
        // Order and count follow the assignments list, so an empty state yields an empty list.
        return rolloutsState.rolloutAssignments.map { rolloutAssignment ->
            RolloutAssignmentData.create(
                rolloutAssignment.rolloutId,
                rolloutAssignment.parameterKey,
                rolloutAssignment.parameterValue,
                rolloutAssignment.variantId,
                rolloutAssignment.templateVersion
            )
        }

    }

}
