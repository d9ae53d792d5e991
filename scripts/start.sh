#!/usr/bin/env bash
# The app's start: MainActivity under Robolectric (the StartApp class), talking to the MISV
# stand-in (stubs/misv) on this machine. For this run only, MISV's host name resolves to
# 127.0.0.1 (jdk.net.hosts.file) and a certificate made here is trusted; the code is unchanged.
# Usage: scripts/start.sh [deep link, e.g. dalrinix://loja] [mod slug for getModStatus]
# Needs port 443 (root), as the MISV URL names no port.
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=$PWD/target/start
mkdir -p "$RUN"
HOST=$(sed -n 's#.*MISV_BASE_URL = "https://\([^"/:]*\).*#\1#p' src/main/java/xyz/dalrinix/app/BuildConfig.java)
if [ ! -f "$RUN/trust.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=$HOST" -addext "subjectAltName=DNS:$HOST" \
    -keyout "$RUN/misv-key.pem" -out "$RUN/misv-cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias misv -file "$RUN/misv-cert.pem" -keystore "$RUN/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
printf '127.0.0.1 %s\n127.0.0.1 localhost\n' "$HOST" > "$RUN/hosts"

python3 stubs/misv/misv_stub.py stubs/misv/sample-data.json --cert "$RUN/misv-cert.pem" --key "$RUN/misv-key.pem" \
  > "$RUN/misv.log" 2>&1 &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.1; done

mvn -B -q -Dstyle.color=never test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.jvmArgs="-Djdk.net.hosts.file=$RUN/hosts \
-Djavax.net.ssl.trustStore=$RUN/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
-Dstart.link=${1:-} -Dstart.slug=${2:-}" | grep -v '^\[Robolectric\] WARN'
echo "== MISV stand-in"
cat "$RUN/misv.log"
