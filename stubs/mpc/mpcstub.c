/*
 * mpcstub.c - stands in for the native libraries libmpcv6.so and libmpcv6lite.so behind
 * com.cyderia.mpc.MpClnt and com.cyderia.mpc.MpClntLite (the MPC client libraries, which
 * can't be had). Built by build.sh for the machine's own architecture; plain C, no
 * arch-specific code.
 *
 * - Place lookups are answered from the region table below (the same places as
 *   the app's citydata.data and ydt.citydata.data). "loc" values are encoded ids
 *   (prov<<16)|(city<<8)|county of the 2-digit parts of the GB/T 2260 code; "site" values are
 *   YDT site ids (province 1000xx, city = first four digits of its code, counties have none).
 * - Every network native of MpClnt is sent as one line
 *       {"fn":"<native name>","args":[...]}\n
 *   (args in declaration order; strings as JSON-escaped UTF-8, int[] as JSON arrays, null as
 *   null) over a new TCP connection to the stand-in MPC server at the address Connect was last
 *   given ("host" or "host:port"; empty/null host -> 127.0.0.1, no port -> 7900). The server's
 *   one-line reply is returned as it is. When the server can't be reached the answer is
 *   {"success":0,"errcode":-13,...}; when it breaks off without a reply, errcode -14.
 *   Before the first Connect the address is 127.0.0.1:7900. No connection is held between
 *   calls: the client's session stands for it. The "sid" that the replies of Connect,
 *   ConnectPart and JniUsrLogin hand out is kept and sent with every later call
 *   ({"fn":...,"sid":"<sid>","args":[...]}), so the server answers each process (each app)
 *   as its own login. Disconnect tells the server, forgets the session, keeps the address
 *   and returns {"success":1}, as Init does.
 *
 * Built once as libmpcv6.so (the natives of both classes) and once with -DMPC_LITE as
 * libmpcv6lite.so (the MpClntLite natives only). The JVM looks a native up in every library
 * of the class loader, in no fixed order, so the stateful MpClnt natives (server address)
 * must exist in one library only.
 * Only the natives that a reachable caller uses are exported; JNI binds lazily, so the
 * others are never looked up.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <math.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

/* ------------------------------------------------------------------------------------------ */
/* Region table                                                                              */
/* ------------------------------------------------------------------------------------------ */

struct region {
	int code;		/* GB/T 2260 six-digit code */
	const char *name;
	int site;		/* YDT site id, 0 for counties */
	const char *sitename;	/* site name where it differs from name, else NULL */
	double lat, lng;
};

static const struct region regions[] = {
	{ 110000, "北京市",   100011, "北京",   39.9042, 116.4074 },
	{ 110100, "北京市",   1101,   "北京", 39.9042, 116.4074 },
	{ 110101, "东城区",   0,      NULL,   39.9288, 116.4163 },
	{ 110105, "朝阳区",   0,      NULL,   39.9219, 116.4436 },
	{ 110108, "海淀区",   0,      NULL,   39.9593, 116.2981 },
	{ 310000, "上海市",   100031, "上海",   31.2304, 121.4737 },
	{ 310100, "上海市",   3101,   "上海", 31.2304, 121.4737 },
	{ 310101, "黄浦区",   0,      NULL,   31.2317, 121.4846 },
	{ 310115, "浦东新区", 0,      NULL,   31.2213, 121.5447 },
	{ 130000, "河北省",   100013, "河北",   38.0428, 114.5149 },
	{ 130100, "石家庄市", 1301,   NULL,   38.0428, 114.5149 },
	{ 130102, "长安区",   0,      NULL,   38.0367, 114.5393 },
	{ 131000, "廊坊市",   1310,   NULL,   39.5380, 116.6838 },
	{ 131002, "安次区",   0,      NULL,   39.5204, 116.6945 },
	{ 131003, "广阳区",   0,      NULL,   39.5228, 116.7105 },
	{ 370000, "山东省",   100037, "山东",   36.6512, 117.1201 },
	{ 370100, "济南市",   3701,   NULL,   36.6512, 117.1201 },
	{ 370102, "历下区",   0,      NULL,   36.6664, 117.0768 },
	{ 370200, "青岛市",   3702,   NULL,   36.0671, 120.3826 },
	{ 370202, "市南区",   0,      NULL,   36.0707, 120.4120 },
	{ 410000, "河南省",   100041, "河南",   34.7466, 113.6254 },
	{ 410100, "郑州市",   4101,   NULL,   34.7466, 113.6254 },
	{ 410102, "中原区",   0,      NULL,   34.7485, 113.6133 },
	{ 410105, "金水区",   0,      NULL,   34.8003, 113.6605 },
	{ 410122, "中牟县",   0,      NULL,   34.7189, 113.9762 },
	{ 410300, "洛阳市",   4103,   NULL,   34.6197, 112.4540 },
	{ 410302, "老城区",   0,      NULL,   34.6836, 112.4695 },
	{ 410311, "洛龙区",   0,      NULL,   34.6196, 112.4640 },
	{ 411000, "许昌市",   4110,   NULL,   34.0357, 113.8523 },
	{ 411002, "魏都区",   0,      NULL,   34.0254, 113.8227 },
	{ 440000, "广东省",   100044, "广东",   23.1291, 113.2644 },
	{ 440100, "广州市",   4401,   NULL,   23.1291, 113.2644 },
	{ 440103, "荔湾区",   0,      NULL,   23.1259, 113.2442 },
	{ 440106, "天河区",   0,      NULL,   23.1246, 113.3612 },
	{ 440300, "深圳市",   4403,   NULL,   22.5431, 114.0579 },
	{ 440304, "福田区",   0,      NULL,   22.5410, 114.0500 },
	{ 520000, "贵州省",   100052, "贵州",   26.6470, 106.6302 },
	{ 520100, "贵阳市",   5201,   NULL,   26.6470, 106.6302 },
	{ 520102, "南明区",   0,      NULL,   26.5682, 106.7145 },
};

