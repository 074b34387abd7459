#!/usr/bin/env python3
"""Stands in for the app's backend server (every /api1 endpoint the app calls, its WebView pages and its media).

Usage: backend.py DIR   (DIR: certs, uploads, sms_outbox.txt; env PROSODY_CFG: the chat server's config)
Listens on 127.0.0.1:80 and :443 (DIR/cert.pem, DIR/key.pem) and answers by path on any host name. State is kept
in memory, starts from seed.json beside this file, and is computed from the calls: users and sessions, seller
profiles, follows, orders and their states, balances with their logs, withdrawals, cards, comments and uploads.
Requests over plain http that send a session id or password are listed, by path, in DIR/cleartext.txt.
Standard library only.
"""
import datetime, decimal, hashlib, html, json, math, os, random, re, secrets, ssl, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, unquote

HERE = os.path.dirname(os.path.abspath(__file__))
DIR = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', 'target', 'services'))
UPLOADS, OUTBOX = os.path.join(DIR, 'uploads'), os.path.join(DIR, 'sms_outbox.txt')
CLEARTEXT = os.path.join(DIR, 'cleartext.txt')
CHAT_HOST, CHAT_PASSWORD = 'public.chat.example', 'CHAT_PASSWORD_PLACEHOLDER'
NOTIFY_URL = 'http://d.app.example/api1/alis/notify'
SERVICE_MOBILE = '4000000000'                                           # customer service: books "our" sellers
FEE_RATE, FEE_MIN, CRASH_MIN = decimal.Decimal('0.01'), 200, 10000      # withdrawal: 1 %, at least 2.00; from 100.00
PAGE, FOLLOW_PAGE, MAX_CARDS, MAX_VERIFY, MAX_SKILLS = 10, 12, 5, 4, 12
CUSTOM_COLOR = '#ecca6f'                                                # the colour SkillsActivity gives a custom skill
SEX = {'man': '男', 'woman': '女', '男': '男', '女': '女'}
HANDLE, DONE, REFUND = ('paid', 'finished', 'unrefund'), ('settled', 'commented'), ('refunding', 'refunded', 'unrefund')

lock = threading.RLock()
users, by_mobile, sessions = {}, {}, {}      # uid -> user; mobile -> uid; sessionid -> uid
skills, categories, cities = {}, [], []      # skill_id -> {name, color, category}
orders, comments, trades = {}, [], {}        # order_id -> order; [comment]; out_trade_no -> trade
newest = {}                                  # the newest app version, from the seed
seq = [0]

def next_id():
    seq[0] += 1
    return seq[0]

def now():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')

def cents(v):
    """'12.5' -> 1250; None when not a non-negative amount."""
    try:
        d = decimal.Decimal(str(v).strip())
    except decimal.InvalidOperation:
        return None
    return int((d * 100).quantize(1)) if d.is_finite() and d >= 0 else None

