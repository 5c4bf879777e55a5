#!/usr/bin/env python3
"""Stand-in for the app's update server (updates.example) on this machine.

Serves /update.json and the APK it names over HTTPS with the certificate that setup.sh made:
versionCode, versionName and notes as given here; apkUrl, sizeBytes and sha256 computed from the
APK file when the server starts. The APK itself is read from disk at each request.

  python3 server.py --dir OUTDIR --apk release.apk --version-code 8 --version-name 0.7.0 \
      --notes "..." [--port 443]
"""
import argparse, hashlib, http.server, json, os, ssl

p = argparse.ArgumentParser()
p.add_argument("--dir", required=True)
p.add_argument("--apk", required=True)
p.add_argument("--version-code", type=int, required=True)
p.add_argument("--version-name", required=True)
p.add_argument("--notes", default="")
p.add_argument("--port", type=int, default=443)
a = p.parse_args()

apk_path = os.path.join(a.dir, a.apk)
with open(apk_path, "rb") as f:
    apk = f.read()
apk_name = "dailyprogress-%d.apk" % a.version_code
manifest = json.dumps({
    "versionCode": a.version_code, "versionName": a.version_name, "notes": a.notes,
    "packageName": "com.zensanex.dailyprogress", "apkUrl": "https://updates.example/" + apk_name,
    "sizeBytes": len(apk), "sha256": hashlib.sha256(apk).hexdigest(),
}, ensure_ascii=False).encode("utf-8")


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/update.json":
            self.reply(manifest, "application/json; charset=utf-8")
        elif self.path == "/" + apk_name:
            with open(apk_path, "rb") as f:
                self.reply(f.read(), "application/vnd.android.package-archive")
        else:
            self.send_error(404)

    def reply(self, body, mime):
        self.send_response(200)
        self.send_header("Content-Type", mime)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


server = http.server.ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(os.path.join(a.dir, "server.pem"), os.path.join(a.dir, "server.key"))
server.socket = context.wrap_socket(server.socket, server_side=True)
print("serving https://updates.example/update.json on 127.0.0.1:%d" % a.port, flush=True)
server.serve_forever()
