"""
Part of the stand-in back end (server.py), standing in for the account servers of the personal
centre and the login screen's helpers:
  * HTTP: the SMS code (sms.example), registration (client.register.example), password reset
    (client.service.example), binding the mobile and applying for the real name (api.example),
    feedback (api.example and client.example), the phone check, the invited drivers and the
    upgrade request (client.example), and the questionnaire's answers (port 9996);
  * the framed protocol: the user's icon, state (phone, empty, directions), the position query
    and the car data (phb.data.PtUserManage);
  * the MPC native UsrCarSetStat (the vehicle state of ui_Set_Car_State);
  * the image upload port 25616: one msgpack map in, one out (PtUserManage.PtExecUploadImage);
Seed: seed_account.json ("account_users": more accounts, added to the seed's users at start;
"account_upload": the photo review state of a user). Everything the requests change lives in
state.users and state.data["account"].
"""

import html
import json
import re
import secrets
import struct
import time

import regions
import server

TIME_FMT = "%Y-%m-%d %H:%M:%S"
UPLOAD_PORT = 25616
QUS_PORT = 9996

PASSED = "审核通过"
STATUS_PASSED = 0x01        # PtUser.getUploadImgStatus: 审核通过
STATUS_REVIEW = 0x00        # 尚未审核(可以修改)
STATUS_NONE = 0xFF          # 点击上传照片

# Use_type of the registration (SelectUserTypeDialog.USER_TYPE_CODE) -> kind, level
REG_TYPES = {1: (2, 3), 11: (2, 0), 12: (2, 0), 2: (3, 0)}


def _data(state):
    return state.data.setdefault("account", {
        "sms": {},          # mobile -> the last code sent
        "feedback": [],     # the posts of ui_Feedback and ui_ModifyCarInfo
        "realname": {},     # user -> the real-name application (ui_Authentication)
        "upgrade": {},      # user -> time of the upgrade request
        "uploads": {},      # user -> the last photo upload (without the photos)
        "qus": [],          # the questionnaire answers
    })


def _add_seed_users():
    st = server.STATE
    for u in st.seed.get("account_users") or []:
        st.users.setdefault(u["user"], dict(u))


_add_seed_users()


def _now():
    return time.strftime(TIME_FMT)


def _is_mobile(s):
    return bool(re.fullmatch(r"1\d{10}", s or ""))


def _site_to_code(site):
    """a YDT site id -> the 6-digit code of its city (or province), 0 if none"""
    code = site * 100 if 0 < site < 100000 else (site - 100000) * 10000 if site > 100000 else 0
    return code if code in regions.BY_CODE else 0


def _form(req, charset):
    """the form values of a POST (or query) decoded with charset"""
    return req.params(charset)


# ------------------------------------------------------------------------------------------------
# SMS code, registration, password reset
# ------------------------------------------------------------------------------------------------

@server.http("sms.example", "/service/SendMobileCode.aspx")
def send_code(req):
    """the code as six characters; anything else is the error the app shows"""
    mobile = req.params().get("mobileNo", "").strip()
    if not _is_mobile(mobile):
        return server.text_reply("手机号码无效", ctype="text/plain")
    code = "%06d" % secrets.randbelow(1000000)
    _data(req.state)["sms"][mobile] = code
    return server.text_reply(code, ctype="text/plain")