def yuan(c):
    return '%s%d.%02d' % ('-' if c < 0 else '', abs(c) // 100, abs(c) % 100)

def ok(data=None):
    return {'success': True, 'msg': '', 'data': {} if data is None else data}

def fail(msg, key='msg'):
    return {'success': False, key: msg}

# ---- users, money, SMS, chat accounts ----

def new_user(mobile, pwd, **kw):
    uid = str(next_id())
    u = dict(uid=uid, mobile=mobile, pwd=pwd, active=False, code=None, reset_code=None, referrer='', nickname='',
             img='/seed/avatar.png', sex='未知', birthday='', province='', degree='', if_ours=False, balance=0,
             freeze=0, logs=[], crash_logs=[], cards=[], following=[], if_seller=False, skills=[], custom=[],
             price=0, how_price='hour', describe='', voice='', city='', location_desc='', location=None,
             if_on_service=True, if_tel=True, service_count=0, verify=[])
    u.update(kw)
    users[uid], by_mobile[mobile] = u, uid
    return u

def move(u, c, name):
    """Changes a balance by c cents and writes the order_log entry."""
    u['balance'] += c
    u['logs'].append({'create_time': now(), 'count': yuan(c), 'opera_name': name})

def send_sms(mobile):
    code = '%06d' % random.randrange(10 ** 6)
    with open(OUTBOX, 'a', encoding='utf-8') as f:
        f.write('%s\t%s\n' % (mobile, code))
    return code

def chat_account(mobile):
    cfg = os.environ.get('PROSODY_CFG')
    if not cfg:
        return
    r = subprocess.run(['prosodyctl', '--config', cfg, 'register', mobile, CHAT_HOST, CHAT_PASSWORD],
                       capture_output=True, text=True, timeout=60)
    if r.returncode:
        log('prosodyctl register %s failed: %s%s' % (mobile, r.stdout, r.stderr))

def log(msg):
    sys.stderr.write('%s %s\n' % (now(), msg))
    sys.stderr.flush()

# ---- views of the state, as the app reads them ----

def age(u):
    try:
        b = datetime.datetime.strptime(u['birthday'], '%Y%m%d').date()
    except ValueError:
        return ''
    t = datetime.date.today()
    return str(t.year - b.year - ((t.month, t.day) < (b.month, b.day)))

def skill_list(u):
    return [{'name': skills[i]['name'], 'color': skills[i]['color'], 'skill_id': i} for i in u['skills']] + \
           [{'name': n, 'color': CUSTOM_COLOR, 'skill_id': ''} for n in u['custom']]

def good_rate(u):
    cs = [c for c in comments if c['seller'] == u['uid']]
    return round(sum(c['star'] == 'good' for c in cs) / len(cs), 2) if cs else 1.0

def name(u):
    return u['nickname'] or u['mobile']

def seller_item(u):
    return {'uid': u['uid'], 'mobile': u['mobile'], 'nickname': u['nickname'], 'img': u['img'], 'voice': u['voice'],
            'age': age(u), 'sex': u['sex'], 'province': u['province'], 'price': u['price'], 'how_price': u['how_price'],
            'skills': skill_list(u), 'describe': u['describe'], 'good_rate': good_rate(u),
            'service_count': u['service_count'], 'location': u['location'] or '', 'location_desc': u['location_desc'],
            'if_verified': bool(u['verify']), 'if_ours': u['if_ours'], 'if_tel': u['if_tel']}

def order_json(o):
    b, s = users[o['buyer']], users[o['seller']]
    return {'order_id': o['id'], 'order_code': o['code'], 'status': o['status'], 'if_quick': o['quick'],
            'create_time': o['create_time'], 'price': str(o['price']), 'pre_pay': yuan(o['pre_pay']),
            'total_price': yuan(o['total']), 'buyer_remark': o['buyer_remark'], 'seller_remark': o['seller_remark'],
            'finish_remark': o['seller_remark'], 'comment': json.dumps(o['comment'], ensure_ascii=False) if o['comment'] else '',
            'seller_id': s['uid'], 'seller_name': name(s), 'seller_mobile': s['mobile'], 'seller_img': s['img'],
            'seller_if_verified': bool(s['verify']), 'seller_if_ours': s['if_ours'],
            'buyer_id': b['uid'], 'buyer_name': name(b), 'buyer_mobile': b['mobile'], 'buyer_img': b['img']}

def page(items, p, size=PAGE):
    n = int(p['page']) if str(p.get('page', '')).isdigit() and int(p['page']) > 0 else 1
    return items[(n - 1) * size:n * size]

def city_name(c):
    return c.replace('市', '').replace('地区', '').replace('特别行政区', '').strip()

def distance(a, lat, lon):
    if lat is None:
        return 0
    p1, p2 = math.radians(a[0]), math.radians(lat)
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon - a[1]) / 2) ** 2
    return 12742000 * math.asin(math.sqrt(h))

def sellers(p, sort='distance', recommend=False, keyword=''):
    city, skill = city_name(p.get('city', '')), p.get('skill_name', '').strip()
    try:
        lat, lon = float(p['latitude']), float(p['longitude'])
    except (KeyError, ValueError):
        lat = lon = None
    out = []
    for u in users.values():
        names = [s['name'] for s in skill_list(u)]
        cats = [skills[i]['category'] for i in u['skills']]
        if not (u['if_seller'] and u['location'] and u['if_on_service']) or (city and city_name(u['city']) != city):
            continue
        if skill and skill not in names and skill not in cats or recommend and not (u['verify'] or u['if_ours']):
            continue
        if keyword and not any(keyword in t for t in [u['nickname'], u['describe']] + names + cats):
            continue
        out.append(u)
    key = {'good_rate': lambda u: -good_rate(u), 'service_count': lambda u: -u['service_count']}.get(
        sort, lambda u: distance(u['location'], lat, lon))
    return [seller_item(u) for u in page(sorted(out, key=key), p)]

# ---- payments ----

def info_str(u, kind, amount, subject, order=None, last_pay=0):
    """Makes an Alipay order string for amount cents; /api1/alis/notify later carries out what the trade names."""
    no = 'T%s%04d' % (datetime.datetime.now().strftime('%Y%m%d%H%M%S'), next_id())
    trades[no] = dict(uid=u['uid'], kind=kind, amount=amount, order=order and order['id'], last_pay=last_pay, done=False)
    s = ('partner="2088000000000000"&seller_id="pay@example"&out_trade_no="%s"&subject="%s"&body="%s"&total_fee="%s"'
         '&notify_url="%s"&service="mobile.securitypay.pay"&payment_type="1"&_input_charset="utf-8"&it_b_pay="30m"'
         % (no, subject, order['code'] if order else subject, yuan(amount), NOTIFY_URL))
    return {'info_str': s + '&sign="%s"&sign_type="RSA"' % hashlib.sha1(s.encode()).hexdigest()}

def settle(o, buyer_pays=0):
    """Buyer pays buyer_pays more (negative: gets it back); the seller gets the order's total."""
    b, s = users[o['buyer']], users[o['seller']]
    if buyer_pays > 0:
        move(b, -buyer_pays, '支付尾款 %s' % o['code'])
    elif buyer_pays < 0:
        move(b, -buyer_pays, '退还预付款 %s' % o['code'])
    move(s, o['total'], '订单收入 %s' % o['code'])
    s['service_count'] += 1
    o['status'] = 'settled'

def pay_order(o):
    """Pays a not_paid order from the buyer's balance (the caller checked it is enough)."""
    move(users[o['buyer']], -o['pre_pay'], ('支付订单 %s' if o['quick'] else '支付托管金 %s') % o['code'])
    o['status'] = 'paid'
    if o['quick']:
        settle(o)

