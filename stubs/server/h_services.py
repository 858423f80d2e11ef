"""
Part of the stand-in back end (server.py), standing in for the web hosts of the extra services
and of the ID/licence checks:
  * www.news-portal.example: news channels, lists and articles, oil prices and gas stations
    (nortador.extservice.ui_News and its subclasses, ui_OilSvr);
  * www.freightinfo.example: classified ads and logistics parks (ui_SellingCars, ui_JOB,
    ui_LogisticsPark);
  * www.tirenews.example: the tyre ads of ui_Tire and their pictures;
  * client.freightinfo.example: the local service addresses (appadv.html, read by
    PtExtendedService.gotoRoomSvr) and the local service page they lead to;
  * {client,wt,dx}.wlservice.example: the checks of nortador.idq.PtIdqManager (login with the
    check points, ID card, vehicle and driver licence checks, result lists (XML), details,
    deletion of a waiting check). A check is done CHECK_SECONDS after it was sent, with its
    result from the service's vehicle and driver registers (seed idq_vehicles, idq_drivers).
The seed is seed_services.json (keys ext_*, idq_*); checks sent and points used are kept in
state.data["idq"].
"""

import html
import struct
import time
import zlib

import regions
import server

NEWS = "www.news-portal.example"
FREIGHT = "www.freightinfo.example"
TIRE = "www.tirenews.example"
CLIENT_FREIGHT = "client.freightinfo.example"
IDQ_HOSTS = ("client.wlservice.example", "wt.wlservice.example", "dx.wlservice.example")

MARKET_TYPES = {2: "买车", 3: "卖车", 4: "求职", 5: "招聘"}

CHECK_SECONDS = 5       # a licence check is done this long after it was sent
CAR_DATA = ("chezu", "xinghao", "color", "state", "ndate", "sdate", "idate")
DRIVER_DATA = ("dano", "fzjg", "yxq", "idate", "zjcx", "state")


def _int(value, default=0):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def _page(items, params):
    """page p (from 1) of num items"""
    p = max(1, _int(params.get("p"), 1))
    num = max(1, _int(params.get("num"), 20))
    return items[(p - 1) * num:p * num]


def _newest_first(items):
    return sorted(items, key=lambda i: i.get("time", ""), reverse=True)


def _png(width, height, rgb):
    """a PNG of one colour"""
    row = b"\x00" + bytes(rgb) * width
    raw = row * height

    def chunk(tag, data):
        return (struct.pack(">I", len(data)) + tag + data
                + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff))
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def _rgb(color):
    return tuple(int(color[i:i + 2], 16) for i in (0, 2, 4))


def _by_id(items, value):
    for item in items:
        if str(item.get("id")) == str(value):
            return item
    return None


# ------------------------------------------------------------------------------------------------
# www.news-portal.example
# ------------------------------------------------------------------------------------------------

@server.http(NEWS, "/MobileWeb/Json/NewsMenu.aspx")
def news_menu(req):
    """the channels of ui_News's tabs: [{ID, Name}]"""
    channels = req.state.seed.get("ext_news_channels", [])
    return server.json_reply([{"ID": c["id"], "Name": c["name"]}
                              for c in channels if c.get("menu")])


@server.http(NEWS, "/MobileWeb/Json/NewsList.aspx")
def news_list(req):
    """a page of a channel (cid), newest first: [{List: [{ID, NewsTitle, CreatTime}]}]"""
    p = req.params()
    items = [n for n in req.state.seed.get("ext_news", []) if n["cid"] == p.get("cid")]
    rows = [{"ID": str(n["id"]), "NewsTitle": n["title"], "CreatTime": n["time"]}
            for n in _page(_newest_first(items), p)]
    return server.json_reply([{"List": rows}])


@server.http(NEWS, "/MobileWeb/Json/NewsDetails.aspx")
def news_details(req):
    """one article: [{ID, NewsTitle, Souce, Content, CreatTime}], [] for an unknown id"""
    n = _by_id(req.state.seed.get("ext_news", []), req.params().get("id"))
    if n is None:
        return server.json_reply([])
    return server.json_reply([{"ID": str(n["id"]), "NewsTitle": n["title"], "Souce": n["souce"],
                               "Content": n["content"], "CreatTime": n["time"]}])


