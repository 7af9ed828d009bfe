#!/usr/bin/env python3
"""Stand-in for the app's back-office REST API (the remote service that APIInterface/BackOffice call).

Serves every endpoint BackOffice calls from seed.json: items per theme, news, tags, 360 files,
publicity, dynamic menus, users, agenda. Paging, updates/deletes since a date, reports, comments,
ratings and likes are computed from stored data; PNG placeholders, GPX tracks and the agenda RSS
feed are built from the seed. Test hooks: GET /api/_state, POST /api/_control.
Usage: python3 stubs/server/server.py [--port 8731] [--seed FILE] [--update-priority N]
"""
import argparse, hashlib, json, re, struct, threading, zlib
from datetime import datetime, timedelta
from email.utils import format_datetime
from html import escape
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from pathlib import Path
from urllib.parse import urlsplit, parse_qs

FMT = '%Y-%m-%dT%H:%M:%S'
EPOCH = datetime(1970, 1, 1)
LOCK = threading.RLock()
ST = {}


def now():
    return datetime.now().replace(microsecond=0)


def parse_date(s):
    s = (s or '').strip().replace(' ', 'T')
    for n, f in ((19, FMT), (10, '%Y-%m-%d')):
        try:
            return datetime.strptime(s[:n], f)
        except ValueError:
            pass
    return EPOCH


def png(rgb, w=64, h=48):
    raw = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def load(path, priority):
    text = Path(path).read_text(encoding='utf-8')
    seed = json.loads(text)
    t0 = now()
    for kind in ('items', 'news', 'tags', 'files', 'publicity'):
        for e in seed.get(kind, []):
            e['_mod'] = t0 - timedelta(days=e.pop('_age', 1))
    for it in seed['items']:
        if '_start' in it:  # agenda dates relative to today: [day offset, "HH:MM", duration days]
            d, hm, days = it.pop('_start')
            start = datetime.combine(t0.date() + timedelta(days=d), datetime.strptime(hm, '%H:%M').time())
            it['startDate'], it['endDate'] = start.strftime(FMT), (start + timedelta(days=days, hours=2)).strftime(FMT)
    ST.clear()
    ST.update(seed=seed, items={i['id']: i for i in seed['items']}, deleted=[],
              comments=seed.get('comments', []), ratings={}, likes=set(), users={u['User_ID']: u for u in seed['users']},
              tokens=[], logouts=[], pub_counts={}, fail=[0, 500], requests=0,
              priority=seed.get('update_priority', 0) if priority is None else priority, args=(path, priority))
    for d in seed.get('deletes', []):
        ST['deleted'].append((d['kind'], d['id'], t0 - timedelta(days=d.get('_age', 1))))
    for r in seed.get('ratings', []):
        ST['ratings'][(r['item'], r['user'])] = (r['rating'], t0 - timedelta(days=2))
    for l in seed.get('likes', []):
        ST['likes'].add((l['item'], l['user']))
    for c in ST['comments']:
        u = ST['users'][c['USER_ID']]
        c.update(CREATED_ON=(t0 - timedelta(days=c.pop('_age', 1))).strftime(FMT), USER_NAME=u['Name'], USER_IMAGE=u.get('Picture'))
    ST['png'] = {n: png(hashlib.md5(n.encode()).digest()[:3]) for n in set(re.findall(r'/files/img/([\w.-]+)\.png', text))}


