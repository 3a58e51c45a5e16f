package us.zalnonix.promoters;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.room.Room;
import androidx.work.Configuration;

import org.maplibre.android.MapLibre;

import kotlin.Pair;
import us.zalnonix.promoters.data.Db;
import us.zalnonix.promoters.data.JurisdictionStore;
import us.zalnonix.promoters.data.SpotStills;
import us.zalnonix.promoters.data.SpotThumbs;
import us.zalnonix.promoters.nav.NavLog;
import us.zalnonix.promoters.net.Api;
import us.zalnonix.promoters.ui.BaseStyle;

/**
 * The Application: one shared prefs, database and API client for every screen, worker and service.
 * Written in Java so callers can use both App.instance and App.getInstance().
 */
public class App extends Application implements Configuration.Provider {
    public static App instance;

    private Prefs prefs;
    private Db db;
    private Api api;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        prefs = new Prefs(this);
        // The shipped schema starts at version 5; nothing migrates from below it.
        db = Room.databaseBuilder(this, Db.class, "promoters.db")
                .addMigrations(Db.Companion.getMIGRATIONS())
                .fallbackToDestructiveMigrationFrom(1, 2, 3, 4)
                .build();
        api = new Api(prefs);
        JurisdictionStore.INSTANCE.load(this);
        ScreenMirror.INSTANCE.install(this);
        MapLibre.getInstance(this);
        // navigation log lines go up tagged with the shift and job in progress
        NavLog.INSTANCE.init(this, api, () -> {
            String shift = prefs.getCurrentShiftId();
            return shift != null && prefs.getCurrentJobId() > 0 ? new Pair<>(shift, prefs.getCurrentJobId()) : null;
        });
        SpotStills.INSTANCE.prune(this);
        SpotThumbs.INSTANCE.prune(this);
        // the map settings chosen in the account sheet
        BaseStyle.INSTANCE.setLight(prefs.getMapLight());
        BaseStyle.INSTANCE.setRoadScale(prefs.getRoadScale());
    }

    /** WorkManager (SyncWorker) starts on first use with this configuration. */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public Prefs getPrefs() {
        return prefs;
    }

    public Db getDb() {
        return db;
    }

    public Api getApi() {
        return api;
    }
}
