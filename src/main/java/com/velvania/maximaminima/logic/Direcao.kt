/*
 * Maps each entry direction to its contract type and to the ball emoji and label the app shows for
 * it.
 */
package com.velvania.maximaminima.logic

/**
 * Direção da entrada. Para compra na Deriv:
 *  - SOBE  -> contrato CALL
 *  - DESCE -> contrato PUT
 *
 * Os emojis/texto seguem a convenção do app: bola vermelha = SOBE, azul = DESCE.
 */
enum class Direcao(val contrato: String, val bola: String, val texto: String) {
    SOBE("CALL", "🔴", "SOBE"),
    DESCE("PUT", "🔵", "DESCE"),
}