#define REGION_COUNT ((int)(sizeof(regions) / sizeof(regions[0])))

/* GetNear: places of the same level within this distance */
#define NEAR_KM 300.0
/* PosToLoc: the search radius is never smaller than this (one point per county is coarse) */
#define POS_MIN_KM 50.0

/* 1 province, 2 city, 3 county */
static int level_of(int code)
{
	if (code % 10000 == 0)
		return 1;
	if (code % 100 == 0)
		return 2;
	return 3;
}

static int parent_code(int code)
{
	switch (level_of(code)) {
	case 3:
		return code - code % 100;
	case 2:
		return code - code % 10000;
	default:
		return 0;
	}
}

static int encode_loc(int code)
{
	return ((code / 10000) << 16) | (((code / 100) % 100) << 8) | (code % 100);
}

static const struct region *find_code(int code)
{
	int i;
	for (i = 0; i < REGION_COUNT; i++)
		if (regions[i].code == code)
			return &regions[i];
	return NULL;
}

/* encoded loc -> table entry, NULL for 0, malformed or unknown ids */
static const struct region *find_loc(int loc)
{
	int p, c, k;
	if (loc <= 0 || (loc & ~0xFFFFFF) != 0)
		return NULL;
	p = (loc >> 16) & 0xFF;
	c = (loc >> 8) & 0xFF;
	k = loc & 0xFF;
	if (p > 99 || c > 99 || k > 99)
		return NULL;
	return find_code(p * 10000 + c * 100 + k);
}

static const struct region *find_site(int site)
{
	int i;
	if (site <= 0)
		return NULL;
	for (i = 0; i < REGION_COUNT; i++)
		if (regions[i].site == site)
			return &regions[i];
	return NULL;
}

static double dist_km(double lat1, double lng1, double lat2, double lng2)
{
	const double rad = 3.14159265358979323846 / 180.0;
	double dlat = (lat2 - lat1) * rad, dlng = (lng2 - lng1) * rad;
	double a = sin(dlat / 2) * sin(dlat / 2)
		+ cos(lat1 * rad) * cos(lat2 * rad) * sin(dlng / 2) * sin(dlng / 2);
	return 2.0 * 6371.0 * atan2(sqrt(a), sqrt(1.0 - a));
}

/* ------------------------------------------------------------------------------------------ */
/* String building                                                                           */
/* ------------------------------------------------------------------------------------------ */

struct sbuf {
	char *p;
	size_t n, cap;
	int oom;
};

static void sb_grow(struct sbuf *b, size_t more)
{
	size_t cap;
	char *np;
	if (b->oom || b->n + more + 1 <= b->cap)
		return;
	cap = b->cap ? b->cap : 256;
	while (cap < b->n + more + 1)
		cap *= 2;
	np = realloc(b->p, cap);
	if (np == NULL) {
		b->oom = 1;
		return;
	}
	b->p = np;
	b->cap = cap;
}

static void sb_putn(struct sbuf *b, const char *s, size_t len)
{
	sb_grow(b, len);
	if (b->oom)
		return;
	memcpy(b->p + b->n, s, len);
	b->n += len;
	b->p[b->n] = 0;
}

static void sb_puts(struct sbuf *b, const char *s)
{
	sb_putn(b, s, strlen(s));
}

static void sb_printf(struct sbuf *b, const char *fmt, ...)
{
	int len;
	va_list ap;
	va_start(ap, fmt);
	len = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	if (len <= 0)
		return;
	sb_grow(b, (size_t)len);
	if (b->oom)
		return;
	va_start(ap, fmt);
	vsnprintf(b->p + b->n, (size_t)len + 1, fmt, ap);
	va_end(ap);
	b->n += (size_t)len;
}

/* a table string as a Java string (the table is BMP-only, so UTF-8 = modified UTF-8) */
static jstring sb_to_jstring(JNIEnv *env, struct sbuf *b)
{
	jstring s = NULL;
	if (!b->oom)
		s = (*env)->NewStringUTF(env, b->p ? b->p : "");
	free(b->p);
	return s;
}

/* ------------------------------------------------------------------------------------------ */
/* Lookups                                                                                   */
/* ------------------------------------------------------------------------------------------ */

/* full name: province + city + county ("河南省郑州市金水区", "北京市朝阳区") */
static void put_full_name(struct sbuf *b, const struct region *r)
{
	const struct region *city = NULL, *prov;
	int lv = level_of(r->code);
	if (lv == 3)
		city = find_code(parent_code(r->code));
	else if (lv == 2)
		city = r;
	prov = find_code(r->code - r->code % 10000);
	if (prov != NULL)
		sb_puts(b, prov->name);
	if (city != NULL && (prov == NULL || strcmp(city->name, prov->name) != 0))
		sb_puts(b, city->name);
	if (lv == 3)
		sb_puts(b, r->name);
}

/*
 * children of a loc (loc <= 0: the provinces); never the node itself. A province is named by
 * its short name (its site name), as CityData and getAddresEx add "省" or "市" to it.
 */
