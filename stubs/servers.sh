#!/usr/bin/env bash
# Starts or stops the app's servers on this machine: Debian's prosody (the XMPP server, with the
# config and plug-in of stubs/prosody) and the backend stand-in (stubs/backend.py, port 8765).
# State, logs and pid files go to stubs/run/.   Usage: stubs/servers.sh start|stop
set -eu
STUBS=$(cd "$(dirname "$0")" && pwd)
RUN="$STUBS/run"
PORT=8765

wait_port() { # port, what
  for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
    sleep 0.1
  done
  echo "$2 did not start on port $1" >&2; return 1
}

alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

start() {
  mkdir -p "$RUN/prosody-data" "$RUN/certs"
  sed -e "s|@RUN@|$RUN|g" -e "s|@STUBS@|$STUBS|g" "$STUBS/prosody/prosody.cfg.lua" > "$RUN/prosody.cfg.lua"
  if ! alive "$RUN/prosody.pid"; then
    rm -f "$RUN/prosody.pid"
    prosody --config "$RUN/prosody.cfg.lua" -D
  fi
  wait_port 5222 prosody
  if ! alive "$RUN/backend.pid"; then
    nohup python3 "$STUBS/backend.py" "$PORT" >> "$RUN/backend.out" 2>&1 &
    echo $! > "$RUN/backend.pid"
  fi
  wait_port "$PORT" backend
}

stop() {
  for name in backend prosody; do
    if alive "$RUN/$name.pid"; then kill "$(cat "$RUN/$name.pid")"; fi
    rm -f "$RUN/$name.pid"
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
