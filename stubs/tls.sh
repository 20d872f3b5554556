#!/usr/bin/env bash
# Makes the TLS material of the TMDb stand-in once: a key for api.themoviedb.org and
# image.tmdb.org (target/tmdb.p12) and a trust store holding its certificate (target/tmdb-trust.p12),
# which the start and the tests hand to the JVM together with the hosts file stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
[ -f target/tmdb-trust.p12 ] && exit 0
rm -f target/tmdb.p12 target/tmdb.crt
keytool -genkeypair -alias tmdb -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.themoviedb.org \
    -ext san=dns:api.themoviedb.org,dns:image.tmdb.org,ip:127.0.0.1 -storetype PKCS12 \
    -keystore target/tmdb.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias tmdb -keystore target/tmdb.p12 -storepass changeit -file target/tmdb.crt
keytool -importcert -noprompt -alias tmdb -file target/tmdb.crt -storetype PKCS12 \
    -keystore target/tmdb-trust.p12 -storepass changeit