static jstring lookup_get_loc(JNIEnv *env, jint loc)
{
	struct sbuf b = { 0 };
	int i, first = 1, parent = 0;
	if (loc > 0) {
		const struct region *r = find_loc(loc);
		/* a county, or an unknown id, has no children */
		parent = (r != NULL && level_of(r->code) < 3) ? r->code : -1;
	}
	sb_puts(&b, "{\"success\":1,\"items\":[");
	for (i = 0; parent >= 0 && i < REGION_COUNT; i++) {
		const struct region *r = &regions[i];
		int enc = encode_loc(r->code);
		if (parent_code(r->code) != parent || r->code == parent)
			continue;
		if (!first)
			sb_puts(&b, ",");
		first = 0;
		sb_printf(&b, "{\"id\":%d,\"name\":\"%s\",\"fullName\":\"", enc,
			level_of(r->code) == 1 ? r->sitename : r->name);
		put_full_name(&b, r);
		sb_printf(&b, "\",\"site\":%d,\"iscity\":%d,\"loc\":%d}", r->site,
			level_of(r->code) == 2 ? 1 : 0, enc);
	}
	sb_puts(&b, "]}");
	return sb_to_jstring(env, &b);
}

/*
 * Display names (bShowProv is a mode):
 *   0  full name with the province        "河南省郑州市金水区", "北京市朝阳区", "河南省"
 *   1  the place's own name                "金水区", "郑州市", "北京市", "河南省"
 *   2  the own name without its suffix     "金水", "郑州", "北京", "河南"
 *      (省/市/区/县 dropped from names longer than two characters)
 *   3  city and county, no province        "郑州市金水区", "北京市朝阳区", "郑州市", "河南省"
 * Other modes are read as 0. Loc 0 is the whole country ("全国"); an unknown loc gives "".
 * A loc that is no encoded id is read as a 6-digit code (YxdSelectCity gives those, e.g.
 * ui_Set_Car_State's directions).
 */
static jstring lookup_loc_name(JNIEnv *env, jint loc, jint mode)
{
	struct sbuf b = { 0 };
	const struct region *r = find_loc(loc);
	if (r == NULL)
		r = find_code(loc);
	if (loc == 0) {
		sb_puts(&b, "全国");
	} else if (r != NULL) {
		const char *name;
		size_t len;
		switch (mode) {
		case 1:
			sb_puts(&b, r->name);
			break;
		case 2:
			name = r->name;
			len = strlen(name);
			/* each of these Chinese characters is 3 bytes in UTF-8 */
			if (len > 6 && (strcmp(name + len - 3, "省") == 0
					|| strcmp(name + len - 3, "市") == 0
					|| strcmp(name + len - 3, "区") == 0
					|| strcmp(name + len - 3, "县") == 0))
				len -= 3;
			sb_putn(&b, name, len);
			break;
		case 3:
			if (level_of(r->code) == 3) {
				const struct region *city = find_code(parent_code(r->code));
				if (city != NULL)
					sb_puts(&b, city->name);
			}
			sb_puts(&b, r->name);
			break;
		default:
			put_full_name(&b, r);
			break;
		}
	}
	return sb_to_jstring(env, &b);
}

static jint lookup_site_to_loc(jint site)
{
	const struct region *r = find_site(site);
	return r != NULL ? encode_loc(r->code) : 0;
}

static jstring lookup_site_name(JNIEnv *env, jint site)
{
	struct sbuf b = { 0 };
	const struct region *r = find_site(site);
	if (site == 0)
		sb_puts(&b, "全国");
	else if (r != NULL)
		sb_puts(&b, r->sitename != NULL ? r->sitename : r->name);
	return sb_to_jstring(env, &b);
}

/*
 * GetNear rule: the places of the same level as loc (counties for a county, cities for a
 * city, provinces for a province) whose points lie within NEAR_KM of loc's point, nearest
 * first, loc itself left out; at most iLevel of them (the caller passes a count; <= 0 means
 * no limit). Loc 0 or an unknown loc gives [].
 */
static jstring lookup_near(JNIEnv *env, jint loc, jint count)
{
	struct sbuf b = { 0 };
	const struct region *r = find_loc(loc);
	int idx[REGION_COUNT];
	double dist[REGION_COUNT];
	int n = 0, i, j;
	if (r != NULL) {
		int lv = level_of(r->code);
		for (i = 0; i < REGION_COUNT; i++) {
			double d;
			if (&regions[i] == r || level_of(regions[i].code) != lv)
				continue;
			d = dist_km(r->lat, r->lng, regions[i].lat, regions[i].lng);
			if (d > NEAR_KM)
				continue;
			/* insertion sort by distance, stable for equal distances */
			for (j = n; j > 0 && dist[j - 1] > d; j--) {
				dist[j] = dist[j - 1];
				idx[j] = idx[j - 1];
			}
			dist[j] = d;
			idx[j] = i;
			n++;
		}
	}
	if (count > 0 && n > count)
		n = count;
	sb_puts(&b, "[");
	for (i = 0; i < n; i++)
		sb_printf(&b, i ? ",%d" : "%d", encode_loc(regions[idx[i]].code));
	sb_puts(&b, "]");
	return sb_to_jstring(env, &b);
}

/* children in site numbering: 0 gives the provinces, a province its cities */
static jstring lookup_get_site(JNIEnv *env, jint site)
{
	struct sbuf b = { 0 };
	const struct region *parent = NULL;
	int i, first = 1, want = 1;
	if (site > 0) {
		parent = find_site(site);
		want = (parent != NULL && level_of(parent->code) == 1) ? 2 : 0;
	}
	sb_puts(&b, "{\"success\":1,\"items\":[");
	for (i = 0; want && i < REGION_COUNT; i++) {
		const struct region *r = &regions[i];
		if (level_of(r->code) != want || r->site <= 0)
			continue;
		if (parent != NULL && parent_code(r->code) != parent->code)
			continue;
		if (!first)
			sb_puts(&b, ",");
		first = 0;
		sb_printf(&b, "{\"id\":%d,\"name\":\"%s\"}", r->site,
			r->sitename != NULL ? r->sitename : r->name);
	}
	sb_puts(&b, "]}");
	return sb_to_jstring(env, &b);
}

