"""
Part of the stand-in back end (server.py), standing in for the MPC server: the calls of the
connection, the login and the position (natives of com.cyderia.mpc.MpClnt,
forwarded by stubs/mpc/mpcstub.c). "loc" values go out encoded, "site" values as YDT site ids.
"""

import secrets
import time

import regions
import server

EC_LOGIN_UID = -22      # MpClnt.ecLoginUid
EC_LOGIN_PWD = -23      # MpClnt.ecLoginPwd


def _new_session(call):
    """a new session for the caller (in place of the one it had); the reply hands it out"""
    call.state.mpc_sessions.pop(call.sid, None)
    call.sid = secrets.token_hex(16)
    call.session = call.state.mpc_sessions[call.sid] = {"user": None}
    return call.sid


def _connect(call):
    # a new connection carries no login yet
    return {"success": 1, "server": call.local_addr, "sid": _new_session(call)}


@server.mpc("Connect", needs=None)
def connect(call):
    return _connect(call)


@server.mpc("ConnectPart", needs=None)
def connect_part(call):
    return _connect(call)


@server.mpc("Disconnect", needs=None)
def disconnect(call):
    call.state.mpc_sessions.pop(call.sid, None)
    return {"success": 1}


@server.mpc("Tick")
def tick(call):
    call.state.login_of(call.user["user"])["mpc"]["tick"] = time.time()
    return {"success": 1}


def _place(state, u, lng, lat):
    """the place of a fix: nearest of the region table, else where the user last was / lives"""
    code = regions.nearest(lng, lat)
    if code is None:
        last = state.login_of(u["user"]).get("mpc")
        code = last["loc"] if last else u["loc"]
    return code


@server.mpc("JniUsrLogin", needs="connect")
def login(call):
    # args: uid, pwd, iOption, mnc/sid, lac/nid, cid/bid, lng, lat, src, type
    st = call.state
    call.session["user"] = None
    name, pwd = call.arg(0, ""), call.arg(1, "")
    u = st.user(name)
    if u is None:
        return {"success": 0, "errcode": EC_LOGIN_UID, "errmsg": "用户不存在",
                "agenttel": st.agent_tel}
    if pwd != u["password"]:
        return {"success": 0, "errcode": EC_LOGIN_PWD, "errmsg": "密码错误",
                "agenttel": st.agent_tel_of(u)}
    lng, lat = call.arg(6, 0), call.arg(7, 0)
    here = _place(st, u, lng, lat)
    _new_session(call)
    call.session["user"] = name
    st.login_of(name)["mpc"] = {"time": time.time(), "tick": time.time(), "lng": lng,
                                "lat": lat, "loc": here}
    reply = {
        "success": 1,
        "sid": call.sid,
        "userid": u["userid"],
        "userident": u["ident"],
        "kind": u["kind"],
        "level": u["level"],
        "days": u["days"],
        "msgsite": u["site"],
        "msgloc": regions.encode(u["loc"]),
        "usersite": u["site"],
        "loc_id": regions.encode(here),
        "loc_name": regions.full_name(here),
        "loc_arrive": u.get("arrive", ""),
        "realname": u.get("real_name") or "empty",
        "idchecked": u.get("id_checked", 0),
        "id_no": u.get("id_no", ""),
        "tel": u.get("tel", ""),
        "mobile": u.get("mobile", ""),
        "carname": u.get("car_type", ""),
        "carno": u.get("car_no", ""),
        "carlen": u.get("car_len", 0),
        "carload": u.get("car_load", 0),
        "agentsite": u.get("agent_site") or u["site"],
        "agenttel": st.agent_tel_of(u),
        "newmsg": u.get("new_msg", 0),
        "newmsgfreight": u.get("new_msg_freight", 0),
        "newmsginterval": u.get("new_msg_interval", 0),
        "upmsginterval": u.get("up_msg_interval", 0),
    }
    # only a car owner's answer carries carauth
    if u.get("car_auth") is not None:
        reply["carauth"] = u["car_auth"]
    return reply


@server.mpc("UsrSetPos")
def set_pos(call):
    # args: mnc/sid, lac/nid, cid/bid, lng, lat, src, type
    st = call.state
    u = call.user
    lng, lat = call.arg(3, 0), call.arg(4, 0)
    here = _place(st, u, lng, lat)
    rec = st.login_of(u["user"])["mpc"]
    rec.update({"lng": lng, "lat": lat, "loc": here, "pos_time": time.time()})
    return {"success": 1, "loc_id": regions.encode(here), "loc_name": regions.full_name(here)}


@server.mpc("UsrCarSetInfo")
def car_set_info(call):
    # args: carno, len, L, W, H, load, car type name (ui_Main passes what login reported)
    u = call.user
    u["car_no"], u["car_len"], u["car_load"], u["car_type"] = (
        call.arg(0, ""), call.arg(1, 0), call.arg(5, 0), call.arg(6, ""))
    return {"success": 1}
