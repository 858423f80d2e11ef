"""
Part of the stand-in back end (server.py), standing in for the *.example web hosts: the HTTP
of the start-up: the server configuration, the MPC server list, the version check, the
open sites, the notices and the mobile-binding check.
"""

import html
import os
import re

import regions
import server

VERCHECK_URL = "http://svr.example/nortador/download/android.cet.ver.htm"
NOTIFY_URL = "http://appserver.example/nortador/notify.htm"
QUS_PORT = 9996


def _app_version():
    """versionName of the app's manifest: the version check reports what the app has"""
    path = os.path.join(server.TREE, "src", "main", "AndroidManifest.xml")
    with open(path, encoding="utf-8") as f:
        m = re.search(r'android:versionName\s*=\s*"([^"]*)"', f.read())
    return m.group(1) if m else ""


APP_VERSION = _app_version()


@server.http("appserver.example", "/nortador/server.config.htm")
def server_config(req):
    """read by nortador.frame.config.SvrConfig.loadFromJson (decoded as GB2312)"""
    olpay = req.state.seed.get("olpay") or {}
    return server.json_reply({
        "defaultport": server.FRAME_PORT,
        "nortador": [{"addr": server.HOST, "port": server.FRAME_PORT}],
        "gps": [{"addr": server.HOST, "port": 5566}],
        "uploadimg": [{"addr": server.HOST, "port": 25616}],
        "vercheck_cet": VERCHECK_URL,
        "downurl": "http://svr.example/",
        "notifyurl": NOTIFY_URL,
        "qus": "http://%s:%d/" % (server.HOST, QUS_PORT),
        "olpay": {
            "U": "http://pay.example/appsvr/wchysvr.aspx",
            "B": "http://pay.example/appsvr/paysvr.aspx",
            "D": "http://pay.example/appsvr/ddpaysvr.aspx",
            "enable": bool(olpay.get("enable")),
            "wchy_enable": bool(olpay.get("wchy_enable")),
        },
    })


@server.http("config.example", "/nortador/download/android_ip_config.htm")
def ip_config(req):
    """the MPC servers ui_Login tries after errcode -12"""
    return server.json_reply([{"url": server.HOST}])


@server.http("svr.example", "/nortador/download/android.cet.ver.htm")
def version(req):
    """read by nortador.update.YxdAppUpdate; the app's own version, so no update is offered"""
    rel = req.state.seed.get("release") or {}
    return server.json_reply({
        "version": APP_VERSION,
        "minversion": APP_VERSION,
        "time": rel.get("time", ""),
        "remark": rel.get("remark", ""),
        "apkname": "",
        "urls": [],
    }, charset="utf-8")


@server.http("client.example", "/Service/OpenSites.txt")
def open_sites(req):
    """lines id=name of the city sites (PtCommon.initOpenSites)"""
    lines = ["%d=%s" % (site, name) for site, name in regions.city_sites()]
    return server.text_reply("\r\n".join(lines) + "\r\n", ctype="text/plain")


@server.http("appserver.example", "/nortador/notify.htm")
def notify(req):
    """the server-push notice of phb.data.NotifyMessage (ver 0: none)"""
    return server.json_reply(req.state.seed.get("notify") or {"ver": 0})


@server.http(None, "/qus_query.htm", port=QUS_PORT)
def questionnaire(req):
    """the questionnaire ui_Questionnaire.CheckNewQus fetches (ver 0: none to answer)"""
    return server.json_reply(req.state.seed.get("questionnaire") or {"ver": 0})


@server.http(None, "/YDTinfo/XML_GetUserExtCfg.asp", port=6299)
def user_ext_cfg(req):
    """the popup notice ui_Main.viewSystemNotify reads for the user's site (city=)"""
    p = req.params()
    try:
        site = int(p.get("city") or 0)
    except ValueError:
        site = 0
    parts = ["<?xml version=\"1.0\" encoding=\"gb2312\"?>\r\n<UserExtCfg>",
             "<City>%d</City><User>%s</User>" % (site, html.escape(p.get("user", "")))]
    for msg in req.state.seed.get("popups") or []:
        if msg.get("site", 0) in (0, site):
            parts.append("<PopupMsgs><Target>%d</Target><Content>%s</Content><Time>%s</Time>"
                         "</PopupMsgs>" % (msg.get("target", 0),
                                           html.escape(msg.get("content", ""), quote=False),
                                           html.escape(msg.get("time", ""), quote=False)))
            break
    parts.append("</UserExtCfg>")
    return server.text_reply("".join(parts), ctype="text/xml")


@server.http("client.service.example", "/service/checkbdmobileno.asp")
def check_mobile(req):
    """"1": the user (Use_UniqueKey = ident) has a bound mobile; "0": none; "-1": no such user"""
    u = req.state.user_by("ident", req.params().get("Use_UniqueKey"))
    if u is None:
        return server.text_reply("-1", ctype="text/plain")
    return server.text_reply("1" if u.get("mobile") else "0", ctype="text/plain")