#ifndef MPC_LITE

/*
 * PosToLoc rule: the county or city whose point is nearest to (lng, lat), as an encoded loc,
 * if it lies within iMaxDistance kilometres, else 0. The search radius is never below
 * POS_MIN_KM: the only caller (ui_OLPay_WCHY_List) passes the fix's source mode 0/1/2 in
 * this slot, and the table holds one point per place.
 */
static jint lookup_pos_to_loc(double lng, double lat, jint max_dist)
{
	double limit = max_dist > POS_MIN_KM ? (double)max_dist : POS_MIN_KM;
	double best = 0;
	int i, found = -1;
	if (isnan(lng) || isnan(lat))
		return 0;
	for (i = 0; i < REGION_COUNT; i++) {
		double d;
		if (level_of(regions[i].code) == 1)
			continue;
		d = dist_km(lat, lng, regions[i].lat, regions[i].lng);
		if (d <= limit && (found < 0 || d < best)) {
			best = d;
			found = i;
		}
	}
	return found < 0 ? 0 : encode_loc(regions[found].code);
}

/* ------------------------------------------------------------------------------------------ */
/* Network: one JSON line to the stand-in MPC server                                         */
/* ------------------------------------------------------------------------------------------ */

#define DEFAULT_HOST "127.0.0.1"
#define DEFAULT_PORT 7900
#define CONNECT_TIMEOUT_MS 3000
#define REPLY_TIMEOUT_MS 20000
#define MAX_REPLY (16 * 1024 * 1024)

#define ERR_CONNECT "{\"success\":0,\"errcode\":-13,\"errmsg\":\"无法连接服务器\"}"
#define ERR_COMM "{\"success\":0,\"errcode\":-14,\"errmsg\":\"与服务器通信失败\"}"
#define OK_REPLY "{\"success\":1}"

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char g_host[256] = DEFAULT_HOST;
static int g_port = DEFAULT_PORT;
static char g_sid[64];		/* this client's session on the server, "" before Connect */

/* "host", "host:port", "[v6]:port"; empty host -> 127.0.0.1, no or bad port -> 7900 */
static void parse_server(const char *s, char *host, size_t hostlen, int *port)
{
	const char *end, *colon = NULL, *hs, *he;
	*port = DEFAULT_PORT;
	if (s == NULL)
		s = "";
	while (*s == ' ' || *s == '\t')
		s++;
	end = s + strlen(s);
	while (end > s && (end[-1] == ' ' || end[-1] == '\t' || end[-1] == '\r' || end[-1] == '\n'))
		end--;
	hs = s;
	he = end;
	if (*s == '[') {
		const char *rb = memchr(s, ']', (size_t)(end - s));
		if (rb != NULL) {
			hs = s + 1;
			he = rb;
			if (rb + 1 < end && rb[1] == ':')
				colon = rb + 1;
		}
	} else {
		const char *c1 = memchr(s, ':', (size_t)(end - s));
		/* exactly one colon: host:port; more: a bare IPv6 address */
		if (c1 != NULL && memchr(c1 + 1, ':', (size_t)(end - c1 - 1)) == NULL) {
			colon = c1;
			he = c1;
		}
	}
	if (colon != NULL) {
		char *ep;
		long p = strtol(colon + 1, &ep, 10);
		if (ep != colon + 1 && ep == end && p > 0 && p <= 65535)
			*port = (int)p;
	}
	if (he <= hs || (size_t)(he - hs) >= hostlen) {
		snprintf(host, hostlen, "%s", DEFAULT_HOST);
	} else {
		memcpy(host, hs, (size_t)(he - hs));
		host[he - hs] = 0;
	}
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* waits for events on fd until deadline; 1 ready, 0 timeout, -1 error */
static int wait_fd(int fd, short events, long long deadline)
{
	for (;;) {
		struct pollfd pfd;
		long long left = deadline - now_ms();
		int rc;
		if (left <= 0)
			return 0;
		pfd.fd = fd;
		pfd.events = events;
		pfd.revents = 0;
		rc = poll(&pfd, 1, (int)left);
		if (rc > 0)
			return 1;
		if (rc == 0)
			return 0;
		if (errno != EINTR)
			return -1;
	}
}

/* a non-blocking TCP connection to host:port, or -1 */
static int open_conn(const char *host, int port)
{
	struct addrinfo hints, *res = NULL, *ai;
	char portstr[16];
	int fd = -1;
	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(portstr, sizeof(portstr), "%d", port);
	if (getaddrinfo(host, portstr, &hints, &res) != 0)
		return -1;
	for (ai = res; ai != NULL; ai = ai->ai_next) {
		long long deadline = now_ms() + CONNECT_TIMEOUT_MS;
		int err = 0;
		socklen_t errlen = sizeof(err);
		fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0)
			continue;
		fcntl(fd, F_SETFD, FD_CLOEXEC);
		fcntl(fd, F_SETFL, fcntl(fd, F_GETFL, 0) | O_NONBLOCK);
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
			break;
		if ((errno == EINPROGRESS || errno == EINTR)
				&& wait_fd(fd, POLLOUT, deadline) == 1
				&& getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &errlen) == 0 && err == 0)
			break;
		close(fd);
		fd = -1;
	}
	freeaddrinfo(res);
	return fd;
}

