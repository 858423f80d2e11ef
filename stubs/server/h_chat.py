"""
Part of the stand-in back end (server.py), standing in for the app server: the IM requests of
the framed protocol besides the heartbeats (h_im.py), as nortador.im.PtChatManage, IM and
phb.data.PtUserRespEventManage send and read them:
  cs_User_FindUser       find users by name, phone or real name (PtExecFindUser)
  cs_User_SendMsg        a chat message to a user: goes to the receiver's inbox (PtExecSendMsg)
  cs_User_GetMsg         hands the caller's inbox over and empties it (PtExecGetMsg, read by
                         PtMsgStreamReader)
  cs_Phone_GetNearUser   users near a point (PtExecNearUser)
  cs_CacheData_Get/Put   a small per-user key/value cache with a timeout (PtExecRemote*Cache)
  cs_RespEvent_AddToCars the answer to an invitation to join a fleet: told to the inviter
The invitation itself (h_fleet.car_add) reaches the invitee as a system message (invite).
The inbox is state.data["inbox"][user name] (h_im.py counts it for the heartbeat reply); each
entry is one record of the message stream: {"type", "time", "wp", "lp", "flags", "msg"}.
Seed (seed_chat.json): im_users (users known besides the accounts), im_places (last fixes of
accounts), im_inbox (messages waiting at start).
"""

import base64
import json
import math
import struct
import time

import h_im
import regions
import server

# PtChatData.MsgType ordinals
MSG_INFORM = 0
MSG_CHAT = 4
MSGIT_ADD_TO_CARS = 7   # PtChatData.MsgInformType.msgit_ReqAddToCars

NEAR_KM = 100.0
NEAR_PAGE = 20


# ------------------------------------------------------------------------------------------------
# users: the accounts and the seed's IM users
# ------------------------------------------------------------------------------------------------

def _im_users(state):
    return state.seed.get("im_users", [])


def _all_users(state):
    known = [u for u in _im_users(state) if u["user"] not in state.users]
    return list(state.users.values()) + known


def known_user(state, name):
    """the account or IM user (seed im_users) named name, or None; other handlers (h_fleet) know
    the users that FindUser and GetNearUser find through it"""
    if not name:
        return None
    low = name.lower()
    for u in _all_users(state):
        if u["user"].lower() == low:
            return u
    return None


def _utype(kind):
    """UserType.KindToUserType"""
    return {0: 1, 1: 1, 2: 2, 3: 3, 4: 4}.get(kind, 0)


def _code_of_name(name):
    """region code of a place name (郑州, 郑州市, 北京 ...), 0 if none"""
    for row in regions.TABLE:
        if regions.level(row[0]) == 1:
            continue
        names = {row[1], row[3] or row[1]}
        if name in names or name + "市" in names:
            return row[0]
    for row in regions.TABLE:
        if row[1] == name or row[1] == name + "省" or row[1] == name + "市":
            return row[0]
    return 0


def _line(text):
    """the car's lines as "from-to" pairs of region codes (CarData.getLines, CityManage.getName)"""
    out = []
    for part in (text or "").split(","):
        ends = part.split("-")
        if len(ends) != 2:
            continue
        ids = []
        for e in ends:
            e = e.strip()
            if e.isdigit():
                ids.append(e)
            else:
                ids.append(str(_code_of_name(e)))
        out.append("-".join(ids))
    return ",".join(out)


def _empty(state, u):
    heart = state.login_of(u["user"]).get("heart", {}) if u["user"] in state.users else {}
    if "empty" in heart:
        return bool(heart["empty"])
    return bool(u.get("empty", False))


def _record(state, u):
    """the user fields both FindUser and GetNearUser answer"""
    return {
        "uname": u["user"],
        "icon": u.get("icon", 0),
        "utype": _utype(u.get("kind", 0)),
        "level": u.get("level", 0),
        "city": u.get("site", 0),
        "name": u.get("real_name", ""),
        "corp": u.get("company", ""),
        "phone": u.get("mobile", ""),
        "tel": u.get("tel", ""),
        "path": u.get("car_path", ""),
        "line": _line(u.get("car_line", "")),
        "carlen": u.get("car_len", 0),
        "cardw": u.get("car_load", 0),
        "carno": u.get("car_no", ""),
        "empty": _empty(state, u),
        "cartype": u.get("car_type", ""),
    }


# ------------------------------------------------------------------------------------------------
# cs_User_FindUser: "name" alone (exact), or {"u": name, "t": user type (0 all), "m": 1 fuzzy}
# ------------------------------------------------------------------------------------------------