class Api:
    """Computed answers; base is the URL root seen by the client (from the Host header)."""

    def __init__(self, base):
        self.base = base

    def out(self, e, lang='pt'):
        """Public JSON of a stored entity: language overlay, meta keys dropped, file URLs absolute."""
        e = {**{k: v for k, v in e.items() if not k.startswith('_')}, **e.get('_i18n', {}).get(lang, {})}
        return json.loads(re.sub(r'"(/files/[^"]*)"', lambda m: '"%s%s"' % (self.base, m.group(1)), json.dumps(e)))

    def updates(self, q, kind, rows):
        since = parse_date(q.get('date'))
        page, rec = int(q.get('page') or 0), int(q.get('records') or 100)
        changed = sorted((e for e in rows if e['_mod'] >= since), key=lambda e: e['id'])
        res = {'updates': [self.out(e, q.get('lang') or 'pt') for e in changed[page * rec:(page + 1) * rec]],
               'deletes': [{'DELETED_ID': i} for k, i, t in ST['deleted'] if k == kind and t >= since],
               'date': now().strftime(FMT)}
        return 200, res

    def report(self, item):
        rs = [r for (i, u), (r, t) in ST['ratings'].items() if i == item and r > 0]
        return {'ITEM_ID': item, 'TOTAL_COMMENTS': len([c for c in ST['comments'] if c['ITEM_ID'] == item and c['APPROVED']]),
                'TOTAL_LIKES': len([1 for i, u in ST['likes'] if i == item]),
                'AVERAGE_RATING': round(sum(rs) / len(rs), 2) if rs else 0.0}

    def comments(self, item, user):
        user = int(user) if str(user or '').lstrip('-').isdigit() else None
        mine = [c for c in ST['comments'] if c['ITEM_ID'] == item and (c['APPROVED'] or c['USER_ID'] == user)]
        return 200, [self.out(c) for c in sorted(mine, key=lambda c: (c['CREATED_ON'], c['ID']), reverse=True)]

    def add_comment(self, b):
        item, user = int(pick(b, 'ITEM_ID')), ST['users'].get(int(pick(b, 'USER_ID')))
        if item not in ST['items'] or not user or not pick(b, 'COMMENT'):
            return 400, {'Message': 'unknown item or user, or empty comment'}
        cid = max([c['ID'] for c in ST['comments']] + [0]) + 1
        ST['comments'].append({'ID': cid, 'ITEM_ID': item, 'USER_ID': user['User_ID'], 'USER_NAME': user['Name'],
                               'USER_IMAGE': user.get('Picture'), 'CREATED_ON': now().strftime(FMT), 'COMMENT': b['COMMENT'], 'APPROVED': True})
        return 200, cid

    def del_comment(self, cid, uid):
        c = [c for c in ST['comments'] if c['ID'] == int(cid)]
        if not c or c[0]['USER_ID'] != int(uid):
            return 404 if not c else 403, {'Message': 'no such comment of this user'}
        ST['comments'].remove(c[0])
        return 200, 1

    def ratings(self, item):
        return 200, [self.out({'USER_ID': u, 'ITEM_ID': i, 'RATING': r, 'LAST_UPDATED': t.strftime(FMT),
                               'USER_NAME': ST['users'][u]['Name'], 'USER_IMAGE': ST['users'][u].get('Picture')})
                     for (i, u), (r, t) in sorted(ST['ratings'].items()) if i == item]

    def key(self, b):
        k = (int(pick(b, 'ITEM_ID')), int(pick(b, 'USER_ID')))
        if k[0] not in ST['items'] or k[1] not in ST['users']:
            raise ValueError('unknown item or user')
        return k

    def rate(self, b):
        k, r = self.key(b), int(pick(b, 'RATING') or 0)
        if not 0 <= r <= 5:
            raise ValueError('rating out of range')
        if r:
            ST['ratings'][k] = (r, now())
        else:
            ST['ratings'].pop(k, None)
        return 200, r

    def like(self, b, on=True):
        k = self.key(b)
        (ST['likes'].add if on else ST['likes'].discard)(k)
        return 200, self.report(k[0])['TOTAL_LIKES']

    def login(self, b):
        for u in ST['users'].values():
            if pick(b, 'Email') == u['Email'] and pick(b, 'Password') == u['Password']:
                return 200, self.user_out(u)
        return 401, {'Message': 'Invalid email or password'}

    def user_out(self, u):
        return self.out({k: v for k, v in u.items() if k != 'Password'})

    def gpx(self, rid):
        it = ST['items'].get(rid)
        if not it or it['categoryName'] != 'Route':
            return None
        pts = [ST['items'][p['id']] for p in it['points'] if p['id'] in ST['items']]
        seg = ''.join('<trkpt lat="%s" lon="%s"/>' % (p['latitude'], p['longitude']) for p in pts)
        return ('<?xml version="1.0" encoding="UTF-8"?>\n<gpx version="1.1" creator="back-office stand-in" '
                'xmlns="http://www.topografix.com/GPX/1/1"><trk><name>%s</name><trkseg>%s</trkseg></trk></gpx>\n'
                % (escape(it['title']), seg)).encode()

    def rss(self, lang):
        out = []
        for a in sorted((i for i in ST['items'].values() if i['categoryName'] == 'Agenda'), key=lambda i: i['startDate']):
            e = self.out(a, lang)
            img = ('<p><img src="%s" /></p>' % e['images'][0]['imageUrl']) if e.get('images') else ''
            out.append('<item><title>%s</title><link>%s</link><description>%s</description><pubDate>%s</pubDate>'
                       '<guid isPermaLink="false">agenda-%s</guid><category>Agenda</category></item>'
                       % (escape(e['title']), escape(e.get('website') or '%s/rss/agenda#%s' % (self.base, a['id'])),
                          escape(img + e.get('description', '')), format_datetime(parse_date(a['startDate']).astimezone()), a['id']))
        return ('<?xml version="1.0" encoding="UTF-8"?>\n<rss version="2.0"><channel><title>Agenda</title><link>%s/rss/agenda'
                '</link><description>Agenda municipal</description><language>%s</language>%s</channel></rss>\n'
                % (self.base, lang, ''.join(out))).encode()


