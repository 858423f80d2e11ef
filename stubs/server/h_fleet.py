"""
Part of the stand-in back end (server.py), standing in for the app server and the MPC server:
my fleet and the nearby lists.
  * the LBMP requests of the framed protocol (phb.data.PtLbmpManage, LBMP): the car list of a
    user's fleet and its changes, opening and reading the operator location of a car's phone,
    the smart location, the shared cars, the last GPS data and the GPS track of a device;
  * the MPC natives of the nearby lists (phb.data.NearbyServer): JniIdStSeek and IdStGet.
Cars, GPS tracks, phone fixes, shared cars and nearby cars and sites come from seed_fleet.json
(times there are minutes before the server's start); the fleets live in state.data["lbmp"] and
the nearby query sessions in state.data["nearby_sessions"].
"""

import json
import math
import secrets
import time

import h_chat
import regions
import server

TIME_FMT = "%Y-%m-%d %H:%M:%S"
PAGE = 10                   # rows per page of the nearby and shared-car lists
TRACK_STEP = 120            # seconds between the points a tracker reports while it moves

LSS_UNREGED = -1            # LBMP.LbmpState: the phone has no location service
LSS_PENDING = 1             # the driver was asked by SMS to open it
LSS_REGED = 3               # open

BASE_FIELDS = ("carno", "ctype", "length", "dw", "driver", "dphone", "dtel", "line", "path",
               "devno", "public")
EX_FIELDS = ("sno", "yyzs", "remark")


def _fmt(t):
    return time.strftime(TIME_FMT, time.localtime(t))


def _parse_time(s):
    return time.mktime(time.strptime(s.strip(), TIME_FMT))


def _num(v, default=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return default


# ------------------------------------------------------------------------------------------------
# Places
# ------------------------------------------------------------------------------------------------

def _center(code):
    row = regions.BY_CODE.get(code)
    return (row[4], row[5]) if row else None


def _code_of(loc):
    """a place id as the app sends it (6-digit code or encoded loc) -> 6-digit code or 0"""
    try:
        loc = int(loc)
    except (TypeError, ValueError):
        return 0
    if loc in regions.BY_CODE:
        return loc
    code = regions.decode(loc)
    return code if code in regions.BY_CODE else 0


def _city_site(code):
    """the YDT site of the city a place lies in (0 if none)"""
    if not code:
        return 0
    row = regions.BY_CODE.get(code - code % 100)
    return row[2] if row and regions.level(row[0]) == 2 else 0


def _place_of(lat, lng):
    return regions.nearest(lng, lat) or 0


def _within(code, area):
    """is place `code` inside `area` (the same place, or its city or province)?"""
    if not code or not area:
        return False
    if regions.level(area) == 1:
        return code // 10000 == area // 10000
    if regions.level(area) == 2:
        return code // 100 == area // 100
    return code == area


def _dist_km(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = math.sin((p2 - p1) / 2) ** 2 \
        + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lng2 - lng1) / 2) ** 2
    return 2 * 6371.0 * math.asin(min(1.0, math.sqrt(a)))