def _register(req, full):
    st = req.state
    p = _form(req, "gb2312")
    mobile = p.get("use_mobile", "").strip()
    pwd = p.get("Use_Password", "")
    try:
        site = int(p.get("Use_CityCode") or 0)
    except ValueError:
        site = 0
    if not _is_mobile(mobile):
        return server.text_reply("手机号码无效")
    if st.user(mobile) is not None or st.user_by("mobile", mobile) is not None:
        return server.text_reply("该手机号码已经注册，请直接登录")
    if not 6 <= len(pwd) <= 18:
        return server.text_reply("密码无效（6-18位）")
    code = _site_to_code(site)
    if code == 0:
        return server.text_reply("请选择有效的城市")
    try:
        utype = int(p.get("Use_type") or 1) if full else 1
    except ValueError:
        utype = 0
    if utype not in REG_TYPES:
        return server.text_reply("无效的用户类型")
    kind, level = REG_TYPES[utype]
    inviter = st.user_by("userid", p.get("Use_ydtUser", "").strip())
    city_site = code // 100 if regions.level(code) == 2 else site
    uid = max(u["uid"] for u in st.users.values()) + 1
    userid = max(int(u["userid"]) for u in st.users.values()) + 1
    u = {
        "user": mobile, "password": pwd, "uid": uid, "userid": str(userid),
        "ident": secrets.token_hex(16), "kind": kind, "level": level, "days": 30,
        "real_name": "", "id_checked": 0, "id_no": "", "tel": "", "mobile": mobile,
        "company": p.get("Use_Corp", ""), "address": p.get("Use_add", ""),
        "site": city_site, "loc": code, "agent_site": city_site,
        "icon": 0, "add_time": _now(), "arrive": "",
        "new_msg": 1, "new_msg_freight": 1 if kind != 2 else 0,
        "new_msg_interval": 60, "up_msg_interval": 30,
        "invited_by": inviter["user"] if inviter else "",
    }
    if kind == 2:
        u.update({"car_auth": 0, "car_no": "", "car_type": p.get("UseExt_CarType", ""),
                  "car_len": float(p.get("UseExt_CarLong") or 0),
                  "car_load": float(p.get("UseExt_CarWeight") or 0), "engine_no": "",
                  "car_line": p.get("UseExt_OverCity", ""), "car_path": ""})
    st.users[mobile] = u
    if kind == 2:
        return server.text_reply("ok")
    # a goods owner is opened by the agent of his city: "ok", the agent's place and phone
    return server.text_reply("ok\n%s\n%s" % (regions.site_name(city_site) or "", st.agent_tel_of(u)))


@server.http("client.register.example", "/service/ClientFastReg.asp")
def register_fast(req):
    """fast registration: mobile, password, city, inviter's code; a trial car owner"""
    return _register(req, False)


@server.http("client.register.example", "/service/CET_RegStep1_1.asp")
def register_full(req):
    """full registration: also the user type and the car or the company"""
    return _register(req, True)


@server.http("client.service.example", "/Service/CET_resetpwd_1.asp")
def reset_pwd_1(req):
    """the mobiles bound to the user, comma separated, or why there are none"""
    u = req.state.user(_form(req, "gb2312").get("Use_UserName", "").strip())
    if u is None:
        return server.text_reply("用户不存在")
    if not u.get("mobile"):
        return server.text_reply("该用户没有绑定手机，请联系客服重置密码：%s" % req.state.agent_tel_of(u))
    return server.text_reply(u["mobile"])


@server.http("client.service.example", "/Service/CET_resetpwd_2.asp")
def reset_pwd_2(req):
    """the new password, when the ID number and the bound mobile match"""
    p = _form(req, "gb2312")
    u = req.state.user(p.get("Use_UserName", "").strip())
    if u is None:
        return server.text_reply("用户不存在")
    if p.get("Use_Tel", "") != u.get("mobile") or not u.get("mobile"):
        return server.text_reply("手机号码不是该用户绑定的手机")
    if p.get("Use_IDCardNo", "").upper() != (u.get("id_no") or "").upper() or not u.get("id_no"):
        return server.text_reply("身份证号码与注册资料不符")
    pwd = p.get("Use_Password", "")
    if not 6 <= len(pwd) <= 18:
        return server.text_reply("密码无效（6-18位）")
    u["password"] = pwd
    return server.text_reply("OK")


# ------------------------------------------------------------------------------------------------
# Mobile, real name, feedback, phone check, invitations, upgrade
# ------------------------------------------------------------------------------------------------

@server.http("api.example", "/service/ChangeBDMobileno.asp")
def bind_mobile(req):
    p = _form(req, "utf-8")
    u = req.state.user_by("ident", p.get("Use_UniqueKey"))
    mobile = p.get("BDMobileNo", "").strip()
    if u is None:
        return server.text_reply("用户不存在", "utf-8")
    if not _is_mobile(mobile):
        return server.text_reply("手机号码无效", "utf-8")
    other = req.state.user_by("mobile", mobile)
    if other is not None and other is not u:
        return server.text_reply("该手机号码已经绑定其他用户", "utf-8")
    u["mobile"] = mobile
    return server.text_reply("ok", "utf-8")


