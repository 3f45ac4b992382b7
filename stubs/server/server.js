// Stand-in for the Orbital backend, which can't be had here: a small working replacement that
// answers every path ApiClient calls and the Socket.IO events Realtime listens for, with its state
// in memory. Start: `node stubs/server/server.js` (port from PORT, 0 = any free one; printed at start).
// ACCESS_TTL_S sets the access token lifetime. Billing here is a stand-in that always answers unpaid.
'use strict';
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const ACCESS_TTL_S = Number(process.env.ACCESS_TTL_S || 900);
const USERNAME_COOLDOWN_S = Number(process.env.USERNAME_COOLDOWN_S || 14 * 24 * 3600);
const FILE_MAX_MB = Number(process.env.FILE_MAX_MB || 25);
const EARLY_ADOPTERS = 100, MIN_AGE_DAYS = 30, MIN_FOLLOWERS = 100;
const SECRET = crypto.randomBytes(32);

const users = [];            // {id, number, email, username, displayName, salt, hash, photoUrl, createdAt, usernameChangedAt, verified}
const refreshTokens = new Map(); // token -> userId
const chats = [];            // {id, type, title, memberIds, createdAt, updatedAt}
const messages = [];         // {id, chatId, seq, senderId, body, mediaId, media, ts}
const media = new Map();     // id -> {id, ownerId, mime, name, size, data}
const devices = new Map();   // userId -> Set(token)
const calls = new Map();     // id -> {id, chatId, fromId, kind, status, ts}
const follows = [];          // {from, to}
const friendRequests = [];   // {id, fromId, toId, status, createdAt}
const friendships = [];      // [a, b]
const verifications = [];    // {id, userId, category, statement, status, createdAt}
const institutions = [];     // {id, userId, name, type, country, city, officialEmail, licenseNumber, documentMediaId, status, createdAt}
let seqCounter = 0;

const newId = () => crypto.randomUUID();
const b64url = (buf) => Buffer.from(buf).toString('base64url');
class HttpError extends Error { constructor(status, code, message) { super(message); this.status = status; this.code = code; } }
const fail = (status, code, message) => { throw new HttpError(status, code, message); };

// ── tokens ──
function signAccess(userId) {
  const now = Math.floor(Date.now() / 1000);
  const head = b64url(JSON.stringify({ alg: 'HS256', typ: 'JWT' }));
  const body = b64url(JSON.stringify({ sub: userId, iat: now, exp: now + ACCESS_TTL_S, jti: newId() }));
  const sig = b64url(crypto.createHmac('sha256', SECRET).update(`${head}.${body}`).digest());
  return `${head}.${body}.${sig}`;
}
function verifyAccess(token) {
  const parts = String(token || '').split('.');
  if (parts.length !== 3) return null;
  const sig = b64url(crypto.createHmac('sha256', SECRET).update(`${parts[0]}.${parts[1]}`).digest());
  if (sig !== parts[2]) return null;
  try {
    const p = JSON.parse(Buffer.from(parts[1], 'base64url').toString());
    if (p.exp * 1000 <= Date.now()) return null;
    return users.find((u) => u.id === p.sub) || null;
  } catch { return null; }
}
function session(user) {
  const refreshToken = b64url(crypto.randomBytes(32));
  refreshTokens.set(refreshToken, user.id);
  return { accessToken: signAccess(user.id), refreshToken, user: pub(user) };
}

