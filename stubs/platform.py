# Stand-in for the data platform's HTTP API, for trying the library here: KEY SECRET [PORT]
import json, subprocess, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlsplit

KEY, SECRET = sys.argv[1:3]


def sm4(data, *flags):
    return subprocess.run(['openssl', 'enc', '-sm4-cbc', '-K', SECRET, '-iv', '31' * 16, *flags],
                          input=data, capture_output=True).stdout


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        query = dict(parse_qsl(urlsplit(self.path).query))
        sign = query.pop('sign', '')
        text = json.dumps(query, sort_keys=True, separators=(',', ':'), ensure_ascii=False)
        if query.get('key') != KEY or sign != sm4(text.encode()).hex():
            return self.send_error(401)
        body = self.rfile.read(int(self.headers['Content-Length']))
        body = body if body == b'[]' else sm4(bytes.fromhex(body.decode()), '-d')
        print(body.decode(), flush=True)
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body)


HTTPServer(('127.0.0.1', int((sys.argv[3:] or [8080])[0])), Handler).serve_forever()
