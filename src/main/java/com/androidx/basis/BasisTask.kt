package com.androidx.basis

import com.network.api.AgreementServiceFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object BasisTask {

    /**
     * Reports the agreement click to the agreement server in the background; a failure is ignored.
     */
    fun uploadClickPriAgree() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AgreementServiceFactory(1).getService().uploadClickPriAgree()
            } catch (_: Exception) {
            }
        }
    }
}