// ── users ──
const hash = (salt, pw) => crypto.createHash('sha256').update(salt + pw).digest('hex');
const norm = (u) => String(u || '').trim().replace(/^@/, '').toLowerCase();
function usernameError(raw) {
  const u = String(raw || '').trim().replace(/^@/, '');
  if (u.length < 5) return 'Username must be at least 5 characters';
  if (u.length > 32) return 'Username must be at most 32 characters';
  if (!/^\p{L}/u.test(u)) return 'Username must start with a letter';
  if (!/^[\p{L}\p{N}_]+$/u.test(u)) return 'Only letters, numbers and _ are allowed';
  return null;
}
const byUsername = (u) => users.find((x) => x.username === norm(u));
const byId = (id) => users.find((u) => u.id === id);
const isAdmin = (u) => u.number === 1;
function pub(u) {
  return { id: u.id, username: u.username, displayName: u.displayName, email: u.email, photoUrl: u.photoUrl || '',
    verified: !!u.verified, createdAt: u.createdAt };
}
function createUser({ email, username, displayName, password, photoUrl }) {
  const salt = password ? crypto.randomBytes(8).toString('hex') : '';
  const u = { id: newId(), number: users.length + 1, email: email.toLowerCase(), username: norm(username), displayName,
    salt, hash: password ? hash(salt, password) : '', photoUrl: photoUrl || '', createdAt: Date.now(), usernameChangedAt: 0 };
  users.push(u);
  return u;
}
function freeUsername(email) {
  let base = email.split('@')[0].toLowerCase().replace(/[^\p{L}\p{N}_]/gu, '_');
  if (!/^\p{L}/u.test(base)) base = 'u' + base;
  base = base.padEnd(5, '_').slice(0, 32);
  let name = base;
  for (let n = 2; byUsername(name); n++) name = base.slice(0, 32 - `_${n}`.length) + `_${n}`;
  return name;
}

// ── chats ──
const memberOf = (chat, userId) => chat.memberIds.includes(userId);
function chatOf(id, user) {
  const chat = chats.find((c) => c.id === id);
  if (!chat || !memberOf(chat, user.id)) fail(404, 'CHAT_NOT_FOUND', 'Chat not found');
  return chat;
}
function chatView(chat) {
  const list = messages.filter((m) => m.chatId === chat.id);
  return { ...chat, members: chat.memberIds.map(byId).filter(Boolean).map(pub), lastMessage: list[list.length - 1] || null };
}

// ── social ──
const areFriends = (a, b) => friendships.some(([x, y]) => (x === a && y === b) || (x === b && y === a));
const followers = (id) => follows.filter((f) => f.to === id).map((f) => byId(f.from));
const following = (id) => follows.filter((f) => f.from === id).map((f) => byId(f.to));
function eligibility(u) {
  const accountAgeDays = Math.floor((Date.now() - u.createdAt) / 86400000);
  const followerCount = followers(u.id).length;
  const early = u.number <= EARLY_ADOPTERS;
  let reason = '';
  if (!early && accountAgeDays < MIN_AGE_DAYS) reason = 'TOO_YOUNG';
  else if (!early && followerCount < MIN_FOLLOWERS) reason = 'FOLLOWERS';
  return { eligible: reason === '', reason, accountAgeDays, minAgeDays: MIN_AGE_DAYS, followers: followerCount,
    minFollowers: MIN_FOLLOWERS, userNumber: u.number, earlyAdopterLimit: EARLY_ADOPTERS, earlyAdopter: early };
}
function required(body, fields) {
  for (const f of fields) if (!String(body[f] || '').trim()) fail(400, 'VALIDATION', `${f} is required`);
}

// ── multipart (one file part) ──
function parseUpload(req, buf) {
  const m = /boundary=(?:"([^"]+)"|([^;]+))/.exec(req.headers['content-type'] || '');
  if (!m) fail(400, 'BAD_UPLOAD', 'Expected multipart/form-data');
  const boundary = Buffer.from('--' + (m[1] || m[2]));
  const start = buf.indexOf(boundary);
  const headEnd = buf.indexOf('\r\n\r\n', start);
  const end = buf.indexOf(Buffer.concat([Buffer.from('\r\n'), boundary]), headEnd);
  if (start < 0 || headEnd < 0 || end < 0) fail(400, 'BAD_UPLOAD', 'Malformed multipart body');
  const head = buf.slice(start, headEnd).toString();
  const name = (/filename="([^"]*)"/.exec(head) || [])[1] || 'file';
  const mime = ((/Content-Type:\s*([^\r\n]+)/i.exec(head) || [])[1] || 'application/octet-stream').trim();
  return { name, mime, data: buf.slice(headEnd + 4, end) };
}

// ── routes ──
const routes = [];
const route = (method, pattern, handler, auth = true) => {
  const keys = [];
  const re = new RegExp('^' + pattern.replace(/:(\w+)/g, (_, k) => { keys.push(k); return '([^/]+)'; }) + '$');
  routes.push({ method, re, keys, handler, auth });
};
let io;
const emitTo = (userId, event, data) => io.to(`user:${userId}`).emit(event, data);