def pick(b, *keys):
    for k in keys:
        if isinstance(b, dict) and b.get(k) is not None:
            return b[k]
    return None


def route(api, method, path, q, b):
    """Dispatch <Controller>/<Action>[/<n>] (path below /api/) to (status, payload)."""
    p = path.split('/')
    name, arg = '/'.join(p[:2]), (p[2] if len(p) > 2 else '')
    seed, lang = ST['seed'], q.get('lang') or 'pt'
    themed = lambda th: sorted((i for i in ST['items'].values() if i['categoryName'] == th), key=lambda i: i['id'])
    if method == 'GET':
        if name == 'Info/GetUpdatesAndDeletes' and q.get('theme') == 'News':
            return api.updates(q, 'news', seed['news'])
        if name in ('Experience/GetUpdatesAndDeletesPOI', 'Info/GetUpdatesAndDeletes'):
            code, res = api.updates(q, 'info', themed(q.get('category') or q.get('theme')))
            return code, dict(res, highlights=[u for u in res['updates'] if u.get('highlighted')], depedencies=[])
        if name == 'Experience/GetFirst5Highlights':
            h = [api.out(i, lang) for i in sorted((i for i in ST['items'].values() if i.get('highlighted')), key=lambda i: i['id'])[:5]]
            return 200, {'updates': h, 'highlights': h, 'depedencies': [], 'deletes': [], 'date': now().strftime(FMT)}
        if name == 'Experience/GetUpdatesAndDeletesTags':
            return api.updates(dict(q, page=0, records=10 ** 6), 'tag', seed['tags'])
        if name == 'Publicity/GetUpdatesAndDeletes':
            return api.updates(q, 'publicity', seed['publicity'])
        if name == 'File/GetFilesByCategory':
            return 200, [api.out(f, lang) for f in seed['files'] if f.get('_category') == q.get('category')]
        if name == 'Experience/GetDynamicMenus':
            return 200, [api.out(m, lang) for m in seed['menus']]
        if name == 'Experience/GetReports':
            return 200, [api.report(i['id']) for i in themed(q.get('category'))]
        if name == 'Experience/GetPoiReport':
            return 200, api.report(int(q['id']))
        if name == 'Experience/GetComments':
            return api.comments(int(q['info_id']), q.get('user_id'))
        if name == 'Agenda/GetComments':
            return api.comments(int(q['agenda_id']), q.get('user_id'))
        if name == 'Experience/GetReviews':
            return api.ratings(int(arg))
        if name == 'Experience/GetLikesByUser':
            return 200, [{'ITEM_ID': i, 'USER_ID': u} for i, u in sorted(ST['likes']) if u == int(q['user_id'])]
        if name == 'User/GetUpdatePriority':
            return 200, ST['priority']
        if name == 'User/GetStoreLink':
            return 200, {'link': seed['store_links'].get(q.get('platform'), seed['store_links']['android'])}
    if method == 'POST':
        if name == 'security/token':
            return 200, {'access_token': hashlib.sha1(('%s|%s' % (b, now())).encode()).hexdigest(), 'token_type': 'bearer', 'expires_in': 86399}
        if name in ('Experience/PostComment', 'Agenda/PostComment'):
            return api.add_comment(b)
        if name in ('Experience/PostReview', 'Agenda/PostRating'):
            return api.rate(b)
        if name == 'Experience/PostLike':
            return 200, {'TOTAL_LIKES': api.like(b, b.get('LIKE', True))[1]}
        if name in ('Info/PostLike', 'Info/PostDislike'):
            return api.like(b, name == 'Info/PostLike')
        if name == 'User/Login':
            return api.login(b)
        if name == 'User/UpdateUser':
            u = ST['users'].get(int(q.get('user_id') or 0))
            if not u:
                return 404, {'Message': 'user not found'}
            u.update({k: v for k, v in (b or {}).items() if k in ('Name', 'Email', 'Picture', 'PHONE', 'IS_PUBLIC')})
            return 200, api.user_out(u)
        if name == 'Token/PostTokenV2':
            ST['tokens'].append(b)
            return 200, None
        if name == 'Publicity/PostClicksAndImpressions':
            for a in pick(b, 'ads') or []:
                c = ST['pub_counts'].setdefault(int(a['id']), {'prints': 0, 'clicks': 0})
                c['prints'] += int(a.get('prints') or 0)
                c['clicks'] += int(a.get('clicks') or 0)
            return 200, None
    if method == 'PUT' and name == 'User/Logout':
        ST['logouts'].append({'user_id': q.get('user_id'), 'token': q.get('token'), 'at': now().strftime(FMT)})
        return 200, None
    if method == 'DELETE':
        if name == 'Experience/DeleteComment':
            return api.del_comment(pick(b, 'ID'), pick(b, 'USER_ID'))
        if name == 'Agenda/DeleteComment':
            return api.del_comment(q['comment_id'], q['user_id'])
    return 404, {'Message': 'No HTTP resource was found that matches the request URI'}


