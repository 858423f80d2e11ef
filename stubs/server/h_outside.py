"""
Part of the stand-in back end (server.py), standing in for the outside web services that the app
calls by their own host names (stubs/server/hosts maps them to 127.0.0.1):
  * api.map.baidu.com: the geocoder both ways, from the place table of the Baidu SDK stand-ins
    (stubs/resources/baidu/places.tsv): /geocoder/v2/?address= gives the point of a place name
    (ui_MileageQuery), /geocoder?location=lat,lng names the nearest place (Common.getAddress);
    the forecast of a city (/telematics/v3/weather, YxdWeather) and its traffic events
    (/telematics/v3/trafficEvent, ui_TMC);
  * appserver.example/download/res/weather_icon.zip: the weather icons ui_Weather reads
    (b<n>.png), a plain square of its own colour each;
  * chaxun.weiche.me: the traffic violations of a car (ui_ViolationQuery), and cha.weiche.me its
    captcha picture, a plain image.
The seed is seed_outside.json (keys out_*).
"""

import colorsys
import io
import os
import time
import zipfile

import h_services
import regions
import server

BAIDU = "api.map.baidu.com"


def _places():
    with open(os.path.join(server.TREE, "stubs", "resources", "baidu", "places.tsv"),
              encoding="utf-8") as f:
        rows = [line.rstrip("\n").split("\t") for line in f if line.strip() and line[0] != "#"]
    return [dict(zip(("province", "city", "district", "address"), r[3:7]),
                 lat=float(r[8]), lng=float(r[9])) for r in rows if len(r) >= 10]


PLACES = _places()


def _bare(name):
    """a place name without 省 and 市, which people leave out: 河南省郑州市 -> 河南郑州"""
    return (name or "").replace("省", "").replace("市", "")


def _json(obj):
    return server.json_reply(obj, charset="utf-8")


@server.http(BAIDU, "/geocoder/v2/")
def geocode(req):
    """the point of the place whose address is nearest in length among those that hold the name
    asked or are held in it (洛阳 -> 河南省洛阳市)"""
    q = _bare(req.params("utf-8").get("address"))
    found = [p for p in PLACES if q and (q in _bare(p["address"]) or _bare(p["address"]) in q)]
    if not found:
        return _json({"status": 1, "msg": "无相关结果"})
    p = min(found, key=lambda p: abs(len(_bare(p["address"])) - len(q)))
    return _json({"status": 0, "result": {"location": {"lng": p["lng"], "lat": p["lat"]}}})


@server.http(BAIDU, "/geocoder")
def reverse_geocode(req):
    """the address of the place nearest to the point (none farther than 100 km)"""
    try:
        lat, lng = (float(v) for v in req.params().get("location", "").split(","))
    except ValueError:
        return _json({"status": "INVALID_PARAMETERS"})
    p = min(PLACES, key=lambda p: regions._dist_km(lat, lng, p["lat"], p["lng"]))
    if regions._dist_km(lat, lng, p["lat"], p["lng"]) > 100:
        p = dict.fromkeys(p, "")
    return _json({"status": "OK", "result": {
        "location": {"lng": lng, "lat": lat}, "formatted_address": p["address"],
        "addressComponent": {"province": p["province"], "city": p["city"],
                             "district": p["district"], "street": "", "street_number": ""}}})


def _no_city():
    return _json({"error": -3, "status": "No result available", "date": time.strftime("%Y-%m-%d")})


@server.http(BAIDU, "/telematics/v3/weather")
def weather(req):
    """the forecast of the city from today on; a city not in the seed gets the error form"""
    city = _bare(req.params("utf-8").get("location"))
    days = req.state.seed.get("out_weather", {}).get(city)
    if days is None:
        return _no_city()
    now = time.time()
    rows = []
    for i, (text, pic, wind, temp) in enumerate(days):
        t = time.localtime(now + i * 86400)
        url = "http://%s/images/weather/%%s/%s.png" % (BAIDU, pic)
        rows.append({"date": "周" + "一二三四五六日"[t.tm_wday]
                     + ("" if i else time.strftime(" %m月%d日", t)),
                     "dayPictureUrl": url % "day", "nightPictureUrl": url % "night",
                     "weather": text, "wind": wind, "temperature": temp})
    return _json({"error": 0, "status": "success", "date": time.strftime("%Y-%m-%d"),
                  "results": [{"currentCity": city, "weather_data": rows}]})


@server.http(BAIDU, "/telematics/v3/trafficEvent")
def traffic_events(req):
    """the events of the city (GB2312 name); a city not in the seed gets the error form"""
    events = req.state.seed.get("out_traffic", {}).get(_bare(req.params().get("location")))
    if events is None:
        return _no_city()

    def at(hours):
        return time.strftime("%Y-%m-%d %H:%M", time.localtime(time.time() + hours * 3600))
    return _json({"error": 0, "status": "success", "results": [
        {"title": e["title"], "description": e["description"], "type": e["type"],
         "startTime": at(e["from_h"]), "endTime": at(e["to_h"]),
         "location": {"lat": e["lat"], "lng": e["lng"]}} for e in events]})


@server.http("appserver.example", "/download/res/weather_icon.zip")
def weather_icons(req):
    """b0.png ... b31.png (YxdWeather's icon numbers) and b99.png (any other)"""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as z:
        for n in list(range(32)) + [99]:
            rgb = colorsys.hsv_to_rgb(min(n, 32) / 33.0, 0.6, 0.9)
            z.writestr("b%d.png" % n, h_services._png(32, 32, [int(c * 255) for c in rgb]))
    return 200, buf.getvalue(), "application/zip"


@server.http("chaxun.weiche.me", "/")
def violations(req):
    """job_status 1 and the violations of the car whose plate, frame and engine numbers (their
    last digits, or 选填 where the city asks for none) are asked; 3 for a car not known so"""
    p = req.params("utf-8")
    plate = p.get("car_province", "") + p.get("license_plate_num", "")
    for car in req.state.seed.get("out_violations", []):
        if car["plate"] == plate and all(p.get(k) == "选填" or p.get(k) and car[k].endswith(p[k])
                                         for k in ("body_num", "engine_num")):
            rows = car["list"]
            text = "共%d条违章，罚款%d元，扣%d分" % (len(rows), sum(r["fine"] for r in rows),
                                              sum(r["score"] for r in rows))
            text += "".join("<br>%s %s %s" % (r["time"], r["place"], r["act"]) for r in rows)
            return _json({"job_status": 1, "data": text if rows else "无违章记录"})
    return _json({"job_status": 3, "msg": "车辆信息不符"})


@server.http("cha.weiche.me", "/getcaptcha")
def captcha(req):
    """the picture of a captcha: plain, as no code is drawn here"""
    return 200, h_services._png(80, 30, (0xE0, 0xE0, 0xE0)), "image/png"
