#!/usr/bin/env python3
"""Stand-in for the circle's server, which can't be had here: the endpoints the app calls, state in memory.
Usage: server.py [--port N] [--code CODE[:admin][:notify]]... [--version CODE:NAME]
It prints the port it listens on (--port 0 picks a free one), then a line for each change it stores."""
import argparse, json, secrets
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

args = argparse.ArgumentParser()
args.add_argument("--port", type=int, default=8080)
args.add_argument("--code", action="append", default=[])
args.add_argument("--version")
a = args.parse_args()
codes = {c.split(":")[0]: c.split(":")[1:] for c in a.code}
used, members = set(), {}
version = None
if a.version:
    code, name = a.version.split(":", 1)
    version = {"code": int(code), "name": name}


def log(*words):
    print(*words, flush=True)


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def member(self):
        token = self.headers.get("Authorization", "").removeprefix("Bearer ")
        return token, members.get(token)

    def do_GET(self):
        if self.path == "/api/app":
            return self.reply(200, {"version": version} if version else {})
        token, m = self.member()
        if m is None:
            return self.reply(401, {"error": "not signed in"})
        if self.path != "/api/me":
            return self.reply(404, {"error": "not found"})
        self.reply(200, {"sos": m["sos"], "admin": m["admin"], "sosNotify": m["notify"]})

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        if self.path == "/api/pair":
            code = body.get("code", "").strip()
            if not code:
                return self.reply(400, {"error": "Enter the join code"})
            if code in used:
                return self.reply(410, {"error": "This code was already used"})
            if code not in codes:
                return self.reply(404, {"error": "Unknown code"})
            flags = codes.pop(code)
            used.add(code)
            token = secrets.token_urlsafe(24)
            members[token] = {"sos": False, "admin": "admin" in flags, "notify": "notify" in flags,
                              "fcm": None, "alerts": [], "fixes": []}
            log("pair", code, token)
            return self.reply(200, {"token": token})
        token, m = self.member()
        if m is None:
            return self.reply(401, {"error": "not signed in"})
        if self.path == "/api/device":
            m["fcm"] = body.get("fcm_token")
            log("device", token, m["fcm"])
        elif self.path == "/api/sos":
            m["sos"] = True
            m["alerts"].append(body)
            log("sos", token, json.dumps(body))
        elif self.path == "/api/location":
            m["fixes"].append(body)
            log("location", token, json.dumps(body))
        elif self.path == "/api/sos/cancel":
            m["sos"] = False
            log("cancel", token)
        else:
            return self.reply(404, {"error": "not found"})
        self.reply(200, {})

    def log_message(self, *_):
        pass


server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
log(server.server_address[1])
server.serve_forever()