@server.http(NEWS, "/MobileWeb/Json/OilPrice.aspx")
def oil_price(req):
    """the prices by province: [{pname, price0, price90, price93, price97}]"""
    return server.json_reply(req.state.seed.get("ext_oil_prices", []))


@server.http(NEWS, "/MobileWeb/Json/StationList.aspx")
def station_list(req):
    """a page of the gas stations of a city (cid = site): [{List: [{ID, Name, addr, tel}]}]"""
    p = req.params()
    site = _int(p.get("cid"))
    items = [s for s in req.state.seed.get("ext_oil_stations", []) if s["site"] == site]
    rows = [{"ID": str(s["id"]), "Name": s["name"], "addr": s["addr"], "tel": s["tel"]}
            for s in _page(items, p)]
    return server.json_reply([{"List": rows}])


# ------------------------------------------------------------------------------------------------
# www.freightinfo.example
# ------------------------------------------------------------------------------------------------

def _market_row(m):
    return {"Msg_Id": str(m["id"]), "Msg_Type": MARKET_TYPES.get(m["type"], ""),
            "Msg_CityCode": regions.site_name(m["site"]) or "",
            "Msg_Contents": m["contents"], "Msg_AddTime": m["time"]}


@server.http(FREIGHT, "/MobileWeb/Json/MsgList.aspx")
def market_list(req):
    """a page of the ads of a kind (cid) in a city (city = site, 0 all), newest first"""
    p = req.params()
    kind = _int(p.get("cid"))
    city = _int(p.get("city"))
    items = [m for m in req.state.seed.get("ext_market_msgs", [])
             if m["type"] == kind and (city == 0 or m["site"] == city)]
    return server.json_reply([{"List": [_market_row(m) for m in _page(_newest_first(items), p)]}])


@server.http(FREIGHT, "/MobileWeb/Json/Msg.aspx")
def market_msg(req):
    m = _by_id(req.state.seed.get("ext_market_msgs", []), req.params().get("id"))
    return server.json_reply([] if m is None else [_market_row(m)])


@server.http(FREIGHT, "/MobileWeb/Json/ParkList.aspx")
def park_list(req):
    """a page of the park companies of a city (cid = site, 0 all)"""
    p = req.params()
    site = _int(p.get("cid"))
    items = [k for k in req.state.seed.get("ext_parks", []) if site == 0 or k["site"] == site]
    rows = [{"ID": str(k["id"]), "CompanyName": k["company"], "ParkName": k["park"],
             "hits": str(k["hits"])} for k in _page(items, p)]
    return server.json_reply([{"List": rows}])


@server.http(FREIGHT, "/MobileWeb/Json/ParkDetails.aspx")
def park_details(req):
    """a park company; each view counts one hit"""
    k = _by_id(req.state.seed.get("ext_parks", []), req.params().get("id"))
    if k is None:
        return server.json_reply([])
    k["hits"] += 1
    return server.json_reply([{"ID": str(k["id"]), "CompanyName": k["company"],
                               "ParkName": k["park"], "Address": k["address"],
                               "Telephone": k["tel"], "RoadLine": k["roadline"],
                               "CompanyContent": k["content"], "hits": str(k["hits"])}])


# ------------------------------------------------------------------------------------------------
# www.tirenews.example
# ------------------------------------------------------------------------------------------------

@server.http(TIRE, "/MobileWeb/Json/TireAd.aspx")
def tire_ads(req):
    """a page of the ads: [{List: [{ID, Title, pic}]}]"""
    rows = [{"ID": str(a["id"]), "Title": a["title"],
             "pic": "http://%s/MobileWeb/AdPic.aspx?id=%d" % (TIRE, a["id"])}
            for a in _page(req.state.seed.get("ext_tire_ads", []), req.params())]
    return server.json_reply([{"List": rows}])