@server.frame("cs_User_FindUser")
def find_user(req):
    text, utype, fuzzy = req.param, 0, False
    if text.startswith("{"):
        p = req.json_param()
        text = str(p.get("u") or "")
        utype = int(p.get("t") or 0)
        fuzzy = bool(p.get("m"))
    text = text.strip()
    if not text:
        return server.RC_ERROR, "请输入要查找的内容"
    low = text.lower()
    items = []
    for u in _all_users(req.state):
        if utype and _utype(u.get("kind", 0)) != utype:
            continue
        keys = [u["user"].lower(), u.get("mobile", ""), u.get("tel", ""), u.get("real_name", "")]
        keys = [k for k in keys if k]
        if any((low in k) if fuzzy else (low == k) for k in keys):
            items.append(_record(req.state, u))
    return server.RC_OK, json.dumps({"count": len(items), "items": items}, ensure_ascii=False,
                                    separators=(",", ":"))


# ------------------------------------------------------------------------------------------------
# messages
# ------------------------------------------------------------------------------------------------

def _pascal_now(t):
    """a Delphi TDateTime (days since 1899-12-30) of the local wall-clock time of t"""
    return (t + time.localtime(t).tm_gmtoff) / 86400.0 + 25569.0


def _chat_record(sender, nick, wp, icon, body_b64, t):
    """a chat record as the receiver reads it: "@nick <user>:data" (or "@user:data")"""
    who = sender if not nick or nick == sender else "%s <%s>" % (nick, sender)
    return {"type": MSG_CHAT, "time": t, "wp": wp, "lp": icon, "flags": 0,
            "msg": "@%s:%s" % (who, body_b64)}


def _b64(text):
    return base64.b64encode(text.encode("gb2312", "replace")).decode("ascii")


def _seed_inbox(state):
    now = time.time()
    for to, msgs in state.seed.get("im_inbox", {}).items():
        for m in msgs:
            u = known_user(state, m["from"])
            nick = (u or {}).get("real_name") or m["from"]
            h_im.inbox(state, to).append(
                _chat_record(m["from"], nick, 0, (u or {}).get("icon", 0), _b64(m["text"]),
                             now - 60 * m.get("minutes_ago", 0)))


@server.frame("cs_User_SendMsg")
def send_msg(req):
    # nick CRLF receiver CRLF data type CRLF icon CRLF Base64 data
    parts = req.param.split("\r\n", 4)
    if len(parts) != 5:
        return server.RC_ERROR, "消息格式错误"
    nick, to, wp, icon, data = parts
    try:
        wp, icon = int(wp), int(icon)
    except ValueError:
        return server.RC_ERROR, "消息格式错误"
    target = known_user(req.state, to.strip())
    if target is None:
        return server.RC_USER_ERROR, "用户“%s”不存在" % to
    if not data:
        return server.RC_ERROR, "消息内容为空"
    h_im.inbox(req.state, target["user"]).append(
        _chat_record(req.session_user["user"], nick, wp, icon, data, time.time()))
    return server.RC_OK, ""


def _stream(records):
    """PtMsgStreamReader: u8 1, i32 count, then per record i32 size, u8 1, u8 type, f64 time,
    i32 length, i32 wp, i32 lp, i32 flags, i32 text length, GB2312 text (all little-endian)"""
    out = [struct.pack("<Bi", 1, len(records))]
    for r in records:
        text = r["msg"].encode("gb2312", "replace")
        tail = struct.pack("<iiii", r["wp"], r["lp"], r["flags"], len(text)) + text
        body = struct.pack("<BBd", 1, r["type"], _pascal_now(r["time"])) \
            + struct.pack("<i", len(tail)) + tail
        out.append(struct.pack("<i", len(body)) + body)
    return b"".join(out)


@server.frame("cs_User_GetMsg")
def get_msg(req):
    box = h_im.inbox(req.state, req.session_user["user"])
    records = list(box)
    del box[:]
    return server.RC_OK, _stream(records)


# ------------------------------------------------------------------------------------------------
# cs_Phone_GetNearUser: {"lat", "lng", "f": 0 all / 2 drivers / 3 goods owners, "i": start}
# ------------------------------------------------------------------------------------------------

def _dist_m(lat1, lng1, lat2, lng2):
    r = 6371000.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 \
        + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * r * math.asin(min(1.0, math.sqrt(a)))


def _fix(state, u):
    """(lat, lng, unix time) of a user's last fix, or None"""
    if u["user"] in state.users:
        rec = state.login_of(u["user"])
        heart = rec.get("heart", {})
        if heart.get("lat") and heart.get("lng"):
            return float(heart["lat"]), float(heart["lng"]), heart.get("time", time.time())
        mpc = rec.get("mpc") or {}
        if mpc.get("lat") and mpc.get("lng"):
            return float(mpc["lat"]), float(mpc["lng"]), mpc.get("time", time.time())
        place = state.seed.get("im_places", {}).get(u["user"])
        if place is None:
            row = regions.BY_CODE.get(u.get("loc", 0) - u.get("loc", 0) % 100)
            return (row[4], row[5], state.data["im_start"]) if row else None
    else:
        place = u
    if place.get("lat") is None:
        return None
    return place["lat"], place["lng"], state.data["im_start"] - 60 * place.get("minutes_ago", 0)


