/*
 * Declares the Room schema of four entity tables at version 3 and hands out one shared database
 * object, whose two abstract accessors supply the DAOs for detections and training samples.
 */
package com.quavetia.yolo_mnn.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.quavetia.yolo_mnn.dao.DetectionDao
import com.quavetia.yolo_mnn.dao.TrainingSampleDao
import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult
import com.quavetia.yolo_mnn.entity.TrainingSample

/**
 * Room database for detection records
 */
@Database(entities = [DetectionRecord::class, DetectionResult::class, Capture::class, TrainingSample::class], version = 3, exportSchema = false)
abstract class DetectionDatabase : RoomDatabase() {
    
    abstract fun detectionDao(): DetectionDao
    abstract fun trainingSampleDao(): TrainingSampleDao
    
    companion object {
        @Volatile
        private var INSTANCE: DetectionDatabase? = null
        
        fun getDatabase(context: Context): DetectionDatabase {
            // The field is checked again inside the lock, so only the first thread builds it.
            return INSTANCE ?: synchronized(this) {
                // The application context keeps the shared object from holding an activity; since
                // no migrations are added, an older stored version makes Room drop and recreate
                // every table, losing saved rows.
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    DetectionDatabase::class.java,
                    "detection_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
