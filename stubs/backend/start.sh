#!/bin/bash
# Starts the backend stand-in (backend.Backend) as its own process from the built test classes
# (run `mvn test-compile` first: it compiles the stand-in and makes its certificate, kept in
# ${TMPDIR:-/tmp}/foochat-backend-keys), and returns
# once port 443 answers. Does nothing when the port already answers. Its log goes to
# target/backend/backend.log, its process id to target/backend/backend.pid.
cd "$(dirname "$0")/../.." || exit 1
up() { (exec 3<>/dev/tcp/localhost/443) 2>/dev/null; }
up && exit 0
mkdir -p target/backend
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/backend/classpath.txt || exit 1
nohup java -cp "target/test-classes:$(cat target/backend/classpath.txt)" -Djdk.net.hosts.file=stubs/hosts \
	-Dbackend.keystore="${TMPDIR:-/tmp}/foochat-backend-keys/server.p12" \
	backend.Backend >target/backend/backend.log 2>&1 &
echo $! >target/backend/backend.pid
for i in $(seq 100); do up && exit 0; sleep 0.2; done
echo "The backend stand-in did not answer on port 443; see target/backend/backend.log" >&2
exit 1
