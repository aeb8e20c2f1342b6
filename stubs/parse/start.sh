#!/usr/bin/env bash
# Starts the Parse stand-in: the PostgreSQL cluster, its role and database, npm ci, parse-server in
# the background (log in parse-server.log), then waits for it and seeds it.
set -euo pipefail
cd "$(dirname "$0")"

version=$(ls /usr/lib/postgresql | sort -n | tail -1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
if ! pg_lsclusters -h | grep -q "^$version main [0-9]* online"; then
  # The cluster is down, so a socket lock file is a leftover that a reused PID can make look live.
  rm -f /var/run/postgresql/.s.PGSQL.*.lock
  pg_ctlcluster "$version" main start
fi
psql_q() { su postgres -c "psql -tAc \"$1\""; }
psql_q "SELECT 1 FROM pg_roles WHERE rolname='parse'" | grep -q 1 \
  || psql_q "CREATE ROLE parse LOGIN PASSWORD 'parse'"
psql_q "SELECT 1 FROM pg_database WHERE datname='parse'" | grep -q 1 \
  || su postgres -c "createdb -O parse parse"

npm ci --no-audit --no-fund --silent
nohup node server.js > parse-server.log 2>&1 &
for _ in $(seq 1 90); do
  curl -sf http://localhost:1337/parse/health > /dev/null && break
  sleep 1
done
node seed.js
