/*
 * Declares the Room queries over three linked tables: detection_records at the top, captures tied
 * to a record by record_id and ordered by capture_index, and detection_results tied to a capture
 * by capture_id. Per-record results are reached by joining results to captures, and
 * deleteDetectionResultsByRecordId removes results through that same subquery while leaving
 * records and captures in place. Methods returning Flow emit again when the queried tables change;
 * the rest are one-shot suspend calls. Every insert uses REPLACE, so a row whose key already
 * exists is swapped out, and @Transaction methods read a record and its relation rows together.
 */
package com.quavetia.yolo_mnn.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult
import kotlinx.coroutines.flow.Flow

/**
 * YOLO检测数据访问对象
 * 
 * 提供检测记录和结果的增删改查操作
 */
@Dao
interface DetectionDao {
    
    // ==================== 检测记录相关操作 ====================
    
    /**
     * 插入检测记录
     * @return 插入的记录ID
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecord(record: DetectionRecord): Long
    
    /**
     * 更新检测记录
     */
    @Update
    suspend fun updateRecord(record: DetectionRecord): Int
    
    /**
     * 根据ID获取记录
     */
    @Query("SELECT * FROM detection_records WHERE id = :id")
    suspend fun getRecordById(id: Long): DetectionRecord?
    
    /**
     * 获取所有记录，按时间倒序
     */
    @Query("SELECT * FROM detection_records ORDER BY detection_time DESC")
    fun getAllRecords(): Flow<List<DetectionRecord>>
    
    /**
     * 获取有人工修正的记录
     */
    @Query("SELECT * FROM detection_records WHERE has_manual_correction = 1 ORDER BY detection_time DESC")
    suspend fun getRecordsWithCorrections(): List<DetectionRecord>
    
    /**
     * 根据时间范围获取记录
     */
    @Query("SELECT * FROM detection_records WHERE detection_time BETWEEN :startTime AND :endTime ORDER BY detection_time DESC")
    suspend fun getRecordsByTimeRange(startTime: Long, endTime: Long): List<DetectionRecord>
    
    /**
     * 删除记录
     */
    @Delete
    suspend fun deleteRecord(record: DetectionRecord): Int
    
    // ==================== 采集图像相关操作 ====================
    
    /**
     * 插入采集图像记录
     * @return 插入的采集图像ID
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCapture(capture: Capture): Long
    
    /**
     * 更新采集图像记录
     */
    @Update
    suspend fun updateCapture(capture: Capture): Int
    
    /**
     * 根据记录ID获取所有采集图像
     */
    @Query("SELECT * FROM captures WHERE record_id = :recordId ORDER BY capture_index ASC")
    suspend fun getCapturesByRecordId(recordId: Long): List<Capture>
    
    /**
     * 根据记录ID获取所有采集图像（Flow版本）
     */
    @Query("SELECT * FROM captures WHERE record_id = :recordId ORDER BY capture_index ASC")
    fun getCapturesByRecordIdFlow(recordId: Long): Flow<List<Capture>>
    
    /**
     * 根据ID获取采集图像
     */
    @Query("SELECT * FROM captures WHERE id = :captureId")
    suspend fun getCaptureById(captureId: Long): Capture?
    
    /**
     * 删除采集图像记录
     * @return 删除的行数
     */
    @Delete
    suspend fun deleteCapture(capture: Capture): Int
    
    /**
     * 根据记录ID获取采集图像总数
     */
    @Query("SELECT COUNT(*) FROM captures WHERE record_id = :recordId")
    suspend fun getCaptureCount(recordId: Long): Int
    
    /**
     * 根据记录ID获取最大采集索引
     * @return 返回最大索引值，如果没有记录则返回 null
     */
    @Query("SELECT COALESCE(MAX(capture_index), 0) FROM captures WHERE record_id = :recordId")
    suspend fun getMaxCaptureIndex(recordId: Long): Int?
    
    // ==================== 检测结果相关操作 ====================
    
    /**
     * 插入检测结果
     * @return 插入的结果ID
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDetectionResult(result: DetectionResult): Long
    
    /**
     * 批量插入检测结果
     * @return 插入的结果ID列表
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertDetectionResults(results: List<DetectionResult>): List<Long>
    
    /**
     * 根据采集图像ID获取检测结果
     */
    @Query("SELECT * FROM detection_results WHERE capture_id = :captureId")
    suspend fun getDetectionResultsByCaptureId(captureId: Long): List<DetectionResult>
    
    /**
     * 根据采集图像ID获取检测结果（Flow版本）
     */
    @Query("SELECT * FROM detection_results WHERE capture_id = :captureId")
    fun getDetectionResultsByCaptureIdFlow(captureId: Long): Flow<List<DetectionResult>>
    
    /**
     * 获取记录的所有检测结果
     */
    @Query("SELECT dr.* FROM detection_results dr JOIN captures c ON dr.capture_id = c.id WHERE c.record_id = :recordId")
    suspend fun getAllDetectionResults(recordId: Long): List<DetectionResult>
    
