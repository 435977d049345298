#!/usr/bin/env bash
# Starts the stand-in servers (server/server.js: web API and CDN on 443, chat on 3000) in the
# background, with a self-signed certificate for Config's host names and a truststore for the JVM,
# and waits until both ports answer. stop.sh stops it.
set -euo pipefail
cd "$(dirname "$0")/server"
[ -d node_modules ] || npm ci --no-audit --no-fund
if [ ! -f certs/truststore.p12 ]; then
  mkdir -p certs
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=m.marketplace.example" \
    -addext "subjectAltName=DNS:m.marketplace.example,DNS:cdn.marketplace.example,DNS:localhost" \
    -keyout certs/key.pem -out certs/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias stand-in -file certs/cert.pem -storetype PKCS12 \
    -keystore certs/truststore.p12 -storepass changeit
fi
node server.js > server.log 2>&1 &
echo $! > server.pid
for i in $(seq 50); do
  if (exec 3<>/dev/tcp/127.0.0.1/443 && exec 4<>/dev/tcp/127.0.0.1/3000) 2>/dev/null; then exit 0; fi
  sleep 0.2
done
echo "the stand-in did not start: see stubs/server/server.log" >&2
exit 1
