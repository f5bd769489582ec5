#!/usr/bin/env python3
"""Stand-in for a SHOUTcast v1 server, which can't be had here (own code, for tries on 127.0.0.1).

It streams one audio file, looped at its configured bitrate, on "/" and answers "/7.html" with its
live status line: listeners connected now, stream status (1), peak listeners, maximum listeners,
unique listeners (distinct addresses connected now), bitrate and the title it is streaming.
A listener past the maximum is refused.

    python3 stubs/shoutcast_server.py --port 8000 --title "Artist - Song" track.mp3
"""
import argparse
import mimetypes
import os
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

lock = threading.Lock()
listeners = []  # the address of each open stream connection
peak = 0


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/7.html":
            with lock:
                figures = [len(listeners), 1, peak, args.max, len(set(listeners)), args.bitrate]
            body = "<html><body>%s,%s</body></html>" % (",".join(map(str, figures)), args.title)
            self.answer(200, "text/html", body.encode("utf-8"))
        elif self.path == "/":
            self.stream()
        else:
            self.answer(404, "text/plain", b"Not found")

    def answer(self, code, content_type, body):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def stream(self):
        global peak
        with lock:
            full = len(listeners) >= args.max
            if not full:
                listeners.append(self.client_address[0])
                peak = max(peak, len(listeners))
        if full:
            self.answer(503, "text/plain", b"Server full")
            return
        try:
            self.send_response(200)
            self.send_header("Content-Type", mimetypes.guess_type(args.file)[0] or "audio/mpeg")
            self.send_header("icy-name", args.title)
            self.send_header("icy-br", str(args.bitrate))
            self.end_headers()
            chunk = args.bitrate * 1000 // 8  # one second of audio
            while True:
                with open(args.file, "rb") as f:
                    for data in iter(lambda: f.read(chunk), b""):
                        self.wfile.write(data)
                        time.sleep(1)
        except OSError:
            pass  # the listener left
        finally:
            with lock:
                listeners.remove(self.client_address[0])


parser = argparse.ArgumentParser(description="SHOUTcast v1 stand-in")
parser.add_argument("file", help="the audio file to stream")
parser.add_argument("--port", type=int, default=8000)
parser.add_argument("--max", type=int, default=32, help="maximum listeners")
parser.add_argument("--bitrate", type=int, default=128, help="kbit/s")
parser.add_argument("--title", help="the title it reports (default: the file's name)")
args = parser.parse_args()
args.title = args.title or os.path.basename(args.file)
ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