def last_pay(o, c):
    o['total'] = o['pre_pay'] + c
    settle(o, c)

def can_settle(o, u):
    return o['buyer'] == u['uid'] and not o['quick'] and o['status'] in HANDLE

# ---- routes ----

ROUTES = []

def route(pattern, auth='need'):
    """auth: 'need' (no valid sessionid -> 410), 'opt' (user or None), None."""
    def add(fn):
        ROUTES.append((re.compile(pattern), auth, fn))
        return fn
    return add

def get_order(p, u, oid=None, by='order_id'):
    o = orders.get(oid or p.get('order_id', '')) if by == 'order_id' else \
        next((o for o in orders.values() if o['code'] == p.get('order_code')), None)
    return o if o and u['uid'] in (o['buyer'], o['seller']) else None

@route(r'/api1/login', None)
def login(p, _):
    u = users.get(by_mobile.get(p.get('mobile', '')))
    if not u or u['pwd'] != p.get('pwd'):
        return fail('手机号或密码错误')
    if not u['active']:
        return fail('该手机号尚未完成注册')
    sessions.pop(u.get('sid'), None)
    u['sid'] = secrets.token_hex(16)
    sessions[u['sid']] = u['uid']
    return ok({'sessionid': u['sid'], 'uid': u['uid'], 'nickname': u['nickname'], 'img': u['img'],
               'if_seller': u['if_seller']})

@route(r'/api1/logout')
def logout(p, u):
    sessions.pop(u.pop('sid'), None)
    return ok()

@route(r'/api1/register/check_mobile/(\d+)', None)
def check_mobile(p, _, mobile):
    u = users.get(by_mobile.get(mobile))
    return fail('该手机号已注册') if u and u['active'] else ok()

@route(r'/api1/register', None)
def register(p, _):
    mobile, pwd, ref = p.get('mobile', ''), p.get('pwd', ''), p.get('recommend_mobile', '')
    u = users.get(by_mobile.get(mobile))
    if not re.fullmatch(r'1\d{10}', mobile):
        return fail('手机号格式不正确')
    if u and u['active']:
        return fail('该手机号已注册')
    if len(pwd) < 6 or pwd != p.get('pwd_again'):
        return fail('两次输入的密码不一致' if len(pwd) >= 6 else '密码至少6位')
    if ref and (ref == mobile or not users.get(by_mobile.get(ref), {}).get('active')):
        return fail('推荐人手机号未注册')
    u = u or new_user(mobile, pwd)
    u.update(pwd=pwd, referrer=ref, code=send_sms(mobile))
    return ok()

@route(r'/api1/register/regenerate_code/(\d+)', None)
def regenerate_code(p, _, mobile):
    u = users.get(by_mobile.get(mobile))
    if not u or u['active']:
        return fail('该手机号已注册' if u else '请先填写注册信息')
    u['code'] = send_sms(mobile)
    return ok()

@route(r'/api1/register/finish/(\d+)/(\w+)', None)
def finish_register(p, _, mobile, code):
    u = users.get(by_mobile.get(mobile))
    if not u or u['active']:
        return fail('该手机号已注册' if u else '请先填写注册信息')
    if code != u['code']:
        return fail('验证码错误')
    u.update(active=True, code=None)
    move(u, 500, '注册红包')
    chat_account(mobile)
    return ok()

@route(r'/api1/change_pwd/check_user/(\d+)', None)
def check_user(p, _, mobile):
    return ok() if users.get(by_mobile.get(mobile), {}).get('active') else fail('该手机号未注册')

@route(r'/api1/change_pwd/get_code/(\d+)', None)
def reset_code(p, _, mobile):
    u = users.get(by_mobile.get(mobile))
    if not u or not u['active']:
        return fail('该手机号未注册')
    u['reset_code'] = send_sms(mobile)
    return ok()

@route(r'/api1/change_pwd/verify_code/(\d+)/(\w+)', None)
def verify_code(p, _, mobile, code):
    u = users.get(by_mobile.get(mobile))
    return ok() if u and u['reset_code'] and code == u['reset_code'] else fail('验证码错误', 'message')

@route(r'/api1/change_pwd', None)
def reset_pwd(p, _):
    u, pwd = users.get(by_mobile.get(p.get('mobile', ''))), p.get('new_pwd', '')
    if not u or not u['reset_code'] or p.get('verify_code') != u['reset_code']:
        return fail('验证码错误')
    if len(pwd) < 6 or pwd != p.get('new_pwd_again'):
        return fail('密码至少6位且两次输入一致')
    u.update(pwd=pwd, reset_code=None)
    return ok()

@route(r'/api1/personal/change_pwd')
def change_pwd(p, u):
    pwd = p.get('new_pwd', '')
    if p.get('old_pwd') != u['pwd']:
        return fail('原密码错误')
    if len(pwd) < 6 or pwd != p.get('new_pwd_again'):
        return fail('密码至少6位且两次输入一致')
    u['pwd'] = pwd
    return ok()

@route(r'/api1/get_user_info', None)
def user_info(p, _):
    u = users.get(by_mobile.get(p.get('mobile', '')))
    return ok({'uid': u['uid'], 'nickname': u['nickname'], 'img': u['img']}) if u else fail('用户不存在')

