#!/usr/bin/env python3
"""STAND-IN for Splunk's HTTP Event Collector, which cannot be had here.

A small server for the requests that the plug-in makes: POST /services/collector/event with
"Authorization: Splunk <token>", a plain or gzip body holding one or more JSON event objects,
each with an "event" field. It answers as the collector does (200, or 400/401/403 with a JSON
text and code) and prints each event it accepts on one line of standard output.

    python3 stubs/hec/hec_stand_in.py [PORT [TOKEN]]    (defaults: 8088, the token below)
"""
import gzip
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

ENDPOINT = "/services/collector/event"
DEFAULT_TOKEN = "11111111-2222-3333-4444-555555555555"


def parse_events(text):
    """The JSON objects of the body, one after another; raises ValueError for bad data."""
    decoder = json.JSONDecoder()
    events, pos = [], 0
    while True:
        while pos < len(text) and text[pos].isspace():
            pos += 1
        if pos == len(text):
            return events
        event, pos = decoder.raw_decode(text, pos)
        events.append(event)


def make_handler(token):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def reply(self, status, text, code):
            body = json.dumps({"text": text, "code": code}).encode()
            self.send_response(status)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def read_body(self):
            if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
                body = b""
                while True:
                    size = int(self.rfile.readline().split(b";")[0].strip(), 16)
                    if size == 0:
                        while self.rfile.readline().strip():
                            pass
                        break
                    body += self.rfile.read(size)
                    self.rfile.readline()
            else:
                body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            if self.headers.get("Content-Encoding", "").lower() == "gzip":
                body = gzip.decompress(body)
            return body.decode("utf-8")

        def do_POST(self):
            body = self.read_body()
            if self.path.split("?")[0] != ENDPOINT:
                return self.reply(404, "The requested URL was not found on this server.", 404)
            authorization = self.headers.get("Authorization", "")
            if not authorization.startswith("Splunk "):
                return self.reply(401, "Token is required", 2)
            if authorization[len("Splunk "):].strip() != token:
                return self.reply(403, "Invalid token", 4)
            if not body.strip():
                return self.reply(400, "No data", 5)
            try:
                events = parse_events(body)
            except ValueError:
                return self.reply(400, "Invalid data format", 6)
            if not all(isinstance(e, dict) and "event" in e for e in events):
                return self.reply(400, "Event field is required", 12)
            for event in events:
                print(json.dumps(event), flush=True)
            self.reply(200, "Success", 0)

        def log_message(self, format, *args):
            sys.stderr.write("%s\n" % (format % args))

    return Handler


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8088
    token = sys.argv[2] if len(sys.argv) > 2 else DEFAULT_TOKEN
    server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(token))
    sys.stderr.write("HEC stand-in listening on http://127.0.0.1:%d%s\n" % (port, ENDPOINT))
    sys.stderr.flush()
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
