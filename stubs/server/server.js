// Stand-in for the marketplace's servers, which can't be had here: the web API and the CDN
// (HTTPS on 443) and the Socket.IO chat server (HTTPS on 3000), written from the app's calls.
// Users, listings and shops come from data.json; messages, blocks and tokens live in memory.
const fs = require('fs');
const path = require('path');
const https = require('https');
const express = require('express');
const multer = require('multer');
const socketio = require('socket.io');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const tls = {
  key: fs.readFileSync(path.join(__dirname, 'certs/key.pem')),
  cert: fs.readFileSync(path.join(__dirname, 'certs/cert.pem')),
};
const uploads = path.join(__dirname, 'uploads');
fs.mkdirSync(path.join(uploads, 'chatbox'), { recursive: true });

const pad = (n) => String(n).padStart(2, '0');
const stamp = (d) => `${d.getFullYear()}-${pad(d.getMonth() + 1)}-${pad(d.getDate())} ` +
  `${pad(d.getHours())}:${pad(d.getMinutes())}:${pad(d.getSeconds())}`;
const bare = (name) => String(name).replace('chatbox_', '');
const user = (id) => data.users.find((u) => u.userId === String(id));

let lastId = 0;
const messages = data.messages.map((m) => ({ ...m, id: ++lastId, seen: false }));
const blocks = new Set(); // "<blocker bare id>><blocked bare id>"
const tokens = {};
const identities = {};

// --- web API and CDN ---
const app = express();
app.use(express.urlencoded({ extended: false }));

app.get('/include/get_info.php', (req, res) => {
  if (req.query.type === 'listing') {
    const listing = data.listings.find((l) => l.id === req.query.id);
    if (!listing) return res.status(404).json({ error: 'no such listing' });
    return res.json({ ...listing, owner: undefined, urlAds: `/listing/${listing.id}`, urlAds_mobile: `/listing/${listing.id}`,
      current_user: user(listing.owner) });
  }
  if (req.query.type === 'shop') {
    const shop = data.shops.find((s) => s.userId === req.query.id);
    if (!shop) return res.json({ response: '0', error: 'no such shop', data: null });
    const owner = user(shop.userId);
    return res.json({ response: '1', error: '', data: { ...shop, display_name: owner.displayName, user_avatar: owner.avatar } });
  }
  res.status(400).json({ error: 'unknown type' });
});

const upload = multer({ storage: multer.diskStorage({
  destination: path.join(uploads, 'chatbox'),
  filename: (req, file, cb) => cb(null, `${Date.now()}_${Math.round(Math.random() * 1e6)}${path.extname(file.originalname)}`),
}), fileFilter: (req, file, cb) => cb(null, /\.(jpe?g|png|gif)$/i.test(file.originalname)) });
app.post('/imagePicker/upload-image-chatbox.php', upload.single('file'), (req, res) => {
  if (!req.file) return res.status(400).json({ error: 'no image file' });
  res.json({ url: `uploads/chatbox/${req.file.filename}` });
});

app.post('/ajax.php', (req, res) => {
  if (!req.body.action || !req.body.token) return res.status(400).json({ response: 0, error: 'action and token wanted' });
  tokens[req.body.token] = req.body.action;
  res.json({ response: 1 });
});

app.post('/modules/connect/easyauth.php', (req, res) => {
  const { identity, name, email, picture, token } = req.body;
  if (!identity) return res.json({ response: 0, error: 'identity is missing' });
  const key = `${req.query.auth}:${identity}`;
  identities[key] = { ...identities[key], name, email, picture, token };
  res.json({ response: 1 });
});

// Not the marketplace's: lets the tests see the push tokens that the stand-in keeps.
app.get('/stand-in/tokens', (req, res) => res.json(tokens));

app.use('/uploads/chatbox', express.static(path.join(uploads, 'chatbox')));
app.use(express.static(path.join(__dirname, 'public')));
https.createServer(tls, app).listen(443);

// --- chat ---
const chat = https.createServer(tls);
const io = socketio(chat);
const online = (userId) => Object.values(io.sockets.sockets).some((s) => s.userId === String(userId));
const blockedEither = (a, b) => blocks.has(`${bare(a)}>${bare(b)}`) || blocks.has(`${bare(b)}>${bare(a)}`);

io.on('connection', (socket) => {
  socket.on('add user', (username) => {
    socket.username = username;
    socket.join(username);
  });

  socket.on('ping online', ({ userId }) => {
    const joined = !online(userId);
    socket.userId = String(userId);
    if (joined) io.emit('user joined', { userId: String(userId) });
  });

  socket.on('ping direct', ({ senderId }) => {
    if (online(senderId)) socket.emit('user joined', { userId: String(senderId) });
  });

  socket.on('load_contact', (username) => {
    const listContact = {};
    const contact = (name, adsId) => {
      const entry = listContact[name] = listContact[name] || {};
      entry[adsId] = { blocked: blocks.has(`${bare(username)}>${bare(name)}`) ? bare(name) : '' };
    };
    messages.filter((m) => m.from === username).forEach((m) => contact(m.to, m.adsId));
    messages.filter((m) => m.to === username).forEach((m) => contact(m.from, m.adsId));
    blocks.forEach((b) => {
      const [blocker, blocked] = b.split('>');
      if (blocker === bare(username) && !listContact[`chatbox_${blocked}`]) contact(`chatbox_${blocked}`, '0');
    });
    socket.emit(`${username}_list_contact`, { listContact });
  });

  socket.on('seen message', ({ username, target, adsId }) => {
    messages.filter((m) => m.from === target && m.to === username && m.adsId === String(adsId))
      .forEach((m) => { m.seen = true; });
  });

  socket.on('new message', ({ message, target, adsId }) => {
    const sender = socket.username;
    if (blockedEither(sender, target)) return socket.emit(`${sender}_add_message`, { type: 'message_blocked' });
    const stored = { from: sender, to: target, adsId: String(adsId), message, date: stamp(new Date()), id: ++lastId, seen: false };
    messages.push(stored);
    socket.emit(`${sender}_add_message`, { message, idMessage: String(stored.id) });
    io.to(target).emit(target, { sender, adsId: stored.adsId, message, idMessage: String(stored.id) });
  });

  socket.on('load_more_message', ({ userId, target, adsId, lastMessageId }) => {
    const me = `chatbox_${userId}`;
    const before = Number(lastMessageId) || Infinity;
    const listMessage = messages
      .filter((m) => m.adsId === String(adsId) && m.id < before
        && ((m.from === me && m.to === target) || (m.from === target && m.to === me)))
      .sort((a, b) => b.id - a.id).slice(0, 10)
      .map((m) => ({ message: m.message, date: m.date, userId: bare(m.from), idMessage: String(m.id) }));
    socket.emit(`${socket.username || me}_load_more_message`, { target, listMessage });
  });

  socket.on('typing', ({ target }) => socket.broadcast.emit('typing', { target, sender: socket.username }));
  socket.on('stop typing', () => socket.broadcast.emit('stop typing', { username: socket.username }));

  socket.on('block_contact', ({ target, userId }) => blocks.add(`${bare(userId)}>${bare(target)}`));
  socket.on('remove_block_contact', ({ target, userId }) => blocks.delete(`${bare(userId)}>${bare(target)}`));

  socket.on('add token', ({ userId, token }) => { tokens[token] = String(userId); });

  socket.on('disconnect', () => {
    if (socket.connected || !socket.userId || online(socket.userId)) return;
    io.emit('user left', { userId: socket.userId });
  });
});
chat.listen(3000);
