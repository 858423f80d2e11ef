"""
Part of the stand-in back end (server.py), standing in for the MPC server's freight (货源, cat 2)
and car (车源, cat 1) messages: the searches of the message screens (natives MsgSingleFilte,
MsgLinesFilte, MsgCrossFilte, MsgFilteEx1), the line watch (MsgLinesQuery), publishing
(JniUsrMsgNewF, JniUsrMsgNewV) and changing (JniUsrMsgChg) a message, a message's contact
(MsgGetExInfo) and a publisher's data (GetUsrInfo); and for the user-info service of
userinfo.example:56, which the app reaches through the app server's HTTP proxy (frame type
REQTypeHttpGetProxy). "loc" values go out and come in encoded, "site" values as YDT site ids.

The messages live in memory, seeded from seed_freight.json; published ones join them. A search hands
out a session: its first page, then Refresh (flag 0) gives what was published since, More (flag
1) the next older page. Keywords: "+word" must be in the message, of the "*word" ones and of the
plain ones at least one (each group that is given).
"""

import math
import time
from urllib.parse import urlsplit

import regions
import server

PAGE = 20               # messages per page
PUSH = 5                # recommendations per answer
CN_OFFSET = 8 * 3600    # the times go out in China time
MAX_SESSIONS = 200

EC_MSG_LEVEL = -41      # MpClnt.ecNewMsgLevel
EC_MSG_TEL = -43        # ecNewMsgTelLen
EC_MSG_INTERVAL = -44   # ecNewMsgInterval
EC_MSG_FROMTO = -46     # ecNewMsgFromTo
EC_MSG_FROM = -47       # ecNewMsgFrom
EC_SESSION = -15        # ecSessionInvalid
EC_USER = -51           # ecUsrNotFound


# ------------------------------------------------------------------------------------------------
# State
# ------------------------------------------------------------------------------------------------

def _st(state):
    st = state.data.get("freight")
    if st is None:
        now = time.time()
        msgs = []
        for m in state.seed.get("ydt_msgs") or []:
            msgs.append(_new_msg(state, m["id"], m["cat"], m["from"], m.get("to") or [],
                                 m["detail"], m["user"], m["tel"],
                                 now - 60 * m.get("ago", 0), m.get("state", 0)))
        st = {"msgs": msgs, "sessions": {}, "next_session": 1, "last_put": {},
              "listident": int(now)}
        state.data["freight"] = st
    return st


def _publisher(state, name):
    """the publisher's record: a seed account (users) or one of ydt_users"""
    u = state.user(name)
    if u is not None:
        return {"realname": u.get("real_name", ""), "site": u.get("site", 0),
                "tel1": u.get("tel", ""), "tel2": "", "mobile": u.get("mobile", ""),
                "company": u.get("company", ""), "address": u.get("address", ""),
                "ident": u.get("ident", ""), "reg": (u.get("add_time") or "")[:10],
                "id_checked": u.get("id_checked", 0)}
    return (state.seed.get("ydt_users") or {}).get(name)


def _new_msg(state, mid, cat, frm, to, detail, user, tel, when, st=0, put=None):
    p = _publisher(state, user) or {}
    if put is None:
        put = frm - frm % 100 if regions.level(frm) == 3 else frm
    return {"id": mid, "cat": cat, "from": frm, "to": list(to), "detail": detail,
            "content": _content(frm, to, detail), "user": user, "tel": tel, "time": when,
            "state": st, "put": put, "checked": 1 if p.get("id_checked") == 1 else 0,
            "reg": p.get("reg") or None}


def _content(frm, to, detail):
    """<full name of from>-><full names of to>,<detail>: the route as the app writes it"""
    dest = ",".join(regions.full_name(t) for t in to) if to else "全国"
    return "%s->%s,%s" % (regions.full_name(frm), dest, detail)


# ------------------------------------------------------------------------------------------------
# Places
# ------------------------------------------------------------------------------------------------

def _code(loc):
    """encoded loc -> GB/T code of a known place, else 0"""
    try:
        loc = int(loc or 0)
    except (TypeError, ValueError):
        return 0
    c = regions.decode(loc) if loc > 0 else 0
    return c if c in regions.BY_CODE else 0


def _site_code(site):
    """YDT site id -> GB/T code, else 0"""
    for row in regions.TABLE:
        if row[2] == site and site:
            return row[0]
    return 0


