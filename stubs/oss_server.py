#!/usr/bin/env python3
"""Stand-in for Aliyun OSS: path-style PUT, GET and DELETE of /<bucket>/<key>, kept as files in a folder.
Signatures are not checked. Usage: oss_server.py [PORT] [FOLDER] (default 9000, /tmp/dl-oss; on 127.0.0.1)."""
import os, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ROOT = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "/tmp/dl-oss")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def target(self):
        path = os.path.abspath(os.path.join(ROOT, urllib.parse.unquote(urllib.parse.urlsplit(self.path).path).lstrip("/")))
        return path if path.startswith(ROOT + os.sep) else None

    def do_PUT(self):
        path = self.target()
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            body = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0], 16)
                chunk = self.rfile.read(size + 2)[:size]
                if size == 0:
                    break
                body += chunk
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        if path is None:
            return self.reply(400)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(body)
        self.reply(200)

    def do_GET(self):
        path = self.target()
        if path is None or not os.path.isfile(path):
            return self.reply(404)
        with open(path, "rb") as f:
            self.reply(200, f.read())

    def do_DELETE(self):
        path = self.target()
        if path is not None and os.path.isfile(path):
            os.remove(path)
        self.reply(204)

    def reply(self, status, body=b""):
        self.send_response(status)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 9000), Handler).serve_forever()
