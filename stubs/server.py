# Stand-in for the servers the app calls that can't be had here: the config API,
# the web app, the Reporter's domain endpoints and the APK download.
# Run: python3 stubs/server.py PORT
# It answers on PORT (plain HTTP) and on 443 (needs root), where the Reporter calls https://<host>/
# and the local proxy's reachability check writes plain HTTP: a connection that starts a TLS
# handshake gets TLS with the self-signed certificate cert.pem (localhost, 127.0.0.1), any
# other plain HTTP.
import hashlib
import json
import os
import socket
import ssl
import sys
import threading
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
BASE = "http://localhost:%d" % PORT
HERE = os.path.dirname(os.path.abspath(__file__))
START = formatdate(usegmt=True)


def fill(value):
    # Replace "{base}" in every string of the data.
    if isinstance(value, str):
        return value.replace("{base}", BASE)
    if isinstance(value, list):
        return [fill(v) for v in value]
    if isinstance(value, dict):
        return {k: fill(v) for k, v in value.items()}
    return value


with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
    DATA = fill(json.load(f))

OK = {"code": 0, "data": "ok", "msg": "ok"}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, code, body=b"", ctype=None, headers=()):
        self.send_response(code)
        if ctype:
            self.send_header("Content-Type", ctype)
        for name, value in headers:
            self.send_header(name, value)
        if code != 304:
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if body and self.command != "HEAD":
            self.wfile.write(body)

    def send_json(self, obj):
        self.send(200, json.dumps(obj).encode("utf-8"), "application/json; charset=UTF-8")

    def read_json(self):
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return {}

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path
        if path in ("/api/v1/app/app", "/api/v2/app/app"):
            pkg = parse_qs(url.query).get("id", [""])[0]
            self.send_json({"data": DATA["apps"].get(pkg)})
        elif path in DATA["pages"]:
            self.page(DATA["pages"][path])
        elif path.startswith("/download/") and path.endswith(".apk") and "/" not in path[10:]:
            name = path[10:-4]
            self.send(200, b"APK stand-in " + name.encode("utf-8"),
                      "application/vnd.android.package-archive",
                      [("Content-Disposition", 'attachment; filename="%s.apk"' % name)])
        else:
            self.send(404, b"not found\n", "text/plain")

    do_HEAD = do_GET

    def page(self, page):
        body = page["html"].encode("utf-8")
        etag = '"%s"' % hashlib.sha1(body).hexdigest()
        modified = page.get("lastModified") or START
        headers = [("ETag", etag), ("Last-Modified", modified)]
        inm = self.headers.get("If-None-Match")
        ims = self.headers.get("If-Modified-Since")
        if (inm is not None and inm == etag) or (inm is None and ims == modified):
            self.send(304, headers=headers)
        else:
            self.send(200, body, "text/html; charset=UTF-8", headers)

    def do_POST(self):
        path = urlsplit(self.path).path
        body = self.read_json()
        if path == "/api/domain/group/list/":
            self.send_json({"code": 0, "data": {"domainGroups": DATA["domainGroups"]}, "msg": "ok"})
        elif path == "/api/domain/check/":
            self.send_json(OK)
        elif path == "/api/domain/group/report/":
            print("report: " + json.dumps(body), flush=True)
            self.send_json(OK)
        else:
            self.send(404, b"not found\n", "text/plain")


class TlsOrPlainServer(ThreadingHTTPServer):
    context = ssl.create_default_context(ssl.Purpose.CLIENT_AUTH)
    context.load_cert_chain(os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem"))

    def finish_request(self, request, client_address):
        # 0x16 starts a TLS handshake record.
        if request.recv(1, socket.MSG_PEEK) == b"\x16":
            request = self.context.wrap_socket(request, server_side=True)
        super().finish_request(request, client_address)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
    tls = TlsOrPlainServer(("127.0.0.1", 443), Handler)
    threading.Thread(target=tls.serve_forever, daemon=True).start()
    print("Serving on " + BASE + " and on port 443 (TLS or plain)", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
