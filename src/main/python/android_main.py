# The engine: a loopback HTTP server that serves the page (index.html beside this file) and
# downloads links with yt_dlp into out_dir. Every path begins with /<token>/.
import json
import os
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

import yt_dlp

FORMATS = {"video": "best[ext=mp4]/best", "audio": "bestaudio[ext=m4a]/bestaudio/best"}
PAGE = os.path.join(os.path.dirname(os.path.abspath(__file__)), "index.html")

items = {}
lock = threading.Lock()


def download(item, out_dir):
    def hook(d):
        total = d.get("total_bytes") or d.get("total_bytes_estimate")
        if d["status"] == "downloading" and total:
            item["percent"] = round(100.0 * d.get("downloaded_bytes", 0) / total, 1)

    try:
        opts = {"format": FORMATS[item["kind"]], "outtmpl": os.path.join(out_dir, "%(id)s.%(ext)s"),
                "noplaylist": True, "quiet": True, "no_warnings": True, "noprogress": True,
                "progress_hooks": [hook]}
        with yt_dlp.YoutubeDL(opts) as ydl:
            info = ydl.extract_info(item["url"], download=True)
            item["title"] = info.get("title") or item["url"]
            item["file"] = ydl.prepare_filename(info)
        item["percent"] = 100.0
        item["status"] = "unsaved"
    except Exception:
        item["status"] = "error"


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def reply(self, code, body=b"", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self):
        prefix = "/" + self.server.token + "/"
        path = self.path.split("?")[0]
        return path[len(prefix):] if path.startswith(prefix) else None

    def do_GET(self):
        route = self.route()
        if route == "":
            with open(PAGE, "rb") as f:
                self.reply(200, f.read(), "text/html; charset=utf-8")
        elif route == "api/ping":
            self.reply(200, json.dumps({"app": "garlara"}).encode())
        elif route == "api/state":
            with lock:
                all_items = list(items.values())[::-1]
                state = {"active": [i for i in all_items if i["status"] == "active"],
                         "unsaved": [i for i in all_items if i["status"] == "unsaved"],
                         "items": all_items}
                body = json.dumps(state)
            self.reply(200, body.encode())
        else:
            self.reply(404)

    def do_POST(self):
        route = self.route()
        q = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if route == "api/download":
            item = {"id": uuid.uuid4().hex, "url": q["url"], "kind": q["kind"], "title": q["url"],
                    "percent": 0.0, "status": "active", "file": "", "uri": ""}
            with lock:
                items[item["id"]] = item
            threading.Thread(target=download, args=(item, self.server.out_dir), daemon=True).start()
            return self.reply(200, json.dumps({"id": item["id"]}).encode())
        if route not in ("api/saved", "api/savefail", "api/remove"):
            return self.reply(404)
        with lock:
            item = items.get(q.get("id"))
            if item is None:
                return self.reply(404)
            if route == "api/saved":
                item["status"], item["uri"] = "saved", q.get("uri", "")
            elif route == "api/savefail":
                item["status"] = "savefail"
            else:
                del items[item["id"]]
        self.reply(200, b"{}")


def start(out_dir, token):
    server = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    server.daemon_threads = True
    server.out_dir, server.token = out_dir, token
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server.server_address[1]