/*
 * Sends line to host:port and reads one line back. Returns the reply (malloc'ed, without its
 * line end) or NULL with *err set to -13 (unreachable) or -14 (no reply).
 */
static char *exchange(const char *host, int port, const char *line, size_t len, int *err)
{
	long long deadline;
	size_t sent = 0;
	struct sbuf reply = { 0 };
	int ok = 1;
	int fd = open_conn(host, port);
	if (fd < 0) {
		*err = -13;
		return NULL;
	}
	deadline = now_ms() + REPLY_TIMEOUT_MS;
	while (sent < len) {
		ssize_t k = send(fd, line + sent, len - sent, MSG_NOSIGNAL);
		if (k > 0) {
			sent += (size_t)k;
		} else if (k < 0 && errno == EINTR) {
			continue;
		} else if (k < 0 && (errno == EAGAIN || errno == EWOULDBLOCK)
				&& wait_fd(fd, POLLOUT, deadline) == 1) {
			continue;
		} else {
			close(fd);
			*err = -14;
			return NULL;
		}
	}
	sb_puts(&reply, "");
	for (;;) {
		char buf[4096];
		ssize_t k = recv(fd, buf, sizeof(buf), 0);
		if (k > 0) {
			char *nl = memchr(buf, '\n', (size_t)k);
			sb_putn(&reply, buf, nl != NULL ? (size_t)(nl - buf) : (size_t)k);
			if (reply.oom || reply.n > MAX_REPLY) {
				ok = 0;
				break;
			}
			if (nl != NULL)
				break;
		} else if (k == 0) {
			/* closed: a reply without its line end still counts */
			ok = reply.n > 0;
			break;
		} else if (errno == EINTR) {
			continue;
		} else if ((errno == EAGAIN || errno == EWOULDBLOCK)
				&& wait_fd(fd, POLLIN, deadline) == 1) {
			continue;
		} else {
			ok = 0;
			break;
		}
	}
	close(fd);
	if (!ok) {
		free(reply.p);
		*err = -14;
		return NULL;
	}
	if (reply.n > 0 && reply.p[reply.n - 1] == '\r')
		reply.p[--reply.n] = 0;
	return reply.p;
}

/* standard UTF-8 (from the server) -> Java string; bad sequences become U+FFFD */
static jstring utf8_to_jstring(JNIEnv *env, const char *s)
{
	const unsigned char *p = (const unsigned char *)s;
	size_t len = strlen(s), i = 0, n = 0;
	jchar *out = malloc((len + 1) * sizeof(jchar));
	jstring js;
	if (out == NULL)
		return NULL;
	while (i < len) {
		unsigned c = p[i], cp, need, k;
		if (c < 0x80) {
			out[n++] = (jchar)c;
			i++;
			continue;
		}
		if (c >= 0xC2 && c <= 0xDF) {
			need = 1;
			cp = c & 0x1F;
		} else if (c >= 0xE0 && c <= 0xEF) {
			need = 2;
			cp = c & 0x0F;
		} else if (c >= 0xF0 && c <= 0xF4) {
			need = 3;
			cp = c & 0x07;
		} else {
			out[n++] = 0xFFFD;
			i++;
			continue;
		}
		for (k = 1; k <= need; k++) {
			if (i + k >= len || (p[i + k] & 0xC0) != 0x80)
				break;
			cp = (cp << 6) | (p[i + k] & 0x3F);
		}
		if (k <= need || (need == 2 && (cp < 0x800 || (cp >= 0xD800 && cp <= 0xDFFF)))
				|| (need == 3 && (cp < 0x10000 || cp > 0x10FFFF))) {
			out[n++] = 0xFFFD;
			i += k;
			continue;
		}
		i += need + 1;
		if (cp >= 0x10000) {
			cp -= 0x10000;
			out[n++] = (jchar)(0xD800 | (cp >> 10));
			out[n++] = (jchar)(0xDC00 | (cp & 0x3FF));
		} else {
			out[n++] = (jchar)cp;
		}
	}
	js = (*env)->NewString(env, out, (jsize)n);
	free(out);
	return js;
}

/* a Java string as a JSON string (UTF-8); null as null */
static void put_json_string(JNIEnv *env, struct sbuf *b, jstring js)
{
	const jchar *cs;
	jsize len, i;
	if (js == NULL) {
		sb_puts(b, "null");
		return;
	}
	len = (*env)->GetStringLength(env, js);
	cs = (*env)->GetStringChars(env, js, NULL);
	if (cs == NULL) {
		b->oom = 1;
		return;
	}
	sb_puts(b, "\"");
	for (i = 0; i < len; i++) {
		unsigned cp = cs[i];
		char u[8];
		if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < len && cs[i + 1] >= 0xDC00
				&& cs[i + 1] <= 0xDFFF) {
			cp = 0x10000 + ((cp - 0xD800) << 10) + (cs[i + 1] - 0xDC00);
			i++;
		} else if (cp >= 0xD800 && cp <= 0xDFFF) {
			cp = 0xFFFD;	/* lone surrogate */
		}
		if (cp == '"') {
			sb_puts(b, "\\\"");
		} else if (cp == '\\') {
			sb_puts(b, "\\\\");
		} else if (cp == '\n') {
			sb_puts(b, "\\n");
		} else if (cp == '\r') {
			sb_puts(b, "\\r");
		} else if (cp == '\t') {
			sb_puts(b, "\\t");
		} else if (cp < 0x20) {
			sb_printf(b, "\\u%04x", cp);
		} else if (cp < 0x80) {
			u[0] = (char)cp;
			sb_putn(b, u, 1);
		} else if (cp < 0x800) {
			u[0] = (char)(0xC0 | (cp >> 6));
			u[1] = (char)(0x80 | (cp & 0x3F));
			sb_putn(b, u, 2);
		} else if (cp < 0x10000) {
			u[0] = (char)(0xE0 | (cp >> 12));
			u[1] = (char)(0x80 | ((cp >> 6) & 0x3F));
			u[2] = (char)(0x80 | (cp & 0x3F));
			sb_putn(b, u, 3);
		} else {
			u[0] = (char)(0xF0 | (cp >> 18));
			u[1] = (char)(0x80 | ((cp >> 12) & 0x3F));
			u[2] = (char)(0x80 | ((cp >> 6) & 0x3F));
			u[3] = (char)(0x80 | (cp & 0x3F));
			sb_putn(b, u, 4);
		}
	}
	sb_puts(b, "\"");
	(*env)->ReleaseStringChars(env, js, cs);
}

