/*
 * Icons for the four power tiles in PcButtons; every other tile carries none.
 */
package com.calbetix.pad

enum class PcIcon { Lock, Sleep, Restart, Power }
