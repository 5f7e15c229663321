package com.velvania.maximaminima.logic

/** Sinal de entrada emitido pelo motor: o que operar e a referência. */
data class Sinal(
    val direcao: Direcao,
    val epoch: Long,
    val preco: Double,
    /** A borda da janela que foi alcançada: a máxima (DESCE) ou a
     *  mínima (SOBE). */
    val extremo: Double,
    val porFechamento: Boolean,
)
