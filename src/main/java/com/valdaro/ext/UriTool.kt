/*
 * Holds one process-wide observable URL, which is null until something sets it.
 */
package com.valdaro.ext

import kotlinx.coroutines.flow.MutableStateFlow

object UriTool {
    val urlState: MutableStateFlow<String?> = MutableStateFlow(null)
}
