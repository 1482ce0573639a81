#!/usr/bin/env python3
"""Stand-in for the BravoRix app's backend, for local runs and tests.

A small in-memory HTTP server for the API routes the Android app calls. The app's base URL is
http://127.0.0.1:<port>/api/ and uploaded files are served back from /uploads/<id>. State lives in
memory only and starts from the SEED section below.

Google sign-in, Strava, e-mail delivery, GIF search, speech-to-text, chart images and the AI coach
are not rebuilt: plain stand-ins accept the app's requests, and the coach composes its replies from
the user's own message and the stored training data.

Start: python3 stubs/backend.py --port 8787   (--port 0 binds a free port)
The first stdout line is "LISTENING <port>". The server stops on SIGTERM, or when its stdin is a
pipe and that pipe closes.
"""
import argparse
import base64
import hashlib
import itertools
import json
import math
import os
import re
import secrets
import stat
import struct
import sys
import threading
import time
import xml.etree.ElementTree as ET
import zlib
from collections import defaultdict, namedtuple
from datetime import date, datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

# --- SEED ---
# Known login: rider / password123 (every seeded user has that password).
# Day offsets count from the server's start: negative is in the past.
SEED_USERS = [
    dict(username="rider", password="password123", email="rider@example.com", first_name="Alex",
         last_name="Rider", weight=72.0, height_cm=178, gender="male", bike_type="road", nationality="FR"),
    dict(username="anna", password="password123", email="anna@example.com", first_name="Anna",
         last_name="Berg", weight=58.0, height_cm=166, gender="female", bike_type="gravel", nationality="SE"),
    dict(username="marc", password="password123", email="marc@example.com", first_name="Marc",
         last_name="Dupont", weight=80.0, height_cm=183, gender="male", bike_type="road", nationality="BE"),
]
SEED_CLUBS = [
    dict(name="Morning Riders", short_name="MRC", description="Early road rides before work.",
         admin="rider", members=["anna", "marc"]),
    dict(name="Gravel Crew", short_name="GRV", description="Weekend gravel and dirt roads.",
         admin="anna", members=["marc"]),
]
# (user, days ago, hour, name, type, km, elevation m, minutes, average watts, average heart rate)
SEED_ACTIVITIES = [
    ("rider", 1, 7, "Morning loop", "Ride", 42.3, 520, 88, 205, 142),
    ("rider", 3, 18, "Tempo intervals", "Ride", 35.0, 310, 70, 232, 151),
    ("rider", 5, 8, "Hill repeats", "Ride", 48.6, 980, 125, 198, 146),
    ("rider", 9, 9, "Long endurance", "Ride", 92.4, 1150, 225, 182, 136),
    ("rider", 12, 7, "Recovery spin", "Ride", 25.1, 120, 60, 140, 118),
    ("anna", 2, 9, "Gravel exploration", "Ride", 61.0, 740, 190, 160, 140),
    ("marc", 4, 17, "After-work run", "Run", 10.2, 85, 52, None, 155),
]
# (organizer, title, day offset, hour, hours long, club, {user: rsvp status}, ride status)
SEED_RIDES = [
    ("rider", "Saturday coffee ride", 2, 8, 3, "Morning Riders", {"anna": "accepted", "marc": "invited"}, "scheduled"),
    ("anna", "Gravel sunset loop", 5, 17, 2, "Gravel Crew", {"marc": "accepted"}, "scheduled"),
    ("rider", "Club hill climb", -6, 9, 3, "Morning Riders", {"anna": "accepted"}, "completed"),
]
# (author, title, days ago, text)
SEED_ARTICLES = [
    ("anna", "Pacing a long climb", 20, "Start the climb below threshold and let the effort build. Hold a cadence "
     "you can keep for the whole ascent, and save the last push for the final kilometre."),
    ("rider", "Fuelling rides over three hours", 12, "Aim for 60 to 90 grams of carbohydrate per hour, start eating in "
     "the first half hour, and drink to thirst with electrolytes on hot days."),
    ("marc", "Why easy days matter", 4, "Most of your weekly volume should feel easy. Recovery rides keep the legs "
     "moving while the body adapts to the hard sessions."),
]
SEED_FTP = {"rider": [(120, 238), (60, 246), (10, 252)]}
SEED_ATHLETE = {"rider": dict(
    fitness_level="intermediate", years_cycling=6, estimated_ftp=255, max_heart_rate=188, resting_heart_rate=52,
    weekly_hours_available=8, preferred_training_time="morning", indoor_outdoor_preference="outdoor",
    preferred_training_days=["Tue", "Thu", "Sat", "Sun"], heart_rate_monitor=True, power_meter=True,
    smart_trainer=False, bikes=[dict(name="Road bike", type="road", has_power_meter=True)])}
# (user, day offset, title, workout type, minutes, target zone, intervals)
SEED_WORKOUTS = [
    ("rider", 0, "Endurance ride", "endurance", 90, "zone2", None),
    ("rider", 2, "Sweet spot 3x12", "tempo", 75, "zone3", [
        {"type": "warmup", "duration": 840, "zone": "zone2"},
        {"type": "intervals", "reps": 3, "on_duration": 720, "off_duration": 300, "on_zone": "zone3", "off_zone": "zone1"},
        {"type": "cooldown", "duration": 600, "zone": "zone2"}]),
    ("rider", -2, "Recovery spin", "recovery", 45, "zone1", None),
]
SEED_GOALS = {"rider": [dict(title="Alpine sportive", event_type="sportive", in_days=70, priority="A",
                             current_ftp=252, target_ftp=270, total_distance=165.0, total_elevation=3800.0,
                             number_of_days=1, description="Finish strong on the final climb.")]}
SEED_FACTS = {"rider": [("schedule", "Rides before work on weekdays", "confirmed")]}
# (user, other user, [(sender, text)])
SEED_CHATS = [("rider", "anna", [("anna", "Still on for Saturday?"), ("rider", "Yes, 8:00 at the bakery.")])]
# GIFs the search finds: (title, colour of the one-pixel placeholder image)
SEED_GIFS = [("thumbs up", (46, 125, 50)), ("celebrate party", (233, 30, 99)), ("bike ride", (25, 118, 210)),
             ("coffee", (121, 85, 72)), ("rain", (96, 125, 139)), ("tired", (255, 152, 0))]
LATEST_APP_VERSION = (13, "1.13")
# --- end of SEED ---

LOCK = threading.RLock()
_ids = itertools.count(1)
USERS, TOKENS, REFRESH, CLUBS, MEMBERS, JOIN_REQS, BANS = {}, {}, {}, {}, {}, {}, set()
ACTIVITIES, POSTS, COMMENTS, REACTIONS, UPLOADS, PENDING_UPLOADS = {}, {}, {}, defaultdict(dict), {}, {}
CONVS, MSGS, RIDES, RIDE_POSTS, RIDE_PHOTOS, LOCATIONS, TRACKS = {}, {}, {}, {}, {}, {}, {}
SESSIONS, FACTS, DRAFTS, WORKOUTS, GOALS, ARTICLES, IDEMPOTENT = {}, {}, {}, {}, {}, {}, {}
FTP, ATHLETE, HEALTH, DEVICES, VOICE_CLUBS = defaultdict(list), {}, defaultdict(dict), defaultdict(set), {}
Raw = namedtuple("Raw", "ctype data")
Stream = namedtuple("Stream", "ctype chunks delay")
ROUTES = []


class HttpError(Exception):
    def __init__(self, status, message, **extra):
        super().__init__(message)
        self.status, self.extra = status, extra


def fail(status, message, **extra):
    raise HttpError(status, message, **extra)


def nid():
    return next(_ids)


def now():
    return datetime.now(timezone.utc)


def iso(dt):
    return dt.astimezone(timezone.utc).isoformat(timespec="milliseconds").replace("+00:00", "Z")


def parse_time(s):
    try:
        d = datetime.fromisoformat(str(s).replace("Z", "+00:00"))
    except (TypeError, ValueError):
        return None
    return d if d.tzinfo else d.replace(tzinfo=timezone.utc)


def num(v):
    try:
        return None if v is None or v == "" else float(v)
    except (TypeError, ValueError):
        return None


def to_int(v):
    f = num(v)
    return None if f is None else int(round(f))


def ids_of(v):
    if isinstance(v, list):
        return [i for i in (to_int(x) for x in v) if i is not None]
    return [int(x) for x in re.findall(r"\d+", str(v or ""))]


def text(v, field, limit=5000):
    s = str(v or "").strip()
    if not s:
        fail(400, f"{field} is required")
    return s[:limit]


def found(table, key, what):
    row = table.get(key)
    if row is None:
        fail(404, f"{what} not found")
    return row


def apply_fields(row, body, spec, keep_on_null=True):
    for k, kind in spec.items():
        v = body.get(k)
        if k not in body or (v is None and keep_on_null) or (kind is list and not isinstance(v, list)):
            continue
        if v is None or kind is list:
            row[k] = v
        elif kind is bool:
            row[k] = v is True or str(v).lower() in ("true", "1")
        elif kind is str:
            row[k] = str(v).strip()[:2000] or None
        elif (f := num(v)) is None or f < 0:
            fail(400, f"{k} must be a positive number")
        else:
            row[k] = int(round(f)) if kind is int else f
    return row


def route(method, pattern, public=False):
    def add(fn):
        ROUTES.append((method, re.compile(pattern + "$"), fn, public))
        return fn
    return add


class Req:
    def __init__(self, method, rel, query, headers, raw, host):
        self.method, self.rel, self.headers, self.host = method, rel, headers, host
        self.q = {k: v[0] for k, v in query.items()}
        self.body, self.form, self.files, self.user = {}, {}, {}, None
        ctype = headers.get("Content-Type") or ""
        if ctype.startswith("multipart/"):
            self.form, self.files = parse_multipart(ctype, raw)
        elif raw.strip():
            try:
                self.body = json.loads(raw)
            except ValueError:
                fail(400, "Malformed JSON body")
            if not isinstance(self.body, dict):
                fail(400, "A JSON object is expected")

    @property
    def uid(self):
        return self.user["id"]

    def field(self, name):
        return self.body.get(name, self.form.get(name))

    def store(self, part, name=None):
        key = secrets.token_hex(8)
        UPLOADS[key] = (part[0], part[1], name or part[2])
        return f"http://{self.host}/uploads/{key}"


