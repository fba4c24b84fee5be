#!/usr/bin/env python3
"""Stand-in for the servers the ncc module talks to, which can't be had here: the central hub (test hub),
the central server (ereceptServerUrl, module path /ncc) and the distributor server. One process on loopback,
Python 3 standard library only. It answers only the calls the module makes, from the request and its own
in-memory state (customers from customers.json, distributor files from a folder). Not the real servers.

  python3 stubs/hub_stub.py [--port 9090] [--distributor stubs/distributor] [--token-ttl 3600]
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import time
import uuid
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
SECRET = os.urandom(32)  # signs this run's tokens; a restart makes earlier tokens INVALID
ARGS = None
CUSTOMERS = {}
DEPOSITS = {}  # requestId -> deposit
KEYS = {}  # lifeActivationKey -> confirmed
MAILS = []


def b64url(data):
    return base64.urlsafe_b64encode(data).rstrip(b"=").decode()


def issue_token(subject, sap_id):
    header = b64url(json.dumps({"alg": "HS256", "typ": "JWT"}).encode())
    claims = {"sub": subject, "exp": int(time.time()) + ARGS.token_ttl,
              "corporateAccountSapId": sap_id, "tenantSapId": CUSTOMERS.get(sap_id, {}).get("tenantSapId")}
    payload = b64url(json.dumps(claims).encode())
    signature = b64url(hmac.new(SECRET, f"{header}.{payload}".encode(), hashlib.sha256).digest())
    return f"{header}.{payload}.{signature}"


def token_status(token):
    try:
        header, payload, signature = token.split(".")
        expected = b64url(hmac.new(SECRET, f"{header}.{payload}".encode(), hashlib.sha256).digest())
        claims = json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
        return "VALID" if hmac.compare_digest(signature, expected) and claims["exp"] > time.time() else "INVALID"
    except (ValueError, KeyError):
        return "INVALID"


def token_for(sap_id=None, serial=None, key=None, clid=None):
    if sap_id:
        return 200, {"token": issue_token("sapId:" + sap_id, sap_id)}
    if serial and key:
        return 200, {"token": issue_token(f"asw:{serial}:{key}", None)}
    if clid:
        return 200, {"token": issue_token("lsm:" + clid, None)}
    return 400, {"error": "missing sapId, serial/key or clid"}


def snapshot(deposit):
    return {k: deposit[k] for k in ("requestId", "corporateAccountSapId", "description", "fileName")}


def versions(resources):
    result = []
    for resource in resources:
        folder = os.path.join(ARGS.distributor, resource["code"])
        files = sorted(f[:-4] for f in os.listdir(folder) if f.endswith(".db3")) if os.path.isdir(folder) else []
        for i, version in enumerate(files):  # older versions carry validTo, the newest none
            valid_to = None if i == len(files) - 1 else time.strftime("%Y-%m-%d", time.localtime(os.path.getmtime(os.path.join(folder, version + ".db3"))))
            result.append({"code": resource["code"], "version": version, "validTo": valid_to})
    return result


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body=None, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        path = url.path[4:] if url.path.startswith("/ncc/") else url.path  # the central server serves the module under /ncc
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        route = (self.command, path)

        if route in (("GET", "/server/status"), ("POST", "/module-alive")):
            return self.reply(200, {"status": "UP", "time": time.strftime("%Y-%m-%dT%H:%M:%S")})
        if route == ("GET", "/customer-data"):
            sap_id = query.get("corporateAccountSapId")
            if not sap_id:
                return self.reply(400, {"error": "corporateAccountSapId missing"})
            if sap_id not in CUSTOMERS:
                return self.reply(404, {"error": f"customer {sap_id} unknown"})
            types = [t for v in parse_qs(url.query).get("types", []) for t in v.split(",")]
            sections = {k: v for k, v in CUSTOMERS[sap_id].items() if k != "tenantSapId" and (not types or k in types)}
            return self.reply(200, {"corporateAccountSapId": sap_id, **sections})
        if route == ("PUT", "/data-storage/data-request/deposit"):
            parts = BytesParser(policy=policy.default).parsebytes(b"Content-Type: " + self.headers["Content-Type"].encode() + b"\r\n\r\n" + raw)
            fields = {p.get_param("name", header="content-disposition"): p for p in parts.iter_parts()}
            if "request" not in fields or "file" not in fields:
                return self.reply(400, {"error": "parts request and file expected"})
            request = json.loads(fields["request"].get_payload(decode=True))
            request_id = str(uuid.uuid4())
            DEPOSITS[request_id] = {"requestId": request_id, "corporateAccountSapId": request.get("corporateAccountSapId"),
                                    "description": request.get("description"), "fileName": fields["file"].get_filename(),
                                    "content": fields["file"].get_payload(decode=True)}
            return self.reply(201, {"requestId": request_id})
        if route == ("PUT", "/data-storage/data-request/fetch"):
            deposit = DEPOSITS.get(json.loads(raw or b"{}").get("requestId"))
            return self.reply(200, snapshot(deposit)) if deposit else self.reply(404, {"error": "unknown requestId"})
        if self.command == "GET" and path in ("/data-storage/data-request/fetch-snapshots", "/data-storage/data-responses"):
            found = [snapshot(d) for d in DEPOSITS.values() if d["corporateAccountSapId"] == query.get("corporateAccountSapId")]
            return self.reply(200, {"snapshots" if path.endswith("snapshots") else "dataResponses": found})
        if route == ("GET", "/data-storage/data-response/attachment-files"):
            deposit = DEPOSITS.get(query.get("requestId"))
            return self.reply(200, deposit["content"], "application/octet-stream") if deposit else self.reply(404, {"error": "unknown requestId"})
        if route == ("GET", "/life/activation-key"):
            key = uuid.uuid4().hex[:16].upper()
            KEYS[key] = False
            return self.reply(200, {"lifeActivationKey": key})
        if self.command == "PATCH" and path.startswith("/life/activation-key/") and path.endswith("/confirm-assignment"):
            key = path.split("/")[3]
            if key not in KEYS:
                return self.reply(404, {"error": f"activation key {key} unknown"})
            if KEYS[key]:
                return self.reply(409, {"error": f"activation key {key} already confirmed"})
            KEYS[key] = True
            return self.reply(200, {"lifeActivationKey": key, "confirmed": True})
        if route == ("GET", "/token"):
            return self.reply(*token_for(sap_id=query.get("sapId")))
        if route == ("GET", "/token/asw"):
            return self.reply(*token_for(serial=query.get("serial"), key=query.get("key")))
        if route == ("GET", "/token/lsm"):
            return self.reply(*token_for(clid=query.get("clid")))
        if route == ("POST", "/token/get"):
            request = json.loads(raw or b"{}")
            return self.reply(*token_for(request.get("sapId"), request.get("aswSerial"), request.get("aswKey"), request.get("lsmClid")))
        if route == ("GET", "/token/validate"):
            return self.reply(200, {"status": token_status(query.get("token", ""))})
        if route == ("POST", "/cgmsvet-api-mail"):
            MAILS.append(json.loads(raw))
            print(f"mail {len(MAILS)} to {MAILS[-1].get('recipient')}: {MAILS[-1].get('subject')}", flush=True)
            return self.reply(200, {"accepted": len(MAILS)})
        if route == ("POST", "/distributor/rest/versions"):
            return self.reply(200, versions(json.loads(raw).get("resources", [])))
        if route == ("POST", "/distributor/rest/version"):
            file = os.path.join(ARGS.distributor, query.get("code", ""), query.get("version", "") + ".db3")
            if not os.path.isfile(file):
                return self.reply(404, {"error": "unknown code or version"})
            with open(file, "rb") as f:
                return self.reply(200, f.read(), "application/octet-stream")
        return self.reply(404, {"error": f"no route {self.command} {url.path}"})

    do_GET = do_POST = do_PUT = do_PATCH = handle_any


def main():
    global ARGS, CUSTOMERS
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=9090)
    parser.add_argument("--distributor", default=os.path.join(HERE, "distributor"))
    parser.add_argument("--customers", default=os.path.join(HERE, "customers.json"))
    parser.add_argument("--token-ttl", type=int, default=3600)
    ARGS = parser.parse_args()
    with open(ARGS.customers, encoding="utf-8") as f:
        CUSTOMERS = json.load(f)
    print(f"stand-in hub, central server and distributor on http://127.0.0.1:{ARGS.port}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