@server.http("api.example", "/service/ApplyRealNameAuth.asp")
def apply_real_name(req):
    """kept for the review; the real name counts only once checked (next login)"""
    p = _form(req, "utf-8")
    u = req.state.user_by("ident", p.get("Use_UniqueKey"))
    if u is None:
        return server.text_reply("用户不存在", "utf-8")
    name = p.get("Use_RealName", "").strip()
    idno = p.get("Use_IDCardNo", "").strip()
    if not name or not re.fullmatch(r"\d{17}[\dXx]|\d{15}", idno):
        return server.text_reply("姓名或身份证号码无效", "utf-8")
    _data(req.state)["realname"][u["user"]] = {
        "name": name, "id_no": idno, "corp": p.get("Use_Corp", ""), "addr": p.get("Use_add", ""),
        "time": _now()}
    return server.text_reply("ok", "utf-8")


def _feedback(req):
    p = _form(req, "gb2312")
    title, content = p.get("Title", "").strip(), p.get("Content", "").strip()
    if not title or not content:
        return server.text_reply("Error: 主题和内容不能为空")
    _data(req.state)["feedback"].append({
        "host": req.host, "title": title, "content": content, "tel": p.get("Tel", ""),
        "user": p.get("user", ""), "app": p.get("email", ""), "time": _now()})
    return server.text_reply("OK")


@server.http("api.example", "/feedback/Doaddfeedback.asp")
def feedback(req):
    """ui_Feedback"""
    return _feedback(req)


@server.http("client.example", "/feedback/Doaddfeedback.asp")
def feedback_car(req):
    """ui_ModifyCarInfo: the change of the certified car, for review"""
    return _feedback(req)


@server.http("client.example", "/service/searchtel.asp")
def search_tel(req):
    """用户电话验证: the user whose mobile or phone is tel (read by ui_SelfInfo as UTF-8)"""
    tel = req.params().get("tel", "").strip()
    for u in req.state.users.values():
        if tel and tel in (u.get("mobile"), u.get("tel")):
            reply = {"result": 1, "state": "已实名认证" if u.get("id_checked") == 1 else "未实名认证",
                     "name": u.get("real_name") or u["user"], "createTime": u.get("add_time", "")}
            name = regions.site_name(u.get("site", 0))
            if name:
                reply["city"] = name
            return server.json_reply(reply, "utf-8")
    return server.json_reply({"result": 0}, "utf-8")


@server.http("client.example", "/service/ListMyDrivers.asp")
def my_drivers(req):
    """我的邀请 (a page): the users who registered with this user's invitation code"""
    u = req.state.user_by("ident", req.params().get("UniqueKey"))
    if u is None:
        return server.text_reply("<html><body><p>用户不存在</p></body></html>", "utf-8")
    rows = ["<tr><td>%s</td><td>%s</td><td>%s</td></tr>" % (
        html.escape(v["user"]), html.escape(v.get("real_name") or "未实名"), html.escape(v["add_time"]))
        for v in req.state.users.values() if v.get("invited_by") == u["user"]]
    body = ("<table><tr><th>用户名</th><th>姓名</th><th>注册时间</th></tr>%s</table>" % "".join(rows)
            if rows else "<p>还没有用户使用您的邀请码注册</p>")
    return server.text_reply(
        "<html><head><meta charset=\"utf-8\"><title>我的邀请</title></head><body>"
        "<p>我的邀请码：%s</p>%s</body></html>" % (html.escape(u["userid"]), body), "utf-8")


@server.http("client.example", "/service/applyCET.asp")
def apply_upgrade(req):
    """我要升级 (PtCommon.requestUpgradeVer): "1" once the request is kept"""
    u = req.state.user(req.params().get("username", "").strip())
    if u is None:
        return server.text_reply("用户不存在", ctype="text/plain")
    _data(req.state)["upgrade"][u["user"]] = _now()
    return server.text_reply("1", ctype="text/plain")


@server.http(None, "/qus.htm", port=QUS_PORT)
def questionnaire_answer(req):
    """the answers of ui_Questionnaire: {ver, user, items: [option index per question]}"""
    try:
        post = json.loads(req.body.decode("utf-8"))
    except ValueError:
        post = None
    qus = req.state.seed.get("questionnaire") or {}
    items = (post or {}).get("items")
    if not isinstance(items, list) or str(post.get("ver")) != str(qus.get("ver")):
        return server.json_reply({"state": 0, "msg": "问卷已过期"}, "utf-8")
    if len(items) != len(qus.get("items") or []):
        return server.json_reply({"state": 0, "msg": "答案不完整"}, "utf-8")
    _data(req.state)["qus"].append({"ver": qus["ver"], "user": post.get("user", ""),
                                    "items": items, "time": _now()})
    return server.json_reply({"state": 1, "msg": ""}, "utf-8")