static void put_json_int_array(JNIEnv *env, struct sbuf *b, jintArray arr)
{
	jsize len, i;
	jint *v;
	if (arr == NULL) {
		sb_puts(b, "null");
		return;
	}
	len = (*env)->GetArrayLength(env, arr);
	v = malloc(((size_t)len + 1) * sizeof(jint));
	if (v == NULL) {
		b->oom = 1;
		return;
	}
	(*env)->GetIntArrayRegion(env, arr, 0, len, v);
	sb_puts(b, "[");
	for (i = 0; i < len; i++)
		sb_printf(b, i ? ",%d" : "%d", (int)v[i]);
	sb_puts(b, "]");
	free(v);
}

/* shortest decimal that reads back as the same value; NaN/infinity as null */
static void put_json_number(struct sbuf *b, double v, int is_float)
{
	char tmp[40], *c;
	int prec;
	if (isnan(v) || isinf(v)) {
		sb_puts(b, "null");
		return;
	}
	if (v == floor(v) && fabs(v) < 1e15) {
		/* whole numbers without exponent: 300, not 3e+02 */
		snprintf(tmp, sizeof(tmp), "%.0f", v == 0 ? 0.0 : v);
	} else {
		for (prec = 1; prec <= 17; prec++) {
			snprintf(tmp, sizeof(tmp), "%.*g", prec, v);
			if (is_float ? strtof(tmp, NULL) == (float)v : strtod(tmp, NULL) == v)
				break;
		}
	}
	/* a decimal comma from the C locale is no JSON */
	for (c = tmp; *c; c++)
		if (*c == ',')
			*c = '.';
	sb_puts(b, tmp);
}

static jstring fixed_reply(JNIEnv *env, int err)
{
	return utf8_to_jstring(env, err == -13 ? ERR_CONNECT : err == -14 ? ERR_COMM : OK_REPLY);
}

/* a reply that hands out a session ("sid":"<hex>") replaces the one kept */
static void keep_session(const char *reply)
{
	const char *p = strstr(reply, "\"sid\":\"");
	size_t n;
	if (p == NULL)
		return;
	p += 7;
	n = strspn(p, "0123456789abcdef");
	if (n == 0 || n >= sizeof(g_sid) || p[n] != '"')
		return;
	pthread_mutex_lock(&g_lock);
	memcpy(g_sid, p, n);
	g_sid[n] = 0;
	pthread_mutex_unlock(&g_lock);
}

/*
 * Sends {"fn":fn,"sid":...,"args":[...]} to the current server and returns its reply. sig
 * gives the argument types in declaration order: i jint, j jlong, f jfloat, d jdouble,
 * S jstring, I jintArray.
 */
static jstring forward(JNIEnv *env, const char *fn, const char *sig, ...)
{
	struct sbuf line = { 0 };
	char host[256];
	int port, err = 0;
	char *reply;
	jstring js;
	va_list ap;
	const char *t;

	pthread_mutex_lock(&g_lock);
	snprintf(host, sizeof(host), "%s", g_host);
	port = g_port;
	sb_printf(&line, "{\"fn\":\"%s\",", fn);
	if (g_sid[0])
		sb_printf(&line, "\"sid\":\"%s\",", g_sid);
	pthread_mutex_unlock(&g_lock);
	sb_puts(&line, "\"args\":[");
	va_start(ap, sig);
	for (t = sig; *t; t++) {
		if (t != sig)
			sb_puts(&line, ",");
		switch (*t) {
		case 'i':
			sb_printf(&line, "%d", (int)va_arg(ap, jint));
			break;
		case 'j':
			sb_printf(&line, "%lld", (long long)va_arg(ap, jlong));
			break;
		case 'f':
			put_json_number(&line, va_arg(ap, double), 1);	/* jfloat is promoted */
			break;
		case 'd':
			put_json_number(&line, va_arg(ap, double), 0);
			break;
		case 'S':
			put_json_string(env, &line, va_arg(ap, jstring));
			break;
		case 'I':
			put_json_int_array(env, &line, va_arg(ap, jintArray));
			break;
		}
	}
	va_end(ap);
	sb_puts(&line, "]}\n");
	if (line.oom) {
		free(line.p);
		return NULL;
	}

	reply = exchange(host, port, line.p, line.n, &err);
	free(line.p);
	if (reply == NULL)
		return fixed_reply(env, err);
	keep_session(reply);
	js = utf8_to_jstring(env, reply);
	free(reply);
	return js;
}

