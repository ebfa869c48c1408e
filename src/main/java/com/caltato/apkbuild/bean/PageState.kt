package com.caltato.apkbuild.bean

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

sealed class PageState {
    data class AppState(val app: App) : PageState()
    object Loading : PageState()
    data class Error(val throwable: Throwable) : PageState()

    companion object {
        private val state = MutableSharedFlow<PageState>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

        /**
         * Replays the latest state, so a collector that starts after an update still gets it.
         */
        val pageState: SharedFlow<PageState> = state

        fun update(pageState: PageState) {
            state.tryEmit(pageState)
        }
    }
}