@route(r'/api1/get_newest_version', None)
def newest_version(p, _):
    return ok(newest)

@route(r'/api1/personal/index')
def personal_index(p, u):
    return ok({k: u[k] for k in ('uid', 'nickname', 'birthday', 'mobile', 'province', 'degree', 'sex', 'img', 'if_ours')} |
              {'order_count': sum(o['buyer'] == u['uid'] for o in orders.values()),
               'unfreeze_fee': yuan(u['balance']), 'freeze_fee': yuan(u['freeze'])})

def store(folder, data, ext):
    rel = '/upload/%s/%d%s' % (folder, next_id(), ext)
    path = os.path.join(UPLOADS, rel[len('/upload/'):])
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)
    return rel

def upload(p, field):
    f = p.get(field)
    return f[1] if isinstance(f, tuple) and f[1] else None

@route(r'/api1/personal/change_img')
def change_img(p, u):
    data = upload(p, 'img')
    if not data:
        return fail('请选择图片')
    u['img'] = store('user_img', data, '.jpg')
    return ok({'img': u['img']})

@route(r'/api1/personal/xmpp_img')
def xmpp_img(p, u):
    data = upload(p, 'img')
    if not data:
        return fail('上传失败')
    url = store('xmpp', data, '.jpg')
    return ok({'url': url, 'th_url': store('xmpp/th', data, '.jpg')})

@route(r'/api1/personal/get_following')
def following(p, u):
    shown = [users[i] for i in u['following'][::-1] if users[i]['if_seller'] and users[i]['location']]
    return ok([seller_item(s) for s in page(shown, p, FOLLOW_PAGE)])

@route(r'/api1/personal/order_log')
def order_log(p, u):
    return ok(u['logs'][::-1])

@route(r'/api1/personal/get_crash_msg', None)
def crash_msg(p, _):
    return ok({'fee': str(FEE_RATE), 'money': yuan(FEE_MIN), 'mini_money': yuan(CRASH_MIN)})

def crash_fee(c):
    return max(int((c * FEE_RATE).quantize(1, decimal.ROUND_HALF_UP)), FEE_MIN)

@route(r'/api1/personal/get_crash_info', None)
def crash_info(p, _):
    c = cents(p.get('crash', ''))
    if c is None:
        return fail('请输入正确的金额')
    return ok({'crash': yuan(c), 'fee': yuan(crash_fee(c)), 'crash_real': yuan(max(c - crash_fee(c), 0))})

@route(r'/api1/personal/get_crash')
def crash(p, u):
    c, card = cents(p.get('crash', '')), next((k for k in u['cards'] if k['card_id'] == p.get('card_id')), None)
    if card is None:
        return fail('请选择提现账户')
    if c is None or c < CRASH_MIN:
        return fail('提现金额不能少于%s元' % yuan(CRASH_MIN))
    if c > u['balance']:
        return fail('提现金额超过余额')
    move(u, -c, '提现')
    u['freeze'] += c
    u['crash_logs'].append({'bank_name': card['bank_name'], 'create_time': now(), 'crash': yuan(c),
                            'crash_fee': yuan(crash_fee(c)), 'status': 'pending', 'status_str': '处理中'})
    return ok()

@route(r'/api1/personal/crash_log')
def crash_log(p, u):
    return ok(u['crash_logs'])

@route(r'/api1/personal/get_card_list')
def card_list(p, u):
    return ok(u['cards'])

@route(r'/api1/personal/add_card')
def add_card(p, u):
    card = {k: p.get(k, '').strip() for k in ('bank_name', 'sub_name', 'card_number', 'account_name')}
    if not (card['bank_name'] and card['account_name'] and len(card['card_number']) >= 4):
        return fail('请填写完整的账户信息')
    if len(u['cards']) >= MAX_CARDS:
        return fail('最多添加%d个账户' % MAX_CARDS)
    u['cards'].append(dict(card, card_id=str(next_id())))
    return ok()

@route(r'/api1/personal/del_card')
def del_card(p, u):
    n = len(u['cards'])
    u['cards'] = [k for k in u['cards'] if k['card_id'] != p.get('card_id')]
    return ok() if len(u['cards']) < n else fail('账户不存在')

# orders, buyer side

def add_order(p, u, quick):
    s, c = users.get(p.get('seller_id', '')), cents(p.get('pre_pay', ''))
    if not s or not s['if_seller']:
        return fail('服务者不存在')
    if s is u:
        return fail('不能购买自己的服务')
    if not c:
        return fail('请输入正确的金额')
    oid = str(next_id())
    orders[oid] = o = dict(id=oid, code=datetime.datetime.now().strftime('%Y%m%d%H%M%S') + oid, buyer=u['uid'],
                           seller=s['uid'], pre_pay=c, total=c, price=s['price'], quick=quick, status='not_paid',
                           buyer_remark=p.get('remark', ''), seller_remark='', comment=None, create_time=now())
    return ok({'order_id': o['id'], 'order_code': o['code']})

route(r'/api1/main/add_order/new')(lambda p, u: add_order(p, u, False))
route(r'/api1/main/add_order')(lambda p, u: add_order(p, u, p.get('if_quick') == 'true'))

