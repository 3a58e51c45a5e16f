package us.zalnonix.promoters;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

import kotlinx.serialization.json.Json;
import us.zalnonix.promoters.net.ConfigOut;
import us.zalnonix.promoters.net.OfficeOut;
import us.zalnonix.promoters.net.OfficeRoleOut;
import us.zalnonix.promoters.net.PromoterOut;

/**
 * The device's settings and session, kept in SharedPreferences. The server config is kept as JSON
 * and cached in memory. Account status, contractor, test mode and office rights are read from the
 * config and the stored office session, so each has one source.
 * Written in Java so callers can use both the property and the getter form (isLoggedIn / isLoggedIn()).
 */
public class Prefs {
    private final SharedPreferences sp;
    private volatile ConfigOut config;
    private volatile boolean configRead;

    public Prefs(Context ctx) {
        sp = ctx.getSharedPreferences("promoters", Context.MODE_PRIVATE);
    }

    private String str(String key) { return sp.getString(key, ""); }
    private void put(String key, String v) { sp.edit().putString(key, v).apply(); }
    private void put(String key, int v) { sp.edit().putInt(key, v).apply(); }
    private void put(String key, boolean v) { sp.edit().putBoolean(key, v).apply(); }

    // --- device ---
    public String getServerUrl() { return str("serverUrl"); }
    public void setServerUrl(String v) { put("serverUrl", v); }
    /** "phone" or "truck"; blank until the device is set up. */
    public String getDeviceKind() { return str("deviceKind"); }
    public void setDeviceKind(String v) { put("deviceKind", v); }
    public String getDeviceToken() { return str("deviceToken"); }
    public void setDeviceToken(String v) { put("deviceToken", v); }

    /** A phone needs only a server; a truck also needs its enrolled device token. */
    public boolean isProvisioned() {
        return !getServerUrl().isBlank() && ("phone".equals(getDeviceKind()) || !getDeviceToken().isBlank());
    }

    // --- session ---
    public String getSessionToken() { return str("sessionToken"); }
    public void setSessionToken(String v) { put("sessionToken", v); }
    public int getPromoterId() { return sp.getInt("promoterId", 0); }
    public void setPromoterId(int v) { put("promoterId", v); }
    public String getPromoterName() { return str("promoterName"); }
    public void setPromoterName(String v) { put("promoterName", v); }
    public boolean isLoggedIn() { return !getSessionToken().isBlank(); }
    public String getReferralCode() { return str("referralCode"); }
    public void setReferralCode(String v) { put("referralCode", v); }
    public String getViewAsName() { return str("viewAsName"); }
    public void setViewAsName(String v) { put("viewAsName", v); }

    @Nullable
    public ConfigOut getConfig() {
        if (!configRead) {
            synchronized (this) {
                if (!configRead) {
                    String s = sp.getString("config", null);
                    try {
                        config = s == null ? null : Json.Default.decodeFromString(ConfigOut.Companion.serializer(), s);
                    } catch (RuntimeException e) {
                        config = null;   // a config from an older build: fetched again on the next refresh
                    }
                    configRead = true;
                }
            }
        }
        return config;
    }

    public synchronized void setConfig(@Nullable ConfigOut v) {
        config = v;
        configRead = true;
        sp.edit().putString("config", v == null ? null : Json.Default.encodeToString(ConfigOut.Companion.serializer(), v)).apply();
    }

    @Nullable
    private PromoterOut promoter() {
        ConfigOut c = getConfig();
        return c == null ? null : c.getPromoter();
    }

    /** applied, approved, suspended... from the config's promoter; blank without a config. */
    public String getAccountStatus() {
        PromoterOut p = promoter();
        return p == null ? "" : p.getAccount_status();
    }
    public boolean isContractor() {
        PromoterOut p = promoter();
        return p != null && "contractor".equals(p.getKind());
    }
    public boolean isTestMode() {
        PromoterOut p = promoter();
        return p != null && p.getTest_mode();
    }
    /** The org's ★ road toggle. */
    public boolean isStarEnabled() {
        ConfigOut c = getConfig();
        return c != null && Boolean.TRUE.equals(c.getFeatures().get("star"));
    }

