#!/usr/bin/env python3
"""Stand-in for the promoter app's office server: every route net/Api.kt calls, plus the web
pages the app opens (/login, /admin/..., /app/sim/<job>, /app/streetview, /agreement,
/app/guide.pdf, the app update /app/<name>.apk). Python 3 standard library only.

    python3 stubs/office_server.py --port 8080 [--host 127.0.0.1] [--state stubs/state.json]

All state lives in one JSON file (made from seed.json beside this script on first start);
uploaded photos go to the folder <state>-files. Verification codes are printed on stdout as
"CODE <phone> <code>". Seed accounts: see seed.json ("users").
"""
import argparse, hashlib, html, json, math, os, random, re, secrets, sqlite3, struct, sys, tempfile, threading, traceback, zlib
from datetime import datetime, timedelta, timezone
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.RLock()
S = {}                    # the whole state
PATHS = {}                # state file and files folder
PACKS = {}                # built map pack bytes, by (state, name)
FT_PER_MI = 5280.0


class Err(Exception):
    def __init__(self, status, code):
        super().__init__(code); self.status = status; self.code = code


class Redirect(Exception):
    pass


class Raw:
    def __init__(self, body, ctype, status=200, headers=None):
        self.body, self.ctype, self.status, self.headers = body, ctype, status, headers or {}


# ---------- time, geometry, ids ----------

def now():
    return datetime.now(timezone.utc)


def iso(t=None):
    t = t or now()
    return t.strftime("%Y-%m-%dT%H:%M:%S.") + "%03dZ" % (t.microsecond // 1000)


def parse_ts(s):
    try:
        t = datetime.fromisoformat(re.sub(r"(\.\d{6})\d+", r"\1", str(s).replace("Z", "+00:00")))
        return t if t.tzinfo else t.replace(tzinfo=timezone.utc)
    except ValueError:
        return None


def hav_ft(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
    return 2 * 20902231.0 * math.asin(math.sqrt(a))


def hav_mi(lat1, lon1, lat2, lon2):
    return hav_ft(lat1, lon1, lat2, lon2) / FT_PER_MI


def bearing(lat1, lon1, lat2, lon2):
    p1, p2, dl = math.radians(lat1), math.radians(lat2), math.radians(lon2 - lon1)
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return (math.degrees(math.atan2(y, x)) + 360) % 360


def compass(deg):
    return ["north", "northeast", "east", "southeast", "south", "southwest", "west", "northwest"][int((deg + 22.5) // 45) % 8]


def encode_polyline(pts, precision=1e6):
    out, plat, plon = [], 0, 0
    for lat, lon in pts:
        ilat, ilon = int(round(lat * precision)), int(round(lon * precision))
        for d in (ilat - plat, ilon - plon):
            v = ~(d << 1) if d < 0 else d << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1f)) + 63)); v >>= 5
            out.append(chr(v + 63))
        plat, plon = ilat, ilon
    return "".join(out)


def seq(name):
    S["seq"][name] = S["seq"].get(name, 1000) + 1
    return S["seq"][name]


def clean(d):
    return {k: v for k, v in d.items() if v is not None}


def fnum(v, default=None):
    try:
        return float(v) if v not in (None, "") else default
    except (TypeError, ValueError):
        return default


def point(p):
    """[lat, lon], {lat, lon} or {first, second} -> (lat, lon)."""
    if isinstance(p, dict):
        return (fnum(p.get("lat", p.get("first"))), fnum(p.get("lon", p.get("second"))))
    return (fnum(p[0]), fnum(p[1])) if isinstance(p, list) and len(p) >= 2 else (None, None)


# ---------- state ----------

def pw_hash(pw, salt=None):
    salt = salt or secrets.token_hex(8)
    return salt + "$" + hashlib.sha256((salt + pw).encode()).hexdigest()


def pw_ok(u, pw):
    salt = u.get("pw", "$").split("$")[0]
    return bool(salt) and pw_hash(pw or "", salt) == u["pw"]


def rel_time(v):
    """Seed times like "+9d15" = 9 days from now at 15:00 UTC."""
    m = re.fullmatch(r"\+(\d+)d(\d+)", str(v))
    if not m:
        return v
    t = (now() + timedelta(days=int(m[1]))).replace(hour=int(m[2]), minute=0, second=0, microsecond=0)
    return iso(t)


def load_state(path):
    PATHS["state"] = path
    PATHS["files"] = os.path.splitext(path)[0] + "-files"
    os.makedirs(PATHS["files"], exist_ok=True)
    if os.path.exists(path):
        with open(path) as f:
            S.update(json.load(f))
        return
    with open(os.path.join(HERE, "seed.json")) as f:
        S.update(json.load(f))
    for o in S["shows"] + S["jobs"]:
        for k in list(o):
            o[k] = rel_time(o[k])
    for u in S["users"]:
        u["pw"] = pw_hash(u.pop("password"))
        u.setdefault("active", True)
        u.setdefault("referral_code", "R%d%s" % (u["id"], secrets.token_hex(2).upper()))
    for j in S["jobs"]:
        j.setdefault("status", "open")
    for k in ("devices", "sessions", "office", "signups", "signs", "results", "shifts", "positions",
              "fuel_stops", "issues", "shortfalls", "photos", "holds"):
        S[k] = {}
    for k in ("feed", "threads", "leads", "vetoes", "promotions", "diag"):
        S[k] = []
    S["seq"] = {}
    save()


def save():
    tmp = PATHS["state"] + ".tmp"
    with open(tmp, "w") as f:
        json.dump(S, f, separators=(",", ":"))
    os.replace(tmp, PATHS["state"])


def user_by(uid):
    return next((u for u in S["users"] if u["id"] == uid), None)


def show_by(sid):
    return next((s for s in S["shows"] if s["id"] == sid), None)


def job_by(jid):
    return next((j for j in S["jobs"] if j["id"] == jid), None)


def zone_by(zid):
    return next((z for z in S["zones"] if z["id"] == zid), None)


def spot_by(spid):
    for z in S["zones"]:
        for sp in z["spots"] + z["spares"]:
            if sp["id"] == spid:
                return z, sp
    return None, None


def phone10(p):
    d = re.sub(r"\D", "", p or "")
    return d[1:] if len(d) == 11 and d[0] == "1" else d


# ---------- sessions ----------

def new_session(u, dev=None, view_as=None):
    tok = secrets.token_urlsafe(24)
    exp = now() + timedelta(days=30)
    S["sessions"][tok] = {"uid": u["id"], "device_id": dev["id"] if dev else None, "exp": iso(exp), "view_as": view_as}
    return tok, iso(exp)


def new_office(u):
    tok = secrets.token_urlsafe(24)
    exp = iso(now() + timedelta(hours=12))
    S["office"][tok] = {"uid": u["id"], "exp": exp}
    return {"token": tok, "role": u["office_role"], "username": u["username"], "expires_at": exp}


def new_device(label, kind, owner=None):
    tok = secrets.token_urlsafe(24)
    d = {"id": seq("device"), "label": label or kind, "kind": kind, "owner": owner, "track_always": kind == "truck"}
    S["devices"][tok] = d
    return tok, d


def device_out(d):
    return {"id": d["id"], "label": d["label"], "kind": d["kind"], "track_always": d["track_always"], "watch": False}


def bearer(r):
    m = re.match(r"Bearer\s+(\S+)", r.headers.get("Authorization") or "")
    return m[1] if m else ""


def me(r):
    s = S["sessions"].get(bearer(r))
    if not s or s["exp"] < iso():
        raise Err(401, "unauthorized")
    u = user_by(s["uid"])
    if not u or not u.get("active", True):
        raise Err(401, "unauthorized")
    return u


def my_device(r):
    return S["devices"].get(r.headers.get("X-Device-Token") or "")


def office_user(tok):
    s = S["office"].get(tok or "")
    u = s and s["exp"] >= iso() and user_by(s["uid"])
    return u if u and u.get("office_role") else None


def office_api(r):
    u = office_user(r.headers.get("X-Office-Token"))
    if not u:
        raise Err(401, "unauthorized")
    return u


# ---------- scoring ----------

def nearest_place(lat, lon, radius_mi=10):
    best = (0, "")
    for p in S["places"]:
        if hav_mi(lat, lon, p["lat"], p["lon"]) <= radius_mi and p["pop"] > best[0]:
            best = (p["pop"], p["name"])
    return best


def spacing_radius(pop):
    g = S["scoring"].get
    rural, town, metro = g("dup_radius_rural_ft", 1320), g("dup_radius_town_ft", 2640), g("dup_radius_metro_ft", 5280)
    tp, mp = g("dup_town_pop", 10000), g("dup_metro_pop", 100000)
    if pop <= 0:
        r = rural
    elif pop >= mp:
        r = metro
    elif pop >= tp:
        r = town + (metro - town) * (pop - tp) / (mp - tp)
    else:
        r = rural + (town - rural) * pop / tp
    return max(r, g("spacing_min_ft", 500))


def live_signs(show_id, skip=None):
    return [s for s in S["signs"].values() if s["show_id"] == show_id and s["status"] == "placed" and s["id"] != skip]


def nearest_sign(show_id, lat, lon, skip=None):
    best = None
    for s in live_signs(show_id, skip):
        d = hav_ft(lat, lon, s["lat"], s["lon"])
        if best is None or d < best[0]:
            best = (d, s)
    return best


def score(show, typ, lat, lon, aadt=None, road="", road_class="", skip=None, at=None):
    """Points for a sign here and their factors (Rules.Scoring.explain without businesses)."""
    g, t = S["scoring"].get, S["thresholds"].get
    imp = aadt or g("class_fallback_aadt", 400)
    vm = hav_mi(lat, lon, show["venue_lat"], show["venue_lon"])
    full, far, vmin = t("venue_full_miles", 10), t("max_venue_miles", 100), t("venue_min_factor", 0.1)
    vf = 1.0 if vm <= full else vmin if vm >= far else 1 - (1 - vmin) * (vm - full) / (far - full)
    pop, town = nearest_place(lat, lon)
    pf = 1 + (g("pop_max_factor", 1.5) - 1) * min(pop / g("pop_full_pop", 50000), 1.0)
    cf, cl = {"motorway": (0.3, "interstate — fast traffic"), "trunk": (0.7, "expressway")}.get(road_class, (1.0, ""))
    banner = g("banner_multiplier", 3) if typ == "banner" else 1.0
    radius = spacing_radius(pop)
    near = nearest_sign(show["id"], lat, lon, skip)
    dup = 1.0
    if near:
        reach = radius + near[1].get("spacing_radius_ft", radius)
        if near[0] <= reach:
            dup = g("dup_min_factor", 0.05) + (g("dup_touch_factor", 0.5) - g("dup_min_factor", 0.05)) * (near[0] / reach) ** g("dup_curve", 2)
    start = parse_ts(show.get("starts_on"))
    lead = (start.date() - (at or now()).date()).days if start else None
    lf = 1.0 if lead is None else 1.5 if lead >= 4 else 1.25 if lead == 3 else 1.0 if lead == 2 else 0.9 if lead == 1 else 0.8
    pts = min(imp * g("points_per_impression", 0.01) * vf * pf * cf * banner * dup * lf, g("max_placement_points", 400))
    pts = max(int(round(pts * show.get("pay_multiplier", 1.0))), 1)
    factors = clean({
        "aadt": aadt, "road": road, "road_class": road_class, "class_factor": cf, "class_label": cl,
        "base_points": round(imp * g("points_per_impression", 0.01), 2), "venue_miles": round(vm, 2), "venue_factor": round(vf, 3),
        "town": town, "pop": pop, "pop_factor": round(pf, 3), "banner": banner, "spacing_radius_ft": int(radius),
        "nearest_sign_ft": int(near[0]) if near else None,
        "nearest_sign_radius_ft": near[1].get("spacing_radius_ft") if near else None, "spacing_factor": round(dup, 3),
        "lead_days": lead, "lead_factor": lf, "pay_multiplier": show.get("pay_multiplier", 1.0)})
    return pts, factors


