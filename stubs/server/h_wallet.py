"""
Part of the stand-in back end (server.py), standing in for the wallet servers of
phb.olpay.wallet.OLPay: http://pay.example/appsvr/wchysvr.aspx (SvrConfig.OLPay_URL_U),
paysvr.aspx (OLPay_URL_B), ddpaysvr.aspx (OLPay_URL_D), toolsvr.aspx (OLPay_URL_T), the QR
picture of a transfer-in order (qrcode.aspx) and the invoice upload
http://upload.example/appsvr/upfile.aspx.
A request is a POST whose body is the Base64 of a GB2312 JSON object; its "Act" names the call
and "SId" the wallet session that "login" hands out. Every answer is a JSON object with "result"
(1 = done) and "info", plus the keys the calling OLPay task reads.
The wallet answers unpaid: no payment service can be reached here, so recharge, payment,
transfer-in and withdrawal orders are recorded but never paid, and no money moves. Reading the
balance and the lists, the pay password, binding a card, the real-name check and the consigned
goods (WCHY) work on the in-memory state, seeded from seed_wallet.json.
"""

import base64
import binascii
import copy
import email.parser
import email.policy
import hashlib
import json
import re
import secrets
import time

import h_services
import server

PAY_HOST = "pay.example"
URL_U = "/appsvr/wchysvr.aspx"
URL_B = "/appsvr/paysvr.aspx"
URL_D = "/appsvr/ddpaysvr.aspx"
URL_T = "/appsvr/toolsvr.aspx"

# result codes the screens tell apart
R_OK = 1
R_FAIL = 0
R_SESSION = -1
R_PWD = 3           # pay password wrong
R_MONEY = 4         # not enough money
R_REALNAME = 5      # the wallet has no real name yet (the screens then open ui_OLPay_AuthIDCards)
R_UNPAID = 6        # the order was recorded, but no payment can be made here

MAX_EXTRACT = 2000000   # fen: one withdrawal is at most 20000 yuan (the app's hint says so)

ACTS = {}               # (path, Act) -> (func, needs a session)


def act(path, name, session=True):
    def deco(func):
        if (path, name) in ACTS:
            raise SystemExit("h_wallet: act %s %s registered twice" % (path, name))
        ACTS[(path, name)] = (func, session)
        return func
    return deco


