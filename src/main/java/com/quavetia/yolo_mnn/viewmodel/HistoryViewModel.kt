/*
 * Keeps the detection history for a screen: creating it starts a long-running collection of the
 * DAO's record-with-captures Flow into historyState, and a separate one-shot read of two counts.
 * The collector and loadStatistics both write the two count flows, so the value seen is whichever
 * write happened last. The suspend query helpers switch to Dispatchers.IO, log failures and return
 * null or an empty list instead of throwing. deleteRecord deletes on IO and then calls refresh.
 * Factory builds the model from an Application.
 */
package com.quavetia.yolo_mnn.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.quavetia.yolo_mnn.dao.RecordWithCaptures
import com.quavetia.yolo_mnn.database.DetectionDatabase
import com.quavetia.yolo_mnn.entity.DetectionRecord
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * 历史记录ViewModel
 */
class HistoryViewModel(application: Application) : AndroidViewModel(application) {

    private val database = DetectionDatabase.getDatabase(application)
    private val dao = database.detectionDao()

    // 历史记录状态
    private val _historyState = MutableStateFlow<HistoryState>(HistoryState.Loading)
    val historyState: StateFlow<HistoryState> = _historyState.asStateFlow()

    // 总记录数
    private val _totalRecords = MutableStateFlow(0)
    val totalRecords: StateFlow<Int> = _totalRecords.asStateFlow()

    // 有修正的记录数
    private val _recordsWithCorrections = MutableStateFlow(0)
    val recordsWithCorrections: StateFlow<Int> = _recordsWithCorrections.asStateFlow()

    // 当前的历史记录收集任务
    private var historyJob: Job? = null

    /**
     * loadHistory and loadStatistics each launch their own coroutine, so the two run concurrently
     * and neither waits for the other.
     */
    init {
        loadHistory()
        loadStatistics()
    }

    /**
     * 加载历史记录（包含多钉仓图片信息）
     */
    private fun loadHistory() {
        // A live collector already follows every change; a new one starts only after it ended.
        if (historyJob?.isActive == true) return
        // The Job is kept so loadHistory can tell whether a collector is still running. It ends
        // only when viewModelScope is cancelled or the Flow throws. After an error it completes,
        // so the next refresh starts a fresh collection.
        historyJob = viewModelScope.launch {
            try {
                _historyState.value = HistoryState.Loading

                // 使用Flow监听数据变化
                dao.getAllRecordsWithCaptures().collect { records ->
                    _historyState.value = HistoryState.Loaded(records)
                    // Counts are recomputed from every emitted list, so they follow the displayed
                    // rows. For example, three records with one corrected gives 3 and 1.
                    updateStatistics(records)
                }
            } catch (e: Exception) {
                Log.e("HistoryViewModel", "加载历史记录失败", e)
                _historyState.value = HistoryState.Error("加载失败: ${e.message}")
            }
        }
    }

    /**
     * 更新统计信息
     */
    private fun updateStatistics(records: List<RecordWithCaptures>) {
        _totalRecords.value = records.size
        // Counts only records whose hasUserCorrection() returns true. An empty list gives 0 for
        // both counts.
        _recordsWithCorrections.value = records.count { it.record.hasUserCorrection() }
    }

    /**
     * 加载统计数据
     */
    private fun loadStatistics() {
        viewModelScope.launch {
            try {
                // StateFlow values may be set from an IO thread. The two sets are not atomic, so
                // an observer can briefly see the new total alongside the old correction count.
                withContext(Dispatchers.IO) {
                    val totalCount = dao.getRecordCount()
                    val correctionCount = dao.getCorrectionCount()

                    _totalRecords.value = totalCount
                    _recordsWithCorrections.value = correctionCount
                }
            } catch (e: Exception) {
                Log.e("HistoryViewModel", "加载统计数据失败", e)
            }
        }
    }

    /**
     * 刷新历史记录
     */
    fun refresh() {
        // The record Flow is collected again only if its collection ended (after an Error); a live
        // one already delivers the current rows.
        loadHistory()
        loadStatistics()
    }

    /**
     * 根据ID获取记录详情（包含多钉仓图片）
     */
    suspend fun getRecordDetailsWithCaptures(recordId: Long): RecordWithCaptures? {
        // Null covers both a missing id and a DAO exception, so callers cannot tell the two apart.
        return withContext(Dispatchers.IO) {
            try {
                dao.getRecordWithCaptures(recordId)
            } catch (e: Exception) {
                Log.e("HistoryViewModel", "获取多钉仓记录详情失败", e)
                null
            }
        }
    }

    /**
     * 删除记录
     */
    fun deleteRecord(record: DetectionRecord) {
        // If the delete throws, the exception skips refresh, and the failure is only logged.
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    dao.deleteRecord(record)
                }
                // The live collector already sees the deletion; refresh reloads the statistics.
                refresh()
            } catch (e: Exception) {
                Log.e("HistoryViewModel", "删除记录失败", e)
            }
        }
    }

    /**
     * 获取最近的记录
     */
    suspend fun getRecentRecords(limit: Int): List<RecordWithCaptures> {
        return withContext(Dispatchers.IO) {
            try {
                // 由于返回的是Flow，我们需要收集第一个值
                val result: List<RecordWithCaptures> = dao.getAllRecordsWithCaptures().first()
                result.take(limit)
            } catch (e: Exception) {
                Log.e("HistoryViewModel", "获取最近记录失败", e)
                emptyList<RecordWithCaptures>()
            }
        }
    }

    /**
     * 搜索记录
     */
    suspend fun searchRecords(query: String): List<RecordWithCaptures> {
        return withContext(Dispatchers.IO) {
            try {
                // The query string goes to the DAO unchanged. A failure returns an empty list,
                // indistinguishable from no matches.
                dao.searchRecordsWithCaptures(query)
            } catch (e: Exception) {
                Log.e("HistoryViewModel", "搜索记录失败", e)
                emptyList<RecordWithCaptures>()
            }
        }
    }

    /**
     * 按日期范围获取记录
     */
    suspend fun getRecordsByDateRange(startDate: Long, endDate: Long): List<RecordWithCaptures> {
        return withContext(Dispatchers.IO) {
            try {
                // Both bounds are passed through as given. An error yields the same empty list as
                // a range with no records.
                dao.getRecordsByDateRangeWithCaptures(startDate, endDate)
            } catch (e: Exception) {
                Log.e("HistoryViewModel", "获取日期范围记录失败", e)
                emptyList<RecordWithCaptures>()
            }
        }
    }

    /**
     * ViewModel工厂
     */
    class Factory(private val application: Application) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom also accepts a supertype such as ViewModel, since a
            // HistoryViewModel satisfies it. Any other class throws.
            if (modelClass.isAssignableFrom(HistoryViewModel::class.java)) {
                return HistoryViewModel(application) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}

/**
 * 历史记录状态密封类
 */
sealed class HistoryState {
    /**
     * Loading is the initial state and is set again whenever a new collection starts.
     */
    object Loading : HistoryState()
    data class Loaded(val records: List<RecordWithCaptures>) : HistoryState() // 多钉仓记录
    data class Error(val message: String) : HistoryState()
}