def parse_multipart(ctype, raw):
    m = re.search(r'boundary="?([^";]+)"?', ctype)
    if not m:
        fail(400, "Missing multipart boundary")
    form, files = {}, {}
    for chunk in raw.split(b"--" + m.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.partition(b"\r\n\r\n")
        head = head.decode("utf-8", "replace")
        name = re.search(r'(?<!file)name="([^"]*)"', head)
        fname = re.search(r'filename="([^"]*)"', head)
        ct = re.search(r"content-type:\s*([^\r\n;]+)", head, re.I)
        data = data[:-2] if data.endswith(b"\r\n") else data
        if not name:
            continue
        if fname:
            files[name.group(1)] = (ct.group(1).strip() if ct else "application/octet-stream", data, fname.group(1))
        else:
            form[name.group(1)] = data.decode("utf-8", "replace")
    return form, files


# --- people and clubs ---
def pw_hash(pw):
    return hashlib.sha256(("bravorix:" + pw).encode()).hexdigest()


def new_user(username, email, password=None, **fields):
    uid = nid()
    USERS[uid] = dict(
        id=uid, username=username, email=email, password=pw_hash(password) if password else None,
        first_name=None, last_name=None, is_admin=False, is_trainer=False, strava_connected=False,
        google_connected=False, nationality=None, weight=None, gender=None, bike_type=None, height_cm=None,
        body_fat=None, date_of_birth=None, language="en", profile_picture=None, strava_profile_picture=None,
        google_picture=None) | fields
    return USERS[uid]


def user_json(u):
    return {k: v for k, v in u.items() if k not in ("password", "google_sub")} | {"club": bool(clubs_of(u["id"]))}


def full_name(u):
    return " ".join(x for x in (u.get("first_name"), u.get("last_name")) if x) or u["username"]


def picture(u):
    return u.get("profile_picture") or u.get("strava_profile_picture") or u.get("google_picture")


def person(u, **extra):
    keys = ("id", "username", "first_name", "last_name", "profile_picture", "strava_profile_picture", "google_picture")
    return {k: u.get(k) for k in keys} | extra


def author(u):
    return {"user_id": u["id"], "user_name": u["username"], "user_first_name": u.get("first_name"),
            "user_last_name": u.get("last_name"), "user_profile_picture": picture(u)}


def by_name(name):
    return next(u for u in USERS.values() if u["username"] == name)


def clubs_of(uid):
    return {cid for cid, m in MEMBERS.items() if uid in m}


def share_club(a, b):
    return a == b or bool(clubs_of(a) & clubs_of(b))


def issue_tokens(u):
    access, refresh = secrets.token_urlsafe(32), secrets.token_urlsafe(48)
    TOKENS[access], REFRESH[refresh] = u["id"], u["id"]
    return {"token": access, "refresh_token": refresh, "user": user_json(u)}


def bearer_user(headers):
    h = headers.get("Authorization") or ""
    return USERS.get(TOKENS.get(h[7:].strip())) if h[:7].lower() == "bearer " else None


# --- auth and profile ---
@route("POST", "auth/mobile/login", public=True)
def login(r):
    name, pw = str(r.body.get("username") or "").strip().lower(), str(r.body.get("password") or "")
    u = next((u for u in USERS.values() if name and name in (u["username"].lower(), (u["email"] or "").lower())), None)
    if not u or not u["password"] or u["password"] != pw_hash(pw):
        fail(401, "Invalid username or password")
    return issue_tokens(u)


@route("POST", "auth/mobile/register", public=True)
def register(r):
    username, email = text(r.body.get("username"), "Username", 40), text(r.body.get("email"), "Email", 120)
    password = str(r.body.get("password") or "")
    if len(username) < 3 or not username.isprintable() or " " in username:
        fail(400, "Username needs at least 3 characters and no spaces")
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
        fail(400, "Email address is not valid")
    if len(password) < 8:
        fail(400, "Password must be at least 8 characters")
    if any(u["username"].lower() == username.lower() for u in USERS.values()):
        fail(409, "Username is already taken")
    if any((u["email"] or "").lower() == email.lower() for u in USERS.values()):
        fail(409, "An account with this email already exists")
    u = new_user(username, email, password, first_name=str(r.body.get("first_name") or "").strip() or None,
                 last_name=str(r.body.get("last_name") or "").strip() or None)
    return 201, issue_tokens(u)


@route("POST", "auth/mobile/refresh", public=True)
def refresh(r):
    uid = REFRESH.pop(str(r.body.get("refresh_token") or ""), None)
    if uid not in USERS:
        fail(401, "Refresh token is invalid or expired")
    return issue_tokens(USERS[uid])


@route("POST", "auth/mobile/logout", public=True)
def logout(r):
    REFRESH.pop(str(r.body.get("refresh_token") or ""), None)
    h = r.headers.get("Authorization") or ""
    TOKENS.pop(h[7:].strip(), None)
    return {"success": True}


def jwt_claims(token):
    try:
        part = token.split(".")[1]
        claims = json.loads(base64.urlsafe_b64decode(part + "=" * (-len(part) % 4)))
        return claims if isinstance(claims, dict) and claims.get("email") else None
    except (IndexError, ValueError):
        return None


@route("POST", "auth/google/mobile", public=True)
def google_login(r):
    claims = jwt_claims(str(r.body.get("id_token") or ""))
    if not claims:
        fail(401, "Google ID token is not valid")
    email, sub = claims["email"], str(claims.get("sub") or claims["email"])
    u = bearer_user(r.headers) or next((u for u in USERS.values() if u.get("google_sub") == sub), None) \
        or next((u for u in USERS.values() if (u["email"] or "").lower() == email.lower()), None)
    if u is None:
        name = email.split("@")[0]
        name += str(nid()) if any(x["username"] == name for x in USERS.values()) else ""
        u = new_user(name, email, first_name=claims.get("given_name"), last_name=claims.get("family_name"))
    u.update(google_sub=sub, google_connected=True, google_picture=claims.get("picture") or u["google_picture"])
    return issue_tokens(u)


@route("POST", "forgot-password", public=True)
def forgot_password(r):
    email = text(r.body.get("email"), "Email", 120).lower()
    u = next((u for u in USERS.values() if (u["email"] or "").lower() == email), None)
    if u and not u["password"] and u["google_connected"]:
        return {"message": "This account signs in with Google, so it has no password to reset.",
                "google_account": True}
    return {"message": "If an account exists for this email, a reset link has been sent.", "google_account": False}


@route("GET", "mobile/version", public=True)
def app_version(r):
    return {"version_code": LATEST_APP_VERSION[0], "version_name": LATEST_APP_VERSION[1]}


@route("GET", "user/profile")
def get_profile(r):
    return user_json(r.user)


PROFILE_FIELDS = {"first_name": str, "last_name": str, "nationality": str, "weight": float, "gender": str,
                  "bike_type": str, "language": str, "height_cm": int, "body_fat": float, "date_of_birth": str}


@route("PUT", "mobile/profile")
def update_profile(r):
    apply_fields(r.user, r.body, PROFILE_FIELDS)
    r.user["language"] = r.user["language"] or "en"
    return user_json(r.user)


@route("POST", "mobile/profile/picture")
def upload_picture(r):
    part = r.files.get("image") or fail(400, "Missing image file")
    r.user["profile_picture"] = r.store(part)
    return {"profile_picture": r.user["profile_picture"], "user": user_json(r.user)}


@route("DELETE", "mobile/profile/picture")
def delete_picture(r):
    r.user["profile_picture"] = None
    return {"success": True}


@route("POST", "user/change-password")
def change_password(r):
    if not r.user["password"] or r.user["password"] != pw_hash(str(r.body.get("current_password") or "")):
        fail(400, "Current password is incorrect")
    new = str(r.body.get("new_password") or "")
    if len(new) < 8:
        fail(400, "Password must be at least 8 characters")
    r.user["password"] = pw_hash(new)
    return {"success": True, "message": "Password changed"}


@route("GET", "auth/strava", public=True)
def strava_authorize(r):
    # Stand-in for Strava's OAuth page: the link hands a one-time code back to the app's bravorix:// handler.
    code = secrets.token_urlsafe(12)
    return Raw("text/html; charset=utf-8", (
        "<html><body><h1>Strava</h1><p>Allow BravoRix to import your activities?</p>"
        f'<p><a href="bravorix://strava-callback?code={code}">Authorize</a></p></body></html>').encode())


@route("POST", "auth/strava/mobile-callback")
def strava_callback(r):
    text(r.body.get("code"), "Authorization code")
    r.user["strava_connected"] = True
    return {"success": True, "user": user_json(r.user)}


@route("POST", "mobile/strava/disconnect")
def strava_disconnect(r):
    r.user.update(strava_connected=False, strava_profile_picture=None)
    return {"success": True}


@route("POST", "notifications/register")
@route("DELETE", "notifications/unregister")
def device_token(r):
    token = text(r.body.get("token"), "Device token", 4096)
    (DEVICES[r.uid].add if r.method == "POST" else DEVICES[r.uid].discard)(token)
    return {"success": True}


@route("GET", "notifications/devices")
def devices(r):
    # Not one of the app's calls: lets a run see which device tokens would get the user's pushes.
    return {"tokens": sorted(DEVICES[r.uid])}


@route("GET", "mobile/badge-counts")
def badge_counts(r):
    invites = sum(1 for rd in RIDES.values() if rd["status"] == "scheduled"
                  and rd["participants"].get(r.uid, {}).get("status") == "invited")
    return {"unread_messages": unread_total(r.uid), "pending_invitations": invites}


# --- clubs ---
def club_json(c, uid):
    m = MEMBERS[c["id"]]
    return {k: c[k] for k in ("id", "name", "short_name", "description", "created_by", "created_at")} | {
        "is_active": True, "member_count": len(m), "role": m.get(uid, {}).get("role")}


def club_admin(r, cid):
    c = found(CLUBS, cid, "Club")
    if MEMBERS[cid].get(r.uid, {}).get("role") != "admin":
        fail(403, "Only club admins can do this")
    return c


def club_member(cid, uid):
    return found(MEMBERS[cid], uid, "Member")


@route("GET", "mobile/clubs")
def my_clubs(r):
    return {"clubs": [club_json(CLUBS[cid], r.uid) for cid in sorted(clubs_of(r.uid))]}


@route("GET", "mobile/clubs/search")
def search_clubs(r):
    q = (r.q.get("q") or "").strip().lower()
    hits = [c for c in CLUBS.values() if q in f"{c['name']} {c['short_name']} {c['description'] or ''}".lower()]
    return {"clubs": [club_json(c, r.uid) for c in hits]}


@route("POST", "mobile/clubs")
def create_club(r):
    name, short = text(r.body.get("name"), "Club name", 80), text(r.body.get("short_name"), "Short name", 10)
    if any(c["name"].lower() == name.lower() for c in CLUBS.values()):
        fail(409, "A club with this name already exists")
    cid = nid()
    CLUBS[cid] = dict(id=cid, name=name, short_name=short, description=(r.body.get("description") or None),
                      created_by=r.uid, created_at=iso(now()))
    MEMBERS[cid] = {r.uid: {"role": "admin", "joined_at": iso(now())}}
    return 201, {"club": club_json(CLUBS[cid], r.uid)}


@route("GET", r"mobile/clubs/(\d+)")
def get_club(r, cid):
    return {"club": club_json(found(CLUBS, cid, "Club"), r.uid)}


@route("PUT", r"mobile/clubs/(\d+)")
def update_club(r, cid):
    c = club_admin(r, cid)
    for k, limit in (("name", 80), ("short_name", 10), ("description", 2000)):
        if r.body.get(k) is not None:
            c[k] = str(r.body[k]).strip()[:limit] or (None if k == "description" else c[k])
    return {"club": club_json(c, r.uid)}


@route("POST", r"mobile/clubs/(\d+)/join")
def join_club(r, cid):
    found(CLUBS, cid, "Club")
    if r.uid in MEMBERS[cid]:
        fail(409, "You are already a member of this club")
    if (cid, r.uid) in BANS:
        fail(403, "You cannot join this club")
    if any(q["club_id"] == cid and q["user_id"] == r.uid for q in JOIN_REQS.values()):
        fail(409, "Your request is already waiting for approval")
    rid = nid()
    JOIN_REQS[rid] = dict(id=rid, club_id=cid, user_id=r.uid, message=(r.body.get("message") or None),
                          created_at=iso(now()))
    return {"success": True, "status": "pending", "request_id": rid}


@route("POST", r"mobile/clubs/(\d+)/leave")
def leave_club(r, cid):
    found(CLUBS, cid, "Club")
    members = MEMBERS[cid]
    if members.pop(r.uid, None) is None:
        fail(404, "You are not a member of this club")
    if members and all(m["role"] != "admin" for m in members.values()):
        min(members.items(), key=lambda kv: kv[1]["joined_at"])[1]["role"] = "admin"
    return {"success": True}


@route("GET", r"mobile/clubs/(\d+)/members")
def club_members(r, cid):
    found(CLUBS, cid, "Club")
    return {"members": [person(USERS[uid], user_id=uid, profile_picture=picture(USERS[uid]), **m)
                        for uid, m in MEMBERS[cid].items()]}


@route("GET", r"mobile/clubs/(\d+)/requests")
def join_requests(r, cid):
    club_admin(r, cid)
    return {"requests": [q | {k: USERS[q["user_id"]][k] for k in ("username", "first_name", "last_name")}
                         for q in JOIN_REQS.values() if q["club_id"] == cid]}


@route("POST", r"mobile/clubs/(\d+)/requests/(\d+)/(approve|reject)")
def answer_request(r, cid, rid, action):
    club_admin(r, cid)
    q = JOIN_REQS.get(rid)
    if not q or q["club_id"] != cid:
        fail(404, "Join request not found")
    del JOIN_REQS[rid]
    if action == "approve":
        MEMBERS[cid][q["user_id"]] = {"role": "member", "joined_at": iso(now())}
    return {"success": True}


@route("POST", r"mobile/clubs/(\d+)/members/(\d+)/(promote|demote|ban)")
def manage_member(r, cid, uid, action):
    club_admin(r, cid)
    m = club_member(cid, uid)
    if action == "ban":
        if uid == r.uid:
            fail(400, "You cannot ban yourself")
        del MEMBERS[cid][uid]
        BANS.add((cid, uid))
    else:
        if action == "demote" and uid == r.uid and sum(x["role"] == "admin" for x in MEMBERS[cid].values()) == 1:
            fail(400, "A club needs at least one admin")
        m["role"] = "admin" if action == "promote" else "member"
    return {"success": True}


@route("DELETE", r"mobile/clubs/(\d+)/members/(\d+)")
def remove_member(r, cid, uid):
    club_admin(r, cid)
    club_member(cid, uid)
    if uid == r.uid:
        fail(400, "Use leave to remove yourself")
    del MEMBERS[cid][uid]
    return {"success": True}


@route("GET", "mobile/user/default-voice-clubs")
@route("PUT", "mobile/user/default-voice-clubs")
def voice_clubs(r):
    if r.method == "PUT":
        VOICE_CLUBS[r.uid] = checked_clubs(r, r.body.get("club_ids"))
    return {"club_ids": [c for c in VOICE_CLUBS.get(r.uid, []) if c in clubs_of(r.uid)]}


def checked_clubs(r, value):
    ids = list(dict.fromkeys(ids_of(value)))
    if set(ids) - clubs_of(r.uid):
        fail(403, "You can only share with clubs you belong to")
    return ids


# --- feed, posts, comments, reactions ---
def reaction_json(key, uid):
    rs = REACTIONS[key]
    return {"clubup_count": sum("clubup" in s for s in rs.values()), "ass_count": sum("ass" in s for s in rs.values()),
            "has_clubup": "clubup" in rs.get(uid, ()), "has_ass": "ass" in rs.get(uid, ()),
            "recent_reactors": [{"user_id": u, "user_profile_picture": picture(USERS[u])}
                                for u, s in list(rs.items())[-3:] if s]}


def social(kind, item_id, uid):
    count = sum(1 for c in COMMENTS.values() if (c["target_type"], c["target_id"]) == (kind, item_id))
    return reaction_json((kind, item_id), uid) | {"comment_count": count}


def voice_json(v, uid):
    return {k: v.get(k) for k in ("id", "audio_url", "duration_s", "transcript", "latitude", "longitude",
                                  "location_name")} | reaction_json(("feed_post", v["id"]), uid)


ACTIVITY_FIELDS = ("id", "strava_activity_id", "name", "type", "distance", "moving_time", "total_elevation_gain",
                   "average_speed", "elapsed_time", "average_watts", "max_watts", "average_heartrate",
                   "max_heartrate", "max_speed", "calories", "tss", "suffer_score", "polyline", "location_city",
                   "location_country", "start_date_local")


def activity_json(a, uid):
    return {"item_type": "activity", "timestamp": a["start_date"], "photos": [], "ai_comment": None,
            "voice_notes": [voice_json(v, uid) for v in a["voice_notes"]]} | {k: a.get(k) for k in ACTIVITY_FIELDS} \
        | author(USERS[a["user_id"]]) | social("activity", a["id"], uid)


def post_json(p, uid):
    keys = ("id", "text_content", "image_url", "media", "audio_url", "duration_s", "transcript", "latitude",
            "longitude", "location_name", "club_ids")
    return {"item_type": p["type"], "timestamp": p["created_at"]} | {k: p.get(k) for k in keys} \
        | author(USERS[p["user_id"]]) | social("feed_post", p["id"], uid)


def story_item_json(rd, uid):
    st = ride_stats(rd)
    return {"item_type": "ride_story", "id": rd["id"], "ride_story_id": rd["id"], "ride_id": rd["id"],
            "name": rd["title"], "timestamp": rd["ended_at"], "cover_image_url": st["cover"],
            "item_count": len(story_items(rd)), "participant_count": st["participant_count"],
            "total_distance": st["distance"], "total_elevation": st["elevation"],
            "duration_minutes": st["minutes"]} | author(USERS[rd["organizer_id"]]) | social("feed_post", rd["id"], uid)


def feed_items(r, club):
    mine = clubs_of(r.uid)
    if club and club not in mine:
        fail(403, "You are not a member of this club")
    items = []
    for a in ACTIVITIES.values():
        if (club in clubs_of(a["user_id"])) if club else share_club(r.uid, a["user_id"]):
            items.append(activity_json(a, r.uid))
    for p in POSTS.values():
        seen = (club in p["club_ids"]) if club else (p["user_id"] == r.uid or set(p["club_ids"]) & mine or (
            not p["club_ids"] and share_club(r.uid, p["user_id"])))
        if seen:
            items.append(post_json(p, r.uid))
    if r.q.get("supports_ride_story", "1") != "0":
        for rd in RIDES.values():
            if rd["status"] == "completed" and rd.get("ended_at") and (
                    rd["club_id"] == club if club else ride_visible(rd, r.uid)):
                items.append(story_item_json(rd, r.uid))
    if r.q.get("supports_video_post", "1") == "0":
        items = [i for i in items if i["item_type"] != "video_post"]
    return sorted(items, key=lambda i: parse_time(i["timestamp"]), reverse=True)


def page(items, r, default=15):
    off, limit = max(to_int(r.q.get("cursor")) or 0, 0), max(min(to_int(r.q.get("limit")) or default, 100), 1)
    more = off + limit < len(items)
    return items[off:off + limit], (str(off + limit) if more else None), more


@route("GET", "mobile/feed")
def get_feed(r):
    items, cursor, more = page(feed_items(r, to_int(r.q.get("club_id"))), r)
    return {"items": items, "next_cursor": cursor, "has_more": more}


@route("GET", "mobile/feed/delta")
def feed_delta(r):
    since = parse_time(r.q.get("since")) or fail(400, "since must be an ISO date-time")
    items = feed_items(r, to_int(r.q.get("club_id")))
    # The app pages on from the delta's cursor, so it carries the paging state of the feed's first page.
    _, cursor, more = page(items, r)
    return {"items": [i for i in items if parse_time(i["timestamp"]) > since], "next_cursor": cursor, "has_more": more}


def new_post(r, kind, **fields):
    p = dict(id=nid(), type=kind, user_id=r.uid, created_at=iso(now()), text_content=None, image_url=None,
             media=[], audio_url=None, duration_s=None, transcript=None, latitude=num(r.field("latitude")),
             longitude=num(r.field("longitude")), location_name=(r.field("location_name") or None),
             club_ids=checked_clubs(r, r.field("club_ids"))) | fields
    POSTS[p["id"]] = p
    return p


@route("POST", "mobile/posts")
def photo_post(r):
    part = r.files.get("image") or fail(400, "Missing image file")
    url = r.store(part)
    p = new_post(r, "photo_post", image_url=url, text_content=(r.form.get("text_content") or "").strip() or None,
                 media=[{"url": url, "type": "photo", "position": 0}])
    return 201, post_json(p, r.uid)


@route("POST", "mobile/video-upload-url")
def video_upload_url(r):
    ctype = str(r.body.get("content_type") or "video/mp4")
    if not ctype.startswith("video/"):
        fail(400, "content_type must be a video type")
    key = secrets.token_hex(8)
    PENDING_UPLOADS[key] = ctype
    url = f"http://{r.host}/uploads/{key}"
    return {"upload_url": url, "video_url": url}


@route("POST", "mobile/video-posts")
def video_post(r):
    url = text(r.body.get("video_url"), "video_url", 2000)
    if url.rsplit("/", 1)[-1] not in UPLOADS:
        fail(400, "The video has not been uploaded")
    dur, thumb = to_int(r.body.get("duration_s")), r.body.get("video_thumbnail_url") or None
    p = new_post(r, "video_post", text_content=(r.body.get("text_content") or "").strip() or None, duration_s=dur,
                 media=[{"url": url, "type": "video", "thumbnail_url": thumb, "duration_s": dur, "position": 0}])
    return 201, post_json(p, r.uid)


@route("POST", "mobile/voice-notes")
def voice_note(r):
    part = r.files.get("audio") or fail(400, "Missing audio file")
    if not {"duration", "duration_s", "activity_id"} & r.form.keys():
        # An upload for transcription only: speech-to-text is not rebuilt, the transcript tells of the recording.
        return 201, {"success": True, "transcript": f"Voice message of {len(part[1])} bytes"}
    note = dict(id=nid(), audio_url=r.store(part), transcript=None, latitude=num(r.form.get("latitude")),
                duration_s=to_int(r.form.get("duration") or r.form.get("duration_s")) or 0,
                longitude=num(r.form.get("longitude")), location_name=r.form.get("location_name") or None)
    aid = to_int(r.form.get("activity_id"))
    if aid:
        act = found(ACTIVITIES, aid, "Activity")
        if act["user_id"] != r.uid:
            fail(403, "You can only add voice notes to your own activities")
        act["voice_notes"].append(note)
    else:
        new_post(r, "voice_note", **note)
    return 201, {"success": True, "id": note["id"], "audio_url": note["audio_url"],
                 "duration_s": note["duration_s"], "transcript": ""}


def own_post(r, pid):
    p = found(POSTS, pid, "Post")
    if p["user_id"] != r.uid:
        fail(403, "You can only change your own posts")
    return p


@route("DELETE", r"mobile/feed-posts/(\d+)")
def delete_post(r, pid):
    own_post(r, pid)
    del POSTS[pid]
    REACTIONS.pop(("feed_post", pid), None)
    for cid in [c for c, v in COMMENTS.items() if (v["target_type"], v["target_id"]) == ("feed_post", pid)]:
        del COMMENTS[cid]
    return {"success": True}


@route("PATCH", r"mobile/feed-posts/(\d+)/clubs")
def post_clubs(r, pid):
    p = own_post(r, pid)
    p["club_ids"] = checked_clubs(r, r.body.get("club_ids"))
    return {"success": True, "club_ids": p["club_ids"]}


def target(r):
    kind, tid = str(r.body.get("target_type") or ""), to_int(r.body.get("target_id"))
    if kind not in ("activity", "feed_post") or tid is None:
        fail(400, "target_type must be activity or feed_post, with a target_id")
    if not (ACTIVITIES if kind == "activity" else POSTS | RIDES).get(tid):
        fail(404, "The target was not found")
    return kind, tid


def comment_json(c):
    u = USERS[c["user_id"]]
    return {k: c[k] for k in ("id", "user_id", "created_at", "is_ai_generated")} | {
        "text": c["content"], "content": c["content"], "user_first_name": u.get("first_name"),
        "user_last_name": u.get("last_name"), "user_profile_picture": picture(u)}


@route("POST", "mobile/comments")
def create_comment(r):
    content = text(r.body.get("content") or r.body.get("text"), "Text")
    if "target_type" not in r.body:
        return 201, post_json(new_post(r, "photo_post", text_content=content), r.uid)
    kind, tid = target(r)
    c = dict(id=nid(), target_type=kind, target_id=tid, user_id=r.uid, content=content, is_ai_generated=False,
             created_at=iso(now()))
    COMMENTS[c["id"]] = c
    return 201, comment_json(c)


@route("GET", r"mobile/comments/([a-z_]+)/(\d+)")
def get_comments(r, kind, tid):
    return {"comments": [comment_json(c) for c in sorted(COMMENTS.values(), key=lambda c: c["id"])
                         if (c["target_type"], c["target_id"]) == (kind, tid)]}


@route("DELETE", r"mobile/comments/(\d+)")
def delete_comment(r, cid):
    if found(COMMENTS, cid, "Comment")["user_id"] != r.uid:
        fail(403, "You can only delete your own comments")
    del COMMENTS[cid]
    return {"success": True}


@route("POST", "mobile/reactions")
def toggle_reaction(r):
    key, kind = target(r), text(r.body.get("reaction_type"), "reaction_type", 20)
    mine = REACTIONS[key].setdefault(r.uid, set())
    mine.symmetric_difference_update({kind})
    return reaction_json(key, r.uid)


# --- activities ---
def new_activity(uid, start, name, kind, km, elev, minutes, watts=None, hr=None, source="strava"):
    aid = nid()
    secs = int(minutes * 60)
    ACTIVITIES[aid] = dict(
        id=aid, user_id=uid, source=source, strava_activity_id=(10_000_000 + aid) if source == "strava" else None,
        name=name, type=kind, distance=km * 1000.0, moving_time=secs, elapsed_time=secs,
        total_elevation_gain=float(elev), average_speed=round(km * 1000 / secs, 2) if secs else None,
        average_watts=watts, average_heartrate=hr, calories=round(watts * secs / 1000.0, 1) if watts else None,
        start_date=iso(start), start_date_local=start.replace(tzinfo=None).isoformat(timespec="seconds"),
        voice_notes=[])
    return ACTIVITIES[aid]


@route("GET", "mobile/activities")
def my_activities(r):
    p, per = max(to_int(r.q.get("page")) or 1, 1), max(min(to_int(r.q.get("per_page")) or 20, 100), 1)
    own = acts(r.uid)
    return {"activities": [activity_json(a, r.uid) for a in own[(p - 1) * per:p * per]], "page": p,
            "per_page": per, "total": len(own)}


@route("GET", r"mobile/activities/(\d+)")
def get_activity(r, aid):
    a = found(ACTIVITIES, aid, "Activity")
    if not share_club(r.uid, a["user_id"]):
        fail(403, "This activity is private")
    return {"activity": activity_json(a, r.uid)}


@route("GET", r"mobile/activities/(\d+)/analytics")
def activity_analytics(r, aid):
    found(ACTIVITIES, aid, "Activity")
    return {"has_data": False, "charts": {}}


@route("POST", "mobile/activities/sync")
def sync_activities(r):
    if not r.user["strava_connected"]:
        fail(400, "Strava is not connected")
    return {"success": True, "new_activities": 0}


# --- training numbers ---
def acts(uid):
    return sorted((a for a in ACTIVITIES.values() if a["user_id"] == uid), key=lambda a: a["start_date"], reverse=True)


def window(uid, days_from, days_to):
    t = now()
    return [a for a in acts(uid)
            if t - timedelta(days=days_from) < parse_time(a["start_date"]) <= t - timedelta(days=days_to)]


def totals(items):
    return {"distance_m": round(sum(a["distance"] or 0 for a in items), 1),
            "elevation_m": round(sum(a["total_elevation_gain"] or 0 for a in items), 1),
            "moving_time_s": int(sum(a["moving_time"] or 0 for a in items)), "ride_count": len(items)}


def current_ftp(uid):
    hist = sorted(FTP[uid], key=lambda e: e["date"])
    return hist[-1]["ftp"] if hist else ATHLETE.get(uid, {}).get("estimated_ftp")


def latest_health(uid, key):
    days = HEALTH[uid].get("daily", {})
    return next((num(days[d][key]) for d in sorted(days, reverse=True) if num(days[d].get(key)) is not None), None)


def weight_of(uid):
    return latest_health(uid, "weight_kg") or USERS[uid].get("weight")


def activity_tss(a, ftp):
    if a.get("tss"):
        return a["tss"]
    hours = (a["moving_time"] or 0) / 3600
    if a.get("average_watts") and ftp:
        return hours * (a["average_watts"] / ftp) ** 2 * 100
    return hours * 50


def load_curve(uid, days=90):
    ftp, daily, today = current_ftp(uid), defaultdict(float), now().date()
    for a in acts(uid):
        daily[parse_time(a["start_date"]).date()] += activity_tss(a, ftp)
    ctl = atl = 0.0
    out = []
    for i in range(days + 42, -1, -1):
        d = today - timedelta(days=i)
        ctl += (daily[d] - ctl) / 42
        atl += (daily[d] - atl) / 7
        if i < days:
            out.append({"date": d.isoformat(), "ctl": round(ctl, 1), "atl": round(atl, 1), "tsb": round(ctl - atl, 1)})
    return out


def form_advice(tsb):
    if tsb > 5:
        return "Fresh", "you are fresh, a good day for intensity"
    if tsb > -10:
        return "Balanced", "load and recovery are in balance"
    if tsb > -30:
        return "Productive fatigue", "you carry useful fatigue, so keep the intensity controlled"
    return "Overreaching risk", "fatigue is high, so an easy day or rest is wiser"


def summary(uid, goals=True):
    last, prev = totals(window(uid, 7, 0)), totals(window(uid, 14, 7))
    trend = round((last["distance_m"] / prev["distance_m"] - 1) * 100, 1) if prev["distance_m"] else 0.0
    status = "inactive" if not last["ride_count"] else \
        "improving" if trend > 10 else "declining" if trend < -10 else "steady"
    out = {"last7": last, "prev7": prev, "trend_pct": trend, "status": status, "recent_activities": [
        {"id": a["id"], "name": a["name"], "distance": a["distance"], "elevation": a["total_elevation_gain"],
         "moving_time": a["moving_time"], "start_date": a["start_date"], "activity_type": a["type"]}
        for a in acts(uid)[:10]]}
    hours = num(ATHLETE.get(uid, {}).get("weekly_hours_available"))
    if goals and hours:
        base = totals(window(uid, 35, 7))
        out["goals_progress"] = {
            "distance_current": last["distance_m"], "distance_target": round(base["distance_m"] / 4, 1),
            "elevation_current": last["elevation_m"], "elevation_target": round(base["elevation_m"] / 4, 1),
            "time_current": last["moving_time_s"], "time_target": int(hours * 3600)}
    return out


@route("GET", "mobile/athlete/summary")
def athlete_summary(r):
    uid = to_int(r.q.get("user_id")) or r.uid
    found(USERS, uid, "User")
    if not share_club(r.uid, uid):
        fail(403, "You can only view members of your clubs")
    return summary(uid, goals=uid == r.uid)


ATHLETE_FIELDS = {"fitness_level": str, "years_cycling": int, "estimated_ftp": int, "max_heart_rate": int,
                  "resting_heart_rate": int, "weekly_hours_available": float, "preferred_training_time": str,
                  "indoor_outdoor_preference": str, "preferred_training_days": list, "heart_rate_monitor": bool,
                  "power_meter": bool, "smart_trainer": bool, "bikes": list, "injuries": list,
                  "medical_conditions": list}


def athlete_json(uid):
    prof = {k: ([] if kind is list else False if kind is bool else None) for k, kind in ATHLETE_FIELDS.items()}
    return prof | {"coach_notes": None, "coach_notes_updated_at": None} | ATHLETE.get(uid, {})


@route("GET", "athlete/profile")
def get_athlete(r):
    return athlete_json(r.uid)


@route("PUT", "athlete/profile")
def put_athlete(r):
    apply_fields(ATHLETE.setdefault(r.uid, {}), r.body, ATHLETE_FIELDS)
    return athlete_json(r.uid)


@route("GET", "mobile/analytics/ftp")
def ftp_history(r):
    return sorted(FTP[r.uid], key=lambda e: e["date"], reverse=True)


@route("POST", "mobile/analytics/ftp")
def add_ftp(r):
    day, ftp = str(r.body.get("date") or "")[:10], to_int(r.body.get("ftp"))
    try:
        date.fromisoformat(day)
    except ValueError:
        fail(400, "date must be YYYY-MM-DD")
    if not ftp or not 30 <= ftp <= 700:
        fail(400, "ftp must be between 30 and 700 W")
    FTP[r.uid] = [e for e in FTP[r.uid] if e["date"] != day] + [{"date": day, "ftp": ftp}]
    return 201, {"success": True, "date": day, "ftp": ftp}


@route("DELETE", "mobile/analytics/ftp")
def delete_ftp(r):
    day = str(r.q.get("date") or "")
    if not any(e["date"] == day for e in FTP[r.uid]):
        fail(404, "No FTP entry for this date")
    FTP[r.uid] = [e for e in FTP[r.uid] if e["date"] != day]
    return {"success": True}


def key_metrics(uid):
    ftp, weight = current_ftp(uid), weight_of(uid)
    wkg = round(ftp / weight, 2) if ftp and weight else None
    return {"ftp_indoor": current_ftp(uid), "ftp_outdoor": ATHLETE.get(uid, {}).get("estimated_ftp"),
            "w_per_kg": wkg, "vo2max": latest_health(uid, "vo2max") or (round(10.8 * wkg + 7, 1) if wkg else None),
            "weight_kg": weight}


def zone_of(a, ftp):
    ratio = (a.get("average_watts") or 0) / ftp if ftp else 0
    return next(z for z, top in (("endurance", 0.75), ("tempo", 0.9), ("threshold", 1.05), ("vo2max", 1.2),
                                 ("anaerobic", 99)) if ratio < top)


@route("GET", "mobile/analytics/dashboard")
def analytics_dashboard(r):
    uid, ftp, today = r.uid, current_ftp(r.uid), now().date()
    curve = load_curve(uid)
    monday = today - timedelta(days=today.weekday())
    volume, load = [], []
    for w in range(11, -1, -1):
        start = monday - timedelta(weeks=w)
        items = [a for a in acts(uid) if start <= parse_time(a["start_date"]).date() < start + timedelta(days=7)]
        t = totals(items)
        label = {"week_start": start.isoformat(), "week_label": start.strftime("%b %d")}
        volume.append(label | {"distance_km": round(t["distance_m"] / 1000, 1), "elevation_m": int(t["elevation_m"]),
                               "moving_time_h": round(t["moving_time_s"] / 3600, 2), "ride_count": t["ride_count"],
                               "tss": int(sum(activity_tss(a, ftp) for a in items))})
        hours = defaultdict(float)
        for a in items:
            hours[zone_of(a, ftp)] += (a["moving_time"] or 0) / 3600
        load.append(label | {f"{z}_hours": round(hours[z], 2) for z in
                             ("endurance", "tempo", "threshold", "vo2max", "anaerobic")})
    metrics = key_metrics(uid)
    month_ago = (today - timedelta(days=30)).isoformat()
    old = [e["ftp"] for e in sorted(FTP[uid], key=lambda e: e["date"]) if e["date"] <= month_ago]
    daily, weight = HEALTH[uid].get("daily", {}), weight_of(uid)
    tags = ["%04d-%02d" % (y, m + 1)
            for y, m in (divmod(today.year * 12 + today.month - 1 - i, 12) for i in range(11, -1, -1))]

    def monthly(pairs, pick=max):
        return [pick(v) if (v := [x for d, x in pairs if d.startswith(t) and x]) else None for t in tags]
    mean = lambda v: round(sum(v) / len(v), 1)
    mh = {"indoor_ftp": monthly([(e["date"], e["ftp"]) for e in FTP[uid]]),
          "weight_kg": monthly([(d, v.get("weight_kg")) for d, v in daily.items()], mean),
          "vo2max": monthly([(d, v.get("vo2max")) for d, v in daily.items()], mean)}
    mh["w_per_kg"] = [round(f / (w or weight), 2) if f and (w or weight) else None
                      for f, w in zip(mh["indoor_ftp"], mh["weight_kg"])]
    year = [e["ftp"] for e in FTP[uid] if e["date"] >= (today - timedelta(days=365)).isoformat()]
    avg_ftp = round(sum(year) / len(year), 1) if year else None
    return {"key_metrics": metrics | {k: curve[-1][k] for k in ("ctl", "atl", "tsb")} | {
                "ftp_trend": (ftp - old[-1]) if ftp and old else None, "w_per_kg_trend": None, "vo2max_trend": None,
                "weight_trend": None},
            "weekly_volume": volume, "pmc": curve, "weekly_load": load,
            "pmc_range": {"start": curve[0]["date"], "end": curve[-1]["date"], "days": len(curve)},
            "monthly_history": mh,
            "yearly_averages": {"ftp": avg_ftp, "w_per_kg": metrics["w_per_kg"], "vo2max": metrics["vo2max"],
                                "weight_kg": metrics["weight_kg"]}}


@route("GET", "analytics/ai-summary")
def analytics_ai_summary(r):
    return {"summary": " ".join(coach_lines(r.user)[1:]), "charts": None}


@route("GET", "training/goals")
def training_goals(r):
    return {"goals": [g for g in GOALS.values() if g["user_id"] == r.uid]}


# --- calendar and today ---
INTENSITY = {"recovery": 0.55, "endurance": 0.68, "tempo": 0.83, "intervals": 0.9, "race": 0.95, "strength": 0.6}


def workout_json(w):
    day_acts = [a for a in acts(w["user_id"]) if a["start_date_local"][:10] == w["date"]]
    out = w | {"is_unfulfilled": w["date"] < now().date().isoformat() and not w["completed"] and not day_acts,
               "compliance": None}
    if day_acts and w.get("duration_minutes"):
        a, planned = day_acts[0], w["duration_minutes"] * 60
        out["compliance"] = {
            "compliance_pct": round(min(a["moving_time"] / planned, 1.5) * 100, 1), "basis": "duration",
            "planned": {"duration_s": planned, "tss": w.get("target_tss"), "target_zone": w.get("target_zone")},
            "actual": {"duration_s": a["moving_time"], "tss": round(activity_tss(a, current_ftp(a["user_id"])), 1),
                       "distance_km": round(a["distance"] / 1000, 2), "avg_power": a["average_watts"],
                       "avg_hr": a["average_heartrate"], "np_watts": None, "activity_name": a["name"],
                       "activity_id": a["id"]},
            "diffs": {"duration_pct": round((a["moving_time"] - planned) / planned * 100, 1), "tss_pct": None}}
    return out


WORKOUT_FIELDS = {"date": str, "title": str, "description": str, "workout_type": str, "duration_minutes": int,
                  "distance_km": float, "target_zone": str, "notes": str, "completed": bool, "intervals": list}


def apply_workout(w, body):
    apply_fields(w, body, WORKOUT_FIELDS, keep_on_null=False)
    try:
        date.fromisoformat(str(w.get("date")))
    except ValueError:
        fail(400, "date must be YYYY-MM-DD")
    if not w.get("title"):
        fail(400, "Title is required")
    w["workout_type"] = w.get("workout_type") or "endurance"
    if w.get("duration_minutes"):
        w["target_tss"] = int(w["duration_minutes"] / 60 * INTENSITY.get(w["workout_type"], 0.7) ** 2 * 100)
    return w


def new_workout(uid, body):
    w = dict(id=nid(), user_id=uid, plan_id=None, description=None, duration_minutes=None, distance_km=None,
             target_tss=None, target_zone=None, intervals=None, completed=False, completed_activity_id=None,
             notes=None, created_at=iso(now()))
    WORKOUTS[w["id"]] = apply_workout(w, body)
    return w


def own_workout(r, wid):
    w = WORKOUTS.get(wid)
    if not w or w["user_id"] != r.uid:
        fail(404, "Workout not found")
    return w


@route("GET", "training/workouts")
def get_workouts(r):
    month = str(r.q.get("month") or now().strftime("%Y-%m"))
    ws = sorted((w for w in WORKOUTS.values() if w["user_id"] == r.uid and w["date"].startswith(month)),
                key=lambda w: w["date"])
    cal = [{"id": a["id"], "name": a["name"], "type": a["type"], "distance": a["distance"],
            "moving_time": a["moving_time"], "total_elevation_gain": a["total_elevation_gain"],
            "start_date_local": a["start_date_local"]} for a in acts(r.uid) if a["start_date_local"].startswith(month)]
    return {"workouts": [workout_json(w) for w in ws], "activities": cal, "nutrition_plans": []}


@route("POST", "training/workouts")
def create_workout(r):
    return 201, workout_json(new_workout(r.uid, r.body))


@route("PUT", r"training/workouts/(\d+)")
def update_workout(r, wid):
    w = own_workout(r, wid)
    trial = apply_workout(dict(w), r.body)
    w.update(trial)
    return workout_json(w)


@route("DELETE", r"training/workouts/(\d+)")
def delete_workout(r, wid):
    del WORKOUTS[own_workout(r, wid)["id"]]
    return {"success": True}


def todays_workout(uid):
    today = now().date().isoformat()
    return next((w for w in sorted(WORKOUTS.values(), key=lambda w: w["id"])
                 if w["user_id"] == uid and w["date"] == today and not w["completed"]), None)


def workout_kcal(w, ftp):
    return int((ftp or 200) * INTENSITY.get(w["workout_type"], 0.7) * (w.get("duration_minutes") or 0) * 60 / 1000)


@route("GET", "mobile/coach/today-workout")
def today_workout(r):
    w, ftp = todays_workout(r.uid), current_ftp(r.uid)
    if not w:
        return {"has_recommendation": False, "ftp": ftp}
    return {"has_recommendation": True, "title": w["title"], "description": w["description"],
            "workout_type": w["workout_type"], "duration_minutes": w["duration_minutes"],
            "intensity": w["target_zone"], "intervals": w["intervals"], "ftp": ftp, "estimated_tss": w["target_tss"],
            "estimated_kcal": workout_kcal(w, ftp) if w["duration_minutes"] else None, "source": "calendar"}


@route("GET", "mobile/today/key-metrics")
def today_metrics(r):
    return key_metrics(r.uid)


@route("GET", "mobile/today/nutrition")
def today_nutrition(r):
    weight, w = weight_of(r.uid) or 70.0, todays_workout(r.uid)
    extra = workout_kcal(w, current_ftp(r.uid)) if w and w["duration_minutes"] else 0
    total = int(weight * 24 * 1.4) + extra
    protein, fat = int(weight * 1.8), int(weight * 1.0)
    notes = f"Includes about {extra} kcal for today's {w['title']}." if extra else "No workout planned today."
    return {"total_kcal": total, "protein_g": protein, "fat_g": fat,
            "carbs_g": max(int((total - protein * 4 - fat * 9) / 4), 0), "ai_notes": notes, "source": "estimate"}


@route("GET", "mobile/today/readiness")
def today_readiness(r):
    p = load_curve(r.uid, 1)[-1]
    label, advice = form_advice(p["tsb"])
    return {"tsb": p["tsb"], "ctl": p["ctl"], "atl": p["atl"], "interpretation": label,
            "recommendation": advice[0].upper() + advice[1:] + "."}


def today_comment(u):
    uid = u["id"]
    p, last = load_curve(uid, 1)[-1], totals(window(uid, 7, 0))
    label, advice = form_advice(p["tsb"])
    sleep, hrv, w = latest_health(uid, "sleep_hours"), latest_health(uid, "hrv_sdnn_ms"), todays_workout(uid)
    parts = [f"Good day, {u.get('first_name') or u['username']}.",
             f"This week: {last['ride_count']} rides, {last['distance_m'] / 1000:.0f} km and "
             f"{last['elevation_m']:.0f} m of climbing.",
             f"Your form is {p['tsb']:+.0f}: {advice}."]
    if sleep is not None:
        parts.append(f"You slept {sleep:.1f} h" + (f" with an HRV of {hrv:.0f} ms." if hrv else "."))
    parts.append(f"Planned today: {w['title']} ({w['duration_minutes']} min)." if w else "Nothing is planned today.")
    return {"comment": " ".join(parts), "mood": label.lower(), "preview": parts[2],
            "training_alert": "High fatigue: consider an easy day" if p["tsb"] <= -30 else None,
            "sleep_hours": sleep, "hrv": int(hrv) if hrv else None,
            "sleep_source": "health_connect" if sleep is not None else None}


@route("GET", "mobile/today/ai-comment")
def ai_comment(r):
    c = today_comment(r.user)
    if r.q.get("stream") != "1":
        return c
    meta = {"type": "meta"} | {k: c[k] for k in ("sleep_hours", "hrv", "sleep_source", "training_alert")}
    words = [{"type": "text", "delta": w} for w in re.findall(r"\S+\s*", c["comment"])]
    events = [meta] + words + [{"type": "done"} | c]
    return Stream("text/event-stream", [f"data: {json.dumps(e)}\n\n" for e in events], 0.02)


# --- health ---
HEALTH_TYPES = {"cycling": "Ride", "running": "Run", "walking": "Walk", "hiking": "Hike", "swimming": "Swim",
                "rowing": "Rowing", "skiing": "NordicSki", "yoga": "Yoga", "strength": "WeightTraining"}


@route("POST", "mobile/health/sync")
def health_sync(r):
    daily, workouts = r.body.get("daily_records"), r.body.get("workouts") or []
    if not isinstance(daily, list) or not isinstance(workouts, list):
        fail(400, "daily_records and workouts must be lists")
    store = HEALTH[r.uid].setdefault("daily", {})
    for rec in daily:
        if isinstance(rec, dict) and re.fullmatch(r"\d{4}-\d{2}-\d{2}", str(rec.get("date"))):
            store[rec["date"]] = store.get(rec["date"], {}) | rec
    added, known = 0, {a["start_date"] for a in acts(r.uid)}
    for w in (w for w in workouts if isinstance(w, dict)):
        start, end = parse_time(w.get("start_time")), parse_time(w.get("end_time"))
        if not start or not end or end <= start or iso(start) in known:
            continue
        kind = HEALTH_TYPES.get(w.get("type"), "Workout")
        a = new_activity(r.uid, start, f"{kind} (Health Connect)", kind, (num(w.get("distance_meters")) or 0) / 1000,
                         0, (end - start).total_seconds() / 60, hr=num(w.get("avg_heart_rate")), source="health")
        a.update(calories=num(w.get("calories_kcal")), max_heartrate=to_int(w.get("max_heart_rate")))
        added += 1
    return {"success": True, "daily_records": len(daily), "workouts": added}


@route("POST", "mobile/health/disconnect")
def health_disconnect(r):
    HEALTH.pop(r.uid, None)
    return {"success": True}


# --- blog ---
def article_json(a, full=True):
    u = USERS[a["author_id"]]
    out = {k: a[k] for k in ("id", "title", "slug", "excerpt", "featured_image", "status", "created_at",
                             "published_at", "read_time_min")} | {
        "author": {"id": u["id"], "first_name": u["first_name"], "last_name": u["last_name"]}}
    return out | {"content": a["content"]} if full else out


@route("GET", "articles")
def articles(r):
    p, per = max(to_int(r.q.get("page")) or 1, 1), max(min(to_int(r.q.get("per_page")) or 10, 50), 1)
    rows = sorted(ARTICLES.values(), key=lambda a: a["published_at"], reverse=True)
    return {"articles": [article_json(a, False) for a in rows[(p - 1) * per:p * per]], "page": p,
            "pages": max(math.ceil(len(rows) / per), 1), "total": len(rows)}


@route("GET", r"articles/([^/]+)")
def article(r, slug):
    return {"article": article_json(found({a["slug"]: a for a in ARTICLES.values()}, unquote(str(slug)), "Article"))}


# --- messenger ---
def msg_json(m, uid):
    rep = MSGS.get(m["reply_to_id"])
    gone = m["is_deleted"]
    return {k: m[k] for k in ("id", "conversation_id", "message_type", "reply_to_id", "is_deleted", "created_at")} | {
        "sender": person(USERS[m["sender_id"]]), "content": None if gone else m["content"],
        "media_url": None if gone else m["media_url"], "media_metadata": None if gone else m["media_metadata"],
        "reply_to": rep and {"id": rep["id"], "content": None if rep["is_deleted"] else rep["content"],
                             "message_type": rep["message_type"], "sender_name": full_name(USERS[rep["sender_id"]])},
        "reactions": {e: {"count": len(us), "users": sorted(us), "me": uid in us}
                      for e, us in m["reactions"].items() if us}}


def conv_msgs(cid):
    return sorted((m for m in MSGS.values() if m["conversation_id"] == cid), key=lambda m: m["id"])


def unread(c, uid):
    seen = c["reads"].get(uid, 0)
    return sum(1 for m in conv_msgs(c["id"]) if m["id"] > seen and m["sender_id"] != uid and not m["is_deleted"])


def unread_total(uid):
    return sum(unread(c, uid) for c in CONVS.values() if uid in c["member_ids"])


def conv_json(c, uid):
    msgs, others = conv_msgs(c["id"]), [USERS[i] for i in c["member_ids"] if i != uid]
    last = msgs[-1] if msgs else None
    preview = last and ("Message deleted" if last["is_deleted"] else last["content"] or f"[{last['message_type']}]")
    return {"id": c["id"], "type": c["type"], "name": c["name"] or (full_name(others[0]) if others else "Just you"),
            "avatar_url": picture(others[0]) if c["type"] == "direct" and others else None,
            "last_message_at": last and last["created_at"], "last_message_preview": preview,
            "unread_count": unread(c, uid), "muted": uid in c["muted"],
            "members": [person(USERS[i], role="member") for i in c["member_ids"]]}


def conversation(r, cid):
    c = found(CONVS, cid, "Conversation")
    if r.uid not in c["member_ids"]:
        fail(403, "You are not in this conversation")
    return c


def new_conv(members):
    cid = nid()
    CONVS[cid] = dict(id=cid, type="direct", name=None, member_ids=list(members), reads={}, muted=set(),
                      created_at=iso(now()))
    return CONVS[cid]


def new_msg(c, sender, content, kind="text", media_url=None, reply_to=None, metadata=None):
    m = dict(id=nid(), conversation_id=c["id"], sender_id=sender, message_type=kind, content=content,
             media_url=media_url, media_metadata=metadata, reply_to_id=reply_to, is_deleted=False,
             created_at=iso(now()), reactions={})
    MSGS[m["id"]] = m
    c["reads"][sender] = m["id"]
    return m


@route("GET", "mobile/messenger/conversations")
def conversations(r):
    mine = [c for c in CONVS.values() if r.uid in c["member_ids"]]
    key = lambda c: (conv_msgs(c["id"]) or [{"created_at": c["created_at"]}])[-1]["created_at"]
    return {"conversations": [conv_json(c, r.uid) for c in sorted(mine, key=key, reverse=True)]}


@route("POST", "mobile/messenger/conversations")
def create_conversation(r):
    other = to_int(r.body.get("user_id"))
    found(USERS, other, "User")
    if other == r.uid:
        fail(400, "You cannot start a conversation with yourself")
    c = next((c for c in CONVS.values() if c["type"] == "direct" and set(c["member_ids"]) == {r.uid, other}), None)
    status = 200 if c else 201
    return status, {"conversation": conv_json(c or new_conv([r.uid, other]), r.uid)}


@route("GET", r"mobile/messenger/conversations/(\d+)/messages")
def messages(r, cid):
    msgs = conv_msgs(conversation(r, cid)["id"])
    for key, newer in (("before", False), ("after", True)):
        v = r.q.get(key)
        if v:
            pick, bound = ((lambda m: m["id"]), int(v)) if v.isdigit() else ((lambda m: m["created_at"]), v)
            msgs = [m for m in msgs if pick(m) != bound and (pick(m) > bound) == newer]
    limit = max(min(to_int(r.q.get("limit")) or 30, 100), 1)
    return {"messages": [msg_json(m, r.uid) for m in msgs[-limit:]], "has_more": len(msgs) > limit}


@route("POST", r"mobile/messenger/conversations/(\d+)/messages")
def send_message(r, cid):
    c = conversation(r, cid)
    content = str(r.body.get("content") or "").strip()[:5000] or None
    media, kind = r.body.get("media_url") or None, str(r.body.get("message_type") or "text")
    if not content and not media:
        fail(400, "A message needs text or media")
    reply = to_int(r.body.get("reply_to_id"))
    if reply and MSGS.get(reply, {}).get("conversation_id") != cid:
        fail(400, "The replied message is not in this conversation")
    meta = r.body.get("media_metadata") if isinstance(r.body.get("media_metadata"), dict) else None
    return 201, {"message": msg_json(new_msg(c, r.uid, content, kind, media, reply, meta), r.uid)}


@route("POST", r"mobile/messenger/conversations/(\d+)/messages/media")
def message_media(r, cid):
    conversation(r, cid)
    part = r.files.get("image") or fail(400, "Missing media file")
    return 201, {"media_url": r.store(part)}


@route("POST", r"mobile/messenger/conversations/(\d+)/read")
def mark_read(r, cid):
    c = conversation(r, cid)
    msgs = conv_msgs(cid)
    c["reads"][r.uid] = msgs[-1]["id"] if msgs else 0
    return {"success": True}


def own_message(r, mid, sender_only=False):
    m = found(MSGS, mid, "Message")
    conversation(r, m["conversation_id"])
    if sender_only and m["sender_id"] != r.uid:
        fail(403, "You can only delete your own messages")
    return m


@route("POST", r"mobile/messenger/messages/(\d+)/react")
def react_message(r, mid):
    m, emoji = own_message(r, mid), text(r.body.get("emoji"), "emoji", 16)
    m["reactions"].setdefault(emoji, set()).symmetric_difference_update({r.uid})
    return {"success": True, "message": msg_json(m, r.uid)}


@route("DELETE", r"mobile/messenger/messages/(\d+)")
def delete_message(r, mid):
    own_message(r, mid, sender_only=True)["is_deleted"] = True
    return {"success": True}


@route("PUT", r"mobile/messenger/conversations/(\d+)/mute")
def mute(r, cid):
    c = conversation(r, cid)
    (c["muted"].add if r.body.get("muted") is True else c["muted"].discard)(r.uid)
    return {"success": True, "muted": r.uid in c["muted"]}


@route("GET", "mobile/messenger/members")
def messenger_members(r):
    return {"members": [person(u) for u in USERS.values() if u["id"] != r.uid]}


@route("GET", "mobile/messenger/unread-count")
def unread_count(r):
    return {"unread_count": unread_total(r.uid)}


@route("GET", "mobile/gifs/search")
def search_gifs(r):
    q, limit = (r.q.get("q") or "").lower(), max(min(to_int(r.q.get("limit")) or 20, 50), 1)
    hits = [(k, v) for k, v in UPLOADS.items() if v[0] == "image/gif" and q in v[2].lower()][:limit]
    return {"gifs": [{"gif_url": f"http://{r.host}/uploads/{k}", "thumb_url": f"http://{r.host}/uploads/{k}",
                      "title": v[2], "width": 200, "height": 200} for k, v in hits]}


# --- group rides ---
def span(rd):
    s = parse_time(rd["start_time"])
    return s, parse_time(rd.get("end_time")) or s + timedelta(hours=3)


def overlapping(rd, uid):
    s, e = span(rd)
    for o in RIDES.values():
        if o["id"] != rd["id"] and o["status"] in ("scheduled", "active") and \
                o["participants"].get(uid, {}).get("status") == "accepted":
            os_, oe = span(o)
            if os_ < e and s < oe:
                yield o


def ride_visible(rd, uid):
    return rd["club_id"] is None or rd["club_id"] in clubs_of(uid) or uid in rd["participants"]


def accepted(rd):
    return [uid for uid, p in rd["participants"].items() if p["status"] == "accepted"]


def ride_json(rd, uid):
    org, club = USERS[rd["organizer_id"]], CLUBS.get(rd["club_id"]) or {}
    parts = [{"user_id": pid, "username": USERS[pid]["username"], "first_name": USERS[pid]["first_name"],
              "last_name": USERS[pid]["last_name"], "profile_picture": picture(USERS[pid])} | p
             for pid, p in rd["participants"].items()]
    hidden = ("participants", "gpx", "started_at", "ended_at")
    return {k: v for k, v in rd.items() if k not in hidden} | {
        "organizer_name": full_name(org), "organizer_picture": picture(org), "ride_date": rd["start_time"][:10],
        "participant_count": len(accepted(rd)), "participants": parts,
        "user_status": rd["participants"].get(uid, {}).get("status"), "gpx_available": bool(rd.get("gpx")),
        "can_download_gpx": bool(rd.get("gpx")), "club_name": club.get("name"),
        "club_short_name": club.get("short_name"), "can_switch": any(overlapping(rd, uid))}


def ride_for(r, rid, organizer=False, participant=False):
    rd = RIDES.get(rid)
    if not rd or not ride_visible(rd, r.uid):
        fail(404, "Ride not found")
    if organizer and rd["organizer_id"] != r.uid:
        fail(403, "Only the organizer can do this")
    if participant and r.uid not in rd["participants"]:
        fail(403, "You are not part of this ride")
    return rd


def invitee(status="invited", answered=False):
    stamp = iso(now())
    return {"status": status, "invited_at": stamp, "responded_at": stamp if answered else None,
            "personal_start": None, "personal_end": None}


def ride_reply(rd, uid):
    return {"group_ride": ride_json(rd, uid)}


def ride_post(rd, uid, kind, content, audio_url=None, duration=None):
    pid = nid()
    RIDE_POSTS[pid] = dict(id=pid, ride_id=rd["id"], user_id=uid, post_type=kind, content=content,
                           audio_url=audio_url, audio_duration_s=duration, created_at=iso(now()))
    return RIDE_POSTS[pid]


def new_ride(uid, body):
    title = text(body.get("title"), "Title", 120)
    start = parse_time(body.get("start_time")) or fail(400, "start_time must be an ISO date-time")
    end = parse_time(body.get("end_time")) if body.get("end_time") else None
    if end and end <= start:
        fail(400, "end_time must be after start_time")
    club = to_int(body.get("club_id"))
    if club and club not in clubs_of(uid):
        fail(403, "You can only create rides for your clubs")
    rid, stamp = nid(), iso(now())
    rd = dict(id=rid, organizer_id=uid, title=title, description=body.get("description") or None,
              start_time=iso(start), end_time=end and iso(end), ride_type=str(body.get("ride_type") or "road"),
              group_pace=str(body.get("group_pace") or "no_drop"), status="scheduled", club_id=club,
              created_at=stamp, updated_at=stamp, route_source=None, strava_route_url=None, route_distance=None,
              route_elevation_gain=None, route_polyline=None, fit_file_url=None, gpx=None,
              participants={uid: invitee("accepted", True)})
    for side in ("start", "end"):
        rd[f"{side}_location_name"] = body.get(f"{side}_location_name") or None
        for axis in ("lat", "lng"):
            rd[f"{side}_location_{axis}"] = num(body.get(f"{side}_location_{axis}"))
    RIDES[rid] = rd
    ride_post(rd, uid, "system", f"{full_name(USERS[uid])} created the ride")
    return rd


@route("GET", "mobile/group-rides")
def list_rides(r):
    scope, club, t = r.q.get("scope") or "upcoming", to_int(r.q.get("club_id")), now()
    if scope not in ("upcoming", "past", "mine"):
        fail(400, "scope must be upcoming, past or mine")
    rows = [rd for rd in RIDES.values() if ride_visible(rd, r.uid) and (not club or rd["club_id"] == club)]
    if scope == "upcoming":
        rows = sorted((rd for rd in rows if rd["status"] != "completed" and span(rd)[1] >= t),
                      key=lambda x: x["start_time"])
    else:
        keep = (lambda rd: rd["status"] == "completed" or span(rd)[1] < t) if scope == "past" else \
            (lambda rd: r.uid in rd["participants"])
        rows = sorted(filter(keep, rows), key=lambda x: x["start_time"], reverse=True)
    items, cursor, more = page(rows, r, 20)
    return {"rides": [ride_json(rd, r.uid) for rd in items], "next_cursor": cursor, "has_more": more}


@route("POST", "mobile/group-rides")
def create_ride(r):
    return 201, ride_reply(new_ride(r.uid, r.body), r.uid)


@route("GET", r"mobile/group-rides/(\d+)")
def get_ride(r, rid):
    out = ride_reply(ride_for(r, rid), r.uid)
    return out | {"participants": out["group_ride"]["participants"]}


@route("GET", "mobile/group-rides/next")
def next_rides(r):
    t, limit = now(), max(min(to_int(r.q.get("limit")) or 3, 20), 1)
    rows = sorted((rd for rd in RIDES.values() if ride_visible(rd, r.uid) and rd["status"] in ("scheduled", "active")
                   and span(rd)[1] >= t), key=lambda x: x["start_time"])[:limit]
    out = []
    for rd in rows:
        club = CLUBS.get(rd["club_id"]) or {}
        out.append({"id": rd["id"], "title": rd["title"], "ride_type": rd["ride_type"],
                    "distance_km": rd["route_distance"] and round(rd["route_distance"] / 1000, 1),
                    "elevation_m": rd["route_elevation_gain"], "participant_count": len(accepted(rd)),
                    "max_participants": None, "scheduled_at": rd["start_time"], "club_name": club.get("name"),
                    "club_short": club.get("short_name"),
                    "is_joined": rd["participants"].get(r.uid, {}).get("status") == "accepted",
                    "participants_preview": [{"id": u, "name": full_name(USERS[u]), "avatar_url": picture(USERS[u])}
                                             for u in accepted(rd)[:5]]})
    return {"rides": out}


def set_rsvp(rd, uid, status):
    p = rd["participants"].setdefault(uid, invitee())
    if p["status"] != status:
        p.update(status=status, responded_at=iso(now()))
        said = {"accepted": "is going", "declined": "is not going", "maybe": "might come"}[status]
        ride_post(rd, uid, "system", f"{full_name(USERS[uid])} {said}")


@route("POST", r"mobile/group-rides/(\d+)/rsvp")
def rsvp(r, rid):
    rd, status = ride_for(r, rid), str(r.body.get("status") or "")
    if status not in ("accepted", "declined", "maybe"):
        fail(400, "status must be accepted, declined or maybe")
    if rd["status"] not in ("scheduled", "active"):
        fail(409, f"The ride is {rd['status']}")
    if rd["organizer_id"] == r.uid and status != "accepted":
        fail(400, "The organizer cannot leave the ride; cancel it instead")
    clash = next(overlapping(rd, r.uid), None) if status == "accepted" else None
    if clash and r.body.get("force") is not True:
        kind = "organizer_conflict" if clash["organizer_id"] == r.uid else "participant_conflict"
        fail(409, kind, conflicting_ride={k: clash[k] for k in ("id", "title", "start_time", "end_time")})
    set_rsvp(rd, r.uid, status)
    return ride_reply(rd, r.uid)


@route("POST", r"mobile/group-rides/(\d+)/switch")
def switch_ride(r, rid):
    rd = ride_for(r, rid)
    if rd["status"] not in ("scheduled", "active"):
        fail(409, f"The ride is {rd['status']}")
    for o in list(overlapping(rd, r.uid)):
        if o["organizer_id"] == r.uid:
            fail(409, f"You organize \"{o['title']}\" at that time")
        set_rsvp(o, r.uid, "declined")
    set_rsvp(rd, r.uid, "accepted")
    return ride_reply(rd, r.uid)


TRANSITIONS = {"start": ({"scheduled"}, "active", "started"), "end": ({"scheduled", "active"}, "completed", "ended"),
               "cancel": ({"scheduled", "active"}, "cancelled", "cancelled"),
               "restore": ({"cancelled"}, "scheduled", "restored")}


@route("POST", r"mobile/group-rides/(\d+)/(start|end|cancel|restore)")
def ride_transition(r, rid, action):
    rd = ride_for(r, rid, organizer=True)
    allowed, status, done = TRANSITIONS[action]
    if rd["status"] not in allowed:
        fail(409, f"The ride is {rd['status']} and cannot be {done}")
    rd.update(status=status, updated_at=iso(now()))
    if action == "start":
        rd["started_at"] = iso(now())
    if action == "end":
        rd["ended_at"] = iso(now())
        rd.setdefault("started_at", rd["start_time"])
    ride_post(rd, r.uid, "system", f"{full_name(r.user)} {done} the ride")
    return ride_reply(rd, r.uid)


@route("POST", r"mobile/group-rides/(\d+)/extend")
def extend_ride(r, rid):
    rd, hours = ride_for(r, rid, organizer=True), to_int(r.body.get("hours"))
    if not hours or not 1 <= hours <= 24:
        fail(400, "hours must be between 1 and 24")
    rd.update(end_time=iso(span(rd)[1] + timedelta(hours=hours)), updated_at=iso(now()))
    return ride_reply(rd, r.uid)


@route("PATCH", r"mobile/group-rides/(\d+)/personal-time")
def personal_time(r, rid):
    rd = ride_for(r, rid, participant=True)
    s, e = parse_time(r.body.get("personal_start")), parse_time(r.body.get("personal_end"))
    if not s or not e or e <= s:
        fail(400, "personal_end must be after personal_start")
    rd["participants"][r.uid].update(personal_start=iso(s), personal_end=iso(e))
    return ride_reply(rd, r.uid)


@route("POST", r"mobile/group-rides/(\d+)/invites")
def invite_members(r, rid):
    rd = ride_for(r, rid, participant=True)
    for uid in ids_of(r.body.get("user_ids")):
        if uid in USERS and uid not in rd["participants"]:
            rd["participants"][uid] = invitee()
    return ride_reply(rd, r.uid)


@route("POST", r"group-rides/(\d+)/invite-email")
def invite_email(r, rid):
    ride_for(r, rid, participant=True)
    emails = [str(e).strip() for e in r.body.get("emails") or [] if str(e).strip()]
    if not emails:
        fail(400, "No email addresses given")
    ok = [e for e in emails if re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", e)]
    return {"sent": ok, "failed": [e for e in emails if e not in ok]}


def ride_post_json(p):
    u = USERS[p["user_id"]]
    return p | {"username": u["username"], "first_name": u["first_name"], "last_name": u["last_name"],
                "profile_picture": picture(u)}


@route("GET", r"mobile/group-rides/(\d+)/feed")
def ride_feed(r, rid):
    ride_for(r, rid)
    rows = sorted((p for p in RIDE_POSTS.values() if p["ride_id"] == rid), key=lambda p: p["id"], reverse=True)
    items, cursor, more = page(rows, r, 30)
    return {"posts": [ride_post_json(p) for p in items], "next_cursor": cursor, "has_more": more}


@route("POST", r"mobile/group-rides/(\d+)/feed")
def post_ride_feed(r, rid):
    p = ride_post(ride_for(r, rid), r.uid, "text", text(r.body.get("content"), "Message", 2000))
    return 201, {"post": ride_post_json(p)}


@route("POST", r"mobile/group-rides/(\d+)/photos")
def ride_photo(r, rid):
    rd = ride_for(r, rid, participant=True)
    part = r.files.get("image") or fail(400, "Missing image file")
    pid = nid()
    RIDE_PHOTOS[pid] = dict(id=pid, ride_id=rd["id"], user_id=r.uid, image_url=r.store(part),
                            caption=r.form.get("caption") or None, latitude=num(r.form.get("latitude")),
                            longitude=num(r.form.get("longitude")), created_at=iso(now()))
    return 201, {"success": True, "photo": RIDE_PHOTOS[pid]}


@route("POST", r"mobile/group-rides/(\d+)/location")
def post_location(r, rid):
    rd = ride_for(r, rid, participant=True)
    if rd["status"] in ("completed", "cancelled"):
        fail(409, f"The ride is {rd['status']}")
    lat, lng = num(r.body.get("latitude")), num(r.body.get("longitude"))
    if lat is None or lng is None or not (-90 <= lat <= 90 and -180 <= lng <= 180):
        fail(400, "latitude and longitude are required")
    LOCATIONS[(rid, r.uid)] = {"latitude": lat, "longitude": lng, "accuracy": num(r.body.get("accuracy")),
                               "recorded_at": now().isoformat(timespec="seconds").replace("+00:00", "Z")}
    return {"success": True}


@route("GET", r"mobile/group-rides/(\d+)/locations")
def get_locations(r, rid):
    rd, since = ride_for(r, rid), to_int(r.q.get("since"))
    people = []
    for (ride, uid), loc in LOCATIONS.items():
        if ride == rid and (since is None or parse_time(loc["recorded_at"]).timestamp() >= since):
            u = USERS[uid]
            people.append({"user_id": uid, "first_name": u["first_name"], "last_name": u["last_name"],
                           "profile_picture": picture(u), "latest": loc})
    return {"ride_status": rd["status"], "participants": people}


def haversine(a, b):
    p1, p2 = math.radians(a[0]), math.radians(b[0])
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(b[1] - a[1]) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))


