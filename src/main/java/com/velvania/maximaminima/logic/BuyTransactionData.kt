package com.velvania.maximaminima.logic

/** Dados extraídos da resposta "buy". */
data class BuyTransactionData(
    val contract_id: Long,
    val longcode: String? = null,
    val start_time: Long,
    val payout: Double,
    val buy_price: Double
)