route('POST', '/auth/register', ({ body }) => {
  required(body, ['email', 'password', 'displayName', 'username']);
  const err = usernameError(body.username);
  if (err) fail(400, 'INVALID_USERNAME', err);
  if (String(body.password).length < 8) fail(400, 'WEAK_PASSWORD', 'Password must be at least 8 characters');
  if (users.some((u) => u.email === body.email.toLowerCase())) fail(409, 'EMAIL_TAKEN', 'Email already registered');
  if (byUsername(body.username)) fail(409, 'USERNAME_TAKEN', `Username @${norm(body.username)} is already taken`);
  return [201, session(createUser(body))];
}, false);

route('POST', '/auth/login', ({ body }) => {
  const id = String(body.identifier || '').trim().toLowerCase();
  const u = users.find((x) => x.email === id) || byUsername(id);
  if (!u || !u.hash || u.hash !== hash(u.salt, String(body.password || ''))) fail(401, 'INVALID_CREDENTIALS', 'Wrong email/username or password');
  return session(u);
}, false);

route('POST', '/auth/refresh', ({ body }) => {
  const userId = refreshTokens.get(body.refreshToken);
  if (!userId) fail(401, 'INVALID_REFRESH', 'Refresh token is not valid');
  refreshTokens.delete(body.refreshToken);
  return session(byId(userId));
}, false);

// Sign-in stand-in: the id token's payload is read as Google would have vouched for it.
route('POST', '/auth/google', ({ body }) => {
  let claims;
  try { claims = JSON.parse(Buffer.from(String(body.idToken).split('.')[1], 'base64url').toString()); } catch { claims = null; }
  if (!claims || !claims.email) fail(401, 'INVALID_ID_TOKEN', 'Google id token is not valid');
  const email = String(claims.email).toLowerCase();
  const u = users.find((x) => x.email === email) ||
    createUser({ email, username: freeUsername(email), displayName: claims.name || email.split('@')[0], photoUrl: claims.picture });
  return session(u);
}, false);

route('GET', '/auth/me', ({ user }) => ({ user: pub(user) }));
route('POST', '/auth/logout-all', ({ user }) => {
  for (const [t, id] of refreshTokens) if (id === user.id) refreshTokens.delete(t);
  return { ok: true };
});

route('GET', '/users/search', ({ user, query }) => {
  const q = norm(query.get('q'));
  if (q.length < 2) return { users: [] };
  return { users: users.filter((u) => u.id !== user.id && (u.username.includes(q) || u.displayName.toLowerCase().includes(q))).slice(0, 20).map(pub) };
});
route('GET', '/users/username-available', ({ user, query }) => {
  const u = query.get('u') || '';
  if (usernameError(u)) return { available: false, reason: 'INVALID' };
  if (norm(u) === user.username) return { available: false, reason: 'SAME' };
  if (byUsername(u)) return { available: false, reason: 'TAKEN' };
  return { available: true, reason: '' };
});
route('PATCH', '/users/me/username', ({ user, body }) => {
  const err = usernameError(body.username);
  if (err) fail(400, 'INVALID_USERNAME', err);
  if (norm(body.username) === user.username) fail(400, 'SAME_USERNAME', 'This is your current username');
  if (byUsername(body.username)) fail(409, 'USERNAME_TAKEN', 'Username is taken');
  const next = user.usernameChangedAt + USERNAME_COOLDOWN_S * 1000;
  if (next > Date.now()) fail(429, 'USERNAME_COOLDOWN', `You can change your username again after ${new Date(next).toISOString().slice(0, 16).replace('T', ' ')} UTC`);
  user.username = norm(body.username);
  user.usernameChangedAt = Date.now();
  return { user: pub(user) };
});
route('GET', '/users/me/subscription', () => ({ plan: 'free', fileMaxMb: FILE_MAX_MB }));

route('GET', '/chats', ({ user }) => [200, chats.filter((c) => memberOf(c, user.id))
  .sort((a, b) => b.updatedAt - a.updatedAt).map(chatView)]);
