#!/usr/bin/env bash
# Installs PostgreSQL and MariaDB from Debian's packages where missing, starts both on loopback
# and creates in each the database and user that the tests and the example use:
# database "registry", user "registry", password "registry". Running it again does no harm.
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -q
    apt-get install -y -q postgresql mariadb-server
fi

service postgresql start
service mariadb start

runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 <<'SQL'
SELECT 'CREATE ROLE registry LOGIN PASSWORD ''registry'''
    WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'registry') \gexec
SELECT 'CREATE DATABASE registry OWNER registry'
    WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = 'registry') \gexec
SQL

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS registry;
CREATE USER IF NOT EXISTS 'registry'@'localhost' IDENTIFIED BY 'registry';
GRANT ALL ON registry.* TO 'registry'@'localhost';
SQL
