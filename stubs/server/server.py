#!/usr/bin/env python3
"""
server.py - stands in for the app's back-end servers, which can't be had:
  * the MPC server behind the native client com.cyderia.mpc.MpClnt (libmpcv6). Its stand-in
    stubs/mpc/mpcstub.c forwards every network native as one JSON line
    {"fn":"<native name>","args":[...]} over a new TCP connection (port 7900) and returns the
    one-line JSON reply as it is;
  * the app server of the framed TCP/UDP protocol (nortador.frame.*, port 7890): 0x5688 request
    frames as MsgRequest.Save writes them, answered with MsgResponse frames;
  * the HTTP hosts *.example (port 80, plus whatever ports the handlers name, e.g. 6299),
    reached through a JVM hosts file (stubs/server/hosts) that maps them to 127.0.0.1.
Everything listens on 127.0.0.1 and keeps its state in memory, seeded from a small JSON file.

Start: python3 stubs/server/server.py [--seed stubs/server/seed.json]
It prints "stand-in server ready" once every port listens, one line per request it gets (with
the form of a POST), and "UNKNOWN ..." for every request no handler knows (answered as failed).
SIGTERM/SIGINT stop it.

This file holds the listeners, the framing and the dispatch. The handlers live in the modules
h_<area>.py beside it, all imported at start; they `import server` and register with:
  @server.mpc("<native name>", needs="login"|"connect"|None)   fn(call) -> reply dict
  @server.frame("<MsgRequestType name>" or number, session=True)  fn(req) -> (code, text)
  @server.http("<host>" or None for any, "/path", port=80)       fn(req) -> (status, body, type)
  @server.tcp_port(port)   fn(sock, addr, state)        owns the connection (raw TCP)
  @server.udp_port(port)   fn(data, addr, state) -> reply bytes or None (raw UDP)
"""

import argparse
import glob
import hashlib
import importlib
import json
import os
import re
import secrets
import signal
import socketserver
import struct
import sys
import threading
import time
import traceback
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
TREE = os.path.normpath(os.path.join(HERE, "..", ".."))
JAVA = os.path.join(TREE, "src", "main", "java")

HOST = "127.0.0.1"
MPC_PORT = 7900
FRAME_PORT = 7890
HTTP_PORT = 80

# ------------------------------------------------------------------------------------------------
# Logging: one line per request on stdout
# ------------------------------------------------------------------------------------------------

_log_lock = threading.Lock()


def log(line):
    line = str(line).replace("\r", "\\r").replace("\n", "\\n")
    with _log_lock:
        sys.stdout.write(line + "\n")
        sys.stdout.flush()


def short(value, limit=800):
    s = value if isinstance(value, str) else json.dumps(value, ensure_ascii=False)
    return s if len(s) <= limit else s[:limit] + "...(%d chars)" % len(s)


def _error_line(exc):
    tb = traceback.extract_tb(exc.__traceback__)
    where = "%s:%d" % (os.path.basename(tb[-1].filename), tb[-1].lineno) if tb else "?"
    return "%s: %s at %s" % (type(exc).__name__, exc, where)


# ------------------------------------------------------------------------------------------------
# Request types of the framed protocol: read from the app's own table, so both sides agree
# ------------------------------------------------------------------------------------------------

def _load_request_types():
    path = os.path.join(JAVA, "nortador", "frame", "cethet", "MsgRequestType.java")
    try:
        with open(path, encoding="utf-8") as f:
            text = f.read()
    except OSError as e:
        sys.exit("server.py: cannot read the request types from %s: %s" % (path, e))
    types = {name: int(num) for name, num in re.findall(r"\b(cs_\w+)\s*\(\s*(\d+)\s*\)", text)}
    # the fixed HTTP proxy types of nortador.frame.config.Config
    types["REQTypeHttpGetProxy"] = 0x69
    types["REQTypeHttpPostProxy"] = 0x6B
    return types


REQUEST_TYPES = _load_request_types()
TYPE_NAMES = {num: name for name, num in REQUEST_TYPES.items()}

# result codes (nortador.frame.MsgResponseCode)
RC_SVR_ERROR = -3
RC_SESSION_ERROR = -2
RC_ERROR = -1
RC_OK = 1
RC_USER_ERROR = 2