def _bearing(lat1, lng1, lat2, lng2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dl = math.radians(lng2 - lng1)
    y = math.sin(dl) * math.cos(p2)
    x = math.cos(p1) * math.sin(p2) - math.sin(p1) * math.cos(p2) * math.cos(dl)
    return int(math.degrees(math.atan2(y, x)) + 360) % 360


def _user_fix(state, u):
    """(lat, lng, unix time, source) of a CET user's last position, or None: the GPS of his
    heartbeat, else the fix of his MPC login, else the centre of the city he logged in from
    (base station)"""
    if u is None:
        return None
    rec = state.login_of(u["user"])
    heart = rec.get("heart") or {}
    if heart.get("lat") and heart.get("lng"):
        return float(heart["lat"]), float(heart["lng"]), heart.get("time", time.time()), 1
    mpc = rec.get("mpc") or {}
    if mpc.get("lat") and mpc.get("lng"):
        return float(mpc["lat"]), float(mpc["lng"]), mpc.get("time", time.time()), 2
    if mpc.get("loc"):
        c = _center(mpc["loc"] - mpc["loc"] % 100) or _center(mpc["loc"])
        if c:
            return c[0], c[1], mpc.get("time", time.time()), 2
    return None


# ------------------------------------------------------------------------------------------------
# The fleets, GPS tracks and phone fixes (state.data["lbmp"])
# ------------------------------------------------------------------------------------------------

def _track(start, waypoints):
    """points (t, lat, lng, heading, speed km/h, oil) a tracker reports along the waypoints
    [minutes_ago, lat, lng, oil]: one every TRACK_STEP seconds while it moves; standing still it
    reports nothing until it moves again"""
    pts = []
    wps = [(start - 60 * w[0], w[1], w[2], w[3] if len(w) > 3 else 0) for w in waypoints]
    wps.sort()
    heading = 0
    for i, (t, lat, lng, oil) in enumerate(wps):
        if i == 0:
            pts.append([t, lat, lng, 0, 0.0, oil])
            continue
        t0, lat0, lng0, oil0 = wps[i - 1]
        if (lat, lng) == (lat0, lng0):
            pts.append([t, lat, lng, heading, 0.0, oil])
            continue
        heading = _bearing(lat0, lng0, lat, lng)
        speed = _dist_km(lat0, lng0, lat, lng) / max((t - t0) / 3600.0, 1e-6)
        n = max(1, int((t - t0) // TRACK_STEP))
        for k in range(1, n + 1):
            f = k / float(n)
            pts.append([t0 + (t - t0) * f, lat0 + (lat - lat0) * f, lng0 + (lng - lng0) * f,
                        heading, round(speed, 1), round(oil0 + (oil - oil0) * f)])
    return pts


def lbmp(state):
    d = state.data.get("lbmp")
    if d is None:
        start = time.time()
        seed = state.seed
        cars = []
        for c in seed.get("lbmp_cars", []):
            car = dict(c)
            car["added"] = start - 60 * car.pop("added_minutes_ago", 0)
            fix = car.pop("fix", None)
            if fix:
                car["fix"] = {"lat": fix[0], "lng": fix[1], "t": start - 60 * fix[2]}
            cars.append(car)
        d = {
            "start": start,
            "cars": cars,
            "next_id": max([c["id"] for c in cars] + [5000]) + 1,
            "tracks": {dev: _track(start, wps)
                       for dev, wps in seed.get("lbmp_tracks", {}).items()},
            "phones": seed.get("lbmp_phone_fixes", {}),
        }
        state.data["lbmp"] = d
    return d


def _fleet(state, owner):
    return [c for c in lbmp(state)["cars"] if c["owner"] == owner]


def _find_car(state, owner, car_id):
    for c in _fleet(state, owner):
        if c["id"] == car_id:
            return c
    return None


def _last_point(state, devno):
    """the newest track point of a device up to now, or None"""
    now = time.time()
    pts = [p for p in lbmp(state)["tracks"].get(devno or "", []) if p[0] <= now]
    return pts[-1] if pts else None


def _phone_fix(state, phone):
    """(lat, lng, unix time, source) where the operator finds a phone now, or None: a CET user
    whose name or mobile it is, else a phone of the seed's table"""
    phone = (phone or "").strip()
    if not phone:
        return None
    for u in state.users.values():
        if phone in (u["user"], u.get("mobile")):
            f = _user_fix(state, u)
            if f:
                return f[0], f[1], time.time(), 3
    p = lbmp(state)["phones"].get(phone)
    return (p[0], p[1], time.time(), 3) if p else None


def _car_fix(state, car):
    """(lat, lng, unix time) of a car's newest known position: its tracker, its bound user, or
    the last operator or smart location"""
    best = None
    pt = _last_point(state, car.get("devno"))
    if pt:
        best = (pt[1], pt[2], pt[0])
    if car.get("duid"):
        f = _user_fix(state, state.user_by("uid", car["duid"]))
        if f and (best is None or f[2] > best[2]):
            best = f[:3]
    fix = car.get("fix")
    if fix and (best is None or fix["t"] > best[2]):
        best = (fix["lat"], fix["lng"], fix["t"])
    return best


def _car_json(state, car):
    """the base fields LbmpCarItem.loadFromJson reads"""
    fix = _car_fix(state, car)
    lat, lng, t = fix if fix else (0, 0, 0)
    here = _place_of(lat, lng) if fix else 0
    return {
        "id": car["id"],
        "public": bool(car.get("public")),
        "state": car.get("state", LSS_UNREGED),
        "city": _city_site(here),
        "lat": lat,
        "lng": lng,
        "addr": regions.full_name(here) if here else "",
        "lbstime": _fmt(t) if t else "",
        "devno": car.get("devno", ""),
        "dname": car.get("dname", ""),
        "duid": car.get("duid", 0),
        "dicon": car.get("dicon", 0),
        "carno": car.get("carno", ""),
        "ctype": car.get("ctype", ""),
        "length": car.get("length", 0),
        "dw": car.get("dw", 0),
        "driver": car.get("driver", ""),
        "dphone": car.get("dphone", ""),
        "dtel": car.get("dtel", ""),
        "path": car.get("path", ""),
        "line": car.get("line", ""),
    }


def _dumps(obj):
    return json.dumps(obj, ensure_ascii=False, separators=(",", ":"))


def _car_id(req):
    """the car id of a request: a bare number or JSON {"id": ...}"""
    p = req.param.strip()
    if p.isdigit():
        return int(p)
    return int(_num(req.json_param().get("id"), 0))


@server.frame("cs_LBMP_Car_GetList")
def car_list(req):
    cars = _fleet(req.state, req.session_user["user"])
    return server.RC_OK, _dumps({"count": len(cars),
                                 "list": [_car_json(req.state, c) for c in cars]})


@server.frame("cs_LBMP_Car_GetEx")
def car_ex(req):
    car = _find_car(req.state, req.session_user["user"], _car_id(req))
    if car is None:
        return server.RC_ERROR, "车辆不存在"
    return server.RC_OK, _dumps({"sno": car.get("sno", ""), "yyzs": car.get("yyzs", ""),
                                 "remark": car.get("remark", ""), "time": _fmt(car["added"])})


def _take_fields(car, p):
    for k in BASE_FIELDS + EX_FIELDS:
        if k in p:
            v = p[k]
            if k in ("length", "dw"):
                v = _num(v)
            elif k == "public":
                v = bool(v)
            elif v is None:
                v = ""
            car[k] = v


def _check_car(p):
    if not (p.get("carno") or "").strip():
        return "请输入车牌号码"
    if not 0 < _num(p.get("length")) <= 500 or not 0 < _num(p.get("dw")) <= 500:
        return "车长或载重无效"
    return None


@server.frame("cs_LBMP_Car_Add")
def car_add(req):
    st, me = req.state, req.session_user
    p = req.json_param()
    d = lbmp(st)
    fleet = _fleet(st, me["user"])
    if p.get("user") and not p.get("carno"):
        # a CET user joins the fleet: the car is his, as his login reports it; he is invited
        u = h_chat.known_user(st, p["user"])
        if u is None:
            return server.RC_ERROR, "用户“%s”不存在" % p["user"]
        if u is me:
            return server.RC_ERROR, "不能添加自己"
        if u.get("car_auth") is None:
            return server.RC_ERROR, "“%s”不是车主用户" % u["user"]
        if any(c.get("duid") == u["uid"] for c in fleet):
            return server.RC_ERROR, "“%s”已经在车队中" % u["user"]
        car = {"id": d["next_id"], "owner": me["user"], "duid": u["uid"], "dname": u["user"],
               "dicon": u.get("icon", 0), "carno": u.get("car_no", ""),
               "ctype": u.get("car_type", ""), "length": u.get("car_len", 0),
               "dw": u.get("car_load", 0), "driver": u.get("real_name", ""),
               "dphone": u.get("mobile", ""), "dtel": u.get("tel", ""),
               "line": u.get("car_line", ""), "path": "", "public": False,
               "state": LSS_REGED, "added": time.time()}
    else:
        err = _check_car(p)
        if err:
            return server.RC_ERROR, err
        if any(c.get("carno") == p["carno"] for c in fleet):
            return server.RC_ERROR, "车牌号码“%s”已经在车队中" % p["carno"]
        car = {"id": d["next_id"], "owner": me["user"], "state": LSS_UNREGED,
               "added": time.time()}
        _take_fields(car, p)
    d["next_id"] += 1
    d["cars"].append(car)
    if "duid" in car:
        h_chat.invite(st, me, u)
    return server.RC_OK, str(car["id"])


@server.frame("cs_LBMP_Car_Update")
def car_update(req):
    p = req.json_param()
    car = _find_car(req.state, req.session_user["user"], int(_num(p.get("id"), 0)))
    if car is None:
        return server.RC_ERROR, "车辆不存在"
    err = _check_car(p)
    if err:
        return server.RC_ERROR, err
    old_phone = car.get("dphone")
    _take_fields(car, p)
    if car.get("dphone") != old_phone:
        # the location service belongs to the phone: a new phone must be opened again
        car["state"] = LSS_UNREGED
        car.pop("fix", None)
    return server.RC_OK, ""


@server.frame("cs_LBMP_Car_Delete")
def car_delete(req):
    d = lbmp(req.state)
    car = _find_car(req.state, req.session_user["user"], _car_id(req))
    if car is None:
        return server.RC_ERROR, "车辆不存在"
    d["cars"].remove(car)
    return server.RC_OK, ""


def _lbs_car(req):
    """the car of a location request {id, phone, devno}, or an error reply"""
    car = _find_car(req.state, req.session_user["user"], _car_id(req))
    if car is None:
        return None, (server.RC_ERROR, "车辆不存在")
    return car, None


def _fix_json(lat, lng, t):
    here = _place_of(lat, lng)
    return {"lat": lat, "lng": lng, "lbstime": _fmt(t),
            "addr": regions.full_name(here) if here else "", "city": _city_site(here)}


@server.frame("cs_LBMP_Car_SvrReg")
def open_location(req):
    car, err = _lbs_car(req)
    if err:
        return err
    phone = car.get("dphone") or ""
    if len(phone) != 11 or not phone.isdigit():
        return server.RC_ERROR, "随车手机号码“%s”无效，不能开通定位" % phone
    if car.get("state") != LSS_REGED:
        # the SMS asking the driver to agree goes out; the service is pending until he does
        car["state"] = LSS_PENDING
    return server.RC_OK, _dumps({"state": car["state"]})


@server.frame("cs_LBMP_Car_SvrGetState")
def location_state(req):
    car, err = _lbs_car(req)
    if err:
        return err
    fix = _car_fix(req.state, car)
    reply = _fix_json(*fix) if fix else {"lat": 0, "lng": 0, "lbstime": _fmt(time.time()),
                                         "city": 0}
    reply["state"] = car.get("state", LSS_UNREGED)
    return server.RC_OK, _dumps(reply)


@server.frame("cs_LBMP_Car_SvrMapLoc")
def operator_location(req):
    car, err = _lbs_car(req)
    if err:
        return err
    if car.get("state") not in (LSS_PENDING, LSS_REGED):
        return server.RC_ERROR, "该车辆的随车手机尚未开通定位服务"
    fix = _phone_fix(req.state, car.get("dphone"))
    if fix is None:
        return server.RC_ERROR, "运营商定位失败，手机“%s”暂时无法定位" % car.get("dphone", "")
    car["fix"] = {"lat": fix[0], "lng": fix[1], "t": fix[2]}
    return server.RC_OK, _dumps(_fix_json(fix[0], fix[1], fix[2]))


@server.frame("cs_LBMP_Car_SvrGpsLoc")
def smart_location(req):
    """the terminal first, then the bound CET user, then the driver's phone when it is a CET
    user's"""
    st = req.state
    car, err = _lbs_car(req)
    if err:
        return err
    fix = None
    pt = _last_point(st, car.get("devno"))
    if pt:
        fix = (pt[1], pt[2], pt[0], 1)
    if fix is None and car.get("duid"):
        fix = _user_fix(st, st.user_by("uid", car["duid"]))
    if fix is None:
        for u in st.users.values():
            if car.get("dphone") and car["dphone"] in (u["user"], u.get("mobile")):
                fix = _user_fix(st, u)
                break
    if fix is None:
        return server.RC_ERROR, ""
    car["fix"] = {"lat": fix[0], "lng": fix[1], "t": fix[2]}
    reply = _fix_json(fix[0], fix[1], fix[2])
    reply.update({"devno": car.get("devno", ""), "lbstype": fix[3]})
    return server.RC_OK, _dumps(reply)


@server.frame("cs_Car_GetLastData")
def last_data(req):
    """{"user", "phone", "keys": "dev1;dev2;", "gt"} -> server time, then one record per device
    lat,lng,heading,speed,oil,status,time,devno joined with ";" """
    st = req.state
    p = req.json_param()
    mine = {c.get("devno") for c in _fleet(st, req.session_user["user"]) if c.get("devno")}
    recs = []
    for key in (p.get("keys") or "").split(";"):
        key = key.strip()
        if key in mine:
            pt = _last_point(st, key)
            if pt:
                recs.append("%.6f,%.6f,%d,%.1f,%d,0,%s,%s"
                            % (pt[1], pt[2], pt[3], pt[4], pt[5], _fmt(pt[0]), key))
    bound = st.user(p.get("user"))
    if bound is not None and any(c.get("duid") == bound["uid"]
                                 for c in _fleet(st, req.session_user["user"])):
        f = _user_fix(st, bound)
        if f:
            recs.append("%.6f,%.6f,0,0.0,0,0,%s,%s" % (f[0], f[1], _fmt(f[2]), bound["user"]))
    return server.RC_OK, _fmt(time.time()) + "\r\n" + ";".join(recs)


@server.frame("cs_Car_GetDatasForMobile")
def track(req):
    """"devno\\r\\nstart\\r\\nend\\r\\noffset" -> lat,lng,heading,speed,oil,time records joined
    with ";", for a device of the user's fleet or his own"""
    st = req.state
    parts = req.param.split("\r\n")
    if len(parts) < 3:
        return server.RC_ERROR, "请求参数错误"
    key = parts[0].strip()
    try:
        t0 = _parse_time(parts[1])
        t1 = _parse_time(parts[2])
    except ValueError:
        return server.RC_ERROR, "时间格式错误"
    me = req.session_user["user"]
    own = (st.login_of(me).get("device") or {}).get("devno")
    if key != own and key not in {c.get("devno") for c in _fleet(st, me)}:
        return server.RC_ERROR, "终端“%s”不在您的车队中" % key
    pts = [p for p in lbmp(st)["tracks"].get(key, []) if t0 <= p[0] <= t1]
    return server.RC_OK, ";".join("%.6f,%.6f,%d,%.1f,%d,%s" % (p[1], p[2], p[3], p[4], p[5],
                                                               _fmt(p[0])) for p in pts)


# ------------------------------------------------------------------------------------------------
# Shared cars: CET car owners who share their position (seed "lbmp_share_cars")
# ------------------------------------------------------------------------------------------------

@server.frame("cs_LBMP_GetShareCar")
def share_cars(req):
    """{"s": rows the client holds, "scity", "ver", and the filter len, t_min/t_max (kg), type,
    from, to} -> {"size": all matches, "list": the next page}; newest position first, cars in
    the asking city (scity) ahead"""
    st = req.state
    p = req.json_param()
    start = lbmp(st)["start"]
    length = _num(p.get("len"))
    t_min, t_max = _num(p.get("t_min")), _num(p.get("t_max"))
    ctype = p.get("type") or ""
    a_from, a_to = _code_of(p.get("from")), _code_of(p.get("to"))
    scity = _code_of(p.get("scity"))
    out = []
    for e in st.seed.get("lbmp_share_cars", []):
        # the owner, a user the server knows, where he last reported from
        c = h_chat.known_user(st, e["uname"])
        loc = _place_of(c["lat"], c["lng"])
        if c["user"] == req.session_user["user"]:
            continue
        if length > 0 and abs(c["car_len"] - length) > 0.05:
            continue
        if length < 0 and "%gm" % c["car_len"] in {"%gm" % v for v in STD_LENGTHS}:
            continue
        kg = c["car_load"] * 1000
        if (t_min and kg < t_min) or (t_max and kg > t_max):
            continue
        if ctype and ctype not in c["car_type"]:
            continue
        if a_from and not _within(loc, a_from):
            continue
        if a_to and not any(_within(x, a_to) or _within(a_to, x) for x in e["path"]):
            continue
        out.append((c, loc, e["path"]))
    out.sort(key=lambda o: (not _within(o[1], scity) if scity else False, o[0]["minutes_ago"]))
    s = max(0, int(_num(p.get("s"), 0)))
    rows = []
    for c, loc, path in out[s:s + PAGE]:
        rows.append({
            "uname": c["user"], "icon": c["icon"], "utype": 2, "level": c["level"],
            "lbscity": _city_site(loc), "city": c["site"], "corp": c["company"],
            "name": c["real_name"], "phone": c["mobile"], "tel": c["tel"],
            "path": ",".join(regions.full_name(x) for x in path),
            "line": c["car_line"], "carlen": c["car_len"], "cardw": c["car_load"],
            "carno": c["car_no"], "empty": c["empty"], "cartype": c["car_type"],
            "lat": c["lat"], "lng": c["lng"], "time": _fmt(start - 60 * c["minutes_ago"]),
        })
    return server.RC_OK, _dumps({"size": len(out), "list": rows})


# the car lengths LBMP.CARLENGTH offers; "其他" (len -1) asks for any other
STD_LENGTHS = (3, 4.2, 4.5, 5, 6.2, 6.3, 6.8, 7.2, 7.5, 7.7, 7.8, 8, 8.2, 8.4, 8.6, 8.7, 9.6, 10,
               10.2, 11.7, 12, 12.5, 13, 13.5, 14, 15, 16, 17, 17.5, 18)


# ------------------------------------------------------------------------------------------------
# The nearby lists (MPC): cars (cat 1) and freight sites (cat 2)
# ------------------------------------------------------------------------------------------------

def _nearby_entries(state, cat, me):
    """(entry, lat, lng, unix time) of every car or site: the seed's lists, plus the CET users
    who are car owners with a car number (cars, where they were last) or companies (sites, in
    their home place)"""
    start = lbmp(state)["start"]
    out = []
    for e in state.seed.get("nearby_cars" if cat == 1 else "nearby_sites", []):
        lat, lng = e.get("lat"), e.get("lng")
        if lat is None:
            lat, lng = _center(e["loc"])
        out.append((e, lat, lng, start - 60 * e.get("minutes_ago", 0)))
    for u in state.users.values():
        if u["user"] == me["user"]:
            continue
        is_car = u.get("car_auth") is not None
        if (cat == 1 and not (is_car and u.get("car_no"))) or (cat != 1 and (is_car or not u.get("company"))):
            continue
        f = _user_fix(state, u) if is_car else None
        if f is None:
            c = _center(u["loc"])
            f = (c[0], c[1], start) if c else None
        if f is None:
            continue
        here = _place_of(f[0], f[1]) or u["loc"]
        e = {"ident": u["ident"], "name": u["company"] if cat != 1 else u.get("real_name", ""),
             "loc": here, "status": 0, "nameauth": 1 if u.get("id_checked") else 0,
             "carauth": 1 if u.get("car_auth") == 2 else 0, "len": u.get("car_len", 0),
             "load": u.get("car_load", 0), "extdir": [],
             "mobile": u.get("mobile", ""), "user": u.get("real_name", ""),
             "addr": regions.full_name(u["loc"]), "carno": u.get("car_no", "")}
        out.append((e, f[0], f[1], f[2]))
    return out


def _nearby_item(e, dist, t, cat):
    ms = int(t * 1000)
    return {"ident": e["ident"], "name": e.get("name", ""), "time": ms, "time_long": ms,
            "loc": regions.encode(_code_of(e["loc"])), "status": e.get("status", 0),
            "nameauth": e.get("nameauth", 0), "carauth": e.get("carauth", 0),
            "len": e.get("len", 0), "load": e.get("load", 0), "distance": int(dist),
            "extdir": [regions.encode(x) if x else 0 for x in e.get("extdir", [])] if cat == 1
            else []}


def _page(state, session):
    s = state.data.setdefault("nearby_sessions", {}).get(session)
    if s is None:
        return server.mpc_fail(-14, "查询已过期，请重新查询")
    items = s["items"][s["pos"]:s["pos"] + PAGE]
    s["pos"] += len(items)
    return {"success": 1, "session": session, "items": items}


@server.mpc("JniIdStSeek")
def nearby_seek(call):
    """args: session, cat (1 cars, 2 sites), loc, rad (km, 0 any), lng, lat, type, len (min),
    load (min), dest (a place the car heads for), order (2 by distance, else newest first).
    With a session: the next page of that query."""
    st = call.state
    session = call.arg(0, "")
    if session:
        return _page(st, session)
    cat = int(call.arg(1, 1))
    here = _code_of(call.arg(2, 0))
    rad = _num(call.arg(3, 0))
    lng, lat = _num(call.arg(4, 0)), _num(call.arg(5, 0))
    if not (lat > 1 and lng > 1):
        c = _center(here) or _center(call.user["loc"])
        lat, lng = c
    length, load, dest = _num(call.arg(7, 0)), _num(call.arg(8, 0)), _code_of(call.arg(9, 0))
    order = int(call.arg(10, 0))
    found = []
    for e, elat, elng, t in _nearby_entries(st, cat, call.user):
        dist = _dist_km(lat, lng, elat, elng)
        if rad > 0 and dist > rad:
            continue
        if cat == 1:
            if length > 0 and e.get("len", 0) < length:
                continue
            if load > 0 and e.get("load", 0) < load:
                continue
            if dest and not any(x == 0 or _within(dest, x) or _within(x, dest)
                                for x in e.get("extdir", [])):
                continue
        found.append((dist, -t, _nearby_item(e, dist, t, cat)))
    found.sort(key=lambda f: (f[0], f[1]) if order == 2 else (f[1], f[0]))
    session = secrets.token_hex(8)
    st.data.setdefault("nearby_sessions", {})[session] = {"items": [f[2] for f in found],
                                                          "pos": 0}
    return _page(st, session)


@server.mpc("IdStGet")
def nearby_detail(call):
    """the contact of a nearby car or site: only for users with a checked real name; a site's
    also needs a certified car (the drivers' service)"""
    st, me = call.state, call.user
    ident = call.arg(0, "")
    for cat in (1, 2):
        for e, _, _, _ in _nearby_entries(st, cat, me):
            if e["ident"] != ident:
                continue
            if not me.get("real_name") or me.get("id_checked") != 1 \
                    or (cat == 2 and me.get("car_auth") != 2) or me.get("days", 0) <= 0:
                return {"success": 0, "errcode": 4, "errmsg": "没有查看权限"}
            return {"success": 1, "mobile": e.get("mobile", ""), "user": e.get("user", ""),
                    "addr": e.get("addr", ""), "carno": e.get("carno", "")}
    return {"success": 0, "errcode": 1, "errmsg": "信息不存在"}