def _within(q, m):
    """place m lies in place q (0: the whole country)"""
    if not q:
        return True
    lv = regions.level(q)
    if lv == 1:
        return m // 10000 == q // 10000
    if lv == 2:
        return m // 100 == q // 100
    return m == q


def _in_any(places, m):
    return not places or any(_within(q, m) for q in places)


def _km(a, b):
    ra, rb = regions.BY_CODE.get(a), regions.BY_CODE.get(b)
    if not ra or not rb:
        return 0
    p1, p2 = math.radians(ra[4]), math.radians(rb[4])
    dl = math.radians(rb[5] - ra[5])
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return int(round(2 * 6371.0 * math.asin(min(1.0, math.sqrt(h)))))


# ------------------------------------------------------------------------------------------------
# Matching
# ------------------------------------------------------------------------------------------------

def _key_groups(key):
    req, star, plain = [], [], []
    for t in (key or "").split():
        if t.startswith("+") and len(t) > 1:
            req.append(t[1:])
        elif t.startswith("*") and len(t) > 1:
            star.append(t[1:])
        else:
            plain.append(t)
    return req, star, plain


def _key_match(groups, content):
    req, star, plain = groups
    return (all(w in content for w in req)
            and (not star or any(w in content for w in star))
            and (not plain or any(w in content for w in plain)))


class Query:
    """what a search asks: category, origins, destinations (or origin/destination pairs), keys"""

    def __init__(self, cat, froms=(), tos=(), pairs=None, key=""):
        self.cat = cat if cat in (1, 2) else 0
        self.froms = [c for c in froms if c]
        self.tos = [c for c in tos if c]
        self.pairs = pairs
        self.groups = _key_groups(key)

    def matches(self, m, cat=None):
        cat = self.cat if cat is None else cat
        if m["state"] == 2 or (cat and m["cat"] != cat):
            return False
        if self.pairs is not None:
            ok = any(_within(f, m["from"]) and any(_within(t, d) for d in m["to"])
                     for f, t in self.pairs)
        else:
            ok = (_in_any(self.froms, m["from"])
                  and (not self.tos or any(_in_any(self.tos, d) for d in m["to"])))
        return ok and _key_match(self.groups, m["content"])


def _newest_first(msgs):
    return sorted(msgs, key=lambda m: (m["time"], m["id"]), reverse=True)


# ------------------------------------------------------------------------------------------------
# Items as the app reads them
# ------------------------------------------------------------------------------------------------

def _time_text(t):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.gmtime(t + CN_OFFSET))


def _list_item(m):
    """an item of a message list (MpcTask.MpcMsgItem)"""
    return {"id": m["id"], "time": _time_text(m["time"]), "put": regions.encode(m["put"]),
            "cat": m["cat"], "from": regions.encode(m["from"]),
            "to": regions.encode(m["to"][0]) if m["to"] else 0, "content": m["content"],
            "state": m["state"], "usridchecked": m["checked"]}


def _search_item(st, m):
    """an item of MsgCrossFilte (phb.cet.ydt.message.SearchItem); several destinations go in toex"""
    many = len(m["to"]) > 1
    day = time.gmtime(m["time"] + CN_OFFSET)[:3]
    count = sum(1 for x in st["msgs"]
                if x["user"] == m["user"] and time.gmtime(x["time"] + CN_OFFSET)[:3] == day)
    km = _km(m["from"], m["to"][0]) if m["to"] else 0
    return {"id": m["id"], "cat": m["cat"], "from": regions.encode(m["from"]),
            "to": 0 if many or not m["to"] else regions.encode(m["to"][0]),
            "toex": "[%s]" % ",".join(str(regions.encode(t)) for t in m["to"]) if many else "",
            "content": m["content"], "time": _time_text(m["time"]), "usrreg": m["reg"],
            "put": regions.encode(m["put"]), "distance": km,
            "distance_motorway": int(km * 1.2), "usrmsgcount": count,
            "usridchecked": m["checked"]}


# ------------------------------------------------------------------------------------------------
# Sessions: first page, Refresh (newer ones) and More (older ones)
# ------------------------------------------------------------------------------------------------