@route(r'/api1/main/buy_order_by_fee/(\w+)')
def buy_by_fee(p, u, oid):
    o = get_order(p, u, oid)
    if not o or o['buyer'] != u['uid'] or o['status'] != 'not_paid':
        return fail('订单不能支付')
    if u['balance'] < o['pre_pay']:
        return ok(info_str(u, 'order', o['pre_pay'] - u['balance'], '订单付款', o))
    pay_order(o)
    return ok()

@route(r'/api1/alis/get_info/(\w+)')
def ali_order(p, u, oid):
    o = get_order(p, u, oid)
    if not o or o['buyer'] != u['uid'] or o['status'] != 'not_paid':
        return fail('订单不能支付')
    return ok(info_str(u, 'order', o['pre_pay'], '订单付款', o))

@route(r'/api1/personal/add_complete_order')
def add_complete(p, u):
    o, c = get_order(p, u, by='order_code'), cents(p.get('last_pay', ''))
    if not o or not can_settle(o, u) or c is None:
        return fail('订单不能支付尾款' if c is not None else '请输入正确的金额')
    if u['balance'] < c:
        return ok(info_str(u, 'last', c - u['balance'], '支付尾款', o, c))
    last_pay(o, c)
    return ok()

@route(r'/api1/alis/get_complete_pay_info')
def ali_last(p, u):
    o, c = get_order(p, u), cents(p.get('last_pay', ''))
    if not o or not can_settle(o, u) or not c:
        return fail('订单不能支付尾款' if c else '请输入正确的金额')
    return ok(info_str(u, 'last', c, '支付尾款', o, c))

@route(r'/api1/alis/get_exchange_info')
def ali_topup(p, u):
    c = cents(p.get('total_fee', ''))
    return ok(info_str(u, 'topup', c, '余额充值')) if c else fail('请输入正确的金额')

@route(r'/api1/personal/complete_order')
def complete_order(p, u):
    o = get_order(p, u, by='order_code')
    if not o or not can_settle(o, u):
        return fail('订单不能确认完成')
    more = o['total'] - o['pre_pay']
    if more > u['balance']:
        return ok({'code': -2, 'more': yuan(more), 'msg': '余额不足，还需支付￥%s' % yuan(more - u['balance'])})
    settle(o, more)
    return ok({'code': 1 if more < 0 else 0, 'more': yuan(abs(more)), 'msg': ''})

@route(r'/api1/alis/get_addon_info/(\w+)')
def ali_addon(p, u, oid):
    o = get_order(p, u, oid)
    if not o or not can_settle(o, u) or o['total'] - o['pre_pay'] <= u['balance']:
        return fail('订单无需补付')
    return ok(info_str(u, 'addon', o['total'] - o['pre_pay'] - u['balance'], '补付差价', o))

@route(r'/api1/alis/notify', None)
def notify(p, _):
    t = trades.get(p.get('out_trade_no', ''))
    if not t or p.get('trade_status') not in ('TRADE_SUCCESS', 'TRADE_FINISHED') or cents(p.get('total_fee')) != t['amount']:
        return 200, 'text/plain', b'fail'
    if not t['done']:
        t['done'], u, o = True, users[t['uid']], orders.get(t['order'])
        move(u, t['amount'], '支付宝充值' if t['kind'] == 'topup' else '支付宝付款')
        if t['kind'] == 'order' and o['status'] == 'not_paid' and u['balance'] >= o['pre_pay']:
            pay_order(o)
        elif t['kind'] == 'last' and can_settle(o, u) and u['balance'] >= t['last_pay']:
            last_pay(o, t['last_pay'])
        elif t['kind'] == 'addon' and can_settle(o, u) and u['balance'] >= o['total'] - o['pre_pay']:
            settle(o, o['total'] - o['pre_pay'])
    return 200, 'text/plain', b'success'

def order_step(p, u, oid, who, froms, to, refund=False):
    o = get_order(p, u, oid)
    if not o or u['uid'] not in [o[w] for w in who] or o['status'] not in froms:
        return fail('订单状态不允许此操作')
    if refund and o['status'] != 'not_paid':
        move(users[o['buyer']], o['pre_pay'], '订单退款 %s' % o['code'])
    if to == 'refunding':
        o['before_refund'] = o['status']
    o['status'] = to
    return ok()

route(r'/api1/personal/refuse_order/(\w+)')(
    lambda p, u, oid: order_step(p, u, oid, ('buyer', 'seller'), ('not_paid', 'paid', 'finished'), 'refused', True))
route(r'/api1/personal/apply_refund/(\w+)')(
    lambda p, u, oid: order_step(p, u, oid, ('buyer',), HANDLE, 'refunding'))
route(r'/api1/seller/agree_refund/(\w+)')(
    lambda p, u, oid: order_step(p, u, oid, ('seller',), HANDLE + ('refunding',), 'refunded', True))
route(r'/api1/seller/refuse_refund/(\w+)')(
    lambda p, u, oid: order_step(p, u, oid, ('seller',), ('refunding',), 'unrefund'))

@route(r'/api1/main/cancel_order')
def cancel_order(p, u):
    o = get_order(p, u, by='order_code')
    return order_step(p, u, o and o['id'], ('buyer',), ('not_paid',), 'cancled')

@route(r'/api1/personal/cancel_refund')
def cancel_refund(p, u):
    o = get_order(p, u)
    return order_step(p, u, o and o['id'], ('buyer',), ('refunding',), o and o.get('before_refund', 'paid'))

