/*
 * Robolectric test of RewardHandlerHolder. getRewardInfo must return what CoreUtils.getRewardInfo
 * gives for the JSON passed. onActivityClose must call the activity's beforeClose hook while the
 * activity is not yet finishing, and then finish it.
 */
package com.bytedance

import com.bytedance.sdk.openadsdk.core.component.reward.activity.TTBaseVideoActivity
import com.bytedance.sdk.openadsdk.core.utils.CoreUtils
import com.bytedance.sdk.openadsdk.reward.handler.RewardHandlerHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardHandlerTest {

    class RewardActivity : TTBaseVideoActivity() {
        var finishingBeforeClose: Boolean? = null

        override fun beforeClose() {
            // Recording isFinishing at the moment the hook runs lets the test check that the hook
            // runs before finish.
            finishingBeforeClose = isFinishing
        }
    }

    @Test
    fun rewardInfoComesFromCoreUtilsAndCloseRunsBeforeCloseThenCloses() {
        assertEquals(CoreUtils.getRewardInfo(), RewardHandlerHolder.getRewardInfo("{\"reward\":1}"))
        val activity = Robolectric.buildActivity(RewardActivity::class.java).setup().get()
        RewardHandlerHolder.onActivityClose(activity)
        assertFalse(activity.finishingBeforeClose!!)
        assertTrue(activity.isFinishing)
    }
}
