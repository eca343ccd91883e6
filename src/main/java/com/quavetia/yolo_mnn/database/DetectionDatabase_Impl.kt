/*
 * Supplies the concrete Room database behind DetectionDatabase. The open delegate creates, drops
 * and checks the four tables, while the other overrides register those tables for change tracking
 * and clearing and hand out one object per DAO. A new file gets createAllTables; a version change
 * with no migration gets dropAllTables, then createAllTables. onOpen turns on foreign keys, and
 * onValidateSchema compares each live table with the expected schema. The CREATE statements, the
 * expected TableInfo values and the table name lists in createInvalidationTracker and
 * clearAllTables must all change together.
 */
package com.quavetia.yolo_mnn.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.quavetia.yolo_mnn.dao.DetectionDao
import com.quavetia.yolo_mnn.dao.DetectionDao_Impl
import com.quavetia.yolo_mnn.dao.TrainingSampleDao
import com.quavetia.yolo_mnn.dao.TrainingSampleDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION",
    "REMOVAL_OF_CHECKER_CAST_WARNING"])
/**
 * Each override answers one library hook, and the two accessors at the end fulfil the abstract DAO
 * methods of DetectionDatabase.
 */
public class DetectionDatabase_Impl : DetectionDatabase() {
  /**
   * Built on the first call of detectionDao and then reused; Kotlin's default lazy is
   * synchronized, so threads racing on first access still share one DetectionDao_Impl bound to
   * this database.
   */
  private val _detectionDao: Lazy<DetectionDao> = lazy {
    DetectionDao_Impl(this)
  }

  /**
   * One TrainingSampleDao_Impl per database object, built only when trainingSampleDao is first
   * called.
   */
  private val _trainingSampleDao: Lazy<TrainingSampleDao> = lazy {
    TrainingSampleDao_Impl(this)
  }