@route(r'/api1/personal/comment_order')
def comment_order(p, u):
    o, msg = get_order(p, u), p.get('message', '').strip()
    if not o or o['buyer'] != u['uid'] or o['status'] != 'settled':
        return fail('订单不能评价')
    if not msg:
        return fail('请填写评价内容')
    star = p.get('star') if p.get('star') in ('good', 'middle', 'bad') else 'good'
    o['comment'], o['status'] = {'star': star, 'content': msg}, 'commented'
    comments.append(dict(seller=o['seller'], buyer=u['uid'], star=star, content=msg, time=now()))
    return ok()

def comment_json(c):
    b = users[c['buyer']]
    return {'nickname': b['nickname'], 'buyer_mobile': b['mobile'], 'img': b['img'], 'content': c['content'],
            'comment_time': c['time'], 'star': c['star']}

@route(r'/api1/main/get_comment_page/(\w+)', None)
def comment_page(p, _, sid):
    return ok({'comments': [comment_json(c) for c in page([c for c in comments[::-1] if c['seller'] == sid], p)]})

def order_list(p, u, side, rest):
    quick, tab = rest.startswith('/quick'), rest.replace('/quick', '').strip('/')
    mine = [o for o in orders.values() if o[side] == u['uid'] and o['quick'] == quick]
    shown = [o for o in mine if not tab or o['status'] in {'handle': HANDLE, 'done': DONE, 'refund': REFUND}[tab]]
    data = {'order_list': [order_json(o) for o in page(shown[::-1], p)]}
    if side == 'seller':
        data['order_group'] = {'handle_count': sum(o['status'] in HANDLE for o in mine),
                               'refund_count': sum(o['status'] == 'refunding' for o in mine)}
    return ok(data)

route(r'/api1/personal/order_list/new3((?:/quick)?(?:/handle|/done|/refund)?)')(
    lambda p, u, rest: order_list(p, u, 'buyer', rest))
route(r'/api1/seller/order_list/new3((?:/quick)?(?:/handle|/done|/refund)?)')(
    lambda p, u, rest: order_list(p, u, 'seller', rest))

@route(r'/api1/personal/order_detail/new')
def order_detail(p, u):
    o = get_order(p, u)
    return ok(order_json(o)) if o else fail('订单不存在')

# seller side

@route(r'/api1/seller/index')
def seller_index(p, u):
    return ok(seller_item(u) | {k: u[k] for k in ('if_seller', 'if_on_service', 'degree', 'birthday')} |
              {'price': yuan(u['price'] * 100), 'order_count': sum(o['seller'] == u['uid'] for o in orders.values()),
               'unfreeze_fee': yuan(u['balance'])})

@route(r'/api1/seller/set_service')
def set_service(p, u):
    if 'if_open' in p:
        u['if_seller'] = p['if_open'] == '1'
        u['nickname'] = p.get('nickname', u['nickname']).strip() or u['nickname']
    if 'skills' in p:
        ids = [i for i in p['skills'].split(',') if i and i != 'delete']
        if any(i not in skills for i in ids):
            return fail('技能不存在')
        u['skills'] = list(dict.fromkeys(ids))
    if 'price' in p:
        if not p['price'].isdigit() or int(p['price']) < 1 or p.get('how_price') not in ('hour', 'minute', 'count', 'start'):
            return fail('请输入正确的价格')
        u['price'], u['how_price'] = int(p['price']), p['how_price']
    return ok()

@route(r'/api1/seller/add_info')
def add_info(p, u):
    if 'sex' in p:
        u['sex'] = SEX.get(p['sex'], '未知')
    if not re.fullmatch(r'\d{8}', p.get('birthday', '')):
        p.pop('birthday', None)  # the complete-info screen sends "nullnullnull" when no birthday was picked
    u.update({k: p[k].strip() for k in ('nickname', 'province', 'degree', 'birthday') if k in p})
    return ok()

@route(r'/api1/seller/modify_settings')
def modify_settings(p, u):
    u['if_on_service'] = p.get('if_on_service') == 'open'
    return ok()

@route(r'/api1/seller/set_tel')
def set_tel(p, u):
    u['if_tel'] = p.get('if_tel') == '1'
    return ok()

@route(r'/api1/get_category_list', None)
def category_list(p, _):
    return ok([{'name': c['name'], 'color': c['color'],
                'skills': [{'name': skills[i]['name'], 'skill_id': i} for i in c['skills']]} for c in categories])

@route(r'/api1/seller/add_user_skill')
def add_user_skill(p, u):
    s = p.get('skill', '').strip()
    if not re.fullmatch(r'[\u4e00-\u9fa5\w]+', s):
        return fail('技能名称只能是汉字、字母或数字')
    if s in [x['name'] for x in skill_list(u)]:
        return fail('已有该技能')
    if len(skill_list(u)) >= MAX_SKILLS:
        return fail('最多添加%d个技能' % MAX_SKILLS)
    u['custom'].append(s)
    return ok()

@route(r'/api1/seller/del_user_skill')
def del_user_skill(p, u):
    s = p.get('skill_name', '')
    if s not in [x['name'] for x in skill_list(u)]:
        return fail('没有该技能')
    u['custom'] = [n for n in u['custom'] if n != s]
    u['skills'] = [i for i in u['skills'] if skills[i]['name'] != s]
    return ok()