/* ------------------------------------------------------------------------------------------ */
/* com.cyderia.mpc.MpClnt (libmpcv6)                                                         */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_Init(JNIEnv *env, jclass cls,
		jobject self, jstring lpCfg)
{
	(void)cls;
	(void)self;
	(void)lpCfg;
	return fixed_reply(env, 0);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_Connect(JNIEnv *env, jclass cls,
		jstring lpSvr)
{
	const char *s = NULL;
	char host[256];
	int port;
	(void)cls;
	if (lpSvr != NULL)
		s = (*env)->GetStringUTFChars(env, lpSvr, NULL);
	parse_server(s, host, sizeof(host), &port);
	if (s != NULL)
		(*env)->ReleaseStringUTFChars(env, lpSvr, s);
	pthread_mutex_lock(&g_lock);
	snprintf(g_host, sizeof(g_host), "%s", host);
	g_port = port;
	pthread_mutex_unlock(&g_lock);
	return forward(env, "Connect", "S", lpSvr);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_ConnectPart(JNIEnv *env, jclass cls)
{
	(void)cls;
	return forward(env, "ConnectPart", "");
}

/* tells the server, then forgets the session (no connection is kept between calls) */
JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_Disconnect(JNIEnv *env, jclass cls)
{
	jstring reply;
	(void)cls;
	reply = forward(env, "Disconnect", "");
	pthread_mutex_lock(&g_lock);
	g_sid[0] = 0;
	pthread_mutex_unlock(&g_lock);
	if (reply != NULL)
		(*env)->DeleteLocalRef(env, reply);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	return fixed_reply(env, 0);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_Tick(JNIEnv *env, jclass cls)
{
	(void)cls;
	return forward(env, "Tick", "");
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_JniUsrLogin(JNIEnv *env, jclass cls,
		jstring lpUid, jstring lpPwd, jint iOption, jint iMc, jint iLac, jint iCellId,
		jdouble Lng, jdouble Lat, jint iSrc, jint iType)
{
	(void)cls;
	return forward(env, "JniUsrLogin", "SSiiiiddii", lpUid, lpPwd, iOption, iMc, iLac,
		iCellId, Lng, Lat, iSrc, iType);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_UsrSetPos(JNIEnv *env, jclass cls,
		jint bsMode, jint iLoc, jint iSite, jdouble Lng, jdouble Lat, jint iRad, jint iFlags)
{
	(void)cls;
	return forward(env, "UsrSetPos", "iiiddii", bsMode, iLoc, iSite, Lng, Lat, iRad, iFlags);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_GetUsrInfo(JNIEnv *env, jclass cls,
		jstring utfid)
{
	(void)cls;
	return forward(env, "GetUsrInfo", "S", utfid);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_JniUsrMsgNewF(JNIEnv *env, jclass cls,
		jint bsPutOrFind, jint iSrcLoc, jint iDstLoc, jstring lpHaveCargo, jstring lpNeedmt,
		jstring lpTel, jfloat fltHaveCarLen, jfloat fltHaveCarWid, jfloat fltHaveCarHih,
		jfloat fltHaveCarLod, jfloat fltMinHaveCarNum, jstring lpHaveCarLenPlus,
		jfloat fltNeedCarNum, jstring lpNeedCarLenPlus, jstring lpOtherMsg,
		jfloat fltMaxNeedCarNum, jfloat fltMaxWaitPrice, jstring lpWaitTime, jint data1,
		jstring lpCar, jstring lpName, jint data3, jint data4)
{
	(void)cls;
	return forward(env, "JniUsrMsgNewF", "iiiSSSfffffSfSSffSiSSii", bsPutOrFind, iSrcLoc,
		iDstLoc, lpHaveCargo, lpNeedmt, lpTel, fltHaveCarLen, fltHaveCarWid, fltHaveCarHih,
		fltHaveCarLod, fltMinHaveCarNum, lpHaveCarLenPlus, fltNeedCarNum, lpNeedCarLenPlus,
		lpOtherMsg, fltMaxNeedCarNum, fltMaxWaitPrice, lpWaitTime, data1, lpCar, lpName,
		data3, data4);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_JniUsrMsgNewV(JNIEnv *env, jclass cls,
		jint bsPutOrFind, jint iSrcLoc, jintArray lpRouteList, jfloat fltCarLen,
		jfloat fltCarWid, jfloat fltCarHih, jfloat fltCarLod, jfloat fltCarWgt,
		jstring lpCargo, jint bsCargoVol, jstring lpNeedLenPlus, jfloat fltNeedCarNum,
		jfloat fltClerkNum, jstring lpNeedUnit, jstring lpOtherMsg, jstring lpTel,
		jint data1, jint data2, jint data3)
{
	(void)cls;
	return forward(env, "JniUsrMsgNewV", "iiIfffffSiSffSSSiii", bsPutOrFind, iSrcLoc,
		lpRouteList, fltCarLen, fltCarWid, fltCarHih, fltCarLod, fltCarWgt, lpCargo,
		bsCargoVol, lpNeedLenPlus, fltNeedCarNum, fltClerkNum, lpNeedUnit, lpOtherMsg, lpTel,
		data1, data2, data3);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_MsgLinesQuery(JNIEnv *env, jclass cls,
		jint bsPutOrFind, jintArray lpRouteList)
{
	(void)cls;
	return forward(env, "MsgLinesQuery", "iI", bsPutOrFind, lpRouteList);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_JniIdStSeek(JNIEnv *env, jclass cls,
		jstring lpSession, jint bsPutOrFind, jint iLoc, jint iRad, jdouble Lng, jdouble Lat,
		jint iType, jfloat fltCarLen, jfloat fltCarLod, jint iDest, jint iOrderBy)
{
	(void)cls;
	return forward(env, "JniIdStSeek", "Siiiddiffii", lpSession, bsPutOrFind, iLoc, iRad, Lng,
		Lat, iType, fltCarLen, fltCarLod, iDest, iOrderBy);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_IdStGet(JNIEnv *env, jclass cls,
		jstring lpCfg)
{
	(void)cls;
	return forward(env, "IdStGet", "S", lpCfg);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_JniUsrMsgChg(JNIEnv *env, jclass cls,
		jlong iMsgCode, jint iDstLoc, jint iBusFlag)
{
	(void)cls;
	return forward(env, "JniUsrMsgChg", "jii", iMsgCode, iDstLoc, iBusFlag);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_UsrCarSetInfo(JNIEnv *env, jclass cls,
		jstring utfid, jfloat fltCarLen, jfloat fltCarWid, jfloat fltCarHih, jfloat fltCarLod,
		jfloat fltCarWgt, jstring carno)
{
	(void)cls;
	return forward(env, "UsrCarSetInfo", "SfffffS", utfid, fltCarLen, fltCarWid, fltCarHih,
		fltCarLod, fltCarWgt, carno);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_UsrCarSetStat(JNIEnv *env, jclass cls,
		jint State, jintArray iMsgCodes, jstring carlist)
{
	(void)cls;
	return forward(env, "UsrCarSetStat", "iIS", State, iMsgCodes, carlist);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_MsgGetExInfo(JNIEnv *env, jclass cls,
		jlong code, jstring other)
{
	(void)cls;
	return forward(env, "MsgGetExInfo", "jS", code, other);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_MsgSingleFilte(JNIEnv *env, jclass cls,
		jstring lpSession, jint bsPutOrFind, jint iLoc, jint iSite, jint bStartDate,
		jint bEndDate, jstring lpTel)
{
	(void)cls;
	return forward(env, "MsgSingleFilte", "SiiiiiS", lpSession, bsPutOrFind, iLoc, iSite,
		bStartDate, bEndDate, lpTel);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_MsgLinesFilte(JNIEnv *env, jclass cls,
		jstring lpSession, jint bsPutOrFind, jint iDstLevel, jintArray lpRoute, jstring lpTel)
{
	(void)cls;
	return forward(env, "MsgLinesFilte", "SiiIS", lpSession, bsPutOrFind, iDstLevel, lpRoute,
		lpTel);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_MsgCrossFilte(JNIEnv *env, jclass cls,
		jstring lpSession, jint bsPutOrFind, jint iLocLevel, jintArray iLocs, jintArray iSites,
		jstring lpTel)
{
	(void)cls;
	return forward(env, "MsgCrossFilte", "SiiIIS", lpSession, bsPutOrFind, iLocLevel, iLocs,
		iSites, lpTel);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_MsgFilteEx1(JNIEnv *env, jclass cls,
		jstring lpSession, jint bsPutOrFind, jint iLoc, jint iSite, jint alldate,
		jintArray lpRoute, jstring lpRouteLevel, jstring lpTel, jint dstLocIsFrom,
		jint dstSiteIsFrom)
{
	(void)cls;
	return forward(env, "MsgFilteEx1", "SiiiiISSii", lpSession, bsPutOrFind, iLoc, iSite,
		alldate, lpRoute, lpRouteLevel, lpTel, dstLocIsFrom, dstSiteIsFrom);
}

JNIEXPORT jint JNICALL Java_com_cyderia_mpc_MpClnt_SiteToLoc(JNIEnv *env, jclass cls,
		jint iSite)
{
	(void)env;
	(void)cls;
	return lookup_site_to_loc(iSite);
}

JNIEXPORT jint JNICALL Java_com_cyderia_mpc_MpClnt_PosToLoc(JNIEnv *env, jclass cls,
		jdouble Lng, jdouble Lat, jint iMaxDistance)
{
	(void)env;
	(void)cls;
	return lookup_pos_to_loc(Lng, Lat, iMaxDistance);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_GetLoc(JNIEnv *env, jclass cls,
		jint iLoc)
{
	(void)cls;
	return lookup_get_loc(env, iLoc);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClnt_GetSite(JNIEnv *env, jclass cls,
		jint iSite)
{
	(void)cls;
	return lookup_get_site(env, iSite);
}

#endif /* MPC_LITE */

/* ------------------------------------------------------------------------------------------ */
/* com.cyderia.mpc.MpClntLite (libmpcv6lite; libmpcv6 has them too)                          */
/* ------------------------------------------------------------------------------------------ */

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClntLite_GetLoc(JNIEnv *env, jclass cls,
		jint iLoc)
{
	(void)cls;
	return lookup_get_loc(env, iLoc);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClntLite_GetSite(JNIEnv *env, jclass cls,
		jint iSite)
{
	(void)cls;
	return lookup_get_site(env, iSite);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClntLite_GetNear(JNIEnv *env, jclass cls,
		jint iLoc, jint iLevel)
{
	(void)cls;
	return lookup_near(env, iLoc, iLevel);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClntLite_LocIdToName2(JNIEnv *env,
		jclass cls, jint iLoc, jint bShowProv)
{
	(void)cls;
	return lookup_loc_name(env, iLoc, bShowProv);
}

JNIEXPORT jstring JNICALL Java_com_cyderia_mpc_MpClntLite_SiteIdToName(JNIEnv *env,
		jclass cls, jint iSite)
{
	(void)cls;
	return lookup_site_name(env, iSite);
}

JNIEXPORT jint JNICALL Java_com_cyderia_mpc_MpClntLite_SiteToLoc(JNIEnv *env, jclass cls,
		jint iSite)
{
	(void)env;
	(void)cls;
	return lookup_site_to_loc(iSite);
}