    /**
     * 获取记录的第一次检测结果
     */
    @Query("SELECT dr.* FROM detection_results dr JOIN captures c ON dr.capture_id = c.id WHERE c.record_id = :recordId AND dr.detection_index = 1")
    suspend fun getFirstDetectionResults(recordId: Long): List<DetectionResult>
    
    /**
     * 获取记录的第二次检测结果
     */
    @Query("SELECT dr.* FROM detection_results dr JOIN captures c ON dr.capture_id = c.id WHERE c.record_id = :recordId AND dr.detection_index = 2")
    suspend fun getSecondDetectionResults(recordId: Long): List<DetectionResult>
    
    /**
     * 获取记录中置信度最高的检测结果
     */
    @Query("SELECT dr.* FROM detection_results dr JOIN captures c ON dr.capture_id = c.id WHERE c.record_id = :recordId ORDER BY dr.confidence DESC LIMIT 1")
    suspend fun getHighestConfidenceResult(recordId: Long): DetectionResult?
    
    /**
     * 删除与记录关联的检测结果（通过采集图像关联）
     */
    @Query("DELETE FROM detection_results WHERE capture_id IN (SELECT id FROM captures WHERE record_id = :recordId)")
    suspend fun deleteDetectionResultsByRecordId(recordId: Long)
    
    // ==================== 复杂查询操作 - 与采集图像关联 ====================
    
    /**
     * 获取记录及其关联的采集图像和结果（一对多关系）
     */
    @Transaction
    @Query("SELECT * FROM detection_records WHERE id = :recordId")
    suspend fun getRecordWithCaptures(recordId: Long): RecordWithCaptures?
    
    /**
     * 获取所有记录及其关联的采集图像
     */
    @Transaction
    @Query("SELECT * FROM detection_records ORDER BY detection_time DESC")
    fun getAllRecordsWithCaptures(): Flow<List<RecordWithCaptures>>
    
    /**
     * 根据时间范围获取记录及其关联的采集图像
     */
    @Transaction
    @Query("SELECT * FROM detection_records WHERE detection_time BETWEEN :startDate AND :endDate ORDER BY detection_time DESC")
    suspend fun getRecordsByDateRangeWithCaptures(startDate: Long, endDate: Long): List<RecordWithCaptures>
    
    /**
     * 根据输入字符串搜索记录（模糊查询）
     */
    @Transaction
    @Query("SELECT * FROM detection_records WHERE other_part_input LIKE '%' || :query || '%' ORDER BY detection_time DESC")
    suspend fun searchRecordsWithCaptures(query: String): List<RecordWithCaptures>
    
    /**
     * 获取记录的总检测数量（所有采集图像的检测结果总和）
     */
    @Query("SELECT COUNT(*) FROM detection_results dr JOIN captures c ON dr.capture_id = c.id WHERE c.record_id = :recordId")
    suspend fun getTotalDetectionCount(recordId: Long): Int
    
    /**
     * 获取指定记录的检测结果数量
     */
    @Query("SELECT COUNT(*) FROM detection_results dr JOIN captures c ON dr.capture_id = c.id WHERE c.record_id = :recordId")
    suspend fun getDetectionResultCount(recordId: Long): Int
    
    /**
     * 获取所有采集图像的检测数量统计
     */
    @Query("""
        SELECT c.capture_index, COUNT(dr.id) as count 
        FROM captures c 
        LEFT JOIN detection_results dr ON c.id = dr.capture_id 
        WHERE c.record_id = :recordId 
        GROUP BY c.capture_index 
        ORDER BY c.capture_index ASC
    """)
    /**
     * Captures are the left side of the join, so a capture with no results still yields a row with
     * count 0, since COUNT(dr.id) skips the null ids; e.g. captures 1 and 2, with three results on
     * capture 2, give (1, 0) and (2, 3). Captures of one record sharing an index are merged into a
     * single summed row.
     */
    suspend fun getCaptureDetectionCounts(recordId: Long): List<CaptureCount>
    
    // ==================== 记录与检测结果关联 ====================
    
    /**
     * 获取记录及其关联的检测结果
     */
    @Transaction
    @Query("SELECT * FROM detection_records WHERE id = :recordId")
    suspend fun getRecordWithResults(recordId: Long): RecordWithResults?
    
    /**
     * 获取所有记录及其关联的检测结果
     */
    @Transaction
    @Query("SELECT * FROM detection_records ORDER BY detection_time DESC")
    fun getAllRecordsWithResults(): Flow<List<RecordWithResults>>
    
    // ==================== 工具查询操作 ====================
    
    /**
     * 获取记录总数
     */
    @Query("SELECT COUNT(*) FROM detection_records")
    suspend fun getRecordCount(): Int
    
    /**
     * 获取人工修正总数
     */
    @Query("SELECT SUM(manual_correction_count) FROM detection_records")
    suspend fun getCorrectionCount(): Int
    
    /**
     * 获取最近N条记录
     */
    @Query("SELECT * FROM detection_records ORDER BY detection_time DESC LIMIT :limit")
    suspend fun getRecentRecords(limit: Int): List<DetectionRecord>
}