def encode_pwd(pwd):
    """OLPay.EncodePwd: lower-case hex MD5 of the GB2312 bytes of "DLPW" + pwd + chr(0x1A)"""
    return hashlib.md5(("DLPW" + (pwd or "") + "\x1a").encode("gb2312")).hexdigest()


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def _int(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def _b64text(v):
    """Remarks travel as Base64 of GB2312 text (Base64.StrToBase64)"""
    if not v:
        return ""
    try:
        return base64.b64decode(v, validate=False).decode("gb2312", "replace")
    except (binascii.Error, ValueError):
        return v


def id_legal(no):
    """an 18-digit ID card number with its check character (GB 11643)"""
    if not no or not re.fullmatch(r"\d{17}[\dXx]", no):
        return False
    weights = (7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
    return "10X98765432"[sum(int(c) * w for c, w in zip(no, weights)) % 11] == no[17].upper()


# ------------------------------------------------------------------------------------------------
# State
# ------------------------------------------------------------------------------------------------

def data(state):
    d = state.data.get("olpay")
    if d is None:
        seed = state.seed
        d = {
            "wallets": copy.deepcopy(seed.get("olpay_wallets") or {}),
            "payments": copy.deepcopy(seed.get("olpay_payments") or []),
            "trans": copy.deepcopy(seed.get("olpay_trans") or []),
            "goods": copy.deepcopy(seed.get("olpay_goods") or []),
            "sessions": {},
            "seq": 0,
        }
        for w in d["wallets"].values():
            w["pay_pwd"] = encode_pwd(w["pay_pwd"]) if w.get("pay_pwd") else ""
        state.data["olpay"] = d
    return d


def wallet(state, name):
    return data(state)["wallets"].setdefault(name, {"pay_pwd": "", "balance": 0, "real_name": "",
                                                     "id_no": "", "cards": []})


def held(state, name):
    """the money of a payer's escrow transactions that are paid and not yet complete"""
    return sum(t["cny"] for t in data(state)["trans"] if t["payer"] == name and t["state"] == 2)


def new_no(state, prefix):
    d = data(state)
    d["seq"] += 1
    return "%s%s%05d" % (prefix, time.strftime("%Y%m%d"), d["seq"])


class Call:
    def __init__(self, state, p, user):
        self.state = state
        self.p = p
        self.user = user        # the session's user name (None for the calls without a session)

    def get(self, key, default=""):
        v = self.p.get(key)
        return default if v is None else v

    def wallet(self):
        return wallet(self.state, self.user)


def ok(info="", **extra):
    reply = {"result": R_OK, "info": info}
    reply.update(extra)
    return reply


def fail(code, msg):
    return {"result": code, "info": msg}


def _dispatch(req, path):
    try:
        text = base64.b64decode(req.body.strip(), validate=False).decode("gb2312", "replace")
        p = json.loads(text)
        if not isinstance(p, dict):
            raise ValueError("no object")
    except (binascii.Error, ValueError) as e:
        server.log("olpay BAD request %s: %s" % (path, e))
        return server.json_reply(fail(R_FAIL, "请求格式错误"), charset="utf-8")
    name = p.get("Act")
    entry = ACTS.get((path, name))
    if entry is None:
        server.log("UNKNOWN olpay %s Act=%s %s" % (path, name, server.short(p)))
        return server.json_reply(fail(R_FAIL, "不支持的请求：%s" % name), charset="utf-8")
    func, needs_session = entry
    st = req.state
    user = data(st)["sessions"].get(p.get("SId") or "")
    if needs_session and user is None:
        reply = fail(R_SESSION, "会话已失效，请重新登录钱包")
    else:
        reply = func(Call(st, p, user))
    server.log("olpay %s %s -> %s" % (name, server.short(p, 300), server.short(reply, 300)))
    return server.json_reply(reply, charset="utf-8")


for _path in (URL_U, URL_B, URL_D, URL_T):
    server.http(PAY_HOST, _path)(lambda req, _p=_path: _dispatch(req, _p))


# ------------------------------------------------------------------------------------------------
# Account (wchysvr.aspx)
# ------------------------------------------------------------------------------------------------

@act(URL_U, "login", session=False)
def login(c):
    name = c.get("UserName")
    u = c.state.user(name)
    if u is None or c.get("Pwd") != encode_pwd(u["password"]):
        return fail(R_FAIL, "用户名或密码错误")
    if c.get("UniKey") != u.get("ident"):
        return fail(R_FAIL, "用户标识不符")
    sid = secrets.token_hex(16)
    data(c.state)["sessions"][sid] = name
    w = wallet(c.state, name)
    hints = c.state.seed.get("olpay_hints") or {}
    return ok(sid, hint_payment=hints.get("payment", ""), rate=hints.get("rate", ""),
              isPayPwd=1 if w["pay_pwd"] else 0)


@act(URL_U, "loginout")
def logout(c):
    data(c.state)["sessions"].pop(c.get("SId"), None)
    return ok()


@act(URL_U, "account")
def account(c):
    w = c.wallet()
    return ok(w["balance"], account=w["balance"] - held(c.state, c.user))


@act(URL_U, "gUserInfo")
def user_info(c):
    u = c.state.user(c.get("UserName"))
    if u is None or (c.get("UniKey") and c.get("UniKey") != u.get("ident")):
        return fail(R_FAIL, "用户不存在")
    w = wallet(c.state, u["user"])
    return ok([{"UserName": u["user"], "RealName": w.get("real_name") or u.get("real_name", ""),
                "UniKey": u.get("ident", "")}])


def _order(state, no):
    d = data(state)
    for rec in d["payments"] + d["trans"]:
        if rec["no"] == no:
            return rec
    return None


@act(URL_U, "gPayState")
def pay_state(c):
    rec = _order(c.state, c.get("ONumber"))
    if rec is None:
        return fail(R_FAIL, "订单不存在")
    return ok(str(rec["state"]))


@act(URL_U, "gBankInfo")
def bank_info(c):
    return ok(c.wallet()["cards"])


def _put_card(w, card):
    """the new card becomes the first (the payout card); a card of the same number is replaced"""
    w["cards"] = [card] + [x for x in w["cards"] if x["BankNo"] != card["BankNo"]]


@act(URL_U, "uBankInfo")
def update_bank(c):
    w = c.wallet()
    no = c.get("BankNo").replace(" ", "")
    mobile = c.get("BankMobile")
    if not c.get("BankName"):
        return fail(R_FAIL, "请选择开户银行")
    if not re.fullmatch(r"\d{8,20}", no):
        return fail(R_FAIL, "银行卡号无效")
    if not re.fullmatch(r"1\d{10}", mobile):
        return fail(R_FAIL, "手机号码无效")
    card = {"BankName": c.get("BankName"), "BankNo": no, "BankMobile": mobile}
    if "BUserName" in c.p:
        # binding through ui_OLPay_BindingCard: the holder must be the wallet's owner
        holder, id_no = c.get("BUserName"), c.get("IDCardNo")
        if not id_legal(id_no):
            return fail(R_FAIL, "身份证号码无效")
        if w["real_name"] and (holder != w["real_name"] or id_no.upper() != w["id_no"].upper()):
            return fail(R_FAIL, "开户姓名或身份证号与钱包实名信息不符")
        card.update({"BankCode": c.get("BankCode"), "BankFullName": c.get("BankFullName"),
                     "CardType": c.get("CardType")})
    _put_card(w, card)
    return ok("绑定成功")


@act(URL_U, "uSnoCheck")
def realname(c):
    w = c.wallet()
    name, id_no = c.get("RealName").strip(), c.get("IDCardNo").strip().upper()
    if not name or len(name) > 20:
        return fail(R_FAIL, "真实姓名无效")
    if not id_legal(id_no):
        return fail(R_FAIL, "身份证号码无效")
    if w["real_name"] and (w["real_name"] != name or w["id_no"].upper() != id_no):
        return fail(R_FAIL, "钱包已实名认证，与提交的信息不符")
    w["real_name"], w["id_no"] = name, id_no
    return ok("认证成功")


@act(URL_U, "pPwd")
def pay_pwd(c):
    w = c.wallet()
    if w["pay_pwd"] and c.get("Pwd") != w["pay_pwd"]:
        return fail(R_PWD, "原支付密码错误")
    if not re.fullmatch(r"[0-9a-f]{32}", c.get("PwdNew")):
        return fail(R_FAIL, "新支付密码无效")
    w["pay_pwd"] = c.get("PwdNew")
    return ok("设置成功")


def _check_payer(c, cny):
    """the checks of every order that takes money from the session's wallet (None: passed)"""
    w = c.wallet()
    if not w["pay_pwd"]:
        return fail(R_PWD, "请先设置支付密码")
    if c.get("PayPwd") != w["pay_pwd"]:
        return fail(R_PWD, "支付密码错误")
    if not w["real_name"]:
        return fail(R_REALNAME, "请先完成实名认证")
    if cny <= 0:
        return fail(R_FAIL, "金额无效")
    return None


@act(URL_U, "payBank")
def pay_bank(c):
    cny = _int(c.get("Cny"))
    err = _check_payer(c, cny)
    if err:
        return err
    w = c.wallet()
    if not w["cards"]:
        return fail(R_FAIL, "请先绑定到账银行卡")
    if cny > MAX_EXTRACT:
        return fail(R_FAIL, "单笔提现金额不超过2万元")
    if cny > w["balance"] - held(c.state, c.user):
        return fail(R_MONEY, "可用余额不足")
    card = w["cards"][0]
    no = new_no(c.state, "P")
    data(c.state)["payments"].append({"no": no, "type": 2, "from": c.user, "to": "", "cny": cny,
                                      "remarks": "提现到%s(尾号%s)" % (card["BankName"], card["BankNo"][-4:]),
                                      "state": 1, "time": now()})
    return fail(R_UNPAID, "提现订单%s未能转出：银行通道不可用" % no)


@act(URL_U, "payMasget")
def transfer_in(c):
    cny = _int(c.get("Cny"))
    way = {"12": "支付宝", "13": "微信"}.get(str(c.get("PayType")))
    if way is None:
        return fail(R_FAIL, "不支持的周转方式")
    if cny < 5000:
        return fail(R_FAIL, "周转金额不能少于50元")
    if not c.wallet()["cards"]:
        return fail(R_FAIL, "请先绑定银行卡")
    no = new_no(c.state, "Z")
    data(c.state)["payments"].append({"no": no, "type": 3, "from": c.user, "to": c.user, "cny": cny,
                                      "remarks": "资金周转(%s)" % way, "state": 1, "time": now()})
    return ok(json.dumps({"qrCodeUrl": "http://pay.example/appsvr/qrcode.aspx?ONumber=" + no,
                          "orderNumber": no}))


@server.http(PAY_HOST, "/appsvr/qrcode.aspx")
def transfer_qr_code(req):
    """the QR picture of an unpaid transfer-in order: a plain square, as the payment service it
    would lead to can't be reached here"""
    rec = _order(req.state, req.params().get("ONumber"))
    if rec is None or rec.get("type") != 3 or rec["state"] != 1:
        return 404, b"Not Found", "text/plain"
    return 200, h_services._png(240, 240, (0x33, 0x33, 0x33)), "image/png"


# ------------------------------------------------------------------------------------------------
# Orders (paysvr.aspx)
# ------------------------------------------------------------------------------------------------

@act(URL_B, "recharge")
def recharge(c):
    cny = _int(c.get("Cny"))
    if cny <= 0 or cny > 1000000:
        return fail(R_FAIL, "充值金额无效")
    no = new_no(c.state, "R")
    data(c.state)["payments"].append({"no": no, "type": 1, "from": c.user, "to": c.user, "cny": cny,
                                      "remarks": "银联充值", "state": 1, "time": now()})
    # the order number is the TN the UnionPay plugin pays; the order stays unpaid
    return ok(no)


def _unpaid(c, no):
    """the answer for an order that now waits for its payment"""
    if _int(c.get("PayType")) == 2:
        # WeChat pay: the app hands the prepay id to WeChat, whose payment never arrives here
        return ok("wx" + no, payInterfaceId=str(_int(c.get("PaymenttypeId"), 13)))
    return fail(R_UNPAID, "订单%s未支付：无法完成扣款" % no)


@act(URL_B, "pay")
def pay(c):
    d = data(c.state)
    if c.get("TNumber"):
        t = next((x for x in d["trans"] if x["no"] == c.get("TNumber")), None)
        if t is None or t["payer"] != c.user:
            return fail(R_FAIL, "订单不存在")
        if t["state"] != 1:
            return fail(R_FAIL, "订单已付款")
        err = _check_payer(c, t["cny"])
        if err:
            return err
        if _int(c.get("PayType")) != 2 and t["cny"] > c.wallet()["balance"] - held(c.state, c.user):
            return fail(R_MONEY, "余额不足")
        return _unpaid(c, t["no"])
    cny = _int(c.get("Cny"))
    err = _check_payer(c, cny)
    if err:
        return err
    to = c.state.user(c.get("UserNameTo"))
    if to is None:
        return fail(R_FAIL, "收款人不存在")
    if to["user"] == c.user:
        return fail(R_FAIL, "不能向自己付款")
    if _int(c.get("PayType")) != 2 and cny > c.wallet()["balance"] - held(c.state, c.user):
        return fail(R_MONEY, "余额不足")
    no = new_no(c.state, "P")
    d["payments"].append({"no": no, "type": 5, "from": c.user, "to": to["user"], "cny": cny,
                          "remarks": _b64text(c.get("Remarks")), "state": 1, "time": now()})
    return _unpaid(c, no)


@act(URL_B, "trans")
def trans(c):
    cny = _int(c.get("Cny"))
    to = c.state.user(c.get("UserNameTo"))
    if to is None or (c.get("UniKeyTo") and c.get("UniKeyTo") != to.get("ident")):
        return fail(R_FAIL, "收款人不存在")
    if to["user"] == c.user:
        return fail(R_FAIL, "不能向自己付款")
    if cny <= 0:
        return fail(R_FAIL, "金额无效")
    d = data(c.state)
    for t in d["trans"]:
        if t["payer"] == c.user and t["msg_id"] == str(c.get("MsgId")) and t["state"] == 1:
            return ok(t["no"])
    no = new_no(c.state, "T")
    d["trans"].append({"no": no, "payer": c.user, "payee": to["user"], "cny": cny,
                       "msg_id": str(c.get("MsgId")), "msg_content": c.get("MsgContent"),
                       "msg_city": _int(c.get("MsgCityCode")), "remarks": c.get("Remarks"),
                       "state": 1, "time": now()})
    return ok(no)


@act(URL_B, "transCheck", session=False)
def trans_check(c):
    """0: no order for the message yet; 1: it is paid (dealt); 2: an unpaid order exists"""
    u = c.state.user_by("ident", c.get("UniKey"))
    found = [t for t in data(c.state)["trans"] if t["msg_id"] == str(c.get("MsgId"))]
    if any(t["state"] in (2, 3) for t in found):
        return {"result": 1, "info": "这条信息已经成交"}
    mine = [t for t in found if u is not None and t["payer"] == u["user"] and t["state"] == 1]
    if mine:
        return {"result": 2, "info": mine[0]["no"]}
    return {"result": 0, "info": ""}


def _carrier(c):
    """the user of UserName whose UniKey matches, or None"""
    u = c.state.user(c.get("UserName"))
    return u if u is not None and u.get("ident") == (c.get("UniKey") or c.get("UinKey")) else None


def _goods(state, gnumber):
    return next((g for g in data(state)["goods"] if g["GNumber"] == gnumber), None)


@act(URL_B, "upGoodsLng", session=False)
def goods_state(c):
    u = _carrier(c)
    g = _goods(c.state, c.get("GNumber"))
    if u is None or g is None or g.get("carrier") != u["user"]:
        return fail(R_FAIL, "订单不存在")
    typ = _int(c.get("Type"))
    if typ == 1 and (g["States"] < 6 or g["States"] == 8):
        g["States"] = 6
    elif typ == 2 and g["States"] == 6:
        g["States"] = 7
    else:
        return fail(R_FAIL, "订单当前状态不能变更")
    g.setdefault("track", []).append({"type": typ, "lnglat": c.get("TruckLngLat"),
                                      "addr": c.get("TruckAddr"), "time": now()})
    return ok()


@act(URL_B, "addGoodsAgree")
def goods_agree(c):
    g = _goods(c.state, c.get("GNumber"))
    if g is None:
        return fail(R_FAIL, "订单不存在")
    if g.get("Check") != 1:
        return fail(R_FAIL, "订单未审核，暂不能签订合同")
    if g.get("carrier") and g["carrier"] != c.user:
        return fail(R_FAIL, "订单已由其他司机承运")
    info = c.get("YSInfo", {})
    if not isinstance(info, dict) or not id_legal(info.get("YSSno")):
        return fail(R_FAIL, "身份证号码无效")
    if not re.fullmatch(r"1\d{10}", c.get("Tel")):
        return fail(R_FAIL, "手机号码无效")
    g["carrier"] = c.user
    g["States"] = max(g["States"], 4)
    g["agree"] = {"tel": c.get("Tel"), "device": c.get("DeviceNo"), "info": info, "time": now()}
    return ok()


# ------------------------------------------------------------------------------------------------
# Lists (ddpaysvr.aspx)
# ------------------------------------------------------------------------------------------------

def _in_range(rec_time, stime, etime):
    day = rec_time[:10]
    return (not stime or day >= stime) and (not etime or day <= etime)


def _page(items, c):
    size = max(1, _int(c.get("PSize"), 20))
    page = max(1, _int(c.get("PNo"), 1))
    return items[(page - 1) * size:page * size]


@act(URL_D, "oList")
def pay_list(c):
    typ, state = _int(c.get("Type")), _int(c.get("State"), 0xFF)
    rows = []
    for rec in data(c.state)["payments"]:
        if rec["type"] == 5:
            if c.user not in (rec["from"], rec["to"]):
                continue
            t = 5 if rec["from"] == c.user else 4
            other = rec["to"] if t == 5 else rec["from"]
        elif rec["from"] == c.user:
            t, other = rec["type"], ""
        else:
            continue
        if (typ and t != typ) or (state != 0xFF and rec["state"] != state):
            continue
        if not _in_range(rec["time"], c.get("STime"), c.get("ETime")):
            continue
        rows.append({"ONumber": rec["no"], "Type": t, "UserName": other, "Cny": rec["cny"],
                     "Remarks": rec["remarks"], "State": rec["state"], "AddTime": rec["time"]})
    rows.sort(key=lambda r: r["AddTime"], reverse=True)
    return ok("", total=len(rows), list=_page(rows, c))


@act(URL_D, "tList")
def trans_list(c):
    typ, state = _int(c.get("Type"), 1), _int(c.get("State"))
    rows = []
    for t in data(c.state)["trans"]:
        if c.user not in (t["payer"], t["payee"]):
            continue
        side = 5 if t["payer"] == c.user else 4
        if (typ in (4, 5) and side != typ) or (state and t["state"] != state):
            continue
        if not _in_range(t["time"], c.get("STime"), c.get("ETime")):
            continue
        rows.append({"TNumber": t["no"], "Type": side,
                     "UserName": t["payee"] if side == 5 else t["payer"], "Cny": t["cny"],
                     "MsgId": t["msg_id"], "MsgContent": t["msg_content"],
                     "MsgCityCode": t["msg_city"], "Remarks": t["remarks"], "State": t["state"],
                     "AddTime": t["time"]})
    rows.sort(key=lambda r: r["AddTime"], reverse=True)
    return ok("", total=len(rows), list=_page(rows, c))


GOODS_KEYS = ("GoodsId", "GNumber", "GoodsName", "GoodsWeight", "WCType", "FromCode", "ToCode",
              "Addr", "Tel", "UserNameOld", "PriceT", "PayState", "Check", "States", "AddTime")


def _goods_item(g):
    return {k: g.get(k) for k in GOODS_KEYS}


def _region_match(code, want):
    """want 0 matches every place; a province or city code matches the places inside it"""
    if not want:
        return True
    if want % 10000 == 0:
        return code // 10000 == want // 10000
    if want % 100 == 0:
        return code // 100 == want // 100
    return code == want


@act(URL_D, "gList", session=False)
def goods_list(c):
    goods = sorted(data(c.state)["goods"], key=lambda g: g["GoodsId"], reverse=True)
    if _int(c.get("Type")) == 4:
        # the goods the user carries (ui_OLPay_WCHY_List)
        u = _carrier(c)
        if u is None:
            return fail(R_FAIL, "用户标识不符")
        rows = [_goods_item(g) for g in goods if g.get("carrier") == u["user"]]
        return ok("", total=len(rows), list=rows)
    # the goods that wait for a carrier (ui_OLPay_WCHYMsg), newest first
    wtype, lo, hi = _int(c.get("WCType")), _int(c.get("GoodsWeightS")), _int(c.get("GoodsWeightM"))
    gid, stype = _int(c.get("GoodsId")), _int(c.get("SearchType"))
    rows = []
    for g in goods:
        if g.get("carrier") or g["States"] != 1:
            continue
        if not _region_match(g["FromCode"], _int(c.get("FromCode"))) \
                or not _region_match(g["ToCode"], _int(c.get("ToCode"))):
            continue
        if wtype and (g["WCType"] != wtype or not lo <= g["GoodsWeight"] <= hi):
            continue
        if (stype == 1 and g["GoodsId"] <= gid) or (stype == 2 and g["GoodsId"] >= gid):
            continue
        rows.append(_goods_item(g))
    return ok("", total=len(rows), list=rows[:max(1, _int(c.get("PSize"), 20))])


@act(URL_D, "goodsDetail", session=False)
def goods_detail(c):
    g = _goods(c.state, c.get("GNumber"))
    if g is None:
        return fail(R_FAIL, "订单不存在")
    return ok("", detail=json.dumps(_goods_item(g), ensure_ascii=False))


# ------------------------------------------------------------------------------------------------
# Tools (toolsvr.aspx) and the invoice upload
# ------------------------------------------------------------------------------------------------

def _short_name(s):
    s = (s or "").strip()
    return s[:-1] if len(s) > 2 and s[-1] in "省市" else s


@act(URL_T, "sBankCode", session=False)
def branches(c):
    """the branches of the card's bank in a city; "message" names the bank of the card number"""
    no = c.get("BankNo").replace(" ", "")
    bank = next((b for b in c.state.seed.get("olpay_bins") or [] if no.startswith(b["bin"])), None)
    if bank is None:
        return {"result": R_FAIL, "data": json.dumps({"total": "0", "rows": []})}
    prov, city = _short_name(c.get("ProvinceName")), _short_name(c.get("CityName"))
    rows = []
    for b in c.state.seed.get("olpay_branches") or []:
        if b["hbankname"] != bank["bank"] or c.get("Keyword") not in b["bank"]:
            continue
        if _short_name(b["province"]) != prov or _short_name(b["city"]) != city:
            continue
        rows.append({"accounttype": "1", "bank": b["bank"], "bankaccount": no,
                     "bankcardtype": "1", "bankcode": b["bankcode"], "hbankcode": b["hbankcode"],
                     "hbankname": b["hbankname"]})
    return {"result": R_OK, "message": bank["bank"],
            "data": json.dumps({"total": str(len(rows)), "rows": rows}, ensure_ascii=False)}


@server.http("upload.example", "/appsvr/upfile.aspx")
def upload_invoice(req):
    """the invoice photo of an order (OLPayWCHYFPObj: Gnumber, ExpressId, ExpressNo, FURece)"""
    ctype = req.headers.get("Content-Type") or ""
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + req.body)
    fields, picture = {}, None
    if msg.is_multipart():
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            body = part.get_payload(decode=True) or b""
            if part.get_filename():
                picture = body
            elif name:
                fields[name] = body.decode(part.get_content_charset() or "gb2312", "replace")
    g = _goods(req.state, fields.get("Gnumber"))
    if g is None:
        reply = fail(R_FAIL, "订单不存在")
    elif not g.get("carrier"):
        reply = fail(R_FAIL, "订单还没有承运人")
    elif not picture:
        reply = fail(R_FAIL, "没有收到发票图片")
    else:
        g["invoice"] = {"express_id": fields.get("ExpressId", ""),
                        "express_no": fields.get("ExpressNo", ""), "size": len(picture),
                        "time": now()}
        reply = ok("提交成功")
    server.log("invoice %s -> %s" % (server.short(fields), server.short(reply)))
    return server.json_reply(reply, charset="gb2312")
