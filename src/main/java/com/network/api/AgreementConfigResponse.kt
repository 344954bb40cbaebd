package com.network.api

/**
 * The agreement config: one address per protocolType (1 privacy, 2 user, 7 SDK list, 8 detailed list).
 */
class AgreementConfigResponse(
    val code: Int = 0,
    val data: List<Protocol?>? = null
) {
    class Protocol(
        val protocolType: Int = 0,
        val protocolUrl: String? = null
    )
}
