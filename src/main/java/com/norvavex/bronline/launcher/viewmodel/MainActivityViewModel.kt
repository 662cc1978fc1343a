package com.norvavex.bronline.launcher.viewmodel

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The game screen's state that outlives the activity.
 */
class MainActivityViewModel : ViewModel() {

    private val _currentArchitectureFolder = MutableStateFlow<String?>(null)

    /**
     * The texture folder that the GPU reads ("astc" or "etc2"), null until the GL surface exists.
     */
    val currentArchitectureFolder: StateFlow<String?> = _currentArchitectureFolder.asStateFlow()

    fun setCurrentArchitectureFolder(folder: String) {
        _currentArchitectureFolder.value = folder
    }
}
