/*
 * Keeps rows of the training_samples table in step with TrainingSample objects by turning entity
 * fields into bound SQL parameters and turning query rows back into objects. Three statement
 * adapters, built once in init, handle whole-row insert, delete and update, and each call is run
 * through performSuspending on the shared RoomDatabase. Read methods prepare their statement on
 * the connection they are handed, look up every column by name, copy each row into a
 * TrainingSample and close the statement in a finally block. The narrower status writes change
 * only a few columns of one row, chosen by id. The query filters use four status strings: pending,
 * failed, uploaded and permanently_failed.
 */
package com.quavetia.yolo_mnn.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.quavetia.yolo_mnn.entity.TrainingSample

import kotlin.reflect.KClass

/**
 * Implements TrainingSampleDao on top of one RoomDatabase. Each method is a suspend function that
 * hands its SQL work to performSuspending. Writes pass false and true, for a read-write connection
 * inside a transaction. Reads pass true and false, for a read-only connection with no transaction.
 * Every statement column listed in the adapters and read back in the queries must match a
 * TrainingSample constructor parameter in the same order. Adding or reordering a field means
 * editing the insert and update SQL, their bind methods and all seven row-reading blocks together.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class TrainingSampleDao_Impl(
  __db: RoomDatabase,
) : TrainingSampleDao {
  /**
   * The database every method runs against; it is set once in init and shared by all calls.
   */
  private val __db: RoomDatabase

  /**
   * Builds and binds the single-row INSERT OR REPLACE that insert uses; its insertAndReturnId
   * returns the row id that SQLite assigns or keeps.
   */
  private val __insertAdapterOfTrainingSample: EntityInsertAdapter<TrainingSample>

  /**
   * Deletes one row matched by id alone; the other fields of the passed entity are ignored.
   */
  private val __deleteAdapterOfTrainingSample: EntityDeleteOrUpdateAdapter<TrainingSample>

  /**
   * Rewrites all twelve columns of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfTrainingSample: EntityDeleteOrUpdateAdapter<TrainingSample>
  /**
   * The adapters only hold SQL text and bind logic, so building them here opens no connection; the
   * real work starts when a method passes them a connection.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfTrainingSample = object : EntityInsertAdapter<TrainingSample>() {
      // nullif(?, 0) turns an id of 0 into NULL, so a new entity with id 0 is stored without that
      // literal key, while any other id is written as given. Because of OR REPLACE, inserting with
      // an id that already exists replaces that row instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `training_samples` (`id`,`recordId`,`captureId`,`imagePath`,`compressedImagePath`,`uploadStatus`,`retryCount`,`lastError`,`createdAt`,`updatedAt`,`serverSampleId`,`serverUuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers 1 to 12 must follow the column list in createQuery exactly; binding a
      // value to the wrong index would store it in another column without any error.
      protected override fun bind(statement: SQLiteStatement, entity: TrainingSample) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.recordId)
        statement.bindLong(3, entity.captureId)
        statement.bindText(4, entity.imagePath)
        // Nullable fields cannot go to bindText, so each one is tested and either bound as SQL
        // NULL or as text; compressedImagePath, lastError, serverSampleId and serverUuid all
        // follow this pattern.
        val _tmpCompressedImagePath: String? = entity.compressedImagePath
        if (_tmpCompressedImagePath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCompressedImagePath)
        }
        statement.bindText(6, entity.uploadStatus)
        // retryCount is an Int in the entity but is bound as a 64-bit integer, because
        // SQLiteStatement offers only bindLong for whole numbers.
        statement.bindLong(7, entity.retryCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastError)
        }
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        val _tmpServerSampleId: String? = entity.serverSampleId
        if (_tmpServerSampleId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpServerSampleId)
        }
        val _tmpServerUuid: String? = entity.serverUuid
        if (_tmpServerUuid == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpServerUuid)
        }
      }
    }
    // Matches on id only, so deleting an entity whose id is not in the table removes nothing and
    // its handle call returns 0.
    this.__deleteAdapterOfTrainingSample = object : EntityDeleteOrUpdateAdapter<TrainingSample>() {
      protected override fun createQuery(): String =
          "DELETE FROM `training_samples` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrainingSample) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfTrainingSample = object : EntityDeleteOrUpdateAdapter<TrainingSample>() {
      // The id is both set and matched, and both come from the same entity.id, so the key never
      // changes through this path. OR ABORT makes a constraint clash stop the statement and throw
      // instead of replacing another row.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `training_samples` SET `id` = ?,`recordId` = ?,`captureId` = ?,`imagePath` = ?,`compressedImagePath` = ?,`uploadStatus` = ?,`retryCount` = ?,`lastError` = ?,`createdAt` = ?,`updatedAt` = ?,`serverSampleId` = ?,`serverUuid` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TrainingSample) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.recordId)
        statement.bindLong(3, entity.captureId)
        statement.bindText(4, entity.imagePath)
        val _tmpCompressedImagePath: String? = entity.compressedImagePath
        if (_tmpCompressedImagePath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpCompressedImagePath)
        }
        statement.bindText(6, entity.uploadStatus)
        statement.bindLong(7, entity.retryCount.toLong())
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpLastError)
        }
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        val _tmpServerSampleId: String? = entity.serverSampleId
        if (_tmpServerSampleId == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpServerSampleId)
        }
        val _tmpServerUuid: String? = entity.serverUuid
        if (_tmpServerUuid == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpServerUuid)
        }
        // Parameter 13 feeds the WHERE clause. For example, an entity with id 7 binds 7 at index 1
        // and again at 13, so only row 7 is rewritten and its id stays 7.
        statement.bindLong(13, entity.id)
      }
    }
  }

  /**
   * Returns the row id that insertAndReturnId reports for the written row. With an entity id of 0
   * this is the id SQLite picked, and callers need it to address the row later through getById or
   * the update methods.
   */
  public override suspend fun insert(sample: TrainingSample): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfTrainingSample.insertAndReturnId(_connection, sample)
    _result
  }

  /**
   * _total collects the affected-row count from handle: 1 when a row with that id existed and was
   * deleted, 0 when none matched.
   */
  public override suspend fun delete(sample: TrainingSample): Int = performSuspending(__db,
      false, true) { _connection ->
    var _total: Int = 0
    _total += __deleteAdapterOfTrainingSample.handle(_connection, sample)
    _total
  }

  /**
   * Returns the number of rows changed, so 0 means no row had this entity's id and nothing was
   * written; nothing is inserted in that case.
   */
  public override suspend fun update(sample: TrainingSample): Int = performSuspending(__db,
      false, true) { _connection ->
    var _total: Int = 0
    _total += __updateAdapterOfTrainingSample.handle(_connection, sample)
    _total
  }

  /**
   * Binds the id as the only parameter and reads at most one row. It returns null when no row has
   * that id, rather than throwing.
   */
  public override suspend fun getById(id: Long): TrainingSample? = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM training_samples WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // Columns are looked up by name in the SELECT * result, so the table's physical column order
      // does not matter. A column missing from the table makes getColumnIndexOrThrow throw before
      // any row is read.
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
      val _columnIndexOfCompressedImagePath: Int = getColumnIndexOrThrow(_stmt, "compressedImagePath")
      val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
      val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfServerSampleId: Int = getColumnIndexOrThrow(_stmt, "serverSampleId")
      val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
      val _result: TrainingSample?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpRecordId: Long
        _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
        val _tmpCaptureId: Long
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
        val _tmpImagePath: String
        _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
        val _tmpCompressedImagePath: String?
        if (_stmt.isNull(_columnIndexOfCompressedImagePath)) {
          _tmpCompressedImagePath = null
        } else {
          _tmpCompressedImagePath = _stmt.getText(_columnIndexOfCompressedImagePath)
        }
        val _tmpUploadStatus: String
        _tmpUploadStatus = _stmt.getText(_columnIndexOfUploadStatus)
        val _tmpRetryCount: Int
        // The stored integer is read as a Long and narrowed with toInt, which keeps only the low
        // 32 bits; values in Int range come back unchanged.
        _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpServerSampleId: String?
        if (_stmt.isNull(_columnIndexOfServerSampleId)) {
          _tmpServerSampleId = null
        } else {
          _tmpServerSampleId = _stmt.getText(_columnIndexOfServerSampleId)
        }
        val _tmpServerUuid: String?
        if (_stmt.isNull(_columnIndexOfServerUuid)) {
          _tmpServerUuid = null
        } else {
          _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
        }
        // Arguments are passed by position in the same order the adapters bind the columns, so
        // they must follow the TrainingSample constructor's parameter order.
        _result =
            TrainingSample(_tmpId,_tmpRecordId,_tmpCaptureId,_tmpImagePath,_tmpCompressedImagePath,_tmpUploadStatus,_tmpRetryCount,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerSampleId,_tmpServerUuid)
      } else {
        _result = null
      }
      _result
    } finally {
      // Closing in finally frees the prepared statement even if a column lookup or a read throws
      // partway through.
      _stmt.close()
    }
  }

  /**
   * Returns every row with status pending, oldest createdAt first, so callers handle samples in
   * capture order. An empty table or no pending rows gives an empty list, not null.
   */
  public override suspend fun getPendingSamples(): List<TrainingSample> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM training_samples WHERE uploadStatus = 'pending' ORDER BY createdAt ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
      val _columnIndexOfCompressedImagePath: Int = getColumnIndexOrThrow(_stmt, "compressedImagePath")
      val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
      val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfServerSampleId: Int = getColumnIndexOrThrow(_stmt, "serverSampleId")
      val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
      val _result: MutableList<TrainingSample> = mutableListOf()
      // Each successful step turns the current row into one TrainingSample and adds it to the
      // list. The loop ends when step returns false after the last row.
      while (_stmt.step()) {
        val _item: TrainingSample
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpRecordId: Long
        _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
        val _tmpCaptureId: Long
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
        val _tmpImagePath: String
        _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
        val _tmpCompressedImagePath: String?
        if (_stmt.isNull(_columnIndexOfCompressedImagePath)) {
          _tmpCompressedImagePath = null
        } else {
          _tmpCompressedImagePath = _stmt.getText(_columnIndexOfCompressedImagePath)
        }
        val _tmpUploadStatus: String
        _tmpUploadStatus = _stmt.getText(_columnIndexOfUploadStatus)
        val _tmpRetryCount: Int
        _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpServerSampleId: String?
        if (_stmt.isNull(_columnIndexOfServerSampleId)) {
          _tmpServerSampleId = null
        } else {
          _tmpServerSampleId = _stmt.getText(_columnIndexOfServerSampleId)
        }
        val _tmpServerUuid: String?
        if (_stmt.isNull(_columnIndexOfServerUuid)) {
          _tmpServerUuid = null
        } else {
          _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
        }
        _item =
            TrainingSample(_tmpId,_tmpRecordId,_tmpCaptureId,_tmpImagePath,_tmpCompressedImagePath,_tmpUploadStatus,_tmpRetryCount,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerSampleId,_tmpServerUuid)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Selects failed rows whose retryCount is still below 10, oldest first. For example, a failed
   * row with retryCount 9 is returned, while one with 10 is left out. Pending rows are not
   * included, so callers wanting both must also call getPendingSamples.
   */
  public override suspend fun getRetryableSamples(): List<TrainingSample> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM training_samples WHERE uploadStatus = 'failed' AND retryCount < 10 ORDER BY createdAt ASC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
      val _columnIndexOfCompressedImagePath: Int = getColumnIndexOrThrow(_stmt, "compressedImagePath")
      val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
      val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfServerSampleId: Int = getColumnIndexOrThrow(_stmt, "serverSampleId")
      val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
      val _result: MutableList<TrainingSample> = mutableListOf()
      while (_stmt.step()) {
        val _item: TrainingSample
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpRecordId: Long
        _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
        val _tmpCaptureId: Long
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
        val _tmpImagePath: String
        _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
        val _tmpCompressedImagePath: String?
        if (_stmt.isNull(_columnIndexOfCompressedImagePath)) {
          _tmpCompressedImagePath = null
        } else {
          _tmpCompressedImagePath = _stmt.getText(_columnIndexOfCompressedImagePath)
        }
        val _tmpUploadStatus: String
        _tmpUploadStatus = _stmt.getText(_columnIndexOfUploadStatus)
        val _tmpRetryCount: Int
        _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpServerSampleId: String?
        if (_stmt.isNull(_columnIndexOfServerSampleId)) {
          _tmpServerSampleId = null
        } else {
          _tmpServerSampleId = _stmt.getText(_columnIndexOfServerSampleId)
        }
        val _tmpServerUuid: String?
        if (_stmt.isNull(_columnIndexOfServerUuid)) {
          _tmpServerUuid = null
        } else {
          _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
        }
        _item =
            TrainingSample(_tmpId,_tmpRecordId,_tmpCaptureId,_tmpImagePath,_tmpCompressedImagePath,_tmpUploadStatus,_tmpRetryCount,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerSampleId,_tmpServerUuid)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns every row whose status is neither uploaded nor permanently_failed, which covers
   * pending and failed rows and any other status string. There is no ORDER BY, so the list order
   * is whatever SQLite produces. A row whose uploadStatus were NULL would fail both != tests and
   * be left out.
   */
  public override suspend fun getAllUnuploaded(): List<TrainingSample> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM training_samples WHERE uploadStatus != 'uploaded' AND uploadStatus != 'permanently_failed'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
      val _columnIndexOfCompressedImagePath: Int = getColumnIndexOrThrow(_stmt, "compressedImagePath")
      val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
      val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfServerSampleId: Int = getColumnIndexOrThrow(_stmt, "serverSampleId")
      val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
      val _result: MutableList<TrainingSample> = mutableListOf()
      while (_stmt.step()) {
        val _item: TrainingSample
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpRecordId: Long
        _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
        val _tmpCaptureId: Long
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
        val _tmpImagePath: String
        _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
        val _tmpCompressedImagePath: String?
        if (_stmt.isNull(_columnIndexOfCompressedImagePath)) {
          _tmpCompressedImagePath = null
        } else {
          _tmpCompressedImagePath = _stmt.getText(_columnIndexOfCompressedImagePath)
        }
        val _tmpUploadStatus: String
        _tmpUploadStatus = _stmt.getText(_columnIndexOfUploadStatus)
        val _tmpRetryCount: Int
        _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpServerSampleId: String?
        if (_stmt.isNull(_columnIndexOfServerSampleId)) {
          _tmpServerSampleId = null
        } else {
          _tmpServerSampleId = _stmt.getText(_columnIndexOfServerSampleId)
        }
        val _tmpServerUuid: String?
        if (_stmt.isNull(_columnIndexOfServerUuid)) {
          _tmpServerUuid = null
        } else {
          _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
        }
        _item =
            TrainingSample(_tmpId,_tmpRecordId,_tmpCaptureId,_tmpImagePath,_tmpCompressedImagePath,_tmpUploadStatus,_tmpRetryCount,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerSampleId,_tmpServerUuid)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Finds a sample by its recordId and captureId pair, binding recordId at index 1 and captureId
   * at index 2. Only the first row is read, so if several rows share the pair, one of them is
   * returned; with no ORDER BY, which one is not fixed.
   */
  public override suspend fun getByRecordAndCapture(recordId: Long, captureId: Long): TrainingSample? = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String = "SELECT * FROM training_samples WHERE recordId = ? AND captureId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, recordId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, captureId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
      val _columnIndexOfCompressedImagePath: Int = getColumnIndexOrThrow(_stmt, "compressedImagePath")
      val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
      val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfServerSampleId: Int = getColumnIndexOrThrow(_stmt, "serverSampleId")
      val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
      val _result: TrainingSample?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpRecordId: Long
        _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
        val _tmpCaptureId: Long
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
        val _tmpImagePath: String
        _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
        val _tmpCompressedImagePath: String?
        if (_stmt.isNull(_columnIndexOfCompressedImagePath)) {
          _tmpCompressedImagePath = null
        } else {
          _tmpCompressedImagePath = _stmt.getText(_columnIndexOfCompressedImagePath)
        }
        val _tmpUploadStatus: String
        _tmpUploadStatus = _stmt.getText(_columnIndexOfUploadStatus)
        val _tmpRetryCount: Int
        _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpServerSampleId: String?
        if (_stmt.isNull(_columnIndexOfServerSampleId)) {
          _tmpServerSampleId = null
        } else {
          _tmpServerSampleId = _stmt.getText(_columnIndexOfServerSampleId)
        }
        val _tmpServerUuid: String?
        if (_stmt.isNull(_columnIndexOfServerUuid)) {
          _tmpServerUuid = null
        } else {
          _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
        }
        _result =
            TrainingSample(_tmpId,_tmpRecordId,_tmpCaptureId,_tmpImagePath,_tmpCompressedImagePath,_tmpUploadStatus,_tmpRetryCount,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerSampleId,_tmpServerUuid)
      } else {
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns uploaded rows that still have a compressedImagePath. Once updateCompressedImagePath
   * sets that path to null, the row no longer appears here.
   */
  public override suspend fun getUploadedWithLocalFiles(): List<TrainingSample> = performSuspending(__db,
      true, false) { _connection ->
    val _sql: String =
        "SELECT * FROM training_samples WHERE uploadStatus = 'uploaded' AND compressedImagePath IS NOT NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
      val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
      val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
      val _columnIndexOfCompressedImagePath: Int = getColumnIndexOrThrow(_stmt, "compressedImagePath")
      val _columnIndexOfUploadStatus: Int = getColumnIndexOrThrow(_stmt, "uploadStatus")
      val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
      val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfServerSampleId: Int = getColumnIndexOrThrow(_stmt, "serverSampleId")
      val _columnIndexOfServerUuid: Int = getColumnIndexOrThrow(_stmt, "serverUuid")
      val _result: MutableList<TrainingSample> = mutableListOf()
      while (_stmt.step()) {
        val _item: TrainingSample
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpRecordId: Long
        _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
        val _tmpCaptureId: Long
        _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
        val _tmpImagePath: String
        _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
        val _tmpCompressedImagePath: String?
        if (_stmt.isNull(_columnIndexOfCompressedImagePath)) {
          _tmpCompressedImagePath = null
        } else {
          _tmpCompressedImagePath = _stmt.getText(_columnIndexOfCompressedImagePath)
        }
        val _tmpUploadStatus: String
        _tmpUploadStatus = _stmt.getText(_columnIndexOfUploadStatus)
        val _tmpRetryCount: Int
        _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
        val _tmpLastError: String?
        if (_stmt.isNull(_columnIndexOfLastError)) {
          _tmpLastError = null
        } else {
          _tmpLastError = _stmt.getText(_columnIndexOfLastError)
        }
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpServerSampleId: String?
        if (_stmt.isNull(_columnIndexOfServerSampleId)) {
          _tmpServerSampleId = null
        } else {
          _tmpServerSampleId = _stmt.getText(_columnIndexOfServerSampleId)
        }
        val _tmpServerUuid: String?
        if (_stmt.isNull(_columnIndexOfServerUuid)) {
          _tmpServerUuid = null
        } else {
          _tmpServerUuid = _stmt.getText(_columnIndexOfServerUuid)
        }
        _item =
            TrainingSample(_tmpId,_tmpRecordId,_tmpCaptureId,_tmpImagePath,_tmpCompressedImagePath,_tmpUploadStatus,_tmpRetryCount,_tmpLastError,_tmpCreatedAt,_tmpUpdatedAt,_tmpServerSampleId,_tmpServerUuid)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Counts pending and failed rows together, with no retryCount limit. For example, 3 pending rows
   * and 2 failed rows give 5, even if one of the failed rows has used up its retries.
   */
  public override suspend fun getPendingCount(): Int = performSuspending(__db, true, false) {
      _connection ->
    val _sql: String =
        "SELECT COUNT(*) FROM training_samples WHERE uploadStatus = 'pending' OR uploadStatus = 'failed'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        // COUNT(*) yields a single unnamed column, so it is read by position 0 rather than by
        // name.
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        // An aggregate query always returns one row, so this branch only keeps the result defined
        // if step reports none.
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Counts rows whose status is exactly uploaded; rows marked permanently_failed are not included.
   */
  public override suspend fun getUploadedCount(): Int = performSuspending(__db, true, false)
      { _connection ->
    val _sql: String =
        "SELECT COUNT(*) FROM training_samples WHERE uploadStatus = 'uploaded'"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: Int
      if (_stmt.step()) {
        val _tmp: Int
        _tmp = _stmt.getLong(0).toInt()
        _result = _tmp
      } else {
        _result = 0
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only uploadStatus and updatedAt for one id, leaving retryCount and lastError as they
   * were. An id with no row changes nothing, and no row count is returned to show it.
   */
  public override suspend fun updateStatus(
    id: Long,
    status: String,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE training_samples SET uploadStatus = ?, updatedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      // step runs the UPDATE. Its boolean result is not used, since an UPDATE returns no rows to
      // read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records the outcome of one upload attempt by writing status, retry count, error text and
   * timestamp together in one statement. The caller supplies the new retryCount; this method does
   * not add to the stored value.
   */
  public override suspend fun updateUploadResult(
    id: Long,
    status: String,
    retryCount: Int,
    error: String?,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE training_samples SET uploadStatus = ?, retryCount = ?, lastError = ?, updatedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, retryCount.toLong())
      _argIndex = 3
      // A null error binds SQL NULL, which clears any earlier lastError. This lets a later
      // successful attempt remove the previous failure text.
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 4
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 5
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets or clears only compressedImagePath for one id. Passing null stores NULL, which removes
   * the row from the getUploadedWithLocalFiles results.
   */
  public override suspend fun updateCompressedImagePath(id: Long, path: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE training_samples SET compressedImagePath = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Nullable text has to be bound explicitly as NULL, because bindText takes only a non-null
      // String.
      if (path == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, path)
      }
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Room queries this companion for the type converters the DAO depends on.
   */
  public companion object {
    /**
     * The list is empty because every column maps straight to a Long, Int or String field, so no
     * type conversion is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
