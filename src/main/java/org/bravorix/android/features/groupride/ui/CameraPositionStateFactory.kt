package org.bravorix.android.features.groupride.ui

import com.google.maps.android.compose.CameraPositionState

// Creates a camera position state with the default position and applies the initializer to it.
class CameraPositionStateFactory(private val init: (CameraPositionState) -> Unit) : () -> CameraPositionState {
    override fun invoke(): CameraPositionState {
        val cameraPositionState = CameraPositionState()
        // Runs before return, so whatever init sets is already in place when the caller receives
        // the state.
        init(cameraPositionState)
        return cameraPositionState
    }
}