def encode_polyline(points):
    out, prev = [], (0, 0)
    for lat, lng in points:
        cur = (round(lat * 1e5), round(lng * 1e5))
        for d in (cur[0] - prev[0], cur[1] - prev[1]):
            v = ~(d << 1) if d < 0 else d << 1
            while v >= 0x20:
                out.append(chr((0x20 | (v & 0x1F)) + 63))
                v >>= 5
            out.append(chr(v + 63))
        prev = cur
    return "".join(out)


def track_stats(points):
    dist = sum(haversine(a, b) for a, b in zip(points, points[1:]))
    eles = [p[2] for p in points if len(p) > 2 and p[2] is not None]
    gain = sum(max(b - a, 0) for a, b in zip(eles, eles[1:]))
    return round(dist, 1), round(gain, 1), encode_polyline([p[:2] for p in points])


@route("POST", "mobile/gps-tracks")
def upload_track(r):
    rd = ride_for(r, to_int(r.body.get("ride_id")), participant=True)
    pts = [(num(p.get("lat")), num(p.get("lng")), num(p.get("elevation"))) for p in r.body.get("points") or []
           if isinstance(p, dict)]
    pts = [p for p in pts if p[0] is not None and p[1] is not None]
    if len(pts) < 2:
        fail(400, "A track needs at least two points")
    dist, gain, line = track_stats(pts)
    TRACKS[(rd["id"], r.uid)] = {"user_id": r.uid, "polyline": line, "point_count": len(pts), "distance_m": dist,
                                 "elevation_gain_m": gain}
    return 201, {"success": True, "point_count": len(pts), "distance_m": dist}