FRAME_MAGIC = 0x5688

# ------------------------------------------------------------------------------------------------
# Handler registry
# ------------------------------------------------------------------------------------------------

MPC = {}        # fn name -> (func, needs)
FRAME = {}      # request type number -> (func, session)
HTTP = {}       # (port, host or None, lower-case path) -> func
RAW_TCP = {}    # port -> func(sock, addr, state)
RAW_UDP = {}    # port -> func(data, addr, state) -> bytes or None


def _claim(table, key, func, what):
    if key in table:
        raise SystemExit("server.py: %s registered twice (%s)" % (what, func.__module__))
    table[key] = func


def mpc(fn, needs="login"):
    """
    Registers a handler for the MPC native `fn`. needs: None (always answered), "connect"
    (errcode -11 before Connect) or "login" (also errcode -21 while nobody is logged in).
    """
    if needs not in (None, "connect", "login"):
        raise ValueError(needs)

    def deco(func):
        _claim(MPC, fn, (func, needs), "mpc " + fn)
        return func
    return deco


def frame(rtype, session=True):
    """
    Registers a handler for a frame request type (a MsgRequestType name or a number). With
    session=True the password slot must hold the token of a session a login handed out
    (else code -2); with session=False it holds the password text.
    """
    num = REQUEST_TYPES.get(rtype) if isinstance(rtype, str) else int(rtype)
    if num is None:
        raise SystemExit("server.py: unknown request type %r" % (rtype,))

    def deco(func):
        _claim(FRAME, num, (func, session), "frame type %d" % num)
        return func
    return deco


def http(host, path, port=HTTP_PORT):
    """Registers a handler for http://host[:port]/path (host None: any host; path case-blind)."""
    key = (int(port), host.lower() if host else None, path.lower())

    def deco(func):
        _claim(HTTP, key, func, "http %s:%d%s" % (host, port, path))
        return func
    return deco


def tcp_port(port):
    """Registers func(sock, addr, state) for every connection to a raw TCP port."""
    def deco(func):
        _claim(RAW_TCP, int(port), func, "tcp port %d" % port)
        return func
    return deco


def udp_port(port):
    """Registers func(data, addr, state) -> reply bytes or None for a raw UDP port."""
    def deco(func):
        _claim(RAW_UDP, int(port), func, "udp port %d" % port)
        return func
    return deco


# ------------------------------------------------------------------------------------------------
# State (in memory; handlers run one at a time under state.lock)
# ------------------------------------------------------------------------------------------------

class State:
    def __init__(self, seed):
        self.lock = threading.RLock()
        self.seed = seed
        self.agent_tel = seed.get("agent_tel", "")
        self.users = {}
        for u in seed.get("users", []):
            self.users[u["user"]] = dict(u)
        # the MPC client keeps no connection between calls: its "connection" is the time from
        # Connect to Disconnect, and its login the last successful JniUsrLogin in that time
        self.mpc_connected = False
        self.mpc_user = None
        self.logins = {}        # user name -> {"mpc": {...} or None, "sessions": set(), ...}
        self.sessions = {}      # session key -> {"user", "time", "last"}
        self.data = {}          # room for handler modules: state.data.setdefault("x", ...)

    def user(self, name):
        return self.users.get(name) if name else None

    def user_by(self, field, value):
        for u in self.users.values():
            if u.get(field) == value:
                return u
        return None

    def agent_tel_of(self, u):
        """the agent tel of a user's seed record (the seed's agent_tel when it has none)"""
        return (u or {}).get("agent_tel") or self.agent_tel

    def login_of(self, name):
        return self.logins.setdefault(name, {"mpc": None, "sessions": set()})

    def new_session(self, name):
        key = secrets.token_hex(16)
        now = time.time()
        self.sessions[key] = {"user": name, "time": now, "last": now}
        self.login_of(name)["sessions"].add(key)
        return key

    def end_session(self, key):
        s = self.sessions.pop(key, None)
        if s is not None:
            self.login_of(s["user"])["sessions"].discard(key)
        return s

    def find_session(self, token, req_time, user):
        """the session whose token for req_time is `token` (SessionHelper.CalSessionByte)"""
        if token is None or len(token) != 16:
            return None
        for key, s in self.sessions.items():
            if user and s["user"] != user:
                continue
            if session_token(key, req_time) == token:
                return key
        return None