@route(r'/api1/seller/add_voice')
def add_voice(p, u):
    data = upload(p, 'voice')
    if not data:
        return fail('请先录音')
    u['voice'] = store('user_voice', data, '.mp3')
    return ok({'voice_path': u['voice'][len('/upload/user_voice'):]})

@route(r'/api1/seller/add_describe')
def add_describe(p, u):
    u['describe'] = p.get('describe', '').strip()
    return ok()

@route(r'/api1/seller/upload_verify')
def upload_verify(p, u):
    files, data = [(k, v[1]) for k, v in p.items() if isinstance(v, tuple) and v[1]], {}
    if not files:
        return fail('请选择图片')
    if len(u['verify']) + len(files) > MAX_VERIFY:
        return fail('最多上传%d张照片' % MAX_VERIFY)
    for field, img in files:
        v = {'image_id': str(next_id()), 'image_big': store('user_verify/big', img, '.jpg'),
             'image_small': store('user_verify/small', img, '.jpg')}
        u['verify'].append(v)
        data[field] = v
    return ok(data)

@route(r'/api1/seller/get_verify')
def get_verify(p, u):
    return ok(u['verify'])

@route(r'/api1/seller/delete_verify')
def delete_verify(p, u):
    ids = [i for i in p.get('image_ids', '').split(',') if i]
    u['verify'] = [v for v in u['verify'] if v['image_id'] not in ids]
    return ok()

@route(r'/api1/seller/set_address')
def set_address(p, u):
    try:
        loc = [float(p['latitude']), float(p['longitude'])]
    except (KeyError, ValueError):
        return fail('请选择服务地址')
    u.update(city=city_name(p.get('city', '')), location_desc=p.get('location_desc', ''), location=loc)
    return ok({'location_desc': u['location_desc']})

@route(r'/api1/seller/finish_order')
def finish_order(p, u):
    o, c = get_order(p, u), cents(p.get('total_price', ''))
    if not o or o['seller'] != u['uid'] or o['quick'] or o['status'] not in ('paid', 'unrefund') or c is None:
        return fail('订单状态不允许此操作' if c is not None else '请输入正确的金额')
    o.update(total=c, seller_remark=p.get('remark', ''), status='finished')
    return ok()

@route(r'/api1/seller/add_remark')
def add_remark(p, u):
    o = get_order(p, u)
    if not o or o['seller'] != u['uid']:
        return fail('订单不存在')
    o['seller_remark'] = p.get('remark', '')
    return ok()

# browsing

route(r'/api1/main/index', None)(lambda p, _: ok(sellers(p)))
route(r'/api1/main/index/(distance|good_rate|service_count)', None)(lambda p, _, sort: ok(sellers(p, sort)))
route(r'/api1/main/recommend/(distance|good_rate|service_count)', None)(
    lambda p, _, sort: ok(sellers(p, sort, recommend=True)))
route(r'/api1/main/search', None)(lambda p, _: ok(sellers(p, keyword=p.get('keyword', '').strip()) if p.get('keyword', '').strip() else []))

@route(r'/api1/main/detail/(\w+)', 'opt')
def detail(p, u, sid):
    s = users.get(sid)
    if not s or not s['if_seller']:
        return fail('服务者不存在')
    cs = [c for c in comments if c['seller'] == sid]
    return ok({'is_followed': bool(u) and sid in u['following'], 'comments_count': len(cs),
               'comments': comment_json(cs[-1]) if cs else {}, 'verify_files': s['verify'],
               'user': seller_item(s) | ({'serv_mobile': SERVICE_MOBILE} if s['if_ours'] else {})})

@route(r'/api1/main/(follow|unfollow)/(\w+)')
def follow(p, u, what, sid):
    if sid not in users or not users[sid]['if_seller'] or sid == u['uid']:
        return fail('不能关注该用户')
    u['following'] = [i for i in u['following'] if i != sid] + ([sid] if what == 'follow' else [])
    return ok()

@route(r'/api1/city_list_new', None)
def city_list(p, _):
    item = lambda c: {k: str(c[k]) for k in ('city_id', 'city', 'province', 'longitude', 'latitude')} | {'order': c['order']}
    return ok({'hot_city': [item(c) for c in cities if c['hot']],
               'city_all': [item(c) | {'first_word': c['first_word'], 'word': c['word']} for c in cities]})

PAGES = {'/api1/about': ('关于我们', '一个找身边服务者的平台：买时间、付款、聊天、评价。'),
         '/api1/safe': ('安全保障', '托管金在您确认完成前不会付给服务者；可申请退款。'),
         '/api1/contact': ('联系我们', '客服电话：400-000-0000'),
         '/api1/get_agreement': ('用户协议', '使用本服务即表示您同意遵守平台规则。'),
         '/static/help.html': ('帮助', '下单、付款、确认完成和评价的说明。')}
TYPES = {'.png': 'image/png', '.jpg': 'image/jpeg', '.mp3': 'audio/mpeg', '.html': 'text/html; charset=utf-8'}

