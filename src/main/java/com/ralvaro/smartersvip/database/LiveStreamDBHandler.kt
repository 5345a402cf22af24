/*
 * Every read builds its SQL, hands it to query with bound string arguments, and maps each cursor
 * row into a model by column position. Stream lookups share streams, which fixes the column list
 * and splices in a WHERE clause and an ORDER BY clause. The three tables are linked only by
 * matching category_id, epg_channel_id and type text.
 */
package com.ralvaro.smartersvip.database

import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralvaro.smartersvip.model.LiveStreamCategoryIdDBModel
import com.ralvaro.smartersvip.model.LiveStreamsDBModel
import com.ralvaro.smartersvip.model.ProgrammeModel

/**
 * The provider's data: categories and streams of type "live", "movie" or "series", and the
 * programme guide of the live channels (start and stop in epoch milliseconds). A stream's
 * watched column holds when it was last watched, 0 when never.
 */
class LiveStreamDBHandler(context: Context) : SQLiteOpenHelper(context, "provider.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE categories (category_id TEXT, category_name TEXT, type TEXT)")
        db.execSQL(
            "CREATE TABLE streams (stream_id TEXT, name TEXT, type TEXT, category_id TEXT, " +
                "epg_channel_id TEXT, stream_url TEXT, added INTEGER, watched INTEGER DEFAULT 0)"
        )
        db.execSQL("CREATE TABLE programmes (epg_channel_id TEXT, title TEXT, start INTEGER, stop INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * This re-queries the database on every read.
     */
    val allliveCategories: ArrayList<LiveStreamCategoryIdDBModel>
        get() = getCategories("live")

    /**
     * The categories of one type in the provider's order, each with the number of its streams.
     */
    fun getCategories(type: String): ArrayList<LiveStreamCategoryIdDBModel> = query(
        "SELECT c.category_id, c.category_name, COUNT(s.stream_id) FROM categories c LEFT JOIN streams s " +
            "ON s.category_id = c.category_id AND s.type = c.type WHERE c.type = ? GROUP BY c.rowid ORDER BY c.rowid",
        arrayOf(type)
    ) {
        LiveStreamCategoryIdDBModel().apply {
            liveStreamCategoryID = it.getString(0)
            liveStreamCategoryName = it.getString(1)
            liveStreamCounter = it.getInt(2)
        }
    }

    fun getStreamsCount(type: String): Int =
        DatabaseUtils.longForQuery(readableDatabase, "SELECT COUNT(*) FROM streams WHERE type = ?", arrayOf(type)).toInt()

    fun getAllStreams(type: String) = streams("type = ?", arrayOf(type))

    fun getStreamsInCategory(type: String, categoryId: String) =
        streams("type = ? AND category_id = ?", arrayOf(type, categoryId))

    /**
     * One placeholder is made per ID, and the type is bound first to match the clause order.
     */
    fun getStreamsByIds(type: String, streamIds: Collection<String>) = streams(
        "type = ? AND stream_id IN (${streamIds.joinToString(",") { "?" }})", arrayOf(type, *streamIds.toTypedArray())
    )

    /**
     * The limit is the last argument because its placeholder follows the WHERE clause inside the
     * spliced ORDER BY.
     */
    fun getLatestStreams(type: String, limit: Int) =
        streams("type = ?", arrayOf(type, limit.toString()), "added DESC LIMIT ?")

    fun getWatchedStreams(type: String) = streams("type = ? AND watched > 0", arrayOf(type), "watched DESC")

    /**
     * The channel's programmes that end after [from] and start before [to], in time order.
     */
    fun getProgrammes(epgChannelId: String, from: Long, to: Long): ArrayList<ProgrammeModel> = query(
        "SELECT title, start, stop FROM programmes WHERE epg_channel_id = ? AND stop > ? AND start < ? ORDER BY start",
        arrayOf(epgChannelId, from.toString(), to.toString())
    ) { ProgrammeModel(it.getString(0), it.getLong(1), it.getLong(2)) }

    /**
     * Without an order, rows come in rowid order, which is insertion order.
     */
    private fun streams(where: String, args: Array<String>, order: String = "rowid") = query(
        "SELECT stream_id, name, epg_channel_id, stream_url FROM streams WHERE $where ORDER BY $order", args
    ) {
        LiveStreamsDBModel().apply {
            streamId = it.getString(0)
            name = it.getString(1)
            epgChannelId = it.getString(2)
            streamUrl = it.getString(3)
        }
    }

    /**
     * use closes the cursor even when a row mapper throws.
     */
    private fun <T> query(sql: String, args: Array<String>, row: (Cursor) -> T): ArrayList<T> {
        val result = ArrayList<T>()
        readableDatabase.rawQuery(sql, args).use { while (it.moveToNext()) result.add(row(it)) }
        return result
    }
}
