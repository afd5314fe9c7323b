#!/usr/bin/env python3
"""Stand-in for the Supabase REST API that LocationUploadService posts to; the real one can't be had here.

It does the real work for exactly the calls the service makes, on 127.0.0.1, with its tables in memory:
  POST /rest/v1/driver_locations?on_conflict=driver_id     upsert, merged into an existing row; 201
  POST /rest/v1/driver_heartbeats?on_conflict=driver_id    upsert; 201
  POST /rest/v1/ride_route_buffer?on_conflict=ride_id      upsert; 201
  POST /rest/v1/rpc/append_ride_breadcrumbs                crumbs placed from p_start_index on; 204
                                                           (404 with --no-append-rpc, as a project without it)
  POST /rest/v1/rpc/touch_driver_location                  the caller's (JWT sub) location row marked written; 204
Anything else answers 404. Every request needs the `apikey` header equal to --anon-key and
`Authorization: Bearer <JWT>` whose payload's `exp` lies in the future, or it answers 401. The JWT's
payload is decoded, its signature is NOT checked. Each write prints the row as it now stands.

    python3 stubs/supabase_rest.py --port 54321 --anon-key ANON [--no-append-rpc]
"""
import argparse
import base64
import json
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from threading import Lock
from urllib.parse import parse_qs, urlsplit

TABLES = {"driver_locations": {}, "driver_heartbeats": {}, "ride_route_buffer": {}}
ROUTES = {}  # ride id -> crumbs, as append_ride_breadcrumbs leaves them
LOCK = Lock()


def jwt_payload(authorization):
    """The JWT's payload when the header is a Bearer token that has not expired, else None."""
    if not authorization or not authorization.startswith("Bearer "):
        return None
    parts = authorization[len("Bearer "):].split(".")
    if len(parts) != 3:
        return None
    try:
        payload = json.loads(base64.urlsafe_b64decode(parts[1] + "=" * (-len(parts[1]) % 4)))
    except ValueError:
        return None
    exp = payload.get("exp") if isinstance(payload, dict) else None
    return payload if isinstance(exp, (int, float)) and exp > time.time() else None


def now_iso():
    return datetime.now(timezone.utc).isoformat()


class Handler(BaseHTTPRequestHandler):
    anon_key = None
    append_rpc = True

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        payload = jwt_payload(self.headers.get("Authorization"))
        if self.headers.get("apikey") != self.anon_key or payload is None:
            return self.answer(401)
        url = urlsplit(self.path)
        try:
            data = json.loads(body or b"{}")
        except ValueError:
            return self.answer(400)
        table = url.path[len("/rest/v1/"):] if url.path.startswith("/rest/v1/") else None
        if table in TABLES:
            key = parse_qs(url.query).get("on_conflict", [None])[0]
            if not key or key not in data:
                return self.answer(400)
            with LOCK:
                row = TABLES[table].setdefault(data[key], {})
                row.update(data)
                row["updated_at"] = now_iso()
                print(table, json.dumps(row), flush=True)
            return self.answer(201)
        if table == "rpc/append_ride_breadcrumbs" and self.append_rpc:
            start, crumbs = data.get("p_start_index"), data.get("p_crumbs")
            if not isinstance(start, int) or start < 0 or not isinstance(crumbs, list):
                return self.answer(400)
            with LOCK:
                route = ROUTES.setdefault(data.get("p_ride_id"), [])
                route.extend([None] * (start + len(crumbs) - len(route)))
                route[start:start + len(crumbs)] = crumbs
                print("ride_route", json.dumps({"ride_id": data.get("p_ride_id"), "breadcrumbs": route}), flush=True)
            return self.answer(204)
        if table == "rpc/touch_driver_location":
            with LOCK:
                row = TABLES["driver_locations"].get(payload.get("sub"))
                if row is not None:
                    row["updated_at"] = now_iso()
                    print("driver_locations", json.dumps(row), flush=True)
            return self.answer(204)
        return self.answer(404)

    def answer(self, code):
        self.send_response(code)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="Supabase REST stand-in for LocationUploadService")
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--anon-key", required=True)
    parser.add_argument("--no-append-rpc", action="store_true", help="append_ride_breadcrumbs answers 404")
    args = parser.parse_args()
    Handler.anon_key = args.anon_key
    Handler.append_rpc = not args.no_append_rpc
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("Supabase REST stand-in on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