    // --- office ---
    public boolean getCanBeOffice() {
        ConfigOut c = getConfig();
        return c != null && c.getOffice() != null;
    }
    public String getOfficeRole() {
        ConfigOut c = getConfig();
        OfficeRoleOut r = c == null ? null : c.getOffice();
        return r != null ? r.getRole() : str("officeRole");
    }
    public String getOfficeToken() { return str("officeToken"); }
    public String getOfficeUser() { return str("officeUser"); }
    public boolean isOffice() { return !getOfficeToken().isBlank(); }

    public void setOffice(OfficeOut o) {
        sp.edit().putString("officeToken", o.getToken()).putString("officeRole", o.getRole())
                .putString("officeUser", o.getUsername()).putString("officeExpires", o.getExpires_at()).apply();
    }
    public void clearOffice() {
        sp.edit().remove("officeToken").remove("officeRole").remove("officeUser").remove("officeExpires").apply();
    }

    /** Signs out: the device's identity, server and map settings stay; unsynced rows stay in the database. */
    public synchronized void logout() {
        config = null;
        configRead = true;
        sp.edit().remove("sessionToken").remove("promoterId").remove("promoterName").remove("config")
                .remove("viewAsName").remove("currentShowId").remove("currentShiftId").remove("currentJobId")
                .remove("officeToken").remove("officeRole").remove("officeUser").remove("officeExpires").apply();
    }

    // --- the shift in progress ---
    public int getCurrentShowId() { return sp.getInt("currentShowId", 0); }
    public void setCurrentShowId(int v) { put("currentShowId", v); }
    @Nullable
    public String getCurrentShiftId() { return sp.getString("currentShiftId", null); }
    public void setCurrentShiftId(@Nullable String v) { sp.edit().putString("currentShiftId", v).apply(); }
    public int getCurrentJobId() { return sp.getInt("currentJobId", 0); }
    public void setCurrentJobId(int v) { put("currentJobId", v); }
    /** The sign whose pickup undo is waiting to reach the server; blank when none. */
    public String getPendingUndoSign() { return str("pendingUndoSign"); }
    public void setPendingUndoSign(String v) { put("pendingUndoSign", v); }
    /** "status · ISO instant" of the last sync run. */
    public String getLastSync() { return str("lastSync"); }
    public void setLastSync(String v) { put("lastSync", v); }

    public long getUpdateSnoozedUntil() { return sp.getLong("updateSnoozedUntil", 0L); }
    public void setUpdateSnoozedUntil(long v) { sp.edit().putLong("updateSnoozedUntil", v).apply(); }

    public boolean bonusSeen(int jobId) {
        return sp.getStringSet("bonusSeen", new HashSet<>()).contains(String.valueOf(jobId));
    }
    public synchronized void markBonusSeen(int jobId) {
        Set<String> seen = new HashSet<>(sp.getStringSet("bonusSeen", new HashSet<>()));
        seen.add(String.valueOf(jobId));
        sp.edit().putStringSet("bonusSeen", seen).apply();
    }

    // --- map settings ---
    public boolean getMapLight() { return sp.getBoolean("mapLight", false); }
    public void setMapLight(boolean v) { put("mapLight", v); }
    public boolean getTerrain3d() { return sp.getBoolean("terrain3d", false); }
    public void setTerrain3d(boolean v) { put("terrain3d", v); }
    public boolean getSoundCues() { return sp.getBoolean("soundCues", true); }
    public void setSoundCues(boolean v) { put("soundCues", v); }
    public float getRoadScale() { return sp.getFloat("roadScale", 1.0f); }
    public void setRoadScale(float v) { sp.edit().putFloat("roadScale", v).apply(); }
    public String getVehicleIcon() { return sp.getString("vehicleIcon", "arrow"); }
    public void setVehicleIcon(String v) { put("vehicleIcon", v); }
    public String getZoneColor() { return sp.getString("zoneColor", "red"); }
    public void setZoneColor(String v) { put("zoneColor", v); }
}