route('POST', '/chats', ({ user, body }) => {
  const type = body.type || 'personal';
  if (!['personal', 'group', 'channel'].includes(type)) fail(400, 'BAD_TYPE', 'Unknown chat type');
  const others = [...new Set((body.memberIds || []).map(String))].filter((id) => id !== user.id);
  if (others.some((id) => !byId(id))) fail(404, 'USER_NOT_FOUND', 'User not found');
  if (type === 'personal') {
    if (others.length !== 1) fail(400, 'BAD_MEMBERS', 'A personal chat has exactly one other member');
    const found = chats.find((c) => c.type === 'personal' && memberOf(c, user.id) && memberOf(c, others[0]));
    if (found) return chatView(found);
  }
  const now = Date.now();
  const chat = { id: newId(), type, title: type === 'personal' ? '' : String(body.title || ''), memberIds: [user.id, ...others],
    ownerId: user.id, createdAt: now, updatedAt: now };
  chats.push(chat);
  return [201, chatView(chat)];
});
route('POST', '/chats/:id/members', ({ user, params, body }) => {
  const chat = chatOf(params.id, user);
  if (chat.type === 'personal') fail(400, 'PERSONAL_CHAT', 'Members cannot be added to a personal chat');
  if (!byId(body.userId)) fail(404, 'USER_NOT_FOUND', 'User not found');
  if (!memberOf(chat, body.userId)) chat.memberIds.push(body.userId);
  return chatView(chat);
});
route('GET', '/chats/:id/messages', ({ user, params, query }) => {
  const chat = chatOf(params.id, user);
  const limit = Math.max(1, Math.min(100, Number(query.get('limit')) || 50));
  const before = query.get('cursor') ? Number(query.get('cursor')) : Infinity;
  const older = messages.filter((m) => m.chatId === chat.id && m.seq < before);
  const page = older.slice(-limit);
  return { messages: page, nextCursor: older.length > page.length ? String(page[0].seq) : null };
});
route('POST', '/chats/:id/messages', ({ user, params, body }) => {
  const chat = chatOf(params.id, user);
  if (chat.type === 'channel' && chat.ownerId !== user.id) fail(403, 'CHANNEL_READ_ONLY', 'Only admins can post in channels');
  let m = null;
  if (body.mediaId) {
    m = media.get(body.mediaId);
    if (!m) fail(404, 'MEDIA_NOT_FOUND', 'Media not found');
  }
  if (!String(body.body || '').trim() && !m) fail(400, 'EMPTY_MESSAGE', 'Message is empty');
  const msg = { id: newId(), chatId: chat.id, seq: ++seqCounter, senderId: user.id, body: String(body.body || ''), ts: Date.now() };
  if (m) { msg.mediaId = m.id; msg.media = { id: m.id, mime: m.mime, size: m.size, name: m.name }; }
  messages.push(msg);
  chat.updatedAt = msg.ts;
  for (const id of chat.memberIds) emitTo(id, 'message.new', msg);
  return [201, msg];
});

route('POST', '/media/upload', ({ user, req, raw }) => {
  const f = parseUpload(req, raw);
  if (f.data.length > FILE_MAX_MB * 1024 * 1024) fail(413, 'FILE_TOO_LARGE', `Files are limited to ${FILE_MAX_MB} MB`);
  const item = { id: newId(), ownerId: user.id, mime: f.mime, name: f.name, size: f.data.length, data: f.data };
  media.set(item.id, item);
  return [201, { id: item.id, mime: item.mime, size: item.size, name: item.name }];
});
route('GET', '/media/:id', ({ params }) => {
  const item = media.get(params.id);
  if (!item) fail(404, 'MEDIA_NOT_FOUND', 'Media not found');
  return { binary: item.data, mime: item.mime };
});

route('POST', '/devices/token', ({ user, body }) => {
  required(body, ['token']);
  if (!devices.has(user.id)) devices.set(user.id, new Set());
  devices.get(user.id).add(body.token);
  return { ok: true, tokens: devices.get(user.id).size };
});
route('DELETE', '/devices/token', ({ user, body }) => {
  const removed = devices.get(user.id)?.delete(body.token) || false;
  return { ok: true, removed };
});