STATE = None


def session_token(key, req_time):
    """MD5( MD5(GB2312 bytes of the session key) ++ ASCII decimal of the request time )"""
    inner = hashlib.md5(key.encode("gb2312", "replace")).digest()
    return hashlib.md5(inner + str(req_time).encode("ascii")).digest()


# ------------------------------------------------------------------------------------------------
# MPC JSON-line port
# ------------------------------------------------------------------------------------------------

class MpcCall:
    def __init__(self, fn, args, state, local_addr):
        self.fn = fn
        self.args = args
        self.state = state
        self.local_addr = local_addr
        self.user = state.user(state.mpc_user)      # the logged-in user's seed record, or None

    def arg(self, i, default=None):
        return self.args[i] if i < len(self.args) and self.args[i] is not None else default


def mpc_fail(errcode, errmsg):
    return {"success": 0, "errcode": errcode, "errmsg": errmsg}


def dispatch_mpc(line, local_addr):
    try:
        msg = json.loads(line.decode("utf-8"))
        fn = msg["fn"]
        args = msg.get("args") or []
        if not isinstance(fn, str) or not isinstance(args, list):
            raise ValueError("fn/args")
    except Exception:
        reply = mpc_fail(-14, "请求格式错误")
        log("mpc BAD %s -> %s" % (short(line.decode("utf-8", "replace")), short(reply)))
        return reply
    entry = MPC.get(fn)
    if entry is None:
        log("UNKNOWN mpc %s %s" % (fn, short(args)))
        return mpc_fail(-14, "服务器不支持的请求：" + fn)
    func, needs = entry
    with STATE.lock:
        if needs is not None and not STATE.mpc_connected:
            reply = mpc_fail(-11, "未连接服务器")
        elif needs == "login" and STATE.mpc_user is None:
            reply = mpc_fail(-21, "请先登录")
        else:
            try:
                reply = func(MpcCall(fn, args, STATE, local_addr))
            except Exception as e:
                log("ERROR mpc %s: %s" % (fn, _error_line(e)))
                reply = mpc_fail(-14, "服务器内部错误")
    log("mpc %s %s -> %s" % (fn, short(args), short(reply)))
    return reply


class MpcHandler(socketserver.StreamRequestHandler):
    timeout = 30

    def handle(self):
        try:
            line = self.rfile.readline(16 * 1024 * 1024)
        except OSError:
            return
        if not line.strip():
            return
        reply = dispatch_mpc(line, self.connection.getsockname()[0])
        data = json.dumps(reply, ensure_ascii=False, separators=(",", ":")).encode("utf-8")
        try:
            self.wfile.write(data + b"\n")
        except OSError:
            pass


# ------------------------------------------------------------------------------------------------
# The framed protocol (0x5688; little-endian; strings GB2312)
# ------------------------------------------------------------------------------------------------

class Incomplete(Exception):
    pass


class BadFrame(Exception):
    pass


class _Reader:
    def __init__(self, buf):
        self.buf = buf
        self.pos = 0

    def take(self, n):
        if n < 0:
            raise BadFrame("negative length")
        if self.pos + n > len(self.buf):
            raise Incomplete()
        b = self.buf[self.pos:self.pos + n]
        self.pos += n
        return b

    def u8(self):
        return self.take(1)[0]

    def u16(self):
        return struct.unpack("<H", self.take(2))[0]

    def i32(self):
        return struct.unpack("<i", self.take(4))[0]


def _int32(v):
    v &= 0xFFFFFFFF
    return v - 0x100000000 if v & 0x80000000 else v


