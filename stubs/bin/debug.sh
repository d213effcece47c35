# Sourced by the debugger stand-ins in this folder (dbx, pstack, pflags, cdb); not a tool of its
# own. They set pid, or core (and exe where known), and then ask gdb through debug.

# The executable a Linux core was dumped from, as `file' reports it, when that file exists.
core_exe() {
  exe=`file -b "$1" | sed -n "s/.*execfn: '\([^']*\)'.*/\1/p"`
  [ -f "$exe" ] || exe=
}

# Runs the gdb commands given as -ex arguments on the process or core, and prints only what those
# commands print: gdb's own messages about attaching and loading go.
debug() {
  gdb -batch -nx ${exe:+-se} ${exe:+"$exe"} ${core:+-c} ${core:+"$core"} ${pid:+-p} ${pid:+"$pid"} \
    -ex 'set width 0' -ex 'echo @@@\n' "$@" -ex 'echo @@@\n' 2>/dev/null |
    awk '/^@@@$/ { n++; next } n == 1'
}
