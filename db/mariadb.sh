#!/usr/bin/env bash
# Installs, starts and prepares MariaDB for the app: database jes, user jes/jes. Safe to run again.
set -e
if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin -h 127.0.0.1 -P 3306 ping >/dev/null 2>&1 && ! mariadb-admin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
	if [ ! -d /var/lib/mysql/mysql ]; then
		mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	fi
	(mariadbd --user=mysql --datadir=/var/lib/mysql --bind-address=127.0.0.1 --port=3306 >/tmp/mariadb.log 2>&1 &)
	for i in $(seq 1 60); do
		mariadb-admin ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS jes DEFAULT CHARACTER SET utf8mb4 COLLATE utf8mb4_general_ci;
CREATE USER IF NOT EXISTS 'jes'@'localhost' IDENTIFIED BY 'jes';
CREATE USER IF NOT EXISTS 'jes'@'127.0.0.1' IDENTIFIED BY 'jes';
GRANT ALL PRIVILEGES ON jes.* TO 'jes'@'localhost';
GRANT ALL PRIVILEGES ON jes.* TO 'jes'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