class FrameRequest:
    """A request as MsgRequest.Save writes it."""

    def __init__(self):
        self.time = 0
        self.user = ""
        self.user_bytes = b""
        self.slot = b""             # the password text (GB2312) or the 16-byte session token
        self.type = 0
        self.devtype = 0
        self.zlib = False
        self.param_bytes = b""
        self.param = ""
        self.verify = 0
        self.transport = "tcp"
        self.peer = None
        self.state = None
        self.session = None         # session key, for session requests
        self.session_user = None    # the seed record of the session's user

    @property
    def type_name(self):
        return TYPE_NAMES.get(self.type, "type")

    @property
    def password(self):
        return self.slot.decode("gb2312", "replace")

    def json_param(self):
        """the param as a JSON object ({} when it is none)"""
        try:
            v = json.loads(self.param) if self.param else {}
        except ValueError:
            return {}
        return v if isinstance(v, dict) else {}

    def calc_verify(self):
        """MsgRequest.CalVerifyCode: time + type + every byte of user, password/token, param"""
        return _int32(self.time + self.type + sum(self.user_bytes) + sum(self.slot)
                      + sum(self.param_bytes))


def parse_frame(buf):
    """(FrameRequest, bytes used); raises Incomplete or BadFrame"""
    r = _Reader(buf)
    if r.u16() != FRAME_MAGIC:
        raise BadFrame("no 0x5688 header")
    req = FrameRequest()
    req.time = r.i32()
    req.user_bytes = r.take(r.u16())
    req.user = req.user_bytes.decode("gb2312", "replace")
    req.slot = r.take(r.u16())
    req.type = r.i32()
    dev = r.u8()
    req.devtype = dev - 256 if dev > 127 else dev
    req.zlib = r.u8() != 0
    if r.u8() != 1:
        raise BadFrame("param is no TextEx")
    n = r.i32()
    if n > 64 * 1024 * 1024:
        raise BadFrame("param too long")
    raw = r.take(n)
    if req.zlib:
        try:
            raw = zlib.decompress(raw)
        except zlib.error as e:
            raise BadFrame("zlib: %s" % e)
    req.param_bytes = raw
    req.param = raw.decode("gb2312", "replace")
    req.verify = r.i32()
    return req, r.pos


def build_response(code, body):
    """MsgResponse: u16 0x5688, i32 code, u8 zlib (0), i32 length, GB2312 bytes"""
    return struct.pack("<HiBi", FRAME_MAGIC, code, 0, len(body)) + body


def _local_unix_now():
    # PascalDateTime.encodeToUnix: seconds since 1970 counted in the local time zone
    now = time.time()
    return int(now + time.localtime(now).tm_gmtoff)


def dispatch_frame(req):
    where = "frame %s %s(%d) user=%s" % (req.transport, req.type_name, req.type, req.user)
    if req.calc_verify() != req.verify or abs(_local_unix_now() - req.time) > 24 * 3600:
        code, text = RC_ERROR, "请求校验失败"
        log("%s BAD verify code %d (computed %d) or time %d -> %d"
            % (where, req.verify, req.calc_verify(), req.time, code))
        return build_response(code, text.encode("gb2312"))
    entry = FRAME.get(req.type)
    if entry is None:
        log("UNKNOWN %s param=%s" % (where, short(req.param)))
        return build_response(RC_ERROR, "不支持的请求".encode("gb2312"))
    func, needs_session = entry
    with STATE.lock:
        req.state = STATE
        if needs_session:
            req.session = STATE.find_session(req.slot, req.time, req.user)
            if req.session is not None:
                s = STATE.sessions[req.session]
                s["last"] = time.time()
                req.session_user = STATE.user(s["user"])
        if needs_session and req.session is None:
            result = (RC_SESSION_ERROR, "会话无效，请重新登录")
        else:
            try:
                result = func(req)
            except Exception as e:
                log("ERROR %s: %s" % (where, _error_line(e)))
                result = (RC_SVR_ERROR, "服务器内部错误")
    code, body = result if isinstance(result, tuple) else (RC_OK, result)
    if body is None:
        body = b""
    elif isinstance(body, str):
        body = body.encode("gb2312", "replace")
    log("%s param=%s -> %d %s" % (where, short(req.param), code,
                                   short(body.decode("gb2312", "replace"))))
    return build_response(code, body)


