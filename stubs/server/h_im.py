"""
Part of the stand-in back end (server.py), standing in for the app server: the IM requests
of the framed protocol: the heartbeats (nortador.im.PtChatManage.PtExecHeart over
TCP, PtExecUdpHeart over UDP; GetMsgServiceBase reads the reply).
Messages waiting for a user are kept in state.data["inbox"][user name] (a list).
"""

import time

import server


def inbox(state, name):
    return state.data.setdefault("inbox", {}).setdefault(name, [])


def _heart(req):
    name = req.session_user["user"]
    rec = req.state.login_of(name)
    p = req.json_param()
    heart = rec.setdefault("heart", {})
    heart.update({"time": time.time(), "transport": req.transport})
    if "devno" in p:
        heart["devno"] = p["devno"]
    if "lat" in p and "lng" in p:
        heart.update({"lat": p["lat"], "lng": p["lng"], "fix_time": p.get("time")})
    if p.get("uempty"):
        heart["empty"] = bool(p.get("empty"))
    if "cps" in p:
        heart["cps"] = p["cps"]
    # a number other than -1 makes the client fetch its messages; "-1" means none wait
    n = len(inbox(req.state, name))
    return server.RC_OK, str(n) if n > 0 else "-1"


@server.frame("cs_User_Heart")
def udp_heart(req):
    return _heart(req)


@server.frame("cs_User_TcpHeart")
def tcp_heart(req):
    return _heart(req)
