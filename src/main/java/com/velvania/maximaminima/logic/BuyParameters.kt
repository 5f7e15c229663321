/*
 * The parameters of a buy request as the broker echoes them back in its reply (echo_req.parameters):
 * the market, the contract type and the duration in minutes.
 */
package com.velvania.maximaminima.logic

data class BuyParameters(
    val symbol: String,
    val contract_type: String,
    val duration: Int
)
