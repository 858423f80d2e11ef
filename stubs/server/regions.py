"""
Part of the stand-in back end (server.py): its region table, the same places as the app's city
data files and the native stand-in (stubs/mpc/mpcstub.c). GB/T 2260 six-digit codes; "loc"
values on the wire are encoded ids (prov<<16)|(city<<8)|county of the 2-digit parts; "site"
values are YDT site ids (a province's site is 100000 + its 2-digit part, a city's the first four
digits of its code; counties have none).
"""

import math

# code, name, site (0 for counties), site name (None: same as name), lat, lng
TABLE = [
    (110000, "北京市", 100011, "北京", 39.9042, 116.4074),
    (110100, "北京市", 1101, "北京", 39.9042, 116.4074),
    (110101, "东城区", 0, None, 39.9288, 116.4163),
    (110105, "朝阳区", 0, None, 39.9219, 116.4436),
    (110108, "海淀区", 0, None, 39.9593, 116.2981),
    (310000, "上海市", 100031, "上海", 31.2304, 121.4737),
    (310100, "上海市", 3101, "上海", 31.2304, 121.4737),
    (310101, "黄浦区", 0, None, 31.2317, 121.4846),
    (310115, "浦东新区", 0, None, 31.2213, 121.5447),
    (130000, "河北省", 100013, "河北", 38.0428, 114.5149),
    (130100, "石家庄市", 1301, None, 38.0428, 114.5149),
    (130102, "长安区", 0, None, 38.0367, 114.5393),
    (131000, "廊坊市", 1310, None, 39.5380, 116.6838),
    (131002, "安次区", 0, None, 39.5204, 116.6945),
    (131003, "广阳区", 0, None, 39.5228, 116.7105),
    (370000, "山东省", 100037, "山东", 36.6512, 117.1201),
    (370100, "济南市", 3701, None, 36.6512, 117.1201),
    (370102, "历下区", 0, None, 36.6664, 117.0768),
    (370200, "青岛市", 3702, None, 36.0671, 120.3826),
    (370202, "市南区", 0, None, 36.0707, 120.4120),
    (410000, "河南省", 100041, "河南", 34.7466, 113.6254),
    (410100, "郑州市", 4101, None, 34.7466, 113.6254),
    (410102, "中原区", 0, None, 34.7485, 113.6133),
    (410105, "金水区", 0, None, 34.8003, 113.6605),
    (410122, "中牟县", 0, None, 34.7189, 113.9762),
    (410300, "洛阳市", 4103, None, 34.6197, 112.4540),
    (410302, "老城区", 0, None, 34.6836, 112.4695),
    (410311, "洛龙区", 0, None, 34.6196, 112.4640),
    (411000, "许昌市", 4110, None, 34.0357, 113.8523),
    (411002, "魏都区", 0, None, 34.0254, 113.8227),
    (440000, "广东省", 100044, "广东", 23.1291, 113.2644),
    (440100, "广州市", 4401, None, 23.1291, 113.2644),
    (440103, "荔湾区", 0, None, 23.1259, 113.2442),
    (440106, "天河区", 0, None, 23.1246, 113.3612),
    (440300, "深圳市", 4403, None, 22.5431, 114.0579),
    (440304, "福田区", 0, None, 22.5410, 114.0500),
    (520000, "贵州省", 100052, "贵州", 26.6470, 106.6302),
    (520100, "贵阳市", 5201, None, 26.6470, 106.6302),
    (520102, "南明区", 0, None, 26.5682, 106.7145),
]

BY_CODE = {row[0]: row for row in TABLE}

# a fix farther than this from every place of the table matches none
NEAR_KM = 300.0


def level(code):
    """1 province, 2 city, 3 county"""
    if code % 10000 == 0:
        return 1
    if code % 100 == 0:
        return 2
    return 3


def encode(code):
    """110105 -> 0x0B0105"""
    return ((code // 10000) << 16) | (((code // 100) % 100) << 8) | (code % 100)


def decode(loc):
    """0x0B0105 -> 110105"""
    return ((loc >> 16) & 0xFF) * 10000 + ((loc >> 8) & 0xFF) * 100 + (loc & 0xFF)


def full_name(code):
    """the names from the province down, a municipality's once: 北京市朝阳区"""
    parts = []
    for c in (code - code % 10000, code - code % 100, code):
        row = BY_CODE.get(c)
        if row is None or (parts and parts[-1] == row[1]):
            continue
        parts.append(row[1])
    return "".join(parts)


def site_name(site):
    for row in TABLE:
        if row[2] == site and site > 0:
            return row[3] or row[1]
    return None


def city_sites():
    """(site, site name) of every city of the table, in table order"""
    return [(row[2], row[3] or row[1]) for row in TABLE if level(row[0]) == 2]


def _dist_km(lat1, lng1, lat2, lng2):
    r = 6371.0
    p1, p2 = math.radians(lat1), math.radians(lat2)
    dp = p2 - p1
    dl = math.radians(lng2 - lng1)
    a = math.sin(dp / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(dl / 2) ** 2
    return 2 * r * math.asin(min(1.0, math.sqrt(a)))


def nearest(lng, lat, max_km=NEAR_KM):
    """code of the county or city nearest to (lng, lat) within max_km, else None"""
    try:
        lng, lat = float(lng), float(lat)
    except (TypeError, ValueError):
        return None
    if math.isnan(lng) or math.isnan(lat) or (lng == 0 and lat == 0):
        return None
    best, found = None, None
    for row in TABLE:
        if level(row[0]) == 1:
            continue
        d = _dist_km(lat, lng, row[4], row[5])
        if d <= max_km and (best is None or d < best):
            best, found = d, row[0]
    return found
