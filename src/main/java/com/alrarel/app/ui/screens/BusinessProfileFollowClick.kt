/*
 * Click handler that starts the follow-and-reload job for one profile, which writes the result
 * into the shared profile state.
 */
package com.alrarel.app.ui.screens

import androidx.compose.runtime.MutableState
import com.alrarel.app.data.BusinessProfile
import com.alrarel.app.data.AlrarelApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class BusinessProfileFollowClick(
    private val scope: CoroutineScope,
    private val profile: BusinessProfile,
    private val api: AlrarelApi,
    private val profileState: MutableState<BusinessProfile?>,
) : () -> Unit {
    override fun invoke() {
        // Returns at once; the job runs on scope and stops if that scope is cancelled.
        scope.launch { BusinessProfileFollowJob(profile, api, profileState).invoke() }
    }
}
