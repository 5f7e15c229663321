/*
 * Holds one symbol's mutable trading state: latest tick and its direction, window high/low text,
 * the trade in progress with its contract and timing, any pending signal, stake and loss sequence,
 * win/loss counters and UI text. Only symbol and displayName are fixed, so callers update a single
 * instance in place.
 */
package com.velvania.maximaminima.logic

/**
 * Being a data class, equals and hashCode cover every constructor property, including the mutable
 * ones, so an instance's hash changes whenever it is updated.
 */
data class SymbolState(
    val symbol: String,
    val displayName: String,
    var lastTick: String = "...",
    var tickDirection: Int = 0,
    var previousQuote: Double? = null,
    var maximaJanela: String = "—",
    var minimaJanela: String = "—",
    var velasCarregadas: Boolean = false,

    // Controle de estado de trade
    var isTradeInProgress: Boolean = false,
    var pendingPurchaseEpoch: Long = 0,
    var contractId: Long? = null,
    var expiraEm: Long = 0,
    var ultimaConsulta: Long = 0,

    // Detalhes do trade ativo
    var activeTradeType: String = "",
    var activeTradeId: String = "",
    var lastTickEntrada: String = "",

    // Controle de Sinal Pendente
    var sinalPendente: Direcao? = null,
    var sinalPendenteEpoch: Long = 0,

    // Controle de Stake
    var currentStake: Double = 0.35,
    var totalLossesInSequence: Double = 0.0,

    // Métricas
    var consecutiveLossCount: Int = 0,
    var totalWins: Int = 0,
    var totalLosses: Int = 0,
    var maxConsecutiveLosses: Int = 0,

    // UI
    var ultimoSinal: String = "",
    var statusCard: String = "Aguardando"
)