@server.http(TIRE, "/MobileWeb/AdPic.aspx")
def tire_ad_picture(req):
    a = _by_id(req.state.seed.get("ext_tire_ads", []), req.params().get("id"))
    if a is None:
        return 404, b"Not Found", "text/plain"
    return 200, _png(320, 80, _rgb(a["color"])), "image/png"


# ------------------------------------------------------------------------------------------------
# client.freightinfo.example: the local services (本地服务)
# ------------------------------------------------------------------------------------------------

ROOM_PAGE = "http://%s/query/roomsvr.html" % CLIENT_FREIGHT


@server.http(CLIENT_FREIGHT, "/query/appadv.html")
def room_addresses(req):
    """city site -> page; 88888 is the page of every other city (the app adds ?cid=<site>)"""
    return server.json_reply({"88888": ROOM_PAGE})


@server.http(CLIENT_FREIGHT, "/query/roomsvr.html")
def room_page(req):
    """the local services of a city: its logistics parks and gas stations"""
    site = _int(req.params().get("cid"))
    seed = req.state.seed
    name = regions.site_name(site) or "全国"
    rows = ["<li>%s（%s）%s</li>" % (html.escape(k["company"]), html.escape(k["address"]),
                                      html.escape(k["tel"]))
            for k in seed.get("ext_parks", []) if k["site"] == site]
    rows += ["<li>%s（%s）%s</li>" % (html.escape(s["name"]), html.escape(s["addr"]),
                                       html.escape(s["tel"]))
             for s in seed.get("ext_oil_stations", []) if s["site"] == site]
    body = "".join(rows) or "<li>暂无本地服务信息</li>"
    return server.text_reply("<html><head><meta charset=\"gb2312\"><title>本地服务 - %s</title>"
                             "</head><body><h3>%s 本地服务</h3><ul>%s</ul></body></html>"
                             % (html.escape(name), html.escape(name), body))


# ------------------------------------------------------------------------------------------------
# {client,wt,dx}.wlservice.example: the ID and licence checks
# ------------------------------------------------------------------------------------------------

def _idq(state):
    """the checks and accounts, copied from the seed on first use; times as epoch seconds. The
    checks sent CHECK_SECONDS ago or more are done."""
    d = state.data.get("idq")
    now = time.time()
    if d is None:
        d = {"accounts": {k: dict(v) for k, v in state.seed.get("idq_accounts", {}).items()}}
        for key in ("idq_car_checks", "idq_driver_checks"):
            rows = []
            for r in state.seed.get(key, []):
                r = dict(r)
                r["time"] = now - 60 * r.pop("age_min", 0)
                rows.append(r)
            d[key] = rows
        state.data["idq"] = d
    for key, result in (("idq_car_checks", _car_result), ("idq_driver_checks", _driver_result)):
        for r in d[key]:
            if not r.get("done") and now - r["time"] >= CHECK_SECONDS:
                data, resume = result(state, r)
                r.update(data, resume=resume, done=True)
    return d


def _registered(state, key, field, value):
    return next((x for x in state.seed.get(key, []) if x[field] == value), None)


def _car_result(state, r):
    """the vehicle register's data of the plate, and whether the engine number and the last four
    characters of the VIN agree with it"""
    reg = _registered(state, "idq_vehicles", "chepai", r["chepai"])
    if reg is None:
        return dict.fromkeys(CAR_DATA, ""), "核查完成：查无此车"
    same = (reg["fadong"].upper(), reg["shibie"].upper()) == (r["fadong"].upper(),
                                                               r["shibie"].upper())
    return {k: reg[k] for k in CAR_DATA}, "核查完成：信息%s" % ("一致" if same else "不一致")


def _driver_result(state, r):
    """the driver register's data of the ID number, and whether name and province agree"""
    reg = _registered(state, "idq_drivers", "idcard", r["idcard"])
    if reg is None:
        return dict.fromkeys(DRIVER_DATA, ""), "核查完成：查无此驾驶证"
    same = (reg["name"], reg["diqu"]) == (r["name"], r["diqu"])
    return {k: reg[k] for k in DRIVER_DATA}, "核查完成：%s" % ("驾驶证有效" if same else "信息不一致")


