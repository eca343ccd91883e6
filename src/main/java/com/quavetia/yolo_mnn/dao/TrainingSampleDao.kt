/*
 * Reads and updates a buffer of training samples moving through the upload_status values
 * 'pending', 'failed' and 'uploaded', with retry_count, error_message and update_time stored
 * alongside. Pending and retryable samples are read oldest create_time first, and the retry batch
 * is capped at 50 rows.
 */
package com.quavetia.yolo_mnn.dao

import com.quavetia.yolo_mnn.entity.TrainingSample

/**
 * 训练样本缓冲表数据访问对象
 */
@androidx.room.Dao
interface TrainingSampleDao {
    
    @androidx.room.Insert(onConflict = androidx.room.OnConflictStrategy.REPLACE)
    suspend fun insert(sample: TrainingSample): Long
    
    @androidx.room.Update
    suspend fun update(sample: TrainingSample): Int
    
    @androidx.room.Delete
    suspend fun delete(sample: TrainingSample): Int
    
    @androidx.room.Query("SELECT * FROM training_samples WHERE upload_status = 'pending' ORDER BY create_time ASC")
    suspend fun getPendingSamples(): List<TrainingSample>
    
    /**
     * retry_count below 3 means samples with 0, 1 or 2 retries are returned; once the count
     * reaches 3 the sample stays failed and drops out.
     */
    @androidx.room.Query("SELECT * FROM training_samples WHERE upload_status = 'failed' AND retry_count < 3 ORDER BY create_time ASC LIMIT 50")
    suspend fun getRetryableSamples(): List<TrainingSample>
    
    @androidx.room.Query("SELECT * FROM training_samples WHERE id = :id")
    suspend fun getById(id: Long): TrainingSample?
    
    @androidx.room.Query("SELECT * FROM training_samples WHERE local_image_path IS NOT NULL AND upload_status = 'uploaded' LIMIT 50")
    suspend fun getUploadedWithLocalFiles(): List<TrainingSample>
    
    @androidx.room.Query("UPDATE training_samples SET compressed_image_path = :path WHERE id = :id")
    suspend fun updateCompressedImagePath(id: Long, path: String?)
    
    /**
     * The updatedAt default is evaluated on each call, so it stamps the time of that call.
     */
    @androidx.room.Query("UPDATE training_samples SET upload_status = :status, update_time = :updatedAt WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, updatedAt: Long = System.currentTimeMillis())

    /**
     * The caller supplies the new retryCount; the query writes it as given and does not increment
     * it.
     */
    @androidx.room.Query("UPDATE training_samples SET upload_status = :status, retry_count = :retryCount, error_message = :error, update_time = :updatedAt WHERE id = :id")
    suspend fun updateUploadResult(id: Long, status: String, retryCount: Int, error: String?, updatedAt: Long = System.currentTimeMillis())
    
    @androidx.room.Query("SELECT COUNT(*) FROM training_samples WHERE upload_status = 'pending'")
    suspend fun getPendingCount(): Int
    
    @androidx.room.Query("SELECT COUNT(*) FROM training_samples WHERE upload_status = 'uploaded'")
    suspend fun getUploadedCount(): Int

    /**
     * With no ORDER BY, which sample comes back is not fixed if several share the same record and
     * capture pair.
     */
    @androidx.room.Query("SELECT * FROM training_samples WHERE record_id = :recordId AND capture_id = :captureId LIMIT 1")
    suspend fun getByRecordAndCapture(recordId: Long, captureId: Long): TrainingSample?

    @androidx.room.Query("SELECT * FROM training_samples WHERE upload_status != 'uploaded' ORDER BY create_time ASC")
    suspend fun getAllUnuploaded(): List<TrainingSample>
}