def _search(call, query, kind, session, more, push=False):
    st = _st(call.state)
    if not session:
        sid = "s%d" % st["next_session"]
        st["next_session"] += 1
        s = {"query": query, "kind": kind, "sent": set(), "pushed": set(),
             "listident": st["listident"] + st["next_session"], "push": push}
        st["sessions"][sid] = s
        if len(st["sessions"]) > MAX_SESSIONS:
            del st["sessions"][min(st["sessions"], key=lambda k: int(k[1:]))]
        mode = "new"
    else:
        sid = session
        s = st["sessions"].get(sid)
        if s is None or s["kind"] != kind:
            return server.mpc_fail(EC_SESSION, "查询已过期，请重新查询")
        mode = "more" if more else "refresh"
    q = s["query"]
    found = _newest_first(m for m in st["msgs"] if q.matches(m))
    fresh = [m for m in found if m["id"] not in s["sent"]]
    if mode == "refresh":
        newest = max((m["time"] for m in found if m["id"] in s["sent"]), default=0)
        page = [m for m in fresh if m["time"] >= newest]
    elif mode == "more":
        oldest = min((m["time"] for m in found if m["id"] in s["sent"]), default=float("inf"))
        page = [m for m in fresh if m["time"] <= oldest][:PAGE]
    else:
        page = fresh[:PAGE]
    s["sent"].update(m["id"] for m in page)
    reply = {"success": 1, "session": sid, "listident": s["listident"], "count": len(found),
             "match": sum(1 for m in found if m["id"] in s["sent"])}
    if kind == "cross":
        reply["items"] = [_search_item(st, m) for m in page]
        if s["push"] and mode != "more":
            # recommendations: the other kind of message on the same route
            other = 1 if q.cat == 2 else 2
            rec = [m for m in _newest_first(st["msgs"])
                   if m["id"] not in s["pushed"] and Query(other, q.froms, q.tos).matches(m)]
            rec = rec[:PUSH]
            s["pushed"].update(m["id"] for m in rec)
            reply["push"] = [_search_item(st, m) for m in rec]
    else:
        reply["items"] = [_list_item(m) for m in page]
    return reply


def _pairs(route):
    route = list(route or [])
    return [(_code(route[i]), _code(route[i + 1])) for i in range(0, len(route) - 1, 2)]


@server.mpc("MsgSingleFilte")
def single_filte(call):
    # args: session, flag (Refresh 0 / More 1), cat, site, from, to, key
    # MsgSearch passes a site (origins in it); MsgFilte an encoded origin and destination
    session, more = call.arg(0, ""), call.arg(1, 0) == 1
    if session:
        return _search(call, None, "single", session, more)
    site = call.arg(3, 0)
    froms = [_site_code(site)] if site else [_code(call.arg(4, 0))]
    tos = [_code(call.arg(5, 0))] if not site else []
    if site and not froms[0]:
        return server.mpc_fail(EC_MSG_FROM, "未知的城市")
    return _search(call, Query(call.arg(2, 0), froms, tos, key=call.arg(6, "")),
                   "single", "", False)


@server.mpc("MsgLinesFilte")
def lines_filte(call):
    # args: session, flag, cat, route (encoded from,to pairs), key
    session, more = call.arg(0, ""), call.arg(1, 0) == 1
    if session:
        return _search(call, None, "lines", session, more)
    return _search(call, Query(call.arg(2, 0), pairs=_pairs(call.arg(3)), key=call.arg(4, "")),
                   "lines", "", False)


@server.mpc("MsgCrossFilte")
def cross_filte(call):
    # args: session, flag, cat, origins (encoded), destinations (encoded), key
    session, more = call.arg(0, ""), call.arg(1, 0) == 1
    if session:
        return _search(call, None, "cross", session, more)
    froms = [_code(x) for x in call.arg(3) or []]
    tos = [_code(x) for x in call.arg(4) or []]
    return _search(call, Query(call.arg(2, 0), froms, tos, key=call.arg(5, "")),
                   "cross", "", False, push=True)


@server.mpc("MsgFilteEx1")
def filte_ex1(call):
    # args: session, flag, cat, site (origin), all dates, destinations (encoded), destination
    # names, key, exact destination, exact origin
    session, more = call.arg(0, ""), call.arg(1, 0) == 1
    if session:
        return _search(call, None, "ex1", session, more)
    site = call.arg(3, 0)
    tos = [c for c in (_code(x) for x in call.arg(5) or []) if c]
    key = call.arg(7, "") or ""
    names = (call.arg(6, "") or "").split()
    if not tos and names:
        # destinations the app could not resolve: one of the names must be in the message
        key = " ".join(["*" + n for n in names] + [key])
    return _search(call, Query(call.arg(2, 0), [_site_code(site)], tos, key=key),
                   "ex1", "", False)


