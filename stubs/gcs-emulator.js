// Stand-in for Google Cloud Storage: the JSON API calls GcsObjectStoreClient makes (media upload,
// media download with Range, object metadata, paged list, delete), storing the objects' bytes as
// files under <dir>/<bucket>/. Buckets exist once written to. Every call needs the bearer token.
// Usage: node stubs/gcs-emulator.js <port> <dir> <token>   (listens on 127.0.0.1)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');

const [port, dir, token] = process.argv.slice(2);
const file = (bucket, name) => path.join(dir, bucket, encodeURIComponent(name));

function reply(res, status, body, type = 'application/json') {
  res.writeHead(status, { 'Content-Type': type });
  res.end(typeof body === 'object' && !Buffer.isBuffer(body) ? JSON.stringify(body) : body);
}

function meta(bucket, name) {
  return { kind: 'storage#object', bucket, name, size: String(fs.statSync(file(bucket, name)).size) };
}

http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    if (req.headers.authorization !== 'Bearer ' + token) return reply(res, 401, { error: { code: 401 } });
    const url = new URL(req.url, 'http://localhost');
    const q = url.searchParams;
    let m = url.pathname.match(/^\/upload\/storage\/v1\/b\/([^/]+)\/o$/);
    if (m && req.method === 'POST') {
      fs.mkdirSync(path.join(dir, m[1]), { recursive: true });
      fs.writeFileSync(file(m[1], q.get('name')), Buffer.concat(chunks));
      return reply(res, 200, meta(m[1], q.get('name')));
    }
    m = url.pathname.match(/^\/storage\/v1\/b\/([^/]+)\/o$/);
    if (m && req.method === 'GET') {
      const bucketDir = path.join(dir, m[1]);
      const names = (fs.existsSync(bucketDir) ? fs.readdirSync(bucketDir) : []).map(decodeURIComponent)
        .filter((n) => n.startsWith(q.get('prefix') || '') && n > (q.get('pageToken') || '')).sort();
      const page = names.slice(0, Number(q.get('maxResults') || 1000));
      const body = { kind: 'storage#objects', items: page.map((n) => meta(m[1], n)) };
      if (page.length < names.length) body.nextPageToken = page[page.length - 1];
      return reply(res, 200, body);
    }
    m = url.pathname.match(/^\/storage\/v1\/b\/([^/]+)\/o\/(.+)$/);
    if (!m) return reply(res, 404, { error: { code: 404 } });
    const f = file(m[1], decodeURIComponent(m[2]));
    if (!fs.existsSync(f)) return reply(res, 404, { error: { code: 404, message: 'No such object' } });
    if (req.method === 'DELETE') {
      fs.unlinkSync(f);
      return reply(res, 204, '');
    }
    if (q.get('alt') !== 'media') return reply(res, 200, meta(m[1], decodeURIComponent(m[2])));
    const data = fs.readFileSync(f);
    const range = /^bytes=(\d+)-(\d+)$/.exec(req.headers.range || '');
    if (!range) return reply(res, 200, data, 'application/octet-stream');
    const start = Number(range[1]);
    if (start >= data.length) return reply(res, 416, { error: { code: 416 } });
    return reply(res, 206, data.subarray(start, Math.min(Number(range[2]) + 1, data.length)), 'application/octet-stream');
  });
}).listen(Number(port), '127.0.0.1', () => console.log('GCS stand-in listening on 127.0.0.1:' + port));
