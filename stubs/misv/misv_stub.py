#!/usr/bin/env python3
"""Stand-in for MISV, the app's companion API, which can't be had here (our own small server).

It serves over HTTPS what MisvClient calls, and does that work for real:
  POST /api/apk/register   {deviceId, model, androidVersion, appVersion}  records the device
  POST /api/apk/installed  {deviceId, packageName, slug}                  records the installed mod
  GET  /api/apk/status     the "status" array of the data file
  GET  /api/apk/latest     the "latest" object of the data file
Each record is printed as it is made. A body that is not a JSON object with those fields as
non-empty strings gets 400; the data file is read again at every request.

Usage: misv_stub.py DATA.json --cert CERT.pem --key KEY.pem [--port 443]
(scripts/start.sh runs it with stubs/misv/sample-data.json and a certificate it makes.)
"""
import argparse
import json
import ssl
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FIELDS = {
    "/api/apk/register": ("deviceId", "model", "androidVersion", "appVersion"),
    "/api/apk/installed": ("deviceId", "packageName", "slug"),
}
devices = {}
installed = []


class Misv(BaseHTTPRequestHandler):
    def answer(self, code, body):
        data = json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        key = {"/api/apk/status": "status", "/api/apk/latest": "latest"}.get(self.path)
        if key is None:
            return self.answer(404, {"error": "not found"})
        with open(self.server.data_file, encoding="utf-8") as f:
            self.answer(200, json.load(f)[key])

    def do_POST(self):
        fields = FIELDS.get(self.path)
        if fields is None:
            return self.answer(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        except ValueError:
            body = None
        if not isinstance(body, dict) or not all(isinstance(body.get(k), str) and body[k] for k in fields):
            return self.answer(400, {"error": "expected a JSON object with " + ", ".join(fields)})
        record = {k: body[k] for k in fields}
        if self.path == "/api/apk/register":
            devices[record["deviceId"]] = record
            print("recorded device", json.dumps(record), f"({len(devices)} devices)", flush=True)
        else:
            installed.append(record)
            print("recorded installed mod", json.dumps(record), f"({len(installed)} installs)", flush=True)
        self.answer(201, record)

    def log_message(self, fmt, *args):
        print(self.command, self.path, "->", args[1], flush=True)


def main():
    parser = argparse.ArgumentParser(description="MISV stand-in")
    parser.add_argument("data")
    parser.add_argument("--cert", required=True)
    parser.add_argument("--key", required=True)
    parser.add_argument("--port", type=int, default=443)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Misv)
    server.data_file = args.data
    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(args.cert, args.key)
    server.socket = tls.wrap_socket(server.socket, server_side=True)
    print(f"MISV stand-in on https://127.0.0.1:{args.port}, data from {args.data}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