route('GET', '/calls/pending', ({ user }) => {
  const call = [...calls.values()].find((c) => c.status === 'ringing' && c.fromId !== user.id &&
    memberOf(chats.find((x) => x.id === c.chatId), user.id));
  return { call: call || null };
});
route('GET', '/calls/ice-config', ({ req }) => ({ iceServers: [{ urls: [`stun:${(req.headers.host || 'localhost').split(':')[0]}:3478`] }] }));
route('POST', '/calls/:id/decline', ({ user, params }) => {
  const call = calls.get(params.id);
  const chat = call && chats.find((c) => c.id === call.chatId);
  if (!call || !memberOf(chat, user.id)) fail(404, 'CALL_NOT_FOUND', 'Call not found');
  call.status = 'declined';
  emitTo(call.fromId, 'call:reject', { callId: call.id, chatId: call.chatId, by: pub(user) });
  return { ok: true, call };
});

function otherUser(user, id) {
  const other = byId(id);
  if (!other) fail(404, 'USER_NOT_FOUND', 'User not found');
  if (other.id === user.id) fail(400, 'SELF', 'That is you');
  return other;
}
route('POST', '/users/:id/follow', ({ user, params }) => {
  const other = otherUser(user, params.id);
  if (!follows.some((f) => f.from === user.id && f.to === other.id)) {
    follows.push({ from: user.id, to: other.id });
    emitTo(other.id, 'friend:follow', { from: pub(user) });
  }
  return { following: true, followers: followers(other.id).length };
});
route('DELETE', '/users/:id/follow', ({ user, params }) => {
  const other = otherUser(user, params.id);
  const i = follows.findIndex((f) => f.from === user.id && f.to === other.id);
  if (i >= 0) follows.splice(i, 1);
  return { following: false, followers: followers(other.id).length };
});
route('POST', '/users/:id/friend-request', ({ user, params }) => {
  const other = otherUser(user, params.id);
  if (areFriends(user.id, other.id)) fail(409, 'ALREADY_FRIENDS', 'You are already friends');
  if (friendRequests.some((r) => r.status === 'pending' && ((r.fromId === user.id && r.toId === other.id) || (r.fromId === other.id && r.toId === user.id)))) {
    fail(409, 'REQUEST_EXISTS', 'A friend request is already pending');
  }
  const r = { id: newId(), fromId: user.id, toId: other.id, status: 'pending', createdAt: Date.now() };
  friendRequests.push(r);
  emitTo(other.id, 'friend:request', { requestId: r.id, from: pub(user) });
  return [201, { request: r }];
});
route('DELETE', '/users/:id/friend-request', ({ user, params }) => {
  const r = friendRequests.find((x) => x.status === 'pending' && x.fromId === user.id && x.toId === params.id);
  if (!r) fail(404, 'REQUEST_NOT_FOUND', 'No pending request');
  r.status = 'cancelled';
  return { request: r };
});
function incomingRequest(user, id) {
  const r = friendRequests.find((x) => x.id === id && x.status === 'pending' && x.toId === user.id);
  if (!r) fail(404, 'REQUEST_NOT_FOUND', 'No pending request');
  return r;
}
route('POST', '/friend-requests/:id/accept', ({ user, params }) => {
  const r = incomingRequest(user, params.id);
  r.status = 'accepted';
  friendships.push([r.fromId, r.toId]);
  emitTo(r.fromId, 'friend:accepted', { requestId: r.id, from: pub(user) });
  return { request: r, friend: pub(byId(r.fromId)) };
});
route('POST', '/friend-requests/:id/decline', ({ user, params }) => {
  const r = incomingRequest(user, params.id);
  r.status = 'declined';
  return { request: r };
});
route('DELETE', '/friends/:id', ({ user, params }) => {
  const i = friendships.findIndex(([x, y]) => (x === user.id && y === params.id) || (x === params.id && y === user.id));
  if (i < 0) fail(404, 'NOT_FRIENDS', 'Not friends');
  friendships.splice(i, 1);
  return { ok: true };
});
route('GET', '/friends', ({ user }) => ({ friends: users.filter((u) => areFriends(user.id, u.id)).map(pub) }));
route('GET', '/friends/requests', ({ user }) => {
  const pending = friendRequests.filter((r) => r.status === 'pending');
  return {
    incoming: pending.filter((r) => r.toId === user.id).map((r) => ({ id: r.id, user: pub(byId(r.fromId)), createdAt: r.createdAt })),
    outgoing: pending.filter((r) => r.fromId === user.id).map((r) => ({ id: r.id, user: pub(byId(r.toId)), createdAt: r.createdAt })),
  };
});
route('GET', '/users/:id/social', ({ user, params }) => {
  const other = byId(params.id) || fail(404, 'USER_NOT_FOUND', 'User not found');
  return { followers: followers(other.id).length, following: following(other.id).length,
    friends: users.filter((u) => areFriends(other.id, u.id)).length,
    isFollowing: follows.some((f) => f.from === user.id && f.to === other.id), isFriend: areFriends(user.id, other.id) };
});
route('GET', '/users/:id/followers', ({ params }) => ({ users: followers(params.id).map(pub) }));
route('GET', '/users/:id/following', ({ params }) => ({ users: following(params.id).map(pub) }));

