#!/usr/bin/env python3
"""Stand-in for the app's backend (its REST service is not available here).

Answers the contract the app calls (see README): the service root with the versioned base path
and the last app version, sign-in, config, and phone verification. Accounts live in memory; the
first sign-in of an unknown login makes the account and its XMPP account in prosody (same
password). The verification code goes to the log (stubs/run/backend.log) in place of an SMS.
Optional settings are read on every request from stubs/run/backend.json:
{"lastVersion": "1.0", "codeLifetime": 60}.
"""
import json
import os
import random
import re
import subprocess
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
BASE = "api/v1/"
XMPP_DOMAIN = "localhost"
SIP_DOMAIN = "sip.localhost"
PHONE = re.compile(r"\+\d{7,15}")

accounts = {}  # login -> {"password", "verified", "code", "sent", "lifetime"}
tokens = {}    # token -> login
lock = threading.Lock()


def log(text):
    with open(os.path.join(RUN, "backend.log"), "a") as out:
        out.write(time.strftime("%H:%M:%S ") + text + "\n")


def settings():
    try:
        with open(os.path.join(RUN, "backend.json")) as f:
            return json.load(f)
    except (OSError, ValueError):
        return {}


def register_xmpp(login, password):
    subprocess.run(["prosodyctl", "--config", os.path.join(RUN, "prosody.cfg.lua"),
                    "register", login, XMPP_DOMAIN, password],
                   check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)


def auth(body):
    login, password = body.get("login") or "", body.get("password") or ""
    if not login or not password:
        return 400, {"error": "login and password are required"}
    with lock:
        account = accounts.get(login)
        if account is None:
            register_xmpp(login, password)
            account = accounts[login] = {"password": password, "verified": False}
            log("account %s created" % login)
        elif account["password"] != password:
            return 401, {"error": "wrong password"}
        token = uuid.uuid4().hex
        tokens[token] = login
    return 200, {"token": token, "state": "ACTIVE" if account["verified"] else "VERIFY_PHONE"}


def config(login, body):
    return 200, {"xmpp": XMPP_DOMAIN, "xmppLogin": login, "sip": SIP_DOMAIN, "sipLogin": login}


def verify_phone(login, body):
    phone = body.get("phone") or ""
    if not PHONE.fullmatch(phone):
        return 400, {"error": "not a phone number"}
    account = accounts[login]
    account["code"] = "%06d" % random.randrange(1000000)
    account["sent"] = int(time.time() * 1000)
    account["lifetime"] = int(settings().get("codeLifetime", 60))
    log("SMS to %s: code %s" % (phone, account["code"]))
    return 200, {"result": "SENT", "lifetime": account["lifetime"], "timestamp": account["sent"]}


def verify_code(login, body):
    account = accounts[login]
    if "code" not in account or body.get("code") != account["code"]:
        return 200, {"result": "WRONG"}
    if time.time() * 1000 > account["sent"] + account["lifetime"] * 1000:
        return 200, {"result": "EXPIRED"}
    account["verified"] = True
    del account["code"]
    return 200, {"result": "VALIDATED"}


ROUTES = {"config": config, "verify/phone": verify_phone, "verify/code": verify_code}


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.strip("/") == "":
            self.answer(200, {"baseUrl": BASE, "lastVersion": settings().get("lastVersion", "1.0")})
        else:
            self.answer(404, {"error": "not found"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "bad json"})
        path = self.path.lstrip("/")
        if not path.startswith(BASE):
            return self.answer(404, {"error": "not found"})
        name = path[len(BASE):]
        try:
            if name == "auth":
                return self.answer(*auth(body))
            if name not in ROUTES:
                return self.answer(404, {"error": "not found"})
            login = tokens.get(body.get("token"))
            if login is None:
                return self.answer(401, {"error": "bad token"})
            with lock:
                return self.answer(*ROUTES[name](login, body))
        except Exception as e:  # a failed prosodyctl, say
            log("error: %r" % e)
            return self.answer(500, {"error": str(e)})

    def log_message(self, fmt, *args):
        log(fmt % args)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    os.makedirs(RUN, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