@route("GET", r"mobile/gps-tracks/(\d+)")
def get_tracks(r, rid):
    ride_for(r, rid)
    return {"tracks": [t for (ride, _), t in TRACKS.items() if ride == rid]}


def ride_stats(rd):
    tracks = [t for (ride, _), t in TRACKS.items() if ride == rd["id"]]
    photos = [p for p in RIDE_PHOTOS.values() if p["ride_id"] == rd["id"]]
    s, e = parse_time(rd.get("started_at") or rd["start_time"]), parse_time(rd.get("ended_at")) or span(rd)[1]
    return {"distance": max([t["distance_m"] for t in tracks] or [rd["route_distance"] or 0]) or None,
            "elevation": max([t["elevation_gain_m"] for t in tracks] or [rd["route_elevation_gain"] or 0]) or None,
            "minutes": max(int((e - s).total_seconds() // 60), 0), "participant_count": len(accepted(rd)),
            "cover": photos[0]["image_url"] if photos else None, "tracks": {t["user_id"]: t for t in tracks}}


def story_items(rd):
    start = parse_time(rd.get("started_at") or rd["start_time"])
    items = []
    for p in RIDE_POSTS.values():
        if p["ride_id"] == rd["id"] and p["post_type"] != "system":
            items.append({"id": p["id"], "type": p["post_type"], "user_id": p["user_id"], "content": p["content"],
                          "audio_url": p["audio_url"], "audio_duration_s": p["audio_duration_s"],
                          "created_at": p["created_at"]})
    for ph in RIDE_PHOTOS.values():
        if ph["ride_id"] == rd["id"]:
            items.append({"id": ph["id"], "type": "photo", "user_id": ph["user_id"], "content": ph["caption"],
                          "image_url": ph["image_url"], "latitude": ph["latitude"], "longitude": ph["longitude"],
                          "created_at": ph["created_at"]})
    for i in items:
        u = USERS[i["user_id"]]
        i.update(user_name=full_name(u), profile_picture=picture(u),
                 relative_minutes=int((parse_time(i["created_at"]) - start).total_seconds() // 60))
    return sorted(items, key=lambda i: i["created_at"])


@route("GET", r"mobile/group-rides/(\d+)/story")
def ride_story(r, rid):
    rd = ride_for(r, rid)
    if rd["status"] != "completed":
        fail(404, "The ride story is published when the ride ends")
    st, items = ride_stats(rd), story_items(rd)
    people = [{"user_id": u, "name": full_name(USERS[u]), "distance": st["tracks"].get(u, {}).get("distance_m", 0.0),
               "elevation": st["tracks"].get(u, {}).get("elevation_gain_m", 0.0)} for u in accepted(rd)]
    return {"story": {"ride_story_id": rd["id"], "ride_id": rd["id"], "title": rd["title"],
                      "cover_image_url": st["cover"],
                      "item_count": len(items), "published_at": rd["ended_at"], "items": items,
                      "summary": {"participant_count": st["participant_count"], "total_distance": st["distance"],
                                  "total_elevation": st["elevation"], "duration_minutes": st["minutes"],
                                  "participants": people}}}


@route("GET", r"mobile/group-rides/(\d+)/slideshow")
def slideshow(r, rid):
    rd = ride_for(r, rid)
    st = ride_stats(rd)
    timeline = [{"type": "photo" if i["type"] == "photo" else "voice_note", "timestamp": i["created_at"],
                 "image_url": i.get("image_url"), "caption": i["content"] if i["type"] == "photo" else None,
                 "audio_url": i.get("audio_url"), "audio_duration_s": i.get("audio_duration_s"),
                 "user_name": i["user_name"], "user_picture": i["profile_picture"]}
                for i in story_items(rd) if i["type"] in ("photo", "voice")]
    return {"slideshow": {
        "ride_id": rd["id"], "title": rd["title"], "ride_date": rd["start_time"][:10], "status": rd["status"],
        "route_polyline": rd["route_polyline"], "start_location": rd["start_location_name"],
        "photo_count": sum(t["type"] == "photo" for t in timeline),
        "voice_note_count": sum(t["type"] == "voice_note" for t in timeline),
        "participant_count": st["participant_count"],
        "total_distance_km": st["distance"] and round(st["distance"] / 1000, 1),
        "total_elevation_m": st["elevation"], "duration_minutes": st["minutes"], "highlight_image_url": st["cover"],
        "generated_at": iso(now()), "timeline": timeline}}


def parse_gpx(data):
    pts = []
    for e in ET.fromstring(data).iter():
        if e.tag.rsplit("}", 1)[-1] in ("trkpt", "rtept"):
            ele = next((c.text for c in e if c.tag.rsplit("}", 1)[-1] == "ele"), None)
            pts.append((float(e.get("lat")), float(e.get("lon")), num(ele)))
    return pts


def parse_fit(data):
    if len(data) < 12 or data[8:12] != b".FIT":
        raise ValueError("not a FIT file")
    pos = data[0]
    end, defs, pts = min(pos + struct.unpack_from("<I", data, 4)[0], len(data)), {}, []
    while pos < end:
        h = data[pos]
        pos += 1
        if not h & 0x80 and h & 0x40:
            endian = ">" if data[pos + 1] else "<"
            gnum, n = struct.unpack_from(endian + "H", data, pos + 2)[0], data[pos + 4]
            fields = [tuple(data[pos + 5 + 3 * i:pos + 8 + 3 * i]) for i in range(n)]
            pos += 5 + 3 * n
            dev = 0
            if h & 0x20:
                nd = data[pos]
                dev = sum(data[pos + 2 + 3 * i] for i in range(nd))
                pos += 1 + 3 * nd
            defs[h & 0x0F] = (endian, gnum, fields, dev)
            continue
        endian, gnum, fields, dev = defs[(h >> 5) & 3 if h & 0x80 else h & 0x0F]
        vals = {}
        for fnum, size, _ in fields:
            fmt = {0: "i", 1: "i", 2: "H", 78: "I"}.get(fnum) if gnum == 20 else None
            if fmt and size == struct.calcsize(fmt):
                vals[fnum] = struct.unpack_from(endian + fmt, data, pos)[0]
            pos += size
        pos += dev
        if gnum == 20 and vals.get(0, 0x7FFFFFFF) != 0x7FFFFFFF and vals.get(1, 0x7FFFFFFF) != 0x7FFFFFFF:
            alt = next((vals[k] for k, bad in ((78, 0xFFFFFFFF), (2, 0xFFFF)) if vals.get(k, bad) != bad), None)
            pts.append((vals[0] * 180 / 2 ** 31, vals[1] * 180 / 2 ** 31, None if alt is None else alt / 5 - 500))
    return pts


def set_route(r, rid, source, points=None, **fields):
    rd = ride_for(r, rid, organizer=True)
    rd.update(route_source=source, strava_route_url=None, route_distance=None, route_elevation_gain=None,
              route_polyline=None, fit_file_url=None, gpx=None, updated_at=iso(now()))
    if points is not None:
        if len(points) < 2:
            fail(400, "The file holds no route points")
        rd["route_distance"], rd["route_elevation_gain"], rd["route_polyline"] = track_stats(points)
    rd.update(fields)
    return ride_json(rd, r.uid)


def route_file(r, reader, label):
    part = r.files.get("file") or fail(400, f"Missing {label} file")
    try:
        return part, reader(part[1])
    except (ET.ParseError, ValueError, TypeError, KeyError, IndexError, struct.error):
        fail(400, f"Could not read the {label} file")


@route("POST", r"mobile/group-rides/(\d+)/route/gpx")
def route_gpx(r, rid):
    part, pts = route_file(r, parse_gpx, "GPX")
    return set_route(r, rid, "gpx", pts, gpx=part[1])


@route("POST", r"mobile/group-rides/(\d+)/route/fit")
def route_fit(r, rid):
    part, pts = route_file(r, parse_fit, "FIT")
    return set_route(r, rid, "fit", pts, fit_file_url=r.store(part))


@route("POST", r"mobile/group-rides/(\d+)/route/strava")
def route_strava(r, rid):
    url = str(r.body.get("url") or "").strip()
    if not re.fullmatch(r"https?://(www\.)?strava\.com/routes/\d+\S*", url):
        fail(400, "Not a Strava route link")
    return set_route(r, rid, "strava", strava_route_url=url)


@route("POST", r"mobile/group-rides/(\d+)/route/manual")
def route_manual(r, rid):
    km, elev = num(r.body.get("distance_km")), num(r.body.get("elevation_m"))
    if not km or km <= 0 or (elev is not None and elev < 0):
        fail(400, "distance_km must be positive")
    return set_route(r, rid, "manual", route_distance=km * 1000, route_elevation_gain=elev)


@route("DELETE", r"mobile/group-rides/(\d+)/route")
def delete_route(r, rid):
    return set_route(r, rid, None)


# --- AI coach stand-in ---
def session_json(s, with_messages=False):
    out = {k: v for k, v in s.items() if k not in ("user_id", "messages")} | {"message_count": len(s["messages"])}
    return out | {"messages": s["messages"]} if with_messages else out


def current_session(uid, create=False):
    s = next((s for s in SESSIONS.values() if s["user_id"] == uid and s["is_active"]), None)
    if s or not create:
        return s
    sid, stamp = nid(), iso(now())
    SESSIONS[sid] = dict(id=sid, user_id=uid, started_at=stamp, last_activity_at=stamp, ended_at=None, summary=None,
                         key_decisions=[], is_active=True, messages=[])
    return SESSIONS[sid]


def close_session(s):
    first = next((m["content"] for m in s["messages"] if m["role"] == "user"), None)
    s.update(is_active=False, ended_at=iso(now()), summary=first and f"Talked about: {first[:120]}")


def own_session(r, sid):
    s = SESSIONS.get(sid)
    if not s or s["user_id"] != r.uid:
        fail(404, "Session not found")
    return s


@route("GET", "ai/sessions")
def ai_sessions(r):
    rows = sorted((s for s in SESSIONS.values() if s["user_id"] == r.uid), key=lambda s: s["id"], reverse=True)
    return {"sessions": [session_json(s) for s in rows]}


@route("GET", "ai/sessions/current")
def ai_current(r):
    s = current_session(r.uid)
    return {"session": s and session_json(s, True)}


@route("GET", r"ai/sessions/(\d+)")
def ai_session(r, sid):
    return {"session": session_json(own_session(r, sid), True)}


@route("POST", "ai/sessions/new")
def ai_new_session(r):
    old = current_session(r.uid)
    if old:
        close_session(old)
    s = current_session(r.uid, create=True)
    return 201, {"session_id": s["id"], "id": s["id"]}


@route("POST", r"ai/sessions/(\d+)/close")
def ai_close(r, sid):
    s = own_session(r, sid)
    if s["is_active"]:
        close_session(s)
    return {"message": "Session closed", "summary": s["summary"]}


@route("GET", "ai/history")
def ai_history(r):
    s = current_session(r.uid)
    return {"messages": s["messages"] if s else []}


def coach_lines(u, message=None):
    uid = u["id"]
    last, prev = totals(window(uid, 7, 0)), totals(window(uid, 14, 7))
    p, ftp, weight = load_curve(uid, 1)[-1], current_ftp(uid), weight_of(uid)
    lines = [f"{u.get('first_name') or u['username']}, here is what your data says about \"{message.strip()[:160]}\""
             if message else ""]
    change = f", {((last['distance_m'] - prev['distance_m']) / prev['distance_m'] * 100):+.0f}% distance against " \
             f"the week before" if prev["distance_m"] else ""
    lines.append(f"In the last 7 days you logged {last['ride_count']} activities: {last['distance_m'] / 1000:.0f} km, "
                 f"{last['elevation_m']:.0f} m of climbing and {last['moving_time_s'] / 3600:.1f} h{change}.")
    lines.append(f"Your form (TSB) is {p['tsb']:+.0f} with fitness {p['ctl']:.0f} and fatigue {p['atl']:.0f}: "
                 f"{form_advice(p['tsb'])[1]}.")
    if ftp:
        lines.append(f"Your FTP is {ftp} W" + (f", {ftp / weight:.1f} W/kg." if weight else "."))
    nxt = next((w for w in sorted(WORKOUTS.values(), key=lambda w: w["date"]) if w["user_id"] == uid
                and w["date"] >= now().date().isoformat() and not w["completed"]), None)
    if nxt:
        lines.append(f"Next on your calendar: {nxt['title']} on {nxt['date']}"
                     + (f" ({nxt['duration_minutes']} min)." if nxt["duration_minutes"] else "."))
    return lines


def draft_from(uid, message):
    m = message.lower()
    if not re.search(r"\b(plan|schedule|workout|session|add)\b", m):
        return None
    kind = next((k for k in ("recovery", "tempo", "intervals", "race", "strength") if k in m), "endurance")
    mins, hrs = re.search(r"(\d{2,3})\s*min", m), re.search(r"(\d+(?:\.\d)?)\s*h(?:ours?)?\b", m)
    minutes = int(mins.group(1)) if mins else int(float(hrs.group(1)) * 60) if hrs else 60
    days = 0 if "today" in m else 1
    day = (now().date() + timedelta(days=days)).isoformat()
    did = "d" + secrets.token_hex(6)
    DRAFTS[did] = dict(id=did, user_id=uid, action="create", created_at=time.time(),
                       calendar=sorted(w["id"] for w in WORKOUTS.values() if w["user_id"] == uid and w["date"] == day),
                       workout={"date": day, "title": f"{kind.capitalize()} ride", "workout_type": kind,
                                "duration_minutes": minutes, "distance_km": None,
                                "target_zone": {"recovery": "zone1", "endurance": "zone2", "tempo": "zone3",
                                                "intervals": "zone5", "race": "zone4"}.get(kind),
                                "description": f"Planned from your request: {message.strip()[:200]}", "notes": None})
    return DRAFTS[did]


def draft_json(d):
    return {"id": d["id"], "action": d["action"], "workout": d["workout"]}


def fact_from(uid, message):
    m = re.search(r"(?:^|[.!]\s+)((?:i am|i'm|i have|i've|i prefer|my)\b[^.!?]{3,160})(?:[.!]|$)", message.strip(), re.I)
    if not m:
        return None
    fid = nid()
    FACTS[fid] = dict(id=fid, user_id=uid, category="profile", fact=m.group(1).strip(), status="pending",
                      created_at=iso(now()), confidence=0.6, is_important=False)
    return FACTS[fid]


def sse(event, data):
    return f"event: {event}\ndata: {json.dumps(data)}\n\n"


def png(w, h, pixel):
    rows = b"".join(b"\x00" + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
    chunk = lambda kind, d: struct.pack(">I", len(d)) + kind + d + struct.pack(">I", zlib.crc32(kind + d))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")


def distance_chart(uid):
    """Bar chart of the distance ridden on each of the last 7 days, today on the right."""
    today = now().date()
    km = [sum(a["distance"] or 0 for a in acts(uid) if parse_time(a["start_date"]).date() == today - timedelta(days=6 - i))
          for i in range(7)]
    top = max(km) or 1
    bar = lambda x, y: x % 20 < 16 and 80 - y <= 76 * km[x // 20] / top
    return png(140, 80, lambda x, y: (25, 118, 210) if bar(x, y) else (255, 255, 255))


def is_image(b64):
    try:
        head = base64.b64decode(str(b64 or ""), validate=True)[:12]
    except ValueError:
        return False
    return head.startswith((b"\x89PNG", b"\xff\xd8\xff", b"GIF8")) or (head[:4] == b"RIFF" and head[8:] == b"WEBP")


@route("POST", "ai/chat/stream")
def ai_chat(r):
    message = text(r.body.get("message"), "Message", 4000)
    style = str(r.body.get("response_style") or "")
    s = current_session(r.uid, create=True)
    stamp = iso(now())
    s["messages"].append({"id": str(nid()), "role": "user", "content": message, "timestamp": stamp})
    events = [sse("session", {"session_id": s["id"]}), sse("status", {"message": "Reading your training data"}),
              sse("thinking_start", {"thinking": "Looking at your last two weeks", "tool_call_id": "t1"}),
              sse("tool_call_started", {"call_id": "t1", "tool": "training_summary"})]
    began = time.perf_counter()
    lines = coach_lines(r.user, message)
    took = int((time.perf_counter() - began) * 1000)
    events.append(sse("tool_call_finished", {"call_id": "t1", "duration_ms": took, "success": True}))
    attachments = [a for a in r.body.get("attachments") or [] if isinstance(a, dict)]
    if any(not is_image(a.get("data")) for a in attachments):
        events.append(sse("error", {"message": "The attached file is not an image I can read (PNG, JPEG, GIF or WebP)."}))
        return Stream("text/event-stream", events, 0.01)
    if attachments:
        kb = sum(len(str(a.get("data") or "")) * 3 // 4 for a in attachments) // 1024
        lines.append(f"I received {len(attachments)} attachment(s), {kb} KB in all, but I cannot look at images.")
    draft = draft_from(r.uid, message)
    if draft:
        w = draft["workout"]
        lines.append(f"I drafted a {w['duration_minutes']}-minute {w['workout_type']} ride for {w['date']}. "
                     "Approve it to add it to your calendar.")
    if "concise" in style or "short" in style:
        lines = lines[:2] + lines[-1:]
    reply = " ".join(x for x in lines if x)
    events += [sse("chunk", {"text": w}) for w in re.findall(r"\S+\s*", reply)]
    if draft:
        events.append(sse("draft", {"draft": draft_json(draft)}))
    if re.search(r"\b(chart|graph)\b", message.lower()):
        events.append(sse("chart", {"chart_type": "distance_7d", "activity_name": "Distance, last 7 days",
                                    "data": base64.b64encode(distance_chart(r.uid)).decode()}))
    fact = fact_from(r.uid, message)
    if fact:
        events.append(sse("memory_fact", {"id": fact["id"], "fact": fact["fact"]}))
    s["messages"].append({"id": str(nid()), "role": "assistant", "content": reply, "timestamp": iso(now())})
    s["last_activity_at"] = iso(now())
    if draft:
        s["key_decisions"].append(f"Drafted {draft['workout']['title']} for {draft['workout']['date']}")
    tsb, recent = load_curve(r.uid, 1)[-1]["tsb"], acts(r.uid)
    ideas = [f"Plan a {'recovery' if tsb < -10 else 'endurance' if tsb < 5 else 'intervals'} ride for tomorrow",
             f"How did \"{recent[0]['name']}\" go?" if recent else "How should I start training?"]
    events.append(sse("suggestions", {"suggestions": ideas}))
    events.append(sse("done", {"session_id": s["id"]}))
    return Stream("text/event-stream", events, 0.01)


def own_draft(r, did):
    d = DRAFTS.get(did)
    if not d or d["user_id"] != r.uid:
        fail(404, "Draft not found")
    return d


@route("GET", "ai/drafts/pending")
def pending_drafts(r):
    return {"drafts": [draft_json(d) for d in DRAFTS.values() if d["user_id"] == r.uid]}


@route("POST", r"ai/drafts/([A-Za-z0-9]+)/approve")
def approve_draft(r, did):
    d = own_draft(r, str(did))
    if time.time() - d["created_at"] > 1800:
        del DRAFTS[d["id"]]
        fail(410, "DRAFT_EXPIRED: the draft is older than 30 minutes")
    day = d["workout"]["date"]
    if sorted(w["id"] for w in WORKOUTS.values() if w["user_id"] == r.uid and w["date"] == day) != d["calendar"]:
        fail(409, "CALENDAR_CONFLICT: the calendar changed since the draft was made")
    del DRAFTS[d["id"]]
    return {"success": True, "workout": workout_json(new_workout(r.uid, d["workout"]))}


@route("POST", r"ai/drafts/([A-Za-z0-9]+)/reject")
def reject_draft(r, did):
    del DRAFTS[own_draft(r, str(did))["id"]]
    return {"success": True}


@route("POST", "ai/explain")
def explain(r):
    w = own_draft(r, str(r.body.get("draft_id") or ""))["workout"]
    p = load_curve(r.uid, 1)[-1]
    return {"explanation": f"{w['title']} on {w['date']} is {w['duration_minutes']} minutes in "
                           f"{w['target_zone'] or 'an easy zone'}. Your form is {p['tsb']:+.0f} "
                           f"(fitness {p['ctl']:.0f}, fatigue {p['atl']:.0f}): {form_advice(p['tsb'])[1]}."}


def own_fact(r, fid):
    f = FACTS.get(fid)
    if not f or f["user_id"] != r.uid:
        fail(404, "Memory fact not found")
    return f


@route("GET", "ai/memory/facts")
def memory_facts(r):
    return {"facts": [{k: v for k, v in f.items() if k != "user_id"} for f in FACTS.values() if f["user_id"] == r.uid]}


@route("POST", r"ai/memory/facts/(\d+)/(confirm|reject)")
def judge_fact(r, fid, action):
    own_fact(r, fid)["status"] = "confirmed" if action == "confirm" else "rejected"
    return {"success": True}


@route("POST", r"ai/memory/facts/(\d+)/correct")
def correct_fact(r, fid):
    own_fact(r, fid).update(fact=text(r.body.get("corrected_fact"), "corrected_fact", 500), status="confirmed")
    return {"success": True}


@route("DELETE", r"ai/memory/facts/(\d+)")
def delete_fact(r, fid):
    del FACTS[own_fact(r, fid)["id"]]
    return {"success": True}


@route("DELETE", "ai/memory/facts")
def delete_facts(r):
    for fid in [f for f, v in FACTS.items() if v["user_id"] == r.uid]:
        del FACTS[fid]
    return {"success": True}


# --- HTTP plumbing ---
def serve_upload(method, key, raw, headers):
    if method == "GET" and key in UPLOADS:
        return Raw(UPLOADS[key][0], UPLOADS[key][1])
    if method == "PUT" and key in PENDING_UPLOADS:
        UPLOADS[key] = (headers.get("Content-Type") or PENDING_UPLOADS.pop(key), raw, key)
        PENDING_UPLOADS.pop(key, None)
        return {"success": True}
    fail(404, "File not found")


def dispatch(method, path, query, headers, raw, host):
    if path.startswith("/uploads/"):
        return serve_upload(method, path[len("/uploads/"):], raw, headers)
    if not path.startswith("/api/"):
        fail(404, "Not found")
    rel, known = path[len("/api/"):].strip("/"), False
    for m, rx, fn, public in ROUTES:
        match = rx.match(rel)
        if not match:
            continue
        known = True
        if m != method:
            continue
        r = Req(method, rel, query, headers, raw, host)
        if not public:
            r.user = bearer_user(headers) or fail(401, "Authentication required")
        args = [int(g) if g.isdigit() else unquote(g) for g in match.groups()]
        key = r.field("idempotency_key")
        cache = (r.user and r.uid, method, rel, str(key))
        if key and cache in IDEMPOTENT:
            return IDEMPOTENT[cache]
        out = fn(r, *args)
        if key:
            IDEMPOTENT[cache] = out
        return out
    fail(405 if known else 404, "Method not allowed" if known else "Not found")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def handle_any(self):
        u = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        host = self.headers.get("Host") or f"127.0.0.1:{self.server.server_address[1]}"
        try:
            with LOCK:
                out = dispatch(self.command, u.path, parse_qs(u.query), self.headers, raw, host)
        except HttpError as e:
            out = (e.status, {"error": str(e), "message": str(e)} | e.extra)
        except Exception as e:  # a fault in one handler answers 500 and the server keeps serving
            out = (500, {"error": f"Server error: {type(e).__name__}: {e}", "message": "Server error"})
        status, obj = out if type(out) is tuple else (200, out)
        self.send_response(status)
        if isinstance(obj, Stream):
            for k, v in (("Content-Type", obj.ctype), ("Cache-Control", "no-cache"), ("Connection", "close")):
                self.send_header(k, v)
            self.end_headers()
            self.close_connection = True
            try:
                for chunk in obj.chunks:
                    self.wfile.write(chunk.encode())
                    self.wfile.flush()
                    time.sleep(obj.delay)
            except (BrokenPipeError, ConnectionResetError):
                pass
            return
        ctype, data = (obj.ctype, obj.data) if isinstance(obj, Raw) else \
            ("application/json; charset=utf-8", json.dumps(obj).encode())
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_PATCH = do_DELETE = handle_any


# --- seeding and start ---
def seed():
    t = now()
    day = lambda offset, hour=0: (t + timedelta(days=offset)).replace(hour=hour, minute=0, second=0, microsecond=0)
    for u in SEED_USERS:
        new_user(**u)
    for c in SEED_CLUBS:
        admin = by_name(c["admin"])
        cid = nid()
        CLUBS[cid] = dict(id=cid, name=c["name"], short_name=c["short_name"], description=c["description"],
                          created_by=admin["id"], created_at=iso(day(-90)))
        MEMBERS[cid] = {admin["id"]: {"role": "admin", "joined_at": iso(day(-90))}} | {
            by_name(n)["id"]: {"role": "member", "joined_at": iso(day(-60))} for n in c["members"]}
    for who, ago, hour, name, kind, km, elev, minutes, watts, hr in SEED_ACTIVITIES:
        new_activity(by_name(who)["id"], day(-ago, hour), name, kind, km, elev, minutes, watts, hr)
    club_ids = {c["name"]: c["id"] for c in CLUBS.values()}
    for org, title, offset, hour, hours, club, people, status in SEED_RIDES:
        start = day(offset, hour)
        rd = new_ride(by_name(org)["id"], {"title": title, "start_time": iso(start), "club_id": club_ids[club],
                                          "end_time": iso(start + timedelta(hours=hours))})
        for name, st in people.items():
            rd["participants"][by_name(name)["id"]] = invitee(st, st != "invited")
        rd["status"] = status
        if status == "completed":
            rd.update(started_at=iso(start), ended_at=iso(start + timedelta(hours=hours)))
    for who, title, ago, body in SEED_ARTICLES:
        aid = nid()
        slug = re.sub(r"[^a-z0-9]+", "-", title.lower()).strip("-")
        ARTICLES[aid] = dict(id=aid, title=title, slug=slug, content=body, excerpt=body.split(". ")[0] + ".",
                             featured_image=None, author_id=by_name(who)["id"], status="published",
                             created_at=iso(day(-ago)), published_at=iso(day(-ago)),
                             read_time_min=max(1, len(body.split()) // 200))
    for who, entries in SEED_FTP.items():
        FTP[by_name(who)["id"]] = [{"date": day(-ago).date().isoformat(), "ftp": f} for ago, f in entries]
    for who, prof in SEED_ATHLETE.items():
        ATHLETE[by_name(who)["id"]] = dict(prof)
    for who, offset, title, kind, minutes, zone, intervals in SEED_WORKOUTS:
        new_workout(by_name(who)["id"], {"date": day(offset).date().isoformat(), "title": title, "workout_type": kind,
                                         "duration_minutes": minutes, "target_zone": zone, "intervals": intervals})
    for who, goals in SEED_GOALS.items():
        for g in goals:
            gid = nid()
            GOALS[gid] = {k: v for k, v in g.items() if k != "in_days"} | {
                "id": gid, "user_id": by_name(who)["id"], "target_date": day(g["in_days"]).date().isoformat(),
                "current_weight": None, "target_weight": None}
    for who, facts in SEED_FACTS.items():
        for category, fact, status in facts:
            fid = nid()
            FACTS[fid] = dict(id=fid, user_id=by_name(who)["id"], category=category, fact=fact, status=status,
                              created_at=iso(day(-30)), confidence=0.9, is_important=True)
    for title, (red, green, blue) in SEED_GIFS:
        UPLOADS["gif-" + title.replace(" ", "-")] = ("image/gif", b"GIF89a\x01\x00\x01\x00\x80\x00\x00" + bytes(
            [red, green, blue, 0, 0, 0]) + b",\x00\x00\x00\x00\x01\x00\x01\x00\x00\x02\x02D\x01\x00;", title)
    for a, b, lines in SEED_CHATS:
        c = new_conv([by_name(a)["id"], by_name(b)["id"]])
        for sender, line in lines:
            new_msg(c, by_name(sender)["id"], line)


def watch_stdin():
    try:
        if not stat.S_ISFIFO(os.fstat(sys.stdin.fileno()).st_mode):
            return
    except (OSError, ValueError):
        return

    def wait():
        while sys.stdin.buffer.read(4096):
            pass
        os._exit(0)
    threading.Thread(target=wait, daemon=True).start()


def main():
    global LATEST_APP_VERSION
    ap = argparse.ArgumentParser(description="Stand-in backend for the BravoRix app")
    ap.add_argument("--port", type=int, default=8787, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--app-version", type=int, metavar="CODE", help="the latest app version code it reports (the app is 13)")
    args = ap.parse_args()
    if args.app_version:
        LATEST_APP_VERSION = (args.app_version, f"1.{args.app_version}")
    seed()
    try:
        server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    except OSError as e:
        sys.exit(f"Cannot listen on 127.0.0.1:{args.port}: {e.strerror}")
    server.daemon_threads = True
    print(f"LISTENING {server.server_address[1]}", flush=True)
    watch_stdin()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
