#!/usr/bin/env python3
"""Stand-in for the radio (the device these machines lack): answers CAT commands on a pseudo-terminal.

It keeps its own state: a query (a code and ';') is answered with the code and its value, a set
changes the value, IF is built from the frequency (FA) and the mode (MD0), and '?;' answers what it
does not know. With auto information on (AI1) a change is reported back unasked. Each line typed on
standard input is sent to the program as it is (e.g. RIA1; or PC050;).

Started by run.sh, which names the command to run with the pty bound over the serial device.
"""
import os
import select
import subprocess
import sys
import tty

STATE = {
    'ID': '0650', 'FA': '007074000', 'FB': '014074000', 'MD0': '2', 'AI': '0',
    'PC': '050', 'AG0': '100', 'RG0': '255', 'PA0': '1', 'SH0': '016', 'NA0': '0', 'RA0': '0',
    'RS': '0', 'FS': '0', 'CF0': '00', 'ST': '0', 'TS': '0', 'VX': '0', 'VD': '0500', 'VG': '050',
    'MG': '050', 'PR0': '0', 'PR1': '0', 'PL': '050', 'ML0': '000', 'ML1': '050', 'NB0': '0',
    'NL0': '005', 'NR0': '0', 'RL0': '08', 'CO00': '0000', 'CO01': '1000', 'CO02': '0000',
    'CO03': '0025', 'BC0': '0', 'BP00': '000', 'BP01': '010', 'SC': '0', 'BY': '00', 'MX': '0',
    'GT0': '3', 'RI0': '0', 'RI3': '0', 'RI4': '0', 'RIA': '0', 'RIB': '0', 'TX': '0', 'MS': '0',
    'SM0': '000', 'SQ0': '000', 'LK': '0', 'IS0': '0+0000', 'SD': '0200', 'KR': '1', 'BI': '0',
    'KS': '020', 'KP': '20',
    # menu items
    'EX0101': '0300', 'EX0102': '0700', 'EX0103': '3000', 'EX0201': '08', 'EX0202': '08',
    'EX0205': '0', 'EX0206': '1', 'EX0207': '0', 'EX0301': '050', 'EX0302': '050', 'EX0707': '0',
    'EX0812': '0', 'EX1011': '1', 'EX1107': '2', 'EX1109': '2', 'EX1202': '-15', 'EX1203': '10',
    'EX1501': '01', 'EX1502': '000', 'EX1503': '05', 'EX1504': '01', 'EX1505': '000',
    'EX1506': '05', 'EX1507': '01', 'EX1508': '000', 'EX1509': '05', 'EX1510': '01',
    'EX1511': '000', 'EX1512': '05', 'EX1513': '01', 'EX1514': '000', 'EX1515': '05',
    'EX1516': '01', 'EX1517': '000', 'EX1518': '05', 'EX1601': '100', 'EX1602': '025',
    'EX1603': '100', 'EX1604': '100', 'EX1605': '025', 'EX1606': '100',
}
READ_ONLY = {'ID', 'BY', 'SM0', 'RI0', 'RI3', 'RI4', 'RIA', 'RIB'}


def information(code, freq):
    # IF: memory channel, frequency, clarifier offset, RX/TX clarifier, mode, VFO, CTCSS, 00, shift
    return f"{code}001{freq}+000000{STATE['MD0']}00000"


def answer(cmd):
    """The answers to one command (without ';'), and what auto information reports of it."""
    if cmd == 'IF':
        return [information('IF', STATE['FA'])]
    if cmd == 'OI':
        return [information('OI', STATE['FB'])]
    code = max((c for c in STATE if cmd.startswith(c)), key=len, default=None)
    if code is None:
        return ['?']
    value = cmd[len(code):]
    if not value:
        return [code + STATE[code]]
    if code in READ_ONLY or len(value) != len(STATE[code]):
        return ['?']
    STATE[code] = value
    if STATE['AI'] != '1':
        return []
    if code in ('FA', 'MD0'):
        return [code + value, information('IF', STATE['FA'])]
    return [code + value]


def main():
    device, preload, command = sys.argv[1], sys.argv[2], sys.argv[3:]
    master, slave = os.openpty()
    tty.setraw(slave)
    pty = os.ttyname(slave)
    print(f"radio: CAT on {pty}, bound over {device}", file=sys.stderr, flush=True)
    script = 'mount --bind "$1" "$2" && shift 2 && exec "$@"'
    child = subprocess.Popen(['unshare', '-m', 'sh', '-c', script, 'radio', pty, device] + command,
                             stdin=subprocess.DEVNULL, env=dict(os.environ, LD_PRELOAD=preload))
    inputs = [master, sys.stdin.fileno()]
    buffer = b''
    try:
        while child.poll() is None:
            ready, _, _ = select.select(inputs, [], [], 0.5)
            if master in ready:
                buffer += os.read(master, 1024)
                *commands, buffer = buffer.split(b';')
                for cmd in commands:
                    cmd = cmd.decode(errors='replace').strip()
                    print(f"radio <- {cmd};", file=sys.stderr, flush=True)
                    for line in answer(cmd):
                        os.write(master, (line + ';').encode())
            if sys.stdin.fileno() in ready:
                # read unbuffered: select sees no line that a buffered reader holds back
                data = os.read(sys.stdin.fileno(), 1024)
                if not data:
                    inputs.remove(sys.stdin.fileno())
                for line in data.splitlines():
                    if line.strip():
                        os.write(master, line.strip())
    finally:
        if child.poll() is None:
            child.terminate()
        child.wait()


if __name__ == '__main__':
    main()