# ------------------------------------------------------------------------------------------------
# Framed protocol
# ------------------------------------------------------------------------------------------------

@server.frame("cs_User_ModifIcon")
def modify_icon(req):
    icon = req.json_param().get("icon")
    if not isinstance(icon, int) or icon < 0:
        return server.RC_ERROR, "无效的头像"
    req.session_user["icon"] = icon
    return server.RC_OK, ""


@server.frame("cs_User_UpdateState")
def update_state(req):
    """the phone in use, empty or not, the expected directions (the login's "path" from then on)"""
    p = req.json_param()
    rec = req.state.login_of(req.session_user["user"])
    rec["path"] = p.get("path", "")
    rec["empty"] = bool(p.get("empty"))
    rec["phone"] = p.get("phone", "")
    return server.RC_OK, ""


@server.frame("cs_User_QueryLocation")
def query_location(req):
    """'name,lat,lng,time' of a user's last position"""
    u = req.state.user(req.param.strip())
    if u is None:
        return server.RC_USER_ERROR, "用户不存在"
    fix = req.state.login_of(u["user"]).get("mpc")
    if not fix or not fix.get("lat") or not fix.get("lng"):
        return server.RC_ERROR, "该用户暂无位置信息"
    t = time.strftime(TIME_FMT, time.localtime(fix.get("pos_time") or fix["time"]))
    return server.RC_OK, "%s,%.6f,%.6f,%s" % (u["user"], fix["lat"], fix["lng"], t)


@server.frame("cs_Car_Update")
def car_update(req):
    """the user's car data; answers the car's id"""
    p = req.json_param()
    u = req.session_user
    u["car_no"] = p.get("cno", u.get("car_no", ""))
    u["car_type"] = p.get("type", u.get("car_type", ""))
    u["car_len"] = p.get("l", u.get("car_len", 0))
    u["car_load"] = p.get("t", u.get("car_load", 0))
    u["engine_no"] = p.get("fdjh", u.get("engine_no", ""))
    u["car_line"] = p.get("line", u.get("car_line", ""))
    u["car_remark"] = p.get("rem", "")
    u["car_id"] = u.get("car_id") or u["uid"]
    return server.RC_OK, str(u["car_id"])


# ------------------------------------------------------------------------------------------------
# MPC
# ------------------------------------------------------------------------------------------------

@server.mpc("UsrCarSetStat")
def car_set_state(call):
    # args: idle (1 empty, 0 loaded), expected directions (6-digit codes), mobile in the car
    mobile = call.arg(2, "")
    if not mobile:
        return {"success": 0, "errcode": -14, "errmsg": "请选择随车手机"}
    dirs = [d for d in call.arg(1, []) if isinstance(d, int)]
    call.state.login_of(call.user["user"])["mpc"]["car_state"] = {
        "idle": call.arg(0, 0), "expdir": dirs, "mobile": mobile, "time": time.time()}
    return {"success": 1}


# ------------------------------------------------------------------------------------------------
# Image upload (msgpack over raw TCP)
# ------------------------------------------------------------------------------------------------

class _Short(Exception):
    pass


def _unpack(buf, pos):
    """(value, next pos) of the msgpack value at buf[pos]; raises _Short when incomplete"""
    def take(n):
        if pos + n > len(buf):
            raise _Short()
        return buf[pos:pos + n]
    b = take(1)[0]
    pos += 1

    def fixed(fmt, n):
        return struct.unpack(">" + fmt, take(n))[0], pos + n

    if b <= 0x7f:
        return b, pos
    if b >= 0xe0:
        return b - 0x100, pos
    if 0x80 <= b <= 0x8f or b in (0xde, 0xdf):
        if b <= 0x8f:
            n = b & 0x0f
        else:
            n, pos = fixed("H" if b == 0xde else "I", 2 if b == 0xde else 4)
        out = {}
        for _ in range(n):
            k, pos = _unpack(buf, pos)
            v, pos = _unpack(buf, pos)
            out[k] = v
        return out, pos
    if 0x90 <= b <= 0x9f or b in (0xdc, 0xdd):
        if b <= 0x9f:
            n = b & 0x0f
        else:
            n, pos = fixed("H" if b == 0xdc else "I", 2 if b == 0xdc else 4)
        out = []
        for _ in range(n):
            v, pos = _unpack(buf, pos)
            out.append(v)
        return out, pos
    if 0xa0 <= b <= 0xbf or b in (0xd9, 0xda, 0xdb, 0xc4, 0xc5, 0xc6):
        if b <= 0xbf:
            n = b & 0x1f
        else:
            size = {0xd9: 1, 0xc4: 1, 0xda: 2, 0xc5: 2, 0xdb: 4, 0xc6: 4}[b]
            n, pos = fixed({1: "B", 2: "H", 4: "I"}[size], size)
        raw = take(n)
        text = b not in (0xc4, 0xc5, 0xc6)
        return (raw.decode("utf-8", "replace") if text else raw), pos + n
    simple = {0xc0: None, 0xc2: False, 0xc3: True}
    if b in simple:
        return simple[b], pos
    fmts = {0xca: ("f", 4), 0xcb: ("d", 8), 0xcc: ("B", 1), 0xcd: ("H", 2), 0xce: ("I", 4),
            0xcf: ("Q", 8), 0xd0: ("b", 1), 0xd1: ("h", 2), 0xd2: ("i", 4), 0xd3: ("q", 8)}
    if b in fmts:
        return fixed(*fmts[b])
    raise ValueError("msgpack type 0x%02x" % b)