def static(path):
    if path in PAGES:
        t, body = PAGES[path]
        return 200, TYPES['.html'], ('<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head>'
                                     '<body><h3>%s</h3><p>%s</p></body></html>' % (t, t, html.escape(body))).encode()
    for prefix, root in (('/upload/', UPLOADS), ('/seed/', os.path.join(HERE, 'seed'))):
        f = os.path.normpath(os.path.join(root, path[len(prefix):]))
        if path.startswith(prefix) and f.startswith(root + os.sep) and os.path.isfile(f):
            with open(f, 'rb') as fh:
                return 200, TYPES.get(os.path.splitext(f)[1], 'application/octet-stream'), fh.read()
    return 404, 'text/plain', b'not found'

# ---- HTTP ----

def multipart(body, ctype):
    boundary = re.search(r'boundary="?([^";]+)"?', ctype).group(1).encode()
    out = {}
    for part in body.split(b'--' + boundary)[1:]:
        if part.startswith(b'--'):
            break
        head, _, data = part.lstrip(b'\r\n').partition(b'\r\n\r\n')
        head = head.decode('utf-8', 'replace')
        data = data[:-2] if data.endswith(b'\r\n') else data
        field, fn = re.search(r'(?<!file)name="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
        if field:
            out[field.group(1)] = (fn.group(1), data) if fn else data.decode('utf-8', 'replace')
    return out

class Handler(BaseHTTPRequestHandler):
    def parse_request(self):
        # Raw UTF-8 in the request line (a client that does not escape it) becomes %XX escapes.
        self.raw_requestline = re.sub(rb'[\x80-\xff]', lambda m: b'%%%02X' % m.group()[0], self.raw_requestline)
        return super().parse_request()

    def body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', ''):
            out = b''
            while True:
                n = int(self.rfile.readline().split(b';')[0], 16)
                out += self.rfile.read(n)
                self.rfile.readline()
                if not n:
                    return out
        return self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def do_GET(self):
        path, _, query = self.path.partition('?')
        path = unquote(re.sub(r'^https?://[^/]+', '', path))
        p = dict(parse_qsl(query, keep_blank_values=True))
        body, ctype = self.body(), self.headers.get('Content-Type', '')
        if 'multipart/form-data' in ctype:
            p.update(multipart(body, ctype))
        elif body:
            p.update(parse_qsl(body.decode('utf-8', 'replace'), keep_blank_values=True))
        with lock:
            if self.server.server_port == 80 and p.keys() & {'sessionid', 'pwd', 'new_pwd'}:
                with open(CLEARTEXT, 'a', encoding='utf-8') as f:
                    f.write(path + '\n')
            res = self.dispatch(path, p)
        status, ctype, data = res if isinstance(res, tuple) else \
            (200, 'application/json; charset=utf-8', json.dumps(res, ensure_ascii=False).encode())
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_POST = do_GET

    def dispatch(self, path, p):
        for rx, auth, fn in ROUTES:
            m = rx.fullmatch(path)
            if m:
                u = users.get(sessions.get(p.get('sessionid', ''))) if auth else None
                if auth == 'need' and not u:
                    return 410, 'application/json; charset=utf-8', json.dumps(fail('请重新登录'), ensure_ascii=False).encode()
                try:
                    return fn(p, u, *m.groups())
                except Exception as e:
                    log('error in %s: %r' % (path, e))
                    return 500, 'application/json; charset=utf-8', json.dumps(fail('服务器错误')).encode()
        return static(path)

    def log_message(self, fmt, *args):
        log('%s %s' % (self.headers.get('Host', '-') if hasattr(self, 'headers') and self.headers else '-', fmt % args))

def load_seed():
    seed = json.load(open(os.path.join(HERE, 'seed.json'), encoding='utf-8'))
    newest.update(seed['newest_version'])
    cities.extend(seed['cities'])
    for c in seed['categories']:
        ids = []
        for n in c['skills']:
            ids.append(str(len(skills) + 1))
            skills[ids[-1]] = {'name': n, 'color': c['color'], 'category': c['name']}
        categories.append({'name': c['name'], 'color': c['color'], 'skills': ids})
    names = {v['name']: k for k, v in skills.items()}
    for s in seed['users']:
        seller, balance = s.pop('seller', None), cents(s.pop('balance', '0'))
        u = new_user(s.pop('mobile'), s.pop('pwd'), active=True, **s)
        if balance:
            move(u, balance, '初始余额')
        if seller:
            seller['skills'] = [names[n] for n in seller['skills']]
            seller['verify'] = [{'image_id': str(next_id()), 'image_big': b, 'image_small': sm} for b, sm in seller['verify']]
            u.update(seller, if_seller=True)
        chat_account(u['mobile'])
    for c in seed['comments']:
        comments.append(dict(c, seller=by_mobile[c['seller']], buyer=by_mobile[c['buyer']]))

def serve(port, ctx=None):
    ThreadingHTTPServer.request_queue_size = 64
    httpd = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    if ctx:
        httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=httpd.serve_forever, daemon=True).start()

if __name__ == '__main__':
    os.makedirs(UPLOADS, exist_ok=True)
    load_seed()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(DIR, 'cert.pem'), os.path.join(DIR, 'key.pem'))
    serve(80)
    serve(443, ctx)
    log('backend listening on 127.0.0.1:80 and :443, state from seed.json, files in %s' % DIR)
    threading.Event().wait()
