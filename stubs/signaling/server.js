// Stand-in for SuperChat's signalling server (a host that is not here): a Socket.IO server on
// loopback with the events that the app's SignalingClient emits and listens to, and the TURN
// credentials endpoint. Settings from the environment:
//   PORT         port to listen on (0: a free one); prints "listening <port>" when ready
//   TURN_URLS    comma-separated TURN urls handed out by GET /signal/turn-credentials (none: 404)
//   TURN_SECRET  secret of the time-limited TURN credentials; TURN_TTL their life in seconds
const http = require("http");
const crypto = require("crypto");
const { Server } = require("socket.io");

const turnUrls = (process.env.TURN_URLS || "").split(",").map((u) => u.trim()).filter(Boolean);
const turnSecret = process.env.TURN_SECRET || "";
const turnTtl = Number(process.env.TURN_TTL || 3600);

const server = http.createServer((req, res) => {
  if (req.method === "GET" && req.url.split("?")[0] === "/signal/turn-credentials" && turnUrls.length) {
    const username = `${Math.floor(Date.now() / 1000) + turnTtl}:${crypto.randomBytes(6).toString("hex")}`;
    const credential = crypto.createHmac("sha1", turnSecret).update(username).digest("base64");
    res.writeHead(200, { "Content-Type": "application/json", "Cache-Control": "no-store" });
    res.end(JSON.stringify({ urls: turnUrls, username, credential }));
    return;
  }
  res.writeHead(404).end();
});

const io = new Server(server, { path: "/signal/socket.io/" });
const rooms = new Map(); // room id -> Set of socket ids

function enter(socket, roomId) {
  if (!rooms.has(roomId)) rooms.set(roomId, new Set());
  rooms.get(roomId).add(socket.id);
  socket.data.roomId = roomId;
}

function others(socket, roomId) {
  return [...(rooms.get(roomId) || [])].filter((id) => id !== socket.id);
}

io.on("connection", (socket) => {
  socket.on("create-room", (roomId, ack) => {
    if (rooms.has(roomId)) return ack({ ok: false, error: "exists" });
    enter(socket, roomId);
    ack({ ok: true });
  });

  socket.on("join-room", (roomId, ack) => {
    const members = rooms.get(roomId);
    if (!members) return ack({ ok: false, error: "not-found" });
    if (members.size >= 2) return ack({ ok: false, error: "full" });
    enter(socket, roomId);
    for (const id of others(socket, roomId)) io.to(id).emit("peer-joined");
    ack({ ok: true });
  });

  // After a reconnect: back into the room, made again when the server no longer has it.
  socket.on("rejoin-room", (roomId, ack) => {
    if (others(socket, roomId).length >= 2) return ack({ ok: false, error: "full" });
    enter(socket, roomId);
    ack({ ok: true });
  });

  socket.on("signal", (roomId, data, ack) => {
    const targets = others(socket, roomId);
    for (const id of targets) io.to(id).emit("signal", { data });
    if (typeof ack === "function") ack(targets.length ? { ok: true } : { ok: false, error: "no-target" });
  });

  socket.on("disconnect", () => {
    const roomId = socket.data.roomId;
    const members = rooms.get(roomId);
    if (!members) return;
    members.delete(socket.id);
    for (const id of members) io.to(id).emit("peer-left");
    if (members.size === 0) rooms.delete(roomId);
  });
});

server.listen(Number(process.env.PORT || 0), "127.0.0.1", () => {
  console.log(`listening ${server.address().port}`);
});
