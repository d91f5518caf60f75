/*
 * Asks the repository to prefetch and swallows any exception it throws.
 */
package com.prirotra.sar.ui.screens.sos

class SosPrefetcher(
    private val viewModel: SOSViewModel,
) {
    suspend fun prefetch() {
        runCatching { viewModel.sosRepository.prefetch() }
    }
}