@server.mpc("MsgLinesQuery")
def lines_query(call):
    # args: cat, route (encoded from,to pairs); per pair the number of its messages
    st = _st(call.state)
    cat = call.arg(0, 0)
    match = []
    for f, t in _pairs(call.arg(1)):
        q = Query(cat, pairs=[(f, t)])
        match.append(sum(1 for m in st["msgs"] if q.matches(m)))
    return {"success": 1, "listident": st["listident"], "fromtomatch": match}


# ------------------------------------------------------------------------------------------------
# A message's contact, a publisher's data
# ------------------------------------------------------------------------------------------------

def _find(st, mid):
    for m in st["msgs"]:
        if m["id"] == mid:
            return m
    return None


@server.mpc("MsgGetExInfo")
def get_ex_info(call):
    # args: message id, content
    m = _find(_st(call.state), call.arg(0, 0))
    if m is None or m["state"] == 2:
        return {"success": 0, "errcode": 1, "errmsg": "信息不存在，可能已被删除或成交，请刷新数据再试。"}
    return {"success": 1, "tel": m["tel"], "user": m["user"], "state": m["state"]}


@server.mpc("GetUsrInfo")
def get_usr_info(call):
    name = call.arg(0, "")
    p = _publisher(call.state, name)
    if p is None:
        return {"success": 0, "errcode": EC_USER, "errmsg": "用户不存在"}
    return {"success": 1, "ident": p.get("ident", ""), "realname": p.get("realname", ""),
            "site": p.get("site", 0), "tel1": p.get("tel1", ""), "tel2": p.get("tel2", ""),
            "mobile": p.get("mobile", ""), "company": p.get("company", ""),
            "address": p.get("address", "")}


# ------------------------------------------------------------------------------------------------
# Publishing and changing
# ------------------------------------------------------------------------------------------------

def _num(v):
    """9.6 -> "9.6", 18.0 -> "18" """
    try:
        v = float(v or 0)
    except (TypeError, ValueError):
        return ""
    return ("%.1f" % v).rstrip("0").rstrip(".") if v > 0 else ""


def _range(a, b):
    a, b = _num(a), _num(b)
    return "%s-%s" % (a, b) if a and b else a or b


def _check_put(call, goods):
    u = call.user
    if not u.get("new_msg") or (goods and not u.get("new_msg_freight")):
        return server.mpc_fail(EC_MSG_LEVEL, "您没有%s信息发布权限" % ("货源" if goods else ""))
    wait = u.get("new_msg_interval", 0)
    last = _st(call.state)["last_put"].get(u["user"], 0)
    if wait and time.time() - last < wait:
        return server.mpc_fail(EC_MSG_INTERVAL, "发布太频繁，请%d秒后再发布" % (wait - int(time.time() - last)))
    return None


def _publish(call, cat, frm, to, detail, tel, site):
    st = _st(call.state)
    put = _site_code(site) or frm
    mid = max([m["id"] for m in st["msgs"]] + [880000]) + 1
    m = _new_msg(call.state, mid, cat, frm, to, detail, call.user["user"], tel, time.time(),
                 put=put - put % 100 if regions.level(put) == 3 else put)
    st["msgs"].append(m)
    st["last_put"][call.user["user"]] = time.time()
    return {"success": 1, "id": mid, "content": m["content"]}


@server.mpc("JniUsrMsgNewV")
def new_car_msg(call):
    # args: site, origin, destinations (encoded, or null), length, L, W, H, load, car type,
    # number of cars, goods wanted, amount, amount up to, unit, remark, tel, 0, 0, 0
    fail = _check_put(call, False)
    if fail:
        return fail
    tel = (call.arg(15, "") or "").strip()
    if not tel:
        return server.mpc_fail(EC_MSG_TEL, "请填写联系电话")
    frm = _code(call.arg(1, 0))
    if not frm:
        return server.mpc_fail(EC_MSG_FROM, "出发地无效")
    to = [c for c in (_code(x) for x in call.arg(2) or []) if c]
    car = ""
    if _num(call.arg(3)):
        car += _num(call.arg(3)) + "米"
    car += call.arg(8, "") or ""
    parts = [car or "车辆"]
    if _num(call.arg(7)):
        parts.append("载重%s吨" % _num(call.arg(7)))
    if call.arg(9, 0):
        parts.append("%d辆" % call.arg(9))
    need = call.arg(10, "") or ""
    amount = _range(call.arg(11), call.arg(12))
    parts.append("求货" + (":" + need if need else "") + (amount + (call.arg(13, "") or "") if amount else ""))
    if call.arg(14, ""):
        parts.append(call.arg(14))
    return _publish(call, 1, frm, to, "，".join(parts), tel, call.arg(0, 0))