  /**
   * The library keeps the returned delegate and calls it for creation, migration and schema
   * validation.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The version 3 must equal the @Database version, and the first hash must match the one
    // createAllTables writes into room_master_table, since the stored hash is checked against
    // these on open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "117ac4c7edd149a29fb3c2ce92d58984", "c3be8c8f6301029452e0ae895c133539") {
      // IF NOT EXISTS lets this run on a file that already holds some of the tables without
      // failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT keeps ids of deleted records from being handed out again; only the second
        // paths, comparisonDifference, isConsistent, userCorrectedCount and userNotes may be left
        // null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `detection_records` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `imagePath` TEXT NOT NULL, `thumbnailPath` TEXT NOT NULL, `secondImagePath` TEXT, `secondThumbnailPath` TEXT, `confidenceThreshold` REAL NOT NULL, `nmsThreshold` REAL NOT NULL, `firstConfidenceThreshold` REAL NOT NULL, `firstNmsThreshold` REAL NOT NULL, `secondConfidenceThreshold` REAL NOT NULL, `secondNmsThreshold` REAL NOT NULL, `comparisonDifference` INTEGER, `isConsistent` INTEGER, `userCorrectedCount` INTEGER, `userNotes` TEXT, `captureMode` TEXT NOT NULL)")
        // recordId and captureId carry no foreign key, so deleting a record or capture leaves
        // these rows unless other code removes them; only captureId is indexed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `detection_results` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` INTEGER NOT NULL, `captureId` INTEGER NOT NULL, `className` TEXT NOT NULL, `confidence` REAL NOT NULL, `boundingBoxLeft` INTEGER NOT NULL, `boundingBoxTop` INTEGER NOT NULL, `boundingBoxRight` INTEGER NOT NULL, `boundingBoxBottom` INTEGER NOT NULL, `detectionIndex` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_detection_results_captureId` ON `detection_results` (`captureId`)")
        // The schema's only foreign key: deleting a detection_records row deletes its captures,
        // which happens only because onOpen enables foreign key enforcement.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `captures` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` INTEGER NOT NULL, `captureIndex` INTEGER NOT NULL, `imagePath` TEXT NOT NULL, `thumbnailPath` TEXT NOT NULL, `captureTime` INTEGER NOT NULL, `confidenceThreshold` REAL NOT NULL, `nmsThreshold` REAL NOT NULL, `userCorrectedCount` INTEGER, `userNotes` TEXT, FOREIGN KEY(`recordId`) REFERENCES `detection_records`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexing the child column lets the cascade and lookups by recordId find captures without
        // a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_captures_recordId` ON `captures` (`recordId`)")
        // No foreign key or index: rows point at records and captures by id only, and
        // uploadStatus, retryCount and lastError carry no constraint on their values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `training_samples` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` INTEGER NOT NULL, `captureId` INTEGER NOT NULL, `imagePath` TEXT NOT NULL, `compressedImagePath` TEXT, `uploadStatus` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `lastError` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `serverSampleId` TEXT, `serverUuid` TEXT)")
        // The fixed id keeps this library table to one row, which INSERT OR REPLACE overwrites
        // with the hash the delegate was given.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '117ac4c7edd149a29fb3c2ce92d58984')")
      }

      // Used by the destructive fallback; room_master_table stays, and the following
      // createAllTables rewrites its hash.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `detection_records`")
        connection.execSQL("DROP TABLE IF EXISTS `detection_results`")
        connection.execSQL("DROP TABLE IF EXISTS `captures`")
        connection.execSQL("DROP TABLE IF EXISTS `training_samples`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite leaves foreign keys off by default, so without this the ON DELETE CASCADE on
        // captures would not act.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Prepares the tracker on this connection so writes to the tables listed in
        // createInvalidationTracker reach observers.
        internalInitInvalidationTracker(connection)
      }

      // Clears any full-text sync triggers before the schema changes; createAllTables defines
      // none.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks detection_records, detection_results, captures and training_samples in that order
      // against their live form and returns a failure at the first mismatch, which stops the open
      // with the returned message.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsDetectionRecords: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments are name, SQL type, not-null flag, primary key position (1 for id, 0
        // for the rest), default and origin; each must agree with the CREATE statement, e.g.
        // secondImagePath is TEXT with not-null false because it lacks NOT NULL.
        _columnsDetectionRecords.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("thumbnailPath", TableInfo.Column("thumbnailPath", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("secondImagePath", TableInfo.Column("secondImagePath", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("secondThumbnailPath",
            TableInfo.Column("secondThumbnailPath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("confidenceThreshold",
            TableInfo.Column("confidenceThreshold", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("nmsThreshold", TableInfo.Column("nmsThreshold", "REAL", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("firstConfidenceThreshold",
            TableInfo.Column("firstConfidenceThreshold", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("firstNmsThreshold",
            TableInfo.Column("firstNmsThreshold", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("secondConfidenceThreshold",
            TableInfo.Column("secondConfidenceThreshold", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("secondNmsThreshold",
            TableInfo.Column("secondNmsThreshold", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("comparisonDifference",
            TableInfo.Column("comparisonDifference", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("isConsistent", TableInfo.Column("isConsistent", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("userCorrectedCount",
            TableInfo.Column("userCorrectedCount", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("userNotes", TableInfo.Column("userNotes", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionRecords.put("captureMode", TableInfo.Column("captureMode", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets mean no foreign keys or indices are expected, so a foreign key present on the
        // live table fails the comparison.
        val _foreignKeysDetectionRecords: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDetectionRecords: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDetectionRecords: TableInfo = TableInfo("detection_records",
            _columnsDetectionRecords, _foreignKeysDetectionRecords, _indicesDetectionRecords)
        // read pulls the live table's columns, foreign keys and indices from SQLite for a field by
        // field comparison.
        val _existingDetectionRecords: TableInfo = read(connection, "detection_records")
        if (!_infoDetectionRecords.equals(_existingDetectionRecords)) {
          // The message names the table and entity class, then gives the expected TableInfo under
          // an Expected line and the live one under a Found line; trimMargin strips each line up
          // to its '|'.
          return ValidationResult(false,
              """
              |detection_records(com.quavetia.yolo_mnn.entity.DetectionRecord).
              | Expected:
              |""".trimMargin() + _infoDetectionRecords + """
              |
              | Found:
              |""".trimMargin() + _existingDetectionRecords)
        }
        // Every column here is not-null, so each detection row must carry record, capture, class,
        // confidence, all four box edges and its index.
        val _columnsDetectionResults: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDetectionResults.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("recordId", TableInfo.Column("recordId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("captureId", TableInfo.Column("captureId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("className", TableInfo.Column("className", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("confidence", TableInfo.Column("confidence", "REAL", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("boundingBoxLeft",
            TableInfo.Column("boundingBoxLeft", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("boundingBoxTop", TableInfo.Column("boundingBoxTop", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("boundingBoxRight",
            TableInfo.Column("boundingBoxRight", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("boundingBoxBottom",
            TableInfo.Column("boundingBoxBottom", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsDetectionResults.put("detectionIndex", TableInfo.Column("detectionIndex", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDetectionResults: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDetectionResults: MutableSet<TableInfo.Index> = mutableSetOf()
        // Must match the CREATE INDEX for detection_results exactly: same name, not unique,
        // captureId ascending.
        _indicesDetectionResults.add(TableInfo.Index("index_detection_results_captureId", false,
            listOf("captureId"), listOf("ASC")))
        val _infoDetectionResults: TableInfo = TableInfo("detection_results",
            _columnsDetectionResults, _foreignKeysDetectionResults, _indicesDetectionResults)
        val _existingDetectionResults: TableInfo = read(connection, "detection_results")
        if (!_infoDetectionResults.equals(_existingDetectionResults)) {
          return ValidationResult(false,
              """
              |detection_results(com.quavetia.yolo_mnn.entity.DetectionResult).
              | Expected:
              |""".trimMargin() + _infoDetectionResults + """
              |
              | Found:
              |""".trimMargin() + _existingDetectionResults)
        }
        // Only userCorrectedCount and userNotes may be null in a capture; the thresholds are
        // stored per capture as REAL.
        val _columnsCaptures: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCaptures.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("recordId", TableInfo.Column("recordId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("captureIndex", TableInfo.Column("captureIndex", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("thumbnailPath", TableInfo.Column("thumbnailPath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("captureTime", TableInfo.Column("captureTime", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("confidenceThreshold", TableInfo.Column("confidenceThreshold",
            "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("nmsThreshold", TableInfo.Column("nmsThreshold", "REAL", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("userCorrectedCount", TableInfo.Column("userCorrectedCount", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCaptures.put("userNotes", TableInfo.Column("userNotes", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCaptures: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are referenced table, ON DELETE action, ON UPDATE action, child columns and
        // parent columns, matching the CASCADE and NO ACTION clauses of the captures table.
        _foreignKeysCaptures.add(TableInfo.ForeignKey("detection_records", "CASCADE", "NO ACTION",
            listOf("recordId"), listOf("id")))
        val _indicesCaptures: MutableSet<TableInfo.Index> = mutableSetOf()
        // Non-unique on recordId, the same index createAllTables builds for captures.
        _indicesCaptures.add(TableInfo.Index("index_captures_recordId", false, listOf("recordId"),
            listOf("ASC")))
        val _infoCaptures: TableInfo = TableInfo("captures", _columnsCaptures, _foreignKeysCaptures,
            _indicesCaptures)
        val _existingCaptures: TableInfo = read(connection, "captures")
        if (!_infoCaptures.equals(_existingCaptures)) {
          return ValidationResult(false,
              """
              |captures(com.quavetia.yolo_mnn.entity.Capture).
              | Expected:
              |""".trimMargin() + _infoCaptures + """
              |
              | Found:
              |""".trimMargin() + _existingCaptures)
        }
        // Only compressedImagePath, lastError, serverSampleId and serverUuid are nullable; all
        // other columns are not-null, as in the CREATE statement.
        val _columnsTrainingSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTrainingSamples.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("recordId", TableInfo.Column("recordId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("captureId", TableInfo.Column("captureId", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("imagePath", TableInfo.Column("imagePath", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("compressedImagePath",
            TableInfo.Column("compressedImagePath", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("uploadStatus", TableInfo.Column("uploadStatus", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("serverSampleId", TableInfo.Column("serverSampleId", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTrainingSamples.put("serverUuid", TableInfo.Column("serverUuid", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTrainingSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTrainingSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTrainingSamples: TableInfo = TableInfo("training_samples",
            _columnsTrainingSamples, _foreignKeysTrainingSamples, _indicesTrainingSamples)
        val _existingTrainingSamples: TableInfo = read(connection, "training_samples")
        if (!_infoTrainingSamples.equals(_existingTrainingSamples)) {
          return ValidationResult(false,
              """
              |training_samples(com.quavetia.yolo_mnn.entity.TrainingSample).
              | Expected:
              |""".trimMargin() + _infoTrainingSamples + """
              |
              | Found:
              |""".trimMargin() + _existingTrainingSamples)
        }
        // Reached only when all four tables matched; the null message marks success.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views exist in this schema, so both maps stay empty; writes to the four
   * named tables notify observers of queries on them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "detection_records",
        "detection_results", "captures", "training_samples")
  }

  /**
   * Deletes every row but keeps the tables; the true flag tells the library the schema has foreign
   * keys, since captures references detection_records, so it handles those checks while clearing.
   */
  public override fun clearAllTables() {
    super.performClear(true, "detection_records", "detection_results", "captures",
        "training_samples")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so the library
   * can check them when building; the Converters class declares no methods.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DetectionDao::class, DetectionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TrainingSampleDao::class, TrainingSampleDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * An empty list, so across a version change only the destructive fallback set in getDatabase
   * applies, which discards stored rows.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily built DAO, so callers may fetch it repeatedly without
   * creating new objects.
   */
  public override fun detectionDao(): DetectionDao = _detectionDao.value

  public override fun trainingSampleDao(): TrainingSampleDao = _trainingSampleDao.value
}