def outcome_of(typ, parts):
    """Rules.deriveOutcome against the sign type's parts."""
    present = missing = 0
    for p in S["sign_types"].get(typ, {}).get("parts", []):
        v = (parts or {}).get(p["key"])
        if p["kind"] == "count":
            n = v if isinstance(v, int) else 0
            present += min(n, p.get("expected", 0)); missing += max(p.get("expected", 0) - n, 0)
        elif v in ("present", "damaged"):
            present += 1
        else:
            missing += 1
    return "recovered" if missing == 0 else "missing" if present == 0 else "stripped"


# ---------- jobs ----------

def zone_of(j):
    if j["kind"] == "pickup":
        return zone_of(job_by(j["parent_job_id"]))
    return zone_by(j.get("zone_id"))


def live_spots(z):
    return [sp for sp in z["spots"] if not sp.get("retired")]


def ordered(pts, start):
    """Nearest-neighbour drive order from start; returns [(item, leg_mi)] and the loop miles back to start."""
    left, cur, out = list(pts), start, []
    while left:
        nxt = min(left, key=lambda p: hav_mi(cur[0], cur[1], p["lat"], p["lon"]))
        out.append((nxt, hav_mi(cur[0], cur[1], nxt["lat"], nxt["lon"]) * 1.25))
        cur = (nxt["lat"], nxt["lon"]); left.remove(nxt)
    back = hav_mi(cur[0], cur[1], start[0], start[1]) * 1.25 if out else 0
    return out, sum(m for _, m in out) + back


def job_signs(j):
    jid = j["parent_job_id"] if j["kind"] == "pickup" else j["id"]
    return [s for s in S["signs"].values() if s.get("job_id") == jid and s["status"] != "deleted"]


def plan(j):
    """Drive-ordered stops for the job: planned spots, or for a pickup the parent's signs."""
    start = (j.get("pickup_lat"), j.get("pickup_lon"))
    if j["kind"] == "pickup":
        items = [{"id": s["id"], "lat": s["lat"], "lon": s["lon"], "road_lat": s["lat"], "road_lon": s["lon"], "road": s.get("road", ""),
                  "aadt": s.get("aadt"), "pts": s.get("points"), "sign_id": s["id"], "spot_id": s.get("spot_id")} for s in job_signs(j)]
    else:
        z = zone_of(j)
        placed = {s.get("spot_id"): s["id"] for s in job_signs(j)}
        items = [dict(sp, sign_id=placed.get(sp["id"])) for sp in (live_spots(z) if z else [])]
    return ordered(items, start) if start[0] is not None else ([(i, 0.0) for i in items], 0.0)


def zone_out(j):
    z = zone_of(j)
    if not z:
        return None
    stops, loop = plan(j)
    loop_min = loop / 30 * 60
    rate = S["settings"]["drive_rate_cents"]
    n, pps = j["sign_count"], j.get("pay_per_sign_cents", 0)
    est_sign, est_drive = n * pps, int(round(loop * rate))
    return {"id": z["id"], "name": z["name"], "color": z["color"], "sign_target": n, "loop_miles": round(loop, 2),
            "loop_minutes": round(loop_min, 1), "est_minutes": round(loop_min + 4 * n, 1), "pickup_minutes": 3.0 * n,
            "est_sign_cents": est_sign, "est_drive_cents": est_drive, "est_bonus_cents": j.get("bonus_cents", 0),
            "est_cents": min(j["cap_cents"], est_sign + est_drive) + j.get("bonus_cents", 0),
            "drive_rate_cents": rate, "drive_miles": round(loop, 2), "pay_per_sign_cents": pps or None,
            "dots_version": hashlib.sha1(json.dumps([(s["id"], s["lat"], s["lon"]) for s, _ in stops]).encode()).hexdigest()[:8]}


def trail_miles(shift_ids):
    pos = sorted((p for p in S["positions"].values() if p.get("shift_id") in shift_ids), key=lambda p: p["ts"])
    return sum(hav_mi(a["lat"], a["lon"], b["lat"], b["lon"]) for a, b in zip(pos, pos[1:]))


