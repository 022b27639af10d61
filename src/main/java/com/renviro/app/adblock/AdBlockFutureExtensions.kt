package com.renviro.app.adblock

/**
 * 预留的扩展入口，当前不实现功能。
 */
object AdBlockFutureExtensions