def control(b):
    """Test hooks: fail the next N requests, set the update priority, change or delete an item, reset."""
    if b.get('reset'):
        load(*ST['args'])
    if 'fail' in b:
        ST['fail'] = [int(b['fail']), int(b.get('status', 500))]
    if 'priority' in b:
        ST['priority'] = int(b['priority'])
    if 'touch' in b:
        i = ST['items'][int(b['touch'])]
        i.update(b.get('set', {}), _mod=now())
    if 'delete' in b:
        i = ST['items'].pop(int(b['delete']))
        ST['seed']['items'].remove(i)
        ST['deleted'].append(('info', i['id'], now()))
    return state()


def state():
    return {'priority': ST['priority'], 'fail': ST['fail'], 'requests': ST['requests'], 'publicity': ST['pub_counts'],
            'tokens': ST['tokens'], 'logouts': ST['logouts'], 'likes': sorted(ST['likes']),
            'ratings': [[i, u, r] for (i, u), (r, t) in sorted(ST['ratings'].items())],
            'comments': [[c['ID'], c['ITEM_ID'], c['USER_ID'], c['COMMENT']] for c in ST['comments']],
            'deleted': [[k, i, t.strftime(FMT)] for k, i, t in ST['deleted']]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def send(self, code, data, ctype='application/json; charset=utf-8'):
        if not isinstance(data, bytes):
            data = b'' if data is None else json.dumps(data, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        u = urlsplit(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        ctype = self.headers.get('Content-Type', '')
        try:
            b = ({k: v[0] for k, v in parse_qs(raw.decode()).items()} if 'form-urlencoded' in ctype
                 else json.loads(raw) if raw.strip() else None)
        except ValueError:
            return self.send(400, {'Message': 'malformed body'})
        api = Api('http://%s' % (self.headers.get('Host') or '127.0.0.1:%d' % self.server.server_port))
        path = u.path.rstrip('/')
        with LOCK:
            ST['requests'] += 1
            if path == '/api/_state':
                return self.send(200, state())
            if path == '/api/_control' and self.command == 'POST':
                return self.send(200, control(b or {}))
            if ST['fail'][0] > 0 and not path.startswith('/files/'):
                ST['fail'][0] -= 1
                return self.send(ST['fail'][1], {'Message': 'simulated failure'})
            m = re.fullmatch(r'/files/img/([\w.-]+)\.png', path)
            if m and m.group(1) in ST['png']:
                return self.send(200, ST['png'][m.group(1)], 'image/png')
            m = re.fullmatch(r'/files/gpx/route_(\d+)\.gpx', path)
            if m and api.gpx(int(m.group(1))):
                return self.send(200, api.gpx(int(m.group(1))), 'application/gpx+xml')
            if path == '/rss/agenda':
                return self.send(200, api.rss(q.get('lang') or 'pt'), 'application/rss+xml; charset=utf-8')
            if path.startswith('/api/'):
                try:
                    code, res = route(api, self.command, path[5:], q, b)
                except (KeyError, ValueError, TypeError, AttributeError) as e:
                    code, res = 400, {'Message': 'bad request: %r' % e}
                return self.send(code, res)
            self.send(404, {'Message': 'not found'})

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument('--port', type=int, default=8731)
    ap.add_argument('--seed', default=str(Path(__file__).with_name('seed.json')))
    ap.add_argument('--update-priority', type=int, default=None, help='answer of User/GetUpdatePriority')
    a = ap.parse_args()
    load(a.seed, a.update_priority)
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    print('back-office stand-in on http://127.0.0.1:%d/api/' % a.port, flush=True)
    srv.serve_forever()


if __name__ == '__main__':
    main()