def job_stats(j):
    signs = job_signs(j)
    if j["kind"] == "pickup":
        rec = sum(s["status"] in ("recovered", "stripped") for s in signs)
        mis = sum(s["status"] == "missing" for s in signs)
        cents = min(j["cap_cents"], rec * j.get("recovered_cents", 250) + mis * j.get("missing_cents", 100))
        of = len(signs)
        return {"recovered": rec, "missing": mis, "accounted": rec + mis, "of": of, "cents": cents, "sign_cents": cents,
                "pct": rec * 100 // of if of else 0, "placed": of}
    placed = len(signs)
    short = sum(x["count"] for x in S["shortfalls"].values() if x["job_id"] == j["id"])
    z = zone_out(j) or {}
    miles = trail_miles({k for k, sh in S["shifts"].items() if sh.get("job_id") == j["id"]})
    rate = S["settings"]["drive_rate_cents"]
    sign_cents = placed * j.get("pay_per_sign_cents", 0)
    drive_cents = int(round(min(miles, z.get("loop_miles", 0) * 1.5) * rate))
    return {"placed": placed, "points": sum(s.get("points", 0) for s in signs), "of": j["sign_count"],
            "pct": min(100, (placed + short) * 100 // j["sign_count"]), "sign_cents": sign_cents,
            "drive_cents": drive_cents, "drive_miles": round(miles, 2), "drive_rate_cents": rate,
            "cents": min(j["cap_cents"], sign_cents + drive_cents), "loop_miles": z.get("loop_miles", 0.0),
            "est_minutes": z.get("est_minutes"), "manual_of": 0, "excused": short}


def pickup_quote(j):
    n = len(job_signs(j)) or j["sign_count"]
    est = n * j.get("recovered_cents", 250)
    return {"id": j["id"], "status": j["status"], "window_start": j.get("window_start"), "window_end": j.get("window_end"),
            "est_recovered": n, "est_pickup_cents": est, "est_bonus_cents": j.get("bonus_cents", 0),
            "est_cents": min(est, j["cap_cents"]) + j.get("bonus_cents", 0), "cap_cents": j["cap_cents"],
            "est_minutes": 3.0 * n, "recovered_cents": j.get("recovered_cents", 250),
            "missing_cents": j.get("missing_cents", 100), "bonus_cents": j.get("bonus_cents", 0),
            "bonus_min_pct": j.get("bonus_min_pct", 95),
            "recovery_note": "Estimate assumes every sign comes back."}


def show_out(s):
    return {k: s.get(k) for k in ("id", "name", "venue", "address", "city", "state", "venue_lat", "venue_lon",
                                   "starts_on", "ends_on", "pay_multiplier")}


def job_out(j, lat=None, lon=None):
    st = job_stats(j)
    z = zone_out(j)
    o = {k: j.get(k) for k in ("id", "kind", "status", "sign_count", "cap_cents", "window_start", "window_end",
                               "pickup_location", "brief", "qa_status", "qa_score", "started_at", "completed_at",
                               "bonus_cents", "bonus_min_pct", "bonus_booked_cents", "parent_job_id", "pickup_lat",
                               "pickup_lon", "collected_at", "due_by", "recovered_cents", "missing_cents")}
    o.update(show=clean(show_out(show_by(j["show_id"]))), stats=st, zone=clean(z) if z else None,
             payouts=j.get("payouts", []), payout=(j.get("payouts") or [None])[-1], plan_ready=bool(z),
             earned_cents=st["cents"] + j.get("bonus_booked_cents", 0))
    if lat is not None and lon is not None:
        o["miles"] = round(hav_mi(lat, lon, j["pickup_lat"], j["pickup_lon"]), 1)
    if j["kind"] == "pickup":
        o["parent_status"] = job_by(j["parent_job_id"])["status"]
        o["pickup_quote"] = clean(pickup_quote(j))
        o["est_total_cents"] = o["pickup_quote"]["est_cents"]
    else:
        child = next((c for c in S["jobs"] if c.get("parent_job_id") == j["id"]), None)
        if child:
            o["pickup"] = o["pickup_quote"] = clean(pickup_quote(child))
        o["est_total_cents"] = (z or {}).get("est_cents", 0) + (o.get("pickup_quote") or {}).get("est_cents", 0)
    return clean(o)


def my_current_job(u):
    mine = [j for j in S["jobs"] if j.get("promoter_id") == u["id"] and j["status"] in ("assigned", "active")]
    return mine[-1] if mine else None


def check_complete(j):
    if j["status"] not in ("assigned", "active"):
        return
    st = job_stats(j)
    if j["kind"] == "placement" and st["pct"] < 100:
        return
    if j["kind"] == "pickup" and (st["of"] == 0 or st["accounted"] < st["of"]):
        return
    u = user_by(j["promoter_id"])
    rank_before = rank_of(u)["title"]
    j.update(status="complete", completed_at=iso())
    hold = "held" if j.get("qa_status") == "held" else "owed"
    j["payouts"] = [{"status": hold, "cents": st["cents"], "kind": "job"}]
    if st["pct"] >= j.get("bonus_min_pct", 95) and j.get("bonus_cents"):
        j["bonus_booked_cents"] = j["bonus_cents"]
        j["payouts"].append({"status": hold, "cents": j["bonus_cents"], "kind": "bonus"})
    rank = rank_of(u)
    if rank["title"] != rank_before:
        S["promotions"].append({"id": seq("promo"), "uid": u["id"], "kind": "rank", "from": rank_before,
                                "to": rank["title"], "job_id": j["id"], "ts": iso(),
                                "text": "You made %s!" % rank["title"], "seen": False})


# ---------- people ----------

RANKS = [("trial", "Trial Promoter", "T", 0), ("promoter", "Promoter", "P", 3),
         ("senior", "Senior Promoter", "S", 10), ("captain", "Road Captain", "C", 25)]


def jobs_done(u):
    return sum(j.get("promoter_id") == u["id"] and j["status"] in ("complete", "paid") for j in S["jobs"])


def rank_of(u):
    n = jobs_done(u)
    i = max(k for k, r in enumerate(RANKS) if n >= r[3])
    nxt = RANKS[i + 1] if i + 1 < len(RANKS) else None
    return clean({"key": RANKS[i][0], "title": RANKS[i][1], "badge": RANKS[i][2], "jobs_done": n,
                  "next_title": nxt and nxt[1], "next_at": nxt and nxt[3]})


def races(u):
    out = []
    for j in S["jobs"]:
        if j.get("promoter_id") != u["id"] or j["status"] not in ("complete", "paid") or not j.get("started_at"):
            continue
        yours = int((parse_ts(j["completed_at"]) - parse_ts(j["started_at"])).total_seconds() // 60)
        mx = int((zone_out(j) or {}).get("est_minutes") or 3 * j["sign_count"])
        out.append({"job_id": j["id"], "kind": j["kind"], "show": show_by(j["show_id"])["name"], "won": yours <= mx,
                    "your_min": yours, "max_min": mx, "ts": j["completed_at"]})
    wins = 0
    for r in out:
        wins += r["won"]; r["level_after"] = wins
    return out


def max_out(u):
    rs = races(u)
    level = sum(r["won"] for r in rs)
    streak = 0
    for r in reversed(rs):
        if not r["won"]:
            break
        streak += 1
    return {"level": level, "streak": streak, "factor": round(1 + 0.05 * level, 2), "xp": 10 * level}


def level_out(u):
    n = jobs_done(u)
    return {"level": "trial" if n < 3 else "regular", "jobs_done": n, "needed": max(0, 3 - n),
            "advance_cents": 20000, "staff": u["kind"] == "staff"}


def referral(u, base):
    mine = [x for x in S["users"] if x.get("referred_by") == u["referral_code"]]
    fin = sum(jobs_done(x) > 0 for x in mine)
    return {"code": u["referral_code"], "link": "%s/r/%s" % (base, u["referral_code"]), "signed_up": len(mine),
            "finished": fin, "earned_cents": fin * int(S["scoring"].get("referral_bonus_cents", 0))}


def promoter_out(u, base=""):
    j = my_current_job(u)
    z = j and zone_of(j)
    staff = u["kind"] == "staff"
    return clean({"id": u["id"], "name": u["name"], "username": u["username"], "kind": u["kind"],
                  "account_status": "staff" if staff else u.get("account_status", "applied"),
                  "license_ok": True if staff else u.get("license_ok", False), "phone": u.get("phone", ""),
                  "home_city": u.get("home_city", ""), "bypass_distance": u.get("bypass_distance", False),
                  "test_mode": u.get("test_mode", False), "zone_color": z["color"] if z else None,
                  "referral": None if staff else referral(u, base)})


def payout_state(u):
    return u.setdefault("payout", {"method": "", "ready": False, "detail": "", "ref": ""})


# ---------- images and files ----------

def png(w, h, rgb_rows):
    raw = b"".join(b"\x00" + bytes(row) for row in rgb_rows)
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(raw, 6)) + chunk(b"IEND", b"")


def hex_rgb(c):
    c = (c or "#F5C518").lstrip("#")
    return [int(c[i:i + 2], 16) for i in (0, 2, 4)] if len(c) == 6 else [245, 197, 24]


class Canvas:
    def __init__(self, w, h, bg):
        self.w, self.h = w, h
        self.px = [[*bg] * w for _ in range(h)]

    def dot(self, x, y, r, c):
        for yy in range(max(0, int(y - r)), min(self.h, int(y + r) + 1)):
            for xx in range(max(0, int(x - r)), min(self.w, int(x + r) + 1)):
                if (xx - x) ** 2 + (yy - y) ** 2 <= r * r:
                    self.px[yy][xx * 3:xx * 3 + 3] = c

    def line(self, x0, y0, x1, y1, c, r=1):
        n = int(max(abs(x1 - x0), abs(y1 - y0))) + 1
        for i in range(n + 1):
            self.dot(x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n, r, c)

    def png(self):
        return png(self.w, self.h, self.px)


def job_route(j, stops):
    """The job's route line as the stand-in draws it: the pickup, then the stops in order."""
    return [(j["pickup_lat"], j["pickup_lon"])] + [(p["lat"], p["lon"]) for p, _ in stops]


def job_map_png(j, w, h):
    z = zone_of(j)
    stops, _ = plan(j)
    pts = [(p["lat"], p["lon"]) for p, _ in stops] + [tuple(q) for q in (z["shape"] if z else [])]
    pts.append((j["pickup_lat"], j["pickup_lon"]))
    la0, la1 = min(p[0] for p in pts), max(p[0] for p in pts)
    lo0, lo1 = min(p[1] for p in pts), max(p[1] for p in pts)
    k = math.cos(math.radians((la0 + la1) / 2))
    span = max((lo1 - lo0) * k / w, (la1 - la0) / h) * 1.15 or 1e-4
    def xy(lat, lon):
        return w / 2 + ((lon - (lo0 + lo1) / 2) * k) / span, h / 2 - (lat - (la0 + la1) / 2) / span
    col = hex_rgb(z and z["color"])
    c = Canvas(w, h, [236, 238, 232])
    if z:
        ring = z["shape"] + z["shape"][:1]
        for a, b in zip(ring, ring[1:]):
            c.line(*xy(*a), *xy(*b), col, 1)
    route = [xy(*q) for q in job_route(j, stops)]
    for a, b in zip(route, route[1:]):
        c.line(*a, *b, [150, 150, 160], 0.6)
    for p, _ in stops:
        st = S["signs"].get(p.get("sign_id") or "", {}).get("status")
        c.dot(*xy(p["lat"], p["lon"]), max(3, w // 80), [40, 160, 70] if st == "placed" else col)
    c.dot(*xy(j["pickup_lat"], j["pickup_lon"]), max(4, w // 60), [30, 30, 30])
    return c.png()


def spot_png(sp, w, h, still):
    """A plain stand-in picture: road band, verge and the sign dot (aerial), or road-level view (still)."""
    rnd = random.Random(sp["id"])
    c = Canvas(w, h, [96, 140, 80])
    if still:
        for y in range(h // 2):
            c.px[y] = [150 + y // 4, 190 + y // 8, 235] * w
        for y in range(h // 2, h):
            half = (y - h // 2) * w // h + 4
            for x in range(max(0, w // 2 - half), min(w, w // 2 + half)):
                c.px[y][x * 3:x * 3 + 3] = [90, 90, 95]
    else:
        ang = math.radians(bearing(sp["road_lat"], sp["road_lon"], sp["lat"], sp["lon"]) + 90)
        dx, dy = math.sin(ang) * w, -math.cos(ang) * h
        c.line(w / 2 - dx, h / 2 - dy, w / 2 + dx, h / 2 + dy, [88, 88, 92], w / 12)
    for row in c.px:                      # texture, so the picture isn't flat colour
        for i in range(len(row)):
            row[i] = max(0, min(255, row[i] + rnd.randint(-12, 12)))
    off = hav_ft(sp["road_lat"], sp["road_lon"], sp["lat"], sp["lon"])
    b = math.radians(bearing(sp["road_lat"], sp["road_lon"], sp["lat"], sp["lon"]))
    scale = (w / 3) / max(off, 60)
    c.dot(w / 2 + math.sin(b) * off * scale, h / 2 - math.cos(b) * off * scale if not still else h * 0.62, w / 25 + 2, [245, 197, 24])
    return c.png()


def guide_pdf():
    text = "Promoter field guide (stand-in). Place signs on the planned dots, photo each one, bring them all back."
    stream = b"BT /F1 11 Tf 40 750 Td (" + text.encode() + b") Tj ET"
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream",
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offs = b"%PDF-1.4\n", []
    for i, o in enumerate(objs, 1):
        offs.append(len(out)); out += b"%d 0 obj\n" % i + o + b"\nendobj\n"
    x = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offs)
    return out + b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, x)


def pack_list():
    out = [{"state": "all", "label": "Traffic and hotspots (all states)",
            "files": [("all-traffic.mbtiles", "traffic"), ("all-hotspots.mbtiles", "hotspots")]}]
    out += [{"state": p["state"], "label": p["label"], "files": [("%s-base.mbtiles" % p["state"], "base")]} for p in S["packs"]]
    return out


def pack_bytes(state, name):
    """A valid MBTiles (SQLite) file with the layer's metadata and no tiles."""
    key = (state, name)
    if key not in PACKS:
        p = next((p for p in pack_list() if p["state"] == state), None)
        layer = next((l for n, l in (p or {}).get("files", []) if n == name), None)
        if not layer:
            raise Err(404, "no_such_pack")
        src = {"traffic": "roads", "hotspots": "hotspots", "base": "base"}[layer]
        fd, tmp = tempfile.mkstemp(suffix=".mbtiles"); os.close(fd)
        db = sqlite3.connect(tmp)
        db.executescript("CREATE TABLE metadata (name TEXT, value TEXT);"
                         "CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB);"
                         "CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row);")
        meta = {"name": name, "format": "pbf", "minzoom": "0", "maxzoom": "14", "version": str(S["settings"]["traffic_version"]),
                "json": json.dumps({"vector_layers": [{"id": src, "fields": {"aadt": "Number"} if src == "roads" else {}}]})}
        db.executemany("INSERT INTO metadata VALUES (?, ?)", list(meta.items()))
        db.commit(); db.close()
        with open(tmp, "rb") as f:
            PACKS[key] = f.read()
        os.remove(tmp)
    return PACKS[key]


# ---------- multipart ----------

def multipart(ctype, body):
    msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + body)
    form, files = {}, {}
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        data = part.get_payload(decode=True) or b""
        if part.get_filename() is not None:
            files[name] = data
        else:
            form[name] = data.decode("utf-8", "replace")
    return form, files


def store_file(kind, key, data):
    name = "%s-%s" % (kind, re.sub(r"[^A-Za-z0-9_.-]", "_", key))
    with open(os.path.join(PATHS["files"], name), "wb") as f:
        f.write(data)
    return name


def is_image(b):
    return b[:3] == b"\xff\xd8\xff" or b[:8] == b"\x89PNG\r\n\x1a\n" or (b[:4] == b"RIFF" and b[8:12] == b"WEBP")


# ---------- routes ----------

ROUTES = []


def route(method, pattern):
    def d(f):
        ROUTES.append((method, re.compile("^" + pattern + "$"), f)); return f
    return d


# accounts and devices

def staff_check(r):
    b = r.b
    u = next((x for x in S["users"] if x["kind"] == "staff" and x["username"] == (b.get("username") or "").strip()), None)
    if not u or not pw_ok(u, b.get("password")):
        raise Err(401, "bad_credentials")
    if not u.get("promoter"):
        raise Err(403, "not_a_promoter")
    if not u.get("active", True):
        raise Err(403, "deactivated")
    return u


def office_block(u):
    return new_office(u) if u.get("office_role") else None


@route("POST", "/api/auth/login")
def login(r):
    u = staff_check(r)
    dtok = r.headers.get("X-Device-Token") or ""
    d = S["devices"].get(dtok)
    if d and d["kind"] == "phone" and d["owner"] not in (None, u["id"]):
        raise Err(403, "wrong_device_owner")
    tok, exp = new_session(u, d)
    return clean({"session_token": tok, "expires_at": exp, "promoter": promoter_out(u, r.base),
                  "device": d and device_out(d), "device_token": dtok if d else "", "office": office_block(u)})


@route("POST", "/api/auth/enroll")
def enroll(r):
    u = staff_check(r)
    dtok, d = new_device(r.b.get("device_name"), "phone", u["id"])
    tok, exp = new_session(u, d)
    return clean({"device_token": dtok, "session_token": tok, "expires_at": exp, "device": device_out(d),
                  "promoter": promoter_out(u, r.base), "office": office_block(u)})


@route("POST", "/api/auth/contractor")
def contractor_login(r):
    ph = phone10(r.b.get("phone"))
    u = next((x for x in S["users"] if x["kind"] == "contractor" and x.get("phone") == ph), None)
    if not u or not pw_ok(u, r.b.get("password")):
        raise Err(401, "bad_credentials")
    if not u.get("verified"):
        raise Err(403, "unverified")
    if not u.get("active", True):
        raise Err(403, "inactive")
    dtok = r.headers.get("X-Device-Token") or ""
    d = S["devices"].get(dtok)
    if not d or d["owner"] != u["id"]:
        dtok, d = new_device(r.b.get("device_name"), "phone", u["id"])
    tok, exp = new_session(u, d)
    return {"device_token": dtok, "session_token": tok, "expires_at": exp, "account_status": u["account_status"],
            "device": device_out(d), "promoter": promoter_out(u, r.base)}


@route("POST", "/api/devices/truck")
def enroll_truck(r):
    u = next((x for x in S["users"] if x["kind"] == "staff" and x["username"] == (r.b.get("admin_user") or "").strip()), None)
    if not u or not pw_ok(u, r.b.get("admin_pass")):
        raise Err(401, "bad_credentials")
    if not u.get("admin"):
        raise Err(403, "admin_required")
    dtok, d = new_device(r.b.get("truck_name"), "truck")
    return {"device_token": dtok, "device": device_out(d)}


@route("POST", "/api/auth/logout")
def logout(r):
    S["sessions"].pop(bearer(r), None)
    return {"ok": True}


@route("POST", "/api/office/login")
def office_login(r):
    u = next((x for x in S["users"] if x["kind"] == "staff" and x["username"] == (r.b.get("user") or "").strip()), None)
    if not u or not pw_ok(u, r.b.get("password")) or not u.get("office_role") or not u.get("active", True):
        raise Err(401, "bad_credentials")
    return new_office(u)


@route("POST", "/api/office/logout")
def office_logout(r):
    S["office"].pop(r.headers.get("X-Office-Token") or "", None)
    return {"ok": True}


WEAK = [(lambda pw, ph, nm: len(pw) < 8, "Needs at least 8 characters."),
        (lambda pw, ph, nm: not (re.search(r"[A-Za-z]", pw) and re.search(r"\d", pw)), "Needs at least one letter and one number."),
        (lambda pw, ph, nm: len(set(pw)) < 3, "Too repetitive — use more different characters."),
        (lambda pw, ph, nm: pw.lower() in ("password1", "12345678", "qwerty123", "letmein1", "welcome1", "abcd1234"), "That password is too common."),
        (lambda pw, ph, nm: ph[-7:] in re.sub(r"\D", "", pw), "Don't use your phone number in it."),
        (lambda pw, ph, nm: any(len(b) >= 4 and b in pw.lower() for b in nm.lower().split()), "Don't use your name in it."),
        (lambda pw, ph, nm: pw != pw.strip(), "No spaces at the start or end.")]


def send_code(p, channel="sms"):
    p["code"] = "%06d" % secrets.randbelow(10 ** 6)
    p["code_exp"] = iso(now() + timedelta(minutes=10))
    p["attempts"] = 0
    print("CODE %s %s" % (p["phone"], p["code"]), flush=True)
    print("  (sent by %s)" % channel, file=sys.stderr, flush=True)


@route("POST", "/api/signup")
def signup(r):
    b = r.b
    name, ph, pw, z = (b.get("name") or "").strip(), phone10(b.get("phone")), b.get("password") or "", (b.get("zip") or "").strip()
    if len(name) < 2:
        raise Err(400, "name_required")
    if len(ph) != 10 or ph[0] in "01":
        raise Err(400, "bad_phone")
    weak = next((t for f, t in WEAK if f(pw, ph, name)), None)
    if weak:
        raise Err(400, "weak_password:" + weak)
    if z not in S["zips"]:
        raise Err(400, "bad_zip")
    if b.get("agree") is False:
        raise Err(400, "agreement_required")
    u = next((x for x in S["users"] if x.get("phone") == ph), None)
    if u and u.get("verified"):
        raise Err(409, "phone_taken")
    if not u:
        u = {"id": seq("user"), "kind": "contractor", "phone": ph, "username": ph, "verified": False,
             "account_status": "applied", "license_ok": False, "active": True, "my_agreement_version": ""}
        u["referral_code"] = "R%d%s" % (u["id"], secrets.token_hex(2).upper())
        S["users"].append(u)
    city, st = S["zips"][z]
    ref = (b.get("referral") or "").strip().upper()
    u.update(name=name, pw=pw_hash(pw), zip=z, home_city=b.get("town") or "%s, %s" % (city, st),
             referred_by=ref if any(x.get("referral_code") == ref for x in S["users"]) else None,
             my_agreement_version=S["settings"]["agreement_version"], applied_at=iso())
    p = S["signups"][ph] = {"phone": ph, "uid": u["id"]}
    send_code(p)
    return {"ok": True, "channel": "sms"}


@route("POST", "/api/signup/resend")
def resend(r):
    p = S["signups"].get(phone10(r.b.get("phone")))
    if not p:
        raise Err(404, "unknown_phone")
    send_code(p, r.b.get("channel") or "sms")
    return {"ok": True, "channel": r.b.get("channel") or "sms"}


@route("POST", "/api/signup/verify")
def verify(r):
    ph = phone10(r.b.get("phone"))
    p = S["signups"].get(ph)
    if not p:
        raise Err(404, "unknown_phone")
    if p["code_exp"] < iso():
        raise Err(400, "code_expired")
    if p["attempts"] >= 5:
        raise Err(429, "too_many_attempts")
    if (r.b.get("code") or "").strip() != p["code"]:
        p["attempts"] += 1
        raise Err(400, "bad_code")
    user_by(p["uid"])["verified"] = True
    del S["signups"][ph]
    return {"ok": True}


@route("GET", r"/api/zip/(\d{5})")
def zip_lookup(r, z):
    if z not in S["zips"]:
        raise Err(404, "unknown_zip")
    return {"city": S["zips"][z][0], "state": S["zips"][z][1]}


@route("POST", "/api/me/license")
def license_upload(r):
    u = me(r)
    bad = []
    for side, label in (("front", "Front"), ("back", "Back")):
        data = r.files.get(side) or b""
        if not data:
            bad.append("%s: the photo is empty — take it again." % label)
        elif len(data) < 2000 or not is_image(data):
            bad.append("%s: that picture is too small to read — fill the frame with the card." % label)
    if bad:
        raise Err(422, " ".join(bad))
    for side in ("front", "back"):
        store_file("license", "%d-%s" % (u["id"], side), r.files[side])
    u["license_ok"] = True
    return {"message": "Thanks — your license is on file."}


@route("POST", "/api/me/agreement")
def accept_agreement(r):
    me(r)["my_agreement_version"] = str(r.b.get("version") or "")
    return {"ok": True}


@route("GET", "/api/promoters")
def promoters(r):
    office_api(r)
    return [{"id": u["id"], "name": u["name"], "username": u["username"], "active": u.get("active", True)}
            for u in S["users"] if u.get("promoter") or u["kind"] == "contractor"]


@route("POST", "/api/view-as")
def view_as(r):
    o = office_api(r)
    u = user_by(int(r.b.get("promoter_id") or 0))
    if not u:
        raise Err(404, "unknown_promoter")
    tok, exp = new_session(u, view_as=o["id"])
    return {"session_token": tok, "expires_at": exp,
            "promoter": {"id": u["id"], "name": u["name"], "kind": u["kind"], "username": u["username"]}}


# config, profile, pay

@route("GET", "/api/config")
def config(r):
    u = me(r)
    d = my_device(r)
    st = S["settings"]
    o = {"device": device_out(d) if d else {"id": 0, "label": "unenrolled"}, "thresholds": S["thresholds"],
         "sign_types": S["sign_types"], "promoter": promoter_out(u, r.base), "shows": [clean(show_out(s)) for s in S["shows"]],
         "server_time": iso(), "scoring": S["scoring"], "places": S["places"], "traffic_version": st["traffic_version"],
         "base_states": st["base_states"], "gmaps_key": st.get("gmaps_key", ""),
         "jurisdictions_version": st["jurisdictions_version"], "features": st.get("features", {})}
    if st.get("app"):
        o["app"] = st["app"]
    if u.get("office_role"):
        o["office"] = {"role": u["office_role"]}
    if u["kind"] == "contractor":
        j = my_current_job(u)
        last = max((e for s in S["signs"].values() for e in s["events"] if e.get("by") == u["id"] and e["kind"] == "picked_up"),
                   key=lambda e: e["ts"], default=None)
        o["contractor"] = clean({
            "job": j and job_out(j), "level": level_out(u), "rank": rank_of(u), "max": max_out(u),
            "agreement_version": st["agreement_version"], "my_agreement_version": u.get("my_agreement_version", ""),
            "agreement_url": r.base + "/agreement", "photo_required": True, "manual_sign_cents": 200,
            "promotions_unseen": [promo_out(p) for p in S["promotions"] if p["uid"] == u["id"] and not p["seen"]],
            "last_pickup": last and {"sign_id": last["sign_id"], "ts": last["ts"], "outcome": last.get("outcome", "")}})
    return o


def promo_out(p):
    return clean({k: p.get(k) for k in ("id", "kind", "from", "to", "job_id", "ts", "text")})


@route("GET", "/api/me/profile")
def profile(r):
    u = me(r)
    return {"rank": rank_of(u), "max": max_out(u), "races": races(u),
            "promotions": [promo_out(p) for p in S["promotions"] if p["uid"] == u["id"]]}


@route("POST", "/api/me/promotions/seen")
def promotions_seen(r):
    u = me(r)
    ids = set(r.b.get("ids") or [])
    for p in S["promotions"]:
        if p["uid"] == u["id"] and p["id"] in ids:
            p["seen"] = True
    return {"ok": True}


def shift_hours(shift_ids):
    h = 0.0
    for k in shift_ids:
        sh = S["shifts"][k]
        a, b = parse_ts(sh["started_at"]), parse_ts(sh.get("ended_at") or iso())
        if a and b:
            h += max(0.0, (b - a).total_seconds() / 3600)
    return h


def board(show_id):
    rows = {}
    for s in S["signs"].values():
        if s["show_id"] != show_id or s["status"] == "deleted":
            continue
        r = rows.setdefault(s["placed_by"], {"promoter_id": s["placed_by"], "signs": 0, "points": 0,
                                             "impressions_day": 0, "recovered": 0, "lost": 0})
        r["signs"] += 1; r["points"] += s.get("points", 0)
        r["impressions_day"] += (s.get("aadt") or 0) if s["status"] == "placed" else 0
        r["recovered"] += s["status"] in ("recovered", "stripped"); r["lost"] += s["status"] == "missing"
    out = sorted(rows.values(), key=lambda x: -x["points"])
    for i, x in enumerate(out, 1):
        u = user_by(x["promoter_id"])
        x.update(rank=i, name=u["name"] if u else "?", badge=rank_of(u)["badge"] if u else "")
    return out


def breaks(times):
    out = []
    for a, b in zip(times, times[1:]):
        gap = (b - a).total_seconds() / 60
        if gap >= 20:
            out.append({"start": iso(a), "end": iso(b), "minutes": int(gap), "kind": "break", "label": "Break", "gap_min": int(gap)})
    return out


@route("GET", "/api/me/stats")
def my_stats(r):
    u = me(r)
    sid = int(r.q.get("show_id") or 0)
    g = S["scoring"].get
    mine = [s for s in S["signs"].values() if s["show_id"] == sid and s["placed_by"] == u["id"] and s["status"] != "deleted"]
    def agg(signs, hours):
        pts = sum(s.get("points", 0) for s in signs)
        n = len(signs)
        return {"signs": n, "yard": sum(s["type"] == "yard" for s in signs), "banner": sum(s["type"] == "banner" for s in signs),
                "points": pts, "avg_points_per_sign": round(pts / n, 1) if n else 0.0,
                "busy_share": round(sum((s.get("aadt") or 0) >= S["targets"]["busy_aadt"] for s in signs) / n, 2) if n else 0.0,
                "signs_per_hour": round(n / hours, 2) if hours else 0.0, "points_per_hour": int(pts / hours) if hours else 0}
    my_shifts = [k for k, sh in S["shifts"].items() if sh["uid"] == u["id"] and sh.get("show_id") == sid]
    lb = board(sid)
    allsigns = [s for s in S["signs"].values() if s["show_id"] == sid and s["status"] != "deleted"]
    show = agg(mine, shift_hours(my_shifts))
    show.update(yard_budget=int(g("yard_budget", 80)), banner_budget=int(g("banner_budget", 20)), of=len(lb),
                rank=next((x["rank"] for x in lb if x["promoter_id"] == u["id"]), None),
                team_avg_points_per_sign=round(sum(s.get("points", 0) for s in allsigns) / len(allsigns), 1) if allsigns else 0.0,
                recovered=sum(s["status"] in ("recovered", "stripped") for s in mine), lost=sum(s["status"] == "missing" for s in mine))
    out = {"show": clean(show), "targets": S["targets"], "leaderboard": lb}
    sh = S["shifts"].get(r.q.get("shift_id") or "")
    if sh and sh["uid"] == u["id"]:
        ss = sorted((s for s in mine if s.get("shift_id") == sh["id"]), key=lambda s: s["placed_at"])
        times = sorted([parse_ts(p["ts"]) for p in S["positions"].values() if p.get("shift_id") == sh["id"]] +
                       [parse_ts(s["placed_at"]) for s in ss])
        bl = breaks(times)
        wall = shift_hours([sh["id"]])
        hours = max(0.0, wall - sum(b["minutes"] for b in bl) / 60)
        x = agg(ss, hours)
        j = job_by(sh.get("job_id"))
        x.update(started_at=sh["started_at"], hours=round(hours, 2), wall_hours=round(wall, 2),
                 break_hours=round(wall - hours, 2), breaks=len(bl), break_list=bl, trail_miles=round(trail_miles({sh["id"]}), 2),
                 min_per_sign=round(hours * 60 / len(ss), 1) if ss else None,
                 sign_cents=len(ss) * (j or {}).get("pay_per_sign_cents", 0),
                 gas_cents=sum(f.get("total_cents") or 0 for f in S["fuel_stops"].values() if f.get("shift_id") == sh["id"]))
        if ss:
            x["last"] = clean({"road": ss[-1].get("road"), "aadt": ss[-1].get("aadt"), "points": ss[-1].get("points"),
                               "ts": ss[-1]["placed_at"], "type": ss[-1]["type"]})
        if j and j["kind"] == "placement" and ss and hours > 0:
            st = job_stats(j)
            left = max(0, j["sign_count"] - st["placed"])
            total = hours + left * hours / len(ss)
            finish = min(j["cap_cents"], j["sign_count"] * j.get("pay_per_sign_cents", 0) + st["drive_cents"])
            x["projection"] = {"signs_left": left, "hours_so_far": round(hours, 2), "hours_total": round(total, 2),
                               "bonus_cents": j.get("bonus_cents", 0), "per_hour": int(finish / total),
                               "per_hour_bonus": int((finish + j.get("bonus_cents", 0)) / total), "finish_cents": finish}
        out["shift"] = clean(x)
    return out


@route("GET", r"/api/shows/(\d+)/leaderboard")
def leaderboard(r, sid):
    u = me(r)
    rows = board(int(sid))
    return clean({"show_id": int(sid), "rows": rows, "me": next((x for x in rows if x["promoter_id"] == u["id"]), None)})


@route("GET", "/api/me/earnings")
def earnings(r):
    u = me(r)
    jobs = [j for j in S["jobs"] if j.get("promoter_id") == u["id"]]
    pays = [p for j in jobs for p in j.get("payouts", [])]
    pays += [{"status": "owed", "cents": l["cents"]} for l in S["leads"] if l["uid"] == u["id"] and l["cents"]]
    tot = {k: sum(p["cents"] for p in pays if p["status"] == k) for k in ("owed", "paid", "held")}
    return {"jobs": [job_out(j) for j in jobs], "owed_cents": tot["owed"], "paid_cents": tot["paid"], "held_cents": tot["held"],
            "lifetime_cents": sum(tot.values()), "level": level_out(u)}


@route("GET", "/api/me/payout")
def payout(r):
    p = payout_state(me(r))
    return {"method": p["method"], "ready": p["ready"], "detail": p["detail"], "ref": p["ref"],
            "stripe_available": True, "paypal_manual": True}


@route("POST", "/api/me/payout/stripe")
def payout_stripe(r):
    u = me(r)
    p = payout_state(u)
    p.update(method="stripe", ready=False, detail="Open the link again to finish.", ref="acct_%06d" % u["id"])
    p["onboard"] = secrets.token_urlsafe(12)
    return {"url": "%s/app/stripe?t=%s" % (r.base, p["onboard"])}


@route("POST", "/api/me/payout/paypal")
def payout_paypal(r):
    email = (r.b.get("email") or "").strip()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        raise Err(400, "bad_email")
    payout_state(me(r)).update(method="paypal", ready=True, detail="PayPal: " + email, ref=email)
    return {"ok": True}


# jobs

def my_job(r, jid):
    u = me(r)
    j = job_by(int(jid))
    if not j or (j["status"] != "open" and j.get("promoter_id") != u["id"] and not u.get("office_role")):
        raise Err(404, "no_such_job")
    return u, j


@route("GET", "/api/jobs")
def jobs(r):
    u = me(r)
    if u["kind"] == "contractor" and u.get("account_status") not in ("applied", "approved"):
        raise Err(403, "awaiting_approval")
    lat, lon = fnum(r.q.get("lat")), fnum(r.q.get("lon"))
    return {"jobs": [job_out(j, lat, lon) for j in S["jobs"] if j["status"] == "open" or j.get("promoter_id") == u["id"]]}


@route("POST", r"/api/jobs/(\d+)/request")
def request_job(r, jid):
    u, j = my_job(r, jid)
    if u["kind"] == "contractor":
        if u.get("account_status") != "approved":
            raise Err(403, "awaiting_approval")
        if not u.get("license_ok"):
            raise Err(403, "license_required")
        if S["settings"]["agreement_version"] and u.get("my_agreement_version") != S["settings"]["agreement_version"]:
            raise Err(403, "agreement_outdated")
    if my_current_job(u):
        raise Err(409, "already_on_a_job")
    parent = job_by(j.get("parent_job_id"))
    if j["status"] != "open" or (parent and parent["status"] not in ("complete", "paid")):
        raise Err(409, "not_open")
    if not zone_of(j) or not plan(j)[0]:
        raise Err(409, "plan_not_ready")
    j.update(status="assigned", promoter_id=u["id"], assigned_at=iso())
    return job_out(j)


@route("POST", r"/api/jobs/(\d+)/viewed")
def job_viewed(r, jid):
    u, j = my_job(r, jid)
    j.setdefault("views", {})[str(u["id"])] = iso()
    return {"ok": True}


@route("POST", r"/api/jobs/(\d+)/collected")
def job_collected(r, jid):
    u, j = my_job(r, jid)
    if j.get("promoter_id") != u["id"]:
        raise Err(403, "not_your_job")
    j.update(collected_at=iso(), collected_photo=r.b.get("photo_id"), collected_lat=r.b.get("lat"), collected_lon=r.b.get("lon"))
    if j["status"] == "assigned":
        j.update(status="active", started_at=j.get("started_at") or iso())
    return job_out(j)


@route("GET", r"/api/jobs/(\d+)/spots")
def job_spots(r, jid):
    u, j = my_job(r, jid)
    stops, _ = plan(j)
    show = show_by(j["show_id"])
    spots = [dict(spot_out(p, i, show), id=p["id"] if j["kind"] == "placement" else p["spot_id"] or -i, leg_mi=round(leg, 2),
                  leg_s=round(leg / 30 * 3600)) for i, (p, leg) in enumerate(stops, 1)]
    return clean({"zone": zone_out(j), "spots": spots,
                  "shape": job_route(j, stops), "mine": j.get("promoter_id") == u["id"],
                  "pickup": {"lat": j["pickup_lat"], "lon": j["pickup_lon"]}, "job_kind": j["kind"],
                  "venue": {"lat": show["venue_lat"], "lon": show["venue_lon"]}, "strict_ft": S["thresholds"]["drop_radius_ft"]})


@route("GET", r"/api/jobs/(\d+)/map\.png")
def job_map(r, jid):
    _, j = my_job(r, jid)
    w = max(32, min(1200, int(fnum(r.q.get("w"), 600))))
    h = max(32, min(1200, int(fnum(r.q.get("h"), w * 0.6))))
    stops, _ = plan(j)
    key = json.dumps([w, h, (zone_of(j) or {}).get("color"), [(p["id"], p["lat"], p["lon"], S["signs"].get(p.get("sign_id") or "", {}).get("status")) for p, _ in stops]])
    etag = '"%s"' % hashlib.sha1(key.encode()).hexdigest()[:16]
    if r.headers.get("If-None-Match") == etag:
        return Raw(b"", "image/png", 304, {"ETag": etag})
    return Raw(job_map_png(j, w, h), "image/png", 200, {"ETag": etag})


# sync

def result(e, status, reason=None, detail="", **kw):
    return clean(dict({"id": e["id"], "status": status, "reason": reason, "detail": detail}, **kw))


def apply_event(u, e):
    kind, fix, ts = e.get("kind"), e.get("fix") or {}, iso(parse_ts(e.get("ts")))
    s = S["signs"].get(e.get("sign_id"))
    if kind == "placed":
        if s:
            return result(e, "accepted", spacing_radius_ft=s["spacing_radius_ft"])
        shift = S["shifts"].get(e.get("shift_id") or "") or {}
        show = show_by(e.get("show_id") or shift.get("show_id"))
        if not show:
            return result(e, "rejected", "unknown_show", "That show isn't on the office's list.")
        lat = e.get("pin_lat") if e.get("pin_lat") is not None else fix.get("lat")
        lon = e.get("pin_lon") if e.get("pin_lon") is not None else fix.get("lon")
        if lat is None or lon is None:
            return result(e, "rejected", "no_position", "The placement had no position.")
        near = nearest_sign(show["id"], lat, lon)
        if near and near[0] < show.get("spacing_ft", 0):
            return result(e, "rejected", "too_close", "Another sign is %d ft away; this show keeps signs %d ft apart."
                          % (near[0], show["spacing_ft"]), distance_ft=round(near[0], 1))
        typ = e.get("sign_type") or "yard"
        pts, factors = score(show, typ, lat, lon, e.get("aadt"), e.get("road", ""), e.get("road_class", ""), at=parse_ts(ts))
        job = job_by(shift.get("job_id")) or my_current_job(u)
        if job and (job["kind"] != "placement" or job["show_id"] != show["id"]):
            job = None
        s = S["signs"][e["sign_id"]] = {
            "id": e["sign_id"], "show_id": show["id"], "job_id": job and job["id"], "spot_id": e.get("spot_id") if (e.get("spot_id") or 0) > 0 else None,
            "shift_id": e.get("shift_id"), "type": typ, "status": "placed", "lat": lat, "lon": lon, "placed_at": ts,
            "placed_by": u["id"], "note": e.get("note", ""), "manual": e.get("spot_id") == -1, "points": pts, "points_placed": pts,
            "factors": factors, "spacing_radius_ft": factors["spacing_radius_ft"], "aadt": e.get("aadt"), "road": e.get("road", ""),
            "photo_ids": e.get("photo_ids") or [], "events": []}
        s["events"].append({"kind": "placed", "ts": ts, "by": u["id"], "sign_id": s["id"]})
        if job:
            check_complete(job)
        return result(e, "accepted", spacing_radius_ft=s["spacing_radius_ft"])
    if not s:
        return result(e, "rejected", "unknown_sign", "The office has no record of that sign.")
    dist = round(hav_ft(fix["lat"], fix["lon"], s["lat"], s["lon"]), 1) if fix.get("lat") is not None else None
    ev = {"kind": kind, "ts": ts, "by": u["id"], "sign_id": s["id"], "distance_ft": dist}
    if kind == "picked_up":
        if s["status"] not in ("placed", "missing"):
            return result(e, "rejected", "already_picked_up", "That sign was already brought in.")
        out = outcome_of(s["type"], e.get("parts"))
        s.update(status=out, ended_at=ts, picked_by=u["id"], pickup_event=e["id"])
        ev["outcome"] = out
    elif kind == "deleted":
        if s["placed_by"] != u["id"]:
            return result(e, "rejected", "not_yours", "Only the promoter who placed a sign can delete it.")
        if s["status"] != "placed":
            return result(e, "rejected", "not_live", "That sign isn't out any more.")
        s.update(status="deleted", ended_at=ts)
    elif kind == "checked":
        ev["outcome"] = (e.get("parts") or {}).get("outcome") or "standing"
        if ev["outcome"] == "missing" and s["status"] == "placed":
            s["status"] = "missing"
    else:
        return result(e, "rejected", "unknown_kind", "The office doesn't know the event '%s'." % kind)
    s["events"].append(clean(ev))
    for j in S["jobs"]:
        if j["kind"] == "pickup" and j.get("parent_job_id") == s.get("job_id"):
            check_complete(j)
    return result(e, "accepted", distance_ft=dist, outcome=ev.get("outcome"))


@route("POST", "/api/sync")
def sync(r):
    u = me(r)
    b = r.b
    for sh in b.get("shifts") or []:
        cur = S["shifts"].setdefault(sh["id"], {"id": sh["id"], "uid": u["id"]})
        cur.update({k: v for k, v in sh.items() if v is not None})
        j = job_by(sh.get("job_id"))
        if j and j.get("promoter_id") == u["id"] and j["status"] == "assigned":
            j.update(status="active", started_at=j.get("started_at") or sh["started_at"])
    acc = dup = 0
    for p in b.get("positions") or []:
        if p["id"] in S["positions"]:
            dup += 1
        else:
            S["positions"][p["id"]] = dict(p, uid=u["id"]); acc += 1
    results = []
    for e in b.get("events") or []:
        if e["id"] not in S["results"]:
            S["results"][e["id"]] = apply_event(u, e)
        results.append(S["results"][e["id"]])
    for key in ("fuel_stops", "issues", "shortfalls"):
        for x in b.get(key) or []:
            S[key].setdefault(x["id"], dict(x, uid=u["id"]))
    for x in b.get("shortfalls") or []:
        j = job_by(x.get("job_id"))
        if j:
            check_complete(j)
    return {"shifts": len(b.get("shifts") or []), "positions_accepted": acc, "positions_duplicate": dup,
            "events": results, "server_time": iso()}


@route("POST", "/api/photos")
def photo_upload(r):
    me(r)
    pid = r.form.get("id") or ""
    if not pid or "file" not in r.files:
        raise Err(400, "id_and_file_required")
    if pid not in S["photos"]:
        S["photos"][pid] = dict(r.form, file=store_file("photo", pid, r.files["file"]), bytes=len(r.files["file"]), ts=iso())
        s = S["signs"].get(r.form.get("sign_id") or "")
        if s and pid not in s["photo_ids"]:
            s["photo_ids"].append(pid)
    return {"ok": True, "id": pid}


def sign_list_out(s, u):
    return clean({"id": s["id"], "type": s["type"], "status": s["status"], "lat": s["lat"], "lon": s["lon"],
                  "placed_at": s["placed_at"], "note": s.get("note", ""), "mine": s["placed_by"] == u["id"],
                  "spacing_radius_ft": s.get("spacing_radius_ft"), "points": s.get("points"), "manual": s.get("manual", False)})


@route("GET", r"/api/shows/(\d+)/signs")
def show_signs(r, sid):
    u = me(r)
    return [sign_list_out(s, u) for s in S["signs"].values() if s["show_id"] == int(sid)]


def sign_of(r, sid):
    u = me(r)
    s = S["signs"].get(sid)
    if not s:
        raise Err(404, "unknown_sign")
    return u, s


@route("GET", r"/api/signs/([^/]+)")
def sign_detail(r, sid):
    u, s = sign_of(r, sid)
    end = s.get("ended_at")
    up = int(((parse_ts(end) if end else now()) - parse_ts(s["placed_at"])).total_seconds() // 60)
    placer = user_by(s["placed_by"])
    return clean({"id": s["id"], "type": s["type"], "status": s["status"], "placed_by": placer["name"] if placer else "?",
                  "mine": s["placed_by"] == u["id"], "placed_at": s["placed_at"], "ended_at": end, "up_minutes": up,
                  "note": s.get("note", ""), "road": s.get("road", ""), "aadt": s.get("aadt"), "points_placed": s.get("points_placed"),
                  "points": s.get("points"), "factors": s.get("factors"), "photo_id": (s["photo_ids"] or [None])[0],
                  "events": [clean({k: e.get(k) for k in ("kind", "ts", "outcome", "distance_ft")}) for e in s["events"]]})


@route("GET", r"/api/signs/([^/]+)/photo")
def sign_photo(r, sid):
    _, s = sign_of(r, sid)
    p = next((S["photos"][i] for i in s["photo_ids"] if i in S["photos"]), None)
    if not p:
        raise Err(404, "no_photo")
    with open(os.path.join(PATHS["files"], p["file"]), "rb") as f:
        data = f.read()
    return Raw(data, "image/png" if data[:4] == b"\x89PNG" else "image/jpeg")


@route("POST", r"/api/signs/([^/]+)/undo-pickup")
def undo_pickup(r, sid):
    u, s = sign_of(r, sid)
    if s["status"] not in ("recovered", "stripped", "missing") or s.get("picked_by") != u["id"]:
        raise Err(409, "not_picked_up")
    s.update(status="placed", ended_at=None, picked_by=None)
    s["events"].append({"kind": "undo_pickup", "ts": iso(), "by": u["id"], "sign_id": s["id"]})
    return {"ok": True}


@route("POST", "/api/quote")
def quote(r):
    me(r)
    b = r.b
    show = show_by(b.get("show_id"))
    if not show:
        raise Err(404, "unknown_show")
    lat, lon = fnum(b.get("lat")), fnum(b.get("lon"))
    pts, factors = score(show, b.get("type") or "yard", lat, lon, b.get("aadt"), b.get("road", ""), b.get("road_class", ""))
    planned = any(hav_ft(lat, lon, sp["lat"], sp["lon"]) <= S["thresholds"]["drop_radius_ft"]
                  for z in S["zones"] if z["show_id"] == show["id"] for sp in live_spots(z))
    near = nearest_sign(show["id"], lat, lon)
    refuse = {"detail": "Another sign is %d ft away; this show keeps signs %d ft apart." % (near[0], show["spacing_ft"])} \
        if near and near[0] < show.get("spacing_ft", 0) else None
    return clean({"points": pts, "planned_dot": planned, "factors": factors, "refuse": refuse})


@route("POST", "/api/receipts/parse")
def parse_receipt(r):
    me(r)
    data = r.files.get("file") or b""
    if not data:
        raise Err(400, "file_required")
    text = data.decode("latin-1")
    # only what the receipt's text holds; a field it lacks is left out
    g = re.search(r"(\d+\.\d{2,3})\s*gal", text, re.I)
    t = re.search(r"total\D{0,5}(\d+\.\d\d)", text, re.I)
    o = re.search(r"odo(?:meter)?\D{0,5}(\d{1,7})\b", text, re.I)
    st = re.match(r"\s*([A-Za-z][A-Za-z0-9 &'.-]{1,40}?)\s*(?:\n|$)", text)
    return clean({"gallons": float(g[1]) if g else None, "total": float(t[1]) if t else None,
                  "odometer": int(o[1]) if o else None, "station": st[1] if st else None})


# spots, roads, routing

def candidates(u, show_id):
    vetoed = [v for v in S["vetoes"] if v["show_id"] == show_id]
    held = S["holds"].get(str(show_id), {})
    show = show_by(show_id)
    out = []
    for z in S["zones"]:
        if z["show_id"] != show_id:
            continue
        for sp in live_spots(z):
            if held.get(str(sp["id"]), u["id"]) != u["id"]:
                continue
            if any(hav_ft(sp["lat"], sp["lon"], v["lat"], v["lon"]) < 200 for v in vetoed):
                continue
            near = nearest_sign(show_id, sp["lat"], sp["lon"])
            if near and near[0] < show.get("spacing_ft", 0):
                continue
            pts, f = score(show, "yard", sp["lat"], sp["lon"], sp.get("aadt"), sp.get("road", ""), sp.get("road_class", ""))
            rad = f["spacing_radius_ft"]
            out.append({"spot": sp, "lat": sp["road_lat"], "lon": sp["road_lon"],
                        "name": sp.get("road", "") + (" by " + sp["business"] if sp.get("business") else ""), "pts": pts,
                        "clean": int(f["spacing_factor"] >= 0.999), "pollution_pct": int(round((1 - f["spacing_factor"]) * 100)),
                        "signs": sum(hav_ft(sp["lat"], sp["lon"], s["lat"], s["lon"]) <= rad for s in live_signs(show_id)),
                        "length_mi": 0.0, "end_lat": sp["road_lat"], "end_lon": sp["road_lon"],
                        "spots": [{"lat": sp["lat"], "lon": sp["lon"], "pts": pts}]})
    return out


def spots_answer(u, show_id, picked):
    held = S["holds"].setdefault(str(show_id), {})
    for c in picked:
        held[str(c.pop("spot")["id"])] = u["id"]
    return {"spots": picked, "min_pts": min((c["pts"] for c in picked), default=0),
            "floor_pts": S["settings"]["road_floor_pts"]}


def drive_min(c, frm):
    return round(hav_mi(frm[0], frm[1], c["lat"], c["lon"]) * 1.25 / 30 * 60, 1) if frm[0] is not None else 0.0


@route("GET", "/api/spots/best")
def best_spots(r):
    u = me(r)
    q = {k: fnum(r.q.get(k)) for k in ("south", "west", "north", "east", "lat", "lon", "left")}
    cs = [c for c in candidates(u, int(r.q.get("show_id") or 0))
          if q["south"] <= c["lat"] <= q["north"] and q["west"] <= c["lon"] <= q["east"]]
    for c in cs:
        c["drive_min"] = drive_min(c, (q["lat"], q["lon"]))
    anchor = r.q.get("anchor") == "true" and q["lat"] is not None
    cs.sort(key=lambda c: -c["pts"] / (1 + c["drive_min"] / 15) if anchor else -c["pts"])
    return spots_answer(u, int(r.q.get("show_id") or 0), cs[:int(q["left"]) if q["left"] and q["left"] > 0 else 20])


@route("POST", "/api/spots/next")
def next_spots(r):
    u = me(r)
    b = r.b
    lat, lon = fnum(b.get("lat")), fnum(b.get("lon"))
    frm = point(b["last"]) if b.get("last") else (lat, lon)
    avoid = [point(p) for p in b.get("avoid") or []]
    cs = [c for c in candidates(u, int(b.get("show_id") or 0))
          if hav_mi(lat, lon, c["lat"], c["lon"]) <= fnum(b.get("radius_mi"), 8)
          and not any(a[0] is not None and hav_ft(c["lat"], c["lon"], *a) < 300 for a in avoid)]
    for c in cs:
        c["drive_min"] = drive_min(c, frm)
    cs.sort(key=lambda c: -c["pts"] / (1 + c["drive_min"] / 15))
    want = int(b.get("want") or 5)
    if b.get("left") is not None:
        want = min(want, int(b["left"]))
    return spots_answer(u, int(b.get("show_id") or 0), cs[:max(0, want)])


def spot_out(sp, rank, show):
    """A JobSpotOut; points are the sign's own, or what a yard sign there would score now."""
    pts = sp.get("pts") or score(show, "yard", sp["lat"], sp["lon"], sp.get("aadt"), sp.get("road", ""), sp.get("road_class", ""))[0]
    return clean(dict({k: sp.get(k) for k in ("id", "lat", "lon", "road_lat", "road_lon", "road", "aadt", "stop_place", "business",
                                              "sign_id")}, rank=rank, kind="primary", pts=pts,
                      status="placed" if sp.get("sign_id") else "approved"))


@route("POST", r"/api/spots/(\d+)/flag")
def flag_spot(r, spid):
    u = me(r)
    z, sp = spot_by(int(spid))
    if not sp:
        raise Err(404, "unknown_spot")
    # The spare takes the rank of the stop it replaces on the promoter's current job in the zone.
    j = my_current_job(u)
    stops = plan(j)[0] if j and j["kind"] == "placement" and zone_of(j) is z else []
    rank = next((i for i, (p, _) in enumerate(stops, 1) if p["id"] == sp["id"]), len(live_spots(z)))
    sp.update(retired=True, flag_reason=r.b.get("reason", ""), flagged_by=u["id"], flagged_at=iso())
    rep = None
    if z["spares"]:
        rep = z["spares"].pop(0)
        z["spots"].append(rep)
    return clean({"retired": sp["id"], "replacement": rep and spot_out(rep, rank, show_by(z["show_id"])),
                  "spares_left": len(z["spares"])})


@route("GET", r"/api/spots/(\d+)/(thumb\.png|still\.jpg)")
def spot_image(r, spid, which):
    me(r)
    _, sp = spot_by(int(spid))
    if not sp:
        raise Err(404, "unknown_spot")
    still = which.startswith("still")
    return Raw(spot_png(sp, 320 if still else 160, 200 if still else 160, still), "image/png")


@route("POST", "/api/spots/veto")
def spot_veto(r):
    u = me(r)
    b = r.b
    S["vetoes"].append({"uid": u["id"], "show_id": b.get("show_id"), "lat": fnum(b.get("lat")), "lon": fnum(b.get("lon")),
                        "name": b.get("name", ""), "reason": b.get("reason", ""), "ts": iso()})
    return {"ok": True}


@route("POST", "/api/road/release")
def release_road(r):
    u = me(r)
    held = S["holds"].get(str(r.b.get("show_id")), {})
    for k in [k for k, v in held.items() if v == u["id"]]:
        del held[k]
    return {"ok": True}


@route("POST", "/api/route")
def route_(r):
    me(r)
    pts = [(point(p), p.get("label") if isinstance(p, dict) else None) for p in r.b.get("points") or []]
    if len(pts) < 2 or any(p[0][0] is None for p in pts):
        raise Err(400, "need_two_points")
    heading = fnum(r.b.get("heading"))
    legs = []
    for i, ((a, _), (b, label)) in enumerate(zip(pts, pts[1:])):
        mi = hav_mi(*a, *b)
        n = max(1, int(mi * 10))           # a shape point every ~0.1 mi
        shape = [(a[0] + (b[0] - a[0]) * k / n, a[1] + (b[1] - a[1]) * k / n) for k in range(n + 1)]
        brg = bearing(*a, *b)
        dest = label or "your destination"
        head = "Head %s toward %s." % (compass(brg), dest)
        if i == 0 and heading is not None and abs((brg - heading + 180) % 360 - 180) > 135:
            head = "Make a U-turn, then head %s toward %s." % (compass(brg), dest)
        legs.append({"shape": encode_polyline(shape), "distance_mi": round(mi, 3), "time_s": int(mi / 30 * 3600),
                     "limits": [], "maneuvers": [
                         {"instruction": head, "verbal_pre": head, "verbal_post": "Continue for %.1f miles." % mi,
                          "type": 1, "length_mi": round(mi, 3), "begin": 0, "end": n, "street": ""},
                         {"instruction": "You have arrived at %s." % dest, "verbal_pre": "You have arrived at %s." % dest,
                          "verbal_post": "", "type": 4, "length_mi": 0.0, "begin": n, "end": n, "street": ""}]})
    return {"distance_mi": round(sum(l["distance_mi"] for l in legs), 3), "legs": legs}


@route("GET", "/api/leads")
def leads(r):
    me(r)
    lat, lon = fnum(r.q.get("lat")), fnum(r.q.get("lon"))
    return [{"id": l["id"], "lat": l["lat"], "lon": l["lon"]} for l in S["leads"]
            if lat is None or lon is None or hav_mi(lat, lon, l["lat"], l["lon"]) <= 30]


@route("POST", "/api/leads")
def post_lead(r):
    u = me(r)
    b = r.b
    old = next((l for l in S["leads"] if l["id"] == b.get("id")), None)
    if old:
        return {"status": old["status"], "cents": old["cents"]}
    lat, lon = fnum(b.get("lat")), fnum(b.get("lon"))
    dup = any(hav_ft(lat, lon, l["lat"], l["lon"]) < 500 for l in S["leads"])
    l = {"id": b.get("id"), "uid": u["id"], "lat": lat, "lon": lon, "photo_id": b.get("photo_id"), "note": b.get("note", ""),
         "ts": iso(), "status": "duplicate" if dup else "new", "cents": 0 if dup else S["settings"]["lead_cents"]}
    S["leads"].append(l)
    return {"status": l["status"], "cents": l["cents"]}


# packs and boundaries

@route("GET", "/api/packs")
def packs(r):
    me(r)
    return [{"state": p["state"], "label": p["label"], "version": str(S["settings"]["traffic_version"]),
             "files": [{"name": n, "layer": l, "size": len(pack_bytes(p["state"], n))} for n, l in p["files"]]} for p in pack_list()]


@route("GET", r"/api/packs/([^/]+)/([^/]+)")
def pack_file(r, state, name):
    me(r)
    return Raw(pack_bytes(state, name), "application/octet-stream")


@route("GET", "/api/jurisdictions/directory")
def directory(r):
    me(r)
    items = []
    for d in S["directory"]:
        iss = sorted((x for x in S["issues"].values() if x.get("jurisdiction_id") == d["id"]), key=lambda x: x["ts"])
        items.append(dict(d, issues=len(iss), recent=[{"ts": x["ts"], "kind": x["kind"], "note": x.get("note", "")} for x in iss[-5:]]))
    return {"items": items}


@route("GET", r"/api/jurisdictions/([A-Za-z]{2})")
def jurisdictions(r, state):
    me(r)
    b = S["jurisdictions"].get(state.upper())
    if not b:
        raise Err(404, "unknown_state")
    return {"version": S["settings"]["jurisdictions_version"], "features": b["features"]}


# chat and feed

def user_thread(u):
    t = next((t for t in S["threads"] if t["uid"] == u["id"]), None)
    if not t:
        t = {"id": seq("thread"), "uid": u["id"], "title": "Office", "office_read_ts": "", "user_read_ts": ""}
        S["threads"].append(t)
    return t


def feed_out(f):
    return clean({k: f.get(k) for k in ("id", "show_id", "promoter_id", "author", "kind", "text", "ts", "show", "photo_id",
                                        "lat", "lon", "thread_id", "stop_rank", "spot_id")})


@route("GET", "/api/chat/threads")
def threads(r):
    u = me(r)
    t = user_thread(u)
    unread = sum(f["thread_id"] == t["id"] and f.get("promoter_id") != u["id"] and f["ts"] > t["user_read_ts"] for f in S["feed"])
    return [{"id": t["id"], "title": t["title"], "unread": unread, "read_ts": t["office_read_ts"]}]


@route("POST", r"/api/chat/threads/(\d+)/read")
def thread_read(r, tid):
    u = me(r)
    t = user_thread(u)
    if t["id"] != int(tid) and int(tid) != 0:
        raise Err(404, "no_such_thread")
    t["user_read_ts"] = iso()
    return {"ok": True}


@route("GET", "/api/feed")
def feed(r):
    u = me(r)
    t = user_thread(u)
    since = r.q.get("since") or ""
    return [feed_out(f) for f in S["feed"] if f["thread_id"] in (0, t["id"]) and f["ts"] > since]


@route("POST", "/api/feed")
def post_feed(r):
    u = me(r)
    b = r.b
    old = next((f for f in S["feed"] if f["id"] == b.get("id")), None)
    if old:
        return feed_out(old)
    tid = int(b.get("thread_id") or 0)
    if tid not in (0, user_thread(u)["id"]):
        raise Err(403, "not_your_thread")
    if not b.get("id") or not (b.get("text") or "").strip() and b.get("kind") != "location":
        raise Err(400, "id_and_text_required")
    show = show_by(b.get("show_id"))
    f = clean({"id": b["id"], "show_id": show and show["id"], "show": show and show["name"], "promoter_id": u["id"],
               "author": u["name"], "kind": b.get("kind") or "chat", "text": b.get("text", ""), "ts": iso(),
               "lat": b.get("lat"), "lon": b.get("lon"), "thread_id": tid, "stop_rank": b.get("stop_rank"), "spot_id": b.get("spot_id")})
    S["feed"].append(f)
    return feed_out(f)


# logs

@route("POST", "/api/diag")
def diag(r):
    u = me(r)
    S["diag"] = S["diag"][-499:] + [{"uid": u["id"], "tag": r.b.get("tag", ""), "msg": r.b.get("msg", ""), "ts": iso()}]
    return {"ok": True}


@route("POST", "/api/navlog")
def navlog(r):
    u = me(r)
    lines = r.b.get("lines") or []
    if not isinstance(lines, list) or len(lines) > 400:
        raise Err(400, "bad_lines")
    with open(os.path.join(PATHS["files"], "navlog-%d.jsonl" % u["id"]), "a") as f:
        for ln in lines:
            f.write(json.dumps(dict(ln, shift_id=r.b.get("shift_id"), job_id=r.b.get("job_id"))) + "\n")
    return {"ok": True, "n": len(lines)}


# ---------- web pages ----------

CSS = ("body{font:15px sans-serif;margin:0 auto;max-width:900px;padding:12px}table{border-collapse:collapse;width:100%}"
       "td,th{border-bottom:1px solid #ddd;padding:4px;text-align:left}nav a{margin-right:10px}form.i{display:inline}"
       ".m{background:#f4f4f4;padding:6px;margin:4px 0;border-radius:6px}")
ADMIN_PAGES = ["board", "jobs", "signups", "chat", "qa", "shows", "watch", "mail", "payouts", "inventory", "cities",
               "settings", "simulate", "imagery"]
E = html.escape


def page(title, body, nav=True):
    links = "<nav>" + "".join('<a href="/admin/%s">%s</a>' % (p, p) for p in ADMIN_PAGES) + "</nav>" if nav else ""
    doc = "<!doctype html><meta charset=utf-8><meta name=viewport content='width=device-width'><title>%s</title>" \
          "<style>%s</style>%s<h2>%s</h2>%s" % (E(title), CSS, links, E(title), body)
    return Raw(doc.encode(), "text/html; charset=utf-8")


def redirect(to, cookie=None):
    h = {"Location": to}
    if cookie:
        h["Set-Cookie"] = cookie
    return Raw(b"", "text/plain", 303, h)


def table(head, rows):
    return "<table><tr>%s</tr>%s</table>" % ("".join("<th>%s</th>" % h for h in head),
                                             "".join("<tr>%s</tr>" % "".join("<td>%s</td>" % c for c in row) for row in rows))


def button(action, label):
    return '<form class=i method=post action="%s"><button>%s</button></form>' % (action, E(label))


def admin(r):
    u = office_user(r.cookies.get("pa_session"))
    if not u:
        raise Redirect("/login")
    return u


@route("GET", "/login")
def login_page(r):
    return page("Office sign-in", "<form method=post><p><input name=user placeholder=Username><p><input name=password "
                "type=password placeholder=Password><p><button>Sign in</button></form>", nav=False)


@route("POST", "/login")
def login_post(r):
    u = next((x for x in S["users"] if x["kind"] == "staff" and x["username"] == r.form.get("user", "").strip()), None)
    if not u or not pw_ok(u, r.form.get("password")) or not u.get("office_role"):
        return page("Office sign-in", "<p>Wrong username or password, or no office rights.<p><a href=/login>Try again</a>", nav=False)
    return redirect("/admin/board", "pa_session=%s; Path=/; SameSite=Lax" % new_office(u)["token"])


@route("GET", "/admin/board")
def admin_board(r):
    admin(r)
    body = ""
    for s in S["shows"]:
        sg = [x for x in S["signs"].values() if x["show_id"] == s["id"]]
        body += "<h3>%s</h3><p>%s · %s – %s · signs out: %d, brought in: %d, missing: %d</p>" % (
            E(s["name"]), E(s["venue"]), s["starts_on"][:10], s["ends_on"][:10], sum(x["status"] == "placed" for x in sg),
            sum(x["status"] in ("recovered", "stripped") for x in sg), sum(x["status"] == "missing" for x in sg))
    open_shifts = [sh for sh in S["shifts"].values() if not sh.get("ended_at")]
    body += "<h3>On shift</h3>" + table(["who", "started", "job"], [
        [E(user_by(sh["uid"])["name"]), sh["started_at"], sh.get("job_id") or ""] for sh in open_shifts])
    recent = sorted(S["signs"].values(), key=lambda x: x["placed_at"])[-15:]
    body += "<h3>Latest signs</h3>" + table(["placed", "by", "type", "road", "status", "points"], [
        [x["placed_at"][:16], E(user_by(x["placed_by"])["name"]), x["type"], E(x.get("road", "")), x["status"], x["points"]]
        for x in reversed(recent)])
    return page("Board", body)


@route("GET", "/admin/jobs")
def admin_jobs(r):
    admin(r)
    rows = []
    for j in S["jobs"]:
        st = job_stats(j)
        who = user_by(j.get("promoter_id"))
        act = button("/admin/jobs/%d/paid" % j["id"], "Mark paid") if j["status"] == "complete" else ""
        if j["status"] == "complete" and j.get("qa_status") != "approved":
            act += button("/admin/jobs/%d/approve" % j["id"], "Approve")
        if j["status"] in ("open", "assigned"):
            act += '<form class=i method=post action="/admin/jobs/%d/window"><input name=window_start value="%s">' \
                   '<input name=window_end value="%s"><button>Set window</button></form>' % (j["id"], j["window_start"], j["window_end"])
        rows.append([j["id"], j["kind"], E((zone_of(j) or {}).get("name", "")), j["status"], E(who["name"]) if who else "",
                     "%d/%d" % (st.get("accounted", st["placed"]) if j["kind"] == "pickup" else st["placed"], st["of"]),
                     "$%.2f" % ((st["cents"] + j.get("bonus_booked_cents", 0)) / 100), act])
    return page("Jobs", table(["id", "kind", "zone", "status", "promoter", "done", "earned", ""], rows))


@route("POST", r"/admin/jobs/(\d+)/paid")
def admin_job_paid(r, jid):
    admin(r)
    j = job_by(int(jid))
    if j and j["status"] == "complete":
        method = payout_state(user_by(j["promoter_id"]))["method"] or "check"
        for p in j.get("payouts", []):
            p.update(status="paid", method=method, paid_at=iso())
        j["status"] = "paid"
    return redirect("/admin/jobs")


@route("POST", r"/admin/jobs/(\d+)/approve")
def admin_job_approve(r, jid):
    admin(r)
    j = job_by(int(jid))
    if j and j["status"] == "complete":
        j["qa_status"] = "approved"
    return redirect("/admin/jobs")


@route("POST", r"/admin/jobs/(\d+)/window")
def admin_job_window(r, jid):
    admin(r)
    j = job_by(int(jid))
    if j:
        j.update(window_start=r.form["window_start"], window_end=r.form["window_end"], due_by=r.form["window_end"])
    return redirect("/admin/jobs")


@route("GET", "/admin/signups")
def admin_signups(r):
    admin(r)
    rows = []
    for u in S["users"]:
        if u["kind"] != "contractor":
            continue
        st = u.get("account_status")
        act = (button("/admin/signups/%d/approve" % u["id"], "Approve") if st == "applied" and u.get("verified") else "") + \
              (button("/admin/signups/%d/suspend" % u["id"], "Suspend") if st != "suspended" else
               button("/admin/signups/%d/approve" % u["id"], "Reinstate"))
        rows.append([E(u["name"]), u["phone"], E(u.get("home_city", "")), "yes" if u.get("verified") else "no",
                     "yes" if u.get("license_ok") else "no", st, act])
    return page("Sign-ups", table(["name", "phone", "town", "verified", "license", "status", ""], rows))


@route("POST", r"/admin/signups/(\d+)/(approve|suspend)")
def admin_signup_action(r, uid, action):
    admin(r)
    u = user_by(int(uid))
    if u and u["kind"] == "contractor":
        u["account_status"] = "approved" if action == "approve" else "suspended"
    return redirect("/admin/signups")


@route("GET", "/admin/chat")
def admin_chat(r):
    admin(r)
    tid = r.q.get("t")
    if tid is None:
        rows = [['<a href="/admin/chat?t=0">Team chat</a>', sum(f["thread_id"] == 0 for f in S["feed"])]]
        for t in S["threads"]:
            msgs = [f for f in S["feed"] if f["thread_id"] == t["id"]]
            new = sum(f["ts"] > t["office_read_ts"] and f.get("promoter_id") == t["uid"] for f in msgs)
            rows.append(['<a href="/admin/chat?t=%d">%s</a>' % (t["id"], E(user_by(t["uid"])["name"])), "%d (%d new)" % (len(msgs), new)])
        return page("Chat", table(["thread", "messages"], rows))
    tid = int(tid)
    t = next((t for t in S["threads"] if t["id"] == tid), None)
    if t:
        t["office_read_ts"] = iso(); save()
    body = "".join('<div class=m><b>%s</b> %s<br>%s</div>' % (E(f.get("author", "")), f["ts"][:16], E(f.get("text", "")))
                   for f in S["feed"] if f["thread_id"] == tid)
    body += '<form method=post action="/admin/chat/%d/reply"><input name=text size=50> <button>Send</button></form>' % tid
    return page("Chat: " + ("Team chat" if tid == 0 else user_by(t["uid"])["name"] if t else "?"), body)


@route("POST", r"/admin/chat/(\d+)/reply")
def admin_chat_reply(r, tid):
    o = admin(r)
    text = r.form.get("text", "").strip()
    if text:
        S["feed"].append({"id": "office-" + secrets.token_hex(8), "author": o["name"], "promoter_id": o["id"], "kind": "chat",
                          "text": text, "ts": iso(), "thread_id": int(tid)})
    return redirect("/admin/chat?t=%s" % tid)


@route("GET", "/admin/settings")
def admin_settings(r):
    admin(r)
    st, app = S["settings"], S["settings"].get("app") or {}
    f = lambda n, v: '<p>%s <input name=%s value="%s">' % (n, n, E(str(v)))
    return page("Settings", "<form method=post>" + f("agreement_version", st["agreement_version"]) +
                f("gmaps_key", st.get("gmaps_key", "")) + "<p>App update (blank version_code = none):" +
                f("version", app.get("version", "")) + f("version_code", app.get("version_code", "")) +
                f("apk_url", app.get("apk_url", "")) + '<p><label><input type=checkbox name=star%s> ★ golden path</label>' %
                (" checked" if st.get("features", {}).get("star") else "") + "<p><button>Save</button></form>")


@route("POST", "/admin/settings")
def admin_settings_post(r):
    admin(r)
    st, fm = S["settings"], r.form
    st["agreement_version"] = fm.get("agreement_version", "").strip()
    st["gmaps_key"] = fm.get("gmaps_key", "").strip()
    st["features"] = {"star": fm.get("star") == "on"}
    vc = fm.get("version_code", "").strip()
    st["app"] = {"version": fm.get("version", "").strip() or vc, "version_code": int(vc), "url": fm.get("apk_url", "").strip(),
                 "apk_url": fm.get("apk_url", "").strip()} if vc.isdigit() else None
    return redirect("/admin/settings")


@route("GET", "/admin/(qa|shows|watch|mail|payouts|inventory|cities|simulate|imagery)")
def admin_other(r, name):
    admin(r)
    if name == "qa":
        body = table(["photo", "kind", "sign", "bytes", "when"], [[E(k), E(p.get("kind", "")), E(p.get("sign_id", "")), p["bytes"], p["ts"][:16]]
                                                                  for k, p in S["photos"].items()])
    elif name == "shows":
        body = table(["show", "zone", "colour", "spots", "spares"], [[E(show_by(z["show_id"])["name"]), E(z["name"]), z["color"],
                                                                      len(live_spots(z)), len(z["spares"])] for z in S["zones"]])
    elif name == "payouts":
        body = table(["job", "promoter", "kind", "status", "amount"], [
            [j["id"], E(user_by(j["promoter_id"])["name"]), p["kind"], p["status"], "$%.2f" % (p["cents"] / 100)]
            for j in S["jobs"] for p in j.get("payouts", [])])
    elif name == "inventory":
        counts = {}
        for s in S["signs"].values():
            counts[(s["type"], s["status"])] = counts.get((s["type"], s["status"]), 0) + 1
        body = table(["type", "status", "count"], [[t, st, n] for (t, st), n in sorted(counts.items())])
    elif name == "cities":
        body = table(["name", "level", "status", "rules"], [[E(d["name"]), d["level"], d["status"], E(d["rules"])] for d in S["directory"]])
    else:
        body = "<p>Not part of the stand-in server."
    return page(name.capitalize(), body)


@route("GET", r"/app/sim/(\d+)")
def sim_page(r, jid):
    j = job_by(int(jid))
    if not j:
        raise Err(404, "no_such_job")
    js = """<div id=st>Loading…</div><img id=map width=100%%><ol id=stops></ol>
<button onclick="step()">Next stop</button> <button onclick="BKApp.close()">Close</button>
<script>
var H={}, s=0, stops=[], mi=0;
try{H={'Authorization':'Bearer '+BKApp.sessionToken(),'X-Device-Token':BKApp.deviceToken()};}catch(e){}
function show(){document.getElementById('st').textContent=s<stops.length?('Stop '+(s+1)+' of '+stops.length+' · '+mi.toFixed(1)+' mi driven'):('Route done · '+mi.toFixed(1)+' mi');
 var li=document.querySelectorAll('#stops li');for(var i=0;i<li.length;i++)li[i].style.fontWeight=i==s?'bold':'normal';}
function step(){if(s<stops.length){mi+=stops[s].leg_mi||0;s++;show();}}
fetch('/api/jobs/%d/spots',{headers:H}).then(function(r){return r.json()}).then(function(d){stops=d.spots||[];
 document.getElementById('stops').innerHTML=stops.map(function(p){return '<li>'+(p.road||'stop')+' · '+(p.leg_mi||0)+' mi · '+(p.pts||0)+' pts</li>'}).join('');show();});
fetch('/api/jobs/%d/map.png?w=600',{headers:H}).then(function(r){return r.blob()}).then(function(b){document.getElementById('map').src=URL.createObjectURL(b)});
</script>""" % (j["id"], j["id"])
    return page("Route simulator · job %d" % j["id"], js, nav=False)


@route("GET", "/app/streetview")
def streetview(r):
    q = {k: fnum(r.q.get(k)) for k in ("lat", "lon", "dlat", "dlon", "heading")}
    if q["lat"] is None or q["lon"] is None:
        raise Err(400, "lat_lon_required")
    hd = q["heading"] if q["heading"] is not None else bearing(q["lat"], q["lon"], q["dlat"], q["dlon"]) if q["dlat"] is not None else 0
    far = "%d ft" % hav_ft(q["lat"], q["lon"], q["dlat"], q["dlon"]) if q["dlat"] is not None else "?"
    label = r.q.get("label") or "Sign goes here"
    body = ("<p>Street View stand-in, from the road at %.5f, %.5f looking %s (%d°).<p>%s: %s off the road.%s"
            % (q["lat"], q["lon"], compass(hd), hd, E(label), far, "" if r.q.get("nosign") else "<p>📍 The sign goes on the marked spot."))
    return page("Street View", body, nav=False)


@route("GET", "/agreement")
def agreement(r):
    v = S["settings"]["agreement_version"]
    return page("Independent Contractor Agreement (v%s)" % v,
                "<p>You work as an independent contractor, in your own vehicle, on the jobs you choose. You are paid per job as "
                "shown before you take it. You follow local sign rules and bring back every sign you put out.", nav=False)


@route("GET", "/app/guide.pdf")
def guide(r):
    return Raw(guide_pdf(), "application/pdf")


@route("GET", r"/app/[\w.-]+\.apk")
def apk(r):
    # the update a /admin/settings APK link may point at: a stand-in zip, not an installable APK
    return Raw(b"PK\x05\x06" + bytes(18), "application/vnd.android.package-archive")


@route("GET", "/app/stripe")
def stripe_page(r):
    u = next((u for u in S["users"] if u.get("payout", {}).get("onboard") and u["payout"]["onboard"] == r.q.get("t")), None)
    if not u:
        raise Err(404, "unknown_link")
    return page("Payout setup (Stripe stand-in)", "<p>Account %s for %s." % (E(u["payout"]["ref"]), E(u["name"])) +
                button("/app/stripe?t=" + E(r.q["t"]), "Finish setup"), nav=False)


@route("POST", "/app/stripe")
def stripe_finish(r):
    u = next((u for u in S["users"] if u.get("payout", {}).get("onboard") and u["payout"]["onboard"] == r.q.get("t")), None)
    if not u:
        raise Err(404, "unknown_link")
    u["payout"].update(ready=True, detail="")
    return page("Payout setup (Stripe stand-in)", "<p>Done. Go back to the app.", nav=False)


# ---------- HTTP ----------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def handle_any(self, method):
        u = urlsplit(self.path)
        self.q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        self.b, self.form, self.files = {}, {}, {}
        self.cookies = dict(c.strip().split("=", 1) for c in (self.headers.get("Cookie") or "").split(";") if "=" in c)
        self.base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
        ctype = self.headers.get("Content-Type") or ""
        try:
            if ctype.startswith("multipart/form-data"):
                self.form, self.files = multipart(ctype, raw)
            elif ctype.startswith("application/x-www-form-urlencoded") and not raw.startswith(b"{"):
                self.form = {k: v[0] for k, v in parse_qs(raw.decode(), keep_blank_values=True).items()}
            elif raw.strip():
                self.b = json.loads(raw)
                if not isinstance(self.b, dict):
                    raise Err(400, "bad_json")
            for m, rx, f in ROUTES:
                g = rx.match(u.path) if m == method else None
                if g:
                    with LOCK:
                        out = f(self, *map(unquote, g.groups()))
                        if method == "POST":
                            save()
                    break
            else:
                raise Err(404, "not_found")
        except Redirect as e:
            out = redirect(str(e))
        except Err as e:
            out = Raw(json.dumps({"error": e.code}).encode(), "application/json", e.status)
        except Exception as e:
            traceback.print_exc()
            bad = isinstance(e, (ValueError, KeyError, TypeError))
            out = Raw(json.dumps({"error": "%s:%s" % ("bad_request" if bad else "server_error", e)}).encode(),
                      "application/json", 400 if bad else 500)
        if not isinstance(out, Raw):
            out = Raw(json.dumps(out).encode(), "application/json")
        self.send_response(out.status)
        self.send_header("Content-Type", out.ctype)
        self.send_header("Content-Length", str(len(out.body)))
        for k, v in out.headers.items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(out.body)

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n\n")[0])
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--state", default=os.path.join(HERE, "state.json"))
    a = ap.parse_args()
    load_state(os.path.abspath(a.state))
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    print("office stand-in on http://%s:%d (state %s)" % (a.host, srv.server_address[1], PATHS["state"]), flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
