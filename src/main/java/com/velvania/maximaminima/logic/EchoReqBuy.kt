/*
 * Wraps the echoed BuyParameters of a buy request in a single field.
 */
package com.velvania.maximaminima.logic

data class EchoReqBuy(val parameters: BuyParameters)