def _pack(v):
    if v is None:
        return b"\xc0"
    if v is True or v is False:
        return b"\xc3" if v else b"\xc2"
    if isinstance(v, int):
        if 0 <= v <= 0x7f:
            return bytes([v])
        if -32 <= v < 0:
            return struct.pack(">b", v)
        return b"\xd2" + struct.pack(">i", v)
    if isinstance(v, float):
        return b"\xcb" + struct.pack(">d", v)
    if isinstance(v, str):
        raw = v.encode("utf-8")
        if len(raw) < 32:
            return bytes([0xa0 | len(raw)]) + raw
        return b"\xda" + struct.pack(">H", len(raw)) + raw
    if isinstance(v, dict):
        return (bytes([0x80 | len(v)]) + b"".join(_pack(k) + _pack(x) for k, x in v.items()))
    raise TypeError(type(v))


def _upload_status(state, u):
    """(code, info) of the photo review of a user"""
    done = _data(state)["uploads"].get(u["user"])
    if done is not None:
        return done["status"], done["info"]
    seeded = (state.seed.get("account_upload") or {}).get(u["user"])
    if seeded is not None:
        return seeded["code"], seeded.get("info", "")
    if u.get("car_auth") == 2:
        return STATUS_PASSED, PASSED
    return STATUS_NONE, ""


def _upload_request(state, m):
    u = state.user_by("ident", m.get("UID"))
    if u is None:
        return {"Result": False, "Info": "用户不存在"}
    act = m.get("ACT")
    if act == "Status":
        code, info = _upload_status(state, u)
        return {"Result": True, "StatusCode": code, "Info": info}
    if act not in ("Upload", "APPEND"):
        return {"Result": False, "Info": "未知的请求"}
    code, info = _upload_status(state, u)
    if code == STATUS_PASSED and info == PASSED:
        return {"Result": False, "Info": "资料已审核通过，不能修改"}
    need = ("REALNAME", "IDNO", "PICID") if act == "APPEND" else (
        "REALNAME", "IDNO", "CP", "CX", "PICC", "PICZ", "PICID")
    missing = [k for k in need if not m.get(k)]
    if missing:
        return {"Result": False, "Info": "资料不完整: " + ",".join(missing)}
    kept = {k: v for k, v in m.items() if not isinstance(v, bytes)}
    kept["photos"] = {k: len(v) for k, v in m.items() if isinstance(v, bytes)}
    kept.update({"status": STATUS_REVIEW, "info": "", "time": _now()})
    _data(state)["uploads"][u["user"]] = kept
    return {"Result": True, "Info": "提交成功"}


@server.tcp_port(UPLOAD_PORT)
def upload(sock, addr, state):
    sock.settimeout(60)
    buf = b""
    while True:
        try:
            m, _ = _unpack(buf, 0)
            break
        except _Short:
            chunk = sock.recv(65536)
            if not chunk:
                return
            buf += chunk
    if not isinstance(m, dict):
        reply = {"Result": False, "Info": "无效的数据包"}
    else:
        with state.lock:
            reply = _upload_request(state, m)
    shown = {k: (("<%d bytes>" % len(v)) if isinstance(v, bytes) else v) for k, v in m.items()} \
        if isinstance(m, dict) else m
    server.log("tcp %d upload %s -> %s" % (UPLOAD_PORT, server.short(str(shown)), reply))
    sock.sendall(_pack(reply))

