package us.zalnonix.promoters.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Room names these indices index_feed_ts and index_feed_pending, matching the indices created in
 * the 7→8 migration.
 */
@Entity(tableName = "feed", indices = [Index("ts"), Index("pending")])
data class FeedRow(
    @PrimaryKey val id: String,
    val showId: Int?,
    val promoterId: Int?,
    val author: String,
    val kind: String,
    val text: String,
    val ts: String,
    val mine: Boolean,
    val pending: Boolean = false,
    val seen: Boolean = false,   // already read
    // Which show this post is about.
    val show: String = "",
    val sameShow: Boolean = true,
    val photoId: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    // The conversation a post belongs to: 0 = the team chat.
    val threadId: Int = 0,
    // Optional run position and spot of the post.
    val stopRank: Int? = null,
    val spotId: Int? = null,
)
