/*
 * Decides whether reaching the period line counts, or only a price strictly beyond it.
 */
package com.velvania.maximaminima.logic

/** Se o preço tocar a linha já vale, ou se só vale ao cruzá-la. */
enum class RegraGatilho {
    TOCAR_OU_ROMPER,  // preço >= linha (ou <=), por tick ou fechamento
    SO_ROMPER;        // preço estritamente além da linha
}
