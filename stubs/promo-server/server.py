#!/usr/bin/env python3
"""Stand-in for the promo server behind the string url_ads: a small HTTP server on this machine.

POST /config with the form field package_name answers the app's config, built from apps.json
and leaving out the app that asked: "data2" the featured apps with their banners, "data1" every
other app. GET /images/<file> serves the icons and banners that the config names.
Run: python3 server.py [port]   (default 8765, the port that url_ads names)
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))


def config(asking, base):
    with open(os.path.join(HERE, 'apps.json')) as f:
        apps = [a for a in json.load(f) if a['package_name'] != asking]
    def entry(app, banners):
        item = {'app_name': app['app_name'], 'package_name': app['package_name'],
                'app_icon': base + app['app_icon'], 'description': app['description']}
        if banners:
            item['banner'] = [{'banner_img': base + b} for b in app['banners']]
        return item
    return {'data2': [entry(a, True) for a in apps if a['featured']],
            'data1': [entry(a, False) for a in apps]}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind):
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path != '/config':
            return self.answer(404, b'{}', 'application/json')
        length = int(self.headers.get('Content-Length') or 0)
        form = parse_qs(self.rfile.read(length).decode('utf-8'))
        asking = form.get('package_name', [''])[0]
        base = 'http://%s/images/' % self.headers.get('Host', 'localhost:%d' % self.server.server_port)
        self.answer(200, json.dumps(config(asking, base)).encode('utf-8'), 'application/json')

    def do_GET(self):
        name = os.path.basename(self.path)
        path = os.path.join(HERE, 'images', name)
        if not self.path.startswith('/images/') or not os.path.isfile(path):
            return self.answer(404, b'', 'text/plain')
        with open(path, 'rb') as f:
            self.answer(200, f.read(), 'image/png')

    def log_message(self, fmt, *args):
        pass


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