class FrameTcpHandler(socketserver.BaseRequestHandler):
    """one request per connection (PtTCPRequestObj); further requests are answered too"""

    def handle(self):
        sock = self.request
        sock.settimeout(60)
        buf = b""
        while True:
            try:
                req, used = parse_frame(buf)
            except Incomplete:
                try:
                    chunk = sock.recv(65536)
                except OSError:
                    return
                if not chunk:
                    if buf:
                        log("frame tcp BAD truncated request (%d bytes)" % len(buf))
                    return
                buf += chunk
                continue
            except BadFrame as e:
                log("frame tcp BAD %s" % e)
                try:
                    sock.sendall(build_response(RC_ERROR, "请求格式错误".encode("gb2312")))
                except OSError:
                    pass
                return
            buf = buf[used:]
            req.transport = "tcp"
            req.peer = self.client_address
            try:
                sock.sendall(dispatch_frame(req))
            except OSError:
                return


class FrameUdpHandler(socketserver.BaseRequestHandler):
    """one datagram in, one out (PtUDPRequestObj reads at most 4096 bytes)"""

    def handle(self):
        data, sock = self.request
        try:
            req, _ = parse_frame(data)
        except (Incomplete, BadFrame) as e:
            log("frame udp BAD %s" % (e or "truncated request"))
            sock.sendto(build_response(RC_ERROR, "请求格式错误".encode("gb2312")),
                        self.client_address)
            return
        req.transport = "udp"
        req.peer = self.client_address
        reply = dispatch_frame(req)
        if len(reply) > 4096:
            log("frame udp WARNING reply of %d bytes is more than the client reads" % len(reply))
        sock.sendto(reply, self.client_address)


# ------------------------------------------------------------------------------------------------
# HTTP
# ------------------------------------------------------------------------------------------------

class HttpRequest:
    def __init__(self, method, host, port, path, query, headers, body, state):
        self.method = method
        self.host = host
        self.port = port
        self.path = path
        self.query = query          # the raw query string
        self.headers = headers
        self.body = body
        self.state = state

    def params(self, charset="gb2312"):
        """query (and form body) parameters, first value each, decoded with charset"""
        out = {}
        sources = [self.query]
        ctype = self.headers.get("Content-Type") or ""
        if self.body and "application/x-www-form-urlencoded" in ctype:
            sources.append(self.body.decode("latin-1"))
        for src in sources:
            for k, v in parse_qs(src, keep_blank_values=True, encoding=charset,
                                 errors="replace").items():
                out.setdefault(k, v[0])
        return out


def text_reply(text, charset="gb2312", ctype="text/html"):
    return 200, text.encode(charset, "replace"), "%s; charset=%s" % (ctype, charset)


def json_reply(obj, charset="gb2312"):
    return text_reply(json.dumps(obj, ensure_ascii=False, separators=(",", ":")), charset,
                      "text/html")


class HttpHandler(BaseHTTPRequestHandler):
    server_version = "stand-in"
    sys_version = ""
    protocol_version = "HTTP/1.0"

    def log_message(self, fmt, *args):
        pass

    def _serve(self, send_body=True):
        port = self.server.server_address[1]
        host = (self.headers.get("Host") or "").strip().lower()
        if host.startswith("["):
            host = host[1:host.find("]")] if "]" in host else host
        elif ":" in host:
            host = host.split(":", 1)[0]
        u = urlsplit(self.path)
        path = u.path or "/"
        if u.netloc and not host:
            host = u.hostname or ""
        n = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(n) if n > 0 else b""
        where = "http %s %s:%d%s%s" % (self.command, host, port, path,
                                       "?" + u.query if u.query else "")
        if body and "x-www-form-urlencoded" in (self.headers.get("Content-Type") or ""):
            where += " " + short(body.decode("latin-1"))
        func = HTTP.get((port, host, path.lower())) or HTTP.get((port, None, path.lower()))
        if func is None:
            log("UNKNOWN " + where)
            status, data, ctype = 404, "Not Found".encode("ascii"), "text/plain"
        else:
            req = HttpRequest(self.command, host, port, path, u.query, self.headers, body, STATE)
            with STATE.lock:
                try:
                    result = func(req)
                except Exception as e:
                    log("ERROR %s: %s" % (where, _error_line(e)))
                    result = (500, b"Internal Server Error", "text/plain")
            if isinstance(result, (bytes, str)):
                result = (200, result, "text/html; charset=gb2312")
            status, data, ctype = result
            if isinstance(data, str):
                data = data.encode("gb2312", "replace")
            log("%s -> %d %s (%d bytes)" % (where, status, ctype, len(data)))
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Connection", "close")
        self.end_headers()
        if send_body:
            self.wfile.write(data)

    def do_GET(self):
        self._serve()

    def do_POST(self):
        self._serve()

    def do_HEAD(self):
        self._serve(send_body=False)


