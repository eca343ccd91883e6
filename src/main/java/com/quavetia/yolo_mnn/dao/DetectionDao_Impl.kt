/*
 * Implements DetectionDao over three SQLite tables: detection_records, captures and
 * detection_results. It uses Room's runtime helpers directly: each method gets a connection
 * through performSuspending or createFlow, prepares its SQL, binds arguments by position and
 * builds entity objects field by field from each row. All writes go through eight statement
 * adapters that init builds once and every call shares; the record and capture adapters bind
 * through common helpers, so insert and update fill the same positions. Relation queries make two
 * passes over one statement: they collect parent ids into a LongSparseArray of empty lists, reset
 * the statement, let a fetch helper fill those lists with an IN query on the child table, then
 * step again to build the parents and attach the filled lists. Flow methods name the tables they
 * read, so a write to any of them runs the query again and emits a fresh list.
 */
package com.quavetia.yolo_mnn.dao

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.quavetia.yolo_mnn.entity.Capture
import com.quavetia.yolo_mnn.entity.DetectionRecord
import com.quavetia.yolo_mnn.entity.DetectionResult
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Apart from the database handle and the eight adapters fixed in init, it keeps no state between
 * calls. Each query method prepares its own statement inside a use block, which closes it whether
 * the block ends normally or throws. The companion reports that no type converters are needed.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "ktlint:standard:class-naming")
