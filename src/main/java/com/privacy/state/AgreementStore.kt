package com.privacy.state

import com.utility.common.ChannelPrefs

/**
 * Whether the user has agreed to the privacy policy.
 */
object AgreementStore {

    private const val KEY_AGREE = "privacy_agree"

    fun isAgree(): Boolean {
        return ChannelPrefs.getBoolean(KEY_AGREE)
    }
}
