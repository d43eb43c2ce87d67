#!/usr/bin/env bash
# Installs MariaDB (the MySQL server here) when it is missing, starts it on localhost unless it
# is running, then creates the database and user that src/main/resources/environment.properties
# names and loads src/main/resources/schema.sql into it. Run it as root; it can be run again.
set -euo pipefail
cd "$(dirname "$0")/.."
settings=src/main/resources/environment.properties

if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
    service mariadb start
fi
for i in $(seq 60); do
    mysqladmin ping >/dev/null 2>&1 && break
    sleep 1
done
mysqladmin ping >/dev/null

setting() { sed -n "s/^$1=//p" "$settings"; }
for sender in RcdataSender PeterdataSender; do
    database=$(setting "$sender.mqlurl" | sed -E 's#^jdbc:mysql://[^/]*/([^?]*).*#\1#')
    user=$(setting "$sender.mqlusername")
    password=$(setting "$sender.mqlpassword")
    mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS \`$database\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON \`$database\`.* TO '$user'@'localhost';
SQL
    mysql -uroot "$database" < src/main/resources/schema.sql
done
echo "MariaDB is up on localhost with the shelper schema"