def _fmt_time(t):
    return time.strftime("%Y-%m-%d %H:%M", time.localtime(t))


def _gb(text):
    return server.text_reply(text, ctype="text/html")


def _account(req, p):
    """(account, None) of the user named in the request, or (None, error text)"""
    acc = _idq(req.state)["accounts"].get(p.get("username", ""))
    if acc is None:
        return None, "用户不存在或未开通核查服务"
    return acc, None


def _charge(acc):
    """one point of the check account for a check; False when none is left"""
    if acc["points2"] < 1:
        return False
    acc["points2"] -= 1
    return True


def _idq_route(path):
    def deco(func):
        for host in IDQ_HOSTS:
            server.http(host, path)(func)
        return func
    return deco


@_idq_route("/service/LoginCard.asp")
def idq_login(req):
    """OK, then the points of the normal and of the check account, one a line"""
    p = req.params()
    u = req.state.user(p.get("username"))
    if u is None or u.get("password") != p.get("password"):
        return _gb("<font color=red>用户名或密码错误</font>")
    acc, err = _account(req, p)
    if acc is None:
        return _gb(err)
    return _gb("OK\r\n%d\r\n%d" % (acc["points"], acc["points2"]))


@_idq_route("/sms/QueryIdCardForSoftware.asp")
def idq_check_idcard(req):
    """OK and 01 (no such number), 02 (name differs) or 03 (number and name match)"""
    p = req.params()
    acc, err = _account(req, p)
    if acc is None:
        return _gb(err)
    card, name = p.get("Card_ID", ""), p.get("Card_Name", "")
    if len(card) not in (15, 18) or not name:
        return _gb("身份证号码或姓名不正确")
    if not _charge(acc):
        return _gb("核查点数不足，请充值")
    person = next((x for x in req.state.seed.get("idq_persons", []) if x["id_no"] == card), None)
    if person is None:
        return _gb("OK\r\n01")
    return _gb("OK\r\n%s" % ("03" if person["name"] == name else "02"))


@_idq_route("/sms/getpic.asp")
def idq_photo(req):
    """the register's photo of an ID number"""
    card = req.params().get("id", "")
    if not any(x["id_no"] == card for x in req.state.seed.get("idq_persons", [])):
        return 404, b"Not Found", "text/plain"
    return 200, _png(60, 80, (0x9D, 0xBF, 0xE3)), "image/png"


@_idq_route("/query/SendCarCheck.asp")
def idq_send_car(req):
    """queues a vehicle licence check; diqu must be the site of the plate's province"""
    p = req.params()
    acc, err = _account(req, p)
    if acc is None:
        return _gb(err)
    plate = p.get("chepai", "")
    code = req.state.seed.get("idq_card_codes", {}).get(plate[:1])
    if len(plate) < 6 or code is None or p.get("diqu") != code:
        return _gb("车牌号码或所属地区不正确")
    if not p.get("fadong") or not p.get("shibie"):
        return _gb("请填写发动机号和车架号后四位")
    if not _charge(acc):
        return _gb("核查点数不足，请充值")
    d = _idq(req.state)
    rows = d["idq_car_checks"]
    rows.append({"id": max([r["id"] for r in rows] + [0]) + 1, "user": p["username"],
                 "chepai": plate, "done": False, "time": time.time(), "resume": "等待核查",
                 "fadong": p["fadong"], "shibie": p["shibie"], "cartype": p.get("carType", "")})
    return _gb("OK，行驶证核查已提交，请稍后查看核查结果")


