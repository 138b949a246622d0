#!/usr/bin/env python3
"""Stand-in for the Qobuz web site's album pages: serves the search page and album pages of the small
catalogue in qobuz/catalog.json, in the markup that QobuzSearchService and MusicDownloadService read.
Like the site, it compresses a page with zstd (through the zstd tool) or gzip when the request's
Accept-Encoding permits it.
Usage: qobuz_site.py [PORT] (default 8765, on 127.0.0.1)."""
import gzip, html, json, os, re, subprocess, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CATALOG = json.load(open(os.path.join(os.path.dirname(os.path.realpath(__file__)), "qobuz", "catalog.json"), encoding="utf-8"))
MONTHS = ["janvier", "février", "mars", "avril", "mai", "juin", "juillet", "août",
          "septembre", "octobre", "novembre", "décembre"]


def slug(text):
    return re.sub(r"[^a-z0-9]+", "-", text.lower()).strip("-")


def french_date(iso):
    year, month, day = (int(x) for x in iso.split("-"))
    return f"{day} {MONTHS[month - 1]} {year}"


def card(n, album, region):
    e = html.escape
    quality = f'<span id="tag-quality-{n}">Hi-Res</span>' if album["hires"] else ""
    return f"""<div id="release-card-grid-{n}">
  <img class="aspect-square rounded-m" src="{e(album['cover'])}">
  <div class="flex flex-col gap-16 flex-1">
    <a href="/{region}/album/{slug(album['title'])}/{album['id']}">{e(album['title'])}</a>
    <a href="/{region}/interpreter/{slug(album['artist'])}/{n}">{e(album['artist'])}</a>
    <div class="text-secondary typo-main-default-s flex flex-col gap-4">
      <span>{len(album['tracks'])} pistes</span><span>{french_date(album['date'])}</span>
    </div>{quality}
  </div>
</div>"""


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        parts = [urllib.parse.unquote(p) for p in urllib.parse.urlsplit(self.path).path.split("/")[1:]]
        if len(parts) == 4 and parts[1:3] == ["search", "albums"]:
            query = parts[3].lower()
            found = [a for a in CATALOG if query in a["title"].lower() or query in a["artist"].lower()]
            return self.send(200, "\n".join(card(n, a, parts[0]) for n, a in enumerate(found)))
        album_id = parts[-1] if "album" in parts[:2] else None
        album = next((a for a in CATALOG if a["id"] == album_id), None)
        if album is None:
            return self.send(404, "<h1>Not found</h1>")
        tracks = "".join(f'<li><span class="track__title">{html.escape(t)}</span></li>' for t in album["tracks"])
        self.send(200, f'<h1 class="album-meta__title">{html.escape(album["title"])}</h1>'
                       f'<p>{html.escape(album["artist"])}</p><ol>{tracks}</ol>')

    def send(self, status, body):
        data = f"<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>{body}</body></html>".encode()
        accepted = [e.split(";")[0].strip() for e in self.headers.get("Accept-Encoding", "").split(",")]
        self.send_response(status)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        if "zstd" in accepted:
            data = subprocess.run(["zstd", "-q", "-c"], input=data, capture_output=True, check=True).stdout
            self.send_header("Content-Encoding", "zstd")
        elif "gzip" in accepted:
            data = gzip.compress(data)
            self.send_header("Content-Encoding", "gzip")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Handler).serve_forever()
