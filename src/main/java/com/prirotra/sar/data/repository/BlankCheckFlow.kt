/*
 * Maps each emitted string to whether it has any non-whitespace character.
 */
package com.prirotra.sar.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun Flow<String>.isNotBlankFlow(): Flow<Boolean> = map { it.isNotBlank() }
