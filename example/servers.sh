#!/usr/bin/env bash
# Starts the memcached instances that the example and the tests use, one per cache client role
# (ports 11311-11318, see WEB-INF/applicationContext.xml), and one for the memcached client test (11319),
# unless they are already running.
set -e
for port in 11311 11312 11313 11314 11315 11316 11317 11318 11319; do
	if ! (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
		memcached -d -l 127.0.0.1 -p $port -m 16 -o no_modern $( [ "$(id -u)" = 0 ] && echo "-u nobody" )
		for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.1; done
	fi
done
