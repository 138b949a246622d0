#!/usr/bin/env bash
# Starts what the service needs on this machine, each in the background with its log under /tmp:
# MariaDB (installed from Debian's packages when missing; stands in for MySQL) with the databases dl and
# dl_test and their user dl/dl, the Qobuz site stand-in (qobuz_site.py, port 8765; it needs the zstd
# tool, also installed when missing) and the Aliyun OSS stand-in (oss_server.py, port 9000). The qobuz-dl
# stand-in beside this file is used by putting stubs/ first on PATH. Run as root.
set -e
cd "$(dirname "$0")"
missing=""
command -v mariadbd >/dev/null || missing="mariadb-server"
command -v zstd >/dev/null || missing="$missing zstd"
if [ -n "$missing" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi
if ! mariadb-admin ping --silent 2>/dev/null; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    setsid mariadbd-safe >/tmp/mariadb.log 2>&1 </dev/null &
    for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS dl DEFAULT CHARSET utf8mb4;
CREATE DATABASE IF NOT EXISTS dl_test DEFAULT CHARSET utf8mb4;
CREATE USER IF NOT EXISTS 'dl'@'localhost' IDENTIFIED BY 'dl';
CREATE USER IF NOT EXISTS 'dl'@'127.0.0.1' IDENTIFIED BY 'dl';
GRANT ALL ON dl.* TO 'dl'@'localhost', 'dl'@'127.0.0.1';
GRANT ALL ON dl_test.* TO 'dl'@'localhost', 'dl'@'127.0.0.1';
SQL
for stub in "qobuz_site.py 8765" "oss_server.py 9000"; do
    set -- $stub
    if ! (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null; then
        setsid python3 "$1" "$2" >"/tmp/${1%.py}.log" 2>&1 </dev/null &
    fi
done
for port in 8765 9000; do
    for _ in $(seq 30); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
done
