#!/usr/bin/env bash
# Stand-in for the MySQL server that the sync job reads from and writes to: MariaDB from Debian's
# packages, on 127.0.0.1:3307 with the binlog on in row format, a private data directory outside the
# repo, root's password "tugboat", and the databases of stubs/tugboat.sql.
# Run again while its server answers, it starts nothing and only loads stubs/tugboat.sql again.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
port=3307
dir=/tmp/tugboat-mariadb
sql() { mariadb --connect-timeout=5 --protocol=TCP -h 127.0.0.1 -P "$port" -u root -ptugboat "$@"; }
sock() { mariadb --connect-timeout=5 --socket="$dir/mariadb.sock" -u root "$@"; }

if sql -e 'SELECT 1' >/dev/null 2>&1; then
  sql < "$here/tugboat.sql"
  exit 0
fi
if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if [ ! -d "$dir/data/mysql" ]; then
  mkdir -p "$dir/data"
  mariadb-install-db --user=root --datadir="$dir/data" >"$dir/install.log" 2>&1
fi
nohup mariadbd --user=root --datadir="$dir/data" --socket="$dir/mariadb.sock" --pid-file="$dir/mariadb.pid" \
  --bind-address=127.0.0.1 --port="$port" --skip-name-resolve \
  --log-bin="$dir/data/binlog" --binlog-format=ROW --server-id=1 --default-time-zone=+08:00 \
  --character-set-server=utf8mb4 --collation-server=utf8mb4_unicode_ci >"$dir/mariadbd.log" 2>&1 &
for _ in $(seq 60); do
  sock -e 'SELECT 1' >/dev/null 2>&1 && break
  sleep 1
done
# Root logs in over the socket as the system's root; over TCP it needs the password.
sock -e \
  "CREATE USER IF NOT EXISTS 'root'@'127.0.0.1' IDENTIFIED BY 'tugboat'; GRANT ALL ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;"
sql < "$here/tugboat.sql"
