#!/usr/bin/env python3
"""Stand-in for the company servers that three rules talk to; not the real servers.

It plays the release repository (CheckDeployRelease), the distribution rule API
(DistributionManagementRule) and the bom rule API (RequireBom), on localhost only:

    python3 stubs/company_servers.py [--port 8765] [--repo DIR] [--allowed URL ...]

GET of any path serves the file under DIR (a folder laid out as a Maven repository), else 404.
Every answer below is worked out from the request.
"""
import argparse
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DIST_RULE = "/api/distribution_management_rule/enforce"
BOM_JUDGE = "/api/standard/tcbom/judge"


def enforce_distribution(body, allowed):
    group_id, url = body.get("group_id"), body.get("repository_url")
    if not group_id or not url:
        return {"status": 1, "message": "group_id and repository_url are required"}
    passed = any(url.startswith(prefix) for prefix in allowed)
    content = ("%s may deploy to %s" % (group_id, url) if passed
               else "%s: repository_url %s must start with one of %s" % (group_id, url, ", ".join(allowed)))
    return {"status": 0, "data": {"status": passed, "content": content}}


def coordinates(dep):
    return ":".join(dep.get(field) or "" for field in ("groupId", "artifactId", "version"))


def judge_bom(body):
    items = []
    bom = body.get("bom") or {}
    if not bom.get("artifactId"):
        items.append({"level": "error", "errormsg": "no bom is imported in dependencyManagement"})
    for dep in body.get("invalid_deps") or []:
        if dep.get("type") == "dependencies":
            items.append({"level": "error",
                          "errormsg": "%s differs from the bom %s" % (coordinates(dep), coordinates(bom))})
        elif dep.get("type") == "dependencyManagement":
            items.append({"level": "warning",
                          "errormsg": "%s redeclares what the bom %s manages" % (coordinates(dep), coordinates(bom))})
    passed = not any(item["level"] == "error" for item in items)
    return {"status": 0, "data": {"status": passed, "content": items}}


class Handler(BaseHTTPRequestHandler):

    def answer(self, code, payload, content_type):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def do_GET(self):
        path = os.path.normpath(os.path.join(self.server.repo, self.path.split("?")[0].lstrip("/")))
        if path.startswith(self.server.repo) and os.path.isfile(path):
            with open(path, "rb") as f:
                self.answer(200, f.read(), "application/octet-stream")
        else:
            self.answer(404, b"not found", "text/plain")

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            body = {}
        if self.path == DIST_RULE:
            result = enforce_distribution(body, self.server.allowed)
        elif self.path == BOM_JUDGE:
            result = judge_bom(body)
        else:
            return self.answer(404, b"not found", "text/plain")
        self.answer(200, json.dumps(result).encode("utf-8"), "application/json")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--repo", default="stub-repo", help="folder served to GET requests")
    parser.add_argument("--allowed", action="append", help="allowed repository URL prefix")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.repo = os.path.abspath(args.repo)
    server.allowed = args.allowed or ["http://localhost:%d/releases" % args.port]
    print("stand-in for the company servers on http://localhost:%d, repository %s" % (args.port, server.repo), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
