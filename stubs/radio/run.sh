#!/usr/bin/env bash
# Stand-in for the radio: runs the given command (the server's start) with radio.py answering CAT
# on a pseudo-terminal that is bound over the serial device, in the command's own mount namespace,
# with tiocgserial.so preloaded. Needs root (unshare, mount) and gcc.
#   RADIO_DEVICE  the serial device that /sys/class/tty lists (default /dev/ttyS0)
# Example: stubs/radio/run.sh java -jar target/ctrl891.jar
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
lib=$(mktemp -d)/tiocgserial.so
gcc -shared -fPIC -o "$lib" "$here/tiocgserial.c" -ldl
exec python3 "$here/radio.py" "${RADIO_DEVICE:-/dev/ttyS0}" "$lib" "$@"