@server.frame("cs_Phone_GetNearUser")
def near_user(req):
    p = req.json_param()
    try:
        lat, lng = float(p.get("lat")), float(p.get("lng"))
    except (TypeError, ValueError):
        return server.RC_ERROR, "无效的位置"
    flags = int(p.get("f") or 0)
    start = max(0, int(p.get("i") or 0))
    me = req.session_user["user"]
    found = []
    for u in _all_users(req.state):
        if u["user"] == me:
            continue
        if flags in (2, 3) and _utype(u.get("kind", 0)) != flags:
            continue
        fix = _fix(req.state, u)
        if fix is None:
            continue
        d = _dist_m(lat, lng, fix[0], fix[1])
        if d > NEAR_KM * 1000:
            continue
        rec = _record(req.state, u)
        code = regions.nearest(fix[1], fix[0])
        site = 0
        if code is not None:
            row = regions.BY_CODE.get(code - code % 100)
            site = row[2] if row else 0
        rec.update({"lat": fix[0], "lng": fix[1], "lbscity": site, "distance": int(d),
                    "time": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(fix[2]))})
        found.append(rec)
    found.sort(key=lambda r: r["distance"])
    return server.RC_OK, json.dumps({"listcount": len(found),
                                     "list": found[start:start + NEAR_PAGE]},
                                    ensure_ascii=False, separators=(",", ":"))


# ------------------------------------------------------------------------------------------------
# cs_CacheData_Put {"key", "data", "timeout" ms}, cs_CacheData_Get {"key", "delete"}
# ------------------------------------------------------------------------------------------------

def _cache(state, user):
    return state.data.setdefault("im_cache", {}).setdefault(user, {})


@server.frame("cs_CacheData_Put")
def cache_put(req):
    p = req.json_param()
    key = p.get("key")
    if not key or p.get("data") is None:
        return server.RC_ERROR, "无效的缓存数据"
    timeout = int(p.get("timeout") or 0)
    _cache(req.state, req.session_user["user"])[key] = {
        "data": p["data"], "until": time.time() + timeout / 1000.0 if timeout > 0 else None}
    return server.RC_OK, ""


@server.frame("cs_CacheData_Get")
def cache_get(req):
    p = req.json_param()
    box = _cache(req.state, req.session_user["user"])
    item = box.get(p.get("key"))
    if item is not None and item["until"] is not None and item["until"] < time.time():
        del box[p.get("key")]
        item = None
    if item is None:
        return server.RC_ERROR, "缓存不存在"
    if p.get("delete"):
        del box[p.get("key")]
    return server.RC_OK, item["data"]


# ------------------------------------------------------------------------------------------------
# Invitations to join a fleet: the invitee gets a system message of type msgit_ReqAddToCars, a
# JSON text {"msg", "user": the inviter} (PtChatData.MsgRec.getMsg); his answer comes as
# cs_RespEvent_AddToCars {"user": the inviter, "v": 1 accept / 0 reject}
# ------------------------------------------------------------------------------------------------

def invite(state, inviter, invitee):
    text = json.dumps({"msg": "%s邀请您加入车队" % (inviter.get("real_name") or inviter["user"]),
                       "user": inviter["user"]}, ensure_ascii=False)
    h_im.inbox(state, invitee["user"]).append(
        {"type": MSG_INFORM, "time": time.time(), "wp": MSGIT_ADD_TO_CARS, "lp": 0, "flags": 0,
         "msg": _b64(text)})


@server.frame("cs_RespEvent_AddToCars")
def resp_add_to_cars(req):
    p = req.json_param()
    inviter = known_user(req.state, str(p.get("user") or ""))
    if inviter is None:
        return server.RC_USER_ERROR, "邀请人不存在"
    me = req.session_user
    accept = bool(p.get("v"))
    req.state.data.setdefault("im_add_to_cars", {}).setdefault(inviter["user"], {})[
        me["user"]] = {"accept": accept, "time": time.time()}
    who = me.get("real_name") or me["user"]
    text = "%s%s了您的车队邀请。" % (who, "接受" if accept else "拒绝")
    h_im.inbox(req.state, inviter["user"]).append(
        {"type": MSG_INFORM, "time": time.time(), "wp": 0, "lp": 0, "flags": 0,
         "msg": _b64(text)})
    return server.RC_OK, ""


server.STATE.data["im_start"] = time.time()
_seed_inbox(server.STATE)
