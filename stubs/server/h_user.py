"""
Part of the stand-in back end (server.py), standing in for the app server: the user requests
of the framed protocol: login (which hands out the session) and logout
(phb.data.PtUserManage.PtExecLogin, PtExecExitLogin).
"""

import base64
import binascii
import json
import time

import server


def _password(req):
    """Pass = Base64 of the UTF-16LE password (Base64.StrToUnicodeBase64)"""
    try:
        return base64.b64decode(req.password, validate=False).decode("utf-16-le")
    except (binascii.Error, UnicodeDecodeError, ValueError):
        return None


@server.frame("cs_User_Login", session=False)
def login(req):
    st = req.state
    u = st.user(req.user)
    if u is None:
        return server.RC_USER_ERROR, "用户不存在\r\n" + st.agent_tel
    if _password(req) != u["password"]:
        return server.RC_USER_ERROR, "密码错误\r\n" + st.agent_tel_of(u)
    key = st.new_session(u["user"])
    rec = st.login_of(u["user"])
    rec["device"] = req.json_param()
    rec["devtype"] = req.devtype
    return server.RC_OK, json.dumps({
        "id": u["uid"],
        "icon": u.get("icon", 0),
        "img_cs": "",
        "img_ct": "",
        "img_ic": "",
        "img_xsz": "",
        "no": u.get("car_no", ""),
        "t": u.get("car_type", ""),
        "sno": u.get("engine_no", ""),
        "l": u.get("car_len", 0),
        "dw": u.get("car_load", 0),
        "line": u.get("car_line", ""),
        "path": rec.get("path", u.get("car_path", "")),
        "remark": "",
        "session": key,
        "addtime": u.get("add_time", time.strftime("%Y-%m-%d %H:%M:%S")),
    }, ensure_ascii=False, separators=(",", ":"))


@server.frame("cs_User_ExitLogin")
def exit_login(req):
    req.state.end_session(req.session)
    return server.RC_OK, ""
