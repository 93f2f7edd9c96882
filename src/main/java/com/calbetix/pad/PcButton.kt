/*
 * Describes one PC tile, its labels, and the PcAction it runs.
 */
package com.calbetix.pad

data class PcButton(
  val id: String,
  val name: String,
  val word: String,
  val mark: String?,
  val icon: PcIcon?,
  val action: PcAction,
)
