/*
 * Declares the Room database over nine entity tables at schema version 15, reached through one
 * DAO, and supplies hand-written migrations for upgrades from version 5 onward. Each migration
 * either creates a table with its indexes or adds columns with defaults, so rows already on the
 * device stay valid. Room chains migrations by their start and end versions rather than their
 * position in the array, so 14 to 15 listed before 13 to 14 still runs after it. No migration here
 * starts below version 5.
 */
package us.zalnonix.promoters.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [ShiftRow::class, SignRow::class, SignEventRow::class, PositionRow::class, PhotoRow::class, IssueRow::class, FuelStopRow::class, ShortfallRow::class, FeedRow::class],
    version = 15,
)
abstract class Db : RoomDatabase() {
    abstract fun dao(): AppDao

    /**
     * Room applies these migrations only when they are passed to its database builder through
     * addMigrations.
     */
    companion object {
        // Hand-written schema migrations, from v5 on.
        val MIGRATIONS: Array<Migration> = arrayOf(

            object : Migration(5, 6) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // After migrating, Room checks the table against the entity, so the column
                    // names, types, nullability and index names here must match FuelStopRow
                    // exactly.
                    db.execSQL("CREATE TABLE IF NOT EXISTS `fuel_stops` (`id` TEXT NOT NULL, `shiftId` TEXT, `showId` INTEGER, `ts` TEXT NOT NULL, `lat` REAL, `lon` REAL, `gallons` REAL, `totalCents` INTEGER, `odometer` INTEGER, `note` TEXT NOT NULL, `photoId` TEXT, `synced` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_fuel_stops_synced` ON `fuel_stops` (`synced`)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_fuel_stops_shiftId` ON `fuel_stops` (`shiftId`)")
                }
            },
            object : Migration(6, 7) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS `jurisdiction_issues` (`id` TEXT NOT NULL, `jurisdictionId` TEXT NOT NULL, `shiftId` TEXT, `showId` INTEGER, `ts` TEXT NOT NULL, `lat` REAL, `lon` REAL, `kind` TEXT NOT NULL, `amountCents` INTEGER, `signsLost` INTEGER, `note` TEXT NOT NULL, `photoId` TEXT, `synced` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_jurisdiction_issues_synced` ON `jurisdiction_issues` (`synced`)")
                }
            },
            object : Migration(7, 8) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // The table starts without the later columns; it only matches FeedRow once 8
                    // to 9 and 11 to 12 have also run.
                    db.execSQL("CREATE TABLE IF NOT EXISTS `feed` (`id` TEXT NOT NULL, `showId` INTEGER, `promoterId` INTEGER, `author` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT NOT NULL, `ts` TEXT NOT NULL, `mine` INTEGER NOT NULL, `pending` INTEGER NOT NULL, `seen` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_feed_ts` ON `feed` (`ts`)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_feed_pending` ON `feed` (`pending`)")
                }
            },
            object : Migration(8, 9) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // A NOT NULL column added by ALTER needs a DEFAULT. The defaults '' and 1
                    // match FeedRow's show = "" and sameShow = true, so old rows read the same as
                    // new rows built without these fields.
                    db.execSQL("ALTER TABLE `feed` ADD COLUMN `show` TEXT NOT NULL DEFAULT ''")
                    db.execSQL("ALTER TABLE `feed` ADD COLUMN `sameShow` INTEGER NOT NULL DEFAULT 1")
                    db.execSQL("ALTER TABLE `feed` ADD COLUMN `photoId` TEXT")
                    db.execSQL("ALTER TABLE `feed` ADD COLUMN `lat` REAL")
                    db.execSQL("ALTER TABLE `feed` ADD COLUMN `lon` REAL")
                }
            },
            object : Migration(9, 10) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL("ALTER TABLE `shifts` ADD COLUMN `jobId` INTEGER")
                }
            },
            object : Migration(10, 11) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Existing photo rows become kind 'photo' with seq 0.
                    db.execSQL("ALTER TABLE `photos` ADD COLUMN `kind` TEXT NOT NULL DEFAULT 'photo'")
                    db.execSQL("ALTER TABLE `photos` ADD COLUMN `heading` REAL")
                    db.execSQL("ALTER TABLE `photos` ADD COLUMN `rel` REAL")
                    db.execSQL("ALTER TABLE `photos` ADD COLUMN `seq` INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("ALTER TABLE `photos` ADD COLUMN `sweepId` TEXT")
                }
            },
            object : Migration(11, 12) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Default 0 puts every existing post in the team chat, the thread read by
                    // markFeedSeen and feedFor(0).
                    db.execSQL("ALTER TABLE `feed` ADD COLUMN `threadId` INTEGER NOT NULL DEFAULT 0")
                    db.execSQL("ALTER TABLE `feed` ADD COLUMN `stopRank` INTEGER")
                    db.execSQL("ALTER TABLE `feed` ADD COLUMN `spotId` INTEGER")
                    // Only pending posts survive; cached server items are dropped.
                    db.execSQL("DELETE FROM `feed` WHERE pending = 0")
                }
            },
            object : Migration(12, 13) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Nullable with no default, so existing signs and events get a null spotId;
                    // restoreShowSigns later keeps whatever local spotId a sign has.
                    db.execSQL("ALTER TABLE `signs` ADD COLUMN `spotId` INTEGER")
                    db.execSQL("ALTER TABLE `sign_events` ADD COLUMN `spotId` INTEGER")
                }
            },
            // 14 -> 15: signs get a manual flag; existing rows default to 0.
            object : Migration(14, 15) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    db.execSQL("ALTER TABLE `signs` ADD COLUMN `manual` INTEGER NOT NULL DEFAULT 0")
                }
            },
            object : Migration(13, 14) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // The synced index serves unsyncedShortfalls, which filters on synced = 0.
                    db.execSQL("CREATE TABLE IF NOT EXISTS `shortfalls` (`id` TEXT NOT NULL, `jobId` INTEGER NOT NULL, `shiftId` TEXT, `showId` INTEGER, `ts` TEXT NOT NULL, `lat` REAL, `lon` REAL, `count` INTEGER NOT NULL, `reason` TEXT NOT NULL, `note` TEXT NOT NULL, `photoId` TEXT, `synced` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                    db.execSQL("CREATE INDEX IF NOT EXISTS `index_shortfalls_synced` ON `shortfalls` (`synced`)")
                }
            },
        )
    }
}
