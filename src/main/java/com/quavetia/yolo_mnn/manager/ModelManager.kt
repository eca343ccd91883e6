/*
 * Keeps the selected model's id, file name and encryption flag in the "model_config" preferences,
 * and keeps model files under filesDir/yolomnn_models. The modelChanged flow sits in the
 * companion, so every instance shares it. setCurrentModel does not emit, so callers must call
 * notifyModelChanged after saving. Downloads go to ModelDownloadService through a
 * foreground-service intent, and server model lists come from ApiService.
 */
package com.quavetia.yolo_mnn.manager

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.quavetia.yolo_mnn.network.ApiService
import com.quavetia.yolo_mnn.network.models.ModelInfo
import com.quavetia.yolo_mnn.service.ModelDownloadService
import java.io.File
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class ModelManager(private val context: Context) {

    companion object {
        /**
         * The one-slot extra buffer lets tryEmit succeed without suspending. With no subscriber
         * the emission is not kept, since there is no replay.
         */
        private val _modelChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val modelChanged: SharedFlow<Unit> = _modelChanged.asSharedFlow()

        private const val PREF_NAME = "model_config"
        private const val KEY_CURRENT_MODEL_ID = "current_model_id"
        private const val KEY_CURRENT_MODEL_FILENAME = "current_model_filename"
        private const val KEY_CURRENT_MODEL_ENCRYPTED = "current_model_encrypted"
    }

    private val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    /**
     * The getter builds the File and calls mkdirs on each access, so the folder exists before
     * listing or resolving names.
     */
    private val modelDir: File
        get() = File(context.filesDir, "yolomnn_models").also { it.mkdirs() }
    private val apiService = ApiService(context)

    fun getLocalModels(): List<File> {
        // listFiles gives null when the folder cannot be read, which becomes an empty list.
        return modelDir.listFiles()?.filter { it.extension == "mnn" } ?: emptyList()
    }

    fun getCurrentModelPath(): String? {
        val filename = prefs.getString(KEY_CURRENT_MODEL_FILENAME, null) ?: return null
        val file = File(modelDir, filename)
        // A stored name whose file is gone yields null, but the preference itself is left in
        // place.
        return if (file.exists()) file.absolutePath else null
    }

    fun getCurrentModelId(): Long = prefs.getLong(KEY_CURRENT_MODEL_ID, 0)

    /**
     * Defaults to true when no model was ever stored.
     */
    fun isCurrentModelEncrypted(): Boolean = prefs.getBoolean(KEY_CURRENT_MODEL_ENCRYPTED, true)

    /**
     * All three keys go in one edit so they change together. apply writes in the background.
     */
    fun setCurrentModel(modelId: Long, filename: String, isEncrypted: Boolean = true) {
        prefs.edit()
            .putLong(KEY_CURRENT_MODEL_ID, modelId)
            .putString(KEY_CURRENT_MODEL_FILENAME, filename)
            .putBoolean(KEY_CURRENT_MODEL_ENCRYPTED, isEncrypted)
            .apply()
    }

    fun notifyModelChanged() {
        _modelChanged.tryEmit(Unit)
    }

    /**
     * Uses the context passed in, not the constructor's context.
     */
    fun startDownloadService(context: Context, modelId: Long) {
        val intent = Intent(context, ModelDownloadService::class.java).apply {
            putExtra("modelId", modelId)
        }
        ContextCompat.startForegroundService(context, intent)
    }

    fun deleteModel(filename: String) {
        val file = File(modelDir, filename)
        if (file.exists()) {
            file.delete()
        }
        val currentFilename = prefs.getString(KEY_CURRENT_MODEL_FILENAME, null)
        // The selection is cleared only if the deleted file is the current one. After that,
        // getCurrentModelId returns 0 and checkModelVersion reports NoModel.
        if (currentFilename == filename) {
            prefs.edit()
                .remove(KEY_CURRENT_MODEL_ID)
                .remove(KEY_CURRENT_MODEL_FILENAME)
                .remove(KEY_CURRENT_MODEL_ENCRYPTED)
                .apply()
        }
    }

    suspend fun getModelsFromServer(): Result<List<ModelInfo>> {
        return apiService.getModels()
    }

    /**
     * Makes the same ApiService call as getModelsFromServer.
     */
    suspend fun checkForUpdates(): Result<List<ModelInfo>> {
        return apiService.getModels()
    }
}
