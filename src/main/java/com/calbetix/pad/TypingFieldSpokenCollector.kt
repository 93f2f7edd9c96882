/*
 * Forwards each dictated string to the lambda the State holds at emit time, but only when its
 * target is DictateTarget.Message; other targets are dropped.
 */
package com.calbetix.pad

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

class TypingFieldSpokenCollector(val applySpokenDelegate: State<(String) -> Unit>) : FlowCollector<Pair<DictateTarget, String>> {
    override suspend fun emit(value: Pair<DictateTarget, String>) {
        val (where, spoken) = value
        if (where == DictateTarget.Message) applySpokenDelegate.value(spoken)
    }
}