@_idq_route("/query/SendDriverCheck.asp")
def idq_send_driver(req):
    """queues a driver licence check; diqu is the index of the province in the app's list"""
    p = req.params()
    acc, err = _account(req, p)
    if acc is None:
        return _gb(err)
    provinces = [row[1] for row in regions.TABLE if regions.level(row[0]) == 1]
    index = _int(p.get("diqu"), -1)
    if not 0 <= index < len(provinces):
        return _gb("发证地区不正确")
    if len(p.get("hao", "")) not in (15, 18) or not p.get("name"):
        return _gb("身份证号码或姓名不正确")
    if not _charge(acc):
        return _gb("核查点数不足，请充值")
    rows = _idq(req.state)["idq_driver_checks"]
    rows.append({"id": max([r["id"] for r in rows] + [0]) + 1, "user": p["username"],
                 "name": p["name"], "idcard": p["hao"], "diqu": provinces[index], "done": False,
                 "time": time.time(), "resume": "等待核查"})
    return _gb("OK，驾驶证核查已提交，请稍后查看核查结果")


def _check_list(req, key, done, title):
    """the user's checks (done or waiting) as XML items chepai/resume/id/mins, newest first"""
    user = req.params().get("username", "")
    now = time.time()
    rows = sorted((r for r in _idq(req.state)[key] if r["user"] == user and r["done"] == done),
                  key=lambda r: r["time"], reverse=True)
    items = ["<item id=\"%d\" chepai=\"%s\" resume=\"%s\" mins=\"%d\" />"
             % (r["id"], html.escape(r[title]), html.escape(r["resume"]),
                int(now - r["time"]) // 60) for r in rows]
    return server.text_reply("<?xml version=\"1.0\" encoding=\"gb2312\"?>\r\n<list>%s</list>"
                             % "".join(items), ctype="text/xml")


@_idq_route("/query/ListCarCheckOK.asp")
def idq_car_done(req):
    return _check_list(req, "idq_car_checks", True, "chepai")


@_idq_route("/query/ListCarCheck.asp")
def idq_car_waiting(req):
    return _check_list(req, "idq_car_checks", False, "chepai")


@_idq_route("/query/ListDriverCheckok.asp")
def idq_driver_done(req):
    return _check_list(req, "idq_driver_checks", True, "name")


@_idq_route("/query/ListDriverCheck.asp")
def idq_driver_waiting(req):
    return _check_list(req, "idq_driver_checks", False, "name")


def _own_check(req, key):
    p = req.params()
    r = _by_id(_idq(req.state)[key], p.get("id"))
    if r is None or r["user"] != p.get("username"):
        return None
    return r


@_idq_route("/query/ShowCarCheck.asp")
def idq_car_details(req):
    """lines: plate, inspection valid until, model, owner, state, first registration, issue
    date, colour, check time"""
    r = _own_check(req, "idq_car_checks")
    if r is None or not r["done"]:
        return _gb("记录不存在或尚未核查")
    return _gb("\r\n".join([r["chepai"], r["ndate"], r["xinghao"], r["chezu"], r["state"],
                            r["sdate"], r["idate"], r["color"], _fmt_time(r["time"])]))


@_idq_route("/query/ShowDriverCheck.asp")
def idq_driver_details(req):
    """lines: ID number, name, file number, issuer, valid, issue date, classes, photo URL,
    state, province, check time"""
    r = _own_check(req, "idq_driver_checks")
    if r is None or not r["done"]:
        return _gb("记录不存在或尚未核查")
    photo = "http://%s/sms/getpic.asp?id=%s" % (req.host, r["idcard"])
    return _gb("\r\n".join([r["idcard"], r["name"], r["dano"], r["fzjg"], r["yxq"], r["idate"],
                            r["zjcx"], photo, r["state"], r["diqu"], _fmt_time(r["time"])]))


def _delete_waiting(req, key):
    rows = _idq(req.state)[key]
    r = _by_id(rows, req.params().get("id"))
    if r is None:
        return _gb("记录不存在")
    if r["done"]:
        return _gb("已核查的记录不能删除")
    rows.remove(r)
    return _gb("删除成功")


@_idq_route("/query/DelCarCheck.asp")
def idq_car_delete(req):
    return _delete_waiting(req, "idq_car_checks")


@_idq_route("/query/DelDriverCheck.asp")
def idq_driver_delete(req):
    return _delete_waiting(req, "idq_driver_checks")