# ------------------------------------------------------------------------------------------------
# Raw ports registered by handlers
# ------------------------------------------------------------------------------------------------

class RawTcpHandler(socketserver.BaseRequestHandler):
    def handle(self):
        port = self.server.server_address[1]
        try:
            RAW_TCP[port](self.request, self.client_address, STATE)
        except Exception as e:
            log("ERROR tcp port %d: %s" % (port, _error_line(e)))


class RawUdpHandler(socketserver.BaseRequestHandler):
    def handle(self):
        data, sock = self.request
        port = self.server.server_address[1]
        try:
            reply = RAW_UDP[port](data, self.client_address, STATE)
        except Exception as e:
            log("ERROR udp port %d: %s" % (port, _error_line(e)))
            return
        if reply:
            sock.sendto(reply, self.client_address)


# ------------------------------------------------------------------------------------------------
# Start and stop
# ------------------------------------------------------------------------------------------------

class _TcpServer(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True
    request_queue_size = 64


class _UdpServer(socketserver.ThreadingUDPServer):
    allow_reuse_address = False     # a second instance must fail, not share the port
    daemon_threads = True


class _HttpServer(ThreadingHTTPServer):
    allow_reuse_address = True
    daemon_threads = True
    request_queue_size = 64


def load_handlers():
    sys.dont_write_bytecode = True     # no __pycache__ in the tree
    # the handler modules `import server`: let them find this module, also when it runs as main
    sys.modules.setdefault("server", sys.modules[__name__])
    if HERE not in sys.path:
        sys.path.insert(0, HERE)
    for path in sorted(glob.glob(os.path.join(HERE, "h_*.py"))):
        importlib.import_module(os.path.splitext(os.path.basename(path))[0])


def main():
    global STATE
    ap = argparse.ArgumentParser(description="stand-in back end on 127.0.0.1")
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"),
                    help="seed data file (JSON)")
    opts = ap.parse_args()
    # the seed file, plus the top-level keys of every seed_<area>.json beside it
    paths = [opts.seed] + sorted(glob.glob(os.path.join(os.path.dirname(opts.seed), "seed_*.json")))
    seed = {}
    for path in paths:
        try:
            with open(path, encoding="utf-8") as f:
                part = json.load(f)
        except (OSError, ValueError) as e:
            sys.exit("server.py: cannot read the seed %s: %s" % (path, e))
        clash = (set(part) & set(seed)) - {"_doc", "_about"}
        if clash:
            sys.exit("server.py: %s repeats the seed keys %s" % (path, sorted(clash)))
        seed.update(part)
    STATE = State(seed)
    load_handlers()

    plan = [("mpc tcp", _TcpServer, MPC_PORT, MpcHandler),
            ("frame tcp", _TcpServer, FRAME_PORT, FrameTcpHandler),
            ("frame udp", _UdpServer, FRAME_PORT, FrameUdpHandler)]
    for port in sorted({HTTP_PORT} | {k[0] for k in HTTP}):
        plan.append(("http", _HttpServer, port, HttpHandler))
    for port in sorted(RAW_TCP):
        plan.append(("tcp", _TcpServer, port, RawTcpHandler))
    for port in sorted(RAW_UDP):
        plan.append(("udp", _UdpServer, port, RawUdpHandler))

    servers = []
    for what, cls, port, handler in plan:
        try:
            servers.append(cls((HOST, port), handler))
        except OSError as e:
            for s in servers:
                s.server_close()
            sys.exit("server.py: cannot listen on %s %s:%d: %s" % (what, HOST, port, e))
    for s in servers:
        threading.Thread(target=s.serve_forever, kwargs={"poll_interval": 0.2},
                         daemon=True).start()

    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    log("stand-in server ready")
    while not stop.wait(0.5):
        pass
    stoppers = [threading.Thread(target=s.shutdown) for s in servers]
    for t in stoppers:
        t.start()
    for t in stoppers:
        t.join()
    for s in servers:
        s.server_close()
    log("stand-in server stopped")


if __name__ == "__main__":
    main()
