#!/usr/bin/env python3
# Stands in for the outside servers the app talks to (standard library only):
#   /extract?url=PAGE      the extraction server (ytdl_host:ytdl_port): Debian's yt-dlp -J output,
#                          200; 404 no stream found; 415 site not supported
#   /mini.php, /mini.js    the remote config and the injected script (MyApp)
#   /playlists.json, /playlists/NAME.m3u   the example-playlist index (demo_url) and its playlists
#   /Browse.ashx?c=local, /Search.ashx?c=music&query=Q   the radio directory, in OPML
#   /live/NAME.mp3|.ts     endless live test streams (tone / test card) made by Debian's ffmpeg
# The data comes from ../data; {base} in it and the config's ytdl_host, ytdl_port and demo_url
# become the address the request was sent to (its Host header).
# Usage: python3 stubs/servers/replacements.py --port 8765 [--host 127.0.0.1] [--timeout 60]
import argparse
import json
import os
import subprocess
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import quoteattr

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'data')
ARGS = None


def load(name, base):
    with open(os.path.join(DATA, name), encoding='utf-8') as f:
        return f.read().replace('{base}', base)


def extract(url):
    """yt-dlp's JSON for the page, with the fields the app's model reads added to it."""
    try:
        p = subprocess.run(['yt-dlp', '-J', '--no-playlist', '--no-warnings', url],
                           capture_output=True, text=True, timeout=ARGS.timeout)
    except subprocess.TimeoutExpired:
        return 404, None
    if p.returncode != 0:
        return (415 if 'Unsupported URL' in p.stderr else 404), None
    info = json.loads(p.stdout)
    chosen = str(info.get('format_id', '')).split('+')
    for f in [info] + info.get('formats', []):
        f['video'] = f.get('vcodec') != 'none' and f.get('video_ext') != 'none'
        f['allow_cached'] = f.get('protocol') in ('http', 'https')
        f['primary'] = f.get('format_id') in chosen
        f['label'] = f.get('format')
    return 200, info


def opml(stations):
    items = ''.join('<outline type="audio" item="station" text=%s subtext=%s URL=%s bitrate="%d"'
                    ' genre_name=%s preset_id=%s/>\n'
                    % (quoteattr(s['name']), quoteattr(s['description']), quoteattr(s['url']),
                       s['bitrate'], quoteattr(s['genre']), quoteattr(s['id'])) for s in stations)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<opml version="1">\n<head><title>Stations</title>'
            '<status>200</status></head>\n<body>\n%s</body>\n</opml>\n' % items)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body, ctype):
        data = body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def live(self, name):
        # a tone whose pitch comes from the name; .ts adds a test card
        tone = ['-re', '-f', 'lavfi', '-i', 'sine=frequency=%d' % (220 + zlib.crc32(name.encode()) % 660)]
        if name.endswith('.ts'):
            args = ['-re', '-f', 'lavfi', '-i', 'testsrc=size=320x240:rate=25'] + tone + \
                   ['-c:v', 'mpeg2video', '-c:a', 'mp2', '-f', 'mpegts', 'pipe:1']
            ctype = 'video/mp2t'
        else:
            args = tone + ['-c:a', 'libmp3lame', '-b:a', '128k', '-f', 'mp3', 'pipe:1']
            ctype = 'audio/mpeg'
        self.send_response(200)
        self.send_header('Content-Type', ctype)
        self.end_headers()
        proc = subprocess.Popen(['ffmpeg', '-v', 'quiet'] + args, stdout=subprocess.PIPE)
        try:
            for chunk in iter(lambda: proc.stdout.read(4096), b''):
                self.wfile.write(chunk)
        except OSError:
            pass
        finally:
            proc.kill()
            proc.wait()

    def do_GET(self):
        host = self.headers.get('Host') or '%s:%d' % self.server.server_address[:2]
        base = 'http://' + host
        parts = urlsplit(self.path)
        path, query = parts.path, parse_qs(parts.query)
        if path == '/extract' and query.get('url'):
            code, info = extract(query['url'][0])
            return self.reply(code, json.dumps(info) if info else '', 'application/json')
        if path == '/mini.php':
            config = json.loads(load('config.json', base))
            config.pop('_comment', None)
            name, _, port = host.rpartition(':')
            config.update(ytdl_host=name, ytdl_port=int(port or 80), demo_url=base + '/playlists.json')
            return self.reply(200, json.dumps(config), 'application/json')
        if path == '/mini.js':
            return self.reply(200, load('mini.js', base), 'application/javascript')
        if path == '/playlists.json':
            return self.reply(200, json.dumps(json.loads(load('playlists.json', base))['playlists']),
                              'application/json')
        if path.startswith('/playlists/') and path.endswith('.m3u') and '/' not in path[11:] \
                and os.path.isfile(os.path.join(DATA, path[1:])):
            return self.reply(200, load(path[1:], base), 'audio/x-mpegurl')
        if path in ('/Browse.ashx', '/Search.ashx'):
            stations = json.loads(load('stations.json', base))['stations']
            q = query.get('query', [''])[0].lower() if path == '/Search.ashx' else ''
            found = [s for s in stations if q in s['name'].lower() or q in s['genre'].lower()]
            return self.reply(200, opml(found), 'text/x-opml; charset=utf-8')
        if path.startswith('/live/') and path.endswith(('.mp3', '.ts')) and '/' not in path[6:]:
            return self.live(path[6:])
        self.reply(404, 'not found\n', 'text/plain')


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description='Local replacements for the app\'s outside servers')
    parser.add_argument('--host', default='127.0.0.1')
    parser.add_argument('--port', type=int, default=8765)
    parser.add_argument('--timeout', type=int, default=60, help='seconds yt-dlp may take')
    ARGS = parser.parse_args()
    ThreadingHTTPServer((ARGS.host, ARGS.port), Handler).serve_forever()