route('GET', '/verification/eligibility', ({ user }) => eligibility(user));
route('GET', '/verification/mine', ({ user }) => ({ verified: !!user.verified,
  application: verifications.filter((v) => v.userId === user.id).pop() || null }));
route('POST', '/verification/apply', ({ user, body }) => {
  required(body, ['category', 'statement']);
  if (user.verified) fail(409, 'ALREADY_VERIFIED', 'Already verified');
  const e = eligibility(user);
  if (!e.eligible) fail(403, 'NOT_ELIGIBLE', e.reason === 'TOO_YOUNG' ? 'Your account is too new for the free route' : 'You need more followers for the free route');
  if (verifications.some((v) => v.userId === user.id && v.status === 'pending')) fail(409, 'ALREADY_PENDING', 'Application under review');
  const v = { id: newId(), userId: user.id, category: body.category, statement: body.statement, status: 'pending', createdAt: Date.now() };
  verifications.push(v);
  return [201, { application: v }];
});
function admin(user) { if (!isAdmin(user)) fail(403, 'FORBIDDEN', 'Admins only'); }
// The admin's list of one kind of application, by status, and its review; approval verifies the applicant.
function adminReview(path, list, plural, singular) {
  route('GET', path, ({ user, query }) => {
    admin(user);
    const status = query.get('status') || 'pending';
    return { [plural]: list.filter((x) => x.status === status).map((x) => ({ ...x, user: pub(byId(x.userId)) })) };
  });
  route('POST', `${path}/:id/review`, ({ user, params, body }) => {
    admin(user);
    const item = list.find((x) => x.id === params.id);
    if (!item) fail(404, 'NOT_FOUND', 'Application not found');
    if (!['approve', 'reject'].includes(body.decision)) fail(400, 'BAD_DECISION', 'Decision must be approve or reject');
    item.status = body.decision === 'approve' ? 'approved' : 'rejected';
    item.reviewedAt = Date.now();
    if (item.status === 'approved') byId(item.userId).verified = true;
    return { [singular]: item };
  });
}
adminReview('/admin/verification-applications', verifications, 'applications', 'application');

route('POST', '/institutions/apply', ({ user, body }) => {
  required(body, ['name', 'type', 'country', 'city', 'officialEmail', 'licenseNumber']);
  if (!/^[^@\s]+@[^@\s]+\.[^@\s]+$/.test(body.officialEmail)) fail(400, 'BAD_EMAIL', 'Enter a valid official email');
  const doc = media.get(body.documentMediaId);
  if (!doc || doc.ownerId !== user.id) fail(400, 'DOCUMENT_REQUIRED', 'A license document upload is required');
  if (institutions.some((i) => i.userId === user.id && i.status === 'pending')) fail(409, 'ALREADY_PENDING', 'Verification pending');
  const inst = { id: newId(), userId: user.id, name: body.name, type: body.type, country: body.country, city: body.city,
    officialEmail: body.officialEmail, licenseNumber: body.licenseNumber, documentMediaId: doc.id, status: 'pending', createdAt: Date.now() };
  institutions.push(inst);
  return [201, { institution: inst }];
});
route('GET', '/institutions/mine', ({ user }) => ({ institution: institutions.filter((i) => i.userId === user.id).pop() || null }));
adminReview('/admin/institutions', institutions, 'institutions', 'institution');