public class DetectionDao_Impl(
    __db: RoomDatabase,
) : DetectionDao {
    /**
     * The database that every read and write goes through. performSuspending and createFlow take
     * it to obtain connections, and for Flows to watch the named tables for changes.
     */
    private val __db: RoomDatabase

    /**
     * Serves insertRecord. Its SQL and bind step are defined in init, and it binds through
     * bindDetectionRecordColumns, the same helper the record update adapter uses.
     */
    private val __insertAdapterOfDetectionRecord: EntityInsertAdapter<DetectionRecord>

    /**
     * Serves both insertDetectionResult and insertDetectionResults, so single and batch inserts
     * use one SQL text and one binding order.
     */
    private val __insertAdapterOfDetectionResult: EntityInsertAdapter<DetectionResult>

    /**
     * Serves insertCapture. It binds through bindCaptureColumns, like the capture update adapter,
     * so the two number the ten capture columns the same way.
     */
    private val __insertAdapterOfCapture: EntityInsertAdapter<Capture>

    /**
     * Serves deleteRecord. Only the id of the passed record is bound, so its other fields have no
     * effect on which row is removed.
     */
    private val __deleteAdapterOfDetectionRecord: EntityDeleteOrUpdateAdapter<DetectionRecord>

    /**
     * Serves deleteCapture, matching on the capture id alone.
     */
    private val __deleteAdapterOfCapture: EntityDeleteOrUpdateAdapter<Capture>

    /**
     * Serves updateRecord. It overwrites all seventeen columns of the row whose id equals the
     * record's id and never adds a row.
     */
    private val __updateAdapterOfDetectionRecord: EntityDeleteOrUpdateAdapter<DetectionRecord>

    /**
     * Serves updateCapture. It overwrites all ten captures columns of the row that has the
     * capture's id.
     */
    private val __updateAdapterOfCapture: EntityDeleteOrUpdateAdapter<Capture>

    /**
     * Each adapter is an anonymous subclass that supplies an SQL text and a bind step, and the two
     * must agree. The position passed to each bind call is the number of the placeholder it fills,
     * counted from 1 in the SQL, and the SQL text never changes after construction.
     */
    init {
        // The constructor parameter has the same name as the field, so the field must be reached
        // through this.
        this.__db = __db
        // INSERT OR ABORT makes a constraint failure, such as an id that already exists, throw and
        // undo only this statement. nullif(?, 0) sends NULL instead of an id of 0, so SQLite
        // chooses the key for the new row. A record built with id 0 therefore gets a fresh id back
        // from insertRecord. One built with id 7 is stored as 7, and the insert aborts if row 7
        // already exists.
        this.__insertAdapterOfDetectionRecord =
            object : EntityInsertAdapter<DetectionRecord>() {
                // Lists the seventeen columns in the order bindDetectionRecordColumns fills
                // positions 1 to 17. A new record column has to be added to this list, to the
                // helper and to the update SQL together, or the placeholders and bound values stop
                // lining up.
                protected override fun createQuery(): String =
                    "INSERT OR ABORT INTO `detection_records` (`id`,`timestamp`,`imagePath`,`thumbnailPath`,`secondImagePath`,`secondThumbnailPath`,`confidenceThreshold`,`nmsThreshold`,`firstConfidenceThreshold`,`firstNmsThreshold`,`secondConfidenceThreshold`,`secondNmsThreshold`,`comparisonDifference`,`isConsistent`,`userCorrectedCount`,`userNotes`,`captureMode`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

                // Delegates to the shared helper, so the insert and the update adapter cannot
                // drift apart in how they number the record columns.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: DetectionRecord,
                ) {
                    // Fills every placeholder of this insert. Position 1 is the id that nullif
                    // inspects to decide whether SQLite picks the key.
                    bindDetectionRecordColumns(statement, entity)
                }
            }
        // Follows the same OR ABORT and nullif(?, 0) id rules as the record insert, over the ten
        // detection_results columns.
        this.__insertAdapterOfDetectionResult =
            object : EntityInsertAdapter<DetectionResult>() {
                // Has ten placeholders, numbered in the column order that the bind step below
                // follows one by one.
                protected override fun createQuery(): String =
                    "INSERT OR ABORT INTO `detection_results` (`id`,`recordId`,`captureId`,`className`,`confidence`,`boundingBoxLeft`,`boundingBoxTop`,`boundingBoxRight`,`boundingBoxBottom`,`detectionIndex`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

                // Binds all ten positions inline, because no other adapter writes
                // detection_results rows and there is nothing to share a helper with.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: DetectionResult,
                ) {
                    // An id of 0 reaches SQLite as NULL through nullif, so a result built with id
                    // 0 gets a key that SQLite chooses.
                    statement.bindLong(1, entity.id)
                    // Both parent keys are plain non-null integers with no NULL branch. The
                    // per-record and per-capture queries later find results through these two
                    // columns, so a wrong value here hides the result from one of those lookups.
                    statement.bindLong(2, entity.recordId)
                    statement.bindLong(3, entity.captureId)
                    // className is bound as text with no null case.
                    statement.bindText(4, entity.className)
                    // The Float confidence widens to Double without loss and is read back through
                    // toFloat(), so a value such as 0.85f returns exactly as 0.85f.
                    statement.bindDouble(5, entity.confidence.toDouble())
                    // The four box edges are Ints widened to Long, because SQLite stores integers
                    // as 64-bit values. The readers narrow them back with toInt(), which is exact
                    // for values that started as Int.
                    statement.bindLong(6, entity.boundingBoxLeft.toLong())
                    statement.bindLong(7, entity.boundingBoxTop.toLong())
                    statement.bindLong(8, entity.boundingBoxRight.toLong())
                    statement.bindLong(9, entity.boundingBoxBottom.toLong())
                    // getFirstDetectionResults and getSecondDetectionResults filter on this
                    // column, with the values 1 and 2, and getAllDetectionResults sorts by it
                    // first.
                    statement.bindLong(10, entity.detectionIndex.toLong())
                }
            }
        // Inserts captures with the same abort-on-conflict and id 0 rules as the other two insert
        // adapters.
        this.__insertAdapterOfCapture =
            object : EntityInsertAdapter<Capture>() {
                // The column order matches positions 1 to 10 of bindCaptureColumns.
                protected override fun createQuery(): String =
                    "INSERT OR ABORT INTO `captures` (`id`,`recordId`,`captureIndex`,`imagePath`,`thumbnailPath`,`captureTime`,`confidenceThreshold`,`nmsThreshold`,`userCorrectedCount`,`userNotes`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

                // Shares the binding helper with the capture update adapter, so both number the
                // ten columns the same way.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: Capture,
                ) {
                    // Positions 1 to 10 cover every placeholder of this insert.
                    bindCaptureColumns(statement, entity)
                }
            }
        // Deletes by id only. handle() reports how many rows went, so deleting a record whose id
        // is not in the table returns 0 rather than failing.
        this.__deleteAdapterOfDetectionRecord =
            object : EntityDeleteOrUpdateAdapter<DetectionRecord>() {
                // There is one placeholder, filled from entity.id.
                protected override fun createQuery(): String = "DELETE FROM `detection_records` WHERE `id` = ?"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: DetectionRecord,
                ) {
                    // Only the id is bound. A stale copy of a record therefore still deletes
                    // whatever row currently has that id.
                    statement.bindLong(1, entity.id)
                }
            }
        // Deletes captures by id only, in the same way.
        this.__deleteAdapterOfCapture =
            object : EntityDeleteOrUpdateAdapter<Capture>() {
                // Removes only the captures row. Result rows that reference it through captureId
                // are not named in this statement.
                protected override fun createQuery(): String = "DELETE FROM `captures` WHERE `id` = ?"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: Capture,
                ) {
                    // The capture's other fields are ignored; only its id selects the row.
                    statement.bindLong(1, entity.id)
                }
            }
        // UPDATE OR ABORT rewrites every column, including id, on the row that matches the
        // record's id, and aborts this statement on a constraint failure. It never inserts, so
        // updating an unsaved record has no effect.
        this.__updateAdapterOfDetectionRecord =
            object : EntityDeleteOrUpdateAdapter<DetectionRecord>() {
                // There are eighteen placeholders: 1 to 17 for the SET list in column order, and
                // 18 for the id in the WHERE clause.
                protected override fun createQuery(): String =
                    "UPDATE OR ABORT `detection_records` SET `id` = ?,`timestamp` = ?,`imagePath` = ?,`thumbnailPath` = ?,`secondImagePath` = ?,`secondThumbnailPath` = ?,`confidenceThreshold` = ?,`nmsThreshold` = ?,`firstConfidenceThreshold` = ?,`firstNmsThreshold` = ?,`secondConfidenceThreshold` = ?,`secondNmsThreshold` = ?,`comparisonDifference` = ?,`isConsistent` = ?,`userCorrectedCount` = ?,`userNotes` = ?,`captureMode` = ? WHERE `id` = ?"

                // Fills the SET list through the shared helper, then the WHERE key.
                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: DetectionRecord,
                ) {
                    // Position 1 sets id to the same value that position 18 looks up, so the row
                    // keeps its key.
                    bindDetectionRecordColumns(statement, entity)
                    // A record whose id matches no row changes nothing, and handle() returns 0.
                    statement.bindLong(18, entity.id)
                }
            }
        // The capture update binds ten SET values followed by the WHERE id, eleven placeholders in
        // all.
        this.__updateAdapterOfCapture =
            object : EntityDeleteOrUpdateAdapter<Capture>() {
                // The SET list follows the same column order as the capture insert, which is why
                // both adapters can bind through bindCaptureColumns.
                protected override fun createQuery(): String =
                    "UPDATE OR ABORT `captures` SET `id` = ?,`recordId` = ?,`captureIndex` = ?,`imagePath` = ?,`thumbnailPath` = ?,`captureTime` = ?,`confidenceThreshold` = ?,`nmsThreshold` = ?,`userCorrectedCount` = ?,`userNotes` = ? WHERE `id` = ?"

                protected override fun bind(
                    statement: SQLiteStatement,
                    entity: Capture,
                ) {
                    // Binds positions 1 to 10, exactly as the insert does.
                    bindCaptureColumns(statement, entity)
                    // Position 11 selects the row. An id that matches nothing leaves the table
                    // unchanged, and handle() reports 0.
                    statement.bindLong(11, entity.id)
                }
            }
    }

    // Binds all detection_records columns to positions 1..17 in column order.
    private fun bindDetectionRecordColumns(
        statement: SQLiteStatement,
        entity: DetectionRecord,
    ) {
        // Position 1 is the id. The insert passes it through nullif(?, 0); the update sets it to
        // the value it already has.
        statement.bindLong(1, entity.id)
        // timestamp is stored as the raw Long given. The list queries sort on this column and
        // filter ranges on it.
        statement.bindLong(2, entity.timestamp)
        // The first image path and its thumbnail are non-null in the entity, so they are bound
        // without a NULL branch, at positions 3 and 4.
        statement.bindText(3, entity.imagePath)
        statement.bindText(4, entity.thumbnailPath)
        // Each nullable field is copied into a local first, so the null test and the bind read the
        // same value. A null binds SQL NULL rather than empty text, and the readers turn NULL back
        // into null.
        val _tmpSecondImagePath: String? = entity.secondImagePath
        if (_tmpSecondImagePath == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _tmpSecondImagePath)
        }
        val _tmpSecondThumbnailPath: String? = entity.secondThumbnailPath
        if (_tmpSecondThumbnailPath == null) {
            statement.bindNull(6)
        } else {
            statement.bindText(6, _tmpSecondThumbnailPath)
        }
        // The six Float thresholds widen to Double without loss, so a stored 0.45f reads back as
        // 0.45f after toFloat().
        statement.bindDouble(7, entity.confidenceThreshold.toDouble())
        statement.bindDouble(8, entity.nmsThreshold.toDouble())
        statement.bindDouble(9, entity.firstConfidenceThreshold.toDouble())
        statement.bindDouble(10, entity.firstNmsThreshold.toDouble())
        statement.bindDouble(11, entity.secondConfidenceThreshold.toDouble())
        statement.bindDouble(12, entity.secondNmsThreshold.toDouble())
        // A null binds NULL; any other Int binds as the same Long, so -3 is stored as -3.
        val _tmpComparisonDifference: Int? = entity.comparisonDifference
        if (_tmpComparisonDifference == null) {
            statement.bindNull(13)
        } else {
            statement.bindLong(13, _tmpComparisonDifference.toLong())
        }
        // The nullable Boolean becomes 1, 0 or NULL. The readers map any non-zero value back to
        // true, so all three states survive a round trip.
        val _tmp: Int? = entity.isConsistent?.let { if (it) 1 else 0 }
        if (_tmp == null) {
            statement.bindNull(14)
        } else {
            statement.bindLong(14, _tmp.toLong())
        }
        // NULL and 0 mean different things further on. The correction queries test IS NOT NULL, so
        // a record with a count of 0 is listed as corrected and one with null is not.
        val _tmpUserCorrectedCount: Int? = entity.userCorrectedCount
        if (_tmpUserCorrectedCount == null) {
            statement.bindNull(15)
        } else {
            statement.bindLong(15, _tmpUserCorrectedCount.toLong())
        }
        // userNotes may be NULL. searchRecordsWithCaptures matches query text against this column,
        // and a NULL here never matches.
        val _tmpUserNotes: String? = entity.userNotes
        if (_tmpUserNotes == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _tmpUserNotes)
        }
        // captureMode is non-null text in the last position, 17, which is also the last SET slot
        // before the WHERE id in the update.
        statement.bindText(17, entity.captureMode)
    }

    // Binds all captures columns to positions 1..10 in column order.
    private fun bindCaptureColumns(
        statement: SQLiteStatement,
        entity: Capture,
    ) {
        // Position 1 is the capture id. The insert wraps it in nullif(?, 0), so an id of 0 gets a
        // fresh key.
        statement.bindLong(1, entity.id)
        // recordId links the capture to its detection_records row. fetchCapturesWithResults groups
        // captures under their records by this value.
        statement.bindLong(2, entity.recordId)
        // captureIndex widens from Int. getCapturesByRecordId and getCaptureDetectionCounts sort
        // on it, and getMaxCaptureIndex takes its largest value.
        statement.bindLong(3, entity.captureIndex.toLong())
        statement.bindText(4, entity.imagePath)
        statement.bindText(5, entity.thumbnailPath)
        // captureTime is bound as given, with no conversion.
        statement.bindLong(6, entity.captureTime)
        // The per-capture thresholds widen from Float to Double the same way as the record
        // thresholds.
        statement.bindDouble(7, entity.confidenceThreshold.toDouble())
        statement.bindDouble(8, entity.nmsThreshold.toDouble())
        // A null count binds NULL, so it stays distinct from 0 when read back.
        val _tmpUserCorrectedCount: Int? = entity.userCorrectedCount
        if (_tmpUserCorrectedCount == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _tmpUserCorrectedCount.toLong())
        }
        // A null note binds NULL rather than empty text.
        val _tmpUserNotes: String? = entity.userNotes
        if (_tmpUserNotes == null) {
            statement.bindNull(10)
        } else {
            statement.bindText(10, _tmpUserNotes)
        }
    }

    /**
     * Runs in a writable transaction (read-only false, transaction true) and returns the row id
     * SQLite reports for the insert. When record.id was 0, that is the key SQLite chose. A
     * conflict under OR ABORT throws out of this call instead of returning a value.
     */
    public override suspend fun insertRecord(record: DetectionRecord): Long =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _result = __insertAdapterOfDetectionRecord.insertAndReturnId(_connection, record)
            // The id is returned unchanged. Captures and results point at a record through
            // recordId, so this is the value their own inserts need.
            _result
        }

    /**
     * Takes the same write path as insertRecord for a single result row and returns that row's new
     * id.
     */
    public override suspend fun insertDetectionResult(result: DetectionResult): Long =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _result = __insertAdapterOfDetectionResult.insertAndReturnId(_connection, result)
            _result
        }

    /**
     * Inserts every element inside one transaction and returns their ids in list order, so three
     * results give three ids and the first id belongs to the first element. If one insert aborts,
     * the exception leaves this call and the transaction is rolled back, so none of the batch is
     * kept.
     */
    public override suspend fun insertDetectionResults(results: List<DetectionResult>): List<Long> =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _result = __insertAdapterOfDetectionResult.insertAndReturnIdsList(_connection, results)
            _result
        }

    /**
     * Inserts one capture in a write transaction and returns its row id. Its detection results
     * carry this value in captureId.
     */
    public override suspend fun insertCapture(capture: Capture): Long =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _result = __insertAdapterOfCapture.insertAndReturnId(_connection, capture)
            _result
        }

    /**
     * Deletes the detection_records row whose id equals record.id and returns the number of rows
     * removed. This statement touches only that table; in this class,
     * deleteDetectionResultsByRecordId is what removes a record's results.
     */
    public override suspend fun deleteRecord(record: DetectionRecord): Int =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            var _result = 0
            // The adapter's changed-row count is added to a total that starts at 0, so an id with
            // no row gives 0.
            _result += __deleteAdapterOfDetectionRecord.handle(_connection, record)
            _result
        }

    /**
     * Deletes the captures row that has capture.id and returns how many rows went. The capture's
     * results are not named by this statement.
     */
    public override suspend fun deleteCapture(capture: Capture): Int =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            var _result = 0
            // The count comes straight from the adapter's handle call.
            _result += __deleteAdapterOfCapture.handle(_connection, capture)
            _result
        }

    /**
     * Overwrites every column of the row whose id equals record.id and returns how many rows
     * changed. A result of 0 means no such row existed, and a constraint failure throws under OR
     * ABORT.
     */
    public override suspend fun updateRecord(record: DetectionRecord): Int =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            var _result = 0
            _result += __updateAdapterOfDetectionRecord.handle(_connection, record)
            _result
        }

    /**
     * Works like updateRecord for a capture: all ten columns are rewritten, and 0 comes back for
     * an unknown id.
     */
    public override suspend fun updateCapture(capture: Capture): Int =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            var _result = 0
            _result += __updateAdapterOfCapture.handle(_connection, capture)
            _result
        }

    /**
     * Runs read-only and outside a transaction, since one statement answers the question. Returns
     * the record with this id, or null when no row has it.
     */
    public override suspend fun getRecordById(id: Long): DetectionRecord? =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT * FROM detection_records WHERE id = ?"
            // use closes the prepared statement whether the mapping finishes or throws.
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // The only placeholder takes the id.
                _stmt.bindLong(_argIndex, id)
                // Positions are found by column name in the SELECT * result, so the table's
                // physical column order does not matter. If a column is missing,
                // getColumnIndexOrThrow fails before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Only the first step() is taken. A row builds the record; no row leaves the
                // result null.
                val _result: DetectionRecord?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    // The first image path and its thumbnail are read without an isNull test,
                    // matching their non-null String types in the entity.
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    // Nullable text is checked with isNull before getText, so SQL NULL becomes
                    // Kotlin null rather than being read as a value.
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    // REAL columns come back as Double and are narrowed to Float; values written
                    // from a Float come back exactly.
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    // Integer cells come back as Long and are narrowed with toInt(), which is
                    // exact for anything written from an Int.
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    // isConsistent is read into an Int? first, so a NULL can stay null before the
                    // Boolean conversion.
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    // Any non-zero integer reads as true, 0 as false and NULL as null. A stored 1
                    // gives true, and so would a stored 5.
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    // captureMode is read last and has no null branch.
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    // The arguments are positional and follow DetectionRecord's constructor order.
                    // Reordering the entity's parameters means reordering every such call in this
                    // class.
                    _result =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                } else {
                    // An unknown id yields null, not an exception.
                    _result = null
                }
                // The value of the use block becomes the value of performSuspending, and so the
                // method's result.
                _result
            }
        }

    /**
     * Returns a Flow that runs the query when collected and again after each write to
     * detection_records. Every run emits the whole list, newest first; an empty table emits an
     * empty list.
     */
    public override fun getAllRecords(): Flow<List<DetectionRecord>> {
        // The SQL text is made once per call of getAllRecords and reused by every run of the Flow.
        val _sql: String = "SELECT * FROM detection_records ORDER BY timestamp DESC"
        // false means the single SELECT runs without a transaction. The array names the one table
        // whose changes trigger a new emission, so writes that touch only captures or results do
        // not.
        return createFlow(
            __db,
            false,
            arrayOf("detection_records"),
        ) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                // Column positions are looked up again on each run of the query.
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Each emission gets a new list, so lists already emitted are not changed later.
                val _result: MutableList<DetectionRecord> = mutableListOf()
                // Steps until no row is left, mapping each row the same way getRecordById does.
                while (_stmt.step()) {
                    val _item: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _item =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    // Rows are appended in query order, which keeps the list newest first. Records
                    // with equal timestamps have no defined order among themselves.
                    _result.add(_item)
                }
                _result
            }
        }
    }

    /**
     * A one-shot, suspending variant of the newest-first list, cut to at most limit rows. SQLite
     * reads LIMIT 0 as no rows and a negative LIMIT as no limit, so limit = -1 returns every
     * record.
     */
    public override suspend fun getRecentRecords(limit: Int): List<DetectionRecord> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT * FROM detection_records ORDER BY timestamp DESC LIMIT ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // limit widens to Long for the LIMIT placeholder. With 5 and twelve records, the
                // five newest come back.
                _stmt.bindLong(_argIndex, limit.toLong())
                // Column lookups happen after binding and before the first step; the result
                // columns are fixed once the statement is prepared.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Rows are collected in the order SQLite returns them after sorting and limiting.
                val _result: MutableList<DetectionRecord> = mutableListOf()
                // Each record query in this class repeats the same column-to-field mapping, so a
                // new record column has to be read in every one of them.
                while (_stmt.step()) {
                    val _item: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _item =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    // Appended in timestamp-descending order.
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Returns records whose timestamp lies between the bounds, newest first. BETWEEN includes both
     * ends, so startTime 1000 and endTime 2000 return records stamped exactly 1000 or 2000. If
     * startTime is greater than endTime, no row qualifies and the list is empty.
     */
    public override suspend fun getRecordsByTimeRange(
        startTime: Long,
        endTime: Long,
    ): List<DetectionRecord> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT * FROM detection_records WHERE timestamp BETWEEN ? AND ? ORDER BY timestamp DESC"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // Position 1 is the lower bound.
                _stmt.bindLong(_argIndex, startTime)
                _argIndex = 2
                // Position 2 is the upper bound. Swapping the two arguments empties the result
                // rather than raising an error.
                _stmt.bindLong(_argIndex, endTime)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                val _result: MutableList<DetectionRecord> = mutableListOf()
                // Each matching row becomes one DetectionRecord.
                while (_stmt.step()) {
                    val _item: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _item =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    // Appended in newest-first order.
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Returns records whose userCorrectedCount holds any value, newest first. A count of 0
     * qualifies; only NULL is left out.
     */
    public override suspend fun getRecordsWithCorrections(): List<DetectionRecord> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String =
                "SELECT * FROM detection_records WHERE userCorrectedCount IS NOT NULL ORDER BY timestamp DESC"
            // Nothing is bound because the filter is fixed in the SQL, so the statement is stepped
            // straight away.
            _connection.prepare(_sql).use { _stmt ->
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                val _result: MutableList<DetectionRecord> = mutableListOf()
                // Uses the same record mapping as the other list queries.
                while (_stmt.step()) {
                    val _item: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _item =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Counts all rows in detection_records.
     */
    public override suspend fun getRecordCount(): Int =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT COUNT(*) FROM detection_records"
            _connection.prepare(_sql).use { _stmt ->
                val _result: Int
                // COUNT(*) always yields one row, holding 0 for an empty table; the else branch
                // also answers 0.
                if (_stmt.step()) {
                    val _tmp: Int
                    // The count comes back as a Long and is narrowed to Int.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            }
        }

    /**
     * Counts the same set of records that getRecordsWithCorrections lists, so the two agree when
     * no write happens between them.
     */
    public override suspend fun getCorrectionCount(): Int =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT COUNT(*) FROM detection_records WHERE userCorrectedCount IS NOT NULL"
            _connection.prepare(_sql).use { _stmt ->
                val _result: Int
                // COUNT again yields one row, so the first step decides the answer.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            }
        }

    /**
     * Returns results of one record whose detectionIndex is 1, highest confidence first. Rows with
     * index 2 or any other value are left out, and a record with no such rows gives an empty list.
     */
    public override suspend fun getFirstDetectionResults(recordId: Long): List<DetectionResult> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String =
                "SELECT * FROM detection_results WHERE recordId = ? AND detectionIndex = 1 ORDER BY confidence DESC"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // recordId fills the only placeholder; the 1 is fixed in the SQL text.
                _stmt.bindLong(_argIndex, recordId)
                // Positions are found by name in the SELECT * result of detection_results.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
                val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
                val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
                val _columnIndexOfBoundingBoxLeft: Int = getColumnIndexOrThrow(_stmt, "boundingBoxLeft")
                val _columnIndexOfBoundingBoxTop: Int = getColumnIndexOrThrow(_stmt, "boundingBoxTop")
                val _columnIndexOfBoundingBoxRight: Int = getColumnIndexOrThrow(_stmt, "boundingBoxRight")
                val _columnIndexOfBoundingBoxBottom: Int = getColumnIndexOrThrow(_stmt, "boundingBoxBottom")
                val _columnIndexOfDetectionIndex: Int = getColumnIndexOrThrow(_stmt, "detectionIndex")
                val _result: MutableList<DetectionResult> = mutableListOf()
                // One DetectionResult per row, in descending order of confidence.
                while (_stmt.step()) {
                    val _item: DetectionResult
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureId: Long
                    _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
                    val _tmpClassName: String
                    _tmpClassName = _stmt.getText(_columnIndexOfClassName)
                    val _tmpConfidence: Float
                    // confidence is REAL in storage and narrowed back to Float.
                    _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
                    val _tmpBoundingBoxLeft: Int
                    // Box edges come back as Long and are narrowed to Int.
                    _tmpBoundingBoxLeft = _stmt.getLong(_columnIndexOfBoundingBoxLeft).toInt()
                    val _tmpBoundingBoxTop: Int
                    _tmpBoundingBoxTop = _stmt.getLong(_columnIndexOfBoundingBoxTop).toInt()
                    val _tmpBoundingBoxRight: Int
                    _tmpBoundingBoxRight = _stmt.getLong(_columnIndexOfBoundingBoxRight).toInt()
                    val _tmpBoundingBoxBottom: Int
                    _tmpBoundingBoxBottom = _stmt.getLong(_columnIndexOfBoundingBoxBottom).toInt()
                    val _tmpDetectionIndex: Int
                    _tmpDetectionIndex = _stmt.getLong(_columnIndexOfDetectionIndex).toInt()
                    // The arguments are positional and follow DetectionResult's constructor order,
                    // the same order in which the insert adapter binds its columns.
                    _item =
                        DetectionResult(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureId,
                            _tmpClassName,
                            _tmpConfidence,
                            _tmpBoundingBoxLeft,
                            _tmpBoundingBoxTop,
                            _tmpBoundingBoxRight,
                            _tmpBoundingBoxBottom,
                            _tmpDetectionIndex,
                        )
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Mirrors getFirstDetectionResults for detectionIndex 2: same columns and same ordering by
     * confidence, and an empty list when the record has no rows with index 2.
     */
    public override suspend fun getSecondDetectionResults(recordId: Long): List<DetectionResult> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String =
                "SELECT * FROM detection_results WHERE recordId = ? AND detectionIndex = 2 ORDER BY confidence DESC"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // The record id is the only bound value; the 2 is part of the SQL text.
                _stmt.bindLong(_argIndex, recordId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
                val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
                val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
                val _columnIndexOfBoundingBoxLeft: Int = getColumnIndexOrThrow(_stmt, "boundingBoxLeft")
                val _columnIndexOfBoundingBoxTop: Int = getColumnIndexOrThrow(_stmt, "boundingBoxTop")
                val _columnIndexOfBoundingBoxRight: Int = getColumnIndexOrThrow(_stmt, "boundingBoxRight")
                val _columnIndexOfBoundingBoxBottom: Int = getColumnIndexOrThrow(_stmt, "boundingBoxBottom")
                val _columnIndexOfDetectionIndex: Int = getColumnIndexOrThrow(_stmt, "detectionIndex")
                val _result: MutableList<DetectionResult> = mutableListOf()
                // Rows arrive highest confidence first and keep that order.
                while (_stmt.step()) {
                    val _item: DetectionResult
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureId: Long
                    _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
                    val _tmpClassName: String
                    _tmpClassName = _stmt.getText(_columnIndexOfClassName)
                    val _tmpConfidence: Float
                    _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
                    val _tmpBoundingBoxLeft: Int
                    _tmpBoundingBoxLeft = _stmt.getLong(_columnIndexOfBoundingBoxLeft).toInt()
                    val _tmpBoundingBoxTop: Int
                    _tmpBoundingBoxTop = _stmt.getLong(_columnIndexOfBoundingBoxTop).toInt()
                    val _tmpBoundingBoxRight: Int
                    _tmpBoundingBoxRight = _stmt.getLong(_columnIndexOfBoundingBoxRight).toInt()
                    val _tmpBoundingBoxBottom: Int
                    _tmpBoundingBoxBottom = _stmt.getLong(_columnIndexOfBoundingBoxBottom).toInt()
                    val _tmpDetectionIndex: Int
                    _tmpDetectionIndex = _stmt.getLong(_columnIndexOfDetectionIndex).toInt()
                    _item =
                        DetectionResult(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureId,
                            _tmpClassName,
                            _tmpConfidence,
                            _tmpBoundingBoxLeft,
                            _tmpBoundingBoxTop,
                            _tmpBoundingBoxRight,
                            _tmpBoundingBoxBottom,
                            _tmpDetectionIndex,
                        )
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Returns all results of one record, sorted by detectionIndex ascending and by confidence
     * descending within each index. Rows (index 2, 0.9), (1, 0.4) and (1, 0.7) come out as (1,
     * 0.7), (1, 0.4), (2, 0.9).
     */
    public override suspend fun getAllDetectionResults(recordId: Long): List<DetectionResult> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String =
                "SELECT * FROM detection_results WHERE recordId = ? ORDER BY detectionIndex, confidence DESC"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // Only recordId is bound and detectionIndex is not filtered, so every index value
                // is included.
                _stmt.bindLong(_argIndex, recordId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
                val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
                val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
                val _columnIndexOfBoundingBoxLeft: Int = getColumnIndexOrThrow(_stmt, "boundingBoxLeft")
                val _columnIndexOfBoundingBoxTop: Int = getColumnIndexOrThrow(_stmt, "boundingBoxTop")
                val _columnIndexOfBoundingBoxRight: Int = getColumnIndexOrThrow(_stmt, "boundingBoxRight")
                val _columnIndexOfBoundingBoxBottom: Int = getColumnIndexOrThrow(_stmt, "boundingBoxBottom")
                val _columnIndexOfDetectionIndex: Int = getColumnIndexOrThrow(_stmt, "detectionIndex")
                val _result: MutableList<DetectionResult> = mutableListOf()
                // The list keeps the two-level sort order of the SQL.
                while (_stmt.step()) {
                    val _item: DetectionResult
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureId: Long
                    _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
                    val _tmpClassName: String
                    _tmpClassName = _stmt.getText(_columnIndexOfClassName)
                    val _tmpConfidence: Float
                    _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
                    val _tmpBoundingBoxLeft: Int
                    _tmpBoundingBoxLeft = _stmt.getLong(_columnIndexOfBoundingBoxLeft).toInt()
                    val _tmpBoundingBoxTop: Int
                    _tmpBoundingBoxTop = _stmt.getLong(_columnIndexOfBoundingBoxTop).toInt()
                    val _tmpBoundingBoxRight: Int
                    _tmpBoundingBoxRight = _stmt.getLong(_columnIndexOfBoundingBoxRight).toInt()
                    val _tmpBoundingBoxBottom: Int
                    _tmpBoundingBoxBottom = _stmt.getLong(_columnIndexOfBoundingBoxBottom).toInt()
                    val _tmpDetectionIndex: Int
                    _tmpDetectionIndex = _stmt.getLong(_columnIndexOfDetectionIndex).toInt()
                    _item =
                        DetectionResult(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureId,
                            _tmpClassName,
                            _tmpConfidence,
                            _tmpBoundingBoxLeft,
                            _tmpBoundingBoxTop,
                            _tmpBoundingBoxRight,
                            _tmpBoundingBoxBottom,
                            _tmpDetectionIndex,
                        )
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Counts result rows that carry this recordId, whatever their captureId.
     * getTotalDetectionCount counts through the captures table instead, so the two can differ when
     * a result's captureId matches none of the record's captures.
     */
    public override suspend fun getDetectionResultCount(recordId: Long): Int =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT COUNT(*) FROM detection_results WHERE recordId = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, recordId)
                val _result: Int
                // COUNT returns one row, holding 0 for a record with no results.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            }
        }

    /**
     * Returns the record's single highest-confidence result across every detectionIndex, or null
     * when it has none. Among rows with equal confidence, the SQL does not fix which one wins.
     */
    public override suspend fun getHighestConfidenceResult(recordId: Long): DetectionResult? =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String =
                "SELECT * FROM detection_results WHERE recordId = ? ORDER BY confidence DESC LIMIT 1"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // The one bound value is the record id; LIMIT 1 is literal.
                _stmt.bindLong(_argIndex, recordId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
                val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
                val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
                val _columnIndexOfBoundingBoxLeft: Int = getColumnIndexOrThrow(_stmt, "boundingBoxLeft")
                val _columnIndexOfBoundingBoxTop: Int = getColumnIndexOrThrow(_stmt, "boundingBoxTop")
                val _columnIndexOfBoundingBoxRight: Int = getColumnIndexOrThrow(_stmt, "boundingBoxRight")
                val _columnIndexOfBoundingBoxBottom: Int = getColumnIndexOrThrow(_stmt, "boundingBoxBottom")
                val _columnIndexOfDetectionIndex: Int = getColumnIndexOrThrow(_stmt, "detectionIndex")
                // At most one row exists after LIMIT 1, so one step() is enough.
                val _result: DetectionResult?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureId: Long
                    _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
                    val _tmpClassName: String
                    _tmpClassName = _stmt.getText(_columnIndexOfClassName)
                    val _tmpConfidence: Float
                    _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
                    val _tmpBoundingBoxLeft: Int
                    _tmpBoundingBoxLeft = _stmt.getLong(_columnIndexOfBoundingBoxLeft).toInt()
                    val _tmpBoundingBoxTop: Int
                    _tmpBoundingBoxTop = _stmt.getLong(_columnIndexOfBoundingBoxTop).toInt()
                    val _tmpBoundingBoxRight: Int
                    _tmpBoundingBoxRight = _stmt.getLong(_columnIndexOfBoundingBoxRight).toInt()
                    val _tmpBoundingBoxBottom: Int
                    _tmpBoundingBoxBottom = _stmt.getLong(_columnIndexOfBoundingBoxBottom).toInt()
                    val _tmpDetectionIndex: Int
                    _tmpDetectionIndex = _stmt.getLong(_columnIndexOfDetectionIndex).toInt()
                    _result =
                        DetectionResult(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureId,
                            _tmpClassName,
                            _tmpConfidence,
                            _tmpBoundingBoxLeft,
                            _tmpBoundingBoxTop,
                            _tmpBoundingBoxRight,
                            _tmpBoundingBoxBottom,
                            _tmpDetectionIndex,
                        )
                } else {
                    // A record with no results gives null.
                    _result = null
                }
                _result
            }
        }

    /**
     * Runs read-only but inside a transaction (third argument true), so the record query and the
     * follow-up results query read the same database state. Returns the record with all its
     * results attached, or null for an unknown id.
     */
    public override suspend fun getRecordWithResults(recordId: Long): RecordWithResults? =
        performSuspending(
            __db,
            true,
            true,
        ) { _connection ->
            val _sql: String = "SELECT * FROM detection_records WHERE id = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // Bound once. It stays bound across the reset below, so both passes select the
                // same row.
                _stmt.bindLong(_argIndex, recordId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Maps each record id to a list that starts empty and is filled by
                // fetchResultsByRecordId. A record with no results therefore ends with an empty
                // list rather than a missing entry.
                val _collectionResults: LongSparseArray<MutableList<DetectionResult>> =
                    LongSparseArray<MutableList<DetectionResult>>()
                // The first pass reads only ids. With WHERE id = ?, every row carries the bound
                // id, so the map holds at most one key.
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfId)
                    // containsKey stops a repeated id from replacing a list that is already
                    // registered.
                    if (!_collectionResults.containsKey(_tmpKey)) {
                        _collectionResults.put(_tmpKey, mutableListOf<DetectionResult>())
                    }
                }
                // reset rewinds the statement so the next step() starts at the first row again.
                // SQLite keeps the bound id through a reset, so the query does not need rebinding.
                _stmt.reset()
                // Must run between the passes, because the second pass takes lists out of the map
                // and expects them already filled.
                fetchResultsByRecordId(_connection, _collectionResults)
                // This step() reads again the row the first pass saw, this time to build the
                // object.
                val _result: RecordWithResults?
                if (_stmt.step()) {
                    val _tmpRecord: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _tmpRecord =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    // The results list is looked up by the record's id.
                    val _tmpResultsCollection: MutableList<DetectionResult>
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
                    // checkNotNull holds because the first pass registered every id this statement
                    // returns. It would throw only if the two passes saw different rows.
                    _tmpResultsCollection = checkNotNull(_collectionResults.get(_tmpKey_1))
                    // The record is paired with the same list object the fetch helper filled.
                    _result =
                        RecordWithResults(
                            _tmpRecord,
                            _tmpResultsCollection,
                        )
                } else {
                    // For an unknown id the map stayed empty, the fetch helper returned at once,
                    // and the result is null.
                    _result = null
                }
                _result
            }
        }

    /**
     * A Flow of every record, newest first, each with all its detection results. It runs again
     * whenever detection_records or detection_results changes.
     */
    public override fun getAllRecordsWithResults(): Flow<List<RecordWithResults>> {
        // Shared by both passes of every run.
        val _sql: String = "SELECT * FROM detection_records ORDER BY timestamp DESC"
        // true runs each emission's two queries in one transaction, so parents and children match.
        // captures is not listed, so writes to it alone cause no new emission.
        return createFlow(
            __db,
            true,
            arrayOf("detection_results", "detection_records"),
        ) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Holds one empty list per record id. With N records, the results query binds N
                // ids, and the fetch helper splits them into chunks once N passes 999.
                val _collectionResults: LongSparseArray<MutableList<DetectionResult>> =
                    LongSparseArray<MutableList<DetectionResult>>()
                // The first pass registers every record id.
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfId)
                    if (!_collectionResults.containsKey(_tmpKey)) {
                        _collectionResults.put(_tmpKey, mutableListOf<DetectionResult>())
                    }
                }
                // Rewinds so the second pass sees the same rows in the same order.
                _stmt.reset()
                // Fills all the lists with one IN query per chunk, rather than one query per
                // record.
                fetchResultsByRecordId(_connection, _collectionResults)
                val _result: MutableList<RecordWithResults> = mutableListOf()
                // The second pass builds each record and pairs it with its list.
                while (_stmt.step()) {
                    val _item: RecordWithResults
                    val _tmpRecord: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _tmpRecord =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    val _tmpResultsCollection: MutableList<DetectionResult>
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
                    // Every id seen here was registered in the first pass, so the lookup finds a
                    // list.
                    _tmpResultsCollection = checkNotNull(_collectionResults.get(_tmpKey_1))
                    _item =
                        RecordWithResults(
                            _tmpRecord,
                            _tmpResultsCollection,
                        )
                    // Kept in newest-first order.
                    _result.add(_item)
                }
                _result
            }
        }
    }

    /**
     * Returns the captures of one record in ascending captureIndex order, without their results.
     * The list is empty when the record has none.
     */
    public override suspend fun getCapturesByRecordId(recordId: Long): List<Capture> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT * FROM captures WHERE recordId = ? ORDER BY captureIndex"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // recordId fills the only placeholder.
                _stmt.bindLong(_argIndex, recordId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureIndex: Int = getColumnIndexOrThrow(_stmt, "captureIndex")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfCaptureTime: Int = getColumnIndexOrThrow(_stmt, "captureTime")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _result: MutableList<Capture> = mutableListOf()
                // One Capture per row, in ascending index order.
                while (_stmt.step()) {
                    val _item: Capture
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureIndex: Int
                    // captureIndex comes back as Long and is narrowed to Int.
                    _tmpCaptureIndex = _stmt.getLong(_columnIndexOfCaptureIndex).toInt()
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpCaptureTime: Long
                    // captureTime is read as the raw Long it was written as.
                    _tmpCaptureTime = _stmt.getLong(_columnIndexOfCaptureTime)
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    // A NULL count becomes null, kept apart from 0.
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    // The arguments are positional and follow Capture's constructor order, which
                    // bindCaptureColumns also follows.
                    _item =
                        Capture(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureIndex,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpCaptureTime,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                        )
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Returns one capture by its id, or null when no row has it.
     */
    public override suspend fun getCaptureById(captureId: Long): Capture? =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT * FROM captures WHERE id = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // captureId fills the only placeholder.
                _stmt.bindLong(_argIndex, captureId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureIndex: Int = getColumnIndexOrThrow(_stmt, "captureIndex")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfCaptureTime: Int = getColumnIndexOrThrow(_stmt, "captureTime")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                // Only the first row is read.
                val _result: Capture?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureIndex: Int
                    _tmpCaptureIndex = _stmt.getLong(_columnIndexOfCaptureIndex).toInt()
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpCaptureTime: Long
                    _tmpCaptureTime = _stmt.getLong(_columnIndexOfCaptureTime)
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    _result =
                        Capture(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureIndex,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpCaptureTime,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                        )
                } else {
                    // An unknown id yields null.
                    _result = null
                }
                _result
            }
        }

    /**
     * The Flow version of getCapturesByRecordId. It queries again after any write to captures,
     * including writes that concern other records, and emits the full list each time.
     */
    public override fun getCapturesByRecordIdFlow(recordId: Long): Flow<List<Capture>> {
        // Made once; each run prepares it afresh.
        val _sql: String = "SELECT * FROM captures WHERE recordId = ? ORDER BY captureIndex"
        // No transaction for the single SELECT. Only captures is watched, so changes to detection
        // results do not cause an emission.
        return createFlow(
            __db,
            false,
            arrayOf("captures"),
        ) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // recordId is captured by the lambda and bound again on every run.
                _stmt.bindLong(_argIndex, recordId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureIndex: Int = getColumnIndexOrThrow(_stmt, "captureIndex")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfCaptureTime: Int = getColumnIndexOrThrow(_stmt, "captureTime")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _result: MutableList<Capture> = mutableListOf()
                // Uses the same capture mapping as getCapturesByRecordId.
                while (_stmt.step()) {
                    val _item: Capture
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureIndex: Int
                    _tmpCaptureIndex = _stmt.getLong(_columnIndexOfCaptureIndex).toInt()
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpCaptureTime: Long
                    _tmpCaptureTime = _stmt.getLong(_columnIndexOfCaptureTime)
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    _item =
                        Capture(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureIndex,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpCaptureTime,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                        )
                    _result.add(_item)
                }
                _result
            }
        }
    }

    /**
     * Counts the captures that point at the record; an id with none gives 0.
     */
    public override suspend fun getCaptureCount(recordId: Long): Int =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT COUNT(*) FROM captures WHERE recordId = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, recordId)
                val _result: Int
                // COUNT yields one row, so this branch runs whenever the query succeeds.
                if (_stmt.step()) {
                    val _tmp: Int
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            }
        }

    /**
     * Returns the largest captureIndex among the record's captures. MAX over no rows still returns
     * one row holding NULL, so a record without captures gives null rather than 0. With indexes 0,
     * 1 and 3, the result is 3.
     */
    public override suspend fun getMaxCaptureIndex(recordId: Long): Int? =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT MAX(captureIndex) FROM captures WHERE recordId = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, recordId)
                val _result: Int?
                if (_stmt.step()) {
                    // The isNull test separates a record without captures from one whose highest
                    // index is a real number.
                    if (_stmt.isNull(0)) {
                        _result = null
                    } else {
                        val _tmp: Int
                        _tmp = _stmt.getLong(0).toInt()
                        _result = _tmp
                    }
                } else {
                    // Also null when no row comes back at all.
                    _result = null
                }
                _result
            }
        }

    /**
     * Returns the results of one capture, or an empty list for an unknown capture id. The SQL has
     * no ORDER BY, so the order is whatever SQLite returns.
     */
    public override suspend fun getDetectionResultsByCaptureId(captureId: Long): List<DetectionResult> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String = "SELECT * FROM detection_results WHERE captureId = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // captureId fills the only placeholder.
                _stmt.bindLong(_argIndex, captureId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
                val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
                val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
                val _columnIndexOfBoundingBoxLeft: Int = getColumnIndexOrThrow(_stmt, "boundingBoxLeft")
                val _columnIndexOfBoundingBoxTop: Int = getColumnIndexOrThrow(_stmt, "boundingBoxTop")
                val _columnIndexOfBoundingBoxRight: Int = getColumnIndexOrThrow(_stmt, "boundingBoxRight")
                val _columnIndexOfBoundingBoxBottom: Int = getColumnIndexOrThrow(_stmt, "boundingBoxBottom")
                val _columnIndexOfDetectionIndex: Int = getColumnIndexOrThrow(_stmt, "detectionIndex")
                val _result: MutableList<DetectionResult> = mutableListOf()
                // Each row becomes one DetectionResult.
                while (_stmt.step()) {
                    val _item: DetectionResult
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureId: Long
                    _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
                    val _tmpClassName: String
                    _tmpClassName = _stmt.getText(_columnIndexOfClassName)
                    val _tmpConfidence: Float
                    _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
                    val _tmpBoundingBoxLeft: Int
                    _tmpBoundingBoxLeft = _stmt.getLong(_columnIndexOfBoundingBoxLeft).toInt()
                    val _tmpBoundingBoxTop: Int
                    _tmpBoundingBoxTop = _stmt.getLong(_columnIndexOfBoundingBoxTop).toInt()
                    val _tmpBoundingBoxRight: Int
                    _tmpBoundingBoxRight = _stmt.getLong(_columnIndexOfBoundingBoxRight).toInt()
                    val _tmpBoundingBoxBottom: Int
                    _tmpBoundingBoxBottom = _stmt.getLong(_columnIndexOfBoundingBoxBottom).toInt()
                    val _tmpDetectionIndex: Int
                    _tmpDetectionIndex = _stmt.getLong(_columnIndexOfDetectionIndex).toInt()
                    _item =
                        DetectionResult(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureId,
                            _tmpClassName,
                            _tmpConfidence,
                            _tmpBoundingBoxLeft,
                            _tmpBoundingBoxTop,
                            _tmpBoundingBoxRight,
                            _tmpBoundingBoxBottom,
                            _tmpDetectionIndex,
                        )
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * The Flow form of getDetectionResultsByCaptureId. It runs again after any write to
     * detection_results, not only writes to this capture's rows, and emits the whole list each
     * time.
     */
    public override fun getDetectionResultsByCaptureIdFlow(captureId: Long): Flow<List<DetectionResult>> {
        val _sql: String = "SELECT * FROM detection_results WHERE captureId = ?"
        // No transaction; only detection_results is watched.
        return createFlow(
            __db,
            false,
            arrayOf("detection_results"),
        ) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // captureId is bound again on every run of the Flow.
                _stmt.bindLong(_argIndex, captureId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
                val _columnIndexOfCaptureId: Int = getColumnIndexOrThrow(_stmt, "captureId")
                val _columnIndexOfClassName: Int = getColumnIndexOrThrow(_stmt, "className")
                val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
                val _columnIndexOfBoundingBoxLeft: Int = getColumnIndexOrThrow(_stmt, "boundingBoxLeft")
                val _columnIndexOfBoundingBoxTop: Int = getColumnIndexOrThrow(_stmt, "boundingBoxTop")
                val _columnIndexOfBoundingBoxRight: Int = getColumnIndexOrThrow(_stmt, "boundingBoxRight")
                val _columnIndexOfBoundingBoxBottom: Int = getColumnIndexOrThrow(_stmt, "boundingBoxBottom")
                val _columnIndexOfDetectionIndex: Int = getColumnIndexOrThrow(_stmt, "detectionIndex")
                val _result: MutableList<DetectionResult> = mutableListOf()
                while (_stmt.step()) {
                    val _item: DetectionResult
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureId: Long
                    _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
                    val _tmpClassName: String
                    _tmpClassName = _stmt.getText(_columnIndexOfClassName)
                    val _tmpConfidence: Float
                    _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
                    val _tmpBoundingBoxLeft: Int
                    _tmpBoundingBoxLeft = _stmt.getLong(_columnIndexOfBoundingBoxLeft).toInt()
                    val _tmpBoundingBoxTop: Int
                    _tmpBoundingBoxTop = _stmt.getLong(_columnIndexOfBoundingBoxTop).toInt()
                    val _tmpBoundingBoxRight: Int
                    _tmpBoundingBoxRight = _stmt.getLong(_columnIndexOfBoundingBoxRight).toInt()
                    val _tmpBoundingBoxBottom: Int
                    _tmpBoundingBoxBottom = _stmt.getLong(_columnIndexOfBoundingBoxBottom).toInt()
                    val _tmpDetectionIndex: Int
                    _tmpDetectionIndex = _stmt.getLong(_columnIndexOfDetectionIndex).toInt()
                    _item =
                        DetectionResult(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureId,
                            _tmpClassName,
                            _tmpConfidence,
                            _tmpBoundingBoxLeft,
                            _tmpBoundingBoxTop,
                            _tmpBoundingBoxRight,
                            _tmpBoundingBoxBottom,
                            _tmpDetectionIndex,
                        )
                    _result.add(_item)
                }
                _result
            }
        }
    }

    /**
     * Adds up, over the record's captures, how many results point at each one; captures holding 3
     * and 2 results give 5. Results whose captureId names no capture of this record are not
     * counted, unlike in getDetectionResultCount.
     */
    public override suspend fun getTotalDetectionCount(recordId: Long): Int =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String =
                """
                
                SELECT COALESCE(SUM(
                    (SELECT COUNT(*) FROM detection_results dr WHERE dr.captureId = c.id)
                ), 0) FROM captures c WHERE c.recordId = ?
            
            """.trimIndent()
            // SUM over a record without captures yields NULL. COALESCE replaces it with 0, so the
            // single row always holds an integer.
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // recordId fills the only placeholder, which sits in the outer WHERE.
                _stmt.bindLong(_argIndex, recordId)
                val _result: Int
                if (_stmt.step()) {
                    val _tmp: Int
                    // The Long total is narrowed to Int.
                    _tmp = _stmt.getLong(0).toInt()
                    _result = _tmp
                } else {
                    _result = 0
                }
                _result
            }
        }

    /**
     * Returns one CaptureCount per capture of the record, in captureIndex order, pairing the index
     * with the number of results that point at that capture. COUNT over no rows gives 0, so
     * captures 0 and 1 holding 4 and 0 results yield (0, 4) then (1, 0).
     */
    public override suspend fun getCaptureDetectionCounts(recordId: Long): List<CaptureCount> =
        performSuspending(
            __db,
            true,
            false,
        ) { _connection ->
            val _sql: String =
                """
                
                SELECT c.captureIndex, 
                       (SELECT COUNT(*) FROM detection_results dr WHERE dr.captureId = c.id) as count
                FROM captures c 
                WHERE c.recordId = ?
                ORDER BY c.captureIndex
            
            """.trimIndent()
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // recordId fills the placeholder in the outer WHERE; the subquery is tied to each
                // capture through c.id.
                _stmt.bindLong(_argIndex, recordId)
                // Positions are fixed by the SELECT list: captureIndex first, the aliased count
                // second. Reordering that list means changing these two constants.
                val _columnIndexOfCaptureIndex: Int = 0
                val _columnIndexOfCount: Int = 1
                val _result: MutableList<CaptureCount> = mutableListOf()
                // One row per capture, including captures that have no results.
                while (_stmt.step()) {
                    val _item: CaptureCount
                    val _tmpCaptureIndex: Int
                    _tmpCaptureIndex = _stmt.getLong(_columnIndexOfCaptureIndex).toInt()
                    val _tmpDetectionCount: Int
                    _tmpDetectionCount = _stmt.getLong(_columnIndexOfCount).toInt()
                    // CaptureCount takes the index first and the count second.
                    _item =
                        CaptureCount(
                            _tmpCaptureIndex,
                            _tmpDetectionCount,
                        )
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Returns one record with its captures and each capture's results, read inside one read-only
     * transaction through three queries: the record, its captures, then their results. Null for an
     * unknown id.
     */
    public override suspend fun getRecordWithCaptures(recordId: Long): RecordWithCaptures? =
        performSuspending(
            __db,
            true,
            true,
        ) { _connection ->
            val _sql: String = "SELECT * FROM detection_records WHERE id = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // Stays bound across the reset, so the second pass selects the same row.
                _stmt.bindLong(_argIndex, recordId)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Maps the record id to an empty list of captures. fetchCapturesWithResults fills
                // it with captures that already carry their results.
                val _collectionCaptures: LongSparseArray<MutableList<CaptureWithResults>> =
                    LongSparseArray<MutableList<CaptureWithResults>>()
                // The first pass collects the one possible id.
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfId)
                    if (!_collectionCaptures.containsKey(_tmpKey)) {
                        _collectionCaptures.put(_tmpKey, mutableListOf<CaptureWithResults>())
                    }
                }
                // Rewinds for the second pass.
                _stmt.reset()
                // Runs the captures query, and inside it the results query, before any
                // RecordWithCaptures is built.
                fetchCapturesWithResults(_connection, _collectionCaptures)
                // The second step() reads the record itself; no row means null.
                val _result: RecordWithCaptures?
                if (_stmt.step()) {
                    val _tmpRecord: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _tmpRecord =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    val _tmpCapturesCollection: MutableList<CaptureWithResults>
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
                    // The first pass registered this id, so checkNotNull finds the list.
                    _tmpCapturesCollection = checkNotNull(_collectionCaptures.get(_tmpKey_1))
                    // A record without captures still gets an empty list.
                    _result =
                        RecordWithCaptures(
                            _tmpRecord,
                            _tmpCapturesCollection,
                        )
                } else {
                    // Null when the id is unknown.
                    _result = null
                }
                _result
            }
        }

    /**
     * A Flow of all records, newest first, with their captures and those captures' results nested
     * inside. A write to any of the three listed tables runs all three levels again and emits the
     * complete structure.
     */
    public override fun getAllRecordsWithCaptures(): Flow<List<RecordWithCaptures>> {
        val _sql: String = "SELECT * FROM detection_records ORDER BY timestamp DESC"
        // true keeps the three nested queries of each run inside one transaction, so the levels
        // match one another.
        return createFlow(
            __db,
            true,
            arrayOf(
                "detection_results",
                "captures",
                "detection_records",
            ),
        ) { _connection ->
            _connection.prepare(_sql).use { _stmt ->
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Holds one empty list per record id, to be filled with captures grouped by
                // recordId.
                val _collectionCaptures: LongSparseArray<MutableList<CaptureWithResults>> =
                    LongSparseArray<MutableList<CaptureWithResults>>()
                // The first pass covers every record.
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfId)
                    if (!_collectionCaptures.containsKey(_tmpKey)) {
                        _collectionCaptures.put(_tmpKey, mutableListOf<CaptureWithResults>())
                    }
                }
                // Rewinds to walk the records again.
                _stmt.reset()
                // Loads captures for all records at once, then their results, splitting into
                // chunks past 999 keys at each level.
                fetchCapturesWithResults(_connection, _collectionCaptures)
                val _result: MutableList<RecordWithCaptures> = mutableListOf()
                // The second pass builds the records in newest-first order.
                while (_stmt.step()) {
                    val _item: RecordWithCaptures
                    val _tmpRecord: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _tmpRecord =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    val _tmpCapturesCollection: MutableList<CaptureWithResults>
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
                    // Registered in the first pass, so the lookup cannot miss.
                    _tmpCapturesCollection = checkNotNull(_collectionCaptures.get(_tmpKey_1))
                    _item =
                        RecordWithCaptures(
                            _tmpRecord,
                            _tmpCapturesCollection,
                        )
                    // Appended in newest-first order.
                    _result.add(_item)
                }
                _result
            }
        }
    }

    /**
     * Returns records whose id, taken as text, contains query, or whose userNotes contain it,
     * newest first, each with its captures and results. Query 12 matches ids 12, 112 and 120, and
     * any note with 12 in it. LIKE ignores ASCII letter case, and % or _ inside query act as
     * wildcards because they are not escaped.
     */
    public override suspend fun searchRecordsWithCaptures(query: String): List<RecordWithCaptures> =
        performSuspending(
            __db,
            true,
            true,
        ) { _connection ->
            val _sql: String =
                """
                
                SELECT * FROM detection_records 
                WHERE id LIKE '%' || ? || '%' 
                OR userNotes LIKE '%' || ? || '%'
                ORDER BY timestamp DESC
            
            """.trimIndent()
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // The first placeholder tests the id.
                _stmt.bindText(_argIndex, query)
                _argIndex = 2
                // The second placeholder tests userNotes. A record with NULL notes can match only
                // through its id.
                _stmt.bindText(_argIndex, query)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Keyed by the id of each matching record.
                val _collectionCaptures: LongSparseArray<MutableList<CaptureWithResults>> =
                    LongSparseArray<MutableList<CaptureWithResults>>()
                // The first pass registers every match.
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfId)
                    if (!_collectionCaptures.containsKey(_tmpKey)) {
                        _collectionCaptures.put(_tmpKey, mutableListOf<CaptureWithResults>())
                    }
                }
                // Rewinds; both bound query texts stay in place.
                _stmt.reset()
                // Loads the nested captures and results for all matches.
                fetchCapturesWithResults(_connection, _collectionCaptures)
                val _result: MutableList<RecordWithCaptures> = mutableListOf()
                // The second pass builds each match in timestamp order.
                while (_stmt.step()) {
                    val _item: RecordWithCaptures
                    val _tmpRecord: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _tmpRecord =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    val _tmpCapturesCollection: MutableList<CaptureWithResults>
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
                    // The list registered in the first pass.
                    _tmpCapturesCollection = checkNotNull(_collectionCaptures.get(_tmpKey_1))
                    _item =
                        RecordWithCaptures(
                            _tmpRecord,
                            _tmpCapturesCollection,
                        )
                    // Newest first.
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Returns records in an inclusive timestamp range, newest first, as getRecordsByTimeRange
     * does, but with captures and their results attached and everything read in one read-only
     * transaction.
     */
    public override suspend fun getRecordsByDateRangeWithCaptures(
        startDate: Long,
        endDate: Long,
    ): List<RecordWithCaptures> =
        performSuspending(
            __db,
            true,
            true,
        ) { _connection ->
            val _sql: String =
                """
                
                SELECT * FROM detection_records 
                WHERE timestamp BETWEEN ? AND ? 
                ORDER BY timestamp DESC
            
            """.trimIndent()
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // Lower bound, inclusive.
                _stmt.bindLong(_argIndex, startDate)
                _argIndex = 2
                // Upper bound, inclusive. A lower bound above it gives an empty list.
                _stmt.bindLong(_argIndex, endDate)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
                val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
                val _columnIndexOfThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "thumbnailPath")
                val _columnIndexOfSecondImagePath: Int = getColumnIndexOrThrow(_stmt, "secondImagePath")
                val _columnIndexOfSecondThumbnailPath: Int = getColumnIndexOrThrow(_stmt, "secondThumbnailPath")
                val _columnIndexOfConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "confidenceThreshold")
                val _columnIndexOfNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "nmsThreshold")
                val _columnIndexOfFirstConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "firstConfidenceThreshold")
                val _columnIndexOfFirstNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "firstNmsThreshold")
                val _columnIndexOfSecondConfidenceThreshold: Int = getColumnIndexOrThrow(_stmt, "secondConfidenceThreshold")
                val _columnIndexOfSecondNmsThreshold: Int = getColumnIndexOrThrow(_stmt, "secondNmsThreshold")
                val _columnIndexOfComparisonDifference: Int = getColumnIndexOrThrow(_stmt, "comparisonDifference")
                val _columnIndexOfIsConsistent: Int = getColumnIndexOrThrow(_stmt, "isConsistent")
                val _columnIndexOfUserCorrectedCount: Int = getColumnIndexOrThrow(_stmt, "userCorrectedCount")
                val _columnIndexOfUserNotes: Int = getColumnIndexOrThrow(_stmt, "userNotes")
                val _columnIndexOfCaptureMode: Int = getColumnIndexOrThrow(_stmt, "captureMode")
                // Holds one empty list per record in the range.
                val _collectionCaptures: LongSparseArray<MutableList<CaptureWithResults>> =
                    LongSparseArray<MutableList<CaptureWithResults>>()
                // First pass.
                while (_stmt.step()) {
                    val _tmpKey: Long
                    _tmpKey = _stmt.getLong(_columnIndexOfId)
                    if (!_collectionCaptures.containsKey(_tmpKey)) {
                        _collectionCaptures.put(_tmpKey, mutableListOf<CaptureWithResults>())
                    }
                }
                // Rewinds; the two bounds stay bound.
                _stmt.reset()
                // Fills the lists before the second pass reads them.
                fetchCapturesWithResults(_connection, _collectionCaptures)
                val _result: MutableList<RecordWithCaptures> = mutableListOf()
                // Second pass.
                while (_stmt.step()) {
                    val _item: RecordWithCaptures
                    val _tmpRecord: DetectionRecord
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpTimestamp: Long
                    _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpSecondImagePath: String?
                    if (_stmt.isNull(_columnIndexOfSecondImagePath)) {
                        _tmpSecondImagePath = null
                    } else {
                        _tmpSecondImagePath = _stmt.getText(_columnIndexOfSecondImagePath)
                    }
                    val _tmpSecondThumbnailPath: String?
                    if (_stmt.isNull(_columnIndexOfSecondThumbnailPath)) {
                        _tmpSecondThumbnailPath = null
                    } else {
                        _tmpSecondThumbnailPath = _stmt.getText(_columnIndexOfSecondThumbnailPath)
                    }
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpFirstConfidenceThreshold: Float
                    _tmpFirstConfidenceThreshold = _stmt.getDouble(_columnIndexOfFirstConfidenceThreshold).toFloat()
                    val _tmpFirstNmsThreshold: Float
                    _tmpFirstNmsThreshold = _stmt.getDouble(_columnIndexOfFirstNmsThreshold).toFloat()
                    val _tmpSecondConfidenceThreshold: Float
                    _tmpSecondConfidenceThreshold = _stmt.getDouble(_columnIndexOfSecondConfidenceThreshold).toFloat()
                    val _tmpSecondNmsThreshold: Float
                    _tmpSecondNmsThreshold = _stmt.getDouble(_columnIndexOfSecondNmsThreshold).toFloat()
                    val _tmpComparisonDifference: Int?
                    if (_stmt.isNull(_columnIndexOfComparisonDifference)) {
                        _tmpComparisonDifference = null
                    } else {
                        _tmpComparisonDifference = _stmt.getLong(_columnIndexOfComparisonDifference).toInt()
                    }
                    val _tmp: Int?
                    if (_stmt.isNull(_columnIndexOfIsConsistent)) {
                        _tmp = null
                    } else {
                        _tmp = _stmt.getLong(_columnIndexOfIsConsistent).toInt()
                    }
                    val _tmpIsConsistent: Boolean?
                    _tmpIsConsistent = _tmp?.let { it != 0 }
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    val _tmpCaptureMode: String
                    _tmpCaptureMode = _stmt.getText(_columnIndexOfCaptureMode)
                    _tmpRecord =
                        DetectionRecord(
                            _tmpId,
                            _tmpTimestamp,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpSecondImagePath,
                            _tmpSecondThumbnailPath,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpFirstConfidenceThreshold,
                            _tmpFirstNmsThreshold,
                            _tmpSecondConfidenceThreshold,
                            _tmpSecondNmsThreshold,
                            _tmpComparisonDifference,
                            _tmpIsConsistent,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                            _tmpCaptureMode,
                        )
                    val _tmpCapturesCollection: MutableList<CaptureWithResults>
                    val _tmpKey_1: Long
                    _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
                    // Registered above, so the lookup finds a list.
                    _tmpCapturesCollection = checkNotNull(_collectionCaptures.get(_tmpKey_1))
                    _item =
                        RecordWithCaptures(
                            _tmpRecord,
                            _tmpCapturesCollection,
                        )
                    // Newest first.
                    _result.add(_item)
                }
                _result
            }
        }

    /**
     * Deletes every result row of the record, whatever its captureId or detectionIndex, in a write
     * transaction. Nothing is returned, so the caller cannot tell how many rows were removed.
     */
    public override suspend fun deleteDetectionResultsByRecordId(recordId: Long) {
        performSuspending(
            __db,
            false,
            true,
        ) { _connection ->
            val _sql: String = "DELETE FROM detection_results WHERE recordId = ?"
            _connection.prepare(_sql).use { _stmt ->
                var _argIndex: Int = 1
                // recordId fills the only placeholder.
                _stmt.bindLong(_argIndex, recordId)
                // One step() executes the DELETE; its Boolean result is not used.
                _stmt.step()
            }
        }
    }

    // Fills each record id's list in _map with its detection results; large maps are split into chunks.
    private fun fetchResultsByRecordId(
        _connection: SQLiteConnection,
        _map: LongSparseArray<MutableList<DetectionResult>>,
    ) {
        // An empty map would produce IN () with no placeholders, so the method stops first.
        if (_map.isEmpty()) return
        // 999 is SQLite's long-standing default limit on bound parameters per statement. A larger
        // map goes to recursiveFetchLongSparseArray, which calls this method back with smaller
        // sub-maps of the same keys.
        if (_map.size() > 999) {
            recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
                fetchResultsByRecordId(_connection, _tmpMap)
            }
            // The chunks have done the lookup; going on would bind more than 999 values in one
            // statement.
            return
        }
        // Builds SELECT ... IN (?,?,...) with one placeholder per key, so three keys give IN
        // (?,?,?).
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append(
            "SELECT `id`,`recordId`,`captureId`,`className`,`confidence`,`boundingBoxLeft`,`boundingBoxTop`,`boundingBoxRight`,`boundingBoxBottom`,`detectionIndex` FROM `detection_results` WHERE `recordId` IN (",
        )
        val _inputSize: Int = _map.size()
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // Prepared before the try; the finally below closes it.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // Keys are bound in the map's own order at positions 1 to n; the IN test does not depend
        // on that order.
        for (i in 0..<_map.size()) {
            val _item: Long = _map.keyAt(i)
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        try {
            // getColumnIndex returns -1 instead of throwing. recordId is in the explicit column
            // list, so here it resolves to 1.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "recordId")
            if (_itemKeyIndex == -1) {
                // A return inside try still runs the finally, so the statement is closed.
                return
            }
            // These fixed positions follow the explicit SELECT list above; editing that list means
            // renumbering them.
            val _columnIndexOfId: Int = 0
            val _columnIndexOfRecordId: Int = 1
            val _columnIndexOfCaptureId: Int = 2
            val _columnIndexOfClassName: Int = 3
            val _columnIndexOfConfidence: Int = 4
            val _columnIndexOfBoundingBoxLeft: Int = 5
            val _columnIndexOfBoundingBoxTop: Int = 6
            val _columnIndexOfBoundingBoxRight: Int = 7
            val _columnIndexOfBoundingBoxBottom: Int = 8
            val _columnIndexOfDetectionIndex: Int = 9
            // Rows for all keys arrive together and are routed one by one.
            while (_stmt.step()) {
                // The row's recordId chooses the list it joins.
                val _tmpKey: Long = _stmt.getLong(_itemKeyIndex)
                val _tmpRelation: MutableList<DetectionResult>? = _map.get(_tmpKey)
                // A row whose key is not in the map is skipped; with the IN filter, every row's
                // key comes from the map.
                if (_tmpRelation != null) {
                    val _item_1: DetectionResult
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureId: Long
                    _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
                    val _tmpClassName: String
                    _tmpClassName = _stmt.getText(_columnIndexOfClassName)
                    val _tmpConfidence: Float
                    _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
                    val _tmpBoundingBoxLeft: Int
                    _tmpBoundingBoxLeft = _stmt.getLong(_columnIndexOfBoundingBoxLeft).toInt()
                    val _tmpBoundingBoxTop: Int
                    _tmpBoundingBoxTop = _stmt.getLong(_columnIndexOfBoundingBoxTop).toInt()
                    val _tmpBoundingBoxRight: Int
                    _tmpBoundingBoxRight = _stmt.getLong(_columnIndexOfBoundingBoxRight).toInt()
                    val _tmpBoundingBoxBottom: Int
                    _tmpBoundingBoxBottom = _stmt.getLong(_columnIndexOfBoundingBoxBottom).toInt()
                    val _tmpDetectionIndex: Int
                    _tmpDetectionIndex = _stmt.getLong(_columnIndexOfDetectionIndex).toInt()
                    _item_1 =
                        DetectionResult(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureId,
                            _tmpClassName,
                            _tmpConfidence,
                            _tmpBoundingBoxLeft,
                            _tmpBoundingBoxTop,
                            _tmpBoundingBoxRight,
                            _tmpBoundingBoxBottom,
                            _tmpDetectionIndex,
                        )
                    // Adds to the caller's list in place. The callers later hand these same lists
                    // to RecordWithResults.
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            // Runs on every exit, normal or exceptional.
            _stmt.close()
        }
    }

    // Fills each capture id's list in _map with its detection results; large maps are split into chunks.
    private fun fetchResultsByCaptureId(
        _connection: SQLiteConnection,
        _map: LongSparseArray<MutableList<DetectionResult>>,
    ) {
        // Stops before building a query that has no keys.
        if (_map.isEmpty()) return
        // More than 999 capture ids are split by recursiveFetchLongSparseArray, which calls back
        // into this method for each chunk.
        if (_map.size() > 999) {
            recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
                fetchResultsByCaptureId(_connection, _tmpMap)
            }
            // The chunks have done the work.
            return
        }
        // Builds an IN list with one placeholder per capture id; two ids give IN (?,?).
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append(
            "SELECT `id`,`recordId`,`captureId`,`className`,`confidence`,`boundingBoxLeft`,`boundingBoxTop`,`boundingBoxRight`,`boundingBoxBottom`,`detectionIndex` FROM `detection_results` WHERE `captureId` IN (",
        )
        val _inputSize: Int = _map.size()
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // Closed in the finally below.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // Each capture id is bound once, at positions 1 to n.
        for (i in 0..<_map.size()) {
            val _item: Long = _map.keyAt(i)
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        try {
            // captureId is at position 2 of the explicit column list, so for this SQL the lookup
            // does not return -1.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "captureId")
            if (_itemKeyIndex == -1) {
                return
            }
            // The fixed positions match the column list: id is 0 and captureId is 2.
            val _columnIndexOfId: Int = 0
            val _columnIndexOfRecordId: Int = 1
            val _columnIndexOfCaptureId: Int = 2
            val _columnIndexOfClassName: Int = 3
            val _columnIndexOfConfidence: Int = 4
            val _columnIndexOfBoundingBoxLeft: Int = 5
            val _columnIndexOfBoundingBoxTop: Int = 6
            val _columnIndexOfBoundingBoxRight: Int = 7
            val _columnIndexOfBoundingBoxBottom: Int = 8
            val _columnIndexOfDetectionIndex: Int = 9
            while (_stmt.step()) {
                // Each row joins the list of the capture it belongs to.
                val _tmpKey: Long = _stmt.getLong(_itemKeyIndex)
                val _tmpRelation: MutableList<DetectionResult>? = _map.get(_tmpKey)
                // Rows whose key is outside the map are skipped.
                if (_tmpRelation != null) {
                    val _item_1: DetectionResult
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureId: Long
                    _tmpCaptureId = _stmt.getLong(_columnIndexOfCaptureId)
                    val _tmpClassName: String
                    _tmpClassName = _stmt.getText(_columnIndexOfClassName)
                    val _tmpConfidence: Float
                    _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
                    val _tmpBoundingBoxLeft: Int
                    _tmpBoundingBoxLeft = _stmt.getLong(_columnIndexOfBoundingBoxLeft).toInt()
                    val _tmpBoundingBoxTop: Int
                    _tmpBoundingBoxTop = _stmt.getLong(_columnIndexOfBoundingBoxTop).toInt()
                    val _tmpBoundingBoxRight: Int
                    _tmpBoundingBoxRight = _stmt.getLong(_columnIndexOfBoundingBoxRight).toInt()
                    val _tmpBoundingBoxBottom: Int
                    _tmpBoundingBoxBottom = _stmt.getLong(_columnIndexOfBoundingBoxBottom).toInt()
                    val _tmpDetectionIndex: Int
                    _tmpDetectionIndex = _stmt.getLong(_columnIndexOfDetectionIndex).toInt()
                    _item_1 =
                        DetectionResult(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureId,
                            _tmpClassName,
                            _tmpConfidence,
                            _tmpBoundingBoxLeft,
                            _tmpBoundingBoxTop,
                            _tmpBoundingBoxRight,
                            _tmpBoundingBoxBottom,
                            _tmpDetectionIndex,
                        )
                    // The list filled here is the one fetchCapturesWithResults pairs with its
                    // capture in CaptureWithResults.
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            // Closes on every path.
            _stmt.close()
        }
    }

    // Fills each record id's list in _map with its captures, each carrying its own detection results.
    private fun fetchCapturesWithResults(
        _connection: SQLiteConnection,
        _map: LongSparseArray<MutableList<CaptureWithResults>>,
    ) {
        // With no record ids, no captures query is run.
        if (_map.isEmpty()) return
        // More than 999 record ids are handled in chunks through the recursive helper.
        if (_map.size() > 999) {
            recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
                fetchCapturesWithResults(_connection, _tmpMap)
            }
            // The chunks have filled the lists.
            return
        }
        // Selects all ten capture columns for every record id in the map.
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append(
            "SELECT `id`,`recordId`,`captureIndex`,`imagePath`,`thumbnailPath`,`captureTime`,`confidenceThreshold`,`nmsThreshold`,`userCorrectedCount`,`userNotes` FROM `captures` WHERE `recordId` IN (",
        )
        val _inputSize: Int = _map.size()
        appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        // Closed in the finally.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        // Record ids are bound at positions 1 to n.
        for (i in 0..<_map.size()) {
            val _item: Long = _map.keyAt(i)
            _stmt.bindLong(_argIndex, _item)
            _argIndex++
        }
        try {
            // Captures are grouped by recordId, which is at position 1 of the column list.
            val _itemKeyIndex: Int = getColumnIndex(_stmt, "recordId")
            if (_itemKeyIndex == -1) {
                return
            }
            // These fixed positions follow the capture column list above.
            val _columnIndexOfId: Int = 0
            val _columnIndexOfRecordId: Int = 1
            val _columnIndexOfCaptureIndex: Int = 2
            val _columnIndexOfImagePath: Int = 3
            val _columnIndexOfThumbnailPath: Int = 4
            val _columnIndexOfCaptureTime: Int = 5
            val _columnIndexOfConfidenceThreshold: Int = 6
            val _columnIndexOfNmsThreshold: Int = 7
            val _columnIndexOfUserCorrectedCount: Int = 8
            val _columnIndexOfUserNotes: Int = 9
            // A second map, keyed by capture id, holds the captures' own results.
            val _collectionResults: LongSparseArray<MutableList<DetectionResult>> =
                LongSparseArray<MutableList<DetectionResult>>()
            // The first pass over the captures collects their ids.
            while (_stmt.step()) {
                val _tmpKey: Long
                // The capture's own id, not its recordId, keys the inner map.
                _tmpKey = _stmt.getLong(_columnIndexOfId)
                if (!_collectionResults.containsKey(_tmpKey)) {
                    _collectionResults.put(_tmpKey, mutableListOf<DetectionResult>())
                }
            }
            // Rewinds to walk the same captures again; the bound record ids remain.
            _stmt.reset()
            // Fills every capture's result list before any CaptureWithResults is built, so the
            // second pass only attaches finished lists.
            fetchResultsByCaptureId(_connection, _collectionResults)
            // The second pass builds each capture and files it under its record.
            while (_stmt.step()) {
                // Here the grouping key is the capture's recordId.
                val _tmpKey_1: Long = _stmt.getLong(_itemKeyIndex)
                val _tmpRelation: MutableList<CaptureWithResults>? = _map.get(_tmpKey_1)
                // Captures whose recordId is not in the map are skipped.
                if (_tmpRelation != null) {
                    val _item_1: CaptureWithResults
                    val _tmpCapture: Capture
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpRecordId: Long
                    _tmpRecordId = _stmt.getLong(_columnIndexOfRecordId)
                    val _tmpCaptureIndex: Int
                    _tmpCaptureIndex = _stmt.getLong(_columnIndexOfCaptureIndex).toInt()
                    val _tmpImagePath: String
                    _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
                    val _tmpThumbnailPath: String
                    _tmpThumbnailPath = _stmt.getText(_columnIndexOfThumbnailPath)
                    val _tmpCaptureTime: Long
                    _tmpCaptureTime = _stmt.getLong(_columnIndexOfCaptureTime)
                    val _tmpConfidenceThreshold: Float
                    _tmpConfidenceThreshold = _stmt.getDouble(_columnIndexOfConfidenceThreshold).toFloat()
                    val _tmpNmsThreshold: Float
                    _tmpNmsThreshold = _stmt.getDouble(_columnIndexOfNmsThreshold).toFloat()
                    val _tmpUserCorrectedCount: Int?
                    if (_stmt.isNull(_columnIndexOfUserCorrectedCount)) {
                        _tmpUserCorrectedCount = null
                    } else {
                        _tmpUserCorrectedCount = _stmt.getLong(_columnIndexOfUserCorrectedCount).toInt()
                    }
                    val _tmpUserNotes: String?
                    if (_stmt.isNull(_columnIndexOfUserNotes)) {
                        _tmpUserNotes = null
                    } else {
                        _tmpUserNotes = _stmt.getText(_columnIndexOfUserNotes)
                    }
                    // The arguments are positional and follow Capture's constructor order.
                    _tmpCapture =
                        Capture(
                            _tmpId,
                            _tmpRecordId,
                            _tmpCaptureIndex,
                            _tmpImagePath,
                            _tmpThumbnailPath,
                            _tmpCaptureTime,
                            _tmpConfidenceThreshold,
                            _tmpNmsThreshold,
                            _tmpUserCorrectedCount,
                            _tmpUserNotes,
                        )
                    val _tmpResultsCollection: MutableList<DetectionResult>
                    val _tmpKey_2: Long
                    // The inner lookup uses the capture's own id.
                    _tmpKey_2 = _stmt.getLong(_columnIndexOfId)
                    // checkNotNull holds because the first pass registered every capture id this
                    // statement returns.
                    _tmpResultsCollection = checkNotNull(_collectionResults.get(_tmpKey_2))
                    _item_1 =
                        CaptureWithResults(
                            _tmpCapture,
                            _tmpResultsCollection,
                        )
                    // Captures join their record's list in row order. This SELECT has no ORDER BY,
                    // so captures inside a RecordWithCaptures are not guaranteed to be in
                    // captureIndex order.
                    _tmpRelation.add(_item_1)
                }
            }
        } finally {
            // Closes on every path, including the early return.
            _stmt.close()
        }
    }

    /**
     * Lists the type converter classes this DAO depends on. None are needed, because every column
     * maps directly to Long, Double or String, and the Boolean is turned into 0 or 1 inline.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