@server.mpc("JniUsrMsgNewF")
def new_goods_msg(call):
    # args: site, origin, destination, origin address, destination address, goods, amount,
    # amount up to, 0, 0, 0, unit, freight, freight unit, length wanted ("9.6-13"), load wanted,
    # load up to, car type wanted, number of cars, remark, tel, 0, 0
    fail = _check_put(call, True)
    if fail:
        return fail
    tel = (call.arg(20, "") or "").strip()
    if not tel:
        return server.mpc_fail(EC_MSG_TEL, "请填写联系电话")
    frm, to = _code(call.arg(1, 0)), _code(call.arg(2, 0))
    if not frm or not to:
        return server.mpc_fail(EC_MSG_FROMTO, "出发地或目的地无效")
    amount = _range(call.arg(6), call.arg(7))
    parts = [(call.arg(5, "") or "货物") + (amount + (call.arg(11, "") or "") if amount else "")]
    want = ""
    lens = [x for x in (call.arg(14, "") or "").split("-") if _num(x)]
    if lens:
        want += "-".join(_num(x) for x in lens) + "米"
    want += call.arg(17, "") or ""
    load = _range(call.arg(15), call.arg(16))
    if load:
        want += "载重" + load + "吨"
    if want or call.arg(18, 0):
        parts.append("求" + ("%d辆" % call.arg(18) if call.arg(18, 0) else "") + (want or "车"))
    if _num(call.arg(12)):
        parts.append("运费%s元%s" % (_num(call.arg(12)), call.arg(13, "") or ""))
    for i, what in ((3, "装货地"), (4, "卸货地")):
        if call.arg(i, ""):
            parts.append("%s:%s" % (what, call.arg(i)))
    if call.arg(19, ""):
        parts.append(call.arg(19))
    return _publish(call, 2, frm, [to], "，".join(parts), tel, call.arg(0, 0))


@server.mpc("JniUsrMsgChg")
def change_msg(call):
    # args: message id, 0, 1 (dealt) / 2 (deleted); only the publisher may change it
    m = _find(_st(call.state), call.arg(0, 0))
    if m is None or m["user"] != call.user["user"]:
        return {"success": 0, "errcode": 1, "errmsg": "信息不存在，可能已被删除"}
    flag = call.arg(2, 0)
    if flag not in (1, 2):
        return {"success": 0, "errcode": 2, "errmsg": "无效的操作"}
    m["state"] = flag
    return {"success": 1, "id": m["id"], "state": flag}


# ------------------------------------------------------------------------------------------------
# The user-info service of the relayed Qingdao messages, and the app server's HTTP proxy
# ------------------------------------------------------------------------------------------------

@server.http("userinfo.example", "/index.asp", port=56)
def qd_user_info(req):
    """lines: province, city, real name, company, address, phone; "error" for an unknown phone"""
    tel = req.params().get("ihone", "")
    row = (req.state.seed.get("ydt_qd_userinfo") or {}).get(tel)
    return server.text_reply("\n".join(row) if row else "error", ctype="text/plain")


@server.frame("REQTypeHttpGetProxy", session=False)
def http_get_proxy(req):
    """fetches the URL of the param for the app (PtExecHttpGetProxyBase): the body, as it came"""
    u = urlsplit(req.param.strip())
    host = (u.hostname or "").lower()
    port = u.port or server.HTTP_PORT
    path = u.path or "/"
    func = server.HTTP.get((port, host, path.lower())) or server.HTTP.get((port, None, path.lower()))
    if u.scheme != "http" or func is None:
        return server.RC_ERROR, "无法访问 " + req.param
    status, body, _ctype = func(server.HttpRequest("GET", host, port, path, u.query, {}, b"",
                                                   req.state))
    if status != 200:
        return server.RC_ERROR, "HTTP %d" % status
    return server.RC_OK, body
