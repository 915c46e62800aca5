#!/usr/bin/env bash
# Builds and tests against a throwaway PostgreSQL 15 holding the databases from sql/; extra
# arguments go to Maven. The server is stopped whatever the result.
set -euo pipefail
cd "$(dirname "$0")"
bin=/usr/lib/postgresql/15/bin
tmp=$(mktemp -d)
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$tmp"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
as_pg "$bin/initdb" -D "$tmp/data" -U postgres --auth=trust >/dev/null
trap 'as_pg "$bin/pg_ctl" -D "$tmp/data" -m fast -w stop >/dev/null || true; rm -rf "$tmp"' EXIT
as_pg "$bin/pg_ctl" -D "$tmp/data" -o "-p $port -k $tmp -c listen_addresses=localhost" -l "$tmp/log" -w start >/dev/null
for db in bus_platform metro police_traffic; do
  psql -q -h "$tmp" -p "$port" -U postgres -c "create database $db"
  psql -q -v ON_ERROR_STOP=1 -h "$tmp" -p "$port" -U postgres -d "$db" -f "sql/$db.sql"
done
url() { echo "jdbc:postgresql://localhost:$port/$1?user=postgres"; }
mvn -B package -Dbus_platform.url="$(url bus_platform)" -Dmetro.url="$(url metro)" \
  -Dpolice_traffic.url="$(url police_traffic)" "$@"