// Billing stand-in: no payment provider here, so nothing is ever paid.
route('POST', '/billing/subscribe', () => fail(503, 'BILLING_NOT_CONFIGURED', 'PayPal payments are not configured on the server yet.'));
route('GET', '/billing/status', () => ({ status: 'unpaid', plan: 'free', active: false }));

// ── HTTP ──
const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const send = (status, obj) => {
      if (obj && obj.binary) {
        res.writeHead(status, { 'Content-Type': obj.mime, 'Content-Length': obj.binary.length });
        return res.end(obj.binary);
      }
      const text = JSON.stringify(obj);
      res.writeHead(status, { 'Content-Type': 'application/json', 'Content-Length': Buffer.byteLength(text) });
      res.end(text);
    };
    try {
      let match = null;
      const r = routes.find((x) => x.method === req.method && (match = x.re.exec(url.pathname)));
      if (!r) fail(404, 'NOT_FOUND', `No route for ${req.method} ${url.pathname}`);
      const params = Object.fromEntries(r.keys.map((k, i) => [k, decodeURIComponent(match[i + 1])]));
      const raw = Buffer.concat(chunks);
      let body = {};
      if (!(req.headers['content-type'] || '').startsWith('multipart/') && raw.length) {
        try { body = JSON.parse(raw.toString()); } catch { fail(400, 'BAD_JSON', 'Body is not JSON'); }
      }
      let user = null;
      if (r.auth) {
        user = verifyAccess((req.headers.authorization || '').replace(/^Bearer /, ''));
        if (!user) fail(401, 'UNAUTHORIZED', 'Access token missing, invalid or expired');
      }
      const out = r.handler({ req, params, query: url.searchParams, body, raw, user });
      if (Array.isArray(out) && typeof out[0] === 'number') send(out[0], out[1]); else send(200, out);
    } catch (e) {
      if (e instanceof HttpError) send(e.status, { code: e.code, message: e.message });
      else { console.error(e); send(500, { code: 'INTERNAL', message: 'Internal server error' }); }
    }
  });
});

// ── Socket.IO ──
io = new Server(server, { cors: { origin: '*' } });
io.use((socket, next) => {
  const user = verifyAccess(socket.handshake.auth && socket.handshake.auth.token);
  if (!user) return next(new Error('UNAUTHORIZED'));
  socket.data.user = user;
  next();
});
io.on('connection', (socket) => {
  const user = socket.data.user;
  socket.join(`user:${user.id}`);
  socket.emit('ready', { userId: user.id });
  socket.on('chat.join', (d) => {
    const chat = chats.find((c) => c.id === (d && d.chatId));
    if (chat && memberOf(chat, user.id)) socket.join(`chat:${chat.id}`);
  });
  // Call signalling is relayed to the chat's other members; an invite opens a call they can decline.
  for (const ev of ['call:invite', 'call:accept', 'call:ice', 'call:reject', 'call:end', 'call:busy']) {
    socket.on(ev, (d) => {
      const chat = chats.find((c) => c.id === (d && d.chatId));
      if (!chat || !memberOf(chat, user.id)) return;
      const data = { ...d, from: pub(user) };
      if (ev === 'call:invite') {
        data.callId = d.callId || newId();
        calls.set(data.callId, { id: data.callId, chatId: chat.id, fromId: user.id, kind: d.kind === 'video' ? 'video' : 'audio', status: 'ringing', ts: Date.now() });
      } else if (calls.has(d.callId)) {
        calls.get(d.callId).status = { 'call:accept': 'accepted', 'call:reject': 'declined', 'call:end': 'ended', 'call:busy': 'busy' }[ev] || calls.get(d.callId).status;
      }
      for (const id of chat.memberIds) if (id !== user.id) emitTo(id, ev, data);
    });
  }
});

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => {
  console.log(`Orbital stub server listening on port ${server.address().port}`);
});
